/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. A loaded or expanded playlist is kept in the
 * static currentPlaylist, and a later expand or save reads it from there, so an expand needs an
 * earlier load or setCurrentPlaylist. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so static helpers such as isExpanding can check progress from any Context. A
 * cancel arrives on the main thread through onStartCommand and reaches the running job through
 * volatile fields.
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
 * Broadcasts carry only a filename, a playlist id or a status name; receivers fetch the playlist
 * itself through getCurrentPlaylist.
 */
public class Audio188408_PlaylistManager extends IntentService 
{
	public static final String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio188408.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio188408.PlaylistManager";
	
	// loads a Playlist from the given filename and broadcasts the results.
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent with the status name, so a receiver can tell a stale file, a missing file and an
	 * unreadable file apart.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// expands the current playlist and broadcasts the expanded playlist results.
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// saves the current playlist to the given filename and broadcasts success
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// broadcasts an error from loading, expanding or saving.
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// cancels the current operation (if any) (loading, expanding).
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // The current playlist is kept in a static reference rather than passed in intents.
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    // Intent extras
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * These are set on the worker thread when a job starts and read on the main thread by
	 * onStartCommand and onDestroy, hence volatile; savePlaylist also reuses playlistLoader to
	 * write.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Mirrors the value last written to SharedPreferences; every broadcast reports this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL and not reset in this class; a new service instance starts with it
	 * false.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;
	
	public Audio188408_PlaylistManager() { super("Audio188408_PlaylistManager"); }
	
    @Override
	public void onCreate() 
    {
    	super.onCreate();

    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// A save also runs through playlistLoader, so the SAVING check keeps a save in progress
		// from being marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) 
		{
	    	playlistLoader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
	    }
		
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
        	playlistExpander.cancel();
        }

        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// IntentService would queue this intent behind the running job, so the cancel is
			// applied here on the main thread to reach a load or expand already in progress.
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf ends the service, and onDestroy then repeats the loader and expander
				// cancellation.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, and later reaches the empty
		// ACTION_CANCEL branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, one day; createLoadIntent passes 0
				// instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING with that
				// filename.
				if (filename != null && !"".equals(filename)) 
				{
				    playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result is used, so a cancelled load is
					// reported as an error even if loadPlaylist returned a playlist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) 
					{
	                    if (playlist != null) 
	    			    {
	                    	Intent broadcastIntent = new Intent();
	                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	// currentPlaylist is set before the broadcast, so a receiver calling
	                    	// getCurrentPlaylist gets the new playlist.
	                    	currentPlaylist = playlist;
	                    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    	localBroadcastManager.sendBroadcast(broadcastIntent);
	                    }							
					}
					else 
					{
	                	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
	                	// ERROR_LOADING.
	                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                	localBroadcastManager.sendBroadcast(broadcastIntent);
	    			}
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

				String fp = "";
				Playlist playlist = null;
				Resources res = null;
				Playlist currentPlaylistExpandedTracks = null;
				
				// Expansion starts from the playlist left by the last load or expand; with none,
				// it ends with ERROR_EXPANDING and no playlist id.
				currentPlaylistExpandedTracks = currentPlaylist; 
				
				if (currentPlaylistExpandedTracks != null) 
				{
					fp = currentPlaylistExpandedTracks.id;

					int animals = 0, objects = 0, scenery = 0, food = 0;
					
					// Each extra is the resource id of a string array read below, defaulting to 0.
					animals = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					objects = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					scenery = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					food = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag set and a filename other than the
					// empty string.
					boolean saveAfter = 
							!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, currentPlaylistExpandedTracks.id);
						return;
					}
					else if (currentPlaylistExpandedTracks != null && (res = getResources()) != null) 
					{
						// The builder is kept in the field so a cancel can reach it while
						// addTracks runs; it keeps the current playlist's id and name and copies
						// its description, artwork, category and author.
						playlistExpander = new Playlist.PlaylistBuilder(currentPlaylistExpandedTracks.id, currentPlaylistExpandedTracks.name);
						if (playlistExpander != null) 
						{
							String[] animalsArray = res.getStringArray(animals);
							String[] objectsArray = res.getStringArray(objects);
							String[] descriptionsArray = res.getStringArray(scenery);
							String[] foodArray = res.getStringArray(food);
							
							playlistExpander.description = currentPlaylistExpandedTracks.description;
							playlistExpander.artwork = currentPlaylistExpandedTracks.artwork;
							playlistExpander.category = currentPlaylistExpandedTracks.category;
							playlistExpander.author = currentPlaylistExpandedTracks.author;
							Playlist.PlaylistBuilder tempPlaylistExpander = playlistExpander.addTracks(
									animalsArray, objectsArray, descriptionsArray, foodArray);
							playlist = tempPlaylistExpander.build();
						}
					}

					// A cancel during building wins over a built playlist, so a playlist finished
					// before the cancel landed is dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, fp);
					}
					else if (playlist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService hears of the expansion before the broadcast goes out and
						// before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);

	                    if (playlist != null) 
	    			    {
	                    	Intent broadcastIntent = new Intent();
	                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	currentPlaylist = playlist;
	                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    	localBroadcastManager.sendBroadcast(broadcastIntent);
	                    }

                        // The save runs on this worker thread before the next queued intent and
                        // moves the status from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfter)
                            savePlaylist(playlist, filename);
					} 
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, fp);
					}
				} 
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when it loads and is fresh, and otherwise null. If the loader is
	 * cancelled, the status is left unchanged; if it fails, the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) 
		{
			try 
			{
				// The time is taken before the load, so the age is measured from the moment
				// loading began.
				long utcNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) 
				{
					long ageMillis = utcNow - playlistLoader.timestamp;
					// A timestamp in the future gives a negative age, which also counts as stale.
					// Example: with the one-day limit, a file written 90000000 ms ago has an age
					// above 86400000, so the status is STALE and null is returned; with a limit of
					// 0, any age passes.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					} 
					else 
					{
				        playlist = playlistLoader.toPlaylist(this);
				        setStatus(PlaylistStatus.FRESH);

					    // AudioService hears only of fresh playlists, because a stale one is never
					    // converted.
					    AudioService.onPlaylistLoaded(playlist);
				    }
				}
				else if (!playlistLoader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null or empty filename and a failed write all fall through to the
		// ERROR_SAVING report at the end; success returns early.
		if (playlist != null && filename != null && !"".equals(filename)) 
		{
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
        	
			try 
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
            	Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            	localBroadcastManager.sendBroadcast(broadcastIntent);

				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// Persisting the status lets the static helpers below read it without a reference to this
		// service; commit writes synchronously before the job goes on.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor sharedEditor = prefs.edit();
			if (sharedEditor != null) 
			{
				sharedEditor.putString("STATUS", status.name());
				sharedEditor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Stays UNKNOWN until the service has stored a status.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) 
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The returned intent loads the file with the staleness check off; the caller still has to
	 * start the service with it.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audio188408_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the staleness check
		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return playlistIntent;
	}

	/**
	 * Callers set the status first, because the broadcast reports the current status field; null
	 * arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String foregroundPlaylistId) 
	{
		Intent broadcastIntent = new Intent(); 
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (foregroundPlaylistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, foregroundPlaylistId);
		}

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

}
