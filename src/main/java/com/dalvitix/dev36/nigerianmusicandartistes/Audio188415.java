/*
 * Runs an audio playlist screen that binds to AudioService for playback, uses AudioCacheService
 * for downloads, and mirrors their state in a controls bar and a RecyclerView of tracks. Service
 * state arrives as local broadcasts in AudioServiceReceiver. Playlist loads and expansions run in
 * Audio188415_PlaylistManager and come back through PlaylistManagerReceiver, which swaps in the
 * new list and merges it into the service. Binding and receiver registration are set up in onStart
 * and undone in onStop. Shuffle and repeat modes live in a shared preferences file, and setting a
 * track as a sound passes write-settings and storage permission steps before SetRingtoneService
 * starts.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button wired in onCreate and as both listeners
 * PlaylistAdapter takes. Row taps therefore arrive in onItemClick, and row context menus are built
 * in onCreateItemContextMenu and handled in onContextItemSelected.
 */
public class Audio188415 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    //region Constants

    private static AndromoActivity.ThemeResolver helper = new AndromoActivity.ThemeResolver();

    private static boolean defaultFlag = true;

    // Request types
    private static final int SET_TRACK_AS_RINGTONE = 1;
    /**
     * These three values serve both as the requestType passed to ensureStoragePermission and as
     * the permission request code. That lets onRequestPermissionsResult tell which sound type to
     * set from the code alone, with the row index taken from pendingItemId.
     */
    private static final int SET_TRACK_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_TRACK_AS_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by ensureWriteSettingsPermission.
     * Its value differs from 1 to 3, so onActivityResult never mistakes it for one of the sound
     * request types.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Saved instance state constants
    private static final String PENDING_PLAY_ITEM      = "GettingTrackInfo";
    /**
     * Bundle key for lastInfoHtml, which holds the URI of the last live stream whose status lookup
     * returned the empty metadata result. Restoring it keeps that stream from being looked up
     * again after the activity is recreated.
     */
    private static final String PENDING_HTML_MD5       = "LastBad7Html";
    /**
     * The track info keys save the strings shown in the track info dialog, so a dialog open during
     * rotation is rebuilt with the same content by onPrepareDialog.
     */
    private static final String PENDING_TITLE          = "TrackInfoTitle";
    private static final String PENDING_ALBUM          = "TrackInfoAlbum";
    private static final String PENDING_ARTIST         = "TrackInfoArtist";
    private static final String PENDING_YEAR           = "TrackInfoYear";
    private static final String PENDING_SHOUTCAST      = "TrackInfoShoutcast";
    private static final String PENDING_DESCRIPTION    = "TrackInfoDescription";
    private static final String SHOW_TRACK_INFO        = "ShowingTrackInfo";
    private static final String PENDING_SCROLL_Y       = "TrackInfoScrollY";
    /**
     * Key for statusText, the title line text. onCreate passes the restored value through
     * setTrackTitle, so the title view shows it before the service reconnects.
     */
    private static final String PENDING_TITLE_TEXT     = "StatusText";
    /**
     * These two keys carry refreshPending and refreshNeeded. Together they decide whether the
     * refresh menu item exists and whether its progress view is expanded once the menu is built.
     */
    private static final String PENDING_START_REFRESH  = "StartProgressWhenActionReady";
    private static final String PENDING_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Key for playlistExpandable. It is restored so that onCreate need not recompute it while the
     * playlist manager is still busy with this screen's list.
     */
    private static final String PLAYLIST_EXPANDABLE    = "PlaylistIsExpandable";

    //endregion Constants

    //region Stuff worth saving

    private String statusText;

    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it from the
     * view while the dialog shows, onPrepareDialog scrolls back to it, and each new info lookup
     * resets it to zero.
     */
    int trackInfoScrollY;
    /**
     * Strings rendered by onPrepareDialog for dialog 2. A null or empty value hides that section's
     * heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read in onPrepareDialog to
     * start the lookup, and cleared when the lookup reports back or the progress dialog is
     * cancelled. A non-null value restored in onCreate makes the playlist load use a max age of
     * zero.
     */
    AudioItem pendingItem;
    /**
     * Lookup task running for pendingItem. It is kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Written from the live stream metadata callback and read by hasValidInfoUrl. The volatile
     * modifier makes a write made on another thread visible to the reader without locking.
     */
    volatile String lastInfoHtml;
    /**
     * True while the track info dialog should be open. The dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    //endregion Stuff worth saving

    //region Widgets

    private ImageButton playButton;
    /**
     * Widget references are looked up lazily by the setters that use them: setPlayPauseVisible,
     * setCurrentTime, setTotalTime and setTrackTitle. onStop clears titleView and seekBar, so the
     * next use finds them again.
     */
    private ImageButton pauseButton;
    private TextView    totalTimeView;
    private TextView    currentTimeView;
    private TextView    titleView;
    private SeekBar     seekBar;
    private View        trackInfoView;

    /**
     * Assigned in onCreate and then used without null checks by the receivers, playTrackAt and
     * refreshPlaybackUi, so those paths depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is assigned in onCreateOptionsMenu only when refreshNeeded is set and
     * is null otherwise; in that case startRefreshing records the request in refreshPending
     * instead.
     */
    private MenuItem refreshItem;

    //endregion Widgets

    //region Variables

    int activityIndex = -1;

    /** Control bar theme color */
    private int controlsColor;

    /** Theme accentColor */
    private int accentColor = 0xDFFFFFFF;

    /** Theme tintColor */
    private int tintColor = 0xDFFFFFFF;

    /** The current playlist */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** The toast popup, if any */
    private Toast toast = null;

    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded by the
     * playlist manager. While true, onStop saves the list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /** Plays the first track once the playlist and the service are ready */
    private boolean autoPlayPending;

    /** Flag for state during rotate */
    private boolean retainingInstance;

    /** Allows forcing playback on startup */
    private int autoPlayTrack = -1;

    /**
     * Set when startRefreshing runs before the menu exists. onCreateOptionsMenu then starts the
     * refresh view as soon as refreshItem is found.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists, which
     * can be fetched again from the manager.
     */
    private boolean refreshNeeded;

    /**
     * Sound request waiting on a permission step, together with the playlist index it applies to;
     * -1 in either means nothing is pending. Set by ensureStoragePermission or
     * ensureWriteSettingsPermission and reset once the request is carried out or dropped.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;

    /**
     * Feature switches read when a row's context menu is built and again when its entry is chosen.
     * With these values only the track info entry and the share entry are added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls the share item in the options menu, separately from shareEnabled, which covers the
     * row context menu.
     */
    private boolean showShareItem = true;

    //endregion Variables

    //region Services

    /* Player service */

    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected sets serviceBound. Checking
     * both stops onStart from binding twice and makes onStop unbind even when the connection has
     * not completed yet.
     */
    private boolean bindRequested = false;
    /**
     * Service instance taken from the binder in onServiceConnected. It is cleared in onDestroy,
     * and callers check it for null because it is unset until the first connection.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it, and
     * onStop unregisters it and sets it to null, so a receiver is registered at most once per
     * start.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /* Cache handler */

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation pass. onStop cancels it, and onPostExecute's isCancelled
     * check then drops any late result.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackInfoLoader cacheLoader;

    //endregion Services

    //region Handlers

    private final Handler handler = new Handler();

    //endregion Handlers

    //region Receivers

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Turns service broadcasts into UI changes. State changes switch the play and pause
         * buttons, seek bar and time blink; position changes move the seek bar; text changes
         * update the title; errors put the message in the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If the current track is not in the service playlist, ignore
            if (!isPlayingThisPlaylist())
            {
                // Broadcasts are dropped unless the service is playing this screen's playlist, so
                // playback started from another screen cannot move these controls.
                return;
            }

            // STATE_CHANGED: the state extra picks the branch below, and every state, handled or
            // not, ends by redrawing the list rows after the switch.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action))
            {
                // Update the service state
                String newState = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

                // Handle player state
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(newState);
                switch (playerState)
                {
                    // A new track is about to start: the title comes from the service, the pause
                    // button shows, blinking stops, and the seek bar and time return to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // refreshPlaybackUi reads the duration and position from the service and
                        // posts progressUpdater, so the seek bar starts advancing again.
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        resetTimeBlink();
                        break;
                    }

                    case Paused:
                    {
                        // While paused, the current time keeps blinking until a later state change
                        // calls resetTimeBlink.
                        setPlayPauseVisible(false);
                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }
                        break;
                    }

                    case Stopped:
                    {
                        // seekBar may have been cleared by onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetTimeBlink();
                        // The title is blanked unless it already shows the no_track string. For
                        // example, a stopped track titled "Song A" leaves an empty title, while a
                        // title of no_track is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Redraws every row so per-item markers such as the playing row follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // POSITION_CHANGED moves the seek bar and the current time text together; a
                    // missing extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. A non-empty text that arrives while the
                // service is stopped is blanked, unless the title currently reads no_track,
                // matching the rule in the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // Keep the title cleared while stopped unless it shows the No track text
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action))
            {
                // An ERROR broadcast without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's two result actions and unregistered in
     * onStop, like the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the playlist manager. A loaded or expanded list replaces playlist and is
         * merged into the service, a missing stored list triggers an expansion, and an expansion
         * error stops the refresh view.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // PLAYLIST_LOADED: updateService is computed before playlist is replaced, so it
            // compares the service list with the old one. The modes are read from preferences
            // first, so the loaded list keeps the user's current shuffle and repeat settings.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Update the service playlist?
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save the current playlist modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static current playlist. A null
                // result leaves the screen unchanged.
                Playlist loadedPlaylist = Audio188415_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // Update the playlist
                    playlist = loadedPlaylist;
                    // Copying the saved modes in stops a stored list from bringing back shuffle or
                    // repeat settings the user has changed since it was written.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge changes into service playlist
                    mergeServicePlaylist(playlist);

                    // Update the views
                    updateTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Write the new playlist
                    savePlaylist();

                    // When the service had no list or was already on this one, it gets the loaded
                    // list outright and restarts from position zero.
                    if (updateService)
                    {
                        // Replace the current service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the UI
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not start the time blink itself, so a paused service
                    // gets its blink restarted here.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (timeBlinker != null)
                            {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // PLAYLIST_NOT_LOADED: no stored copy was usable, so the list is rebuilt from
                // resources, which also starts the refresh view.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Update the service playlist?
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save the current playlist modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio188415_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // Update the playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge changes into service playlist
                    mergeServicePlaylist(playlist);

                    // Update the views
                    updateTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Unlike the loaded branch, this one does not call savePlaylist; the expand
                    // request was sent with SAVE_AFTER_EXPANDING set, so the manager handles
                    // saving.
                    if (updateService)
                    {
                        // Replace the current service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a list came back, so the refresh view always ends after an
                // expansion reply.
                stopRefreshing();
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188415.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Check error
                String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                // A missing status is ignored. Otherwise it must name a PlaylistStatus constant,
                // because valueOf throws on any other string.
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            // Only an expansion error ends the refresh view; load and save errors
                            // leave the screen as it is.
                            stopRefreshing();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist off the main thread and brings each cache service entry in line with the
     * cache settings and the player's state. Invalid pins are removed, finished downloads are
     * pinned, queued downloads resume, and play states are updated; the result is a Boolean that
     * onPostExecute uses to decide on a list redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity. It must be assigned before execute, because doInBackground reads its
         * playlist and services without checking it for null.
         */
        Audio188415 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Set whenever a cache entry is modified, so the list is redrawn only when something
            // changed.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per pass, so a change made during a pass takes
                // effect on the next one.
                boolean autoCacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // Check each item to update cache state
                String itemCacheFile;
                int position;
                int cnt;
                // With the player service present, the pass also syncs play states to it; without
                // it, only the pin checks below run.
                if (activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another list, AudioItem.empty() is used as the
                    // current item, so no row is treated as the playing one.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked before each item, so onStop's cancel ends the walk
                    // early.
                    for (cnt = activity.playlist.size(), position = 0; position < cnt && !isCancelled(); ++position)
                    {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            itemCacheFile = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            // Only URIs the cache service already tracks are examined; untracked
                            // rows are left alone.
                            if (activity.cacheService.isTracked(itemCacheFile))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemCacheFile);

                                // Check for invalid cache entries
                                if (cacheItem.cached)
                                {
                                    // Check if the cache setting is enabled and the file is still cached
                                    boolean allowed = autoCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                    // A pinned entry stays pinned only while auto caching is on
                                    // and it names a file that still exists on disk; otherwise its
                                    // pin is removed. For example, with auto caching turned off,
                                    // every pinned entry loses its pin on the next pass.
                                    if (!allowed)
                                    {
                                        // Remove the pin
                                        activity.cacheService.setFlag(itemCacheFile, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Check if the cache setting is enabled and the file is still cached
                                    boolean allowed = autoCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                    // A finished download that is not yet pinned gets pinned when
                                    // the same file checks pass. When they fail, its state drops
                                    // to NONE; either way the entry counts as changed.
                                    if (allowed)
                                    {
                                        // Set the item to pinned
                                        activity.cacheService.setFlag(itemCacheFile, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(itemCacheFile, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // Update the cache state to match the current service state
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download resumes only when auto download is on and the
                                // item is downloadable and not a live stream.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Resume the download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentItem))
                                {
                                    // A row still marked PLAYING or STREAMING that the service is
                                    // not playing, because the service is on another list or
                                    // another item, is set to STOPPED.
                                    activity.cacheService.setState(itemCacheFile, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update the current track in the cache service info
                            if (isPlayingThisPlaylist)
                            {
                                // The row the service is playing mirrors the service: STREAMING or
                                // PLAYING while playing, depending on isStreaming, and PAUSED
                                // while paused. A stopped service leaves the entry as it was.
                                if (isCurrentItem)
                                {
                                    // Update the state based on the service state
                                    if (activity.audioService.isPlaying())
                                    {
                                        // Update the playing state
                                        if (activity.audioService.isStreaming())
                                        {
                                            activity.cacheService.setState(itemCacheFile, CacheItem.CacheState.STREAMING);
                                        }
                                        else
                                        {
                                            activity.cacheService.setState(itemCacheFile, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.cacheService.setState(itemCacheFile, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Service not running

                    for (cnt = activity.playlist.size(), position = 0; position < cnt && !isCancelled(); ++position)
                    {
                        // Without the player service only pins are checked; recorded play states
                        // stay as they are.
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            itemCacheFile = audioItem.uri;
                            if (activity.cacheService.isTracked(itemCacheFile))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemCacheFile);

                                // Check for invalid cache entries
                                if (cacheItem.cached)
                                {
                                    // Check if the cache setting is enabled and the file is still cached
                                    boolean allowed = autoCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                    if (!allowed)
                                    {
                                        // Remove the pin
                                        activity.cacheService.setFlag(itemCacheFile, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Check if the cache setting is enabled and the file is still cached
                                    boolean allowed = autoCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                    if (allowed)
                                    {
                                        // Set the item to pinned
                                        activity.cacheService.setFlag(itemCacheFile, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(itemCacheFile, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so the untyped AsyncTask result can carry it to onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task skips the redraw, because the activity may already have stopped.
            boolean changed = (Boolean)result;
            if (!isCancelled())
            {
                if (changed)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    //endregion Receivers

    //region Connections

    /** Player service connection */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs when the player service connects. It refreshes the controls, resumes the pause
        // blink, then either adopts the service's list, when it is the same playlist, or gives the
        // service this screen's list when the service has none. Finally it starts any requested
        // autoplay and updates the mode icons.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The later null checks on audioService cover a binder whose service reference comes
            // back null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update the UI
            refreshPlaybackUi();

            // refreshPlaybackUi does not start the time blink, so a paused session gets it here.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (timeBlinker != null)
                    {
                        timeBlinker.start();
                    }
                }
            }

            // Update the service playlist
            if (playlist != null && audioService != null)
            {
                // Check if the playlist has already been set; if not, set up the service playlist
                Playlist serviceList = audioService.getPlaylist();
                // A service already holding a non-empty list is left alone unless it is this same
                // playlist; in that case this screen switches to the service's object instead of
                // replacing it.
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // Adopting the service's object means both sides share one list instance,
                        // so current index and order stay in step from then on.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Update the display
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // Service playlist empty

                    // Replace the service playlist
                    audioService.setPlaylist(playlist);
                    // An empty or missing service list is replaced by this screen's list, starting
                    // at position zero.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Play the requested track
                if (autoPlayTrack >= 0)
                {
                    // A track index from the launching intent wins over autoPlayPending. Both are
                    // cleared once playback is requested, so a later reconnect does not start it
                    // again.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Play from the beginning of the list
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update the mode icons
            updateShuffleIcon(getShuffleMode());
            // The mode icons are refreshed last, from the saved preferences, whether or not a
            // playlist exists yet.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Set up in a fixed order: the service first switches to the shared audio_cache.dat
            // file, then mergeAndDelete is called with this screen's own cache file name.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Set up the service
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio188415_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // cacheLoader is dropped along with the connection.
            cacheLoader = null;
        }
    };

    //endregion Connections

    private boolean timeBlinkOn = false;
    /**
     * Each tick flips the current time view between visible and invisible. Starting from
     * timeBlinkOn false, the first tick hides it and the second shows it again; resetTimeBlink
     * stops the timer and leaves the view visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkOn)
                {
                    currentTimeView.setVisibility(TextView.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /** Updates the seek bar and the current time once a second while playing */
    private Runnable progressUpdater = new Runnable()
    {
        // Updates the seek bar and time text from the service, then reposts itself 1000 ms later
        // only while the service reports it is playing, so pausing or stopping ends the loop at
        // the next tick.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00 and passes -1 straight to the seek bar.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    @Override
    protected final boolean resolveTheme()
    {
        return helper.resolve(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio188415_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /** Called when the activity is first created */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The steps run in order: the controls stub is inflated before the buttons are looked up,
        // and the list is created before state is restored. The playlist is loaded or built only
        // after autoPlayTrack is known, because updateTrackList may start playback from it.
        super.onCreate(savedInstanceState);

        // Initialize
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Configure the action bar
        setActivityTitle(R.string.Audio188415_activity_title);

        // Prepare the content views
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        // The controls bar is a ViewStub inflated from music_controls. setInflatedId(-1) lets the
        // inflated root keep its own layout id instead of taking a new one.
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);

            View view = controls.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (view == null)
            {
                controls.setVisibility(View.GONE);
            }
        }
        // Each control button found in the layout routes its clicks to onClick; missing buttons
        // are skipped.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Create the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // skips relayout of itself on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore state
        boolean shouldStartRefresh = false;
        // Restores the dialog, lookup and refresh state saved by onSaveInstanceState; nothing here
        // runs on a first launch.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO);

            lastInfoHtml = savedInstanceState.getString(PENDING_HTML_MD5);
            pendingItem  = (AudioItem)savedInstanceState.getParcelable(PENDING_PLAY_ITEM);
            // A lookup that was in progress counts as a reason to fetch a fresh playlist below.
            shouldStartRefresh = pendingItem != null;

            trackInfoTitle       = savedInstanceState.getString(PENDING_TITLE);
            trackInfoAlbum       = savedInstanceState.getString(PENDING_ALBUM);
            trackInfoArtist      = savedInstanceState.getString(PENDING_ARTIST);
            trackInfoYear        = savedInstanceState.getString(PENDING_YEAR);
            trackInfoShoutcast   = savedInstanceState.getString(PENDING_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PENDING_DESCRIPTION);
            trackInfoScrollY     = savedInstanceState.getInt(PENDING_SCROLL_Y, 0);
            statusText           = savedInstanceState.getString(PENDING_TITLE_TEXT);
            // setTrackTitle also stores statusText and shows it if the title view exists.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // Restart refreshing the menu icon if loading or expanding
            refreshPending       = savedInstanceState.getBoolean(PENDING_START_REFRESH);
            refreshNeeded        = savedInstanceState.getBoolean(PENDING_REFRESH_ACTION);
            playlistExpandable   = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // Configure whether to play on startup
        Intent intent = getIntent();
        if (intent != null)
        {
            // On first creation the track comes from the intent extra; on recreation it comes from
            // the bundle. The bundle usually holds -1 after playback started, so rotation does not
            // replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load the playlist
        autoPlayPending = false;
        // When the manager is idle, an expandable list is requested from its stored copy, and a
        // plain list is built here from the resource arrays.
        if (!Audio188415_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio188415_track_types, R.array.Audio188415_track_files);
            if (playlistExpandable)
            {
                // Try to load the current playlist
                refreshNeeded = true;
                // 86400000 ms is 24 * 60 * 60 * 1000, so a stored list up to a day old is
                // accepted. A max age of 0 when restoring an info dialog or lookup asks for a
                // fresh list.
                long maxAge = 86400000; // 24 hours
                if (showingTrackInfo || shouldStartRefresh)
                {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // Built directly from the four track resource arrays, tagged AUTOMATIC, with the
                // saved modes and the class name as its id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio188415/playlist_555693_214224_188415";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio188415_track_files,
                        R.array.Audio188415_track_titles,
                        R.array.Audio188415_track_descriptions,
                        R.array.Audio188415_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                // Sets up the adapter and may start autoplay if the service is already bound.
                updateTrackList();
            }
        }
        else
        {
            // The manager is busy with this list, and its broadcast will deliver the result. Only
            // a first creation recomputes expandability, because a recreation restored it from the
            // bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio188415_track_types, R.array.Audio188415_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already in progress gets its refresh view back, deferred through
            // refreshPending if the menu is not built yet.
            if (Audio188415_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }

            // Receiver will reload the playlist
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks setAccentColor to read the accent from the toolbar theme.
        setAccentColor(-1);
    }

    /**
     * A color of -1 selects the toolbar theme's foreground color; any other value is used as
     * given. Because -1 is the int value of opaque white, white cannot be passed as a literal
     * accent. The tint is derived from the accent as the theme's secondary color, or equals the
     * accent when there is no toolbar theme.
     */
    private void setAccentColor(int color)
    {
        if (color == -1)
        {
            // Get accent color from theme
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            accentColor = color;
        }
        tintColor = accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Play
        ImageView playButton = (ImageView)findViewById(R.id.play);
        // The accent goes to the transport buttons, the title and both times, while the tint goes
        // to the shuffle and repeat indicators. updateShuffleIcon and updateRepeatIcon later
        // recolor the active modes with the accent.
        if (playButton != null)
        {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Pause
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Title
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(accentColor);
        }
        // Current time
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(accentColor);
        }
        // Prev
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Next
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Repeat
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Total time
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    protected final void applyThemeColors(int themeColor, int accent)
    {
        // Controls layout
        if (themeColor != -1)
        {
            controlsColor = themeColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(controlsColor);
            }
        }
        setAccentColor(accent);
    }

    private static String getEventPrefix()
    {
        // Yields audio_event.
        return "Audio".toLowerCase()+"_"+"event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested)
        {
            // Marked before bindService, so a second onStart before the connection completes does
            // not bind again.
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, so binding alone is
            // enough to get a service instance.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the audio service broadcast receiver
        if (audioReceiver == null)
        {
            // The audio filter covers every action AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register the ringtone receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the playlist manager receiver
        if (playlistReceiver == null)
        {
            // The playlist filter covers the five manager actions PlaylistManagerReceiver handles.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio188415.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188415.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188415.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called before the connection completes, so it shows whatever the current audioService
        // field allows; onServiceConnected refreshes the controls again once bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are revisited on restart. A list the manager has just expanded is
        // expanded again, and a saved one is reloaded with the 24 hour max age.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio188415_PlaylistManager.getStatus(this);
            // The return skips the reload, so the expansion reply alone updates the list.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000; // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the list position and playlist state
        savePlaybackState();

        // Reset here after onRetainCustomNonConfigurationInstance set it during a configuration
        // change.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Save the cached playlist
            if (!Audio188415_PlaylistManager.isSavingOrExpanding(this))
            {
                // Saving is skipped while the manager is already saving or expanding.
                savePlaylist();
            }
        }

        // Cancelled before unbinding, so the pass stops using the services this method releases.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        resetTimeBlink();

        // Unbind from the music service
        if (serviceBound || bindRequested)
        {
            // Unbinds even when only a bind request is outstanding, then clears both flags so
            // onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the audio service broadcast receiver
        if (audioReceiver != null)
        {
            // Receivers are removed and set to null so onStart registers fresh ones.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the ringtone broadcast receiver
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear view references
        titleView = null;
        // Cleared so the next start looks these views up again.
        seekBar = null;

        // Collapses the refresh view and clears refreshPending.
        stopRefreshing();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running info lookup so its callback does not post dialogs after the activity
        // is gone.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        if (pendingItem != null)
        {
            pendingItem = null;
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when a lookup is in progress, so onCreate reads null
        // otherwise.
        if (pendingItem != null)
        {
            outState.putParcelable(PENDING_PLAY_ITEM, pendingItem);
        }
        outState.putString(PENDING_HTML_MD5, lastInfoHtml);
        // Saved so a recreation reads it back from the bundle in onCreate instead of reusing the
        // intent extra.
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putBoolean(SHOW_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(PENDING_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(PENDING_TITLE, trackInfoTitle);
        outState.putString(PENDING_ALBUM, trackInfoAlbum);
        outState.putString(PENDING_ARTIST, trackInfoArtist);
        outState.putString(PENDING_YEAR, trackInfoYear);
        outState.putString(PENDING_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PENDING_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PENDING_START_REFRESH, refreshPending);
        outState.putBoolean(PENDING_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(PENDING_TITLE_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist()
    {
        // Asks the playlist manager to expand the track resources. It hands over a playlist
        // carrying only the path, modes and id, passes the four resource array ids and the file
        // name as extras, and starts the refresh view.
        Intent expandIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188415.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio188415_PlaylistManager.class);
        // Hand the playlist manager a copy of the current playlist settings
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio188415/playlist_555693_214224_188415";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Set before the service starts, so the manager finds the current settings when it handles
        // the intent.
        Audio188415_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio188415_track_files);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio188415_track_titles);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio188415_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio188415_track_types);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188415_playlist.json");
        // Asks the manager to write the expanded list itself, which is why the EXPANDED handler
        // does not save.
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The refresh view is collapsed when PLAYLIST_EXPANDED or an expansion error comes back.
        startRefreshing();
    }

    private void updateTrackList()
    {
        // Shows playlist in the list, restores the saved scroll row, and starts any pending
        // autoplay once both the playlist and the service exist.
        if (recyclerView == null)
        {
            return;
        }

        // Create or update the adapter
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio188415));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // Restores the first fully visible row saved by savePlaybackState, or row 0 if none
            // was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If pending start playback, do it now
        if (playlist != null && audioService != null)
        {
            // A requested track starts only if the service is stopped, or paused on a different
            // playlist, so it never interrupts active playback. For example, with the service
            // paused on this same list, the request is dropped. autoPlayTrack is cleared either
            // way.
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending request the method returns early, leaving autoPlayPending as
                // it is.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(0);
                }
            }
            // Cleared only when both the playlist and the service were available; otherwise the
            // pending flags wait for a later call.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if (index < 0)
        {
            return;
        }
        playTrackAt(index);

        // Report event
        getEventPrefix();
        getString(R.string.Audio188415_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio188415");
    }

    private void playTrackAt(int index)
    {
        // Play the item at the selected position
        AudioItem selectedItem = null;
        // Moves the playlist's current index, then reads the item from the adapter. Playback
        // requires both an item and a bound service; without a service only the index changes.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            selectedItem = (AudioItem)adapter.getItem(index);
        }
        if (selectedItem != null && audioService != null)
        {
            // Set the service playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Start Playback
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio188415.this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
            startService(intent);

            // Set initial state
            titleView = null;
            // If the service is not bound yet, the same play intent is also used to bind;
            // otherwise the controls are refreshed at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // Mode preferences live in a named file shared across instances, separate from the
        // activity-private preferences used by savePlaybackState.
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String description)
    {
        // Set the repeat mode in the service and the playlist
        if (audioService != null)
        {
            // Applies the mode to the service and the playlist, updates the icon, stores the name
            // synchronously with commit, and shows the description as a toast when one is given.
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }

        updateRepeatIcon(repeat);

        // Save the repeat mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeat.name());
                edit.commit();
            }
        }

        // Show a message
        if (description != null && description.length() > 0)
        {
            showToast(description);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String description)
    {
        // Set the shuffle mode in the service and the playlist
        if (playlist != null)
        {
            // Turning shuffle on reshuffles this screen's list; turning it off only changes the
            // mode field.
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist playlist1 = null;
        if (audioService != null)
        {
            playlist1 = audioService.getPlaylist();
        }
        // The service's own list follows the same mode.
        if (playlist1 != null)
        {
            playlist1.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                // Skipped when hasSameOrder reports the two lists share a shuffle, so the
                // same order isn't shuffled twice.
                if (playlist == null || !playlist1.hasSameOrder(playlist))
                {
                    playlist1.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffle);

        // Save the shuffle mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", shuffle.name());
                edit.commit();
            }
        }

        // Show a message
        if (description != null && description.length() > 0)
        {
            showToast(description);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Preferences are read first, with OFF as the default when the key is missing. The
        // playlist and the service are consulted only if the preferences object is null.
        Playlist.RepeatMode repeatMode = null;

        // Get the saved value from the preferences file first
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            // valueOf throws if the stored name is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup order as getRepeatMode, with SEQUENTIAL as the default when the key is
        // missing.
        Playlist.ShuffleMode shuffleMode = null;

        // Get the saved value from the preferences file first
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private void savePlaybackState()
    {
        // Records the first fully visible row, using 0 when no row is fully visible. When a
        // playlist exists, it also records the playlist's player state and current index.
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // Also save state
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the menu Share item
        if (showShareItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove the share item
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item only when it is needed
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshing();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's createOptionsMenu with the inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /** Called prior to onOptionsItemSelected() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Initialize the shuffle menu radio button checked state
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Marks the radio items to match the saved modes each time the menu opens. Sequential
        // checks the off item; any other shuffle mode checks the on item.
        if (shuffleModeItem != null)
        {
            Menu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem = shuffleModeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        // Initialize the repeat menu radio button checked state
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            Menu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                // ALL_TRACKS and ONE_TRACK map to their items; any other mode, OFF included,
                // checks the off item.
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    default:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem modeItem = repeatModeMenu.findItem(itemId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean result = false;
        // Items that set result true are handled here; all others, including the shuffle items,
        // also reach the base class.
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String stringToShare = "";
                // With a track loaded in the service, the text is listening_to around the
                // service's now-playing text, unless that text is empty or no_track. The item's
                // URI is appended after a space when it may be shared. For example, "Song A" with
                // a shareable URI gives listening_to("Song A") followed by the URI.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        stringToShare = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    // Append the track URL when the item allows it
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (stringToShare.length() > 0)
                        {
                            stringToShare += " ";
                        }
                        stringToShare += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the playlist's current item is described by
                    // buildNowPlayingText.
                    stringToShare = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If everything above came out empty, the text falls back to listening_to with the
                // name TrackNames gives for activityIndex.
                if (stringToShare.length() == 0)
                {
                    stringToShare = getString(R.string.listening_to, TrackNames.getName(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
                startActivity(shareIntent);

                result = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // This menu choice always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before the list is fetched again, so
                // updateTrackList can scroll back to it.
                savePlaybackState();

                expandPlaylist();

                // Report event
                getEventPrefix();
                getString(R.string.Audio188415_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio188415");
                Analytics.trackEvent("Audio", "Refresh", null);

                result = true;
                break;
            }

            case R.id.stop:
            {
                // Send the stop intent to the service
                if (audioService != null)
                {
                    // Stop goes to the service as an intent; nothing happens without a bound
                    // service.
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio188415.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                // Shuffle items leave result false, so the base class also sees the selection.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat items are handled only when a playlist exists; otherwise they fall
                // through to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            default:
            {
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both the service and the playlist exist and isSamePlaylist matches them;
        // most controls use this to decide between driving the service and moving the local list.
        return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each entry's group id selects the action in onContextItemSelected, and its item id
        // carries the row index. Invalid indexes get no menu at all.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track info lookup; it is offered only when the row's item
                // exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone service, since setTrackAsSound refuses
            // ringtones without one.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** Called when an item in the context menu is selected */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist row index set by onCreateItemContextMenu. An id of -1 goes
        // to the base class.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group)
        {
            // Group 11 downloads a track and plays it afterwards. Live streams and items that
            // cannot be downloaded are skipped.
            case 11:
            {
                // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Create an intent that starts playback once the track has been downloaded
                        int requestCode = IdGenerator.next();
                        // The play intent carries the track index, playlist id, manager prefix and
                        // title, so the service can start the right track once the download
                        // finishes.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, Audio188415.this, AudioService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio188415_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                        }
                        String filename = "Audio188415_playlist.json";
                        Intent loadIntent = Audio188415_PlaylistManager.createLoadIntent(Audio188415.this, filename);
                        // A pending load intent lets the service reload this playlist from its
                        // saved file; it gets its own request code from IdGenerator.
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio188415.this, IdGenerator.next(), loadIntent, 0));
                        // Separate request codes keep the two PendingIntents from replacing each
                        // other.
                        PendingIntent playIntent = PendingIntent.getService(Audio188415.this, requestCode, intent, 0);

                        if (playIntent != null)
                        {
                            // Queue the item and start caching
                            if (cacheService != null)
                            {
                                // With the cache service connected the download starts directly;
                                // otherwise an intent carrying the play intent starts the cache
                                // service.
                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                // Start the service and set the play intent
                                Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", playIntent);
                                startService(serviceIntent);
                            }

                            // Report event
                            getEventPrefix();
                            getString(R.string.Audio188415_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio188415");
                        }
                        else
                        {
                            // Shown when getService returns no PendingIntent.
                            Toast.makeText(Audio188415.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12:
            {
                // Download without playing
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Group 12 downloads without playing, with the same live stream and
                        // download checks as group 11.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
            }

            case 13:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            // Group 13 cancels a download, and only when the cache service is
                            // connected.
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case 14:                // Play
            {
                // Groups 14 and 15 both play the row, as a tap does, and log a play event.
                playTrackAt(index);

                // Report event
                getEventPrefix();
                getString(R.string.Audio188415_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio188415");
                break;
            }

            case 15:
            {
                playTrackAt(index);

                // Report event
                getEventPrefix();
                getString(R.string.Audio188415_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio188415");
                break;
            }

            case 16:                // Pause
            {
                // Group 16 pauses only if the row is the current item of the list the service is
                // playing. The saved start position is reset first.
                boolean isSamePlaylist = (playlist != null && audioService != null && (playlist.isSamePlaylist(audioService.getPlaylist())));
                if (isSamePlaylist && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, Audio188415.this, audioService.getClass());
                    startService(i);
                }
                break;
            }

            case 17:                // Stop
            {
                // Group 17 stops under the same condition as pause.
                boolean isSamePlaylist = (playlist != null && audioService != null && (playlist.isSamePlaylist(audioService.getPlaylist())));
                if (isSamePlaylist && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(audioService.getStopAction(), null, Audio188415.this, audioService.getClass());
                    startService(i);
                }
                break;
            }

            case 18:               // Rewind
            {
                // Group 18 rewinds. The playing row seeks the service to 0 and clears its saved
                // cache progress; any other row only has its cache progress reset. The list is
                // redrawn when either happened.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // For the track the service is playing, the service seeks to the start before
                    // the saved position is reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:               // Delete
            {
                // Delete the downloaded file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            // Group 19 deletes the cached file, directly or through a DELETE
                            // intent to the cache service.
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            case 1:
            {
                // Groups 1 to 3 need write-settings access first. With it, the storage permission
                // step runs; without it, the write-settings dialog is shown and onActivityResult
                // resumes the flow.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(SET_TRACK_AS_RINGTONE, index);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(SET_TRACK_AS_RINGTONE, index);
                    }
                }
                break;
            }

            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(SET_TRACK_AS_NOTIFICATION_SOUND, index);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(SET_TRACK_AS_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            }

            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(SET_TRACK_AS_ALARM_SOUND, index);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(SET_TRACK_AS_ALARM_SOUND, index);
                    }
                }
                break;
            }

            case 4:
            {
                // Group 4 shares the row's description, or falls back to the TrackNames text,
                // through a plain text send intent.
                if (shareEnabled)
                {
                    AudioItem selectedItem = null;
                    Intent intent = null;

                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            String stringToShare = buildNowPlayingText(selectedItem);
                            if (stringToShare.length() == 0)
                            {
                                stringToShare = getString(R.string.listening_to, TrackNames.getName(this, activityIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, stringToShare);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 6:
            {
                // Track info
                if (playlist != null)
                {
                    // Group 6 stores the row as pendingItem and opens the progress dialog;
                    // onPrepareDialog then starts the lookup.
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    private void ensureStoragePermission(final int requestType, final int item)
    {
        // Records the request first so that the rationale dialog and the permission result can
        // find it. With the permission already granted, the sound is set right away and the
        // pending request is cleared.
        pendingRequestType = requestType;
        pendingItemId = item;

        // WRITE_EXTERNAL_STORAGE
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the explanation dialog decides: OK requests the permission,
            // while Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The pending request type doubles as the permission request code.
                                ActivityCompat.requestPermissions(Audio188415.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
        else
        {
            // Have permission
            switch (requestType)
            {
                // The request type is mapped to the matching RingtoneManager type; unknown types
                // do nothing.
                case SET_TRACK_AS_RINGTONE:
                {
                    setTrackAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case SET_TRACK_AS_NOTIFICATION_SOUND:
                {
                    setTrackAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case SET_TRACK_AS_ALARM_SOUND:
                {
                    setTrackAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and switches on which button was pressed; the cancel
        // listener covers back and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode)
        {
            case SET_TRACK_AS_RINGTONE:
            {
                // An empty result array means the request was cancelled, so only a first result of
                // GRANTED sets the sound. The item comes from pendingItemId.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_TRACK_AS_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_TRACK_AS_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after any result, granted or not.
        pendingRequestType = -1;
        pendingItemId = -1;
    }

    private void ensureWriteSettingsPermission(final int requestType, final int itemIndex)
    {
        // Saved before the dialog so onActivityResult can continue after the settings screen
        // returns.
        pendingRequestType = requestType;
        pendingItemId = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens this app's page of the system write-settings screen; the result
                        // returns under REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // Before Android M no runtime write-settings grant exists, so this is true there.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
    {
        // Clears the lookup state, then posts the dialog work to the handler so it runs on the
        // handler's thread whichever thread the callback came from.
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The progress dialog is removed before the info dialog shows, and the info
                    // dialog opens scrolled to the top.
                    showDialog(2);
                    // The event label records whether this URI is the one whose last lookup came
                    // back empty.
                    if (hasValidInfoUrl(item.uri))
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /** Returns false for the stream whose status page was last found invalid */
    private boolean hasValidInfoUrl(String uri)
    {
        // A null URI also counts as invalid.
        return uri != null && !uri.equals(lastInfoHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Dialog 2 shows track info and dialog 3 shows progress while it is fetched; other ids go
        // to the base class.
        switch (id)
        {
            case 2:
            {
                // A new view is inflated each time the dialog is created, and onPrepareDialog
                // fills it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, but only when a lookup is running.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2: each section is shown only when its string is non-empty, and the title falls
        // back to track_has_no_title.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream status and description sections share one
                // pattern: heading, divider and text become visible together or are all hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast status
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout, when the text's height is
                            // known; the return ends the method once the description is shown.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the lookup for pendingItem. Live streams read their status page,
            // asset items read tags from an asset descriptor, and any other item reads tags from
            // its URI.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Read the stream status page
                    if (hasValidInfoUrl(item.uri))
                    {
                        pendingItem = item;
                        MetadataTask.DownloadCallback listener = new MetadataTask.DownloadCallback()
                        {
                            @Override
                            public void onError(String url, int errorCode)
                            {
                                // the empty result that follows marks the URI below
                            }

                            @Override
                            public void onMetadataDownloaded(TrackMetadata2 metadata)
                            {
                                // The empty result of a failed lookup marks this stream's URI, so
                                // later requests skip the lookup.
                                if (metadata == TrackMetadata2.empty())
                                {
                                    lastInfoHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        // Kept in infoTask so the progress dialog can cancel it.
                        MetadataTask task = new MetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }

                pendingItem = item;
                MetadataListener listener = new MetadataListener()
                {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata)
                    {
                        // Tags that could not be read count as none.
                        final String title = (metadata != null) ? metadata.title : null;
                        // A null result leaves title null, which falls back to the item title
                        // below, while album, artist and year become empty and hide their
                        // sections.
                        final String album = (metadata != null) ? metadata.album : "";
                        final String artist = (metadata != null) ? metadata.artist : "";
                        final String year = (metadata != null) ? metadata.year : "";
                        infoTask = null;
                        pendingItem = null;
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                // Runs on the handler, replacing the progress dialog with the info
                                // dialog. The title is the tag title when non-empty, otherwise the
                                // item's own title.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                // Asset items are opened through AssetManager.openFd. The playlist folder is
                // prefixed when set; for example, folder music and URI a.mp3 give music/a.mp3.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try
                    {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the dialog still shows the item's own
                        // title and description without tags.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset items read tags from their URI.
                FileInfoTask task = new FileInfoTask(listener);
                infoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // No pending item: the progress dialog is removed and an error toast is shown instead
            // of an info dialog.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Audio188415.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /** Handles the Settings.ACTION_MANAGE_WRITE_SETTINGS requestCode value */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // On return from the write-settings screen the storage step resumes only if access was
        // granted and a request is still pending; otherwise the request is dropped.
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestType != -1 && pendingItemId != -1)
                    {
                        ensureStoragePermission(pendingRequestType, pendingItemId);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingItemId = -1;
                }
                break;
            }

            default:
            {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasPhoneService()
    {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // false.
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            // There is no phone service available
            result = false;
        }
        return result;
    }

    private void setTrackAsSound(int selectedItemId, int type)
    {
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // Get the item
            if (playlist != null)
            {
                AudioItem audioItem = null;
                // Invalid indexes leave audioItem null and end in the could-not-get-item toast.
                if (playlist.isValidIndex(selectedItemId))
                {
                    audioItem = playlist.getItem(selectedItemId);
                }
                if (audioItem != null)
                {
                    // Do not allow setting live streams as a sound
                    if (audioItem.type.isLiveStream())
                    {
                        // Live streams cannot become sounds; the toast names the sound type asked
                        // for.
                        String typeName = getSoundTypeName(type);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean hasPhone = hasPhoneService();
                        // Notification and alarm sounds are allowed without phone service; only
                        // ringtones need one.
                        if (hasPhone || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(Audio188415.this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            // Ringtones can't be set on a device without phone service
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type)
    {
        // Maps the three RingtoneManager types to their display names.
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }
        }

        // Any other type throws, so callers must pass one of the three types above.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /** Builds the "listening to" text for an item: title (artist, album, year) and the URL when allowed */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Builds "title (artist, album, year)" with empty parts left out and appends the URI after
        // a space when it may be shared. Without a title it uses the URI alone. For example, title
        // Song, artist A, no album and year 2001 give "Song (A, 2001)".
        String text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one detail is present; a bare title
                // stays as it is.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // title is non-empty here, so the URI always follows a single space.
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else
            {
                // A null item, or one with neither title nor URI, leaves the text empty, and the
                // method then returns "".
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = audioItem.uri;
                }
            }
        }
        // Wrapped in listening_to only when text is not empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches by view id. Play, pause and stop go to the service as intents. Previous and
        // next drive the service when it plays this list and otherwise move the local list. The
        // indicators cycle the modes.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Start Playback
                if (audioService != null)
                {
                    // Play hands this list to the service and starts at the playlist's current
                    // index, or index 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio188415.this, audioService.getClass());
                    int index = 0;
                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Report event
                    getEventPrefix();
                    getString(R.string.Audio188415_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio188415");
                }
            }
            else if (id == R.id.pause)
            {
                // Pause Playback
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio188415.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                // Stop Playback
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio188415.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Skips go through the service only when it is playing this list.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio188415.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Move the current playlist to the previous track
                    if (playlist != null)
                    {
                        // Without active playback of this list, only the local current index moves
                        // and the rows are redrawn.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio188415.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio188415.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Move the current playlist to the next track
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio188415.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle indicator toggles between sequential and shuffle and toasts the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to
                // OFF, toasting each step.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets the refresh item refreshing state.
     */
    private void startRefreshing()
    {
        if (refreshItem != null)
        {
            // The refresh item's action view is expanded to show progress. Without the item yet,
            // the request waits in refreshPending until onCreateOptionsMenu runs.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
        {
            // Option menu not created yet
            refreshPending = true;
        }
    }

    private void stopRefreshing()
    {
        if (refreshItem != null)
        {
            // Collapses the refresh view if the menu exists and clears any deferred request either
            // way.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    private void refreshPlaybackUi()
    {
        // Looks up the seek bar afresh, since onStop may have cleared the field; nothing below
        // runs without it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With this list playing, the controls show the service's track. Otherwise the
            // controls are cleared and disabled, and the title reads no_track.
            if (audioService != null && isPlayingThisPlaylist())
            {
                // Enable the seek bar controls
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Restore the playback state
                    int maxValue = audioService.getDuration();
                    // The seek range is the track duration, so progress values are positions
                    // within the track.
                    seekBar.setMax(maxValue);
                    // The service text replaces the title only when the title view is not found
                    // yet, no title is stored, or the title reads no_track, so an error or custom
                    // title survives a refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    // Starts the once-per-second updater only while playing; each call posts one
                    // more runnable.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service plays this list; the time text
                // still follows the thumb otherwise.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Seek the player when the user moves the seek bar
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekTime, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(seekTime);
                                }

                                // Update the current UI
                                setCurrentTime(TimeFormatter.format(seekTime));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Play and pause buttons follow isPlaying, combined with the same-playlist check
                // in setPlayPauseVisible.
                setPlayPauseVisible(audioService.isPlaying());
            }
            else
            {
                // Disable the seek bar controls
                seekBar.setEnabled(false);

                // Clear the current UI
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // Clearing the title through setTrackTitle also sets statusText to no_track, which
                // other methods compare against.
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to load the saved list. MAX_AGE_MILLISECS bounds how old a stored copy
        // may be; a result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188415.PlaylistManager.action.LOAD", null, this, Audio188415_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188415_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188415.PlaylistManager.action.SAVE", null, Audio188415.this, Audio188415_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188415_playlist.json");
        // The list is handed over through the manager's static slot before the SAVE intent is
        // sent.
        Audio188415_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlayPauseVisible(boolean isPlaying)
    {
        // Pause shows only while playing this screen's list; every other case shows play.
        boolean currentVisible = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (currentVisible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (currentVisible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            // Sequential gets the shuffle icon in the tint color. Shuffle keeps the current
            // drawable and recolors it with the accent, marking the mode as active.
            switch (shuffle)
            {
                case SEQUENTIAL:
                {
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleIcon);
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleIcon);
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeat)
    {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            // The active repeat modes use the accent and OFF uses the tint. ONE_TRACK swaps in the
            // repeat-one icon, and the other modes use the plain repeat icon.
            switch (repeat)
            {
                case ALL_TRACKS:
                {
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(shuffleIcon);
                    final int accent = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(accent);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(shuffleIcon);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                {
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(shuffleIcon);
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(shuffleIcon);
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String text)
    {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0)
        {
            // One toast is reused, so quick taps replace its text rather than queueing more
            // toasts.
            if (toast == null)
            {
                toast = Toast.makeText(Audio188415.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even when the view is missing, so later comparisons and instance
        // state see the latest title.
        statusText = title;

        if (titleView == null)
        {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null)
        {
            this.titleView.setText(title);
        }
    }

    private void resetTimeBlink()
    {
        // Stop blinking the current time display
        if (timeBlinker != null && currentTimeView != null)
        {
            // Only stops when the time view exists; the view is left visible so a stop mid-blink
            // does not keep it hidden.
            timeBlinker.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    /** Fills the track info fields from the item and the stream status, if any */
    private void setTrackInfo(AudioItem item, TrackMetadata2 metadata)
    {
        // Non-empty stream metadata adds the song title under the item title and builds the stream
        // status block; other input keeps only the item title. Artist, album and year are always
        // blanked, since streams carry none here.
        if (metadata != null && metadata != TrackMetadata2.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                // With song title S and item title T the result is T, two line separators, then S.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // One line each for online or offline status, current and unique listeners, peak and
            // max listeners, and bitrate. Any non-zero status counts as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Moves the current track of the service playlist into the given playlist and hands it to the service */
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing when the service is unbound or the new list is null; otherwise the service
        // ends up holding newPlaylist, starting at position zero.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null)
            {
                // Both callers assign the loaded list to playlist just before this call, so the
                // matches check below compares the service list with the incoming one. When they
                // differ and belong to another playlist, the method returns without handing
                // anything to the service.
                Playlist.prepare();
                if (!currentList.matches((Object) playlist))
                {
                    if (!currentList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Try to move the same track to the new list
                    int currentTrackIndex = currentList.getCurrentIndex();
                    // When the service list has no current index, or its item there differs from
                    // what the service reports, the track is looked up in the new list by item and
                    // then by URI. For example, a service track with URI X sitting at index 2 of
                    // the new list makes index 2 current.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(currentList.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(serviceTrack);
                            if (currentTrackIndex == -1)
                            {
                                currentTrackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index that was not found or is out of range leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the service's playback state into the new list on every path that does
                // not return early.
                newPlaylist.playerState = audioService.getState();
            }

            // Replace the service playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected final String getActivityType()
    {
        // Type name reported to the base activity.
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
