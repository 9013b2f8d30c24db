/*
 * Handles playlist requests one at a time on the IntentService worker thread. LOAD reads a
 * playlist file and accepts it only if it is new enough. EXPAND rebuilds the static lastPlaylist
 * with tracks from resource string arrays. SAVE writes lastPlaylist to a file. Results go out as
 * local broadcasts, and each stage is written to SharedPreferences by setStatus so other
 * components can poll it through getStatus. CANCEL is acted on in onStartCommand on the main
 * thread, where it sets the volatile flags, loader state and builder cancellation that the worker
 * checks after loading or building.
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
public class Audio190174_PlaylistManager extends IntentService {
    /**
     * Loader for the current load or save, replaced on each call; volatile because onStartCommand
     * and onDestroy mark it cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder for the current EXPAND, which the main thread may cancel while addTracks or build is
     * running.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never reset here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last passed to setStatus; error and not-loaded broadcasts carry its name,
     * and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all instances: written by a successful LOAD or EXPAND and by setLastPlaylist, and
     * read by EXPAND and SAVE as their input.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    public Audio190174_PlaylistManager() {
        super("Audio190174_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast below goes through it and
        // so reaches only receivers registered with LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless the status is SAVING, in which
        // case it is left as it is.
        if (!(status == PlaylistStatus.SAVING) && playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.state = Playlist.PlaylistLoader.LoadState.cancelledState;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so CANCEL takes effect while onHandleIntent is
        // still busy with an earlier request; other actions simply pass through to the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is set first so the worker sees the cancellation even if no loader or
                // builder has been created yet.
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which checks the loader and builder
                // again.
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before any work, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is 86400000 ms (24 hours); createLoadIntent passes
                // 0, which turns the age check off.
                final long maxAge = intent.getLongExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename goes straight to ERROR_LOADING; a null name is left out
                // of the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation from any of the three sources takes priority over a loaded
                    // result, so lastPlaylist is not replaced and only an error broadcast goes
                    // out.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is replaced before the broadcast, so receivers can fetch
                        // the new playlist through getLastPlaylist.
                        lastPlaylist = playlist;
                        playlistLoaded.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
                        playlistLoaded.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(playlistLoaded);
                    }
                    else {
                        // The STATUS extra carries the reason loadPlaylist recorded, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoaded.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoaded.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(playlistNotLoaded);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a later change to it does not affect this
                // build.
                final Playlist original = lastPlaylist;

                if (original != null) {
                    final String originalPlaylistId = original.id;

                    boolean restorePlayPosition = false;
                    // Each resource id must name a string array; the arrays are read only after
                    // the cancellation check below.
                    int filesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");

                    // The save flag is read unless the filename is empty; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                        restorePlayPosition = intent.getBooleanExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Resources res;
                    // A CANCEL that has already arrived skips the resource reads and the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if (original != null && (res = getResources()) != null) {
                        // The builder takes the id and name, and the remaining fields are copied
                        // below.
                        expander = new Playlist.PlaylistBuilder(original.id, original.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.author = original.author;
                            expander.description = original.description;
                            expander.category = original.category;
                            expander.artwork = original.artwork;

                            playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // The builder may have been cancelled from the main thread during addTracks or
                    // build; the id captured earlier is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, although lastPlaylist is
                        // only replaced below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is replaced before the broadcast, so receivers see the
                            // expanded playlist.
                            lastPlaylist = playlist;
                            playlistExpanded.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(playlistExpanded);
                        }

                        // The save runs after the broadcast and sets SAVING, then SAVED or
                        // ERROR_SAVING, so after a save the stored status is no longer EXPANDED.
                        if (restorePlayPosition)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                }
                else {
                    // With no last playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever lastPlaylist holds at this moment; a null playlist or a
                // missing filename ends in ERROR_SAVING.
                playlist = lastPlaylist;
                final String filename = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Creates a fresh loader for each call and keeps it in playlistFile so the main thread can
     * cancel it. The method returns a playlist only when the load neither failed nor was cancelled
     * and the age passes the maxAge test; otherwise it returns null, with the reason left in
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before load(), so the time spent loading does not count toward
                // the age.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // A cancelled load sets no status here, so LOADING remains until onHandleIntent
                // detects the cancellation.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: with maxAge 86400000, a file modified 25 hours ago has an age of
                    // 90000000 and is STALE. A future timestamp gives a negative age, which
                    // counts as stale unless maxAge is 0 or less.
                    long age = now - playlistFile.timestamp;

                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // AudioService is told of the playlist as soon as it is accepted, before
                        // onHandleIntent runs its cancellation check or sends any broadcast.
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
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
     * On success it broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set again here because EXPAND also calls this method, not only the SAVE
            // action.
            setStatus(PlaylistStatus.SAVING);
            // Keeping the save's loader in playlistFile, with status SAVING, means onDestroy
            // leaves it alone.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSaved = new Intent();
                playlistSaved.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(playlistSaved);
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
     * Keeps the status in the field and in SharedPreferences. commit() writes synchronously, so
     * getStatus in another component sees the value as soon as this returns; the blocking write
     * happens on the worker thread.
     */
    private void setStatus(PlaylistStatus newValue) {
        status = newValue;

        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored name, so it reports the last status any instance wrote, even after the
     * service has stopped; it returns UNKNOWN if no status was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service, meant for startService. A max age of 0 makes the
     * load accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.action.LOAD",
                null, context, Audio190174_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The STATUS extra always carries the current status; the filename and playlist id extras are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            error.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            error.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Every action and broadcast name in this class starts with this prefix; the extra keys do
     * not.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.";
    }
}
