/*
 * Builds and writes one text response. The status defaults to 200 OK and the protocol to HTTP/1.1,
 * Server and Date headers are set at creation, and the setters return this so calls can chain.
 * write sends the status line, the headers, Content-Length when the body is non-empty, a blank
 * line and then the body. It flushes after the header block and again at the end. The object stays
 * usable after write, so the same response can be changed and written again.
 */
package unnamed;

import unnamed.ConnectionListener.Protocol;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class RtspResponse {
    BufferedWriter writer;
    Map<String, String> headers = new HashMap<String, String>();

    String status = "200 OK";
    String body = "";
    String protocol = "HTTP/1.1";

    public RtspResponse(BufferedWriter writer) {
        initialize(writer);
    }

    public RtspResponse(OutputStream stream) {
        initialize(new BufferedWriter(new OutputStreamWriter(stream)));
    }

    public RtspResponse(Socket socket) throws IOException {
        initialize(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
    }

    private String formatDate() {
        Calendar date = Calendar.getInstance();
        // The US locale and GMT keep day and month names in English and the time zone fixed,
        // whatever the device settings.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(date.getTime());
    }

    private void initialize(BufferedWriter writer) {
        this.writer = writer;
        property("Server", "Ocular Web Server");
        property("Date", formatDate());
    }

    public RtspResponse code(int code) {
        this.status = code + " " + HttpStatus.getReasonPhrase(code);
        return this;
    }

    public RtspResponse content(String data) {
        body = data;
        return this;
    }

    protected int contentLength() {
        // Counts characters, which equals the byte count only when every character is a single
        // byte in the writer's charset.
        return body.length();
    }

    public RtspResponse property(String key, String value) {
        // A repeated key overwrites the old value, e.g. a later Date replaces the one set at
        // creation.
        headers.put(key, value);
        return this;
    }

    public RtspResponse protocol(Protocol protocol) {
        // Any value other than RTSP, including null, gives HTTP/1.1.
        this.protocol = protocol == Protocol.RTSP ? "RTSP/1.0" : "HTTP/1.1";
        return this;
    }

    public void write() throws IOException {
        writer.write(protocol);
        writer.write(' ');
        writer.write(status);
        writer.write("\r\n");

        // HashMap order, so the order of headers is unspecified.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            writer.write(header.getKey());
            writer.write(": ");
            writer.write(header.getValue());
            writer.write("\r\n");
        }

        if (contentLength() > 0) {
            writer.write("Content-Length: ");
            writer.write(String.valueOf(contentLength()));
            writer.write("\r\n");
        }

        writer.write("\r\n");
        writer.flush();
        if (contentLength() > 0) {
            writeContent();
        }
        writer.flush();
    }

    protected void writeContent() throws IOException {
        writer.write(body);
    }

}
