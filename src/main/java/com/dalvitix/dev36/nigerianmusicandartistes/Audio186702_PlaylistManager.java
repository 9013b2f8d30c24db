/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, which handles
 * queued intents one at a time, and reports each outcome through local broadcasts. A finished
 * playlist is published in a static field that callers read after the loaded or expanded
 * broadcast. The latest status is kept in a volatile field and also in private shared preferences,
 * so other components can query it through the static helpers. A cancel intent is handled on the
 * main thread in onStartCommand, which flags the running loader or builder; the worker checks
 * those flags after each step.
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

public class Audio186702_PlaylistManager extends IntentService {
	/**
	 * Holds the last playlist loaded or expanded. Because it is static, it outlives this service
	 * instance and is read through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
	 * setStatus also mirrors each value into shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept as fields, not locals, so onDestroy and onStartCommand can flag the in-flight work from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never reset, so once set it also turns later load and expand
	 * intents handled by the same instance into cancelled results.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio186702_PlaylistManager() {
		super("Audio186702_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio186702_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper relies on this, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is not marked cancelled while status is SAVING, because savePlaylist then owns
	 * the loader and is writing a playlist with it.
	 */
	@Override
	public void onDestroy() {		
		// Ensure loading/saving/expanding is cancelled if the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so cancel takes
			// effect at once instead of waiting behind the running work. The cancel intent is
			// still queued by super.onStartCommand, where onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				if (expander != null)
					expander.cancel();
				// Ensure service shuts down.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours. createLoadIntent sends 0, which turns
				// the age check in loadPlaylist off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
			    	return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading because a cancel can arrive mid-load; a playlist that
				// loaded fine is still discarded here.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			    	setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
			    	return;
				}
				
				// Broadcast success or failure to listeners.
				if (playlist != null) {
			    	if (playlist != null) {
			    		Intent loadedIntent = new Intent();
			    		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// Published before the broadcast, so receivers can read it through
			    		// getCurrentPlaylist.
			    		Audio186702_PlaylistManager.setCurrentPlaylist(playlist);
			    		loadedIntent.putExtra(EXTRA_FILENAME, filename);
			    		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    		broadcastManager.sendBroadcast(loadedIntent);
			    	}
				} else {
			    	// The status extra tells receivers why the load failed, for example STALE,
			    	// NOT_FOUND or ERROR_LOADING.
			    	Intent loadError = new Intent();
		    		loadError.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    		loadError.addCategory(Intent.CATEGORY_DEFAULT);
			    	loadError.putExtra(EXTRA_STATUS, status.name());
			    	loadError.putExtra(EXTRA_FILENAME, filename);
		    		broadcastManager.sendBroadcast(loadError);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Only expand on top of a non-null current playlist.
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the whole expansion works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist tempPlaylist = currentPlaylist;
				if (tempPlaylist != null) {
					final String playlistId = tempPlaylist.id;
					// Each of the four ids must name a string-array resource, because all four are
					// passed to getStringArray; a missing extra defaults to 0.
					int resId_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resId_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resId_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resId_trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag plus a non-empty filename. A null filename passes this
					// test, but savePlaylist rejects it and reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;
					if (cancelled) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylist.id);
				    	return;
					} else if (tempPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// The builder takes its id and name from the current playlist, then
							// copies author, artwork, description and category before the new
							// tracks are added.
							expander = new Playlist.PlaylistBuilder(tempPlaylist.id, tempPlaylist.name);
							if (expander != null) {
								String[] files = r.getStringArray(resId_files);
								String[] titles = r.getStringArray(resId_titles);
								String[] descriptions = r.getStringArray(resId_descriptions);
								String[] trackTypes = r.getStringArray(resId_trackTypes);
								expander.author = tempPlaylist.author;
								expander.artwork = tempPlaylist.artwork;
								expander.description = tempPlaylist.description;
								expander.category = tempPlaylist.category;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Catches a cancel that arrived while the builder was running.
					if (expander != null && expander.isCancelled()) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
				    	return;
					}
					if (expanded != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
				    	if (expanded != null) {
				    		Intent expandedIntent = new Intent();
				    		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Published before the broadcast, as in the load path.
				    		Audio186702_PlaylistManager.setCurrentPlaylist(expanded);
				    		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				    		broadcastManager.sendBroadcast(expandedIntent);
				    	}
						// The save runs after the expanded broadcast, so status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
			    	// Expanding needs a loaded current playlist; without one there is no id to
			    	// report.
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current. A null playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed. Status records which of these happened.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so time spent loading does not add to the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader leaves status at LOADING and returns null; onHandleIntent
				// then reports CANCELLED_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// Example: with maxAge 86400000 and a file written 90000000 ms ago, age
					// exceeds maxAge and the file is STALE. A timestamp in the future gives a
					// negative age, which is also stale. A maxAge of 0 or less skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				    	setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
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

	/**
	 * Success returns early. Every other path, including invalid input and IOException, falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
	    if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel intent now targets this saver.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
	    	try {
				loader.save(this, filename);
				
		    	setStatus(PlaylistStatus.SAVED);
		    	Intent savedIntent = new Intent();
		    	savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		    	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	savedIntent.putExtra(EXTRA_FILENAME, filename);
		    	broadcastManager.sendBroadcast(savedIntent);
		    	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * commit writes synchronously, so getStatus called from another component sees the value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		// Save the value in the member variable.
        status = value;

        // Save the same value in the shared preferences.
        SharedPreferences sharedPreferences =
        	getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
        	SharedPreferences.Editor editor = sharedPreferences.edit();
        	if (editor != null) {
                editor.putString(SHARED_PREFERENCES_STATUS, value.name());
                editor.commit();
        	}
        }
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;

		// Get the value from the shared preferences
        SharedPreferences sharedPreferences =
        	contextWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
	        if (sharedPreferences.contains(SHARED_PREFERENCES_STATUS))
	            value = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return value;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus value = getStatus(contextWrapper);
    	// While an expand runs, isExpanding, isLoading and isSaving all return true.
    	return ((value == PlaylistStatus.LOADING) || (value == PlaylistStatus.EXPANDING));
    }
    
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus value = getStatus(contextWrapper);
    	return ((value == PlaylistStatus.SAVING) || (value == PlaylistStatus.EXPANDING));
    }
    
    static Intent createLoadIntent(Context context, final String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio186702_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 disables the staleness check, so loads started with this intent accept a
    	// file of any age.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

	/**
	 * The status extra is whatever setStatus stored last. The filename and id extras are left out
	 * when null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
    	Intent errorIntent = new Intent();
    	errorIntent.setAction(BROADCAST_ERROR);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		errorIntent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private final static String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186702.PlaylistManager.";
	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Extras use a different prefix from actions, so receivers should use these constants rather
	 * than rebuild the strings.
	 */
	private final static String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.";
	final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * getStatus reads this same file through any ContextWrapper, which lets components outside the
	 * service see the status.
	 */
	private final static String SHARED_PREFERENCES = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186702.PlaylistManager";
	private final static String SHARED_PREFERENCES_STATUS = "STATUS";
}
