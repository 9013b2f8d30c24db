/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. onStartCommand runs on the main thread and handles CANCEL at once
 * by marking the loader and builder cancelled, while onHandleIntent works through LOAD, EXPAND and
 * SAVE intents one at a time. The playlist being worked on lives in a static field shared by the
 * whole process: LOAD and EXPAND replace it on success, and SAVE writes it out. Every step goes
 * through setStatus, which keeps the status both in a volatile field and in shared preferences, so
 * readStatus and its helpers can check progress from other components, and the error and
 * not-loaded broadcasts carry the status name.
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

public class Audio186703_PlaylistManager extends IntentService {
	/**
	 * The worker thread writes this field, and onStartCommand and onDestroy read or cancel it on
	 * the main thread, hence volatile; each load and each save replaces it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelRequested;
	/**
	 * Starts as UNKNOWN for each new service instance and is then changed only through setStatus,
	 * so it matches the value last stored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Being static, it outlives each service instance; EXPAND and SAVE read it, and LOAD and
	 * EXPAND replace it only when they succeed.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


    public Audio186703_PlaylistManager() {
        // The name passed to super names the worker thread that runs onHandleIntent.
        super("Audio186703_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //	Find the local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a running or pending loader is marked
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
		}

		if ((builder != null) && (builder.isRunning() || builder.isPending()))
			builder.cancel();


		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.action.CANCEL".equals(action)) {
				// Only ever set to true, so every later LOAD or EXPAND handled by this instance
				// reports a cancelled result.
				cancelRequested = true;

				//	If an asynch operation is running, cancel it.
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				if (builder != null)
					builder.cancel();

				//	Stop and self-destruct.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed to super, so it is queued as well and later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent( Intent intent ) {
    	Playlist playlist = null;

        if (intent != null) {
            String action = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.action.LOAD".equals(action)) {
            	//	Load a playlist from res or from storage.

            	//	Set the status.
            	setStatus(PlaylistStatus.LOADING);

            	//	Get params.
            	String fileName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
            	// Defaults to one day (86400000 ms) when the extra is absent, while loadIntent
            	// always sends 0, which turns the age check off.
            	long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            	// A null name is left out of the error broadcast, but an empty one is sent as an
            	// empty FILENAME extra.
            	if (fileName == null || "".equals(fileName)) {
            		//	Set the status.
            		setStatus(PlaylistStatus.ERROR_LOADING);

            		//	Broadcast the error.
            		broadcastError(fileName, null);
            		return;
            	}

            	// loadPlaylist sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
            	// leaves it as LOADING when the load was cancelled. The check after it also treats
            	// a cancelled builder from an earlier EXPAND in this instance as a cancelled load.
            	playlist = loadPlaylist(fileName, maxAgeMillisecs);

            	//	Check for cancellation.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                	//	Set the status.
            		setStatus(PlaylistStatus.CANCELLED_LOADING);

            		//	Broadcast the error.
            		broadcastError(fileName, null);
            		return;
                }

                // Null covers STALE, NOT_FOUND and ERROR_LOADING. The STATUS extra tells
                // receivers which one.
                if (playlist == null) {
                	//  Broadcast the event.
                	Intent resultData = new Intent();
                	resultData.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                	resultData.addCategory(Intent.CATEGORY_DEFAULT);
                	resultData.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS", status.name());
                	resultData.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(resultData);
                	return;
                }

            	//	Handle delivery back to the caller.
            	if (playlist != null) {
            		//  Broadcast the event.
                	Intent resultData = new Intent();
                	resultData.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.broadcast.PLAYLIST_LOADED");
                	resultData.addCategory(Intent.CATEGORY_DEFAULT);
                	// The current playlist is replaced before the broadcast goes out, so a
                	// receiver that calls getCurrentPlaylist gets the new one.
                	setCurrentPlaylist(playlist);
                	resultData.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", fileName);	//	The file name of the loaded playlist.
                	resultData.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", playlist.id);	//	The ID of the loaded playlist.
                    localBroadcastManager.sendBroadcast(resultData);
            	}
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.action.EXPAND".equals(action)) {
            	//	Set the status.
            	setStatus(PlaylistStatus.EXPANDING);

            	//	Get params.
            	Playlist currentPlaylist = getCurrentPlaylist();
            	// With nothing to expand, the error broadcast carries neither a file name nor a
            	// playlist id.
            	if (currentPlaylist == null) {
            		//	Set the status.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);

            		//	Broadcast the error.
            		broadcastError(null, null);
            		return;
            	}

            	// Kept so the error broadcasts sent after building still name the playlist that
            	// was being expanded.
            	String previousPlaylistId = currentPlaylist.id;
            	// All four array extras are required: a missing one leaves its id as 0, which
            	// getStringArray cannot resolve.
            	int filesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", 0);
            	int titlesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", 0);
            	int descriptionsResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	int trackTypesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	String toFile = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
            	// Saving needs the flag and a non-empty name; a null toFile passes this test, but
            	// savePlaylist then turns it down with ERROR_SAVING.
            	boolean saveExpandedPlaylist = !"".equals(toFile) && intent.getBooleanExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            	//	Check for cancellation.
                if (cancelRequested) {
                	//	Set the status.
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            		//	Broadcast the error.
            		broadcastError(null, currentPlaylist.id);
            		return;
                } else if (currentPlaylist != null) {
                	playlist = null;

                	Resources res = getResources();
                	if (res != null) {
	                	//	Initialize the builder.
	                	builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);	//	NB: The name gets copied.
	                	if (builder != null) {
	                    	String[] newFiles = res.getStringArray(filesResId);
	                    	String[] newTitles = res.getStringArray(titlesResId);
	                    	String[] newDescriptions = res.getStringArray(descriptionsResId);
	                    	String[] newTrackTypes = res.getStringArray(trackTypesResId);

	                    	builder.author = currentPlaylist.author;
	                    	builder.artwork = currentPlaylist.artwork;
	                    	builder.description = currentPlaylist.description;
	                    	builder.category = currentPlaylist.category;
	                	    playlist = builder.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes)
	                	    				   .build();
	                	}
                	}
                }

              //	Check for cancellation.
                if (builder != null && builder.isCancelled()) {
                	//	Set the status.
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            		//	Broadcast the error.
            		broadcastError(null, previousPlaylistId);
            		return;
                }

            	// On success the order is: status EXPANDED, then the audio service is told, then
            	// the current playlist is replaced and the broadcast is sent, and last the
            	// optional save, which moves the status on to SAVING and then to SAVED or
            	// ERROR_SAVING.
            	if (playlist != null) {
        	        //	Set the status.
        	        setStatus(PlaylistStatus.EXPANDED);

        	        //	Notify the audio service.
        	        AudioService.onPlaylistExpanded(playlist);

        	        //  Broadcast the event.
                	Intent resultData = new Intent();
                	resultData.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                	resultData.addCategory(Intent.CATEGORY_DEFAULT);
                	setCurrentPlaylist(playlist);
                	resultData.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
             	    localBroadcastManager.sendBroadcast(resultData);

                	//	Save the expanded playlist.
                	if (saveExpandedPlaylist)
                		savePlaylist(playlist, toFile);
            	} else {
              		//	Set the status.
             		setStatus(PlaylistStatus.ERROR_EXPANDING);

             		//	Broadcast the error.
             		broadcastError(null, previousPlaylistId);
            	}
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.action.SAVE".equals(action)) {
            	//	Save the current playlist to storage.

            	//	Set the status.
            	setStatus(PlaylistStatus.SAVING);

            	//	Get params.
    	    	String fileName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");

            	//	Save the current playlist.
            	playlist = getCurrentPlaylist();
            	// A null current playlist or a missing name makes savePlaylist report
            	// ERROR_SAVING.
            	savePlaylist(playlist, fileName);
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.action.CANCEL".equals(action)) {
				//	Cancellation is handled in onStartCommand.
			}
        }
    }


    /**
     * Returns a playlist only when the file loaded and is fresh enough; in every other case it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    	Playlist playlist = null;

        // Assigned to the field before load runs, so onStartCommand can mark it cancelled during
        // the load.
        loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	try {
	        	// The time is taken before loading, so the time spent loading is not counted in
	        	// the age.
	        	long nowMillisecs = System.currentTimeMillis();
	        	loader.load(this, fileName);

                // A cancelled load leaves the status as the caller set it; a failed one is ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled load keeps the LOADING status, so the caller's cancellation
                    // check sets CANCELLED_LOADING.
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                //	Check the playlist's age against the maximum age. A negative age is treated as
                //	stale; a maximum age of 0 or less disables the check.
	        	long ageMillisecs = nowMillisecs - loader.timestamp;
                // Example: with maxAge 86400000 and a timestamp two days old, the age is 172800000
                // and so the playlist is STALE; a timestamp in the future gives a negative age,
                // which is also STALE; with maxAge 0, any age is accepted.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                	//  Set the status.
                	setStatus(PlaylistStatus.STALE);
	        	} else {
	        		//	Get the data.
	    	    	playlist = loader.toPlaylist(this);

	                //  Set the status.
	                setStatus(PlaylistStatus.FRESH);

	    	    	//	Notify the audio service.
	              	AudioService.onPlaylistLoaded(playlist);
	        	}
        	} catch (FileNotFoundException e) {
        		//  Set the status.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();

        		//  Set the status.
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}

    	return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
    	// Any failure, whether a null playlist, a null or empty name, or an IOException, falls
    	// through to ERROR_SAVING and the error broadcast below.
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
        	//  Set the status.
        	setStatus(PlaylistStatus.SAVING);

        	//	Save the expanded playlist.
            loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null)
        		return;

        	try {
            	loader.save(this, fileName);

                //  Set the status.
                setStatus(PlaylistStatus.SAVED);

                //  Broadcast the event.
                Intent resultData = new Intent();
            	resultData.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.broadcast.PLAYLIST_SAVED");
            	resultData.addCategory(Intent.CATEGORY_DEFAULT);
            	resultData.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", fileName);
                localBroadcastManager.sendBroadcast(resultData);
            	// Returning here skips the error tail at the end of the method.
            	return;
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
    	}

		//  Set the status.
		setStatus(PlaylistStatus.ERROR_SAVING);

		//	Broadcast the error.
		broadcastError(fileName, null);
    }

    /**
     * The field is set first because broadcastError reads it; commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;

    	SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());

    			editor.commit();
    		}
    	}
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored string is always an enum name
     * written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    	return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) ==  PlaylistStatus.EXPANDING;
    }

    /**
     * These read the stored status, so they report the last step reached even after the service
     * has stopped, including a LOADING or EXPANDING left by a service that was killed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status ==  PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status ==  PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent loadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.action.LOAD", null, context, Audio186703_PlaylistManager.class);
    	intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", fileName);
    	// A maximum age of 0 turns off the staleness check, so the file is loaded whatever its
    	// timestamp.
    	intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

  		return intent;
    }

    /**
     * Reads the status field, so each caller sets the status before calling this; the file name
     * and the id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
    	//  Broadcast the event.
    	Intent resultData = new Intent();
    	resultData.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.broadcast.ERROR");
    	resultData.addCategory(Intent.CATEGORY_DEFAULT);
    	resultData.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS", status.name());
    	if (fileName != null)
    		resultData.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", fileName);
    	if (playlistId != null)
    		resultData.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcastManager.sendBroadcast(resultData);
    }

    /**
     * Matches the start of the action and broadcast names used here, but not the extra keys, which
     * lack the Audio186703 segment.
     */
    public static String getPrefix() {
        return "com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.";
    }

}
