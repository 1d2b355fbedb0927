/*
 * Static helpers that read a single theme attribute through a styled-attribute array and recycle
 * the array in a finally block. They also wrap a context in another theme and dim a colour.
 */
package com.brabetra.moeslimapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from a context's theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // An attribute the theme doesn't define yields 0, which is fully transparent black.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            // Falls back to black when the theme has no primary text colour.
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    // Half the alpha of the given colour, for controls that are switched off.
    public static int getInactiveColor(Context context, int color) {
        // Keeps the RGB bits and replaces the alpha with half its value: 0xFF336699 gives
        // 0x7F336699.
        return (color & 0x00ffffff) | ((Color.alpha(color) / 2) << 24);
    }
}
