/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each result through local broadcasts. A load reads a stored playlist and keeps it only
 * if it is young enough. An expand builds a new playlist from the current one plus tracks taken
 * from four resource string arrays, and can then save it. A save writes the current playlist. The
 * static current playlist links these jobs: a successful load or expand replaces it, and expand
 * and save read it, so expand and save depend on an earlier load. Every status change is also
 * written to private shared preferences, where the static readers poll it.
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

public class Audio191378_PlaylistManager extends IntentService {

    /**
     * Prefix for every action and broadcast name below; the extra keys are built from a separate
     * literal and do not use it.
     */
    static public String getActionPrefix() {
        return "com.dalvitix.dev36.nigerianmusicandartistes.Audio191378.PlaylistManager.";
    }

    /**
     * CANCEL is acted on in onStartCommand, when the intent is delivered; LOAD, EXPAND and SAVE
     * run in queue order in onHandleIntent.
     */
    public static final String ACTION_LOAD = getActionPrefix() +"action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() +"action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() +"action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() +"action.CANCEL";

    /**
     * ERROR and PLAYLIST_NOT_LOADED carry the status name in EXTRA_STATUS, which is how receivers
     * tell the failure cases apart.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() +"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() +"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() +"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() +"broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() +"broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" +".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" +".extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" +".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" +".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" +".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" +".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" +".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" +".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager" +".extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker, and a cancel must reach the running job; status holds the value
     * setStatus last persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * cache is the loader of the latest load or save, and expander is the builder of the latest
     * expand; each job replaces its own one.
     */
    private volatile Playlist.PlaylistLoader cache;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel and never cleared, so any later load or expand handled by this same instance
     * is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance; it is the only route from a finished load to
     * later expand or save jobs and to callers of the accessors.
     */
    private static Playlist currentPlaylist;

    public Audio191378_PlaylistManager() {
        super("Audio191378_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    @Override public void onCreate() {
        super.onCreate();
        // Needed by every broadcast path in onHandleIntent and broadcastError.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, cache holds the save loader, so its state is left alone; otherwise a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            //  Stop loading.
            if ((cache != null) && (cache.isPending() || cache.isRunning())) {
                cache.state = Playlist.PlaylistLoader.LoadState.cancelledState;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            //  Stop expanding.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the job already
        // running in onHandleIntent instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (cache != null) {
                    cache.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent still goes to super and is queued, but onHandleIntent has no
                // branch for ACTION_CANCEL, so it does nothing there.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is one day; createLoadIntent passes 0, which turns
                // off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // A null or empty filename fails before any loader is created; broadcastError
                // leaves out a null filename.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load returns, so even a playlist that loaded fine is dropped
                // if a cancel arrived meanwhile. A cancelled builder left by an earlier expand
                // also counts.
                if (cancelled
                        || (cache != null) && cache.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Null here means stale, not found or failed to read; loadPlaylist has already set
                // the matching status, which goes out in EXTRA_STATUS.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio191378_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so receivers that call getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(Audio191378_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(Audio191378_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlistToExpand = null;
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever the last load or expand stored; if there is none,
                // it fails with an error broadcast that has neither filename nor id.
                playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // A missing extra leaves 0, and that value is passed unchanged to
                    // getStringArray.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename)
                    ) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

                    Playlist newPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            final Resources res = this.getResources();
                            if (res != null) {
                                if (playlistToExpand != null) {
                                    // A new builder for each job is given the source playlist's id
                                    // and name, so the broadcast id below comes from that.
                                    expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                                }
                                if (expander != null) {
                                    // Read the ordered resource arrays.
                                    String[] files = res
                                            .getStringArray(filesId);
                                    String[] titles = res
                                            .getStringArray(titlesId);
                                    String[] descriptions = res
                                            .getStringArray(descriptionsId);
                                    String[] trackTypes = res
                                            .getStringArray(trackTypesId);

                                    // Copies the source's other metadata onto the builder before
                                    // the tracks are added and build is called.
                                    expander.artwork = playlistToExpand.artwork;
                                    expander.author = playlistToExpand.author;
                                    expander.category = playlistToExpand.category;
                                    expander.description = playlistToExpand.description;
                                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that came during addTracks or build is detected only here, after
                    // the work; the result is then dropped and the current playlist stays as it
                    // was.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        // Order: status EXPANDED, notify AudioService, publish and broadcast, then
                        // save; if the save then fails, the status becomes ERROR_SAVING after the
                        // expanded broadcast has already gone out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio191378_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(Audio191378_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; a null playlist or an empty filename ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the data is
     * fresh, and sets one status for each outcome; every other path returns null. The loader is
     * stored in cache before load starts, so a cancel on the main thread can mark it while it
     * runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        cache = new Playlist.PlaylistLoader();
        if (cache != null) {
            // FileNotFoundException is caught before IOException because it is a subclass, so a
            // missing file reports NOT_FOUND instead of ERROR_LOADING.
            try {
                // Taken before load, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                cache.load(this, filename);
                if (cache.isCancelled() || cache.hasFailed()) {
                    //  Stopped or error accessing.
                    if (!cache.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - cache.timestamp;
                    // A limit of 0 or less skips the check. With a limit of 86400000 and data
                    // stored 90000000 ms ago, the age is over the limit and the status is STALE; a
                    // timestamp in the future gives a negative age, which is also stale.
                    if ((0 < maxAgeMillis) && ((age < 0) || (maxAgeMillis < age))) {
                        setStatus(PlaylistStatus.STALE);
                        //  Stale playlist.
                    } else {
                        playlist = cache.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh loads.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                //  File not found.
            } catch (IOException e) {
                //  Failed to read file or playlist in file.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * Writes the playlist through a loader built from it, broadcasting SAVED with the filename on
     * success; a bad argument or an IOException sends an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        cache = new Playlist.PlaylistLoader(playlist);
        if (cache != null) {
            try {
                cache.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory status and stores its enum name under STATUS; commit writes before it
     * returns, unlike apply.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio191378.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio191378.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return (status);
    }

    /**
     * These helpers show the last status persisted, not whether the service is running at the
     * moment.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit load intent with max age 0, so the stored playlist is accepted whatever
     * its age.
     */
    static Intent createLoadIntent(
            Context context,
            String filename) {
        Intent intent = new Intent(
                Audio191378_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio191378_PlaylistManager.class
        );
        intent.putExtra(Audio191378_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio191378_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return (intent);
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when not
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
