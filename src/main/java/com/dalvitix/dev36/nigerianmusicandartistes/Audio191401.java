/*
 * Shows a single playlist of audio tracks with play, pause, seek, skip, shuffle and repeat
 * controls, while the actual playback runs in AudioService and downloads in AudioCacheService. The
 * activity binds to the player service between onStart and onStop and, once connected, hands it
 * the playlist or adopts the service's copy. Playback state, position, title and error updates
 * come back as local broadcasts, which AudioServiceReceiver turns into UI changes. Expandable
 * playlists are loaded, expanded and saved by the Audio191401_PlaylistManager service, whose
 * result broadcasts PlaylistManagerReceiver applies. Context-menu actions cover track info
 * dialogs, sharing, cache downloads and setting a track as ringtone, notification or alarm sound
 * behind a settings-then-storage permission chain.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
 * Implements View.OnClickListener for the player buttons and both PlaylistAdapter listener
 * interfaces, so the adapter reports row clicks and context-menu requests straight back to this
 * activity.
 */
public class Audio191401 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean sEnabled = true;

    /**
     * One resolver shared by every instance; resolveTheme delegates to it with the argument
     * "none".
     */
    private static AndromoActivity.ThemeResolver sActivityHelper = new AndromoActivity.ThemeResolver();

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Cancelled and cleared in onStop, which ends its item loop between two items.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Filled in by the player connection's onServiceConnected and cleared only in onDestroy, so it
     * stays set after onStop unbinds. Until the first connection it is null, which is why nearly
     * every control path checks it before use.
     */
    private AudioService audioService;
    /**
     * Filled in when the cache connection reports connected; the context-menu download and delete
     * actions fall back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private TrackInfoLoader infoLoader;
    /**
     * Built in onCreate; startTimeBlink and resetTimeBlink drive it while playback is paused.
     */
    private BlinkTimer blinkController;
    /**
     * Either built directly from the resource arrays in onCreate or replaced by the manager's
     * result in PlaylistManagerReceiver. When the bound service already holds the same playlist,
     * onServiceConnected swaps this field for the service's instance so both share one current
     * index.
     */
    private Playlist playlist;
    /**
     * Looked up again in updatePlayerUi and resetSeekBar, and set to null in onStop so the next
     * update fetches the current view.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast reused by showToast, whose text is replaced on each call instead of a new
     * Toast being made.
     */
    private Toast toast = null;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Cached title view; onStop and playTrack set it to null, and updatePlayerUi treats null as a
     * sign that the title must be rewritten from the service.
     */
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved in the
     * instance state and compared against the no_track string to tell a real title from the empty
     * placeholder text.
     */
    private String statusText;
    /**
     * Toggled on every blink tick; the tick reads it before flipping it.
     */
    private boolean timeVisible = false;

    /**
     * Set from the primary color passed to applyThemeColors and used as the controls' background.
     */
    private int controlsBackgroundColor;
    /**
     * Both defaults are replaced by applyColors, which onCreate calls with -1 to take the colors
     * from the toolbar theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Created once by createPlayerConnection and reused, because unbindService must receive the
     * same object that bindService was given.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Set when bindService is called in onStart or playTrack and cleared only in onStop, so
     * onStart does not bind a second time while a connection is still pending.
     */
    private boolean serviceBinding = false;

    // Updates the seek bar and current time once per second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reposts itself only while the service reports isPlaying, so a pause or stop ends the
            // loop; updatePlayerUi starts it again when playback is running.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the bar still receives -1
                    // but the label shows 0:00 instead of a formatted negative time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar, so the next tick runs on the UI thread one
                        // second later, and only if the bar is still attached to the window.
                        seekBar.postDelayed(Audio191401.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's per-URI records with the files on disk and with the player's
     * state, off the UI thread. The activity field has no constructor and must be assigned before
     * execute, since doInBackground reads it without a null check.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio191401 activity;

        /**
         * Returns Boolean true when any record changed and the list needs redrawing, false when
         * the playlist or cache service is missing. With the player bound it also updates playback
         * states; without it only the cached flags and downloaded states are checked. For example,
         * an item flagged cached whose file was deleted gets its flag cleared and yields true.
         */
        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean refreshCache = false;
            if (activity.playlist == null || activity.cacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }
            else
            {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentAudioItem;

                if (activity.audioService != null)
                {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is in the service, AudioItem.empty() is compared
                    // instead of the service's item; isCurrentAudioItem is only used together with
                    // isPlaylistPlaying below, so its value matters only when this playlist is the
                    // service's.
                    currentAudioItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    refreshCache = false;
                    int count = activity.playlist.size();
                    // isCancelled is checked per item, so cancel(true) from onStop stops the loop
                    // between two items rather than after all of them.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        // Null entries are skipped without touching the cache service.
                        if (item == null)
                        {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);
                        if (activity.cacheService.isTracked(fromUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            if (cacheItem.cached)
                            {
                                // A record still flagged cached loses the flag when caching is off
                                // or its file no longer exists, for example after the user deleted
                                // the cache.
                                if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setFlag(fromUri, false);
                                    refreshCache = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setFlag(fromUri, true);
                                }
                                else
                                {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                refreshCache = true;
                            }
                            // Reads the state from the record fetched at the top of this
                            // iteration, before the updates above.
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items start downloading, but only when
                            // the item can be downloaded and is not a live stream.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaylistPlaying || !isCurrentAudioItem))
                            {
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                refreshCache = true;
                            }
                        }
                        // The service's current track takes its state from the player: STREAMING
                        // or PLAYING while playing, PAUSED while paused; a stopped player leaves
                        // the record unchanged here.
                        if (isPlaylistPlaying && isCurrentAudioItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                refreshCache = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                refreshCache = true;
                            }
                        }
                    }
                }
                else
                {
                    refreshCache = false;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (activity.cacheService.isTracked(fromUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            if (cacheItem.cached)
                            {
                                if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
                                {
                                    // A consistent cached record needs no change, so the loop
                                    // moves on without setting refreshCache.
                                    continue;
                                }
                                else
                                {
                                    activity.cacheService.setFlag(fromUri, false);
                                }
                                refreshCache = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setFlag(fromUri, true);
                                }
                                else
                                {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                refreshCache = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(refreshCache);
        }

        /**
         * Runs on the UI thread. The whole list is redrawn, and only when something changed, the
         * task was not cancelled and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refreshCache = (Boolean)result;
            if (!isCancelled() && refreshCache && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
            // Do nothing.
        }
    }

    /**
     * Receives the player service's local broadcasts; it is registered in onStart and unregistered
     * in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // updates about another playlist never touch this screen.
            if (!isPlaylistPlaying())
            {
                return;
            }
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws on
                // a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    // Playing redraws the whole player area, shows the pause button and stops the
                    // paused-time blink.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    // Stopped rewinds the bar and clears the title, unless the title already shows
                    // the no_track text, which is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button at once
                    // and rewinds the time to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // After any state change the list is redrawn so the rows can show the new state;
                // recyclerView is set in onCreate.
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
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String titleText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track. While the service is stopped and a real title
                // is on screen, a new non-empty title is replaced by an empty string, so the label
                // is cleared instead of showing a title for a track that is not playing.
                if (titleText == null || titleText.length() == 0)
                {
                    titleText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    titleText = "";
                }
                setTrackTitle(titleText);
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a broadcast without a message changes
                // nothing.
                String errorText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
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
     * Receives the results of Audio191401_PlaylistManager; registered in onStart and unregistered
     * in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean pushPlaylistToService;
            Playlist freshPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced, so it compares against the old
                // playlist: the service only takes the new list if it has none or holds an older
                // version of this same playlist, never when another playlist is in it.
                pushPlaylistToService = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat and shuffle modes come from the saved preferences and override whatever
                // the loaded playlist carried.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager hands over its playlist through a static field; null means there is
                // nothing to apply.
                freshPlaylist = Audio191401_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the adapter refresh so the current index already matches the
                    // service's track when the rows are drawn.
                    syncPlayerPlaylistState(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Writes the playlist back with the preference modes applied.
                    savePlaylist();
                    if (pushPlaylistToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    // A paused service gets its blink restarted, since updatePlayerUi only sets
                    // the play button.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Falls back to building the playlist from the resource arrays through the
                // manager's expand action.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for a loaded playlist, but without saving here, since the
                // expand request already asked the manager to save, and without a full player
                // redraw.
                pushPlaylistToService = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                freshPlaylist = Audio191401_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylistState(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (pushPlaylistToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist came back, so the refresh indicator never stays on
                // after an expand finishes.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must name a PlaylistStatus constant; a missing extra is ignored, while an
                // unknown name makes valueOf throw.
                String statusName = intent.getStringExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (statusName == null)
                {
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status)
                {
                    case ERROR_LOADING:
                        break;
                    // Only an expand failure needs handling here: it stops the refresh indicator
                    // that expandPlaylist started.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                }
            }
        }
    }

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

    /**
     * Returns the cached connection, creating it on the first call. On connect it records the
     * service, redraws the player, merges the playlists and runs any pending autoplay; on
     * disconnect it only clears serviceBound.
     */
    private ServiceConnection createPlayerConnection()
    {
        if (playerConnection != null)
        {
            return playerConnection;
        }

        ServiceConnection connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // The binder must be a ServiceBinder; the code after this line checks audioService
                // for null before using it.
                audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                serviceBound = true;

                // The UI is redrawn before the playlists are merged, so the buttons and bar
                // reflect the service's state as soon as it connects.
                updatePlayerUi();
                if (audioService != null && isPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startTimeBlink();
                }
                // An empty service receives this playlist; a service already holding the same
                // playlist keeps its own instance, which then replaces this activity's copy and
                // the adapter's; a service holding another playlist is left alone.
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // autoPlayTrack comes from the launch intent and is used once, then set back
                    // to -1; pendingPlaylistLoad starts at track 0 instead.
                    if (autoPlayTrack >= 0)
                    {
                        // As in refreshPlaylistAdapter, running playback or a pause on this same
                        // playlist is not interrupted.
                        if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        pendingPlaylistLoad = false;
                    }
                    else if (pendingPlaylistLoad)
                    {
                        playTrack(0);
                        pendingPlaylistLoad = false;
                    }
                }
                updateModeIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                serviceBound = false;
            }
        };
        playerConnection = connection;

        return playerConnection;
    }

    /**
     * Returns the cached cache-service connection, creating it on the first call; the same
     * instance must be given to any later unbind.
     */
    private ServiceConnection createCacheConnection()
    {
        if (cacheConnection != null)
        {
            return cacheConnection;
        }

        ServiceConnection connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                cacheServiceBound = true;

                // The service first switches to the shared cache file, then passes the
                // activity-specific file name to mergeAndDelete; the order matters because the
                // merge works on the file switched to.
                cacheService.switchTo("audio_cache.dat");
                cacheService.mergeAndDelete("Audio191401_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                cacheServiceBound = false;
                // infoLoader is cleared together with the binding flag when the cache service goes
                // away.
                infoLoader = null;
            }
        };
        cacheConnection = connection;

        return cacheConnection;
    }

    @Override
    protected final boolean resolveTheme()
    {
        // The string "none" is passed as is to the shared resolver.
        return sActivityHelper.resolve(this, "none");
    }

    @Override
    public final String [] getActivityClasses()
    {
        // Names of the activity classes come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio191401_activity_title);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the blink timer, controls, list and colors, restores saved state, reads the autoplay
     * extra and then chooses how the playlist is obtained: requested from the manager, built from
     * resources, or awaited from a load or expand already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Blinks the current time while playback is paused.
        blinkController = new BlinkTimer(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // Each tick shows or hides the time from the flag before flipping it; the flag
                    // starts false, so the first tick hides the label and the second shows it
                    // again.
                    if (currentTimeView != null)
                    {
                        if (timeVisible)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        timeVisible = !timeVisible;
                    }
                }
            });

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio191401_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout rather
            // than getting one from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The audio_main layout must contain the recycler view; it is used without a null check
        // here and in later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the state saved before a configuration change.
        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was showing or a fetch was still
        // running when the state was saved, since trackInfoItem is only saved while a fetch is
        // pending.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastInvalidUrl = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The last title is shown again at once, before the service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_CAN_EXPAND);
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no autoplay; any value from 0 up is played once the service and playlist
            // are ready.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        pendingPlaylistLoad = false;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing is started here and playlist stays null until it arrives.
        if (!Audio191401_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio191401_track_types, R.array.Audio191401_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The load request gets a maximum age of 86400000 milliseconds, 24 hours, except
                // when track info was showing or being fetched, where 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // A playlist that is not expandable is built directly from the four resource
                // arrays, with the saved modes and this class's name as its id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio191401/playlist_555693_214224_191401";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio191401_track_files, R.array.Audio191401_track_titles, R.array.Audio191401_track_descriptions, R.array.Audio191401_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Only a fresh start recomputes the expandable flag; after a recreation the restored
            // flags are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio191401_track_types, R.array.Audio191401_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand still running after recreation gets its refresh indicator back.
            if (Audio191401_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Set volume control mode to affect the stream used for music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and display ads.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; refreshAds loads it again the same way.
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Apply the theme's primary and secondary colors.
        applyColors(-1);
    }

    /**
     * With -1, the primary color is taken from the toolbar theme's foreground; if there is no
     * toolbar theme it keeps its current value. The secondary color defaults to the primary and is
     * derived from it when the theme allows. Primary tints play, pause, previous, next and the
     * three text views; secondary tints the shuffle and repeat indicators.
     */
    private void applyColors(int color)
    {
        int toolbarThemeId;

        if (color == -1)
        {
            toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                primaryColor = ThemeUtils.getForegroundColor(themedContext);
            }
        }
        else
        {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            secondaryColor = ThemeUtils.getSecondaryColor(themedContext, primaryColor);
        }

        ImageView pollPlay = (ImageView)findViewById(R.id.play);
        if (pollPlay != null)
        {
            pollPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pollPause = (ImageView)findViewById(R.id.pause);
        if (pollPause != null)
        {
            pollPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView pollTrackTitleView = (TextView)findViewById(R.id.track_title);
        if (pollTrackTitleView != null)
        {
            pollTrackTitleView.setTextColor(primaryColor);
        }
        TextView pollCurrentTimeView = (TextView)findViewById(R.id.time_current);
        if (pollCurrentTimeView != null)
        {
            pollCurrentTimeView.setTextColor(primaryColor);
        }
        ImageView pollPrev = (ImageView)findViewById(R.id.prev);
        if (pollPrev != null)
        {
            pollPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pollNext = (ImageView)findViewById(R.id.next);
        if (pollNext != null)
        {
            pollNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Secondary color.
        ImageView pollShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (pollShuffle != null)
        {
            pollShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pollRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (pollRepeat != null)
        {
            pollRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView pollTotalTimeView = (TextView)findViewById(R.id.time_total);
        if (pollTotalTimeView != null)
        {
            pollTotalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * A primary color other than -1 paints the controls' background; the secondary color is passed
     * to applyColors and becomes the controls' foreground color.
     */
    @Override
    protected final void applyThemeColors(int primaryColor, int secondaryColor)
    {
        if (primaryColor != -1)
        {
            this.controlsBackgroundColor = primaryColor;
            LinearLayout pollControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (pollControlsView != null)
            {
                pollControlsView.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColors(secondaryColor);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to the player service unless already bound or binding, registers the three local
     * receivers once per start, and redraws the player, which shows the empty state until the
     * service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Fetch the current player type setting.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action with player type 0; BIND_AUTO_CREATE creates the service if it is
            // not running.
            Intent playerIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this,
                AudioService.class);
            playerIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, createPlayerConnection(), Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null only between onStop and the next onStart, so a receiver is
        // never registered twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Only expandable playlists are refreshed here: an EXPANDED status expands again, and a SAVED
     * status reloads from the file with a 24 hour maximum age. Either way the ad banner is
     * refreshed.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio191401_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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

        // The first fully visible row is stored before the activity leaves the screen, so
        // refreshPlaylistAdapter can scroll back to it.
        saveListPosition();

        retainingConfiguration = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding it, in which case
        // the manager writes it itself.
        if (playlistExpandable && !Audio191401_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // The player service is unbound with the same cached connection object, as unbindService
        // requires; audioService itself keeps its reference until onDestroy.
        if (serviceBound || serviceBinding)
        {
            unbindService(createPlayerConnection());
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next updatePlayerUi fetches fresh ones and rewrites
        // the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // onServiceConnected starts the blinking again while this playlist is paused.
        resetTimeBlink();
    }

    @Override
    protected void onDestroy()
    {
        // A running track info fetch is cancelled so its callback does not show a dialog for a
        // destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and the restore block in onCreate; changing one
     * breaks restoring that value.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_CAN_EXPAND = "PlaylistIsExpandable";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * The pending item is only written while a fetch runs, and the scroll position only while the
     * info dialog is showing and its view exists, so otherwise onCreate reads the scroll default
     * of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        if (trackInfoItem != null)
        {
            savedState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        savedState.putString(LAST_BAD_7_HTML, lastInvalidUrl);
        savedState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedState.putBoolean(PROGRESS_WHEN_READY, progressWhenReady);
        savedState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedState.putBoolean(PLAYLIST_CAN_EXPAND, playlistExpandable);
        savedState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // The saved values are read in onCreate instead, where they decide how the playlist is
        // loaded.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registers a new Playlist with the manager built only from path, modes and id, without
     * tracks, then asks the manager to expand it from the four resource arrays into
     * PLAYLIST_FILENAME and save afterwards. The result arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the refresh indicator runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio191401_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio191401/playlist_555693_214224_191401";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio191401_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio191401_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio191401_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio191401_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio191401_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, scrolls to the
     * stored row and then starts a pending autoplay. Without a bound service the pending values
     * are kept for onServiceConnected.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // This activity is passed three times, as the context and as both listener interfaces
            // the adapter reports to.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio191401));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by saveListPosition; 0 scrolls to the top when nothing was
            // stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // A stopped service, or one paused on a different playlist, starts the requested
                // track; running playback, or a pause on this same playlist, is not interrupted.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaylistPlaying))
                {
                    playTrack(autoPlayTrack);
                }
                // The autoplay request is consumed even when playback was not started.
                autoPlayTrack = -1;
            }
            else if (pendingPlaylistLoad)
            {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing pending, so pendingPlaylistLoad is left as it is.
                return;
            }
            pendingPlaylistLoad = false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // UI methods

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio191401_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio191401");
    }

    /**
     * Marks the track as current, then makes the service play it by index from this playlist. The
     * index is set before the checks, so the row moves even when the adapter has no such item or
     * the service is not bound, and in those cases nothing plays.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem pollItem = null;
        if (adapter != null)
        {
            pollItem = (AudioItem)adapter.getItem(trackIndex);
        }
        if (pollItem == null || audioService == null)
        {
            return;
        }

        // The whole playlist is handed over first so the TRACK_INDEX in the play intent refers to
        // this list.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Dropping the cached title view makes the next updatePlayerUi rewrite the title for the
        // new track.
        trackTitleView = null;
        if (!serviceBound)
        {
            // When unbound, the play intent doubles as the bind intent and onServiceConnected
            // redraws the player.
            serviceBinding = true;
            bindService(intent, createPlayerConnection(), Context.BIND_AUTO_CREATE);
        }
        else
        {
            updatePlayerUi();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Options Menu

    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh indicator was requested before the menu existed; onCreateOptionsMenu
     * starts it and clears the flag.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh menu item is kept, which only expandable playlists need.
     */
    private boolean needRefreshAction;

    /**
     * Mode preferences live in a file named by ACTIVITY_ID, apart from the per-activity file
     * getPreferences uses for the list position.
     */
    private SharedPreferences getActivityPreferences()
    {
        return getSharedPreferences(ACTIVITY_ID, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and stores the enum
     * name under REPEAT_MODE with a synchronous commit; the toast is only shown for non-empty
     * text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Applies the mode to this playlist and the service's, shuffling each when the mode is
     * SHUFFLE, then updates the indicator and stores the enum name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist =
            (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when there is no local playlist or
                // hasSameOrder reports that the two orders differ; when it reports the same order
                // the service's list is left as it is.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF. valueOf either returns a constant or throws on an
     * unknown name, so the fallbacks below apply only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getActivityPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
        {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL; as with the repeat mode, the fallbacks
     * apply only when prefs is null, and an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getActivityPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
        {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current index. For example, with rows 4 to 9 fully visible
     * and track 2 current, listIndex becomes 4 and currentTrack 2.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the share item as an action when sharing is enabled and keeps the refresh item only
     * for expandable playlists. If an expand started before the menu existed, the refresh
     * indicator starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item;
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes; every shuffle mode other than
     * SEQUENTIAL checks the "on" entry, and repeat falls back to the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem option = submenu.findItem(
                  (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (option != null)
                {
                    option.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem option = submenu.findItem(id);
                if (option != null)
                {
                    option.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle cases leave handled false, so those items are also passed to the superclass.
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are only applied once a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is stored before expanding, so the refreshed list can return
                // to the same row.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio191401_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio191401");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                // With a track in the service, the text is listening_to with the title, unless the
                // title is the no_track text, plus a space and the URI when it may be shared. For
                // example, title "Song" with a shareable URI u gives listening_to("Song") followed
                // by " u".
                String description = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri())
                    {
                        if (description.length() > 0)
                        {
                            description += " ";
                        }
                        description += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    description = getTrackDescription(playlist.getCurrentItem());
                }
                // If both sources gave nothing, the name comes from TrackNames for selectedIndex.
                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to,
                                            TrackNames.getName(this, selectedIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                // Stop goes through the service's stop action; without a bound service the item is
                // still reported handled.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Context Menu
    protected static final int SET_TRACK_INFO = 6;
    /**
     * Menu group ids; the group picks the action while the item id carries the track position. The
     * ringtone, notification, alarm and share groups are 1 to 4, made by adding 0 to 3 to
     * SET_RINGTONE_GROUP, so those values must stay clear of 6 and of 11 to 19.
     */
    protected static final int SET_RINGTONE_GROUP = 1;

    protected static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    protected static final int DOWNLOAD_GROUP = 12;
    protected static final int CANCEL_DOWNLOAD_GROUP = 13;
    protected static final int PLAY_GROUP = 14;
    protected static final int PLAY_NOW_GROUP = 15;
    protected static final int PAUSE_GROUP = 16;
    protected static final int STOP_GROUP = 17;
    protected static final int RESET_POSITION_GROUP = 18;
    protected static final int DELETE_FROM_CACHE_GROUP = 19;

    /**
     * Feature switches for the context menu; ringtone, notification and alarm entries are off and
     * sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    int selectedIndex = -1;
    /**
     * Remember the requested action (1 ringtone, 2 notification, 3 alarm) and the track across the
     * permission dialogs and the settings screen; -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Builds the row menu; every entry uses the row position as its item id so
     * onContextItemSelected knows which track was chosen. The ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(SET_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable())
            {
                menu.add(SET_RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(SET_RINGTONE_GROUP + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(SET_RINGTONE_GROUP + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(SET_RINGTONE_GROUP + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and reads the track position from the item id. An id of -1 and
     * unknown groups go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();
        if (id == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch(groupId)
        {
            case SET_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // retrieval dialog reads it to start the fetch.
                        trackInfoItem = item;
                        showDialog(INFO_RETRIEVAL_DIALOG);
                    }
                }
                break;
            case SET_RINGTONE_GROUP:
                if (ringtoneEnabled)
                {
                    // Writing system settings is checked first; only then is storage permission
                    // asked for, and the type number is carried through both steps.
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(1, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case SET_RINGTONE_GROUP + 1:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(2, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case SET_RINGTONE_GROUP + 2:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(3, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case SET_RINGTONE_GROUP + 3:
                {
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(id);
                            if (item != null)
                            {
                                String description = getTrackDescription(item);
                                // An item with no title and no URI gives an empty description, so
                                // the TrackNames name is used instead.
                                if (description.length() == 0)
                                {
                                    description = getString(R.string.listening_to,
                                                            TrackNames.getName(this, selectedIndex));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                           Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
            case DOWNLOAD_AND_PLAY_GROUP:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one and one request would replace another.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this,
                            AudioService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", id);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio191401_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                        }
                        // The download's autoplay intent also carries a PendingIntent that reloads
                        // this playlist from PLAYLIST_FILENAME through the manager.
                        Intent refreshIntent = Audio191401_PlaylistManager
                            .createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), refreshIntent, 0));

                        PendingIntent autoplayFullIntent =
                            PendingIntent.getService(this, requestCode, intent, 0);

                        if (autoplayFullIntent != null)
                        {
                            // A bound cache service starts the download directly; otherwise the
                            // DOWNLOAD action with AUTOPLAY true is sent, which also starts the
                            // service.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(item.uri, false, true,
                                    autoplayFullIntent);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", autoplayFullIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getString(R.string.Audio191401_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio191401");
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case DOWNLOAD_GROUP:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Same as download-and-play, but with AUTOPLAY false and no play intent.
                        if (cacheService != null)
                        {
                            cacheService.download(item.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_GROUP:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case PLAY_GROUP:
                {
                    playTrack(id);

                    getEventName();
                    getString(R.string.Audio191401_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio191401");
                }
                break;
            case PLAY_NOW_GROUP:
                {
                    playTrack(id);

                    getEventName();
                    getString(R.string.Audio191401_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio191401");
                }
                break;
            // Pause and stop only act when the row is the service's current track of this
            // playlist, so other rows never interrupt playback.
            case PAUSE_GROUP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case STOP_GROUP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case RESET_POSITION_GROUP:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // The service's current track is rewound to 0 and its stored progress cleared;
                    // any other row only has its stored progress cleared, which needs the cache
                    // service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(id), 0);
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
            case DELETE_FROM_CACHE_GROUP:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null)
                    {
                        // A bound cache service deletes the file directly; otherwise the DELETE
                        // action is sent to AudioCacheService.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Records the pending action, then either asks for storage permission, with a rationale first
     * when the system advises one, or acts at once if it is already granted. The request code
     * equals the type (1 to 3), which onRequestPermissionsResult maps back to a ringtone type.
     */
    private void ensureStoragePermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // The negative button uses this same listener and lands in the default
                            // branch, which clears the pending action.
                            switch (id)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Audio191401.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            switch (type)
            {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * OK and Cancel share one click listener and are told apart by the button id it receives;
     * dismissing with back goes to the cancel listener.
     */
    private void showPermissionRationale(String rationale,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request codes 1 to 3 come from ensureStoragePermission; any other code goes to the
     * superclass. The pending action is cleared in every case, granted or not, including for codes
     * this activity did not request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Always shows the rationale first; OK opens the system's write-settings screen for this
     * package, and onActivityResult continues the chain with the pending values still set.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    Intent intent;
                    switch (id)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Below Android 6.0 (M) there is no runtime check for writing settings, so the permission
     * counts as given.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Dialog
    private View trackInfoView;
    /**
     * Managed dialog ids: showDialog builds each dialog once through onCreateDialog and runs
     * onPrepareDialog on every show, while removeDialog discards it so the next show builds it
     * again.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int INFO_RETRIEVAL_DIALOG = 3;

    /**
     * The running info fetch, cancelled when the retrieval dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The values shown in the info dialog, all saved in the instance state so the dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a fetch is pending; it is saved so onCreate can tell a fetch was
     * interrupted.
     */
    AudioItem trackInfoItem;
    boolean showingTrackInfo;
    /**
     * Set from the metadata error callback; volatile so a write from another thread is seen by the
     * next isNewInfoUrl check.
     */
    volatile String lastInvalidUrl;
    /**
     * Created when the activity is constructed, so it posts to the main thread; fetch callbacks
     * use it to change dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Marks the fetch as finished, then on the main thread replaces the progress dialog with the
     * info dialog, scrolled to the top. The analytics label depends on whether the URL is marked
     * as having failed before.
     */
    private void loadTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(INFO_RETRIEVAL_DIALOG);
                    setTrackInfoFromMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    if (isNewInfoUrl(item.uri))
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Non-empty metadata gives the item title, a blank line and the song title, plus a status
     * block with listener counts and bitrate. For example, item "A" with song "B" gives "A", an
     * empty line and "B". Artist, album and year are cleared, so those sections stay hidden.
     */
    private void setTrackInfoFromMetadata(AudioItem item, TrackMetadata2 metadata)
    {
        // The check against TrackMetadata2.empty() compares references, not contents.
        if (metadata != null && metadata != TrackMetadata2.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator +
                    lineSeparator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners),
                                Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                                Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                                Integer.valueOf(metadata.bitrate)))
                    .toString();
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

    /**
     * True for any non-null URL that differs from the last failed one; while lastInvalidUrl is
     * null every non-null URL counts as new.
     */
    private boolean isNewInfoUrl(String url)
    {
        return url != null && !url.equals(lastInvalidUrl);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel both clear showingTrackInfo. The retrieval dialog is an
     * indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                dialog =  new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                           {
                               @Override
                               public void onClick(DialogInterface dialog, int id)
                               {
                                   showingTrackInfo = false;
                               }
                           })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                           {
                               @Override
                               public void onCancel(DialogInterface dialog)
                               {
                                   showingTrackInfo = false;
                               }
                           })
                        .create();
                break;
            case INFO_RETRIEVAL_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling only tears down when a fetch is running; removeDialog
                            // makes the next request build a fresh dialog.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(INFO_RETRIEVAL_DIALOG);
                            }
                        }
                    });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section and hides heading, line and text of any empty one.
     * For the retrieval dialog, starts the fetch: live streams use MetadataTask unless the URL
     * failed before, assets use AssetInfoTask and other items FileInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG)
        {
            // While showingTrackInfo is false the views keep whatever they showed last.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Scroll to the last viewed position.
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the text has been laid out and the
                            // scroll view knows its height.
                            scrollView.post(new Runnable ()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == INFO_RETRIEVAL_DIALOG)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewInfoUrl(item.uri))
                    {
                        trackInfoItem = item;
                        // Only onMetadataDownloaded moves on to the info dialog; onError just
                        // records the URL.
                        MetadataTask.DownloadCallback metadataCallback = new MetadataTask.DownloadCallback()
                        {
                            @Override
                            public void onMetadataDownloaded(TrackMetadata2 metadata)
                            {
                                loadTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int errorCode)
                            {
                                // Only codes -3 and -1 mark the URL as having no usable 7.html page.
                                if (errorCode == -3 || errorCode == -1)
                                {
                                    lastInvalidUrl = url;
                                }
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(metadataCallback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    // A URL that failed before is not fetched again: the dialog opens at once with
                    // only title and description.
                    loadTrackInfo(item, TrackMetadata2.empty());
                    return;
                }

                trackInfoItem = item;
                MetadataListener callback = new MetadataListener()
                {
                    @Override
                    public void onMetadataLoaded(TrackMetadata info)
                    {
                        // Tag data fills artist, album and year and opens the dialog directly; a
                        // null result falls back to the same display as empty metadata.
                        if (info != null)
                        {
                            trackInfoTitle = item.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoDescription = item.description;
                            trackInfoShoutcast = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoItem = null;
                            trackInfoTask = null;
                            removeDialog(INFO_RETRIEVAL_DIALOG);
                            showDialog(TRACK_INFO_DIALOG);
                        }
                        else
                        {
                            loadTrackInfo(item, TrackMetadata2.empty());
                        }
                    }
                };

                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try
                    {
                        String assetPath = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist's asset folder when one is set, e.g.
                        // folder "a" and uri "b.mp3" give "a/b.mp3". Without a playlist yet the
                        // uri is used as is.
                        if (assetFolder != null && !"".equals(assetFolder))
                        {
                            assetPath = assetFolder + "/" + assetPath;
                        }
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor, which the catch below handles by closing the
                        // progress dialog.
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(INFO_RETRIEVAL_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(callback);
                trackInfoTask = fileTask;
                fileTask.execute(new String[] { item.uri });
                return;
            }
            // No item to fetch for, so the progress dialog is closed again on the main thread.
            if (mainHandler != null)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(INFO_RETRIEVAL_DIALOG);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Activity Results

    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Back from the write-settings screen the result code is ignored and the permission is checked
     * again; if it was given, the storage step continues with the pending action, otherwise the
     * pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Support functions

    private boolean isPhoneAvailable()
    {
        // A missing telephony service is treated as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "Playing" here means the service holds this playlist, whether or not audio is currently
     * running.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Needs the bound cache service to resolve the path; a null or empty name gives false. It is
     * called from CacheUpdateTask's background thread.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Checks that external storage is mounted, the index is valid, the item is not a live stream
     * and, for a ringtone, that a phone exists; then hands item, folder and type to
     * SetRingtoneService, which reports back by local broadcast.
     */
    private void setAsRingtone(int index, int type)
    {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                            Audio191401.this,
                            getString(R.string.unable_to_set_live_stream,
                                      getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                            Audio191401.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                Audio191401.this,
                getString(R.string.unable_to_set_no_external_storage,
                          getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every caller passes one of the three RingtoneManager constants; any other value throws.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds a share line. Title "Song" with artist "A" and year "2001" gives "Song (A, 2001)",
     * followed by the URI when it may be shared. Without a title only the URI is used. A non-empty
     * result is wrapped in the listening_to string; an empty one is returned as is.
     */
    private String getTrackDescription(AudioItem item)
    {
        String description = "";
        String trackTitle = "";
        if (item != null)
        {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only the parts present are listed: album "B" and year "2001" without artist give
                // "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle += " (";
                    if (hasArtist)
                    {
                        trackTitle += artist;
                        if (hasAlbum)
                        {
                            trackTitle += ", " + album;
                        }
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.hasShareableUri())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                description = trackTitle;
            }
            else
            {
                // Without a title the URI is used whether or not hasShareableUri allows it.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Previous and next move playback in the service when it holds this playlist; otherwise they
     * only move the local index and redraw the rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio191401_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio191401");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view; when the menu is not built yet the request is kept
     * in progressWhenReady.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
            return;
        }
        // The menu is not ready yet; start once it has been created.
        progressWhenReady = true;
    }

    /**
     * Also clears a deferred request, so a menu built later does not start the indicator.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the player area from the service. Without a seek bar nothing is updated, not even
     * the buttons. When the service holds this playlist, the bar gets the track's duration and
     * position and the updater restarts if playing; otherwise everything resets to the empty state
     * and the list is redrawn.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService != null && isPlaylistPlaying())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is only rewritten when the view was dropped or no real title is shown,
                // so an error or status text set by a broadcast is not overwritten otherwise.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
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
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek, and only when the service still holds this
                    // playlist; the label follows the thumb either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlaylistPlaying())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME if it is no older than the given age; the answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.action.LOAD",
                null, this, Audio191401_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio191401.PlaylistManager.action.SAVE",
                null, this, Audio191401_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The intent carries only the file name, so the playlist to save is handed to the manager
        // through its static field first.
        Audio191401_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button only shows while playing and while the service holds this playlist; in
        // every other case the play button shows instead.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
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
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the primary color; every other mode resets the
     * shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; active modes use the primary color and OFF the
     * secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators follow the stored preferences rather than the playlist's own fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is recorded in statusText even when the view is missing, so it still reaches the
     * saved state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void resetTimeBlink()
    {
        // Does nothing until setCurrentTime has cached the time view; otherwise it stops the blink
        // and leaves the time visible.
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands the given playlist to the audio service, keeping the service's
    // current track selected when both playlists come from the same source.
    private void syncPlayerPlaylistState(Playlist newPlaylist)
    {
        // The service keeps its own playlist, and this method returns early, when it holds a list
        // that neither matches the playlist field nor is the same playlist as the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // If the service's list already matches the playlist field, the new playlist's
                // index is left as it is.
                if (!servicePlaylist.matches((Object)playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // item and then by URI. For example, a track at index 3 of the old list that
                    // sits at 5 in the new one gives index 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so saveListPosition stores
                // the right playerState.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean retainingConfiguration = false;
    /**
     * True when the playlist is built by the manager from the resource arrays; it turns on
     * loading, saving, refreshing and the refresh menu item.
     */
    private boolean playlistExpandable;
    private boolean pendingPlaylistLoad;

    /**
     * Track index from the launch intent, -1 for none; refreshPlaylistAdapter or
     * onServiceConnected consumes it once both the service and the playlist are ready.
     */
    private int autoPlayTrack = -1;
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private int displayRotation = -1;

    private static final String ACTIVITY_ID = "com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity";
    /**
     * The file the manager loads from, expands into and saves to, also named in the reload
     * PendingIntent of download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio191401_playlist.json";

    /**
     * Each receiver is non-null exactly while it is registered with the local broadcast manager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected void onUserLeaveHint()
    {
    }
}
