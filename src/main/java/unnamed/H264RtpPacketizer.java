/*
 * Turns H.264 NAL units into RTP packets for the video track and writes each one straight to the
 * output, flushing after every packet. process drops frames until the first key frame. Before each
 * key frame it sends the stored SPS and PPS as their own packets, then sends the NAL unit whole or
 * split into FU-A fragments. SPS and PPS come from the constructor and are replaced whenever an
 * SPS frame arrives, so getSdp reports the parameter sets seen last. payloadHeaderLength stays 0,
 * so no payload header is added.
 */
package unnamed;

import android.util.Base64;
import android.util.Pair;

import java.io.DataOutputStream;

public class H264RtpPacketizer extends RtpPacketizer<VideoFrame> {
    private byte [] sps;
    private byte [] pps;
    /**
     * Set by the first key frame and never cleared, so the gate in process applies only at stream
     * start.
     */
    private boolean keyFrameSeen = false;

    public H264RtpPacketizer(DataOutputStream stream, byte[] sps, byte[] pps) {
        super(stream);
        this.sps = sps;
        this.pps = pps;
        payloadType = 98;
    }

    /**
     * The parameter-set packets share the key frame's timestamp, and each carries the marker bit.
     */
    private void processNal(VideoFrame frame, long timestamp) {
        if (frame.isKeyFrame()) {
            sendSps(timestamp);
            sendPps(timestamp);
        } else if (frame.getNalType() == 7) {
            Pair<byte[], byte[]> h264param = frame.parseSpsPps();
            sps = h264param.first;
            pps = h264param.second;
        }
    }

    /**
     * Lower-case two-digit hex of len bytes starting at offset, e.g. 0x42 0x00 0x1F gives
     * "42001f".
     */
    private static String toHex(byte[] bytes, int offset, int len) {
        StringBuilder sb = new StringBuilder();
        for (int b = offset; b < offset + len; b++) {
            String s = Integer.toHexString(bytes[b] & 0xFF);
            if (s.length() < 2) {
                s = "0" + s;
            }
            sb.append(s);
        }
        return sb.toString();
    }

    @Override
    public String getSdp() {
        String base64Sps = Base64.encodeToString(sps, Base64.NO_WRAP);
        String base64Pps = Base64.encodeToString(pps, Base64.NO_WRAP);
        // Bytes 1 to 3 follow the NAL header byte at index 0, so sps must hold no start code.
        String profileLevelId = toHex(sps, 1, 3);
        String pt = String.valueOf(payloadType);
        return "m=video 0 RTP/AVP " + pt + "\r\n" +
            "a=rtpmap:" + pt + " H264/90000\r\n" +
            "a=fmtp:" + pt + " profile-level-id=" + profileLevelId + "; packetization-mode=1;" +
            " sprop-parameter-sets=" + base64Sps + "," + base64Pps + "\r\n";
    }

    /**
     * Sends the stored PPS as one standalone RTP packet with the marker bit set; sendSps does the
     * same with the SPS.
     */
    public void sendPps(long timestamp) {
        try {
            writeRtpHeader(0, pps.length, timestamp, true);
            packetBuffer.write(rtpHeader, headerOffset, rtpHeader.length - headerOffset);
            packetBuffer.write(pps, 0, pps.length);
            output.write(packetBuffer.getBuffer(), 0, packetBuffer.size());
            output.flush();
            packetBuffer.reset();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void process(VideoFrame frame) {
        // Milliseconds since the packetizer was created, times 90, give the 90 kHz RTP clock, e.g.
        // 40 ms gives 3600.
        final long timestamp = (long) ((frame.getTimestamp() - startTime) * clockRate);

        final byte[] data = frame.getData();
        // The first 4 bytes of data are a prefix that is never sent; the NAL unit starts at index
        // 4.
        final int len = frame.getLength() - 4;

        // Drop everything until the first key frame
        if (!keyFrameSeen) {
            if (!frame.isKeyFrame()) {
                return;
            } else {
                keyFrameSeen = true;
            }
        }

        processNal(frame, timestamp);

        // 1450 matches the base maxPayloadSize; larger NAL units go out as FU-A fragments.
        if (len <= 1450) {
            sendSingleNal(data, len, timestamp);
        } else {
            sendFragmented(data, 4, len, timestamp);
        }
    }

    /**
     * The original NAL header byte is skipped, because its F, NRI and type bits travel instead in
     * the two FU bytes in front of every fragment. Each packet carries at most 1448 payload bytes
     * plus those 2. For example, len 3000 leaves 2999 bytes, sent as 1448, 1448 and 103; the first
     * packet has the start bit, and the last has the end and marker bits.
     */
    public void sendFragmented(byte[] data, int offset, int size, long timestamp) {
        try {
            int payloadLength;

            // The NAL header is read at index 4 whatever offset is passed.
            byte nalHeader = data[4];
            byte header 	= (byte) ((nalHeader & 0x1F | 0x80) & 0xFF); //FU header with start bit

            byte[] fu = new byte[1450];

            fu[0] = (byte) ((nalHeader & 0x80 | nalHeader & 0x60 | 0x1C) & 0xFF); //FU indicator, type 28 (FU-A)
            fu[1] = header;

            size--; // Skip first header byte
            offset++;

            while (size > 0) {
                if (size > 1448)//not last package
                {
                    payloadLength = 1448;
                } else {
                    header |= 0x40;
                    payloadLength = size;
                }
                boolean last = size <= 1448;
                if (last) { // Set END bit
                    fu[1] |= 0x40;
                }
                writeRtpHeader(0, payloadLength + 2, timestamp, last);
                packetBuffer.write(rtpHeader, headerOffset, rtpHeader.length - headerOffset);
                packetBuffer.write(fu, 0, 2);
                packetBuffer.write(data, offset, payloadLength);
                output.write(packetBuffer.getBuffer(), 0, packetBuffer.size());
                output.flush();
                packetBuffer.reset();
                size -= payloadLength;
                fu[1] &= 0x7F; // Clear START bit
                offset += payloadLength;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Sends the whole NAL unit, from index 4, as one packet with the marker bit set.
     */
    public void sendSingleNal(byte[] data, int length, long timestamp) {
        try {
            writeRtpHeader(0, length, timestamp, true);
            packetBuffer.write(rtpHeader, headerOffset, rtpHeader.length - headerOffset);
            packetBuffer.write(data, 4, length);
            output.write(packetBuffer.getBuffer(), 0, packetBuffer.size());
            output.flush();
            packetBuffer.reset();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void sendSps(long timestamp) {
        try {
            writeRtpHeader(0, sps.length, timestamp, true);
            packetBuffer.write(rtpHeader, headerOffset, rtpHeader.length - headerOffset);
            packetBuffer.write(sps, 0, sps.length);
            output.write(packetBuffer.getBuffer(), 0, packetBuffer.size());
            output.flush();
            packetBuffer.reset();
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
