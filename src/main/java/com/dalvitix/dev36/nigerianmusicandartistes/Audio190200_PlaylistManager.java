/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to in-app receivers through local broadcasts. A load reads a stored
 * playlist through a PlaylistLoader and keeps it only if it is fresh enough. An expand rebuilds
 * the static current playlist from four string-array resources through a PlaylistBuilder, and can
 * save the result afterwards. A save writes the current playlist to a named file. Each step
 * records its status both in a volatile field and in shared preferences, so static helpers can
 * read it from other components. A CANCEL intent is handled on the main thread and marks whichever
 * loader or builder is in use as cancelled.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio190200_PlaylistManager extends IntentService {

	/* PlayList Manager Broadcast Actions */
	private final static String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.";
	/**
	 * Each action is the shared prefix plus a suffix; getActionPrefix exposes the prefix, and only
	 * LOAD has an intent creator below.
	 */
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * writes it on the worker thread; it also supplies the STATUS extra of error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* Intent Extra Keys */
	final private static String EXTRA_KEY_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.";
	/* Load Extras */
	final private static String EXTRA_KEY_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";
	/* Expand Extras */
	final private static String EXTRA_KEY_FILES_RES_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
	final private static String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";
	final private static String EXTRA_KEY_TITLES_RES_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
	final private static String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
	final private static String EXTRA_KEY_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
	final private static String EXTRA_KEY_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";
	final private static String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
	/* Error Extras */
	final private static String EXTRA_KEY_STATUS = EXTRA_KEY_PREFIX + "STATUS";

	/**
	 * Replaced for each request; volatile so the cancel path on the main thread sees the loader or
	 * builder the worker is using at that moment.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set by a CANCEL intent; LOAD and EXPAND check it before reporting a result.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, so every broadcast helper relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;

	// Current playlist.
	private static Playlist currentPlaylist;
	/**
	 * Static so the playlist outlives the service, which stops once its queue is empty; EXPAND and
	 * SAVE work on whatever is held here, and successful loads and expansions replace it through
	 * broadcastPlaylistIfFound.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getPlaylist() {
		return currentPlaylist;
	}


	/**
	 * The name passed to super names the worker thread.
	 */
	public Audio190200_PlaylistManager() {
		super("Audio190200_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader still pending or running is marked cancelled unless the status is SAVING, which
	 * leaves an in-progress write alone; a builder still pending or running is cancelled whatever
	 * the status.
	 */
	@Override
	public void onDestroy() {
		// Set status to cancelled if necessary
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				}
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread for each start request, before the intent is queued, so a CANCEL can
	 * reach a load or expand already running on the worker. After stopSelf the intent is still
	 * passed to super and queued, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel any ongoing load or expand
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the single worker thread, one intent at a time; each LOAD, EXPAND or SAVE path ends
	 * by setting a status and sending at least one broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int, so the multiplication
				// does not overflow before widening to long.
				final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;	// Default to 1 day
				final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// A max age of zero or less turns off the freshness check in loadPlaylist;
				// createLoadIntent passes 0L, so its loads accept a stored copy of any age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (filename == null || "".equals(filename)) {
					/* No filename given */
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The cancel check comes before the null test, so a cancelled load reports
				// CANCELLED_LOADING through the error broadcast even when a playlist came back.
				Playlist resultPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Playlist found and loaded successfully, or not?
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled())) {
					/* Cancelled */
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (resultPlaylist != null) {
					// Broadcast result
					broadcastPlaylistIfFound(resultPlaylist, filename, "com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.broadcast.PLAYLIST_LOADED");
				} else {
					/* Playlist not found or there was an error */
					Intent broadcastIntent = new Intent();
					// The status extra gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
					broadcastIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion takes id, name and metadata from the static current playlist, and
				// tracks from four string-array resource ids in the intent.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist partialPlaylist = currentPlaylist;
				if (partialPlaylist == null) {
					/* Nothing to expand */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so the error broadcasts below can name the playlist that was being
				// expanded.
				final String savePlaylistId = (partialPlaylist != null ? partialPlaylist.id : null);
				Playlist resultPlaylist = null;
				/* Get parameters */
				final int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
				// A missing extra defaults to 0, and getStringArray throws
				// Resources.NotFoundException for an id that names no resource, so all four ids
				// must be supplied.
				final int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
				final int descriptionResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// Saving needs SAVE_AFTER_EXPANDING set to true and a filename that is not empty;
				// a null filename also passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean savePlaylist = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false) : false);
				if (cancelled) {
					/* Cancelled before start */
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (partialPlaylist != null ? partialPlaylist.id : null));
					return;
				} else if (partialPlaylist != null) {
					/* Playlist found and loaded successfully */
					// Expand it
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before tracks are added so a CANCEL on the main
						// thread can reach it while addTracks runs.
						playlistBuilder = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.name);
						if (playlistBuilder != null) {
							String[] audioFiles = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionResId);
							String[] trackTypes = resources.getStringArray(trackTypeResId);
							/* Copy metadata */
							Playlist.PlaylistBuilder builder = playlistBuilder;
							// Only category, description, artwork and author carry over; the
							// tracks come from the resource arrays alone.
							builder.category = partialPlaylist.category;
							builder.description = partialPlaylist.description;
							builder.artwork = partialPlaylist.artwork;
							builder.author = partialPlaylist.author;
							resultPlaylist = builder.addTracks(audioFiles, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A builder cancelled during addTracks or build takes priority over any playlist
				// it returned.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					/* Expansion cancelled */
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, savePlaylistId);
					return;
				} else if (resultPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The broadcast below also makes the expanded playlist current, so later SAVE
					// intents write it; no filename extra is sent with PLAYLIST_EXPANDED.
					AudioService.onPlaylistExpanded(resultPlaylist);
					// Broadcast result
					broadcastPlaylistIfFound(
							resultPlaylist,
							null,
							"com.dalvitix.dev36.nigerianmusicandartistes.Audio190200" +
									".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					if (savePlaylist) {
						savePlaylist(resultPlaylist, filename);
					}
				} else {
					/* Expansion failed */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					/* Broadcast error */
					broadcastError(null, savePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Writes whatever the current playlist is; with none set or no filename,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				/* Get parameters */
				String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				/* Save playlist */
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. Handled by onStartCommand
			}
		}
	}

	/**
	 * The new loader is stored in the field so CANCEL and onDestroy can reach it. Example: with a
	 * max age of 86,400,000 and a timestamp 90,000,000 ms before now the result is STALE and null;
	 * a timestamp later than now gives a negative age, which counts as stale unless the max age is
	 * 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist resultPlaylist = null;
		if (playlistStore != null) {
			try {
				// Taken before the read, so time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled read leaves the status at LOADING and a failed one sets ERROR_LOADING;
				// both return null.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					/* Check if playlist is fresh */
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						// If not too old, load it
						resultPlaylist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified only for a fresh playlist, never for a stale
						// one.
						AudioService.onPlaylistLoaded(resultPlaylist);
					} else {
						// Playlist too stale.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported separately as NOT_FOUND; other read errors become
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return resultPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException during the write all reach the
	 * ERROR_SAVING status and error broadcast at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (!(playlist == null || filename == null || "".equals((filename)))) {
			// Set again because EXPAND calls this after reaching EXPANDED; onDestroy checks for
			// SAVING to leave this write running.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					// Returning here is what skips the error status and broadcast below on
					// success.
					return;
				} catch (IOException e) {
					// Broadcast error below
					e.printStackTrace();
				}
			}
		}
		/* Set error status */
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast error
		broadcastError(filename, null);
	}

	/**
	 * Only the playlist id travels in the intent; the playlist itself is reachable through
	 * getPlaylist. A null playlist sends nothing and leaves the current playlist unchanged.
	 */
	private void broadcastPlaylistIfFound(Playlist playlist, String filename, String broadcastActionString) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(broadcastActionString);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver calling getPlaylist sees this playlist.
			Audio190200_PlaylistManager.currentPlaylist = playlist;
			if (filename != null) broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
			broadcaster
					.sendBroadcast(broadcastIntent);
		}
	}

	//
	// Status Methods
	//
	private void setStatus(PlaylistStatus newStatus) {
		// Mode 0 is MODE_PRIVATE, the same file getStatus opens; commit writes synchronously, so a
		// getStatus call elsewhere sees the new value once this returns.
		status = newStatus;
		SharedPreferences sharedPref = getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager", 0);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN until the first setStatus writes the key; valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager",
				Context.MODE_PRIVATE
		);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				String statusName = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, so they report the last status written, even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus ps = getStatus(contextWrapper);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus ps = getStatus(contextWrapper);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	//
	//  Action creators
	public static String getActionPrefix() {
		// Exposes the private prefix shared by all four actions.
		return ACTION_PREFIX;
	}

	/**
	 * Builds an explicit LOAD intent for this service; a max age of 0 disables the freshness
	 * check.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio190200_PlaylistManager.class);
		intent.putExtra(EXTRA_KEY_FILENAME, filename);
		intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Utility Methods

	private void broadcastError(String filename, String playlistId) {
		// All failures share one ERROR action, with the current status name as the reason; the
		// filename and playlist id extras are added only when non-null, so receivers must treat
		// them as optional.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
