/*
 * Reads the theme resource id and the display label declared for the application; the themeResId
 * argument of getAppName is not used.
 */
package com.brabetra.moeslimapps;

import android.content.Context;

/** The application's theme and name. */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getThemeResId(Context context) {
        return context.getApplicationInfo().theme;
    }

    public static String getAppName(Context context, int themeResId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
