/*
 * Runs playlist jobs one at a time on the service's worker thread: LOAD reads a playlist file,
 * EXPAND rebuilds the current playlist from four string-array resources and can then save it, and
 * SAVE writes the current playlist out. Each outcome is reported as a local broadcast. Each status
 * change is also committed to shared preferences, so the static helpers can tell other components
 * what the service is doing without binding to it. The loaded or expanded playlist lives in a
 * static field, so a later EXPAND or SAVE, even in a new service instance, works on it.
 * Cancellation arrives on the main thread through onStartCommand and reaches the running job
 * through the volatile loader and expander fields, which onHandleIntent checks after each long
 * step.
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

public class Audio189868_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix; extras use EXTRA_PREFIX, which is a different
     * string, so receivers must use the constants rather than build keys by hand.
     */
    private static final String ACTION_PREFIX =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio189868.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    /**
     * Shared preferences file holding the last status, so the status outlives this instance and
     * can be read through getStatus.
     */
    public static final String PLAYLIST_MANAGER_PREFERENCES_FILENAME =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio189868.PlaylistManager";
    public static final String PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY = "STATUS";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this class, so once a CANCEL arrives every later job in this
     * instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist survives the service being destroyed between requests; EXPAND reads
     * it and both LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds whichever loader is working, for a load or for a save, so the main thread can cancel
     * it; volatile for that cross-thread hand-off.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() { return ACTION_PREFIX; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { Audio189868_PlaylistManager.currentPlaylist = playlist; }

    public Audio189868_PlaylistManager() { super("Audio189868_PlaylistManager"); }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is aborted, unless the loader is busy saving
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
            }
        }

        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service even with requests still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }

        // The CANCEL intent is still handed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is one day: 24*60*60*1000 = 86,400,000 ms, which still
                // fits in an int before widening to long. A value of zero or less turns the age
                // check off.
                final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, MAX_AGE_MILLISECS);
                // Cancellation is checked only after the load returns, because onStartCommand or
                // onDestroy may have cancelled the loader while it ran; a cancelled expander from
                // an earlier EXPAND also counts.
                if(cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(playlist != null) {
                    if(playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status name tells receivers which failure loadPlaylist hit: STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist pl = currentPlaylist;
                if(pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = pl.id;
                // Each id defaults to 0 when absent, and 0 is never a valid resource id, so
                // callers must supply all four or getStringArray throws.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; in that case savePlaylist rejects it and
                // reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else if(pl != null) {
                    final Resources resources = getResources();
                    if(resources != null) {
                        // The builder gets only the id and name, and the other fields are copied
                        // below, so the expanded playlist's tracks come solely from the four
                        // resource arrays.
                        expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
                        if(expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = pl.description;
                            expander.artwork = pl.artwork;
                            expander.author = pl.author;
                            expander.category = pl.category;
                            playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build because onStartCommand or onDestroy may cancel the expander
                // while it adds tracks.
                if((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if(playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if(saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING plus an error
                // broadcast.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns null on every failure, and the status set here tells which: STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled loader returns null and leaves status as it was.
     */
    private Playlist loadPlaylist(final String filename, final long MAX_AGE_MILLISECS) {
        // Stored in the field before load starts so onStartCommand and onDestroy can cancel this
        // load.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if(loader != null) {
            try {
                // Taken before load, so the time the load itself takes is not counted toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled()) {
                    return null;
                }
                if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: with the one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms
                // ago is STALE. A timestamp in the future gives a negative age and is also STALE.
                final long ageInMilliSecs = now - loader.timestamp;
                if((MAX_AGE_MILLISECS > 0) &&
                        ((ageInMilliSecs < 0) || (ageInMilliSecs > MAX_AGE_MILLISECS)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                // Other I/O errors fall through to ERROR_LOADING below.
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because EXPAND calls this method directly while status is still EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // Reusing the loader field lets cancellation reach the save too, which onDestroy avoids
        // while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if(loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first because broadcastError reads it. commit writes synchronously on
     * the worker thread, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences preferences =
                this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILENAME, 0);
        if(preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, not the field, so it works from any component; UNKNOWN if
     * nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences =
                context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILENAME, 0);
        if((preferences != null) &&
                preferences.contains(PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(preferences.getString(
                    PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, so callers waiting on a load also wait out an
        // expansion.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Explicit intent to this service whose max age of 0 skips the age check, so the file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(
                Audio189868_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio189868_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Zero disables the age check

        return intent;
    }

    /**
     * Sends the current status name, so callers set the status before calling; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
