/*
 * Runs playlist jobs (load a file, expand the current playlist from resource arrays, save it) one
 * at a time on the IntentService worker thread and reports each outcome through local broadcasts.
 * Every status change is written to SharedPreferences, so the static queries can read it from any
 * context without a service instance. The static currentPlaylist links the jobs: a successful load
 * or expand replaces it, and expand and save read it, so a playlist must be loaded or set before
 * those jobs are queued. A cancel request arrives on the main thread through onStartCommand and
 * sets volatile flags, which the worker checks once loading or building is done.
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

public class Audio188999_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance for as long as the process does; it is written
	 * both by the worker thread and through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread; broadcastError sends its current value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and checked by the load and expand branches; a fresh service
	 * instance starts with it false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the running load or save, so the main-thread cancel paths can reach it;
	 * savePlaylist replaces it with a writing loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
		
	public Audio188999_PlaylistManager() {
		super("Audio188999_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Because savePlaylist reuses playlistLoader, the SAVING check keeps a write in progress from
	 * being marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel, but not while saving.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
		}
		// Cancel expansion.
		if (playlistBuilder != null &&
			(playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy; the cancel intent is still passed on and later reaches the empty
	 * ACTION_CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancels background tasks and stops the service.
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Cancel playlist loading.
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
			}
			// Cancel expansion.
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// Stop the service.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Loads a playlist file and sends a broadcast when loaded.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);
				// Load the playlist.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, so a playlist that finished loading
					// just before the cancel is dropped and the status becomes CANCELLED_LOADING.
					if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast the event.
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			   					// currentPlaylist changes only on success; a failed or stale load
			   					// keeps the previous playlist.
			   					currentPlaylist = playlist;
			   					broadcast.putExtra(EXTRA_FILENAME, filename);
			   					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			   					localBroadcastManager.sendBroadcast(broadcast);
							}					
						} else {
							// Broadcast an error and send the status in the intent.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		   					// Gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
		   					broadcast.putExtra(EXTRA_STATUS, status.name());
		   					broadcast.putExtra(EXTRA_FILENAME, filename);
		   					localBroadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// Builds the playlist and then broadcasts an event.
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Missing resource-id extras default to 0.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
            		// Populate params and build the expanded playlist.
            		playlistId = playlist.id;
					Resources res = getResources();
	            	int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// Saving requires the extra to be true and the filename to be non-empty; a
	        		// null filename still passes this test, and savePlaylist then reports
	        		// ERROR_SAVING.
	        		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		// Cancelled?
	        		if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError((String) null, playlist.id);
    					return;
	        		} else if (playlist != null && res != null) {
						playlistBuilder = new Playlist.PlaylistBuilder(
							playlist.id, playlist.name);
						if (playlistBuilder != null) {
		            		String[] files = res.getStringArray(resId);
		            		String[] titles = res.getStringArray(titlesId);
		            		String[] descriptions = res.getStringArray(descriptionsId);
		            		String[] trackTypes = res.getStringArray(trackTypesId);
		                		// Copies playback settings and text from the source playlist so
		                		// the expanded one keeps them.
		                		playlistBuilder.repeatMode = playlist.repeatMode;
		                		playlistBuilder.shuffleMode = playlist.shuffleMode;
		                		playlistBuilder.description = playlist.description;
		                		playlistBuilder.author = playlist.author;
	                		// Build it. 
	                		expandedPlaylist = 
	                			playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
	        		}
	        		// If cancelled, broadcast an error.
            		if (playlistBuilder != null && playlistBuilder.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError((String) null, playlistId);
                	}
	        		// Otherwise broadcast the expanded event.
                	else if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
                		if (expandedPlaylist != null) {
            				// Broadcast the event.
            				Intent broadcast = new Intent();
            				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	       					currentPlaylist = expandedPlaylist;
	       					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            				localBroadcastManager.sendBroadcast(broadcast);
                		}					
                		// If saving, save.
                		if (saveAfterExpanding) {
                			savePlaylist(expandedPlaylist, filename);
                		}
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
            		}
				} else {
        			// Reached when there is no current playlist, so playlistId is null and the
        			// error broadcast carries only the status.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}
			}
			// Saves a playlist file and then broadcasts an event.
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or a missing filename makes savePlaylist broadcast
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			// Cancelling is handled in onStartCommand.
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	// Blocking method (not asynchronous).
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so time spent reading the file doesn't add to
				// the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// When the loader is cancelled, no status is set here; the caller sees the
				// cancellation and sets CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// The playlist is stale if older than the max age (no limit if 0 or less).
					long playlistAgeMilliseconds = now - playlistLoader.timestamp;
					if (maxAgeMilliseconds > 0 && 
						(playlistAgeMilliseconds < 0 || 
						playlistAgeMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
	    				// Create the playlist.
	    				playlist = playlistLoader.toPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// Playlist file not found.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// Error loading the playlist.
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * On success sends BROADCAST_PLAYLIST_SAVED with the filename; on any failure sends
	 * BROADCAST_ERROR with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Broadcast an error with status.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				// Write the playlist.
				playlistLoader.save(this, filename);
				// Broadcast success.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// Broadcast error with status.
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a component calling getStatus right after sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save the preference.
		SharedPreferences settings = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLISTMANAGER_PREFS_STATUS_NAME, status.name());
				editor.commit();
			}
		}
	}
		
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Load the last saved preference to get current status.
		SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PLAYLISTMANAGER_PREFS_STATUS_NAME)) {
			status = PlaylistStatus.valueOf(settings.getString(PLAYLISTMANAGER_PREFS_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the stored status, not the field, so they work from any context, even
	 * with no running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio188999_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 loads the playlist regardless of its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}
	
	/**
	 * Sends whatever status is current, so callers set the status first; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private static final String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio188999.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from actions and broadcasts, so receivers must use these
	 * constants rather than build keys from getActionPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	// ACTIONS
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// BROADCASTS
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// EXTRAS
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// VALUES
	
	// 24 hours.
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 24L * 60 * 60 * 1000;
	
	// Preference names.
	private static final String PLAYLISTMANAGER_PREFS_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio188999.PlaylistManager";
	private static final String PLAYLISTMANAGER_PREFS_STATUS_NAME = "STATUS";
	
}
