package com.brabetra.moeslimapps;

/** One address in the audio cache: its status, its downloaded copy and its saved play position. */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public Status status = Status.NONE;
    public boolean downloaded;
    /** The name of the downloaded file inside the cache directory. */
    public String filename = "";
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
