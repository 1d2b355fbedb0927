/*
 * Tests the "Track info" context action of `Audio625891` by choosing it on the first row and
 * reading the sections of the newest dialog. Local tracks get their tags from the shadow metadata
 * retriever. Live streams get theirs from a local `HttpServer` on a free port, which serves the
 * per-test `page` at `/7.html` and counts hits. This lets tests assert how often the status page
 * was fetched, including across activity recreation and cancellation. The last test calls
 * `MetadataLoader.parse` directly on raw page text.
 */
package com.brabetra.moeslimapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/** Context menu "Track info": the getting-info dialog, then the track info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected multi-line section texts are joined with the platform separator, so they match what
     * the dialog shows here.
     */
    private static final String NL = System.getProperty("line.separator");
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a fresh instance per test, so each test starts counting hits on `/7.html` from
     * zero.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    /**
     * Set by each live-stream test before launching; the handler calls `getBytes` on it, so a
     * request made while it is null fails inside the handler.
     */
    private String page;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            // The length header uses the UTF-8 byte count, not the character count, so non-ASCII
            // pages are sent whole.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
    }

    /** Saves a one-track playlist, which the started activity loads. */
    private ActivityController<Audio625891> launch(String uri, AudioItem.Type type) throws IOException {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = uri;
        item.title = "Radio";
        item.description = "About it";
        item.type = type;
        Playlist.Builder b = new Playlist.Builder(app);
        b.timestamp = System.currentTimeMillis();
        b.items = Collections.singletonList(item.build());
        new Playlist.PlaylistStore(b.build()).save(app, "Audio625891_playlist.json");
        return Host.launch();
    }

    /** Picks "Track info" (group 6) of the first row. */
    private static void pickTrackInfo(Audio625891 activity) {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** Runs the lookup and returns the shown text of a section of the track info dialog, null when hidden. */
    private static String[] shown(int... ids) {
        Host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TextView view = dialog.findViewById(ids[i]);
            // Hidden sections become null, so `Arrays.toString` prints them as "null", e.g.
            // "[Song, Bo, null, null, null, null]".
            texts[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
        }
        return texts;
    }

    /**
     * Order matches the expected strings: title, artist, album, year, shoutcast, description.
     */
    private static final int[] SECTIONS = {R.id.title_text, R.id.artist_text, R.id.album_text,
            R.id.year_text, R.id.shoutcast_text, R.id.description_text};

    @Test
    public void assetTrackShowsItsTagsAlsoWhenRecreatedWhileTheListLoads() throws IOException {
        // Maps a file descriptor and its offset to "asset@" plus the offset, so metadata
        // registered below under that same key is found when the app opens the asset through its
        // descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = app.getAssets().openFd("Audio625891/playlist_1073285_804629_625891/track1.wav");
        DataSource source = DataSource.toDataSource("asset@" + file.getStartOffset());
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // The writer tag ends up in the description section, the last slot of the expected array.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_WRITER, "Calm");
        ActivityController<Audio625891> controller = Host.launch();
        pickTrackInfo(controller.get());
        // Shoutcast is null because this track is not a live stream and gets no status page.
        assertEquals("[Dawn, Ann, Days, 2020, null, Calm]", Arrays.toString(shown(SECTIONS)));
        // Picked a second time and recreated before reading, so the result must come through
        // recreation too.
        pickTrackInfo(controller.get());
        controller.recreate();
        controller.get().showDialog(3);
        assertEquals("[Dawn, Ann, Days, 2020, null, Calm]", Arrays.toString(shown(SECTIONS)));
    }

    @Test
    public void webTrackShowsItsTagsAndHidesEmptyOnes() throws IOException {
        String uri = "http://127.0.0.1:9/song.mp3";
        // Shadow metadata is keyed by the exact URI string the item carries.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bo");
        pickTrackInfo(launch(uri, AudioItem.Type.WEB).get());
        // No album, year, writer or status page is supplied, so those sections stay hidden.
        assertEquals("[Song, Bo, null, null, null, null]", Arrays.toString(shown(SECTIONS)));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws IOException {
        // Fields in the order `statusPageParsing` checks: current 12, status 1, peak 30, max 100,
        // unique 9, bitrate 128, then the song title "Blue Sky".
        page = "12,1,30,100,9,128,Blue Sky";
        pickTrackInfo(launch(stream(), AudioItem.Type.LIVE_STREAM).get());
        String[] texts = shown(R.id.title_text, R.id.shoutcast_text, R.id.description_text);
        // The title section puts the item title, a blank line, then the stream's song.
        assertEquals("Radio" + NL + NL + "Blue Sky", texts[0]);
        // Current listeners are formatted with 12 (current) and 9 (unique).
        assertEquals(app.getString(R.string.metadata_status_online) + NL
                + app.getString(R.string.metadata_current_listeners, 12, 9) + NL
                + app.getString(R.string.metadata_peak_listeners, 30) + NL
                + app.getString(R.string.metadata_max_listeners, 100) + NL
                + app.getString(R.string.metadata_bitrate, 128), texts[1]);
        assertEquals("About it", texts[2]);
    }

    @Test
    public void badStatusPageIsNotAskedAgainAfterRecreation() throws IOException {
        // Has no comma-separated status list, so parsing fails and the shoutcast section stays
        // hidden.
        page = "<html><body><h1>It works!</h1></body></html>";
        ActivityController<Audio625891> controller = launch(stream(), AudioItem.Type.LIVE_STREAM);
        pickTrackInfo(controller.get());
        assertEquals("[Radio, null]", Arrays.toString(shown(R.id.title_text, R.id.shoutcast_text)));
        controller.recreate();
        Host.run();
        pickTrackInfo(controller.get());
        assertEquals("[Radio, null]", Arrays.toString(shown(R.id.title_text, R.id.shoutcast_text)));
        // A single request shows the failed result was kept across recreation, not fetched again.
        assertEquals(1, requests.get());
    }

    @Test
    public void cancellingGettingInfoStopsTheLookup() throws IOException {
        page = "1,1,1,1,1,1,Song";
        Audio625891 activity = launch(stream(), AudioItem.Type.LIVE_STREAM).get();
        pickTrackInfo(activity);
        // Cancelled before `Host.run()`, so the lookup is dropped before it sends any request.
        ShadowDialog.getLatestDialog().cancel();
        Host.run();
        assertEquals(0, requests.get());
        assertFalse(activity.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gettingInfoSurvivesRecreation() throws IOException {
        page = "1,1,1,1,1,1,Song";
        ActivityController<Audio625891> controller = launch(stream(), AudioItem.Type.LIVE_STREAM);
        pickTrackInfo(controller.get());
        controller.recreate();
        // Robolectric's activity keeps managed dialogs itself and restores none; the system shows
        // the saved one again through onCreateDialog and onPrepareDialog, as showDialog does.
        controller.get().showDialog(3);
        assertEquals("Radio" + NL + NL + "Song", shown(R.id.title_text)[0]);
        // Still one request: the lookup started before recreation delivers its result to the new
        // activity.
        assertEquals(1, requests.get());
    }

    @Test
    public void statusPageParsing() {
        // Text is taken from the body; everything after the sixth comma is the title, so "A, B"
        // keeps its comma.
        TrackMetadata metadata = MetadataLoader.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                + "</head><body>3,1,7,50,2,64,A, B</body></html>");
        assertEquals("A, B", metadata.getTitle());
        assertEquals("3 1 7 50 2 64", metadata.currentListeners + " " + metadata.status + " " + metadata.peakListeners
                + " " + metadata.maxListeners + " " + metadata.uniqueListeners + " " + metadata.bitrate);
        // Without a body the numbers alone are not parsed and null is returned.
        assertNull(MetadataLoader.parse("3,1,7,50,2,64"));
        // A body that is not the numeric status list also gives null, even with seven
        // comma-separated parts.
        assertNull(MetadataLoader.parse("<html><body><p>No status, here, at, all, today, sorry, bye</p></body></html>"));
    }
}
