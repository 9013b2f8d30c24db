/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager using actions built from
 * getActionPrefix(). Each step records a PlaylistStatus in a volatile field and also commits it to
 * private SharedPreferences, so other components can poll it through readStatus and the is...
 * helpers. The result of a successful load or expand is kept in the static currentPlaylist. EXPAND
 * and SAVE read that playlist, so one of those two must have succeeded before they can do anything
 * useful. CANCEL is handled on the main thread in onStartCommand, which sets flags that the worker
 * checks after its long steps.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio188910_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives the service instance; written after a successful LOAD or EXPAND (or
     * by setCurrentPlaylist) and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * starts as UNKNOWN until the first request sets it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the most recent load or save, so that cancellation from the main thread
     * can reach it; savePlaylist replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set only by EXPAND, kept in a field so onStartCommand and onDestroy can cancel a build in
     * progress.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written only in onStartCommand and never cleared here, so after one CANCEL every later LOAD
     * or EXPAND on this instance reports cancellation.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio188910_PlaylistManager()
    {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio188910_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this instance; the framework calls onCreate before any
        // intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cleanup any resources
     */
    @Override
    public void onDestroy()
    {
        // If we're saving, let it finish; otherwise, cancel the operation
        if (status != PlaylistStatus.SAVING)
        {
            // The loader is stopped by writing its state field directly, and only while it is
            // still pending or running.
            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
                playlistFile.state = Playlist.PlaylistLoader.LoadState.cancelledState;
        }

        // The builder is cancelled whatever the status is, because expanding writes nothing that
        // could be left half done.
        if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();

        super.onDestroy();
    }

    /**
     * Respond to cancellation request
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy with an earlier request.
        if ((intent != null) && "com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.action.CANCEL"
                .equals(intent.getAction()))
        {
            cancelled = true;

            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoadState.cancelledState;

            if (playlistBuilder != null)
                playlistBuilder.cancel();

            // stopSelf asks the service to stop; onDestroy then repeats the cancellation of any
            // loader or builder that is still active.
            stopSelf();
        }

        // The CANCEL intent is still queued here, and when onHandleIntent reaches it the matching
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
                // The age limit defaults to one day (86,400,000 ms); createLoadIntent passes 0,
                // which turns off the age check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                  DateUtils.DAY_IN_MILLIS);

                // A null filename produces an error broadcast with no FILENAME extra, while an
                // empty string is non-null and is sent back as the extra.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // loadPlaylist sets the status itself to FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING. A cancelled loader leaves it at LOADING.
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Check if cancelled
                    if (cancelled
                            || ((playlistFile != null) && playlistFile.isCancelled())
                            || ((playlistBuilder != null) && playlistBuilder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // A null result means STALE, NOT_FOUND or ERROR_LOADING; the STATUS extra
                        // carries whichever of these loadPlaylist set, so receivers can tell them
                        // apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS",
                                                 status.name());
                        broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                                                 filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist already gets the new
                            // playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                                                     filename);
                            broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID",
                                                     playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on whatever currentPlaylist holds when the request is handled,
                // not on a playlist passed in the intent.
                Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    // A missing extra leaves 0, which is not a valid array resource, so
                    // getStringArray throws Resources.NotFoundException; in practice all four ids
                    // are required.
                    int filesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; for example, with SAVE_AFTER_EXPANDING
                    // true and no filename, savePlaylist runs later and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist newPlaylist = null;
                    // The id is captured now so that the error broadcasts below still name the
                    // source playlist after currentPlaylist has changed.
                    String playlistId = playlist.id;

                    //noinspection ConstantConditions
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // Name and id come from the source playlist, so the expanded playlist
                            // replaces it under the same id.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id,
                                                                           playlist.name);

                            if (playlistBuilder != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] desc = resources.getStringArray(descResId);
                                String[] types = resources.getStringArray(typesResId);
                                Playlist.PlaylistBuilder builder = playlistBuilder;
                                // The new playlist keeps the source playlist's metadata.
                                builder.artwork = playlist.artwork;
                                builder.author = playlist.author;
                                builder.description = playlist.description;
                                builder.category = playlist.category;
                                // addTracks takes the four arrays side by side, so the same index
                                // in each one describes the same track.
                                newPlaylist = builder
                                        .addTracks(files, titles, desc, types).build();
                            }
                        }
                    }

                    // Check if cancelled
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // Cancellation was already reported above.
                    }
                    else if ((playlistBuilder != null) && playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before any broadcast, so playback state is
                        // updated before listeners react.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID",
                                                     newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving happens only after EXPANDED is broadcast, so the status then
                        // moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes only the playlist left by the last successful LOAD or EXPAND; if
                // there is none, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.action.CANCEL".equals(action))
            {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; every other case sets a
     * status and returns null, and a cancel leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        long lastModified;
        // The loader is stored in the field before load runs, so a CANCEL arriving during load can
        // mark it cancelled.
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // After a cancel the status is left at LOADING, which onHandleIntent turns into
                // CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                {
                    // Loading was cancelled or failed
                    if (playlistFile.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // This is the file's age, not a modification time; for example, with maxAge
                    // 86,400,000 a timestamp 2 hours old gives 7,200,000 (FRESH), one 25 hours old
                    // gives 90,000,000 (STALE), and a future timestamp gives a negative value
                    // (STALE).
                    lastModified = now - playlistFile.timestamp;

                    // Check if OK
                    if ((maxAge <= 0) || ((lastModified >= 0) && (lastModified <= maxAge)))
                    {
                        // The loader is converted to a Playlist only when it is fresh, so a stale
                        // file is never parsed into tracks.
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before IOException, because FileNotFoundException is a
                // subclass and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Validation fails before any loader is created, so playlistFile still holds the previous
        // loader when the status becomes ERROR_SAVING.
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist for writing; while the status is SAVING, onDestroy
            // leaves it alone so the write can finish.
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile == null)
            {
                return;
            }
            else
            {
                try
                {
                    playlistFile.save(this, filename);
                    // SAVED is recorded before the broadcast, so a receiver that calls readStatus
                    // sees the final state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix()
                            + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                                             filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change is written both to the field and to preferences, so broadcastError and
     * readStatus both see the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager", MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();

            if (edit != null)
            {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so the stored value is already updated when
                // setStatus returns, unlike apply.
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager",
                MODE_PRIVATE);

        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(preferences
                                                        .getString("STATUS",
                                                                   PlaylistStatus.UNKNOWN
                                                                           .name()));
        }

        return status;
    }

    /**
     * Each helper reads the persisted status rather than the field, so it works from any context
     * without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age is 0L, so any existing playlist file counts as FRESH however old its timestamp
     * is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.action.LOAD",
                                   null, context, Audio188910_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * The STATUS extra comes from the status field, so callers must call setStatus before this
     * method, as each one here does.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix()
                + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS",
                                 status.name());

        if (filename != null)
            broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                                     filename);

        if (playlistId != null)
            broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID",
                                     playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast actions are this prefix plus "broadcast.NAME", e.g.
     * "com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.broadcast.ERROR".
     */
    public static String getActionPrefix()
    {
        // The prefix is a fixed string and is not taken from the runtime package name, so
        // receivers must register for exactly these actions.
        String packageName = "com.dalvitix.dev36.nigerianmusicandartistes";
        return packageName
                + ".Audio188910.PlaylistManager.";
    }
}
