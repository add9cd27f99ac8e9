/*
 * Serves JPEG caption frames in an RTSP session. The caption packetizer writes to the session's
 * output, and the video sink joins the stream's caption sinks on play and leaves them on stop.
 */
package unnamed;

import java.net.Socket;

public class JpegRtspSession extends RtspSession<CaptionFrame> {

    public JpegRtspSession(RtspServer connectionFilter, StreamBase stream, Socket socket, RtspRequest request) {
        super(connectionFilter, stream, socket, request);
    }

    @Override
    protected RtpPacketizer<CaptionFrame> createPacketizer() {
        return new JpegRtpPacketizer(output);
    }

    @Override
    protected void stopStreaming() {
        super.stopStreaming();
        getStream().removeCaptionSink(videoSink);
    }

    @Override
    protected void startStreaming() {
        super.startStreaming();
        getStream().addCaptionSink(videoSink);
    }
}
