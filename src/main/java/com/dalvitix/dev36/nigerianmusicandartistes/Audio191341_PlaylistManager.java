/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through app-local broadcasts. onHandleIntent dispatches on the intent
 * action: a load reads a file through Playlist.PlaylistLoader and checks its age, an expand
 * rebuilds the current playlist with tracks from string-array resources via
 * Playlist.PlaylistBuilder, and a save writes the current playlist back through a PlaylistLoader.
 * The resulting playlist is kept in the static currentPlaylist, which later expand and save
 * requests read. Every state change goes through setStatus, which stores it both in the volatile
 * status field and in SharedPreferences, so the static getStatus helpers can report it to callers
 * holding only a ContextWrapper. Cancel requests skip the queue and are handled on the main thread
 * in onStartCommand by marking the loader and expander the worker is using.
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
public class Audio191341_PlaylistManager extends IntentService {

	
	/**
	 * Prepended to every ACTION_ constant below and returned by getActionPrefix.
	 */
	private static final String actionPrefix = "com.dalvitix.dev36.nigerianmusicandartistes.Audio191341.PlaylistManager.";

	
	/**
	 * Set by loadPlaylist for a load and by savePlaylist for a save, so it holds whichever ran
	 * last; volatile because onStartCommand and onDestroy read it on the main thread while the
	 * worker thread writes it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created by an expand request just before tracks are added, so a cancel on the main thread
	 * can reach the running build.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent; load and expand handling check it to report a cancelled outcome
	 * instead of a result.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus; broadcastError and the NOT_LOADED broadcast copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; written by setCurrentPlaylist and by
	 * successful loads and expansions, and read by expand and save requests.
	 */
	private static Playlist currentPlaylist;
    
    public Audio191341_PlaylistManager() 
    {
        super("Audio191341_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    @Override
	public void onCreate() 
    {
    	super.onCreate();
    	// Local broadcasts stay inside the app's process; every result below is sent through this
    	// instance.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy()
    {
    	// attempt to cancel a load or expansion
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// onStartCommand runs on the main thread while queued intents wait for the worker, so
    	// handling CANCEL here reaches a load or expansion that is already running instead of
    	// waiting behind it.
    	if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		
        		cancelled = true;

        		// attempt to cancel a load or a playlist expansion
        		if (loader != null) { 
        			loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		
        		// stop the service
        		stopSelf();
        	}
    	}
    	
    	// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it
    	// when its turn comes.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	
            	// LOADING stays stored until loadPlaylist replaces it, so isLoadingOrExpanding
            	// reports true while the file is read.
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// defaults to 24 hours
            	long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	
            	// A null or empty filename skips loading and reports ERROR_LOADING in an error
            	// broadcast that carries no filename extra.
            	if (filename != null && !"".equals(filename)) {
            	
            		final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            		
            		// Cancellation wins over any result: the flag from onStartCommand, a cancelled
            		// loader or a cancelled builder each give CANCELLED_LOADING, even if a
            		// playlist came back.
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else if (playlist != null) {
                		if (playlist != null) {
                			final Intent responseIntent = new Intent();
                			responseIntent.setAction(ACTION_PLAYLIST_LOADED);
                			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			
                			// set as the current playlist
                			currentPlaylist = playlist;
                			responseIntent.putExtra(EXTRA_FILENAME, filename);
                			// Receivers get only the ID; the playlist object itself is reachable
                			// through getCurrentPlaylist.
                			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                			broadcastManager.sendBroadcast(responseIntent);
                		}
                	}
                	else {
                		// loadPlaylist() may have set NOT_FOUND, STALE or ERROR_LOADING
                		
                		// notify that the playlist was not loaded
                		// broadcasting the status could be used to determine if it was STALE, etc.
                		final Intent responseIntent = new Intent();
                		responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		responseIntent.putExtra(EXTRA_STATUS, status.name());
                		responseIntent.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(responseIntent);
                	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Copied to a local, so the rest of this branch works on one playlist even if
            	// currentPlaylist is reassigned meanwhile.
            	final Playlist playlist = currentPlaylist;
            	
            	Playlist expandedPlaylist = null;
            	
            	String playlistId = null;
            	String filename = null;
            	boolean saveAfterExpanding = false;
            	
            	if (playlist != null) {
            		        		
            		playlistId = playlist.id;
            		
            		// get the various resource IDs
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
	            	// Saving is never requested for an empty filename; a null filename still reads
	            	// the flag, and savePlaylist then rejects it with ERROR_SAVING.
	            	saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
	            	
	            	
	            	// A cancel that arrives before the builder exists stops here, before any
	            	// resources are read.
	            	if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.id);
            			return;
            		}
	            	else {
	            	
	            		if (playlist != null) {
			        		// get resources
			        		Resources res = getResources();
			        		if (res != null) {
			
			        			// Stored in the field before the tracks are added, so
			        			// onStartCommand and onDestroy can cancel this build while
			        			// addTracks runs.
			        			expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
			        			
			        			if (expander != null) {
			        				String[] files = res.getStringArray(filesResId);
			                		String[] titles = res.getStringArray(titlesResId);
			                		String[] descriptions = res.getStringArray(descriptionsResId);
			                		String[] types = res.getStringArray(typesResId);
			                		
			                		// copy the media settings from the current playlist
			                		expander.artwork = playlist.artwork;
			                		expander.author = playlist.author;
			                		expander.category = playlist.category;
			                		expander.description = playlist.description;
			                		
			                		// expand
			                		expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
			            		}
			        		}
	            		}
	            	}
            	}
            	else {
            		// there is no current playlist to expand
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	// Checked before the result, so a build cancelled partway reports
            	// CANCELLED_EXPANDING with the playlist ID even if build() returned something.
            	if (expander != null && expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        		}
            	else if (expandedPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// This receives the expanded playlist, and runs before currentPlaylist is
                	// replaced.
                	AudioService.onPlaylistExpanded(expandedPlaylist);
                	
                	// notify that the playlist has been expanded
                	if (expandedPlaylist != null) {
            			final Intent responseIntent = new Intent();
            			responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			
            			// set as the current playlist
            			currentPlaylist = expandedPlaylist;
            			responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            			
            			broadcastManager.sendBroadcast(responseIntent);
                	}
                	
                	// savePlaylist sends its own SAVED or error broadcast after the EXPANDED one
                	// and leaves status at SAVED or ERROR_SAVING rather than EXPANDED.
                	if (saveAfterExpanding) {
                		// automatically save the playlist after expanding it
                		savePlaylist(expandedPlaylist, filename);
                	}
                }
                else {
                	// error expanding, unknown reason
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	// Reached when no expanded playlist was produced and the builder was not
                	// cancelled, for example when getResources() returned null.
                	broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
            	// With no current playlist, savePlaylist falls through to ERROR_SAVING.
            	final Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);            	
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(playlist, filename);
            	// the result is broadcast in savePlaylist()
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// attempting to cancel a load or playlist expansion is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when the file was read, the loader neither cancelled nor failed,
     * and the age check passed; otherwise returns null with the reason left in status (STALE,
     * NOT_FOUND or ERROR_LOADING), or with status still LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
		Playlist playlist = null;
		
		// A fresh loader per call replaces the one kept in the field, including one left by an
		// earlier save.
		loader = new Playlist.PlaylistLoader();

        if (loader != null) {
        	try {
    			// Taken before load() so the age is measured from when the attempt started.
    			final long loadAttemptTime = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				long ageMilliseconds = loadAttemptTime - loader.timestamp;
	    			// Example: with the 24-hour default of 86400000 ms and a timestamp 25 hours
	    			// (90000000 ms) before the attempt, the age exceeds the limit and the result
	    			// is STALE; a negative age, from a timestamp after the attempt, is stale too;
	    			// a max age of 0 or less skips this check.
	    			if (maxAgeMilliseconds > 0 && ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds))) {
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    			else {
	    				playlist = loader.toPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				// AudioService hears about fresh loads here, before onHandleIntent sets
	    				// currentPlaylist and broadcasts.
	    				AudioService.onPlaylistLoaded(playlist);
	    			}
    			}
    			else if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
        	}
    		catch (FileNotFoundException error) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException error) {
    			error.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
        }
        
        return playlist;
    }

    /**
     * Writes through a PlaylistLoader built from the playlist; success sets SAVED, broadcasts
     * PLAYLIST_SAVED and returns early, while a null playlist, a null or empty filename or an
     * IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) 
    {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		
    		setStatus(PlaylistStatus.SAVING);
    		
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// broadcast that the playlist was saved
				final Intent responseIntent = new Intent();
				responseIntent.setAction(ACTION_PLAYLIST_SAVED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				responseIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(responseIntent);
				return;							
				
			} 
			catch (IOException error) {
				error.printStackTrace();
			}
		}
		
    	// the playlist could NOT be saved
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

    /**
     * Updates the in-memory field and the stored copy together; commit() writes before returning,
     * so the stored value is current by the time any following broadcast goes out.
     */
    private void setStatus(PlaylistStatus newStatus) 
    {
    	status = newStatus;
    	
    	// write the status to SharedPreferences
    	final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio191341.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
    			editor.commit();
    		}
    	}
	}

    /**
     * Reads the stored status, returning UNKNOWN when none has been written; values come from
     * setStatus as enum names, so valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	final SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio191341.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(SHARED_PREFS_KEY_STATUS)) {
    			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}

		return status;
    }
    
    /**
     * These helpers read the stored status, so they work from any ContextWrapper without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) 
    {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) 
    {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static Intent createLoadIntent(Context context, String filename)
    {
    	// A max age of 0 makes loadPlaylist skip the staleness check, so any readable file is
    	// accepted.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio191341_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent; 
    }
    
    /**
     * Sends ACTION_ERROR with the current status name; filename and playlist ID extras are added
     * only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId)
	{
		final Intent responseIntent = new Intent();
		responseIntent.setAction(ACTION_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
    		responseIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}
        
    public static String getActionPrefix()  { return actionPrefix; }
    
    /**
     * Actions this service accepts in onStartCommand and onHandleIntent.
     */
    public static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    public static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    /**
     * Actions of the broadcasts this service sends.
     */
    public static final String ACTION_ERROR = actionPrefix + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Extra keys shared by incoming requests and outgoing broadcasts; EXTRA_STATUS holds a
     * PlaylistStatus name.
     */
    public static final String EXTRA_FILENAME = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";    
	public static final String EXTRA_STATUS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" + ".extra.PLAYLIST_ID";

	/**
	 * Key under which setStatus stores the status name and getStatus reads it.
	 */
	public static final String SHARED_PREFS_KEY_STATUS = "STATUS";
}
