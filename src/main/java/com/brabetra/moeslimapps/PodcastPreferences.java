/*
 * Reads the stored player type from private preferences; when nothing is stored, or the stored
 * name matches no PlayerType constant, it falls back to STREAM.
 */
package com.brabetra.moeslimapps;

import android.content.Context;

/** Stored playback preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return PlayerType.STREAM;
        }
    }
}
