/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the current playlist in a static field shared by every instance, and reports each outcome
 * as a local broadcast. A load reads a saved playlist, checks its age and, when fresh, stores it
 * in the static field. An expand needs that stored playlist: it rebuilds it with tracks from four
 * string-array resources, swaps the result into the field and may then save it. A save writes the
 * field's playlist to a file. Each step records a status both in a volatile field and in shared
 * preferences, so other components can follow progress through the static helpers, while a cancel
 * request is acted on in onStartCommand as soon as it arrives.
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
 * IntentService that loads, expands and saves playlists in the background
 * and reports the results through local broadcasts.
 */
public class Audio191392_PlaylistManager extends IntentService
{
    // Actions
    private static final String ACTION_LOAD =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio191392" +
                    ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio191392" +
                    ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio191392" +
                    ".PlaylistManager.action.SAVE";
    /**
     * Cancel requests are intercepted in onStartCommand on the main thread; if they were only
     * queued, they would run after the request they are meant to stop.
     */
    private static final String ACTION_CANCEL =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio191392" +
                    ".PlaylistManager.action.CANCEL";
    // Extra keys
    public static final String EXTRA_FILENAME =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long: when absent a load uses one day, and zero or a negative value turns the age
     * check off, as createLoadIntent does with 0L.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() on not-loaded and error broadcasts, so receivers can tell why a
     * request ended.
     */
    public static final String EXTRA_STATUS =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";
    // Playlist library
    private static Playlist playlist;
    // Playlist Loader/Expander
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader and builder of the running request are volatile because onStartCommand and
     * onDestroy read and flag them on the main thread while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once a cancel request sets this, nothing here clears it, so every later load or expand
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    // Events
    public static final String ACTION_PLAYLIST_EVENT =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio191392" +
                    ".PlaylistManager.broadcast";
    /**
     * Built as the event prefix plus a suffix, for example
     * "...PlaylistManager.broadcast.PLAYLIST_LOADED", so every event action starts with
     * ACTION_PLAYLIST_EVENT.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            ACTION_PLAYLIST_EVENT + ".PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PLAYLIST_EVENT + ".PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PLAYLIST_EVENT + ".PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            ACTION_PLAYLIST_EVENT + ".PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            ACTION_PLAYLIST_EVENT + ".ERROR";
    /**
     * Set in onCreate, so every broadcast depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    public Audio191392_PlaylistManager()
    {
        super("Audio191392_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the preferences keep whatever an earlier
        // run last wrote until setStatus is next called.
        status = PlaylistStatus.UNKNOWN;
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Fetched here rather than in the constructor because a service has no usable Context
        // until it reaches onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy()
    {
        // The loader is left alone while SAVING so that an unfinished write is not abandoned; a
        // load in progress is stopped by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // The worker thread is busy with the current intent, so cancelling has to happen here,
            // on the main thread, to reach the running loader or builder.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The cancel intent still reaches super below and is queued, but onHandleIntent
                // does nothing for it.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent and returns the IntentService restart mode.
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
                // LOADING is written before the file is read so that isLoadingOrExpanding reports
                // true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000L);
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked before the result, so even a playlist that loaded
                    // fresh is dropped and its FRESH status overwritten; a builder cancelled by an
                    // earlier request also counts here.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError reads the status field, so the status has to be set
                        // before the call.
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // Broadcast the loaded playlist
                        if (playlist != null)
                        {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced only after a fresh load that was not
                            // cancelled; AudioService already received this playlist inside
                            // loadPlaylist.
                            this.playlist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else
                    {
                        // A load that finished without an exception but gave no playlist (stale,
                        // missing or failed) gets this event rather than ACTION_ERROR.
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
                else
                {
                    // A null or empty filename is not attempted at all and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so swapping the field later in this
                // branch does not affect the source being expanded.
                final Playlist source = playlist;
                if (source == null)
                {
                    // An expand needs a playlist that was loaded or set earlier; with none, it
                    // fails at once with no filename or id in the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String sourceId = source.id;
                // All four ids must name string-array resources: missing extras default to 0, and
                // getStringArray throws Resources.NotFoundException for an unknown id, which
                // nothing here catches.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With an empty filename saving is off; a null filename passes this test, so with
                // the flag set savePlaylist(expanded, null) runs, rejects it and broadcasts
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel flag set by an earlier request stops the expand before any resources
                // are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                else if (source != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // The builder is stored in the field so a cancel request or onDestroy can
                        // reach it during the build; it starts with the source's id and name.
                        expander = new Playlist.PlaylistBuilder(source.id, source.name);
                        if (expander != null)
                        {
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the source, while the tracks come only from
                            // the four resource arrays.
                            expander.description = source.description;
                            expander.category = source.category;
                            expander.author = source.author;
                            expander.artwork = source.artwork;
                            expandedPlaylist = expander
                                    .addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A builder cancelled during the build takes precedence over any playlist it
                // returned.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                }
                else if (expandedPlaylist != null)
                {
                    // EXPANDED is set before AudioService and the receivers are notified, so they
                    // see the final status.
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist, before the static field is switched to
                    // it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Broadcast the expanded playlist
                    if (expandedPlaylist != null)
                    {
                        final Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, getPlaylist and a later save or expand use the expanded
                        // playlist.
                        this.playlist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // Saving runs on the same worker thread straight after, so the status then
                    // moves on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = Audio191392_PlaylistManager.getPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand. Skip here.
            }
        }
    }
    /**
     * Loads a playlist from storage.
     *
     * @param filename the file to load from
     * @param maxAgeInMillisecs If positive and the saved playlist is older than this, it is treated as stale.
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs)
    {
        // Returns non-null only for a fresh load; every other outcome is left in the status field
        // for the caller to report.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before reading, so the time spent reading does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: saved 3,600,000 ms ago with the default limit of 86,400,000 gives
                    // age 3,600,000, which is in range, so FRESH; a timestamp in the future gives
                    // a negative age and counts as STALE unless the check is off.
                    final long age = now - loader.timestamp;
                    if (maxAgeInMillisecs <= 0 || age >= 0 && age <= maxAgeInMillisecs)
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the fresh playlist here, before onHandleIntent stores
                        // it in the static field.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    // A loader that was cancelled but did not fail leaves the status at LOADING
                    // and returns null; the caller's cancel check then reports CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException ex)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Wraps the playlist in a loader that does the writing; only a successful write returns early
     * with SAVED, and every other path falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field together with the SAVING status, which makes onDestroy
            // leave this write running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);
                return;
            }
            catch (final IOException ex)
            {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /*
     * Status is kept in shared preferences as well as in a member variable,
     * so it can be read from other components
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES_KEY =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio191392" +
                    ".PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY = "STATUS";
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status;
    /**
     * The value is written to memory first and then to preferences, so broadcasts and other
     * components see the same status.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY, status.name());
                // commit writes synchronously, so a component that checks the status right after
                // this call sees the new value; it runs on the worker thread, off the UI thread.
                editor.commit();
            }
        }
    }
    /**
     * Reads only the preferences, so any component can call it without a service instance; it
     * returns UNKNOWN if nothing was ever written, and valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Retrieve status from Preferences
        final SharedPreferences prefs =
                context.getSharedPreferences(Audio191392_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(Audio191392_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY))
            {
                status = PlaylistStatus.valueOf(
                        prefs.getString(Audio191392_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    /*
     * Convenience methods.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        // Each helper reads preferences on every call and keeps no cache.
        final PlaylistStatus status = Audio191392_PlaylistManager.getStatus(context);
        final boolean result = status == PlaylistStatus.EXPANDING;
        return result;
    }
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = Audio191392_PlaylistManager.getStatus(context);
        final boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return result;
    }
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = Audio191392_PlaylistManager.getStatus(context);
        // True during a save, including one that follows an expand with saving on.
        final boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return result;
    }
    /**
     * Lets other code supply the playlist that a later expand or save uses.
     */
    static void setPlaylist(final Playlist playlist)
    {
        Audio191392_PlaylistManager.playlist = playlist;
    }
    static Playlist getPlaylist()
    {
        return Audio191392_PlaylistManager.playlist;
    }
    /**
     * A max age of 0 turns the staleness check off, so any saved playlist that loads is treated as
     * FRESH.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio191392_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Sends the current status plus whichever of filename and playlist id is non-null, so
     * receivers must expect either extra to be missing.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is mutable and has the latest value
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    /**
     * Matches the start of every ACTION_ constant, both requests and events, but not the EXTRA_
     * keys, which lack the Audio191392 segment.
     */
    public static String getActionPrefix()
    {
        return "com.dalvitix.dev36.nigerianmusicandartistes.Audio191392.PlaylistManager.";
    }
}
