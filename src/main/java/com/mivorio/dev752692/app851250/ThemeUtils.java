/*
 * Resolves colours and resource ids from themes and blends colours. Every TypedArray is recycled
 * in a finally block, so a failed lookup still returns it.
 */
package com.mivorio.dev752692.app851250;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours read from themes, and colours derived from them. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme holds. */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Black is the fallback when the theme does not set the attribute.
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /** The resource an attribute of the context's theme refers to, 0 when it is not set. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs set to true follows references through to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colorPrimary of a theme resource. */
    static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /** White on dark colours, black on light ones. */
    static int getContrastColor(int color) {
        // The weighted sum is scaled to 0..1. Pure red gives 0.299, which is under 0.5, so the
        // result is white; pure yellow gives 0.886, so the result is black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /** The accent colour moved halfway toward the base colour. */
    static int getMutedColor(int baseColor, int accentColor) {
        // Integer halves round down: base (0,0,0) with accent (200,101,50) gives (100,50,25).
        // Alpha is dropped, so the result is opaque.
        return Color.rgb((Color.red(baseColor) + Color.red(accentColor)) / 2,
                (Color.green(baseColor) + Color.green(accentColor)) / 2,
                (Color.blue(baseColor) + Color.blue(accentColor)) / 2);
    }
}
