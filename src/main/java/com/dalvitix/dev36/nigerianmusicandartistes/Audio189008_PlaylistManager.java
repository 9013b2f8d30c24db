/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome through local broadcasts and mirrors a PlaylistStatus into private SharedPreferences, so
 * other components can query it through the static helpers. onHandleIntent dispatches on the
 * intent action. LOAD reads a file with PlaylistLoader and checks its age. EXPAND rebuilds the
 * current playlist with tracks from four string-array resources. SAVE writes the current playlist
 * to a file. The static currentPlaylist links these actions: a successful load or expand replaces
 * it, and expand and save read it, so an expand or save needs a prior load or a call to
 * setCurrentPlaylist. Cancel requests are handled in onStartCommand on the main thread, so they
 * can reach work that is already running.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.PlaylistBuilder;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio189008_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    private static final String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189008.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    private static final String STATUS_PREF_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189008.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is used only when a LOAD intent carries no
     * max-age extra; createLoadIntent always passes 0 instead.
     */
    @SuppressWarnings("WeakerAccess") static final long DEFAULT_FRESH_TIME_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    /**
     * Static so the playlist outlives each service instance between intents. It is written on the
     * worker thread and read by other code through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     * setStatus also keeps a copy in preferences for readers outside this instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_EXPAND_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String ACTION_EXPAND_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String ACTION_EXPAND_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String ACTION_EXPAND_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

    /**
     * These three fields are volatile because onStartCommand and onDestroy touch them on the main
     * thread while onHandleIntent uses them on the worker thread. Once cancelled is set, it stays
     * true for the rest of this instance.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private volatile PlaylistLoader playlistLoader;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private volatile PlaylistBuilder playlistExpander;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private volatile boolean cancelled;

    @SuppressWarnings("WeakerAccess")
    public Audio189008_PlaylistManager() {
        super("Audio189008_PlaylistManager");
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist p) {currentPlaylist = p;}
    static Playlist getCurrentPlaylist() {return currentPlaylist;}
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending()||playlistLoader.isRunning()))
            playlistLoader.state = PlaylistLoader.LoadState.cancelledState;
        if (playlistExpander != null && (playlistExpander.isPending()||playlistExpander.isRunning())) playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = PlaylistLoader.LoadState.cancelledState;
                if (playlistExpander != null) playlistExpander.cancel();
                // stopSelf() without a start id stops the service even if other starts are queued;
                // onDestroy then cancels any expander still pending or running.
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
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                   DEFAULT_FRESH_TIME_MILLISECS);
                Playlist loadedPlaylist;
                // A null or empty filename gives ERROR_LOADING and an error broadcast without a
                // filename extra when it is null.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // This is checked after reading because a cancel can arrive during load. A
                // cancel on the loader or the expander discards any playlist that was read.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result carries the status set by loadPlaylist (NOT_FOUND, STALE or
                // ERROR_LOADING).
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist gets the playlist just loaded.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name lets receivers tell the reasons apart; it can be turned back
                    // into the enum with PlaylistStatus.valueOf.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local snapshot of the static field, so a setCurrentPlaylist during the
                // build does not change which playlist is expanded.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = null;
                if (originalPlaylist != null) playlistId = originalPlaylist.id;
                // All four ids must name string-array resources. An absent extra yields 0, which
                // is not a valid resource id.
                final int filesResId = intent.getIntExtra(ACTION_EXPAND_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(ACTION_EXPAND_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(ACTION_EXPAND_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(ACTION_EXPAND_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A saving pass runs only when the flag is set and the filename is not empty. A
                // null filename still passes this test; savePlaylist then rejects it with
                // ERROR_SAVING and an error broadcast.
                final boolean savePlaylistAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    if (originalPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field rather than a local so that onStartCommand or
                            // onDestroy can cancel it while addTracks runs.
                            playlistExpander = new PlaylistBuilder(originalPlaylist.id,
                                                                    originalPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] fileUrls = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The builder constructor takes only id and name, so the remaining
                                // metadata is copied over by hand.
                                playlistExpander.author = originalPlaylist.author;
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.category = originalPlaylist.category;
                                playlistExpander.artwork = originalPlaylist.artwork;
                                PlaylistBuilder resultExpander =
                                        playlistExpander.addTracks(fileUrls, titles, descriptions, trackTypes);
                                expandedPlaylist = resultExpander.build();
                            }
                        }
                    }
                }
                // Cancellation is checked first. A cancelled expansion therefore reports
                // CANCELLED_EXPANDING even if build returned a playlist, and currentPlaylist keeps
                // the original.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // the user cancelled the expanding process.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, before currentPlaylist is
                    // replaced by it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving happens after the EXPANDED broadcast, so the status moves EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (savePlaylistAfterExpanding) savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist gets null and reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // done above in onStartCommand()
            } else {
                // don't care; not for us.
            }
        }
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and the file is fresh
     * enough; every branch except cancellation sets a status. Example: maxAge 86,400,000 with a
     * timestamp 25 hours old gives age 90,000,000, so the status is STALE and the result is null.
     * A maxAge of 0 or less accepts any age. A timestamp in the future gives a negative age, which
     * counts as STALE when a limit is set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        // Kept in the field so a cancel arriving during load() can mark it cancelled.
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // now is taken before the read, so the age is measured from when loading started.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader is cancelled, the status stays as set and null is returned; an
                // error reported without throwing gives ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    if (maxAgeInMillisecs <= 0 || (age >= 0 && age <= maxAgeInMillisecs)) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistLoader.isCancelled()) {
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

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast. Only success returns early, after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field, which is why onDestroy avoids cancelling the loader
            // while the status is SAVING.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field and the preferences copy. commit() writes to disk before
     * returning; setStatus is called only from onHandleIntent paths, so this blocking happens on
     * the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor edit = statusPrefs.edit();
            if (edit != null) {
                edit.putString(STATUS_PREF, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Reads the persisted copy, so it works from any component and after the service is gone. It
     * returns UNKNOWN when nothing has been written yet. The stored string is only ever an enum
     * name written by setStatus, so valueOf can parse it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains(STATUS_PREF)) {
                status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_PREF,
                                                                      PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context from, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, from, Audio189008_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sends the current status name, so callers set the status before calling this. Filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @SuppressWarnings("SameReturnValue")
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
