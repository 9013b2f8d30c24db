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
 * An {@link IntentService} subclass for handling asynchronous requests (expressed as
 * {@link Intent}s) on a service. This service handles the load, expand, save and cancel actions.
 */
public class Audio188949_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcasts share this prefix, and getActionPrefix() hands it to other components
	 * so they can match the broadcast names built from it.
	 */
	private final static String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio188949.PlaylistManager.";
	
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; // load a playlist from a file
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; // expand a loaded playlist to add more attributes (description, tracktype etc)
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; // save a playlist to a file
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; // cancel current loading/expanding

	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; // broadcast loaded playlist
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; // broadcast playlist not loaded
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; // broadcast expanded playlist (if expand not cancelled or failed)
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; // broadcast playlist saved
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// extras appended to intents
	private final static String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.";
    /**
     * Extras use their own prefix, not ACTION_PREFIX, so senders and receivers must use these same
     * constants rather than rebuilding the strings.
     */
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
	// preference keys
    private final static String PREFERENCE_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio188949.PlaylistManager";
    /**
     * Key inside the preferences file named by PREFERENCE_PREFIX. It holds a PlaylistStatus name
     * that getStatus() reads back with valueOf(), so renaming an enum constant breaks values
     * already stored.
     */
    private final static String PREFERENCE_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread, while
	 * onHandleIntent() runs on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance, which stops
	 * itself once its queue is empty.
	 */
	private static Playlist playlist;

	static void setPlaylist(Playlist playlist) {
		Audio188949_PlaylistManager.playlist = playlist;
	}

	static Playlist getPlaylist() {
		return Audio188949_PlaylistManager.playlist;
	}

	public Audio188949_PlaylistManager() {
		super("Audio188949_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// get the broadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// unless saving, stop the loader if it is still loading or extracting
		if ( status != PlaylistStatus.SAVING ) {
			// if the loader is loading or extracting, stop it now by setting the state appropriately
			if ( loader != null && ( loader.isPending() || loader.isRunning() ) ) {
				// A save in progress is left to finish. Only a load that is still loading or
				// extracting is cancelled here.
				loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
			}
		}
		
		// cancel the expander if it's still working
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * Service started with Intent containing ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL actions
	 */	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// if a cancel command has been posted, set the cancelled flag
		if ( intent != null ) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread as soon as it arrives. In onHandleIntent()
			// it would wait in the queue behind the work it is meant to stop. The flag is never
			// reset, so it stays set for the rest of this instance.
			if ( ACTION_CANCEL.equals(action) ) {
				// we set and read this flag when loading and expanding to determine if we should cancel
				cancelled = true;
				// if there is a loader, cancel it
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				}
				// if there is an expander, cancel it
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
    	// Still passed to super, so the cancel intent is queued too; onHandleIntent() simply
    	// returns for it.
    	return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// load the playlist from a local file
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// get the intent parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000
				// ms. createLoadIntent() passes 0 instead, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); // default 1 day
				
				// load the playlist using the loader
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist _playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// if loader or expander cancelled, set cancelled loading
					if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() )) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ( _playlist == null ) {
						// report that the playlist was not loaded, with the current status
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist() left: NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// send back the loaded playlist by broadcast message and
						// keep it in the service for later retrieval
						if ( _playlist != null ) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver calling getPlaylist()
							// gets this playlist.
							Audio188949_PlaylistManager.playlist = _playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, _playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
					}
				}
				
				return;
			}
			
			// expand the playlist after it's been loaded
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// expand the playlist using the builder
				Playlist _playlist = Audio188949_PlaylistManager.playlist;
				// Expanding works only on the playlist kept by an earlier load or setPlaylist().
				if ( _playlist == null ) {
					// nothing loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				String playlistId = _playlist.id;
				
				// get the intent parameters
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check. savePlaylist() then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// attempt to expand the playlist
				Playlist expanded = null;
				if ( cancelled ) {
					// cancelled expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, _playlist.id);
					return;
				} else {
					if ( _playlist != null ) {
						// get the resources
						final Resources resources = getResources();
						if ( resources != null ) {
							expander = new Playlist.PlaylistBuilder(_playlist.id, _playlist.name);
							if ( expander  != null ) {
								// get the array resources
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// copy original playlist properties
								Playlist.PlaylistBuilder builder = expander;
								builder.artwork = _playlist.artwork;
								builder.author = _playlist.author;
								builder.category = _playlist.category;
								builder.description = _playlist.description;
								
								// create the expanded playlist
								expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// if expander has been run and was cancelled, set cancelled expanding state and exit
				if ( expander != null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
					return;
				}
				if ( expanded != null ) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					
					// build a broadcast message indicating we've expanded the playlist
					if ( expanded != null ) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced by the expanded one before the
						// broadcast, so receivers read the expanded version.
						Audio188949_PlaylistManager.playlist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// if flag set, save the playlist to the file specified
					if ( saveAfterExpanding ) {
						// Runs after the EXPANDED broadcast, so the final status becomes SAVED or
						// ERROR_SAVING.
						savePlaylist(expanded, filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// save the playlist using the loader
				final Playlist _playlist = Audio188949_PlaylistManager.playlist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null playlist or an empty filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(_playlist, filename);
				
				return;
			}
			
			if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				return;
			}
		}
	}
	
	/**
	 * Returns the playlist only when it loaded without cancel or failure and is fresh enough.
	 * Otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
	 * at LOADING when cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// initialise the loader
		loader = new Playlist.PlaylistLoader();
		if ( loader == null ) return null;
		
		Playlist _playlist = null;
		
		try {
			// get the current timestamp
			final long now = System.currentTimeMillis();
			
			// load the playlist from the file and extract its metadata
			loader.load(this, filename);
			
			// if loaded ok
			if ( !loader.isCancelled() && !loader.hasFailed() ) {
				
				// check if the playlist is older than the specified age
				final long age = now - loader.timestamp;
				// A limit of 0 or less disables the check. A negative age, from a timestamp in the
				// future, counts as stale. Example: with a 86,400,000 ms limit, a file written 25
				// hours ago has age 90,000,000 and is STALE.
				if ( maxAgeMillisecs <= 0L || ( age >= 0L && age <= maxAgeMillisecs ) ) {
					_playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// hand the loaded playlist to the AudioService
					AudioService.onPlaylistLoaded(_playlist);
					
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if ( !loader.isCancelled() ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return _playlist;
	}
	
	private void savePlaylist(Playlist _playlist, String filename) {
		if ( (_playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader used for loading. onDestroy() sees the SAVING status and leaves
			// this one running.
			loader = new Playlist.PlaylistLoader(_playlist);
			if ( loader == null ) return;
			
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// send a broadcast receipt
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		// Reached for invalid arguments and for a failed save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	// sets the status for the group of service instances with @PREFERENCE_PREFIX
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		
		// store the status in the shared preferences so it can be read by other components
    	SharedPreferences settings = getSharedPreferences(PREFERENCE_PREFIX, MODE_PRIVATE);
    	if ( settings != null ) {
    		SharedPreferences.Editor editor = settings.edit();
    		if ( editor != null ) {
	    		editor.putString(PREFERENCE_STATUS, status.name());
	    		editor.commit();
    		}
    	}
	}
	
	// gets the (last saved) status for the group of service instances with @PREFERENCE_PREFIX
	// if there is no preference available, returns UNKNOWN
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(PREFERENCE_PREFIX, MODE_PRIVATE);
    	if ( settings != null && settings.contains(PREFERENCE_STATUS) ) {
    		status = PlaylistStatus.valueOf(settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}
	
	// allows us to check if the playlist is being loaded or expanded
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// allows us to check if the playlist is being saved or expanded
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
    static Intent createLoadIntent(Context context, String filename) {
    	Intent result = new Intent(ACTION_LOAD, null, context, Audio188949_PlaylistManager.class);
    	result.putExtra(EXTRA_FILENAME, filename);
    	// 0 disables the freshness check in loadPlaylist(), so any readable file is accepted.
    	result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum age
    	return result;
    }
    
    /**
     * Carries the current status name. The filename and playlist id are added only when non-null,
     * so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if ( playlistId != null ) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * @return the action prefix, eg: "com.dalvitix.dev36.nigerianmusicandartistes.Audio188949.PlaylistManager."
     */
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
}
