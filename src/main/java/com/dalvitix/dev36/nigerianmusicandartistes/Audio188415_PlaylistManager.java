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
 * <p>
 * An {@link IntentService} subclass for handling load, expand and save playlist
 * requests in a background thread. Results are reported through local broadcasts,
 * and the current status is also kept in the shared preferences.
 * </p>
 *
 * <p>
 * Use the {@link #createLoadIntent(Context, String)} method to create an Intent
 * that will cause this service to be launched to load a playlist.
 * </p>
 */
public class Audio188415_PlaylistManager extends IntentService {

    /**
     * The name is given to the worker thread that runs onHandleIntent().
     */
    public Audio188415_PlaylistManager() {
        super("Audio188415_PlaylistManager");
    }// constructor

    /** The playlist last loaded or expanded */
    private static Playlist currentPlaylist;

    /**
     * Static, so the playlist outlives this service instance; ACTION_EXPAND and ACTION_SAVE both
     * work on whatever is stored here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Loader used for reading and writing playlist files */
    private volatile Playlist.PlaylistLoader loader;
    /** Builder used for expanding the loaded playlist */
    private volatile Playlist.PlaylistBuilder expander;

    /** Current status of this playlist manager; it is also kept in the preferences */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Local broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /** Whether the loader-builder has been cancelled */
    private volatile boolean cancelled;

    /**
     * Initialize all components on create
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }// onCreate()

    /**
     * Called when the service is about to be destroyed. Cancels any loading
     * (unless saving) and any expanding still in progress.
     */
    @Override
    public void onDestroy() {

        // A write in progress is left to finish while saving, so a destroyed service does not cut
        // a playlist file short.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }// onDestroy()

    /**
     * Handles CANCEL intents right away, outside the worker thread, by cancelling
     * the current loading and expanding and stopping the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so a CANCEL reaches a load or
        // expand already running in the worker. The CANCEL intent is still queued and does nothing
        // in onHandleIntent().
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing in this class sets it back to false, so every later LOAD or EXPAND handled
            // by this instance reports cancellation.
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;

            if (expander != null)
                expander.cancel();

            // stopSelf() with no start id stops the service regardless of queued intents, and
            // onDestroy() then runs.
            stopSelf();
        }// (if)

        // The super call is still needed so the intent is queued and its start id is recorded.
        return super.onStartCommand(intent, flags, startId);
    }// onStartCommand()

    /**
     * In a worker thread, loads, expands or saves a playlist, depending on the
     * action of the given intent, and broadcasts the result.
     *
     * @param intent one of {@link #ACTION_LOAD}, {@link #ACTION_EXPAND},
     *          {@link #ACTION_SAVE} or {@link #ACTION_CANCEL}
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before reading so isLoadingOrExpanding() in other components sees the load
                // while it runs.
                setStatus(PlaylistStatus.LOADING);

                // A missing max age extra means 86,400,000 ms (24 × 60 × 60 × 1000).
                // createLoadIntent() passes 0 instead, which accepts any age.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long interval = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // broadcastError() leaves out a null filename, so receivers may get no
                // EXTRA_FILENAME here.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return; // Not valid filename for loading
                }// (if)

                Playlist playlist = loadPlaylist(filename, interval);

                // Checked after the load because a CANCEL can arrive on the main thread during
                // load(). A cancelled load reports CANCELLED_LOADING even if a playlist was
                // read, and the current playlist stays as it was.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else {

                    if (playlist != null) {

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers calling
                            // getCurrentPlaylist() get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }// (if)

                    } else {
                        // EXTRA_STATUS carries the status set in loadPlaylist(), so receivers can
                        // tell NOT_FOUND, STALE and ERROR_LOADING apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }// (if)

                }// (if)

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // The playlist is read once, so later changes to currentPlaylist don't affect this
                // expansion.
                Playlist loaded = currentPlaylist, expanded = null;

                if (loaded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return; // Nothing loaded to expand
                }// (if)

                String playlistID = loaded.id;
                Resources res;
                Playlist.PlaylistBuilder pba;

                // All four extras must hold string-array resource ids. A missing one defaults to
                // 0, which is not a valid resource id.
                int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int DESCRS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test, but savePlaylist() then rejects it with
                // ERROR_SAVING.
                final boolean saveSelfAfterExpand =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel seen here skips the build entirely, so expanded stays null.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, loaded.id);
                    return;

                } else {

                    // The builder is kept in a field so onStartCommand() and onDestroy() can
                    // cancel it while addTracks() or build() runs.
                    if (loaded != null && (res = this.getResources()) != null) {

                        // Expands the loaded playlist from the given string array resources
                        expander = new Playlist.PlaylistBuilder(loaded.id, loaded.name);
                        if ((pba = expander) != null) {

                            String files[] = res.getStringArray(FILES_RES_ID);
                            String titles[] = res.getStringArray(TITLES_RES_ID);
                            String descriptions[] = res.getStringArray(DESCRS_RES_ID);
                            String trackTypes[] = res.getStringArray(TRACK_TYPES_RES_ID);

                            // Copy selected member traits from the loaded playlist
                            pba.description = loaded.description;
                            pba.artwork = loaded.artwork;
                            pba.category = loaded.category;
                            pba.author = loaded.author;

                            expanded = pba.addTracks(files, titles, descriptions, trackTypes).build();

                        }// (if)

                    }// (if)

                } //(if)

                // Checked after build() because a CANCEL on the main thread may have cancelled the
                // builder mid-build.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistID);

                } else {

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // A later SAVE writes this expanded playlist.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }// (if)

                        // Runs after the EXPANDED broadcast, so receivers see EXPANDED first and
                        // then SAVED or ERROR. The stored status ends as SAVED or ERROR_SAVING.
                        if (saveSelfAfterExpand)
                            savePlaylist(expanded, filename);

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistID);
                    }// (if)

                }// (if)

            } else if (ACTION_SAVE.equals(action)) {

                // Saves the current playlist
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here. This is processed in onStartCommand()
            }// (if)

        }// (if)

    }// onHandleIntent()

    /**
     * Loads a playlist from the given file, unless it is older than the given maximum age
     *
     * @param filename name of file having the playlist info
     * @param interval maximum age in milliseconds; 0 or less accepts any age
     * @return the playlist, or null if it was not loaded, was stale or loading was cancelled
     */
    private Playlist loadPlaylist(String filename, long interval) {

        // Kept in a field so onStartCommand() and onDestroy() can cancel the read in progress.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {

            try {

                // Taken before the read, so the age is measured from when loading began.
                long startTime = System.currentTimeMillis();

                loader.load(this, filename);

                // A failed read sets ERROR_LOADING; a cancelled one returns null and leaves the
                // status for the caller to set.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Example: a start of 100,000,000 and a timestamp of 10,000,000 give 90,000,000,
                // which is over the one-day 86,400,000 limit, so the playlist is stale. A
                // timestamp after the start gives a negative value, which is also stale.
                final long elapsed = startTime - loader.timestamp;

                // Stale when older than the maximum age, or dated in the future
                if (interval > 0 && (elapsed < 0 || elapsed > interval)) {

                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Converted only once the file has passed the freshness check.
                playlist = loader.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // This runs before the caller checks for cancellation, so AudioService can be told
                // of a playlist the caller then reports as cancelled.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }// (try)
        }// (if)

        return playlist;

    }// loadPlaylist()

    /**
     * Saves a playlist to the given file and broadcasts the result
     *
     * @param playlist playlist to save
     * @param filename name of the file to write
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // While status is SAVING, onDestroy() leaves this loader alone and only
            // onStartCommand() cancels it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }// (if)

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // The return skips the error path below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }// (try)

        }// (if)

        // Reached both on rejected arguments and after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }// savePlaylist()

    /**
     * Both the field and the preferences are updated. commit() writes synchronously on the worker
     * thread, so getStatus() elsewhere sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio188415.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {

                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }

        }// (if)
    }

    /**
     * Returns UNKNOWN if no status was ever stored. The stored string must be a PlaylistStatus
     * constant name, because valueOf() throws on any other, so renaming a constant breaks reading
     * older stored values.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus state = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio188415.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            state = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return state;
    }

    /**
     * Based only on the stored status, which remains after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);

        return (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);

        return (currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent that launches this service to load the given playlist file,
     * whatever its age.
     *
     * @param context
     * @param filename
     *
     * @return Intent object established as a service launcher
     */
    static Intent createLoadIntent(Context context, String filename) {

        // A max age of 0 accepts any age, so a stale file still loads.
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context, Audio188415_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }// createLoadIntent()

    /**
     * Intents and receivers match on these exact strings, so changing them breaks every sender and
     * receiver.
     */
    public final static String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio188415.PlaylistManager.";
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** These are some of program's broadcast actions */
    private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Constants for use with the actions */
    private final static String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.";
    /**
     * Extras use their own prefix, separate from ACTION_PREFIX, so changing one does not change
     * the other.
     */
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Broadcasts an error together with the current status
     *
     * @param filename playlist filename, or null
     * @param playlistID playlist ID, or null
     */
    private void broadcastError(String filename, String playlistID) {
        // Sends the status as it stands, so callers must call setStatus() before this.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }// (if)
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }// (if)
        broadcastManager.sendBroadcast(intent);
    }// broadcastError()

}// Audio188415_PlaylistManager
