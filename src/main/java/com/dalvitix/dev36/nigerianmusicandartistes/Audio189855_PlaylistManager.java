/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast and records a PlaylistStatus in shared preferences.
 * onStartCommand runs on the main thread and acts on CANCEL at once by setting flags on the loader
 * and builder that the worker thread is checking. onHandleIntent handles LOAD, EXPAND and SAVE in
 * queue order. LOAD and EXPAND store their result in a static field, and EXPAND and SAVE read from
 * it, so they act on whatever was stored last. Every status change goes through setStatus, which
 * lets the static getStatus helpers read the state from any context without binding to the
 * service.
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

public class Audio189855_PlaylistManager extends IntentService {
	
	/**
	 * Actions use the "Audio189855.PlaylistManager." prefix but extras use "PlaylistManager.", so
	 * build keys from these constants and do not type them by hand.
	 */
	final private static String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189855.PlaylistManager.";
	final private static String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.";
	/**
	 * LocalBroadcastManager sends the broadcast constants, so only receivers in this process get
	 * them. STATUS_EXTRA carries a PlaylistStatus name, not an ordinal.
	 */
	final public static String
			LOAD_ACTION = ACTION_PREFIX + "action.LOAD",
			CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL",
			EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND",
			SAVE_ACTION = ACTION_PREFIX + "action.SAVE",
			LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
			NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
			EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
			ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR",
			FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME",
			MAX_AGE_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
			FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID",
			TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID",
			DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
			TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
			SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
			PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID",
			STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS",
			SHARED_PREFERENCES_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189855.PlaylistManager",
			STATUS_PREFERENCE = "STATUS";
	
	/**
	 * This is set in onCreate, and every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	/**
	 * The field is static, so the playlist outlives each service instance and other classes in the
	 * package can still read it after the service stops.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader field holds the loader that is saving
		// (savePlaylist replaces it), so it is not cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() ||
				loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent works through a single queue, so a
			// cancel placed in that queue would only run after the current job. super still queues
			// the intent, and onHandleIntent then ignores it.
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The 24-hour default applies only when the extra is absent. createLoadIntent
				// sends 0, and loadPlaylist treats 0 as "never stale".
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_EXTRA, 86400000); // 24 hours
				// A null or empty filename ends the job with ERROR_LOADING. For null, the error
				// broadcast has no filename extra.
				if (filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				// This check runs after loading, so a cancelled job reports CANCELLED_LOADING even
				// when a playlist came back, and that playlist is not stored as current.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(LOADED_BROADCAST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra(FILENAME_EXTRA, filename);
						loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(NOT_LOADED_BROADCAST);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
					notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no earlier LOAD or EXPAND, this is null and the job ends at the
				// ERROR_EXPANDING branch below.
				final Playlist oldPlaylist = getCurrentPlaylist();
				String expandedPlaylistId = null;
				Playlist expandedPlaylist = null;
				if (oldPlaylist != null) {
					expandedPlaylistId = oldPlaylist.id;
					// Each resource ID defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0),
							titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0),
							descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0),
							trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					boolean saveAfterExpanding = false;
					// "".equals(null) is false, so a null filename still reads the flag. With the
					// flag set to true, savePlaylist then gets null, rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					}
					// If a cancel arrived before this point, the resource arrays are never read
					// and no builder is made.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast((String) null, oldPlaylist.id);
					}
					else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (builder != null) {
								final String[] files = res.getStringArray(filesResId),
										titles = res.getStringArray(titlesResId),
										descriptions = res.getStringArray(descriptionsResId),
										trackTypes = res.getStringArray(trackTypesResId);
								// The builder takes the old playlist's artwork, author, category and
								// description as references, and addTracks then adds the resource
								// tracks.
								builder.artwork = oldPlaylist.artwork;
								builder.author = oldPlaylist.author;
								builder.category = oldPlaylist.category;
								builder.description = oldPlaylist.description;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel has already been reported above.
					}
					else if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast((String) null, expandedPlaylistId);
					}
					else {
						if (expandedPlaylist != null) {
							// The status is set and AudioService is told about the expanded
							// playlist before it replaces the current one and before
							// EXPANDED_BROADCAST goes out.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent playlistUpdatedIntent = new Intent();
								playlistUpdatedIntent.setAction(EXPANDED_BROADCAST);
								playlistUpdatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								playlistUpdatedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
								broadcastManager.sendBroadcast(playlistUpdatedIntent);
							}
							// The save runs after the EXPANDED broadcast, so receivers see
							// EXPANDED first and then SAVED or ERROR.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast((String) null, expandedPlaylistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast((String) null, expandedPlaylistId);
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(currentPlaylist, filename);
			}
			else if(CANCEL_ACTION.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file was read and is fresh. Otherwise it returns null and
	 * leaves the status at STALE, NOT_FOUND or ERROR_LOADING, or at LOADING if the loader was
	 * cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading. For example, now = 1,000,000 and timestamp
				// = 900,000 gives an age of 100,000 ms, which is fresh under the 86,400,000
				// default. A negative age (file dated in the future) counts as stale.
				long fileAgeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					fileAgeMillisecs = (fileAgeMillisecs - loader.timestamp);
					// With maxAgeMillisecs at 0 or below, as createLoadIntent sends, the age test
					// is skipped and any file that reads successfully counts as FRESH.
					if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists, never about stale ones.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Success sends SAVED_BROADCAST and returns early. Null input, an empty filename and an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the shared loader field with a loader built from the playlist.
			// onDestroy checks for SAVING so that it does not cancel this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistUpdatedIntent = new Intent();
				playlistUpdatedIntent.setAction(SAVED_BROADCAST);
				playlistUpdatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistUpdatedIntent.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(playlistUpdatedIntent);
				return;
			}
			catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * commit writes the preference synchronously, so the status is stored before any broadcast
	 * that follows and getStatus reads it from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException for
	 * a stored string that is not a PlaylistStatus name, and setStatus only ever writes names.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREFERENCE)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/* START Factory Methods */
	static Intent createLoadIntent(Context context, String filename) {
		// This is an explicit intent aimed at this service. The max age of 0 turns off the
		// freshness check, so any readable file loads.
		Intent loadIntent = new Intent(LOAD_ACTION, null, context,
				Audio189855_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_EXTRA, filename);
		loadIntent.putExtra(MAX_AGE_EXTRA, 0l);
		return loadIntent;
	}
	/* END Factory Methods */
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		// The status extra is the current field value, so callers must call setStatus before this.
		// The filename and playlist ID are added only when they are non-null.
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			errorIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio189855_PlaylistManager() {
		super("Audio189855_PlaylistManager");
	}
}
