/*
 * Passes each frame on, then sleeps out the rest of the interval, so calls through it complete at
 * most fps times per second.
 */
package unnamed;

public class RateLimitFilter<T extends Frame> extends FrameFilter<T, T> {
    private int intervalMs;
    private int fps;
    private long lastTime;

    public RateLimitFilter(int fps, FrameSink<T> sink)
    {
        super(sink);
        setFps(fps);
        lastTime = System.currentTimeMillis();
    }

    public void setFps(int fps)
    {
        this.fps = fps;
        // fps must be positive: 0 throws ArithmeticException, and above 1000 the interval is 0 and
        // nothing sleeps.
        this.intervalMs = 1000 / fps;
    }

    @Override
    public void process(T f)
    {
        try {
            emit(f);
            int sleepTime = (int) (System.currentTimeMillis() -  lastTime);
            if (sleepTime < intervalMs)
            {
                // e.g. at 25 fps the interval is 40 ms, so 15 ms since the last frame means 25 ms
                // of sleep.
                Thread.sleep(intervalMs - sleepTime);
            }
            lastTime = System.currentTimeMillis();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
