/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and keeps the current playlist in a static field so later requests and other classes can reach
 * it. LOAD reads a saved playlist, rejects it when it is too old, and stores it. EXPAND rebuilds
 * the stored playlist with tracks from four resource string arrays and can then save it. SAVE
 * writes the stored playlist to a file. Each step records a PlaylistStatus in memory and in shared
 * preferences, results go out as local broadcasts, and a CANCEL action handled on the main thread
 * marks running work cancelled.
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

public class Audio188923_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared by every instance and outlives the service; LOAD, a successful
	 * EXPAND and setLoadedPlaylist replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist = null;		// loaded and expanded music playlist
	
	/**
	 * Stays UNKNOWN until the first setStatus; it is volatile because onStartCommand and onDestroy
	 * run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by the CANCEL action; onHandleIntent checks it after loading and before building.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager bcastMgr;

	public Audio188923_PlaylistManager()
	{
		super("Audio188923_PlaylistManager");		// name used for debugging only
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE act on without running LOAD first.
	 */
	static void setLoadedPlaylist(Playlist _loadedPlaylist)
	{
		loadedPlaylist = _loadedPlaylist;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		bcastMgr = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// cancel operations in progress (if any).
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				// operation in progress
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.cancelledState;	// cancelled
			}
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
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
			// CANCEL is handled here rather than in onHandleIntent, because queued intents wait
			// behind the running one and cancelling must reach work already in progress.
			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.action.CANCEL".equals(action))
			{
				// abort any operations in progress and cancel the service.
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
		
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String inputFilename = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
				// The default of 1000*60*60*24 = 86,400,000 ms applies only when the extra is
				// absent.
				final long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60 * 60 * 24));		// one day max age
				if (null != inputFilename && !"".equals(inputFilename))
				{
					Playlist playlist = loadPlaylist(inputFilename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						// cancelled during loading or building.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(inputFilename, null);		// LOAD operation
					}
					else if (null != playlist)
					{
						// send broadcast to signal how the loading operation went.
						if (playlist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;		// $$$ save playlist in static memory !!!
							localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", inputFilename);
							localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							bcastMgr.sendBroadcast(localIntent);
						}
					}
					else
					{
						// send broadcast to signal how the loading operation went.
						Intent localIntent = new Intent();
						localIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", inputFilename);
						bcastMgr.sendBroadcast(localIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inputFilename, null);		// LOAD operation
				}
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read the static field once, so the whole expansion works on the same playlist
				// even if it is replaced meanwhile.
				final Playlist playlist_unbuilt = loadedPlaylist;
				if (playlist_unbuilt != null)
				{
					final String unbuiltPlaylistId = playlist_unbuilt.id;

					// extract data from Intent.
					final int filesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int types_resid = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String outputFilename = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");		// for saving
					// Saving needs the SAVE_AFTER_EXPANDING extra set to true and a filename that
					// is not empty; savePlaylist checks the filename for null again.
					final boolean saving = (!"".equals(outputFilename) && intent.getBooleanExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist playlist = null;

					// Build the playlist.
					if (cancelled)
					{
						// cancelled during loading or building.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist_unbuilt.id);		// EXPAND operation
						return;
					}
					else if (null != playlist_unbuilt)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The builder starts with only the id and name; the other metadata is
							// copied across before tracks are added.
							playlistExpander = new Playlist.PlaylistBuilder(playlist_unbuilt.id, playlist_unbuilt.name);

							if (playlistExpander != null)
							{
								// Expand the playlist using the Resource string arrays passed in.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(types_resid);
								
								playlistExpander.category = playlist_unbuilt.category;
								playlistExpander.author = playlist_unbuilt.author;
								playlistExpander.artwork = playlist_unbuilt.artwork;
								playlistExpander.description = playlist_unbuilt.description;
								playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					// Checked after build because a CANCEL from the main thread can arrive during
					// the build; in that case cancellation wins over any result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						// cancelled during loading or building.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, unbuiltPlaylistId);		// EXPAND operation
					}
					else if (null != playlist)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast goes out and before the static
						// playlist is replaced.
						AudioService.onPlaylistExpanded(playlist);

						if (null != playlist)
						{
							// send broadcast to signal how the expanding operation went.
							Intent localIntent = new Intent();
							localIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;		// $$$ save playlist in static memory !!!
							localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							bcastMgr.sendBroadcast(localIntent);
						}

						if (saving)
						{
							// Saving happens after the EXPANDED broadcast, so a failed save sends
							// its own ERROR broadcast and does not undo the expansion.
							savePlaylist(playlist, outputFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, unbuiltPlaylistId);		// EXPAND operation
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Neither a filename nor an id is sent, which tells receivers that no playlist
					// was loaded when EXPAND ran.
					broadcastError((String) null, null);		// EXPAND operation
				}
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// save the 'loadedPlaylist' currently stored in static memory as a 'Saved Playlist'.
				final Playlist playlist = loadedPlaylist;
				final String outputFilename = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
				// savePlaylist reports a missing static playlist or an empty filename as
				// ERROR_SAVING.
				savePlaylist(playlist, outputFilename);
			}
		}
	}

	/**
	 * Load saved playlist.
	 */
	private Playlist loadPlaylist(String inputFilename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		// Stored in the field so onDestroy and CANCEL can mark this load cancelled.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			// load the playlist if its there and not too old
			try
			{
				// The time is taken before the load, so the time spent reading the file does not
				// count toward the playlist's age.
				final long currentMillis = System.currentTimeMillis();
				playlistLoader.load(this, inputFilename);			// file name of saved playlist (if any)
		
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())		// if not cancelled and no error
				{
					final long ageMillis = currentMillis - playlistLoader.timestamp;

					// With a one-day limit of 86,400,000 ms, a timestamp two days old gives an age
					// of 172,800,000 ms, so the result is STALE and null is returned; a timestamp
					// in the future (negative age) is also stale, and a limit of 0 or less skips
					// the check.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.toPlaylist(this);		// reconstruct Playlist from PlaylistLoader and return it.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!playlistLoader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				// doesn't exist yet
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return playlist;	
	}
	
	private void savePlaylist(Playlist playlist, String outputFilename)
	{
		// A null playlist, a null filename or an empty filename skips straight to the ERROR_SAVING
		// report at the end.
		final boolean saving = (null != playlist && null != outputFilename && !"".equals(outputFilename));
		if (saving)
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a later cancel or onDestroy refers to this save loader and
			// not the earlier load loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null == playlistLoader)
			{
				return;
			}
			else
			{			
				try
				{
					// On IOException, control falls through to the error report below; on success
					// the early return skips it.
					playlistLoader.save(this, outputFilename);
					setStatus(PlaylistStatus.SAVED);
					
					// send broadcast to signal how the saving operation went.
					final Intent saveIntent = new Intent();
					saveIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", outputFilename);
					bcastMgr.sendBroadcast(saveIntent);
					
					// done
					return;
				}
				catch (IOException e)
				{
					// fall thru to error reporting
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(outputFilename, null);		// error for the SAVE operation.
	}
	
	private void setStatus(PlaylistStatus _status)
	{
		status = _status;
		// commit() writes synchronously, so a readStatus call from another component right
		// afterwards sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager", MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (null != prefsEdit)
			{
				prefsEdit.putString("STATUS", status.name());
				prefsEdit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; callers only need a ContextWrapper, so
	 * they can ask while the service is not running.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager", MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS"))
		{
			retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A status left as LOADING or EXPANDING stays in preferences until a later setStatus
	 * overwrites it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.action.LOAD", null, context, Audio188923_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of
		// any age is loaded.
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);				// no maximum age
		return intent;
	}
	
	private void broadcastError(String filename, String playlistID)
	{
		// send broadcast to signal that something went wrong when loading, expanding
		// or saving the playlist.
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Always includes the current status; a filename marks a load or save error and a playlist
		// id marks an expand error.
		errorIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS", status.name());
		
		if (null != filename)
		{
			errorIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (null != playlistID)
		{
			errorIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		bcastMgr.sendBroadcast(errorIntent);
	}

	public static String getActionPrefix()
	{
		// Every action and broadcast string in this class starts with this prefix; the extra keys
		// do not.
		return "com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.";
	}
}
