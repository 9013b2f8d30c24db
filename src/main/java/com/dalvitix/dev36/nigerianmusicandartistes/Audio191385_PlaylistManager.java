/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * CANCEL requests cut in from onStartCommand on the main thread through volatile flags and the
 * loader and expander fields. Each step writes a PlaylistStatus to SharedPreferences through
 * setStatus, so other components can poll it with getStatus and the is... helpers without reaching
 * this instance. Results go out as local broadcasts carrying the file name, playlist id or status
 * name. A successful load or expand replaces the static currentPlaylist before its broadcast is
 * sent, and a SAVE writes whatever currentPlaylist then holds.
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
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * This service also provides the current in-memory copy of the Playlist
 * for use by other components.
 */
public class Audio191385_PlaylistManager extends IntentService {
    // Prefix of the service's actions and broadcasts
    private static final String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio191385.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }

    // Prefix of the service's intent extras names
    private static final String PACKAGE_NAME = "com.dalvitix.dev36.nigerianmusicandartistes";

	private static final int DEFAULT_MAX_FILE_AGE_HOURS = 24;
	private static final long MILLISECONDS_PER_HOUR = 1000 * 60 * 60;
	/**
	 * Equals 86,400,000 ms (24 × 3,600,000); multiplying the int hours by a long widens the
	 * product to long.
	 */
	private static final long DEFAULT_MAX_FILE_AGE_MILLISECONDS = DEFAULT_MAX_FILE_AGE_HOURS * MILLISECONDS_PER_HOUR;
	
	/**
	 * Static, so it outlives each service instance and is what getCurrentPlaylist hands to other
	 * components; only a successful LOAD or EXPAND, or setCurrentPlaylist, changes it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Last status written by setStatus; broadcastError and the NOT_LOADED broadcast read it to
	 * tell receivers why an operation ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
		
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them to cancel running work; loader is reused for both loading and saving.
	 */
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistBuilder expander;
	
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared here, so once set, every later LOAD
	 * or EXPAND handled by this instance ends as cancelled.
	 */
	volatile private boolean cancelled;
	
	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
    public Audio191385_PlaylistManager() {
        super("Audio191385_PlaylistManager");
    }

    /** 
     * The system calls this to perform work for each **Intent** that is sent to [startService()].
     * Handles the LOAD, EXPAND and SAVE actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();

            // LOAD needs a non-empty EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECONDS defaults to 24
            // hours, and 0 or less turns off the age check in loadPlaylist.
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

            	final String extraFileName = intent.getStringExtra(EXTRA_FILENAME);
            	final long extraMaxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_FILE_AGE_MILLISECONDS);

            	if (extraFileName == null || "".equals(extraFileName)) {
            		// No file name was given
            		setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(extraFileName, null);
            		return;
            	}
   	
            	Playlist playlist = loadPlaylist(extraFileName, extraMaxAgeMilliseconds);
                
            	// Cancellation is checked after loadPlaylist returns, so a cancelled load reports
            	// CANCELLED_LOADING even if a playlist came back; the expander left from an
            	// earlier EXPAND is consulted too, so its cancelled state also turns a LOAD into
            	// CANCELLED_LOADING.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		// The load operation was cancelled 
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(extraFileName, null);
            	}
            	else {
            		// The operation has not been cancelled
            		if (playlist != null) {
                		// The playlist was loaded and processed successfully
                		// Send the file name with the broadcast so that receivers can tell which playlist it is
            			if (playlist != null) {
                    		Intent bi = new Intent();
                    		bi.setAction(ACTION_PLAYLIST_LOADED);
                            // Receivers must register filters that include CATEGORY_DEFAULT, since
                            // an intent filter matches only when it holds every category of the
                            // intent; the same holds for every broadcast sent here.
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending so a receiver that calls getCurrentPlaylist
                            // on this broadcast already sees the new playlist.
                            currentPlaylist = playlist;
                            bi.putExtra(Audio191385_PlaylistManager.EXTRA_FILENAME, extraFileName);
                            bi.putExtra(Audio191385_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    		broadcastManager.sendBroadcast(bi);
            			}
            		}
            		else {
                		// The playlist failed to load or process successfully
                		
                		// Broadcast this event so that listeners can act
                        Intent bi = new Intent();
                        bi.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        // If the loader reported an error itself, it is ERROR_LOADING.
                        bi.putExtra(EXTRA_STATUS, status.name());
                        bi.putExtra(EXTRA_FILENAME, extraFileName);
                        broadcastManager.sendBroadcast(bi);
            		}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// EXPAND builds a new playlist from the current one plus tracks named by four
            	// string-array resource ids, and fails at once with ERROR_EXPANDING if nothing has
            	// been loaded.
            	final Playlist oldPlaylist = currentPlaylist;
            	if (oldPlaylist == null) {
            		// There is no playlist to expand
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
            		return;
            	}
            	final String playlistId = oldPlaylist.id;

            	// Get extras
        		int extraFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		int extraTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		int extraDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int extraTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		String extraFileName = intent.getStringExtra(EXTRA_FILENAME);
        		// Saving after expanding needs EXTRA_SAVE_AFTER_EXPANDING true; an empty file name
        		// forces it off, while a null name leaves the flag as sent and savePlaylist then
        		// ends in ERROR_SAVING.
        		boolean extraSaveNewPlaylist = ("".equals(extraFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        		Playlist newPlaylist = null;
        		
            	if (cancelled) {
            		// The expand operation was cancelled 
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, oldPlaylist.id);
            		return;
            	}
            	else if (oldPlaylist != null) {
	        		// Get the resources
	            	Resources res = getResources();
	            	if (res != null) {
	            		// Kept in a field rather than a local so a CANCEL arriving during
	            		// addTracks or build can call cancel on it.
	            		expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
	            		if (expander != null) {
	    	            	// Each resource id extra must name a string-array resource, since
	    	            	// getStringArray throws Resources.NotFoundException otherwise.
	    	            	final String[] files = res.getStringArray(extraFilesResId);
	    	            	final String[] titles = res.getStringArray(extraTitlesResId);
	    	            	final String[] descriptions = res.getStringArray(extraDescriptionsResId);
	    	            	final String[] trackTypes = res.getStringArray(extraTrackTypesResId);
	    	            	
	    	            	// The expander is seeded with the current playlist's metadata before
	    	            	// addTracks() receives the resource arrays.
	    	            	expander.artwork = oldPlaylist.artwork;
	    	            	expander.author = oldPlaylist.author;
	    	            	expander.category = oldPlaylist.category;
	    	            	expander.description = oldPlaylist.description;

	    	            	newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	            		}
	            	}
            	}
        		
            	// Checked again after build, so a CANCEL that arrived mid-build wins over a built
            	// playlist and currentPlaylist stays as it was.
            	if (expander != null && expander.isCancelled()) {
            		// The expand operation was cancelled 
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
            	}
            	else {
	                if (newPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told with the new playlist before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(newPlaylist);
	            		
	            		if (newPlaylist != null) {
		            		Intent bi = new Intent();
		            		bi.setAction(ACTION_PLAYLIST_EXPANDED);
		                    bi.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = newPlaylist;
		                    bi.putExtra(Audio191385_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
		            		broadcastManager.sendBroadcast(bi);
	            		}
	            		
	            		// Persist the expanded playlist if requested
	            		if (extraSaveNewPlaylist) {
	            			// Saving comes after the EXPANDED broadcast, so listeners hear of the
	            			// new playlist first and then of PLAYLIST_SAVED or an error.
	            			savePlaylist(newPlaylist, extraFileName);
	            		}
	                }
	                else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError((String) null, playlistId);
	                }
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);

            	// With no current playlist or no file name, savePlaylist reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
        		// Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads filename through a fresh PlaylistLoader kept in the loader field and returns a
     * playlist only when the load finished, did not fail and passed the age check; every other
     * path returns null and leaves the reason in status. A cancelled load leaves status at LOADING
     * for onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	        try {
	    		final long startTime = System.currentTimeMillis();
	        	loader.load(this, filename);	// may throw IOException
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
	        		final long lastModified = loader.timestamp;
	        		// Age is measured from the moment the load started. Example:
	        		// maxAgeMilliseconds 86,400,000 and a timestamp 25 hours before startTime give
	        		// age 90,000,000, which is STALE; a timestamp later than startTime gives a
	        		// negative age and is STALE too.
	        		final long age = startTime - lastModified;
	        		
	        		if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
	        			// This file is too old
	                	setStatus(PlaylistStatus.STALE);
	        		}
	        		else {
		        		// The file was loaded.  
		        		Playlist newPlaylist = loader.toPlaylist(this);

		       			setStatus(PlaylistStatus.FRESH);
		       			
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation and before currentPlaylist is set.
                        AudioService.onPlaylistLoaded(newPlaylist);
		
		        		return newPlaylist;
	        		}
	        	} else if (loader.hasFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        } catch (FileNotFoundException e) {
            	// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
            	// rather than ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		
		return null;
	}

	/**
	 * Writes playlist to filename through a PlaylistLoader wrapping it, then broadcasts
	 * PLAYLIST_SAVED; a null playlist, a null or empty name, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save the expanded playlist
		if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
			try {
				loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);

                Intent bi = new Intent();
                bi.setAction(ACTION_PLAYLIST_SAVED);
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bi);
                // Returning here keeps the success path away from the error reporting below.
                return;
			} catch (IOException e) {
	    		// Notify that an error occurred
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast goes through this manager, so it reaches only receivers registered in
    	// this process.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Unless status is SAVING, a pending or running loader is marked cancelled so its load
    	// stops; a save still under way is left to finish.
    	if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
    	}

    	if (expander != null && (expander.isPending() || expander.isRunning()))  {
    		expander.cancel();
    	}

    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
    	// the running loader or expander at once instead of waiting behind the work it means to
    	// stop.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
    		}
    		
    		if (expander != null) {
    			expander.cancel();
    		}
    		
    		// Once the service is destroyed, IntentService quits its worker looper, so intents
    		// still queued behind the current one are not handled.
    		stopSelf();
    	}
    	
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Keeps the status both in the field and in a private preferences file so getStatus can read
     * it from any component; commit blocks the calling thread until the write finishes.
     */
    private void setStatus(final PlaylistStatus newStatus) {
    	status = newStatus;
    	
    	SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio191385.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
        	SharedPreferences.Editor prefsEditor = prefs.edit();
        	if (prefsEditor != null) {
        		prefsEditor.putString("STATUS", newStatus.name());
        		prefsEditor.commit();
        	}
    	}
    }
    
    /**
     * Returns UNKNOWN until a status has been stored; otherwise the stored name is turned back
     * into the enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
    	PlaylistStatus s = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = cw.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio191385.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
    			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return s;
    }

    static boolean isExpanding(ContextWrapper cw) {
    	return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	final PlaylistStatus s = getStatus(cw);
    	return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	final PlaylistStatus s = getStatus(cw);
    	return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent for this service to perform action LOAD with the given extraFileName. 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String extraFileName) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio191385_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, extraFileName);
        // A max age of 0 turns off the age check in loadPlaylist, so a load from this intent never
        // ends STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, (long) 0);	// treat any age as valid
        return intent;
    }

    /**
     * Every error broadcast carries the current status name, which tells receivers which operation
     * failed and how; file name and playlist id are added only when known.
     */
    private void broadcastError(String extraFileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (extraFileName != null) {
        	i.putExtra(EXTRA_FILENAME, extraFileName);
        }
        if (playlistId != null) {
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(i);
    }
    
    // Service actions
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Service intent extras names
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECONDS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    // Playlist expansion intent extras names
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Service broadcasts
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Service broadcast intent extras
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    
}
