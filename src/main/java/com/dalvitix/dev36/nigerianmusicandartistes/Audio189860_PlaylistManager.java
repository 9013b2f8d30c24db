/*
 * Runs playlist work as an IntentService: load, expand and save requests arrive as intents and are
 * handled one at a time on a worker thread in onHandleIntent, while cancel requests are caught
 * earlier in onStartCommand on the main thread. Results go out as local broadcasts, and the
 * playlist most recently loaded or expanded is kept in a static field that other components read
 * and replace through the static accessors. Each step records a PlaylistStatus both in a field and
 * in shared preferences, so the static status queries can report progress without a reference to
 * the running service.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio189860_PlaylistManager extends IntentService {
	
	// Primary playlist
	private static Playlist currentPlaylist = null;
	
	/**
	 * Delivers broadcasts only to receivers inside this app's process; it is created in onCreate,
	 * so it is ready before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written from onStartCommand on the main thread and read by the worker thread in
	 * onHandleIntent, hence volatile; it is checked after a load and before an expand.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * A load creates a fresh loader here, and a save replaces it with one wrapping the playlist to
	 * write; onStartCommand and onDestroy reach it from the main thread to cancel it by setting
	 * its state.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Kept so that a cancel or destroy can stop an expand while addTracks or build is still
	 * running.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Mirrors the value setStatus last wrote to shared preferences; broadcastError and the
	 * not-loaded broadcast read it to report why.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio189860_PlaylistManager() {
		super("Audio189860_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio189860_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio189860_PlaylistManager.currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any loading
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				}
			}
		}
		// The builder is cancelled whatever the status, since expanding never writes a file
		// itself.
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and handles them one by one, so a cancel handled in
		// onHandleIntent would wait behind the work it means to stop; it is acted on here instead,
		// as soon as it arrives.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String playlistFile = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// With no extra the default is 86,400,000 ms, i.e. 24 hours; a value of 0 or less
				// turns off the staleness check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_CACHE_MAX_AGE_MILLISECS, 86400000L);
				
				// Return if no playlist filename specified
				if (playlistFile == null || "".equals(playlistFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
					return;
				}
				
				// Load the playlist
				Playlist playlist = loadPlaylist(playlistFile, maxAge);
				
				// Send a intent depending on whether or not it was
				// cancelled or a playlist was found.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							// If there wasn't a error, broadcast the imported playlist information locally
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers calling getCurrentPlaylist
							// already see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFile);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// If playlist is null broadcast a not loaded intent
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
						// ERROR_LOADING as left by loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFile);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFile, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				Playlist newPlaylist = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding always starts from the static current playlist, so a load or
				// setCurrentPlaylist must come first; without one an ERROR_EXPANDING error is
				// sent.
				Playlist basePlaylist = currentPlaylist;
				
				// Return if no base playlist specified
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				
				String playlistId = basePlaylist.id;
				
				// Each ID defaults to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for an ID that names no string array, so callers
				// must supply all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// An empty filename turns saving off; a missing one passes this test, but
				// savePlaylist then rejects null and reports ERROR_SAVING.
				boolean canSaveLater = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_EXPANDED_PLAYLIST, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, basePlaylist.id);
					return;
				} else {
					// Expand the playlist
					Resources resources = this.getResources();
					if (resources != null) {
						builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
						if (builder != null) {
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The base playlist's descriptive fields are carried over, so only the
							// track list differs.
							builder.description = basePlaylist.description;
							builder.category = basePlaylist.category;
							builder.author = basePlaylist.author;
							builder.artwork = basePlaylist.artwork;
							newPlaylist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked before newPlaylist, so a cancelled build is reported as cancelled even
				// if it still returned a playlist.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Notified with the expanded playlist, before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						// Broadcast the new playlist information locally
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Save the extended (expanded) playlist
					if (canSaveLater) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Writes whatever the static current playlist holds; if it is null, savePlaylist
				// sends an ERROR_SAVING error.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when it is fresh, otherwise null with the reason left in status.
	 * With maxAge 86,400,000 and a file stamped 90,000,000 ms before now, age exceeds maxAge, so
	 * status becomes STALE and null is returned; a timestamp in the future gives a negative age
	 * and counts as stale too.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading does not add to the computed age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFile);
				// A load cancelled without failing returns null with status unchanged, and
				// onHandleIntent then reports it as cancelled.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist is passed on, before onHandleIntent stores and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be told apart as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only a successful write sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING tells onDestroy to leave this loader running.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or destroy reaches this save rather
			// than the previous load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast that the playlist was saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here skips the error report below, which every other path reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first because broadcastError reads it, so callers set status before
	 * broadcasting an error; commit writes synchronously, so getStatus in any component sees the
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PACKAGE + "Audio189860.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN if setStatus has never written a value; a stored name matching no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus returnValue= PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PACKAGE + "Audio189860.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				returnValue = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return returnValue;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Uses a max age of 0, which turns off the staleness check, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		return new Intent(Audio189860_PlaylistManager.ACTION_LOAD,
				null, packageContext, Audio189860_PlaylistManager.class)
				.putExtra(Audio189860_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename)
				.putExtra(Audio189860_PlaylistManager.EXTRA_CACHE_MAX_AGE_MILLISECS, 0L);
	}

	/**
	 * Covers the action and broadcast names below; the extra names use a shorter prefix without
	 * the Audio189860 part.
	 */
	public static String getActionPrefix() {
		return PACKAGE + "Audio189860.PlaylistManager.";
	}

	public static final String PACKAGE = "com.dalvitix.dev36.nigerianmusicandartistes.";
	
	// Actions
	public static final String ACTION_LOAD = PACKAGE + "Audio189860.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE + "Audio189860.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE + "Audio189860.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE + "Audio189860.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + "Audio189860.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + "Audio189860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + "Audio189860.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + "Audio189860.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE + "Audio189860.PlaylistManager.broadcast.ERROR";
	
	// Extras
	public static final String EXTRA_PLAYLIST_FILENAME = PACKAGE + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_CACHE_MAX_AGE_MILLISECS = PACKAGE + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PACKAGE + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = PACKAGE + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_EXPANDED_PLAYLIST = PACKAGE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE + "PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Carries the current status, plus the filename and playlist ID when given, so receivers can
	 * tell which request failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename); }
		if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
