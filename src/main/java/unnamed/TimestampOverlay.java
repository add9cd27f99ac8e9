/*
 * Draws the current date and time over each frame through a BinaryOverlay, which turns covered
 * luma bytes black on bright pixels and white elsewhere. The text is re-rendered only when the
 * frame timestamp is more than 1000 past the last update.
 */
package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimestampOverlay extends OverlayFilter {
    public TimestampOverlay()
    {
        super(new BinaryOverlay());
    }

    @Override
    protected void resetSize() {
        updateText();
    }

    protected void updateText() {
        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        // Text size scales with width, e.g. 32 at 1200 wide and 34 at 1280, and never drops below
        // 8.
        int scaledPixels = width*32/1200;
        int size = scaledPixels < 8 ? 8 : scaledPixels;
        renderer.drawTextAt(sdf.format(date), 1, size, width, height, 0.07, 0.025);
    }

    @Override
    protected void onFrame(ImageFrame f) {
        if (f.getTimestamp() - lastUpdate > 1000)
        {
            lastUpdate = f.getTimestamp();
            updateText();
        }
        renderer.blendInto(f.getData());
    }

    private long lastUpdate;
}
