/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load request reads a file through a
 * Playlist.PlaylistLoader, checks its age, and stores the result in the static currentPlaylist. An
 * expand request rebuilds that stored playlist from four string-array resources and can save it
 * afterward. A save request writes currentPlaylist to a file. Each operation records its progress
 * as a PlaylistStatus, both in the volatile status field and in a private preferences file, so
 * other components can query it through readStatus and its helpers; a cancel intent is acted on in
 * onStartCommand on the main thread, setting the flags onHandleIntent checks.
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
 * Helper service that can be used to load or save Audio189884 playlists
 * without blocking the UI thread.
 */
public class Audio189884_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is this prefix plus a suffix, so changing it renames every
	 * action that senders and receivers must match.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189884.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.";

	/**
	 * Lets other classes build or match action names without hard-coding the prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// ---------
	// Broadcasts
	// ---------
	public static final String	ACTION_PLAYLIST_LOADED		= ACTION_PREFIX
															+ "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading finished without a playlist, for example when it is stale, not found or
	 * failed to load; EXTRA_STATUS tells receivers which of these it was.
	 */
	public static final String	ACTION_PLAYLIST_NOT_LOADED	= ACTION_PREFIX
															+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String	ACTION_PLAYLIST_EXPANDED	= ACTION_PREFIX
															+ "broadcast.PLAYLIST_EXPANDED";
	public static final String	ACTION_PLAYLIST_SAVED		= ACTION_PREFIX
															+ "broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcasts always carry EXTRA_STATUS, and carry EXTRA_FILENAME or EXTRA_PLAYLIST_ID
	 * only when the failing path knows them.
	 */
	public static final String	ACTION_ERROR				= ACTION_PREFIX
															+ "broadcast.ERROR";

	/**
	 * Static, so it outlives a single service instance and is shared with package code through the
	 * accessors below. Load replaces it, expand reads it as input and replaces it with the result,
	 * and save writes it out.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set in onCreate; every broadcast path dereferences it, so the broadcasts stay inside this
	 * app's process.
	 */
	private LocalBroadcastManager broadcastManager = null;

	// ---------
	// Statuses
	// ---------
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Reassigned by both loadPlaylist and savePlaylist, so it refers to whichever of the two ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;

	/**
	 * Flag indicating if this manager has been cancelled
	 */
	private volatile boolean cancelled = false;

	/*
	 * Intent Extras
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Holds status.name(); readers turn it back into a constant with PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "PlaylistManager.extra.STATUS";

	/*package*/ static void setCurrentPlaylist(final Playlist playlist) {

		// Plain static assignment with no locking; the worker thread also writes this field.
		currentPlaylist = playlist;
	}

	/*package*/ static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	public Audio189884_PlaylistManager() {

		// The name is given to the IntentService worker thread.
		super("Audio189884_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Must run before any intent is handled, because every result is sent through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader that is saving is not marked cancelled, so a save in progress is left to
		// finish. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
				  && (playlistLoader.isPending() || playlistLoader.isRunning())) {

				playlistLoader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
			}
		}

		if (playlistExpander != null
			      && (playlistExpander.isPending() || playlistExpander
								.isRunning())) {

			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with earlier work.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Nothing in the class resets this flag, so for the rest of this service instance
				// the load and expand branches treat their work as cancelled.
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		// The superclass queues every intent, cancel included, for onHandleIntent, which does
		// nothing with a cancel.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, which is 24 hours, when the extra is absent.
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// A missing or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);

					// Cancellation is checked only after the load returns, so a playlist that was
					// loaded is dropped if a cancel arrived meanwhile. An expander left cancelled
					// by an earlier expand also matches here.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							||

							(playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}

					if (playlist != null) {
						/*
						 * Send succes broadcast
						 */
						if (playlist != null) {
							final Intent playlistLoadedIntent = new Intent();

							playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							playlistLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;

							playlistLoadedIntent.putExtra(EXTRA_FILENAME,
									filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcastManager
									.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						/*
						 * The playlist was not loaded
						 */
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent
								.setAction(ACTION_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist set last, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						playlistNotLoadedIntent
								.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
								filename);

						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static field once, so a setCurrentPlaylist call made during expansion
				// does not change the input partway through.
				final Playlist condensedPlaylist = currentPlaylist;

				if (condensedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast((String) null, (String) null);
					return;
				}

				final String condensedPlaylistId = condensedPlaylist.id;

				Playlist expandedPlaylist = null;

				// Each id must name an existing string-array resource. Resources.getStringArray
				// throws Resources.NotFoundException for an id that does not exist, such as the
				// default 0, and nothing here catches it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the boolean extra set to true and a filename that is not empty. A
				// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(saveFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast((String) null, condensedPlaylist.id);
					return;
				} else if (condensedPlaylist != null) {
					/*
					 * Expand the condensed playlist
					 */
					final Resources res = getResources();

					if (res != null) {
						// The builder takes only the id and name; the remaining descriptive fields
						// are copied below so the expanded playlist keeps them.
						playlistExpander = new Playlist.PlaylistBuilder(condensedPlaylist.id,
								condensedPlaylist.name);

						if (playlistExpander != null) {
							final String[] files = res
									.getStringArray(filesResId);
							final String[] titles = res
									.getStringArray(titlesResId);
							final String[] descriptions = res
									.getStringArray(descriptionsResId);
							final String[] trackTypes = res
									.getStringArray(trackTypesResId);

							final Playlist.PlaylistBuilder expander = playlistExpander;
							expander.description = condensedPlaylist.description;
							expander.artwork = condensedPlaylist.artwork;
							expander.author = condensedPlaylist.author;
							expander.category = condensedPlaylist.category;

							expandedPlaylist = expander.addTracks(
									files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// onStartCommand may cancel the builder while addTracks or build is running. In
				// that case the result is discarded even if it was built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast((String) null, condensedPlaylistId);
					return;
				}

				if (expandedPlaylist != null) {
					// The status is set before AudioService is notified and before the broadcast
					// goes out.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					/*
					 * Send playlist expanded broadcast
					 */
					if (expandedPlaylist != null) {
						final Intent playlistExpandedIntent = new Intent();

						playlistExpandedIntent
								.setAction(ACTION_PLAYLIST_EXPANDED);
						playlistExpandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the condensed one, so a later expand
						// would use the expanded playlist as its input.
						currentPlaylist = expandedPlaylist;

						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);

						broadcastManager
								.sendBroadcast(playlistExpandedIntent);
					}

					// Runs on the same worker thread after the expanded broadcast. The status then
					// moves through SAVING to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, saveFilename);

					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast((String) null, condensedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// currentPlaylist may be null here, and savePlaylist reports that as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/*
				 * Do nothing
				 */

			}
		}
	}

	/**
	 * Loads a playlist from disk
	 * 
	 * @param filename
	 *            the name of the file to load
	 * @return the loaded playlist
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {

		// Returns null unless the file loaded, was not cancelled and was fresh enough. The reason
		// for a null result is left in status.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// For example, with maxAgeMillisecs 86400000 and a timestamp 90000000 ms
					// before now, age is 90000000, which exceeds the limit, so the status is STALE
					// and null is returned. A timestamp in the future gives a negative age and is
					// also stale. A maxAgeMillisecs of 0 or below skips the check.
					final long age = now - playlistLoader.timestamp;

					if (maxAgeMillisecs > 0L
							&& (age < 0L || age > maxAgeMillisecs)) {
						/*
						 * The playlist is stale
						 */
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it, so
				// a missing file is reported as NOT_FOUND and not as a general error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves the specified playlist to disk
	 * 
	 * @param playlist
	 *            the playlist to save
	 * @param filename
	 *            the name of the file to save to
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {

		// A null playlist, a null filename and an empty filename each end in ERROR_SAVING plus an
		// error broadcast, with no write attempted.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field with a saving loader lets onDestroy see the SAVING status and
		// leave this write running.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);

				// Reached only if save did not throw. The status is set before the broadcast, so
				// receivers that call readStatus see SAVED.
				setStatus(PlaylistStatus.SAVED);

				/*
				 * Send playlist saved broadcast
				 */
				final Intent playlistSavedIntent = new Intent();

				playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(playlistSavedIntent);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}

	/**
	 * Stores the specified playlist status on disk
	 * 
	 * @param newStatus
	 *            the status to store
	 */
	private void setStatus(final PlaylistStatus newStatus) {

		// The field is updated first because sendErrorBroadcast reads it; the preferences copy is
		// for callers outside this service.
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(
				PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the last stored playlist status
	 * 
	 * @return the last stored playlist status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {

		// Returns UNKNOWN when the key has never been written. A stored string that no longer
		// names a PlaylistStatus constant would make valueOf throw IllegalArgumentException.
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
				PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				readStatus = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return readStatus;
	}

	/*
	 * Class methods
	 */

	/**
	 * Indicates if the las stored status is EXPANDING
	 * 
	 * @param context
	 *            the context to use
	 * @return true if the las stored status is EXPANDING, false otherwise
	 */
	static boolean isExpanding(final ContextWrapper context) {

		// Reads the persisted value, so it works from any context even when the service is not
		// running, and may report the last state of a run that has already ended.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if the las stored status is LOADING or EXPANDING
	 * 
	 * @param context
	 *            the context to use
	 * @return true if the las stored status is LOADING or EXPANDING, false
	 *         otherwise
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {

		final PlaylistStatus storedStatus = readStatus(context);

		return storedStatus == PlaylistStatus.LOADING
				|| storedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if the las stored status is SAVING or EXPANDING
	 * 
	 * @param context
	 *            the context to use
	 * @return true if the las stored status is SAVING or EXPANDING, false
	 *         otherwise
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {

		final PlaylistStatus storedStatus = readStatus(context);

		return storedStatus == PlaylistStatus.SAVING
				|| storedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent that tells the playlist manager to load the playlist
	 * with the specified filename in the specified context.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio189884_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 turns the staleness check off, so the file is accepted whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Sends an error broadcast including the specified filename and playlist id
	 * 
	 * @param filename
	 *            the filename related to the error, if any
	 * @param playlistId
	 *            the playlsitId related to the error, if any
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {

		final Intent errorIntent = new Intent();

		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so every caller sets the status before
		// calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		// Extras that are null are left out completely, so receivers should treat a missing extra
		// as unknown.
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	/*
	 * Intent Actions
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Also used by readStatus, so the writer and the readers share one preferences file.
	 */
	static final String PREF_FILE = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189884.PlaylistManager";

	/*
	 * Intent Extras
	 */

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A long in milliseconds. A value of 0 or below turns the age check off, and leaving it out
	 * gives 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "PlaylistManager.extra.MAX_AGE_MILLISECS";
}
