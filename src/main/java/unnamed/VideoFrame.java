/*
 * Encoded video frame in start-code form, in which byte 4, right after a four-byte start code,
 * holds the header of the first unit.
 */
package unnamed;

import android.util.Pair;

import java.nio.ByteBuffer;

public class VideoFrame extends Frame {
    public VideoFrame self() { return this; }

    public VideoFrame create() { return new VideoFrame();}

    @Override
    public Frame newInstance() {
        return create();
    }

    @Override
    public Frame getSelf() { return self(); }

    public int getNalType() {
        // The type is the low five bits of that byte, so 0x65 gives 5, which isKeyFrame treats as
        // a key frame.
        return ((int)data[4] & 0x1f);
    }

    public boolean isKeyFrame() {
        return getNalType() == 5;
    }

    public Pair<byte[], byte[]> parseSpsPps() {
        ByteBuffer bb = ByteBuffer.wrap(data);

        // getInt moves the position to 4, so the scan below begins after the first start code.
        if (bb.getInt() == 1) {
            System.out.println("parsing sps/pps");
        }
        else {
            System.out.println("something is amiss?");
        }

        // find where the NALU after 0 0 0 1 starts
        while (bb.get() != 0 || bb.get() != 0 || bb.get() != 0 || bb.get() != 1);

        int ppsOffset = bb.position();

        // sps covers the bytes between the two start codes: if the second start code ends at
        // position 20, sps is bytes 4 to 15, 12 bytes in all.
        byte[] sps = new byte[ppsOffset - 8];

        System.arraycopy(data, 4, sps, 0, sps.length);

        // pps runs to getLength rather than to the end of the array.
        byte[] pps = new byte[getLength() - ppsOffset];

        System.arraycopy(data, ppsOffset, pps, 0, pps.length);

        return Pair.create(sps, pps);
    }
}
