/*
 * Answers whether the device has a connected network, using either a context passed in or one held
 * in a static field.
 */
package com.brabetra.moeslimapps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network. */
public class ConnectivityChecker {

    /**
     * Stays null until assigned; while null, the no-argument check reports no network.
     */
    static Context context;

    public static boolean isAvailable() {
        return context != null && isAvailable(context);
    }

    public static boolean isAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
