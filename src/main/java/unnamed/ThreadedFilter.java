/*
 * Moves frames from the caller's thread to a worker thread, started in the constructor, through a
 * queue that holds at most capacity frames. process adds a retained frame, or a retained copy
 * after copyInputs, and drops the frame while the queue is full. The worker emits each frame and
 * then releases it.
 */
package unnamed;

import java.util.LinkedList;
import java.util.Queue;

public class ThreadedFilter<T extends Frame<T>> extends FrameFilter<T, T> implements Runnable {
    protected int capacity = 1;
    /**
     * Set once a frame has been dropped because the queue was full; nothing here resets it.
     */
    protected boolean overflowed = false;
    protected boolean waitingForKeyFrame = true;
    private boolean copyInput = false;
    private boolean running = true;
    private Queue<T> queue = new LinkedList<>();
    private Thread worker = new Thread(this);

    public ThreadedFilter(FrameSink<T> sink)
    {
        super(sink);
        worker.start();
    }

    public FrameFilter<T, T> copyInputs()
    {
        copyInput = true;
        return this;
    }

    public FrameFilter<T, T> setCapacity(int capacity)
    {
        this.capacity = capacity;
        return this;
    }

    @Override
    public void process(T f) {
        synchronized (this) {
            if (queue.size() < capacity) {
                queue.add((copyInput ? f.obtainCopy() : f).retain());
                notify();
            }
            else
                overflowed = true;
        }
    }

    protected T take()
    {
        synchronized (this)
        {
            try {
                // wait can return with the queue still empty, e.g. on interrupt; poll then gives
                // null and run loops again.
                if(queue.size() == 0)
                    wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return queue.poll();
        }
    }

    @Override
    public void run() {
        while (running) {
            T frame;
            frame = take();
            if (frame == null)
                continue;
            try {
                emit(frame);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                frame.release();
            }
        }
    }
}
