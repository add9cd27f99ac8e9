/*
 * Gives version-independent access to drawable hotspot, tint, mirroring and state-jump calls. A
 * static block picks one implementation for the running API level. Every static method forwards to
 * that implementation. Each level's class extends the one below it and overrides only what its
 * level adds, so unsupported calls fall through to the base class, which does nothing.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class DrawableCompat {
    /**
     * Per-level operations; each implementation handles what its level supports and inherits the
     * rest.
     */
    interface DrawableImpl {

        void jumpToCurrentState(Drawable drawable);

        void setHotspot(Drawable drawable, float x, float y);

        void setTint(Drawable drawable, int tint);

        void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom);

        void setTintList(Drawable drawable, ColorStateList tint);

        void setTintMode(Drawable drawable, PorterDuff.Mode tintMode);

        void setAutoMirrored(Drawable drawable, boolean mirrored);

        boolean isAutoMirrored(Drawable drawable);
    }

    /**
     * Fallback below Honeycomb: every setter does nothing and isAutoMirrored reports false, so
     * callers need no version checks.
     */
    static class BaseImpl implements DrawableCompat.DrawableImpl {
        @Override
        public void jumpToCurrentState(Drawable drawable) {

        }

        @Override
        public void setHotspot(Drawable drawable, float x, float y) {

        }

        @Override
        public void setTint(Drawable drawable, int tint) {

        }

        @Override
        public void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {

        }

        @Override
        public void setTintList(Drawable drawable, ColorStateList tint) {

        }

        @Override
        public void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {

        }

        @Override
        public void setAutoMirrored(Drawable drawable, boolean mirrored) {
        }

        @Override
        public boolean isAutoMirrored(Drawable drawable) {
            return false;
        }

    }

    /**
     * From API 11 only jumpToCurrentState is forwarded; hotspot, tint and mirroring remain no-ops.
     */
    static class Api11Impl extends DrawableCompat.BaseImpl {
        @Override
        public void jumpToCurrentState(Drawable drawable) {
            DrawableCompatHoneycomb.jumpToCurrentState(drawable);
        }
    }

    /**
     * Adds auto-mirroring from API 19 and takes jumpToCurrentState from Api11Impl; tint and
     * hotspot calls still do nothing.
     */
    static class Api19Impl extends DrawableCompat.Api11Impl {

        @Override
        public void setAutoMirrored(Drawable drawable, boolean mirrored) {
            DrawableCompatKitKat.setAutoMirrored(drawable, mirrored);
        }

        @Override
        public boolean isAutoMirrored(Drawable drawable) {
            return DrawableCompatKitKat.isAutoMirrored(drawable);
        }
    }

    /**
     * Forwards the hotspot and tint calls on API 21 and above, and inherits mirroring and
     * jumpToCurrentState from the lower levels.
     */
    static class Api21Impl extends DrawableCompat.Api19Impl {
        @Override
        public void setHotspot(Drawable drawable, float x, float y) {
            DrawableCompatLollipop.setHotspot(drawable, x, y);
        }

        @Override
        public void setTint(Drawable drawable, int tint) {
            DrawableCompatLollipop.setTint(drawable, tint);
        }

        @Override
        public void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
            DrawableCompatLollipop.setHotspotBounds(drawable, left, top, right, bottom);
        }

        @Override
        public void setTintList(Drawable drawable, ColorStateList tint) {
            DrawableCompatLollipop.setTintList(drawable, tint);
        }

        @Override
        public void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
            DrawableCompatLollipop.setTintMode(drawable, tintMode);
        }
    }

    /**
     * Chosen once in the static block and never reassigned in this class; it is package-private,
     * so code in the same package can still replace it.
     */
    static DrawableCompat.DrawableImpl IMPL;
    static {
        // The checks run newest first, so the first match is the highest supported level: API 20
        // fails the Lollipop test at 21 and gets Api19Impl.
        final int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.LOLLIPOP) {
            IMPL = new DrawableCompat.Api21Impl();
        } else if (version >= Build.VERSION_CODES.KITKAT) {
            IMPL = new DrawableCompat.Api19Impl();
        } else if (version >= Build.VERSION_CODES.HONEYCOMB) {
            IMPL = new DrawableCompat.Api11Impl();
        } else {
            IMPL = new DrawableCompat.BaseImpl();
        }
    }

    /**
     * Each entry point forwards to IMPL, so an unsupported call on an older device returns quietly
     * instead of failing.
     */
    public static void jumpToCurrentState(Drawable drawable) {
        IMPL.jumpToCurrentState(drawable);
    }

    public static void setHotspot(Drawable drawable, float x, float y) {
        IMPL.setHotspot(drawable, x, y);
    }

    public static void setTint(Drawable drawable, int tint) {
        IMPL.setTint(drawable, tint);
    }

    public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        IMPL.setHotspotBounds(drawable, left, top, right, bottom);
    }

    public static void setTintList(Drawable drawable, ColorStateList tint) {
        IMPL.setTintList(drawable, tint);
    }

    public static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
        IMPL.setTintMode(drawable, tintMode);
    }

    public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
        IMPL.setAutoMirrored(drawable, mirrored);
    }

    /**
     * Returns false whenever IMPL is below Api19Impl, whatever the drawable is.
     */
    public static boolean isAutoMirrored(Drawable drawable) {
        return IMPL.isAutoMirrored(drawable);
    }
}
