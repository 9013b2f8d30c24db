/*
 * Runs playlist work on the IntentService worker thread. A load reads a saved playlist file and
 * checks its age, an expand builds a new playlist from the current one plus string-array
 * resources, and a save writes a playlist to a file. Each outcome is sent as a local broadcast and
 * recorded as a PlaylistStatus, both in a field and in private SharedPreferences, which the static
 * query methods read back. Cancel requests arrive through onStartCommand on the main thread and
 * reach running work through the volatile loader, expander and cancelled fields. The loaded or
 * expanded result is kept in the static currentPlaylist, which expand and save use as their input.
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
 * Handle the asynchronous loading, expanding and saving of a track list.
 * 
 * Helper methods are provided for easier use than needing to start the handler
 * directly.
 * 
 * Loading and saving of track lists may be done in the same service, but only
 * one operation may run at once.
 * 
 */
public class Audio186895_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186895.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast events
    private static final String BROADCAST_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";
    /**
     * Sent when a load ends with no playlist and no cancellation; EXTRA_STATUS gives the reason,
     * usually STALE, NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    // Extras
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";

    // Statuses
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Preferences file that holds the last status under PREF_STATUS, so other components can read
     * it through getStatus without a service instance.
     */
    private static final String PREFS_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186895.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // The currently loaded or expanded playlist.
    private static Playlist currentPlaylist;

    // Handlers for the loading, expanding, and saving of playlists
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; savePlaylist also reuses this field for its own loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a cancel intent; nothing in this class resets it, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio186895_PlaylistManager() {
        // IntentService handles queued intents one at a time on a single worker thread, which is
        // why only one load, expand or save runs at once.
        super("Audio186895_PlaylistManager");
    }

    /**
     * currentPlaylist is static, so it outlives each service instance and is shared with any
     * caller in the process; expand and save read it, and a successful load or expand replaces it.
     */
    static void setCurrentPlaylist(Playlist newTrackList) {
        currentPlaylist = newTrackList;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // Broadcasts stay inside the app's process, so receivers must register with
        // LocalBroadcastManager and not with the Context.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    // Cancel running work, except a save in progress
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Cancel a running load
            if (loader != null
                    && (loader.isPending() || loader.isRunning())) {
                // The loader is cancelled by assigning its state field directly, not through a
                // method.
                loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
            }
        }
        
        // The expander is cancelled whatever the status, even during a save that follows an
        // expand.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running in onHandleIntent instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Signal the handlers to stop
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }
                
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf ends the service, and onDestroy then cancels anything still pending or
                // running.
                this.stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass, so it is also queued and later
        // reaches the empty ACTION_CANCEL branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms, one day, when the extra is absent.
                long maxAgeMs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000);

                // A null or empty filename fails with ERROR_LOADING; a null one is left out of the
                // error broadcast, and an empty one is included.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // Deal with cancellation
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Successful load!
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so receivers can fetch it through
                            // getCurrentPlaylist when the broadcast arrives.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager
                                    .sendBroadcast(resultIntent);
                        }
                    } else {
                        // Not cancelled but nothing loaded: report the status
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status is whatever loadPlaylist last set, for example STALE for a file
                        // older than maxAgeMs.
                        resultIntent.putExtra(EXTRA_STATUS,
                                status.name());
                        resultIntent.putExtra(EXTRA_FILENAME,
                                filename);
                        broadcastManager
                                .sendBroadcast(resultIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding starts from the playlist left by an earlier load or expand; without
                // one it ends in ERROR_EXPANDING and the error carries no id.
                Playlist oldPlaylist = currentPlaylist;
                String errorOldPlaylistId = null;

                if (oldPlaylist != null) {
                    errorOldPlaylistId = oldPlaylist.id;


                    // Missing ids default to 0 and are passed to getStringArray unchanged.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                    		EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                    		EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A non-empty filename allows saving after expansion; a null filename also
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename) ? intent
                            .getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false) : false;

                    // Snapshot of the flag; a cancel that arrives later is caught through
                    // expander.isCancelled and reported in the second branch below.
                    final boolean cancelledBeforeStart = cancelled;
                    if (cancelledBeforeStart) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                        	// Keeps the old id and name, so the expanded playlist replaces the old
                        	// one under the same id.
                        	expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                final String[] filenames = res
                                        .getStringArray(filesResId);
                                final String[] titles = res
                                        .getStringArray(titlesResId);
                                final String[] descriptions = res
                                		.getStringArray(descriptionsResId);
                                final String[] trackTypes = res
                                		.getStringArray(trackTypesResId);

                                // Copy old properties to the new track list
                            	expander.description = oldPlaylist.description;
                                expander.artwork = oldPlaylist.artwork;
                                expander.author = oldPlaylist.author;
                                expander.category = oldPlaylist.category;
                                // A cancel while building is checked below through
                                // expander.isCancelled.
                                playlist = expander.addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Deal with cancellation; a cancel may occur before
                    // expander is created, so need to check if not null and
                    // if it was cancelled
                    if (cancelledBeforeStart) {
                        // Already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, errorOldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist changes and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast the expanded playlist
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager
                                    .sendBroadcast(resultIntent);
                        }

                        // Saving runs inside the same intent, so status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, errorOldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; if it is empty, or the filename is
                // null or empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent
                        .getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    // Loading
    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
        // Returns the playlist only when the load succeeds and the file is fresh enough; every
        // other case returns null. Most of them leave the reason in status, but a cancel leaves it
        // at LOADING for the caller to set.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so age is measured from when loading began.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = timeNow - loader.timestamp;

                    // Example: maxAgeMs 86,400,000 and a file stamped 25 hours earlier give age
                    // 90,000,000, so STALE. A timestamp in the future, which gives a negative age,
                    // is stale too, and maxAgeMs of 0 or less accepts any age.
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the load here, before onHandleIntent stores or
                        // broadcasts the playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    // Saving
    private void savePlaylist(Playlist playlist, final String filename) {
        // Checked before status becomes SAVING, so bad input goes straight to ERROR_SAVING with an
        // error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
        }

        // The save reuses the loader field, so a cancel intent during a save also writes to this
        // loader's state.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                // Only IOException is handled; SAVED and the saved broadcast follow only a save
                // call that returns normally.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent resultIntent = new Intent();
                resultIntent
                        .setAction(BROADCAST_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME,
                        filename);
                broadcastManager.sendBroadcast(resultIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * commit writes synchronously on the worker thread, so the persisted status is in place before
     * the matching broadcast is sent.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(
                PREFS_PREFIX, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads only the persisted value and not the field, so it works without a running service; an
     * absent key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus persistedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREFS_PREFIX, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREF_STATUS)) {
                persistedStatus = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return persistedStatus;
    }
    
    // Helpers, validation and broadcasters
    static  boolean isExpanding(ContextWrapper context) {
        // These checks reflect the last status written; once an operation ends, its final status,
        // such as EXPANDED, makes them false.
        boolean isExpanding = getStatus(context) == PlaylistStatus.EXPANDING;
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean isLoadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return isLoadingOrExpanding;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean isSavingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        return isSavingOrExpanding;
    }

    // Helper methods for getting intents
    static Intent createLoadIntent(Context context, String filenameToLoad) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio186895_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameToLoad);
        // With a max age of 0, loadPlaylist skips the staleness check and accepts the file
        // whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The second argument is stored as EXTRA_PLAYLIST_ID, and expand errors pass a playlist id
     * there. Each of the two extras is added only when non-null, and EXTRA_STATUS carries the
     * status set just before the call.
     */
    private void broadcastError(final String loadOrSaveFilename,
            final String expandingFilename) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS,
                status.name());
        if (loadOrSaveFilename != null) {
            errorIntent.putExtra(EXTRA_FILENAME,
                    loadOrSaveFilename);
        }
        if (expandingFilename != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID,
                    expandingFilename);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Exposes the prefix shared by all action and broadcast names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
