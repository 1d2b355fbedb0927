/*
 * Reads the playlist screen's state straight from its views: `text` pulls a `TextView`'s string by
 * id, and `controls` builds one summary line from the track title, both times, which of pause or
 * play shows and whether the seek bar is enabled. The test prints that summary before and after
 * the tap, then renders the window's views into a PNG.
 */
package com.brabetra.moeslimapps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

/**
 * The start: launches the playlist screen under Robolectric as the launcher does, prints what it
 * shows, taps the first row and saves a screenshot to target/screenshot.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Every data source is given 3000 ms of duration and no preparation delay, so any track
        // the player opens has media info in the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Audio625891 activity = Host.launch().get();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only rows currently laid out as children are printed, not every adapter item.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.track_row_title)
                    + " - " + text(row, R.id.track_row_description));
        }
        System.out.println("Controls: " + controls(activity));
        // Throws a `NullPointerException` if the playlist is empty, since there is then no holder
        // for position 0.
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The second controls line is read only after `Host.run()`, not straight after the click.
        Host.run();
        System.out.println("Tapped row 1. Controls: " + controls(activity));
        View root = activity.getWindow().getDecorView().getRootView();
        // Sized from the laid-out root; a zero width or height would make `createBitmap` throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The `target` directory must already exist, or opening the stream throws; PNG is
        // lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /**
     * Format is "title current / total, pause|play button, seek bar enabled|disabled"; a visible
     * pause button is reported as "pause".
     */
    private static String controls(Audio625891 activity) {
        View root = activity.getWindow().getDecorView();
        return text(root, R.id.track_title) + " " + text(root, R.id.time_current) + " / " + text(root, R.id.time_total)
                + ", " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play")
                + " button, seek bar " + (activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled");
    }

    /**
     * Throws if the id is absent (null view) or names a view that is not a `TextView`.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
