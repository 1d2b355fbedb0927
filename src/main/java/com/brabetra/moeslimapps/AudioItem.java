package com.brabetra.moeslimapps;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: its address, its type and the texts shown for it.
 */
public final class AudioItem implements Parcelable {
    /** Where a track comes from. */
    public enum Type {
        /** A file in the app's assets, inside the playlist's folder. */
        ASSET,
        /** A file at a web address. */
        WEB,
        /** A web stream with no end. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /** Fields to fill before build(); type defaults to WEB. */
    public static final class Builder {
        public String uri, title, description, album, artist, year;
        public Type type = Type.WEB;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    private static final AudioItem EMPTY = new Builder().build();

    public final String uri, title, description, album, artist, year;
    public final Type type;

    private AudioItem(Builder b) {
        uri = b.uri;
        title = b.title;
        description = b.description;
        album = b.album;
        artist = b.artist;
        year = b.year;
        type = b.type;
    }

    /** The one shared item with no address. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null, or both have the same uri and type. */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return a == b;
        return EqualsUtils.equal(a.uri, b.uri) && a.type == b.type;
    }

    /** The trimmed uri; null gives "". */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    public boolean hasWebUrl() {
        String u = normalizeUri(uri).toLowerCase(Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /** A web file (not a stream) that can be saved to the cache. */
    public boolean isDownloadable() {
        return type == Type.WEB && hasWebUrl();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return EqualsUtils.equal(uri, other.uri) && EqualsUtils.equal(title, other.title)
                && EqualsUtils.equal(description, other.description)
                && EqualsUtils.equal(album, other.album) && EqualsUtils.equal(artist, other.artist)
                && EqualsUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{uri, title, description, album, artist, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder b = new Builder();
            b.uri = in.readString();
            b.title = in.readString();
            b.description = in.readString();
            b.album = in.readString();
            b.artist = in.readString();
            b.year = in.readString();
            b.type = Type.valueOf(in.readString());
            return b.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
