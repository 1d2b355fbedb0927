package com.brabetra.moeslimapps;

/** Details of a track: its tags, or the status of a live stream's server. */
public final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(null, null, null, null, null);

    private final String title, artist, album, year, description;
    public int status, currentListeners, peakListeners, maxListeners, uniqueListeners, bitrate;

    TrackMetadata(String title, String artist, String album, String year, String description) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
    }

    /** The one shared instance that stands for no details found; compare it by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getDescription() {
        return description;
    }
}
