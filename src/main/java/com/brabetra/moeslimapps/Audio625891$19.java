package com.brabetra.moeslimapps;

import android.widget.Toast;

final class Audio625891$19 implements Runnable {
    final Audio625891 activity;

    Audio625891$19(Audio625891 audio625891) {
        this.activity = audio625891;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
