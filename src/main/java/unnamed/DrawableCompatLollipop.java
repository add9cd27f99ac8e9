/*
 * Forwards hotspot and tint calls straight to the Drawable methods added in API 21. A caller must
 * check the device's API level before using any of them, since the methods are missing on older
 * devices.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Drawable calls of API 21.
 */
class DrawableCompatLollipop {
    static void setHotspot(Drawable drawable, float x, float y) {
        drawable.setHotspot(x, y);
    }

    static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        drawable.setHotspotBounds(left, top, right, bottom);
    }

    static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }

    static void setTintList(Drawable drawable, ColorStateList tint) {
        drawable.setTintList(tint);
    }

    static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
        drawable.setTintMode(tintMode);
    }
}
