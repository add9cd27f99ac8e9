package unnamed;

/**
 * Holds one dispatcher per frame kind. Adding or removing a sink restarts the muxer and stops the
 * encoder.
 */
public abstract class StreamBase<AudioType, VideoType> extends AbstractStream<AudioType, VideoType> {

    protected Dispatcher<VideoFrame> videoPool = new Dispatcher<VideoFrame>();
    protected Dispatcher<CaptionFrame> captionPool = new Dispatcher<CaptionFrame>();
    protected Dispatcher<MetadataFrame> metaPool  = new Dispatcher<MetadataFrame>();
    protected Dispatcher<AudioFrame> audioPool  = new Dispatcher<AudioFrame>();
    protected Dispatcher<ImageFrame> imagePool  = new Dispatcher<ImageFrame>();

    protected MediaSource<ImageFrame> imageSource;
    protected MediaSource<AudioFrame> audioSource;

    /**
     * Callers receive these arrays themselves, not copies.
     */
    protected byte[] sps = new byte[0];
    protected byte[] pps = new byte[0];

    protected VideoFrame keyFrameTemplate = new VideoFrame();

    /**
     * Runs on a new thread so the caller does not wait. The StreamBase lock keeps sink changes
     * from overlapping one another.
     */
    private <T> void registerSink(final Dispatcher<T> dispatcher, final FrameSink<T> sink) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (StreamBase.this) {
                    try {
                        dispatcher.addListener(sink);
                        // Order after the listener change: start the muxer, stop it, then stop the
                        // encoder. Exceptions from any step are ignored.
                        startMuxer();
                        stopMuxer();
                        stopEncoder();
                    } catch (Exception e) {

                    }
                }
            }
        }).start();
    }

    /**
     * Mirrors registerSink: removes the listener, then runs the same muxer and encoder sequence.
     */
    private <T> void unregisterSink(final Dispatcher<T> dispatcher, final FrameSink<T> sink) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (StreamBase.this) {
                    try {
                        dispatcher.removeListener(sink);
                        startMuxer();
                        stopMuxer();
                        stopEncoder();
                    } catch (Exception e) {

                    }
                }
            }
        }).start();
    }

    public void addVideoSink(FrameSink<VideoFrame> sink) {
        registerSink(videoPool, sink);
    }

    public void addCaptionSink(FrameSink<CaptionFrame> sink) {
        registerSink(captionPool, sink);
    }

    protected abstract void startCapture();

    public void addImageSink(FrameSink<ImageFrame> sink) {
        registerSink(imagePool, sink);
    }

    protected abstract void stopCapture();

    public void addMetaSink(FrameSink<MetadataFrame> sink) {
        registerSink(metaPool, sink);
    }

    protected abstract void startEncoder();

    public void addAudioSink(FrameSink<AudioFrame> sink) {
        registerSink(audioPool, sink);
    }

    protected abstract void stopEncoder();

    public void removeVideoSink(FrameSink<VideoFrame> sink) {
        unregisterSink(videoPool, sink);
    }

    protected abstract void startMuxer();
    
    public void removeCaptionSink(FrameSink<CaptionFrame> sink) {
        unregisterSink(captionPool, sink);
    }

    protected abstract void stopMuxer();

    public void removeImageSink(FrameSink<ImageFrame> sink) {
        unregisterSink(imagePool, sink);
    }

    public void removeMetaSink(FrameSink<MetadataFrame> sink) {
        unregisterSink(metaPool, sink);
    }

    public byte[] getPps() {
        return pps;
    }

    public void removeAudioSink(FrameSink<AudioFrame> sink) {
        unregisterSink(audioPool, sink);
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
