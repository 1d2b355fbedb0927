/*
 * An IntentService that, on its worker thread, loads one cache file named by the FILENAME extra
 * into a fresh map of the default size and registers it with AudioCacheService. Every request ends
 * with a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast
 * carries the filename and echoes MERGE_AND_DELETE, which is false when absent.
 */
package com.brabetra.moeslimapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/** Reads a cache file into a new AudioCacheMap and registers it under the file's name. */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brabetra.moeslimapps.extra.FILENAME");
        String result = "LOADED";
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            map.load(this, filename);
            // Reached only after a full load, so a read that throws leaves no half-read map
            // registered.
            AudioCacheService.registerMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.brabetra.moeslimapps.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brabetra.moeslimapps.extra.FILENAME", filename);
        broadcast.putExtra("com.brabetra.moeslimapps.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.brabetra.moeslimapps.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
