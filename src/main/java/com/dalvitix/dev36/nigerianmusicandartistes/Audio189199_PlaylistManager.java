/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * started by intents whose actions begin with KEY_PREFIX. Each job moves the status through
 * setStatus, which also persists it to SharedPreferences so static helpers like getStatus and
 * isLoading can read it from any context. Load and expand results become the static current
 * playlist, and each outcome is reported as a local broadcast carrying the filename, playlist id
 * or status name. A cancel intent is handled on the main thread in onStartCommand, which flags the
 * running loader or builder held in volatile fields before the worker next checks them.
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

public class Audio189199_PlaylistManager extends IntentService {
    /**
     * Actions and broadcast names share this prefix, while extras use EXTRA_PREFIX, so the two
     * sets of strings differ.
     */
    private static final String KEY_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189199.PlaylistManager.";
    private static final String PREFS_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189199.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.";

    // IntentService can perform, e.g. "ACTION_LOAD" single-shot task(s)
    private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

    /**
     * Set in onCreate and used for every result broadcast, which stays inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by setStatus on the worker thread and read by broadcastError; volatile because
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader for the current load, or the one created by savePlaylist; cancel and
     * onDestroy mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a cancel intent; nothing here clears it, so it stays set for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; set by a successful load or expand and read by
     * expand and save.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Receivers build the broadcast actions from this, e.g. prefix + "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return KEY_PREFIX;
    }

    public Audio189199_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio189199_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, when the field holds the loader that
        // savePlaylist created.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.cancelledState;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel work happens here because onHandleIntent would only see the cancel intent after
        // the running job finishes; super still queues it, and the queued copy is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // note: the onStartCommand() method is called on the main Activity-UI thread!

                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels a builder that is
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    //
    // Load, Expand (build), or Save a playlist file in a background thread
    //

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(KEY_FILENAME);
            // Defaults to one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, when the extra is absent;
            // createLoadIntent passes 0, which turns the age check off.
            final long maxAgeMillis = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            // A null or empty filename fails at once with ERROR_LOADING, without creating a
            // loader.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation wins over any result: even a playlist that loaded is dropped if the
            // flag, the loader or an earlier builder was cancelled.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // success!
                if (playlist != null) {
                    final Intent successIntent = new Intent();
                    successIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes current, so a later EXPAND builds on it.
                    setCurrentPlaylist(playlist);
                    successIntent.putExtra(KEY_FILENAME, filename);
                    successIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(successIntent);
                }
            } else {
                // playlist not loaded
                final Intent failureIntent = new Intent();
                failureIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING. A loader that
                // reports failure without throwing also gives ERROR_LOADING.
                failureIntent.putExtra(KEY_EXTRA_STATUS, status.name());
                failureIntent.putExtra(KEY_FILENAME, filename);
                broadcastManager.sendBroadcast(failureIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expand needs a current playlist from an earlier load or setCurrentPlaylist; without
            // one it reports ERROR_EXPANDING with no filename or id.
            Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String currentPlaylistId = currentPlaylist.id;

            // All four ids must name string array resources; with the default 0, getStringArray
            // throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(KEY_FILENAME);
            // Saving after expanding needs the extra set to true and a non-empty filename; a null
            // filename passes this test and savePlaylist then reports ERROR_SAVING.
            final boolean savePlaylist = (!"".equals(filename)
                    && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false));

            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                Resources appResources = getResources();
                if (appResources != null) {
                    // The builder keeps the current playlist's id and name, and sits in the field
                    // so a cancel can reach it while addTracks and build run.
                    playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                    if (playlistExpander != null) {
                        String[] files = appResources.getStringArray(filesResId);
                        String[] titles = appResources.getStringArray(titlesResId);
                        String[] descriptions = appResources.getStringArray(descriptionsResId);
                        String[] trackTypes = appResources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = playlistExpander;
                        // Artwork, author, category and description carry over; only the tracks
                        // come from the resource arrays.
                        builder.artwork = currentPlaylist.artwork;
                        builder.author = currentPlaylist.author;
                        builder.category = currentPlaylist.category;
                        builder.description = currentPlaylist.description;
                        playlist = builder
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // Checked after build, so a cancel during building discards the built playlist; the id
            // captured earlier labels the error.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }

            if (playlist != null) {
                // success!
                setStatus(PlaylistStatus.EXPANDED);
                // This receives the built playlist, which also becomes current below.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    final Intent successIntent = new Intent();
                    successIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one as current.
                    setCurrentPlaylist(playlist);
                    successIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(successIntent);
                }

                // Saving runs on this same worker thread, so status moves on to SAVING and then
                // SAVED or ERROR_SAVING before the next queued intent starts.
                if (savePlaylist) {
                    savePlaylist(playlist, filename);
                }

                return;
            } else {
                // couldn't expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(KEY_FILENAME);
            // Saves whatever is current; with no current playlist, this reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // note: the onStartCommand() method gets called first, on the main Activity-UI thread!
        }
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled and is fresh enough; otherwise
     * it returns null with the status saying why, except on a cancel, which leaves the status at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in a field so that cancel and onDestroy can reach the loader while load() blocks.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file gives NOT_FOUND rather than ERROR_LOADING.
            try {
                // The time is taken before load, so age is measured from when loading started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the playlist is STALE; a timestamp after now
                    // gives a negative age, also STALE.
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // playlist exists but expired
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // success!
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load before the caller's broadcast is sent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // playlist not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; the loader wrapping the playlist
     * replaces playlistFile, which is why onDestroy skips the loader while SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            boolean saved = false;
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (saved) {
                setStatus(PlaylistStatus.SAVED);
                final Intent successIntent = new Intent();
                successIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                successIntent.putExtra(KEY_FILENAME, filename);
                broadcastManager.sendBroadcast(successIntent);
                return;
            }
        }
        // Reached when the input is invalid or save() threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status and a persisted copy in step; commit writes synchronously, so
     * getStatus in another context sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, giving UNKNOWN when none was ever stored; the stored enum name
     * is turned back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as both loading and saving, so a caller waiting on either sees an
        // expand as busy.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    //
    // Intent data names & values
    //

    static final String KEY_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String KEY_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String KEY_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String KEY_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String KEY_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String KEY_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String KEY_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String KEY_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Max age 0 disables the staleness check in loadPlaylist, so any saved playlist that loads is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio189199_PlaylistManager.class);
        intent.putExtra(Audio189199_PlaylistManager.KEY_FILENAME, filename);
        intent.putExtra(Audio189199_PlaylistManager.KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reports the status at call time, so callers set the error status first; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // failure
        final Intent failureIntent = new Intent();
        failureIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
        failureIntent.putExtra(KEY_EXTRA_STATUS, status.name());
        if (filename != null) {
            failureIntent.putExtra(KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            failureIntent.putExtra(KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(failureIntent);
    }
}
