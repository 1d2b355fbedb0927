package com.brabetra.moeslimapps;

/**
 * Fills the detail fields from the track info, using blanks when it is null, then shows dialog 2.
 */
final class Audio625891$17 implements MetadataTask.Callback {
    final Audio625891 activity;
    final AudioItem item;

    Audio625891$17(Audio625891 audio625891, AudioItem audioitem) {
        this.activity = audio625891;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackinfo) {
        activity.removeDialog(3);
        activity.trackTitle2 = item.title;
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.getArtist();
            activity.trackAlbum = trackinfo.getAlbum();
            activity.trackYear = trackinfo.getYear();
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackDescription = "";
        // showingTrackInfo is set before showDialog, so the dialog finds the fields already filled.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
