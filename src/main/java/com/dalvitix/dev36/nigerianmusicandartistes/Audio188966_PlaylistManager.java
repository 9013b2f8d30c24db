/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The playlist that a load or expand produces goes
 * into a static field, which a later expand or save reads from. Every status change is written
 * both to a volatile field and to shared preferences, so the static query helpers can read
 * progress without a service instance. A cancel request is caught in onStartCommand on the main
 * thread, so it can reach a loader or builder that the worker thread is using. onDestroy cancels
 * unfinished work in the same way, except that a save is left to run.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import static com.dalvitix.dev36.nigerianmusicandartistes.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio188966_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; a successful load or expand replaces it,
	 * and expand and save read it as their input.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * setStatus keeps it equal to the persisted preference.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * The most recent builder and loader are kept in fields so that the main-thread cancel path
	 * and onDestroy can mark them cancelled while the worker is using them.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Set only by a cancel request on the main thread; the worker checks it after a load returns
	 * and before an expand starts.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio188966_PlaylistManager() {
		super("Audio188966_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast below goes through this
		// app-local manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted; only a loader that is still pending or running is
		// marked cancelled.
		if ((this.status != SAVING) && (this.playlistFile != null) && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.cancelledState;
		}
		if ((this.playlistBuilder != null) && (this.playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			this.playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because queued intents wait behind the
			// one being processed, whereas this runs at once. super still queues the intent, and
			// onHandleIntent then treats it as a no-op.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; a value of 0 or less turns the
				// staleness check in loadPlaylist off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a load that was cancelled reports
					// CANCELLED_LOADING even if it produced a playlist.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
					} else {
						// The playlist is null here, and the reason is whichever status
						// loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(responseIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// Expansion builds on whatever playlist the last load or expand left in
				// currentPlaylist.
				Playlist baseStaticPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String baseId = "";
				if (baseStaticPlaylist != null) {
					baseId = baseStaticPlaylist.id;
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The flag needs a non-empty filename, but a null filename still gives true,
					// because "".equals(null) is false; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, baseId);
						return;
					} else if (baseStaticPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the base id, name, description, author,
							// category and artwork; its tracks come from the four parallel string
							// arrays.
							this.playlistBuilder = new Playlist.PlaylistBuilder(baseStaticPlaylist.id, baseStaticPlaylist.name);
							if (this.playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								playlistBuilder.description = baseStaticPlaylist.description;
								playlistBuilder.author = baseStaticPlaylist.author;
								playlistBuilder.category = baseStaticPlaylist.category;
								playlistBuilder.artwork = baseStaticPlaylist.artwork;
								expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled during build wins over any result it returned.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					} else if (expandedPlaylist != null) {
						setStatus(EXPANDED);
						// AudioService gets the expanded playlist before receivers get the
						// broadcast, and the save follows the broadcast, so receivers see EXPANDED
						// first and SAVED or ERROR_SAVING afterwards.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the file was read, is not cancelled and is fresh enough; every
	 * other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			try {
				// Taken before the read, so age is measured from when the request was handled.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled read returns null and leaves the status as it was. A failed read
				// returns null and sets ERROR_LOADING.
				if (playlistFile.hasFailed() && !playlistFile.isCancelled()) {
					setStatus(ERROR_LOADING);
				} else if (!playlistFile.isCancelled()) {
					// Example with maxAgeMillis 86,400,000 (one day): a file stamped two days
					// earlier has age 172,800,000, which is larger, so the result is STALE. A
					// timestamp in the future gives a negative age and is also STALE.
					long age = now - playlistFile.timestamp;
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(STALE);
					} else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return (playlist);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(SAVING);
			// Stored in the field so a cancel request can reach the loader during the save.
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if (this.playlistFile == null) {
				return;
			} else {
				try {
					playlistFile.save(this, filename);
					// SAVED is set only when save returns without throwing.
					setStatus(SAVED);
					final Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					responseIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(responseIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so once this returns, getStatus called from another component
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value rather than the field, so it works from any context and returns
	 * UNKNOWN if no status has been written yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREF_STATUS)) {
			final String statusName = preferences.getString(PREF_STATUS, UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return (status);
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == LOADING) || (status == EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == SAVING) || (status == EXPANDING));
	}

	/**
	 * Sets a max age of 0, which turns the staleness check off, so any file that reads
	 * successfully loads as FRESH.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio188966_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return (loadIntent);
	}

	/**
	 * The current status name is always included so receivers can tell the cause apart; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}

	public static String getActionPrefix() {
		return (ACTION_PREFIX);
	}

	/**
	 * Actions and broadcasts use this prefix; extras use EXTRA_PREFIX, which differs from it.
	 */
	final static String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio188966.PlaylistManager.";
	// Extras use a prefix without the activity name
	final static String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.";
	// SHARED PREFERENCES
	final static String SHARED_PREFS = "com.dalvitix.dev36.nigerianmusicandartistes.Audio188966.PlaylistManager";
	final static String PREF_STATUS  = "STATUS";

	// INTENT: actions
	final static String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final static String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// INTENT: extras
	final static String EXTRA_PLAYLIST_ID			   = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	final static String EXTRA_STATUS				   = EXTRA_PREFIX + "extra.STATUS";
	final static String EXTRA_FILENAME				   = EXTRA_PREFIX + "extra.FILENAME";
	final static String EXTRA_FILES_RES_ID 			   = EXTRA_PREFIX + "extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	// The maximum age in milliseconds.
	final static String EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	final static String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// BROADCAST: actions
	final static String BROADCAST_PLAYLIST_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR              = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms; this is the default maximum age for loads.
	 */
	static final long ONE_DAY_IN_MILLISECS = 1000L * 60 * 60 * 24;
}
