/*
 * Encodes PCM audio frames to MP3 with a LAME encoder built at construction and hands each
 * non-empty MP3 output to the sink.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat.Encoding;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class AudioRecorder implements FrameSink<AudioFrame>, MediaSource<DataFrame> {

    FrameSink<DataFrame> sink;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataFrame frame = new DataFrame();
    LameEncoder encoder;


    public AudioRecorder(FrameSink<DataFrame> sink) {
        this.sink = sink;
        // Input format: signed 16-bit mono little-endian PCM, 2 bytes per frame, at the configured
        // sample rate; the bit rate is left to the encoder.
        encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(Encoding.PCM_SIGNED,
                AppSettings.getInstance().getSampleRate(), 16, 1, 2, AppSettings.getInstance().getSampleRate(), false),
                LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);

    }

    @Override
    public void setSink(FrameSink<DataFrame> sink) {

    }

    @Override
    public void process(AudioFrame audioFrame) {
        // PCM in chunks the encoder takes; each MP3 output goes to the sink
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        int chunk = encoder.getPCMBufferSize();
        // If the PCM buffer size is 2048, a 5000-byte frame is encoded as 2048, 2048 and 904
        // bytes.
        for (int offset = 0; offset < audioFrame.getLength(); offset += chunk) {
            int size = encoder.encodeBuffer(audioFrame.getData(), offset,
                    Math.min(chunk, audioFrame.getLength() - offset), mp3);
            if (size > 0) {
                // The same DataFrame object is refilled for every output, so the sink has to be
                // done with it before it returns.
                frame.setData(mp3, size);
                sink.process(frame);
            }
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public void start() {

    }

    @Override
    public boolean isRunning() {
        return false;
    }
}
