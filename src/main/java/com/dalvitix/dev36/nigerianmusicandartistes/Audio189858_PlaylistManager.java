/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The result is kept in a static current playlist, and each outcome is reported through local
 * broadcasts. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so other components can read it through getStatus and the is… helpers without
 * binding to the service. A load reads a file through a PlaylistLoader and rejects it as stale
 * when its timestamp is too old. An expand builds a new playlist from four string-array resources
 * on top of the current one and can then save it. A cancel intent is handled on the main thread in
 * onStartCommand. It sets a flag and cancels the active loader and builder, and the worker checks
 * these after its blocking call returns.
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

// IntentService can perform, e.g. ACTION_LOAD or ACTION_EXPAND on a separate thread
public class Audio189858_PlaylistManager extends IntentService {
    /**
     * Every action string in this class starts with this prefix, which getActionPrefix returns to
     * code outside the class.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189858.PlaylistManager.";
    	
    // Broadcast actions
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent only by savePlaylist after a successful save, carrying the filename.
     */
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS so receivers can tell a stale file from a missing or unreadable one.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Always carries EXTRA_STATUS; filename and playlist id are added only when the caller passed
     * them.
     */
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    // Intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Not queued as work: onStartCommand acts on it at once, and onHandleIntent matches no branch
     * for it.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // Shared Preferences
    private static final String PREFS_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189858.PlaylistManager";
    /**
     * Holds a PlaylistStatus constant name, because getStatus turns it back into the enum with
     * valueOf.
     */
    private static final String KEY_STATUS = "STATUS";

    // Intent extras
    private static final String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * The four resource IDs are read with a default of 0, so an expand intent must supply all of
     * them.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Zero or a negative value turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Honoured only when the intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    // Status of the manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Volatile because the main thread (onStartCommand, onDestroy) marks these cancelled while the
     * worker thread is using them; playlistFile is reused for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcaster;
    /**
     * Only ever set to true, so after one cancel every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    // The currently loaded (and possibly expanded) playlist
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist _currentPlaylist) {
    	Audio189858_PlaylistManager.currentPlaylist = _currentPlaylist;
    }
    static Playlist getCurrentPlaylist() {
    	return Audio189858_PlaylistManager.currentPlaylist;
    }
    
    public Audio189858_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio189858_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate so it exists before any intent reaches onHandleIntent.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    } 
    
    @Override
    public void onDestroy() {
    	// The loader is marked cancelled only when no save is under way, so destroying the service
    	// does not cut off a save; the builder is cancelled whenever it is pending or running.
    	if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
    		this.playlistFile.state  = Playlist.PlaylistLoader.LoadState.cancelledState;
    	}
    	if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
    		this.playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
    
    public static String getActionPrefix() {
    	return Audio189858_PlaylistManager.ACTION_PREFIX;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread while onHandleIntent may
            // still be blocked in a load or build; the worker sees the flag and cancelled states
            // afterwards.
            if (ACTION_CANCEL.equals(action)) {
            	this.cancelled = true;
            	
            	if (this.playlistFile != null) {
            		this.playlistFile.state = Playlist.PlaylistLoader.LoadState.cancelledState;
            	}
            	if (this.playlistExpander != null) {
            		this.playlistExpander.cancel();
            	}
            	
            	this.stopSelf();
            }
        }
    	
        // Every intent, including CANCEL, still goes to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	this.setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default age is 1000 × 60 × 60 × 24 = 86,400,000 ms, used unless the intent
            	// supplies its own value.
            	long maxPlaylistAgeMilliSecs = 1000L * 60 * 60 * 24; // 24 hours
            	maxPlaylistAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxPlaylistAgeMilliSecs);
            	// A missing or empty filename ends the load with ERROR_LOADING and an error
            	// broadcast that carries only the status.
            	if (filename == null || "".equals(filename)) {
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
            		this.broadcastError(filename, (String)null);
            		return;
            	}
            	
            	Playlist newPlaylist = this.loadPlaylist(filename, maxPlaylistAgeMilliSecs);
            	
            	// A cancel that lands during loading wins even if a playlist was read, and
            	// currentPlaylist is then left unchanged.
            	if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            		this.broadcastError(filename, (String)null);
            		return;
            	}
            	
            	if (newPlaylist != null) {            		
            		if (newPlaylist != null) {
        				// Create a new Intent to broadcast to, including current playlist
                    	Intent broadcast = new Intent();
                    	broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The current playlist is replaced before sending, so receivers that call
                    	// getCurrentPlaylist see the new one.
                    	Audio189858_PlaylistManager.currentPlaylist = newPlaylist;
                    	broadcast.putExtra(EXTRA_FILENAME, filename);
                    	broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    	
                    	// Broadcast to those listening for new playlists
                    	this.broadcaster.sendBroadcast(broadcast);
            		}
            		return;
            	} else {
            		// EXTRA_STATUS holds whatever loadPlaylist left: STALE, NOT_FOUND or
            		// ERROR_LOADING.
            		Intent broadcast = new Intent();
                	broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcast.putExtra(EXTRA_STATUS, this.status.name());
                	broadcast.putExtra(EXTRA_FILENAME, filename);

                	// Broadcast to those listening for new playlists
                	this.broadcaster.sendBroadcast(broadcast);
            	}
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	// EXPANDING is stored before the null check, so isExpanding reports true even when
            	// the expand fails at once.
            	this.setStatus(PlaylistStatus.EXPANDING);
            	Playlist currentPlaylist = Audio189858_PlaylistManager.currentPlaylist;
            	if (currentPlaylist == null) {
                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError((String)null, (String)null);
            		return;
            	}
            	// The id is captured so later cancel and error broadcasts can name the playlist
            	// being expanded.
            	String playlistId = currentPlaylist.id;
            	Playlist newPlaylist = null;

            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving needs both the flag and a non-empty filename; savePlaylist repeats the
            	// null and empty checks itself.
            	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            	
            	if (this.cancelled) {
            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		this.broadcastError((String)null, currentPlaylist.id);
            		return;
            	} else if (currentPlaylist != null) {
            		// Expand the currently loaded playlist
            		Resources res = Audio189858_PlaylistManager.this.getResources();
            		if (res != null) {
            			// The builder keeps the current playlist's id and name, and the copied
            			// artwork, description, author and category carry its metadata over; only
            			// the tracks come from the resources.
            			this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id,
            					currentPlaylist.name);
            			
            			if (this.playlistExpander != null) {
		            		// Get the filenames from string array resource
		            		String[] fileNames = res.getStringArray(filesResId);
		            		String[] titles = res.getStringArray(titlesResId);
		            		String[] descriptions = res.getStringArray(descriptionsResId);
		            		String[] trackTypes = res.getStringArray(trackTypesResId);

		            		this.playlistExpander.artwork = currentPlaylist.artwork;
		            		this.playlistExpander.description = currentPlaylist.description;
		            		this.playlistExpander.author = currentPlaylist.author;
		            		this.playlistExpander.category = currentPlaylist.category;
		            		
		            		// And expand the playlist
		            		newPlaylist = this.playlistExpander.addTracks(fileNames, titles, descriptions, 
		            				trackTypes).build();		
            			}
            			
            		}
            	}
            	
            	// cancel() may be called from onStartCommand or onDestroy while addTracks is running.
            	if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		this.broadcastError((String)null, playlistId);
            		return;
            	}
            	
            	// newPlaylist is null when getResources returned null or build produced nothing,
            	// which leads to ERROR_EXPANDING.
            	if (newPlaylist != null) {
            		this.setStatus(PlaylistStatus.EXPANDED);
            		// AudioService is told before currentPlaylist is replaced and before the
            		// broadcast goes out.
            		AudioService.onPlaylistExpanded(newPlaylist);
            		if (newPlaylist != null) {
        				// Create a new Intent to broadcast to, including current playlist
                    	Intent broadcast = new Intent();
                    	broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	Audio189858_PlaylistManager.currentPlaylist = newPlaylist;
                    	broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    	
                    	// Broadcast to those listening for new playlists
                    	this.broadcaster.sendBroadcast(broadcast);
            		}
            		// The save runs after the expanded broadcast, moving the status from EXPANDED
            		// to SAVING and then to SAVED or ERROR_SAVING.
            		if (saveAfterExpanding) {
            			this.savePlaylist(newPlaylist, filename);
            		}
            	} else {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError((String)null, playlistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	this.setStatus(PlaylistStatus.SAVING);
            	Playlist currentPlaylist = Audio189858_PlaylistManager.currentPlaylist;
            	// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
    
    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error, and sets the
     * status to say why. On cancel the status stays LOADING until onHandleIntent marks it
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMilliSecs) {
        Playlist newPlaylist = null;
        
    	this.playlistFile = new Playlist.PlaylistLoader();
    	
    	if (this.playlistFile != null) {
    		
        	try {
        		// The time is taken before load, so the time spent reading does not count toward
        		// the file's age.
        		long currentTime = System.currentTimeMillis();
            	this.playlistFile.load(this, filename);
            	 
            	// Stop if loading was cancelled or failed
            	if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
            		if (this.playlistFile.hasFailed()) {
            			this.setStatus(PlaylistStatus.ERROR_LOADING);
            		}
                	return null;
                }
            
            	// Age is the current time in milliseconds minus the file's timestamp. With the
            	// 86,400,000 ms default, a file stamped 90,000,000 ms ago is stale, and so is one
            	// stamped in the future, because its age is negative.
            	long playlistAge = currentTime - this.playlistFile.timestamp;
                if (maxPlaylistAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAgeMilliSecs)) {
                	this.setStatus(PlaylistStatus.STALE);
                } else {
                	newPlaylist = this.playlistFile.toPlaylist(this);
                	this.setStatus(PlaylistStatus.FRESH);
                	// AudioService hears of the playlist here, before onHandleIntent checks for
                	// cancellation and stores it as current.
                	AudioService.onPlaylistLoaded(newPlaylist);
                }
            } catch (FileNotFoundException fnfe) {
            	this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
            	ioe.printStackTrace();
            	this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
    	}
    	
    	return newPlaylist;
    }
    
    private void savePlaylist(Playlist newPlaylist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
        if (newPlaylist != null && filename != null && !"".equals(filename)) {
        	this.setStatus(PlaylistStatus.SAVING);
        	// The loader wraps the playlist to write it; while the status is SAVING, onDestroy
        	// will not mark it cancelled.
        	this.playlistFile = new Playlist.PlaylistLoader(newPlaylist);
        	if (this.playlistFile == null) {
        		return;
        	}
        	try {
            	this.playlistFile.save(this, filename);
            	this.setStatus(PlaylistStatus.SAVED);
            	
            	// Broadcast that the current playlist has been saved
            	Intent broadcast = new Intent();
            	broadcast.setAction(ACTION_PLAYLIST_SAVED);
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcast.putExtra(EXTRA_FILENAME, filename);
            	this.broadcaster.sendBroadcast(broadcast);
            	// Returning here keeps the trailing error path for failures only.
            	return;
            } catch (IOException ioe) {
            	ioe.printStackTrace();
            }
        }
    	this.setStatus(PlaylistStatus.ERROR_SAVING);
    	this.broadcastError(filename, (String)null);
    }
    
    /**
     * Updates the field that broadcasts read, then persists the name with commit, which writes
     * synchronously on the worker thread so other components see the new status when it returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
            	editor.putString(KEY_STATUS, status.name());
            	editor.commit();
        	}
    	}
    }
    
    /**
     * Any ContextWrapper, such as an activity or service, can read the status; UNKNOWN is returned
     * when none has been stored, and valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
        	if (prefs.contains(KEY_STATUS)) {
        		status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
    	}
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
    	return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }        
    
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio189858_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a load started this way accepts the
        // file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    } 
    
    /**
     * Sends ACTION_ERROR with the current status; the filename and playlist id extras are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(ACTION_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, this.status.name());
    	if (filename != null) {
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	this.broadcaster.sendBroadcast(broadcast);
    }
}
