/*
 * Packetizes JPEG caption frames with the base RtpPacketizer loop, adding an 8-byte JPEG header to
 * every packet.
 */
package unnamed;

import java.io.DataOutputStream;

public class JpegRtpPacketizer extends RtpPacketizer<CaptionFrame> {

    public JpegRtpPacketizer(DataOutputStream stream) {
        super(stream);
        payloadHeaderLength = 8;
        // 26 is the static JPEG payload type, so getSdp needs no rtpmap line.
        payloadType = 26;
    }

    @Override
    public String getSdp() {
        return "m=video 0 RTP/AVP 26\r\n";
    }

    @Override
    protected void writePayloadHeader(byte[] data, int offset, int length) {
        int width = AppSettings.getInstance().getWidth();
        int height = AppSettings.getInstance().getHeight();

        payloadHeader[0] = 0x00; // Type specific
        // The offset is the byte position of this packet's payload within the frame, e.g. 0 and
        // then 1450 for a two-packet frame.
        payloadHeader[1] = (byte) ((offset >> 16) & 0xFF);   // Frag offset - 24 bits
        payloadHeader[2] = (byte) ((offset >> 8) & 0xFF);
        payloadHeader[3] = (byte) (offset & 0xFF);
        payloadHeader[4] = (byte) 0x01; // Type
        payloadHeader[5] = 94; // Quality
        // Dimensions are stored in units of 8 pixels, so 640x480 gives 80 and 60; a byte holds at
        // most 255, i.e. 2040 pixels.
        payloadHeader[6] = (byte) (width / 8); // width / 8
        payloadHeader[7] = (byte) (height / 8); // height / 8
    }
}
