/*
 * Extends the pipeline with named sink registries that tap frames before the pipeline gets them.
 * sendVideo and sendAudio first fan each frame out to the enabled sinks, and enableSink and
 * disableSink switch a name across the preview, record, image and audio registries together.
 * attachPipes builds those registries and reads the rate settings. stopCapture registers the
 * motion and level tools and builds the overlay registry. Changes to bitrate, fps and resolution
 * are forwarded to the pipeline.
 */
package unnamed;

public class StreamSession extends StreamPipeline implements
        AppSettings.SettingListener {

    private SinkRegistry<ImageFrame> imageSinks;
    private SinkRegistry<AudioFrame> audioSinks;
    private SinkRegistry<ImageFrame> previewSinks;
    private SinkRegistry<ImageFrame> recordSinks;
    private SinkRegistry<ImageFrame> overlaySinks;


    public StreamSession(MediaSource<ImageFrame> imageSource,
                         MediaSource<AudioFrame> audioSource) {

        super(imageSource, audioSource);
    }

    @Override
    public void sendAudio(AudioFrame f) {
        // Registry sinks see the frame before the pipeline does, and pendingAudioCount counts the
        // enabled ones as well.
        audioSinks.process(f);
        super.sendAudio(f);
    }

    @Override
    public void sendVideo(ImageFrame f) {
        // Order: preview, image, record and overlay registries, then the image dispatcher, then the
        // pipeline. overlaySinks is created in stopCapture, so that must run before any frame
        // arrives.
        previewSinks.process(f);
        imageSinks.process(f);
        recordSinks.process(f);
        overlaySinks.process(f);
        imageDispatcher.process(f);

        super.sendVideo(f);
    }

    @Override
    public void attachPipes(MediaSource<ImageFrame> imageSource,
                               MediaSource<AudioFrame> audioSource) {
        imageSinks = new SinkRegistry<>();
        audioSinks = new SinkRegistry<>();
        previewSinks = new SinkRegistry<>();
        recordSinks = new SinkRegistry<>();

        AppSettings settings = AppSettings.getInstance();

        frameRate = settings.getFps();
        bitrate = settings.getBitrate();

        super.attachPipes(imageSource, audioSource);

        // Registered last, so setting callbacks can arrive only after the pipeline is attached.
        settings.addListener(this);
    }

    @Override
    public void onSettingChanged(AppSettings.SettingKey k, AppSettings s) {
        // Other keys are not handled; a resolution change restarts the encoder instead of
        // adjusting it in place.
        switch (k) {
            case bitrate:
                setBitrate(s.getBitrate());
                break;
            case fps:
                setFrameRate(s.getFps());
                break;
            case resolution:
                restartEncoder();
                break;
        }
    }

    /**
     * A name present in only some registries is enabled only there, because SinkRegistry ignores
     * unknown keys; overlays are left alone.
     */
    public void enableSink(String name) {
        previewSinks.enableSink(name);
        recordSinks.enableSink(name);
        imageSinks.enableSink(name);
        audioSinks.enableSink(name);
    }

    public void addImageSink(String name, FrameSink<ImageFrame> sink) {
        imageSinks.addSink(name, sink);
    }

    /**
     * Overlays are enabled as soon as they are added.
     */
    public void addOverlay(String name, OverlayFilter filter) {
        // Requires stopCapture to have run first, because overlaySinks is created there.
        overlaySinks.addSink(name, filter);
        overlaySinks.enableSink(name);
    }

    @Override
    public void handleData(Object frame) {
        // Treats every frame handed here as an ImageFrame, and anything else throws
        // ClassCastException.
        sendVideo((ImageFrame)frame);
    }

    public void disableSink(String name) {
        previewSinks.disableSink(name);
        recordSinks.disableSink(name);
        imageSinks.disableSink(name);
        audioSinks.disableSink(name);
    }

    public void addAudioSink(String name, FrameSink<AudioFrame> sink) {
        audioSinks.addSink(name, sink);
    }

    @Override
    protected void stopCapture() {
        super.stopCapture();

        // Motion analysis runs off the capture thread: frames pass through the ThreadedFilter,
        // then the RateLimitFilter, then the detector.
        MotionDetector motion = new MotionDetector();
        RateLimitFilter<ImageFrame> limitFrameRate = new RateLimitFilter(1, motion);
        ThreadedFilter asyncMotion = new ThreadedFilter(limitFrameRate);

        LevelMeter level = new LevelMeter();

        // Registered but not enabled; enableSink with the matching name turns each tool on.
        addAudioSink(Rotation.AUDIO_LEVEL, level.getAudioSink());
        addImageSink(Rotation.MOTION_DETECTOR, asyncMotion.copyInputs());

        // The same names appear in recordSinks, so a single enableSink call switches on a tool's
        // input and its record output together.
        recordSinks.addSink(Rotation.AUDIO_LEVEL, level.getImageSink());
        recordSinks.addSink(Rotation.MOTION_DETECTOR, motion.getOverlay());
        previewSinks.addSink(Rotation.ROTATE_180, new Rotate180Filter());

        // Each call replaces the overlay registry, so overlays added before the latest stopCapture
        // are dropped.
        overlaySinks = new SinkRegistry<>();
    }

    @Override
    protected int pendingVideoCount() {
        // Enabled image sinks add to the pipeline's own count of pending video consumers.
        return super.pendingVideoCount() + imageSinks.activeCount();
    }

    @Override
    protected int pendingAudioCount() {
        return super.pendingAudioCount() + audioSinks.activeCount();
    }
}
