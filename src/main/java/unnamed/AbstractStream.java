package unnamed;

/**
 * A stream fed with video data and audio control frames, at a frame rate and buffer size that
 * its owner sets.
 */
public abstract class AbstractStream<AudioType, VideoType> {
    protected int frameRate;
    protected int bufferSize;

    public abstract void sendData(VideoType frame);

    public abstract void sendControl(AudioType frame);

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }
}
