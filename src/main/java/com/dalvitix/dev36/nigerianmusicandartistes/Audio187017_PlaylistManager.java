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
 * Handles LOAD, EXPAND and SAVE one at a time on a worker thread. CANCEL is acted on in
 * onStartCommand(). Each status is also written to SharedPreferences so other components can read
 * it through getStatus().
 */
public class Audio187017_PlaylistManager extends IntentService {

	// current playlist, shared through static accessors:
	private static Playlist currentPlaylist = null;
	/**
	 * Replaced only after a successful load or expansion, and read by EXPAND and SAVE when they
	 * run, so a queued SAVE writes whichever playlist is current at that moment.
	 */
	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	// Actions this service responds to:
	private static final String _ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio187017.PlaylistManager.";
	private static final String ACTION_LOAD = _ACTION_PREFIX + "action.LOAD";
	static public String getActionPrefix() { return _ACTION_PREFIX; }
	private static final String ACTION_EXPAND = _ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = _ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = _ACTION_PREFIX + "action.CANCEL";

	// Broadcasts that this service sends:
	static final String BROADCAST_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_NOT_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_EXPANDED = _ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_SAVED = _ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = _ACTION_PREFIX + "broadcast.ERROR";

	// Parameters for the ACTION_LOAD and ACTION_SAVE broadcast intents:
	private static final String EXTRA_FILENAME = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Parameters for the ACTION_EXPAND broadcast intent:
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Status parameter of the broadcasts:
	private static final String EXTRA_STATUS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";

	// SharedPreferences file and key that hold the status:
	private static final String PREFS_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio187017.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// status of the service:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// LocalBroadcastManager for in-app broadcasts:
	private LocalBroadcastManager broadcastManager = null;

	// Constructor:
	public Audio187017_PlaylistManager() {
		// The name given to the superclass names the worker thread that runs onHandleIntent().
		super("Audio187017_PlaylistManager");
	}

	// Loader and expander of the current operation; volatile so that a
	// cancel request handled in onStartCommand() reaches them:
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	// onCreate():
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// onDestroy():
	@Override public void onDestroy() {
		// While status is SAVING, a save under way is not marked cancelled, so a write in progress
		// runs to its end; otherwise a running load or save is cancelled.
		if (status != PlaylistStatus.SAVING)
			if (store != null)
				if (store.isPending() || store.isRunning())
					store.state = Playlist.PlaylistLoader.LoadState.cancelledState;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	// onStartCommand():
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// handle the ACTION_CANCEL intent immediately, even though intents are
		// only delivered in serial order to onHandleIntent()
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never reset in this instance: every later LOAD or EXPAND it handles reports
				// cancellation until the service is created again.
				cancelled = true;
				// cancel a running load:
				if (store != null)
					store.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				// cancel a running expansion:
				if (expander != null)
					expander.cancel();
				// onDestroy() follows, which cancels any loader or expander still running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, so it also reaches onHandleIntent(), where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// onHandleIntent():
	@Override protected void onHandleIntent(Intent intent) {
		// called on a worker thread:
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms;
				// createLoadIntent() passes 0 instead, which turns the check off.
				final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				// A null or empty name is reported as ERROR_LOADING without trying to load.
				if (filename != null && !"".equals(filename)) {

					Playlist pl = loadPlaylist(filename, maxAgeMillis);

					// Checked after the load so that a cancel arriving mid-load discards a
					// playlist even if one came back. An expander left from an earlier expansion
					// counts too.
					if (cancelled || (store != null && store.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (pl != null) {
						// tell the world that we've loaded a Playlist object:
						if (pl != null) {
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers calling getCurrentPlaylist()
							// see the new playlist.
							currentPlaylist = pl;
							bcast.putExtra(EXTRA_FILENAME, filename);
							bcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(bcast);
						}
					} else {
						// something went wrong; tell the world about our predicament:
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist() left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						bcast.putExtra(EXTRA_STATUS, status.name());
						bcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcast);
					}
				} else {
					// no file name given:
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// which Playlist are we expanding?
				Playlist pl = currentPlaylist;
				// Expansion works on the playlist left by the last load or expansion; with none,
				// the error carries no id.
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// read the resource ids, and whether to save the expanded Playlist:
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int desnsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// Only an empty name turns saving off here. A null name still lets save be set,
				// and savePlaylist() then reports ERROR_SAVING.
				if (!"".equals(filename))
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// expand the Playlist if needed:
				Playlist epl = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else if (pl != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(desnsResId);
							String[] trackTypes = res.getStringArray(typesResId);
							// Only the tracks are rebuilt; these fields carry over from the source
							// playlist.
							expander.description = pl.description;
							expander.artwork = pl.artwork;
							expander.author = pl.author;
							expander.category = pl.category;
							epl = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// what if we were cancelled while expanding track metadata?
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				}

				if (epl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(epl);
					// tell the world that we've expanded a Playlist object:
					if (epl != null) {
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, as after a load.
						currentPlaylist = epl;
						bcast.putExtra(EXTRA_PLAYLIST_ID, epl.id);
						broadcastManager.sendBroadcast(bcast);
					}
					// save the modified playlist:
					if (save)
						savePlaylist(epl, filename);
				} else {
					// something went wrong:
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pl.id);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing name ends in an ERROR_SAVING broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do, cancelling was done in onStartCommand()
			}
		}
	}

	// loadPlaylist() -- called from onHandleIntent():
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist pl = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			// FileNotFoundException is caught ahead of IOException, its superclass, so a missing
			// file reports NOT_FOUND rather than ERROR_LOADING.
			try {
				// Taken before load() so the time spent reading does not add to the file's age.
				long storageTimestamp = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled load returns null and leaves the status at LOADING; a failed one sets
				// ERROR_LOADING.
				if (!store.isCancelled() && !store.hasFailed()) {
					// get last modification timestamp, and compare against max age of file:
					long staleFileMillis = storageTimestamp - store.timestamp;
					// Example: with a limit of 86,400,000 ms, a file stamped 90,000,000 ms earlier
					// is STALE. A stamp later than now gives a negative age and is STALE as well.
					if (maxAgeMillis > 0 && (staleFileMillis < 0 || staleFileMillis > maxAgeMillis)) {
						// the file is too old (or from the future):
						setStatus(PlaylistStatus.STALE);
					} else {
						// Get the Playlist object back.
						pl = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// nothing to do, playlist will be null
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	// savePlaylist(Playlist pl, String filename) -- called from onHandleIntent():
	private void savePlaylist(final Playlist pl, final String filename) {
		// Any of these failing goes straight to the error path below.
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// From here on, CANCEL and onDestroy() act on this saver rather than on the last
			// loader.
			store = new Playlist.PlaylistLoader(pl);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// tell the world that we've saved a Playlist object:
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_SAVED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bcast);
					// Skips the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// if we are here, something went wrong:
		// first, store the current status in the SharedPreferences:
		setStatus(PlaylistStatus.ERROR_SAVING);
		// then tell the world about our predicament:
		broadcastError(filename, null);
	}

	// status notification methods:
	private void setStatus(PlaylistStatus status) {
		// The field is set first so that broadcasts built afterwards carry this status.
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, status.name());
				// commit() blocks until the value is on disk; setStatus() is called from the
				// worker thread.
				ed.commit();
			}
		}
	}
	/**
	 * Gives UNKNOWN if no status was ever stored. A stored name that is not a PlaylistStatus
	 * constant makes valueOf() throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * The max age of 0 turns staleness off, so any file that loads is FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio187017_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 turns off the staleness check:
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// error broadcast helper function:
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bcast);
	}
}
