package com.brabetra.moeslimapps;

/**
 * Fills the detail fields from the track info, using blanks when it is null, then shows dialog 2.
 */
final class Audio625891$17 implements TrackInfoCallback {
    final Audio625891 activity;
    final AudioItem item;

    Audio625891$17(Audio625891 audio625891, AudioItem audioitem) {
        this.activity = audio625891;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio625891.access$5300(activity);
        activity.detailTitle = item.title;
        if (trackinfo != null) {
            activity.detailArtist = trackinfo.artist;
            activity.detailAlbum = trackinfo.album;
            activity.detailYear = trackinfo.year;
        } else {
            activity.detailArtist = "";
            activity.detailAlbum = "";
            activity.detailYear = "";
        }
        activity.detailComment = "";
        activity.detailFileName = item.fileName;
        Audio625891.access$5100(activity);
        // detailsReady is set before showDialog, so the dialog finds the fields already filled.
        activity.detailsReady = true;
        Audio625891.access$5500(activity);
        activity.showDialog(2);
    }
}
