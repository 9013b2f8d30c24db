/*
 * Loads, expands and saves one playlist on the IntentService worker thread, keeps the result in a
 * static slot and reports each outcome as a local broadcast. onHandleIntent dispatches on the
 * action: LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a new
 * playlist from the shared one plus four string-array resources, and SAVE writes the shared
 * playlist to a file. Every status change goes through setStatus, which keeps it in a volatile
 * field and in SharedPreferences, so other components can query it through readStatus and the is…
 * helpers. A CANCEL intent is acted on in onStartCommand on the main thread: it flags cancellation
 * and marks the current loader and builder cancelled.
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
import java.util.concurrent.TimeUnit;

public class Audio189231_PlaylistManager extends IntentService {
    public static final String BROADCAST_ERROR = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Every action string compared in onHandleIntent is this prefix followed by "action.LOAD",
     * "action.EXPAND", "action.SAVE" or "action.CANCEL"; the extra keys above use a different
     * prefix.
     */
    public static final String INTENT_ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.";
    /**
     * The preferences file holds a single key, PREFS_STATUS, whose value is a PlaylistStatus name
     * written by setStatus.
     */
    public static final String PREFS_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";
    /**
     * Default LOAD age limit when the intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY_MILLISECONDS = TimeUnit.DAYS.toMillis(1);
    /**
     * Static, so it outlives a single service instance. Successful LOAD and EXPAND write it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist sharedPlaylist = null;
    private LocalBroadcastManager broadcaster = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Set only by a CANCEL intent and never cleared within an instance.
     */
    private volatile boolean cancelled = false;

    static void setSharedPlaylist(Playlist x) {
        sharedPlaylist = x;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    public Audio189231_PlaylistManager() {
        super("Audio189231_PlaylistManager");
    }

    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A loader that is saving is left alone, so tearing down the service does not mark a save
        // in progress as cancelled. Only a pending or running loader or builder is touched.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            Playlist.PlaylistLoader.LoadState newState = Playlist.PlaylistLoader.LoadState.cancelledState;
            this.loader.state = newState;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. CANCEL therefore takes effect
        // at once rather than waiting behind the job that is running, and the queued CANCEL later
        // reaches onHandleIntent, which ignores it.
        if (intent != null && "com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                Playlist.PlaylistLoader.LoadState newState = Playlist.PlaylistLoader.LoadState.cancelledState;
                this.loader.state = newState;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        Playlist loadedPlaylist;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0 here, which turns off the staleness check in
                // loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECONDS);
                // A null or empty filename fails fast with ERROR_LOADING and no file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns, so even a playlist that loaded
                // successfully is discarded if CANCEL arrived meanwhile.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The shared slot is replaced before the broadcast, so a receiver can read
                        // it through getSharedPlaylist.
                        sharedPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", sharedPlaylist.id);
                        this.broadcaster.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Carries the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs an earlier successful LOAD or EXPAND, or a call to
                // setSharedPlaylist.
                Playlist oldPlaylist = sharedPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = oldPlaylist.id;
                // All four resource IDs default to 0. Resources.getStringArray throws
                // Resources.NotFoundException for an ID that does not exist, and nothing here
                // catches it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename2 = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename is null, not "", so it passes this check. Example: no
                // EXTRA_FILENAME with SAVE_AFTER_EXPANDING true gives shouldSave true, then
                // savePlaylist rejects the null name and broadcasts ERROR_SAVING after the
                // EXPANDED broadcast.
                boolean shouldSave = !"".equals(filename2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    loadedPlaylist = null;
                    return;
                } else if (oldPlaylist == null) {
                    loadedPlaylist = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        loadedPlaylist = null;
                    } else {
                        this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if (this.expander == null) {
                            loadedPlaylist = null;
                        } else {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);
                            // The builder takes the current playlist's details before
                            // addTracks receives the resource arrays.
                            this.expander.artwork = oldPlaylist.artwork;
                            this.expander.author = oldPlaylist.author;
                            this.expander.category = oldPlaylist.category;
                            this.expander.description = oldPlaylist.description;
                            loadedPlaylist = this.expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // The builder can be cancelled during build by CANCEL or onDestroy. The error then
                // carries the id of the playlist before expansion.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (loadedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist; the static is
                    // replaced only afterwards.
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    if (loadedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");
                        sharedPlaylist = loadedPlaylist;
                        playlistExpandedIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", sharedPlaylist.id);
                        this.broadcaster.sendBroadcast(playlistExpandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and ends as SAVED or ERROR_SAVING.
                    if (shouldSave) {
                        savePlaylist(loadedPlaylist, filename2);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (!"com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.action.SAVE".equals(action)) {
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.action.CANCEL".equals(action);
            } else {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared slot holds. If it is null, the save ends as
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Keeps the loader in a field so CANCEL and onDestroy can reach it. Returns null when the load
     * is cancelled, fails, finds a stale or missing file or hits an IOException, and each case
     * except cancellation sets a status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // The clock is read before loading, so time spent reading the file does not add to the
            // file's age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = now - this.loader.timestamp;
            // Example: with maxAge at one day (86,400,000 ms), a file modified 25 hours ago has an
            // age of 90,000,000 ms and is STALE. A timestamp later than now gives a negative
            // age and is treated as stale too.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist loadedPlaylist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about a fresh playlist that passed the age check.
            AudioService.onPlaylistLoaded(loadedPlaylist);
            return loadedPlaylist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Success returns early after the SAVED broadcast. A null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and broadcastError. The loader field now
     * holds this save loader, which onDestroy leaves running because the status is SAVING.
     */
    private void savePlaylist(Playlist sourcePlaylist, String filename) {
        if (sourcePlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(sourcePlaylist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory("android.intent.category.DEFAULT");
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(playlistSavedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes the preference synchronously on the worker thread, so a readStatus call that
     * follows sees the new value. The stored value outlives the service, so readStatus returns the
     * last status set even when no service is running.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PREFS_STATUS, newStatus.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf would throw on an unknown name,
     * but only setStatus writes this key, using name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        if ((prefs = context.getSharedPreferences(PREFS_NAME, 0)) != null && prefs.contains(PREFS_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it can be called from any component without a reference to
     * the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status2 = readStatus(context);
        return status2 == PlaylistStatus.LOADING || status2 == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status2 = readStatus(context);
        return status2 == PlaylistStatus.SAVING || status2 == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the age limit to 0, so any existing file loads whatever its age. The caller still has
     * to start the service with this intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.action.LOAD", null, context, Audio189231_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXTRA_STATUS comes from the current status, so callers set the status before calling.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
}
