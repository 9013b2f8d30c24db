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
 * Intent service that loads, expands and saves playlists in the background and broadcasts the
 * results locally.
 */
public class Audio188402_PlaylistManager extends IntentService {
    // --------------------------------------------------------------------------------------------
    // Instance Variables
    // --------------------------------------------------------------------------------------------

    // ~ Static ---------------------------------------------------------------------------------------------

    // The currently loaded playlist, if any
    private static Playlist currentPlaylist;

    // ~ Playlist Load -----------------------------------------------------------------------------

    // Loads or saves the playlist object in the background
    private volatile Playlist.PlaylistLoader playlistLoader;


    // ~ Playlist Expander -------------------------------------------------------------------------

    // Expands the playlist in the background
    private volatile Playlist.PlaylistBuilder playlistExpander;


    // ~ Local Broadcast Manager -------------------------------------------------------------------

    // Broadcasts to manager
    private LocalBroadcastManager localBroadcastManager;


    // ~ Status ------------------------------------------------------------------------------------

    // Current status of the playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    // ~ Flags -------------------------------------------------------------------------------------

    // Cancelled by user?
    private volatile boolean cancelled;


    // --------------------------------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------------------------------

    /**
     * CONSTRUCTOR
     */
    public Audio188402_PlaylistManager() {
        // The name is given to the worker thread on which onHandleIntent handles queued intents
        // one at a time.
        super("Audio188402_PlaylistManager");
    }


    // --------------------------------------------------------------------------------------------
    // Method Definitions
    // --------------------------------------------------------------------------------------------

    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so it is shared by every instance of the service and by callers in the same
        // process. broadcastLoaded and broadcastExpanded also replace it.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Called at creation time.
     */
    @Override
    public void onCreate() {
        // localBroadcastManager must be set here, before any intent is handled, because every
        // broadcast below calls it without a null check.
        super.onCreate();

        // Track broadcaster
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Called at destroy time.
     */
    @Override
    public void onDestroy() {
        // Cancel the current loader if it is still loading
        if (status != PlaylistStatus.SAVING) {
            // While SAVING, playlistLoader holds the save task, so it is left running and only a
            // load is cancelled here.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
            }
        }

        // Cancel the current expander if it is still expanding
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Called when a request is made to start the intent service. A cancel request stops the
     * current loader and expander and then stops the service.
     *
     * @param intent  Intent
     * @param flags   Flags
     * @param startId Start ID
     *
     * @return Start mode returned by the base class
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. A cancel therefore takes
        // effect while an earlier load or expand is still running on the worker thread, not after
        // it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel the current loader if it is still a loading
                if (playlistLoader != null) {
                    // The loader and expander fields are volatile because the worker thread writes
                    // them and this thread reads them. A cancel that arrives while no task exists
                    // only sets the flag.
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }

                // Cancel the current expander if it is still expanding
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stop ourself
                stopSelf();
            }
        }

        // The base class still queues the intent, so onHandleIntent also receives ACTION_CANCEL
        // and does nothing with it. The cancelled flag is never reset, so it affects every later
        // intent handled by this instance.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Called when the intent service is started in response to an intent.
     *
     * @param intent Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent is null when the service is restarted with no pending intent. In that case
        // nothing is done.
        if (intent != null) {
            final String action = intent.getAction();

            // Load
            if (ACTION_LOAD.equals(action)) {
                // Set the initial status
                setStatus(PlaylistStatus.LOADING);

                // Options
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86400000 ms, which is 24 hours. createLoadIntent passes 0, which
                // turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Valid file name?
                if (filename == null || "".equals(filename)) {
                    // Both a null and an empty name are rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load it
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancelled?
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Cancellation is checked before the result, so a cancelled request is
                    // reported as an error even if a playlist was loaded.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

                // Not loaded?
                else if (playlist == null) {
                    // A null result covers stale, not-found, failed and I/O-error loads. The
                    // status set inside loadPlaylist tells receivers which one it was.
                    broadcastNotLoaded(filename);
                }

                // Broadcast
                else {
                    // broadcastLoaded also makes this the current playlist.
                    broadcastLoaded(filename, playlist);
                }
            }

            // Expand
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist to expand
                Playlist playlist = currentPlaylist;

                // Valid playlist?
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, null);
                    return;
                }

                // Expanded playlist
                Playlist expandedPlaylist = null;

                // Original playlist playlistId
                String playlistId = playlist.id;

                // Options
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // All four resource IDs must be supplied. The default 0 is never a valid resource
                // ID, and getStringArray throws Resources.NotFoundException for it.
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it and broadcasts
                // ERROR_SAVING after the EXPANDED broadcast.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Cancelled?
                if (cancelled) {
                    // A cancel that arrives before expansion starts skips expansion and reports
                    // the original playlist ID.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlist.id);
                    return;
                }

                // Expand it
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The field is assigned before addTracks() runs, so a cancel from
                        // onStartCommand can reach this expander while it works.
                        playlistExpander = new Playlist.PlaylistBuilder(
                                playlist.id, playlist.name);

                        // Can expand?
                        if (playlistExpander != null) {
                            // Get the arrays that will be used to expand the playlist
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descs = resources.getStringArray(descsId);
                            String[] types = resources.getStringArray(typesId);

                            // Carry over original playlist's properties
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;
                            playlistExpander.description = playlist.description;

                            // Expand the playlist
                            expandedPlaylist = playlistExpander
                                    .addTracks(files, titles, descs, types).build();
                        }
                    }
                }

                // Cancelled?
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // This is checked after addTracks() returns, so a cancel during expansion
                    // discards a playlist even if one was built.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                }

                // Broadcast error?
                else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }

                // Broadcast
                else {
                    // AudioService, currentPlaylist and the broadcast all get the expanded
                    // playlist.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Register with AudioService too
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast
                    broadcastExpanded(expandedPlaylist);

                    // Also save?
                    if (saveAfterExpanding) {
                        // The save runs after the EXPANDED broadcast, so listeners see the
                        // expanded playlist before the file is written. The status then moves on
                        // to SAVING and SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            }

            // Save
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // This is the current playlist at the moment the intent is handled, not when the
                // save was requested.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null playlist or a missing filename is reported as ERROR_SAVING.
                savePlaylist(playlist, filename);
            }

            // Cancel
            else if (ACTION_CANCEL.equals(action)) {
                // Actual cancellation happens in onStartCommand above.
            }
        }
    }


    /**
     * Loads a playlist.
     *
     * @param filename      Filename to load
     * @param maxAgeMillsec Maximum age allowed for the file.
     *
     * @return Loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillsec) {
        // Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O
        // error. Only a fresh file yields a playlist.
        Playlist playlist = null;

        // Create the playlist loader background process
        playlistLoader = new Playlist.PlaylistLoader();
        // The task is stored in the field rather than a local so that onStartCommand and onDestroy
        // can cancel it.
        if (playlistLoader == null) {
            return null;
        }

        // Load it
        try {
            // Current system time
            long nowMillsec = System.currentTimeMillis();

            // Start
            playlistLoader.load(this, filename);

            // Cancelled?
            if (playlistLoader != null && (playlistLoader.isCancelled()
                    || playlistLoader.hasFailed())) {
                // A failed load sets ERROR_LOADING. The caller reports CANCELLED_LOADING or
                // broadcasts the status as it stands.
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Fresh?
            long ageMillisec = nowMillsec - playlistLoader.timestamp;
            // A maxAge of 0 or less accepts any file. A negative age, meaning a timestamp later
            // than now, counts as stale. For example, with a max of 86400000, a file written 25 h
            // ago has an age of 90000000 and is stale. The time is taken before load(), so load
            // time does not add to the age.
            if (maxAgeMillsec <= 0 || (ageMillisec >= 0 && ageMillisec <= maxAgeMillsec)) {
                playlist = playlistLoader.toPlaylist(this);

                // Fresh
                setStatus(PlaylistStatus.FRESH);

                // Register with AudioService too
                AudioService.onPlaylistLoaded(playlist);
            }

            // Stale
            else {
                // A stale file is not converted, so the caller broadcasts NOT_LOADED with status
                // STALE.
                setStatus(PlaylistStatus.STALE);
            }
        }

        // Identify a missing file version of the playlist
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first.
            // Otherwise this case could not be told apart from other I/O errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        }

        // Identify an invalid file version of the playlist
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Done
        return playlist;
    }


    /**
     * Saves the playlist and broadcasts the filename when it's done.
     *
     * @param playlist Playlist
     * @param filename Filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Valid?
        if (playlist == null || filename == null || "".equals(filename)) {
            // No task is created for invalid input, and the filename, which may be null, is
            // omitted from the error broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Mark saving
        setStatus(PlaylistStatus.SAVING);

        // Create the playlist loader background process
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        // playlistLoader is reused for saving. onDestroy skips cancelling it while the status is
        // SAVING.
        if (playlistLoader == null) {
            return;
        }

        // Save it
        try {
            // This blocks the worker thread until the file is written. Later queued intents wait
            // for it.
            playlistLoader.save(this, filename);

            // Broadcast
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(i);
        }
        // Identify an invalid file version of the playlist
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The status is set before broadcastError, because the broadcast carries the current
            // status name.
            broadcastError(filename, null);
        }
    }


    /**
     * Sets the status and stores it in a shared preference so that status can be queried even if
     * this intent service restarted.
     *
     * @param status Status
     */
    private void setStatus(PlaylistStatus status) {
        // Set it
        this.status = status;

        // Persist it
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER, 0);
        // Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously, so getStatus sees the new
        // value as soon as this returns, even from a new service instance.
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Put field
                editor.putString(STATUS, status.name());

                // Commit
                editor.commit();
            }
        }
    }


    /**
     * Gets the current saved status of the playlist manager.
     *
     * @param context Context
     *
     * @return Saved status, or UNKNOWN if none was saved
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get from the preference bundle
        SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER, 0);
        // valueOf throws IllegalArgumentException for a stored name that no longer matches a
        // constant, so renaming a PlaylistStatus constant breaks reading older saved values.
        if (sp != null && sp.contains(STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(
                    STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * Gets a value indicating if the playlist is currently expanding.
     *
     * @param context Context
     *
     * @return <b>true<b> if expanding, otherwise <b>false</b>.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Get from the preference bundle
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * Gets a value indicating if the playlist is currently loading or expanding.
     *
     * @param context Context
     *
     * @return <b>true<b> if loading or expanding, otherwise <b>false</b>.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Get from the preference bundle
        PlaylistStatus status = getStatus(context);
        // This reads the persisted value, so it reflects the last status written by any service
        // instance, including one that is no longer running.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Gets a value indicating if the playlist is currently saving or expanding.
     *
     * @param context Context
     *
     * @return <b>true<b> if saving or expanding, otherwise <b>false</b>.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Get from the preference bundle
        PlaylistStatus status = getStatus(context);
        // SAVING also appears while a save follows an expansion, after EXPANDED has been
        // broadcast.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Creates a typical intent used to start a playlist load.
     *
     * @param context  Context
     * @param filename Filename to load
     *
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes this intent start only this service.
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio188402_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist, so a playlist file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Broadcasts an error
     *
     * @param filename Filename that was loaded or saved
     * @param playlistId Playlist ID of the playlist used, if any
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status.name() is read at broadcast time, so receivers see the status set just before
        // this call.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // The filename and ID extras are omitted when null, so receivers must handle their
        // absence.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Broadcasts that a playlist was not loaded, along with the current status.
     *
     * @param filename Filename that was loaded or saved
     */
    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Callers pass only a non-empty filename here, so this extra is always present.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Broadcasts that a playlist was loaded.
     *
     * @param filename Filename that was loaded or saved
     * @param playlist Loaded playlist. (may be <b>null</b>)
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before broadcasting, so a receiver calling getCurrentPlaylist
            // sees the new playlist.
            Audio188402_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }


    /**
     * Broadcasts that a playlist was expanded.
     *
     * @param playlist Loaded playlist. (may be <b>null</b>)
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before broadcasting, so a receiver calling
            // getCurrentPlaylist gets the expanded playlist.
            Audio188402_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }


    // --------------------------------------------------------------------------------------------
    // Public Constants
    // --------------------------------------------------------------------------------------------

    // Name of the shared preferences and prefix of the broadcast actions
    private static final String PLAYLIST_MANAGER =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio188402.PlaylistManager";

    // Shared preference key of the persisted status
    private static final String STATUS = "STATUS";

    /**
     * Actions and Intents
     */

    // ~ LOAD --------------------------------------------------------------------------------------

    // Action to load a playlist file
    public static final String ACTION_LOAD =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio188402.PlaylistManager.action.LOAD";

    // Data extras
    // --- LOAD ---
    /**
     * String containing the file name of the playlist to load.
     */
    public static final String EXTRA_FILENAME =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";

    /**
     * Maximum allowed age of the playlist file before it is considered too old.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the status at the time of the broadcast.
     */
    public static final String EXTRA_STATUS =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";

    /**
     * ID of the playlist the broadcast refers to.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";


    // ~ SAVE --------------------------------------------------------------------------------------

    // Action to save a playlist file
    public static final String ACTION_SAVE =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio188402.PlaylistManager.action.SAVE";

    // Data extras
    // --- SAVE ---
    // Note: Use EXTRA_FILENAME above for the file name of the playlist to save


    // ~ EXPAND ------------------------------------------------------------------------------------

    // Action to expand a playlist
    public static final String ACTION_EXPAND =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio188402.PlaylistManager.action.EXPAND";

    // Data extras
    // --- EXPAND ---
    /**
     * Resource ID of the string array with the expanded file names.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Resource ID of the string array with the expanded song titles.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Resource ID of the string array with the expanded song descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Resource ID of the string array with the expanded track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * <b>true</b> to save the playlist to the name provided by EXTRA_FILENAME after expansion
     * completes. Otherwise, <b>false</b> to skip this step.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    // ~ CANCEL ------------------------------------------------------------------------------------

    // Action to cancel the previous load, save or expand operation
    public static final String ACTION_CANCEL =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio188402.PlaylistManager.action.CANCEL";


    // ~ LOADED ------------------------------------------------------------------------------------

    // Action broadcasted when a playlist was loaded
    public static final String PLAYLIST_LOADED =
            PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";


    // ~ NOT LOADED --------------------------------------------------------------------------------

    // Action broadcasted when a playlist was not loaded
    public static final String PLAYLIST_NOT_LOADED =
            PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";


    // ~ EXPANDED ----------------------------------------------------------------------------------

    // Action broadcasted when a playlist expands
    public static final String PLAYLIST_EXPANDED =
            PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";


    // ~ SAVED -------------------------------------------------------------------------------------

    // Action broadcasted when a playlist was saved.
    public static final String PLAYLIST_SAVED =
            PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";


    // ~ ERROR -------------------------------------------------------------------------------------

    // Action broadcasted when an error occurred while loading, expanding or saving a playlist
    public static final String PLAYLIST_ERROR =
            PLAYLIST_MANAGER + ".broadcast.ERROR";


    // --------------------------------------------------------------------------------------------
    // Getters
    // --------------------------------------------------------------------------------------------

    /**
     * Gets the playlist loader action prefix that characterizes the actions used by this class.
     *
     * @return Prefix
     */
    public static String getActionPrefix() {
        // Every ACTION_ and broadcast action string starts with this prefix. The EXTRA_ keys do
        // not.
        return PLAYLIST_MANAGER + ".";
    }

}
