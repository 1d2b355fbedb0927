package com.brabetra.moeslimapps;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is outside this project: it loads no ads and leaves the
 * content ad layout empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void reset() {
    }
}
