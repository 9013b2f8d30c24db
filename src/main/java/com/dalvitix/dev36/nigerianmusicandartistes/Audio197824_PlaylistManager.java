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
 * A service to load, expand and save playlists in local storage.
 */
public class Audio197824_PlaylistManager extends IntentService {
	/* the most recently loaded playlist */
	private static Playlist loadedPlaylist;
	
	/**
	 * Static, so the playlist outlives a single service instance and other components can read it
	 * through getLoadedPlaylist.
	 */
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/* The current status of loading/expanding/saving playlists. */
	private volatile PlaylistStatus status;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates a new intent service object.
	 */
	public Audio197824_PlaylistManager() {
		super("Audio197824_PlaylistManager");
		// This sets only the in-memory value; the status that getStatus reads is written only by
		// setStatus.
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// need to cancel loading or expanding a playlist if we destroy the service
		if (status != PlaylistStatus.SAVING) {
			// While saving, the loader field holds the saving loader, so it is not cancelled; the
			// expander is cancelled in any state.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier intent is still being handled.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Handles the intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {				
				setStatus(PlaylistStatus.LOADING);				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours, the freshness limit used when the intent carries no max
				// age.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// A cancel from the flag, the loader or the expander replaces the
					// loaded/not-loaded broadcast with CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						}
						else {
							// This carries whatever status loadPlaylist left, e.g. STALE or
							// NOT_FOUND.
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {				
				setStatus(PlaylistStatus.EXPANDING);				
				// Expansion works on the most recently loaded playlist; without one it ends in
				// ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				String studyPlanId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					studyPlanId = playlist.id;					
					// Resource ID 0 is never valid, so all four array extras must be given or
					// getStringArray throws Resources.NotFoundException.
					final int fileResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename still reads the save flag, and savePlaylist then reports
					// ERROR_SAVING; an empty name never saves.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {				
								String[] files = res.getStringArray(fileResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(typeResID);
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before success, so a cancelled build is never
					// broadcast as expanded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, studyPlanId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Broadcasting first makes the expanded playlist the loaded one before
							// it is saved.
							broadcastPlaylistExpanded(filename, expandedPlaylist);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, studyPlanId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever was last loaded or expanded; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do because it's taken care of when the service is started
			}
		}
	}
		
	/**
	 * Tries to load a playlist from local storage.
	 * @param filename the playlist file
	 * @param maxAgeMS the maximum age, in milliseconds, of the cached playlist for it 
	 * 	to be considered fresh.
	 * @return the loaded playlist, or null if it wasn't found, was stale, 
	 * couldn't be read or loading was cancelled
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {						
				// Taken before loading, so the time spent loading does not count toward the age.
				long currentTimeMS = System.currentTimeMillis();				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMS = currentTimeMS - loader.timestamp;
					// A maxAgeMS of 0 or less turns the check off, and a future timestamp
					// (negative age) counts as stale. With 86400000, a file saved 25 hours ago is
					// stale.
					if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {								
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
				
	/** Saves the given playlist to local storage. */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {			
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Any failure, including a null playlist or filename, reports ERROR_SAVING.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
		
	/**
	 * Persisted so other components can read it through getStatus; broadcastError and
	 * broadcastPlaylistNotLoaded read the in-memory field, so call this before them.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(STATUS, status.name());
				// commit writes synchronously, so the value is stored before the next broadcast
				// goes out.
				ed.commit();
			}
		}
	}
	
	/** Gets the current playlist status. */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(NAME, 0);
		if (prefs != null && prefs.contains(STATUS)) {			
			String statusValue = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(statusValue);				
		}
		return status;
	}
		
	/** True if expanding the current playlist, otherwise false. */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);		
		return status == PlaylistStatus.EXPANDING;
	}
	
	/** True if loading or expanding the current playlist, otherwise false. */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/** True if expanding or saving the current playlist, otherwise false. */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {		
		Intent intent = new Intent(
			ACTION_LOAD, null, context, 
			Audio197824_PlaylistManager.class);		
		intent.putExtra(EXTRA_FILENAME, filename);				
		// 0 turns off the age check, so any cached file that is found is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();				
		broadcastIntent.setAction(BROADCAST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before broadcasting so receivers can read it through getLoadedPlaylist.
		setLoadedPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();				
		broadcastIntent.setAction(BROADCAST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setLoadedPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();				
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String studyPlanId) {
		Intent broadcastIntent = new Intent();				
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the status set just before, so callers must call setStatus first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (studyPlanId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, studyPlanId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * NAME is a compile-time constant, so it is already set when the action constants below call
	 * this during class initialisation; a computed NAME would make them start with "null.".
	 */
	public static String getActionPrefix() {
		return NAME + ".";
	}
	
	/** The name identifying the service, used for its preferences and as the action prefix. */
	private static final String NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager";
	
	/** Load a playlist from disk. */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	/** Expand the loaded playlist. */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	/** Save the loaded playlist to disk. */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/** Cancel loading or expanding the loaded playlist. */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * "com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.broadcast.PLAYLIST_LOADED" - a  
	 * playlist has been loaded.
	 */
	private static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * "com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" - a
	 * playlist couldn't be loaded.
	 */
	private static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * "com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.broadcast.PLAYLIST_SAVED" - a 
	 * playlist has been saved.
	 */
	private static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * "com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.broadcast.PLAYLIST_EXPANDED" - a 
	 * playlist has been expanded.
	 */
	private static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";	
	
	/**
	 * "com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.broadcast.ERROR" - an error occurred
	 * while loading/saving/expanding a playlist.
	 */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * (int) The resource ID of the array of filenames for the tracks.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * (int) The resource ID of the array of titles for the tracks.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * (int) The resource ID of the array of descriptions for the tracks.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * (int) The resource ID of the array of track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * (String) The name of the playlist file.
	 */	
	private static final String EXTRA_FILENAME = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
	
	/**
	 * (long) The maximum age, in milliseconds, of the cached playlist for it to be 
	 * considered fresh. 
	 */	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * (String) The playlist status name (a PlaylistStatus, e.g. NOT_FOUND).
	 */	
	private static final String EXTRA_STATUS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";
	
	/**
	 * (boolean) Whether to save the playlist to disk after expanding it.
	 */	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * (String) The unique identifier of the playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * The key under which setStatus stores the status in the preferences file named NAME.
	 */
	private static final String STATUS = "STATUS";
}
