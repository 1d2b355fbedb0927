/*
 * Handles only the SET_DOWNLOADED action: it marks KEY as downloaded at PATH in the cache file
 * named by AUDIO_CACHE_FILENAME, then writes that file back. The registered map is updated when
 * there is one; otherwise the file, if present, is first read into a new map. A local broadcast
 * ending in SAVED or ERROR follows.
 */
package com.brabetra.moeslimapps;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/** Records a finished download in a cache file other than the current one (SET_DOWNLOADED). */
public class AudioCacheUpdater extends AudioCacheSaver {

    /**
     * onStartCommand is inherited, so each request also enters the foreground with
     * AudioCacheSaver's notification.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (!"com.brabetra.moeslimapps.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.brabetra.moeslimapps.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brabetra.moeslimapps.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                // This map is not registered and is dropped after the save; with no file yet, the
                // new file holds only this item.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (getFileStreamPath(filename).exists())
                    map.load(this, filename);
            }
            map.setItemPath(key, intent.getStringExtra("com.brabetra.moeslimapps.extra.PATH"));
            map.setFlag(key, true);
            // setStatus notifies the map's status listener only when the status actually changes.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
        } catch (Exception e) {
            result = "ERROR";
        }
        // The request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) go back with the result.
        Intent broadcast = new Intent("com.brabetra.moeslimapps.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
