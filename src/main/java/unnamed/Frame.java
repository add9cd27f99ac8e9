/*
 * Reference-counted buffer: retain raises the count, and release lowers it and, at zero or below,
 * resets it and hands the frame back to its pool. obtainCopy clones the data and metadata into a
 * pooled or newly built frame.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class Frame<F extends Frame> extends PacketBuffer {
    FramePool<F> framePool = null;
    AtomicInteger refCount = new AtomicInteger(0);
    boolean pooled = false;

    public Frame() {
    }

    public void setPool(FramePool<F> pool) {
        this.framePool = pool;
    }

    @Override
    public Object clone() {
        return obtainCopy();
    }

    public abstract F newInstance();

    public abstract F getSelf();

    public void release() {
        int count = refCount.addAndGet(-1);
        int clamped = count < 0 ? 0 : count;

        // Frames without a pool are never recycled, and a count driven below zero is treated as
        // zero; one retain followed by one release sends the frame back.
        if (framePool != null&& clamped <= 0) {
            pooled = false;
            refCount.set(0);
            framePool.recycle(getSelf());
        }
    }

    public F obtainCopy() {
        F newFrame = null;

        if (framePool != null) {
            newFrame = (F)framePool.obtain();
        }

        else {
            newFrame = (F)newInstance();
        }

        newFrame.copyFrom(this);

        return newFrame;
    }

    public F retain() {
        refCount.addAndGet(1);
        return getSelf();
    }
}
