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
public class Audio192026_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared through getCurrentPlaylist and
	 * setCurrentPlaylist. It is replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;// The currently loaded playlist. May be more recent than the file on disk if it was expanded after loading.
	
	/**
	 * These fields are volatile because the worker thread assigns them in onHandleIntent, while
	 * onStartCommand and onDestroy read and cancel them on the main thread.
	 */
	private volatile
		Playlist.PlaylistLoader plm;
	private volatile
		Playlist.PlaylistBuilder expander;
	private volatile
		boolean cancelled;
	/**
	 * Each new instance starts at UNKNOWN, but the last value written by setStatus stays in the
	 * shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	public Audio192026_PlaylistManager() {
		super("Audio192026_PlaylistManager");
	}
	
	//////////////////////////////////////[ Service lifecycle functions ]//////////////////////////////////////
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is left alone, so destroying the service does not
		// cancel a save in progress.
		if (status != PlaylistStatus.SAVING && plm != null && (plm.isPending() || plm.isRunning())) {
			plm.state = Playlist.PlaylistLoader.LoadState.cancelledState;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Cancel is handled here because onStartCommand runs on the main thread. onHandleIntent only
	 * runs after earlier queued intents finish, which would be too late to stop them.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class sets this back to false, so after a cancel every later
				// request to this instance is treated as cancelled.
				this.cancelled = true;
				if (plm != null) {
					plm.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so a CANCEL intent also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/////////////////////////////////////////[ IntentService methods ]/////////////////////////////////////////
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
				if (ACTION_LOAD.equals(action)) {
				// Load a file from disk.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the 24-hour MAX_STALE limit applies. createLoadIntent
				// passes 0 to turn the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_STALE);
					if (filename != null && !"".equals(filename)) {
						final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
						// Ignore the result if cancelled.
						if (cancelled || (plm != null && plm.isCancelled()) || (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							return;
						} else if (loadedPlaylist != null) {
							// Loaded playlist ok.
							if (loadedPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Audio192026_PlaylistManager.currentPlaylist = loadedPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcaster.sendBroadcast(broadcast);
							}
							return;
						} else {
							// Failed to load playlist.
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
							return;
						}
					} else {
						// A missing or empty filename is reported as ERROR_LOADING without
						// touching the disk.
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
			// Expand a playlist using one of the preset lists in the resources XML.
			if (oldPlaylist != null) {
				Playlist expandedPlaylist = null;
				final String oldPlaylistID = oldPlaylist.id;
				// All four resource IDs must be supplied. A missing extra gives 0, and
				// getStringArray throws Resources.NotFoundException for that ID.
				final int filesArrayResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesArrayResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsArrayResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesArrayResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							final String[] filesArray = resources.getStringArray(filesArrayResID);
							final String[] titlesArray = resources.getStringArray(titlesArrayResID);
							final String[] descriptionsArray = resources.getStringArray(descriptionsArrayResID);
							final String[] trackTypesArray = resources.getStringArray(trackTypesArrayResID);
							// The builder only takes the id and name, so the remaining details
							// are copied across to keep them on the expanded playlist.
							expander.description = oldPlaylist.description;
							expander.category = oldPlaylist.category;
							expander.author = oldPlaylist.author;
							expander.artwork = oldPlaylist.artwork;
							expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray,
									trackTypesArray)
									.build();
						}
					}
				}
				// The builder is checked after build because a cancel from onStartCommand can land
				// while tracks are being added.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistID);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Expanded the playlist and warned the AudioService, ok.
					if (expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio192026_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Failed to expand playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistID);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			} else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. Cancelling is handled in onStartCommand().
			}
		}
		
		return;
	}

	///////////////////////////////////////////[ Service methods ]/////////////////////////////////////////////
	/**
	 * Loads a playlist from storage if the file is newer
	 * than the specified age in milliseconds.
	 * @param filename name of the file on disk
	 * @param maxAgeMilliSecs maximum age in milliseconds
	 * @return the loaded playlist, or null in the case of an
	 * expired playlist or error.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		plm = new Playlist.PlaylistLoader();
		Playlist newPlaylist = null;
		if (plm != null) {
			try {
				// The time is taken before reading, so the read's own duration does not count
				// toward the file's age.
				final long nowMilliSecs = System.currentTimeMillis();
				plm.load(this, filename);
				if (plm.isCancelled() || plm.hasFailed()) {
					// user cancelled or there was an error.
					if (!plm.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long ageMilliSecs = nowMilliSecs - plm.timestamp;
					// A limit of 0 or less disables the check. A negative age (timestamp in the
					// future) counts as stale. Example: with a limit of 86400000 and a file
					// written 25 hours ago, the age is 90000000, so the playlist is STALE and null
					// is returned.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						// File too old to load.
						setStatus(PlaylistStatus.STALE);
					} else {
						// File is newer than the limit, or limit was < 1.
						newPlaylist = plm.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * Saves the specified playlist to disk with the specified filename.
	 * @param playlist the playlist to save
	 * @param filename the filename without full filepath
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader, so onDestroy and cancel now refer to this writer.
			plm = new Playlist.PlaylistLoader(playlist);
			if (plm != null) {
				try {
					plm.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					// Returning here skips the error report below. An IOException or a rejected
					// argument falls through to it.
					return;
				} catch (IOException e) {
					// Not optimal, but OK. Process will be assumed to be failed.
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		// commit writes synchronously, so readStatus in other components sees the new value as
		// soon as this returns.
		final SharedPreferences settings = getSharedPreferences(PREFS_TAG, 0);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit(); 
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_TAG, 0);
		if (settings != null && settings.contains(STATUS_KEY)) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * @return true if EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING)? true : false;
	}
	
	/**
	 * @return true if LOADING or EXPANDING
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)? true : false;
	}
	
	/**
	 * @return true if SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)? true : false;
	}
	
	/**
	 * Returns an intent that will load the specified filename
	 * regardless of its timestamp.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio192026_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Every failure, whether from loading, expanding or saving, goes out under this one action.
	 * Receivers tell them apart by EXTRA_STATUS. Filename and id are left out when null.
	 */
	private void broadcastError(final String filename, final String oldPlaylistID) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_EXPANSION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (oldPlaylistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistID);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio192026_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	//////////////////////////////////////////////[ Constants ]//////////////////////////////////////////////
	final private static long
			MAX_STALE =			86400000;// 24 hours.
	/**
	 * Every action constant starts with this prefix. Extras use EXTRA_TAG instead, so the keys
	 * differ from the action names.
	 */
	static public String
			getActionPrefix() {return TAG + '.';};
	private static final String
			TAG = "com.dalvitix.dev36.nigerianmusicandartistes.Audio192026.PlaylistManager",
			EXTRA_TAG = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager",

			ACTION_LOAD	=			TAG + ".action.LOAD",// Action for loading a file from disk.
			ACTION_EXPAND =			TAG + ".action.EXPAND",// Action for expanding the currently loaded playlist.
			ACTION_SAVE =
					TAG + ".action.SAVE",// Action to save a file to disk.
			ACTION_CANCEL =			TAG + ".action.CANCEL",// Action to cancel loading or expanding.

			ACTION_PLAYLIST_NOT_LOADED =
					TAG + ".broadcast.PLAYLIST_NOT_LOADED",// When no playlist is loaded.
			ACTION_PLAYLIST_LOADED =
					TAG + ".broadcast.PLAYLIST_LOADED",// When a playlist is loaded.
			ACTION_PLAYLIST_EXPANDED =
					TAG + ".broadcast.PLAYLIST_EXPANDED",// When a playlist is expanded.
			ACTION_PLAYLIST_SAVED =		TAG + ".broadcast.PLAYLIST_SAVED",// When a playlist is saved.
			ACTION_PLAYLIST_EXPANSION_ERROR =			TAG + ".broadcast.ERROR",// When a playlist operation failed.
			
			PREFS_TAG = TAG,
			
			EXTRA_FILES_RES_ID =
					EXTRA_TAG + ".extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID =
					EXTRA_TAG + ".extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID =
					EXTRA_TAG + ".extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID =
					EXTRA_TAG + ".extra.TRACK_TYPES_RES_ID",
			EXTRA_PLAYLIST_ID = EXTRA_TAG + ".extra.PLAYLIST_ID",
			EXTRA_FILENAME = EXTRA_TAG + ".extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS =
					EXTRA_TAG + ".extra.MAX_AGE_MILLISECS",
			EXTRA_SAVE_AFTER_EXPANDING =
					EXTRA_TAG + ".extra.SAVE_AFTER_EXPANDING",

			EXTRA_STATUS = EXTRA_TAG + ".extra.STATUS",
			STATUS_KEY =			"STATUS"
	;
}
