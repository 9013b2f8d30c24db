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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 */
public class Audio189209_PlaylistManager extends IntentService {
    /**
     * All action strings and broadcast names are built from this prefix; getActionPrefix exposes
     * it so receivers can match every broadcast below.
     */
    private static final String ACTION_BASE = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189209.PlaylistManager";

    // tells the manager to load a playlist from a file
    private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";

    // tells the manager to expand the current playlist using the associated resource ids
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";

    // tells the manager to save the current playlist to a file
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";

    // tells the manager to cancel a load or expand operation and stop itself
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    // broadcast when a playlist was loaded
    public static final String ACTION_FINISHED_PLAYLIST_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_LOADED";

    // broadcast when a playlist could not be loaded
    public static final String ACTION_FINISHED_PLAYLIST_NOT_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";

    // broadcast when a playlist was expanded
    public static final String ACTION_FINISHED_PLAYLIST_EXPANDED = ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";

    // broadcast when a playlist was saved
    public static final String ACTION_FINISHED_PLAYLIST_SAVED = ACTION_BASE + ".broadcast.PLAYLIST_SAVED";

    // broadcast when loading, expanding or saving failed or was cancelled
    public static final String ACTION_FINISHED_ERROR = ACTION_BASE + ".broadcast.ERROR";

    private static final String EXTRA_BASE = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra";

    // the playlist file name
    private static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";

    // gets maximum acceptable age of playlist in milliseconds (now - loadedTime)
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";

    // tells the manager whether the playlist should be saved to a file after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";

    // tells the manager which array of filenames to expand into a playlist
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";

    // tells the manager which array of titles to expand into a playlist
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";

    // tells the manager which array of descriptions to expand into a playlist
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";

    // tells the manager which array of track types to expand into a playlist
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";

    // tells the manager which playlist id to reference
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";

    // the status sent with error and "not loaded" broadcasts
    private static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";

    // SharedPreferences name
    private static final String PREFS_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189209.PlaylistManager";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000. This is the default maximum age when a load intent carries
     * no age extra.
     */
    private static final long ONE_DAY_MILLISECS = 86400000;

    /**
     * This is volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and expander are read from the main thread to cancel work running on the worker
     * thread. The loader field is also reused for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * This is only ever set to true. Any later load or expand handled by this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * This is static, so it is shared by every instance in the process and outlives a destroyed
     * service. The loaded and expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio189209_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio189209_PlaylistManager.currentPlaylist;
    }

    public Audio189209_PlaylistManager() {
        super("Audio189209_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save is not cancelled, because while saving the loader field holds the save loader created
     * by savePlaylist.
     */
    @Override
    public void onDestroy() {
        // cancel load
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
        }
        // cancel expand
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while
     * earlier work is still running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check intent action
        if (intent != null) {
            final String action = intent.getAction();
            // cancel the load/expand task
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, but onHandleIntent ignores it because no branch
        // matches its action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always puts 0, which disables the staleness check. The one-day
                // default applies only to intents built elsewhere.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // Cancellation is checked after the load returns, so a cancel wins over a result
                // that arrived anyway.
                Playlist playlist = loadPlaylist(filename, maxAge);
                // permit cancellation to occur first
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                } else if (playlist == null) {
                    sendNotFoundBroadcast(filename);
                } else {
                    sendPlaylistLoadedBroadcast(playlist, filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio189209_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // All four array ids must be supplied. A missing extra leaves 0, which is never a
                // valid resource id, and getStringArray then throws.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename still passes this check. The later save then rejects it with
                // ERROR_SAVING and sends an error broadcast.
                final boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] type = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, type).build();
                        }
                    }
                }
                // permit cancellation to occur first
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                // finalize the playlist and send an update
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // notify the audio service with the expanded playlist
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // This broadcast replaces the current playlist with the expanded one, so a
                    // later SAVE writes the expanded version.
                    sendPlaylistExpandedBroadcast(expandedPlaylist);
                    // save the expanded playlist if desired
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports an error if there is no current
                // playlist or no filename.
                savePlaylist(Audio189209_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Loads a playlist from a file.
     * loader.state is set to cancelledState if the service is destroyed while loading
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // check for cancellation or failure
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // This is the playlist's age. For example, with a maxAge of 86,400,000 and a
                // timestamp 90,000,000 ms ago, it is stale. A negative age means the timestamp
                // lies in the future, and that is also treated as stale.
                long loadedTime = now - loader.timestamp;
                if (maxAge > 0 && (loadedTime < 0 || loadedTime > maxAge)) {
                    // A stale playlist returns null without calling toPlaylist or notifying the
                    // audio service.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to a file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, which is how onDestroy knows not to cancel it while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_FINISHED_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Records the current status and writes it to the SharedPreferences
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status; // for convenience during the current lifecycle
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefEditor = settings.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", status.name());
                // commit writes synchronously, so other components calling getStatus see the new
                // value as soon as this returns.
                prefEditor.commit();
            }
        }
    }

    /**
     * Returns the last status written by the service
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Returns whether the service is currently busy expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reflects the last persisted status, not whether the service is actually running.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the service is currently busy loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the service is currently busy saving to a file or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns an intent to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio189209_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Broadcast that a playlist was loaded from file
     */
    private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_FINISHED_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before broadcasting, so receivers calling
            // getCurrentPlaylist see the new playlist.
            Audio189209_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast that a playlist could not be loaded
     */
    private void sendNotFoundBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_FINISHED_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status loadPlaylist left behind, such as NOT_FOUND, STALE or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a playlist was expanded
     */
    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_FINISHED_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio189209_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast that loading, expanding or saving failed or was cancelled
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_FINISHED_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // The filename and playlist id are added only when non-null, so receivers must handle
        // either being absent.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        // The prefix includes the trailing dot, so every broadcast action starts with it.
        return ACTION_BASE + ".";
    }

}
