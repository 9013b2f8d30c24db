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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio189178_PlaylistManager extends IntentService {

    /**
     * Cancels a load or expand playlist operation.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Creates a new playlist by loading an internally stored playlist.
     * MAX_AGE_MILLISECS extra indicates to not load a playlist that has been
     * stored longer than some number of milliseconds.
     * MAX_AGE_MILLISECS=0 indicates ignore the age of the playlist.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Creates a new playlist by expanding a playlist.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Saves an expanded playlist on the device's file system.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // Note the most recently loaded playlist is held as static data in this class.

    private static final String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189178.PlaylistManager.";
    /**
     * ACTION_PREFIX is a compile-time constant, so it is already set when the ACTION_ and
     * BROADCAST_ fields above call this during static initialization.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String EXTRA_FILENAME = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // TrackList data extras (resource IDs for the Current TrackList)
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean Extra for ACTION_EXPAND. Indicates whether the caller wants to save the new
     * playlist after expanding. If true an EXTRA_FILENAME must be supplied in the intent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast Intent Extra. Attached to the not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";

    /**
     * Broadcast Intent Extras. Attached to broadcast intents to identify which playlist the
     * broadcast was about.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast signifying the attempt to load failed.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";


    /**
     * Broadcast signifying a loaded playlist is now available.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast signifying a playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() +
                    "broadcast.PLAYLIST_EXPANDED";


    /**
     * Broadcast signifying an expanded playlist has been saved to the file system.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast signifying an error, either in processing or loading the playlist.
     */
    private static final String BROADCAST_ERROR =
            getActionPrefix() +
                    "broadcast.ERROR";

    /**
     * The one and only current Playlist in memory.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Static, so the playlist outlives each service instance; the broadcast helpers set it just
     * before sending their broadcast.
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and never cleared here, so later LOAD and EXPAND requests on the
     * same instance also report cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left unmarked so the write in progress is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            // If the object is not saving then keep state until we cancel
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
     * at once instead of waiting behind the running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;

                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    public Audio189178_PlaylistManager() {
        super("Audio189178_PlaylistManager");
    }

    /**
     * Processes action based on intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 hours: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                // createLoadIntent passes 0 to ignore age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                // A missing or empty filename is reported as ERROR_LOADING without touching the
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result, so a playlist that did load is still
                    // reported as cancelled.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        broadcastPlaylistLoaded(p, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the current playlist; the expansion is built from this copy and its
                // id names the playlist in any error broadcast.
                Playlist oldPlaylist = currentPlaylist;
                String playlistId = null;
                int res_id_files = 0;
                int res_id_titles = 0;
                int res_id_descriptions = 0;
                int res_id_trackTypes = 0;
                String filename = "";
                boolean save_after_expanding = false;
                Playlist playlist = null;
                boolean cancelReported = false;

                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;

                    // An absent extra leaves the ID at 0, so all four resource IDs must be
                    // supplied.
                    res_id_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    res_id_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    res_id_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    res_id_trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    save_after_expanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, oldPlaylist.id);
                        cancelReported = true;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(res_id_files);
                                String[] titles = res.getStringArray(res_id_titles);
                                String[] descriptions = res.getStringArray(res_id_descriptions);
                                String[] trackTypes = res.getStringArray(res_id_trackTypes);

                                // The expanded playlist keeps the artwork, author, category
                                // and description of the playlist it replaces.
                                expander.artwork = oldPlaylist.artwork;
                                expander.author = oldPlaylist.author;
                                expander.category = oldPlaylist.category;
                                expander.description = oldPlaylist.description;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // Broadcast the playlist after expanding. Save the playlist depending on parameter
                if (cancelReported) {
                    // The cancellation was already reported above.
                } else if (oldPlaylist != null && expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is told about the expanded playlist before it becomes current in
                    // broadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    // The save runs after the EXPANDED broadcast, so a failed save moves the
                    // status on from EXPANDED to ERROR_SAVING.
                    if (save_after_expanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                ; // Cancelling is handled in onStartCommand
            }
        }
    }

    /*
     * Loads the playlist from an internal file.
     * @return the loaded playlist, or null if it is stale, missing or unreadable.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // A new loader per request; cancel and onDestroy act only on the latest one.
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent loading does not count
                // toward the age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long filestamp = loader.timestamp;
                    final long age = now - filestamp;
                    // A timestamp in the future (age below 0) also counts as stale. Example: with
                    // the 24-hour default, a file written 25 hours ago has age 90,000,000 >
                    // 86,400,000 and is STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Too old: set a status message and stop.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The service is told only about fresh playlists; stale, missing and
                        // failed loads return null.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /*
     * Saves the playlist to an internal file and broadcasts the result.
     * @param filename internal file to open for writing
     */
    private void savePlaylist(Playlist aPlaylist, String filename) {
        boolean saved = false;

        // A null playlist or a null or empty filename skips the write and falls through to the
        // error broadcast.
        if (aPlaylist != null
                && filename != null
                && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // This replaces any load loader, so a later cancel marks the saving loader instead.
            loader = new Playlist.PlaylistLoader(aPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } finally {
                    // The broadcast is sent only on success; a failure reaches the error path
                    // below.
                    if (saved) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
        }
        // Broadcast an error if it failed to save
        if (!saved) {
            // This is reached for invalid arguments as well as IOException.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Used to set a value for retrieving current status later.
     * @param newStatus Denotes an enumerated status value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Status is persisted under the ACTION_PREFIX file so the static is/was queries can read
        // it from any context, even after the service has stopped.
        SharedPreferences sharedPrefs = getSharedPreferences(ACTION_PREFIX, 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor ed = sharedPrefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                // commit writes synchronously, which is acceptable on the worker thread.
                ed.commit();
            }
        }
    }

    /*
     * Return the status of the playlist manager.
     * @param context
     * @return the stored status, or UNKNOWN if none was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, 0);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Stored names must match a PlaylistStatus constant, because valueOf throws on any
            // other name.
            theStatus = PlaylistStatus.valueOf(statusText);
        }

        return theStatus;
    }

    /*
     * Is/was the playlist being expanded?
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the last persisted status, which stays EXPANDING if the process ended
        // mid-expansion.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /*
     * Is/was the client loading or expanding the playlist?
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Is/was the client saving or expanding the playlist?
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Intent to load a playlist in the background, ignoring its age.
     * @param context Context needed to resolve the intent
     * @return The intent to load the playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio189178_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 means the playlist loads however old it is.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }


    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is set as current before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is one of STALE, NOT_FOUND or ERROR_LOADING.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }


    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set the status before calling, since it is copied here. Null filename or id
        // extras are left out.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
