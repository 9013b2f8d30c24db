/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading from a file,
 * expanding from string-array resources, and saving. It reports each outcome through local
 * broadcasts. Every step records a PlaylistStatus both in the volatile field and in shared
 * preferences, so callers can read it through getStatus() even after the service has stopped.
 * Cancellation is intercepted in onStartCommand() on the main thread, which sets a flag and
 * cancels the loader and builder held in volatile fields while the worker thread may still be
 * using them. The static currentPlaylist holds the shared result: load and expand replace it, and
 * expand and save read it.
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
 * An {@link IntentService} subclass for handling playlist actions (loading,
 * expanding or saving a playlist) on a background thread, instead of on the
 * UI thread.
 */
public class Audio190226_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate(), before any intent reaches onHandleIntent(); every result and error
     * is sent through it, so only receivers registered in this app's process are notified.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String PACKAGE_NAME = "com.dalvitix.dev36.nigerianmusicandartistes";

    /**
     * Shared prefix of the action names and broadcast names below.
     */
    public static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio190226.PlaylistManager.";

    /** Name of the preferences file holding the service status. */
    private static final String PREFS_NAME = PACKAGE_NAME + ".Audio190226.PlaylistManager";
    /**
     * Key under which setStatus() stores PlaylistStatus.name(); getStatus() turns it back into a
     * value with valueOf().
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Acted on only in onStartCommand(); onHandleIntent() receives it too but does nothing with
     * it.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Used as the input extra of the load, expand and save actions, and also as an extra of the
     * loaded, not-loaded, saved and error broadcasts.
     */
    public static final String EXTRA_FILENAME = PACKAGE_NAME +
            ".PlaylistManager.extra.FILENAME";
    /**
     * Sent when a load yields a playlist, carrying EXTRA_FILENAME and the EXTRA_PLAYLIST_ID of the
     * new currentPlaylist.
     */
    public static final String NOTIFY_FILENAME = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * These four carry string-array resource ids for the expand action; each defaults to 0 when
     * the extra is absent.
     */
    static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Defaults to false; a save after expansion also needs EXTRA_FILENAME to differ from the empty
     * string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME +
            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String NOTIFY_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String NOTIFY_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Largest accepted age of the stored playlist, in milliseconds; onHandleIntent() defaults it
     * to one day, and a value of 0 or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Sent when a load ends without a playlist and was not cancelled; EXTRA_STATUS then names the
     * reason, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    static final String NOTIFY_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String NOTIFY_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    /**
     * The tracks and other metadata in the current in-memory playlist.
     */
    private static Playlist currentPlaylist;

    /** Current playlist loading/expanding status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These three are written or cancelled from the main thread in onStartCommand() and
     * onDestroy() while the worker thread uses them, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by the cancel action and never cleared in this class, so load and expand requests
     * handled afterwards by the same instance are reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio190226_PlaylistManager() {
        super("Audio190226_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so the playlist outlives any single service instance and is shared with other
     * classes in the package.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel pending loading or saving unless a save is in progress, and any running expansion.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoadState.cancelledState;

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread, unlike onHandleIntent(), so a cancel takes effect while a job is
     * still running instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)  {
        if (intent != null) {
            // Cancellation is handled here, before the intent is queued for onHandleIntent().
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Synchronously cancel loading and expanding.
                cancelled = true;

                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.cancelledState;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Ending the service also runs onDestroy(), which cancels a pending or running
                // loader or builder again.
                stopSelf();
            }
        }

        // The cancel intent is still handed to IntentService and queued; onHandleIntent() later
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService lifecycle. Called automatically by the Android OS, on a background thread.
     * @param intent the action to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one at a time, so the branches below never run
        // concurrently within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default age is 24 × 60 × 60 × 1000 = 86,400,000 ms; createLoadIntent() passes 0
                // instead, which skips the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L);
                // A null or empty name fails at once with ERROR_LOADING and an error broadcast,
                // which carries the name only if it is non-null.
                if (filename != null && !"".equals(filename)) {
                    handleLoad(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: flag true with filename "a.pls" gives true; an empty filename gives
                    // false; a missing (null) filename gives true and is later rejected by
                    // savePlaylist() with ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist playlist;
                    // Captured once so the check before expanding and the outcome check below
                    // agree; a cancel arriving during the expansion is caught through
                    // playlistExpander.isCancelled() instead.
                    final boolean cancelledEarly = cancelled;
                    if (cancelledEarly) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                    } else {
                        playlist = handleExpand(sourcePlaylist, filesResId, titlesResId, descriptionsResId, typesResId);
                    }
                    if (cancelledEarly) {
                        // Already reported above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(NOTIFY_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist() see the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (shouldSave) {
                            // savePlaylist() moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED is not the final stored status when a save
                            // follows.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // With SAVING stored, onDestroy() leaves the loader running; a null
                // currentPlaylist or a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when the loader finishes neither cancelled nor failed and its
     * timestamp lies within maxAge; otherwise it returns null with the reason in status, and a
     * cancelled load leaves status at LOADING for handleLoad() to change.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field rather than a local, so onStartCommand() and onDestroy() can cancel it
        // while load() runs.
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // Taken before load(), so the time spent reading the file is not counted in the
                // age.
                final long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A cancelled loader is reported as such by handleLoad(); only a
                // loader neither cancelled nor failed can yield a playlist.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = currentTime - playlistFile.timestamp;

                    // Example: maxAge 86,400,000 and a file stamped 90,000,000 ms ago give age >
                    // maxAge, so the status is STALE and null is returned; a timestamp in the
                    // future gives age < 0 and is also stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called before handleLoad() checks for cancellation and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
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
     * Any of the three cancellation signals, including a cancelled earlier expansion, overrides
     * the result; otherwise a playlist becomes currentPlaylist and is announced, and null sends
     * NOTIFY_NOT_LOADED with the status loadPlaylist() set.
     */
    private void handleLoad(final String filename, final long maxAge) {
        final Playlist playlist = loadPlaylist(filename, maxAge);

        if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        } else if (playlist != null) {
            // Notify local receivers that the playlist was loaded.
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(NOTIFY_FILENAME);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(NOTIFY_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Builds a new playlist that keeps the source's id, name, author, artwork, description and
     * category but takes its tracks only from the four string-array resources; the source's own
     * tracks are not passed to the builder, and null is returned if the source or resources are
     * null.
     */
    private Playlist handleExpand(final Playlist sourcePlaylist, final int filesResId, final int titlesResId,
                                  final int descriptionsResId, final int typesResId)
    {
        Playlist expandedPlaylist = null;

        if (sourcePlaylist != null) {
            final Resources resources = getResources();

            if (resources != null) {
                // Stored in the field before tracks are added, so a cancel can reach the builder
                // during addTracks() and build().
                playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

                if (playlistExpander != null) {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] types = resources.getStringArray(typesResId);
                    playlistExpander.author = sourcePlaylist.author;
                    playlistExpander.artwork = sourcePlaylist.artwork;
                    playlistExpander.description = sourcePlaylist.description;
                    playlistExpander.category = sourcePlaylist.category;
                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                }
            }
        }

        return expandedPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename; otherwise writes through a new loader
     * that wraps the playlist and sends NOTIFY_SAVED, or reports ERROR_SAVING on IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename))  {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because after an expansion the status is EXPANDED; SAVING also keeps
        // onDestroy() from cancelling the loader stored next.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);

        if (playlistFile == null)
            return;

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Notify local receivers that the playlist was saved.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(NOTIFY_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the name with commit(), which writes synchronously, so
     * getStatus() sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;

        final SharedPreferences sp =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /** Check the status of the service, even if it is no longer running. */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value rather than the field, so it works without a running service
        // instance; it returns UNKNOWN when nothing has been stored yet.
        final SharedPreferences sp =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        if (sp != null) {
            if (sp.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /** Check if the play queue is being worked on. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Like the two helpers below, this judges by the stored status from getStatus(), not the
        // live field.
        final PlaylistStatus playlistStatus = getStatus(context);

        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /** Check if the play queue is being worked on. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);

        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /** Check if the play queue is being worked on. */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent for this service that loads the given playlist file without checking its age.
     * @param context A context.
     * @param filename The name of the playlist file to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio190226_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Stored explicitly as 0 because a missing extra would make onHandleIntent() fall back to
        // one day.
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /** Send the client an error notification. */
    private void broadcastError(String filename, String playlistId) {
        // Reads the status field, so callers set the status first; the filename and playlist id
        // are added only when non-null.
        Intent intent = new Intent();
        intent.setAction(NOTIFY_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }
}
