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

/** Service for loading, expanding and saving Playlist data */
public class Audio191401_PlaylistManager extends IntentService {
	
	/** Name of the {@link SharedPreferences} file to use for {@link PlaylistStatus} */
	private static final String PREFS_FILE =
			"com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager";
	
	/** Key of the value in the shared prefs that holds the {@link PlaylistStatus} */
	private static final String PREFS_STATUS_VALUE = "STATUS";
	
	/** The {@link Playlist.PlaylistLoader} of the current file operation */
	private volatile Playlist.PlaylistLoader fileStore;
	
	/** The {@link Playlist.PlaylistBuilder} of the current expand operation */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	/** Set to true if the service's operation is cancelled */
	private volatile boolean cancelled;
	
	/** Status of the most recent operation with the Playlist data */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Broadcast Manager for sending broadcast notifications to any subscribers */
	private LocalBroadcastManager broadcastManager;
	
	/** Transient holder for the currently loaded/expanded/saved Playlist */
	private static Playlist currentPlaylist;
	
	/** @see #currentPlaylist */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio191401_PlaylistManager.currentPlaylist = playlist;
	}
	
	/** @see #currentPlaylist */
	static Playlist getCurrentPlaylist() {
		return Audio191401_PlaylistManager.currentPlaylist;
	}
	
	public Audio191401_PlaylistManager() {
		super("Audio191401_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled, while any pending or running expand is cancelled.
		if ((status != PlaylistStatus.SAVING)
					&& (fileStore != null)
					&& (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistLoader.LoadState.cancelledState;
		}
		
		if ((playlistBuilder != null)
					&& (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because IntentService queues intents, so
		// onHandleIntent would only see it after the current work ends.
		if ((intent != null) && ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			// Volatile, so the worker thread sees this at its next check.
			cancelled = true;
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistLoader.LoadState.cancelledState;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.action.LOAD".equals(action)) {
				// load a Playlist from a file
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86400000 ms, which is 24 hours; 0 or less skips
				// the age check, which is what createLoadIntent passes.
				final long maxAge = intent.getLongExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename broadcasts ERROR_LOADING, with no FILENAME extra when
				// it was null.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist resultPlaylist = loadPlaylist(filename, maxAge);
				
				// Cancellation is checked after the load returns and wins over any result, so a
				// cancelled load never replaces currentPlaylist.
				if (cancelled || (fileStore != null && fileStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					// operation cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (resultPlaylist == null) {
					// The STATUS extra holds whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent uponCompletionIntent = new Intent();
					uponCompletionIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					uponCompletionIntent.addCategory("android.intent.category.DEFAULT");
					uponCompletionIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS", status.name());
					uponCompletionIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(uponCompletionIntent);
				} else {
					if (resultPlaylist != null) {
						// broadcast the "Loaded" message
						Intent uponCompletionIntent = new Intent();
						uponCompletionIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.broadcast.PLAYLIST_LOADED");
						uponCompletionIntent.addCategory("android.intent.category.DEFAULT");
						// currentPlaylist is set before the Intent is handed on, so receivers
						// calling getCurrentPlaylist get this playlist.
						currentPlaylist = resultPlaylist;
						uponCompletionIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
						uponCompletionIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
						broadcastManager.sendBroadcast(uponCompletionIntent);
					}
				}
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.action.EXPAND".equals(action)) {
				// expand the Playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever a previous LOAD or setCurrentPlaylist left; with
				// none, ERROR_EXPANDING is broadcast without filename or id.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = unexpandedPlaylist.id;
				// All four resource ids must be passed; the default 0 is not a valid resource id
				// for getStringArray.
				final int filesRes = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesRes = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsRes = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesRes = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				
				Playlist resultPlaylist = null;
				
				// An empty filename disables the save; a null filename passes this check and
				// savePlaylist then reports ERROR_SAVING.
				if (!("".equals(filename))
							&& (intent.getBooleanExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
					saveAfterExpanding = true;
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else {
					if (unexpandedPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
							
							if (playlistBuilder != null) {
								playlistBuilder.category = unexpandedPlaylist.category;
								playlistBuilder.author = unexpandedPlaylist.author;
								playlistBuilder.description = unexpandedPlaylist.description;
								playlistBuilder.artwork = unexpandedPlaylist.artwork;
								resultPlaylist = playlistBuilder
											.addTracks(res.getStringArray(filesRes),
													res.getStringArray(titlesRes),
													res.getStringArray(descriptionsRes),
													res.getStringArray(trackTypesRes))
											.build();
							}
						}
					}
				}
				// A builder cancelled during build makes the expand count as cancelled, whatever
				// build returned.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					// operation cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (resultPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// The audio service receives the expanded playlist.
					AudioService.onPlaylistExpanded(resultPlaylist);
					// broadcast the "Expanded" message
					Intent uponCompletionIntent = new Intent();
					uponCompletionIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					uponCompletionIntent.addCategory("android.intent.category.DEFAULT");
					// Replaced before the Intent is handed on, as with LOAD, so receivers see the
					// expanded playlist.
					currentPlaylist = resultPlaylist;
					uponCompletionIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
					broadcastManager.sendBroadcast(uponCompletionIntent);
					// The save runs only after the EXPANDED Intent, so a failed save adds an ERROR
					// broadcast and the expanded playlist stays current.
					if (saveAfterExpanding) {
						savePlaylist(resultPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.action.SAVE".equals(action)) {
				// save the Playlist
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; when it is null the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.action.CANCEL".equals(action)) {
				// currently handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Loads a Playlist from the specified file.
	 * @param filename the filename of the Playlist to load
	 * @param maxAge maximum age, in milliseconds, that a cached Playlist can be.
	 * If it is older than this, this method returns null. To bypass this
	 * check, pass in zero (0)
	 * @return the loaded playlist, or null if it was not found, or if
	 * the currently cached result is older than maxAge
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can mark this load cancelled from
		// another thread.
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore == null) {
			return null;
		}
		try {
			// Time is taken before loading, so the load's own duration does not add to the file
			// age.
			final long now = System.currentTimeMillis();
			fileStore.load(Audio191401_PlaylistManager.this, filename);
			// A cancelled load returns null without changing status; a failed one sets ERROR_LOADING.
			if (fileStore.isCancelled() || fileStore.hasFailed()) {
				if (!fileStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long age = now - fileStore.timestamp; // file age
			// Example: maxAge 86400000 and a file written 25 hours ago gives age 90000000, so
			// STALE and null. A future timestamp gives a negative age, also stale unless maxAge is
			// 0 or less.
			if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
				/** if the file age is valid, load the playlist. Otherwise leave
				 *  it as null */
				playlist = fileStore.toPlaylist(Audio191401_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Saves the specified playlist to the specified file.
	 * @param playlist the playlist to save.
	 * @param filename the filename where the playlist is to be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING; only success returns early.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Held in the field while status is SAVING, so onDestroy leaves this save unmarked.
			fileStore = new Playlist.PlaylistLoader(playlist);
			
			if (fileStore == null) {
				return;
			}
			
			try {
				fileStore.save(Audio191401_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast the "Saved" message
				Intent uponCompletionIntent = new Intent();
				uponCompletionIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.broadcast.PLAYLIST_SAVED");
				uponCompletionIntent.addCategory("android.intent.category.DEFAULT");
				uponCompletionIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(uponCompletionIntent);	
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);	
	}
	
	/**
	 * Sets both the variable {@link #status} And the stored {@link PlaylistStatus}
	 * value in its {@link SharedPreferences} file
	 * @param status the PlaylistStatus being set.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds the STATUS extra of broadcasts; the prefs copy lets other components
		// read it through getStatus.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS_VALUE, status.name());
				// commit writes synchronously, so a getStatus call right after returns the new
				// value.
				edit.commit();
			}
		}
	}
	
	/**
	 * Reads the {@link PlaylistStatus} stored in this service's {@link SharedPreferences} file.
	 * @param ctx the Context whose SharedPreferences will be checked to get the status
	 * @return a {@link PlaylistStatus} enum value representing the current state of the
	 * Playlist data, or <code>UNKNOWN</code> if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS_VALUE)) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant; setStatus only ever stores name(), so values match while constants
				// keep their names.
				result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_VALUE, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	/**
	 * Determines whether the background service is currently
	 * expanding the Playlist.
	 * @param ctx the Context whose SharedPreferences will be checked to get the PlaylistStatus
	 * @see #getStatus(ContextWrapper)
	 * @return <code>true</code> if {@link #getStatus(ContextWrapper)}&nbsp;== <code>EXPANDING</code>
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// Reads the persisted value, so this reflects the last setStatus call, even from a service
		// instance that has since stopped.
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines whether the background service is currently
	 * loading or expanding the Playlist.
	 * @param ctx the Context whose SharedPreferences will be checked to get the PlaylistStatus
	 * @return <code>true</code> if {@link #getStatus(ContextWrapper)}&nbsp;==
	 * <code>LOADING</code> or <code>EXPANDING</code>
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines whether the background service is currently
	 * saving or expanding the Playlist.
	 * @param ctx the Context whose SharedPreferences will be checked to get the PlaylistStatus
	 * @return <code>true</code> if {@link #getStatus(ContextWrapper)}&nbsp;==
	 * <code>SAVING</code> or <code>EXPANDING</code>
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Creates an Intent to load a Playlist using the Audio191401_PlaylistManager service,
	 * with the filename and a maximum age of zero (no age check) as extras.
	 * @param ctx the Context to use to build the Intent.
	 * @param filename the filename of the playlist to fetch.
	 * @return an Intent suitable for use with {@link Context#startService(Intent)}
	 */	
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent target = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.action.LOAD",
				null, ctx, Audio191401_PlaylistManager.class);
		target.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
		// Zero disables the age check in loadPlaylist, so a cached file of any age is loaded.
		target.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return target;
	}
	
	/**
	 * Broadcasts the specified error message.
	 * @param filename the filename of the Playlist whose operation is experiencing the
	 * error. If <code>null</code>, it is ignored. 
	 * @param playlistId the ID of the playlist experiencing the error.
	 * If <code>null</code>, it is ignored.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent uponCompletionIntent = new Intent();
		uponCompletionIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.broadcast.ERROR");
		uponCompletionIntent.addCategory("android.intent.category.DEFAULT");
		// STATUS is the field's current value, so callers must call setStatus before
		// broadcastError.
		uponCompletionIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			uponCompletionIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			uponCompletionIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(uponCompletionIntent);	
	}
	
	/**
	 * Gets the prefix that precedes all of the action and broadcast
	 * names that this service uses.
	 */
	public static String getActionPrefix() {
		// Extra names use a different prefix without Audio191401, so this prefix does not cover
		// them.
		return "com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.";
	}
}
