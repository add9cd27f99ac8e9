package unnamed;

import android.util.Pair;

/**
 * Joins the sources to the encoders and the encoders to the dispatchers of StreamBase: camera
 * images to imagePool and to the JPEG (captionPool) and H.264 (videoPool) encoders, microphone PCM
 * to audioPool and to the AAC encoder (metaPool). Sources and encoders run only while a sink needs
 * them; the H.264 encoder also runs until its first output has given the SPS and PPS.
 */
public class StreamPipeline extends StreamBase<AudioFrame, ImageFrame> {
    protected AdaptiveJpegEncoder jpegEncoder;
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
        jpegRate = new BoundedFramePool(bufferSize, captionPool);
        jpegEncoder = new AdaptiveJpegEncoder(jpegRate);
        jpegEncoder.setQuality(AppSettings.getInstance().getQuality());
        jpegEncoder.setTargetSize(AppSettings.getInstance().getProxyBitrate());
        h264Encoder = new H264Encoder(new FrameSink<VideoFrame>() {
            private final KeyFramePool keyFrames = new KeyFramePool(videoPool);

            @Override
            public void process(VideoFrame frame) {
                if (frame.getNalType() == 7) {
                    setParameterSets(frame);
                }
                keyFrames.process(frame);
            }
        });
        h264Encoder.setBitrate(bufferSize);
        h264Encoder.setQuality(frameRate);
        aacEncoder = new AacEncoder(metaPool);
        imageSource.setSink(new FrameSink<ImageFrame>() {
            @Override
            public void process(ImageFrame frame) {
                handleData(frame);
            }
        });
        audioSource.setSink(new FrameSink<AudioFrame>() {
            @Override
            public void process(AudioFrame frame) {
                sendControl(frame);
            }
        });
        AppSettings.getInstance().addListener(AppSettings.SettingKey.jpegQuality, new AppSettings.SettingListener() {
            @Override
            public void onSettingChanged(AppSettings.SettingKey key, AppSettings settings) {
                jpegEncoder.setQuality(settings.getQuality());
            }
        });
        AppSettings.getInstance().addListener(AppSettings.SettingKey.proxyBitrate, new AppSettings.SettingListener() {
            @Override
            public void onSettingChanged(AppSettings.SettingKey key, AppSettings settings) {
                jpegEncoder.setTargetSize(settings.getProxyBitrate());
            }
        });
        stopCapture();
    }

    /**
     * Keeps the encoder's codec config: the SPS, the PPS, and both as one Annex-B frame.
     */
    private void setParameterSets(VideoFrame frame) {
        Pair<byte[], byte[]> spsPps = frame.parseSpsPps();
        VideoFrame template = new VideoFrame();
        template.setData(java.util.Arrays.copyOf(frame.getData(), frame.getLength()), frame.getLength());
        keyFrameTemplate = template;
        pps = spsPps.second;
        sps = spsPps.first;
    }

    public void handleData(Object frame) {
        sendData((ImageFrame) frame);
    }

    @Override
    public void sendData(ImageFrame frame) {
        if (captionPool.size() > 0) {
            jpegEncoder.process(frame);
        }
        if (h264Encoder.isRunning()) {
            h264Encoder.process(frame);
            stopVideoIfUnneeded();
        }
    }

    @Override
    public void sendControl(AudioFrame frame) {
        audioPool.process(frame);
        if (aacEncoder.isRunning()) {
            aacEncoder.process(frame);
        }
    }

    @Override
    public void setFrameRate(int frameRate) {
        super.setFrameRate(frameRate);
        h264Encoder.setQuality(frameRate);
        startEncoder();
    }

    @Override
    public void setBufferSize(int bufferSize) {
        super.setBufferSize(bufferSize);
        jpegRate.setCapacity(bufferSize);
        h264Encoder.setBitrate(bufferSize);
        startEncoder();
    }

    protected int pendingDataCount() {
        return captionPool.size() + videoPool.size() + imagePool.size();
    }

    protected int pendingControlCount() {
        return audioPool.size() + metaPool.size();
    }

    private boolean videoNeeded() {
        return videoPool.size() > 0 || sps.length == 0;
    }

    private void stopVideoIfUnneeded() {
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
    protected synchronized void startEncoder() {
        synchronized (encoderLock) {
            h264Encoder.stop();
            sps = new byte[0];
        }
        startMuxer();
    }

    /**
     * Stops the encoders that no sink needs any more.
     */
    @Override
    protected synchronized void stopEncoder() {
        stopVideoIfUnneeded();
        if (metaPool.size() == 0 && aacEncoder.isRunning()) {
            aacEncoder.stop();
        }
    }

    /**
     * Starts the sources and encoders that the sinks need.
     */
    @Override
    protected synchronized void startMuxer() {
        synchronized (encoderLock) {
            if (videoNeeded() && !h264Encoder.isRunning()) {
                h264Encoder.start();
            }
        }
        if (metaPool.size() > 0 && !aacEncoder.isRunning()) {
            aacEncoder.start();
        }
        if ((pendingDataCount() > 0 || h264Encoder.isRunning()) && !imageSource.isRunning()) {
            startCapture();
        }
        if (pendingControlCount() > 0 && !audioSource.isRunning()) {
            audioSource.start();
        }
    }

    /**
     * Stops the sources that no sink needs any more.
     */
    @Override
    protected synchronized void stopMuxer() {
        if (pendingDataCount() == 0 && !videoNeeded()) {
            imageSource.stop();
        }
        if (pendingControlCount() == 0) {
            audioSource.stop();
        }
    }

    /**
     * Starts what the sinks registered so far need.
     */
    public void start() {
        startMuxer();
    }

    /**
     * Stops the sources and the encoders.
     */
    public synchronized void stop() {
        imageSource.stop();
        audioSource.stop();
        h264Encoder.stop();
        if (aacEncoder.isRunning()) {
            aacEncoder.stop();
        }
    }
}
