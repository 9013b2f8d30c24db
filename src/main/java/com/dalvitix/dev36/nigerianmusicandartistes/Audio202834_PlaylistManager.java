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
 * An IntentService for managing the playlist of an audio player.
 */
public class Audio202834_PlaylistManager extends IntentService {
    /** Keeps track of the current playlist.
     * Set by setCurrentPlaylist() and returned by getCurrentPlaylist().
     */
    private static Playlist currentPlaylist = null;

    /** An action to load a playlist file. */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    /**
     * Extra keys use a prefix without Audio202834, unlike the actions and broadcasts. Senders and
     * receivers must use these constants rather than build keys from getActionPrefix().
     */
    private static final String EXTRA_FILENAME =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** An action to build a new playlist from a built-in array of files,
     * titles, etc. */
    private static final String ACTION_EXPAND =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.action.EXPAND";
    /** An integer resource id for the array of audio file URIs for the new
     * playlist tracks */
    private static final String EXTRA_FILES_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
    /** An integer resource id for the array of titles for the new playlist
     * tracks */
    private static final String EXTRA_TITLES_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
    /** An integer resource id for the array of descriptions for the new
     * playlist tracks */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** An integer resource id for the array of track type strings for the new
     * playlist tracks */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** if true, we will save the expanded playlist in a file with name
     * from EXTRA_FILENAME. */
    private static final String EXTRA_SAVE =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** An action to save the currentPlaylist into a file with name from
     * EXTRA_FILENAME. */
    private static final String ACTION_SAVE =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.action.SAVE";

    /** Cancels any loading or expanding playlist action. */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    // The following broadcasts are sent to the app by this service....
    /** Sent to when a playlist is loaded into the currentPlaylist */
    public static final String BROADCAST_PLAYLIST_LOADED =
            // com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.broadcast.PLAYLIST_LOADED
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /** sent when a playlist is NOT loaded into the currentPlaylist */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            // com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** sent to when a playlist is replaced in currentPlaylist with an expanded
     * playlist */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            // com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.broadcast.PLAYLIST_EXPANDED
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** sent to when a playlist is saved into a file */
    private static final String BROADCAST_PLAYLIST_SAVED =
            // com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.broadcast.PLAYLIST_SAVED
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /** sent when an error loading, expanding, or saving a playlist occurs */
    private static final String BROADCAST_ERROR =
            // com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.broadcast.ERROR
            getActionPrefix() + "broadcast.ERROR";

    /** If sent with a BROADCAST_ERROR, the unique playlist ID code for the
     * playlist that was to be expanded or saved. */
    // also used when a playlist is loaded or expanded.
    public static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";

    /** if sent, it indicates the value of the status enum
     * (see getStatus(ContextWrapper)) */
    public static final String EXTRA_STATUS =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";

    // class constants
    private static final String TAG = "Audio202834_PlaylistManager";
    /**
     * 24 * 3600 * 1000 is int arithmetic: 86,400,000 fits in an int and is then widened to long. A
     * larger span, such as 30 days (2,592,000,000), would overflow an int before widening unless
     * one factor is written as a long, like 1000L.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 3600 * 1000; // 1 day

    /** constructor */
    public Audio202834_PlaylistManager() {
        super(TAG); // will name @IntentService worker thread
    }

    /** Set the current playlist.
     *
     * @param playlist: the new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // This field is static, so the current playlist outlives each service instance.
        currentPlaylist = playlist;
    }

    /** Return the current playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // local copies of instance variables.
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written by the worker thread and read or written from the main thread in
     * onStartCommand and onDestroy, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder builder = null;
    /**
     * Only ACTION_CANCEL sets this and nothing here clears it. Once set, every later load or
     * expand handled by this service instance reports as cancelled.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Name of the shared preferences holding the status of the Audio
     * Playlist Manager
     */
    private static final String
            NAME_TAG = "com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager";
    private static final String STATUS_TAG = "STATUS";


//______________________________________________________________________________


    @Override
    public void onCreate() {
        // super.onCreate starts the worker thread. The broadcast manager is set here, before any
        // intent reaches onHandleIntent.
        super.onCreate();
        // create a broadcast manager for this context
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * onDestroy runs on the main thread while the worker may still be busy. The loader is left
     * alone while status is SAVING, so a file write in progress is not cut short. A pending or
     * running builder is always cancelled.
     */
    @Override
    public void onDestroy() {
        /* cancel the loading, but make sure it is not in the middle of
         * saving data to a file first.. */
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
        }

        if ((builder != null) &&
                (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued for the worker. Handling
     * cancel here reaches a load or expand that is already running. The cancel intent is still
     * passed to super, queued, and later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the cancel action can be done in the onStartCommand() so we can
        // stop the IntentService even while it is busy..
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
            }
            if (builder != null) {
                builder.cancel();
            }

            stopSelf();
        }

        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        String playlistId;
        Playlist playlist;

        // if the intent is null, just do nothing...
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // The status is persisted before any work, so other threads calling getStatus see
            // LOADING for the whole load.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);

            /* if a maximum age in milliseconds is provided by caller,
             * then the file is not used if it is older than the provided
             * max age.  By default, the max age is set to 24 hours
             * (see DEFAULT_MAX_AGE). */
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
            // A null or empty filename ends the load with ERROR_LOADING. The error broadcast omits
            // the filename only when it is null.
            if ((filename != null) && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // if the operation was cancelled, send out an error message
            if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((builder != null) && builder.isCancelled()) ) {
                // The builder field keeps the last expand's builder. A cancelled earlier expand
                // therefore also makes this load report CANCELLED_LOADING.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                // on success: Store this playlist in the current playlist
                if (playlist != null) {
                    // the loaded file succeeded, so broadcast a
                    // BROADCAST_PLAYLIST_LOADED so the client can
                    // start preparing the current playlist
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // save the playlist in a known location
                    Audio202834_PlaylistManager.setCurrentPlaylist(playlist);

                    // send the filename and playlist id this was loaded from
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    // The playlist is stored as current before the broadcast goes out. Receivers
                    // that call getCurrentPlaylist get this one.
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);

                    // broadcast it locally (to the app context only)
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // the playlist was not loaded for some reason. Error.
                // The problem might be that the saved version is stale.., etc.

                // broadcast a BROADCAST_PLAYLIST_NOT_LOADED so the client
                // knows to prepare a fresh copy
                Intent broadcastIntent = new Intent();

                // EXTRA_STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // also place the status in the broadcastIntent.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                // send the filename this was trying to load
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                // broadcast it locally to the app context only
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // end of ACTION_LOAD
        }
        else
        if (ACTION_EXPAND.equals(action)) {
            boolean saveAfterLoad;
            Playlist current;

            setStatus(PlaylistStatus.EXPANDING);

            // get the current playlist and its id; without a current
            // playlist there is nothing to expand.
            current = getCurrentPlaylist();
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured before building, so every error broadcast below can name the
            // playlist that was to be expanded.
            playlistId = current.id;

            // We expand the current playlist by using its info.

            /* Get the resource ids of the resource arrays to expand
             * the current playlist. */
            final int fileArrayResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // A missing resource id reads as 0, which getStringArray rejects with
            // Resources.NotFoundException. All four arrays must therefore be supplied with every
            // expand intent.
            final int titleArrayResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionArrayResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypeArrayResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes the empty-string test. If EXTRA_SAVE is true, savePlaylist
            // then rejects it with ERROR_SAVING after the expanded broadcast has gone out.
            saveAfterLoad = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE, false));

            // start building the new playlist from the current playlist

            // stays null unless the new playlist gets built.
            playlist = null;

            /* check to see that the expansion has not been cancelled... */
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {

                // get handles to this app's shared resources
                final Resources res = getResources();
                if (res != null) {
                    // The builder is seeded with the current playlist's id and name. The expanded
                    // playlist's id is what goes out as EXTRA_PLAYLIST_ID on success.
                    builder = new Playlist.PlaylistBuilder(current.id,
                            current.name);

                    if (builder != null) {
                        // get the string arrays containing the resource
                        // file names and other associated text.  These
                        // are built-in to the application APK file.
                        final String[] files =
                                res.getStringArray(fileArrayResId);
                        final String[] titles =
                                res.getStringArray(titleArrayResId);
                        final String[] descriptions =
                                res.getStringArray(descriptionArrayResId);
                        final String[] typeStrings =
                                res.getStringArray(trackTypeArrayResId);

                        /* copy the playlist information from the current
                         * playlist */
                        builder.author = current.author;
                        builder.description = current.description;
                        builder.category = current.category;
                        builder.artwork = current.artwork;

                        // expand the minimal playlist with each of the real
                        // playlist elements
                        playlist = builder.addTracks(files,
                                titles,
                                descriptions,
                                typeStrings)
                                .build();
                    }
                }
            }

            /* check to see that the playlist builder has not been
             * cancelled and we still successfully created a playlist.. */
            if ((builder != null) && builder.isCancelled()) {
                // A cancel can arrive while addTracks or build is running, so the builder is
                // checked again after building.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else
            if (playlist != null) {
                // AudioService is given the expanded playlist. It becomes current only
                // afterwards, just before the broadcast.
                setStatus(PlaylistStatus.EXPANDED);

                /* Let the audio service know that the current playlist
                 * was expanded. */
                AudioService.onPlaylistExpanded(playlist);

                // the expand operation succeeded.
                if (playlist != null) {
                    // broadcast a BROADCAST_PLAYLIST_EXPANDED so the client
                    // knows to prepare a fresh copy
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // save the playlist in a known location
                    Audio202834_PlaylistManager.setCurrentPlaylist(playlist);

                    // also send the playlist id we created
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);

                    // broadcast it locally to the app context only
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // if saveAfterLoad, then save the expanded playlist.
                if (saveAfterLoad) {
                    // Saving follows the expanded broadcast. The status then moves from EXPANDED
                    // to SAVING and ends as SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            }
            else {
                // the playlist was not expanded for some reason.
                // broadcast an error so the client knows.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);

            // get the current playlist, which is the one to save.
            playlist = getCurrentPlaylist();

            // A null current playlist, or a null or empty filename, ends as ERROR_SAVING with an
            // error broadcast.
            savePlaylist(
                    playlist,
                    filename);

            // end of ACTION_SAVE
        } else if (ACTION_CANCEL.equals(action)) {
            // do nothing.  The cancel action can be done in the
            // onStartCommand() so we can stop the IntentService
            // even while it is busy..
        }
        // end of onHandleIntent(Intent)
    }

    /**
     * Load a new playlist file.
     *
     * Actions performed in the worker thread.
     *
     * @param filename: filename of an existing audio playlist file to
     *                  load the playlist from.
     *
     * @param maxAge: the maximum number of milliseconds that the existing
     *                version of the file may have existed before it is
     *                treated as stale.  A value of 0 or less means no limit.
     *
     * @return the {@link Playlist} that was loaded from the file,
     *         or null if one could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long now, length;

        // This stays null when the load was cancelled, failed, threw, or found a stale file.
        Playlist newPlaylist = null;

        // Create a loader and set up the loader for the playlist...
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        // get the current time (as the difference between the
        // current system clock and January 1, 1970)
        now = System.currentTimeMillis();

        // now is taken before load, so the file's age is measured from when loading began. With
        // maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds the limit
        // and the file is STALE. A timestamp later than now gives a negative age, which also
        // counts as STALE unless maxAge is 0 or less.
        try {
            // read the playlist file
            loader.load(this, filename);

            // now examine whether the loading was cancelled or failed,
            // and whether the file is too old to be used...
            if (loader.isCancelled() || loader.hasFailed()) {
                // nothing was loaded that can be used.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                /* the age of the saved file */
                length = now - loader.timestamp;

                /* if the saved file is older than the maximum age (or its
                 * time lies in the future) */
                if ((maxAge > 0) &&
                        ((length < 0) || (length > maxAge))) {
                    /* the saved file is stale */
                    setStatus(PlaylistStatus.STALE);
                } else {
                    /* the saved file is fresh enough, so use it */
                    newPlaylist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // hand the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            }
        } catch (FileNotFoundException fnf) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first. It
            // is the only path that reports NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newPlaylist;
    }

    /**
     * Save the new (expanded) playlist to a file.
     *
     * Actions performed in the worker thread.
     *
     * @param playlist: the playlist to save.
     *
     * @param filename: filename to save to.
     */
    private void savePlaylist(Playlist playlist,
                                      String filename) {
        Intent broadcastIntent;

        // Nothing is written for a null playlist or a null or empty filename.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,
                    null);
            return;
        }

        // Save the current playlist.
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field with a saving loader, so later cancels target it.
        // onDestroy skips it while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this,
                    filename);

            // successfully saved the file
            setStatus(PlaylistStatus.SAVED);
            /*
             The playlist was saved, so broadcast a BROADCAST_PLAYLIST_SAVED
             so the client can start
             preparing the current playlist.. */
            broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);

            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // send the filename the playlist was saved to
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            // broadcast it locally to the app context only
            broadcastManager.sendBroadcast(broadcastIntent);

            // Returning here keeps the success path from falling through to the error status and
            // broadcast below.
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the status of this manager
     * @param status the new status, also stored in the shared preferences
     */
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously. Once setStatus returns, getStatus from any thread reads the
        // new value.
        this.status = status;
        // save the status in a known location in the application's shared
        // preferences.
        SharedPreferences sharedPref =
                getSharedPreferences(NAME_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (sharedPref != null) {
            editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(STATUS_TAG, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Get the status of the most recent playlist loading or saving operation.
     *
     * Works from other threads than the worker thread by reading from
     * the application's shared preferences.
     *
     * @param wrapper: context wrapper used to read the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // read the status from its known location in the application's
        // shared preferences.
        SharedPreferences sharedPref =
                wrapper.getSharedPreferences(NAME_TAG,
                        Context.MODE_PRIVATE);

        if ((sharedPref != null) && sharedPref.contains(STATUS_TAG)) {
            // valueOf throws IllegalArgumentException for a stored name that is not a current
            // constant. Renaming or removing a PlaylistStatus constant breaks reading a value
            // stored under the old name.
            status = PlaylistStatus.valueOf(sharedPref.getString(STATUS_TAG,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /** Return true if the status is EXPANDING */
    static boolean isExpanding(ContextWrapper wrapper) {
        // The persisted status outlives the service instance. It keeps the last value written
        // until another operation runs.
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /** Return true if the status is LOADING or EXPANDING */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus (wrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /** Return true if the status is SAVING or EXPANDING */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus (wrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    //----------------------------------------------------------------------------
    // Static method to create the intent the app can use to load a
    // playlist with this service manager:
    //----------------------------------------------------------------------------

    /** Return the load playlist intent for a file name,
     * with no maximum age. */
    static Intent createLoadIntent (Context context,
                                             String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audio202834_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check entirely, overriding DEFAULT_MAX_AGE. A saved
        // file of any age, or with a future timestamp, is accepted.
        intent.putExtra(EXTRA_MAX_AGE, (long)0);

        return intent;
    }

    /** Broadcast an error message involving a resource identity.
     *
     * @param filename: if not null, the filename for the current
     *                  playlist (file is either being expanded from resources,
     *                  loaded, or saved to).
     * @param playlistId: if not null, the unique identifier for the playlist that
     *              was loaded, expanded, or saved.
     */
    private void broadcastError (String filename,
                                 String playlistId ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read here, so callers set the final status before calling this
        // method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // place any EXTRA_ items into the broadcast intent
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME,
                    filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }

        // broadcast it locally (to the app context only)
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Return the action prefix for this service */
    public static String getActionPrefix() {
        // This returns a literal and reads no static field. That lets the constants above call it
        // during class initialisation regardless of their order.
        return "com.dalvitix.dev36.nigerianmusicandartistes.Audio202834" +
                ".PlaylistManager.";
    }
}
