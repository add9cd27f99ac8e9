/*
 * Adapts one analysis to the two frame paths. audioSink and imageSink are fixed FrameSink objects
 * that forward each frame to onAudio and onVideo, so a subclass is attached by handing out those
 * two sinks.
 */
package unnamed;

/**
 * One analysis that reads the audio path and draws on the video path.
 */
public abstract class AudioVideoSink {
    private final FrameSink<AudioFrame> audioSink = new FrameSink<AudioFrame>() {
        @Override
        public void process(AudioFrame frame) {
            onAudio(frame);
        }
    };

    private final FrameSink<ImageFrame> imageSink = new FrameSink<ImageFrame>() {
        @Override
        public void process(ImageFrame frame) {
            onVideo(frame);
        }
    };

    public FrameSink<AudioFrame> getAudioSink() {
        return audioSink;
    }

    public FrameSink<ImageFrame> getImageSink() {
        return imageSink;
    }

    public abstract void onAudio(Object f);

    public abstract void onVideo(Object f);
}
