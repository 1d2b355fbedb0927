/*
 * Tests Audio625891_PlaylistManager's intents, the Playlist.PlaylistStore file format,
 * PlaylistExpander cancellation, and how the playlist screen chooses between a saved file and a
 * fresh expansion. The receiver registered in setUp records every manager broadcast in order.
 * assertLast checks the newest one together with the status the manager persisted, so outcomes are
 * read only after start() or Host.run() has let the service finish. Files are written through
 * save(), which stamps a timestamp so a test can place a list inside or outside the freshness
 * window measured from now.
 */
package com.brabetra.moeslimapps;

import static com.brabetra.moeslimapps.Audio625891_PlaylistManager.*;
import static com.brabetra.moeslimapps.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.brabetra.moeslimapps.Playlist.PlaylistStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager's intents, its store and expander, and the activity's managed list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio625891_playlist.json";
    /**
     * One day in ms; a list saved half a day ago is shown, while one saved two days ago is stale.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Captured once per test so every saved timestamp is measured against the same reference.
     */
    private final long now = System.currentTimeMillis();
    private ActivityController<Audio625891> controller;

    @Before
    public void setUp() {
        Host.run(); // Host gives this test's app its own LocalBroadcastManager
        // Clears the manager's static current playlist so a list set by an earlier test does not
        // carry over.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter(BROADCAST_ERROR);
        for (String action : new String[]{BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED})
            filter.addAction(action);
        // Every category of an intent must appear in the filter to match, so this keeps manager
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // controller is null when nothing was launched or when a test has already stopped it and
        // handed it off.
        if (controller != null)
            controller.pause().stop();
    }

    @Test
    public void firstStartExpandsShowsAndSaves() throws Exception {
        Audio625891 activity = launch();
        // No file yet: the first launch reports NOT_FOUND, shows three expanded tracks with the
        // refresh action view collapsed, and saves them so the file loads back with 3 items.
        assertEquals(NOT_FOUND.name(), broadcasts.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(3, adapter(activity).getItemCount());
        assertFalse(refreshItem(activity).isActionViewExpanded());
        assertEquals(SAVED, readStatus(app));
        assertEquals(3, load().size());
    }

    @Test
    public void nextStartShowsTheSavedListUnlessStale() throws Exception {
        // Half a day old: the saved one-item list is shown as it is.
        save(now - DAY / 2, "saved.mp3");
        assertEquals("saved.mp3", adapter(launch()).getItem(0).uri);
        controller.pause().stop();
        Host.run();
        // Two days old: the launch discards it as STALE and expands the three tracks again.
        save(now - 2 * DAY, "saved.mp3");
        broadcasts.clear();
        assertEquals(3, adapter(launch()).getItemCount());
        assertEquals(STALE.name(), broadcasts.get(0).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void refreshExpandsStopSavesRestartReloadsOrExpands() throws Exception {
        save(now, "saved.mp3");
        Audio625891 activity = launch();
        // Refresh expands the action view while the expansion runs, then replaces the single saved
        // item with three.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem(activity).isActionViewExpanded());
        Host.run();
        assertEquals(3, adapter(activity).getItemCount());
        // Deleting the file before stopping shows that stopping writes the list back.
        app.deleteFile(FILE);
        controller.pause().stop();
        Host.run();
        assertEquals(3, load().size());
        // A newer two-item file on disk is loaded on restart.
        save(now, "a.mp3", "b.mp3");
        controller.restart().resume();
        Host.run();
        assertEquals(2, adapter(activity).getItemCount());
        controller.pause().stop();
        Host.run();
        // With the stored status forced to EXPANDED, the restart expands again instead of loading
        // the two-item file.
        app.getSharedPreferences(PREFS_NAME, 0).edit().putString("STATUS", "EXPANDED").commit();
        controller.restart().resume();
        Host.run();
        assertEquals(3, adapter(activity).getItemCount());
    }

    @Test
    public void refreshThatEndsAfterTheScreenStopsHandsTheNewListToThePlayer() {
        // The refresh finishes only after the screen stops, so the expanded list becomes
        // AudioService's playlist, the same object the manager holds.
        shadowOf(launch()).clickMenuItem(R.id.refresh);
        controller.pause().stop();
        Host.run();
        assertSame(getCurrentPlaylist(), Host.service(AudioService.class).getPlaylist());
        // Already stopped; nulling it keeps tearDown from stopping it a second time.
        controller = null;
    }

    @Test
    public void managerIntentsReportErrorsAndPersistStatus() {
        // Each failure broadcasts BROADCAST_ERROR and stores its own status: an empty filename for
        // load, then save, then expand.
        start(ACTION_LOAD, "");
        assertLast(BROADCAST_ERROR, ERROR_LOADING);
        start(ACTION_SAVE, FILE);
        assertLast(BROADCAST_ERROR, ERROR_SAVING);
        start(ACTION_EXPAND, FILE);
        assertLast(BROADCAST_ERROR, ERROR_EXPANDING);
    }

    @Test
    public void cancelStopsLoadsAndExpansions() throws Exception {
        save(now, "a.mp3");
        Host.service(Audio625891_PlaylistManager.class);
        // Pausing the looper of the manager's worker thread holds the queued load back, so the
        // cancel arrives while the load is still pending.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().getName().contains("PlaylistManager") && looper.getThread().isAlive())
                shadowOf(looper).pause();
        app.startService(createLoadIntent(app, FILE));
        start(ACTION_CANCEL, null);
        assertLast(BROADCAST_ERROR, CANCELLED_LOADING);
        // A store already marked CANCELLED keeps that state through load rather than reaching
        // FINISHED.
        PlaylistStore store = new PlaylistStore();
        store.state = PlaylistStore.StoreState.CANCELLED;
        store.load(app, FILE);
        assertEquals(PlaylistStore.StoreState.CANCELLED, store.state);
        // A cancelled expander returns no playlist and stays CANCELLED even for a one-item input.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.cancel();
        String[] one = {"ASSET"};
        assertNull(expander.expand(one, one, one, one).toPlaylist());
        assertEquals(Playlist.PlaylistExpander.ExpanderState.CANCELLED, expander.state);
    }

    @Test
    public void storeRoundTripKeepsEveryField() throws Exception {
        // Every field gets a value and the current index is non-zero, so a save and reload that
        // drops any one of them shows up in the field-by-field comparison.
        Playlist.Builder b = new Playlist.Builder(app);
        b.id = "id"; b.title = "title"; b.description = "description"; b.artworkUri = "artwork";
        b.author = "author"; b.category = "category"; b.folder = "folder"; b.path = "path";
        b.type = Playlist.Type.MANUAL;
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        b.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        b.timestamp = 1234;
        b.items = Arrays.asList(item("a.mp3", AudioItem.Type.ASSET), item("http://h/b", AudioItem.Type.WEB));
        Playlist saved = b.build();
        saved.setCurrentIndex(1);
        new PlaylistStore(saved).save(app, FILE);
        PlaylistStore store = new PlaylistStore();
        store.load(app, FILE);
        assertEquals(PlaylistStore.StoreState.FINISHED, store.state);
        assertEquals(1234, store.timestampMillis);
        assertEquals(fields(saved), fields(new Playlist(store, app)));
    }

    @Test
    public void missingOrCorruptFileFailsLoading() throws Exception {
        PlaylistStore store = new PlaylistStore();
        // No file yet: load throws FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> store.load(app, FILE));
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            // A truncated JSON array makes load throw IOException and leave the store FAILED; the
            // manager then reports NOT_LOADED with ERROR_LOADING.
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        assertThrows(IOException.class, () -> store.load(app, FILE));
        assertEquals(PlaylistStore.StoreState.FAILED, store.state);
        start(ACTION_LOAD, FILE);
        assertLast(BROADCAST_PLAYLIST_NOT_LOADED, ERROR_LOADING);
    }

    @Test
    public void staleWhenPastMaxAgeOrInTheFutureUnlessMaxAgeIsZero() throws Exception {
        // Two days old is past the age limit of a plain load intent: STALE.
        save(now - 2 * DAY, "a.mp3");
        start(ACTION_LOAD, FILE);
        assertLast(BROADCAST_PLAYLIST_NOT_LOADED, STALE);
        // The same two-day-old file loads FRESH through createLoadIntent.
        start(createLoadIntent(app, FILE));
        assertLast(BROADCAST_PLAYLIST_LOADED, FRESH);
        // A timestamp an hour in the future also counts as STALE.
        save(now + 3600000, "a.mp3");
        start(ACTION_LOAD, FILE);
        assertLast(BROADCAST_PLAYLIST_NOT_LOADED, STALE);
    }

    private Audio625891 launch() {
        controller = Host.launch();
        return controller.get();
    }

    private void start(String action, String filename) {
        start(new Intent(action, null, app, Audio625891_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename));
    }

    private void start(Intent intent) {
        app.startService(intent);
        Host.run();
    }

    /**
     * Checks the newest broadcast's action and, when it carries EXTRA_STATUS, its status name; the
     * status the manager persisted must match either way.
     */
    private void assertLast(String action, PlaylistStatus status) {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(action, last.getAction());
        if (last.hasExtra(EXTRA_STATUS))
            assertEquals(status.name(), last.getStringExtra(EXTRA_STATUS));
        assertEquals(status, readStatus(app));
    }

    private static TrackAdapter adapter(Audio625891 activity) {
        return (TrackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private static MenuItem refreshItem(Audio625891 activity) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
    }

    /**
     * Reads FILE straight into a Playlist and returns its items.
     */
    private List<AudioItem> load() throws IOException {
        PlaylistStore store = new PlaylistStore();
        store.load(app, FILE);
        return new Playlist(store, app).items;
    }

    /**
     * Writes a playlist with the screen's id, the given timestamp and one ASSET item per uri to
     * FILE.
     */
    private void save(long timestamp, String... uris) throws IOException {
        Playlist.Builder b = new Playlist.Builder(app);
        b.id = Audio625891.class.getName();
        b.timestamp = timestamp;
        b.items = new ArrayList<>();
        for (String uri : uris)
            b.items.add(item(uri, AudioItem.Type.ASSET));
        new PlaylistStore(b.build()).save(app, FILE);
    }

    /**
     * Fills every AudioItem field from the uri, so a round trip that drops or swaps one shows up
     * in the comparison.
     */
    private static AudioItem item(String uri, AudioItem.Type type) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = uri;
        b.title = uri + " title";
        b.description = uri + " description";
        b.album = uri + " album";
        b.artist = uri + " artist";
        b.year = "1999";
        b.type = type;
        return b.build();
    }

    /**
     * Fixed field order, so assertEquals on two lists reports any differing field.
     */
    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.id, p.title, p.description, p.artworkUri, p.author, p.category, p.folder,
                p.path, p.type, p.shuffleMode, p.repeatMode, p.timestamp, p.items, p.shuffleOrder,
                p.getCurrentIndex());
    }
}
