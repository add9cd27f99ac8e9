/*
 * Owns the ConnectionListener for the session's stream and picks a handler for each client from
 * its first request. start and stop only start and shut down that listener.
 */
package unnamed;

import java.net.Socket;

/**
 * The server on the app's one port: HTTP goes to LiveStreamHandler, RTSP (and HTTP GET /rtsp) to
 * an H.264 session, RTSP on the path /jpeg to a JPEG session.
 */
public class CameraServer {
    private final CameraController controller;
    private final ConnectionListener listener;

    public CameraServer(CameraController controller, StreamBase stream) {
        this.controller = controller;
        listener = new ConnectionListener(this, stream) {
            @Override
            protected void handleClient(Socket client, RtspRequest request) {
                // The /jpeg test comes first, so an RTSP path containing /jpeg gets JPEG rather
                // than H.264. HTTP requests never take this branch.
                if (!request.isHttp() && request.getPath().contains("/jpeg")) {
                    new JpegRtspSession(connectionFilter, stream, client, request);
                } else if (!request.isHttp() || request.getPath().equals("/rtsp")) {
                    new H264RtspSession(connectionFilter, stream, client, request);
                } else {
                    new LiveStreamHandler(server, stream, client, request);
                }
            }
        };
    }

    public CameraPreview getCameraPreview() {
        return controller.getCameraPreview();
    }

    public CameraController getCameraController() {
        return controller;
    }

    void start() {
        listener.start();
    }

    void stop() {
        listener.shutdown();
    }
}
