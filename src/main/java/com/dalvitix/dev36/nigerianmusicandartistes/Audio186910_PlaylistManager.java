/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step is also written as a
 * PlaylistStatus name to private shared preferences, so other components can poll it through
 * readStatus and the is... helpers. A successful load or expand stores its playlist in a static
 * field shared by the whole process; expand and save both start from that field, and expand can
 * chain into a save. A cancel request is caught in onStartCommand on the main thread. It sets a
 * volatile flag and cancels the current loader or builder, and the worker checks these before
 * reporting.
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
public class Audio186910_PlaylistManager extends IntentService {
    /**
     * Preference file that holds only the latest status name, written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Returned by getActionPrefix; all four action strings and all five broadcast strings begin
     * with it, while the extras use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.";

    private static final String ACTION_LOAD = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.broadcast.ERROR";
    
    // Parameters for ACTION_LOAD
    private static final String EXTRA_FILENAME = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long in milliseconds. onHandleIntent defaults it to 86400000 (one day) when
     * absent, and loadPlaylist skips the staleness check when it is 0 or less.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Parameters for ACTION_EXPAND
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Like EXTRA_FILES_RES_ID and the two extras after it, this defaults to 0 when absent and is
     * passed straight to Resources.getStringArray, so callers must supply a real string-array id.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string; the expanded playlist is then
     * saved to that file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Parameters for broadcasts
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name(), not the enum, in both error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives each service instance and is shared with every caller of
     * getActivePlaylist. It is replaced only on a successful load or expand.
     */
    private static Playlist activePlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. This in-memory copy starts as UNKNOWN on every new instance, even
     * though the preference value may say otherwise.
     */
    private volatile PlaylistStatus status;
    /**
     * Reassigned by both loadPlaylist and savePlaylist, so it may hold a save loader. onDestroy
     * therefore checks status against SAVING before marking it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel command and never cleared. Any later load or expand handled by the same
     * instance is therefore reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio186910_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audio186910_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static void setActivePlaylist(Playlist playlist) {
        activePlaylist = playlist;
    }

    static Playlist getActivePlaylist() {
        return activePlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it reaches only receivers
        // registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished load as cancelled by writing its state directly, but leaves a save
        // alone so the file write can finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
        }
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before it is queued behind the
        // intent being handled. This lets a cancel reach a load or expand that is already running.
        // The cancel intent is still passed to super and later reaches onHandleIntent, where it
        // does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist from file
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Callers that omit the extra get one-day staleness; createLoadIntent instead
                // sends 0 to accept any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading finishes, from the flag and both
                    // workers. A builder left cancelled by an earlier expand in this instance also
                    // counts.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast "Playlist Loaded" message
                                Intent outbound = new Intent();
                                outbound.setAction(BROADCAST_PLAYLIST_LOADED);
                                outbound.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the active one only when it was
                                // fresh and not cancelled.
                                activePlaylist = playlist;
                                outbound.putExtra(EXTRA_FILENAME, filename);
                                outbound.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(outbound);
                            }
                        } else {
                            // Status here holds the reason set by loadPlaylist: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            Intent outbound = new Intent();
                            outbound.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            outbound.addCategory(Intent.CATEGORY_DEFAULT);
                            outbound.putExtra(EXTRA_STATUS, status.name());
                            outbound.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(outbound);
                        }
                    } else {
                        // A cancelled loader makes loadPlaylist return null without changing
                        // status. This branch then replaces LOADING with CANCELLED_LOADING before
                        // the error broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Null or empty filename: no loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the playlist with any resource strings that were defined at compile-time
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so a setActivePlaylist call from another thread cannot change
                // the source playlist partway through.
                Playlist pl = activePlaylist;
                String playlistId = null;
                String filename = null;
                if (pl != null) {
                    playlistId = pl.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is true. savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources resources;
                    Playlist result = null;
                    // Captured once, so the cancelled-at-start case is reported only in the else
                    // branch below and not again in the later checks.
                    final boolean cancelledAtStart = cancelled;
                    if (!cancelledAtStart) {
                        if (pl != null) {
                            resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the active playlist's id and name, so
                                // receivers see the same EXTRA_PLAYLIST_ID before and after
                                // expansion.
                                builder = new Playlist.PlaylistBuilder(pl.id, pl.name);
                                if (builder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The builder takes the current playlist's metadata, and
                                    // addTracks then adds the resource arrays.
                                    builder.artwork = pl.artwork;
                                    builder.author = pl.author;
                                    builder.category = pl.category;
                                    builder.description = pl.description;
                                    result = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    }
                    if (cancelledAtStart) {
                        // Already reported as CANCELLED_EXPANDING above.
                    } else if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (result != null) {
                            // "Playlist Expanded" broadcast
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before activePlaylist is replaced and before
                            // the broadcast is sent.
                            AudioService.onPlaylistExpanded(result);
                            if (result != null) {
                                Intent outbound = new Intent();
                                outbound.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                outbound.addCategory(Intent.CATEGORY_DEFAULT);
                                activePlaylist = result;
                                outbound.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(outbound);
                            }
                            if (saveAfterExpanding) {
                                // The save reports its own SAVED or ERROR_SAVING outcome after the
                                // EXPANDED broadcast has been sent.
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No active playlist yet, so the error carries neither filename nor playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the playlist to a file
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null activePlaylist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(activePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled, and is within maxage; status
     * is then FRESH. Otherwise it returns null, with status set to STALE, ERROR_LOADING or
     * NOT_FOUND. A cancelled loader leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        // Called by onHandleIntent
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so time spent reading the file does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: maxage 86400000 and a timestamp 90000000 ms before now give age
                    // 90000000 > maxage, so the file is STALE. A timestamp in the future gives a
                    // negative age, which is also STALE. With maxage 0 every age is accepted.
                    if ((maxage > 0) && (age < 0 || age > maxage)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader that replaces the loader field, then writes it to the
     * file. On success status becomes SAVED and a saved broadcast carries the filename. Bad
     * arguments or an IOException give ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist pl, String filename) {
        // Called by onHandleIntent
        boolean saved = false;
        if (pl != null && filename != null && !"".equals(filename)) {
            // Set before the loader is replaced, so an onDestroy during the write sees SAVING and
            // does not mark it cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    Intent outbound = new Intent();
                    outbound.setAction(BROADCAST_PLAYLIST_SAVED);
                    outbound.addCategory(Intent.CATEGORY_DEFAULT);
                    outbound.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(outbound);
                } catch (IOException e) {
                    saved = false;
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and writes the name with commit, which is synchronous. readStatus in any
     * component therefore sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, stat.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been written. Otherwise it maps the stored name back
     * through PlaylistStatus.valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus sstatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String name = prefs.getString(PREF_STATUS, sstatus.name());
                sstatus = PlaylistStatus.valueOf(name);
            }
        }
        return sstatus;
    }

    /**
     * Like the two helpers below, this reads the persisted value and not an instance's field, so
     * it works without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return (ps == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends a max age of 0, so the load accepts the file however old it is and never reports
     * STALE.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent toPm = new Intent(ACTION_LOAD, null, ctx, Audio186910_PlaylistManager.class);
        toPm.putExtra(EXTRA_FILENAME, filename);
        toPm.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return toPm;
    }

    /**
     * Carries the current status name, which the caller sets just before calling. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent outbound = new Intent();
        outbound.setAction(BROADCAST_ERROR);
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            outbound.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            outbound.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(outbound);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
