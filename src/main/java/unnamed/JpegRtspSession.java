package unnamed;

import java.net.Socket;

public class JpegRtspSession extends RtspSession<CaptionFrame> {

    public JpegRtspSession(RtspServer server, StreamBase stream, Socket socket, RtspRequest request) {
        super(server, stream, socket, request);
    }

    @Override
    protected RtpPacketizer<CaptionFrame> createPacketizer() {
        return new JpegRtpPacketizer(output);
    }

    @Override
    protected void stopStreaming() {
        super.stopStreaming();
        getMediaSource().removeCaptionSink(videoSink);
    }

    @Override
    protected void startStreaming() {
        super.startStreaming();
        getMediaSource().addCaptionSink(videoSink);
    }
}
