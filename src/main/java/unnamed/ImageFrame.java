/*
 * NV21 image frame that reuses the packet metadata: flags holds the width and dataOffset holds the
 * height.
 */
package unnamed;

public class ImageFrame extends Frame {
    public ImageFrame self() { return this; }

    public ImageFrame create() { return new ImageFrame();}

    @Override
    public Frame newInstance() {
        return create();
    }

    @Override
    public Frame getSelf() { return self(); }

    public int getWidth() { return getFlags(); }

    public int getHeight() { return getDataOffset(); }

    public void swapUvPlanes() {
        int w = getFlags();
        int h = getDataOffset();
        int len = w*h;

        // Swaps each of the w*h/4 interleaved chroma byte pairs after the w*h luma bytes: 640x480
        // gives 76800 pairs starting at byte 307200, turning VU order into UV.
        for (int i = 0; i < (len)/4; ++i) {
            int offset = (i*2)+len;
            byte b = data[offset];
            data[offset] = data[offset+1];
            data[offset+1] = b;
        }
    }
}
