package unnamed;

/**
 * Adds named, switchable sinks in front of the pipeline. Each frame reaches the enabled sinks
 * before the superclass sees it.
 */
public class StreamSession extends StreamPipeline implements
        AppSettings.SettingListener {

    private SinkRegistry<ImageFrame> imageSinks;
    private SinkRegistry<AudioFrame> audioSinks;
    private SinkRegistry<ImageFrame> previewSinks;
    private SinkRegistry<ImageFrame> recordSinks;
    private SinkRegistry metaSinks;


    public StreamSession(MediaSource<ImageFrame> imageSource,
                         MediaSource<AudioFrame> audioSource) {

        super(imageSource, audioSource);
    }

    @Override
    public void sendControl(AudioFrame f) {
        audioSinks.process(f);
        super.sendControl(f);
    }

    @Override
    public void sendData(ImageFrame f) {
        // Order: preview, image, record and meta registries, then the image dispatcher, then the
        // pipeline. metaSinks is created in stopCapture, so that must run before any frame
        // arrives.
        previewSinks.process(f);
        imageSinks.process(f);
        recordSinks.process(f);
        metaSinks.process(f);
        imagePool.process(f);

        super.sendData(f);
    }

    @Override
    public void attachPipes(MediaSource<ImageFrame> imageSource,
                               MediaSource<AudioFrame> audioSource) {
        // Registries and rate settings are set before the superclass attaches the sources.
        imageSinks = new SinkRegistry<>();
        audioSinks = new SinkRegistry<>();
        previewSinks = new SinkRegistry<>();
        recordSinks = new SinkRegistry<>();

        AppSettings settings = AppSettings.getInstance();

        frameRate = settings.getFps();
        bufferSize = settings.getBitrate();

        super.attachPipes(imageSource, audioSource);

        settings.addListener(this);
    }

    @Override
    public void onSettingChanged(AppSettings.SettingKey k, AppSettings s) {
        switch (k) {
            case bitrate:
                setBufferSize(s.getBitrate());
                break;
            case fps:
                setFrameRate(s.getFps());
                break;
            case resolution:
                // A resolution change restarts the encoder. Other keys are ignored.
                startEncoder();
                break;
        }
    }

    /**
     * A name becomes active only in the registries where it was added; the others ignore it.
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
     * Meta sinks are enabled as soon as they are added.
     */
    public void addMetaSink(String name, OverlayFilter filter) {
        metaSinks.addSink(name, filter);
        metaSinks.enableSink(name);
    }

    @Override
    public void handleData(Object frame) {
        sendData((ImageFrame)frame);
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

        // Builds the analysis sinks: motion detection limited to 1 fps on its own thread, and a
        // level meter feeding both the audio and record paths. They stay inactive until enableSink
        // is called with their name.
        MotionDetector motion = new MotionDetector();
        RateLimitFilter<ImageFrame> limitFrameRate = new RateLimitFilter(1, motion);
        ThreadedFilter asyncMotion = new ThreadedFilter(limitFrameRate);

        LevelMeter level = new LevelMeter();

        addAudioSink(Rotation.AUDIO_LEVEL, level.getAudioSink());
        addImageSink(Rotation.MOTION_DETECTOR, asyncMotion.copyInputs());

        recordSinks.addSink(Rotation.AUDIO_LEVEL, level.getImageSink());
        recordSinks.addSink(Rotation.MOTION_DETECTOR, motion.getOverlay());
        previewSinks.addSink(Rotation.ROTATE_180, new Rotate180Filter());

        metaSinks = new SinkRegistry();
    }

    @Override
    protected int pendingDataCount() {
        // Enabled image sinks count toward pending data.
        return super.pendingDataCount() + imageSinks.activeCount();
    }

    @Override
    protected int pendingControlCount() {
        // Enabled audio sinks count toward pending control.
        return super.pendingControlCount() + audioSinks.activeCount();
    }
}
