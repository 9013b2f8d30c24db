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
	  An Android IntentService used to handle operations relating to Playlists.<br />
	  Currently, the supported operations are: Loading, Expanding, and Saving.<br />
	  Once the operations have been completed, the service uses local broadcasts to communicate the:
	  + Status of the playlist requested (ie. "FRESH", "EXPANDED", "LOADING", "ERROR_LOADING", ...)<br />
	  + Playlist itself (referenced by its playlist id)<br />
	  + Any associated error(s).<br />
	  <br />
	  Usage:<br />
	  Use the appropriate static method to obtain the Intent, or build an Intent with one of the actions,
	  and then call startService.
  */
public class Audio190210_PlaylistManager extends IntentService
{
	/**
	  Returns the String with which the intent actions and broadcasts are prefixed.
	*/
    public static String getActionPrefix() {
        // This prefix builds every action and broadcast name and, minus its trailing dot, names
        // the preferences file holding the status. Changing it orphans the stored status and any
        // receiver matching the old names.
        return "com.dalvitix.dev36.nigerianmusicandartistes.Audio190210.PlaylistManager.";
    }
	/** Action to Load the Playlist found at the filename specified by {@link #EXTRA_FILENAME}. */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/** Action to expand the current playlist.  The Extras that can be passed include:<br />
	  + {@link #EXTRA_FILENAME}<br />
	  + {@link #EXTRA_SAVE_AFTER_EXPANDING}<br />
	  + {@link #EXTRA_FILES_RES_ID}<br />
	  + {@link #EXTRA_TITLES_RES_ID}<br />
	  + {@link #EXTRA_DESCRIPTIONS_RES_ID}<br />
	  + {@link #EXTRA_TRACK_TYPES_RES_ID} */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/** Action to Save the current Playlist to the file named by {@link #EXTRA_FILENAME}. */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/** Cancel Action to cancel the Loading, Expanding, or Saving Actions. */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	  The id of the playlist that was loaded or expanded, or that caused an error.
	*/
    public  static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";
	/**
	  When using ACTION_LOAD:<br />
	  The name of the file to load the playlist from<br />
	  <br />
	  When using ACTION_EXPAND:<br />
	  The name of the file to save the playlist (to) after its successfully been Expanded.<br />
	  <br />
	  When using ACTION_SAVE:<br />
	  The name of the file to save the playlist to<br />
	*/
    public  static final String EXTRA_FILENAME = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
	/**
	  The Maximum Age (in Milliseconds) of a saved playlist before it is deemed "Stale" and not loaded.<br />
	  <br />
	  defaults to twenty four hours (86400000L milliseconds). A value of 0L or less disables the check.<br />
	  <br />
	  Used in: ACTION_LOAD
	*/
    public  static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	  Specifies a flag indicating whether to save the playlist after expanding it.<br />
	  A value of {@code TRUE} will save the playlist to {@link #EXTRA_FILENAME}, while a value of {@code FALSE} will not.<br />
	  The flag is ignored when {@link #EXTRA_FILENAME} is empty.<br />
	  By default, playlists are NOT saved after being expanded.<br />
	  <br />
	  Used in: ACTION_EXPAND
	*/
    public  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	  The resource ID of the string array holding the track files used to build the expanded Playlist.<br />
	  <br />
	  Used in: ACTION_EXPAND
	*/
    public  static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
	/**
	  The resource ID of the string array holding the track titles used to build the expanded Playlist.<br />
	  <br />
	  Used in: ACTION_EXPAND
	*/
    public  static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
	/**
	  The resource ID of the string array holding the track descriptions used to build the expanded Playlist.<br />
	  <br />
	  Used in: ACTION_EXPAND
	*/
    public  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	  The resource ID of the string array holding the track types used to build the expanded Playlist.<br />
	  <br />
	  Used in: ACTION_EXPAND
	*/
    public  static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An action to broadcast to show that a playlist was loaded successfully.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * An action to broadcast to show that a playlist was <b>NOT</b> loaded.<br />
     * The status (EXTRA_STATUS) is returned.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /*
	  The extra value that holds the name of the current status.
	*/
    public static final String EXTRA_STATUS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";
    /** An action to broadcast to show that a playlist was expanded successfully. */
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** An action to broadcast to show that a playlist was successfully saved. */
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /** The action to broadcast when an error occurs. */
    public static final String BROADCAST_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";


    /**
     * These fields are volatile because ACTION_CANCEL is handled in onStartCommand on the main
     * thread, while onHandleIntent runs on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * This is static so it outlives one service instance. Load and expand replace it; expand and
     * save read it.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist (Playlist p) {currentPlaylist = p;}
    static Playlist getCurrentPlaylist () {return currentPlaylist;}

    public Audio190210_PlaylistManager() {
        // The name given here names the IntentService worker thread.
        super("Audio190210_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any intent is handled, since every broadcast in this class goes
        // through broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone so the file write is not
        // interrupted. A pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
       // This runs on the main thread, so a cancel reaches the loader and expander while
       // onHandleIntent is still busy with them. Once set, cancelled stays true for this service
       // instance.
       if (intent != null) {
           final String action = intent.getAction();
           if (ACTION_CANCEL.equals(action)) {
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
        // super still queues the intent, cancel included, for onHandleIntent, which does nothing
        // with ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
	  {@inheritDoc}<br />
	  <br />
	  <i>(examines the given intent and carries out the requested action)</i>
	  <br /><br />
	*/
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before any work starts so getStatus callers see LOADING
                // straight away.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 h: 24 × 60 × 60 × 1000 = 86400000 ms. createLoadIntent passes
                // 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist p = null;
                // A null or empty filename fails at once with ERROR_LOADING. broadcastError omits
                // a null filename but includes an empty one.
                if (fileName != null && !"".equals(fileName)) {
                    p = loadPlaylist(fileName, maxAge);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Cancellation is checked after the load returns, so even a playlist that was read
                // is reported as CANCELLED_LOADING. A cancelled expander left from an earlier
                // expand also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    if (p != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only by a load that succeeded and was not
                        // cancelled.
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This takes a snapshot of the static field so the rest of the expansion works on
                // one playlist even if another call replaces it.
                final Playlist inputtedPlaylist = currentPlaylist;
                if (inputtedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = inputtedPlaylist.id;
                // All four ids are needed. A missing one defaults to 0, and getStringArray throws
                // Resources.NotFoundException for that id.
                final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Only an empty name skips the flag. With a null name the flag is still read, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(fileName)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist p = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputtedPlaylist.id);
                    p = null;
                    return;
                }
                else {
                    final Resources res = getResources();
                    if (res != null) {
                        // The builder keeps the input's id and name; the fields copied below carry
                        // over its other metadata.
                        expander = new Playlist.PlaylistBuilder(inputtedPlaylist.id, inputtedPlaylist.name);
                        if (expander != null) {
                            final String[] fileIDs = res.getStringArray(filesID);
                            final String[] titlesID2 = res.getStringArray(titlesID);
                            final String[] descriptionsID2 = res.getStringArray(descriptionsID);
                            final String[] trackTypesID2 = res.getStringArray(trackTypesID);
                            expander.author = inputtedPlaylist.author;
                            expander.category = inputtedPlaylist.category;
                            expander.description = inputtedPlaylist.description;
                            expander.artwork = inputtedPlaylist.artwork;
                            p = expander
                                    .addTracks(fileIDs, titlesID2, descriptionsID2, trackTypesID2).build();
                        }
                    }
                }
                // This is checked after build, so an expansion cancelled while running is not
                // published even if p was produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist;
                        // currentPlaylist becomes the expanded one just below.
                        AudioService.onPlaylistExpanded(p);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        // The save runs after the EXPANDED broadcast and sends its own SAVED or
                        // error broadcast, moving the status on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(p, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever is current. A null playlist or a null or empty filename ends
                // in ERROR_SAVING.
                final Playlist p = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }//End of onHandleIntent(...) method

    /**
     * Loads the playlist saved in the given file, unless it is older than the given maximum age.<br />
     *
     * @param filename the filename of the playlist to load
     * @param maxAge maximum allowable age to load an old playlist (0 or less disables the check)
     */
    private Playlist loadPlaylist (String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent loading is not counted. For
                // example, timestamp = now − 90000000 gives age 90000000 > 86400000, so the
                // playlist is STALE under the default.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age, meaning the saved time is after now, is treated as stale too
                    // whenever the check is on.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Listeners are told here, before onHandleIntent checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }//End of loadPlaylist(...) method

    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now refers to this save, so ACTION_CANCEL acts on the save.
            // onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                // Success returns here; an IOException falls through to the ERROR_SAVING path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }//End of savePlaylist(...) method

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The status is kept both in the field, for broadcasts, and in preferences, so the static
     * getStatus can read it from other components. commit() writes synchronously, which is
     * acceptable on the worker thread.
     */
    private void setStatus (PlaylistStatus newStatus) {
        status = newStatus;
        // the preferences are named after the action prefix without its trailing dot
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }//End of setStatus(...) method

    /**
     * The stored value survives process death, so a working status such as LOADING can remain
     * after an interrupted run.
     */
    static PlaylistStatus getStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant, so renaming a constant breaks reading older stored values.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }//End of getStatus(...) method

    static boolean isExpanding (ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    static Intent createLoadIntent (Context packageFix, String filename) {
        long maxAge = 0L; //The maximum age for a playlist in milliseconds (0 disables the age check)
        // This is an explicit component intent, so it reaches only this service.
        final Intent intent = new Intent(Audio190210_PlaylistManager.ACTION_LOAD, null, packageFix, Audio190210_PlaylistManager.class);
        intent.putExtra(Audio190210_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio190210_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    /**
     * Broadcasts the current status as an error, with the filename and playlist id when they are given.<br />
     *
     * @param filename The filename that was being used to locate a playlist
     * @param playlistId The id of the playlist that caused the error
     */
    private void broadcastError (String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus first, because the current status field is what gets sent.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }//End of broadcastError(...) function
}
