/*
 * Reads the frame size from each frame's flags and data offset, and keeps the last size in width
 * and height. Both start at 0, so the first frame with a nonzero width or height always triggers
 * resetSize.
 */
package unnamed;

/**
 * Tracks the size of the frames passing through (width in flags, height in data offset) and calls
 * resetSize when it changes, before onFrame sees the frame.
 */
public abstract class SizedFilter<I extends PacketBuffer, O> extends FrameFilter<I, O> {
    protected int width;
    protected int height;

    protected SizedFilter() {
    }

    protected SizedFilter(FrameSink<O> sink) {
        super(sink);
    }

    @Override
    public void process(I frame) {
        if (frame.getFlags() != width || frame.getDataOffset() != height) {
            width = frame.getFlags();
            height = frame.getDataOffset();
            resetSize();
        }
        onFrame(frame);
    }

    protected abstract void resetSize();

    protected abstract void onFrame(I frame);
}
