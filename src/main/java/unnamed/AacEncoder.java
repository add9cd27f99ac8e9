/*
 * Encodes PCM audio frames to AAC with Android's MediaCodec and passes each encoded buffer to the
 * sink as a pooled MetadataFrame. start builds the codec from AppSettings and caches its buffer
 * arrays, and process reads both, so process must come after start; it returns at once while codec
 * is null. Each process call queues at most one input frame and then drains every output buffer
 * that is ready, without waiting. stop releases the codec and nulls it, so later frames are
 * ignored.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AacEncoder implements FrameSink<AudioFrame>, MediaSource<MetadataFrame> {

    /**
     * Null before start, after a first start whose creation threw IOException, and after stop;
     * isRunning reports whether it is set.
     */
    MediaCodec codec;
    FrameSink<MetadataFrame> sink;

    public AacEncoder(FrameSink<MetadataFrame> sink) {
        this.sink = sink;
    }

    @Override
    public void setSink(FrameSink<MetadataFrame> sink) {

    }

    /**
     * One frame is obtained per encoded buffer, retained for the sink call and released right
     * after it.
     */
    FramePool<MetadataFrame> pool = new FramePool<>(MetadataFrame.class);
    private int maxInputSize;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    @Override
    public void process(AudioFrame audioFrame) {
        if (!isRunning())
            return;

        maxInputSize = audioFrame.getLength();
        int inputBufferIndex = codec.dequeueInputBuffer(maxInputSize);
        // Without a free input buffer the frame is dropped, and ready output is still drained.
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(audioFrame.getData(), 0, audioFrame.getLength());
            // Presentation time in microseconds from System.nanoTime; flags 0 marks ordinary data.
            codec.queueInputBuffer(inputBufferIndex, 0, audioFrame.getLength(), System.nanoTime()/1000, 0);
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Timeout 0 polls without blocking; try-again, format-changed and other negative codes end
        // the loop below.
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo,0);

        while (outputBufferIndex >= 0 || outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
                outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo,0);
                continue;
            }
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

            // Narrows the buffer to the encoded bytes, e.g. offset 0 and size 371 give position 0
            // and limit 371, so get reads exactly those.
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset+bufferInfo.size);
            MetadataFrame frame = (MetadataFrame) pool.obtain().retain();
            frame.copyMetadataFrom(audioFrame);
            frame.setLength(bufferInfo.size);

            outputBuffer.get(frame.getData(),0,bufferInfo.size);
            sink.process(frame) ;
            frame.release();

            // Hands the buffer back to the codec after its bytes are copied; without this the
            // codec runs out of output buffers.
            codec.releaseOutputBuffer(outputBufferIndex,false);
            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo,0);
        }
    }

    @Override
    public void stop() {
        // Needs a prior start: with codec null this throws NullPointerException.
        codec.stop();
        codec.release();
        codec = null;

    }

    @Override
    public void start() {
        int profile = AppSettings.getInstance().getAacProfile();
        int sampleRate = AppSettings.getInstance().getSampleRate();
        int bitrate = AppSettings.getInstance().getAacBitrate();
        try {
            codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            MediaFormat mediaFormat = new MediaFormat();
            mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,profile);
            // The recorder's frames are the minimum buffer at this rate, as AudioRecorder2 sizes them.
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,
                    AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            // Fetched after start; process fetches the output array again when the codec says it changed.
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isRunning() {
        return codec != null;
    }
}
