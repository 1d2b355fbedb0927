/*
 * Drives the playlist screen Audio625891 against the running AudioService under Robolectric, with
 * the network off and, by default, every MediaPlayer source reporting a 3000 ms track, then checks
 * both the service's state and the views it updates. Tests act through small helpers that click a
 * view, pick a context or options menu item, or advance the main looper clock. Each helper ends
 * with Host.run(), so the resulting service work and broadcasts settle before assertions read
 * state. setUp fixes the fields a and s shared by every test, and tearDown takes the activity
 * fully down after each one.
 */
package com.brabetra.moeslimapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playback from the playlist screen through the real AudioService (3 s tracks). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Context-menu group ids; menu() sends one of them with the row position as the item id, so
     * menu(PLAY, 2) plays the third row.
     */
    private static final int PLAY = 14, PAUSE = 16, STOP = 17, RESET = 18;
    /**
     * File the playlist manager saves to and loads from in the reload tests below.
     */
    private static final String FILE = "Audio625891_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio625891> controller;
    private Audio625891 a;
    private AudioService s;

    @Before
    public void setUp() {
        // Clearing the active network makes every test start with no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Each source prepares as a 3000 ms track with a 0 ms preparation delay; the timing tests
        // idle 1000 or 3000 ms against this length, and the error test swaps in a -1 delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        controller = Host.launch();
        a = controller.get();
        // Fetched after launch so assertions read the same AudioService instance the screen
        // drives.
        s = Host.service(AudioService.class);
    }

    /** The support LocalBroadcastManager outlives the test's app: an activity left started would get later tests' broadcasts. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Running Host after the click lets the service handle the command and deliver its broadcasts
     * before the caller asserts.
     */
    private void click(int id) {
        a.findViewById(id).performClick();
        Host.run();
    }

    /**
     * The RoboMenuItem's id carries the row position and its group id picks the action, so one
     * helper covers every row action.
     */
    private void menu(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        Host.run();
    }

    private void option(int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        Host.run();
    }

    /**
     * Moves the main looper clock forward, which fires timed updates such as seek bar ticks and
     * the paused-time blink, then settles the service.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.run();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Requires the row to be laid out; findViewHolderForAdapterPosition returns null otherwise,
     * and this then throws.
     */
    private View row(int position) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads the text extra of the next activity the screen started, which is the share intent;
     * each call consumes one started intent.
     */
    private String shared() {
        return shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.brabetra.moeslimapps.broadcast.STATE_CHANGED");
        filter.addAction("com.brabetra.moeslimapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.brabetra.moeslimapps.broadcast.TRACK_CHANGED");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // substring(35) drops the shared "com.brabetra.moeslimapps.broadcast." prefix,
                // leaving entries such as "STATE_CHANGED Playing".
                seen.add(intent.getAction().substring(35) + " " + intent.getStringExtra("com.brabetra.moeslimapps.extra.STATE"));
            }
        }, filter);
        row(1).performClick();
        Host.run();
        // The order is part of the contract: Preparing, then the now-playing text and track
        // change, then Playing; only the state broadcasts carry the STATE extra, so the other two
        // show null.
        assertEquals("[STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED null, TRACK_CHANGED null, STATE_CHANGED Playing]", seen.toString());
        assertEquals("Evening Tone", text(R.id.track_title));
        // The 3000 ms duration formatted as m:ss reads 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertTrue(a.findViewById(R.id.seekbar).isEnabled());
        // One second of looper time moves the seek bar (in ms) to about 1000 and the label to
        // 0:01; dividing by 1000 tolerates sub-second drift.
        idle(1000);
        assertEquals(1, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress() / 1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playPauseAndStopFromButtonsAndMenus() {
        menu(PLAY, 0);
        idle(1000);
        click(R.id.pause);
        assertTrue(s.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // While paused the current-time label blinks: invisible after 500 ms, visible again after
        // another 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(s.isPlaying());
        // Resuming keeps the position reached before the pause, about one second in.
        assertEquals(1, s.getPosition() / 1000);
        menu(PAUSE, 0);
        assertTrue(s.isPaused());
        // RESET returns the position to 0, and STOP then leaves the service stopped.
        menu(RESET, 0);
        assertEquals(0, s.getPosition());
        menu(STOP, 0);
        assertTrue(s.isStopped());
        menu(PLAY, 0);
        // The options-menu stop also resets the shown time to 0:00 and brings the play button
        // back.
        option(R.id.stop);
        assertTrue(s.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNext() {
        // Next while stopped only moves the current index to 1 and highlights that row; playback
        // starts only on the play click.
        click(R.id.next);
        assertTrue(s.isStopped());
        assertEquals(1, s.getPlaylist().getCurrentIndex());
        assertTrue(row(1).isActivated());
        click(R.id.play);
        assertEquals("Evening Tone", s.getNowPlayingText());
        click(R.id.next);
        assertEquals("Night Tone", text(R.id.track_title));
        // Next from the last row with repeat off stops the service instead of wrapping.
        click(R.id.next);
        assertTrue(s.isStopped());
        menu(PLAY, 0);
        idle(1000);
        // Prev one second into the first track restarts that track at 0 rather than leaving it.
        click(R.id.prev);
        assertEquals(0, s.getPosition() / 1000);
        assertEquals("Morning Tone", s.getNowPlayingText());
    }

    @Test
    public void trackEndAdvancesByRepeatAndShuffleModes() {
        // With repeat off, a track ending on the last row stops playback (-1), and one ending on
        // row 0 moves on to row 1.
        assertEquals(-1, endFrom(2));
        assertEquals(1, endFrom(0));
        // The first click sets ONE_TRACK, so row 0 replays; the second sets ALL_TRACKS, so row 2
        // wraps to 0.
        click(R.id.indicator_repeat);
        assertEquals(0, endFrom(0));
        click(R.id.indicator_repeat);
        assertEquals(0, endFrom(2));
        // With shuffle on, the track after shuffleOrder[0] is shuffleOrder[1].
        click(R.id.indicator_shuffle);
        List<Integer> order = s.getPlaylist().shuffleOrder;
        assertEquals((int) order.get(1), endFrom(order.get(0)));
    }

    /**
     * Idling the full 3000 ms lets the track complete so the service applies its advance rule; -1
     * marks a stop.
     */
    private int endFrom(int index) {
        menu(PLAY, index);
        idle(3000);
        return s.isStopped() ? -1 : s.getPlaylist().getCurrentIndex();
    }

    @Test
    public void seekBarSeeksTheService() {
        menu(PLAY, 0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would: the label updates at
        // once, and the service seeks only once Host.run() lets the command through.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        assertEquals("0:02", text(R.id.time_current));
        Host.run();
        assertEquals(2, s.getPosition() / 1000);
        assertEquals(2, bar.getProgress() / 1000);
    }

    @Test
    public void shuffleAndRepeatAreStoredAndApplied() {
        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, and its icon follows the
        // mode.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, s.getRepeatMode());
        // Options-menu choices set the modes directly, without cycling.
        option(R.id.repeat_mode_single);
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.getShuffleMode());
        // The repeat choice is stored under REPEAT_MODE by enum name.
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.brabetra.moeslimapps.AudioActivity", 0).getString("REPEAT_MODE", ""));
    }

    @Test
    public void shareTellsWhatPlays() {
        // With nothing played yet, the share text names the current first track.
        option(R.id.share);
        assertEquals("Listening to Morning Tone", shared());
        menu(PLAY, 2);
        option(R.id.share);
        assertEquals("Listening to Night Tone", shared());
    }

    /** The short screen shows only the first row until the list scrolls. */
    @Test
    @Config(qualifiers = "h240dp")
    public void goToCurrentTrackScrollsToThePlayingRow() {
        // Playing row 2 does not scroll the list by itself; only the option does.
        menu(PLAY, 2);
        assertEquals(0, a.layoutManager.findFirstVisibleItemPosition());
        option(R.id.goto_current_track);
        assertEquals(2, a.layoutManager.findFirstVisibleItemPosition());
        // A current track exists, so no toast is shown.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void reboundActivityTakesTheServiceListAndItsReloadedCopy() {
        menu(PLAY, 0);
        Playlist played = s.getPlaylist();
        // The file is written while row 0 is current, then row 1 is played.
        save(played);
        menu(PLAY, 1);
        controller.pause().stop();
        // Loading that file while the screen is stopped gives the service a new list object, yet
        // the current index stays 1 from the last play, not the 0 current at save time.
        app.startService(Audio625891_PlaylistManager.createLoadIntent(app, FILE));
        Host.run();
        assertNotSame(played, s.getPlaylist());
        assertEquals(1, s.getPlaylist().getCurrentIndex());
        // After restart the screen takes the service's list: row 1 highlighted, its title shown,
        // and the pause button visible because it still plays.
        controller.restart().resume();
        Host.run();
        assertTrue(row(1).isActivated());
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
    }

    /**
     * Sets the manager's current playlist and sends a SAVE intent naming FILE; Host.run() lets the
     * write finish before the caller goes on.
     */
    private void save(Playlist playlist) {
        Audio625891_PlaylistManager.setCurrentPlaylist(playlist);
        app.startService(new Intent("com.brabetra.moeslimapps.Audio625891.PlaylistManager.action.SAVE", null, app, Audio625891_PlaylistManager.class)
                .putExtra("com.brabetra.moeslimapps.PlaylistManager.extra.FILENAME", FILE));
        Host.run();
    }

    @Test
    public void aPlayForAnotherListLoadsThatListFirst() {
        // With the list saved and the service's list cleared, the play command for index 2 must
        // first run the attached load PendingIntent and then play from the loaded list.
        save(s.getPlaylist());
        s.setPlaylist(null);
        Intent load = Audio625891_PlaylistManager.createLoadIntent(app, FILE);
        app.startService(new Intent(s.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.brabetra.moeslimapps.extra.TRACK_INDEX", 2)
                .putExtra("com.brabetra.moeslimapps.extra.PLAYLIST_ID", Audio625891.class.getName())
                .putExtra("com.brabetra.moeslimapps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        Host.run();
        assertTrue(s.isPlaying());
        assertEquals("Night Tone", s.getNowPlayingText());
    }

    @Test
    public void autoPlayTrackPlaysOnceConnected() {
        // The default launch is torn down so a fresh activity starts with the AutoPlayTrack extra;
        // track 2 plays once the screen is running.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio625891.class, new Intent(app, Audio625891.class).putExtra("AutoPlayTrack", 2)).setup();
        a = controller.get();
        Host.run();
        assertTrue(s.isPlaying());
        assertEquals("Night Tone", text(R.id.track_title));
    }

    @Test
    public void aTrackThatFailsToPrepareShowsTheError() {
        // A -1 preparation delay keeps the player from reaching prepared, and the create listener
        // captures the player's shadow so the test can raise an error on it by hand.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, -1));
        final ShadowMediaPlayer[] made = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made[0] = shadow);
        menu(PLAY, 0);
        made[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Host.run();
        assertTrue(s.isStopped());
        // The error stops the service and replaces the title with the failure text naming the
        // track.
        assertEquals("Unable to play Morning Tone", text(R.id.track_title));
    }
}
