// Stand-in for the phone's hardware codecs under Robolectric. "video/avc": YUV420 semi-planar
// frames are encoded by jcodec's pure-Java H.264 encoder; the first output is the codec config
// (start code, SPS, start code, PPS), then one output per slice NAL unit, so real decoders read
// the stream. "audio/mp4a-latm": a plain AAC stand-in that answers each PCM input with one raw
// AAC-LC frame of silence.
package device;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MediaCodec.class)
public class ShadowPhoneMediaCodec {
    /** A single channel element with no spectral data, then the end element. */
    private static final byte[] SILENT_AAC_FRAME = { 0x00, (byte) 0xC8, 0x00, 0x07 };
    private static final int OUTPUTS = 16;

    private String type;
    private int width;
    private int height;
    private H264Encoder h264;
    private boolean configSent;
    private final ByteBuffer[] inputs = new ByteBuffer[1];
    private final ByteBuffer[] outputs = new ByteBuffer[OUTPUTS];
    private final boolean[] busy = new boolean[OUTPUTS];
    private final ArrayDeque<int[]> pending = new ArrayDeque<>();
    private final ArrayDeque<Long> times = new ArrayDeque<>();

    @Implementation
    protected static MediaCodec createEncoderByType(String type) {
        MediaCodec codec = Shadow.newInstanceOf(MediaCodec.class);
        ShadowPhoneMediaCodec shadow = Shadow.extract(codec);
        shadow.type = type;
        return codec;
    }

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        int capacity = 64 * 1024;
        if (type.equals("video/avc")) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            capacity = Math.max(capacity, width * height * 3 / 2);
            h264 = H264Encoder.createH264Encoder();
            h264.setKeyInterval(format.getInteger(MediaFormat.KEY_FRAME_RATE));
        }
        inputs[0] = ByteBuffer.allocate(capacity);
        for (int i = 0; i < OUTPUTS; i++) {
            outputs[i] = ByteBuffer.allocate(capacity);
        }
        configSent = false;
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected void stop() {
        pending.clear();
    }

    @Implementation
    protected void release() {
        h264 = null;
    }

    @Implementation
    protected ByteBuffer[] getInputBuffers() {
        return inputs;
    }

    @Implementation
    protected ByteBuffer[] getOutputBuffers() {
        return outputs;
    }

    @Implementation
    protected int dequeueInputBuffer(long timeoutUs) {
        // This always returns index 0 and ignores the timeout, whereas the real codec returns -1
        // when no input buffer frees up in time.
        return 0;
    }

    @Implementation
    protected synchronized void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return; // codec config data, not a picture to encode
        }
        if (h264 == null) {
            // The PCM is ignored, and every input gets the same silent frame, whereas the real
            // encoder codes the samples it is given.
            output(SILENT_AAC_FRAME, 0, SILENT_AAC_FRAME.length, 0, presentationTimeUs);
            return;
        }
        byte[] data = new byte[size];
        inputs[index].position(offset);
        inputs[index].get(data);
        VideoEncoder.EncodedFrame encoded = h264.encodeFrame(toPicture(data),
                ByteBuffer.allocate(width * height * 3 / 2 + 4096));
        ByteBuffer out = encoded.getData();
        byte[] stream = new byte[out.remaining()];
        out.get(stream);
        // split the Annex-B stream at its start codes
        int start = -1;
        ByteBuffer config = ByteBuffer.allocate(stream.length);
        for (int i = 0; i <= stream.length; i++) {
            boolean code = i + 4 <= stream.length && stream[i] == 0 && stream[i + 1] == 0
                    && stream[i + 2] == 0 && stream[i + 3] == 1;
            if (code || i == stream.length) {
                if (start >= 0) {
                    int nalType = stream[start + 4] & 0x1f;
                    if (nalType == 7 || nalType == 8) {
                        config.put(stream, start, i - start);
                    } else {
                        if (!configSent && config.position() > 0) {
                            output(config.array(), 0, config.position(), MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0);
                            configSent = true;
                        }
                        output(stream, start, i - start, nalType == 5 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0,
                                presentationTimeUs);
                    }
                }
                start = i;
            }
        }
    }

    /** NV12 (the app swaps NV21's chroma) to jcodec's planar YUV 4:2:0, samples centred on 0. */
    private Picture toPicture(byte[] nv12) {
        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
        byte[] y = picture.getPlaneData(0);
        byte[] u = picture.getPlaneData(1);
        byte[] v = picture.getPlaneData(2);
        for (int i = 0; i < width * height; i++) {
            y[i] = (byte) ((nv12[i] & 0xFF) - 128);
        }
        for (int i = 0; i < width * height / 4; i++) {
            u[i] = (byte) ((nv12[width * height + 2 * i] & 0xFF) - 128);
            v[i] = (byte) ((nv12[width * height + 2 * i + 1] & 0xFF) - 128);
        }
        return picture;
    }

    private void output(byte[] data, int offset, int length, int flags, long presentationTimeUs) {
        for (int i = 0; i < OUTPUTS; i++) {
            if (!busy[i]) {
                busy[i] = true;
                outputs[i].clear();
                outputs[i].put(data, offset, length);
                outputs[i].flip();
                pending.add(new int[] { i, length, flags });
                times.add(presentationTimeUs);
                return;
            }
        }
    }

    @Implementation
    protected synchronized int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int[] next = pending.poll();
        if (next == null) {
            // The timeout is ignored and INFO_OUTPUT_FORMAT_CHANGED is never returned, though the
            // real encoder reports it once before its first output buffer; no output here carries
            // BUFFER_FLAG_END_OF_STREAM either.
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        info.set(0, next[1], times.poll(), next[2]);
        return next[0];
    }

    @Implementation
    protected synchronized void releaseOutputBuffer(int index, boolean render) {
        busy[index] = false;
    }
}
