/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent and reporting each outcome as a
 * LocalBroadcastManager broadcast whose extras carry the filename, playlist id or status name. The
 * shared playlist lives in the static currentPlaylist: a successful load or expand replaces it,
 * and expand and save read it, so an expand needs a prior load or a setCurrentPlaylist call. Every
 * status change goes through setStatus, which keeps it in a volatile field and also commits it to
 * shared preferences so the static helpers such as getStatus and isLoadingOrExpanding can read it
 * from any ContextWrapper. Cancel intents are acted on in onStartCommand on the main thread,
 * before they reach the worker queue, by setting a flag and cancelling the current loader or
 * builder.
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
public class Audio192007_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance for as long as the process lives and is shared
     * with callers of the static accessors.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onDestroy runs on the main thread while the worker thread writes it;
     * broadcastError copies its name into each error broadcast, so it must be set before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and never reset, so once set every later load or expand handled
     * by this same instance is reported as cancelled; save does not check it.
     */
    private volatile boolean cancelled = false;

    /**
     * Holds whichever loader ran last: a new one per load, or one built from a playlist for a
     * save; the main thread reads it to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;

    /**
     * Created per expand request and kept afterwards, so a later load in the same instance also
     * checks whether this builder was cancelled.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder = null;

    public Audio192007_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio192007_PlaylistManager");
    }

    /**
     * Installs a playlist directly; expand and save then work on it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any request is handled, because every broadcast in this class goes
        // through this instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any load still in progress, unless the playlist is being saved.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                // The loader is cancelled by writing its state field, whereas the builder below is
                // cancelled through its cancel method.
                playlistStore.state = Playlist.PlaylistLoader.LoadState.cancelledState;
            }
        }

        // A pending or running build is cancelled whatever the status is.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the cancel request was sent to the service, then cancel immediately.
        String action = ((intent != null) ? intent.getAction() : null);
        // Checked here because onStartCommand runs on the main thread as soon as the intent
        // arrives, whereas onHandleIntent would only see it after the running request finished.
        if (action != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;

            // Cancel an in-progress playlist load.
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.cancelledState;
            }

            // Cancel an in-progress playlist build.
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            stopSelf();
        }

        // Even a cancel intent is passed on and queued; the ACTION_CANCEL branch in onHandleIntent
        // then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, so requests are handled one after another in arrival
     * order; each branch sets a status first so the persisted value shows the work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is replaced inside loadPlaylist by FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING, except when the load was cancelled; the outcome below reads that
                // value.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent sends 0, and
                // loadPlaylist treats any value of 0 or less as no age limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is rejected before any loader is created; with null,
                // the error broadcast carries no filename extra at all.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Load the playlist from the playlist file.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is taken from three sources: the flag set by a cancel intent,
                    // the loader's state, and the builder kept from an earlier expand. It wins
                    // over the result, so even a loaded playlist is not made current.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        // Playlist loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // Status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                        if (playlist == null) {
                            // Playlist wasn't loaded.
                            // If playlist failed to load, broadcast this event and return.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);
                            return;
                        }

                        // Make the loaded playlist current and broadcast it.
                        if (playlist != null) {
                            // Broadcast that the playlist was loaded.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist finds it; the intent itself
                            // carries only the id.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // If this is an expand operation, set the playlist expanding.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the whole expand works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;

                // Each id defaults to 0 when absent; Resources.getStringArray throws
                // Resources.NotFoundException for an id that names no string array, so callers
                // must supply all four.
                final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME), _filename = filename;
                // save is forced false for an empty filename; a null filename still reads the
                // extra, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean save = (!"".equals(_filename))
                        ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                Playlist expandedPlaylist = null;
                // Only the flag from a cancel intent is checked before building; a cancel arriving
                // during the build is detected through the builder further down.
                if (cancelled) {
                    // Playlist expanding was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Expand the playlist.
                        playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (playlistBuilder != null) {
                            final String[] files = resources.getStringArray(files_res_id);
                            final String[] titles = resources.getStringArray(titles_res_id);
                            final String[] descriptions = resources.getStringArray(descriptions_res_id);
                            final String[] trackTypes = resources.getStringArray(trackTypes_res_id);

                            // Copy the remaining playlist fields into the builder.
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.author = playlist.author;
                            playlistBuilder.artwork = playlist.artwork;
                            playlistBuilder.category = playlist.category;

                            // Expand the playlist to include the specified files, titles, etc.
                            expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel during the build is detected here even if build returned a playlist,
                // and then nothing is made current, broadcast as expanded or saved.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    // Playlist expanding was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    // A null result that was not cancelled, whether from a null Resources or from
                    // build, is reported as ERROR_EXPANDING.
                    if (expandedPlaylist == null) {
                        // Error expanding the current playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        // EXPANDED is set before AudioService is told and before any save, which
                        // then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist; expandedPlaylist becomes current only
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // If this is an expand operation, broadcast the expanded playlist.
                        if (expandedPlaylist != null) {
                            // Broadcast that the playlist was expanded.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        // The save runs synchronously on this worker thread, so it finishes before
                        // the next queued request starts.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Mark the playlist as saving.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current, which is null if nothing was loaded or set;
                // savePlaylist reports that as ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /** Loads a Playlist from the given file. */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Load the playlist from a file.
        playlistStore = new Playlist.PlaylistLoader();
        // Returns null unless the load succeeds, is not cancelled and is fresh enough.
        Playlist playlist = null;
        if (this.playlistStore != null) {
            try {
                // now is taken before load, so the age is measured from when this request started.
                // Example: timestamp 1000 and now 5000 give an age of 4000, accepted when
                // maxAgeMillis is 4000 or more.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);

                // A cancelled load sets no status here, leaving LOADING until onHandleIntent sets
                // CANCELLED_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = (now - playlistStore.timestamp);
                    // A negative age, meaning a timestamp later than now, counts as stale; a
                    // maxAgeMillis of 0 or less accepts any age.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH); // Fresh playlist.
                        // AudioService is told before onHandleIntent checks for cancellation, so
                        // it can receive a playlist that never becomes current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // A stale copy is not converted; null goes back and the caller broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE); // Stale playlist.
                    }
                }
                else if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                // No saved copy available.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // every other I/O failure is logged and becomes ERROR_LOADING.
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /** Saves a Playlist in the given file. */
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejected before any loader is created, so playlistStore keeps its previous value on this
        // path.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader kept from an earlier load; while status is SAVING, onDestroy leaves
        // this one alone.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null)
            return;

        try {
            // Status becomes SAVED only if save returns without throwing.
            playlistStore.save(this, filename);

            // Broadcast that the playlist was saved.
            setStatus(PlaylistStatus.SAVED);
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(resultIntent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // Trouble saving the playlist.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the stored value is up to date before the caller's next
     * step; it is kept under the key STATUS in the preferences file named by PREF_FILENAME.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        ContextWrapper context = this;
        SharedPreferences pref = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the status of the PlaylistManager. If the status is unknown, this method returns PlaylistStatus.UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when there are no preferences or no status has been stored;
        // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
        }
        else
            return status;
        return PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Determine if the service is expanding the playlist.
     * @return  True if the PlaylistManager is expanding the current playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, so it reports the last status written rather than whether the
        // service is running now.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine if the service is loading or expanding the playlist.
     * @return  True if the service is loading or expanding the current playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine if the service is saving or expanding the playlist.
     * @return  True if the service is saving or expanding the current playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Broadcast error.
    private void broadcastError(String filename, String playlistId) {
        // Every error broadcast carries the current status name as its reason; filename and
        // playlist id are added only when non-null, so receivers must allow for their absence.
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /** Creates an intent to load the specified playlist. */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent for this service with max age 0, so loads started through it skip the
        // freshness check.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio192007_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio192007.PlaylistManager.";
    /**
     * The two prefixes differ, so action names and extra keys use separate namespaces.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * ACTION_PREFIX with its trailing dot removed, for example the final "PlaylistManager."
     * becomes "PlaylistManager".
     */
    private static final String PREF_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * All broadcast actions begin with this prefix followed by broadcast.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
