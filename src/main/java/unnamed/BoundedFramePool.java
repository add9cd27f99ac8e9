package unnamed;

public class BoundedFramePool<T extends Frame<T>> extends RateLimitFilter<T> {

    int capacity;

    public BoundedFramePool(int capacity, Dispatcher<T> dispatcher)
    {
        super(10, dispatcher);
        this.capacity = capacity;
    }

    @Override
    public void process(T frame) {
        // Rate scales inversely with frame size and never drops below 1: capacity 800 with a
        // 160-byte frame gives 800 / 20 = 40 fps.
        setFps(Math.max(1, capacity / (frame.getLength() / 8)));
        super.process(frame);
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
