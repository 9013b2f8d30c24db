/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through LocalBroadcastManager broadcasts. Each step
 * records its progress through setStatus, which updates the volatile field and also persists the
 * value in SharedPreferences so that the static status helpers can read it without a service
 * instance. A LOAD that succeeds, or an EXPAND, replaces the static current playlist. EXPAND and
 * SAVE then work from that playlist, so one of them needs a prior load or a setCurrentPlaylist
 * call. CANCEL is handled on the main thread in onStartCommand, through the volatile cancelled
 * flag, loader and builder, while the worker thread is still busy with other work.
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

public class Audio189081_PlaylistManager extends IntentService {

    /**
     * Callers set one of these as the intent action and onHandleIntent dispatches on it. CANCEL is
     * also intercepted earlier, in onStartCommand.
     */
    private static final String
        LOAD_ACTION = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager."
            + "action.LOAD",
        SAVE_ACTION = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager."
            + "action.SAVE",
        EXPAND_ACTION = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager."
            + "action.EXPAND",
        CANCEL_ACTION = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager."
            + "action.CANCEL";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     * Error and not-loaded broadcasts carry the status name under EXTRA_STATUS.
     */
    private static final String
        BROADCAST_ERROR = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager."
            + "broadcast.ERROR",
        BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev36.nigerianmusicandartistes."
            + "Audio189081.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev36.nigerianmusicandartistes."
            + "Audio189081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev36.nigerianmusicandartistes."
            + "Audio189081.PlaylistManager.broadcast.PLAYLIST_SAVED",
        BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev36.nigerianmusicandartistes."
            + "Audio189081.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String
        EXTRA_FILENAME = "com.dalvitix.dev36.nigerianmusicandartistes."
            + "PlaylistManager.extra.FILENAME",
        EXTRA_PLAYLIST_ID = "com.dalvitix.dev36.nigerianmusicandartistes."
            + "PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_FILES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes."
            + "PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes."
            + "PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes."
            + "PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes."
            + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev36.nigerianmusicandartistes."
            + "PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev36.nigerianmusicandartistes."
            + "PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_STATUS = "com.dalvitix.dev36.nigerianmusicandartistes."
            + "PlaylistManager.extra.STATUS";
    /**
     * The status is stored in this private preferences file under the key STATUS, where getStatus
     * reads it back.
     */
    private static final String
        SHARED_PREFS_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager",
        SHARED_PREFS_KEY_STATUS = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int. It is used only when a
     * LOAD intent lacks the max-age extra.
     */
    private static final long
        DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * These are volatile because onStartCommand and onDestroy read and cancel them on the main
     * thread while onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * This is set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled
     * by the same instance takes its cancelled path.
     */
    private volatile boolean cancelled;

    /**
     * Starts as UNKNOWN for each new instance. The persisted copy in preferences can still hold an
     * older value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This is static, so it outlives individual service instances and is shared with other classes
     * through the two accessors below.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    public Audio189081_PlaylistManager() {
        super("Audio189081_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result and error is reported through this broadcaster, so it must exist before
        // onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, playlistFile holds the saving loader, so it is left running.
        // Otherwise a pending or running load is stopped by setting its state to cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending()
                    || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.cancelledState;
            }
        }
        // A builder that is still pending or running is cancelled whatever the status is.
        if (expander != null && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is intercepted here because onStartCommand runs at once on the main thread.
            // In onHandleIntent it would only be seen after the queued work had finished.
            if (CANCEL_ACTION.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which checks the loader and builder again.
                stopSelf();
            }
        }
        // The super call still queues the intent, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sends 0 here, which turns off the staleness check in
                // loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename ends with ERROR_LOADING. A null name is left out of the
                // error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns, and it overrides
                    // any status set inside it with CANCELLED_LOADING.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        // A null playlist here means loadPlaylist set NOT_FOUND, STALE or
                        // ERROR_LOADING, or that the load was cancelled without failing, which
                        // leaves LOADING. The NOT_LOADED broadcast carries that status name so
                        // receivers can tell these cases apart.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist already see the new one.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String id = currentPlaylist.id;
                    // All four ids must name string-array resources. A missing extra yields 0,
                    // which getStringArray cannot resolve.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descripsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces saving off. A null filename keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // The flag is checked only once, before any work starts. Cancelling during the
                    // build acts only through expander.cancel().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field so that onStartCommand and
                            // onDestroy can cancel it. The category, author, description and
                            // artwork are copied below so that the expanded playlist keeps the
                            // original's metadata.
                            expander = new Playlist.PlaylistBuilder(
                                    currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descripsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.category = currentPlaylist.category;
                                builder.author = currentPlaylist.author;
                                builder.description = currentPlaylist.description;
                                builder.artwork = currentPlaylist.artwork;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrived during the build takes priority over any result the
                    // builder produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the current playlist
                        // is replaced below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the static playlist is replaced before the
                            // broadcast is sent.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the persisted status ends
                        // as SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, id);
                    }
                } else {
                    // There was no current playlist to expand, so neither a filename nor an id is
                    // sent with the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or filename ends with ERROR_SAVING and an error
                // broadcast.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Stores the loader in playlistFile so that cancel can reach it. It returns a playlist only
     * when the file loaded, was not cancelled and is fresh; every other path returns null with a
     * status set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The time is taken before the load starts, so the age is measured from when the
                // request began.
                long startTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A load that was cancelled but did not fail leaves the status at LOADING, and the
                // caller then sets CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // nothing to return
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = startTime - playlistFile.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                    // startTime, age 90,000,000 > maxAge gives STALE. A negative age, meaning a
                    // timestamp in the future, is also stale. A maxAge of 0 or less accepts any
                    // age.
                    if (maxAgeMillis > 0 && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the caller replaces the current playlist
                        // and sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
    
    /**
     * error starts as true, so any path that does not reach a successful save ends with
     * ERROR_SAVING and an error broadcast. The saving loader replaces playlistFile, and onDestroy
     * leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // SAVED is stored before the broadcast, so receivers calling getStatus see the
                    // final value.
                    setStatus(PlaylistStatus.SAVED);
                    error = false;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace(); // error already handled below
                }
            } else {
                return;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. commit writes synchronously on the worker thread, so the
     * stored value is updated before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, value.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_KEY_STATUS)) {
                statusValue = PlaylistStatus.valueOf(
                        prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return statusValue;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusValue = getStatus(context);
        return (statusValue == PlaylistStatus.LOADING)
                || (statusValue == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusValue = getStatus(context);
        return (statusValue == PlaylistStatus.SAVING)
                || (statusValue == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check, so any successfully read file is accepted as
     * fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(LOAD_ACTION, null, context, Audio189081_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return i;
    }

    /**
     * The current status is sent as EXTRA_STATUS, so callers set the status first. A null filename
     * or id is left out of the intent.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    /**
     * This matches the prefix of the action and broadcast names, but not the extra keys, which use
     * a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager.";
    }

}
