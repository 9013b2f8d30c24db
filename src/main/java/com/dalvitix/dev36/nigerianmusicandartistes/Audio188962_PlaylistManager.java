/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The current PlaylistStatus lives in a volatile
 * field and is also written to SharedPreferences, so the static helpers can read it from other
 * components. The static lastPlaylist carries the playlist between requests: a load or expand
 * stores its result there, and a later expand or save reads it, so an expand must follow a
 * successful load or a setLastPlaylist call. A cancel is handled in onStartCommand on the main
 * thread, so it reaches a task that is already running instead of waiting in the queue behind it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio188962_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread in onDestroy; broadcastError copies
     * it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel on the main thread and checked by the worker after a load and before an
     * expand builds anything.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile so the main thread can mark it cancelled while the worker uses it; savePlaylist
     * also reuses this field for the write.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    /**
     * Kept after an expand ends, so a later load in the same service instance also checks whether
     * it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Static so that it outlives the service instance, because an IntentService stops once its
     * queue is empty and the next request may run in a new instance.
     */
    private static Playlist lastPlaylist;

    public static final String ACTION_PREFIX =
    		"com.dalvitix.dev36.nigerianmusicandartistes.Audio188962.PlaylistManager.";
    protected static final String ACTION_LOAD =
    		ACTION_PREFIX +  "action.LOAD";
    protected static final String ACTION_EXPAND =
    		ACTION_PREFIX +  "action.EXPAND";
    protected static final String ACTION_SAVE =
    		ACTION_PREFIX +  "action.SAVE";
    protected static final String ACTION_CANCEL =
    		ACTION_PREFIX +  "action.CANCEL";
    public static final String BCAST_PLAYLIST_LOADED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BCAST_PLAYLIST_NOT_LOADED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_ERROR =
    		ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME =
    		"com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
    /**
     * Defaults to one day when absent; a value of 0 or below turns the freshness check off.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three extras hold ids of string-array resources that an expand turns into
     * tracks.
     */
    protected static final String EXTRA_TITLES_RES_ID =
    		"com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_FILES_RES_ID =
    		"com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS =
    		"com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
    		"com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio188962_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio188962_PlaylistManager");
    }
    
    /**
     * Lets other code supply the playlist that the next expand or save will use.
     */
    static void setLastPlaylist(Playlist playlist) {
    	lastPlaylist = playlist;
    }
    
    /**
     * Receivers of the LOADED and EXPANDED broadcasts get only ids in the intent and fetch the
     * playlist object through this.
     */
    static Playlist getLastPlaylist() {
    	return lastPlaylist;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        // All results go through this in-process manager, so only receivers registered with it in
        // this app see them.
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy() {
    	// A save also runs through loadTask, so while SAVING the loader is not marked cancelled
    	// and the write is left alone.
    	if (status != PlaylistStatus.SAVING) {
    		if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
    			loadTask.state = Playlist.PlaylistLoader.LoadState.cancelledState;
    		}
    	}
    	if (
    		expandTask != null &&
    		(
    			expandTask.isPending() ||
    			expandTask.isRunning()
    		)
    	) {
    		expandTask.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	//Signal to stop loading on next apropriate opportunity
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
	    	if (loadTask != null) {
	    		loadTask.state = Playlist.PlaylistLoader.LoadState.cancelledState;
	    	}
	    	if (expandTask != null) {
	    		expandTask.cancel();
	    	}
	    	stopSelf ();
		}
    	// A cancel intent is still queued here; its branch in onHandleIntent does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may pass null when it restarts the service; there is nothing to do for it.
        if (intent == null) {
        	return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus (PlaylistStatus.LOADING);
            final String filename =
            		intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs =
            		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            			86400000L // one day
            		);
            // A missing or empty filename ends the load with ERROR_LOADING; a null filename adds
            // no filename extra to the broadcast.
            if (filename == null || "".equals(filename)) {
            	setStatus (
            		PlaylistStatus.ERROR_LOADING 
            	);
            	broadcastError (filename, null);
            	return;
            }
            Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);
        	// Checked after the load returns, so a cancel that arrives during the load wins over
        	// any result.
        	if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
        			(expandTask != null && expandTask.isCancelled())) {
            	setStatus (
            		PlaylistStatus.CANCELLED_LOADING 
            	);
            	broadcastError (filename, null);
                return;
        	}
        	if (playlist == null) {
        		//Not loaded
                Intent result = new Intent();
                result.setAction(BCAST_PLAYLIST_NOT_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is whatever loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING, or
                // still LOADING if the loader was cancelled.
                result.putExtra(EXTRA_STATUS, status.name());
                result.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast (result);
                return;
        	}
            // The playlist is stored in lastPlaylist before the broadcast is sent, so a receiver
            // that reacts at once can already read it.
            if (playlist != null) {
                Intent result = new Intent();
                result.setAction(BCAST_PLAYLIST_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                //Save the playlist for retrieval by listeners
                lastPlaylist = playlist;
                result.putExtra(EXTRA_FILENAME, filename);
                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast (result);
            }
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus (PlaylistStatus.EXPANDING);
        	// Reading the shared playlist once into a local means the whole build uses the same
        	// playlist object even if lastPlaylist is reassigned.
        	Playlist collapsedPlaylist = lastPlaylist;
        	String originalId = null;
        	Playlist expandedPlaylist = null;

        	if (collapsedPlaylist != null) {
        		originalId = collapsedPlaylist.id;
        	} else {
            	setStatus (
            		PlaylistStatus.ERROR_EXPANDING 
            	);
            	broadcastError (null, null);
            	return;
        	}

        	// Each id must name a string-array resource; the 0 default names none, and
        	// Resources.getStringArray throws NotFoundException for it.
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A null filename passes this test; savePlaylist then rejects it, so null with the
        	// flag set ends in ERROR_SAVING.
        	boolean saveAfterExpanding = (
        		(!"".equals(filename))
        		&&
        		intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false));

        	// A cancel already received ends the request here with CANCELLED_EXPANDING.
        	if (cancelled) {
        		expandedPlaylist = null; //Has been cancelled.
        		setStatus (
        			PlaylistStatus.CANCELLED_EXPANDING
        		);
        		broadcastError (null, collapsedPlaylist.id);
        		return;
        	} else if (collapsedPlaylist != null) {
        		Resources res = getResources();
        		if (res != null) {
	        		// The builder starts from the collapsed playlist's id and name, which is why
	        		// errors below report originalId.
	        		expandTask = new Playlist.PlaylistBuilder (
	        			collapsedPlaylist.id,
	        			collapsedPlaylist.name);
	        		if (expandTask == null) {
	        			expandedPlaylist = null;
	        		} else {
		        		// The arrays are read here as titles then files, but addTracks takes them
		        		// as files, titles, descriptions, track types.
		        		String[] titles = res.getStringArray(titlesResId);
		        		String[] files = res.getStringArray(filesResId);
		        		String[] descriptions = res.getStringArray(descriptionsResId);
		        		String[] trackTypeNumbers = res.getStringArray(trackTypesResId);
		        		//pass through other properties to expanded playlist
		        		expandTask.artwork = collapsedPlaylist.artwork;
		        		expandTask.author = collapsedPlaylist.author;
		        		expandTask.category = collapsedPlaylist.category;
		        		expandTask.description = collapsedPlaylist.description;
	            		expandedPlaylist = expandTask
	            			.addTracks(files, titles, descriptions, trackTypeNumbers)
	            			.build();
	        		}
        		} else {
        			expandedPlaylist = null;
        		}
        	}
        	// A cancel from onStartCommand or onDestroy during the build is reported as
        	// CANCELLED_EXPANDING, not as an expand error.
        	if (expandTask != null && expandTask.isCancelled()) {
        		setStatus (
        			PlaylistStatus.CANCELLED_EXPANDING
        		);
        		broadcastError (null, originalId);
        		return;
        	}
        	boolean success = expandedPlaylist != null;
        	if (!success) {
            	setStatus (
            		PlaylistStatus.ERROR_EXPANDING
            	);
            	broadcastError (null, originalId);
        	} else {
        		setStatus (PlaylistStatus.EXPANDED);
                // AudioService is handed the expanded playlist, before lastPlaylist is replaced.
                AudioService.onPlaylistExpanded (expandedPlaylist);
                if (success && (expandedPlaylist != null)) {
                    Intent result = new Intent();
                    result.setAction(BCAST_PLAYLIST_EXPANDED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    //Save the playlist for retrieval by listeners
                    lastPlaylist = expandedPlaylist;
                    result.putExtra(EXTRA_PLAYLIST_ID,
                    		expandedPlaylist.id);
                    broadcastManager.sendBroadcast (result);
                }
                // The save runs after the EXPANDED broadcast, so the status that stays stored is
                // SAVED or ERROR_SAVING, not EXPANDED.
                if (saveAfterExpanding) {
                	savePlaylist (expandedPlaylist, filename);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
        	setStatus (PlaylistStatus.SAVING);
            final String filename =
            		intent.getStringExtra(EXTRA_FILENAME);
        	// Saves whatever lastPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
        	savePlaylist (lastPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
			//Do nothing. Already taken care of in onStartCommand().
		}
    }

    /**
     * Returns a playlist only when the loader was not cancelled, did not fail, and its data is
     * young enough; otherwise it returns null with the status set to explain why, except after a
     * cancel, when the status stays LOADING.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
    	loadTask = new Playlist.PlaylistLoader ();
    	if (loadTask == null) {
    		playlist = null;
    	} else {
            try {
            	long startTime = System.currentTimeMillis();
            	loadTask.load (this, filename);
            	if (!loadTask.isCancelled ()) {
                	if (!loadTask.hasFailed ()) {
		            	// Age is measured from the start of this call. Example: with a max age of
		            	// 86400000 and a timestamp two hours before the start, the age is 7200000,
		            	// so the playlist is FRESH. A timestamp later than the start gives a
		            	// negative age, which counts as STALE.
		            	long cacheMillisecs = (startTime - loadTask.timestamp);
		            	if ((maxAgeMillisecs <= 0) ||
		            		(0 <= cacheMillisecs && cacheMillisecs <= maxAgeMillisecs)) {
		                    playlist = loadTask.toPlaylist (this);
		                    setStatus(PlaylistStatus.FRESH);
		                    // AudioService gets the playlist before onHandleIntent sends the
		                    // LOADED broadcast.
		                    AudioService.onPlaylistLoaded(playlist);
		            	} else {
		            		//Cache is stale
			            	setStatus(PlaylistStatus.STALE);
		            	}
                	} else {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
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
	 * Needs a non-null playlist and a non-empty filename; if either is missing, or the write
	 * throws IOException, it sets ERROR_SAVING and sends an error broadcast.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// The saver is kept in loadTask, which onDestroy checks against the SAVING status.
        	loadTask = new Playlist.PlaylistLoader (
        		playlist
        	);
            if (loadTask == null) {
            	return;
            }
            try {
				loadTask.save (this, filename);
				success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError (filename, null);
        } else {
            setStatus(PlaylistStatus.SAVED);
            Intent result = new Intent();
            result.setAction(BCAST_PLAYLIST_SAVED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast (result);
        }
	}
	
	/**
	 * commit writes synchronously, so when this returns on the worker thread the new status can
	 * already be read through getStoredStatus.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs =
				getSharedPreferences(
			        "com.dalvitix.dev36.nigerianmusicandartistes.Audio188962.PlaylistManager",
		            Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString ("STATUS", newStatus.name());
	        	editor.commit();
	        }
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf would throw for a name that is not a
	 * PlaylistStatus constant, but setStatus only stores name() values. Preferences persist, so
	 * this reports the last status written, even after the service has stopped.
	 */
	static PlaylistStatus getStoredStatus (ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
        		context.getSharedPreferences(
		        "com.dalvitix.dev36.nigerianmusicandartistes.Audio188962.PlaylistManager",
	            Context.MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(
                	prefs.getString("STATUS",
                		PlaylistStatus.UNKNOWN.name())
                );
        	}
        }
        return result;
	}
	
	static boolean isExpanding (ContextWrapper context) {
		return getStoredStatus (context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStoredStatus (context);
		return (
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStoredStatus (context);
		return (
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Builds an explicit intent for startService, aimed at this service.
	 */
	static Intent newLoadIntent (Context context, String filename) {
		Intent result = new Intent(
			ACTION_LOAD, null, context,
			Audio188962_PlaylistManager.class);
        result.putExtra(
    		Audio188962_PlaylistManager.EXTRA_FILENAME,
    		filename);
        //A max age of 0 disables the freshness check.
        result.putExtra(
    		Audio188962_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
	}

    /**
     * The status extra comes from the current field, so each caller sets the status before calling
     * this.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BCAST_PLAYLIST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
    	broadcastManager.sendBroadcast (result);
    }
	
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
