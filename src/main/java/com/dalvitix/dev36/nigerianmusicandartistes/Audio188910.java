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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so the adapter calls back into onItemClick and
 * onCreateItemContextMenu with row positions that index into the playlist field.
 */
public class Audio188910 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Static, so a single resolver instance is shared by every instance of this activity,
     * including the new instance created after a configuration change.
     */
    private static AndromoActivity.ThemeResolver sharedHelper = new AndromoActivity.ThemeResolver();

    @Override
    protected final boolean resolveTheme() {
        return sharedHelper.resolve(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(com.dalvitix.dev36.nigerianmusicandartistes.R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio188910_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        // The same literal is the Analytics category in every trackEvent call below, and
        // getPlayEventName lowercases it.
        return "Audio";
    }

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog; 2 is the finished info dialog and 3 the spinner shown while metadata loads.
     * They share values with the request codes below, but dialog ids and request codes are
     * separate namespaces.
     */
    private static final int DIALOG_TRACK_INFO_READY = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The trackInfo strings are the texts shown in the info dialog. They are filled by
     * showTrackInfo or the file metadata callback, saved to and restored from the instance-state
     * bundle, and read back in onPrepareDialog, so the dialog can be redrawn after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the description ScrollView. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog reapplies it through a posted scrollTo.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO)
     * and cleared once a result or error is handled. It is saved as a Parcelable, and a non-null
     * restored value makes onCreate load the playlist file with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Kept so the running fetch can be cancelled from the progress dialog's cancel listener or
     * from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Holds the html string passed to the metadata task's onError for codes -1 and -3.
     * isNewTrackInfo compares item uris against it, and a live stream whose uri equals it is shown
     * at once with empty metadata instead of being fetched again. Declared volatile so a write
     * from the error callback is seen by later reads.
     */
    volatile String lastBadHtml;

    // Context menu group ids, also used as permission request codes
    private static final int REQUEST_RINGTONE = 1;
    /**
     * The group ids 1 to 3 also serve as the runtime permission request codes, so
     * onRequestPermissionsResult can map a code straight back to a RingtoneManager type.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; it is distinct from 1 to 3 so
     * onActivityResult can tell it apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The group and row of a ringtone action that is waiting on a permission step. They survive
     * the rationale dialog, the system settings screen and the runtime prompt, and -1 in either
     * means nothing is pending. Every exit path of those steps resets both to -1.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    private static boolean firstLaunch = true;
    private int controlsBackgroundColor;
    private String statusText;
    /**
     * Cleared in onCreate. While it is true, the next onServiceConnected or updateTrackList that
     * finds both a playlist and a service plays track 0 and clears it, unless an autoplay request
     * takes its place.
     */
    private boolean refreshPending;
    protected RecyclerView trackRecycler;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is saved in the bundle and set
     * from playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Decides whether the playlist goes through the playlist manager, whether onStop saves it
     * back, and whether onRestart checks the manager's status.
     */
    private boolean playlistExpandable;
    private boolean configChanging;
    /**
     * Records that refresh progress was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu replays it once the menu is built.
     */
    private boolean progressActive;
    private MenuItem refreshMenuItem;

    /**
     * Null until the manager delivers a playlist when the playlist is expandable. It is replaced
     * by the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts, and replaced by the service's own
     * object when onServiceConnected finds an equivalent one there.
     */
    private Playlist playlist;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader cacheObserver;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Audio188910.CacheSyncTask cacheSyncTask;
    /**
     * Passed to TrackNames.getName to build the fallback share text when no title can be derived.
     */
    int selectedIndex = -1;
    /**
     * Refreshed in onStart from PodcastPreferences on each start.
     */
    private PlayerType playerState = PlayerType.STREAM;
    /**
     * serviceBinding is set before bindService and serviceBound in onServiceConnected, so onStart
     * does not bind a second time while a bind is in flight. onStop unbinds when either flag is
     * set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Created once and reused by showToast, so quick taps on the mode buttons replace the text
     * shown instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Both colors start with the same value and are replaced by applyThemeColors when a toolbar
     * theme is found. The controls and mode indicators are then tinted with them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none.
     * Whichever of onServiceConnected and updateTrackList first has both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Flags that decide which context-menu entries are added and which the handler acts on.
     * Ringtone, notification and alarm start false, so groups 1 to 3 appear only if a flag is set
     * to true.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    /**
     * showShareMenu gates the per-track share entry (group 4), and showShareOption gates the share
     * action in the options menu.
     */
    private boolean showShareMenu = true;
    private boolean showShareOption = true;

    // Toggled by the blink timer to show or hide the current time
    private boolean blinkShowsTime = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread. showTrackInfo and the metadata callbacks use it to move dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Started for the paused state and stopped by stopTimeBlink on prepare, play or stop. Each
     * tick flips the time view, and blinkShowsTime holds the state for the next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks can arrive before setCurrentTimeText has looked the view up, and the null
            // check skips them.
            if (currentTimeView != null) {
                if (blinkShowsTime) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Starting from false, the first tick hides the time, the second shows it, and so
                // on until stopTimeBlink.
                blinkShowsTime = !blinkShowsTime;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers the receivers with it and onStop unregisters
        // them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up action bar
        setActivityTitle(R.string.Audio188910_activity_title);

        // If stub active, inflate and configure
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // When the layout has the stub, the controls layout is inflated in its place; a stub that
        // yields no view is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            //noinspection ResourceType
            stub.setInflatedId(View.NO_ID);
            View stubbedView = stub.inflate();
            if (stubbedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Fields are null on a fresh instance. The same lazy lookup appears in
        // setPlayPauseVisibility, so either place can be first to find the button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        // Each control that exists in the layout forwards to onClick, which dispatches on the view
        // id.
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in many handlers, so audio_main must
        // contain R.id.recycler or onCreate throws.
        trackRecycler = (RecyclerView) findViewById(R.id.recycler);
        trackRecycler.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(trackLayoutManager);

        // True when a track-info fetch was interrupted by recreation; it later forces a playlist
        // load with a maximum age of 0.
        boolean expandPlaylist = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match the ones written in onSaveInstanceState, including
            // this odd "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                expandPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is reapplied at once, so the title survives recreation
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // The bundle key differs from the field name; both sides use
            // "StartProgressWhenActionReady".
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // On first creation the index comes from the intent. After recreation it comes from
            // the bundle, which holds -1 once the request was consumed, so a rotation does not
            // replay an autoplay that already happened.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is already loading or expanding, no new request is started; its
        // broadcast will supply the playlist.
        if (!Audio188910_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio188910_track_types, R.array.Audio188910_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Trace: with no dialog pending, maxAgeMillis is 24*60*60*1000 = 86,400,000; with
                // the info dialog showing or its fetch pending, 0 is passed instead.
                boolean skipLoadFile = showingTrackInfo || expandPlaylist;
                long maxAgeMillis = 24*60*60*1000;  // 1 day
                if (skipLoadFile) {
                    maxAgeMillis = 0;
                }
                loadPlaylistFile(maxAgeMillis);
            } else {
                // Non-expandable path: the playlist is built synchronously from the four resource
                // arrays, with the same path and id that expandPlaylist gives its builder.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio188910/playlist_555693_214224_188910";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio188910_track_files,
                        R.array.Audio188910_track_titles,
                        R.array.Audio188910_track_descriptions,
                        R.array.Audio188910_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the player preferences, so the list opens in the shuffle and
                // repeat state the user last chose.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                // The first call creates the adapter; updateTrackList also restores the saved
                // scroll position.
                updateTrackList();
            }
        } else {
            // After recreation the flags were already restored from the bundle; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio188910_track_types, R.array.Audio188910_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio188910_PlaylistManager.isExpanding(this)) {
                // The options menu is not built yet, so refreshMenuItem is null and
                // showRefreshProgress only sets progressActive for onCreateOptionsMenu to replay.
                showRefreshProgress();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 takes the foreground color of the toolbar theme as the active color.
        applyThemeColors(-1);
    }

    // -1 selects the accent color of the toolbar theme
    private void applyThemeColors(int accentColor) {
        // Trace: with -1 and a toolbar theme present, activeColor becomes that theme's foreground
        // color. With no toolbar theme, activeColor keeps whatever value it held before the call.
        if (accentColor == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(Audio188910.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(Audio188910.this, toolbarTheme));
            }
        } else {
            activeColor = accentColor;
        }
        // The inactive color defaults to the active one and is replaced by a secondary color
        // derived from the active one when a toolbar theme exists.
        inactiveColor = activeColor;

        final int toolbarTheme = ThemeUtils.getThemeResId(Audio188910.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Audio188910.this, toolbarTheme), activeColor);
        }

        // Buttons and texts take the active color; shuffle and repeat get the inactive color as a
        // baseline, which updateShuffleIndicator and updateRepeatIndicator later recolor by mode.
        ImageView imagePlay = (ImageView) findViewById(R.id.play);
        if (imagePlay != null) {
            imagePlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imagePause = (ImageView) findViewById(R.id.pause);
        if (imagePause != null) {
            imagePause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textTitle = (TextView) findViewById(R.id.track_title);
        if (textTitle != null) {
            textTitle.setTextColor(activeColor);
        }
        TextView textTime1 = (TextView) findViewById(R.id.time_current);
        if (textTime1 != null) {
            textTime1.setTextColor(activeColor);
        }
        ImageView imagePrev = (ImageView) findViewById(R.id.prev);
        if (imagePrev != null) {
            imagePrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageNext = (ImageView) findViewById(R.id.next);
        if (imageNext != null) {
            imageNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageShuffle != null) {
            imageShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageRepeat != null) {
            imageRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textTime2 = (TextView) findViewById(R.id.time_total);
        if (textTime2 != null) {
            textTime2.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyThemeColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            controlsBackgroundColor = primaryColor;
            // The view with id music_controls must be a LinearLayout for this cast to succeed.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    private static String getPlayEventName() {
        // Returns "audio_event", built from the lowercased type literal.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * While audio plays, the bar and the current-time label are refreshed once a second.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                // onStop sets seekBar to null, so a pending run that starts after the activity
                // stops falls through without posting again.
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" on the label.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable reposts itself only while the service reports playing, so it
                    // stops on its own after a pause or stop. updatePlayerControls starts it
                    // again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isProgressLoggingEnabled();
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; its get() result is stored, and later
            // code checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are redrawn as soon as the service is known, before the playlist checks
            // below.
            updatePlayerControls();
            isProgressLoggingEnabled();

            // A service that is already paused on this playlist gets the blinking time back, as
            // the Paused broadcast would have started it while the activity was away.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Check if playlist was reloaded and new version is different
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already holds an equivalent playlist, so the activity adopts
                    // that object, and the adapter shows the same instance the service plays from.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isCachingEnabled());
                        isCachingEnabled();
                        // Update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Load playlist into service, audio service must have just started
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCachingEnabled());
                }
                isCachingEnabled();

                // An autoplay request takes priority over a pending refresh; both are cleared
                // after playTrack.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators are redrawn from the preferences even when playlist is still null.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // switchTo is called before mergeAndDelete, right after binding.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio188910_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheObserver = null;
            isCachingEnabled();
        }
    };

    /**
     * Registered in onStart on the local broadcast manager for the five player actions, and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react while the service is playing this playlist
            if (!isServicePlayingPlaylist()) {
                return;
            }

            // The STATE extra must be the exact name of a PlaybackState constant, because valueOf
            // accepts nothing else.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                String extraState = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(extraState)) {
                    // Preparing: the title is taken from the service, the pause button shows,
                    // blinking stops and the bar resets to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: the title is blanked unless it already shows the no_track text, so
                    // that message stays on screen.
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisibility(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // Playing: updatePlayerControls re-reads the duration and starts the
                    // one-second updater.
                    case Playing:
                        isPlayLoggingEnabled();
                        updatePlayerControls();
                        setPlayPauseVisibility(true);
                        stopTimeBlink();
                        break;

                    // Paused: the play button returns and the current time starts to blink.
                    case Paused:
                        setPlayPauseVisibility(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // The adapter is redrawn after each state change so that row indicators follow the
                // new state.
                RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra moves the bar and label directly, between the ticks of the
                // one-second updater.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                } else {
                    isProgressLoggingEnabled();
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingLoggingEnabled();
                String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // Trace: an empty or missing text becomes the no_track string. When the service is
                // stopped and the title shows something other than no_track, such as "Song A", a
                // new text "Song B" becomes "" instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an intent without the extra leaves the
                // title unchanged.
                String error = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Registered in onStart for the five playlist-manager actions and unregistered in onStop; it
     * moves each manager result into the playlist field, the adapter and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service should take the new list if it
                // has none or holds one equivalent to the old playlist field, and the comparison
                // needs that old value.
                boolean loadIntoService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        loadIntoService = true;
                    } else if (servicePlaylist.isSamePlaylist(playlist)) {
                        loadIntoService = true;
                    }
                }

                // Modes are read from the preferences before the swap, so the loaded list takes
                // the user's saved modes rather than those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its static current playlist. When that
                // is null, nothing in this branch is applied.
                Playlist p = Audio188910_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateModeIndicators();
                    // The loaded list is saved back through the manager, which also sets the
                    // manager's current playlist to it.
                    savePlaylistFile();

                    if (loadIntoService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isPlayLoggingEnabled();
                    updatePlayerControls();
                    isProgressLoggingEnabled();

                    // Playback already paused on the reloaded list gets its blinking time back.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCachingEnabled();
                }

            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                Audio188910.this.expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Mirrors the loaded branch, but no save is started here, since expandPlaylist
                // passed SAVE_AFTER_EXPANDING.
                boolean loadIntoService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        loadIntoService = true;
                    } else if (servicePlaylist.isSamePlaylist(playlist)) {
                        loadIntoService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio188910_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateModeIndicators();

                    if (loadIntoService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCachingEnabled();
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();

            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.broadcast.ERROR".equals(action)) {

                // A missing status is ignored. Otherwise the status must be a PlaylistStatus
                // constant name for valueOf, and only ERROR_EXPANDING stops the refresh spinner.
                String extraStatus = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (extraStatus == null) {
                    return;
                }

                PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
                switch (status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Raw AsyncTask that matches the cache service's records for each playlist track against the
     * files on disk and against playback. owner must be assigned before execute, since
     * doInBackground reads playlist and services through it. The Boolean result says whether any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio188910 owner;

        @Override
        protected final void onCancelled() {
            // Do nothing
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean madeChanges = false;

            // Nothing is done without both a playlist and a bound cache service; the result is
            // then false.
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a player service present, each track's playback state is reconciled as well
                // as its files.
                if (owner.audioService != null) {
                    boolean playlistActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playingAudioItem;
                    if (playlistActive) {
                        playingAudioItem = owner.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, the current-item comparison is made
                        // against AudioItem.empty().
                        playingAudioItem = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel(true) ends it
                    // between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean audioItemCurrent = audioItem.isSameAs(playingAudioItem);
                            if (owner.audioCacheService.isTracked(path)) {
                                CacheItem item = owner.audioCacheService.getCacheItem(path);
                                // A record flagged as cached whose file is missing, or with
                                // caching disabled, loses its flag. A DOWNLOADED record without
                                // the flag gets the flag when its file exists, or drops back to
                                // NONE.
                                if (item.cached) {
                                    boolean audioItemIsCached = cacheEnabled && owner.isFileCached(item.fileName);
                                    if (!audioItemIsCached) {
                                        owner.audioCacheService.setFlag(path, false);
                                        madeChanges = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean audioItemIsCached = cacheEnabled && owner.isFileCached(item.fileName);
                                    if (audioItemIsCached) {
                                        owner.audioCacheService.setFlag(path, true);
                                    } else {
                                        owner.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                    madeChanges = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // A QUEUED track starts downloading only when auto-download is on
                                // and the item is downloadable and not a live stream.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !audioItemCurrent)) {
                                    // The track is no longer the current one
                                    owner.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
                                    madeChanges = true;
                                }
                            }

                            // If the track is the current track, update its state
                            if (playlistActive && audioItemCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(path, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setState(path, CacheItem.CacheState.PAUSED);
                                }
                                madeChanges = true;
                            }
                        }
                    }
                } else {
                    // Sync audio cache state with cached file info
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (owner.audioCacheService.isTracked(path)) {
                                CacheItem item = owner.audioCacheService.getCacheItem(path);
                                if (item.cached) {
                                    boolean audioItemIsCached = cacheEnabled && owner.isFileCached(item.fileName);
                                    if (audioItemIsCached) {
                                        // A flagged record whose file is present needs no change,
                                        // and continue skips it without setting madeChanges.
                                        continue;
                                    }
                                    owner.audioCacheService.setFlag(path, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean audioItemIsCached = cacheEnabled && owner.isFileCached(item.fileName);
                                    if (audioItemIsCached) {
                                        owner.audioCacheService.setFlag(path, true);
                                    } else {
                                        owner.audioCacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                madeChanges = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(madeChanges);
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean) object;
            // The list is redrawn only when the task was not cancelled and at least one record
            // changed.
            if (!isCancelled() && result && owner.trackRecycler != null) {
                RecyclerView.Adapter adapter = owner.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager service to expand the playlist from the resource arrays. The
        // result comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio188910_PlaylistManager.class
        );

        // The builder adds no tracks here; its path, modes and id match the ones onCreate sets on
        // the list it builds from resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio188910/playlist_555693_214224_188910";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The manager's current playlist is set before the service is started, so it is in place
        // before the EXPAND intent can be handled.
        Audio188910_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids rather than the arrays themselves are passed, so the intent stays small.
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio188910_track_files);

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio188910_track_titles);

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio188910_track_descriptions);

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio188910_track_types);

        // The same file name is used by loadPlaylistFile, savePlaylistFile and createLoadIntent;
        // all of them must agree.
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188910_playlist.json");

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    @Override
    public final void refreshAds() {
        // After the base refresh, the banner is reloaded into the content ad layout used in
        // onCreate.
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    private void updateTrackList() {
        // Binds the current playlist to the list, restores the saved scroll row, then serves any
        // pending autoplay or refresh.
        if (trackRecycler == null) {
            return;
        }

        // The adapter is created once with the row layout; later calls only swap in the new
        // playlist.
        if (trackRecycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio188910);
            trackRecycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get the index of the top item
        SharedPreferences pref = getPreferences(0);
        if (pref != null) {
            int pos = pref.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(pos);
            }
        }

        // Check for pending refresh or autoplay request
        if (playlist != null && audioService != null) {
            // Trace: with autoPlayTrack 3 and the service paused on this same playlist, nothing
            // plays and the request is still reset to -1. A stopped service, or one paused on
            // another playlist, plays track 3.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh the method returns here, leaving refreshPending false.
                if (!refreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getPlayEventName();
        getString(R.string.Audio188910_activity_title);
        // Every tap on a track is logged as a "Play" event for this screen.
        Analytics.trackEvent("Audio", "Play", "Audio188910");
    }

    private void playTrack(int track) {
        // The playlist index is set first, so the selection is kept even when no service is
        // connected yet.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        // Retrieve the list item
        PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(track);
        }
        if (audioItem == null || audioService == null) {
            return;
        }

        // The service gets this playlist with a start position of 0 and auto-resume off, before
        // the PLAY intent names the track index.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", track);
        startService(intent);

        // Clearing the view field makes the next updatePlayerControls take the title from the
        // service, since that refresh runs when trackTitleView is null.
        trackTitleView = null;

        // If no binding exists, the same play intent is used to bind, and onServiceConnected
        // redraws the controls; otherwise they are redrawn now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerControls();
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // A named file, unlike getPreferences, so any code that opens this name reads the same
        // repeat and shuffle modes.
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The mode goes to the service, the local playlist, the indicator and the preferences in
        // that order. commit writes synchronously, so a read right after sees the new value.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences pref = getPlayerPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist audioServicePlaylist = null;

        // Choosing SHUFFLE reshuffles the local list each time it is chosen.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        // The service's list, which may be the same object as playlist, takes the mode.
        // hasSameOrder is checked so a list already in the local order is not shuffled again.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!audioServicePlaylist.hasSameOrder(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences pref = getPlayerPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE"; getShuffleMode reads the same key.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Trace: with nothing stored, the default "OFF" yields RepeatMode.OFF. A stored name that
        // is not a constant makes valueOf throw. The fallbacks below run only when the preferences
        // object is null.
        Playlist.RepeatMode val = null;

        SharedPreferences pref = getPlayerPreferences();
        if (pref != null) {
            String name = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            val = Playlist.RepeatMode.valueOf(name);
        }

        if (val == null) {
            if (playlist != null) {
                val = playlist.repeatMode;
            } else if (audioService != null) {
                val = audioService.getRepeatMode();
            } else {
                val = Playlist.RepeatMode.OFF;
            }
        }

        return val;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same pattern as getRepeatMode, with key "PLAYLIST_MODE" and SEQUENTIAL as the default.
        Playlist.ShuffleMode val = null;

        SharedPreferences pref = getPlayerPreferences();
        if (pref != null) {
            String name = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            val = Playlist.ShuffleMode.valueOf(name);
        }

        if (val == null) {
            if (playlist != null) {
                val = playlist.shuffleMode;
            } else if (audioService != null) {
                val = audioService.getShuffleMode();
            } else {
                val = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return val;
    }

    private void savePlaylistPosition() {
        // Save the current position for resuming later
        if (trackLayoutManager != null) {
            int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, such
            // as on an empty list, and that is stored as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state name and current index are stored too, but only when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isServicePlayingPlaylist() {
        // True only when both objects exist and the service holds an equivalent playlist. Many
        // controls use it to choose between commanding the service and changing only the local
        // selection.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon when enabled, and removed
        // otherwise.
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed is replayed now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu creation is finished by the base class's createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the checked submenu entries are set from the stored modes. Any
        // shuffle mode other than SEQUENTIAL checks "on", and an OFF or unlisted repeat mode
        // checks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll row is saved before the expansion starts, so the list can return to it
            // when the new playlist arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();

                getPlayEventName();
                getString(R.string.Audio188910_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio188910");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.share:

                // The share text is built from the service's now-playing title when it has a
                // track, with the item's shareable uri appended after a space. Trace: title "Song"
                // with uri U gives listening_to("Song") + " U".
                String text = "";
                String title = "";
                boolean haveFile = false;
                if (audioService != null) {
                    haveFile = audioService.hasTrack();
                }
                if (haveFile) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.hasShareableUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item1.uri;
                        }
                    }
                } else {
                    // Without a service track, the local current item is formatted by
                    // getListeningToText; -1 means no current item and leaves the text empty.
                    if (playlist != null) {
                        int track = playlist.getCurrentIndex();
                        if (track != -1) {
                            text = getListeningToText(playlist.getCurrentItem());
                        }
                    }
                }
                // Empty text falls back to listening_to with the name TrackNames gives for
                // selectedIndex.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stopping is sent to the service as a STOP intent; without a service the item
                    // is still marked handled.
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices need a playlist to count as handled; the shuffle choices are applied
            // even without one.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        // Rows outside the playlist get no menu. The group id chosen here selects the action in
        // onContextItemSelected, and the item id carries the row index.
        if (playlist == null || !playlist.isValidIndex(i)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(i);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Group 6, the info entry, is added only when the row has an item; otherwise a generic
            // header is used.
            menu.add(6, i, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneMenu) {
            // The ringtone entry needs telephony as well as its flag; notification and alarm
            // sounds only need their flags.
            if (hasTelephony()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (showNotificationMenu) {
            menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; -1 is passed on to the
        // superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        // Groups 1 to 3: when system settings are writable, the flow goes straight to the storage
        // permission. Otherwise the user is sent to the write-settings screen first, and
        // onActivityResult resumes the flow.
        switch (group) {
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONE, index);
                    } else {
                        requestSettingsPermission(REQUEST_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_NOTIFICATION, index);
                    } else {
                        requestSettingsPermission(REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ALARM, index);
                    } else {
                        requestSettingsPermission(REQUEST_ALARM, index);
                    }
                }
                break;
            case 4:
                // Group 4 shares the selected row's track text rather than the playing one, using
                // the same TrackNames fallback as the options-menu share.
                if (showShareMenu) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String title = getListeningToText(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Group 6 only records the item and shows the progress dialog; onPrepareDialog
                // starts the actual fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Stream and cache track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh IdGenerator value is used for each PendingIntent, so
                            // requests for different tracks do not replace each other's
                            // PendingIntent.
                            int cacheTrackPendingIntentId = IdGenerator.next();
                            // This local variable shadows the field for the rest of the block.
                            Playlist playlist = this.playlist;
                            String extraTitle = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            ).putExtra(
                                    "com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                                    index
                            ).putExtra(
                                    "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE",
                                    0
                            );
                            if (playlist != null) {
                                playIntent.putExtra(
                                        "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
                                        playlist.id
                                );
                            }
                            playIntent.putExtra(
                                    "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio188910_PlaylistManager.getActionPrefix()
                            );
                            if (extraTitle != null && !extraTitle.isEmpty()) {
                                playIntent.putExtra(
                                        "com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE",
                                        extraTitle
                                );
                            }
                            // A load intent for the playlist file travels inside the play intent
                            // as its own PendingIntent.
                            Intent loadIntent = Audio188910_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio188910_playlist.json"
                            );
                            playIntent.putExtra(
                                    "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0
                                    )
                            );
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    cacheTrackPendingIntentId,
                                    playIntent,
                                    0
                            );
                            if (pendingIntent != null) {
                                // The bound cache service is called directly; without it, the same
                                // request goes out as a start intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            audioItem.uri,
                                            false,
                                            true,
                                            pendingIntent
                                    );
                                } else {
                                    Intent intent = new Intent(
                                            "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    ).putExtra(
                                            "com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                            audioItem.uri
                                    ).putExtra(
                                            "com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY",
                                            true
                                    ).putExtra(
                                            "com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT",
                                            pendingIntent
                                    );
                                    startService(intent);
                                }
                                getPlayEventName();
                                getString(R.string.Audio188910_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio188910");
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                // Cache track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                ).putExtra(
                                        "com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                        audioItem.uri
                                ).putExtra(
                                        "com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY",
                                        false
                                );
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Stop caching stream and track
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(index);
                getPlayEventName();
                getString(R.string.Audio188910_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio188910");
                break;
            case 15:
                playTrack(index);
                getPlayEventName();
                getString(R.string.Audio188910_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio188910");
                break;
            case 16:
                // Group 16 pauses only when the row is the current track of the playlist the
                // service is playing; other rows do nothing.
                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistActive && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Group 17 stops under the same current-track condition as the pause entry.
                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistActive && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Group 18 restarts from zero. For the current track it seeks to 0 and resets the
                // stored cache progress; for another track it resets only the stored progress, and
                // only with a bound cache service. The list is redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playlistUpdated = false;
                    if (playlistActive && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        playlistUpdated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        playlistUpdated = true;
                    }

                    if (playlistUpdated) {
                        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Group 19 deletes the cached file, through the bound service or a DELETE start
                // intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            ).putExtra(
                                    "com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                    audioItem.uri
                            );
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group returns true, including those whose guards did nothing; only unknown
        // groups reach the superclass.
        return true;
    }

    /**
     * Stores the pending group and row, then makes sure storage can be written before setting the
     * sound. The request code is the group, so onRequestPermissionsResult maps it back to a
     * RingtoneManager type.
     */
    private void requestRingtonePermission(int requestCode, int itemId) {
        pendingPermissionGroup = requestCode;
        pendingPermissionItem = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation is due, the dialog asks first. OK requests the
            // permission with the stored group as code, and Cancel or dismissing clears the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio188910.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
            } else {
                // Without an explanation, the permission is requested directly, and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode
                );
            }
        } else {
            // The permission is already granted, so the sound is set at once and the pending pair
            // is cleared.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is checked, since a single permission is requested. The pending
        // pair is cleared after any code, including ones passed on to the superclass.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with
     * REQUEST_WRITE_SETTINGS. The pending pair stays set until onActivityResult checks the
     * outcome.
     */
    private void requestSettingsPermission(int requestCode, int itemId) {
        pendingPermissionGroup = requestCode;
        pendingPermissionItem = itemId;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in this URI must match the application id, or the
                                // settings screen opens for a different app.
                                intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        boolean canUseSystemSettings = true;

        // Before API 23 (M) no runtime grant is needed, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canUseSystemSettings = Settings.System.canWrite(this);
        }

        return canUseSystemSettings;
    }

    /**
     * Task and pending item are cleared before the handler post, since this can be reached from a
     * metadata callback. The dialog fields are then filled on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null result, or the object returned by TrackMetadata2.empty() (compared by
                    // reference), shows only the item title and no station section.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String linebreak = System.getProperty("line.separator");
                        // A non-empty song title is appended under the item title after two
                        // platform line separators.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + linebreak + linebreak + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String onlineStatus;
                        // A non-zero status selects the online label.
                        if (metadata.status != 0) {
                            onlineStatus = getString(R.string.metadata_status_online);
                        } else {
                            onlineStatus = getString(R.string.metadata_status_offline);
                        }
                        // Five lines are built: status, current and unique listeners, peak,
                        // maximum and bitrate, joined with the platform line separator.
                        trackInfoShoutcast = onlineStatus + linebreak +
                                getString(
                                        R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners
                                ) + linebreak +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        metadata.peakListeners
                                ) + linebreak +
                                getString(
                                        R.string.metadata_max_listeners,
                                        metadata.maxListeners
                                ) + linebreak +
                                getString(
                                        R.string.metadata_bitrate,
                                        metadata.bitrate
                                );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_READY);

                    // The Analytics label depends on whether the uri differs from lastBadHtml.
                    boolean newFiles = isNewTrackInfo(item.uri);
                    String label = "Invalid 7.html";
                    if (newFiles) {
                        label = "Valid 7.html";
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", label);
                }
            });
        }
    }

    private boolean isNewTrackInfo(String baseUrl) {
        // Trace: with lastBadHtml null and uri "x", the result is true. A null uri gives false,
        // and so does a uri equal to the last recorded html.
        return (baseUrl != null && !baseUrl.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO_READY:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog with OK or back clears the flag, so the
                                // dialog is not marked for restoring after recreation.
                                showingTrackInfo = false;
                            }
                        }
                );
                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                );
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running fetch and drops the dialog.
                        // If no task has started yet, the dialog is just dismissed and the pending
                        // item is kept.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_READY:
                // Each section is shown only when its text is non-empty; an empty title shows the
                // track_has_no_title string instead.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog's view has
                                    // been laid out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // This case starts the fetch. Because it runs again when the managed dialog is
                // restored, a pending item restored from the bundle restarts its fetch.
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams fetch station metadata, unless the uri equals the last recorded
                    // html, in which case the dialog is shown at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        boolean newFiles = isNewTrackInfo(item.uri);
                        if (newFiles) {
                            pendingTrackInfoItem = item;

                            MetadataTask.DownloadCallback metadataCallback = new MetadataTask.DownloadCallback() {
                                @Override
                                public void onMetadataDownloaded(final TrackMetadata2 metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Only these two error codes record the html; other errors
                                    // leave lastBadHtml unchanged.
                                    if ((code == -3) || (code == -1)) {
                                        lastBadHtml = html;
                                    }
                                }
                            };

                            MetadataTask metadataTask = new MetadataTask(metadataCallback);
                            trackInfoTask = metadataTask;
                            // The task is kept in trackInfoTask so the spinner's cancel listener
                            // and onDestroy can cancel it.
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    } else {
                        // Files and assets read their own tags through the MetadataListener below.
                        pendingTrackInfoItem = item;

                        MetadataListener fileInfoCallback = new MetadataListener() {
                            @Override
                            public void onMetadataLoaded(final TrackMetadata metadata) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            // Tags that could not be read leave title, artist, album and year blank.
                                            String id3Text = (metadata != null) ? metadata.title : null;
                                            if (id3Text != null && id3Text.length() > 0) {
                                                trackInfoTitle = item.title + "\n\n" + id3Text;
                                            } else {
                                                trackInfoTitle = item.title;
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = (metadata != null) ? metadata.artist : null;
                                            if (trackInfoArtist != null) {
                                                trackInfoArtist = trackInfoArtist.trim();
                                            }
                                            trackInfoAlbum = (metadata != null) ? metadata.album : null;
                                            if (trackInfoAlbum != null) {
                                                trackInfoAlbum = trackInfoAlbum.trim();
                                            }
                                            trackInfoYear = (metadata != null) ? metadata.year : null;
                                            if (trackInfoYear != null) {
                                                trackInfoYear = trackInfoYear.trim();
                                            }
                                            // The tags carry no comment, so the track's own
                                            // description is shown. Artist, album, year and
                                            // description are trimmed when present.
                                            trackInfoDescription = item.description;
                                            if (trackInfoDescription != null) {
                                                trackInfoDescription = trackInfoDescription.trim();
                                            }
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO_READY);
                                            Analytics.trackEvent(
                                                    "Audio",
                                                    "Show Track Info",
                                                    "File"
                                            );
                                        }
                                    });
                                }
                            }
                        };

                        // Trace: with playlist folder "music" and uri "a.mp3", the asset path
                        // becomes "music/a.mp3"; a null or empty folder leaves the uri as it is.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetPath = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                // openFd throws IOException for a missing asset or one stored
                                // compressed, and the catch then shows the title alone.
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO_READY);
                                            Analytics.trackEvent("Audio", "Show Track Info", "Error (asset not found)");
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items pass their uri to FileInfoTask, which reports
                            // through the same listener.
                            FileInfoTask fileInfoTask = new FileInfoTask(fileInfoCallback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, such as when the spinner is shown again after the item
                    // was dropped, an empty info dialog is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                trackInfoTitle = "";
                                trackInfoShoutcast = "";
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = "";
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO_READY);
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
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent returnedIntent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    requestRingtonePermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    private boolean hasTelephony() {
        // A null manager counts as telephony present; only PHONE_TYPE_NONE is taken as no
        // telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, not a live stream, and
     * telephony (needed only for TYPE_RINGTONE). Each failed check shows its own toast; when all
     * pass, the item, folder and type go to SetRingtoneService.
     */
    private void setAsRingtone(int position, int type) {

        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {

            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Ringtones cannot be set from live streams
                    boolean isStream = audioItem.type.isLiveStream();
                    if (!isStream) {
                        // Notification and alarm sounds can be set on devices without telephony;
                        // only the ringtone type is refused there.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to label strings. Any other value throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    private String getListeningToText(AudioItem audioItem) {
        // A title T with artist A and album B becomes "T (A, B)"; album B alone gives "T (B)". For
        // URL items the path follows after a space. With no title the path is used, and with
        // neither, the result is empty; a non-empty one goes into the listening_to format.
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Trace: artist A and year Y without an album give "T (A, Y)"; year Y alone gives
                // "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String detail = title + " (";
                    if (hasArtist) {
                        detail += artist;
                        if (hasAlbum) {
                            detail += ", " + album;
                        }
                        if (hasYear) {
                            detail += ", " + year;
                        }
                    } else if (hasAlbum) {
                        detail += album;
                        if (hasYear) {
                            detail += ", " + year;
                        }
                    } else if (hasYear) {
                        detail += year;
                    }
                    title = detail + ")";
                }
                // The shareable uri is appended after a space; the title is never empty at this
                // point, so the space is always added.
                if (audioItem.hasShareableUri()) {
                    String prefix = "";
                    if (title.length() > 0) {
                        prefix = " ";
                    }
                    title += prefix + audioItem.uri;
                }
                trackTitle = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackTitle = audioItem.uri;
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    @Override
    public void onClick(View view) {
        // Dispatches the control buttons by view id; prev and next act on the service only while
        // it plays this playlist.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play needs a connected service. It hands over this playlist and plays its
                // current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getPlayEventName();
                    getString(R.string.Audio188910_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio188910");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist or none, only the local selection moves
                // and the list is redrawn; without a playlist, a toast is shown.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and a toast shows the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void showRefreshProgress() {
        // With the menu built, the refresh item's action view is expanded at once. Otherwise
        // progressActive is set so onCreateOptionsMenu shows it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void hideRefreshProgress() {
        // Collapses the action view if the menu exists, and clears the flag either way so a later
        // menu build does not show stale progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    private void updatePlayerControls() {
        // The bar is looked up again each call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // While the service plays this playlist the bar is live; otherwise the controls are
            // reset to an idle state.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Update the now playing text from the service if it is not set yet
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    // A position of -1 resets the bar to 0 and the label to "0:00".
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // The same variable is reused for the duration; -1 shows "0:00" as the total.
                    progress = audioService.getDuration();
                    if (progress != -1) {
                        setTotalTimeText(TimeFormatter.format(progress));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The one-second updater is started only while playing; it stops itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is reinstalled on each refresh. Only user drags seek, and only
                // while the service plays this playlist; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                setPlayPauseVisibility(audioService.isPlaying());

            } else {
                // Idle state: disabled bar, play button visible, zeroed times, no_track title, no
                // blinking, and a list redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than maxAgeInMillis. The
     * receiver registered in onStart handles the LOADED, NOT_LOADED and ERROR broadcasts.
     */
    private void loadPlaylistFile(long maxAgeInMillis) {
        // Start service to load playlist file
        Intent intent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.action.LOAD",
                null,
                this,
                Audio188910_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188910_playlist.json");

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);

        startService(intent);
    }

    /**
     * The manager's current playlist is set to this one before the SAVE intent is sent, so it is
     * in place before the request is handled.
     */
    private void savePlaylistFile() {
        // Start service to save playlist file
        Intent intent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.action.SAVE",
                null,
                this,
                Audio188910_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188910_playlist.json");

        Audio188910_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void setPlayPauseVisibility(boolean playing) {
        // Trace: with playing true but the service on another playlist, the play button shows.
        // When both buttons exist, one is visible and the other gone.
        final boolean servicePlaying = (playing && isServicePlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (servicePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (servicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and takes the active color; any other mode takes the
        // shuffle icon and the inactive color.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one icon. ALL_TRACKS uses the same icon as OFF, but the active
        // color sets it apart.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String str) {
        // Null or empty messages are skipped; otherwise the single toast's text is replaced and it
        // is shown again.
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        // The views are looked up lazily and cached in fields; onStop clears some of these fields
        // so a later call finds the views again.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is recorded even when the view is missing, so onSaveInstanceState still keeps
        // the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopTimeBlink() {
        // Stopping forces the current time view visible again.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private static String formatTime(int millis) {
        // Position and duration values from the service are formatted through TimeFormatter.
        return TimeFormatter.format(millis);
    }

    private boolean isFileCached(String path) {
        // False without a cache service or with a null or empty name. Otherwise the service maps
        // the name to a path, and the result is whether that file exists.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    private void updateModeIndicators() {
        // Both indicators are redrawn from the stored preferences rather than from a playlist
        // object.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands a newly loaded playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different playlist, the method returns without handing anything
        // over. If it holds none, the new list is pushed as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the playlist field but is the same
                // playlist as the new one, the current track is carried over. The service's index
                // is kept if it still points at the playing item; otherwise the new list is
                // searched by item and then by uri.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            track = newPlaylist.indexOf(currentItem);
                            // Trace: if the playing item X is not found as an item but a row with
                            // X's uri sits at index 4, the new list's current index becomes 4. An
                            // index that is not valid in the new list is left unset.
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private static boolean isPlayLoggingEnabled() {
        return true;
    }

    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingLoggingEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString(
                "StatusText",
                statusText
        );
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Binds the player service and registers the receivers; each receiver is created only when
        // its field is null, so a start without a stop does not register it twice.
        super.onStart();

        // Get preferred player type setting
        playerState = PodcastPreferences.getPlayerType(this);

        // The START intent carries player type 0. BIND_AUTO_CREATE creates the service if it is
        // not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED"
                    );
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET"
                    );
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist loading and expanding
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188910.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio188910.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // This runs before the connection callback, so it may show the idle state until
        // onServiceConnected redraws the controls.
        updatePlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked on return. An EXPANDED status is expanded again,
        // and a SAVED status reloads the file when it is younger than 86,400,000 ms; other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // Refresh the playlist if it has expired
            PlaylistStatus status = Audio188910_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                Audio188910.this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24*60*60*1000);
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

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row is saved on each pause, so updateTrackList can restore it later.
        savePlaylistPosition();
        configChanging = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, which avoids a
        // second request for the same file.
        if (playlistExpandable) {
            if (!Audio188910_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // Cancelling with true lets the task stop between tracks through its isCancelled checks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        stopTimeBlink();

        // Unbinding while a bind is still in flight also cancels that pending connection, and both
        // flags are cleared so onStart binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and its field cleared, so onStart creates and registers a
        // new one.
        if (audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;                                   // May be no longer visible
        // Clearing the bar makes any pending progressUpdater run fall through without posting
        // again; updatePlayerControls finds the bar anew.
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled and the pending item dropped before the activity goes
        // away, together with the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
}
