/*
 * Serves H.264 video in an RTSP session. The packetizer starts from the stream's current SPS and
 * PPS, and the video sink joins the stream's video sinks on play and leaves them on stop.
 */
package unnamed;

import java.net.Socket;

public class H264RtspSession extends RtspSession<VideoFrame> {

    public H264RtspSession(RtspServer connectionFilter, StreamBase stream, Socket socket, RtspRequest request) {
        super(connectionFilter, stream, socket, request);
    }

    @Override
    protected RtpPacketizer<VideoFrame> createPacketizer() {
        return new H264RtpPacketizer(output, getStream().getSps(), getStream().getPps());
    }

    @Override
    protected void stopStreaming() {
        super.stopStreaming();
        getStream().removeVideoSink(videoSink);
    }

    @Override
    protected void startStreaming() {
        super.startStreaming();
        getStream().addVideoSink(videoSink);
    }
}
