/*
 * Recycles frames of one class through a locked queue and creates new ones by reflection when the
 * queue is empty. obtain tags each frame with this pool and sizes it to the current frameSize, so
 * recycled arrays only ever grow.
 */
package unnamed;

import java.util.LinkedList;
import java.util.Queue;

public class FramePool<T extends Frame> {
    Queue<T> pool = new LinkedList<>();
    Class<T> frameClass = null;
    private int frameSize;

    public FramePool(Class<T> frameClass) {
        this.frameClass = frameClass;
    }


    public FramePool(Class<T> frameClass, int frameSize) {
        this.frameClass = frameClass;
        this.frameSize = frameSize;
    }

    private T createFrame() {
        try {
            // Needs a public no-argument constructor; on failure null is returned, and obtain then
            // throws at setPool.
            T frame = frameClass.newInstance();
            return frame;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;

        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    public T obtain() {
        T frame = null;

            synchronized (pool) {
                frame = pool.poll();
            }

            if (frame == null) {
                frame = createFrame();
            }

        frame.setPool(this);
        // With the one-argument constructor frameSize is 0, which keeps the existing array and
        // sets the length to 0.
        frame.setLength(frameSize);

        return frame;
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    /**
     * Does not reset the count or the contents; Frame.release resets the count before it calls
     * this.
     */
    public void recycle(T frame) {

            synchronized (pool) {
                pool.add(frame);
            }
    }
}
