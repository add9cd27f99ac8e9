/*
 * Forwards auto-mirroring calls straight to the Drawable, so callers must check for API 19 or
 * later first.
 */
package unnamed;

import android.graphics.drawable.Drawable;

/**
 * Drawable calls of API 19.
 */
class DrawableCompatKitKat {
    static void setAutoMirrored(Drawable drawable, boolean mirrored) {
        drawable.setAutoMirrored(mirrored);
    }

    static boolean isAutoMirrored(Drawable drawable) {
        return drawable.isAutoMirrored();
    }
}
