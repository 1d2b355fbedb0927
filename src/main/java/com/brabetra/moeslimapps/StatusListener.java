package com.brabetra.moeslimapps;

/** Told when the status of a cached address changes. */
public interface StatusListener {
    void statusChanged(String key, CacheItem.Status status);
}
