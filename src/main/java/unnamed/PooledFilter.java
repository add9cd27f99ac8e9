/*
 * Each filter owns one FramePool built from its output class. Subclasses take output frames from
 * that pool instead of allocating one per input.
 */
package unnamed;

/**
 * A filter whose output frames come from a pool of its own.
 */
public abstract class PooledFilter<I extends PacketBuffer, O extends Frame> extends FrameFilter<I, O> {
    private final FramePool<O> pool;

    protected PooledFilter(FrameSink<O> sink, Class<O> frameClass) {
        super(sink);
        pool = new FramePool<O>(frameClass);
    }

    protected O obtainFrame() {
        return pool.obtain();
    }

    /**
     * An output frame that carries the input's timestamp, flags and data offset.
     */
    protected O obtainFrame(I input) {
        O frame = pool.obtain();
        frame.copyMetadataFrom(input);
        return frame;
    }
}
