/*
 * Runs playlist jobs on the IntentService worker thread: it loads a saved playlist through a
 * PlaylistLoader, rebuilds the loaded playlist from string-array resources through a
 * PlaylistBuilder, and saves it back. The static loadedPlaylist links the jobs, so EXPAND and SAVE
 * act on whatever an earlier LOAD or EXPAND stored there, and AudioService is told of each fresh
 * or expanded playlist. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, which lets the static query methods read progress from any ContextWrapper.
 * CANCEL is handled on the main thread and sets volatile flags that the worker checks once its
 * work returns.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.PlaylistBuilder;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist loading/expansion/saving Service (an IntentService);
 * NOT a Media Service.
 * USAGE
 * 1) Load:
 * startService(Audio190197_PlaylistManager.createLoadIntent(this, PLAYLISTS_FILENAME));
 * PLAYLIST_LOADED is broadcast after a successful load, PLAYLIST_NOT_LOADED when no playlist was read.
 * 2) Expand:
 * start this Service with the action getActionPrefix() + "action.EXPAND" and the resource ids of the
 * files, titles, descriptions and track types arrays; with SAVE_AFTER_EXPANDING and a FILENAME
 * the expanded playlist is saved afterwards.
 * PLAYLIST_EXPANDED is broadcast after a successful expansion.
 * 3) Save:
 * start this Service with the action getActionPrefix() + "action.SAVE" and a FILENAME;
 * PLAYLIST_SAVED is broadcast after a successful save.
 * 4) Cancel (stops the Service loading or expanding):
 * start this Service with the action getActionPrefix() + "action.CANCEL"; it is handled in onStartCommand.
 * Failures and cancellations are broadcast as ERROR, with the STATUS extra.
 */
public class Audio190197_PlaylistManager extends IntentService {
    /**
     * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy
     * read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistLoader loader;
    /**
     * Created anew for each EXPAND and kept afterwards. The LOAD handling also checks its
     * cancelled flag.
     */
    private volatile PlaylistBuilder expander;
    // set by a CANCEL intent; checked by the LOAD and EXPAND handling
    private volatile boolean cancelled;
    /**
     * Holds the last value given to setStatus, mirroring the STATUS preference. It is the value
     * sent in the STATUS extra of ERROR and PLAYLIST_NOT_LOADED. onDestroy reads it to leave a
     * running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance. LOAD sets it, EXPAND replaces it with the
     * expanded playlist, and SAVE writes it out.
     */
    private static Playlist loadedPlaylist;

    /**
     * Lets other classes in the package replace the playlist that later EXPAND and SAVE jobs will
     * use.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist_) {
        loadedPlaylist = loadedPlaylist_;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Every result goes out through this manager, so only receivers registered with
     * LocalBroadcastManager in this process see them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio190197_PlaylistManager() {
        super("Audio190197_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every result broadcast uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader wraps the playlist being written, so it is not touched then.
        // Otherwise a pending or running load is marked cancelled by setting its state directly.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = PlaylistLoader.LoadState.cancelledState;
                }
            }
        }
        // Expansion is cancelled whatever the status is.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    // cancels IntentService#onHandleIntent to exit quickly
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            // Checked here on the main thread because onHandleIntent would only see this intent
            // after the running job finishes.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Never reset in this instance. LOAD checks it after loading, and EXPAND checks it
                // before building.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = PlaylistLoader.LoadState.cancelledState;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // onDestroy then cancels the expander again if it is still running or pending.
                stopSelf();
            }
        }
        // Passing every intent on, CANCEL included, queues it for onHandleIntent, which does
        // nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    // NB: an IntentService handles intents SEQUENTIALLY, not concurrently
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Recorded before the filename is checked, so a missing name moves LOADING
                // straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // a day is 86400000 msecs
                long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // sends 0, which loadPlaylist treats as no age limit.
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxFileAge);
                    // Cancellation is tested only after loadPlaylist returns. A playlist already
                    // read, and already passed to AudioService, is then dropped, and ERROR goes
                    // out with CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers of PLAYLIST_LOADED can
                            // fetch it through getLoadedPlaylist.
                            loadedPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Reached with status STALE, NOT_FOUND or ERROR_LOADING, and the
                            // STATUS extra tells receivers which one.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty filename. loadPlaylist is not called.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // the playlist must have been loaded before
                Playlist p = loadedPlaylist;
                // Works on a local copy, so a replacement of the static field during the build
                // does not change the source. With no loaded playlist the job fails with
                // ERROR_EXPANDING and no id.
                if (p != null) {
                    String loadedPlaylistId = p.id;
                    // Each id must name a string-array resource. 0 is only the default when the
                    // extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces autosave off. Otherwise the SAVE_AFTER_EXPANDING
                    // extra decides, and it defaults to false.
                    boolean autosave = ("".equals(filename)) ? false : intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point ends the job before any resource is
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the loaded playlist's id and name; description,
                            // author, artwork and category are copied below.
                            this.expander = new PlaylistBuilder(p.id, p.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // set Playlist properties
                                expander.category = p.category;
                                expander.description = p.description;
                                expander.author = p.author;
                                expander.artwork = p.artwork;
                                // A cancel sent from the main thread during this call is detected
                                // right after, through expander.isCancelled.
                                expandedPlaylist = expander.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }
                    // Cancellation takes priority, so even a non-null result is discarded.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // respond & save
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the static field is
                        // switched to it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, SAVE and any later EXPAND work on the expanded playlist.
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs in this same job after PLAYLIST_EXPANDED has been sent, so
                        // the status then moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (autosave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or build gave no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    // With no loaded playlist, the ERROR broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again only when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is stored now. If it is null, savePlaylist broadcasts
                // ERROR with ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // see onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only if the file was read, the loader is neither cancelled nor failed, and
     * the file is not too old. Otherwise it returns null, and the status says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        this.loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when this request started
                // reading.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // sanity check both ways
                    long elapsed = now - this.loader.timestamp;
                    // Example: with a limit of 86400000 and a file stamped 90000000 ms before now,
                    // elapsed exceeds the limit and the status is STALE. A timestamp later than
                    // now gives a negative elapsed and is also STALE. A limit of 0 or less skips
                    // the check.
                    if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation.
                        p = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // Caught ahead of IOException because it is a subclass of it, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Returns early after broadcasting PLAYLIST_SAVED. A null playlist, a null or empty filename,
     * or an IOException falls through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved, and onDestroy leaves it alone
            // while the status is SAVING.
            this.loader = new PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                // If this throws, PLAYLIST_SAVED is not sent and the stack trace is printed before
                // the error path.
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes each change to the preference file and key that getStatus reads, so callers outside
     * the service can see progress. Broadcasts report the field copy.
     */
    private void setStatus(PlaylistStatus status_) {
        this.status = status_;
        // This file name must match the one in getStatus.
        SharedPreferences sharedPref = getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status_.name());
                // synchronous write
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value. Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager", MODE_PRIVATE);
        if (sharedPref != null) {
            // contains() tells a never-written status apart from a stored one, so only a stored
            // name reaches valueOf.
            if (sharedPref.contains("STATUS")) {
                // defValue never null
                status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * True only while an expansion is recorded. Any finished status such as EXPANDED or
     * ERROR_EXPANDING gives false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks both busy states with a single preference read.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks both busy states with a single preference read.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this class. Its action is built from getActionPrefix, so it
        // matches the string onHandleIntent compares against.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio190197_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0: a saved playlist of any age is accepted
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * non-null, so receivers must cope with either one missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Filters for BroadcastReceivers ////////////////////////////////////////////

    public static String getActionPrefix() {
        // Gives the package name followed by Audio190197 and PlaylistManager, each ending in a
        // dot. Action names such as action.LOAD are appended to it.
        String pkg = "com.dalvitix.dev36.nigerianmusicandartistes";
        return (pkg + "." + "Audio190197" + "." + "PlaylistManager" + ".");
    }
    // EXTRAS
    private static final String EXTRA_FILENAME = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
    /**
     * Unlike the action and broadcast names, the extra keys leave out Audio190197, so senders must
     * use these exact strings.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // broadcasts
    private static final String PLAYLIST_NOT_LOADED = "com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * PLAYLIST_NOT_LOADED is private, so other classes cannot name it in a filter, while these
     * public actions can be filtered on.
     */
    public static final String PLAYLIST_LOADED = "com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR = "com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.broadcast.ERROR";
}
