/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and keeps the active playlist in a static field that outlives each service
 * instance. Each request moves through statuses that setStatus writes to shared preferences, so
 * other components can poll the current state through the static is...() helpers. Each request
 * ends with a local broadcast: loaded, not loaded, expanded, saved or error. A load reads a file
 * and checks its age; an expand rebuilds the current playlist with tracks from four string-array
 * resources and can then save it; a save writes the current playlist to a file. A cancel intent is
 * handled on the main thread in onStartCommand, which flags the in-flight loader or builder so
 * that the worker reports a cancelled status instead of a result.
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
 * IntentService queues the intents and hands them one by one to onHandleIntent on a single worker
 * thread, then stops itself when the queue is empty.
 */
public class Audio189065_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, so it is usable only after onCreate has run; every broadcast here stays
     * inside the app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and the main thread reads it in onStartCommand
     * and onDestroy. It is reused for saving, so it holds whichever loader last loaded or saved.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Volatile for the same reason; it holds the builder of the latest expand request so that a
     * cancel can reach it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it survives between service instances; broadcastLoaded and broadcastExpanded set
     * it, and the expand and save requests read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent and never cleared on this instance, so later load and expand
     * requests on the same instance report a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; both broadcast helpers put its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Besides the two broadcast helpers, package callers can use this to seed the playlist that
     * ACTION_EXPAND and ACTION_SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name is passed to IntentService to label its worker thread.
     */
    public Audio189065_PlaylistManager() {
        super("Audio189065_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // While the status is SAVING, the loader is the object writing the file, so it is not
        // marked cancelled. Otherwise a pending or running load is stopped by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING  &&
                playlistLoader != null && (playlistLoader.isPending() ||
                            playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
        }
        if (playlistExpander != null && (playlistExpander.isPending() ||
                playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread, possibly while onHandleIntent is busy on the worker. The cancel
     * intent still goes to super, which queues it, and onHandleIntent then ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        // handle cancellation here rather than waiting for the queued work to finish
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Checked by onHandleIntent before and after its work, so a request that has
                // already started still ends as cancelled.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping does not interrupt the current onHandleIntent call; that call notices
                // the flags at its next check.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Updates the field first, then writes synchronously with commit, so that a getSavedStatus
     * call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Creates an intent that starts this service in a worker thread to load a
     * playlist from the specified file, without any age limit. If the service
     * is already performing an action the intent will be queued.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio189065_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // loadPlaylist only expires a playlist when maxAgeMillis > 0, so 0 turns the age check
        // off.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component even when
     * no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currStatus = getSavedStatus(context);
        return currStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currStatus = getSavedStatus(context);
        return currStatus == PlaylistStatus.LOADING ||
                currStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING covers both a direct save request and the save that follows an expand.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currStatus = getSavedStatus(context);
        return currStatus == PlaylistStatus.SAVING ||
                currStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so observers briefly see LOADING even for an
                // empty name.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent stores 0, which means no limit; an intent without this extra
                // gets EXPIRATION_MILLISECS, which is one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRATION_MILLISECS);
                Playlist newPlaylist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Blocks the worker until the file has been read, and sets the final load status
                // itself.
                newPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Any of three signals marks the load as cancelled: the instance flag, the loader
                // being cancelled, or the builder being cancelled. A cancel wins even when
                // loadPlaylist has already set FRESH and notified AudioService.
                if (! cancelled &&
                        ! (playlistLoader != null && playlistLoader.isCancelled()) &&
                        ! (playlistExpander != null && playlistExpander.isCancelled())) {
                    if (newPlaylist != null) {
                        broadcastLoaded(newPlaylist, filename);
                    } else {
                        // The broadcast carries whatever status loadPlaylist left: NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy of the static reference, so a later setCurrentPlaylist does
                // not change which playlist this request expands.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that the cancel and error broadcasts name the playlist being expanded.
                String originalPlaylistId = playlist.id;
                Playlist newPlaylist = null;
                // Each id must name a string-array resource; a missing extra gives 0, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean doSave = false;
                // A null filename passes this test and can turn on doSave; savePlaylist then
                // rejects the null and reports ERROR_SAVING.
                if (! "".equals(filename)) {
                    doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // Catches a cancel that arrived before the build began.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new builder keeps the current id and name, and the lines below copy
                        // the description, category, author and artwork, so the rebuilt playlist
                        // keeps the original's identity.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] fileNames = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.category = playlist.category;
                            playlistExpander.author = playlist.author;
                            playlistExpander.artwork = playlist.artwork;
                            newPlaylist = playlistExpander.addTracks(fileNames, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during the build, from onStartCommand or onDestroy, takes
                // precedence over the playlist that was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist; broadcastExpanded then
                        // makes it current.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastExpanded(newPlaylist);
                        // The save runs in the same request after the broadcast, so the status
                        // goes from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist or no filename it ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing. This is just here to maintain the pattern.
                // The real work is done in the onStartCommand method.
            }
        }
    }

    /**
     * Returns a playlist only if the read succeeded, was not cancelled and is not expired. Status
     * ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        boolean isExpired = false;
        // Stored in the shared field so that a cancel from onStartCommand or onDestroy reaches
        // this load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // towards the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {
                    // Example: a timestamp 1000 ms before now with the one-day limit gives age
                    // 1000, which is not above 86400000, so the playlist is fresh; with
                    // maxAgeMillis 0 it is never expired.
                    long age = now - playlistLoader.timestamp;
                    // a timestamp in the future also counts as expired
                    isExpired = maxAgeMillis > 0 &&
                            (age < 0 || age > maxAgeMillis);
                    if (!isExpired) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for a cancel and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Ends in SAVED with a saved broadcast. A null playlist, a null or empty filename, or an
     * IOException instead falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field while the status is SAVING, so onDestroy leaves this
            // writer running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // The return skips the error reporting below, which every other path reaches.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Makes the playlist current before sending, so a receiver that calls getCurrentPlaylist sees
     * the new one.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio189065_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Receivers branch on EXTRA_STATUS; this broadcast carries no playlist id.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastLoaded, it updates the current playlist first, but it carries only the id.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio189065_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Each optional extra is added only when it is non-null, so receivers must check for
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID; EXTRA_STATUS names the specific failure or
     * cancellation.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // one day
    static final long EXPIRATION_MILLISECS = 86400000L;

    /**
     * Key in the prefs file under which setStatus stores the enum name.
     */
    static final String STATUS = "STATUS";

    static final String SHARED_PREFS = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189065.PlaylistManager";

    /**
     * Extras use a prefix of their own, separate from ACTION_PREFIX.
     */
    static final String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.";

    /**
     * Calls getActionPrefix instead of reading ACTION_PREFIX, because ACTION_PREFIX is declared
     * further down and static fields are initialized in textual order.
     */
    static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    static final String ACTION_PREFIX = getActionPrefix();

    public static String getActionPrefix() {
        return "com.dalvitix.dev36.nigerianmusicandartistes.Audio189065.PlaylistManager.";
    }

    /**
     * Each action is sent to this service, while each broadcast goes out to receivers; the two
     * sets share a prefix but differ in their "action." and "broadcast." parts.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

}
