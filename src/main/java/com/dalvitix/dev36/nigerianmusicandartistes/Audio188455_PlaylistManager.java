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
 * Loads, expands and writes Playlist objects in a background thread.
 */
public class Audio188455_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, extras use EXTRA_PREFIX. Senders and receivers
     * must use the same strings, so changing either prefix changes every key.
     */
    private static final String ACTION_PREFIX =
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio188455.PlaylistManager.";

    // Extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.";

    // IntentService ACTIONS
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // EXTRAS for intents to cancel or load or write
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // EXTRA to expand a playlist
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    // BROADCAST actions
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    // Keep track of what we're doing so UIs know if busy or not
    public static final String PREFERENCES =
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio188455.PlaylistManager";
    /**
     * Holds PlaylistStatus.name(). getStatus() turns it back with valueOf, so stored values must
     * match enum constant names.
     */
    public static final String PREF_STATUS = "STATUS";

    // Instance members
    private  volatile Playlist.PlaylistLoader loader = null;
    private  volatile Playlist.PlaylistBuilder expander = null;
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate(), so broadcasts can only go out after the service is created.
     */
    private LocalBroadcastManager broadcastManager = null;  // to send broadcasts

    /**
     * Broadcasts copy this value into EXTRA_STATUS. For UIs outside the service, setStatus() also
     * stores it in PREFERENCES.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The playlist that is currently loading or expanding, or is finished loading or expanding.
    private static Playlist currentPlaylist = null;

    /**
     * @param currentPlaylist The currentPlaylist to set.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio188455_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /** Returns the current Playlist loading or expanding or finished loading or expanding
     * @return Playlist currentPlaylist
     */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    public Audio188455_PlaylistManager() {
        super("Audio188455_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a local LocalBroadcastManager instance so we can send back Intents to show status
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * While saving, loader is the writer created by save(), so its state is left alone. Only a
     * load in progress is marked cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING)
            && (loader != null)
            && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService queues intents and handles them one at a time on a worker thread. A cancel
     * must act here, or it would wait behind the load or expand it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Nothing ever resets this flag, so later LOAD or EXPAND intents handled by this
                // instance report as cancelled.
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

        // The cancel intent is still queued. onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // See if we have a filename for the playlist
                setStatus(PlaylistStatus.LOADING);
                final String plistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is one day. createLoadIntent() passes 0, which turns
                // the age check off.
                long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000);

                // A null or empty filename is reported as ERROR_LOADING without touching the
                // loader.
                if ( (plistFilename != null) && (!"".equals(plistFilename)) ) {

                    // Attempt to load the Playlist
                    Playlist playlist = load(plistFilename, maxAgeMillisec);

                    // See if we were cancelled while loading
                    if (cancelled || ( (loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(plistFilename, null);
                    } else if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, plistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else { // Succesfully loaded a Playlist
                        // Send a successful result Intent back for any Activity to see
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set only on success. It is static, so it outlives
                            // this service instance and is what EXPAND and SAVE work on.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, plistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(plistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a current playlist, from an earlier successful LOAD or from
                // setCurrentPlaylist().
                Playlist orig = currentPlaylist;
                if (orig == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = orig.id;

                // Callers must supply all four resource ids. The default 0 is not a valid resource
                // id, and getStringArray throws Resources.NotFoundException for it.
                int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,0);

                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,0);

                int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID,0);

                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,0);

                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                // If the filename was specified and the expansion was requested to be
                // saved, save it back to the file.
                boolean shouldSave = false;
                // A null filename passes this test. save() then reports ERROR_SAVING.
                if (!"".equals(saveFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false)) {
                    shouldSave = true;
                }

                // See if we were cancelled before we started compiling the strings.  Very expensive.
                Playlist expanded = null;
                // Checked before the string arrays are read, because building the tracks is the
                // costly step.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, orig.id);
                    return;
                } else if (orig != null){
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(orig.id,orig.name);
                        if (expander != null) {
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] files = resources.getStringArray(filesResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = orig.description;
                            expander.author = orig.author;
                            expander.category = orig.category;
                            expander.artwork = orig.artwork;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // See if we were cancelled while expanding
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else { // Succesfully expanded a Playlist
                    // Send a successful result Intent back for any Activity to see
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist() get the expanded playlist.
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs only after a successful expand. save() moves the status on
                    // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (shouldSave) {
                        save(expanded, saveFilename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Attempt to save the Playlist
                save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /** 
     * Load the Playlist from the specified file
     * 
     * @param plistFilename The filename containing the stored playlist
     * @param maxAgeMillisec The number of milliseconds old a playlist can be before it counts
     * as stale; 0 or less disables the check.  1 day = 1000*60*60*24 = 86400000 milliseconds
     */
    private Playlist load (final String plistFilename, long maxAgeMillisec) {

        // Stored in the field so onStartCommand() and onDestroy() can cancel this read.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before the read, so the read's own duration does not add to
                // the playlist's age.
                final long currentTimeMillisec = System.currentTimeMillis();
                loader.load(this, plistFilename);

                // See if we were asked to cancel while we were loading
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Load was cancelled
                    if (!loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else { // Load was not cancelled
                    // Check when the Playlist was created and if it is too old
                    long ageMillisec = currentTimeMillisec - loader.timestamp;
                    // A timestamp later than now (negative age) also counts as stale. Example:
                    // with maxAge 86400000, a file saved 90000000 ms ago is STALE.
                    if ((maxAgeMillisec > 0)
                        && ((ageMillisec < 0) || (ageMillisec > maxAgeMillisec))){
                            playlist = null;
                            setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the given Playlist
     * @param saveFilename
     */
    private void save (Playlist playlist, final String saveFilename) {

        if ((playlist == null) || (saveFilename == null) || ("".equals(saveFilename))){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the load's loader. onDestroy() checks for SAVING so it does not mark
            // this writer cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, saveFilename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(saveFilename, null);
                }
            }
        }
    }

    /** Set the status and publish it to SharedPreferences so any UI can know if this application
     * is doing work or not.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES,MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS,newStatus.name());
                // commit() writes synchronously, so the stored status is up to date before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Read back the last status published by setStatus()
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        // UNKNOWN is used when nothing has been stored yet. The stored value persists after the
        // service stops, so it reflects the last status written.
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES,MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is no longer an enum
            // constant, for example after a rename.
            stat = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return stat;
    }

    /** True if was still expanding last time it checked
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /** True if was still loading or expanding last time it checked
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    /** True if was savingor expanding last time it checked
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an Intent to have the service load a stored Playlist
     * @param plistFilename
     * @return
     */
    static Intent createLoadIntent(final Context context, final String plistFilename) {
        final Intent intent =
                new Intent(ACTION_LOAD, null, context, Audio188455_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, plistFilename);
        // 0 disables the staleness check in load(), so a stored playlist loads whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);  // no age check
        return intent;
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast why it didn't load
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers must call setStatus() before
        // broadcastError().
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
