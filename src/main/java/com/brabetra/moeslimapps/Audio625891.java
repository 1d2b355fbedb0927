/*
 * Shows a list of audio tracks with a bottom control bar and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads. The playlist is built inline
 * from four string-array resources or comes from the playlist manager service, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist that is pushed to the player. onStart binds
 * both services and registers three local receivers; onStop saves, cancels the cache sync, unbinds
 * and unregisters. Controls act on the service only while isPlayingCurrentPlaylist holds,
 * otherwise on the local list. Context menus offer track info, ringtones behind permission checks,
 * sharing and downloads.
 */
package com.brabetra.moeslimapps;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for every control bar button and as the adapter's track click and
 * context menu listener, so row taps and row menus come back into playTrackAt and
 * onContextItemSelected.
 */
public class Audio625891 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackMenuListener {
    private static boolean defaultEnabled = true;
    private int themeColor;
    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" parent
     * on each call.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the theme has not been resolved yet; onCreate fills it from AppInfo, and the share
     * paths pass it to AppInfo.getAppName for the fallback share text.
     */
    int themeResId = -1;
    private LocalBroadcastManager broadcastManager;
    private TextView titleView;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound turns true only inside onServiceConnected, while bindRequested turns true as
     * soon as bindService is called. onStart binds only when both are false, so a pending bind is
     * never doubled, and onStop unbinds on bindRequested alone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Together with pendingItemIndex this carries one ringtone request through the rationale
     * dialog, the system settings screen and the permission prompt; -1 in either means nothing is
     * pending. Both are saved in onSaveInstanceState so a recreated activity can still finish the
     * request.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Feature switches, all on here: the first three gate both the context menu entries and their
     * handling in onContextItemSelected, shareEnabled gates the share entry, and shareMenuEnabled
     * decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text handed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a title may be overwritten or cleared, and it is saved and restored so the
     * title survives recreation.
     */
    private String statusText;
    /**
     * Phase flag for the blinking time label; each blink tick applies it and then flips it.
     */
    private boolean statusBlinkVisible = false;
    private CacheSyncTask cacheTask;
    /**
     * True when the playlist is loaded, expanded and saved by the playlist manager service instead
     * of being built inline; onRestart reloads and onStop saves only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start once both the playlist and the service are ready; onCreate
     * always clears it, and every path that honours it clears it again after use.
     */
    private boolean autoPlay;
    /**
     * Records that the refresh progress should show while the options menu, and so refreshItem,
     * does not exist yet; onCreateOptionsMenu replays it through showRefreshItem.
     */
    private boolean startProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeTextView;
    private TextView totalTimeTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private MenuItem refreshItem;
    /**
     * Connection for AudioService. On connect it syncs the controls, reconciles the service's
     * playlist with the local one and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through a reference that may yield null, which is
            // why every later step checks audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs first so the seek bar, times, title and buttons reflect the service's state
            // before any playlist is reassigned.
            updateControls();

            // A service paused on this playlist restarts the blinking time label, matching what
            // the Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                // Start the blinker
                startBlink();
            }

            // If we already have a managed playlist, the playlist in AudioService should be the same,
            // otherwise, assign our managed playlist to the player.
            if (playlist != null && audioService != null) {
                // An empty or absent service playlist takes ours with autostart off, so assigning
                // it does not start playback by itself.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);                                 // Assign our playlist to the audioService
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // Compare playlists
                    boolean playlistsAreSame = playlist.isSameAs(audioServicePlaylist);
                    // When both describe the same playlist the activity adopts the service's
                    // instance, so local changes such as the current index are made on the very
                    // object the player uses, and the adapter is switched to it as well.
                    if (playlistsAreSame) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        TrackAdapter trackAdapter = (TrackAdapter) recycler.getAdapter();
                        if (trackAdapter != null)
                            trackAdapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // autoPlayIndex comes from the "AutoPlayTrack" extra in onCreate. It is played
                // once and reset to -1 so a later reconnect does not restart it; autoPlay plays
                // track 0 under the same one-shot rule. Both need a non-null playlist and service.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    playTrackAt(0);
                    autoPlay = false;
                }
            }

            // Refreshed after the service is known because getShuffleMode and getRepeatMode can
            // fall back to the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindRequested stays true on purpose, so onStop still calls unbindService for this
            // connection.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * Connection for AudioCacheService. On connect it makes "audio_cache.dat" the selected cache
     * map, starts a merge of this activity's own cache file into it, then starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Select the shared cache map
            if ("audio_cache.dat".length() > 0) {
                // Three cases: no map loaded selects the shared file with false; a map with no
                // file name selects it with true; a map under another name is registered and saved
                // under that name first, so its entries are not lost when the shared file replaces
                // it.
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.selectCache("audio_cache.dat", true);
                        } else {
                            // Save the current map before switching to the shared one
                            AudioCacheService.registerMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.selectCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.selectCache("audio_cache.dat", false);
                }
            }
            // Merge this activity's own cache file into the shared one
            // The merge runs in AudioCacheLoader with MERGE_AND_DELETE set. It is skipped when
            // isNotFound reports the file missing or when that file is already the one selected.
            if ("Audio625891_cache.dat".length() > 0 && !AudioCacheService.isNotFound(cacheService, "Audio625891_cache.dat")
                    && !"Audio625891_cache.dat".equals(cacheService.currentFilename)) {
                // The merge is delegated to a separate AudioCacheLoader service started from the
                // cache service's context, so this callback does not wait for it.
                Intent loadIntent = new Intent(cacheService, AudioCacheLoader.class);
                loadIntent.putExtra("com.brabetra.moeslimapps.extra.FILENAME", "Audio625891_cache.dat");
                loadIntent.putExtra("com.brabetra.moeslimapps.extra.MERGE_AND_DELETE", true);
                cacheService.startService(loadIntent);
            }
            // A new sync task runs on every connect; it is cancelled and dropped in onStop.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio625891.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheItemHolder is cleared along with the flag.
            cacheBound = false;
            cacheItemHolder = null;
        }
    };
    /**
     * Blink step for the current time label while playback is paused. startBlink posts it and
     * marks it running; showStatusText stops it and forces the label visible.
     */
    private DelayedRunner blinkTask = new DelayedRunner(new Runnable() {
        @Override
        public final void run() {
            // Example from the initial false flag: the first tick hides the label and sets the
            // flag true, the next tick shows it and sets it false, and so on.
            if (currentTimeTextView != null) {
                if (statusBlinkVisible)
                    currentTimeTextView.setVisibility(View.VISIBLE);
                else
                    currentTimeTextView.setVisibility(View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
    /**
     * Created with the activity, on the main thread, so metadata callbacks that post through it
     * touch the views and dialogs on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * accentColor paints active controls and tintColor inactive indicators; both start at the same
     * value and applyThemeColors replaces them.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Polls the service position once a second while it plays, moving the seek bar and current
     * time. It reposts itself through seekBar.postDelayed, so polling stops when playback stops,
     * when onStop drops seekBar, or when onDestroy drops audioService.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;                  // audioService might have been deleted
            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means no position is known; the label then shows "0:00" instead of a
                // formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Reposted only while playing; updateControls posts it again when playback
                // resumes.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressTask, 1000);
            }
        }
    };
    /**
     * Filled from the default display's rotation in onCreate.
     */
    private int rotation = -1;
    /**
     * -1 means no track was requested for automatic playback.
     */
    private int autoPlayIndex = -1;
    private AudioCacheApi cacheItemHolder;
    /**
     * The fields from here to trackInfoScrollY hold the content of the track info dialog so
     * onPrepareDialog can fill it and a recreated activity can redraw it; onSaveInstanceState
     * writes them all and onCreate reads them back.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched while the getting-info dialog is up; saved as a
     * parcelable, and a restored non-null value makes onCreate treat the info dialog as showing.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;
    /**
     * Address that last produced bad HTML; isNewHtml compares against it so such a stream is not
     * queried again. volatile makes a write on one thread visible to the others.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Created once and reused by showToast, so quick mode toggles replace the text of one toast
     * instead of creating a new one each time.
     */
    private Toast toast = null;

    private static String getEventName() {
        // Yields "audio_event".
        String activityType = "Audio".toLowerCase();
        return activityType + "_event";
    }

    /**
     * Builds the share text for one item. With a title it appends the non-empty album, artist and
     * year in parentheses, then the address if the item has a web URL; without a title it uses the
     * address alone. The result is always wrapped in the listening_to format.
     */
    private String describeItem(AudioItem audioItem) {
        StringBuilder sb = new StringBuilder();
        if (audioItem != null) {
            String t = audioItem.title;
            if (t != null && t.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: album "A", no artist, year "1999" gives "(A, 1999)"; only an artist
                // gives "(artist)"; none of the three adds no parentheses at all.
                boolean hasAlbumArtist = hasAlbum || hasArtist;
                boolean hasAlbumArtistYear = hasAlbumArtist || hasYear;

                if (hasAlbumArtistYear) {
                    t += " (";
                    if (hasAlbum) {
                        t += album;
                        if (hasArtist) {
                            t += ", " + artist;
                        }
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasArtist) {
                        t += artist;
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasYear) {
                        t += year;
                    }
                    t += ")";
                }

                // The address follows the title and details after one space, for example "Song (A)
                // " followed by the uri.
                if (audioItem.hasWebUrl()) {
                    if (t.length() > 0)
                        t += " ";
                    t += audioItem.uri;
                }

                sb.append(t);
            } else {
                String s = audioItem.uri;
                if (s != null && s.length() > 0) {
                    sb.append(s);
                }
            }
        }

        return getString(R.string.listening_to, sb.toString());
    }

    private void checkPermissionAndSet(final int requestCode, final int adapterPosition) {
        // Recorded before any check so the rationale dialog, the permission callback and
        // onActivityResult can all act on the same request.
        pendingRequestCode = requestCode;
        pendingItemIndex = adapterPosition;

        // Second permission step for setting a sound; the write settings step is handled earlier
        // by the callers in onContextItemSelected.
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // With a rationale to show, the request is made only after the user confirms; the
                // positive button reads pendingRequestCode back because the dialog outlives this
                // call.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                                ActivityCompat.requestPermissions(Audio625891.this, new String[]{permission}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other button cancel the request and
                                // clear the pending values.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button clears the request the same way.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                // Returns with the pending values still set; they are cleared when the dialog is
                // answered or in onRequestPermissionsResult.
                showConfirmDialog(message, listener, cancelListener);
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
                // requestCode goes straight to the system, whose answer arrives in
                // onRequestPermissionsResult; the PERMISSION_ codes there equal the REQUEST_ codes
                // 1, 2 and 3, so the same case is matched.
                return;
            }
        }

        // We have permission to set, so fire the intent to do so.
        switch (requestCode) {
            // Permission already held: each request code maps to its RingtoneManager type. Any
            // other code does nothing but clear the pending values.
            case REQUEST_AUDIO_WRITE_RINGTONE:
                setAsSound(adapterPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_AUDIO_WRITE_NOTIFICATION:
                setAsSound(adapterPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_AUDIO_WRITE_ALARM:
                setAsSound(adapterPosition, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The action is handled by the playlist manager service, which answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts picked up by PlaylistManagerReceiver.
        Intent intent = new Intent("com.brabetra.moeslimapps.Audio625891.PlaylistManager.action.LOAD",
                null, this, Audio625891_PlaylistManager.class);
        // The saved playlist file and the age limit travel as extras; the limit is passed through
        // unchanged in milliseconds.
        intent.putExtra("com.brabetra.moeslimapps.PlaylistManager.extra.FILENAME",
                "Audio625891_playlist.json");
        intent.putExtra("com.brabetra.moeslimapps.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The local playlist gets the mode first and, for SHUFFLE, a new random order, which the
        // service playlist below may copy.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service playlist gets the same mode. For SHUFFLE it copies the local order when the
        // local one exists and the service list is null, empty or the same size; example: 10 local
        // entries against 10 service items are copied, but against 12 items the service playlist
        // shuffles itself.
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If our local playlist is identical to the audio service playlist,
                // assign our random list to it.
                boolean listAssigned = false;
                if (playlist != null &&
                        playlist.shuffleOrder != null &&
                        (audioServicePlaylist.items == null ||
                                audioServicePlaylist.items.size() == 0 ||
                                playlist.shuffleOrder.size() == audioServicePlaylist.items.size())) {
                    // A new ArrayList, so later changes to one playlist's order do not show up in
                    // the other.
                    audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    listAssigned = true;
                }
                // Create a new random list if assignment was not possible
                if (!listAssigned) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // The indicator, the stored preference and the toast follow whatever mode was passed, even
        // when neither playlist exists.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; loadShufflePref reads it back with valueOf. commit
                // writes synchronously.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // Cleared before the post so a later cancel or save no longer treats a fetch as pending.
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            // Posted because this runs from a metadata callback, and the dialog calls must run
            // through the main thread handler.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the "Getting Track Info" dialog
                    removeDialog(DIALOG_GETTING_INFO);

                    // Compared by reference with TrackMetadata.empty(), the value passed when an
                    // address returned bad HTML before; that case and null show only the item's
                    // own title.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String trackTitle = metadata.getTitle();
                        String shoutcastText;
                        // Two line separators divide the item title from the title reported by the
                        // stream.
                        String s = System.getProperty("line.separator");
                        String trackSectionDivider = (s + s);

                        if (trackTitle != null && trackTitle.length() > 0) {
                            Audio625891.this.trackInfoTitle = audioItem.title + trackSectionDivider + trackTitle;
                        } else {
                            Audio625891.this.trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status counts as online. The following lines append current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        boolean served = metadata.status != 0;
                        int current = metadata.currentListeners;
                        int peak = metadata.peakListeners;
                        int max = metadata.maxListeners;
                        int unique = metadata.uniqueListeners;
                        int bitrate = metadata.bitrate;

                        shoutcastText = getString(served ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += s + getString(R.string.metadata_current_listeners, current, unique);
                        shoutcastText += s + getString(R.string.metadata_peak_listeners, peak);
                        shoutcastText += s + getString(R.string.metadata_max_listeners, max);
                        shoutcastText += s + getString(R.string.metadata_bitrate, bitrate);
                        Audio625891.this.trackShoutcast = shoutcastText;
                    } else {
                        Audio625891.this.trackInfoTitle = audioItem.title;
                        Audio625891.this.trackShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // their sections for streams.
                    Audio625891.this.trackArtist = "";
                    Audio625891.this.trackAlbum = "";
                    Audio625891.this.trackYear = "";
                    Audio625891.this.trackDescription = audioItem.description;
                    Audio625891.this.trackInfoScrollY = 0;
                    // The flag lets onPrepareDialog fill the views and is saved so the dialog can
                    // be redrawn after recreation.
                    Audio625891.this.showingTrackInfo = true;
                    Audio625891.this.showDialog(DIALOG_TRACK_INFO);
                    Audio625891.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Unlike shuffle, repeat goes to the service through its own setter as well as onto the
        // local playlist.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Indicator, stored preference and toast follow the same order as in setShuffleMode.
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Update the repeat indicator for the given repeat mode
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        // Does nothing when the control bar has no repeat indicator.
        if (repeatImageView != null) {
            int activeColor = this.accentColor;

            // ALL_TRACKS and ONE_TRACK use the accent color, OFF uses the inactive tint; ONE_TRACK
            // switches to the repeat-one icon, the other two use the plain repeat icon.
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatImageView.setColorFilter(color);
                    activeColor = this.accentColor;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    activeColor = this.accentColor;
                    break;
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeColor = this.tintColor;
                    break;
                // Any other value shows the plain icon with the inactive tint and returns early.
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeColor = this.tintColor;
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Applied after the switch, so the last filter set on the view is this SRC_IN one.
            repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener; callers tell them apart by the which argument, and the
        // cancel listener covers dismissing without a button.
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service plays this activity's playlist; in every
        // other case the play button is shown.
        boolean shouldShowPauseAction = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            shouldShowPauseAction = true;
        }

        // Buttons are looked up lazily and cached in their fields.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (shouldShowPauseAction)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (shouldShowPauseAction)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isNewHtml(String uri) {
        // True if the address is not the one that last returned bad HTML
        boolean newHtml = true;
        // Example: a null address returns false, an address equal to lastBadHtml returns false,
        // any other address returns true.
        if (uri != null) {
            if (uri.equals(lastBadHtml))
                newHtml = false;
            else
                newHtml = true;
        } else
            newHtml = false;
        return newHtml;
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeTextView == null)
            totalTimeTextView = findViewById(R.id.time_total);
        // Looked up lazily and cached; nothing is set when the layout has no total time view.
        if (totalTimeTextView != null)
            totalTimeTextView.setText(timeText);
    }

    private void applyThemeColors(int newAccentColor) {
        // Set theme colors and apply them to the bottom control bar
        if (newAccentColor == -1) {
            // Use the text color of the toolbar theme
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // -1 asks for the text color of the toolbar theme; accentColor keeps its previous
            // value when the theme has no toolbar_theme attribute.
            if (toolbarThemeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
            }
        } else {
            accentColor = newAccentColor;
        }

        // tintColor falls back to the accent itself when no toolbar theme exists.
        tintColor = accentColor;

        // With a toolbar theme, the tint is the theme's inactive color derived from the accent,
        // used for the shuffle and repeat indicators while they are off.
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), accentColor);
        }

        // Apply the color to playButton and pauseButton
        ImageView buttonImageView = findViewById(R.id.play);
        // Play, pause, previous, next, title and both time labels take the accent; the shuffle and
        // repeat indicators take the tint. updateShuffleIndicator and updateRepeatIndicator later
        // recolor those two per mode.
        if (buttonImageView != null)
            buttonImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        buttonImageView = findViewById(R.id.pause);
        if (buttonImageView != null)
            buttonImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Apply the color to the track title
        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(accentColor);

        // Apply the color to currentTimeTextView
        TextView infoTextView = findViewById(R.id.time_current);
        if (infoTextView != null)
            infoTextView.setTextColor(accentColor);

        // Apply the color to the previous button
        buttonImageView = findViewById(R.id.prev);
        if (buttonImageView != null)
            buttonImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Apply the color to the next button
        buttonImageView = findViewById(R.id.next);
        if (buttonImageView != null)
            buttonImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Apply the shuffle and repeat tint colors
        buttonImageView = findViewById(R.id.indicator_shuffle);
        if (buttonImageView != null)
            buttonImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        buttonImageView = findViewById(R.id.indicator_repeat);
        if (buttonImageView != null)
            buttonImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // Apply the color to totalTimeTextView
        TextView timeTextView = findViewById(R.id.time_total);
        if (timeTextView != null)
            timeTextView.setTextColor(accentColor);
    }

    private void setAsSound(int adapterPosition, int ringtoneType) {
        // Checked in this order: mounted storage, a playlist, a valid index, not a live stream,
        // and for ringtones a telephony device; each failure shows its own long toast and starts
        // nothing.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(adapterPosition)) {
                    audioItem = playlist.getItem(adapterPosition);
                }
                if (audioItem != null) {
                    // Do not set a live stream as a sound
                    if (audioItem.type.isLiveStream()) {
                        // getSoundTypeName supplies the label for the message and would throw for
                        // any type other than the three used in this class.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {

                        // Devices without telephony can still set notification and alarm sounds;
                        // only ringtones are refused.
                        if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder and the RingtoneManager type go to
                            // SetRingtoneService, whose result broadcasts are received by
                            // SetRingtoneReceiver.
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.brabetra.moeslimapps.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setIntent.putExtra("com.brabetra.moeslimapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.brabetra.moeslimapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int adapterPosition) {
        // Recorded so onActivityResult can resume the same request after the system settings
        // screen returns.
        pendingRequestCode = requestCode;
        pendingItemIndex = adapterPosition;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The positive button opens the system screen that grants write settings to this
                // app's package; the result comes back to onActivityResult under READ_WRITE_CODE.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brabetra.moeslimapps"));
                        startActivityForResult(intent, READ_WRITE_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        // The other button and dismissing clear the pending request, as in checkPermissionAndSet.
        showConfirmDialog(message, listener, cancelListener);
    }

    private void setCurrentTimeText(String timeText) {
        // Looked up lazily and cached; progressTask, the blink step and the receivers all write
        // through this field.
        if (currentTimeTextView == null)
            currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setText(timeText);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // -1 means no swatch color, and the control bar keeps its layout background.
        if (backgroundColor != -1) {
            this.themeColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(themeColor);
        }

        // titleTextColor may also be -1, in which case applyThemeColors falls back to the toolbar
        // theme's text color.
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    private void playTrackAt(int adapterPosition) {
        // The local current index moves first so the adapter and the play intent agree on the
        // track.
        if (playlist != null) {
            playlist.setCurrentIndex(adapterPosition);
        }
        // The item is taken from the adapter; when the adapter has none, or the service is not
        // connected, no playback starts.
        TrackAdapter trackAdapter = (TrackAdapter) recycler.getAdapter();
        AudioItem audioItem = null;
        if (trackAdapter != null)
            audioItem = trackAdapter.getItem(adapterPosition);
        if (audioItem != null && audioService != null) {
            // The service always receives this activity's playlist before the play request, with
            // start position 0 and autostart off.
            audioService.setPlaylist(playlist);                                 // Assign our playlist to the audioService
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            // The play action of the running service class is sent with the adapter position as
            // the track index.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio625891.this, audioService.getClass());
            intent.putExtra("com.brabetra.moeslimapps.extra.TRACK_INDEX", adapterPosition);
            startService(intent);

            // Make sure the title text will be displayed in the music controls
            titleView = null;
            // Bind to the service if its not bound
            if (!serviceBound) {
                // A dropped binding is renewed with the same intent; once connected,
                // onServiceConnected calls updateControls. When bound, the controls update right
                // away, and clearing titleView lets updateControls write the new track title.
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Sets up the control bar and list, restores dialog and request state, then obtains the
     * playlist: through the manager service when it is expandable, otherwise by building it inline
     * from resources. Ends by loading the content ad, recording rotation and applying default
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is expected to set the content view here, since the findViewById calls
        // below rely on the layout.
        super.onCreate(savedInstanceState);

        // Initialize the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Update the title
        setToolbarTitle(R.string.Audio625891_activity_title);

        // Initialize media controls
        ViewStub viewStub = findViewById(R.id.music_controls);
        // The control bar comes from a ViewStub inflated with the music_controls layout; NO_ID
        // keeps the inflated root's own id, and a null result hides the stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Find play button
        if (playButton == null) {
            // Each button is registered with this activity; onClick tells them apart by view id.
            playButton = findViewById(R.id.play);
        }
        // Set the play button click action
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Find pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        // Set the pause button click action
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Find previous button
        ImageButton prevButton = findViewById(R.id.prev);
        // Set the previous button click action
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Find next button
        ImageButton nextButton = findViewById(R.id.next);
        // Set the next button click action
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Find shuffle button
        ImageButton indicatorButton = findViewById(R.id.indicator_shuffle);
        // Set the shuffle button click action
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // Find repeat button
        indicatorButton = findViewById(R.id.indicator_repeat);
        // Set the repeat button click action
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // Initialize the RecyclerView. First, find the recycler, then indicate the
        // RecyclerView has a fixed size, then use a LinearLayoutManager to position
        // the items
        recycler = findViewById(R.id.recycler);
        // The recycler must exist in the layout; it is dereferenced here without a null check.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved only if still unset.
        if (themeResId == -1) {
            themeResId = AppInfo.getThemeResId(this);
        }

        // showingInfo tracks whether any info dialog is being restored, the track info dialog or
        // the getting-info progress, and decides the playlist age limit below.
        boolean showingInfo;
        if (savedInstanceState != null) {
            // We are recreating a previous instance. Retrieve values needed to
            // redisplay ongoing dialogs.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the getting-info dialog was up, which also counts as
            // showing info.
            if (pendingItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title text is shown at once instead of waiting for the service.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 is the default when no request was pending.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no track to auto-play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);               // Track to play
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create; only autoPlayIndex can request playback from the intent.
        autoPlay = false;

        // When the manager service is already loading or expanding, no new work starts; its result
        // arrives later as a broadcast.
        if (!Audio625891_PlaylistManager.isLoadingOrExpanding(this)) {       // Don't do anything if its already loading

            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Expandable playlists keep the refresh item in the options menu.
                needRefresh = true;
                // Load the saved playlist if it is less than a day old;
                // force a reload when a track info dialog is being restored.
                long maxAge = 1000 * 60 * 60 * 24;  // millisecs in day

                // The limit is 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, or 0 when an info
                // dialog is being restored; either way it goes to loadPlaylist unchanged.
                if (showingTrackInfo || showingInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Inline build: the builder's path is set, then items are read from the four
                // parallel resource arrays.
                Playlist.Builder expander = new Playlist.Builder(this);

                expander.path = "Audio625891/playlist_1073285_804629_625891";
                expander.state = Playlist.Builder.State.STARTED;

                Resources res = getResources();
                // files, titles, descriptions and types are read by index, so entry i of each
                // array describes the same track.
                String[] files = res.getStringArray(R.array.Audio625891_track_files);
                String[] titles = res.getStringArray(R.array.Audio625891_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio625891_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio625891_track_types);

                expander.items = null;
                expander.state = Playlist.Builder.State.STARTED;

                boolean cancelled = false;
                // Items are built only when all four arrays exist and have equal lengths;
                // otherwise items stays null and the playlist is built without tracks.
                if (files != null && titles != null && descriptions != null && types != null &&
                        files.length == titles.length &&
                        files.length == descriptions.length &&
                        files.length == types.length) {
                    expander.items = new ArrayList<>(files.length);
                    int count = files.length;
                    for (int i = 0; i < count; i++) {
                        // The loop stops on a CANCELLED state; cancelled then keeps the builder
                        // from being marked FINISHED.
                        if (expander.state == Playlist.Builder.State.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        String file = files[i];
                        // valueOf throws IllegalArgumentException when a type string is not an
                        // AudioItem.Type constant name.
                        AudioItem.Type type = AudioItem.Type.valueOf(types[i]);

                        AudioItem.Builder audioItemBuilder = new AudioItem.Builder();

                        audioItemBuilder.uri = file;
                        audioItemBuilder.title = titles[i];
                        audioItemBuilder.description = descriptions[i];
                        audioItemBuilder.type = type;

                        AudioItem audioItem = audioItemBuilder.build();

                        expander.items.add(audioItem);
                    }
                }

                // A finished build gets the current time as its timestamp.
                if (!cancelled) {
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.Builder.State.FINISHED;
                }

                // Modes come from getShuffleMode and getRepeatMode, which read the stored
                // preferences first.
                expander.type = Playlist.Type.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name is the playlist id here, the same id expandPlaylist gives its
                // template.
                expander.id = getClass().getName();
                playlist = expander.build();
                // Creates the adapter on first use and runs the auto-play check, which needs the
                // service to be connected already.
                refreshRecycler();
            }
        } else {
            // Fresh starts recompute both flags; a recreated activity keeps the values restored
            // from the bundle.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            // showRefreshItem only records startProgress here, because the options menu does not
            // exist yet.
            if (Audio625891_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Set the volume control stream type to STREAM_MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The same ad load runs again from onDelayedAdLoad.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // Initialize the rotation value
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A null display leaves rotation at -1.
        if (display != null)
            rotation = display.getRotation();

        // -1 picks the toolbar theme's text color until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    @Override
    public void onClick(View view) {
        // Each handled button returns early; the play, pause and stop branches fall through to the
        // final return when the service is not connected, doing nothing.
        if (view == null)
            return;

        int buttonId = view.getId();
        // Play hands the service this playlist and starts its current index, or 0 without a
        // playlist, with player type 0.
        if (buttonId == R.id.play) {
            if (audioService != null) {
                // Assign playlist
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio625891.this,
                        audioService.getClass());
                intent.putExtra("com.brabetra.moeslimapps.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brabetra.moeslimapps.extra.PLAYER_TYPE", 0);
                startService(intent);
                // The event is logged under "Audio", "Play" and the activity's class name.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio625891");

                return;
            }
        } else if (buttonId == R.id.pause) {
            // Pause and stop send the service's own pause or stop action; R.id.stop is not wired
            // in onCreate, so that branch runs only if a stop view sends its click here.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio625891.this,
                        audioService.getClass());
                startService(intent);
                return;
            }                            // audioService might have been deleted
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio625891.this,
                        audioService.getClass());
                startService(intent);
                return;
            }                     // audioService might have been deleted
        } else if (buttonId == R.id.prev) {
            // If a playlist is active, then send the message to the audioService,
            // otherwise, just change the adapter.
            boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
            // isPlayingCurrentPlaylist being true guarantees audioService is non-null. When the
            // service is playing another list, the step only moves the local current index and
            // redraws the rows.
            if (isPlayingCurrentPlaylist) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio625891.this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (buttonId == R.id.next) {
            // Next mirrors previous, but the local advance passes AdvanceType.MANUAL as a user
            // skip.
            boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();

            if (isPlayingCurrentPlaylist) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio625891.this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Simulate a manual playlist advance
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (buttonId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if (buttonId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }

        return;
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file, separate from the
        // activity-private preferences that hold the list position.
        return getSharedPreferences("com.brabetra.moeslimapps.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. loadRepeatPref returns a value whenever preferences exist,
        // defaulting to OFF, so the playlist, service and OFF fallbacks apply only when getPrefs
        // returns null.
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Returns the shuffle mode from the stored preference,
        // or the current playlist shuffle mode, or the current
        // audioService shuffle setting
        Playlist.ShuffleMode mode = loadShufflePref();
        // loadShufflePref defaults to SEQUENTIAL whenever preferences exist, so these fallbacks
        // apply only when getPrefs returns null.
        if (mode == null) {
            // If the pref is null, see if we have a playlist or audioService
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            // If have not found yet, try the audioService
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // pref is null, no playlist, no audioService, so default to
                // SEQUENTIAL
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        // Returns null only when no preferences are available.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            return Playlist.RepeatMode.valueOf(name);
        } else
            return null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // SEQUENTIAL is the default when nothing is stored; valueOf throws on an unknown name.
            String name = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(name);
        } else
            return null;
    }

    private void restoreListIndex() {
        // The activity-private preferences hold the scroll position written by saveListIndex; 0
        // scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListIndex() {
        // Save the list index
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, for example with an empty list,
            // is stored as 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION)
                firstPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        // The playlist's player state name and current index are stored beside the
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously; this runs in onPause and before a refresh.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;
        // Only act on the current playlist
        boolean playlistOK = audioService != null && playlist != null;
        // True only when both exist and isSameAs matches them; the control bar, seek bar and
        // receivers all use this to decide whether the service's state belongs to this list.
        if (playlistOK)
            isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        return isPlayingCurrentPlaylist;
    }

    @Override
    public void onTrackSelected(int adapterPosition) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (adapterPosition < 0)
            return;
        playTrackAt(adapterPosition);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio625891");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int adapterPosition) {
        // Each entry uses the action as its group id and the adapter position as its item id;
        // onContextItemSelected decodes both. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem audioItem = playlist.getItem(adapterPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only for a real item; a missing item gets a generic header
                // and only the remaining entries.
                menu.add(GROUP_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs a telephony device; notification, alarm and share depend only on
            // their switches.
            if (ringtoneEnabled && isPhoneDevice())
                menu.add(GROUP_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(GROUP_NOTIFICATION_SOUND, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(GROUP_ALARM_SOUND, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(GROUP_SHARE_TEXT, adapterPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Answer comes from the shared parentChecker for the "material" parent.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only READ_WRITE_CODE is handled here; every result, handled or not, still reaches the
        // base class.
        switch (requestCode) {
            case READ_WRITE_CODE:
                // Called if user was sent to the system settings to give permission.
                if (canWriteSettings()) {
                    // With the setting granted, the recorded request moves on to the storage
                    // permission step; a refused setting discards it.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        checkPermissionAndSet(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the adapter position stored by onCreateTrackMenu; -1 marks an item this
        // method does not own.
        int adapterPosition = item.getItemId();

        // If adapterPosition is -1, assume it is a non-menu item
        if (adapterPosition == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action; the position picks the playlist item.
        int groupId = item.getGroupId();
        switch (groupId) {
            // Showing the getting-info dialog triggers onPrepareDialog, which reads pendingItem
            // and starts the metadata fetch.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(adapterPosition);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            case GROUP_RINGTONE:
                // Each sound type first needs write settings, which canWriteSettings reports as
                // granted before Marshmallow; the storage permission follows in
                // checkPermissionAndSet.
                if (ringtoneEnabled) {
                    // Request write settings permission, only needed in Marshmallow and later
                    if (canWriteSettings())
                        checkPermissionAndSet(REQUEST_AUDIO_WRITE_RINGTONE, adapterPosition);
                    else
                        requestWriteSettingsPermission(REQUEST_AUDIO_WRITE_RINGTONE, adapterPosition);
                }
                break;

            case GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    // Request write settings permission, only needed in Marshmallow and later
                    if (canWriteSettings())
                        checkPermissionAndSet(REQUEST_AUDIO_WRITE_NOTIFICATION, adapterPosition);
                    else
                        requestWriteSettingsPermission(REQUEST_AUDIO_WRITE_NOTIFICATION, adapterPosition);
                }
                break;

            case GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    // Request write settings permission, only needed in Marshmallow and later
                    if (canWriteSettings())
                        checkPermissionAndSet(REQUEST_AUDIO_WRITE_ALARM, adapterPosition);
                    else
                        requestWriteSettingsPermission(REQUEST_AUDIO_WRITE_ALARM, adapterPosition);
                }
                break;

            // Builds a plain text ACTION_SEND from describeItem and starts the chooser-less send;
            // missing item or playlist shows a toast instead.
            case GROUP_SHARE_TEXT:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(adapterPosition);
                        if (audioItem != null) {
                            // Describe the item
                            String shareText = describeItem(audioItem);
                            // Falls back to the listening_to text with the app name when the
                            // description is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));
                            }

                            // Share the description
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download then play: the cache service plays the item after downloading by firing a
            // prepared PendingIntent aimed at AudioService. Only downloadable items that are not
            // live streams qualify.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(adapterPosition);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {

                        // The download service starts playback when the download completes,
                        // so hand it a pending intent that plays the downloaded item.
                        int pendingIntentId = IdGenerator.next();

                        // The play intent carries the position, player type 0, the playlist id,
                        // the manager's action prefix and a non-empty title.
                        Playlist selectedPlaylist = playlist;
                        String audioTitle = audioItem.title;
                        Intent intent = new Intent("com.brabetra.moeslimapps.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.brabetra.moeslimapps.extra.TRACK_INDEX", adapterPosition);
                        intent.putExtra("com.brabetra.moeslimapps.extra.PLAYER_TYPE", 0);
                        if (selectedPlaylist != null) {
                            intent.putExtra("com.brabetra.moeslimapps.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }
                        // The prefix identifies this activity's playlist manager actions to the
                        // receiving service.
                        intent.putExtra("com.brabetra.moeslimapps.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio625891_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            intent.putExtra("com.brabetra.moeslimapps.extra.TITLE", audioTitle);
                        }

                        // The AudioService may need to reload the playlist later
                        Intent loadIntent = Audio625891_PlaylistManager.createLoadIntent(this,
                                "Audio625891_playlist.json");
                        // A second PendingIntent, wrapping the manager's load intent for the saved
                        // JSON file, is embedded so AudioService can reload the playlist.
                        intent.putExtra("com.brabetra.moeslimapps.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Each PendingIntent gets its own request code from IdGenerator;
                        // PendingIntents with the same code and an equal intent ignoring extras
                        // would otherwise be the same one, carrying stale extras.
                        PendingIntent pi = PendingIntent.getService(this,
                                pendingIntentId, intent,
                                0);

                        // A null PendingIntent aborts with the unable-to-start toast.
                        if (pi != null) {
                            // A bound cache service downloads directly; otherwise the request goes
                            // as a DOWNLOAD intent with AUTOPLAY set and the play PendingIntent
                            // attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri,
                                        false, true, pi);
                            } else {
                                Intent downloadIntent = new Intent("com.brabetra.moeslimapps.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.brabetra.moeslimapps.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.brabetra.moeslimapps.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brabetra.moeslimapps.extra.AUTOPLAY_INTENT", pi);

                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio625891");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download follows the same eligibility rule with AUTOPLAY false.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(adapterPosition);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.brabetra.moeslimapps.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.brabetra.moeslimapps.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brabetra.moeslimapps.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service, since its map reports the item's status.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(adapterPosition);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        // Only QUEUED or DOWNLOADING items are cancelled; any other status sends
                        // nothing.
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status state = cacheService.cacheMap.getStatus(uri);
                            // Only queued or running downloads can be cancelled
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                // The cancel goes to FileDownloader with the address, the current
                                // time and the selected cache file name.
                                Intent cancelIntent = new Intent("com.brabetra.moeslimapps.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.brabetra.moeslimapps.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.brabetra.moeslimapps.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.brabetra.moeslimapps.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            // Both play groups start the track and log the same event as a row tap.
            case GROUP_PLAY:
            case GROUP_PLAY_NOW:
                playTrackAt(adapterPosition);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio625891");
                break;

            // Pause and stop act only when the row is the service's current track in this
            // playlist; other rows are ignored.
            case GROUP_PAUSE:
                // Pause the track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                    // The service's start position is reset and autostart turned off before the
                    // request is sent.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio625891.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case GROUP_STOP:
                // Stop playing the track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio625891.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Reset sets the saved position back to zero in one of two ways.
            case GROUP_RESET:
                // Reset the saved position of the track
                if (audioService != null && playlist != null) {
                    // Set only when the playing track was rewound or the cache recorded a zero
                    // position, and decides whether the rows are redrawn.
                    boolean positionReset = false;
                    // The track now playing is also seeked to 0; any other row only has its saved
                    // progress cleared.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(adapterPosition), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        // Another track needs a bound cache service to reset its progress; without
                        // one nothing changes.
                        cacheService.setItemProgress(playlist.getItemUri(adapterPosition), 0);
                        positionReset = true;
                    }

                    // Rows are redrawn so a progress display reflects the reset.
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletion goes through the bound cache service when possible, otherwise through a
            // DELETE intent with the address.
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(adapterPosition);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.brabetra.moeslimapps.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.brabetra.moeslimapps.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            // Unknown groups go to the base class and return its answer.
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its checks led to no action.
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Cancelling the task keeps a late callback from posting dialogs to a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // Clearing the service makes progressTask and other late callbacks return early.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        // itemHandled decides whether the base class also sees the item.
        int itemId = item.getItemId();

        if (itemId == R.id.refresh) {
            // The scroll position is saved before the manager service rebuilds the list.
            saveListIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio625891");
            itemHandled = true;
        } else if (itemId == R.id.goto_current_track) {
            itemHandled = true;
            // The list scrolls to the current track only while the service is playing or paused on
            // this playlist; otherwise a toast says there is no current track.
            if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.State.Playing
                    || audioService.getState() == AudioService.State.Paused))
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // Each repeat entry needs a playlist and is otherwise left to the base class.
            if (playlist != null) {
                itemHandled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                itemHandled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                itemHandled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (itemId == R.id.share) {
            // Share text comes from the service when it is prepared, else from the local current
            // track, else the generic app text.
            String shareText = "";
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                // The now-playing text is used only when it is non-empty and not the no_track
                // placeholder; a web address of the current item is appended after a space.
                if (nowPlaying != null &&
                        nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasWebUrl()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += audioItem.uri;
                }
            } else {                    // Otherwise, describe the selected track
                // A current index of -1 leaves the text empty, which then falls back to the
                // generic text.
                if (playlist != null) {
                    int track = playlist.getCurrentIndex();
                    if (track != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = describeItem(audioItem);
                    }
                }
            }

            // If there is nothing to share, create generic text
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));
            }

            itemHandled = true;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

        } else if (itemId == R.id.stop) {
            // Stop is always reported as handled, even without a service.
            itemHandled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio625891.this,
                        audioService.getClass());
                startService(intent);
            }
        }

        if (itemHandled) {
            return itemHandled;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saving the scroll position on every pause lets restoreListIndex return to it.
        super.onPause();
        saveListIndex();
        // Cleared on every pause, whether or not the instance was retained.
        retainingInstance = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart and removed in onStop for the two SetRingtoneService actions.
            String action = intent.getAction();
            if ("com.brabetra.moeslimapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brabetra.moeslimapps.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Fills the track info dialog from the stored fields, or starts the metadata fetch for the
        // getting-info dialog. Managed dialogs are restored after recreation, so this runs again
        // with the restored state.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Needs both the flag and the view inflated in onCreateDialog; otherwise the
                // dialog is left as it is.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    // An empty title shows the track_has_no_title text.
                    if (textView != null) {
                        String trackTitle = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            trackTitle = trackInfoTitle;
                        else
                            trackTitle = getString(R.string.track_has_no_title);
                        textView.setText(trackTitle);
                    }
                    View lineView;
                    View headingView;

                    // Artist
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    // Each section is a heading, a divider line and a text view, shown together
                    // only when its text is non-empty and hidden together otherwise; album, year,
                    // shoutcast and description repeat this pattern.
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Shoutcast
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);


                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling right away could be clamped to the old content height.
                            ScrollView scrollView;
                            scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_INFO: {
                // The fetch always starts from the item stored in pendingItem.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams query the stream itself unless their address gave bad HTML
                    // before; stored files read tags embedded in the file.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            // Get metadata from the stream
                            pendingItem = audioItem;
                            // The callback routes into showTrackInfo, which posts the result to
                            // the main thread.
                            MetadataTask.Callback callback = new MetadataTask.Callback() {
                                @Override
                                public void onMetadataLoaded(final TrackMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }
                            };
                            MetadataLoader loader = new MetadataLoader(callback);
                            // The listener receives the activity and item so bad HTML from this
                            // address can be reported.
                            loader.listener = new Audio625891_BadHtmlListener(this, audioItem);
                            // Stored so onDestroy and the progress dialog's cancel can stop it.
                            metadataTask = loader;
                            loader.execute(new String[]{audioItem.uri});
                        } else {
                            // This address returned bad HTML before, so don't request it again
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        // Files read their tags from an asset or from a URL and show them with an
                        // empty shoutcast section.
                        pendingItem = audioItem;

                        // Get metadata from the tags embedded in the file
                        MetadataTask.Callback callback = new MetadataTask.Callback() {
                            @Override
                            public void onMetadataLoaded(final TrackMetadata metadata) {
                                // Only non-null metadata clears the pending state and shows the
                                // info dialog.
                                if (metadata != null) {
                                    metadataTask = null;
                                    pendingItem = null;
                                    if (uiHandler != null) {
                                        // Posted so the dialog calls run through the main thread
                                        // handler.
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_INFO);

                                                Audio625891.this.trackInfoTitle = metadata.getTitle();
                                                Audio625891.this.trackAlbum = metadata.getAlbum();
                                                Audio625891.this.trackArtist = metadata.getArtist();
                                                Audio625891.this.trackYear = metadata.getYear();
                                                // The shoutcast section is blanked because stored
                                                // files have no stream statistics.
                                                Audio625891.this.trackShoutcast = "";
                                                Audio625891.this.trackDescription = metadata.getDescription();
                                                Audio625891.this.trackInfoScrollY = 0;

                                                // Show the track info dialog
                                                Audio625891.this.showingTrackInfo = true;
                                                Audio625891.this.showDialog(DIALOG_TRACK_INFO);

                                            }
                                        });
                                    }
                                }
                            }
                        };

                        // Assets are opened as file descriptors; any other item is read from its
                        // address.
                        if (audioItem.isAsset()) {
                            AssetLoader assetLoader = new AssetLoader(callback);
                            metadataTask = assetLoader;

                            try {
                                String filename = audioItem.uri;
                                // A recreated activity may still be loading its playlist; the
                                // folder is then the one onCreate gives the list.
                                String folder = playlist != null ? playlist.folder : "Audio625891/playlist_1073285_804629_625891";
                                // An asset path becomes folder/uri when the playlist has a folder.
                                if (folder != null && !"".equals(folder)) {
                                    // Example: folder "F" and uri "a.mp3" open the asset
                                    // "F/a.mp3"; an empty or null folder opens "a.mp3".
                                    filename = folder + "/" + filename;
                                }
                                assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException ioe) {
                                // A missing asset clears the pending state and removes the
                                // progress dialog without showing any info.
                                ioe.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlLoader urlLoader = new UrlLoader(callback);
                            metadataTask = urlLoader;
                            urlLoader.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Dismiss the Dialog -- there is no pending item on which to perform the task
                    if (uiHandler != null) {
                        // Posted rather than removed inline, so the removal runs after
                        // onPrepareDialog returns.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Create the dialog
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                // OK and cancel both clear showingTrackInfo, so a recreated activity does not
                // rebuild a closed dialog.
                android.support.v7.app.AlertDialog dialog = dialogBuilder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Audio625891.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio625891.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog;

            case DIALOG_GETTING_INFO:
                // Indeterminate progress while the metadata task runs.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and clears the pending item so no result
                        // dialog follows.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });

                return pd;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // Enabled sharing pins the share item to the toolbar with its icon; disabled sharing
        // removes it.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {    // Share menu is not enabled, so remove it
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when a refresh is possible; a progress request recorded earlier
        // in startProgress is replayed now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress)
                showRefreshItem();
        } else {
            // Clearing the field makes showRefreshItem and hideRefreshItem touch no removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu as well.
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Preference key for the repeat mode name; the shuffle mode uses PREF_PLAYLIST_MODE.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry that matches the stored shuffle mode, then the one for the repeat
        // mode.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                mi = sm.findItem(itemId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                // Any repeat value other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                }
                mi = sm.findItem(itemId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes here equal the REQUEST_ codes 1, 2 and 3 sent by
        // checkPermissionAndSet. An empty result array means the prompt was cancelled; a grant
        // sets the sound for pendingItemIndex.
        switch (requestCode) {
            case PERMISSION_AUDIO_WRITE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_AUDIO_WRITE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_AUDIO_WRITE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Codes this class does not own go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the playlist
        if (playlistExpandable) {
            // Only expandable playlists refresh on restart; the ad helper is reset first.
            AdHelper.reset();

            // The manager's stored status decides: EXPANDED expands again to pick up new items,
            // SAVED loads with the 86,400,000 ms limit, any other status does nothing.
            PlaylistStatus status = Audio625891_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // If already expanded, expand again to pick up any new items
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // If saved, load the playlist, but only if more than a day old
                long maxAge = 1000 * 60 * 60 * 24;  // millisecs in day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when a fetch is under way.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        // Keys must match those read back in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position of the info dialog is captured, so onPrepareDialog can return
        // to it after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        // A pending ringtone request survives recreation, so the permission result can still be
        // applied.
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingItemIndex", pendingItemIndex);
    }

    /**
     * Set when the cache connection binds; the context menu and CacheSyncTask fall back to intents
     * or skip work while it is null.
     */
    private AudioCacheService cacheService;

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not already bound
        if (!serviceBound && !bindRequested) {
            // The bind uses the START action with player type 0; onServiceConnected sets
            // serviceBound later.
            bindRequested = true;
            Intent intent = new Intent("com.brabetra.moeslimapps.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.brabetra.moeslimapps.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent("com.brabetra.moeslimapps.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver for audio service broadcasts
        if (audioReceiver == null) {
            // Audio service broadcasts for state, now-playing text, position, track changes and
            // errors are received through the local broadcast manager.
            IntentFilter intentFilter = new IntentFilter(
                    "com.brabetra.moeslimapps.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brabetra.moeslimapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brabetra.moeslimapps.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brabetra.moeslimapps.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brabetra.moeslimapps.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is created only when its field is null; onStop unregisters it and
            // nulls the field, so every start registers once.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // Register a receiver for receiving ringtone change messages
        if (ringtoneReceiver == null) {
            // Ringtone results from SetRingtoneService.
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.brabetra.moeslimapps.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.brabetra.moeslimapps.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
        }

        // Register a receiver for receiving playlist manager messages
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.brabetra.moeslimapps.Audio625891.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.brabetra.moeslimapps.Audio625891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.brabetra.moeslimapps.Audio625891.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.brabetra.moeslimapps.Audio625891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.brabetra.moeslimapps.Audio625891.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }

        // The controls reflect whatever service is known now; the bind completes later in
        // onServiceConnected.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio625891_PlaylistManager.isSavingOrExpanding(this)) {   // Don't do anything if already saving or expanding
            savePlaylist();
        }

        // The cache sync task is cancelled so it stops touching the cache after the service is
        // unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that is still pending, or whose service has disconnected, is released too.
        if (bindRequested) {
            // Unbinds whenever a bind was requested, including a pending one or one whose service
            // disconnected.
            unbindService(playbackConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drop view references
        titleView = null;
        // Dropping seekBar stops progressTask from reposting; titleView is dropped so the next
        // title update looks the view up again.
        seekBar = null;
        // Collapses the refresh progress and clears startProgress.
        hideRefreshItem();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625891_activity_title);
    }

    private void expandPlaylist() {
        // Asks the manager service to rebuild the playlist from the resource arrays, then save it.
        Intent intent = new Intent("com.brabetra.moeslimapps.Audio625891.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio625891_PlaylistManager.class);

        // Set up the expander
        Playlist.Builder expander = new Playlist.Builder(this);

        // A template playlist with path, type, modes and class-name id is handed to the manager
        // through its static current playlist before the request is sent.
        expander.path = "Audio625891/playlist_1073285_804629_625891";
        expander.type = Playlist.Type.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Playlist expanderPlaylist = expander.build();
        Audio625891_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

        // Resource ids of the four parallel arrays, the same ones onCreate reads inline.
        intent.putExtra("com.brabetra.moeslimapps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625891_track_files);
        intent.putExtra("com.brabetra.moeslimapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625891_track_titles);
        intent.putExtra("com.brabetra.moeslimapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625891_track_descriptions);
        intent.putExtra("com.brabetra.moeslimapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625891_track_types);

        intent.putExtra("com.brabetra.moeslimapps.PlaylistManager.extra.FILENAME", "Audio625891_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the result, so the EXPANDED handler does
        // not save again.
        intent.putExtra("com.brabetra.moeslimapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshItem();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private boolean canWriteSettings() {
        // Marshmallow and later require the write settings grant; earlier versions always report
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE is treated as a
        // device without telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void refreshRecycler() {
        // Does nothing before the recycler exists.
        if (recycler == null) {
            return;
        }
        // The adapter is created once with this activity as its three listeners; later calls only
        // swap the playlist.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new TrackAdapter(this, this, this, playlist));
        } else {
            TrackAdapter trackAdapter = (TrackAdapter) recycler.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is restored after each refresh.
        restoreListIndex();

        // Auto-play needs both a playlist and a connected service.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                // The requested track plays only when the service is stopped, or paused on another
                // playlist. Example: paused on this same playlist leaves the track alone, but
                // autoPlayIndex is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without a pending index or the autoPlay flag nothing else happens.
                if (!autoPlay) {
                    return;
                }
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(0);
                }
            }
            // autoPlay is cleared whenever the playlist and service both existed.
            autoPlay = false;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.brabetra.moeslimapps.Audio625891.PlaylistManager.action.SAVE", null, this,
                Audio625891_PlaylistManager.class);
        intent.putExtra("com.brabetra.moeslimapps.PlaylistManager.extra.FILENAME", "Audio625891_playlist.json");
        // The playlist goes to the manager through its static slot before the SAVE request is
        // sent.
        Audio625891_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshItem() {
        if (refreshItem != null) {
            // With the menu built, the refresh item's action view is expanded to show progress;
            // otherwise the request waits in startProgress.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    private void hideRefreshItem() {
        // Collapsing is skipped when no refresh item exists, but the pending flag is always
        // cleared.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgress = false;
    }

    private void updateControls() {
        // Find the seek bar
        seekBar = findViewById(R.id.seekbar);
        // Without a seek bar in the layout the whole update is skipped.
        if (seekBar != null) {
            // Don't allow the user to use the seekbar unless playing the current playlist

            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // Not playing this playlist resets everything to zero, shows no_track and redraws
                // the rows so none looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showStatusText();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Enable the seekBar -- it might have been disabled
                seekBar.setEnabled(true);

                // Duration and position are read only after the service is prepared; -1 from
                // either shows "0:00".
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Only set the title if none is shown yet
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // The now-playing text replaces the title only when no title view is
                        // cached or the title is empty or no_track.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the progress
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Only poll the progress while playing
                    if (audioService.isPlaying()) {
                        // Starts once-a-second polling while playing; progressTask reposts itself
                        // from there.
                        seekBar.postDelayed(progressTask, 1000);
                    }
                } else {
                    // Not prepared yet, so progress stays at zero.
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every update.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing; the time
                        // label follows the drag either way.
                        if (fromUser && audioService != null) {
                            // Only seek if the playlist matches -- otherwise, it would interfere
                            // with the other playlist
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // Play or pause button follows the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private void setTrackTitle(String trackTitle) {
        // The text is kept in statusText even when no title view is found.
        statusText = trackTitle;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    @Override
    protected void setContentView() {
        // The audio_main layout provides the recycler, the control bar stub and the ad layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            String action = intent.getAction();

            // Only act on the current playlist
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.brabetra.moeslimapps.broadcast.STATE_CHANGED".equals(action)) {
                // The state string must be an AudioService.State constant name for valueOf.
                String stateString = intent.getStringExtra("com.brabetra.moeslimapps.extra.STATE");
                intent.getIntExtra("com.brabetra.moeslimapps.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button, resets progress, and
                    // stops any blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showStatusText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes the full control bar, which also restarts position
                    // polling.
                    case Playing:
                        // Update audioService info once playing
                        updateControls();

                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;

                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start the blinker
                        startBlink();

                        break;

                    case Stopped:
                        // Stopped resets progress and buttons and clears any title other than
                        // no_track.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showStatusText();
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        // Do nothing
                        break;
                }

                // Refresh the list so the play state of each row is shown
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // Every state change redraws the rows so each shows its play state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.brabetra.moeslimapps.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as the seek bar; a missing extra
                    // moves it to 0.
                    final int seekPosn = intent.getIntExtra(
                            "com.brabetra.moeslimapps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosn);
                    setCurrentTimeText(TimeFormatter.format(seekPosn));
                }

            } else if ("com.brabetra.moeslimapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brabetra.moeslimapps.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; while the service is stopped an
                // existing title is cleared instead of replaced.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // Clear the title while stopped
                        AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Stopped) {
                            if (statusText == null ||
                                    statusText.equals(getString(R.string.no_track))) {
                            } else {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.brabetra.moeslimapps.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.brabetra.moeslimapps.broadcast.ERROR".equals(action)) {

                // An error message, when present, takes the place of the title.
                String errorMessage = intent.getStringExtra("com.brabetra.moeslimapps.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the files on storage and the player's
     * state, returning true when any entry changed. It reads the owner's fields from a worker
     * thread; onPostExecute redraws the rows on change.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio625891 owner;

        /**
         * Returns true if the cache state of any item changed, false otherwise
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Stays false unless a cache entry changes; queued downloads started here do not
            // count.
            boolean operationPerformed = false;
            if (owner.playlist != null) {
                if (owner.cacheService != null) {
                    // Read-only mounted storage still counts as mounted, since files only need to
                    // exist.
                    String externalStorageState = Environment.getExternalStorageState();
                    boolean storageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                            Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                    boolean isOnline = ConnectivityChecker.isAvailable();

                    // With a service, playing states are reconciled too; the loop without it only
                    // checks files.
                    if (owner.audioService != null) {
                        // Get the current audio item
                        AudioItem currentAudioItem = null;
                        boolean isCurrentPlaylist = false;
                        isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                        if (isCurrentPlaylist) {
                            currentAudioItem = owner.audioService.getCurrentItem();
                        } else {
                            // Off this playlist, the comparison target is an empty item, and
                            // isCurrentPlaylist being false already keeps the play state updates
                            // away.
                            currentAudioItem = AudioItem.empty();
                        }

                        int audioItemCount = owner.playlist.size();
                        // Checks isCancelled on each item so onStop can end the pass early.
                        for (int i = 0; i < audioItemCount && !isCancelled(); i++) {
                            AudioItem audioItem = owner.playlist.getItem(i);
                            if (audioItem != null) {
                                String audioUrl = audioItem.uri;

                                boolean sameAsCurrentAudioItem = false;
                                if (currentAudioItem != null && audioItem.uri != null && currentAudioItem.uri != null) {
                                    // Addresses are compared after normalizeUri and ignoring case,
                                    // so only case differences between the two forms do not
                                    // matter.
                                    sameAsCurrentAudioItem = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentAudioItem.uri));
                                }

                                // If URL is cached, take appropriate action if storage is no longer mounted
                                // or download state changed
                                if (owner.cacheService.hasItem(audioUrl)) {
                                    CacheItem cacheItem = owner.cacheService.getItem(audioUrl);

                                    // A downloaded flag whose file cannot be found, or any file
                                    // while storage is unmounted, has the flag cleared.
                                    if (cacheItem.downloaded) {
                                        boolean foundFile = false;
                                        if (storageMounted) {
                                            if (owner.cacheService != null) {
                                                // If file name is non-null, the file should exist
                                                if (cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                                    String filename = owner.cacheService.getCachePath(cacheItem.filename);
                                                    if (new File(filename).exists()) {
                                                        foundFile = true;
                                                    }
                                                }
                                            }
                                        }

                                        if (!foundFile) {                 // File was removed since loading
                                            owner.cacheService.setItemFlag(audioUrl, false);
                                            operationPerformed = true;
                                        }
                                    } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        // A DOWNLOADED status with the flag off gets the flag back
                                        // when the file exists, or status NONE when it does not;
                                        // either way counts as a change.
                                        boolean foundFile = false;
                                        if (storageMounted) {
                                            if (owner.cacheService != null) {
                                                // If file name is non-null, the file should exist
                                                if (cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                                    String filename = owner.cacheService.getCachePath(cacheItem.filename);
                                                    if (new File(filename).exists()) {
                                                        foundFile = true;
                                                    }
                                                }
                                            }
                                        }

                                        if (foundFile) {                 // File was restored since loading
                                            owner.cacheService.setItemFlag(audioUrl, true);
                                        } else {                            // File is no longer available
                                            owner.cacheService.setItemStatus(audioUrl, CacheItem.Status.NONE);
                                        }
                                        operationPerformed = true;
                                    }

                                    // Update state
                                    CacheItem.Status cacheState = cacheItem.status;

                                    // Queued items start downloading only when online and only if
                                    // downloadable and not live streams.
                                    if (isOnline && cacheState == CacheItem.Status.QUEUED) {                // Download if online
                                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            owner.cacheService.downloadItem(audioItem.uri);
                                        }
                                    } else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)) {
                                        // If item is playing, but it isn't the current track, update state
                                        if (!isCurrentPlaylist ||
                                                !sameAsCurrentAudioItem) {
                                            // An item still marked playing or streaming that is
                                            // not the service's current item is set to STOPPED.
                                            owner.cacheService.setItemStatus(audioUrl, CacheItem.Status.STOPPED);
                                            operationPerformed = true;
                                        }
                                    }
                                }

                                // If current audio item, update its state if necessary
                                if (isCurrentPlaylist && sameAsCurrentAudioItem) {
                                    // The service's current item is marked STREAMING or PLAYING
                                    // while playing and PAUSED while paused; a stopped service
                                    // leaves it unchanged.
                                    if (owner.audioService.isPlaying()) {
                                        CacheItem.Status newCacheState = CacheItem.Status.PLAYING;
                                        if (owner.audioService.isStreaming()) {
                                            newCacheState = CacheItem.Status.STREAMING;
                                        }
                                        owner.cacheService.setItemStatus(audioUrl, newCacheState);
                                        operationPerformed = true;
                                    } else if (owner.audioService.isPaused()) {
                                        // Change playing to paused
                                        CacheItem.Status newCacheState = CacheItem.Status.PAUSED;
                                        owner.cacheService.setItemStatus(audioUrl, newCacheState);
                                        operationPerformed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a service, only the file checks run, with the same rules as
                        // above.
                        int audioItemCount = owner.playlist.size();
                        for (int i = 0; i < audioItemCount && !isCancelled(); i++) {
                            AudioItem audioItem = owner.playlist.getItem(i);
                            if (audioItem != null) {
                                String audioUrl = audioItem.uri;

                                // If URL is cached, take appropriate action if storage is no longer mounted
                                // or download state changed
                                if (owner.cacheService.hasItem(audioUrl)) {
                                    CacheItem cacheItem = owner.cacheService.getItem(audioUrl);

                                    if (cacheItem.downloaded) {
                                        boolean foundFile = false;
                                        if (storageMounted) {
                                            if (owner.cacheService != null) {
                                                // If file name is non-null, the file should exist
                                                if (cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                                    String filename = owner.cacheService.getCachePath(cacheItem.filename);
                                                    if (new File(filename).exists()) {
                                                        foundFile = true;
                                                    }
                                                }
                                            }
                                        }

                                        if (!foundFile) {                 // File was removed since loading
                                            owner.cacheService.setItemFlag(audioUrl, false);
                                            operationPerformed = true;
                                        }
                                    } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean foundFile = false;
                                        if (storageMounted) {
                                            if (owner.cacheService != null) {
                                                // If file name is non-null, the file should exist
                                                if (cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                                    String filename = owner.cacheService.getCachePath(cacheItem.filename);
                                                    if (new File(filename).exists()) {
                                                        foundFile = true;
                                                    }
                                                }
                                            }
                                        }

                                        if (foundFile) {                 // File was restored since loading
                                            owner.cacheService.setItemFlag(audioUrl, true);
                                        } else {                            // File is no longer available
                                            owner.cacheService.setItemStatus(audioUrl, CacheItem.Status.NONE);
                                        }
                                        operationPerformed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return operationPerformed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean operationPerformed) {
            // A cancelled pass or one without changes leaves the list alone.
            if (!isCancelled() && operationPerformed) {
                if (owner.recycler != null) {
                    RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results; the loaded and expanded cases both install the
            // manager's current playlist.
            String action = intent.getAction();
            if ("com.brabetra.moeslimapps.Audio625891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no playlist or its playlist
                // matches the old local one, so the service should follow the new list.
                boolean isCurrentPlaylist = audioService != null ?
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))
                        : false;

                // Reassign the base values from preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();       // Returns a default value if not yet set
                // Stored modes override whatever the loaded playlist carries.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();                // Returns a default value if not yet set

                // Now attempt to load the playlist
                Playlist savedPlaylist = Audio625891_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    // A null manager playlist leaves everything unchanged.
                    playlist = savedPlaylist;

                    // Reassign controlled values
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Passes the new list to the service, keeping its current track where
                    // possible, then rebuilds the rows.
                    applyPlaylistToService(playlist);
                    refreshRecycler();

                    // Update the indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved back through the manager.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the controls
                    updateControls();

                    // Start blinker while paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        // A service paused on this playlist restarts the blinking label.
                        startBlink();
                    }
                }
            } else if ("com.brabetra.moeslimapps.Audio625891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, or one too old, falls back to expanding from the resources.
                expandPlaylist();            // Expand the playlist from the resources
            } else if ("com.brabetra.moeslimapps.Audio625891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, without the save or the control and blink updates,
                // followed by hiding the refresh progress.
                boolean isCurrentPlaylist = audioService != null ?
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))
                        : false;

                // Reassign the base values from preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();       // Returns a default value if not yet set
                Playlist.ShuffleMode shuffleMode = getShuffleMode();                // Returns a default value if not yet set

                // Now attempt to load the playlist
                Playlist savedPlaylist = Audio625891_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    // Reassign controlled values
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshRecycler();

                    // Update the indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.brabetra.moeslimapps.Audio625891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brabetra.moeslimapps.Audio625891.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the progress; the status name must be a
                // PlaylistStatus constant for valueOf.
                String statusString = intent.getStringExtra("com.brabetra.moeslimapps.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;
    /**
     * Context menu group ids naming the action, while the item id carries the adapter position.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE_TEXT = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_NOW = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;
    /**
     * PERMISSION_ codes 1 to 3 equal the REQUEST_ codes, so a request sent with a REQUEST_ code is
     * answered under the matching PERMISSION_ case; READ_WRITE_CODE tags the system settings
     * screen in onActivityResult.
     */
    private static final int PERMISSION_AUDIO_WRITE_RINGTONE = 1;
    private static final int READ_WRITE_CODE = 50;
    private static final int PERMISSION_AUDIO_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_AUDIO_WRITE_ALARM = 3;
    private static final int REQUEST_AUDIO_WRITE_RINGTONE = 1;
    private static final int REQUEST_AUDIO_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_AUDIO_WRITE_ALARM = 3;

    /**
     * Preference key for the shuffle mode name.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Does nothing when the control bar has no shuffle indicator.
        ImageButton shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            int activeColor;
            // SEQUENTIAL shows the shuffle icon with the inactive tint; SHUFFLE keeps the current
            // icon and uses the accent.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activeColor = this.tintColor;
                    break;
                case SHUFFLE:
                    activeColor = this.accentColor;
                    break;
                // Any other value shows the shuffle icon tinted and returns early.
                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showStatusText() {
        // Stop the blinker and leave the time visible
        if (blinkTask != null && currentTimeTextView != null) {
            // Stops the blink and leaves the label visible, whatever phase it was in.
            blinkTask.stop();
            currentTimeTextView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTask != null) {
            // The running flag keeps repeated calls from posting the task more than once.
            if (!blinkTask.running) {
                blinkTask.handler.postDelayed(blinkTask.task, blinkTask.delayMillis);
                blinkTask.running = true;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyPlaylistToService(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's current track selected in
        // it where possible. Without a service playlist, newPlaylist is assigned as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Comparison setup the Playlist class provides is started before the field checks.
                Playlist.beginCompare();

                // Compare the activity's playlist with the service's playlist field by field
                Playlist current = playlist;
                // Compares the activity's current playlist field by field with the service's; the
                // same object, or equal fields, counts as the same.
                boolean same = true;
                if (current != servicePlaylist) {
                    // Fails only for a null playlist field, which then counts as different.
                    if (current instanceof Playlist) {
                        if (!EqualsUtils.equal(servicePlaylist.path, current.path)
                                || !EqualsUtils.equal(servicePlaylist.id, current.id)
                                || !EqualsUtils.equal(servicePlaylist.type, current.type)
                                || !EqualsUtils.equal(servicePlaylist.folder, current.folder)
                                || !EqualsUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualsUtils.equal(servicePlaylist.loadState, current.loadState)
                                || !EqualsUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !EqualsUtils.equal(servicePlaylist.items, current.items)
                                || !EqualsUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if (!same) {
                    // When they differ, the service's list must still match newPlaylist under
                    // isSameAs; otherwise the service keeps its own playlist and nothing is
                    // assigned.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the track that the service is playing in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept when it still points at the service's
                    // current item. Otherwise the item is searched in newPlaylist by equals, then
                    // by address ignoring case; example: "A.MP3" matches "a.mp3" at index 2.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // First search by equality
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // Then search by case insensitive address
                            if (index == -1) {
                                String currentUrl = currentItem.uri;
                                if (newPlaylist.items != null && currentUrl != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (currentUrl.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An invalid or -1 index leaves newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the player's current state before it is assigned.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have labels; any other type throws
        // IllegalArgumentException.
        int labelResId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelResId);
    }

    private static boolean isExternalStorageMounted() {
        boolean isStorageMounted = false;

        // Only fully mounted storage counts; read-only storage returns false here, unlike the
        // check in CacheSyncTask.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            isStorageMounted = true;
        }

        return isStorageMounted;
    }
}
