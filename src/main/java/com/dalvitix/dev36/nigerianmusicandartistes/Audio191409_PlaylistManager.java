/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each result as a local broadcast. A load reads a file through a PlaylistLoader and
 * checks its age. An expand builds a new playlist from the current one plus four string-array
 * resources, and can then save it. A save writes the current playlist to a file. The static
 * currentPlaylist is what expand and save read and what load and expand replace. Each step writes
 * a PlaylistStatus to a volatile field and to private SharedPreferences, so other components can
 * poll it through the static query methods. Cancel requests arrive in onStartCommand on the main
 * thread, and the worker checks for them after each long step.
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

public class Audio191409_PlaylistManager extends IntentService {

    /**
     * Broadcast actions are this prefix plus "broadcast.X", and getActionPrefix exposes it so
     * receivers elsewhere can match them.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio191409.PlaylistManager.";
    private static final String PREFS_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio191409.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX, so senders and receivers must
     * use these constants rather than build the keys themselves.
     */
    private static final String PARAM_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = PARAM_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PARAM_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PARAM_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = PARAM_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PARAM_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PARAM_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = PARAM_PREFIX + "PLAYLIST_ID";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Written by the worker and read on the main thread in onDestroy, hence volatile; it matches
     * the last value setStatus stored in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader made by the most recent load or save, so onStartCommand and onDestroy can
     * mark it cancelled while it runs.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * Holds the builder from the most recent expand, kept for cancellation in the same way.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only on the main thread by a cancel request and read by the worker; nothing in this
     * class clears it.
     */
    private volatile boolean cancelled;

    /**
     * Lets other code supply the base playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio191409_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio191409_PlaylistManager() {
        super("Audio191409_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result broadcast goes through this local manager, so only receivers in this
        // process see them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is not cancelled while status is SAVING, so a save in progress is left
        // to finish; any other load is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING &&
            playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.state = Playlist.PlaylistLoader.LoadState.cancelledState;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier job; other actions only pass through to the
        // queue.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // The cancel intent is still handed to super below and reaches onHandleIntent,
                // which ignores it.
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
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86400000 ms, which is 24 hours; createLoadIntent instead passes
                // 0, which turns the age check off.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist p = null;

                // The error broadcast gets a filename extra only when the filename is non-null, so
                // an empty name is not sent back.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                p = loadPlaylist(filename, maxAgeMs);

                // Checked after loading, because a cancel can land mid-load. Cancellation wins
                // even when a playlist was read, in which case loadPlaylist has already set FRESH
                // and notified AudioService. An expander cancelled in an earlier job of this
                // instance also counts.
                if (cancelled ||
                    (playlistStorage != null && playlistStorage.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (p != null) {
                    final Intent intBc = new Intent();
                    intBc.setAction(BROADCAST_PLAYLIST_LOADED);
                    intBc.addCategory(Intent.CATEGORY_DEFAULT);
                    // The field is replaced before sending, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = p;
                    intBc.putExtra(EXTRA_FILENAME, filename);
                    intBc.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(intBc);
                } else {
                    // Reached when the file was stale, not found or unreadable. The status extra
                    // tells which.
                    Intent intBc = new Intent();
                    intBc.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intBc.addCategory(Intent.CATEGORY_DEFAULT);
                    intBc.putExtra(EXTRA_STATUS, this.status.name());
                    intBc.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intBc);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken into a local so a concurrent setCurrentPlaylist cannot change the base
                // partway through building.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = basePlaylist.id;
                Playlist p = null;

                // The resource ids default to 0 when an extra is missing, and getStringArray
                // throws Resources.NotFoundException for an id it cannot find, so callers must
                // send all four.
                final int filesRid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesRid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsRid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesRid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the flag true and no filename extra, autoSave is still true, and
                // savePlaylist then reports ERROR_SAVING because it rejects a null name.
                final boolean autoSave = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    if (basePlaylist != null) {
                        final Resources res = this.getResources();

                        if (res != null) {
                            // The new playlist keeps the base's id and name and copies its
                            // description, author, category and artwork; the tracks come from the
                            // four resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);

                            if (playlistExpander != null) {
                                final String[] filesArray = res.getStringArray(filesRid);
                                final String[] titlesArray = res.getStringArray(titlesRid);
                                final String[] descsArray = res.getStringArray(descsRid);
                                final String[] trackTypesArray = res.getStringArray(trackTypesRid);
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.category = basePlaylist.category;
                                playlistExpander.artwork = basePlaylist.artwork;
                                p = playlistExpander.addTracks(filesArray, titlesArray, descsArray, trackTypesArray).build();
                            }
                        }
                    }
                }

                // onStartCommand cancels the builder directly, so a cancel during building shows
                // up here rather than in the cancelled flag.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the field is replaced and the expanded broadcast
                    // is sent.
                    AudioService.onPlaylistExpanded(p);

                    if (p != null) {
                        final Intent intBc = new Intent();
                        intBc.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intBc.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        intBc.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(intBc);
                    }

                    // The save runs on this same worker thread right after the expanded broadcast,
                    // so status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (autoSave) {
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist basePlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // If there is no current playlist, or the filename is null or empty, the save ends
                // in ERROR_SAVING with an error broadcast.
                savePlaylist(basePlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded playlist only when the file was read without failure and is fresh enough;
     * otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND. A cancelled loader
     * that did not fail leaves status at LOADING, and the caller reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist p = null;
        // Stored in the field before load starts, so a cancel from the main thread can reach it.
        playlistStorage = new Playlist.PlaylistLoader();

        if (playlistStorage != null) {
            final long now = System.currentTimeMillis();
            boolean fresh = false;

            try {
                playlistStorage.load(this, filename);

                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    // For example, with a max age of 86400000 and a timestamp one hour old, ageMs
                    // is 3600000 and the file is fresh. A timestamp in the future gives a negative
                    // age, which counts as stale unless the max age is non-positive.
                    final long ageMs = now - playlistStorage.timestamp;
                    // a non-positive maximum age means any age is accepted
                    fresh = maxAgeMs <= 0 || (ageMs >= 0 && ageMs <= maxAgeMs);

                    if (!fresh) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistStorage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the load loader in the field; onDestroy skips cancelling it because
            // status is SAVING.
            playlistStorage = new Playlist.PlaylistLoader(p);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intBc = new Intent();
                    intBc.setAction(BROADCAST_PLAYLIST_SAVED);
                    intBc.addCategory(Intent.CATEGORY_DEFAULT);
                    intBc.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intBc);
                    // Returning here skips the shared error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        // save the status to the preferences storage
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                // commit writes synchronously, so getStatus in another component sees the new
                // value as soon as this returns.
                edit.putString(PREFS_STATUS, newStatus.name()).commit();
            }
        }
    }

    /**
     * Reads the persisted status, or UNKNOWN if none was ever written. valueOf accepts only enum
     * names, and setStatus is the only writer shown here.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The explicit component targets this service, and a max age of 0 accepts a saved file
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent it = new Intent(ACTION_LOAD, null, context, Audio191409_PlaylistManager.class);
        it.putExtra(EXTRA_FILENAME, filename);
        it.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return it;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intError = new Intent();
        intError.setAction(BROADCAST_ERROR);
        intError.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed, for example ERROR_LOADING or
        // CANCELLED_EXPANDING.
        intError.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intError);
    }
}
