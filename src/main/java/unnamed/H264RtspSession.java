package unnamed;

import java.net.Socket;

public class H264RtspSession extends RtspSession<VideoFrame> {

    public H264RtspSession(RtspServer server, StreamBase stream, Socket socket, RtspRequest request) {
        super(server, stream, socket, request);
    }

    @Override
    protected RtpPacketizer<VideoFrame> createPacketizer() {
        return new H264RtpPacketizer(output, getMediaSource().getSps(), getMediaSource().getPps());
    }

    @Override
    protected void stopStreaming() {
        super.stopStreaming();
        getMediaSource().removeVideoSink(videoSink);
    }

    @Override
    protected void startStreaming() {
        super.startStreaming();
        getMediaSource().addVideoSink(videoSink);
    }
}
