/*
 * Runs as a background IntentService that loads, expands and saves playlists one request at a time
 * on its worker thread, and reports each outcome as a local broadcast. A load reads a stored
 * playlist through a PlaylistLoader and rejects it when it is too old. An expand rebuilds the
 * current playlist from four string-array resources with a PlaylistBuilder, and a save writes a
 * playlist back through a new loader. The static currentPlaylist holds the latest loaded or
 * expanded result, and it is set before each success broadcast so receivers can read it at once.
 * Each status change is also written to shared preferences, so other components can query it with
 * getStatus. A CANCEL intent is caught in onStartCommand on the main thread, and it flags
 * whichever loader or builder the worker is using.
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

public class Audio189936_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189936.PlaylistManager.";

	/**
	 * @return Prefix for PlaylistManager actions
	 */
	public static String getActionPrefix() {return ACTION_PREFIX;}

	/**
	 * Static, so it outlives any one service instance and is shared with callers through the
	 * package-level getter and setter; it is replaced by successful loads and expands.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set currentPlaylist to playlist
	 *
	 * @param playlist PlaylistManager will use to set currentPlaylist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio189936_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * @return the current playlist or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes." + "PlaylistManager" + ".";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISEC = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


	/**
	 * These extras ride on the outgoing broadcasts, so receivers read status and playlist id with
	 * these keys.
	 */
	private static final String EXTRA_PREFIX_EXPANSION = EXTRA_PREFIX + "extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX_EXPANSION + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_EXPANSION + "PLAYLIST_ID";

	private static final String PREFS_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189936.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; this applies only when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISEC = 24 * 60 * 60 * 1000;   // 24 hours


	/**
	 * Volatile because the worker thread writes it while onDestroy, which runs on the main thread,
	 * reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker between steps; nothing in
	 * this class resets it.
	 */
	private volatile boolean cancelled;


	/**
	 * Holds the loader from the latest load or save, so onDestroy and CANCEL can reach whichever
	 * one is running.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	private LocalBroadcastManager broadcaster;

	public Audio189936_PlaylistManager() {
		super("Audio189936_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Causes the task that is running to stop
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.cancelledState;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while another job is still running on the worker instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoadState.cancelledState;
			if (playlistExpander != null) playlistExpander.cancel();
			// stopSelf leads to onDestroy, which cancels the loader and builder again if they are
			// still running or pending.
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final String filename;
			final long maxAgeMillisec;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, DEFAULT_MAX_AGE_MILLISEC);

				// A missing extra gives null from getStringExtra, so the null case and the empty
				// case are both rejected here.
				if (filename == null || "".equals(filename)) {
					// Can't do anything if the filename is missing
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

				// A cancel that arrives during the load discards even a playlist that loaded. The
				// builder is checked too because it may have been cancelled from an earlier
				// expand.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					// Playlist loaded
					if(playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast so receivers see the new
						// playlist through getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					return;
				}
				// Playlist not loaded...
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// This takes a snapshot of the static field, so the rest of the expand works on
				// one playlist even if a caller replaces it.
				Playlist first = currentPlaylist;

				if (first == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String firstPlaylistId = first.id;

				// Each id defaults to 0 when its extra is absent, and 0 names no resource, so
				// callers must supply all four ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); // true only if we should do a save of the expanded playlist

				Playlist second;

				if (cancelled) {
					second = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, first.id);
					return;
				} else if (first != null) {
					second = null;
					final Resources res = getResources();
					if (res != null) {
						// The expanded playlist keeps the original id and name, and copies artwork,
						// description, author and category below.
						playlistExpander = new Playlist.PlaylistBuilder(first.id, first.name);
						if (playlistExpander != null) {
							final String[] fileRefs = res.getStringArray(filesResId);
							final String[] titleList = res.getStringArray(titlesResId);
							final String[] descriptionList = res.getStringArray(descriptionsResId);
							final String[] trackTypeList = res.getStringArray(trackTypesResId);
							playlistExpander.artwork = first.artwork;
							playlistExpander.description = first.description;
							playlistExpander.author = first.author;
							playlistExpander.category = first.category;
							second = playlistExpander.addTracks(fileRefs, titleList, descriptionList, trackTypeList)
									.build();
						}
					}
				} else {
					second = null;
				}

				// addTracks and build may be interrupted by a cancel from the main thread, so the
				// builder's flag is checked before the result is trusted.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, firstPlaylistId);
					return;
				}

				if (second != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Gets the expanded playlist; currentPlaylist is replaced just after.
					AudioService.onPlaylistExpanded(second);

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = second;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, second.id);

					broadcaster.sendBroadcast(broadcastIntent);
					// The save runs after the EXPANDED broadcast, so receivers get that first and
					// then SAVED or ERROR.
					if (save) {
						savePlaylist(second, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, firstPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With status set to SAVING first, onDestroy will not cancel the store; a null
				// currentPlaylist makes savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist first = currentPlaylist;


				filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(first, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//  Do Nothing
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded, was not cancelled and is fresh enough, and null
	 * otherwise; in every case it sets status to say why. The time is read before load so that the
	 * time spent loading does not count toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long age = now - playlistStore.timestamp;
					// Age is checked only when maxAgeMillisec > 0. A negative age, where timestamp
					// is in the future, also counts as stale. Example: max 86,400,000 and loaded
					// 25 h ago gives age 90,000,000, so STALE and null.
					if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
						//  Local copy of playlist exists but is older than maxAgeMillisec
					} else {
						// Only this branch sets FRESH, and it passes the playlist to AudioService
						// before returning.
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fex) {
				setStatus(PlaylistStatus.NOT_FOUND);
				//  Local playlist doesn't exist
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist and broadcasts SAVED. A null playlist, a null or empty filename, or an
	 * IOException all fall through to the single ERROR_SAVING report at the end.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist  != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) return;

			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}



	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences == null) return;

		final SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;

		editor.putString(PREFS_KEY_STATUS, status.name());
		editor.commit();
	}

	/**
	 * Reads the stored status without needing a service instance and returns UNKNOWN if nothing
	 * has been stored. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = caller.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences == null) return status;

		if (preferences.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper that) {
		return getStatus(that) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, so a crashed or stopped service can leave them
	 * reporting LOADING, SAVING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper that) {
		final PlaylistStatus status = getStatus(that);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper that) {
		final PlaylistStatus status = getStatus(that);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 *
	 * @param context caller's context
	 * @param filename local playlist to load
	 * @return a load Intent that you can set extras and use to start the service i.e {@code android.content.Context#startService(Intent)}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio189936_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a load from this intent
		// accepts any stored copy unless the caller puts a positive value here.
		intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
		return intent;
	}

	/**
	 * The status extra is read from the field, so callers call setStatus before this. The filename
	 * and id extras are left out when null.
	 */
	private void broadcastError(String filename, String responsibleId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (responsibleId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, responsibleId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
