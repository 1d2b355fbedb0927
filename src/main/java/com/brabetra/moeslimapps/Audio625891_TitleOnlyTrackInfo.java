package com.brabetra.moeslimapps;

/**
 * Used when no track info is available: only the title is filled, and the other detail
 * fields are blanked before the track info dialog is shown.
 */
final class Audio625891_TitleOnlyTrackInfo implements Runnable {
    final Audio625891 activity;
    final AudioItem item;

    Audio625891_TitleOnlyTrackInfo(Audio625891 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio625891.DIALOG_GETTING_INFO);
        activity.trackInfoTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackDescription = "";
        activity.showingTrackInfo = true;
        activity.showDialog(Audio625891.DIALOG_TRACK_INFO);
    }
}
