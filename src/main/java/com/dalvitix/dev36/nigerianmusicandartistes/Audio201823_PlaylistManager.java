/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The latest loaded or expanded playlist is kept in a
 * static field that saves, expands and outside callers read through getCurrentPlaylist. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * readStatus and the helpers built on it can report progress from any context. Cancellation
 * arrives through onStartCommand on the main thread, which flags the active loader and builder
 * while the worker may still be busy. Expanding works on whatever playlist is current, so a load
 * normally comes first.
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

public class Audio201823_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name below starts with this prefix, so senders and receivers must
	 * use these constants to match.
	 */
	public static String getActionPrefix()
	{
		return "com.dalvitix.dev36.nigerianmusicandartistes.Audio201823.PlaylistManager.";
	}

	// Intent actions
	/** Load playlist from a file */
	public static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
	/**
	 * Rebuilds the current playlist's tracks from four string-array resources named by the RES_ID
	 * extras, and can save the result afterwards.
	 */
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/**
	 * Writes the current playlist to the file named in EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
	/**
	 * Intercepted in onStartCommand before it is queued, so it can interrupt a request that is
	 * already running.
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/** Loading the playlist from the file is done. */
	public static final String BROADCAST_PLAYLIST_LOADED    = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load is not cancelled but yields no playlist; EXTRA_STATUS then carries the
	 * reason, such as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED  = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED     = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS, plus EXTRA_FILENAME and EXTRA_PLAYLIST_ID only when they are known.
	 */
	public static final String BROADCAST_ERROR              = getActionPrefix() + "broadcast.ERROR";

	// Intent extras
	public static final String EXTRA_FILENAME                     = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID                 = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID                = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID          = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID           = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS                       = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";
	/**
	 * A value in milliseconds; zero or less turns off the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS            = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING         = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID                  = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it is shared across service instances; it is written on the worker thread after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by ACTION_CANCEL and read on the worker thread, hence volatile;
	 * nothing here resets it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; onDestroy reads it on the main thread so that it
	 * does not interrupt a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save, so that cancel and onDestroy can reach it from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio201823_PlaylistManager()
	{
		super("Audio201823_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any request is handled, because every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If not in the process of saving the playlist, try to end loading quickly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			// Marks a pending or running load as cancelled so the worker can stop early; a loader
			// that is saving is left to finish.
			loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, so a cancel takes effect even while onHandleIntent is busy with
		// an earlier request; the cancel intent is still queued, and onHandleIntent later ignores
		// it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// loader or builder that is still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               #startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Recorded before the filename check, so readers see LOADING even for a request
				// that then fails.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && ! "".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAgeMilisecs);
					// Checked after loading returns, and any of these three flags wins over a
					// result; a playlist that finished loading just before the cancel is dropped
					// instead of published.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast is sent, so a receiver that calls
							// getCurrentPlaylist already sees the new playlist.
							Audio201823_PlaylistManager.setCurrentPlaylist(result);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					// A null or empty filename is reported here without any loading attempt.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a playlist that is already current; without one it ends in
				// ERROR_EXPANDING and an error broadcast with no ids.
				Playlist p = getCurrentPlaylist();
				if (p != null) {

					String playlistId = p.id;

					// All four ids must name string-array resources, because the default of 0 is
					// not a valid resource id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (! "".equals(targetFilename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist result = null;
					// A cancel that arrived before this point skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					}
					else if (p != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder keeps the playlist's id and name and the metadata
							// copied below, while its tracks come from the resource arrays.
							builder = new Playlist.PlaylistBuilder(p.id, p.name);
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypeResId);

								builder.artwork = p.artwork;
								builder.author = p.author;
								builder.category = p.category;
								builder.description = p.description;

								// A null result, like a skipped build, ends in ERROR_EXPANDING
								// below.
								result = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported as cancelled before the build.
					} else if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Called with result, before the shared playlist is replaced with it.
						AudioService.onPlaylistExpanded(result);

						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio201823_PlaylistManager.setCurrentPlaylist(result);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast and sends its own SAVED or
						// error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(result, targetFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves the shared playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
				Playlist p = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	// Operations implemented by the handler thread, set to be run in worker thread

	private Playlist loadPlaylist(String filename, long timeoutMilisecs) {
		Playlist result = null;
		// Stored in the field before loading starts, so the main thread can cancel it mid-load.
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The file's age is measured from this moment. For example, with the one-day limit
				// of 86,400,000 and a loader timestamp 90,000,000 ms earlier, the age exceeds the
				// limit, so the status is STALE and null is returned. A timestamp later than now
				// gives a negative age, which is also STALE.
				long loadTimestamp = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					long age = loadTimestamp - loader.timestamp;
					if (timeoutMilisecs > 0 && (age < 0 || age > timeoutMilisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller publishes the result as the
						// current playlist.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Kept apart from other I/O errors, so PLAYLIST_NOT_LOADED receivers can tell that
				// the file was missing.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel reaches this save loader; onDestroy
			// leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				success = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (! success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so by the time the next broadcast goes out, readStatus
	 * elsewhere in the app already returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio201823.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until some status has been written; the stored value outlives the service
	 * instance and is turned back into the enum by name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio201823.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				String name = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return ( readStatus(cw) == PlaylistStatus.EXPANDING );
	}

	/**
	 * Both helpers read the persisted status, so they answer correctly even when no service
	 * instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets max age 0, which turns off the staleness check, so any file that loads successfully is
	 * accepted however old it is.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio201823_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Includes the current status so receivers can tell a cancel from a failure; null arguments
	 * are left out rather than sent as extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
