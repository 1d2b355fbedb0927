package com.brabetra.moeslimapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the registered map of a cache file to that file in the app's files directory. */
public class AudioCacheSaver extends IntentService {

    /** Apart from AudioCacheService's download notification, which a save must not take away. */
    private static final int NOTIFICATION = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Each start comes from startForegroundService, so each enters the foreground. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brabetra.moeslimapps.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
        }
        Intent broadcast = new Intent("com.brabetra.moeslimapps.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brabetra.moeslimapps.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
