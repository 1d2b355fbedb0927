/*
 * Runnable for a failed track info lookup: it closes the getting-info dialog and shows a long
 * toast saying the track info could not be read.
 */
package com.brabetra.moeslimapps;

import android.widget.Toast;

final class Audio625891_TrackInfoError implements Runnable {
    final Audio625891 activity;

    Audio625891_TrackInfoError(Audio625891 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio625891.DIALOG_GETTING_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
