/*
 * Runs playlist loads, expansions and saves one intent at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. onHandleIntent picks the work by action:
 * it calls loadPlaylist or savePlaylist, or builds an expanded copy of the static currentPlaylist.
 * Each step goes through setStatus, which keeps the status in a field and also in
 * SharedPreferences, so readStatus and the is... helpers can see it from other components.
 * ACTION_CANCEL is handled on the main thread in onStartCommand, where it marks the shared loader
 * and builder cancelled while the worker is busy. The notify methods replace currentPlaylist
 * before broadcasting, so a later expand or save acts on the last loaded or expanded playlist.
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

    public class Audio187026_PlaylistManager extends IntentService
    {
/**
 * The following action names and intent parameter names (extras) are prefixed with this string.
 */
        private static final String PACKAGE_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.";
        /**
         * Used in the action prefix, the worker thread name and the SharedPreferences file name.
         */
        private static final String SHORT_NAME = "Audio187026";

        /**
         * Actions and broadcasts share this prefix, e.g.
         * "com.dalvitix.dev36.nigerianmusicandartistes.Audio187026.PlaylistManager.action.LOAD".
         * The extras below use PACKAGE_NAME alone.
         */
        public static String getActionPrefix() { return PACKAGE_NAME + SHORT_NAME + ".PlaylistManager."; }

 // Intent actions
        // load: loads a playlist asynchronously
        public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
        // expand: expands a loaded playlist with tracks from resource arrays asynchronously
        public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
        // save: saves a loaded playlist to a file asynchronously
        public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
        // cancel: cancels an in-progress load or expansion
        public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

        // Intent extras (input data)
        public static final String EXTRA_FILENAME = PACKAGE_NAME + "PlaylistManager.extra.FILENAME";
        /**
         * onHandleIntent defaults this to one day; zero or a negative value turns off the
         * staleness check in loadPlaylist.
         */
        public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS";
        /**
         * Honoured only when EXTRA_FILENAME is also present and not empty.
         */
        public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        /**
         * These four carry string-array resource ids that are read with Resources.getStringArray;
         * an absent extra reads as 0.
         */
        public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.FILES_RES_ID";
        public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TITLES_RES_ID";
        public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

        // Intent extras (output data)
        private static final String EXTRA_STATUS = PACKAGE_NAME + "PlaylistManager.extra.STATUS";
        /**
         * EXTRA_STATUS carries a PlaylistStatus name in the not-loaded and error broadcasts.
         */
        private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID";

    /**
         * Broadcast actions, extras, and categories.
         */
        // Broadcast when a playlist has been loaded from file
        public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        // Broadcast when unable to load a playlist from file
        public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        // Broadcast when finished an expansion
        public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        // Broadcast when an expanded playlist has been saved to file
        public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        // Broadcast if an error occurs
        public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

        // Broadcast category
        private static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;

        /**
         * Static, so it outlives one service instance. ACTION_EXPAND and ACTION_SAVE act on it,
         * and notifyPlaylistLoaded and notifyPlaylistExpanded replace it.
         */
        private static Playlist currentPlaylist;
        static void setCurrentPlaylist(Playlist list) { currentPlaylist = list; }
        static Playlist getCurrentPlaylist() { return currentPlaylist; }

        /**
         * These fields are volatile because the worker thread writes them while onStartCommand and
         * onDestroy read or change them on the main thread.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        private volatile Playlist.PlaylistLoader playlistStore;
        private volatile Playlist.PlaylistBuilder builder;
        /**
         * Only ACTION_CANCEL sets this, and this class never clears it, so after a cancel every
         * later load or expand handled by this instance reports as cancelled.
         */
        private volatile boolean cancelled;
        /**
         * Assigned in onCreate, before any intent reaches onHandleIntent, so the broadcast helpers
         * can rely on it.
         */
        private LocalBroadcastManager broadcastManager;

        public Audio187026_PlaylistManager()
        {
            // IntentService gives this name to its worker thread.
            super(SHORT_NAME + "_PlaylistManager");
        }

        @Override
        public void onCreate()
        {
            super.onCreate();
            broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy()
        {
            // A loader in the middle of a save is left alone so the file write is not flagged
            // cancelled. A loader that is still loading is marked cancelled, and a running builder
            // is cancelled.
            if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }
            }
            if ((builder != null) && (builder.isPending() || builder.isRunning())) {
                builder.cancel();
            }
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            // Intents are handled in order on a single worker thread, so a cancel queued behind a
            // long load would arrive only after that load ended. Checking here on the main thread
            // reaches the loader and builder while they run.
            if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
            // The cancel intent still goes to super and is queued, but onHandleIntent does nothing
            // with it.
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        protected void onHandleIntent(Intent intent)
        {
            if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_LOAD.equals(action)) {
                    // Load a playlist from a file
                    setStatus(PlaylistStatus.LOADING);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // defaults to one day
                    long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                    // A null or empty name skips loading and reports ERROR_LOADING.
                    if ((fileName != null) && !"".equals(fileName)) {
                        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                        // Cancellation is tested before the result, so a load that finished but
                        // was cancelled still reports CANCELLED_LOADING. In that case loadPlaylist
                        // may already have passed a fresh playlist to AudioService.
                        if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((builder != null) && builder.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(fileName, null);
                        } else if (playlist != null) {
                            notifyPlaylistLoaded(playlist, fileName);
                        } else {
                            // A null result without cancellation means STALE, NOT_FOUND or
                            // ERROR_LOADING, and the status name travels in the broadcast.
                            broadcastPlaylistNotLoaded(fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(fileName, null);
                    }
                } else if (ACTION_EXPAND.equals(action)) {
                    // Expand the current playlist with the tracks from the given resource arrays
                    setStatus(PlaylistStatus.EXPANDING);
                    // Takes one snapshot of the shared playlist, so the whole expansion works from
                    // a single object even if currentPlaylist changes meanwhile.
                    Playlist originalPlaylist = currentPlaylist;
                    Playlist expandedPlaylist = null;
                    if (originalPlaylist != null) {
                        String originalPlaylistId = originalPlaylist.id;
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String fileName = intent.getStringExtra(EXTRA_FILENAME);
                        // When the save flag is set, a null name also passes this test;
                        // savePlaylist then reports ERROR_SAVING.
                        boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        // An early cancel skips building altogether. The status it sets makes the
                        // later checks fall through without a second broadcast.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError((String) null, originalPlaylist.id);
                        } else if (originalPlaylist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // The builder keeps the original id and name and is stored in the
                                // volatile field, so a concurrent cancel can reach it while tracks
                                // are added.
                                builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                                if (builder != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    // Copies the original's descriptive fields; only the tracks
                                    // come from the resource arrays.
                                    builder.description = originalPlaylist.description;
                                    builder.category = originalPlaylist.category;
                                    builder.author = originalPlaylist.author;
                                    builder.artwork = originalPlaylist.artwork;
                                    expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // A cancel from onStartCommand sets the flag and marks any builder
                        // cancelled, so this check must come before the success branch.
                        if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                            // Already reported by the cancel branch above
                        } else if (cancelled || ((builder != null) && builder.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError((String)null, originalPlaylistId);
                        } else if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService and the broadcast both get the expanded playlist,
                            // which becomes currentPlaylist before any save starts.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            notifyPlaylistExpanded(expandedPlaylist);
                            // The save uses this intent's file name and runs after the expanded
                            // broadcast, so listeners hear EXPANDED before SAVED or ERROR.
                            if (save) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            // Reached when getResources returned null or build produced no
                            // playlist.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, originalPlaylistId);
                        }
                    } else {
                        // With no current playlist there is nothing to expand, so the error
                        // carries neither a file name nor an id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, null);
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    // Save a playlist to a file
                    setStatus(PlaylistStatus.SAVING);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves whatever currentPlaylist holds now; a null playlist or a missing name
                    // ends in ERROR_SAVING.
                    savePlaylist(currentPlaylist, fileName);
                } else if (ACTION_CANCEL.equals(action)) {
                    // Handled by onStartCommand()
                }
            }
        }

        /**
         * Returns the playlist only when the file loaded, was not cancelled and is fresh enough.
         * Otherwise it returns null and leaves the reason in status.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMS)
        {
            Playlist list = null;
            // Kept in the field so onStartCommand and onDestroy can mark it cancelled during the
            // load.
            playlistStore = new Playlist.PlaylistLoader();
            if (playlistStore != null) {
                try {
                    // The clock is read before loading, so time spent loading does not count
                    // toward the file's age.
                    long loadedTS = System.currentTimeMillis();
                    playlistStore.load(this, filename);
                    if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                        long ageMS = loadedTS - playlistStore.timestamp;
                        // Example: with the one-day default and a timestamp two days old, ageMS is
                        // 172800000, which is above 86400000, so STALE is set and null is
                        // returned. A timestamp in the future (ageMS < 0) is also stale, and a
                        // maxAgeMS of 0 skips the check.
                        if ((maxAgeMS > 0) && ((ageMS < 0) || (ageMS > maxAgeMS))) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            list = playlistStore.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService gets the fresh list here, before onHandleIntent checks
                            // for cancellation.
                            AudioService.onPlaylistLoaded(list);
                        }
                    } else if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } catch (FileNotFoundException fnf) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            return list;
        }

        /**
         * Saves through a new loader that wraps the playlist. Success broadcasts PLAYLIST_SAVED.
         * Every other path, including a null playlist or a null or empty name, ends in
         * ERROR_SAVING and an error broadcast carrying the file name.
         */
        private void savePlaylist(Playlist playlistToSave, String filename)
        {
            if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
                // SAVING is set before the loader is assigned, so onDestroy, which checks status
                // first, leaves this loader alone.
                setStatus(PlaylistStatus.SAVING);
                playlistStore = new Playlist.PlaylistLoader(playlistToSave);
                if (playlistStore == null) {
                    return;
                }
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here keeps the error steps below for the failure paths only.
                    return;
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

        private void setStatus(PlaylistStatus newStatus)
        {
            status = newStatus;
            // commit writes synchronously, so the stored status is in place before the next step
            // or broadcast runs.
            SharedPreferences prefs = this.getSharedPreferences(PACKAGE_NAME + SHORT_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("STATUS", newStatus.name());
                    editor.commit();
                }
            }
        }

        /**
         * Reads the status stored by setStatus from any instance. Values persist in
         * SharedPreferences, so this returns the last status written even when no service is
         * running. valueOf needs a constant name, which setStatus supplies by writing name().
         */
        static PlaylistStatus readStatus(ContextWrapper context)
        {
            PlaylistStatus result = PlaylistStatus.UNKNOWN;
            SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME + SHORT_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
            if ((prefs != null) && prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
            return result;
        }

        static boolean isExpanding(ContextWrapper context)
        {
            return readStatus(context) == PlaylistStatus.EXPANDING;
        }

        static boolean isLoadingOrExpanding(ContextWrapper context)
        {
            PlaylistStatus status = readStatus(context);
            return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        }

        static boolean isSavingOrExpanding(ContextWrapper context)
        {
            PlaylistStatus status = readStatus(context);
            return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        }

        /**
         * A max age of 0 turns off the staleness check, so any file that loads becomes current
         * whatever its timestamp.
         */
        static Intent createLoadIntent(Context context, String filename)
        {
            Intent loadIntent = new Intent(ACTION_LOAD, null,  context, Audio187026_PlaylistManager.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
            return loadIntent;
        }

        private void notifyPlaylistLoaded(Playlist playlist, String filename)
        {
            if (playlist != null) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                intent.addCategory(CATEGORY_DEFAULT);
                // currentPlaylist is replaced before sending, so a receiver that calls
                // getCurrentPlaylist gets this playlist.
                currentPlaylist = playlist;
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intent);
            }
        }

        private void broadcastPlaylistNotLoaded(String filename)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(CATEGORY_DEFAULT);
            // The status name, such as STALE or NOT_FOUND, tells receivers why nothing was loaded.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }

        private void notifyPlaylistExpanded(Playlist playlist)
        {
            if (playlist != null) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intent.addCategory(CATEGORY_DEFAULT);
                // As with loading, the shared playlist is replaced before the broadcast goes out.
                currentPlaylist = playlist;
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intent);
            }
        }

        private void broadcastPlaylistSaved(String filename)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }

        /**
         * Status is always included, but the file name and playlist id are added only when not
         * null, so receivers must allow for absent extras.
         */
        private void broadcastError(String filename, String playlistId)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            broadcastManager.sendBroadcast(intent);
        }
    }
