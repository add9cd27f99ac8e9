/*
 * Base for a stream that takes frames through sendVideo and sendAudio. The setters only store
 * frameRate and bitrate in protected fields, and subclasses read them from there or override the
 * setters to act on a change.
 */
package unnamed;

/**
 * A stream fed with video and audio frames, at a frame rate and bit rate that its owner sets.
 */
public abstract class AbstractStream<AudioType, VideoType> {
    protected int frameRate;
    protected int bitrate;

    public abstract void sendVideo(VideoType frame);

    public abstract void sendAudio(AudioType frame);

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }
}
