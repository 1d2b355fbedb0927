package com.brabetra.moeslimapps;

/**
 * Used when no track info is available: only title and file name are filled, and the other detail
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
        Audio625891.access$5300(activity);
        Audio625891.access$5500(activity);
        activity.detailTitle = item.title;
        activity.detailArtist = "";
        activity.detailAlbum = "";
        activity.detailYear = "";
        activity.detailComment = "";
        activity.detailFileName = item.fileName;
        Audio625891.access$5100(activity);
        activity.detailsReady = true;
        activity.showDialog(2);
    }
}
