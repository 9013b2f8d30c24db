/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and can reject
 * it as stale, EXPAND rebuilds the current playlist with tracks taken from string-array resources,
 * and SAVE writes the current playlist to a file. Each outcome goes out as a local broadcast and
 * is also stored as a status name in private SharedPreferences, which the static getStatus helpers
 * read from other components. The playlist lives in the static currentPlaylist, so LOAD or
 * setCurrentPlaylist must fill it before EXPAND or SAVE can act. CANCEL is intercepted in
 * onStartCommand on the main thread, so it can flag the loader and builder while a queued request
 * is still running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio189898_PlaylistManager extends IntentService {
    /**
     * Used three ways: as the prefix for action and broadcast names, and as the name of the
     * SharedPreferences file that holds the status.
     */
    private static final String PACKAGE_NAME =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio189898.PlaylistManager.";

    // Actions
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    // Extras
    public static final String EXTRA_FILENAME =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum playlist age in milliseconds. When absent, the 24-hour default applies; zero or a
     * negative value turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds the name of the PlaylistStatus value current when the broadcast is sent.
     */
    private static final String EXTRA_STATUS =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the EXPAND intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Defaults
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86_400_000; // 24 hours
    private static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;

    // Broadcasts
    private LocalBroadcastManager broadcaster;
    /**
     * Every broadcast action starts with this prefix.
     */
    private static final String BROADCAST_PREFIX =
            getActionPrefix() + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Holds the loader of the most recent load or save and is replaced on each one. It is volatile
     * because onStartCommand and onDestroy read it on the main thread while the worker thread
     * writes it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast report
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance in the process and outlives the service itself.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by CANCEL, and nothing in this class clears it. For the rest of this instance, a
     * LOAD with a filename or an EXPAND with a current playlist is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio189898_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio189898_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every path through onHandleIntent broadcasts, so the manager must exist before the first
        // intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any child tasks
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistLoader.LoadState.cancelledState;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so this can
            // reach a load or expand already running. stopSelf() with no id stops the service
            // without waiting for later start ids.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first so that isLoadingOrExpanding reports it for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails before any file access. The error broadcast
                // carries ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is tested before pl. A cancelled loader returns null with
                    // status still LOADING, and this branch reports it as CANCELLED_LOADING
                    // instead of NOT_LOADED.
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            // Broadcast a message indicating that the playlist
                            //   has been loaded into memory
                            Intent localIntent = new Intent();
                            localIntent.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService already received pl inside loadPlaylist. Receivers get
                            // only the filename and id, and read the playlist through
                            // getCurrentPlaylist.
                            currentPlaylist = pl;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    pl.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        // Broadcast a message indicating that the playlist
                        //   could not be loaded or was too stale
                        Intent localIntent = new Intent();
                        localIntent.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING. It is
                        // ERROR_LOADING also when the loader failed without throwing.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy so that the static field can change without affecting this
                // expansion.
                Playlist currentPl = currentPlaylist;
                if (currentPl != null) {
                    final String currentPlId = currentPl.id;
                    // Each id defaults to 0 when its extra is absent. All four must name
                    // string-array resources for getStringArray to return.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then reports it as
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    DEFAULT_SAVE_AFTER_EXPANDING);

                    Playlist pl = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPl.id);
                    } else if (currentPl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before the arrays are read, so
                            // onStartCommand and onDestroy can cancel it during the build.
                            expander = new Playlist.PlaylistBuilder(
                                    currentPl.id, currentPl.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = res.getStringArray(
                                        trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                // Only the tracks come from resources. Description, category,
                                // author and artwork are copied from the current playlist.
                                builder.description = currentPl.description;
                                builder.category = currentPl.category;
                                builder.author = currentPl.author;
                                builder.artwork = currentPl.artwork;

                                pl = builder.addTracks(files, titles, descriptions,
                                        trackTypes)
                                        .build();
                            }
                        }
                    }

                    // This check keeps a second error broadcast from going out after an early
                    // cancel.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancel was seen before building
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlId);
                    } else if (pl != null) {
                        // EXPANDED is recorded before AudioService and the broadcast see the new
                        // playlist.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, which replaces currentPlaylist below.
                        AudioService.onPlaylistExpanded(pl);
                        if (pl != null) {
                            // Broadcast a message indicating that the playlist
                            //   has been expanded
                            Intent localIntent = new Intent();
                            localIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    pl.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // The save runs after the EXPANDED broadcast and changes status to SAVING,
                        // then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(pl, filename);
                        }
                    } else {
                        // Broadcast error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlId);
                    }
                } else {
                    // Broadcast error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds. A null playlist ends as ERROR_SAVING
                // inside savePlaylist.
                Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when it loads without failure and is fresh, after recording FRESH
     * and notifying AudioService. Otherwise it returns null and status gives the reason: STALE,
     * NOT_FOUND or ERROR_LOADING. A cancelled load leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long staleTimeMillisecs) {
        Playlist pl = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Load the playlist from a file
                final long currentTime = System.currentTimeMillis();
                // The time is read before the load, so age is measured from the start of the load.
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    final long playlistAge = currentTime - store.timestamp;
                    // Example: with a maximum of 86,400,000 and a timestamp 90,000,000 ms before
                    // currentTime, the age of 90,000,000 exceeds the maximum, so the result is
                    // STALE. A timestamp later than currentTime gives a negative age and is also
                    // STALE. A maximum of 0 skips the test.
                    if (staleTimeMillisecs > 0 &&
                            (playlistAge < 0 ||
                                    playlistAge > staleTimeMillisecs)) {
                        // Don't retrieve the playlist if it is older than
                        //   the maximum age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to produce NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new loader assigned to store, which onDestroy leaves alone while status is
     * SAVING.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            // Broadcast error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            try {
                // Save the playlist to a file
                store = new Playlist.PlaylistLoader(pl);
                if (store != null) {
                    store.save(this, filename
                    );
                    // Reached only when save returns normally. An IOException takes the
                    // ERROR_SAVING path instead.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast a message indicating that the playlist file
                    //   has been saved
                    Intent localIntent = new Intent();
                    localIntent.setAction(
                            BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Broadcast error
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated before the preferences because broadcastError reads it, so callers set
     * the status before broadcasting. commit() writes synchronously, so the new value is stored
     * before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Save the status information in memory and in the process prefs
        status = newStatus;
        SharedPreferences processPrefs =
                getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        if (processPrefs != null) {
            SharedPreferences.Editor editor = processPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Because it reads preferences, any
     * component can call it without a reference to the service.
     */
    static PlaylistStatus getStatus(
            ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences processPrefs =
                contextWrapper.getSharedPreferences(
                        PACKAGE_NAME, MODE_PRIVATE);
        if (processPrefs != null) {
            if (processPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        processPrefs.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(
            ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(
            ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(
            ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * The maximum age of 0 disables the staleness check, so any playlist file that loads without
     * failure is accepted.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio189898_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * The status extra comes from the field, so it reflects the last setStatus. The filename and
     * id extras are added only when they are non-null, so receivers must allow for either one
     * being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast a message indicating that an error happened during an
        //   operation
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Public so that other code can build matching action and broadcast names from the same
     * prefix.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME;
    }
}
