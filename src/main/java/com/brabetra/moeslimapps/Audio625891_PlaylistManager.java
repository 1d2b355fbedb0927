/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each phase both as a status saved in shared preferences and as a local broadcast. A
 * load reads a Playlist.PlaylistStore from a file, rejects it if too old, and builds a Playlist.
 * An expand combines the current playlist with four string-array resources through a
 * Playlist.PlaylistExpander and can then save the result. Cancel requests are caught in
 * onStartCommand on the main thread, so the volatile fields are shared between that thread and the
 * worker. The static current playlist is set after a load or expand and read by save and expand,
 * so those two need an earlier load or setCurrentPlaylist.
 */
package com.brabetra.moeslimapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625891_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status, sent as the status extra of broadcasts; volatile because
	 * onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a cancel request, and it stays set for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The store and expander now in use are kept in fields so a cancel on the main thread can
	 * reach them while the worker runs.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is shared with callers through the getter
	 * and setter.
	 */
	private static Playlist currentPlaylist;
	public static final String PREFS_NAME = 
			"com.brabetra.moeslimapps.Audio625891.PlaylistManager";
	
	public static final String PLAYLIST_MANAGER_PREFIX = 
			PREFS_NAME + ".";
	
	public static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
	public static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
	public static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
	public static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
	
	public static final String EXTRA_STATUS = 
			"com.brabetra.moeslimapps.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILENAME = 
			"com.brabetra.moeslimapps.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID = 
			"com.brabetra.moeslimapps.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.brabetra.moeslimapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.brabetra.moeslimapps.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = 
			"com.brabetra.moeslimapps.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = 
			"com.brabetra.moeslimapps.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.brabetra.moeslimapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.brabetra.moeslimapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String BROADCAST_ERROR = 
			PREFS_NAME + ".broadcast.ERROR";
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
			PREFS_NAME + ".broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = 
			PREFS_NAME + ".broadcast.PLAYLIST_SAVED";	
	
	/**
	 * Reads the persisted status rather than the field, so any component can ask even when the
	 * service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctw) {
		final PlaylistStatus status = readStatus(ctw);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctw) {
		return readStatus(ctw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctw) {
		final PlaylistStatus status = readStatus(ctw);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gives UNKNOWN when no status has been saved yet; only setStatus writes the key, always with
	 * an enum name, so valueOf gets a valid name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = ctw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio625891_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
		// age is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audio625891_PlaylistManager() {
		super("Audio625891_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any playlist load or expansion still in progress.
		
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.state == 
						Playlist.PlaylistStore.StoreState.PENDING || 
						playlistStore.state == 
						Playlist.PlaylistStore.StoreState.RUNNING)) {
			// Skipped while the status is SAVING, so a save in progress is not marked cancelled
			// when the service stops.
			playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		
		if (playlistExpander != null && 
				(playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || 
				playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) { 
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				Playlist p = null;
				
				// A missing or empty filename goes straight to ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename,maxAgeMillis); 

					// A cancel can show up in the flag, the store or the expander, and any of them
					// turns the result into CANCELLED_LOADING even if a playlist was built.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if (p != null) { 
						broadcastLoaded(filename,p);
					} else {
						// No playlist and no cancel: the status loadPlaylist left (STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING if the store ended FAILED) goes out
						// with the not-loaded broadcast.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a playlist replaced during expansion does not change
				// the input midway.
				final Playlist inputPlaylist = currentPlaylist;
				
				if (inputPlaylist != null) {
					String playlistId = inputPlaylist.id;
					
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than empty; a null filename still
					// passes here, and savePlaylist then reports ERROR_SAVING.
					boolean toBeSaved = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,false);
					Playlist outputPlaylist = null;

					// Catches a cancel that arrived before expansion started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,inputPlaylist.id);
					} else if (inputPlaylist != null) {
						Resources res = getResources();
						
						if (res != null) {
							// Assigned to the field before expand runs, so onStartCommand can
							// cancel it mid-run; the metadata fields are copied onto it before
							// expanding.
							playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id,
									inputPlaylist.title);
							
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descs = res.getStringArray(descsId);
								String[] types = res.getStringArray(typesId);
								
								playlistExpander.description = inputPlaylist.description;
								playlistExpander.artworkUri = inputPlaylist.artworkUri;
								playlistExpander.author = inputPlaylist.author;
								playlistExpander.category = inputPlaylist.category;
								playlistExpander.path = inputPlaylist.path;
								
								outputPlaylist = playlistExpander.expand(files,
										titles,descs,types).toPlaylist();
							}
						}
					}
					
					// A cancelled expander wins over any output playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else {
						if (outputPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first; broadcastExpanded then makes the output
							// the current playlist before the optional save.
							AudioService.onPlaylistExpanded(outputPlaylist);
							broadcastExpanded(outputPlaylist);
							
							if (toBeSaved) {
								savePlaylist(outputPlaylist,filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
		}
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, before it is queued, so a cancel
		// takes effect while the worker is busy; the cancel intent is still queued by super, and
		// onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {		
			cancelled = true;
			
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// Stopping leads to onDestroy, which repeats the cancellation for any store or
			// expander still pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * Keeps the field and the persisted copy in step; commit writes synchronously, so readStatus
	 * in other components sees the new value right away.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus("STATUS", newStatus);
	}
	
	private void persistStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString(key,value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null unless the load succeeds and is fresh enough. Example: a max age of one day
	 * (86,400,000 ms) and a store saved two days before the start gives an age of 172,800,000 ms,
	 * so the status becomes STALE and null is returned. A negative age, from a timestamp after the
	 * start time, is also stale. A max age of 0 accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistStore();
		
		if (playlistStore != null) {
			try {
				// Taken before loading, so the time the load takes does not count toward the age.
				long startMillis = System.currentTimeMillis();
					
				playlistStore.load(this,filename);
					
				if (!playlistStore.isCancelled() && playlistStore.state != 
							Playlist.PlaylistStore.StoreState.FAILED) {
		
					long ageMillis = startMillis - playlistStore.timestampMillis;			
					
					if (maxAgeMillis > 0L && (
							ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(playlistStore,this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the loaded broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * A null playlist or a missing or empty filename is reported as ERROR_SAVING without touching
	 * storage; otherwise a new store wraps the playlist and replaces the field.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			
			if (playlistStore != null) {
				try {
					playlistStore.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}
		}
	}
	
	/**
	 * Carries the current status so a receiver can tell which failure or cancel happened; filename
	 * and playlist id are added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME,filename);
		}
	
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast is sent, so receivers that call getCurrentPlaylist get this
			// playlist.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME,filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(intent);
	}
}
