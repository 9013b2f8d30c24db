/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist and checks its age, EXPAND rebuilds the static current playlist with tracks from
 * string-array resources, and SAVE writes the current playlist to a file. Each result goes out as
 * a local broadcast that carries the filename, the playlist id or the status name. Every status
 * change is also committed to SharedPreferences, so other components can query it through the
 * static getStatus helpers. CANCEL is acted on in onStartCommand on the main thread, where it sets
 * flags and cancels the loader or builder that the worker thread checks.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio202033_PlaylistManager extends IntentService
{
    /**
     * Shared with other classes through the static accessors. LOAD and EXPAND replace it and SAVE
     * and EXPAND read it, so it outlives any one service instance.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy use them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistBuilder builder;
    private volatile PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Audio202033_PlaylistManager()
    {
        super("Audio202033_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; the stored status keeps its last value until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any broadcast, since every send in this class goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader field holds the saving loader, so it is not marked
        // cancelled; a loading loader is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = PlaylistLoader.LoadState.cancelledState;

        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here on the main thread because onHandleIntent would only see CANCEL after the
        // current job finished; the flags make the running job stop and report cancellation.
        if (intent != null
         && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing in this class resets the flag, so any LOAD or EXPAND still queued on this
            // instance is also reported as cancelled.
            cancelled = true;
            if (loader != null)
                loader.state = PlaylistLoader.LoadState.cancelledState;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        // The intent is still queued, and onHandleIntent returns at once when it reaches CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is 1000*60*60*24 = 86,400,000 ms, one day. A value of 0 or
                // less turns the staleness check off in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                // A missing or empty filename fails fast with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading because a CANCEL may arrive while load runs; cancellation
                // wins over any playlist that was read.
                if (cancelled || (loader != null && loader.isCancelled())
                 || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why nothing was loaded.
                if (p == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                if (p != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so that receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = p;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever playlist is current. Without one it ends with
                // ERROR_EXPANDING, and the broadcast carries no filename or id.
                Playlist partialPlaylist = currentPlaylist;
                if (partialPlaylist != null) {
                    final String partialPlaylistId = partialPlaylist.id;
                    // Resource id extras that are absent come back as 0.
                    final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even if it was requested. A null filename
                    // is passed through, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanded = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist fullPlaylist = null;
                    // Checked before building so that a job cancelled while queued does no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                        return;
                    } else if (partialPlaylist == null) {
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while addTracks and build run.
                            builder = new PlaylistBuilder(partialPlaylist.id,
                                    partialPlaylist.name);
                            if (builder != null) {

                                String[] files = res.getStringArray(filesArrayResId);
                                String[] titles = res.getStringArray(titlesArrayResId);
                                String[] desc = res.getStringArray(descsArrayResId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                                // The constructor takes only id and name, so the other metadata
                                // is copied over by hand.
                                builder.category = partialPlaylist.category;
                                builder.author = partialPlaylist.author;
                                builder.artwork = partialPlaylist.artwork;
                                builder.description = partialPlaylist.description;
                                fullPlaylist = builder
                                        .addTracks(files, titles, desc, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A build cancelled from the main thread is reported as CANCELLED_EXPANDING
                    // even if build returned a playlist, which is then discarded.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    } else if (fullPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the full playlist before currentPlaylist switches
                        // to it.
                        AudioService.onPlaylistExpanded(fullPlaylist);
                        if (fullPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = fullPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, fullPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving moves the status through SAVING to SAVED or ERROR_SAVING and
                        // sends its own broadcast after the EXPANDED one.
                        if (saveAfterExpanded) {
                            savePlaylist(fullPlaylist, filename);
                        }

                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    }

                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

                return;
            }

            // Saves the static current playlist; a null playlist or filename ends in ERROR_SAVING.
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            // The cancellation itself already happened in onStartCommand.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field, replacing any earlier loader, so that a CANCEL can mark it while
        // load runs.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Read before load so that the age counts from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader that has not failed matches neither branch below, so the
                // status stays LOADING and null is returned for onHandleIntent to report.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the one-day default of 86,400,000 ms and a timestamp 25 hours
                    // old, age is 90,000,000 ms, so the status becomes STALE and null is returned.
                    // With maxAgeMillis 0 the same file loads.
                    long age = now - loader.timestamp;
                    // A timestamp in the future or older than maxAgeMillis counts as stale
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        // Only a fresh playlist is converted and passed to AudioService before it
                        // is returned.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fne) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to map to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Fails with ERROR_SAVING and an error broadcast before touching the loader field.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, which is why onDestroy checks for SAVING before marking the
        // loader cancelled.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is set only after save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public static String getActionPrefix()
    {
        // Ends with a dot so that action names can be appended. setStatus and getStatus strip that
        // last character to name the preferences file.
        return "com.dalvitix.dev36.nigerianmusicandartistes.Audio202033.PlaylistManager.";
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // commit writes synchronously, so a getStatus call from another component right after sees
        // the new value.
        SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1),MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", newStatus.name());
                spe.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * These helpers read the stored status rather than a running service, so they report the last
     * status set even when no job is running.
     */
    static boolean isExpanding(ContextWrapper c)
    {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        final PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        final PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // Sets the max age to 0, so a load started this way never reports STALE.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio202033_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastError(String filename, String partialPlaylistId)
    {
        // Each error carries the current status name so receivers can tell the kind of failure;
        // the filename and playlist id are added only when they are non-null.
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (partialPlaylistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, partialPlaylistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Request actions and outgoing broadcast actions share the action prefix, while the extras
     * below use a different fixed prefix.
     */
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    static final String EXTRA_FILENAME = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
