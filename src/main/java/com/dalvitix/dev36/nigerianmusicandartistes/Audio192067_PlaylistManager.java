/*
 * Loads a playlist file, expands it into tracks read from string-array resources, and saves it,
 * sending each outcome as a local broadcast. The Intent's action picks a branch in onHandleIntent.
 * LOAD and EXPAND leave their result in the static slot that getPlaylist() reads, and EXPAND and
 * SAVE take their input from that slot, so EXPAND needs a prior successful LOAD or setPlaylist
 * call. Each step records a PlaylistStatus through setStatus, which keeps it in a volatile field
 * for broadcasts and in shared preferences for the static status queries.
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
import java.util.concurrent.TimeUnit;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * handled on arrival in onStartCommand. Results are reported through broadcaster.sendBroadcast with action
 * names that start with getActionPrefix().
 */
public class Audio192067_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives this service instance, which IntentService stops once its queue is
     * empty; the next request still finds the last loaded or expanded playlist here.
     */
    private static Playlist loadedPlaylist;
    /**
     * Loader for the current LOAD or SAVE; volatile because onStartCommand and onDestroy set its
     * state on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Builder for the current EXPAND, cancelled from the main thread in the same way as the
     * loader.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED message send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and checked after loading and before expanding; once set, it stays
     * set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Returns null until some LOAD, EXPAND or setPlaylist call has stored a playlist.
     */
    static Playlist getPlaylist()
    {
        return loadedPlaylist;
    }

    static void setPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    public Audio192067_PlaylistManager()
    {
        // The name labels the IntentService worker thread.
        super("Audio192067_PlaylistManager");
    }

    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set here, before any onHandleIntent call, because every branch and
        // broadcastError send through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled; any other pending or running loader is.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.playlistStore != null)
            {
                if (this.playlistStore.isPending() || this.playlistStore.isRunning()) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }
            }
        }

        // The builder is cancelled whatever the status is.
        if (this.expander != null)
        {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // CANCEL is acted on here on the main thread because onHandleIntent runs queued
            // requests one at a time and would only reach it after the current request finished.
            if (
                    "com.dalvitix.dev36.nigerianmusicandartistes.Audio192067.PlaylistManager.action.CANCEL".equals(action)
            ) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping leads to onDestroy, which runs the same cancellation checks again.
                this.stopSelf();
            }
        }

        // CANCEL is still passed on and queued; its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (
                    "com.dalvitix.dev36.nigerianmusicandartistes.Audio192067.PlaylistManager.action.LOAD".equals(action)
            ) {
                // LOADING is stored before the filename check, so isLoadingOrExpanding reports
                // true at once.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME"
                );
                // Defaults to 24 hours (86,400,000 ms) when the extra is absent; createLoadIntent
                // always sends 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        TimeUnit.MILLISECONDS.convert(24L, TimeUnit.HOURS)
                );
                // A null or empty filename fails before any loader is made; broadcastError leaves
                // FILENAME out when it is null.
                if (
                        (filename == null)
                                ||
                                (
                                        (filename != null)
                                                &&
                                                ("".equals(filename))
                                )
                        )
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // loadPlaylist returns a playlist only when the status ends at FRESH; it also
                // returns null on cancellation and then leaves the status at LOADING.
                final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
                final boolean playlistStoreCancelled = (this.playlistStore != null)
                        &&
                        (this.playlistStore.isCancelled());
                final boolean expanderCancelled = (this.expander != null)
                        &&
                        (this.expander.isCancelled());
                // Cancellation overrides the load result: a playlist already handed to
                // AudioService.onPlaylistLoaded is then neither stored nor announced.
                if (
                        this.cancelled
                                ||
                                playlistStoreCancelled
                                ||
                                expanderCancelled
                ) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                if (loadedPlaylist == null)
                {
                    // A missing, stale or failed file gets its own action here instead of the
                    // ERROR broadcast.
                    final Intent message = new Intent();
                    message.setAction(
                            "com.dalvitix.dev36.nigerianmusicandartistes.Audio192067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    );
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra(
                            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS",
                            this.status.name()
                    );
                    message.putExtra(
                            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                            filename
                    );
                    this.broadcaster.sendBroadcast(message);
                    return;
                }
                if (loadedPlaylist != null)
                {
                    final Intent message = new Intent();
                    message.setAction(
                            "com.dalvitix.dev36.nigerianmusicandartistes.Audio192067.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    );
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcaster.sendBroadcast is called, so getPlaylist() already returns this
                    // playlist by then.
                    setPlaylist(loadedPlaylist);
                    message.putExtra(
                            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                            filename
                    );
                    message.putExtra(
                            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID",
                            loadedPlaylist.id
                    );
                    this.broadcaster.sendBroadcast(message);

                    return;
                }
            } else
            if (
                    "com.dalvitix.dev36.nigerianmusicandartistes.Audio192067.PlaylistManager.action.EXPAND".equals(action)
            ) {
                // EXPANDING is stored first so that isExpanding and the other status queries
                // report it while the resource arrays are read.
                this.setStatus(PlaylistStatus.EXPANDING);

                // The input is whatever LOAD or setPlaylist last stored; with none there, the
                // ERROR broadcast carries no filename and no id.
                final Playlist unexpandedPlaylist = getPlaylist();
                Playlist expandedPlaylist = null;
                if (unexpandedPlaylist == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                final String playlistId = unexpandedPlaylist.id;

                // Each id must name a string-array resource; the four arrays go to addTracks in
                // this order.
                final int filesResId = intent.getIntExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
                        0
                );
                final int titlesResId = intent.getIntExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
                        0
                );
                final int descriptionsResId = intent.getIntExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0
                );
                final int trackTypesResId = intent.getIntExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0
                );
                final String filename = intent.getStringExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME"
                );
                // Saves only when the flag is set and the filename is not empty. A null filename
                // passes this test ("".equals(null) is false), and savePlaylist then rejects it
                // with ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename) == false)
                        &&
                        (
                                intent.getBooleanExtra(
                                        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false
                                )
                        );

                // A CANCEL received before this point stops the request before any builder is
                // created.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else
                if (unexpandedPlaylist != null)
                {
                    final Resources res = this.getResources();
                    if (res != null) {
                        // The builder is stored in the field before use, so CANCEL or onDestroy
                        // can reach it during addTracks and build.
                        this.expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (this.expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Metadata is copied from the unexpanded playlist; only the tracks
                            // come from resources.
                            this.expander.description = unexpandedPlaylist.description;
                            this.expander.artwork = unexpandedPlaylist.artwork;
                            this.expander.author = unexpandedPlaylist.author;
                            this.expander.category = unexpandedPlaylist.category;
                            expandedPlaylist = this.expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked before the null test, so a cancelled build reports CANCELLED_EXPANDING
                // even if build returned a playlist.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                else {
                    // AudioService is told before the static slot is replaced and before the
                    // broadcast is sent.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                }

                if (expandedPlaylist != null)
                {
                    final Intent message = new Intent();
                    message.setAction(
                            "com.dalvitix.dev36.nigerianmusicandartistes.Audio192067.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    );
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the unexpanded playlist in the static slot before broadcaster.sendBroadcast is
                    // called.
                    setPlaylist(expandedPlaylist);
                    message.putExtra(
                            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id
                    );
                    this.broadcaster.sendBroadcast(message);
                }

                // Runs in the same worker call, so PLAYLIST_SAVED or ERROR follows the
                // PLAYLIST_EXPANDED broadcast; expandedPlaylist cannot be null here because that
                // case returned earlier.
                if (saveAfterExpanding)
                {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            } else
            if (
                    "com.dalvitix.dev36.nigerianmusicandartistes.Audio192067.PlaylistManager.action.SAVE".equals(action)
            ) {
                // Saves whatever getPlaylist() holds; savePlaylist sets SAVING again after its own
                // checks.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(
                        getPlaylist(),
                        intent.getStringExtra(
                                "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME"
                        )
                );
            } else
            if (
                    "com.dalvitix.dev36.nigerianmusicandartistes.Audio192067.PlaylistManager.action.CANCEL".equals(action)
            )
            {
            }
        }
    }

    /**
     * Shared by the action and broadcast names in this class; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix()
    {
        return "com.dalvitix.dev36.nigerianmusicandartistes.Audio192067.PlaylistManager.";
    }

    /**
     * Reads filename through a new PlaylistLoader, then rejects the result when it is too old,
     * setting the status for each outcome before returning.
     */
    private Playlist loadPlaylist(
            final String filename
            , final long maxAgeMillisecs
    ) {
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null)
        {
            try
            {
                // The clock is read before load, so the time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();

                this.playlistStore.load(this, filename);
                if (this.playlistStore.hasFailed() == true) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (
                        (this.playlistStore.isCancelled())
                                ||
                                (this.playlistStore.hasFailed() == true)
                        ) {
                    return null;
                }

                // Example: with a max age of 86,400,000 ms, a timestamp 90,000,000 ms before now
                // gives an age of 90,000,000 and the status STALE. A timestamp later than now
                // gives a negative age, which is also STALE. A max age of 0 or less skips both
                // tests.
                final long age = now - this.playlistStore.timestamp;

                if (
                        (maxAgeMillisecs > 0)
                        &&
                        (
                            (age < 0)
                            ||
                            (age > maxAgeMillisecs)
                        )
                    ) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // toPlaylist is called only after the age check passes.
                final Playlist loadedPlaylist = this.playlistStore.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(loadedPlaylist);

                return loadedPlaylist;
            } catch (final FileNotFoundException fnf)
            {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException exception)
            {
                exception.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Writes the playlist to filename through a new PlaylistLoader and reports PLAYLIST_SAVED, or
     * ERROR with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist, a null filename or an empty filename each give ERROR_SAVING before any
        // loader is made.
        if (
                (
                        (
                                (playlist == null)
                                        ||
                                        (filename == null)
                        )
                )
                ||
                ((filename != null) && ("".equals(filename)))
                )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        // Replaces playlistStore, so a CANCEL during the save marks this loader, while onDestroy
        // skips it as long as the status is SAVING.
        this.playlistStore = new Playlist.PlaylistLoader(playlist);

        if (this.playlistStore == null){
            return;
        }

        try
        {
            this.playlistStore.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);

            final Intent message = new Intent();
            message.setAction(
                    "com.dalvitix.dev36.nigerianmusicandartistes.Audio192067.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            message.addCategory(Intent.CATEGORY_DEFAULT);
            message.putExtra(
                    "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                    filename
            );
            this.broadcaster.sendBroadcast(message);
        } catch (final IOException exception)
        {
            exception.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so getStatus called from another component sees the new value
     * once this method returns.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        final SharedPreferences playlistPrefs = this.getSharedPreferences(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio192067.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (playlistPrefs != null) {
            final SharedPreferences.Editor editor = playlistPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status last committed by setStatus, so it works without a running service
     * instance. It returns UNKNOWN when nothing is stored, and valueOf needs the stored text to
     * match a constant name exactly.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences playlistPrefs = context.getSharedPreferences(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio192067.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (
                (playlistPrefs != null)
                        &&
                        (
                                playlistPrefs.contains("STATUS")
                        )
                )
        {
            status = PlaylistStatus.valueOf(
                    playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (
                (status == PlaylistStatus.LOADING)
                        ||
                        (status == PlaylistStatus.EXPANDING)
        );
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (
                (status == PlaylistStatus.SAVING)
                        ||
                        (status == PlaylistStatus.EXPANDING)
        );
    }

    /**
     * Builds a LOAD request with a max age of 0, which disables the staleness check in
     * loadPlaylist, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio192067.PlaylistManager.action.LOAD",
                null,
                context,
                Audio192067_PlaylistManager.class
        );
        intent.putExtra(
                "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                filename
        );
        intent.putExtra(
                "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L
        );
        return intent;
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers see a missing extra
     * rather than a null value.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent message = new Intent();
        message.setAction(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio192067.PlaylistManager.broadcast.ERROR"
        );
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(
                "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS",
                this.status.name()
        );
        if (filename != null) {
            message.putExtra(
                    "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                    filename
            );
        }
        if (playlistId != null) {
            message.putExtra(
                    "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId
            );
        }
        this.broadcaster.sendBroadcast(message);
    }
}
