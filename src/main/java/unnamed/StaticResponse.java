/*
 * Serves fixed bytes as a response body. One constructor takes a buffer, content type and length
 * from the caller. The other reads a whole asset under the web root into memory and picks the
 * content type from the file extension. contentLength and writeContent both use exactly length
 * bytes of data.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A response whose body is written raw: given bytes, or a file from the web root in the assets
 * (404 when there is none).
 */
public class StaticResponse extends RtspResponse {
    public static final String WEB_ROOT = "web";

    private final OutputStream output;
    private byte[] data = new byte[0];
    private int length;

    public StaticResponse(BufferedWriter writer, OutputStream output, String type, byte[] data, int length) {
        super(writer);
        this.output = output;
        // The caller's array is kept, not copied, and only its first length bytes are sent.
        this.data = data;
        this.length = length;
        property("Content-Type", type);
    }

    public StaticResponse(BufferedWriter writer, OutputStream output, String path) {
        super(writer);
        this.output = output;
        // The path is appended to the web root as given, so it needs a leading slash:
        // "/index.html" opens "web/index.html".
        try (InputStream in = AppSettings.getInstance().getContext().getAssets().open(WEB_ROOT + path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // Reads in 8192-byte chunks until read returns -1 at the end of the asset.
            for (int n; (n = in.read(chunk)) > 0; ) {
                bytes.write(chunk, 0, n);
            }
            data = bytes.toByteArray();
            length = data.length;
            property("Content-Type", contentType(path));
        } catch (IOException e) {
            // A missing asset leaves data empty and length 0, so the 404 goes out with no body and
            // no Content-Type.
            code(404);
        }
    }

    private static String contentType(String path) {
        // The match is by suffix and case-sensitive, so "page.HTML" gets application/octet-stream.
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js")) return "application/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg")) return "image/jpeg";
        return "application/octet-stream";
    }

    @Override
    protected int contentLength() {
        return length;
    }

    @Override
    protected void writeContent() throws IOException {
        output.write(data, 0, length);
        output.flush();
    }
}
