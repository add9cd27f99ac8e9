/*
 * Reads one request from a text stream. The first line is either a policy-file request, stored as
 * method SOCKET_POLICY, or a request line giving method and URI. Headers follow until an empty
 * line, then a body of Content-Length characters if that header is present. Accessors split the
 * URI into path and query parameters, parse the body as form-style pairs, map the method name to
 * RequestMethod and classify GET and POST as HTTP. Parsing happens entirely in the constructor, so
 * every accessor sees a complete request.
 */
package unnamed;

import unnamed.ConnectionListener.Protocol;
import android.util.Log;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class RtspRequest {

    public enum RequestMethod {
        SETUP,
        PLAY,
        OPTIONS,
        DESCRIBE,
        PAUSE,
        TEARDOWN,
        GET,
        POST,
        SOCKET_POLICY,
        UNKNOWN
    }

    /**
     * Keys are stored as sent and looked up case-sensitively; a repeated header keeps its last
     * value.
     */
    Map<String, String> headers;
    String uri;
    String method;

    /**
     * Stays null when there is no Content-Length or its value is 0 or below.
     */
    char[] body = null;
    private int contentLength = 0;

    public RtspRequest(BufferedReader reader) throws IOException {
        parse(reader);
    }

    public RtspRequest(InputStream stream) throws IOException {
        parse(new BufferedReader(new InputStreamReader(stream)));
    }

    public RtspRequest(Socket socket) throws IOException {
        parse(new BufferedReader(new InputStreamReader(socket.getInputStream())));
    }

    /**
     * Splits on '&' and then '='. Pairs without exactly one '=' are dropped and values aren't
     * URL-decoded, e.g. "a=1&b&c=2=3" gives only a=1. A repeated key keeps its last value.
     */
    private void parseQuery(Map<String, String> params, String query) {
        String[] args = query.split("&");
        for (String kv : args) {
            String[] t = kv.split("=");
            if (t.length == 2) {
                params.put(t[0], t[1]);
            }
        }
    }

    /**
     * Matches exactly and case-sensitively, so any other name, such as "get", gives UNKNOWN.
     */
    public RequestMethod getMethod() {
        if (method.compareTo("GET") == 0) {
            return RequestMethod.GET;
        } else if (method.compareTo("POST") == 0) {
            return RequestMethod.POST;
        } else if (method.compareTo("SETUP") == 0) {
            return RequestMethod.SETUP;
        } else if (method.compareTo("PLAY") == 0) {
            return RequestMethod.PLAY;
        } else if (method.compareTo("OPTIONS") == 0) {
            return RequestMethod.OPTIONS;
        } else if (method.compareTo("DESCRIBE") == 0) {
            return RequestMethod.DESCRIBE;
        } else if (method.compareTo("PAUSE") == 0) {
            return RequestMethod.PAUSE;
        } else if (method.compareTo("TEARDOWN") == 0) {
            return RequestMethod.TEARDOWN;
        } else if (method.compareTo("SOCKET_POLICY") == 0) {
            return RequestMethod.SOCKET_POLICY;
        } else {
            return RequestMethod.UNKNOWN;
        }
    }

    protected void parse(BufferedReader reader) throws IOException {
        headers = new HashMap<String, String>();

        // GET /sample.htm HTTP/1.1
        String line = reader.readLine();
        // A stream that closes before any line fails the whole request.
        if (line == null) {
            throw new IOException();
        }

        // This line carries no method token or URI, so uri stays null for such a request.
        if (line.startsWith("<policy-file-request/>")) {
            method = "SOCKET_POLICY";
        } else {
            parseRequestLine(line);
            line = reader.readLine();
            // readLine strips line endings, so the empty line after the headers is what stops the
            // loop.
            while (line != null && !line.equals("\r\n") && !line.equals("") && !line.equals("\n")) {
                if (line.contains(":")) {
                    // Splits at the first colon, so a value that itself contains colons is kept
                    // whole.
                    String key = line.substring(0, line.indexOf(":"));
                    String value = line.substring(line.indexOf(":") + 1);
                    headers.put(key.trim(), value.trim());
                }
                line = reader.readLine();
            }
            if (line == null) { // the client left before the end of the headers
                throw new IOException();
            }

            Log.v("http", "Request." + getPath() + " " + getMethodName());

            String contentLengthStr = headers.get("Content-Length");
            if (contentLengthStr != null) {
                // A non-numeric value throws NumberFormatException, not IOException.
                contentLength = Integer.parseInt(contentLengthStr);
                if (contentLength > 0) {
                    // Grow the body as data arrives instead of sizing it up front
                    char[] chunk = new char[Math.min(contentLength, 8192)];
                    CharArrayWriter received = new CharArrayWriter(chunk.length);
                    int len = contentLength;
                    while (len > 0) {
                        // The reader yields characters, so Content-Length is counted in characters
                        // here; an early end of stream leaves a shorter body.
                        int r = reader.read(chunk, 0, Math.min(len, chunk.length));
                        if (r == -1) {
                            break;
                        }
                        received.write(chunk, 0, r);
                        len -= r;
                    }
                    body = received.toCharArray();
                }
            }
        }
    }

    // Parse the request line: METHOD URI PROTOCOL
    protected void parseRequestLine(String initialLine) {
        // The third token, the protocol version, is ignored; missing tokens leave method or uri
        // null.
        StringTokenizer st = new StringTokenizer(initialLine);

        if (st.hasMoreElements())
            method = st.nextToken();
        else
            return;

        if (st.hasMoreElements())
            uri = st.nextToken();
        else
            return;
    }

    public String getMethodName() {
        return method;
    }

    /**
     * A missing header gives an empty string rather than null, so callers can tokenize the result
     * directly.
     */
    public String getHeader(String key) {
        String value = headers.get(key);
        if (value == null) {
            value = "";
        }
        return value;
    }

    public String getPath() {
        return uri.split("\\?")[0];
    }

    public Map<String, String> getQueryParams() {
        Map<String, String> params = new HashMap<String, String>();
        // Only the text between the first and second '?' is parsed.
        String[] part = uri.split("\\?");
        if (part.length > 1) {
            parseQuery(params, part[1]);
        }

        return params;
    }

    public Map<String, String> getBodyParams() {
        Map<String, String> params = new HashMap<String, String>();
        if (body != null) {
            parseQuery(params, getBodyString());
        }
        return params;
    }

    public String getBodyString() {
        return body == null ? "" : new String(body);
    }

    public int getContentLength() {
        return contentLength;
    }

    public boolean isHttp() {
        // Any method other than GET and POST, including UNKNOWN and SOCKET_POLICY, counts as RTSP.
        RequestMethod method = getMethod();
        return method == RequestMethod.GET || method == RequestMethod.POST;
    }

    public Protocol getProtocol() {
        return isHttp() ? Protocol.HTPP : Protocol.RTSP;
    }
}
