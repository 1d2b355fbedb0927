/*
 * Checks the playlist screen Audio625891 as it first opens offline, its context and options menus,
 * how AspectRatioImageView measures itself, and Playlist's index, advance, shuffle and identity
 * rules. Screen tests launch through openOffline, which clears the active network first. The view
 * tests build an AspectRatioImageView from a synthetic attribute set and measure it under given
 * specs. The playlist tests build lists of ASSET tracks through the playlist helper and call
 * Playlist directly, with no service involved.
 */
package com.brabetra.moeslimapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The playlist screen as it opens, its menus, AspectRatioImageView and the playlist's rules. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private static Audio625891 openOffline() {
        Context app = RuntimeEnvironment.getApplication();
        // The network is cleared before launch so the screen opens as it does without a
        // connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        return Host.launch().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void opensTheDirectListWithIdleControls() {
        Audio625891 activity = openOffline();
        // Nothing has run the manager yet, so no status is stored: UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio625891_PlaylistManager.readStatus(activity));
        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        View root = activity.getWindow().getDecorView();
        assertEquals("0:00", text(root, R.id.time_current));
        assertEquals("0:00", text(root, R.id.time_total));
        assertEquals(activity.getString(R.string.no_track), text(root, R.id.track_title));
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio625891_track_titles);
        // One row per title from the resource array, in order; counting child views needs all rows
        // laid out at once.
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(recycler.getChildAt(i), R.id.track_row_title));
    }

    @Test
    public void longPressOffersTheTrackActionsAndSharesTheItem() {
        Audio625891 activity = openOffline();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Row 1 is Evening Tone, which the share text must name.
        recycler.getChildAt(1).createContextMenu(menu);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            entries.add(menu.getItem(i).getTitle().toString());
        List<String> expected = new ArrayList<>();
        for (int id : new int[]{R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
                R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
                R.string.audio_context_menu_share})
            expected.add(activity.getString(id));
        assertEquals(expected, entries);

        // Item 4 is share; it starts an ACTION_SEND intent whose text is listening_to filled with
        // the row's title.
        assertTrue(activity.onContextItemSelected(menu.getItem(4)));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Evening Tone"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuShowsStoredModesAndCurrentTrackToast() {
        // Stored PLAYLIST_MODE and REPEAT_MODE values, by enum name, decide which menu items
        // onPrepareOptionsMenu checks.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.brabetra.moeslimapps.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio625891 activity = openOffline();
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());

        // With no track current, go-to-current-track only shows the no_current_track toast.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * adjust picks which side follows the drawable's shape; widthRatio and heightRatio set the cap
     * as a fraction of the ancestor named by layoutParentId.
     */
    private static AspectRatioImageView imageView(String adjust, String ratio, Drawable drawable) {
        Audio625891 activity = Robolectric.buildActivity(Audio625891.class).get();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust).addAttribute(R.attr.widthRatio, ratio)
                .addAttribute(R.attr.heightRatio, ratio).addAttribute(R.attr.layoutParentId, "@id/recycler").build());
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * A drawable with a fixed intrinsic size; the tests use 100x50, a 2:1 shape.
     */
    private static ShapeDrawable sized(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    private static void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawable() {
        // both with a 300x300 spec keeps width 300 and sets height 300*50/100 = 150; with only the
        // height fixed at 100, the width becomes 100*100/50 = 200.
        AspectRatioImageView both = imageView("both", "1", sized(100, 50));
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        both.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        // width: the height follows the given width, 200 gives 100, ignoring the 300 height spec.
        AspectRatioImageView width = imageView("width", "1", sized(100, 50));
        measure(width, 200, 300);
        assertEquals(200, width.getMeasuredWidth());
        assertEquals(100, width.getMeasuredHeight());

        // height: the width follows the given height, 100 gives 200, ignoring the 300 width spec.
        AspectRatioImageView height = imageView("height", "1", sized(100, 50));
        measure(height, 300, 100);
        assertEquals(200, height.getMeasuredWidth());
        assertEquals(100, height.getMeasuredHeight());

        // A ColorDrawable has no intrinsic size, so the view keeps the exact 120x80 spec.
        AspectRatioImageView noSize = imageView("both", "1", new ColorDrawable(0xff000000));
        measure(noSize, 120, 80);
        assertEquals(120, noSize.getMeasuredWidth());
        assertEquals(80, noSize.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByTheChosenAncestor() {
        // Inside a 400x400 ancestor with id recycler, ratio 0.5 caps each side at 200: the 300x150
        // fit shrinks to 200x100.
        AspectRatioImageView view = imageView("both", "0.5", sized(100, 50));
        FrameLayout ancestor = new FrameLayout(view.getContext());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        ancestor.addView(view);
        measure(view, 300, 300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
        // Moved under the screen's content view, the view has no ancestor with that id, so no cap
        // applies and it measures 300x150.
        ancestor.removeView(view);
        ((ViewGroup) openOffline().findViewById(android.R.id.content)).addView(view);
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    private static Playlist playlist(int count, Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "list";
        builder.path = "folder";
        builder.repeatMode = repeatMode;
        builder.items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "track" + i + ".wav";
            item.type = AudioItem.Type.ASSET;
            builder.items.add(item.build());
        }
        return builder.build();
    }

    @Test
    public void playlistKeepsIndicesInBounds() {
        Playlist list = playlist(3, Playlist.RepeatMode.OFF);
        // A new list starts at 0, out-of-range getItem returns null, setCurrentIndex(5) on three
        // tracks is ignored, and an empty list reports -1.
        assertEquals(0, list.getCurrentIndex());
        assertNull(list.getItem(-1));
        assertNull(list.getItem(3));
        assertFalse(list.isValidIndex(3));
        list.setCurrentIndex(5);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(-1, playlist(0, Playlist.RepeatMode.OFF).getCurrentIndex());
    }

    @Test
    public void playlistAdvancesByRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        // Repeat off: previous from 0 and automatic next from the last track both return -1 and
        // leave the index where it was.
        assertEquals(-1, off.previous());
        off.setCurrentIndex(2);
        assertEquals(-1, off.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());

        // ONE_TRACK repeats only on automatic advance; a manual next still moves from 1 to 2.
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertEquals(1, one.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, one.next(Playlist.AdvanceType.MANUAL));

        // ALL_TRACKS wraps both ways: previous from 0 moves to 2, and the next automatic advance
        // goes back to 0.
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(2, all.previous());
        assertEquals(0, all.next(Playlist.AdvanceType.AUTOMATIC));
    }

    @Test
    public void shuffledPlaylistPlaysEachTrackOnce() {
        Playlist list = playlist(6, Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        // Sorted, the shuffle order is exactly 0 to 5, so it is a permutation with each track
        // once.
        List<Integer> sorted = new ArrayList<>(list.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);
        // Starting from the first shuffled track, automatic next follows shuffleOrder and returns
        // -1 after the sixth with repeat off.
        list.setCurrentIndex(list.shuffleOrder.get(0));
        for (int i = 1; i < 6; i++)
            assertEquals((int) list.shuffleOrder.get(i), list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(-1, list.next(Playlist.AdvanceType.AUTOMATIC));
    }

    @Test
    public void playlistsAreTheSameListByIdPathAndTracks() {
        // Different repeat mode and current index still count as the same list; a different track
        // count, a different id or null do not.
        Playlist list = playlist(3, Playlist.RepeatMode.OFF);
        Playlist copy = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        copy.setCurrentIndex(2);
        assertTrue(list.isSameAs(copy));
        assertFalse(list.isSameAs(playlist(2, Playlist.RepeatMode.OFF)));
        copy.id = "other";
        assertFalse(list.isSameAs(copy));
        assertFalse(list.isSameAs(null));
    }
}
