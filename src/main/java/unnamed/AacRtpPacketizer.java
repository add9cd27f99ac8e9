/*
 * Packs AAC frames into RTP packets for the audio track. The base RtpPacketizer loop does the
 * splitting, and this class adds a 4-byte AU header to each packet. It also builds the SDP audio
 * section, whose config string encodes the profile and sampling-rate index read from AppSettings.
 */
package unnamed;

import java.io.DataOutputStream;

public class AacRtpPacketizer extends RtpPacketizer<MetadataFrame> {
    protected int sampleRate = 44100;
    private int profile;

    public AacRtpPacketizer(DataOutputStream stream) {
        super(stream);
        payloadHeaderLength = 4;
        payloadType = 96;

        sampleRate = AppSettings.getInstance().getSampleRate();
        profile = AppSettings.getInstance().getAacProfile();
        // Ticks per millisecond, because frame timestamps are in milliseconds: 44100 Hz gives
        // 44.1, so a frame 1000 ms after start gets timestamp 44100.
        clockRate = sampleRate / 1000.0;
    }

    /**
     * Returns the index of the first table rate not above the given rate, e.g. 44100 gives 4 and
     * 45000 also gives 4; any rate below 7350 gives -1.
     */
    private int findSampleRateIndex(int samplingRate) {
        int rates[] = {
                96000,
                88200,
                64000,
                48000,
                44100,
                32000,
                24000,
                22050,
                16000,
                12000,
                11025,
                8000,
                7350};
        int i = -1;
        for (int rate: rates) {
            i++;
            if (rate <= samplingRate) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getSdp() {
        int sampIndex = findSampleRateIndex(sampleRate);
        // Packs 5 bits of profile, 4 bits of rate index and channel value 1 (the 8); profile 2 at
        // index 4 gives bytes 0x12 0x08, so config is "1208".
        byte[] s = { (byte)((profile << 3) | (sampIndex >> 1)),
                (byte)((sampIndex << 7) | 8)};
        String config = String.format("%02X%02x", s[0], s[1]);
        return "m=audio 0 RTP/AVP 96\r\n" +
                "a=rtpmap:96 mpeg4-generic/" + sampleRate + "\r\n" +
                "a=fmtp:96 profile-level-id=15;streamtype=5;mode=AAC-hbr;" +
                "sizelength=13;indexlength=3;indexdeltalength=3;Profile=1;config=" + config + "\r\n";
    }

    @Override
    protected void writePayloadHeader(byte[] data, int offset, int length) {
        payloadHeader[0] = 0x00; // two bytes:  AU-headers-length
        payloadHeader[1] = 0x10;
        // The header length 0x0010 means 16 bits, i.e. one AU header; e.g. length 300 gives bytes
        // 0x09 and 0x60 with index 0.
        payloadHeader[2] = (byte) ((length >> 5) & 0xFF); // AU-header: 13-bit size, 3-bit index
        payloadHeader[3] = (byte) (length << 3 & 0xFF);
    }
}
