/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A cancel intent is caught in onStartCommand
 * on the main thread, where it flags the running loader or builder and stops the service. Each
 * step records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static getStatus helpers. The loaded or expanded playlist is
 * kept in a static field shared by every instance, and save and expand both read it, so a load or
 * setCurrentPlaylist must come first.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.PlaylistBuilder;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio188438_PlaylistManager extends IntentService
{
    /**
     * Prefix of the action strings this service accepts; the EXTRA_ keys use a different prefix
     * that lacks the Audio188438 segment.
     */
    private static final String ACTIONS_PREFIX =
            "com.dalvitix.dev36.nigerianmusicandartistes" + ".Audio188438.PlaylistManager.";

    private static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";

    /**
     * Maximum age in milliseconds of the loaded file: a value of zero or less turns the check off,
     * and a one-day limit applies when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE =
            "com.dalvitix.dev36.nigerianmusicandartistes" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME =
            "com.dalvitix.dev36.nigerianmusicandartistes" + ".PlaylistManager.extra.FILENAME";

    public static final String EXTRA_STATUS_CODE =
            "com.dalvitix.dev36.nigerianmusicandartistes" + ".PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes" + ".PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";

    public static final String EXTRA_PLAYLIST_FILES_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes" + ".PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_PLAYLIST_TITLES_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes" + ".PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_PLAYLIST_DESCS_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev36.nigerianmusicandartistes" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";

    /**
     * Outcome actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            "com.dalvitix.dev36.nigerianmusicandartistes" + ".Audio188438.PlaylistManager" + ".broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.dalvitix.dev36.nigerianmusicandartistes" + ".Audio188438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_SAVED =
            "com.dalvitix.dev36.nigerianmusicandartistes" + ".Audio188438.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.dalvitix.dev36.nigerianmusicandartistes" + ".Audio188438.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_ERROR =
            "com.dalvitix.dev36.nigerianmusicandartistes" + ".Audio188438.PlaylistManager.broadcast.ERROR";

    /**
     * Preference file that holds the last status under PREF_STATUS, read back by getStatus.
     */
    private static final String SHARED_PREFS_NAME =
            "com.dalvitix.dev36.nigerianmusicandartistes" + ".Audio188438.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast copy its name into
     * EXTRA_STATUS_CODE, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives a destroyed service instance and is visible to
     * getCurrentPlaylist callers; it is replaced on a successful load or expand, or by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist(Playlist newPlaylist)
    {

        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio188438_PlaylistManager()
    {
        super("Audio188438_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast path depends on this, and onHandleIntent runs only after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader field holds the saving loader, so it is left alone to let the
        // save finish; a running builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
            if (loader != null)
            {
                if (loader.isRunning() || loader.isPending())
                    loader.state = PlaylistLoader.LoadState.cancelledState;
            }

        if (builder != null)
        {
            if (builder.isRunning() || builder.isPending())
                builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier request is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = PlaylistLoader.LoadState.cancelledState;
                if (builder != null)
                    builder.cancel();

                stopSelf();

            }
        }
        // The cancel intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches by action on the worker thread; intents are handled one at a time, so the loader
     * and builder fields belong to the request in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent sends 0 here, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over any result: a playlist that did load is dropped, and
                    // CANCELLED_LOADING replaces the status loadPlaylist recorded. The builder
                    // checked here can be left over from an earlier expand request.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else if (playlist != null)
                    {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);

                    }
                    else
                    {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS_CODE, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else
                {
                    // Reached for a null or empty filename, without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; with no playlist loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Local copy so the id and metadata used below come from one playlist even if the
                // static field is replaced meanwhile.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null)
                {
                    final String playlistId = originalPlaylist.id;
                    // Ids of string-array resources whose entries addTracks reads side by side;
                    // each is passed to getStringArray, so the caller must supply all four.
                    final int filesId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                    final int descsId = intent.getIntExtra(EXTRA_PLAYLIST_DESCS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when asked for and the filename is not empty; a null
                    // filename still passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    final boolean doSave = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building starts skips the work entirely.
                    if (cancelled)
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in the field rather than a local so onStartCommand and
                            // onDestroy can cancel it mid-build.
                            builder = new PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            if (builder != null)
                            {
                                String[] fileNames = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descsId);
                                final String[] types = resources.getStringArray(typesId);
                                // Metadata other than id and name is copied from the original;
                                // only the track list comes from resources.
                                builder.author = originalPlaylist.author;
                                builder.description = originalPlaylist.description;
                                builder.category = originalPlaylist.category;
                                builder.artwork = originalPlaylist.artwork;
                                final Playlist expandedPlaylist = builder.addTracks(fileNames, titles, descriptions, types)
                                        .build();
                                playlist = expandedPlaylist;

                            }
                        }
                    }

                    if (builder != null)
                    {
                        // A cancel during addTracks or build discards the result, even a non-null
                        // one.
                        if (builder.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, originalPlaylist.id);
                            return;
                        }
                    }

                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order matters: status, then AudioService, then the static field and the
                        // expanded broadcast, then the optional save, so any saved broadcast comes
                        // after the expanded one.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (doSave)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_CANCEL.equals(action))
            {

            }
        }
    }

    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;

    /**
     * Returns the playlist only when the load succeeds and the file is fresh enough, otherwise
     * null with the reason in status; a cancelled load returns null and leaves status at LOADING
     * for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before loading, so the age is measured from the start of the request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    playlist = null;
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    final long lastModifiedAge = now - loader.timestamp;
                    // With maxAgeMillis 86,400,000, a timestamp 90,000,000 ms before now is STALE
                    // and one 3,600,000 ms before now is FRESH. A timestamp after now gives a
                    // negative age and counts as stale, while a maxAgeMillis of zero or less
                    // accepts any age.
                    if (!(maxAgeMillis > 0) || (lastModifiedAge >= 0 && lastModifiedAge <= maxAgeMillis))
                    {
                        // File hasn't expired
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);

                    }
                }

            }
            catch (FileNotFoundException e)
            {
                playlist = null;
                // Receivers learn of this only through the status extra of the not-loaded
                // broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);

            }
            catch (IOException e)
            {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);

                // IO Error
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it and announces
     * ACTION_PLAYLIST_SAVED; a null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Set again because expand calls this directly without passing through the ACTION_SAVE
            // branch.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, which onDestroy leaves uncancelled while the status is
            // SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // Couldn't save. IO error.
                }
            }
        }

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right after sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than the instance field, so it needs no running service;
     * returns UNKNOWN when nothing has been stored. The stored string must name a PlaylistStatus
     * constant for valueOf to succeed.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(PREF_STATUS))
            {
                final String stateVal = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(stateVal);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Requests a load with a max age of 0, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent loadPlaylistIntent;

        loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Audio188438_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loadPlaylistIntent;
    }

    /**
     * Reports failure under ACTION_ERROR with the current status name; filename and playlist id
     * are added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS_CODE, status.name());

        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(errorIntent);
    }

    public static String getActionPrefix()
    {
        return ACTIONS_PREFIX;
    }
}
