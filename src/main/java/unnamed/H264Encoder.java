/*
 * Encodes raw NV21 image frames to H.264 with MediaCodec and emits each encoded output buffer as a
 * pooled VideoFrame. start resets the rate controller and calls configure, which creates the codec
 * only when the first H.264 encoder found lists COLOR_FormatYUV420SemiPlanar; otherwise failed
 * stays set and encodeFrame returns at once. Frames arrive through onFrame and are encoded under
 * the object lock, and any output already ready is emitted before the call returns. A size change,
 * or an IllegalStateException from the codec, calls reconfigure, which stops and configures the
 * codec again while it runs.
 */
package unnamed;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class H264Encoder extends SizedFilter
        implements MediaSource<VideoFrame> {
    private int bitrate;
    private int frameRate;
    private int requestedFrameRate;

    private MediaCodec codec;

    /**
     * Bytes in one NV21 frame at 12 bits per pixel, e.g. 1280*720*12/8 = 1,382,400.
     */
    private int frameSize;
    private boolean failed = false;

    private FramePool<VideoFrame> outputPool = new FramePool<>(VideoFrame.class);


    /**
     * When false, encodeFrame works on obtainCopy of the incoming frame instead of the frame
     * itself; the constructor sets it false.
     */
    private boolean ownsFrames = true;
    private boolean running = false;
    private RateController rateController = new RateController();



    public H264Encoder(FrameSink sink) {
        super(sink);

        ownsFrames = false;
        width = 1280;
        height = 720;
        // Here resetSize only computes frameSize: running is still false, so its reconfigure does
        // nothing.
        resetSize();
        rateController.reset(40, 25);
    }

    private static MediaCodecInfo findEncoder(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();

            for (int j = 0; j < types.length; j++) {
                // Case-insensitive match; the first encoder listing the type wins.
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }

        }
        return null;
    }
    @Override
    protected void resetSize() {
        frameSize = width*height * ImageFormat.getBitsPerPixel(ImageFormat.NV21)/8;
        reconfigure();
    }

    public void setFrameRate(int frameRate) {

        this.requestedFrameRate = frameRate;
    }

    public synchronized void configure(int width, int height, int frameRate, int bitRate) {

        String MIME_TYPE = "video/avc";
        try {
            assert !running;
            // At least 10 fps, e.g. a requested 5 is configured as 10.
            this.frameRate = Math.max(frameRate,10);

            boolean found = false;

            // Cleared only after the codec has started, so a missing encoder, a missing color
            // format or a thrown exception leaves the encoder failed.
            failed = true;
            MediaCodecInfo encoderInfo = findEncoder(MIME_TYPE);
            if (encoderInfo!= null) {
                MediaCodecInfo.CodecCapabilities capabilities = encoderInfo.getCapabilitiesForType(MIME_TYPE);
                for (int i = 0; i < capabilities.colorFormats.length; i++) {
                    if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        found = true;
                    }
                }
            }
            if(found) {
                codec = MediaCodec.createEncoderByType(MIME_TYPE);

                MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, this.frameRate);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); // 1 seconds between I-frames


                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();

                failed = false;
                running = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
            if (codec != null) {
                codec.release();
            }
        }
    }

    @Override
    public void setSink(FrameSink<VideoFrame> sink) {

    }

    public synchronized void encodeFrame(ImageFrame f)
    {
        if (failed || !running)
            return;

        rateController.tick();

        VideoFrame encoded = null;
        // Retained here and released in the finally block on every exit path.
        ImageFrame copy = (ImageFrame) (ownsFrames ? f.retain() : f.obtainCopy().retain());
        copy.swapUvPlanes();
        byte[] data = copy.getData();
        int length = copy.getLength();
        assert length == frameSize;

        try {
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            // Timeout -1 blocks until an input buffer is free, so a busy codec stalls the caller
            // while it holds the lock.
            int inputBufferIndex = codec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(data, 0, length);
                codec.queueInputBuffer(inputBufferIndex, 0, length, System.nanoTime() / 1000, 0);
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            // Only real buffer indices are drained; INFO_ codes end the loop, and both arrays are
            // fetched again on the next call.
            while (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                // Each output gets its own pooled frame, retained across emit and released after
                // it.
                encoded = (VideoFrame) outputPool.obtain().retain();
                encoded.copyMetadataFrom(copy);
                encoded.setLength(bufferInfo.size - bufferInfo.offset);
                outputBuffer.get(encoded.getData(),0,bufferInfo.size - bufferInfo.offset);

                emit(encoded);

                encoded.release();

                codec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // Rebuilds the codec with the current size, rate and bitrate; the frame being encoded
            // is not retried.
            reconfigure();
        }
        catch (Throwable e) {
            e.printStackTrace();
            return;
        } finally {
            copy.release();
        }
    }

    @Override
    public synchronized void stop() {
        if (failed || !running)
            return;
        running = false;

        try {
            codec.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            // Runs even if stop throws, so the codec is released whenever running was true.
            codec.release();
        }
    }

    public void setBitrate(int bitrate) {
        // Stored only; it takes effect at the next start or reconfigure.
        this.bitrate = bitrate;

    }

    @Override
    public void onFrame(PacketBuffer frame) {
        encodeFrame((ImageFrame)frame);
    }

    @Override
    public synchronized void start() {
        // requestedFrameRate comes from setFrameRate, so set it before start; configure takes the
        // controller's rate from here.
        rateController.reset(requestedFrameRate*10, requestedFrameRate);
        configure(width, height, rateController.getRate(), bitrate);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public boolean isFailed() {
        return failed;
    }

    public void reconfigure() {
        if (isRunning()) {
            stop();
            configure(width, height, rateController.getRate(), bitrate);
        }
    }
}
