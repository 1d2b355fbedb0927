package com.brabetra.moeslimapps;

import java.util.Locale;

/** Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        int totalSeconds = ms > 0 ? ms / 1000 : 0;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
