/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND rebuilds the current playlist with tracks from resource string
 * arrays, and SAVE writes the current playlist to a file. Results go out as local broadcasts that
 * carry a filename, playlist id or status extra. Each status change is also written to shared
 * preferences, so the static query methods can read it from any context. The loaded or expanded
 * playlist sits in a static field that outlives the service instance, and EXPAND and SAVE work on
 * that field. Cancellation arrives through onStartCommand on the main thread and reaches the
 * running job through volatile fields.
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

public class Audio197834_PlaylistManager extends IntentService {
	/**
	 * Actions accepted by onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.action.CANCEL";
	/**
	 * Results are sent through LocalBroadcastManager, so only receivers registered with this app's
	 * local manager get them.
	 */
	private static final String BR_PLAYLIST_LOADED = "com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BR_PLAYLIST_NOT_LOADED = "com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BR_PLAYLIST_EXPANDED = "com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BR_PLAYLIST_SAVED = "com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BR_ERROR = "com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
	 * match them.
	 */
	private static final String EXTRA_FILENAME = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Preferences file that holds only the "STATUS" key written by setStatus.
	 */
	private static final String PREFERENCES_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager";

	/**
	 * Static, so it is shared by every service instance and by package code through the accessors
	 * below. LOAD and EXPAND set it on success, and EXPAND and SAVE read it.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy mark it cancelled on the main thread while
	 * onHandleIntent uses it on the worker thread. savePlaylist also reuses this field for the
	 * loader that saves.
	 */
	volatile private Playlist.PlaylistLoader playlistFile;
	volatile private Playlist.PlaylistBuilder playlistBuilder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the status that setStatus mirrors to preferences; broadcasts read their
	 * status extra from here.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent. LOAD checks it after loading and EXPAND checks it before
	 * building.
	 */
	volatile private boolean cancelled;
	/**
	 * Every action and broadcast name in this class begins with this prefix, so callers can match
	 * them by it.
	 */
	public static String getActionPrefix() {
		String actionPrefix = "com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.";
		return actionPrefix;
	}
	
	/*package*/ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/*package*/ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio197834_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio197834_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every handler, and broadcastError, sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled when the service goes down. The SAVING
		// case is excluded because playlistFile then holds the saving loader, which is left
		// untouched.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.cancelledState;
		}
		if (playlistBuilder != null
				&& (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {				
				// store the fact that the user has cancelled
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
		// The cancel intent is still passed on and queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 hours in millisecs
				long maxLoadAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						60*60*24*1000);
				// A missing or empty filename sets ERROR_LOADING and sends an error broadcast with
				// no filename extra.
				if (filename != null && !"".equals(filename)) {
					// get the playlist
					final Playlist playlist = loadPlaylist(filename,
							maxLoadAge);
					// After a cancel, loadPlaylist returns null and leaves the status at LOADING.
					// This check must come before the null test so the result is reported as
					// CANCELLED_LOADING and not as NOT_LOADED.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistBuilder != null 
									&& playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// if we loaded the playlist, then broadcast it's ready
					else if (playlist != null) {
						
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									BR_PLAYLIST_LOADED);
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// also store it in our own member
							// variable
							currentPlaylist = playlist;
							// tell the listeners that this playlist
							// is available
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								BR_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						// Receivers read this to tell a stale file from a missing or unreadable
						// one.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// get the playlist we been asked to expand
				final Playlist playlistToExpand = currentPlaylist;
				Playlist playlist = null;
				String similarPlaylistFileToSave = null;
				if (playlistToExpand != null) {
					// save the playlist Id 
					final String playlistToExpandId = playlistToExpand.id; 
					// get our params from the intent we were passed
					final int filesRid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					similarPlaylistFileToSave = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still gives true here when the flag is set. savePlaylist
					// then rejects the null name with ERROR_SAVING and an error broadcast.
					boolean saveSimilarPlaylist = !"".equals(similarPlaylistFileToSave)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					// we may have been asked to cancel
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null,
								playlistToExpand.id);
						return;
					}
					// do we have a valid playlist and a place to get
					// the list of items we need to add?
					else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// we create our "empty" PlaylistBuilder shell
							// from the ID of the playlist we are expanding
							playlistBuilder =
									new Playlist.PlaylistBuilder(
										playlistToExpand.id,
										playlistToExpand.name);
							if (playlistBuilder != null) {
								// get our model elements
								String[] files = resources.getStringArray(filesRid);
								String[] titles = resources.getStringArray(titlesRid);
								String[] descriptions = resources.getStringArray(descriptionsRid);
								String[] trackTypes = resources.getStringArray(trackTypesRid);
								// the settings are taken from the original
								// playlist, then the items are added to
								// expand it
								playlistBuilder.artwork = playlistToExpand.artwork;
								playlistBuilder.author = playlistToExpand.author;
								playlistBuilder.description = playlistToExpand.description;
								playlistBuilder.category = playlistToExpand.category;
								playlist = playlistBuilder
									.addTracks(files, titles, descriptions,
											trackTypes)
									.build();
							}
						}
					}
					// we may have been asked to cancel
					if (playlistBuilder != null
							&& playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null,
								playlistToExpandId);
					}
					// if we got here, then we must have expanded
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// let the service know about the playlist
						AudioService.onPlaylistExpanded(playlist);
						// tell others that it's been expanded
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									BR_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// also set our private static variable
							// so that the current playlist can be retrieved
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// should we save this playlist?
						if (saveSimilarPlaylist) {
							// The outcome of this save is broadcast on its own, as PLAYLIST_SAVED
							// or as an error.
							savePlaylist(playlist,
									similarPlaylistFileToSave);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null,
								playlistToExpandId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null,
							(String) null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// Saves whatever the static playlist holds. If that is null, or the filename is
				// null or empty, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads without being cancelled or failing and is fresh
	 * enough. Any other outcome returns null and leaves its reason in status (STALE, ERROR_LOADING
	 * or NOT_FOUND); a cancel leaves LOADING for the caller to detect. A fresh playlist is handed
	 * to AudioService before it is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// try to open the file and load the playlist
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// get the current time so it's as close as possible
				// to when we started to load the file
				final long now = System.currentTimeMillis();
				// read the file
				playlistFile.load(this, filename);
				// only go on if loading was neither cancelled nor failed
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// is the file too old?
					long fileAge = now - playlistFile.timestamp;
					// A maxAge of 0 or below skips the check, and createLoadIntent passes 0. With
					// the default of 86,400,000 ms, a file stamped 25 hours before now has a
					// fileAge of 90,000,000 and is STALE. A timestamp later than now gives a
					// negative age and is also STALE.
					if (maxAge > 0 && (
							fileAge < 0
							|| fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// convert file to a playlist now
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// let the service know about the playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader built from it and broadcasts PLAYLIST_SAVED
	 * with the filename on success. A null playlist, a null or empty filename, or an IOException
	 * falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy skips cancelling it while SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BR_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the calling thread, so the stored value is on disk before the
	 * job moves on. Static getStatus can then read it from another context, even after this
	 * instance is gone.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// also, in case our service gets brought down while we're still
		// running, save it to persistent storage
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever stored; otherwise it returns the last value setStatus
	 * wrote, even if the service that wrote it has stopped.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// try to load the current status from persistent storage
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		if (preferences != null
				&& preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it also answers for a service that is no longer running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra tells receivers which step failed or was cancelled. Filename and playlist
	 * id are added only when they are given.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BR_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Builds a LOAD intent for startService. A max age of 0 makes loadPlaylist skip the age check,
	 * so a stored file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD,
				null, context, Audio197834_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// pass a max age of 0 so we don't care how old the file is
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}
}
