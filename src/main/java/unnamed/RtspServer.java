/*
 * Subclasses decide with accepts. createRejection builds a 403 Forbidden response on the socket
 * for requests they refuse.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;

/**
 * Decides which requests the server takes; the others get the rejection.
 */
public abstract class RtspServer {
    public abstract boolean accepts(RtspRequest request);

    public RtspResponse createRejection(Socket socket) throws IOException {
        return new RtspResponse(socket).code(403);
    }
}
