/*
 * Robolectric tests that drive the audio cache through the activity's context-menu handler. A
 * local HTTP server supplies the tracks, and Host runs the started services and background work.
 * setUp serves four tracks, saves a playlist of them, registers an empty app-wide cache map and
 * gathers error and missing-file broadcasts into events. Most tests launch the activity and pick a
 * row with a group id: 12 downloads, 11 downloads and plays, 13 cancels and 19 deletes. After
 * running Host until idle, they check statuses, files, the notification and the saved maps. The
 * last test uses AudioCacheMap alone.
 */
package com.brabetra.moeslimapps;

import static com.brabetra.moeslimapps.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads and the audio cache, run from the activity's context menu against a local server. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Row i of the playlist is track NAMES[i], and the server picks its reply by the path's
     * prefix, so each name sets how its track behaves.
     */
    private static final String[] NAMES = {"a", "slow", "err", "page"};
    /**
     * This prefix, plus ERROR_MESSAGE or FILENAME, names the extra the receiver in setUp reads.
     */
    private static final String EXTRA = "com.brabetra.moeslimapps.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Counted down when the server first sees a request for the slow track, so a test can wait
     * until that download is really running.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private HttpServer server;
    private ActivityController<Audio625891> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // 4000 bytes of audio; "slow" pauses between its chunks, "err" fails, "page" is HTML.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's own thread; every reply declares 4000 bytes and writes
        // four 1000-byte chunks, the length the tests check on disk.
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            if (name.startsWith("/slow"))
                slowRequested.countDown();
            exchange.getResponseHeaders().set("Content-Type", name.startsWith("/page") ? "text/html" : "audio/mpeg");
            // err is answered with status 500 and the same 4000-byte body; the test expects the
            // event "HTTP 500 Internal Server Error" for it.
            exchange.sendResponseHeaders(name.startsWith("/err") ? 500 : 200, 4000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 4; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    // Three pauses of 300 ms sit between the four chunks, so the slow download
                    // lasts close to a second, which leaves time to cancel it mid-transfer.
                    if (name.startsWith("/slow"))
                        Thread.sleep(300);
                }
            } catch (InterruptedException e) {
            }
        });
        server.start();
        // Host creates each service once per test application, so this is the same instance that
        // launch later binds.
        cache = Host.service(AudioCacheService.class);
        // Registers the app-wide map under the same name the first test later loads the saved map
        // from.
        AudioCacheService.registerMap("audio_cache.dat", null);
        Playlist.Builder list = new Playlist.Builder(app);
        list.id = Audio625891.class.getName();
        list.timestamp = System.currentTimeMillis();
        list.items = new ArrayList<>();
        for (int row = 0; row < NAMES.length; row++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uri(row);
            item.title = NAMES[row];
            list.items.add(item.build());
        }
        new Playlist.PlaylistStore(list.build()).save(app, "Audio625891_playlist.json");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("com.brabetra.moeslimapps.FileDownloader.broadcast.ERROR");
        filter.addAction("com.brabetra.moeslimapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Error broadcasts add their message and missing-file broadcasts add the file
                // name, in the order they arrive.
                events.add(intent.getStringExtra(EXTRA + (intent.getAction().endsWith("ERROR") ? "ERROR_MESSAGE" : "FILENAME")));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private String uri(int row) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + NAMES[row] + ".mp3";
    }

    private void launch() {
        controller = Host.launch();
    }

    private void select(int group, int... rows) {
        for (int row : rows) {
            // The item id carries the row and the group id picks the action, and the rows are
            // handed to the activity one by one.
            RoboMenuItem item = new RoboMenuItem(row);
            item.setGroupId(group);
            controller.get().onContextItemSelected(item);
        }
    }

    /** Sets the active network, null for none, and returns the one it replaces. */
    private NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returning the previous network lets a test restore it after an offline step.
        NetworkInfo previous = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        return previous;
    }

    private Object notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private void restart() {
        // Stops and restarts the activity, then lets Host deliver whatever work the return starts.
        controller.stop().restart();
        Host.run();
    }

    @Test
    public void downloadAfterAnOfflineRequestLandsInTheCacheDirectoryAndTheMapIsSaved() throws Exception {
        launch();
        // Offline, the first request must post no notification; once the network is back, the same
        // row is requested again and completes.
        NetworkInfo network = setNetwork(null);
        select(12, 0);
        Host.run();
        assertNull(notification());
        setNetwork(network);
        select(12, 0);
        Host.run();
        CacheItem item = cache.getItem(uri(0));
        assertEquals(DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        // 4000 bytes is the whole reply, so the full body reached the cache file.
        assertEquals(4000, new File(item.path).length());
        assertEquals(cache.getCachePath(item.filename), item.path);
        assertNull(notification());
        // A fresh map loaded from the saved file proves the download was written to disk together
        // with its path.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.load(app, "audio_cache.dat");
        assertEquals(item.path, saved.getItemPath(uri(0)));
    }

    @Test
    public void downloadWithoutTheBoundServiceGoesThroughItsStartAction() {
        // The cache service refuses to bind with its start action, so the request has to reach it
        // as a started intent.
        shadowOf(app).declareActionUnbindable("com.brabetra.moeslimapps.AudioCache.action.START");
        launch();
        select(12, 0);
        Host.run();
        assertTrue(new File(cache.getItemPath(uri(0))).exists());
        assertEquals(DOWNLOADED, cache.getItem(uri(0)).status);
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopyAlsoWhenAlreadyCached() {
        launch();
        // ShadowMediaPlayer prepares only sources it has info for, so the copy is registered at
        // the map's temp path as 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.cacheMap.getItemTempPath(uri(0))),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        select(11, 0);
        Host.run();
        AudioService audio = Host.service(AudioService.class);
        assertEquals(uri(0), audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        // Not streaming shows that the downloaded copy plays, not the web address.
        assertFalse(audio.isStreaming());
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.run();
        assertTrue(audio.isStopped());
        // The same row, now already cached, must start playback again.
        select(11, 0);
        Host.run();
        assertTrue(audio.isPlaying());
    }

    @Test
    public void cancelStopsTheRunningAndTheQueuedDownload() throws Exception {
        launch();
        select(12, 1);
        // The slow download is handed over alone, so it is surely running when the cancel comes.
        Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        // Waits up to ten seconds for the server to see the slow request, and fails if it never
        // arrives.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        // Row 0 is requested while the slow download runs, then both rows are cancelled.
        select(12, 0);
        select(13, 1, 0);
        Host.run();
        assertEquals(CANCELLED, cache.cacheMap.getStatus(uri(1)));
        assertEquals(CANCELLED, cache.cacheMap.getStatus(uri(0)));
        // No partial or finished file may remain in the cache directory.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void offlineDeleteAfterARequestForTheCachedCopyRemovesTheFileAndTheFlag() {
        launch();
        select(12, 0);
        Host.run();
        // The second request, for the copy that is now cached, must end with no notification left.
        select(12, 0);
        Host.run();
        assertNull(notification());
        File file = new File(cache.getItemPath(uri(0)));
        setNetwork(null);
        // The delete runs offline, and the item must stay known with status READY while its file
        // and cached flag are gone.
        select(19, 0);
        Host.run();
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri(0)));
        assertEquals(READY, cache.getItem(uri(0)).status);
    }

    @Test
    public void savedCacheLoadsOnBindAndTheActivityCacheIsMergedOnce() throws Exception {
        // Saves two maps: the app-wide file with row 0 cached and the activity's file with row 1,
        // each pointing at a real empty file.
        AudioCacheMap[] maps = {new AudioCacheMap(8, null), new AudioCacheMap(8, null)};
        String[] files = {"audio_cache.dat", "Audio625891_cache.dat"};
        for (int i = 0; i < 2; i++) {
            String path = maps[i].getItemTempPath(uri(i));
            new File(path).getParentFile().mkdirs();
            new File(path).createNewFile();
            maps[i].setItemPath(uri(i), path);
            maps[i].setFlag(uri(i), true);
            maps[i].save(app, files[i]);
        }
        launch();
        assertTrue(cache.isCached(uri(0)));
        assertTrue(cache.isCached(uri(1)));
        // After the merge the activity's file is deleted and marked not found, so a later launch
        // can't merge it again.
        assertFalse(app.getFileStreamPath(files[1]).exists());
        assertTrue(AudioCacheService.isNotFound(app, files[1]));
    }

    @Test
    public void syncOnReturnFollowsFilesThatVanishedOrCameBack() {
        launch();
        select(12, 0);
        Host.run();
        File file = new File(cache.getItemPath(uri(0)));
        File moved = new File(file.getPath() + ".bak");
        // Moving the file away and back, with a restart after each move, checks that the cached
        // flag follows whether the file exists.
        assertTrue(file.renameTo(moved));
        restart();
        assertFalse(cache.isCached(uri(0)));
        assertTrue(moved.renameTo(file));
        restart();
        assertTrue(cache.isCached(uri(0)));
    }

    @Test
    public void errorsMissingCacheFilesAndNoConnectivity() {
        launch();
        // At launch neither map file exists yet, so both are reported missing: the app-wide one
        // first, then the activity's.
        assertEquals(Arrays.asList("audio_cache.dat", "Audio625891_cache.dat"), events);
        events.clear();
        select(12, 2, 3);
        Host.run();
        // err fails on its 500 status and page on its HTML content type, in that order.
        assertEquals(Arrays.asList("HTTP 500 Internal Server Error", "Unacceptable content type text/html"), events);
        assertEquals(ERROR, cache.getItem(uri(2)).status);
        assertEquals(ERROR, cache.getItem(uri(3)).status);
        setNetwork(null);
        select(12, 0);
        Host.run();
        // A request made while offline leaves no entry for the track at all.
        assertFalse(cache.hasItem(uri(0)));
    }

    @Test
    public void mapReportsStatusChangesMergesAndDeletesPastItsSize() throws Exception {
        List<String> log = new ArrayList<>();
        File file = File.createTempFile("track", ".mp3");
        // A map of size 2 whose delete listener logs each removal and whether the file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> log.add("deleted " + key + " " + deleted));
        map.statusListener = (key, status) -> log.add(key + " " + status);
        map.setStatus("a", QUEUED);
        // The repeated QUEUED is logged only once, so the listener hears only real changes.
        map.setStatus("a", QUEUED);
        map.setStatus("a", DOWNLOADED);
        map.setItemPath("a", file.getPath());
        map.setFlag("a", true);
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setItemProgress("b", 7);
        // Merging brings b, with its progress of 7, into this map.
        map.addCache(other);
        assertEquals(7, map.getItem("b").progress);
        // c is a third item in a map of size 2, so a is dropped, its file is deleted and the
        // listener logs "deleted a true".
        map.setStatus("c", READY);
        assertFalse(file.exists());
        assertFalse(map.hasItem("a"));
        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADED", "deleted a true", "c READY"), log);
    }
}
