package com.brabetra.moeslimapps;

/**
 * Forwards a loaded playlist to the activity. On error, only codes -3 and -1 keep the message;
 * other codes are dropped.
 */
final class Audio625891$16 implements MetadataLoader.PlaylistLoadListener {
    final Audio625891 activity;
    final AudioItem item;

    Audio625891$16(Audio625891 audio625891, AudioItem audioitem) {
        this.activity = audio625891;
        this.item = audioitem;
    }

    @Override
    public final void onPlaylistLoaded(LoadedPlaylist loadedplaylist) {
        Audio625891.access$3300(activity, item, loadedplaylist);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            activity.loadErrorMessage = s;
        }
    }
}
