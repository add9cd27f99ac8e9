/*
 * Draws a decoded image over the top-left of each image frame, since x and y stay 0. resetSize
 * rasterizes it into the renderer at a size set by scale, and onFrame only blends those stored
 * pixels into the frame's bytes.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapOverlay extends OverlayFilter {

    protected Bitmap image;
    protected double scale = 0.15;
    protected double x,y;

    public BitmapOverlay(String filename, Context context) {
        super(new OverlayRenderer());
        AssetManager assetManager = context.getAssets();
        InputStream open = null;
        // The image is read from a fixed asset path; on IOException image stays null.
        try {
            open = assetManager.open("img/no_video.png");
            image = BitmapFactory.decodeStream(open);
            open.close();
        } catch (IOException ignored) {}


    }

    @Override
    protected void resetSize() {
        // The overlay gets 15% of the frame width, e.g. 192 pixels at 1280.
        renderer.drawBitmapScaledBy(image,width,height,x,y, scale);

    }


    @Override
    protected void onFrame(ImageFrame f) {
        renderer.blendInto(f.getData());
    }
}
