// Stand-in for the phone's microphone under Robolectric (a ShadowAudioRecord source): a 445 Hz
// tone as 16-bit little-endian mono PCM at 44.1 kHz, delivered at the pace of real time.
package device;

import org.robolectric.shadows.ShadowAudioRecord;

public class ToneSource implements ShadowAudioRecord.AudioRecordSource {
    private static final int RATE = 44100;
    private long sample;

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
        int samples = size / 2;
        for (int i = 0; i < samples; i++, sample++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 445 * sample / RATE));
            data[offset + 2 * i] = (byte) v;
            data[offset + 2 * i + 1] = (byte) (v >> 8);
        }
        try {
            Thread.sleep(samples * 1000L / RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return samples * 2;
    }
}
