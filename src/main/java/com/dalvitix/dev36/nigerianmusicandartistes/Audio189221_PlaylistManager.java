/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: load reads a
 * playlist file through Playlist.PlaylistLoader and rejects stale ones, expand rebuilds the static
 * current playlist from string-array resources through Playlist.PlaylistBuilder and may save it,
 * and save writes the current playlist to a file. Each outcome is sent as a local broadcast, and
 * each status is kept in a volatile field and in shared preferences, which the static helpers
 * read. A successful load or expand replaces the static current playlist. Cancel requests are
 * caught in onStartCommand on the main thread, so they reach a loader or builder mid-job.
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

public class Audio189221_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.dalvitix.dev36.nigerianmusicandartistes";
	/**
	 * Every action and broadcast name starts with this prefix, so a receiver can match them all by
	 * testing for it.
	 */
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio189221.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Extra keys use their own prefix without the Audio189221 part, so they do not share the
	 * action prefix.
	 */
	private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Static, so it outlives each service instance; load and expand replace it on success, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread by onDestroy, so it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and checked by load and expand on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the latest loader, for a load or a save, so cancel and onDestroy can reach it while it
	 * runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio189221_PlaylistManager() {
		super("Audio189221_PlaylistManager");
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is saving is left alone so the file write finishes, while a pending or running
	 * builder is always cancelled.
	 */
	@Override public void onDestroy() {
		// Stop a running loader unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel acts at once instead of
	 * waiting behind the running job; the intent is still passed on, and onHandleIntent ignores
	 * it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				if (expander != null)
					expander.cancel();

				// Stopping the service runs onDestroy, which cancels any builder still pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set status to started and preference
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent sends
				// 0, which turns the age check off in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					// Set status and preference to missing filename error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after the load returns, so any cancel flag, even a builder's from an
					// earlier expand, reports CANCELLED_LOADING and drops a playlist that did
					// load.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						// Set status to cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Notify that playlist has been loaded
							if (playlist!=null) {
								final Intent localIntent1 = new Intent();
								localIntent1.setAction(ACTION_PLAYLIST_LOADED);
								localIntent1.addCategory(Intent.CATEGORY_DEFAULT);
								// The application keeps only one current playlist that
								// should be the most recently loaded one of the last
								// loading or expanding type.
								setCurrentPlaylist(playlist);
								localIntent1.putExtra(EXTRA_FILENAME, filename);
								localIntent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(localIntent1);
							}
						} else {
							// Notify that playlist could not be loaded
							final Intent localIntent1 = new Intent();
							localIntent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
							localIntent1.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent1.putExtra(EXTRA_STATUS, status.name());
							localIntent1.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(localIntent1);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set status to started and preference
				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so the whole expand works on one playlist even if the static
				// is replaced meanwhile.
				final Playlist collapsedPlaylist = currentPlaylist;
				if (collapsedPlaylist == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				} else {
					final String playlistId = collapsedPlaylist.id;

					Playlist playlist = null;
					// Each id defaults to 0, which getStringArray cannot resolve, so callers must
					// send all four resource ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// Set status and preference to cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, collapsedPlaylist.id);
						return;
					} else if (collapsedPlaylist != null) {
						// Get resources
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the slow addTracks and build calls so a
							// cancel can reach it; it keeps the collapsed playlist's id and name.
							expander = new Playlist.PlaylistBuilder(
								collapsedPlaylist.id, collapsedPlaylist.name);
							if (expander != null) {
								String[] playlistFiles = resources.getStringArray(filesResId);
								String[] playlistTitles = resources.getStringArray(titlesResId);
								String[] playlistDescriptions =
									resources.getStringArray(descriptionsResId);
								String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
								// Cache unchanged fields
								expander.artwork = collapsedPlaylist.artwork;
								expander.description = collapsedPlaylist.description;
								expander.author = collapsedPlaylist.author;
								expander.category = collapsedPlaylist.category;
								playlist = expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}

					// A cancelled builder wins over a playlist it may still have returned.
					if (expander != null && expander.isCancelled()) {
						// Set status and preference to cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (playlist != null) {
						// Set status and preference
						setStatus(PlaylistStatus.EXPANDED);

						// Gets the expanded playlist, before the static is replaced below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// Notify that playlist has been expanded
							final Intent localIntent1 = new Intent();
							localIntent1.setAction(ACTION_PLAYLIST_EXPANDED);
							localIntent1.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced after AudioService has been told, as the comment above
							// requires.
							setCurrentPlaylist(playlist);
							localIntent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent1);
						}

						// If appropriate, save the expanded playlist
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						// Set status and preference to error expanding and return error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set status and preference to saving
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static holds; a null playlist or filename ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null if the read is cancelled or fails, or the file is stale, missing or unreadable.
	 * After a cancel the status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Load the file
		Playlist playlist = null;
		// Stored in the field before load starts so a cancel during the read can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so age is measured from when loading began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with a limit of 86,400,000: a timestamp 90,000,000 ms before now
					// gives age 90,000,000, over the limit, so STALE and null; a timestamp in the
					// future gives a negative age, also STALE.
					final long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOrSaving = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist, replacing the field, so onDestroy, seeing SAVING,
			// leaves this write running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Reached only when save returned without throwing.
					savedOrSaving = true;
					// Notify that playlist has been saved
					final Intent localIntent = new Intent();
					localIntent.setAction(ACTION_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// If there was an error, status will be error saving
		if (!savedOrSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Sent after ERROR_SAVING is set so the broadcast carries that status.
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStoredStatus call right after sees the new value; the
	 * preferences name must match the one getStoredStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences wordPlayerPrefs =
			getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio189221.PlaylistManager",
			Context.MODE_PRIVATE);
		if (wordPlayerPrefs != null) {
			final SharedPreferences.Editor prefEdit = wordPlayerPrefs.edit();
			if (prefEdit != null) {
				prefEdit.putString(
					"STATUS",
					status.name());
				prefEdit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; only setStatus writes the key, always with
	 * an enum name, so valueOf gets a valid constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			context.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio189221.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Reads the stored status, not the live field, so it works from any component without a handle
	 * on the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 disables the stale check, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio189221_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Puts the current status field in the broadcast, so each caller sets the status first;
	 * filename and id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}
}
