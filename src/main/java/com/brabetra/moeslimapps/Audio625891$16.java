package com.brabetra.moeslimapps;

/**
 * Records a stream address whose status page could not be read. On error, only codes -3 and -1
 * keep the message; other codes are dropped.
 */
final class Audio625891$16 implements MetadataLoader.PlaylistLoadListener {
    final Audio625891 activity;
    final AudioItem item;

    Audio625891$16(Audio625891 audio625891, AudioItem audioitem) {
        this.activity = audio625891;
        this.item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
