/*
 * attachPipes builds the encoders and hooks the sources, so image frames reach sendVideo through
 * handleData and audio frames reach sendAudio. It then turns capture off until start. Which parts
 * run is decided from the dispatcher sizes. startNeededParts starts what the sinks need, while
 * stopUnneededSources and stopUnneededEncoders stop the rest; all three are synchronized on this
 * object. encoderLock alone guards the H.264 encoder's start and stop. A bit-rate or frame-rate
 * change restarts the H.264 encoder and empties sps, so the encoder runs again until a new SPS
 * arrives.
 */
package unnamed;

import android.util.Pair;

/**
 * Joins the sources to the encoders and the encoders to the dispatchers of StreamBase: camera
 * images to imageDispatcher and to the JPEG (captionDispatcher) and H.264 (videoDispatcher)
 * encoders, microphone PCM to audioDispatcher and to the AAC encoder (metaDispatcher). Sources and
 * encoders run only while a sink needs them; the H.264 encoder also runs until its first output
 * has given the SPS and PPS.
 */
public class StreamPipeline extends StreamBase<AudioFrame, ImageFrame> {
    protected AdaptiveJpegEncoder jpegEncoder;
    /**
     * Built with the bit rate and captionDispatcher; setBitrate keeps its bit rate in step with
     * the stream.
     */
    protected BoundedFramePool jpegRate;
    protected H264Encoder h264Encoder;
    protected AacEncoder aacEncoder;
    /** Guards starting and stopping the H.264 encoder; taken without any other lock held. */
    private final Object encoderLock = new Object();

    public StreamPipeline(MediaSource<ImageFrame> imageSource, MediaSource<AudioFrame> audioSource) {
        attachPipes(imageSource, audioSource);
    }

    public void attachPipes(MediaSource<ImageFrame> imageSource, MediaSource<AudioFrame> audioSource) {
        this.imageSource = imageSource;
        this.audioSource = audioSource;
        // Uses the inherited bitrate as it stands at this call. Later changes reach jpegRate only
        // through setBitrate.
        jpegRate = new BoundedFramePool(bitrate, captionDispatcher);
        jpegEncoder = new AdaptiveJpegEncoder(jpegRate);
        jpegEncoder.setQuality(AppSettings.getInstance().getJpegQuality());
        jpegEncoder.setTargetSize(AppSettings.getInstance().getProxyBitrate());
        // Every encoder output goes on to keyFrames. An SPS output (NAL type 7) also updates the
        // codec config first.
        h264Encoder = new H264Encoder(new FrameSink<VideoFrame>() {
            private final KeyFramePool keyFrames = new KeyFramePool(videoDispatcher);

            @Override
            public void process(VideoFrame frame) {
                // Checked before keyFrames sees the frame, so sps is already set by the time the
                // config frame is passed on.
                if (frame.getNalType() == 7) {
                    setParameterSets(frame);
                }
                keyFrames.process(frame);
            }
        });
        h264Encoder.setBitrate(bitrate);
        h264Encoder.setFrameRate(frameRate);
        aacEncoder = new AacEncoder(metaDispatcher);
        imageSource.setSink(new FrameSink<ImageFrame>() {
            @Override
            public void process(ImageFrame frame) {
                handleData(frame);
            }
        });
        audioSource.setSink(new FrameSink<AudioFrame>() {
            @Override
            public void process(AudioFrame frame) {
                sendAudio(frame);
            }
        });
        // These listeners are registered on the current AppSettings instance. If getInstance later
        // builds a new one, its changes do not reach this encoder.
        AppSettings.getInstance().addListener(AppSettings.SettingKey.jpegQuality, new AppSettings.SettingListener() {
            @Override
            public void onSettingChanged(AppSettings.SettingKey key, AppSettings settings) {
                jpegEncoder.setQuality(settings.getJpegQuality());
            }
        });
        AppSettings.getInstance().addListener(AppSettings.SettingKey.proxyBitrate, new AppSettings.SettingListener() {
            @Override
            public void onSettingChanged(AppSettings.SettingKey key, AppSettings settings) {
                jpegEncoder.setTargetSize(settings.getProxyBitrate());
            }
        });
        // Capture stays off until start or startNeededParts finds a sink that needs it.
        stopCapture();
    }

    /**
     * Keeps the encoder's codec config: the SPS, the PPS, and both as one Annex-B frame.
     */
    private void setParameterSets(VideoFrame frame) {
        Pair<byte[], byte[]> spsPps = frame.parseSpsPps();
        VideoFrame template = new VideoFrame();
        // Copies only the first getLength() bytes, so later changes to the frame's buffer don't
        // reach the template.
        template.setData(java.util.Arrays.copyOf(frame.getData(), frame.getLength()), frame.getLength());
        keyFrameTemplate = template;
        pps = spsPps.second;
        sps = spsPps.first;
    }

    public void handleData(Object frame) {
        sendVideo((ImageFrame) frame);
    }

    @Override
    public void sendVideo(ImageFrame frame) {
        // JPEG encoding happens only while some client is on captionDispatcher.
        if (captionDispatcher.size() > 0) {
            jpegEncoder.process(frame);
        }
        // After each encoded frame, the encoder is stopped as soon as no video sink waits and an
        // SPS is known, for example when the last video client leaves.
        if (h264Encoder.isRunning()) {
            h264Encoder.process(frame);
            stopVideoIfUnneeded();
        }
    }

    @Override
    public void sendAudio(AudioFrame frame) {
        // Raw PCM always goes to audioDispatcher; AAC encoding happens only while the encoder
        // runs.
        audioDispatcher.process(frame);
        if (aacEncoder.isRunning()) {
            aacEncoder.process(frame);
        }
    }

    @Override
    public void setFrameRate(int frameRate) {
        super.setFrameRate(frameRate);
        h264Encoder.setFrameRate(frameRate);
        // The restart makes the encoder use the new rate. Because it empties sps, the encoder then
        // runs until it emits a new SPS.
        restartEncoder();
    }

    @Override
    public void setBitrate(int bitrate) {
        super.setBitrate(bitrate);
        // The JPEG path shares the stream bit rate: 1048576 b/s goes to jpegRate and the H.264
        // encoder alike.
        jpegRate.setBitrate(bitrate);
        h264Encoder.setBitrate(bitrate);
        restartEncoder();
    }

    protected int pendingVideoCount() {
        // Counts across all three video dispatchers; any waiting sink keeps the camera needed.
        return captionDispatcher.size() + videoDispatcher.size() + imageDispatcher.size();
    }

    protected int pendingAudioCount() {
        return audioDispatcher.size() + metaDispatcher.size();
    }

    private boolean videoNeeded() {
        // Needs sps to be non-null. An empty array means no codec config has been seen since the
        // last restart.
        return videoDispatcher.size() > 0 || sps.length == 0;
    }

    private void stopVideoIfUnneeded() {
        // Check and stop happen under encoderLock, so startNeededParts can't start the encoder
        // between them.
        synchronized (encoderLock) {
            if (!videoNeeded()) {
                h264Encoder.stop();
            }
        }
    }

    @Override
    protected void startCapture() {
        imageSource.start();
    }

    @Override
    protected void stopCapture() {
        imageSource.stop();
    }

    /**
     * Restarts the H.264 encoder with its new settings, until it has given the new codec config.
     */
    @Override
    protected synchronized void restartEncoder() {
        // Stopping and emptying sps happen together under encoderLock. stopVideoIfUnneeded
        // therefore sees either the old state or an empty sps, which keeps the encoder needed.
        synchronized (encoderLock) {
            h264Encoder.stop();
            sps = new byte[0];
        }
        // Because sps is now empty, this starts the encoder again, and starts the camera if it was
        // stopped.
        startNeededParts();
    }

    /**
     * Stops the encoders that no sink needs any more.
     */
    @Override
    protected synchronized void stopUnneededEncoders() {
        stopVideoIfUnneeded();
        // AAC stops only when no client is left on metaDispatcher.
        if (metaDispatcher.size() == 0 && aacEncoder.isRunning()) {
            aacEncoder.stop();
        }
    }

    /**
     * Starts the sources and encoders that the sinks need.
     */
    @Override
    protected synchronized void startNeededParts() {
        synchronized (encoderLock) {
            if (videoNeeded() && !h264Encoder.isRunning()) {
                h264Encoder.start();
            }
        }
        if (metaDispatcher.size() > 0 && !aacEncoder.isRunning()) {
            aacEncoder.start();
        }
        // The camera also runs for the encoder alone, so the first SPS can be produced before any
        // video client arrives.
        if ((pendingVideoCount() > 0 || h264Encoder.isRunning()) && !imageSource.isRunning()) {
            startCapture();
        }
        if (pendingAudioCount() > 0 && !audioSource.isRunning()) {
            audioSource.start();
        }
    }

    /**
     * Stops the sources that no sink needs any more.
     */
    @Override
    protected synchronized void stopUnneededSources() {
        // The camera stays on while the encoder still needs an SPS, even with no sinks at all.
        if (pendingVideoCount() == 0 && !videoNeeded()) {
            imageSource.stop();
        }
        // pendingAudioCount covers both the raw PCM sinks and the AAC sinks.
        if (pendingAudioCount() == 0) {
            audioSource.stop();
        }
    }

    /**
     * Starts what the sinks registered so far need.
     */
    public void start() {
        startNeededParts();
    }

    /**
     * Stops the sources and the encoders.
     */
    public synchronized void stop() {
        // Stops everything whatever the sinks need; a later start brings back only what the sinks
        // then require.
        imageSource.stop();
        audioSource.stop();
        h264Encoder.stop();
        if (aacEncoder.isRunning()) {
            aacEncoder.stop();
        }
    }
}
