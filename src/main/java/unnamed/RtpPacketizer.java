/*
 * Splits a frame into RTP packets and writes each one to an output stream. The base process hands
 * the frame to packetize, which works through chunks of up to 1450 bytes. For each chunk it fills
 * the shared header buffers, lets subclasses add a payload header through writePayloadHeader, and
 * copies header, payload header and data into packetBuffer for a single write. Packets start with
 * a 4-byte '$' prefix for interleaving on the RTSP TCP connection; setOutput switches to a
 * UdpSender and skips that prefix. The sequence number rises across all packets of one packetizer,
 * and the channel stays -1 until setChannel is called.
 */
package unnamed;

import java.io.OutputStream;

public class RtpPacketizer<FrameImpl extends PacketBuffer> implements FrameSink<FrameImpl> {
    protected int maxPayloadSize = 1450;

    /**
     * Bytes 0-3 hold the interleaved prefix and bytes 4-15 the 12-byte RTP header.
     */
    protected byte[] rtpHeader = new byte[16];
    protected byte[] payloadHeader = new byte[16];
    protected int payloadHeaderLength;
    /**
     * 0 sends the prefix for TCP; setOutput sets 4, which skips it.
     */
    protected int headerOffset= 0;

    protected int sequenceNumber = 0;
    protected int rtpHeaderLength = 12;

    protected JpegStream packetBuffer = new JpegStream();
    protected long startTime;
    /**
     * RTP clock ticks per millisecond of frame time; 90 is the 90 kHz video clock.
     */
    protected double clockRate = 90;
    protected byte payloadType;

    protected OutputStream output;
    /**
     * -1 until SETUP assigns a channel; the session's sinks send nothing while it is -1.
     */
    private int channel = -1;
    private byte ssrc;

    public RtpPacketizer(OutputStream output) {
        this.output = output;
        startTime = System.currentTimeMillis();
        ssrc = (byte) (Math.random() * 0xFF);
    }

    public String getSdp() {
        return "";
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    protected void writeRtpHeader(int offset, int payloadLength, long timestamp, boolean lastPacket) {
        // The interleaved length excludes the 4-byte prefix, e.g. a 1000-byte payload with no
        // payload header gives 1012, written as 0x03 0xF4.
        int len = rtpHeaderLength + payloadLength + payloadHeaderLength;
        rtpHeader[0] = '$'; // Interleaved magic number
        rtpHeader[1] = (byte) channel;
        rtpHeader[2] = (byte) ((len & 0xFF00) >> 8);
        rtpHeader[3] = (byte) (len & 0x00FF);
        rtpHeader[4] = (byte) 0x80; // Version 2, no extension
        // The marker bit flags the last packet of a frame.
        rtpHeader[5] = (byte) (this.payloadType | (byte) (lastPacket ? 0x80 : 0x00));
        // Only the low 16 bits are written, so the sequence wraps after 65535.
        rtpHeader[7] = (byte) (sequenceNumber & 0x00FF);
        rtpHeader[6] = (byte)(sequenceNumber >> 8);
        // Only the low 32 bits of the timestamp are sent.
        rtpHeader[8] = (byte) ((timestamp & 0xFF000000) >> 24);
        rtpHeader[9] = (byte) ((timestamp & 0x00FF0000) >> 16);
        rtpHeader[10] = (byte) ((timestamp & 0x0000FF00) >> 8);
        rtpHeader[11] = (byte) ((timestamp & 0x000000FF));
        rtpHeader[12] = 0x13; // ssrc
        rtpHeader[13] = (byte) 0xF9;
        rtpHeader[14] = (byte) 0x7E;
        rtpHeader[15] = (byte) channel;
        sequenceNumber++;
    }

    @Override
    public void process(FrameImpl frame) {
        packetize(frame.getData(), frame.getLength(), frame.getTimestamp());
    }

    public void setOutput(final UdpSender output) {
        this.output = output;
        headerOffset = 4;
    }

    public void sendData(byte data[], int len) {
        packetize(data, len, System.currentTimeMillis());
    }

    protected void writePayloadHeader(byte[] data, int offset, int length) {}

    public int getChannel() {
        return channel;
    }

    public void packetize(byte data[], int len, long timestamp) {
        try {
            // Computed once, so every packet of a frame carries the same timestamp; a len of 0
            // sends nothing.
            long ts = (long) ((timestamp - startTime) * clockRate);

            int packetLen = len;
            int offset = 0;
            boolean lastPacket = false;
            while (packetLen > 0) {
                // For example, len 3000 gives payloads 1450, 1450 and 100, with the marker only on
                // the last; offset lets the payload header record each chunk's position.
                int payloadSize = Math.min(packetLen, maxPayloadSize);
                packetLen -= payloadSize;
                lastPacket = (packetLen == 0);

                writeRtpHeader(offset, payloadSize, ts, lastPacket);
                writePayloadHeader(data, offset, payloadSize);
                packetBuffer.write(rtpHeader, headerOffset, rtpHeader.length - headerOffset);
                packetBuffer.write(payloadHeader, 0, payloadHeaderLength);
                packetBuffer.write(data, offset, payloadSize);
                // Unlike the H.264 send paths, no flush follows this write.
                output.write(packetBuffer.getBuffer(), 0, packetBuffer.size());
                packetBuffer.reset();

                offset += payloadSize;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any exception unchecked, so write errors reach the caller
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
