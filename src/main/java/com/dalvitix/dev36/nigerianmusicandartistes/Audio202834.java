/*
 * Runs an audio playlist screen. It builds the playlist from track arrays or gets it from a
 * playlist manager service, shows it in a list, and drives a bound audio service and an optional
 * cache service through intents and direct calls. onStart binds the audio service and registers
 * local broadcast receivers; those receivers and the connection callbacks keep the seek bar, time
 * labels, title and play/pause buttons in step with playback, and onStop undoes both. Shuffle and
 * repeat choices are kept in shared preferences and pushed to the local and the service playlist.
 * A per-track context menu offers track info through progress and info dialogs filled by
 * background metadata tasks, sharing, download control, and setting a track as a ringtone,
 * notification or alarm sound after permission steps.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener. Every user action on the controls or on a row therefore ends in onClick,
 * onItemClick, onCreateItemContextMenu or onContextItemSelected, and all of these work on the
 * shared playlist and audioService fields.
 */
public class Audio202834 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstStart = true;
    /**
     * One theme resolver is shared by every instance; resolveTheme asks it to resolve the theme
     * named "none" for this activity.
     */
    private static AndromoActivity.ThemeResolver helper = new AndromoActivity.ThemeResolver();
    /**
     * Background color of the controls bar. It is stored only when applyThemeColors receives a
     * value other than 0xffffffff.
     */
    private int controlsBackgroundColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. Several checks
     * compare it with the no_track string to decide whether a new now-playing text may replace it.
     * It is saved to and restored from the bundle.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * connection completes, so every use is guarded by a null check or by isPlaylistPlaying.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so it is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service reference set by cacheConnection. Download, delete and progress actions call
     * it directly when it is present, and otherwise send an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; it must exist before onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so the sync stops touching the list once the screen is
     * hidden.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog. The metadata callbacks fill them and the bundle carries
     * them across recreation. onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), stays non-null while a
     * fetch is pending, is cleared when the fetch ends or is cancelled, and survives recreation
     * through the bundle.
     */
    AudioItem trackInfoItem;
    /**
     * Background task that is currently fetching track info; the progress dialog's cancel listener
     * and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed with code -1 or -3. isNewBadHtml
     * returns false for it, so onPrepareDialog skips a new fetch for that uri. Because the field
     * is volatile, a write from the callback's thread is seen by later reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist that the playlist manager must expand. It
     * selects loading, expanding and saving through the manager instead of building the list
     * locally.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are ready.
     * onServiceConnected and refreshList clear it after use, and onCreate starts it as false.
     */
    private boolean playFirstOnLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu. It is null before the menu exists or when the item was
     * removed; startRefreshAnimation falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts the animation then. It is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set to true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and onSaveInstanceState uses it to capture the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both are the same playlist; index and state changes made by either side are
     * then seen by both.
     */
    private Playlist playlist;
    private TrackInfoLoader pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to TrackNames.getName for the fallback share text; it starts at -1.
     */
    int selectedPosition;
    /**
     * Pending sound request across the permission round trips: a type of 1, 2 or 3 (ringtone,
     * notification, alarm) and the track index. -1 in either field means nothing is pending. The
     * dialog handlers, onRequestPermissionsResult and onActivityResult reset both fields.
     */
    private int pendingPermissionType;
    private int pendingPermissionPosition;
    private PlayerType playerType;
    /**
     * A single toast reused by showToast, so a new message replaces the text of the toast already
     * shown instead of queueing another one.
     */
    private Toast toast;
    /**
     * activeColor tints the active controls, and shuffle or repeat when they are on; inactiveColor
     * tints those two when off. applyColors recomputes both from the theme or from the given
     * color.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound and bindingInProgress together keep onStart from binding twice. They also let
     * onStop unbind a binding that has not connected yet.
     */
    private boolean serviceBound;
    private boolean bindingInProgress;
    /**
     * Fixed at construction. These flags decide which entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them.
     */
    private boolean allowRingtone;
    private boolean allowNotificationSound;
    private boolean allowAlarmSound;
    private boolean allowShare;
    private boolean showShareAction;
    /**
     * Phase of the blink, flipped by the blink runnable; false means the next tick hides the time
     * label.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the activity.
     * The metadata callbacks use it to run dialog updates on that thread.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; it stays -1 until then.
     */
    private int rotation;
    /**
     * Track index to play once the service is ready. It comes from the AutoPlayTrack intent extra
     * on a fresh start or from the bundle on recreation, and -1 means none. onServiceConnected and
     * refreshList reset it after use, so the saved -1 keeps a recreation from replaying the track.
     */
    private int autoPlayTrack;
    /**
     * Callbacks for the audio service binding. They are built in the constructor because they read
     * and write this activity's fields.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Timer that repeatedly runs the blink runnable built in the constructor. It is started only
     * while playback of this playlist is paused.
     */
    private BlinkTimer blinkTimer;
    /**
     * Moves the seek bar and the time label along with playback; updatePlaybackControls posts it
     * first.
     */
    private Runnable progressUpdater;

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list the task reads and updates. doInBackground
         * dereferences it at once, so it must be set before the task runs.
         */
        Audio202834 activity;

        @Override
        protected final void onPostExecute(Object obj) {
            // The background result tells whether any cache entry changed. The list is redrawn
            // only in that case, only when the task was not cancelled, and only while the list
            // view still exists.
            obj = (Boolean) obj;

            if (!isCancelled() && ((Boolean) obj).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] aobj) {
            Playlist playlist = activity.playlist;
            // Set whenever a cache entry is changed, and returned so onPostExecute knows whether
            // to redraw.
            boolean flag = false;

            // Without a playlist or a connected cache service there is nothing to compare, and the
            // result is false.
            if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null)
                {
                    AudioCacheService audiocacheservice = activity.audioCacheService;
                }
            } else {
                // Both settings are read once, so every item in this pass is judged by the same
                // values.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem audioitem;
                int size;

                if (activity.audioService != null) {
                    // flag1 says whether the service is playing this very playlist. Only then is
                    // the service's current item used for comparison; otherwise AudioItem.empty()
                    // is used. The playing-state updates below stay off in that case, because they
                    // require flag1.
                    boolean flag1 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (flag1)
                        audioitem = activity.audioService.getCurrentItem();
                    else
                        audioitem = AudioItem.empty();
                    size = activity.playlist.size();

                    // The loop also checks isCancelled, so a cancel from onStop ends the pass
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioitem1 = activity.playlist.getItem(i);
                        if (audioitem1 != null) {
                            String s = audioitem1.uri;
                            boolean flag2 = audioitem1.isSameAs(audioitem);
                            // Only uris that the cache service tracks have entries to reconcile.
                            // An untracked item can still get its playing state set further down.
                            if (activity.audioCacheService.isTracked(s)) {
                                CacheItem cacheitem = activity.audioCacheService.getCacheItem(s);
                                // A cached entry loses its cached flag when caching is off or its
                                // file is gone. An uncached entry in DOWNLOADED state is flagged
                                // when its file exists and is otherwise reset to NONE. For
                                // example, with caching on, a DOWNLOADED entry whose file is
                                // present gets its flag set to true, and the pass reports a
                                // change.
                                if (cacheitem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheitem.fileName)))
                                    {
                                        activity.audioCacheService.setFlag(s, false);
                                        flag = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheitem.fileName))
                                        activity.audioCacheService.setFlag(s, true);
                                    else
                                        activity.audioCacheService.setState(s, CacheItem.CacheState.NONE);
                                    flag = true;
                                }

                                // This state comes from the CacheItem fetched above, before this
                                // iteration's setFlag and setState calls.
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // A queued entry starts downloading only when auto-download is on
                                // and the item is downloadable and not a live stream.
                                if (queueEnabled && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (audioitem1.isDownloadable() && !audioitem1.type.isLiveStream())
                                        activity.audioCacheService.download(audioitem1.uri);
                                } else if (cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) {
                                    // An entry marked PLAYING or STREAMING that is not the
                                    // service's current item of this playlist is set to STOPPED.
                                    if (!flag1 || !flag2) {
                                        activity.audioCacheService.setState(s, CacheItem.CacheState.STOPPED);
                                        flag = true;
                                    }
                                }
                            }
                            // The service's current item takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                            // service state leaves the entry as it is.
                            if (flag1 && flag2)
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(s, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(s, CacheItem.CacheState.PLAYING);
                                    flag = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(s, CacheItem.CacheState.PAUSED);
                                    flag = true;
                                }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no playing, queued or
                    // stopped state is changed.
                    size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioitem2 = activity.playlist.getItem(i);
                        if (audioitem2 != null) {
                            String s1 = audioitem2.uri;
                            if (activity.audioCacheService.isTracked(s1)) {
                                CacheItem cacheitem1 = activity.audioCacheService.getCacheItem(s1);
                                if (cacheitem1.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheitem1.fileName)))
                                    {
                                        activity.audioCacheService.setFlag(s1, false);
                                        flag = true;
                                    }
                                } else if (cacheitem1.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheitem1.fileName))
                                        activity.audioCacheService.setFlag(s1, true);
                                    else
                                        activity.audioCacheService.setState(s1, CacheItem.CacheState.NONE);
                                    flag = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(flag);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's playlist, so playback
            // of another playlist never moves these controls.
            if (!isPlaylistPlaying())
                return;
            String s2;
            int i;
            String s4;
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(s))
            {
                s4 = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlaybackState name, because valueOf throws
                // IllegalArgumentException for any other string.
                switch (AudioService.PlaybackState.valueOf(s4)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();
                        // The title is cleared only when it shows something other than no_track,
                        // so a no_track text set by updatePlaybackControls stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // updatePlaybackControls reads the duration and position from the service
                        // and posts progressUpdater, which keeps the seek bar moving while
                        // playing.
                        updatePlaybackControls();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // The time display blinks only while paused. Every other state calls
                        // stopTitleBlink, which stops the blink.
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn, so per-track indicators follow the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(s)) {
                if (seekBar != null) {
                    // The received position becomes both the seek bar progress and the time label
                    // text.
                    i = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTime(TimeFormatter.format(i));
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                s2 = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked when the service is stopped
                // and the title already shows something other than no_track, in line with the
                // Stopped case above.
                if (s2 == null || s2.length() == 0) {
                    s2 = getString(R.string.no_track);
                } else {
                    AudioService.PlaybackState playbackstate = null;
                    if (audioService != null)
                        playbackstate = audioService.getState();
                    if (playbackstate == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        s2 = "";
                }
                setTrackTitle(s2);
            } else
            if (!"com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(s) && "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(s))
            {
                // Reached only for ERROR; TRACK_CHANGED is matched away by the condition above and
                // does nothing. The message replaces the title when present.
                s4 = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (s4 != null)
                {
                    setTrackTitle(s4);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if (!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(s))
                "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(s);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
            {
                // Computed before playlist is replaced. It is true when a service is bound and
                // either has no playlist or is playing the old one, meaning the service should
                // take the new playlist.
                boolean flag = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Shuffle and repeat come from the preferences and override whatever modes the
                // loaded playlist carried.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist playlist1 = Audio202834_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null)
                {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // syncServicePlaylist runs before the list refresh, so the playing track's
                    // index is carried into the new playlist first.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The loaded playlist, now with the current modes, is written back through the
                    // manager.
                    savePlaylist();
                    if (flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackControls();
                    // Restarts the time blink when the service is paused on this playlist, because
                    // updatePlaybackControls never starts it.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                        blinkTimer.start();
                }
            } else
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            {
                // A playlist that could not be loaded from its file is rebuilt by expanding it
                // instead.
                expandPlaylist();
            } else
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                // Same replacement as for PLAYLIST_LOADED, but with no separate save, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean flag2 = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatmode1 = getRepeatMode();
                Playlist.ShuffleMode shufflemode1 = getShuffleMode();
                Playlist playlist3 = Audio202834_PlaylistManager.getCurrentPlaylist();
                if (playlist3 != null)
                {
                    playlist = playlist3;
                    playlist.repeatMode = repeatmode1;
                    playlist.shuffleMode = shufflemode1;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (flag2)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist came back, so the refresh animation always ends on
                // this broadcast.
                stopRefreshAnimation();
            } else
            if (!"com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s) && "com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.broadcast.ERROR".equals(s))
            {
                // The STATUS extra must be an exact PlaylistStatus name, because valueOf throws on
                // anything else. Only ERROR_EXPANDING acts here, by ending the refresh animation;
                // save and load errors return with no change.
                String s1 = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (s1 != null)
                {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(s1);
                    switch (playliststatus)
                    {
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }


    public Audio202834()
    {
        // -1 marks no selection, no pending permission request, no rotation read yet and no
        // autoplay track. Both colors start at 0xdfffffff until applyColors sets them from the
        // theme.
        selectedPosition = -1;
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        bindingInProgress = false;
        allowRingtone = false;
        allowNotificationSound = false;
        allowAlarmSound = false;
        allowShare = true;
        showShareAction = true;
        blinkVisible = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder ibinder) {
                // The binder must be a ServiceBinder whose serviceRef yields the service; later
                // uses null-check the result.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                updatePlaybackControls();
                // When the service is already paused on this playlist, the time label starts
                // blinking right away.
                if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
                if (playlist != null && audioService != null)
                {
                    Playlist playlist1 = audioService.getPlaylist();
                    // There are three cases. A service with no tracks takes this playlist. A
                    // service already on the same playlist keeps its own instance, which this
                    // screen and its adapter adopt. A service on another playlist is left alone.
                    // Example: a service holding 0 tracks gets setPlaylist(playlist) and start
                    // position 0.
                    if (playlist1 == null || playlist1.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.isSamePlaylist(playlist1)) {
                        playlist = playlist1;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist1);
                    }
                    // An explicit autoplay index wins over playFirstOnLoad. Both are cleared, so a
                    // later reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnLoad = false;
                    } else if (playFirstOnLoad) {
                        playTrack(0);
                        playFirstOnLoad = false;
                    }
                }
                updateShuffleButton(getShuffleMode());
                updateRepeatButton(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder ibinder) {
                // Points the cache service at audio_cache.dat, then merges the entries of
                // Audio202834_cache.dat into it and deletes that file.
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheBound = true;
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio202834_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                cacheBound = false;
                pendingLoader = null;
            }
        };
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the label. Starting from blinkVisible false, the first tick
                // hides it (4, INVISIBLE) and the next one shows it again (0, VISIBLE).
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(0);
                    } else {
                        currentTimeView.setVisibility(4);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    // A position of -1 shows 0:00; any other position moves the bar and the label.
                    int i = audioService.getCurrentPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while playing, so the updates
                    // end on their own after a pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }

        };
    }

    @Override
    protected final boolean resolveTheme()
    {
        return helper.resolve(this, "none");
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio202834_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The broadcast manager is fetched first because onStart registers all receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio202834_activity_title);
        boolean flag;
        // The controls come from a stub. setInflatedId(-1) leaves the inflated layout with its own
        // root id, and the stub is hidden when inflating yields no view.
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            viewstub.setInflatedId(-1);
            View view = viewstub.inflate();
            if (view == null)
                viewstub.setVisibility(8);
        }
        // Each control is optional: an id missing from the layout simply gets no listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        ImageButton imagebutton1 = (ImageButton)findViewById(R.id.next);
        if (imagebutton1 != null)
            imagebutton1.setOnClickListener(this);
        ImageButton imagebutton2 = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imagebutton2 != null)
            imagebutton2.setOnClickListener(this);
        ImageButton imagebutton3 = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imagebutton3 != null)
            imagebutton3.setOnClickListener(this);
        // The list view is required here, because it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // flag becomes true when the bundle restores a showing info dialog or a pending info
        // fetch; the playlist load then uses a max age of 0.
        flag = false;
        if (bundle != null)
        {
            boolean flag1 = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag1;
            flag = flag1;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                flag = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // Restoring statusText also writes it into the title view at once.
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // On a fresh start the autoplay index comes from the launching intent. On recreation only
        // the bundle is used, so an index that was already consumed (saved as -1) is not replayed.
        if (intent != null && bundle == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        else if (bundle != null)
        {
            autoPlayTrack = bundle.getInt("AutoPlayTrack", -1);
        }
        playFirstOnLoad = false;
        // If the manager is already loading or expanding, nothing new is started, and its
        // broadcast later delivers the playlist. Otherwise an expandable playlist is loaded from
        // its file, and a fixed playlist is built right here from the track arrays.
        if (!Audio202834_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio202834_track_types, R.array.Audio202834_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 0x5265c00 is 86400000 ms, the same max age onRestart passes; 0 is used instead
                // when restoring the info dialog.
                long l = 0x5265c00L;
                if (showingTrackInfo || flag) {
                    l = 0L;
                }
                loadPlaylist(l);
            } else {
                // The fixed playlist uses the same path and id as expandPlaylist and takes its
                // modes from the preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio202834/playlist_555693_214224_202834";
                Playlist.PlaylistBuilder builder1 = builder.addTracks(this, R.array.Audio202834_track_files, R.array.Audio202834_track_titles, R.array.Audio202834_track_descriptions, R.array.Audio202834_track_types);
                builder1.source = Playlist.PlaylistSource.AUTOMATIC;
                builder1.shuffleMode = getShuffleMode();
                builder1.repeatMode = getRepeatMode();
                builder1.id = getClass().getName();
                playlist = builder1.build();
                refreshList();
            }
        } else {
            // With the manager busy, expandability is worked out only on a fresh start; on
            // recreation the values restored from the bundle stand. The refresh animation resumes
            // when the manager is expanding.
            if (bundle == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio202834_track_types, R.array.Audio202834_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio202834_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // 3 is the music stream, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // 0xffffffff asks applyColors to take the foreground color from the toolbar theme.
        applyColors(0xffffffff);
    }

    private void applyColors(int i)
    {
        // 0xffffffff means no explicit color: activeColor then comes from the toolbar theme's
        // foreground, or keeps its value when no toolbar theme is set. inactiveColor becomes the
        // theme's secondary color derived from activeColor, or equals activeColor when there is no
        // theme.
        if (i == 0xffffffff)
        {
            int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (j != 0)
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, j));
        }
        else
        {
            activeColor = i;
        }
        inactiveColor = activeColor;
        int k = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (k != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, k), activeColor);
        }
        // Play, pause, previous, next and both time labels take the active tint. Shuffle and
        // repeat start inactive until updateShuffleButton and updateRepeatButton apply their
        // modes.
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if (imageview1 != null)
            imageview1.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(activeColor);
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if (textview1 != null)
            textview1.setTextColor(activeColor);
        ImageView imageview2 = (ImageView)findViewById(R.id.prev);
        if (imageview2 != null)
            imageview2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview3 = (ImageView)findViewById(R.id.next);
        if (imageview3 != null)
            imageview3.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview4 = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageview4 != null)
            imageview4.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview5 = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview5 != null)
            imageview5.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView textview2 = (TextView)findViewById(R.id.time_total);
        if (textview2 != null)
            textview2.setTextColor(activeColor);
    }

    @Override
    protected final void applyThemeColors(int i, int j)
    {
        // The background changes only for a real color; 0xffffffff leaves it alone, while the
        // foreground colors are always recomputed.
        if (i != 0xffffffff)
        {
            controlsBackgroundColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(controlsBackgroundColor);
        }
        applyColors(j);
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor binding. Flag 1 (BIND_AUTO_CREATE) creates the service
        // if needed, and onServiceConnected finishes the setup.
        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, (AudioService.class));
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, 1);
        }
        if (audioServiceReceiver == null)
        {
            // Audio service broadcasts for state, now-playing text, position, track change and
            // error, all handled by AudioServiceReceiver.
            IntentFilter intentfilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter1);
        }
        if (playlistManagerReceiver == null)
        {
            // The playlist manager's replies to load, expand and save requests, handled by
            // PlaylistManagerReceiver.
            IntentFilter intentfilter2 = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter2);
        }
        // Shows the idle state until the service connects and this method runs again.
        updatePlaybackControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status runs a new expansion, and a SAVED
        // status reloads the file with the one-day max age.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus playliststatus = Audio202834_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
                return;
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
        // Saves the first fully visible row and the playback index, so refreshList can scroll back
        // later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding, so no
        // second save request is sent during one.
        if (playlistIsExpandable && !Audio202834_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even while a bind is still in progress, because bindService has already
        // registered the connection.
        if (serviceBound || bindingInProgress)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stopped with the time left visible; onServiceConnected starts it again while paused.
        stopTitleBlink();
        // The views are dropped so the next start looks them up again. A null trackTitleView also
        // lets updatePlaybackControls refresh the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled, and the fetch references are dropped along with the
        // service.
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putInt("AutoPlayTrack", autoPlayTrack);
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise the key
        // is absent, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    private void expandPlaylist() {
        // Sets a playlist without tracks, carrying this screen's path, id and modes, as the
        // manager's current playlist. It then asks the manager to fill it from the track arrays
        // and save it. The reply arrives as PLAYLIST_EXPANDED or ERROR, and both stop the refresh
        // animation started here.
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.action.EXPAND", null, getApplicationContext(), (Audio202834_PlaylistManager.class));
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.path = "Audio202834/playlist_555693_214224_202834";
        playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.id = getClass().getName();
        Audio202834_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio202834_track_files);

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio202834_track_titles);

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio202834_track_descriptions);

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio202834_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio202834_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshList() {
        // Does nothing before onCreate has found the list.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call; afterwards it is only given the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio202834));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        // Scrolls back to the row saved by saveListPosition, or to row 0 when none was saved.
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            int j = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(j);
            }
        }
        // Autoplay runs only when the service is stopped, or paused on another playlist, so a
        // track already playing or paused in this playlist is not restarted. Example: with
        // autoPlayTrack 2 and the service paused on this playlist, nothing plays and autoPlayTrack
        // becomes -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !flag)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstOnLoad) {
                    return;
                }
                boolean flag1 = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !flag1)) {
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions are ignored.
        if (i >= 0) {
            playTrack(i);
            getEventName();
            getString(R.string.Audio202834_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio202834");
        }
    }

    private void playTrack(int i) {
        // The item is read from the adapter at the same index that is set on the playlist. Nothing
        // is sent unless there is an item and a connected service.
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem;
        if (adapter != null) {
            audioitem = (AudioItem) adapter.getItem(i);
        } else {
            audioitem = null;
        }
        if (audioitem != null && audioService != null) {
            // The service receives the whole playlist, and the play intent carries the index in
            // TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", i);
            startService(intent);
            // Nulling the title view makes updatePlaybackControls write the new now-playing text.
            trackTitleView = null;
            // If the service was unbound, binding again with the play intent lets
            // onServiceConnected update the controls.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, 1);
            } else {
                updatePlaybackControls();
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Shuffle and repeat live in this named preferences file, separate from the per-activity
        // preferences that hold the list position.
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", 0);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        // Applies the mode to the service and the local playlist and updates the indicator. It
        // then stores the name under REPEAT_MODE with a synchronous commit and shows the message
        // when one is given.
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatButton(repeatmode);
        SharedPreferences sharedpreferences = getPlayerPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist1;
        if (audioService != null) {
            playlist1 = audioService.getPlaylist();
        } else {
            playlist1 = null;
        }
        if (playlist1 != null) {
            playlist1.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                boolean flag;
                if (playlist != null) {
                    // When the service holds the same instance as this screen, the shuffle above
                    // has already reordered it and hasSameOrder is true, so it is not shuffled
                    // twice. A separate instance with a different order is shuffled on its own.
                    flag = !playlist1.hasSameOrder(playlist);
                } else {
                    flag = true;
                }
                if (flag) {
                    playlist1.shuffle();
                }
            }
        }
        updateShuffleButton(shufflemode);
        SharedPreferences sharedpreferences = getPlayerPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getPlayerPreferences();
        // The stored value must be an exact RepeatMode name, because valueOf throws otherwise; OFF
        // is the default. The playlist, service and OFF fallbacks apply only when no preferences
        // object is returned.
        if (sharedpreferences != null) {
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatmode == null) {
            if (playlist != null) {
                repeatmode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatmode = audioService.getRepeatMode();
            } else {
                repeatmode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatmode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getPlayerPreferences();
        if (sharedpreferences != null) {
            // Same rules as getRepeatMode: an exact ShuffleMode name is required, with SEQUENTIAL
            // as the default.
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shufflemode == null) {
            if (playlist != null) {
                shufflemode = playlist.shuffleMode;
            } else if (audioService != null) {
                shufflemode = audioService.getShuffleMode();
            } else {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shufflemode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0. The player state and
            // current index are stored next to the list index.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) with the share
        // icon, or removed when sharing is hidden.
        if (showShareAction) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(2);

                    if (menuitem != null) {
                        menuitem.setShowAsAction(2);
                        menuitem.setIcon(R.drawable.ic_share_black_24dp);
                    }

            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a refresh animation requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuinflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu and checks the submenu entries that match the
        // stored modes.
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                MenuItem menuitem1 = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuitem1 != null) {
                    menuitem1.setChecked(true);
                }
            }
        }
        MenuItem menuitem2 = menu.findItem(R.id.repeat_mode);
        if (menuitem2 != null) {
            SubMenu submenu1 = menuitem2.getSubMenu();
            if (submenu1 != null) {
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuitem3 = submenu1.findItem(id);
                if (menuitem3 != null) {
                    menuitem3.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean flag;
        Object obj;
        // flag records whether the item was handled here; unhandled items go to the base class.
        flag = false;
        switch (menuitem.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, 1).show();
            flag = true;
            break;

        case R.id.refresh:
            // The list position is saved first, so refreshList scrolls back to it after the
            // expansion.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio202834_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio202834");
            Analytics.trackEvent("Audio", "Refresh", null);
            flag = true;
            break;

        case R.id.repeat_mode_all:
            // The repeat entries act only when there is a playlist; otherwise flag stays false and
            // the base class gets the item.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                flag = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                flag = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                flag = true;
            }
            break;

        case R.id.share:
            // The share text is the service's now-playing text wrapped in listening_to, plus the
            // current item's uri when it is shareable. Example: "Song" with uri u gives
            // listening_to("Song"), a space, then u. Without a track, getNowPlayingText of the
            // local current item is used, and if the text is still empty, the TrackNames name at
            // selectedPosition is used.
            obj = "";
            if (audioService != null && audioService.hasTrack()) {
                String s1 = audioService.getNowPlayingText();
                if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track))) {
                    obj = getString(R.string.listening_to, s1);
                }
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.hasShareableUri()) {
                    if (((String) (obj)).length() > 0) {
                        obj = (new StringBuilder()).append(((String) (obj))).append(' ').toString();
                    }
                    obj = (new StringBuilder()).append(((String) (obj))).append(audioitem.uri).toString();
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                obj = getNowPlayingText(playlist.getCurrentItem());
            }
            String s = ((String) (obj));
            if (((String) (obj)).length() == 0) {
                s = getString(R.string.listening_to, TrackNames.getName(this, selectedPosition));
            }
            obj = new Intent("android.intent.action.SEND");
            ((Intent) (obj)).setType("text/plain");
            ((Intent) (obj)).putExtra("android.intent.extra.TEXT", s);
            startActivity(((Intent) (obj)));
            flag = true;
            break;

        case R.id.shuffle_mode_off:
            // The shuffle entries leave flag false, so the base class also receives them after the
            // mode is set.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            flag = true;
            break;

        default:
            break;
        }

        if (!flag) {
            return super.onOptionsItemSelected(menuitem);
        } else {
            return true;
        }
    }

    private boolean isPlaylistPlaying() {
        // True only when a service is connected, this screen has a playlist, and the service's
        // playlist is the same one. The audio receiver, the play buttons, the seek bar and
        // previous/next all check it.
        boolean flag = false;
        if (audioService != null && playlist != null) {
            Playlist playlist1 = audioService.getPlaylist();
            flag = playlist.isSamePlaylist(playlist1);
        }
        return flag;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
        // Invalid indexes add nothing. Each entry uses its group id for the action and the track
        // index for its item id, and onContextItemSelected reads both back.
        if (playlist == null || !playlist.isValidIndex(i)) {
            return;
        }
        AudioItem audioitem = playlist.getItem(i);
        if (audioitem != null) {
            contextmenu.setHeaderTitle(audioitem.title);
            // Group 6 opens track info and is offered only when the row has an item.
            contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
        } else {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone-capable device.
        if (allowRingtone && isPhoneCapable()) {
            contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound) {
            contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound) {
            contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int k = menuitem.getItemId();
        // An item id of -1 carries no track index and goes to the base class.
        if (k == -1) {
            return super.onContextItemSelected(menuitem);
        }
        // The group id tells the action, the item id is the track index.
        int i = menuitem.getGroupId();
        if (i == 6) {
            // Stores the item and shows the progress dialog; onPrepareDialog(3) then starts the
            // fetch for trackInfoItem.
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(k);
                if (audioitem != null) {
                    audioitem.type.isLiveStream();
                    trackInfoItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean flag = false;
        Intent intent1;
        switch (i) {
            case 1:
                if (!allowRingtone) {
                    break;
                }
                // Sound entries need WRITE_SETTINGS first. With it, the flow goes straight to the
                // storage permission step. Without it, requestSettingsPermission sends the user to
                // the system screen and onActivityResult resumes the flow.
                if (canWriteSettings()) {
                    requestStoragePermission(1, k);
                } else {
                    requestSettingsPermission(1, k);
                }
                break;
            case 2:
                if (!allowNotificationSound) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(2, k);
                } else {
                    requestSettingsPermission(2, k);
                }
                break;
            case 3:
                if (!allowAlarmSound) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(3, k);
                } else {
                    requestSettingsPermission(3, k);
                }
                break;
            case 4:
                if (allowShare) {
                    intent1 = null;
                    if (playlist != null) {
                        AudioItem audioitem2 = playlist.getItem(k);
                        if (audioitem2 != null) {
                            // The share text for the chosen row comes from getNowPlayingText, with
                            // the TrackNames name at selectedPosition as fallback.
                            String s2 = getNowPlayingText(audioitem2);
                            String s3 = s2;
                            if (s2.length() == 0) {
                                s3 = getString(R.string.listening_to, TrackNames.getName(this, selectedPosition));
                            }
                            intent1 = new Intent("android.intent.action.SEND");
                            intent1.setType("text/plain");
                            intent1.putExtra("android.intent.extra.TEXT", s3);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent1 != null) {
                        startActivity(intent1);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(k);
                    // Download, then play, for downloadable items that are not live streams. The
                    // play intent carries the track index, the playlist id, the manager prefix, an
                    // optional title and a PendingIntent that loads the playlist file. Wrapped in
                    // its own PendingIntent, it goes to the cache service directly, or inside a
                    // DOWNLOAD intent with AUTOPLAY set to true.
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioitem.title;
                        Intent intent3 = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, (AudioService.class));
                        intent3.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", k);
                        intent3.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent3.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent3.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio202834_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent3.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio202834_PlaylistManager.createLoadIntent(this, "Audio202834_playlist.json");
                        intent3.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, intent3, 0);
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioitem.uri, false, true, service);
                            } else {
                                Intent intent2 = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioitem.uri);
                                intent2.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                intent2.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", service);
                                startService(intent2);
                            }
                            getEventName();
                            getString(R.string.Audio202834_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio202834");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioitem1 = playlist.getItem(k);
                    if (audioitem1 != null && audioitem1.isDownloadable() && !audioitem1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Plain download without autoplay; the intent path is used when the
                            // cache service is not connected.
                            audioCacheService.download(audioitem1.uri);
                        } else {
                            Intent intent5 = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent5.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioitem1.uri);
                            intent5.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                            startService(intent5);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a connected cache service; there is no intent path for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioitem4 = playlist.getItem(k);
                    if (audioitem4 != null) {
                        audioCacheService.cancelDownload(audioitem4.uri);
                    }
                }
                break;

            case 14:
                // Groups 14 and 15 both start the track.
                playTrack(k);
                getEventName();
                getString(R.string.Audio202834_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio202834");
                break;

            case 15:
                playTrack(k);
                getEventName();
                getString(R.string.Audio202834_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio202834");
                break;

            case 16:
                // Pause and stop act only when the service plays this playlist and this row is its
                // current track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(k)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(k)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    // Reset progress: the current track also seeks to 0, while any other track
                    // only has its stored cache progress set to 0. The list redraws when something
                    // changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(k)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(k), 0);
                        }
                        flag = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(k), 0);
                        flag = true;
                    }
                    if (flag) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioitem3 = playlist.getItem(k);
                    if (audioitem3 != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached file, directly or through a DELETE intent when
                            // the cache service is not connected.
                            audioCacheService.deleteCachedFile(audioitem3.uri);
                        } else {
                            Intent intent4 = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioitem3.uri);
                            startService(intent4);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    private void requestStoragePermission(int i, int j) {
        // The pending request is recorded before asking, because the answer returns through
        // callbacks that read these fields.
        pendingPermissionType = i;
        pendingPermissionPosition = j;
        // Already granted (0): the sound is set at once, mapping request types 1, 2 and 3 to sound
        // codes 1, 2 and 4, and the pending request is cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (i) {
                case 1:
                    setAsSound(j, 1);
                    break;

                case 2:
                    setAsSound(j, 2);
                    break;

                case 3:
                    setAsSound(j, 4);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // A rationale dialog comes first when the system asks for one. Its positive button
            // (-1) requests the permission with the pending type as the request code. The negative
            // button (-2), any other button and cancel drop the request.
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialoginterface, int i) {
                    switch (i) {
                        case -2:
                            pendingPermissionType = -1;
                            pendingPermissionPosition = -1;
                            break;

                        case -1:
                            ActivityCompat.requestPermissions(Audio202834.this, new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionType);
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionPosition = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    pendingPermissionType = -1;
                    pendingPermissionPosition = -1;
                }
            });
        } else {
            // The request code is the type, 1 to 3, which onRequestPermissionsResult switches on.
            ActivityCompat.requestPermissions(this, new String[]{
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, i);
        }
    }

    private void showPermissionDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        // One listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] as, int ai[]) {
        switch (i) {
            case 1:
                // A grant result of 0 means granted. Types map to sound codes 1→1, 2→2 and 3→4,
                // using the position stored before the request.
                if (ai.length > 0 && ai[0] == 0) {
                    setAsSound(pendingPermissionPosition, 1);
                }
                break;

            case 2:
                if (ai.length > 0 && ai[0] == 0) {
                    setAsSound(pendingPermissionPosition, 2);
                }
                break;

            case 3:
                if (ai.length > 0 && ai[0] == 0) {
                    setAsSound(pendingPermissionPosition, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(i, as, ai);
                break;
        }
        // The pending request is cleared after any result, including request codes that go to the
        // base class.
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    private void requestSettingsPermission(int i, int j) {
        pendingPermissionType = i;
        pendingPermissionPosition = j;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int i) {
                switch (i) {
                    case -1:
                        // Opens the system write-settings screen for this package; request code 50
                        // routes the return to onActivityResult.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        startActivityForResult(intent, 50);
                        break;

                    case -2:
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below API 23, writing system settings needs no runtime grant, so the answer is true;
        // from API 23 on it is Settings.System.canWrite.
        while (Build.VERSION.SDK_INT >= 23 &&
        !Settings.System.canWrite(this))
        {
            return false;
        }
        return true;
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
        // Result path for live streams. The task and the item are cleared at once, then the dialog
        // work is posted to handler so it runs on the handler's looper thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Metadata other than the empty instance adds the song title and a status
                    // block. Example: item title "Radio" with song title "Tune" gives "Radio", two
                    // line separators, then "Tune".
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String s1 = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = (new StringBuilder()).append(audioItem.title).append(s1).append(s1).append(metadata.getSongTitle()).toString();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline (a non-zero status means online),
                        // current and unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = (new StringBuilder()).append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s1).append(getString(R.string.metadata_current_listeners, new Object[]{
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                        })).append(s1).append(getString(R.string.metadata_peak_listeners, new Object[] {
                                Integer.valueOf(metadata.peakListeners)
                        })).append(s1).append(getString(R.string.metadata_max_listeners, new Object[] {
                                Integer.valueOf(metadata.maxListeners)
                        })).append(s1).append(getString(R.string.metadata_bitrate, new Object[] {
                                Integer.valueOf(metadata.bitrate)
                        })).toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream items have no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the uri differs from the last failed
                    // one.
                    if (isNewBadHtml(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewBadHtml(String s) {
        // Returns false for a null uri or for the uri stored in lastBadHtml, and true for any
        // other.
        if (s == null || s.equals(lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        Object obj;
        switch (i) {
        default:
            obj = super.onCreateDialog(i);
            break;

        case 2:
            // The info view is inflated anew each time the dialog is created and kept in
            // trackInfoView for onPrepareDialog. OK and cancel both clear showingTrackInfo.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            obj = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialoginterface, int i) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            // Indeterminate progress, shown while a fetch runs. Cancelling it cancels the task,
            // forgets the item and removes the dialog, so the next showDialog(3) creates the
            // dialog again.
            obj = new ProgressDialog(this);
            ((ProgressDialog) (obj)).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) (obj)).setIndeterminate(true);
            ((ProgressDialog) (obj)).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }
        return ((Dialog) (obj));
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            // Dialog 2 is filled from the trackInfo fields. Each section's heading, line and text
            // are shown (0) when its text is non-empty and removed (8) otherwise, and the title
            // falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(0);
                    }
                    if (view2 != null) {
                        view2.setVisibility(0);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoArtist);
                        textview.setVisibility(0);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    if (textview != null) {
                        textview.setVisibility(8);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textview = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(0);
                    }
                    if (view2 != null) {
                        view2.setVisibility(0);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoAlbum);
                        textview.setVisibility(0);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    if (textview != null) {
                        textview.setVisibility(8);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textview = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(0);
                    }
                    if (view2 != null) {
                        view2.setVisibility(0);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoYear);
                        textview.setVisibility(0);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    if (textview != null) {
                        textview.setVisibility(8);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textview = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(0);
                    }
                    if (view2 != null) {
                        view2.setVisibility(0);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoShoutcast);
                        textview.setVisibility(0);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    if (textview != null) {
                        textview.setVisibility(8);
                    }
                }
                View view1 = trackInfoView.findViewById(R.id.description_heading);
                View view3 = trackInfoView.findViewById(R.id.description_line);
                textview = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view1 != null) {
                        view1.setVisibility(0);
                    }
                    if (view3 != null) {
                        view3.setVisibility(0);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoDescription);
                        textview.setVisibility(0);
                        // The scroll is restored in a posted runnable, so it runs after the text
                        // has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(8);
                    }
                    if (view3 != null) {
                        view3.setVisibility(8);
                    }
                    if (textview != null) {
                        textview.setVisibility(8);
                    }
                }
            }
        } else if (i == 3) {
            // Dialog 3 starts the fetch for trackInfoItem. Live streams use MetadataTask, unless
            // the uri is the one that last failed; then the info is shown at once without
            // metadata.
            final AudioItem audioitem = trackInfoItem;
            if (audioitem != null) {
                if (audioitem.type.isLiveStream()) {
                    if (isNewBadHtml(audioitem.uri)) {
                        trackInfoItem = audioitem;
                        MetadataTask.DownloadCallback metadataCallback = new MetadataTask.DownloadCallback() {
                            @Override
                            public void onMetadataDownloaded(TrackMetadata2 metadata) {
                                showTrackInfo(audioitem, metadata);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only a bad response (-1) or an invalid page (-3) marks the uri.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(metadataCallback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {
                                audioitem.uri
                        });
                        return;
                    }
                    showTrackInfo(audioitem, TrackMetadata2.empty());
                    return;
                }
                trackInfoItem = audioitem;
                // Callback shared by the asset and file tasks. It clears the task and the item,
                // then posts the dialog update. A missing or empty title falls back to the item's
                // own title, and unreadable metadata leaves artist, album and year empty.
                MetadataListener infoCallback = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        // Tags that could not be read count as none.
                        final String title = (metadata != null) ? metadata.title : null;
                        final String artist = (metadata != null) ? metadata.artist : "";
                        final String album = (metadata != null) ? metadata.album : "";
                        final String year = (metadata != null) ? metadata.year : "";
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioitem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioitem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened by path, prefixed with the playlist folder when one is set.
                // Example: folder "music" and uri "a.mp3" give "music/a.mp3", while an empty
                // folder keeps "a.mp3".
                if (audioitem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = audioitem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                        });
                        return;
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioitem.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioitem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are not assets are read by FileInfoTask from their uri.
                FileInfoTask fileTask = new FileInfoTask(infoCallback);
                trackInfoTask = fileTask;
                fileTask.execute(new String[] {
                        audioitem.uri
                });
                return;
            }
            // With no item there is nothing to fetch, so the progress dialog is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        // Return from the write-settings screen. If the grant is now present and a request is
        // pending, the flow continues with the storage permission step; otherwise the pending
        // request is dropped.
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        // A missing TelephonyManager counts as capable; phone type 0 (none) does not.
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    private void setAsSound(int i, int j) {
        // Needs external storage in the mounted state. j is the sound code: 1 for ringtone, 2 for
        // notification, 4 for alarm, as getSoundTypeName reads them.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            Object obj = null;
            if (playlist != null) {
                if (playlist.isValidIndex(i)) {
                    obj = playlist.getItem(i);
                }
                if (obj != null) {
                    // Live streams cannot be set, and a ringtone also needs a phone-capable
                    // device.
                    if (((AudioItem) (obj)).type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getSoundTypeName(j)
                        }), 1).show();
                        return;
                    }
                    if (!isPhoneCapable() && j == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // code; its result broadcasts go to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", ((AudioItem) (obj)));
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", j);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(j)
            }), 1).show();
        }
    }

    private String getSoundTypeName(int i) {
        // Any code other than 1, 2 or 4 throws IllegalArgumentException.
        if (i != 4) {
            switch (i) {
                case 1:
                    return getString(R.string.ringtone);
                case 2:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + i);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Example: title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". A url
     * item then gets a space and its uri appended. Without a title, the uri alone is used. A
     * non-empty result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioitem)
    {
        String s = "";
        if (audioitem != null)
        {
            String title = audioitem.title;
            if (title != null && title.length() > 0)
            {
                String s1 = audioitem.artist;
                String s2 = audioitem.album;
                String s3 = audioitem.year;
                boolean flag = s1 != null && s1.length() > 0;
                boolean flag1 = s2 != null && s2.length() > 0;
                boolean flag2 = s3 != null && s3.length() > 0;
                // Further examples: album "B" alone gives "Song (B)", and artist "A" with album
                // "B" gives "Song (A, B)".
                if (flag || flag1 || flag2)
                {
                    String text = title + " (";
                    if (flag)
                    {
                        text = text + s1;
                        if (flag1)
                            text = text + ", " + s2;
                        if (flag2)
                            text = text + ", " + s3;
                    } else
                    if (flag1)
                    {
                        text = text + s2;
                        if (flag2)
                            text = text + ", " + s3;
                    } else
                    if (flag2)
                        text = text + s3;
                    title = text + ")";
                }
                s = audioitem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioitem.uri : title;
            } else
            {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                    s = audioitem.uri;
            }
        }
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the service this playlist and starts the current index, or index 0 when
            // there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int i = 0;
                if (playlist != null)
                    i = playlist.getCurrentIndex();
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", i);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio202834_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio202834");
            }
        } else
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else
        if (id == R.id.prev)
        {
            // Previous and next go to the service when it plays this playlist. Otherwise only the
            // local index moves and the list redraws, without starting playback.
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
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else
        if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                if (adapter1 != null)
                {
                    adapter1.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else
        if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else
        if (id == R.id.indicator_repeat)
        {
            String s;
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step is announced in a
            // toast.
            switch (getRepeatMode())
            {
            case OFF:
                s = getString(R.string.repeating_current_song);
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, s);
                return;

            case ONE_TRACK:
                s = getString(R.string.repeating_all_songs);
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, s);
                return;

            case ALL_TRACKS:
                s = getString(R.string.repeat_is_off);
                setRepeatMode(Playlist.RepeatMode.OFF, s);
                return;

            default:
                return;
            }
        }
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the menu exists. Otherwise
        // startProgressWhenReady asks onCreateOptionsMenu to do it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Also clears the deferred request, so a later menu creation does not start the animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackControls()
    {
        // The seek bar is looked up on each call because onStop nulls it; without a seek bar
        // nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // When the service plays this playlist, seeking is enabled. If it has a track, the maximum
        // is set to the duration and the position and total time are shown.
        if (audioService != null && isPlaylistPlaying())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced with the now-playing text when the view is unset, or when
                // the status is null or no_track; any other status already shown stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int i = audioService.getCurrentPosition();
                if (i != -1)
                {
                    seekBar.setProgress(i);
                    setCurrentTime(TimeFormatter.format(i));
                } else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int j = audioService.getDuration();
                if (j != -1)
                    setTotalTime(TimeFormatter.format(j));
                else
                    setTotalTime("0:00");
                // From here on, progressUpdater keeps the bar moving while playback continues.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else
            {
                seekBar.setProgress(0);
            }
            // Only user drags (fromUser true) seek, and only while the service plays this
            // playlist; the label follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
                {
                    if (flag && audioService != null)
                    {
                        if (isPlaylistPlaying())
                            audioService.seekTo(i);
                        setCurrentTime(TimeFormatter.format(i));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekbar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar) {
                }
            });
            updatePlayButtons(audioService.isPlaying());
            return;
        }
        // Otherwise the controls fall back to the idle state: a disabled bar, play shown, 0:00
        // times, the no_track title and no blink.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    private void loadPlaylist(long l)
    {
        // Asks the manager to load the playlist file, passing l as the maximum age in
        // milliseconds. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads
        // to an expansion.
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.action.LOAD", null, this, (Audio202834_PlaylistManager.class));
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio202834_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    private void savePlaylist()
    {
        // The manager's current playlist is set to this screen's playlist before the SAVE intent
        // goes out.
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio202834.PlaylistManager.action.SAVE", null, this, (Audio202834_PlaylistManager.class));
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio202834_playlist.json");
        Audio202834_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean flag)
    {
        boolean flag1;
        // Pause shows only when the caller reports playing and the service plays this playlist;
        // play shows in every other case. So exactly one of the two is visible when both buttons
        // exist.
        if (flag && isPlaylistPlaying())
            flag1 = true;
        else
            flag1 = false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (flag1)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (flag1)
            {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode shufflemode)
    {
        ImageButton imagebutton;
        imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imagebutton == null)
            return;
        // SHUFFLE keeps the current icon with the active tint. SEQUENTIAL and any other mode get
        // the shuffle icon with the inactive tint.
        switch (shufflemode)
        {
        case SEQUENTIAL:
            imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        case SHUFFLE:
            imagebutton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview;
        imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview == null)
            return;
        // ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the active tint,
        // and OFF and any other mode end with the inactive tint.
        switch (repeatmode)
        {
        case OFF:
            imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    private void showToast(String s)
    {
        // A null or empty message shows nothing.
        if (s == null || s.length() <= 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", 0);
        if (toast != null)
        {
            toast.setText(s);
            toast.show();
        }
    }

    private void setTotalTime(String s)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    private void setCurrentTime(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTrackTitle(String s)
    {
        // statusText is stored even when the view is missing, so later checks and the saved state
        // see the latest text.
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    private void stopTitleBlink()
    {
        // Stops the timer and makes the time label visible again. It needs currentTimeView, which
        // setCurrentTime looks up on first use.
        if (blinkTimer != null)
        {
            if (currentTimeView == null)
                return;
            blinkTimer.stop();
            currentTimeView.setVisibility(0);
        }
    }

    private boolean isCachedFileAvailable(String s)
    {
        // False without a cache service or with a null or empty name. Otherwise it checks that the
        // file at the cache service's path for that name exists.
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getPath(s)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            // A service without a playlist simply receives the new one.
            if (current != null)
            {
                Playlist.prepare();
                // Remapping happens only when the service's playlist does not match this screen's
                // playlist field but is the same playlist as the new one. For any other playlist
                // the method returns early, and the service keeps its own playlist.
                if (!current.matches((Object) playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                        return;
                    // The service's own index is kept while it still points at the item being
                    // played. Otherwise the playing item is searched for in the new playlist,
                    // first as an item and then by uri. Example: the service plays X at index 3
                    // and X sits at index 5 in the new list, so the index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, including -1, leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

}
