/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A single static
 * currentPlaylist links the steps. A successful LOAD sets it. EXPAND reads it as the stub to fill
 * with tracks from string-array resources, then replaces it with the result. SAVE writes whatever
 * it holds. Every step records a PlaylistStatus both in a volatile field and in a private
 * SharedPreferences entry, so other components can poll progress through the static helpers.
 * CANCEL is handled in onStartCommand, so it can reach the running loader or builder instead of
 * waiting behind it in the queue.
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
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio188428_PlaylistManager extends IntentService {
    // STATIC fields
    private static Playlist currentPlaylist = null;

    /**
     * Static, so the playlist outlives any one service instance: IntentService stops itself when
     * its queue drains, yet a later EXPAND or SAVE still finds the playlist set here or by an
     * earlier LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Assigned in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcaster = null;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker; change it only through setStatus so the persisted copy stays in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never reset, so for the rest of this instance's life every LOAD ends as
     * CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled = false;
    /**
     * Replaced by each load and each save, so it holds only the most recent one; that is the one
     * cancel and onDestroy reach.
     */
    private volatile PlaylistLoader loader = null;
    /**
     * The builder from the latest EXPAND; null until the first EXPAND in this instance.
     */
    private volatile PlaylistBuilder expander = null;
      
    public Audio188428_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio188428_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        //Init the broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish, so shutting down does not interrupt a file
        // write; only a load is cancelled, by writing its state directly.
        if (status != PlaylistStatus.SAVING && loader != null){
            if (loader.isRunning() || loader.isPending()) {
                loader.state = LoadState.cancelledState;
            }
        }

        // The builder is cancelled whatever the status, since an unfinished expansion is never
        // published.
        if (expander != null){
            if (expander.isRunning() || expander.isPending()){
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent would see it only
            // after the current load or expand had finished.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.action.CANCEL".equals(action)){
                this.cancelled = true;
                if (loader != null) {
                    loader.state = LoadState.cancelledState;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for anything still
                // pending.
                stopSelf();
            }
        }

        // The intent is still queued for onHandleIntent; for CANCEL that branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit is 86400000 ms, which is 24 hours;
                // createLoadIntent passes 0, which switches the age check off in loadPlaylist.
                long okIfYoungerThan = intent.getLongExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename never reaches the loader and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)){
                    final Playlist loadedPlaylist = loadPlaylist(filename, okIfYoungerThan);
                    
                    // The cancel check comes before the result check, so a playlist that finished
                    // loading is still dropped and currentPlaylist is left unchanged. An expander
                    // left cancelled by an earlier EXPAND also counts as cancelled here.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null){
                        // Pass the loaded playlist to those who need it
                        if (loadedPlaylist != null){
                            Intent messageIntent = new Intent();
                            messageIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes only on a successful load, and EXPAND and
                            // SAVE act on it afterwards.
                            currentPlaylist = loadedPlaylist;
                            messageIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
                            messageIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcaster.sendBroadcast(messageIntent);
                        }
                    }
                    else {
                        // STATUS tells receivers why nothing loaded, for example STALE for an old
                        // file, NOT_FOUND for a missing one, or ERROR_LOADING.
                        Intent messageIntent = new Intent();
                        messageIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS", status.name());
                        messageIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(messageIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expand the playlist
                final Playlist stubPlaylist = currentPlaylist;
                if (stubPlaylist != null) {
                    // The id is captured so the error broadcasts below can name the playlist.
                    final String id = stubPlaylist.id;
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descResId = 0;
                    // Each of these four extras must name a string-array resource, since all four
                    // are read with getStringArray below.
                    filesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String savedPlaylistName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
                    // A null name passes this test because only the empty string is excluded;
                    // savePlaylist then rejects it, so the request ends as ERROR_SAVING after the
                    // expansion itself succeeded.
                    boolean okToSave = !"".equals(savedPlaylistName) && intent.getBooleanExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    Playlist expandedPlaylist = null;
                    // Returns before any builder is created, so currentPlaylist and AudioService
                    // are left untouched.
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stubPlaylist.id);
                        return;
                    }
                    else if (stubPlaylist != null){
                        Resources res = getResources();
                        if (res != null){
                            // The builder is stored in the field while addTracks runs, so CANCEL
                            // and onDestroy can stop it from the main thread.
                            expander = new PlaylistBuilder(stubPlaylist.id, stubPlaylist.name);

                            if (expander != null){
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] types = res.getStringArray(typesResId);

                                // Copied from the stub so the expanded playlist keeps the same
                                // artwork, category, author and description.
                                expander.artwork = stubPlaylist.artwork;
                                expander.category = stubPlaylist.category;
                                expander.author = stubPlaylist.author;
                                expander.description = stubPlaylist.description;

                                // The expanded playlist keeps the stub's id and name, so receivers
                                // can match it by PLAYLIST_ID.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    
                    // As in LOAD, cancellation wins over a playlist that was already built.
                    if (expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null){
                        // AudioService is told before the broadcast and before currentPlaylist is
                        // replaced.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the AudioService
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Notify clients who care via broadcast
                        if (expandedPlaylist != null){
                            Intent messageIntent = new Intent();
                            messageIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Update the current playlist
                            currentPlaylist = expandedPlaylist;
                            
                            messageIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(messageIntent);
                        }
                        
                        // Saving runs after the broadcast and moves status on to SAVING and then
                        // SAVED or ERROR_SAVING, so the stored status reflects the save, not
                        // EXPANDED.
                        if (okToSave) {
                            savePlaylist(expandedPlaylist, savedPlaylistName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no stub there is neither a filename nor an id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself. A null currentPlaylist or a missing name
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME"));
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.action.CANCEL".equals(action)){
                // Handled in onStartCommand() 
            }
        }
    }
    
    // -- Private Methods ----------------------------------------
    private Playlist loadPlaylist(String filename, long okIfYoungerThan){
        // Returns a playlist only when the load was not cancelled, did not fail, and passed the
        // age check; every other path returns null and leaves the reason in status.
        Playlist loadedPlaylist = null;
        
        // Load it
        loader = new PlaylistLoader();
        if (loader == null) {
            return null;
        }
        
        try {
            // Taken before load, so time spent loading does not add to the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // With a limit of 86400000 and a file saved 25 hours earlier, age is 90000000,
                // which is over the limit, so the file is STALE. A timestamp in the future gives a
                // negative age and is STALE as well. A limit of 0 or less skips the check.
                if ((okIfYoungerThan > 0) && ((age < 0) || (age > okIfYoungerThan))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Read the loaded playlist
                    loadedPlaylist = loader.toPlaylist(this);

                    // FRESH is stored before AudioService is handed the playlist.
                    setStatus(PlaylistStatus.FRESH);

                    // Hand the loaded playlist to the AudioService
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } else if (!loader.isCancelled()) {
                // A cancelled loader leaves status at LOADING here; onHandleIntent then moves it
                // to CANCELLED_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e){
            // This is caught before IOException because it is a subclass, so a missing file
            // reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return loadedPlaylist;
    }

    /**
     * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast that carries the name. Replacing loader while status is SAVING makes
     * onDestroy leave this save alone.
     */
    private void savePlaylist(Playlist playlist, String savedPlaylistName) {
        if (playlist != null && savedPlaylistName != null && !"".equals(savedPlaylistName)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Save it
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, savedPlaylistName);
                setStatus(PlaylistStatus.SAVED);
                Intent messageIntent = new Intent();
                messageIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.broadcast.PLAYLIST_SAVED");
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", savedPlaylistName);
                broadcaster.sendBroadcast(messageIntent);
                // Returning here skips the error path below.
                return;          
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(savedPlaylistName, null);
    }

    /**
     * Keeps the field and the persisted copy equal; commit() writes synchronously, so the value is
     * stored before the worker moves to its next step.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        // This file name must match the one in getStatus.
        SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the persisted copy, not the field, so any Context can query it without the service
     * instance, even after the service has stopped; if no status was ever written, it gives
     * UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null){
            if (prefs.contains("STATUS")){
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.EXPANDING);            
    }
    
    /**
     * The helpers below group the busy states that matter to a caller; all of them read the
     * persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);            
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);            
    }

    
    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 accepts a saved playlist
     * of any age.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.action.LOAD", 
                null,
                context, 
                Audio188428_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", path);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return intent;
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null. STATUS carries the current status, so
     * receivers can tell which step failed, for example CANCELLED_EXPANDING.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) {
            messageIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null) {
            messageIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(messageIntent);
    }

    /**
     * Action and broadcast names start with this prefix, for example prefix plus
     * "broadcast.ERROR". Extra keys use a different prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.";
    }
}
