/*
 * Tracks an audio peak level and paints it onto video frames as a white bar over the top 50 luma
 * rows, with the number drawn as text.
 */
package unnamed;

public class LevelMeter extends AudioVideoSink {

    BinaryOverlay textOverlay = new BinaryOverlay();
    short level = 0;

    public void updateLevel(AudioFrame a) {
        byte data[] = a.getData();
        // Only the first 16-bit little-endian sample of each audio frame is read.
        short value = (short) ((data[0] & 0xFF) | (data[1] & 0xFF) << 8);
        // A louder sample replaces the level; otherwise the level decays 5% per frame, so 1000
        // followed by a sample of 200 gives 950. Math.abs(-32768) is 32768, which is capped to
        // 32767.
        level = (short) Math.max(Math.min(Math.abs(value), Short.MAX_VALUE), level - level * 0.05f);
    }

    public void drawLevel(ImageFrame v) {
        // A level of Short.MAX_VALUE / 5 or more gives 1.0, a full row width.
        double width = Math.min(1.0, (double) level * 5 / (double) Short.MAX_VALUE);
        byte data[] = v.getData();
        for (int i = 0; i < width * v.getWidth() ; i++) {
            for (int j = 0; j < 50; j++) {
                data[i + v.getWidth() * j] = (byte)255;
            }
        }

        textOverlay.drawTextAt(String.valueOf(level), 244, 20, v.getWidth(), v.getHeight(), 0, 0);
        textOverlay.blendInto(v.getData());
    }

    @Override
    public void onAudio(Object f) {
        updateLevel(((AudioFrame)f));
    }

    @Override
    public void onVideo(Object f) {
        drawLevel(((ImageFrame) f));
    }
}
