/*
 * Rotates an NV21 frame by 180 degrees by reversing its luma plane and its VU pairs into a pooled
 * buffer. It then swaps buffers, so the input frame itself is emitted with the rotated data.
 */
package unnamed;

public class Rotate180Filter extends PooledFilter<ImageFrame, ImageFrame>
{
    public Rotate180Filter()
    {
        super(null, ImageFrame.class);
    }

    @Override
    public void process(ImageFrame f) {
        ImageFrame out = (ImageFrame) obtainFrame().retain();
        out.setLength(f.getLength());
        int height = f.getHeight();
        int totalp = height * f.getWidth();
        byte[] outd = out.getData();
        byte[] ind = f.getData();
        for (int i =0; i < height; i++) {
            for (int j = 0; j < f.getWidth(); j++) {
                // dst takes every value from 0 to width*height-1 exactly once, so this loop
                // reverses the luma plane.
                int dst = j*height+i;
                outd[dst] = ind[totalp - dst -1];
            }
        }
        int uvoffset = totalp + totalp/2;
        for (int i =0; i < height; i++) {
            for (int j = 0; j < f.getWidth()/2; j++) {
                int dst = j*height+i;
                // VU pairs are reversed as pairs, each keeping its V then U order.
                outd[totalp + dst] = ind[uvoffset - (dst ^ 1) - 1];
            }
        }

        // The input gets the rotated array, and the pooled frame gets the old array before it is
        // released.
        f.setData(outd, f.getLength());
        out.setData(ind, f.getLength());
        out.release();
        emit(f);

    }
}
