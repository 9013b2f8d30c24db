/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with transport buttons, a seek bar, shuffle and repeat controls, a share action
 * and a per-track context menu. onCreate either builds the playlist at once from resource arrays
 * or, for an expandable playlist, asks Audio189081_PlaylistManager to load or expand it, and the
 * finished playlist arrives later through PlaylistManagerReceiver. onStart binds the service and
 * registers three local receivers, which onStop unbinds and unregisters again, and service
 * broadcasts keep the seek bar, title, buttons and list rows in step. Track-info lookups run as
 * background tasks behind managed dialogs, and setting a ringtone walks a write-settings then
 * storage permission chain that carries its request in permissionType and permissionPosition.
 * Shuffle and repeat modes persist in a named preferences file, while the list scroll position
 * lives in the activity's own preferences.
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
import android.graphics.Color;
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps come back through onItemClick and long presses through
 * onCreateItemContextMenu.
 */
public class Audio189081 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean initialized = true;
    private int controlsBackground;
    /**
     * Starts as white with alpha 0xdf and is replaced by applyColors, either with the toolbar
     * theme's foreground colour or with the colour passed in; it tints the transport buttons, the
     * title, the times and the shuffle or repeat indicator while that mode is active.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyColors first copies
     * accentColor into it and then, when the toolbar theme attribute resolves, replaces it with
     * that theme's secondary colour computed from the accent.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Static, so one resolver serves every instance of this activity; resolveTheme hands it this
     * activity and the theme name "none".
     */
    private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();
    @Override
    protected final boolean resolveTheme() { return themeResolver.resolve(this, "none"); }
    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected final String getActivityType() { return "Audio"; }
    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio189081_activity_title); }
    @Override
    protected final void setContentLayout() { setContentView(R.layout.audio_main); }
    /**
     * Lower-cases the type name and appends the suffix, giving "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Passed to TrackNames.getName by both share paths when no share text could be built from the
     * service or the playlist; starts at -1.
     */
    int nowPlayingIndex = -1;
    /**
     * The playlist shown in the list. PlaylistManagerReceiver replaces it when a load or expand
     * finishes, and onServiceConnected swaps in the service's own instance when both describe the
     * same playlist.
     */
    private Playlist currentPlaylist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TrackInfoLoader cacheObserver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated content of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info scroll view; saved while the dialog is showing, restored
     * by a posted scrollTo in onPrepareDialog, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog, written by showTrackInfo, read by onPrepareDialog and
     * carried across recreation under bundle keys named after them; a null or empty text hides its
     * row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is wanted; its OK button and its cancel both clear it. It
     * is saved across recreation and, when set, makes onCreate pass a playlist max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched: set before showDialog(PROGRESS_DIALOG_ID), read by
     * onPrepareDialog to pick the lookup, and cleared by showTrackInfo, by cancelling the progress
     * dialog or by a failed asset open. It is parcelled into the saved state while set.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so cancelling the progress dialog and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's URI by isNewTrackInfo: a live stream whose URI equals it skips the
     * metadata fetch and gets basic info at once. Saved under its own key across recreation;
     * volatile makes a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh-animation request made before the menu existed; onCreateOptionsMenu starts
     * the animation when it sees the flag, and both animation helpers clear it once handled.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the track list comes from the playlist manager instead of being built directly;
     * decides the load path, the save in onStop and the reaction in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The refresh item from the inflated menu, or null before the menu exists or when the item was
     * removed; the animation helpers check it before use.
     */
    private MenuItem refreshItem;
    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Autoplay requests: -1 in autoPlayTrack means no track was requested. They are served by
     * updateAdapter or onServiceConnected, whichever has both a playlist and a service, and
     * cleared once used.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    /**
     * Last text passed to setTrackTitle; compared with the no_track string to decide whether a
     * title may be overwritten, and saved across recreation.
     */
    private String statusText;
    /**
     * The pending ringtone request across the permission dialogs and the settings screen: type 1
     * ringtone, 2 notification sound, 3 alarm sound, with the playlist position; -1 in both means
     * nothing is pending.
     */
    private int permissionType = -1;
    private int permissionPosition = -1;
    /**
     * Feature switches: a context-menu entry for ringtone, notification, alarm or share is added
     * only when its switch is true, and the selection handler checks the same switch again.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * the binding between onStop and the next connection.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only when the connection arrives; bindingStarted turns true as soon
     * as bindService is called, so onStart does not bind twice while a connection is pending and
     * onStop knows to unbind either way.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;

    /**
     * Receivers registered in onStart and unregistered in onStop; a null field means not
     * registered.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts stay inside this process, which is where AudioService and the playlist
     * manager send their updates.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Toggled on every blink tick; the first tick after it is false hides the time text.
     */
    private boolean blinkVisible = false;       // Stuff to blink text view when paused
    /**
     * Stops the timer only once currentTimeView has been looked up, and forces the view visible so
     * a stop in mid-blink does not leave the time hidden.
     */
    private void stopBlink() { if (blinkTimer != null) { if (currentTimeView != null) { blinkTimer.stop(); currentTimeView.setVisibility(View.VISIBLE); } } }
    /**
     * Each tick flips the current-time view between visible and invisible; while that view is
     * still null the tick does nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These setters look up their view lazily on first use and skip the text when the layout has
     * no such view.
     */
    private void setTotalTime(String time) { if (totalTimeView == null) { totalTimeView = (TextView)findViewById(R.id.time_total); } if (totalTimeView != null) { totalTimeView.setText((time)); } }
    private void setCurrentTime(String time) { if (currentTimeView == null) { currentTimeView = (TextView)findViewById(R.id.time_current); } if (currentTimeView != null) { currentTimeView.setText(time); } }
    /**
     * statusText is recorded even when no title view exists, so later comparisons with no_track
     * still see the intended text.
     */
    private void setTrackTitle(String title) { statusText = title; if (trackTitleView == null) {trackTitleView = (TextView)findViewById(R.id.track_title); } if (trackTitleView != null) { trackTitleView.setText(title); } }

    /**
     * Created during construction on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while it is playing: each run moves the seek bar
     * and time text, then reposts itself through the seek bar only while isPlaying stays true, so
     * the chain ends by itself after a pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekTime = audioService.getCurrentPosition();
                    if (seekTime != -1) {
                        seekBar.setProgress(seekTime);
                        setCurrentTime(TimeFormatter.format(seekTime));
                    }
                    else {
                        seekBar.setProgress(seekTime);
                        setCurrentTime("0:00");
                    }
                    // continue if playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Connection for AudioCacheService; once connected, the cache file names are passed to
     * switchTo and then to mergeAndDelete, in that order, on the main thread.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; its serviceRef yields the cache service
            // instance. Other code checks cacheService for null and falls back to starting the
            // cache service with an intent.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio189081_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and the observer are cleared; cacheService keeps its last reference.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that reconciles the cache service's record for each playlist row with the
     * files on disk and with what the audio service is doing, returning whether anything changed
     * so onPostExecute can redraw the list. The activity field must be assigned before execute,
     * because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list this task reads and updates.
         */
        Audio189081 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // enabled gates the file checks below: with caching off, hasDownloadedTrack stays
                // false, so a cached row loses its flag and a DOWNLOADED row drops to NONE even if
                // its file exists. cleared holds the auto-download setting and decides whether
                // QUEUED rows start downloading.
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean cleared = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isCurrent is true when the service holds this same playlist; otherwise
                    // AudioItem.empty() is used as currentItem, so isSameAs compares rows with the
                    // empty item rather than with a track from another playlist.
                    boolean isCurrent = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.currentPlaylist.size();

                    // isCancelled is checked before every row, so cancel(true) from onStop ends
                    // the pass early; AsyncTask then calls onCancelled instead of onPostExecute.
                    for (int i = 0; i < itemCount && isCancelled() == false; i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(fromUri) == true) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A row marked cached keeps its flag only if caching is enabled,
                                // it has a non-empty file name and that file exists at
                                // getPath(fileName); otherwise the flag is cleared. Example:
                                // enabled true, fileName "t.mp3", file missing: setFlag(uri,
                                // false) and changed becomes true.
                                if (cacheItem.cached) {
                                    boolean hasDownloadedTrack = false;
                                    if (enabled && activity.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        String localFilename = activity.cacheService.getPath(cacheItem.fileName);
                                        File file = new File(localFilename);
                                        hasDownloadedTrack = (file.exists());
                                    }

                                    if (hasDownloadedTrack == false) {
                                        activity.cacheService.setFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasDownloadedTrack = false;
                                    if (enabled && activity.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        String localFilename = activity.cacheService.getPath(cacheItem.fileName);
                                        File file = new File(localFilename);
                                        hasDownloadedTrack = (file.exists());
                                    }

                                    if (hasDownloadedTrack) {
                                        activity.cacheService.setFlag(fromUri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // The state tested here was read into cacheItem at the top of this
                                // row. Queued rows start downloading only with auto-download on,
                                // and only for downloadable items that are not live streams.
                                if (cleared && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (isCurrent == false || isCurrentTrack == false) {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Runs for tracked and untracked rows alike: the row the service is on
                            // takes STREAMING or PLAYING while it plays, depending on isStreaming,
                            // or PAUSED while paused; a stopped service changes nothing here.
                            if (isCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service
                    int itemCount = activity.currentPlaylist.size();

                    // Without a service only the file checks run, exactly as in the branch above;
                    // queued downloads and play states are left as they are.
                    for (int i = 0; i < itemCount && isCancelled() == false; i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isTracked(fromUri) == true) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if  (cacheItem.cached) {
                                    boolean hasDownloadedTrack = false;
                                    if (enabled && activity.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        String localFilename = activity.cacheService.getPath(cacheItem.fileName);
                                        File file = new File(localFilename);
                                        hasDownloadedTrack = (file.exists());
                                    }

                                    if (hasDownloadedTrack == false) {
                                        activity.cacheService.setFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasDownloadedTrack = false;
                                    if (enabled && activity.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        String localFilename = activity.cacheService.getPath(cacheItem.fileName);
                                        File file = new File(localFilename);
                                        hasDownloadedTrack = (file.exists());
                                    }

                                    if (hasDownloadedTrack) {
                                        activity.cacheService.setFlag(fromUri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed because the task uses raw types, so doInBackground returns Object and
            // onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object o) {
            boolean changed = ((Boolean)o).booleanValue();
            if (isCancelled() == false && changed == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    @Override
    public void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio189081_activity_title);

        // Inflate our controls in the placeholder
        ViewStub infoContainer = (ViewStub)findViewById(R.id.music_controls);
        if (infoContainer != null) {
            infoContainer.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // the stub's id, so lookups by that layout's ids keep working.
            infoContainer.setInflatedId(View.NO_ID);
            View mControlsView = infoContainer.inflate();
            // If nothing was inflated the stub is hidden so it takes no space.
            if (mControlsView == null) {
                infoContainer.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need the listener.
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) { btn.setOnClickListener(this); }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) { btn.setOnClickListener(this); }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {btn.setOnClickListener(this); }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {btn.setOnClickListener(this); }

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must provide R.id.recycler: unlike the buttons, this view is used without a
        // null check here and in playTrack, updateServiceState and the receivers. Fixed size lets
        // RecyclerView skip resizing itself when the rows change.
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // Keys read here must match those written in onSaveInstanceState; a missing string comes
        // back null and a missing boolean false.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info lookup counts as restoring track info, which makes the playlist load
            // below pass a max age of 0 instead of 24 hours.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores statusText again and writes it into the title view of the
            // freshly inflated controls.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A non-negative index is played once both the playlist and the service are present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on each creation, so a first-track autoplay happens only if something sets the
        // flag after this point.
        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is fetched through the manager while a
        // fixed one is built right here from the four resource arrays.
        if (Audio189081_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // See if we can load the playlist
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio189081_track_types,
                    R.array.Audio189081_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24*60*60*1000 = 86,400,000 ms. The age drops to 0 when the track-info dialog was
                // showing or its lookup is being restored, so a recreation with the dialog open
                // passes 0 to the manager.
                long maxAge = (!this.showingTrackInfo && !restoringTrackInfo) ? 24*60*60*1000L : 0L;    // 24 hours
                loadPlaylist(maxAge);
            }
            else {
                // The builder gets path, source, modes and id the same way expandPlaylist sets
                // them, so a playlist built here and one expanded later carry the same id, the
                // activity's class name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio189081/playlist_555693_214224_189081";
                builder = builder.addTracks(this,
                        R.array.Audio189081_track_files,
                        R.array.Audio189081_track_titles,
                        R.array.Audio189081_track_descriptions,
                        R.array.Audio189081_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();

                // Synchronous path: the adapter is filled now instead of waiting for a
                // PLAYLIST_LOADED broadcast.
                this.currentPlaylist = builder.build();
                updateAdapter();
            }
        }
        else {
            // Currently in the process of loading or expanding
            if (savedInstanceState == null) {
                // A fresh start while the manager is busy recomputes the flags so the refresh
                // action still appears; after a recreation the restored flags are kept.
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio189081_track_types,
                        R.array.Audio189081_track_files);
                this.needRefreshAction = playlistExpandable;
            }

            // If the menu does not exist yet, startRefreshAnimation only records
            // startProgressWhenReady for onCreateOptionsMenu.
            if (Audio189081_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set ad source
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // White tells applyColors to take the accent from the toolbar theme rather than use the
        // colour literally.
        applyColors(Color.WHITE);
    }

    /**
     * Computes accentColor and inactiveColor and tints the controls. Color.WHITE means read the
     * foreground colour of the toolbar theme; any other value becomes the accent as is. If the
     * theme attribute resolves to 0 the accent keeps its previous value, initially 0xdfffffff.
     * Shuffle and repeat get the inactive tint here; the indicator updates repaint them per mode.
     */
    private void applyColors(int contrastColor) {
        if (contrastColor == Color.WHITE) {
            int accentThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (accentThemeId != 0) {
                Context accentTheme = ThemeUtils.getThemedContext(this, accentThemeId);
                accentColor = ThemeUtils.getForegroundColor(accentTheme);
            }
        }
        else {
            accentColor = contrastColor;
        }

        // inactiveColor stays equal to the accent when the theme lookup returns 0; otherwise the
        // theme's secondary colour is computed with the accent as input.
        inactiveColor = accentColor;
        int inactiveThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (inactiveThemeId != 0) {
            Context inactiveTheme = ThemeUtils.getThemedContext(this, inactiveThemeId);
            inactiveColor = ThemeUtils.getSecondaryColor(inactiveTheme, accentColor);
        }

        // This local shadows the playButton field; only the tint is applied and the field is
        // untouched.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * A contrast colour other than white also paints the controls bar background; color is then
     * passed to applyColors, where Color.WHITE again means use the toolbar theme.
     */
    @Override
    protected void applyThemeColors(int contrastColor, int color) {

        if (contrastColor != Color.WHITE) {
            controlsBackground = contrastColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.controlsBackground);
            }
        }

        applyColors(color);
    }

    /**
     * Binds the audio service once, registers the three receivers and resets the controls; onStop
     * undoes each of these steps, so an addition here needs a matching removal there.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // First connect to the service
        if (serviceBound == false && bindingStarted == false) {
            bindingStarted = true;
            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // later delivers the instance.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Register to receive messages.
        if (this.serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                this.broadcastManager.registerReceiver(serviceReceiver, intentFilter);
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Covers the five manager outcomes handled in PlaylistManagerReceiver, including the
        // not-loaded case that falls back to an expand.
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the new binding has connected, using whatever audioService reference is
        // still held: null on a first start, which resets the controls to the no-track state.
        // onServiceConnected runs it again with the live service.
        updateServiceState();
    }

    /**
     * Only expandable playlists react: an EXPANDED status from the manager triggers another expand
     * and returns, a SAVED status reloads the file with a 24-hour limit, and any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio189081_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000L);    // 24 hours
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position and playlist state whenever the activity leaves the foreground, so
     * updateAdapter can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retainingInstance = false;
    }

    /**
     * Tears down in a fixed order: save the playlist unless the manager is already saving or
     * expanding, cancel the cache pass, unbind, stop the blink, unregister the receivers
     * registered in onStart, drop cached views and collapse the refresh action.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && Audio189081_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylistToFile();
        }

        // The field is cleared after cancelling so a later pass starts with a new task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // First detach from the service
        if (serviceBound == true || bindingStarted == true) {
            // Unbinds even if the connection never arrived, because bindService was already called
            // whenever bindingStarted is set.
            unbindService(serviceConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        // onServiceConnected starts the blink again after the next bind, when paused.
        stopBlink();

        // the activity is about to become invisible.
        if (this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null trackTitleView makes the next updateServiceState rewrite the title from the
        // service; the seek bar is looked up again there as well.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred start, so a pending animation does not resume on the next menu
        // creation.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running track-info task and drops the pending item and the service reference
     * before the base class finishes.
     */
    @Override
    protected void onDestroy() {
        // the activity is about to be destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Flags that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Store a flag to indicate this is not a full destroy.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The pending item is stored only when present, and the
     * scroll offset is read live from the dialog's scroll view only while the dialog shows, so
     * otherwise TrackInfoScrollY is left out of the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Only calls the base class; this activity restores its fields in onCreate from the same
     * bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an asynchronous expansion by the playlist manager. A playlist with path, source,
     * modes and id but no tracks is published through setCurrentPlaylist before startService, so
     * the manager can find it when the intent arrives; the intent names the four resource arrays
     * and the JSON file and asks for a save afterwards.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio189081_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio189081/playlist_555693_214224_189081";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        Audio189081_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio189081_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio189081_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio189081_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio189081_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio189081_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Shows progress on the refresh action, or defers it until the menu exists.
        startRefreshAnimation();
    }

    /**
     * Points the list at currentPlaylist, creating the adapter on first use and swapping its
     * playlist later, restores the scroll position saved by savePosition, then serves a pending
     * autoplay if the service is known. Autoplay needs the service stopped, or paused on a
     * different playlist; example: autoPlayTrack 2 with the service paused on this playlist plays
     * nothing, yet autoPlayTrack is reset to -1.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
                    this.currentPlaylist, R.layout.audio_list_row_audio189081);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex lives in getPreferences, the activity's own file, not in getPrefs; 0 when
            // nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (this.currentPlaylist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = this.currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() == true ||
                        (audioService.isPaused() == true && isPlayingPlaylist == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean isPlayingPlaylist = this.currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() == true ||
                        (audioService.isPaused() == true && isPlayingPlaylist == false)) {
                    playTrack(0);
                }
            }

            // Cleared only when both playlist and service exist, so without a service the request
            // waits for onServiceConnected.
            autoPlayFirst = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio189081_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio189081");
    }

    /**
     * Makes position the playlist's current index, then, if the adapter has an item there and the
     * service is known, hands the playlist to the service and sends a play intent carrying the
     * index. Starting through startService keeps the service running beyond the binding. The index
     * is set even when nothing plays.
     */
    private void playTrack(int position) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(position);
        }

        // Requires recyclerView to be set; the item comes from the adapter, so the adapter's
        // playlist must match currentPlaylist for position to mean the same row.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)((PlaylistAdapter)adapter).getItem(position) : null;
        if (item != null && this.audioService != null) {
            // Start service for this view with item number position
            audioService.setPlaylist(currentPlaylist);
            // Playback starts at the beginning of the track and auto resume is switched off before
            // the play intent is sent.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces the next updateServiceState to rewrite the title for the new track.
            trackTitleView = null;

            // When the service is not bound yet, the same play intent is used to bind and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (serviceBound == false) {
                bindingStarted = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateServiceState();
            }
        }
    }

    /**
     * Named file holding the shuffle and repeat settings; distinct from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE); }

    /**
     * Applies a repeat mode to the service, the shown playlist and the indicator, persists it
     * under REPEAT_MODE and shows toastMsg when it is not empty. commit writes the file
     * synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Applies a shuffle mode to the shown playlist and to the service's playlist, refreshes the
     * indicator, persists it under PLAYLIST_MODE and shows toastMsg when it is not empty. Turning
     * shuffle on reorders currentPlaylist at once; switching to SEQUENTIAL only sets the mode
     * field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }

        if (this.audioService != null) {
            Playlist service = this.audioService.getPlaylist();
            if (service != null) {
                service.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is reshuffled only when there is no shown playlist or
                    // hasSameOrder reports an order different from it.
                    if (this.currentPlaylist == null || service.hasSameOrder(this.currentPlaylist) == false) {
                        service.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF's name when nothing is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The playlist, service and
     * OFF fallbacks apply only when the preferences object is null. Example: nothing stored gives
     * "OFF" and therefore OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String val = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(val);
        }

        if (mode == null) {
            if (this.currentPlaylist != null) {
                mode = this.currentPlaylist.repeatMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL's name when nothing is stored; an unknown
     * stored name makes valueOf throw. The playlist, service and SEQUENTIAL fallbacks apply only
     * when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String val = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(val);
        }

        if (mode == null) {
            if (this.currentPlaylist != null) {
                mode = this.currentPlaylist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's own preferences. findFirstCompletelyVisibleItemPosition returns -1 when no
     * row is fully visible, for example when one tall row fills the screen, and that case is
     * stored as 0.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                // nothing visible
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());

                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items according to
     * showShareAction and needRefreshAction, and remembers the refresh item so the animation
     * helpers can expand or collapse it. A refresh animation requested before the menu existed
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            // Show the share action
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Add the refresh action
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the base class createOptionsMenu result for the inflated menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Before each display, checks the shuffle and repeat submenu entries that match the stored
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Add the shuffle options
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSub = item.getSubMenu();
            if (shuffleSub != null) {
                // Mark the correct option as selected
                Playlist.ShuffleMode mode = getShuffleMode();
                int selection = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleSub.findItem(selection);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Add the repeat options
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSub = item.getSubMenu();
            if (repeatSub != null) {
                // Mark the correct option as selected
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any mode not listed in the switch keep the off entry selected.
                int selection = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        selection = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selection = R.id.repeat_mode_all;
                        break;
                }

                item = repeatSub.findItem(selection);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices call setShuffleMode but leave handled false, so they also reach the base
     * class. Repeat choices take effect only while a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the expand request, so updateAdapter can
                // scroll back to it once the new list arrives.
                savePosition();
                expandPlaylist();
                handled = true;

                getEventName();
                getString(R.string.Audio189081_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio189081");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            // Share text priority: the service's now-playing text plus the current item's
            // shareable URI; else the shown playlist's current item through getNowPlayingText;
            // else listening_to around TrackNames.getName(nowPlayingIndex). Example: service text
            // "Song" and shareable URI "u" give listening_to("Song") followed by " u".
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track string is not shared as a title, which leaves the message empty
                    // unless a URI follows.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            trackTitle.equals(getString(R.string.no_track)) == false) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += ' ';
                        }

                        message += item1.uri;
                    }
                }
                else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(this.currentPlaylist.getCurrentItem());
                }

                if (message.length() == 0) {
                    // No playlist, no selected item
                    String trackTitle = TrackNames.getName(this, nowPlayingIndex);
                    message = getString(R.string.listening_to, trackTitle);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);

                handled = true;
                break;

            // Sends the stop action to the service as a start command; without a service nothing
            // is sent, but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;

                break;


            // Only tells the user there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is known and holds the same playlist as the one shown; it gates
     * the transport actions, the broadcast handling and the seek bar.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu for a row. The group id tells onContextItemSelected which action
     * was picked and the item id carries the row position: group 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. The ringtone entry also needs a phone radio; an
     * invalid position gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the playlist position. handled starts true,
     * so a recognised group consumes the selection even when its own checks skip the action;
     * unknown groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;     // assume handled

        int playlistPosition = item.getItemId();
        if (playlistPosition != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Records the item and shows the progress dialog; onPrepareDialog then starts the
                // lookup for pendingItem.
                case 6: {
                    // Track info
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(playlistPosition);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                }
                break;

                // Same path as a row tap, including the analytics event.
                case 14:
                case 15: {
                    playTrack(playlistPosition);

                    getEventName();
                    getString(R.string.Audio189081_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio189081");
                }
                break;

                // Pauses only when this row is the current track of the playlist the service
                // holds; any other row is ignored.
                case 16: {
                    if (audioService != null && this.currentPlaylist != null &&
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) == true && currentPlaylist.isCurrentIndex(playlistPosition)) {
                        // Service is playing playlist
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

                case 17: {
                    if (audioService != null && this.currentPlaylist != null &&
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) == true && currentPlaylist.isCurrentIndex(playlistPosition)) {
                        // Service is playing playlist
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

                // Ringtone, notification and alarm share one chain: with write-settings access go
                // straight to the storage check; otherwise ask for write-settings first, and
                // onActivityResult with code 50 resumes at the storage check using the saved type
                // and position.
                case 1:
                case 2:
                case 3: {
                    switch (groupId) {
                        case 1:
                            if (canSetRingtone) {
                                if (canWriteSettings()) {
                                    checkStoragePermission(1, playlistPosition);
                                } else {
                                    checkWriteSettingsPermission(1, playlistPosition);
                                }
                            }

                            break;

                        case 2:
                            if (canSetNotification) {
                                if (canWriteSettings()) {
                                    checkStoragePermission(2, playlistPosition);
                                } else {
                                    checkWriteSettingsPermission(2, playlistPosition);
                                }
                            }

                            break;

                        case 3:
                            if (canSetAlarm) {
                                if (canWriteSettings()) {
                                    checkStoragePermission(3, playlistPosition);
                                } else {
                                    checkWriteSettingsPermission(3, playlistPosition);
                                }
                            }

                            break;
                    }
                }
                break;

                // Shares the chosen row's text, falling back to listening_to around
                // TrackNames.getName(nowPlayingIndex) when the item yields nothing; toasts report
                // a missing item or playlist.
                case 4: {
                    if (canShare) {
                        Intent shareIntent = null;
                        if (this.currentPlaylist != null) {
                            AudioItem audioItem = this.currentPlaylist.getItem(playlistPosition);
                            if (audioItem != null) {

                                String message = getNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    // No playlist, no selected item
                                    String trackTitle = TrackNames.getName(this, nowPlayingIndex);
                                    message = getString(R.string.listening_to, trackTitle);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                // Downloads through the bound cache service, or starts the cache service with a
                // DOWNLOAD intent and autoplay off when it is not bound. Live streams and items
                // that are not downloadable are skipped.
                case 12: {
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(playlistPosition);
                        if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                // Start the cache service
                                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Download then play: builds a play intent for AudioService carrying the index,
                // player type, playlist id, the manager's action prefix, the title and a nested
                // PendingIntent that loads the playlist JSON, wraps it in a PendingIntent and
                // passes that to the cache service as the action to run after the download.
                case 11: {
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(playlistPosition);
                        if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                            // Fresh request codes from IdGenerator keep this PendingIntent and the
                            // nested load one distinct from each other and from earlier ones,
                            // since extras are ignored when Android matches PendingIntents.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.currentPlaylist;
                            String title = audioItem.title;

                            // Add service/playlist information to autoplay the track
                            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", playlistPosition);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio189081_PlaylistManager.getActionPrefix());

                            if (title != null && title.isEmpty() == false) {
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio189081_PlaylistManager.createLoadIntent(this,
                                    "Audio189081_playlist.json");
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));

                            // A null PendingIntent leads to the toast below and no download.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    intent, 0);
                            if (pendingIntent != null) {
                                // Start the cache service
                                if (cacheService != null) {
                                    // With the cache service bound the download starts directly
                                    // with the autoplay PendingIntent; otherwise the same data
                                    // goes into a DOWNLOAD intent with AUTOPLAY true.
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getString(R.string.Audio189081_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio189081");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (this.currentPlaylist != null && cacheService != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(playlistPosition);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                // Deletes the cached file directly, or through a DELETE intent that starts the
                // cache service when it is not bound.
                case 19: {
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(playlistPosition);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            }
                            else {
                                // Start the cache service
                                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Resets a row's saved progress to 0. For the track the service is on in this
                // playlist it also seeks the player to 0; the list is redrawn whenever something
                // changed. Nothing happens without the audio service.
                case 18: {
                    if (audioService != null && this.currentPlaylist != null) {
                        boolean dataChanged = false;
                        // Check if this is the current track
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(playlistPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(playlistPosition), 0);
                            }

                            dataChanged = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(playlistPosition), 0);
                            dataChanged = true;
                        }

                        if (dataChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                default: {
                    handled = false;
                    break;
                }
            }
        }
        else {
            handled = false;
        }

        // The base class sees the item only when this activity did not handle it.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Remembers the request, then: without WRITE_EXTERNAL_STORAGE, shows a rationale dialog or
     * requests the permission with the type (1, 2 or 3) as request code so
     * onRequestPermissionsResult can map it back; with the permission, sets the sound now and
     * clears the request. Example: type 2 already granted calls setAsRingtone(position,
     * TYPE_NOTIFICATION).
     */
    private void checkStoragePermission(int type, int position) {
        this.permissionType = type;
        this.permissionPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display the cancellable dialog here
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the permissionType field, set at the top of this method, as
                                // the request code.
                                ActivityCompat.requestPermissions(Audio189081.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionType);
                                break;

                            // Cancel or any other button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = -1;
                                permissionPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        positiveListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

            }

            permissionType = -1;
            permissionPosition = -1;
        }
    }

    /**
     * Shows an OK/Cancel dialog; both buttons go to the same listener, which tells them apart by
     * the button argument, while back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 come from checkStoragePermission and map to ringtone, notification and
     * alarm. An empty grantResults, which the platform delivers when the request is interrupted,
     * counts as denied. The pending type and position are cleared afterwards in every case, other
     * codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionType = -1;
        permissionPosition = -1;
    }

    /**
     * Asks the user to open the system screen that lets this app modify system settings; request
     * code 50 brings the outcome to onActivityResult. Declining or cancelling clears the pending
     * request.
     */
    private void checkWriteSettingsPermission(int type, int position) {
        this.permissionType = type;
        this.permissionPosition = position;

        // Display the cancellable dialog here
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package so the settings screen opens on
                        // its entry.
                        intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));

                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionType = -1;
                        permissionPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionType = -1;
                permissionPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                positiveListener, cancelListener);
    }

    /**
     * From API 23 (M) writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    protected final static int SHOW_TRACK_INFO_DIALOG_ID = 2;
    protected final static int PROGRESS_DIALOG_ID = 3;

    /**
     * Takes the lookup result for an item, clears the running task and pending item, and posts the
     * dialog work to handler so it runs on the main thread whichever thread calls this. The posted
     * work removes the progress dialog, fills the info texts and shows the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata2) {
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);

                    // Metadata other than the shared empty instance fills the title and a block of
                    // stream status lines. Example: item title "A" with song title "B" gives "A",
                    // two line separators, then "B"; an empty song title leaves "A". A status of 0
                    // selects the offline text, any other value the online text.
                    if (metadata2 != null && metadata2 != TrackMetadata2.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata2.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline +
                                    metadata2.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast =
                                getString(metadata2.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata2.currentListeners, metadata2.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        metadata2.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        metadata2.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        metadata2.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those rows; the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG_ID);

                    // Logs whether this item's URI differs from lastBadHtml.
                    if (isNewTrackInfo(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid " + 7 + ".html");
                    }
                    else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid " + 7 + ".html");
                    }
                }
            });
        }
    }

    /**
     * False for a null URI; while lastBadHtml is null any non-null URI counts as new.
     */
    private boolean isNewTrackInfo(String fromUri) {
        return (fromUri != null && fromUri.equals(lastBadHtml) == false);
    }

    /**
     * Managed dialogs are created once per id and reused by showDialog until removeDialog discards
     * them. The info dialog's view is kept in trackInfoView for onPrepareDialog and state saving,
     * and both its OK button and its cancel clear showingTrackInfo. The progress dialog is
     * indeterminate and its cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;

            case PROGRESS_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only dismisses the dialog; with one,
                        // the task is cancelled and the dialog removed, so the next showDialog
                        // creates it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });

                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showDialog. The info dialog fills five rows, each a heading, a divider and
     * a text, showing a row only when its text is non-empty; an empty title falls back to the
     * track_has_no_title string. The progress dialog starts the lookup suited to pendingItem.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG_ID:

                // Skipped when the dialog is no longer wanted or its view was never inflated.
                if (showingTrackInfo && this.trackInfoView != null) {
                    TextView hdrView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (hdrView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            hdrView.setText(trackInfoTitle);
                        }
                        else {
                            hdrView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View view = (View) this.trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = (View) this.trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) { view.setVisibility(View.VISIBLE); }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) { view.setVisibility(View.GONE); }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = (View) this.trackInfoView.findViewById(R.id.album_heading);
                    view2 = (View) this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) { view.setVisibility(View.VISIBLE); }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) { view.setVisibility(View.GONE); }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = (View) this.trackInfoView.findViewById(R.id.year_heading);
                    view2 = (View) this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) { view.setVisibility(View.VISIBLE); }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) { view.setVisibility(View.GONE); }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = (View) this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = (View) this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) { view.setVisibility(View.VISIBLE); }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) { view.setVisibility(View.GONE); }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = (View) this.trackInfoView.findViewById(R.id.description_heading);
                    view2 = (View) this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) { view.setVisibility(View.VISIBLE); }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout could not reach the saved offset.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (view != null) { view.setVisibility(View.GONE); }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case PROGRESS_DIALOG_ID:
                // Chooses the lookup by item kind: a live stream gets a metadata task unless its
                // URI equals lastBadHtml, in which case basic info is shown at once; an asset is
                // opened through the asset manager; anything else goes to FileInfoTask with its
                // URI. Each task is kept in trackInfoTask so cancel and onDestroy can stop it.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // check if we have new data since last time
                        if (isNewTrackInfo(item.uri)) {
                            Audio189081_MetadataCallback callback = new Audio189081_MetadataCallback(this, item);
                            this.pendingItem = item;
                            MetadataTask metadataTask = new MetadataTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    }
                    else {
                        Audio189081_FileFinderCallback callback = new Audio189081_FileFinderCallback(this, item);
                        this.pendingItem = item;
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;

                            try {
                                String relativeUri = item.uri;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "music" and URI "a.mp3" open "music/a.mp3"; a null or empty
                                // folder opens "a.mp3".
                                String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    relativeUri = folder + "/" + relativeUri;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(relativeUri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item the dialog is removed after this preparation finishes,
                    // and the failure is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG_ID);
                            }
                        });
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 is the write-settings screen. If the grant is now present and a request is
     * pending, the chain continues to the storage check; if the grant is still missing, the
     * request is dropped. The result code is not consulted.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionPosition != -1) {
                    checkStoragePermission(permissionType, permissionPosition);
                }
            } else {
                permissionType = -1;
                permissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, responseCode, data);
    }

    /**
     * Assumes telephony when no TelephonyManager is available; PHONE_TYPE_NONE, reported by
     * devices without a voice radio, means none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Hands one row to SetRingtoneService together with the playlist folder and the
     * RingtoneManager type. External storage must be mounted, the index valid and the item not a
     * live stream, and a ringtone additionally needs telephony; each refusal shows a toast, some
     * naming the sound type through getTypeName.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.currentPlaylist != null) {
                AudioItem audioItem = null;
                if (this.currentPlaylist.isValidIndex(position)) {
                    audioItem = this.currentPlaylist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // No external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws, and callers
     * here pass only those three.
     */
    private String getTypeName(int type) {
        String typeName = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Builds the share text. For example, title T with album A and year Y, and no artist, gives "T
     * (A, Y)". A URL item then gets a space and its URI appended. With no title the URI alone is
     * used, and a non-empty result is formatted through listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String message = "";

        // A null item, or one without both title and URI, yields an empty string, which the share
        // paths replace with their TrackNames fallback.
        if (item != null && item.title != null && item.title.length() > 0) {
            String trackTitle = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasAlbum || hasArtist || hasYear) {
                // Include details from the tags
                trackTitle += " (";
                if (hasAlbum) {
                    trackTitle += album;
                    if (hasArtist) {
                        trackTitle += ", " + artist;
                    }
                    if (hasYear) {
                        trackTitle += ", " + year;
                    }
                } else if (hasArtist) {
                    trackTitle += artist;
                    if (hasYear) {
                        trackTitle += ", " + year;
                    }
                } else if (hasYear) {
                    trackTitle += year;
                }

                trackTitle += ")";
            }

            message = trackTitle;

            if (item.hasShareableUri()) {
                // Append the track url
                if (message.length() > 0) {
                    message += ' ';
                }

                message += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            message = item.uri;
        }

        message = message.length() > 0 ? getString(R.string.listening_to, message) : "";
        return message;
    }

    /**
     * Handles the control buttons. Play sends the current index, or 0 without a playlist; prev and
     * next go to the service when it plays this playlist, and otherwise only move the shown
     * playlist's selection and redraw; shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF. Without a service, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // The shown playlist replaces the service's one, and playback starts from
                    // position 0 of the chosen track.
                    if (this.audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                                ((currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0));
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getString(R.string.Audio189081_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio189081");
                    }

                    break;

                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;

                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;

                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (this.currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (this.currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Example: from ONE_TRACK a tap selects ALL_TRACKS and toasts
                    // repeating_all_songs; from ALL_TRACKS it turns repeat off.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Collapses the refresh action view if the menu exists and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Expands the refresh action view; before the menu exists the request is kept in
     * startProgressWhenReady and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Brings the controls in line with the service. When the service plays this playlist the seek
     * bar is enabled with the track duration as its maximum, position and times are shown, the
     * title is refreshed if missing or showing no_track, polling restarts while playing, and drags
     * seek the player. Otherwise everything resets to the no-track state and the list redraws.
     */
    private void updateServiceState() {
        // Looked up on each call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar's range is the service's duration and its progress the
                    // service's current position, both formatted by TimeFormatter; -1 from either
                    // shows 0:00.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekTime = audioService.getCurrentPosition();
                    if (seekTime != -1) {
                        seekBar.setProgress(seekTime);
                        setCurrentTime(TimeFormatter.format(seekTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }


                    // continue if playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call. Only changes made by
                // touch react: they seek the service while it still plays this playlist, and
                // update the time text either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null)
                        {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service or another playlist: the controls reset to no track, the blink stops
                // and the list redraws so row states clear.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the playlist JSON with the given max age; the outcome arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager.action.LOAD",
                null, this, Audio189081_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio189081_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes currentPlaylist through setCurrentPlaylist before starting the SAVE intent, so the
     * manager has the list when the intent arrives; these two steps must stay in this order.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager.action.SAVE",
                null, this, Audio189081_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio189081_playlist.json");

        Audio189081_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing and the service holds
     * this playlist, play otherwise. Example: the service playing a different playlist shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // We default to stopped
        boolean pauseMode = (playing && isPlayingPlaylist());

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { if (pauseMode) { playButton.setVisibility(View.GONE); } else {playButton.setVisibility(View.VISIBLE); } }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { if (pauseMode) { pauseButton.setVisibility(View.VISIBLE); } else {pauseButton.setVisibility(View.GONE); } }
    }

    /**
     * SEQUENTIAL and any other mode restore the shuffle icon with the inactive tint; SHUFFLE keeps
     * the current icon and uses the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint; ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS shows the repeat icon, both with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen rather than
     * queueing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands the new playlist to the audio service, keeping it on the track it is playing
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (audioServicePlaylist.matches(currentPlaylist) == false) {
                    // A different playlist is playing, so the service keeps its own list: the
                    // early return also skips setPlaylist and the start position reset at the end.
                    if (audioServicePlaylist.isSamePlaylist(playlist) == false) {
                        return;
                    }

                    // The service's index is kept while its item at that index is still the item
                    // being played; otherwise the playing item is looked up in the new list, first
                    // as an item and then by URI. Example: the playing track sits at 3 in the old
                    // list and at 5 in the new one, so indexOf finds 5.
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false) {
                        // Look the playing track up in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // Now make sure track is playing from the same position
                    if (playlist.isValidIndex(currentIndex)) {
                        // An index not found (-1) or out of range leaves the new playlist's own
                        // index as it was.
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // Copied whenever the service has a playlist and the early return did not fire.
                playlist.playerState = audioService.getState();
            }

            // Also runs when the service had no playlist yet, which hands it this playlist
            // directly.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * On connect: keep the service instance, refresh the controls, resume blinking if the service
     * is paused on this playlist, then reconcile playlists. An empty service playlist receives the
     * shown one; if both are the same playlist the activity adopts the service's instance and
     * gives it to the adapter, so later changes by the service show in the list.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateServiceState();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // A missing or empty service playlist takes the shown one, with playback from the
                // start and auto resume off.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (currentPlaylist.isSamePlaylist(playlist)) {
                    // Update for changes made in this activity
                    currentPlaylist = playlist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter)adapter).setPlaylist(playlist);
                    }
                }

                // Autoplay requests still pending from the intent are served here, the track under
                // the same service-state check as in updateAdapter. Both flags are cleared once used.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() == true ||
                            (audioService.isPaused() == true && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) == false)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst == true) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are refreshed from the stored modes after any playlist swap above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Reacts to the audio service's local broadcasts only while the service plays this playlist;
     * every broadcast is dropped otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist() == false) {
                return;
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action) == true) {
                String stateStr = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact constant name carried in the STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Stopped resets position and buttons, stops the blink and blanks the title
                    // unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && statusText.equals(getString(R.string.no_track))
                                == false) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title, the pause button and position 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateServiceState();   // to pull in duration once audio decoded
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused shows play and starts blinking the current time; the Stopped,
                    // Preparing and Playing cases stop the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) { blinkTimer.start(); }
                        break;
                }

                // Each state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action) == true) {
                // Moves the seek bar only once it has been looked up; a missing extra gives
                // position 0.
                if (seekBar != null) {
                    int seekTime = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTime);
                    setCurrentTime(TimeFormatter.format(seekTime));
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
                String nowPlayingIn = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // null or empty to clear audio service track name
                if (nowPlayingIn == null || nowPlayingIn.length() == 0) {
                    nowPlayingIn = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Clear the text if the service has stopped and a status message is showing
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && statusText.equals(getString(R.string.no_track))
                                    == false) {
                        nowPlayingIn = "";
                    }
                }

                // The chosen text goes through setTrackTitle, so statusText follows what is shown.
                setTrackTitle(nowPlayingIn);
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action) == true) {
                // Nothing to do currently
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action) == true) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String string = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (string != null) {
                    setTrackTitle(string);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's current playlist
     * with the stored modes, sync the service to it and rebuild the list; LOADED also saves the
     * file and refreshes the controls, while EXPANDED stops the refresh animation. NOT_LOADED
     * falls back to expanding, and of the error statuses only ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it describes the old list; a
                // service without a playlist also counts. This local shadows isPlayingPlaylist();
                // the call with parentheses further down still reaches the method and sees the new
                // list.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio189081_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is published to the manager and written back to the JSON
                    // file.
                    savePlaylistToFile();

                    // Reset audio service to play from the same position
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateServiceState();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // fall back to expand
                expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As for LOADED, evaluated against the old playlist before the swap.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio189081_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingPlaylist) {
                        // Reset audio service to play from the same position
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189081.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
