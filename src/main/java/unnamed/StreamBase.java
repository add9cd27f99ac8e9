/*
 * Abstract stream that routes each frame kind through its own dispatcher and keeps sources and
 * encoders in step with the attached sinks. Every add or remove spawns a thread that, under the
 * instance lock, changes the listener and then calls the subclass hooks in a fixed order.
 * Concurrent changes are therefore serialized, but their order across threads is not fixed. sps,
 * pps and keyFrameTemplate start empty and are exposed through getters.
 */
package unnamed;

/**
 * Holds one dispatcher per frame kind. Adding or removing a sink starts the sources and encoders
 * that the sinks need and stops those they no longer need.
 */
public abstract class StreamBase<AudioType, VideoType> extends AbstractStream<AudioType, VideoType> {

    /**
     * One dispatcher per frame kind; each add and remove method picks the matching one.
     */
    protected Dispatcher<VideoFrame> videoDispatcher = new Dispatcher<VideoFrame>();
    protected Dispatcher<CaptionFrame> captionDispatcher = new Dispatcher<CaptionFrame>();
    protected Dispatcher<MetadataFrame> metaDispatcher  = new Dispatcher<MetadataFrame>();
    protected Dispatcher<AudioFrame> audioDispatcher  = new Dispatcher<AudioFrame>();
    protected Dispatcher<ImageFrame> imageDispatcher  = new Dispatcher<ImageFrame>();

    protected MediaSource<ImageFrame> imageSource;
    protected MediaSource<AudioFrame> audioSource;

    /**
     * Both start as empty arrays, and getSps and getPps hand out the current array itself, not a
     * copy.
     */
    protected byte[] sps = new byte[0];
    protected byte[] pps = new byte[0];

    /**
     * getKeyFrameTemplate returns this one instance, so every caller shares it.
     */
    protected VideoFrame keyFrameTemplate = new VideoFrame();

    /**
     * Returns at once, and the change happens later on the new thread, so a caller cannot rely on
     * the sink being attached when this returns.
     */
    private <T> void registerSink(final Dispatcher<T> dispatcher, final FrameSink<T> sink) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locking the stream serializes every sink change with the others and with any
                // other code synchronized on this instance.
                synchronized (StreamBase.this) {
                    try {
                        dispatcher.addListener(sink);
                        // Order after the listener change: start what is needed, then stop the
                        // unneeded sources and encoders. Exceptions from any step are ignored.
                        startNeededParts();
                        stopUnneededSources();
                        stopUnneededEncoders();
                    } catch (Exception e) {

                    }
                }
            }
        }).start();
    }

    /**
     * Mirrors registerSink: removes the listener, then runs the same start and stop sequence.
     */
    private <T> void unregisterSink(final Dispatcher<T> dispatcher, final FrameSink<T> sink) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (StreamBase.this) {
                    try {
                        dispatcher.removeListener(sink);
                        startNeededParts();
                        stopUnneededSources();
                        stopUnneededEncoders();
                    } catch (Exception e) {

                    }
                }
            }
        }).start();
    }

    public void addVideoSink(FrameSink<VideoFrame> sink) {
        registerSink(videoDispatcher, sink);
    }

    public void addCaptionSink(FrameSink<CaptionFrame> sink) {
        registerSink(captionDispatcher, sink);
    }

    protected abstract void startCapture();

    public void addImageSink(FrameSink<ImageFrame> sink) {
        registerSink(imageDispatcher, sink);
    }

    protected abstract void stopCapture();

    public void addMetaSink(FrameSink<MetadataFrame> sink) {
        registerSink(metaDispatcher, sink);
    }

    protected abstract void restartEncoder();

    public void addAudioSink(FrameSink<AudioFrame> sink) {
        registerSink(audioDispatcher, sink);
    }

    /**
     * Runs last in each sink change, after the sources have been stopped.
     */
    protected abstract void stopUnneededEncoders();

    public void removeVideoSink(FrameSink<VideoFrame> sink) {
        unregisterSink(videoDispatcher, sink);
    }

    /**
     * Called after every listener change and before both stop hooks, so it sees the updated set of
     * listeners.
     */
    protected abstract void startNeededParts();
    
    public void removeCaptionSink(FrameSink<CaptionFrame> sink) {
        unregisterSink(captionDispatcher, sink);
    }

    /**
     * Runs between startNeededParts and stopUnneededEncoders in each sink change.
     */
    protected abstract void stopUnneededSources();

    public void removeImageSink(FrameSink<ImageFrame> sink) {
        unregisterSink(imageDispatcher, sink);
    }

    public void removeMetaSink(FrameSink<MetadataFrame> sink) {
        unregisterSink(metaDispatcher, sink);
    }

    public byte[] getPps() {
        return pps;
    }

    public void removeAudioSink(FrameSink<AudioFrame> sink) {
        unregisterSink(audioDispatcher, sink);
    }

    public byte[] getSps() {
        return sps;
    }

    public VideoFrame getKeyFrameTemplate() {
        return keyFrameTemplate;
    }

    public boolean isEnabled() {
        return true;
    }
}
