/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist with tracks from string-array resources, and saving it to a file.
 * onHandleIntent handles each request Intent one at a time and records progress through setStatus.
 * setStatus writes both the volatile status field and a private SharedPreferences entry, which
 * other components read through getStatus and the is... helpers. Results go out as local
 * broadcasts (loaded, not loaded, expanded, saved, error) carrying the filename, playlist id or
 * status name. The resulting playlist is kept in a process-wide static field, and cancel requests
 * are acted on in onStartCommand so they can reach a loader or expander that is still running.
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

public class Audio189873_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD="com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE="com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND="com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL="com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME="com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS="com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID="com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID="com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID="com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID="com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING="com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID="com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS="com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED="com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED="com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED="com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED="com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR="com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.broadcast.ERROR";

    /**
     * 86400000 ms is 24 hours; it applies only when an ACTION_LOAD intent has no
     * EXTRA_MAX_AGE_MILLISECS, and createLoadIntent always supplies 0 instead.
     */
    public static final int DEFAULT_MAX_AGE_MILLISECS=86400000;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread; loader is reused for saving too, since savePlaylist replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Once an ACTION_CANCEL sets this, nothing in this class clears it, so later LOAD and EXPAND
     * requests handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances in the process; it is replaced only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public Audio189873_PlaylistManager() {
        super("Audio189873_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager=LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still in progress is marked cancelled, but not while status is SAVING, because
        // savePlaylist also stores its writer in loader and an interrupted save must not be
        // cancelled here.
        if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())) {
            loader.state=Playlist.PlaylistLoader.LoadState.cancelledState;
        }
        if (expander!=null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            String action=intent.getAction();
            // Cancellation must happen here because an intent queued for onHandleIntent would only
            // run after the current load or expand had finished; the intent is still passed to
            // super and later ignored.
            if (ACTION_CANCEL.equals(action)) {
                cancelled=true;
                if (loader!=null) {
                    loader.state=Playlist.PlaylistLoader.LoadState.cancelledState;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action=intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename=intent.getStringExtra(EXTRA_FILENAME);
                final long maxage=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename!=null && !"".equals(filename)) {
                    Playlist newPlaylist=loadPlaylist(filename, maxage);
                    
                    // Checked after loadPlaylist returns, so a playlist that finished loading is
                    // still discarded, and reported as CANCELLED_LOADING, if any cancel signal
                    // arrived meanwhile.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    
                    if (newPlaylist!=null) {
                        Playlist playlist=newPlaylist;
                        if (playlist!=null) {
                            Intent completeIntent=new Intent();
                            completeIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
                            // Set before the broadcast so receivers calling getCurrentPlaylist
                            // already see the new playlist.
                            currentPlaylist=playlist;
    
                            completeIntent.putExtra(EXTRA_FILENAME, filename);
                            completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(completeIntent);
                        }
                    } else {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent notLoadedIntent=new Intent();
                        notLoadedIntent.setAction(Audio189873_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // With no current playlist there is nothing to extend, so the else branch below
                // reports ERROR_EXPANDING without a playlist id.
                Playlist existingPlaylist=currentPlaylist;
                String playlistId=null;
                Playlist newPlaylist=null;
                if (existingPlaylist!=null) {
                    playlistId=existingPlaylist.id;
                    final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename=intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving, but a missing one does not: null passes
                    // this check, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding=!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist!=null) {
                        Resources res=getResources();
                        if (res!=null) {
                            // The builder keeps the existing id and name and copies the
                            // descriptive fields, so the expanded playlist replaces the old one
                            // under the same id.
                            expander=new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
                            if (expander!=null) {
                                String[] files=res.getStringArray(filesResId);
                                String[] titles=res.getStringArray(titlesResId);
                                String[] descriptions=res.getStringArray(descriptionsResId);
                                String[] trackTypes=res.getStringArray(trackTypesResId);

                                expander.description=existingPlaylist.description;
                                expander.artwork=existingPlaylist.artwork;
                                expander.category=existingPlaylist.category;
                                expander.author=existingPlaylist.author;
    
                                newPlaylist=expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // The expander can be cancelled from onStartCommand while addTracks or build
                    // runs; a partial result is then dropped.
                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    }

                    if (newPlaylist!=null) {
                        // This status is overwritten by savePlaylist when saveAfterExpanding is
                        // set.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the expanded playlist before currentPlaylist
                        // is replaced below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        
                        if (newPlaylist!=null) {
                            Intent completeIntent=new Intent();
                            completeIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
                            currentPlaylist=newPlaylist;
    
                            completeIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(completeIntent);
                        }
                        
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; if none is loaded or the filename is missing,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
     * with status set to ERROR_LOADING, STALE, NOT_FOUND or ERROR_LOADING. A cancelled load
     * returns null and leaves status at LOADING for the caller's cancel check.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist playlist=null;
        loader=new Playlist.PlaylistLoader();
        if (loader!=null) {
            try {
                // The clock is read before loading, so the file's age is measured from when the
                // request started.
                final long nowMillis=System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                final long fileAgeMillis=nowMillis-loader.timestamp;
                // With maxage 86400000 and a file timestamped two hours earlier, the age is
                // 7200000, so it is fresh. maxage 0, as set by createLoadIntent, accepts any age.
                // A timestamp in the future gives a negative age, which is stale unless maxage is
                // 0 or less.
                if (maxage<=0 || (fileAgeMillis>=0 && fileAgeMillis<=maxage)) {
                    playlist=loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch(FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * Wraps the playlist in a new loader, which replaces the field so onDestroy's SAVING check
     * applies to it. Any failure, including a null playlist or a null or empty filename, ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success=false;
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader=new Playlist.PlaylistLoader(playlist);
            if (loader!=null) {
                try {
                    loader.save(Audio189873_PlaylistManager.this, filename);
                    success=true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent=new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so getStatus in other components sees the new value as soon as
     * this returns; blocking is acceptable on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status=newStatus;
        SharedPreferences prefs=getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor=prefs.edit();
            if (editor!=null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the same preferences file and key that setStatus writes, giving UNKNOWN if nothing was
     * ever stored; a stored name with no matching constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        SharedPreferences prefs=cw.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains("STATUS")) {
            status=PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw)==PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status=getStatus(cw);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status=getStatus(cw);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i=new Intent(ACTION_LOAD, null, context, Audio189873_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));
        return i;
    }

    /**
     * Carries the current status name so receivers can tell a cancellation from a failure; the
     * filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i=new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Matches the ACTION_ and BROADCAST_ constants, but not the EXTRA_ keys, which use a prefix
     * without Audio189873.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.";
    }
}
