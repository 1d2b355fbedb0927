package com.brabetra.moeslimapps;

/**
 * Used when no track info is available: only the title is filled, and the other detail
 * fields are blanked before dialog 2 is shown.
 */
final class Audio625891$18 implements Runnable {
    final Audio625891 activity;
    final AudioItem item;

    Audio625891$18(Audio625891 audio625891, AudioItem audioitem) {
        this.activity = audio625891;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackTitle2 = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackDescription = "";
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
