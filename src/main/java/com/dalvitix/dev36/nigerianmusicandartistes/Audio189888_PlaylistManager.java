/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR) that carries the filename, playlist id or status
 * name. The current Playlist lives in a static field shared by the three actions: load fills it,
 * expand reads it and replaces it with the built result, and save writes it out, so expand and
 * save need an earlier load or setLoadedPlaylist call. Each step's status is also persisted to
 * SharedPreferences, so other components can query it through the static helpers without reaching
 * the service. Cancel requests arrive through onStartCommand on the main thread and mark the
 * loader and builder that the worker thread is using, which is why those fields are volatile.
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

/* Background service class that manages loading, expanding and saving of Playlists
 * These operations are executed in a background thread so they do not block the UI.
 * This class also keeps the "global" state for the Playlist.
 */
public class Audio189888_PlaylistManager extends IntentService {
	/**
	 * With its trailing dot removed, this prefix also names the SharedPreferences file that holds
	 * the status.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189888.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.";
		
	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	public static final String PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	public static final String PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	
	public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	public static final String PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	
	public static final String ERROR = ACTION_PREFIX+"broadcast.ERROR";
		
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	/**
	 * Zero or a negative value turns off the staleness check in loadPlaylist, and createLoadIntent
	 * relies on this by passing 0.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	/**
	 * Resource ids of string arrays read in the EXPAND branch; the four arrays are passed together
	 * to PlaylistBuilder.addTracks.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	/**
	 * Holds PlaylistStatus.name() of the manager's status at the moment of the broadcast.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * In-memory copy of the value setStatus last persisted; onDestroy and the broadcasts read this
	 * copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the loader for the current load or save; it is replaced on each call and read from the
	 * main thread when cancelling.
	 */
	private volatile Playlist.PlaylistLoader storage;
	
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance and can be read through the package-private
	 * accessors.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	/*Convenience methods for setting or getting the Playlist*/
	static void setLoadedPlaylist(Playlist l) {
		Audio189888_PlaylistManager.loadedPlaylist = l;
	}
	
	static Playlist getLoadedPlaylist() {
		return Audio189888_PlaylistManager.loadedPlaylist;
	}
	
	public Audio189888_PlaylistManager() {
		super("Audio189888_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		/*Create a local broadcaster so other components can talk to the manager*/
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save, storage holds the saver, so it is not marked cancelled and the write is
		// not interrupted.
		if (status != PlaylistStatus.SAVING) {
			//cancel the loading operation
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoadState.cancelledState;
			}
		}
		
		//cancel the expanding operation
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		//allow components to cancel the last operation
		if (i != null && ACTION_CANCEL.equals(i.getAction())) {
			cancelled = true; //sentinel to stop any further processing
			
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoadState.cancelledState;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			// stopSelf() with no start id ends the service, so intents still queued behind the
			// current one are not handled.
			stopSelf();
		}
		
		return super.onStartCommand(i, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent i) {		
		if (i != null) {
			final String action = i.getAction();
			
			//Load the Playlist from a file (i.e. take it from local storage)
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				//default maximum age is one day
				final long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					final Playlist p = loadPlaylist(filename, maxAge); 
					
					// Checks the shared flag and also the loader's own state, because a cancel can
					// arrive while load() is still reading.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						//does not broadcast as loaded since user cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (p != null) {
						if (p != null) {
							Intent d = new Intent();
							d.setAction(PLAYLIST_LOADED);
							d.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before broadcasting, so a receiver that calls
							// getLoadedPlaylist gets the new playlist.
							loadedPlaylist = p;
							d.putExtra(EXTRA_FILENAME, filename);
							d.putExtra(EXTRA_PLAYLIST_ID, p.id);
							
							broadcaster.sendBroadcast(d);
						}
						return;
					}
					else {				
						// p is null here when the file was stale, missing or unreadable, and
						// loadPlaylist has already set the matching status.
						Intent d = new Intent();
						d.setAction(PLAYLIST_NOT_LOADED);
						d.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers learn the reason from this extra: STALE, NOT_FOUND or
						// ERROR_LOADING.
						d.putExtra(EXTRA_STATUS, this.status.name());
						d.putExtra(EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(d);
					}
				} 
				else {
					// An empty or missing filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			//expand a loaded Playlist by loading the audio and visual content from resources
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the loaded playlist. The built result, not this unexpanded source,
				// is what AudioService.onPlaylistExpanded receives.
				final Playlist source = loadedPlaylist;
				Playlist p = source;
				
				if (p != null) {
					final String playlistID = p.id;
					
					// All four ids must be supplied, because a missing extra gives 0, which names
					// no resource that getStringArray can resolve.
					final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = i.getStringExtra(EXTRA_FILENAME);
					
					// A null filename also enables saveAfter, since only the empty string is
					// excluded; savePlaylist then rejects it with ERROR_SAVING and an ERROR
					// broadcast.
					boolean saveAfter = false;
					if (!"".equals(filename)) {
						saveAfter = i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// A cancel that arrived earlier stops the request before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else 
					if (p != null) {
						final Resources r = getResources();
						
						if (r != null) {
							// A new builder is created for each request, and storing it in the
							// field lets onStartCommand and onDestroy cancel it mid-build.
							expander = new Playlist.PlaylistBuilder(p.id, p.name);
							
							if (expander != null) {		
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] tracks = r.getStringArray(trackTypesResId);
								
								// The new playlist copies author, description, category and artwork from
								// the loaded one, so only the tracks change.
								expander.author = p.author;
								expander.description = p.description;
								expander.category = p.category;
								expander.artwork = p.artwork;
								
								// From here p refers to the built playlist, while source still
								// refers to the loaded one.
								p = expander.addTracks(files, titles, descriptions, tracks).build();	
							}
							else {
								p = null;
							}
						}
						else {
							p = null;
						}
					}
					
					// Tested after the build, because the main thread may cancel the builder while
					// tracks are being added.
					boolean cancel2 = (expander != null && expander.isCancelled());
					
					if (cancel2) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (p != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(p);
							
							if (p != null) {
								Intent d = new Intent();
								d.setAction(PLAYLIST_EXPANDED);
								d.addCategory(Intent.CATEGORY_DEFAULT);
								
								loadedPlaylist = p;
								d.putExtra(EXTRA_PLAYLIST_ID, p.id);
								
								broadcaster.sendBroadcast(d);
							}
							
							//save the Playlist to a file for future loading
							if (saveAfter) {
								// Runs after PLAYLIST_EXPANDED is sent, so receivers get the
								// expanded event first and a PLAYLIST_SAVED or ERROR broadcast
								// afterwards.
								savePlaylist(p, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					//there is no loaded Playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			//save a Playlist to a file for future loading
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist the static field holds; a null playlist or filename ends
				// in ERROR_SAVING.
				savePlaylist(loadedPlaylist, i.getStringExtra(EXTRA_FILENAME));
			}
			
			//cancelling is handled in onStartCommand
			else if (ACTION_CANCEL.equals(action)) {	}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Replacing storage drops any earlier loader, so cancel requests reach only this one.
		storage = new Playlist.PlaylistLoader();
		Playlist p = null;
		
		if (storage != null) {
			try {
				// The time is taken before load(), so age is measured from when the request
				// started, not from when reading finished.
				long currentTime = System.currentTimeMillis();
				
				storage.load(this, filename);
				
				// If load() was cancelled without failing, neither branch runs and the status
				// stays LOADING until onHandleIntent reports CANCELLED_LOADING.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Age of the saved data in milliseconds. Example: with maxAge 86400000 and a
					// timestamp 90000000 ms before now, 90000000 > 86400000 gives STALE; a
					// timestamp ahead of the clock gives a negative difference and is also STALE.
					long timeDiff = (currentTime - storage.timestamp);
					
					//We must check if the file is too old
					//otherwise the data might be "old"
					if (maxAge > 0 && (timeDiff < 0 || timeDiff > maxAge)) {
						//data fetched from an old file is "stale" (untrusted)
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only fresh data is converted and passed to AudioService; stale data
						// leaves p null.
						p = storage.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(p);
					}
				}
				else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}

	private void savePlaylist(final Playlist p, final String filename) {
		//do not try to save an invalid Playlist or save to an invalid file
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Wraps the playlist in a new loader for writing; this replaces storage, which onDestroy
		// leaves alone while the status is SAVING.
		storage = new Playlist.PlaylistLoader(p);
		
		if (storage == null) {
			return;
		}
		
		try {
			storage.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent d1 = new Intent();
			d1.setAction(Audio189888_PlaylistManager.PLAYLIST_SAVED);
			d1.addCategory(Intent.CATEGORY_DEFAULT);
			d1.putExtra(EXTRA_FILENAME, filename);
			
			broadcaster.sendBroadcast(d1);
			
			// Returning here skips the ERROR_SAVING report below, which is reached only after an
			// IOException.
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		// getStatus must use the same file name and the key STATUS to read this back; commit()
		// writes synchronously, so a read after setStatus returns sees the new value.
		SharedPreferences p = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
		
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status and gives UNKNOWN if none was ever stored; it works from any
	 * context in the package without a running service.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences p = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
		
		if (p != null) {
			if (p.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				s = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return s;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
		
	/**
	 * Builds a LOAD request with max age 0, which turns off the staleness check, so a saved
	 * playlist of any age is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent(Audio189888_PlaylistManager.ACTION_LOAD, null, context, Audio189888_PlaylistManager.class);
		
		i.putExtra(Audio189888_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audio189888_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	/**
	 * Every ERROR broadcast carries the current status name, which is how receivers tell load,
	 * expand, save and cancel failures apart; filename and id are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		Intent d = new Intent();
		d.setAction(ERROR);
		d.addCategory(Intent.CATEGORY_DEFAULT);
		d.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null) {
			d.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistID != null) {
			d.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		broadcaster.sendBroadcast(d);
	}
}
