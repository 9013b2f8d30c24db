/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a stored playlist file and
 * checks its age. An expand builds a new playlist from four string-array resources plus the
 * current playlist's details. A save writes a playlist to a named file. The static currentPlaylist
 * hands work between these steps: load and expand replace it, while expand and save read it. Each
 * step records its PlaylistStatus in a field and in shared preferences, and a cancel request is
 * acted on in onStartCommand, outside the worker queue, by flagging the service and cancelling the
 * active loader or builder.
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

public class Audio187005_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix; the extras below use a different
     * prefix that lacks the Audio187005 segment.
     */
    private static final String ACTION_PREFIX =
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio187005.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";

    /**
     * Maximum age of a loaded file in milliseconds; zero or less turns off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The current Playlist being loaded/expanded/saved
    private static Playlist currentPlaylist;

    // The current PlaylistManager status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The PlaylistStorage object that does the actual reading/writing
	// of the Playlist file.
	private volatile Playlist.PlaylistLoader playlistStorage;

	// The PlaylistExpander object that does the actual expanding of the Playlist
	private volatile Playlist.PlaylistBuilder playlistExpander;

    // Whether loading/expanding/saving has been cancelled
    private volatile boolean cancelled;

    // Local Broadcast Manager for notifying registered receivers
    private LocalBroadcastManager broadcastManager;

    /**
     * The name given to IntentService is used to name its worker thread.
     */
    public Audio187005_PlaylistManager() {
        super("Audio187005_PlaylistManager");
    }

    /**
     * Expand and save requests act on whatever is stored here rather than on a playlist carried in
     * the intent, so a playlist set here is what the next such request uses.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio187005_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return  currentPlaylist;
    }

    @Override
    public void onCreate(){
        // The broadcast manager is fetched once here so every handler path can send in-process
        // local broadcasts.
        super.onCreate();

        // creates a Local Broadcast Manager for the context
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Tells the PlaylistStorage and/or PlaylistExpander to
     * cancel what they're doing
     */
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left running, so a save in progress is not cut off;
        // loads and the builder are cancelled, the loader by setting its state field.
        if (status != PlaylistStatus.SAVING
            && this.playlistStorage != null
            && (playlistStorage.isPending() || playlistStorage.isRunning())
            ) {
            this.playlistStorage.state = Playlist.PlaylistLoader.LoadState.cancelledState;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread ahead of the worker's queue, so a cancel
            // takes effect while an earlier request is still being handled.
            if (ACTION_CANCEL.equals(action)) {
                // The flag is read by the load and expand branches on the worker thread, which is
                // why this field and the others it touches are volatile.
                this.cancelled = true;
                if (playlistStorage != null) {
                    this.playlistStorage.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                }

                if (playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy.
                this.stopSelf();
            }
        }
        // Every intent, cancel included, is still queued for onHandleIntent; a cancel falls
        // through to the final branch there and does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // defaults to 24 hours
                final long range = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L
                );

                // checks that a file name was given
                if (filename == null
                    || "".equals(filename)) {
                    // broadcast that loading failed and exit
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    // The error broadcast carries ERROR_LOADING as its status, and a filename
                    // extra only when the name is the empty string rather than null.
                    broadcastError(filename, (String) null);
                    return;
                }
                // Returns null unless the file loaded and was fresh; for stale, missing or failed
                // files loadPlaylist has already set the matching status.
                final Playlist playlistFile = this.loadPlaylist(filename, range);

                // checks if loading was cancelled
                if (this.cancelled
                    || (this.playlistStorage != null && this.playlistStorage.isCancelled())
                    || (this.playlistExpander != null && this.playlistExpander.isCancelled())
                    ) {
                    // broadcast that loading got cancelled and exit
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Cancellation wins over a successful load: even a loaded playlist is
                    // discarded and currentPlaylist stays unchanged.
                    broadcastError(filename, (String) null);
                    return;
                }

                // A loaded playlist becomes the shared current one, and its id is broadcast along
                // with the filename.
                if (playlistFile != null) {

                    // broadcasts that the playlist was loaded
                    if (playlistFile != null) {
                        final Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        Audio187005_PlaylistManager.currentPlaylist = playlistFile;

                        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlistFile.id);

                        broadcastManager.sendBroadcast(playlistLoaded);
                    }
                }

                // tells receivers that the playlist was not loaded
                else {
                    // The status extra holds the reason set by loadPlaylist, such as STALE or
                    // NOT_FOUND, so receivers can tell the cases apart.
                    final Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
                    playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoaded);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // With no current playlist the request fails with ERROR_EXPANDING and an error
                // broadcast carrying only the status.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four ids must name string-array resources, one entry per track, read in
                    // the order files, titles, descriptions, track types; a missing extra leaves
                    // an id at 0.
                    final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0);
                    final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                    final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is skipped for an empty filename; a null filename still honours the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename))
                        ? false
                        : intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    // checks if expanding was cancelled
                    if (cancelled) {
                        // A cancel that arrived before this point stops expansion before any
                        // resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    // expands the current Playlist
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if ((resources) != null) {

                            // expands the Playlist
                            this.playlistExpander = new Playlist.PlaylistBuilder(
                                playlist.id,
                                playlist.name);
                            // The builder is held in a field so a cancel can reach it while
                            // addTracks or build runs.
                            if ((this.playlistExpander) != null) {
                                String[] filesArray, titlesArray,
                                    descriptionsArray, trackTypesArray;
                                filesArray = resources.getStringArray(filesResId);
                                titlesArray = resources.getStringArray(titlesResId);
                                descriptionsArray = resources.getStringArray(
                                    descriptionsResId);
                                trackTypesArray = resources.getStringArray(
                                    trackTypesResId);

                                this.playlistExpander.description =
                                    playlist.description;
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.artwork = playlist.artwork;
                                this.playlistExpander.category = playlist.category;

                                // The expanded playlist keeps the current playlist's id, name,
                                // description, author, artwork and category; only its tracks come
                                // from the resource arrays.
                                expandedPlaylist = this.playlistExpander
                                    .addTracks(filesArray, titlesArray,
                                        descriptionsArray,
                                        trackTypesArray)
                                    .build();

                            }
                        }
                    }

                    // checks if expanding was cancelled
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        // broadcast that expanding got cancelled and exit
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // A builder cancelled mid-build discards its result, so currentPlaylist
                        // stays the unexpanded one.
                        broadcastError(null, playlistId);
                        return;
                    }

                    // broadcasts and optionally saves the expanded playlist
                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService hears of the expanded playlist before currentPlaylist is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // sets the current Playlist to be the expandedPlaylist
                        if (expandedPlaylist != null) {

                            // broadcasts the expanded playlist
                            final Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio187005_PlaylistManager.currentPlaylist = expandedPlaylist;

                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpanded);
                        }

                        // Saving runs only after the expanded broadcast, moving status from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }

                    // tells receivers that expanding failed
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

                // there is no current playlist to expand
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {

                // get the current playlist and its last file name
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current, so a save sent after an expand writes the expanded
                // playlist; a null playlist or a missing filename ends in ERROR_SAVING.
                final Playlist playlist = Audio187005_PlaylistManager.currentPlaylist;
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }

            else {
                // cancelling is handled in onStartCommand
                ACTION_CANCEL.equals(action);
            }
        }
    }

	/**
	 * Creates a new loader on each call and keeps it in playlistStorage so onStartCommand and
	 * onDestroy can cancel it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long range) {
		this.playlistStorage = new Playlist.PlaylistLoader();
		Playlist playlistFile = null;

		if ((this.playlistStorage) != null) {
            try {

                // The clock is read before load, so the age is measured from when loading started.
                final long now = System.currentTimeMillis();
                this.playlistStorage.load(this, filename);

                // checks if loading was cancelled or failed
                if (
                    !this.playlistStorage.isCancelled()
                        && !this.playlistStorage.hasFailed()
                        ) {
                    // With range 86400000 and a file timestamp 90000000 ms before now, the age
                    // 90000000 exceeds range, so status becomes STALE and null is returned; a
                    // timestamp later than now gives a negative age, also stale.
                    long playlistFileAge =
                        (range > 0)
                            ? now - this.playlistStorage.timestamp
                            : 0L;

                    // if the Playlist file is older than the given
                    // maximum age (or dated in the future) then it is stale
                    if (
                        (range > 0)
                            && ((playlistFileAge < 0)
                            || (playlistFileAge > range))
                        ) {
                        this.setStatus(PlaylistStatus.STALE);
                    }

                    // the playlist file was loaded successfully
                    else {
                        // toPlaylist is called only for fresh files, and AudioService is notified
                        // before onHandleIntent broadcasts the result.
                        playlistFile = this.playlistStorage.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlistFile);
                    }
                }

                // the loader failed without throwing
                else if (this.playlistStorage.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

		return playlistFile;
	}

    /**
     * Writes through a new loader wrapping the playlist, kept in playlistStorage; since status is
     * SAVING meanwhile, onDestroy leaves it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // If the given file name was valid
        if ((playlist != null)
            && (filename != null)
            && (!"".equals(filename))
            ) {
            setStatus(PlaylistStatus.SAVING);

            // saves the playlist file
            this.playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStorage == null) return;
            boolean playlistSaved = true;
            try {
                this.playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException e) {
                e.printStackTrace();
                playlistSaved = false;
            }

            // broadcasts that the Playlist file was successfully saved
            if (playlistSaved) {
                final Intent playlistSaved1 = new Intent();
                playlistSaved1.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSaved1.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved1.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSaved1);
                // The early return skips the failure tail below, which serves both invalid input
                // and a failed write.
                return;
            }
        }

        // tells receivers that saving failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String)null);
    }

    /**
     * The field feeds broadcastError and onDestroy, while the preference lets the static helpers
     * read the status without a service instance; commit blocks until the value is stored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences =
            getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio187005.PlaylistManager", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * setStatus only ever stores an enum name, so valueOf can parse what it reads; with nothing
     * stored the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            contextWrapper.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio187005.PlaylistManager", 0);
        if (preferences != null
            && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(
                preferences.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()
                )
            );

        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING)
            || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING)
            || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the max age to 0, so the file is accepted however old it is; the 24-hour default
     * applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio187005_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sends whatever status was set just before, so each caller sets its error status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcasts the current status as an error
        final Intent playlistError = new Intent();
        playlistError.setAction(BROADCAST_ERROR);
        playlistError.addCategory(Intent.CATEGORY_DEFAULT);
        playlistError.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            playlistError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(playlistError);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
