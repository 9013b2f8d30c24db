/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * reports each result through local broadcasts and records progress as a PlaylistStatus in shared
 * preferences. LOAD reads a stored playlist through a PlaylistLoader and rejects it when it is too
 * old. EXPAND rebuilds the current playlist from four string-array resources with a
 * PlaylistBuilder, and SAVE writes the current playlist through a new PlaylistLoader. The static
 * currentPlaylist carries a playlist from LOAD to later EXPAND or SAVE requests and to other
 * classes. CANCEL is handled in onStartCommand on the main thread, through the volatile flag and
 * the loader and expander fields.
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

public class Audio186699_PlaylistManager extends IntentService
{
   	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives one service instance; it is set after a successful load or expand and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist p)
    {
        Audio186699_PlaylistManager.currentPlaylist = p;
    }
    static Playlist getCurrentPlaylist()
    {
        return Audio186699_PlaylistManager.currentPlaylist;
    }

	public Audio186699_PlaylistManager()
	{
		super("Audio186699_PlaylistManager");
	}

    static public String getActionPrefix() { return ACTION_PREFIX; }

    static String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.";
    static String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static String FILENAME = EXTRA_PREFIX + "FILENAME";
    static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static String BROADCAST_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186699.PlaylistManager.broadcast.";
    /**
     * These are sent through LocalBroadcastManager, so receivers must register with that manager
     * in this process to get them.
     */
    public static String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static String ERROR = BROADCAST_PREFIX + "ERROR";

    static String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186699.PlaylistManager.";
    static public String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static public String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static public String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static public String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left running while the status is SAVING, because savePlaylist reuses the
		// loader field for writing.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
			this.loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);
        String action = intent.getAction();
        // Cancel is acted on here because onHandleIntent runs jobs in queue order and would only
        // see it after the current job ends; the super call below still queues the intent.
        if (ACTION_CANCEL.equals(action))
        {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(FILENAME);
            // Defaults to 24 hours, 86,400,000 ms, when the extra is absent; createLoadIntent
            // passes 0, which turns the age check off.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAgeMillis);
            // Any of the three cancel sources overrides the load result, even when a playlist was
            // loaded.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (p != null)
            {
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(p);
                broadcast.putExtra(FILENAME, filename);
                broadcast.putExtra(PLAYLIST_ID, p.id);
                broadcaster.sendBroadcast(broadcast);
            }
            else
            {
                // The status extra carries the reason loadPlaylist set, such as STALE, NOT_FOUND
                // or ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = currentPlaylist;
            if (p == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String)null, (String)null);
                return;
            }
            String pid = p.id;
            // Each array resource id defaults to 0 when the extra is absent, so all four must be
            // supplied for getStringArray to find the arrays.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(FILENAME);
            // Saving after expansion needs a non-empty filename and the flag; a null filename
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist pNew = null;
            Resources res = null;
            if (this.cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String)null, p.id);
                return;
            }
            else if (p != null)
            {
                res = this.getResources();
                if (res != null)
                {
                    // Kept in the field so a cancel from onStartCommand or onDestroy can stop the
                    // build while it runs.
                    this.expander = new Playlist.PlaylistBuilder(p.id, p.name);
                    if (this.expander != null)
                    {
                        String[] IDs = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descrResId);
                        String[] trackTypes = res.getStringArray(typesResId);
                        this.expander.author = p.author;
                        this.expander.artwork = p.artwork;
                        this.expander.description = p.description;
                        this.expander.category = p.category;
                        pNew = this.expander.addTracks(IDs, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during addTracks or build is reported as CANCELLED_EXPANDING with the old
            // playlist id, and any result is dropped.
            if (this.expander != null && this.expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String)null, pid);
                return;
            }
            if (pNew != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast goes out and before currentPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(pNew);
                if (pNew != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(pNew);
                    broadcast.putExtra(PLAYLIST_ID, pNew.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                if (save)
                    savePlaylist(pNew, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String)null, pid);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(FILENAME);
            // Saves whatever currentPlaylist holds; with a null playlist or an empty filename,
            // savePlaylist sends ERROR.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand.
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
	    Playlist playlist = null;
	    this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // The time is taken before the load, so the age compares the stored timestamp with
                // the moment the request began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
				// Returns null with the status still LOADING; onHandleIntent then sees the cancel
				// and sets CANCELLED_LOADING.
				if (this.loader.isCancelled())
					return playlist;
				if (this.loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
                long ageMillis = now - this.loader.timestamp;
                // A positive max age rejects a future timestamp or one older than the limit.
                // Example: with 86,400,000 allowed, a file saved 25 hours earlier is 90,000,000
                // old, so the status becomes STALE and null is returned.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    setStatus(PlaylistStatus.STALE);
                else
                {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before IOException because it is a subclass of
                // it.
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
		if (playlist != null && filename != null && !"".equals(filename))
		{
        	setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, which is why onDestroy leaves it alone while the
			// status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
                return;
			try
			{
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(Audio186699_PlaylistManager.PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
                return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write; on success the
		// early return skips it.
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so getStatus from another component sees the new value once
		// this returns.
		SharedPreferences settings = this.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio186699.PlaylistManager" , MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio186699.PlaylistManager" , MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
		{
			String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio186699_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A max age of 0 skips the staleness check in loadPlaylist, so a stored copy of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastError(String filename, String playlistId)
	{
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra always carries the value set just before; filename and playlist id are
        // added only when non-null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
