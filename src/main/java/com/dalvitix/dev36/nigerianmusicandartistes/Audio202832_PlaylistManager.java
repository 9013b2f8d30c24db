/*
 * Runs LOAD, EXPAND and SAVE requests for playlists on an IntentService worker thread, one intent
 * at a time, and reports each outcome as a local broadcast. The current PlaylistStatus is kept in
 * a volatile field and in private SharedPreferences, so static helpers such as getStatus can read
 * it without a service instance. LOAD reads a file through Playlist.PlaylistLoader, checks its age
 * and makes the result the static current playlist. EXPAND builds a new playlist from that current
 * one plus string-array resources, and may then save it. A CANCEL intent is acted on at once in
 * onStartCommand, setting flags the worker checks between steps.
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

/*
 * PlaylistManager
 * An IntentService that manages the loading/saving of Playlist files, and the
 * expansion of Playlist objects.
 *
 * The IntentService will handle one intent at a time, queuing the others.
 * The current status is stored in SharedPreferences, and results are sent
 * as local broadcasts.
 * 
 * package-level methods (static)
 *    getActionPrefix(): returns the prefix of the action strings of this
 *                       IntentService
 *    createLoadIntent (): creates an Intent for a Load action
 *    isLoadingOrExpanding(): returns true if that process is currently in progress
 */

public class Audio202832_PlaylistManager extends IntentService
{
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared with
     * every caller of the package-level getter and setter; LOAD and EXPAND set it just before
     * broadcasting, so receivers already find it here.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist pl)  { currentPlaylist = pl; }
    static Playlist getCurrentPlaylist()        { return currentPlaylist; }
    
    /**
     * Set in onCreate, which runs before any intent is delivered, so every send in the handler
     * methods finds it non-null.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
     * onHandleIntent replaces them on the worker thread; loader is replaced by each load and each
     * save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set by a CANCEL intent it stays true for the life of this instance, so later LOAD and
     * EXPAND intents finish as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so each path calls setStatus before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio202832_PlaylistManager() { super("Audio202832_PlaylistManager"); }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running or pending load is cancelled by setting its state directly, but not while the
        // status is SAVING, since savePlaylist also keeps its PlaylistLoader in this same field.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
        
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            final String pref = getActionPrefix();
            // CANCEL is handled here because this runs on the main thread as soon as the intent
            // arrives, while queued intents wait; it still passes to super and reaches
            // onHandleIntent, where no branch matches it.
            if ((pref + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)     loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
                if (expander != null)   expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            final String pref = getActionPrefix();
            
            if ((pref + "action.LOAD").equals(action))
            {
                /* publish status */
                setStatus(PlaylistStatus.LOADING);
                
                /*
                 * When loading, the Intent MUST specify the playlist filename.
                 * If the file age exceeds maxAgeMillis, return null.
                 * If maxAgeMillis is zero, allow loading a file of any age.
                 */
                String filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
                // The default hex limit applies only when the extra is absent; createLoadIntent
                // always sends 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(extraPrefix + "extra.MAX_AGE_MILLISECS", 0x5265C00L);
                // A null filename is reported without a FILENAME extra, because broadcastError
                // skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // loadPlaylist sets the status itself: FRESH with a playlist, or STALE, NOT_FOUND
                // or ERROR_LOADING with null.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes priority over the load result, so a cancelled load returns
                // before the current playlist is replaced, even when the file was read.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                if (playlist == null)
                {
                    Intent broadcastIntent = new Intent();
                    
                    broadcastIntent.setAction(pref + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(extraPrefix + "extra.STATUS", status.name());
                    broadcastIntent.putExtra(extraPrefix + "extra.FILENAME", filename);                  
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(pref + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so a receiver of PLAYLIST_LOADED can read it through
                    // getCurrentPlaylist.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(extraPrefix + "extra.FILENAME", filename);
                    broadcastIntent.putExtra(extraPrefix + "extra.PLAYLIST_ID", playlist.id);
                    
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if ((pref + "action.EXPAND").equals(action))
            {
                /* publish status */
                setStatus(PlaylistStatus.EXPANDING);
                
                /*
                 * Expanding builds a new Playlist from the current one and the
                 * string-array resources named in the Intent.
                 */
                Playlist playlist = null;
                boolean saveAfter = false;
                // Expansion needs a playlist already loaded or expanded; without one it fails with
                // ERROR_EXPANDING and a broadcast carrying neither filename nor ID.
                Playlist before = getCurrentPlaylist();
                if (before == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before building so later error broadcasts carry the source playlist's
                // ID.
                String playlistID = before.id;
                // Each of these four extras must name a string-array resource, since all are
                // passed to Resources.getStringArray below; a missing extra gives 0.
                int filesResID = intent.getIntExtra(extraPrefix + "extra.FILES_RES_ID", 0);
                int titleResID = intent.getIntExtra(extraPrefix + "extra.TITLES_RES_ID", 0);
                int descriptionResID = intent.getIntExtra(extraPrefix + "extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypeIDsResID = intent.getIntExtra(extraPrefix + "extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
                // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename other than
                // the empty string; a null filename still reaches savePlaylist, which answers with
                // ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(extraPrefix + "extra.SAVE_AFTER_EXPANDING", false))
                    saveAfter = true;
                
                // Checked before any resources are read, so a CANCEL that arrived earlier skips
                // the build entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, before.id);
                    return;
                }
                else
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // The builder takes the source's id and name, and the lines below copy its
                        // description, category, author and artwork before the four arrays are
                        // added as tracks.
                        expander = new Playlist.PlaylistBuilder(before.id, before.name);
                        
                        if (expander != null) {
                            String[] filesArray = res.getStringArray(filesResID);
                            String[] titlesArray = res.getStringArray(titleResID);
                            String[] descriptionArray = res.getStringArray(descriptionResID);
                            String[] trackArray = res.getStringArray(trackTypeIDsResID);
                            
                            expander.description = before.description;
                            expander.category = before.category;
                            expander.author = before.author;
                            expander.artwork = before.artwork;
                            playlist = expander.addTracks(
                                    filesArray, titlesArray,
                                    descriptionArray, trackArray).build();
                        }
                    }
                }
                
                // A CANCEL during the build marks the builder cancelled; checking it after build
                // means that result is dropped and the current playlist stays unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                
                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which also becomes the current
                    // playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        
                        broadcastIntent.setAction(pref + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending so receivers of PLAYLIST_EXPANDED find it as the
                        // current playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(extraPrefix + "extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    
                    // The save runs after the broadcast, so PLAYLIST_EXPANDED goes out even if the
                    // save fails, and the status moves from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (saveAfter)  savePlaylist(playlist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else if ((pref + "action.SAVE").equals(action))
            {
                /* publish status */
                setStatus(PlaylistStatus.SAVING);
                
                /* Must specify which file to save */
                String filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
                // Saves whatever the static current playlist is; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist currPlaylist = getCurrentPlaylist();
                savePlaylist(currPlaylist, filename);
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, and age is this instant minus the loader's
                // timestamp: with maxAgeMillis 1000, a timestamp 400 ms earlier gives age 400 and
                // FRESH, while 1500 ms earlier gives STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                /* return immediately if cancelled or failed */
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // A failed load already set ERROR_LOADING above; a cancelled one leaves LOADING
                // for onHandleIntent to replace with CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) return null;
                long ageOfFile = now - loader.timestamp;
                // A timestamp later than now gives a negative age, which also counts as stale; a
                // maxAgeMillis of 0 or below skips the check.
                if (maxAgeMillis > 0 && (ageOfFile < 0 || ageOfFile > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    /* share loaded Playlist with AudioService */
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for a missing file to map to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING
        // broadcast at the end.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces loader, which onDestroy consults together with the SAVING status.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                       
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(extraPrefix + "extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from reaching the error broadcast below;
                // an IOException falls through to it.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        /* publish status */
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Written with commit, which writes synchronously, so the new status is stored before the
        // following step, such as a broadcast, runs.
        SharedPreferences prefs = getSharedPreferences(
            classname, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                classname, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Without a stored value the result is UNKNOWN; the stored string must be a
            // PlaylistStatus name, as setStatus writes, because valueOf throws on any other
            // string.
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the shared preferences through getStatus, so it answers from any component with a
     * Context, whether or not the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        final String prefix = getActionPrefix();
        // Explicit intent aimed at this class with the LOAD action built from getActionPrefix.
        Intent result = new Intent(prefix + "action.LOAD", null, context,
                Audio202832_PlaylistManager.class);
        /*
         * The FILENAME extra is required to load a playlist. MAX_AGE is zero,
         * so a playlist is loaded regardless of its age.
         */
        result.putExtra(extraPrefix + "extra.FILENAME", filename);
        result.putExtra(extraPrefix + "extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }
    
    private void broadcastError(String filename, String playlistID)
    {
        // STATUS comes from this.status, so callers set the failing status first; FILENAME and
        // PLAYLIST_ID are added only when non-null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extraPrefix + "extra.STATUS", this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(extraPrefix + "extra.FILENAME", filename);
        if (playlistID != null)
            broadcastIntent.putExtra(extraPrefix + "extra.PLAYLIST_ID", playlistID);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Actions are classname plus a dot, such as "...Audio202832.PlaylistManager.action.LOAD",
     * while extra keys use the separate extraPrefix base, so senders must use both bases exactly.
     */
    public static String getActionPrefix() { return classname + "."; }
    
    /* name of the status preferences, and base of the action strings */
    private static final String classname =
            "com.dalvitix.dev36.nigerianmusicandartistes.Audio202832.PlaylistManager";

    /* base of the extra keys */
    private static final String extraPrefix =
            "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.";

}
