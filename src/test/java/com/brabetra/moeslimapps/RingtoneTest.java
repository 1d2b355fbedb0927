/*
 * Tests setting a track as ringtone, notification sound or alarm from a row's context menu, with
 * Robolectric shadows controlling external storage, the write-settings app op and the phone type.
 * setUp grants the storage permission, mounts storage, creates SetRingtoneService and records each
 * result broadcast's action. Actions are chosen either from the menu the first row really builds
 * (entry, set) or from a synthetic item (select), so tests can also pick entries the menu does not
 * offer. assertDefault then follows the chosen default to its media row.
 */
package com.brabetra.moeslimapps;

import static android.app.AppOpsManager.*;
import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.Media.*;
import static com.brabetra.moeslimapps.SetRingtoneService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

/** Setting a track as ringtone, notification sound or alarm from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Asset folder of the screen's tracks; assertDefault compares the copy's size with track1.wav
     * from it.
     */
    private static final String FOLDER = "Audio625891/playlist_1073285_804629_625891";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio625891 activity;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        // Creates SetRingtoneService before any test sends it work.
        Host.service(SetRingtoneService.class);
        IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
        filter.addAction(BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Sets the write-settings app op for this app's uid: MODE_ERRORED makes the screen ask first,
     * MODE_ALLOWED lets it go ahead.
     */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** That group's entry in the first row's context menu, as a long press fills it. */
    private MenuItem entry(int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        // Returns null when the row's menu has no item in that group, as for the ringtone entry
        // without a phone.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    /** Selects a context item of that group and row, offered or not. */
    private void select(int group, int index) {
        // The item id is the row index, so an index past the list reaches the screen unchecked.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Picks the first row's real menu entry, then lets the service copy and register the file.
     */
    private void set(int group) {
        activity.onContextItemSelected(entry(group));
        Host.run();
    }

    private static void click(int button) {
        // Presses a button on the newest dialog after checking that it is showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        Host.run();
    }

    private void toast(int id, Object... args) {
        assertEquals(app.getString(id, args), getTextOfLatestToast());
    }

    /** The default of that type is the media entry of a copy of the first track. */
    private void assertDefault(int type, String directory, String flag) throws Exception {
        // Queries the media row behind the current default of that type: column 0 is the copy's
        // path, the type flag must be 1 and IS_PENDING 0.
        try (Cursor c = app.getContentResolver().query(getActualDefaultRingtoneUri(app, type),
                new String[]{DATA, flag, IS_PENDING}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File copy = new File(c.getString(0));
            assertEquals(new File(getExternalStorageDirectory(), directory), copy.getParentFile());
            // The copy must hold as many bytes as the asset reports available.
            assertEquals(app.getAssets().open(FOLDER + "/track1.wav").available(), copy.length());
            assertEquals(1, c.getInt(1));
            assertEquals(0, c.getInt(2));
        }
    }

    @Test
    public void notificationAndAlarmBecomeDefaults() throws Exception {
        activity = Host.launch().get();
        set(2);
        assertDefault(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION);
        set(3);
        assertDefault(TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM);
        assertEquals(Collections.nCopies(2, BROADCAST_RINGTONE_SET), broadcasts);
    }

    @Test
    public void ringtoneOnlyOnPhones() throws Exception {
        activity = Host.launch().get();
        set(1);
        assertDefault(TYPE_RINGTONE, DIRECTORY_RINGTONES, IS_RINGTONE);

        // With PHONE_TYPE_NONE the ringtone entry is gone, and a forced select only shows a toast
        // without starting any service.
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(1));
        select(1, 0);
        toast(R.string.unable_to_set_ringtone_on_wifi);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void askWriteSettingsFirstAlsoAcrossRecreation() throws Exception {
        // With the app op errored, choosing an action shows a dialog, and its positive button asks
        // for the system write-settings screen with a result.
        writeSettings(MODE_ERRORED);
        ActivityController<Audio625891> controller = Host.launch();
        activity = controller.get();
        set(2);
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The activity is recreated before the result arrives; the pending notification action
        // must survive so the OK result still sets it.
        activity = controller.recreate().get();
        Host.run();
        writeSettings(MODE_ALLOWED);
        activity.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        Host.run();
        assertDefault(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION);

        // Declining the dialog drops the pending alarm, so a later OK result leaves the alarm
        // default unset.
        writeSettings(MODE_ERRORED);
        set(3);
        click(AlertDialog.BUTTON_NEGATIVE);
        writeSettings(MODE_ALLOWED);
        activity.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        Host.run();
        assertNull(getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }

    @Test
    public void refusesWithToasts() throws Exception {
        // A one-item live-stream list saved with a current timestamp is what the screen shows on
        // launch.
        AudioItem.Builder stream = new AudioItem.Builder();
        stream.uri = "http://127.0.0.1/live";
        stream.type = AudioItem.Type.LIVE_STREAM;
        Playlist.Builder list = new Playlist.Builder(app);
        list.items = Arrays.asList(stream.build());
        list.timestamp = System.currentTimeMillis();
        new Playlist.PlaylistStore(list.build()).save(app, "Audio625891_playlist.json");
        activity = Host.launch().get();
        // A live stream is refused with a toast naming the sound type.
        activity.onContextItemSelected(entry(2));
        toast(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound));
        // Row 7 does not exist in a one-item list, so the selection fails with its own toast.
        select(2, 7);
        toast(R.string.error_could_not_get_selected_item);
        // Unmounted storage refuses the alarm as well, and none of the refusals starts the
        // service.
        ShadowEnvironment.setExternalStorageState(MEDIA_UNMOUNTED);
        activity.onContextItemSelected(entry(3));
        toast(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceErrorWithoutTrack() {
        // Sent straight to the service: a missing asset and a web uri on localhost each end in
        // BROADCAST_ERROR and leave the alarm default unset.
        for (String uri : new String[]{"missing.wav", "http://127.0.0.1/a.wav"}) {
            AudioItem.Builder track = new AudioItem.Builder();
            track.uri = uri;
            track.type = uri.startsWith("http") ? AudioItem.Type.WEB : AudioItem.Type.ASSET;
            app.startService(new Intent(app, SetRingtoneService.class)
                    .putExtra(AUDIO_ITEM, track.build())
                    .putExtra(AUDIO_FOLDER, FOLDER)
                    .putExtra(RINGTONE_TYPE, TYPE_ALARM));
            Host.run();
        }
        assertEquals(Collections.nCopies(2, BROADCAST_ERROR), broadcasts);
        assertNull(getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }
}
