/*
 * Callers must be on API 11 or later, as this calls Drawable.jumpToCurrentState directly.
 */
package unnamed;

import android.graphics.drawable.Drawable;

/**
 * Drawable calls of API 11.
 */
class DrawableCompatHoneycomb {
    static void jumpToCurrentState(Drawable drawable) {
        drawable.jumpToCurrentState();
    }
}
