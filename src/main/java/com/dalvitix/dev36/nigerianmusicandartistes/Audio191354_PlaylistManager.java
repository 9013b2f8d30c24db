/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a saved playlist,
 * rebuilding the current playlist from string-array resources, and saving it to a file. Results
 * reach the rest of the app as local broadcasts, and the loaded or rebuilt playlist is kept in a
 * static field that load and expand replace and save reads. Each step is recorded as a
 * PlaylistStatus, both in memory and in SharedPreferences, so static helpers can report progress
 * from any ContextWrapper. Cancel intents are handled in onStartCommand on the main thread, which
 * flags the running loader or builder so the worker can drop its result.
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

public class Audio191354_PlaylistManager extends IntentService
{
	/**
	 * Intent actions the service accepts; all are built from getActionPrefix, which is a static
	 * method, so it can be called while these fields are initialised.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Broadcast actions, sent only through LocalBroadcastManager and so seen only by receivers
	 * inside this app.
	 */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extra keys are literal strings, not built from getActionPrefix, so senders and receivers
	 * must use these exact values.
	 */
	private static final String EXTRA_FILENAME = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

	/**
	 * Preferences file where setStatus stores the status name under PREF_STATUS for getStatus to
	 * read.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio191354.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is only set, never cleared, for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save, so onStartCommand and onDestroy can mark it
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * In-memory copy of the last status passed to setStatus; onDestroy reads it to avoid
	 * cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	/**
	 * Shared by every instance of the service and by callers of setPlaylist and getPlaylist;
	 * expand and save both act on it.
	 */
	private static Playlist currentPlaylist = null;

	public Audio191354_PlaylistManager ()
	{
		// IntentService uses this name for its worker thread.
		super ("Audio191354_PlaylistManager");
	}

	static void setPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist ()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate () 
	{
		super.onCreate ();
		// onCreate runs before any intent is delivered, so every broadcast below can use this
		// manager.
		localBroadcastManager = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void onDestroy () {
		// A loader that is still pending or running is cancelled unless a save is under way, so
		// stopping the service does not abandon a file write; a builder is cancelled in either
		// case.
		if (status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isPending () || loader.isRunning ()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
		}

		if (builder != null
			&& (builder.isPending () || builder.isRunning ()))
		{
			builder.cancel ();
		}

		super.onDestroy ();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach a job the worker is still running; a queued cancel would only be seen after that
		// job ends.
		if (intent != null) {
			final String action = intent.getAction ();
			if (ACTION_CANCEL.equals (action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				}
				if (builder != null) {
					builder.cancel ();
				}

				stopSelf ();
			}
		}

		// The superclass queues the intent for onHandleIntent; a cancel intent arrives there too
		// and is ignored.
		return super.onStartCommand (intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction ();
			if (ACTION_LOAD.equals (action)) {
				setStatus (PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra (EXTRA_FILENAME);
				// When the extra is absent the 24-hour default applies; 0 or a negative value
				// turns the age check in loadPlaylist off.
				final long maxAgeMillis = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty name fails at once; broadcastError leaves the file-name extra
				// out for null but sends an empty name as given.
				if (fileName == null || "".equals (fileName))
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (fileName, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist (fileName, maxAgeMillis);
					// Cancellation is checked after loading because it can arrive while
					// loadPlaylist runs; any cancel flag wins, and the loaded playlist is dropped
					// without replacing currentPlaylist.
					if (cancelled || 
							(loader != null && loader.isCancelled ()) ||
							(builder != null && builder.isCancelled ()))
					{
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (fileName, null);
					}
					else if (playlist != null)
					{
						// Only this path replaces currentPlaylist; loadPlaylist has already set
						// the status to FRESH.
						currentPlaylist = playlist;
						final Intent broadcastIntent = new Intent ();
						broadcastIntent.setAction (BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra (EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast (broadcastIntent);
					}
					else
					{
						// The status extra carries the reason loadPlaylist recorded, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent ();
						broadcastIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra (EXTRA_STATUS, status.name ());
						broadcastIntent.putExtra (EXTRA_FILENAME, fileName);
						localBroadcastManager.sendBroadcast (broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals (action)) {
				setStatus (PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					// A missing resource id reads as 0, which getStringArray cannot resolve, so
					// callers must supply all four ids.
					final int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFileName = intent.getStringExtra (EXTRA_FILENAME);
					// True only when the flag is set and the name is not empty; a null name passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!("".equals (saveFileName)) && 
							intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist;
					// A cancel that arrived before building leaves currentPlaylist untouched and
					// reports the old id.
					if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError ((String) null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						final Resources resources = getResources ();
						if (resources != null) {
							// Stored in the field before building so a cancel from onStartCommand
							// or onDestroy can stop it mid-build.
							builder = new Playlist.PlaylistBuilder (oldPlaylist.id, oldPlaylist.name);
							if (builder != null) {
								// The four arrays are passed to addTracks in this order: files,
								// titles, descriptions, types.
								final String[] fileNames = resources.getStringArray (filesResId);
								final String[] titles = resources.getStringArray (titlesResId);
								final String[] descriptions = resources.getStringArray (descriptionsResId);
								final String[] trackTypes = resources.getStringArray (typesResId);

								final Playlist.PlaylistBuilder playlistBuilder = builder;
								// The builder starts from the old id and name. Artwork, author,
								// category and description are carried over from the old playlist.
								playlistBuilder.artwork = oldPlaylist.artwork;
								playlistBuilder.author = oldPlaylist.author;
								playlistBuilder.category = oldPlaylist.category;
								playlistBuilder.description = oldPlaylist.description;
								final Playlist newPlaylist =
										playlistBuilder.addTracks (fileNames, titles, descriptions, trackTypes)
										.build ();
								playlist = newPlaylist;
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}

					// A builder cancelled during build discards its result even if build returned
					// a playlist.
					if (builder != null && builder.isCancelled ()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError ((String) null, oldPlaylistId);
					}
					else if (playlist != null) {
						// Status becomes EXPANDED first, then AudioService is told, then
						// currentPlaylist changes and the broadcast goes out.
						setStatus (PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded (playlist);

						if (playlist != null) {
							currentPlaylist = playlist;
							final Intent broadcastIntent = new Intent ();
							broadcastIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast (broadcastIntent);
						}

						// A save here moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, replacing EXPANDED.
						if (saveAfterExpanding)
						{
							savePlaylist (playlist, saveFileName);
						}
					}
					else {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError ((String) null, oldPlaylistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a file name nor an id.
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError ((String) null, (String) null);
				}
			}
			else if (ACTION_SAVE.equals (action)) {
				// SAVING is set before the save starts so onDestroy leaves the save's loader
				// running; a null currentPlaylist ends in ERROR_SAVING.
				setStatus (PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra (EXTRA_FILENAME);

				savePlaylist (currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals (action)) {
				// Already processed in onStartCommand
			}
		}
	}

	/**
	 * Returns the loaded playlist or null, and on every path sets a status that explains the
	 * result. For example, with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before
	 * the call, the age exceeds the limit and the result is STALE with null.
	 */
	private Playlist loadPlaylist (final String fileName, final long maxAgeMillis)
	{
		Playlist playlist = null;

		// Assigned to the field before load so a cancel can reach it while the file is read.
		loader = new Playlist.PlaylistLoader ();
		if (loader != null) {
			try {
				// Read before loading, so the time spent reading the file does not count toward
				// the age.
				final long currentTimeMillis = System.currentTimeMillis ();

				loader.load (this, fileName);
				if (loader.isCancelled () || loader.hasFailed ()) {
					setStatus (loader.isCancelled () ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					playlist = null;
				}
				else {
					final long age = currentTimeMillis - loader.timestamp;
					// A negative age, from a timestamp later than now, is treated as stale as
					// well.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus (PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = loader.toPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it in
						// currentPlaylist.
						AudioService.onPlaylistLoaded (playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch comes before the IOException one because FileNotFoundException is a
				// subclass; a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus (PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e) {
				e.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);

				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * Checks its input, then writes the playlist through a new loader, and reports the result with
	 * SAVED and a broadcast or with ERROR_SAVING.
	 */
	private void savePlaylist (final Playlist playlist, final String fileName)
	{
		if (playlist == null || fileName == null || "".equals (fileName)) {
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (fileName, null);
		}
		else
		{
			setStatus (PlaylistStatus.SAVING);
			// Replaces any earlier loader, so a later cancel targets this save's loader.
			loader = new Playlist.PlaylistLoader (playlist);
			if (loader != null) {
				try {
					loader.save (this, fileName);
					// SAVED is set only after save returns without throwing.
					setStatus (PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent ();
					broadcastIntent.setAction (BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra (EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast (broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace ();

					setStatus (PlaylistStatus.ERROR_SAVING);
					broadcastError (fileName, null);
				}
			}
		}
	}

	/**
	 * Every call runs on the worker thread, so commit, which writes synchronously, does not block
	 * the main thread.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences settings = getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit ();
			if (editor != null) {
				editor.putString (PREF_STATUS, newStatus.name ());
				editor.commit ();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus (final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = contextWrapper.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains (PREF_STATUS)) {
			status = PlaylistStatus.valueOf (settings.getString (PREF_STATUS, PlaylistStatus.UNKNOWN.name ()));
		}

		return status;
	}

	/**
	 * Reads the stored value, which stays as last written even after the service stops.
	 */
	static boolean isExpanding (final ContextWrapper contextWrapper) {
		return getStatus (contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus (contextWrapper);

		return 
				status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus (contextWrapper);

		return 
				status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the max age to 0, turning the staleness check off, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent (final Context context, final String fileName) {
		final Intent intent = new Intent (
				ACTION_LOAD, 
				null, 
				context, 
				Audio191354_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, fileName);
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * The current status name is always included; the file name and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError (final String fileName, final String playlistId) {
		final Intent broadcastIntent = new Intent ();
		broadcastIntent.setAction (BROADCAST_ERROR);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra (EXTRA_STATUS, status.name ());
		if (fileName != null) {
			broadcastIntent.putExtra (EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast (broadcastIntent);
	}

	/**
	 * Action and broadcast names are this prefix followed by action. or broadcast. and the name.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev36.nigerianmusicandartistes.Audio191354.PlaylistManager.";
	}
}
