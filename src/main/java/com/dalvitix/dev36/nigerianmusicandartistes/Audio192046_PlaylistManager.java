/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Each stage is recorded both in a field and in shared preferences, so other
 * components can poll it through readStatus and its helpers. onHandleIntent dispatches LOAD,
 * EXPAND and SAVE: loadPlaylist and savePlaylist drive a Playlist.PlaylistLoader, while EXPAND
 * feeds four resource string arrays into a Playlist.PlaylistBuilder seeded from the current
 * playlist. The static currentPlaylist is the shared state: LOAD and EXPAND replace it only on
 * success, and EXPAND and SAVE read it, so they depend on an earlier LOAD or setCurrentPlaylist.
 * CANCEL is handled on the main thread in onStartCommand and reaches the running work through the
 * volatile loader, expander and cancelled fields.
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

public class Audio192046_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus. onDestroy reads it on the main thread while the
     * worker thread writes it, hence volatile. The ERROR and PLAYLIST_NOT_LOADED broadcasts carry
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader of the most recent load or save. The main thread marks it cancelled while the
     * worker thread may be running it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The builder of the most recent EXPAND; onStartCommand and onDestroy cancel it from the main
     * thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent. LOAD checks it after loadPlaylist returns, and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; it is the source playlist for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio192046_PlaylistManager() {
        super("Audio192046_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent by this service goes through this manager, so they stay inside the
        // app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while status is SAVING, so a save in progress runs
        // on; the expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here because the worker queue runs intents one at a time and would
        // not reach it until the current LOAD or EXPAND had finished.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.action.CANCEL".equals(action)) {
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

        // super still queues the intent for onHandleIntent, which has no CANCEL branch, so a
        // CANCEL intent does nothing more there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set first so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMs = intent.getLongExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMs);

                    // Cancellation wins over a result: even a non-null playlist is dropped, and
                    // currentPlaylist keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced only here and in EXPAND, both on
                            // success.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // STATUS carries the reason loadPlaylist recorded, such as STALE when the
                        // file is older than maxAgeMs, or NOT_FOUND.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null or empty filename skips the loader entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static is read once, so a setCurrentPlaylist during the build cannot change
                // the source.
                Playlist originalPlaylist = currentPlaylist;
                String originalPlaylistId = null;

                Playlist playlist = null;

                if (originalPlaylist != null) {
                    originalPlaylistId = originalPlaylist.id;

                    // All four ids must name string-array resources. A missing extra yields 0,
                    // which is not a valid resource id for getStringArray.
                    final int filesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
                    // For example, with a null filename and the flag true, this is true
                    // ("".equals(null) is false), so savePlaylist is called; it rejects the null
                    // name and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Cancelled before any work: reports the original id and returns without
                    // touching currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The builder is seeded with the original playlist's id and name, and
                            // it is stored in the field so that CANCEL can reach it during the
                            // build.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistBuilder builder = expander;
                                // The builder takes the current playlist's details
                                // before the resource arrays are supplied.
                                builder.artwork = originalPlaylist.artwork;
                                builder.author = originalPlaylist.author;
                                builder.category = originalPlaylist.category;
                                builder.description = originalPlaylist.description;

                                // The four arrays are passed together to addTracks, and build
                                // produces the expanded playlist.
                                playlist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // A cancel that arrives during the build discards its result, even a non-null
                    // one.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast is sent and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so listeners see that
                        // broadcast first and then SAVED or ERROR; the final status becomes SAVED
                        // or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever currentPlaylist holds; a null playlist or a missing
                // filename ends in ERROR_SAVING inside savePlaylist.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh, and null otherwise. A cancelled
     * load sets no status, so it stays LOADING until onHandleIntent sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load, so the time the load itself takes is not
                // counted toward the file's age.
                final long currentTimeMs = System.currentTimeMillis();

                loader.load(this, filename);

                // If the loader was cancelled or failed, null is returned; a failed load sets
                // ERROR_LOADING.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    // For example, with maxAgeMs 86400000 and a timestamp two hours old, ageMs is
                    // 7200000, which is within the limit, so the result is FRESH. A timestamp in
                    // the future gives a negative age and STALE, unless maxAgeMs is 0 or less.
                    final long ageMs = currentTimeMs - loader.timestamp;

                    // a non-positive maximum age disables the staleness check
                    if ((maxAgeMs <= 0) || ((ageMs >= 0) && (ageMs <= maxAgeMs))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified before onHandleIntent broadcasts
                        // PLAYLIST_LOADED and sets currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED and returns. An invalid argument or an IOException
     * falls through to ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the field, so a later CANCEL marks this loader; onDestroy leaves it
            // alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus called from another component sees the new
     * value at once. The enum's name() is what gets stored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager", MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the persisted value, so they report the last status any instance
     * recorded, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so a load started with this intent accepts a
     * file of any age.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.action.LOAD", null, context, Audio192046_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * STATUS is always the current status. FILENAME and PLAYLIST_ID are added only when they are
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This prefix matches the action and broadcast names only; the extra keys use a different
     * prefix without "Audio192046".
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.";
    }

}
