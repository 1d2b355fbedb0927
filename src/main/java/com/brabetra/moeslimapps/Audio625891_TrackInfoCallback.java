package com.brabetra.moeslimapps;

/**
 * Fills the detail fields from the track info, using blanks when it is null, then shows the track info dialog.
 */
final class Audio625891_TrackInfoCallback implements MetadataTask.Callback {
    final Audio625891 activity;
    final AudioItem item;

    Audio625891_TrackInfoCallback(Audio625891 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(Audio625891.DIALOG_GETTING_INFO);
        activity.trackInfoTitle = item.title;
        if (metadata != null) {
            activity.trackArtist = metadata.getArtist();
            activity.trackAlbum = metadata.getAlbum();
            activity.trackYear = metadata.getYear();
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackDescription = "";
        // showingTrackInfo is set before showDialog, so the dialog finds the fields already filled.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio625891.DIALOG_TRACK_INFO);
    }
}
