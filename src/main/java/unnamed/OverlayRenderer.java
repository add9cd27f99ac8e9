/*
 * Rasterizes an ARGB bitmap, such as rendered text, into a list of NV21 byte offsets with their
 * target values and alpha, then blends that list into frame buffers. drawBitmap fills offsets,
 * values, alpha and count, replacing any earlier drawing, and blendInto reads them, so a draw must
 * come before the first blend. One drawing can be blended into any number of frames of the size it
 * was drawn for.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class OverlayRenderer {

    byte[] alpha;
    byte[] values;
    int[] offsets;
    int count;


    /**
     * width*height of the frame last drawn for, which is also where the chroma plane starts.
     */
    protected int pixelCount;
    int[] argbPixels;
    int overlayWidth;
    int overlayHeight;

    // Converts an ARGB pixel to YUV and records its NV21 offsets, values and alpha
    private void writePixel(int argb, int x, int y, int width, int height){
        int yoff = y * width + x;
        // VU pair of the 2x2 block. For width 1280, height 720, x 10 and y 4: luma 5130, V 921600
        // + (1280 + 5)*2 = 924170, U 924171.
        int voff = width * height + ((y/2)*width/2 + (x/2))*2;
        int uoff = voff + 1;

        byte a = (byte) ((argb >> 24) & 0xFF);
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // BT.601 studio-range conversion coefficients.
        byte yv = (byte) ((r * 0.257) + (g * 0.504) + (b * 0.098) + 16.0);
        byte vv = (byte) ((r * 0.439) - (g * 0.368) - (b * 0.071) + 128.0);
        byte uv = (byte) (-(r * 0.148) - (g * 0.291) + (b * 0.439) + 128.0);

        offsets[count] = yoff;
        values[count] = yv;
        alpha[count] = a;
        ++count;

        // Chroma is recorded once per 2x2 block, at its top-left pixel.
        if ((y)%2 ==0 && x%2 == 0) {


            offsets[count] = voff;
            values[count] = vv;
            alpha[count] = a;
            ++count;

            offsets[count] = uoff;
            values[count] = uv;
            alpha[count] = a;
            ++count;
        }
    }

    public Bitmap renderText(String text, float textSize, int color)
    {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.RED);
        paint.setTypeface(Typeface.MONOSPACE);
        int width = (int) (paint.measureText(text) + 0.5f);
        float baseline = (int) (-paint.ascent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, (int) (baseline + paint.descent() + 0.5f), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

   public  void drawBitmapScaled(Bitmap img, int width, int height, double relx, double rely)
    {
        drawBitmap(img, width, height, (int)(width*relx), (int)(height*rely), img.getWidth());
    }

    public void drawBitmapScaledBy(Bitmap img, int width, int height, double relx, double rely, double scale)
    {
        drawBitmap(img, width, height, (int)(width*relx), (int)(height*rely), (int)(width*scale));
    }

    public void drawBitmap(Bitmap img, int width, int height, int x, int y, int showwidth) {

        int iw = img.getWidth();
        int ih = img.getHeight();
        // Nearest-neighbour scaling that keeps the aspect ratio, e.g. a 400x200 image shown 192
        // wide gives a factor of about 2.08 and 96 rows.
        double factor = (double) iw / showwidth;
        int showheight = (int) ((double)ih/factor);
        overlayWidth = width > showwidth ? showwidth : width;
        overlayHeight = height > showheight ? showheight : height;

        if (argbPixels == null || argbPixels.length < img.getByteCount())
            argbPixels = new int[img.getByteCount()];

        // Sized at two entries per overlay pixel; writePixel adds one luma entry per pixel and two
        // chroma entries per 2x2 block.
        if (offsets == null || offsets.length < overlayWidth * overlayHeight * 2)
        {
            offsets  = new int[overlayWidth*overlayHeight * 2];
            values   = new byte[overlayWidth * overlayHeight * 2];
            alpha    = new byte[overlayWidth * overlayHeight * 2];
        }

        count = 0;
        pixelCount = width*height;

        img.getPixels(argbPixels, 0, iw, 0,0, iw, ih);
        for(int i = 0; i<showwidth;i++)
            for(int j = 0; j<showheight;j++) {
                int pix = argbPixels[(int) (i * factor) + (int) (j * factor) * iw];
                // Only all-zero pixels are skipped; partly transparent ones are kept and blended
                // by their alpha.
                if (pix != Color.TRANSPARENT)
                    writePixel(pix, i + x, j + y, width, height);
            }

    }

    public void drawTextAt(String text, int color, int size, int x, int y, double relx, double rely)  {
        Bitmap bmp = renderText(text, size, color);
        drawBitmapScaled(bmp, x, y, relx, rely);
    }

    public void blendInto(byte[] framedata) {
        for(int i =0; i < count; i++) {
            int fraction =(alpha[i] & 0xFF);
            if (fraction < 255) {
                // e.g. alpha 128 and value 200 over a frame byte of 100: 128*200/255 = 100, plus
                // 127*100/255 = 49, gives 149.
                int value = (fraction*(values[i] & 0xFF ))/255 +
                                (255-fraction) * (framedata[offsets[i]] &0xFF) / 255 ;
                framedata[offsets[i]] = (byte) ( value > 255 ? 255:value);
            }
            else {
                framedata[offsets[i]] = values[i];
            }
        }
    }
}
