/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist from a file
 * and checks its age, EXPAND builds a new playlist from the current one plus tracks from
 * string-array resources, and SAVE writes the current playlist to a file. Each outcome is
 * announced by a local broadcast. The current playlist lives in a static field that LOAD and
 * EXPAND replace and that EXPAND and SAVE read. Every status change is also written to shared
 * preferences, so the static helpers can report what the service is doing. CANCEL is handled on
 * the main thread in onStartCommand, which flags the loader and builder the worker thread is using
 * and then stops the service.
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

public class Audio189919_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds the last status written by setStatus; readStatus must read the
     * same name.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189919.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189919.PlaylistManager.";
    /**
     * Extras use a different prefix from actions and broadcasts, so they cannot be built from
     * getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Set in onCreate and used by every broadcast this service sends.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * setStatus also copies it to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last, for a load or a save, so cancel requests from the main
     * thread can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent; nothing in this class clears it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist survives the service being stopped and recreated, and it is what
     * setPlaylist and getPlaylist exchange with other classes.
     */
    private static Playlist currentPlaylist;

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    public Audio189919_PlaylistManager() {
        // The name becomes the name of the IntentService worker thread.
        super("Audio189919_PlaylistManager");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled, except while the status
        // is SAVING, so a loader doing a save is not cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() ||
                loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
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
            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent checks this flag and the cancelled loader or builder after its
                // long steps. The intent still goes to super below and is queued, where
                // onHandleIntent ignores it.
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
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // The status is set first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final Playlist playlist;
            final String filename =
                    intent.getStringExtra(Audio189919_PlaylistManager.EXTRA_FILENAME);
            // Defaults to one day
            final long maxAgeMillisecs = intent.getLongExtra(Audio189919_PlaylistManager
                    .EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename ends the load with ERROR_LOADING before anything is read.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked even after a successful load: a CANCEL that arrives mid-load turns the
            // result into CANCELLED_LOADING and discards the playlist. A builder from an earlier,
            // cancelled EXPAND also leads here.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null &&
                    expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                //Broadcast successful loading of playlist
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast is sent, so a receiver that
                    // calls getPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(Audio189919_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(Audio189919_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                return;
            } else {
                //Broadcast unsuccessful loading of playlist
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(Audio189919_PlaylistManager.EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(Audio189919_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPAND works on the static currentPlaylist, so a LOAD, setPlaylist or earlier EXPAND
            // must have set it; otherwise it ends with ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // A missing resource ID defaults to 0, and each ID must name a string-array resource
            // or getStringArray throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename =
                    intent.getStringExtra(Audio189919_PlaylistManager.EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename with the save flag set still
            // reaches savePlaylist, which then reports ERROR_SAVING.
            final boolean save = "".equals(filename) ? false : intent.getBooleanExtra
                    (EXTRA_SAVE_AFTER_EXPANDING, false);
            final Playlist expanded;
            // A CANCEL that arrived earlier stops the expansion before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expanded = null;
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The builder is kept in the field so that a CANCEL from the main thread can
                    // cancel it while tracks are added.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The builder gets the source playlist's author, category, artwork and
                        // description, so only the tracks change.
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.artwork = playlist.artwork;
                        expander.description = playlist.description;
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
            } else {
                expanded = null;
            }
            // A builder cancelled during addTracks or build is reported as CANCELLED_EXPANDING,
            // even when a playlist came back.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // The order is status, then the AudioService notice, then the broadcast;
            // currentPlaylist is swapped before sending so receivers see the expanded playlist.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            //Broadcast successful expansion of playlist
            if (expanded != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                broadcastIntent.putExtra(Audio189919_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
            // Saving runs only after the expanded broadcast is sent, so receivers hear
            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
            if (save) {
                savePlaylist(expanded, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE writes whatever currentPlaylist holds at this moment; a null playlist or a null
            // or empty filename ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename =
                    intent.getStringExtra(Audio189919_PlaylistManager.EXTRA_FILENAME);
            final Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            //Do nothing!
        }
    }
    /**
     * Reads the file through a new loader kept in the loader field, then settles on STALE, FRESH,
     * NOT_FOUND or ERROR_LOADING, and returns a playlist only when FRESH. The time is taken before
     * the read, so the age is measured from the start of the load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        final Playlist playlist;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel leaves the status at LOADING; a failure sets ERROR_LOADING.
                if (loader.isCancelled()) {
                    return null;
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                final long age = now - loader.timestamp;
                // A maxAge of 0 or less turns the age check off, as createLoadIntent does. With
                // the one-day default, a file saved 36 hours ago has an age of 129600000, which is
                // over 86400000, so it is STALE; a timestamp in the future gives a negative age
                // and is also STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    //Cached playlist exists, but it's out of date
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    //Cached playlist exists and is still fresh
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException ffe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    /**
     * Reuses the loader field for the write, which is why onDestroy leaves the loader alone while
     * the status is SAVING. A null playlist, a null or empty filename, or an IOException all end
     * in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            try {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio189919_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * commit blocks until the value is written, so readStatus in another component sees the change
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN until setStatus has written once. The stored string goes through valueOf, so
     * it must be the name of a PlaylistStatus constant. The value stays in preferences after the
     * service stops, so it shows the last status written, not whether the service is running.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context
                .MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN
                    .name()));
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist, so any readable
     * saved playlist in this file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio189919_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Carries the current status name so receivers can tell the kind of failure, for example
     * ERROR_LOADING, CANCELLED_EXPANDING or ERROR_SAVING. The filename and playlist ID are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio189919_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio189919_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio189919_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
