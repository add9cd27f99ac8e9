/*
 * Threaded filter that, while waitingForKeyFrame is set, releases and drops each frame until a key
 * frame arrives, and passes every frame on after that.
 */
package unnamed;

public class KeyFramePool extends ThreadedFilter
{
    public KeyFramePool(FrameSink sink) {
        super(sink);
        capacity = 20;
    }

    @Override
    protected Frame take() {
        return acquireKeyFrame();
    }

    protected VideoFrame acquireKeyFrame() {
        VideoFrame frame = (VideoFrame) super.take();
        synchronized (KeyFramePool.this) {
            if (waitingForKeyFrame)
            {
                if (frame.isKeyFrame()) {
                    waitingForKeyFrame = false;
                }
                else {
                    frame.release();
                    // The caller of take gets null for each dropped frame.
                    frame = null;
                }
            }
            return frame;
        }
    }
}
