/*
 * Runs an Android service that holds one current audio cache map, tied to currentFilename, and
 * drives other services around it. It hands cache filenames to AudioCacheLoader and
 * AudioCacheSaver, and download requests to FileDownloader. Downloads made for another cache file
 * are passed on to AudioCacheUpdater. Requests arrive through onStartCommand or the binder, and
 * replies come back as local broadcasts to four inner receivers, which update the map and announce
 * results as AudioCache broadcasts. A count of active downloads keeps the service in the
 * foreground; at zero the map is saved if it changed. A static registry shares maps by filename.
 */
package com.brabetra.moeslimapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks at most one load and one save at a time, by name, and treats the pair currentFilename and
 * cacheMap as the cache that every request acts on.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Passed, through defaultCacheSize(), as the first argument to each AudioCacheMap this service
     * creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    static int defaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * One id serves both startForeground and the progress updates in FileDownloaderReceiver, so
     * each progress update replaces the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION = R.id.audio_download_notification;

    /**
     * The map that reads, downloads and status changes act on. It is replaced by selectCache and
     * by a merging load, and it is null after onDestroy; the public accessors check for that.
     */
    AudioCacheMap cacheMap;

    /**
     * Static, so it outlives any one service instance and is shared by every caller of registerMap
     * and findMap in the process. It stays null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty names are ignored. A non-null map replaces any earlier entry for the name, and
     * a null map removes the entry instead, since ConcurrentHashMap rejects null values.
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        if(filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap findMap(String filename)
    {
        if(filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * Reads the flag that markNotFound stores under "notfound_" plus the filename, in preferences
     * named after this class; an empty name or a missing flag gives false. Nothing in this class
     * clears the flag once it is set.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean value = false;
        if(filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (settings != null)
                value = settings.getBoolean("notfound_" + filename, false);
        }
        return value;
    }

    private static void markNotFound(Context context, String filename)
    {
        if(filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so an isNotFound call made right after already sees true.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Outside listener that statusCallback forwards each status change to, after the broadcast,
     * when it is non-null.
     */
    private StatusListener statusListener;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised only by showNotification, lowered by each finished, cancelled or failed download that
     * counts, and clamped at zero; reaching zero triggers saveIfChanged and stopForeground.
     * Example: two downloads started give 2, the first DOWNLOADED gives 1, and the second gives 0.
     */
    private int activeDownloads;
    /**
     * Keys handed to the downloader and not yet finished. It is set to null whenever it becomes
     * empty, so every reader must check for null, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * hasChanges compares these two values. lastChangeTime moves on each status change and each
     * load, while lastSaveTime moves only when a save completes, and then to saveStartTime. Both
     * start at 0, so there is nothing to save until the first change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Name of the cache file that cacheMap belongs to. It stays empty until selectCache sets it,
     * and an empty name makes startSaver do nothing.
     */
    String currentFilename = "";
    /**
     * Name of the load in progress. loadFile ignores a repeat request for it, and only loader
     * replies for this name are answered, except merging ones.
     */
    private String loadingFilename;
    /**
     * A filename waiting to be loaded once the running save ends. Every save outcome loads and
     * clears it, and loadFile clears it when that name is loaded directly.
     */
    private String queuedFilename = "";
    /**
     * Name of the save in progress. Only one name is tracked, so saver replies for any other name
     * are ignored.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Local broadcasts stay inside this app's process; every reply this service listens for and
     * every AudioCache event it sends go through this manager.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Ends the tracked save on each of the saver's three outcomes, announces that outcome, and
     * then loads any queued filename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.brabetra.moeslimapps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brabetra.moeslimapps.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is the time the save started, so a status change made while it
                    // ran still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if("com.brabetra.moeslimapps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brabetra.moeslimapps.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if("com.brabetra.moeslimapps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brabetra.moeslimapps.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies in two modes, chosen by the MERGE_AND_DELETE extra. A normal
     * load finishes only for the file that is current. A merging load folds another file's map
     * into the current cache and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.brabetra.moeslimapps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brabetra.moeslimapps.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brabetra.moeslimapps.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Merge the loaded cache into the current one, then delete its file
                    boolean merged = false;
                    // A merge needs a name other than the current one and a map already registered
                    // under it. If either is missing, nothing changes and no LOADED broadcast is
                    // sent.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap oldMap = AudioCacheService.findMap(filename);
                        if (oldMap != null) {
                            oldMap.deleteListener = deleteCallback;
                            oldMap.statusListener = statusCallback;
                            // The current entries are added into the loaded map, which then
                            // becomes current, so both sets of items end up in one object; adding
                            // a map into itself is skipped.
                            if (oldMap != cacheMap && cacheMap != null) {
                                oldMap.addCache(cacheMap);
                            }
                            cacheMap = oldMap;
                            // Re-registering under currentFilename points the current name at the
                            // merged map, while the loaded name's entry is removed further down.
                            AudioCacheService.registerMap(currentFilename, cacheMap);
                            File f = getFileStreamPath(filename);
                            final String path = f.getAbsolutePath();
                            if (f.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public void deleteResult(boolean result) {
                                            }
                                        });
                                deleteTask.execute(path);
                            }
                            // Once the merged name is marked, isNotFound returns true for it from
                            // then on, matching the deletion of its file and its registry entry.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(filename);
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Moving lastChangeTime makes hasChanges true, so the next saveIfChanged
                        // writes the merged map under currentFilename.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
                    // loadingFilename is cleared only after this call. If selectCache finds no
                    // registered map and calls loadFile for the same name, that call returns early
                    // instead of starting a second load.
                    selectCacheNotify(filename);

                    // A loaded name that was also queued is dropped from the queue.
                    if (filename.equals(queuedFilename))
                        queuedFilename = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            } else if("com.brabetra.moeslimapps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brabetra.moeslimapps.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if("com.brabetra.moeslimapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.brabetra.moeslimapps.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brabetra.moeslimapps.extra.MERGE_AND_DELETE", false);
                // A merge source with no file is only marked not found; no error is broadcast and
                // the tracked load state is left alone.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if(filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.brabetra.moeslimapps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brabetra.moeslimapps.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brabetra.moeslimapps.extra.MERGE_AND_DELETE", false);
                // Errors from a merging load are dropped without a broadcast; only the tracked
                // load reports ERROR.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the replies for downloads recorded into another cache file. A key that is still
     * pending here is removed and counted down the same way as a download of the current file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.brabetra.moeslimapps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.brabetra.moeslimapps.extra.KEY");
                if(key == null || key.length() <= 0)
                    return;
                final String path = intent.getStringExtra("com.brabetra.moeslimapps.extra.PATH");
                boolean autoPlay = intent.getBooleanExtra("com.brabetra.moeslimapps.extra.AUTOPLAY", false);
                // A PendingIntent that was cancelled throws CanceledException, which is caught and
                // ignored, so autoplay is simply skipped.
                if(autoPlay) {
                    final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.brabetra.moeslimapps.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // DOWNLOADED is broadcast whether or not the key is pending; only a pending key is
                // also removed and lowers the active count.
                if(isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);

                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if("com.brabetra.moeslimapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.brabetra.moeslimapps.extra.KEY");
                if(key == null || key.length() <= 0)
                    return;
                if(isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("com.brabetra.moeslimapps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.brabetra.moeslimapps.extra.KEY");
                if(key == null || key.length() <= 0)
                    return;
                if(isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.brabetra.moeslimapps.extra.AUDIO_CACHE_FILENAME");
            // True when the reply names the current cache file. Replies for other files are
            // applied to cacheMap only when it holds the key. download() stamps currentFilename at
            // request time, and selectCache may have changed it since.
            boolean currentCacheMap = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if("com.brabetra.moeslimapps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.brabetra.moeslimapps.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(!currentCacheMap && !cacheMap.hasItem(key))
                        return;
                    String path = intent.getStringExtra("com.brabetra.moeslimapps.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // The key becomes pending even when it came from another cache file, so later
                    // replies and download() calls treat it as already in flight.
                    addPendingDownload(key);

                    broadcastDownloading(key, path);
                }
            }
            if("com.brabetra.moeslimapps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.brabetra.moeslimapps.extra.FROM_URI");
                if(key == null || key.length() <= 0)
                    return;
                // The reverse of the filter above: replies for the current file, and keys that
                // cacheMap holds, update the item. The flag set here is the same one that
                // deleteItem clears.
                if(currentCacheMap || cacheMap.hasItem(key)) {
                    String path = intent.getStringExtra("com.brabetra.moeslimapps.extra.TO_PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.brabetra.moeslimapps.extra.AUTOPLAY", false);
                    cacheMap.setFlag(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    if(autoPlay) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.brabetra.moeslimapps.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before the key leaves pendingDownloads, because isPending is false once
                    // the key is removed and the count would then never drop.
                    boolean decrementCount = currentCacheMap || isPending(key);
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    if(decrementCount) {
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if(!currentCacheMap) {
                    // The download belongs to another cache file, let the updater record it there
                    String path = intent.getStringExtra("com.brabetra.moeslimapps.extra.TO_PATH");
                    if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                            key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                        // All extras of the downloader broadcast, including AUTOPLAY and
                        // AUTOPLAY_INTENT, are copied into the request before the three named
                        // extras are added.
                        Intent serviceIntent = new Intent("com.brabetra.moeslimapps.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if(intent != null)
                            serviceIntent.putExtras(intent.getExtras());
                        serviceIntent.putExtra("com.brabetra.moeslimapps.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        serviceIntent.putExtra("com.brabetra.moeslimapps.extra.KEY", key);
                        serviceIntent.putExtra("com.brabetra.moeslimapps.extra.PATH", path);
                        // ContextCompat uses startForegroundService on Android 8.0 and later, and
                        // startService before that.
                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
            } else if("com.brabetra.moeslimapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.brabetra.moeslimapps.extra.FROM_URI");
                if(key == null || key.length() <= 0)
                    return;
                if(!currentCacheMap && !cacheMap.hasItem(key))
                    return;
                long currentSize = intent.getLongExtra("com.brabetra.moeslimapps.extra.PROGRESS_BYTES", 0);
                long totalSize = intent.getLongExtra("com.brabetra.moeslimapps.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.brabetra.moeslimapps.extra.TO_PATH");
                // Shown as the notification text: the part after the last '/' or, failing that,
                // after the last '\'. Example: "/x/audio/a.mp3" gives "a.mp3", "c:\a.mp3" gives
                // "a.mp3", and "a.mp3" stays as it is; a null path leaves the text empty.
                String filename = "";
                if(path != null) {
                    int pos = path.lastIndexOf('/');
                    if(pos < 0)
                        pos = path.lastIndexOf('\\');
                    if(pos >= 0)
                        filename = path.substring(pos + 1);
                    else
                        filename = path;
                }

                // The byte counts are narrowed to int, so values above Integer.MAX_VALUE, about 2
                // GB, lose their high bits. The shared builder keeps this text and bar until they
                // are set again.
                Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)totalSize, (int)currentSize, false)
                        .build();
                // Posting under NOTIFICATION, the id given to startForeground, updates the
                // foreground notification in place.
                notificationManager.notify(NOTIFICATION, notification);
            } else if("com.brabetra.moeslimapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brabetra.moeslimapps.extra.FROM_URI");
                if(key == null || key.length() <= 0)
                    return;
                if(!currentCacheMap && !cacheMap.hasItem(key))
                    return;
                cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                // Only replies for the current file or for pending keys release a count. A key
                // from another file that cacheMap merely holds gets its status updated and nothing
                // more.
                if(currentCacheMap || isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("com.brabetra.moeslimapps.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brabetra.moeslimapps.extra.FROM_URI");
                if(key == null || key.length() <= 0)
                    return;
                if(!currentCacheMap && !cacheMap.hasItem(key))
                    return;
                cacheMap.setStatus(key, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.brabetra.moeslimapps.extra.ERROR_MESSAGE");
                // A message from the downloader is sent in the FILE extra of an AudioCache ERROR
                // broadcast; without a message, broadcastError sends an empty FILE.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.brabetra.moeslimapps.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.brabetra.moeslimapps.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(errorIntent);
                } else
                    broadcastError();
                if(currentCacheMap || isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Given to every map this service creates or adopts. It reports a map's deletion results as
     * DELETED on success, or otherwise as ERROR with the unable_to_delete_file text naming the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void fileDeleted(final String key, final String path, boolean deleted) {
            if(deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Attached to each map that becomes current. Each call moves lastChangeTime, which is what
     * hasChanges compares, and sends a STATUS_CHANGE broadcast before forwarding the change.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void statusChanged(final String key, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if(statusListener != null)
                statusListener.statusChanged(key, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both assignments set static fields that other classes read, so they take effect across
        // the process. The audio folder falls back to the internal cache directory when
        // getExternalFilesDir returns null, as it does when external storage is unavailable.
        ConnectivityChecker.context = getApplicationContext();
        File audioDir = getExternalFilesDir("audio");
        AudioCacheMap.directory = (audioDir != null ? audioDir : getCacheDir()).getPath();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android 8.0 on. The id "audio_cache" must match the one in
        // getNotificationBuilder, or the notification has no channel; low importance means no
        // sound.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Only a null map or the shared AudioCacheMap.EMPTY instance is replaced; any other map is
        // kept and only receives the status callback.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        cacheMap.statusListener = statusCallback;

        // Each receiver is registered only while its field is null, and the saver and loader names
        // are reset to empty at the same time, since no reply is awaited yet.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brabetra.moeslimapps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brabetra.moeslimapps.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brabetra.moeslimapps.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brabetra.moeslimapps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brabetra.moeslimapps.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brabetra.moeslimapps.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brabetra.moeslimapps.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brabetra.moeslimapps.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brabetra.moeslimapps.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brabetra.moeslimapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brabetra.moeslimapps.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brabetra.moeslimapps.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brabetra.moeslimapps.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brabetra.moeslimapps.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brabetra.moeslimapps.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first so no reply touches the map during teardown. Clearing
        // savingFilename before saveIfChanged means startSaver will not skip the current name as
        // already saving.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is nulled, since it saves that map under currentFilename; the
        // saver's reply is no longer received.
        saveIfChanged();

        // The map can stay in the static registry, so its callbacks are cleared to stop it from
        // calling into this destroyed instance.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each action maps to one request. SAVE_CACHE and LOAD_CACHE fall back to currentFilename
        // when no name is given. Every path returns START_NOT_STICKY, so the system does not
        // restart the service after killing it.
        String action = intent.getAction();
        if(action.equals("com.brabetra.moeslimapps.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        } else if(action.equals("com.brabetra.moeslimapps.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.brabetra.moeslimapps.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.brabetra.moeslimapps.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves even when nothing has
            // changed.
            if(!onlyIfChanged || hasChanges())
                saveCache(filename);
        } else if(action.equals("com.brabetra.moeslimapps.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brabetra.moeslimapps.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        } else if(action.equals("com.brabetra.moeslimapps.AudioCache.action.SET_ITEM")) {
            // Nothing is done for this action
        } else if(action.equals("com.brabetra.moeslimapps.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.brabetra.moeslimapps.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brabetra.moeslimapps.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.brabetra.moeslimapps.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.brabetra.moeslimapps.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoPlay, autoPlayIntent);
        } else if(action.equals("com.brabetra.moeslimapps.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.brabetra.moeslimapps.extra.FROM_URI");
            deleteItem(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    /**
     * Saves the current map under currentFilename only when hasChanges is true; startSaver then
     * skips an empty name or a name already being saved.
     */
    private void saveIfChanged() {
        if(hasChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Makes audioCacheFilename current. An unregistered name gets a fresh map, which is registered
     * at once so later lookups find it, and its file is loaded in the background. A registered map
     * is reused with this service's callbacks, and with mergeOldCache the outgoing map's items are
     * added into it.
     */
    void selectCache(String audioCacheFilename, boolean mergeOldCache)
    {
        AudioCacheMap newMap = AudioCacheService.findMap(audioCacheFilename);
        if(newMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusCallback;
            registerMap(audioCacheFilename, cacheMap);
            loadFile(audioCacheFilename);
        } else {
            newMap.deleteListener = deleteCallback;
            newMap.statusListener = statusCallback;
            if (mergeOldCache && cacheMap != null && newMap != cacheMap)
                newMap.addCache(cacheMap);
            cacheMap = newMap;
        }
        // The loader's LOADED reply is acted on only when its name equals this value.
        currentFilename = audioCacheFilename;
    }

    private void selectCacheNotify(String audioCacheFilename)
    {
        selectCache(audioCacheFilename, true);
    }

    /**
     * Every download request that reaches the downloader calls this, so each one raises the count
     * by one and posts the foreground notification again under the same id.
     */
    private void showNotification(Notification notification) {
        ++activeDownloads;
        startForeground(NOTIFICATION, notification);
    }

    /**
     * The AudioCache events below are local broadcasts with CATEGORY_DEFAULT; download events
     * carry the key as FROM_URI and the path as TO_PATH.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.brabetra.moeslimapps.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabetra.moeslimapps.extra.FROM_URI", fromUri);
        intent.putExtra("com.brabetra.moeslimapps.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.brabetra.moeslimapps.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.brabetra.moeslimapps.extra.FROM_URI", fromUri);
	    intent.putExtra("com.brabetra.moeslimapps.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.brabetra.moeslimapps.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabetra.moeslimapps.extra.FROM_URI", fromUri);
        intent.putExtra("com.brabetra.moeslimapps.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.brabetra.moeslimapps.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabetra.moeslimapps.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.brabetra.moeslimapps.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabetra.moeslimapps.extra.FROM_URI", fromUri);
        intent.putExtra("com.brabetra.moeslimapps.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.brabetra.moeslimapps.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabetra.moeslimapps.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE; load, save and download failures that
     * have no text are reported this way.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.brabetra.moeslimapps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabetra.moeslimapps.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.brabetra.moeslimapps.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabetra.moeslimapps.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String filename, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.brabetra.moeslimapps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabetra.moeslimapps.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.brabetra.moeslimapps.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChange(String key, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("com.brabetra.moeslimapps.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, and the key goes under FILE rather than FROM_URI.
        intent.putExtra("com.brabetra.moeslimapps.extra.STATUS", status.name());
        intent.putExtra("com.brabetra.moeslimapps.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused, so the content text and progress stay from the last use until
        // they are reset. setOnlyAlertOnce keeps the repeated progress updates silent.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String key)
    {
        // Created on first use; being a set, it ignores a key that is added twice.
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    void loadFile(String audioCacheFilename)
    {
        // Nothing is done for an empty name or for the name already loading, so repeated
        // LOAD_CACHE requests start only one load.
        if(audioCacheFilename == null || audioCacheFilename.length() <= 0 ||
                audioCacheFilename.equals(loadingFilename))
             return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.brabetra.moeslimapps.extra.FILENAME", audioCacheFilename);
        loadingFilename = audioCacheFilename;
        startService(intent);
        // A direct load of the queued name makes the queue entry redundant, so it is cleared.
        if (audioCacheFilename.equals(queuedFilename))
            queuedFilename = "";
    }

    private void startSaver(String audioCacheFilename, AudioCacheMap cacheMap)
    {
        if(audioCacheFilename != null && audioCacheFilename.length() > 0 && cacheMap != null) {
            // Only one save per name runs at a time. A different name replaces savingFilename, and
            // the replies of the earlier save are then ignored.
            if(audioCacheFilename.equals(savingFilename))
                return;
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, so findMap for that
            // name returns it.
            registerMap(audioCacheFilename, cacheMap);
            intent.putExtra("com.brabetra.moeslimapps.extra.FILENAME", audioCacheFilename);
            savingFilename = audioCacheFilename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    void saveCache(String name) {
        startSaver(name, cacheMap);
    }

    private boolean hasChanges()
    {
        // Example: a save starts at 100, a status changes at 150, and SAVED arrives at 200.
        // lastSaveTime becomes 100, so 150 > 100 and the change made during the save is still
        // saved next time.
        return lastChangeTime > lastSaveTime;
    }

    public String getCacheDirectory()
    {
     	return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    public String getCachePath(String name)
    {
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public CacheItem getItem(String key)
    {
        // The accessors below answer from cacheMap and give neutral defaults once onDestroy has
        // cleared it: an empty item, false, or an empty string.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public boolean hasItem(String key)
    {
        return cacheMap != null ? cacheMap.hasItem(key) : false;
    }

    public boolean isCached(String key)
    {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public String getItemPath(String key)
    {
        return cacheMap != null ? cacheMap.getItemPath(key) : "";
    }

    public String getItemKey(String path)
    {
        return cacheMap != null ? cacheMap.getItemKey(path) : "";
    }

    public void setItemProgress(String key, int progress)
    {
        if(cacheMap != null)
            cacheMap.setItemProgress(key, progress);
    }

    public void setItemProgressStatus(String key, int progress, CacheItem.Status status)
    {
        if(cacheMap != null)
            cacheMap.setItemProgressStatus(key, progress, status);
    }

    @Override
    public boolean downloadItem(String key) {
        // A plain download, with no overwrite and no autoplay.
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already on disk, or handed to FileDownloader.
     * Returns false for a missing map, an empty key or no connectivity, and nothing changes in
     * those cases.
     */
    public boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        if(isPending(key))
            return true;

        // A key that is already pending returns true without raising the count again.
        if (cacheMap == null || key == null || key.length() <= 0)
            return false;
        if(!overwrite) {
            if(cacheMap.isCached(key)) {
                String cachePath = cacheMap.getItemPath(key);
                File file = new File(cachePath);
                // A cached item whose file has disappeared is downloaded again instead.
                if(file.exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, cachePath);
                    if (autoPlay && autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                }
            }
        }
        if (!ConnectivityChecker.isAvailable())
            return false;

        // The notification is shown, and the active count raised, only for a request that goes
        // to the downloader.
        showNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        cacheMap.setStatus(key, CacheItem.Status.QUEUED);

        File dir = new File(cacheMap.getCacheDirectory());
        dir.mkdirs();
        // The item's path is switched to the temp path before the request. TO_PATH is read back
        // from the map after setItemPath, so the request carries whatever path the map now holds.
        String filePath = cacheMap.getItemTempPath(key);
        cacheMap.setItemPath(key, filePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.brabetra.moeslimapps.extra.FROM_URI", key);
        intent.putExtra("com.brabetra.moeslimapps.extra.TO_PATH", cacheMap.getItemPath(key));
        intent.putExtra("com.brabetra.moeslimapps.extra.ACCEPT_HEADER", "audio/*");
	    intent.putExtra("com.brabetra.moeslimapps.extra.AUTOPLAY", autoPlay);
        // Stamps the request with the current cache file. FileDownloaderReceiver compares the
        // reply's copy with currentFilename to decide how to apply it.
        intent.putExtra("com.brabetra.moeslimapps.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.brabetra.moeslimapps.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoPlayIntent != null)
            intent.putExtra("com.brabetra.moeslimapps.extra.AUTOPLAY_INTENT", autoPlayIntent);
        intent.putExtra("com.brabetra.moeslimapps.extra.OVERWRITE", false);

        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");

        intent.putStringArrayListExtra("com.brabetra.moeslimapps.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);
        // Marked pending once the request is started, so a second download() call for the key
        // returns true at once.
        addPendingDownload(key);
        return true;
    }

    /**
     * Returns false when the key is empty or the item is not cached. An item with an empty path
     * returns true without any change.
     */
    public boolean deleteItem(final String key)
    {
        if(cacheMap == null || key == null || key.length() <= 0)
            return false;
        if(!cacheMap.isCached(key))
            return false;

        final String path = cacheMap.getItemPath(key);
        if(path == null || path.length() <= 0)
            return true;
        File file = new File(path);
        // An existing file is deleted asynchronously, and the flag and status are reset only if
        // that succeeds, in the map held now, as onDestroy may drop the field before then. A file
        // that is already missing is reset at once.
        if(file.exists()) {
            final AudioCacheMap map = cacheMap;
            FileDeleteTask deleteTask = new FileDeleteTask(
                    new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void deleteResult(boolean result) {
                            if(result) {
                                map.setFlag(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    });
            deleteTask.execute(path);
        } else {
            cacheMap.setFlag(key, false);
            cacheMap.setStatus(key, CacheItem.Status.READY);
        }
        // True means the deletion was started or the item was reset. The outcome is reported later
        // as DELETED or ERROR, while a missing file is reset with no broadcast.
        return true;
    }

    public void setItemFlag(String key, boolean value)
    {
        if(cacheMap != null)
            cacheMap.setFlag(key, value);
    }

    public void setItemStatus(String key, CacheItem.Status status)
    {
        if(cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * False for a null key or when no download is pending.
     */
    boolean isPending(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
}
