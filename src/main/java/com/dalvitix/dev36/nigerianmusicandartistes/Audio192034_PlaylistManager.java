/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and accepts it only if it is young enough. An expand rebuilds the
 * current playlist from four string-array resources with Playlist.PlaylistBuilder and can then
 * save it. Load and expand results go into a static field that save, expand and other classes
 * read. Every step records a PlaylistStatus in shared preferences for readStatus, while a cancel
 * intent acts at once in onStartCommand.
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

public class Audio192034_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of getCurrentPlaylist; replaced after each
     * successful load or expand and read by the save and expand actions.
     */
    private static Playlist _playlist;
    /**
     * Written by setStatus on the worker thread and read in onDestroy on the main thread, hence
     * volatile; UNKNOWN until the first request.
     */
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
    /**
     * The loader of the latest load or save; onStartCommand and onDestroy mark it cancelled from
     * the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader _loader;
    private LocalBroadcastManager _broadcastManager;
    /**
     * Builder of the latest expand, cancelled from the main thread by a cancel intent or
     * onDestroy.
     */
    private volatile Playlist.PlaylistBuilder _builder;
    /**
     * Set by a cancel intent and checked by the load branch after loading and by the expand branch
     * before building.
     */
    private volatile boolean _cancelled;

    private static final String ActionPrefix =
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio192034.PlaylistManager.";

    private static final String ExtraPrefix =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.";

    public static final String ActionLoadPlaylist =
            ActionPrefix + "action.LOAD";

    public static final String ActionExpandPlaylist =
            ActionPrefix + "action.EXPAND";

    public static final String ActionSavePlaylist =
            ActionPrefix + "action.SAVE";

    public static final String ActionCancel =
            ActionPrefix + "action.CANCEL";

    public static final String BroadcastPlaylistLoaded =
            ActionPrefix + "broadcast.PLAYLIST_LOADED";

    public static final String BroadcastPlaylistNotLoaded =
            ActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BroadcastPlaylistExpanded =
            ActionPrefix + "broadcast.PLAYLIST_EXPANDED";

    public static final String BroadcastPlaylistSaved =
            ActionPrefix + "broadcast.PLAYLIST_SAVED";

    public static final String BroadcastError =
        ActionPrefix + "broadcast.ERROR";

    public static final String ExtraStatus =
            ExtraPrefix + "STATUS";

    static final String ExtraFilename =
            ExtraPrefix + "FILENAME";

    static final String ExtraMaxAgeMillis =
            ExtraPrefix + "MAX_AGE_MILLISECS";

    private static final String ExtraPlaylistId =
            ExtraPrefix + "PLAYLIST_ID";

    public static final String ExtraSaveAfterExpanding =
            ExtraPrefix + "SAVE_AFTER_EXPANDING";

    public static final String ExtraFilesResId =
            ExtraPrefix + "FILES_RES_ID";

    public static final String ExtraTitlesResId =
            ExtraPrefix + "TITLES_RES_ID";

    public static final String ExtraDescriptionsResId =
            ExtraPrefix + "DESCRIPTIONS_RES_ID";

    public static final String ExtraTrackTypesResId =
            ExtraPrefix + "TRACK_TYPES_RES_ID";

    /**
     * Preference file holding the last status, so the value outlives the service and can be read
     * through readStatus from any ContextWrapper.
     */
    private static final String PREFERENCES_FILE =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio192034.PlaylistManager";

    private static final String PREF_STATUS =
            "STATUS";

    public Audio192034_PlaylistManager() {
        super("Audio192034_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        _playlist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return _playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        _broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is the one writing the file, so it is left to finish; otherwise
        // a pending or running load is marked cancelled.
        if (_status != PlaylistStatus.SAVING) {
            if ((_loader != null) && (_loader.isPending() || _loader.isRunning())) {
                _loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
            }
        }

        if ((_builder != null) && (_builder.isPending() || _builder.isRunning())) {
            _builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while an
        // earlier intent is still being handled on the worker thread.
        if ((intent != null) && ActionCancel.equals(intent.getAction())) {
            _cancelled = true;

             if (_loader != null) {
                 _loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
             }
            if (_builder != null) {
                _builder.cancel();
            }

            stopSelf();
        }
        // The cancel intent is still passed on and queued to the worker, where onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ActionLoadPlaylist.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load;
                // loadPlaylist then overwrites it with the outcome.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(ExtraFilename);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(ExtraMaxAgeMillis, 86400000L);

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Treated as cancelled if the flag is set, the loader is non-null and
                    // cancelled, or a builder left by an earlier expand reports cancelled; the
                    // status from loadPlaylist is replaced by CANCELLED_LOADING.
                    if (_cancelled || (!((_loader == null) || (!_loader.isCancelled())) || ((_builder != null) && (_builder.isCancelled())))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null playlist here means loadPlaylist set NOT_FOUND, STALE or
                    // ERROR_LOADING, and the not-loaded broadcast carries that status so receivers
                    // can tell them apart.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BroadcastPlaylistLoaded);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);

                            broadcast.putExtra(ExtraFilename, filename);
                            broadcast.putExtra(ExtraPlaylistId, playlist.id);

                            _broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BroadcastPlaylistNotLoaded);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(ExtraStatus, _status.name());
                        broadcast.putExtra(ExtraFilename, filename);
                        _broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ActionExpandPlaylist.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion starts from the playlist left by the last load or expand; with none,
                // ERROR_EXPANDING is broadcast with neither filename nor id.
                Playlist flatPlaylist = getCurrentPlaylist();

                if (flatPlaylist != null) {
                    final String flatId = flatPlaylist.id;

                    // Each resource id defaults to 0 when its extra is missing.
                    final int fileResId = intent.getIntExtra(ExtraFilesResId, 0);
                    final int titleResId = intent.getIntExtra(ExtraTitlesResId, 0);
                    final int descriptionResId = intent.getIntExtra(ExtraDescriptionsResId, 0);
                    final int trackTypeResId = intent.getIntExtra(ExtraTrackTypesResId, 0);
                    final String filename = intent.getStringExtra(ExtraFilename);
                    // A null filename passes the empty check, so saving then depends only on the
                    // extra, and savePlaylist reports ERROR_SAVING for the null name.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(ExtraSaveAfterExpanding, false);

                    // Checked before any resources are read, so an earlier cancel stops the expand
                    // with CANCELLED_EXPANDING.
                    if (_cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, flatPlaylist.id);
                        return;
                    }
                    else if (flatPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // A new builder per expand keeps the flat playlist's id and name, so
                            // the id in later broadcasts matches the playlist being expanded.
                            _builder = new Playlist.PlaylistBuilder(flatPlaylist.id, flatPlaylist.name);

                            if (_builder != null) {
                                String[] files = resources.getStringArray(fileResId);
                                String[] titles = resources.getStringArray(titleResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(trackTypeResId);

                                // Copied before build, so the expanded playlist keeps the flat
                                // playlist's artwork, author, category and description.
                                _builder.artwork = flatPlaylist.artwork;
                                _builder.author = flatPlaylist.author;
                                _builder.category = flatPlaylist.category;
                                _builder.description = flatPlaylist.description;

                                playlist = _builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during build is only seen here, after build returns,
                    // and it overrides any playlist that was produced.
                    if ((_builder != null) && _builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, flatId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the static playlist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BroadcastPlaylistExpanded);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            broadcast.putExtra(ExtraPlaylistId, playlist.id);

                            _broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs on this same worker thread, so its SAVED or ERROR_SAVING
                        // status replaces EXPANDED before the next intent is handled.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, flatId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ActionSavePlaylist.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever getCurrentPlaylist holds; with no earlier load or expand that is
                // null, and the save ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(ExtraFilename));
            }
            else if (ActionCancel.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when loading succeeded and the file's timestamp is within
     * maxAgeMillis of the time read before loading; maxAgeMillis of 0 or less disables the age
     * check. For example, with 86400000 and a timestamp 3600000 earlier the result is FRESH, while
     * 90000000 earlier gives STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Assigned to the field before loading so onStartCommand or onDestroy can cancel this load
        // while it runs.
        _loader = new Playlist.PlaylistLoader();

        if (_loader != null) {
            try {
                // Read before load, so the age is measured from when the request started rather
                // than when loading finished.
                final long now = System.currentTimeMillis();
                _loader.load(this, filename);

                if (!_loader.isCancelled() && !_loader.hasFailed()) {
                    final long playlistAge = now - _loader.timestamp;

                    // A negative age, from a timestamp later than now, counts as stale unless the
                    // age check is off.
                    if ((maxAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis))) {
                        playlist = _loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (_loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is kept distinct from ERROR_LOADING in the status the not-loaded
                // broadcast carries.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes playlist to filename through a loader built from it and broadcasts
     * BroadcastPlaylistSaved; a null playlist, a null or empty filename or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field, where onDestroy leaves it alone because the status is SAVING.
            _loader = new Playlist.PlaylistLoader(playlist);

            if (_loader == null) {
                return;
            }

            try {
                _loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BroadcastPlaylistSaved);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(ExtraFilename, filename);
                _broadcastManager.sendBroadcast(broadcast);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists its name with commit, which writes synchronously,
     * so a readStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        _status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

        if ((prefs != null)) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise maps the stored name back to
     * the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Reads the persisted status, so it reports the last recorded state even when no service
     * instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets maxAgeMillis to 0, which turns off the age check so any successfully loaded file is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ActionLoadPlaylist, null, context, Audio192034_PlaylistManager.class);
        intent.putExtra(ExtraFilename, filename);
        intent.putExtra(ExtraMaxAgeMillis, 0L);
        return intent;
    }

    /**
     * Sends BroadcastError with the current status name and adds filename and playlist id only
     * when non-null, so receivers must handle either being absent.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BroadcastError);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ExtraStatus, _status.name());

        if (filename != null) {
            broadcast.putExtra(ExtraFilename, filename);
        }

        if (id != null) {
            broadcast.putExtra(ExtraPlaylistId, id);
        }

        _broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return ActionPrefix;
    }
}
