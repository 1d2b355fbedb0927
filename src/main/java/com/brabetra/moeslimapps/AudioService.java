package com.brabetra.moeslimapps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. It is started with the actions its get*Action methods name
 * and bound by the activity, and tells its state, track, position and errors by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.brabetra.moeslimapps.audio.action.";
    private static final String BROADCAST = "com.brabetra.moeslimapps.broadcast.";
    private static final String EXTRA = "com.brabetra.moeslimapps.extra.";
    /**
     * The instance that is alive, to which the static playlist hooks hand reloaded lists.
     */
    private static volatile AudioService running;

    /**
     * Where the next prepared track starts, in ms; used once.
     */
    public int startPosition;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * While set, the list with pendingId is being loaded for a PLAY, and pendingIndex is played
     * when it arrives.
     */
    private boolean autoStart;
    private String pendingId;
    private int pendingIndex;

    /**
     * A running service takes a loaded copy of the list it plays (keeping its current index), or
     * the list a PLAY waits for. It may be called off the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoStart && loaded.id != null && loaded.id.equals(service.pendingId)) {
                        service.autoStart = false;
                        service.playlist = loaded;
                        service.playTrack(service.pendingIndex);
                    } else if (service.playlist != null && service.playlist != loaded
                            && loaded.isSameAs(service.playlist)) {
                        loaded.setCurrentIndex(service.playlist.getCurrentIndex());
                        service.playlist = loaded;
                    }
                }
            });
        }
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * START only keeps the service running. PREVIOUS and NEXT move the playlist's current index
     * and play the track there, or only move it while stopped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && getPreviousAction().equals(action)) {
            skip(playlist.previous(), true);
        } else if (playlist != null && getNextAction().equals(action)) {
            skip(playlist.next(Playlist.AdvanceType.MANUAL), false);
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (default: the current index). A PLAY for another list (PLAYLIST_ID) sends
     * its PLAYLIST_LOAD_INTENT and waits for the list; a PLAY of the track already started only
     * resumes it.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
            autoStart = true;
            pendingId = id;
            pendingIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoStart = false;
            }
        } else if (state != State.Stopped && playlist != null && AudioItem.same(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
        } else {
            playTrack(index);
        }
    }

    /**
     * With no track to go to (-1), previous restarts the track and next stops.
     */
    private void skip(int index, boolean back) {
        if (state == State.Stopped)
            setState(state);                       // only the current index moved: redraw the rows
        else if (index >= 0)
            playTrack(index);
        else if (back)
            seekTo(0);
        else
            stop();
    }

    /**
     * Prepares the item at index: a downloaded copy from the cache, an asset of the playlist's
     * folder, or else its address.
     */
    private void playTrack(int index) {
        release();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        setState(State.Preparing);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        send(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        AudioCacheMap cacheMap = AudioCacheService.findMap("audio_cache.dat");
        streaming = false;
        try {
            if (cacheMap != null && cacheMap.isCached(item.uri)) {
                player.setDataSource(cacheMap.getItemPath(item.uri));
            } else if (item.isAsset()) {
                try (AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        release();
        setState(State.Stopped);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    /**
     * At the end of a track the playlist's repeat and shuffle modes choose the next one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int index = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
        if (index >= 0)
            playTrack(index);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = getNowPlayingText();
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the player holds a prepared track (playing or paused).
     */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * True when the last track was played from its address rather than a local copy.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * In ms; -1 when no track is prepared.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms; -1 when no track is prepared or the player does not know it.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Without a prepared track, the position is kept for the next one.
     */
    public void seekTo(int position) {
        if (isPrepared())
            player.seekTo(position);
        else
            startPosition = position;
    }

    /**
     * The current track's title, or its address when it has none; "" before any track.
     */
    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
