/*
 * Runs playlist jobs one intent at a time on a background worker: LOAD reads a saved playlist and
 * checks its age, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources and can then save it, and SAVE writes the current playlist to a file. Each job reports
 * its outcome through local broadcasts and records a status in private shared preferences. The
 * static helpers read that status back, so other components can ask whether work is in progress.
 * The loaded or expanded playlist is kept in a static field shared with the rest of the app, so
 * EXPAND needs LOAD or setCurrentPlaylist to have filled it first. A CANCEL intent is handled on
 * the main thread and flags the running loader or builder, and the worker checks these flags once
 * the job returns.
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

public class Audio188394_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio188394.PlaylistManager.";
	private static final String PREF_BASE = "com.dalvitix.dev36.nigerianmusicandartistes.Audio188394.PlaylistManager";
	private static final String PARAM_BASE = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String NOT_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String EXTRA_FILENAME = PARAM_BASE + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PARAM_BASE + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = PARAM_BASE + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = PARAM_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String EXPANDED_ACTION = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ERROR_ACTION = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_FILES_RES_ID = PARAM_BASE + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PARAM_BASE + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PARAM_BASE + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PARAM_BASE + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PARAM_BASE + "extra.SAVE_AFTER_EXPANDING";


	/**
	 * Static so it outlives each service instance; the worker reads and writes it here, and other
	 * components reach it through setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent uses it on the worker thread; it is replaced on each load and each save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * service instance reports cancellation.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Mirrors the value setStatus last wrote to preferences; error and not-loaded broadcasts carry
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio188394_PlaylistManager() {
		super("Audio188394_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist m) {
		currentPlaylist = m;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() { 
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so destroying the service does not mark a save
		// as cancelled; only a pending or running load is flagged.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.cancelledState;
		}
		if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while an
		// earlier job is still running on the worker instead of waiting behind it.
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				}
				if(playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (24 × 60 × 60 × 1000 = 86,400,000 ms); createLoadIntent
				// passes 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading is still discarded if a cancel arrived meanwhile.
					if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(LOADED_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(NOT_LOADED_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the whole expansion works from one playlist even if the static
				// field is replaced meanwhile.
				Playlist basePlaylist = currentPlaylist;
				if(basePlaylist != null) {
					String playlistId = basePlaylist.id;
					// All four resource ids default to 0, so the caller must supply valid
					// string-array ids for the expansion to build.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					String[] files = null, titles = null, descriptions = null, trackTypes = null;
					Playlist playlist = null;
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if(basePlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if(playlistBuilder != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								playlistBuilder.author = basePlaylist.author;
								playlistBuilder.artwork = basePlaylist.artwork;
								playlistBuilder.description = basePlaylist.description;
								playlistBuilder.category = basePlaylist.category;
								// The new playlist keeps the base playlist's id, name, author,
								// artwork, description and category, and takes its tracks from the
								// four parallel arrays.
								playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
								.build();
							}
						}
					}
					// Checked after building because a CANCEL on the main thread can flag the
					// builder while addTracks or build is running.
					if(playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// The audio service learns of the new playlist before the broadcast goes
						// out and before any save.
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcast = new Intent();
						broadcast.setAction(EXPANDED_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}



	/**
	 * Returns the playlist only when the file loads, is not cancelled and is fresh; every other
	 * outcome returns null and leaves the reason in status. The age is measured from a time taken
	 * before load starts, so a slow read does not add to it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// Example: with the one-day default, a file stamped 90,000,000 ms ago is
					// STALE, and so is one stamped in the future (negative age); a maximum of 0 or
					// less skips both checks.
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader and writes it to the file. error stays true unless save
	 * returns normally, so a null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if(playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				error = false;
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				// Receivers get the saved filename in EXTRA_FILENAME.
				broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	* Store the current status and persist it in the app preferences
	*/
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_BASE, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so a getStatus call from another component right
				// after this sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_BASE, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds a LOAD intent with a maximum age of 0, so the file is loaded however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio188394_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Every error broadcast carries the current status name; the filename and playlist id are
	 * added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
