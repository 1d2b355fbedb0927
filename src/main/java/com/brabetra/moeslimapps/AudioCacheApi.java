package com.brabetra.moeslimapps;

/** What a client asks of the audio cache. */
public interface AudioCacheApi {
    CacheItem getItem(String key);

    boolean downloadItem(String key);
}
