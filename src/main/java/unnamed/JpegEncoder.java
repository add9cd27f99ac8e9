/*
 * Compresses each NV21 image frame to JPEG at the current quality and emits the bytes in a pooled
 * CaptionFrame. targetSize and stepSize are only stored here; AdaptiveJpegEncoder overrides both
 * setters.
 */
package unnamed;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

public class JpegEncoder extends PooledFilter<ImageFrame, CaptionFrame> {
    /**
     * One stream, reused for every frame and reset before each compression.
     */
    private JpegStream jpegBuffer = new JpegStream();
    private int quality = AppSettings.getInstance().getJpegQuality();
    int targetSize = 1024;
    int stepSize = 20;

    public JpegEncoder(int quality, FrameSink<CaptionFrame> sink) {
        super(sink, CaptionFrame.class);
        // Replaces the AppSettings value from the field initializer.
        this.quality = quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    @Override
    public void process(ImageFrame f) {
        YuvImage yimg = new YuvImage(f.getData(), ImageFormat.NV21, f.getWidth(), f.getHeight(), null);
        int width = yimg.getWidth();
        int height = yimg.getHeight();

        jpegBuffer.reset();
        yimg.compressToJpeg(new Rect(0, 0, width, height), quality, jpegBuffer);
        CaptionFrame frame = (CaptionFrame) obtainFrame(f).retain();
        frame.copyData(jpegBuffer.getBuffer(), jpegBuffer.size());

        try {
            emit(frame);
        }
        catch (Exception e)
        {
            // Releases before rethrowing, so the frame is released once whether emit succeeds or
            // throws.
            frame.release();
            throw e;
        }
        frame.release();
    }


    public int getQuality() {
        return quality;
    }


    public void setTargetSize(int bitsPerSecond) {
        targetSize = bitsPerSecond;
    }

    public void setStepSize(int rate) {
        stepSize = rate;
    }
}
