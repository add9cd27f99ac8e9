package unnamed;

public class BoundedFramePool<T extends Frame<T>> extends RateLimitFilter<T> {

    int bitrate;

    public BoundedFramePool(int bitrate, Dispatcher<T> dispatcher)
    {
        super(10, dispatcher);
        this.bitrate = bitrate;
    }

    @Override
    public void process(T frame) {
        // Rate scales inversely with frame size and never drops below 1: bitrate 800 with a
        // 160-byte frame gives 800 / 20 = 40 fps.
        setFps(Math.max(1, bitrate / (frame.getLength() / 8)));
        super.process(frame);
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }
}
