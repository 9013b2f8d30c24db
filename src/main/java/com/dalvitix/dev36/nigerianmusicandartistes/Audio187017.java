/*
 * Shows one fixed list of tracks, plays them through a bound AudioService, and keeps a control
 * strip (play and pause, previous and next, shuffle, repeat, seek bar, times and title) in step
 * with the service through local broadcasts. The list is either built at once from parallel
 * resource arrays or, when its tracks can expand, requested from Audio187017_PlaylistManager,
 * whose LOADED, NOT_LOADED and EXPANDED broadcasts then install the result. onStart binds the
 * service and registers three receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so the two must stay paired. Long-pressing a row offers per-track actions: a track info
 * dialog filled by background metadata tasks, setting a ringtone, notification or alarm sound
 * after settings and storage permission checks, and sharing. State used across these paths lives
 * in fields such as currentPlaylist, audioService, the refresh flags and lazily cached views that
 * onStop clears.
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
 * Implements the click listener for the control buttons and two PlaylistAdapter callbacks, so the
 * adapter created in setupAdapter reports row taps through onItemClick and row long presses
 * through onCreateItemContextMenu. The activity passes itself to the adapter constructor for these
 * roles, so the adapter needs no other listener objects.
 */
public class Audio187017 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /** Context menu groups, also used as permission request codes. */
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group values 1, 2 and 3 are also used as request codes
     * for requestPermissions, so onRequestPermissionsResult can pick the sound type from the code
     * alone; any code that must reach the parent's default handling has to stay different from
     * these.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Every context menu entry uses the track index as its item id and one of these values as its
     * group id, so onContextItemSelected recovers both the action and the track from the MenuItem
     * alone, with no extra state kept between building the menu and handling the choice.
     */
    private static final int MENU_GROUP_QUEUE = 11;
    private static final int MENU_GROUP_ENQUEUE = 12;
    private static final int MENU_GROUP_CACHE_DELETE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_ITEM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DOWNLOAD_DELETE = 19;

    /** Dialog ids. */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Used with showDialog and removeDialog. onCreateDialog builds each dialog once per id, while
     * onPrepareDialog runs before every showing; that is where DIALOG_TRACK_INFO is refilled from
     * the trackInfo fields and where DIALOG_WAIT_FOR_METADATA starts fetching metadata for
     * gettingTrackInfo. removeDialog discards the cached instance, so the next showDialog creates
     * it again.
     */
    private static final int DIALOG_WAIT_FOR_METADATA = 3;

    /** Request code for the write settings screen. */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /** True when the activity is retained when it is rotated. */
    private boolean retainingInstance;

    /** Index used for the default share text. */
    int selectedIndex = -1;

    /** List controller. */
    protected RecyclerView recyclerView;

    /** Layout manager. */
    protected LinearLayoutManager layoutManager;

    /** Service broadcast receiver, for keeping controls up to date. */
    private AudioServiceReceiver serviceReceiver;

    /** Ringtone service broadcast receiver. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Playlist broadcast receiver, for keeping controls up to date. */
    private PlaylistManagerReceiver playlistReceiver;

    /** Local broadcast manager, for listening to service. */
    private LocalBroadcastManager localBroadcastManager;

    /** Settings for podcast/stream mode. */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Background pass that checks each tracked cache entry of the current playlist against the
     * files on disk and the service's playback state; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /** Enables interaction with the service. */
    private AudioService audioService;

    /** Enables interaction with the cache service. */
    private AudioCacheService audioCacheService;

    /**
     * Only reset to null, when the cache service disconnects.
     */
    private TrackInfoLoader trackInfoLoader;

    /** Currently selected playlist. */
    private Playlist currentPlaylist;

    /**
     * Request to start the first track once both a playlist and a bound service exist.
     * setupAdapter plays track 0 only if the service is stopped, or paused on a different
     * playlist, while onServiceConnected plays it without that check; each clears the flag once it
     * acts, and onCreate resets it to false. A pending autoPlayTrack takes precedence in both
     * places.
     */
    private boolean pendingRefresh;

    /** Permission request code, for storing ringtone and notification sounds on SD card. */
    private int permissionRequestCode = -1;

    /** Permission track index, for storing ringtone and notification sounds on SD card. */
    private int permissionTrackIndex = -1;

    /** True if the playlist can be refreshed. **/
    private boolean playlistExpandable;

    /** The current color for the controls background. */
    private int controlsColor;

    /** The color for active items in the controls. */
    private int accentColor = -536870913;

    /** The color for inactive items in the controls. */
    private int secondaryColor = -536870913;

    /** True if connected to the service. */
    private boolean serviceBound = false;

    /** True to request binding to the service */
    private boolean bindRequested = false;

    /** Status text. */
    private String statusText;

    /** Current timer view. */
    private TextView currentTimeView;

    /** Total time view. */
    private TextView totalTimeView;

    /** Set ringtone menu item. If false, menu item is disabled. */
    private boolean ringtoneEnabled = false;

    /** Set notification sound menu item. If false, menu item is disabled. */
    private boolean notificationEnabled = false;

    /** Set alarm sound menu item. If false, menu item is disabled. */
    private boolean alarmEnabled = false;

    /** Allows item sharing. */
    private boolean shareItemEnabled = true;

    /** The refresh icon. */
    private MenuItem refreshItem;

    /** True to show the share action in the app action bar. */
    private boolean showShareAction = true;

    /** True if the refresh action is shown in the app action bar. */
    private boolean needRefreshAction;

    /** Seek bar, displays current position. */
    private SeekBar seekBar;

    /** Track title. */
    private TextView trackTitleView;

    /** Track info dialog contents. */
    private View trackInfoView;

    /** True if track info is displayed. */
    boolean showingTrackInfo;

    /** Track info dialog contents. */
    String trackInfoTitle;

    /** Track info dialog contents. */
    String trackInfoAlbum;

    /** Track info dialog contents. */
    String trackInfoArtist;

    /** Track info dialog contents. */
    String trackInfoYear;

    /** Track info dialog contents. */
    String trackInfoShoutcast;

    /** Track info dialog contents. */
    String trackInfoDescription;

    /** Track info dialog scroll position. */
    int trackInfoScrollY;

    /** Audio item for track info dialog. */
    AudioItem gettingTrackInfo;

    /** Track info task, to retrieve track info dialog contents. */
    TrackInfoTask trackInfoTask;

    /** Last stream address whose 7.html gave no track info, used to prevent repeated requests. */
    volatile String lastBad7Html;

    /** Play button, or null if the music controls is not present. */
    private ImageButton playButton;

    /** Pause button, or null if the music controls is not present. */
    private ImageButton pauseButton;

    /** Themer, to handle theme changes. */
    private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

    /**
     * Set by startRefreshing while the refresh menu item does not exist yet; onCreateOptionsMenu
     * reads it and starts the progress once the item is found, and onSaveInstanceState keeps it so
     * a refresh still shows after recreation.
     */
    private boolean startProgressWhenReady;

    /** Handler for posting to the UI thread. */
    private final Handler handler = new Handler();

    private static boolean ready = true;

    /** The screen rotation. */
    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * setupAdapter and onServiceConnected first finds both a playlist and a bound service tries it
     * once and sets it back to -1. For example, with AutoPlayTrack 3 and the service stopped,
     * track 3 starts; with the service already playing, nothing starts but the request is still
     * dropped.
     */
    private int autoPlayTrack = -1;

    @Override
    protected final boolean resolveTheme() {
        return themeResolver.resolve(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio187017_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The body is empty and super is not called, so the parent's handling of this hint does not
     * run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the
     * recycler and layout manager are set up before any playlist reaches setupAdapter, and saved
     * state is restored before deciding how to load the playlist, because the restored track info
     * flags choose the cache age.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio187017_activity_title);

        // The control strip is optional in the layout. When the stub exists it is inflated from
        // music_controls; every later lookup of a control tolerates null, so the screen still
        // works without the strip.
        ViewStub vsControls = (ViewStub) findViewById(R.id.music_controls);
        if (vsControls != null) {
            vsControls.setLayoutResource(R.layout.music_controls);

            // Must set the inflated id before calling inflate().
            vsControls.setInflatedId(View.NO_ID);
            // Because the inflated id is NO_ID, the inflated root keeps the id given in its own
            // layout rather than one assigned by the stub.
            View inflated = vsControls.inflate();
            // A null result hides the stub so it takes no space.
            if (inflated == null) {
                vsControls.setVisibility(View.GONE);
            }
        }

        // Set button click listener
        if (playButton == null) {
            // The buttons are kept in fields so updateControls can toggle their visibility;
            // updateControls also looks them up again if they are still null here.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        // Create recycler for list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView its own size does not depend on its contents, which lets it skip
        // a full layout pass when the adapter's items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track info dialog was open or an info request was under way before
        // recreation; it makes the playlist load below use a maximum age of 0 instead of one day.
        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            wasShowingTrackInfo = showingTrackInfo;

            // Restored so a stream address that already gave no track info is not requested again
            // after rotation; hasNewTrackInfo compares against it.
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a metadata request was running when the state was saved, even
            // if the info dialog itself was not yet showing.
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shown at once so the title survives recreation; updateUi may still replace it when
            // it runs after onStart.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Read under the key StartProgressWhenActionReady, the same key onSaveInstanceState
            // writes.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Only the AutoPlayTrack extra is kept; -1 means no track was requested. The
        // fromNotification extra is read but its value is not stored.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh activity instance never inherits a pending refresh.
        pendingRefresh = false;

        // When the manager is not already loading or expanding this playlist, decide now how to
        // obtain it; otherwise a request is already under way, and only the expandable flag and
        // progress indicator are set up here.
        if (!Audio187017_PlaylistManager.isLoadingOrExpanding(this)) {
            // Set options based on track types.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio187017_track_types,
                    R.array.Audio187017_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours. On a plain start a saved playlist up to one day old may
                // be used; when track info was showing or pending, maxAge is 0.
                long maxAge = (showingTrackInfo || wasShowingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Tracks that cannot expand are built directly from four parallel resource arrays
                // (files, titles, descriptions and types) with the saved shuffle and repeat modes,
                // and shown at once without involving the playlist manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio187017/playlist_555693_214224_187017";
                builder = builder.addTracks(this, R.array.Audio187017_track_files, R.array.Audio187017_track_titles,
                        R.array.Audio187017_track_descriptions, R.array.Audio187017_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The id is this class's full name, the same id expandPlaylist gives its playlist,
                // so playlists built here and by the manager carry one id.
                builder.id = getClass().getName();
                currentPlaylist = builder.build();

                setupAdapter();
            }
        } else {
            // On recreation the PlaylistIsExpandable and NeedRefreshAction values restored above
            // are kept instead of being recomputed.
            if (savedInstanceState == null) {
                // Only determined on first creation; otherwise restored from the saved state.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio187017_track_types,
                        R.array.Audio187017_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh progress; since the menu is not built
            // yet, startRefreshing only sets startProgressWhenReady here.
            if (Audio187017_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The volume keys then change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 takes the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Colors the music controls.
     * @param accent The accent color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(final int accent) {
        // With -1, the accent comes from the foreground color of the toolbar theme; if that theme
        // attribute resolves to 0, accentColor keeps its current value. Any other value is used as
        // given, so exactly -1 cannot be passed as a color here.
        if (accent == -1) {
            int styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                Context styleContext = ThemeUtils.getThemedContext(this, styleResId);
                accentColor = ThemeUtils.getForegroundColor(styleContext);
            }
        } else {
            accentColor = accent;
        }

        // The secondary color starts equal to the accent and is then derived from the toolbar
        // theme and the accent; the shuffle and repeat indicators use it when their mode is off,
        // as updateShuffleIcon and updateRepeatIcon also do.
        secondaryColor = accentColor;
        int styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            Context styleContext = ThemeUtils.getThemedContext(this, styleResId);
            secondaryColor = ThemeUtils.getSecondaryColor(styleContext, accentColor);
        }

        // Play, pause, previous, next, the title and both time labels take the accent; only the
        // shuffle and repeat indicators take the secondary color. Each view may be missing, so
        // each lookup is checked.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Receives a background color for the control strip and an accent. A controlsColor of -1
     * leaves the current background unchanged; the accent is passed on as is, so -1 there again
     * means the toolbar theme's color.
     */
    @Override
    protected final void applyThemeColors(final int controlsColor, final int accent) {
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;

            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(this.controlsColor);
            }
        }
        applyThemeColors(accent);
    }

    /**
     * Builds an event name.
     *
     * @return An event name.
     */
    private static String eventName() {
        // Produces "audio_event" by lower-casing "Audio" and appending "_event".
        StringBuilder sb = new StringBuilder();
        sb.append("Audio".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

    /**
     * Runs before the screen becomes visible and is undone by onStop: it reads the player type,
     * binds the audio service unless it is already bound or pending, registers the three local
     * receivers, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Determine podcast mode.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bindService while the first is still pending, because
        // serviceBound only becomes true in onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, so binding works even
            // before any playback has started.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (serviceReceiver == null) {
            // The actions match those tested in AudioServiceReceiver.onReceive. A receiver is
            // created only when its field is null, and onStop unregisters it and nulls the field,
            // so each start registers exactly one fresh receiver.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }
        // Receives the result broadcasts of SetRingtoneService, which setAsSound starts.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Receives the results of the LOAD, EXPAND and SAVE requests sent to the playlist manager,
        // including its error broadcast.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio187017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio187017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio187017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio187017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio187017.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the service connects this shows the idle state (no track, zero times);
        // onServiceConnected calls updateUi again once the service is known.
        updateUi();
    }

    /**
     * Runs when a stopped screen comes back. Only expandable playlists are reloaded, based on the
     * status the manager last reported.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // EXPANDED starts a fresh expansion through expandPlaylist, while SAVED loads the
            // saved file if it is at most one day old; any other status leaves the current list as
            // it is.
            PlaylistStatus status = Audio187017_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Load the playlist from the manager.
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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
     * Saves the list scroll position and current track each time the screen leaves the foreground,
     * so setupAdapter can scroll back to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        // onRetainCustomNonConfigurationInstance sets it back to true during a configuration
        // change, which runs after onPause.
        retainingInstance = false;
    }

    /**
     * Reloads the banner into the same layout onCreate used.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Undoes onStart. The playlist is saved unless the manager is already saving or expanding it,
     * the cache pass is cancelled, the service is unbound, the receivers are removed, and cached
     * views are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists go through the manager; a fixed list is rebuilt from resources
        // in onCreate and needs no saving.
        if (playlistExpandable && !Audio187017_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistRequest();
        }

        // cancel(true) also interrupts the background thread; CacheSyncTask checks isCancelled on
        // each item, and a cancelled task gets onCancelled instead of onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            // Must unbind, or an error will occur.
            unbindService(serviceConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister broadcast receivers.
        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Collapses the refresh progress and clears startProgressWhenReady, so a later menu build
        // does not restart it.
        stopRefreshing();

        // Clear for next time.
        trackTitleView = null;
        // With seekBar null, progressRunnable stops rescheduling itself; updateUi finds the seek
        // bar again on the next start, and the null title view makes it refresh the title from the
        // service.
        seekBar = null;
        // onServiceConnected starts the blinker again after the next bind.
        stopBlinking();
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled here rather than in onStop, so a running request survives a stop
        // and start while the activity still exists.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        // progressRunnable returns early once audioService is null.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only marks the instance as retained; the parent class supplies the object that is kept.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those read in onCreate. Playlist and service state are not
     * saved; the playlist comes back from resources or from the manager.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a request is pending, so its presence tells onCreate that track info
        // was being fetched.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // TrackInfoScrollY is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * All saved state is read in onCreate, so this only defers to the parent.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds an empty playlist with this screen's path, id and saved modes, hands it to the
     * manager through its static setCurrentPlaylist, and asks it to fill the playlist from the
     * same four resource arrays onCreate uses. The result arrives as a PLAYLIST_EXPANDED
     * broadcast, and the progress shown here stops on that broadcast or on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio187017.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio187017_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio187017/playlist_555693_214224_187017";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        final Playlist playlist = builder.build();

        // The manager must hold this playlist before the EXPAND request is handled, and
        // startService below only queues that request.
        Audio187017_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio187017_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio187017_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio187017_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio187017_track_types);
        // The same file name loadPlaylist and savePlaylistRequest use, so a list saved after
        // expanding is the one later loads read.
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio187017_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so the
     * RecyclerView keeps one adapter. It then scrolls to the position saved by savePlaylistState
     * and, once a service is bound, handles a pending autoPlayTrack or pendingRefresh.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, currentPlaylist, R.layout.audio_list_row_audio187017);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // getPreferences is private to this activity and separate from the getPrefs file that
        // holds the shuffle and repeat modes; listIndex defaults to 0 on the first run.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            // Scroll to position.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // A requested track plays only when the service is stopped, or paused on a different
        // playlist; it never interrupts playback already going on. Either way the request is
        // cleared, and autoPlayTrack wins over pendingRefresh.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = currentPlaylist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        ||
                        (audioService.isPaused()
                        && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                boolean isPlayingThisPlaylist = currentPlaylist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        ||
                        (audioService.isPaused()
                        && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Called when a list item is selected.
     * @param index the position of the selected item.
     */
    @Override
    public final void onItemClick(final int index) {
        // A negative index, such as -1 for no position, does nothing.
        if (index < 0) {
            return;
        }

        // Plays the tapped row and records an analytics event under the category Audio.
        playTrack(index);

        eventName();
        getString(R.string.Audio187017_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio187017");
    }

    /**
     * Makes index current in the activity's playlist, then, if a service is bound, hands it that
     * playlist and starts the track. Without a bound service only the current index changes and
     * nothing plays.
     */
    private void playTrack(final int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter; if the adapter has no item at index, nothing
        // is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // The service receives the same Playlist object, starts from position 0 and does
                // not auto-resume an earlier position.
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                // Playback is started through startService with the track index, so the service
                // keeps running on its own after this activity unbinds in onStop.
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updateUi take the title from the
                // service's now-playing text.
                trackTitleView = null;

                // If the service is not bound yet, the same intent is used to bind and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateUi();
                }
            }
        }
    }

    /**
     * Holds the REPEAT_MODE and PLAYLIST_MODE preferences, separate from the activity-private
     * preferences that store the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the activity's playlist, updates the indicator, saves
     * it, and shows the optional message. A change made while no service is bound is still saved
     * and picked up later through getRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Save repeat mode preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference to disk before returning.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which can be a
     * different object when the service plays another list. Choosing SHUFFLE builds a new shuffle
     * order for the activity's playlist.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                                final String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Create a new shuffle list.
                currentPlaylist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        // The service's list is reshuffled only when there is no activity playlist or hasSameOrder
        // reports false for the two lists.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reset the shuffle list, if requested or necessary
                if (currentPlaylist == null || !audioServicePlaylist.hasSameOrder(currentPlaylist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // Save shuffle mode preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the saved mode, OFF when none is stored. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException. The playlist, service and OFF
     * fallbacks below apply only when no preferences object was returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode for the PLAYLIST_MODE preference, defaulting to SEQUENTIAL, with the
     * same valueOf rule for unknown names.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the first fully visible row, the player state and the current track index;
     * setupAdapter reads listIndex back. Nothing at all is written when the layout manager does
     * not exist.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example an empty list or a row taller
            // than the screen; 0 is stored instead.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        // Saved only when a playlist exists; otherwise listIndex alone is written.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Adds the share and refresh actions. refreshItem is kept so startRefreshing and
     * stopRefreshing can expand and collapse it; when refresh is not needed the item is removed
     * and refreshItem set to null, which makes startRefreshing fall back to the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            // Show the share action in the action bar.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide the share action.
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh begun before the menu existed is shown now.
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the parent's createOptionsMenu for any items it adds.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens. For example, ONE_TRACK checks repeat_mode_single, while OFF or any value other than
     * ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks shuffle_mode_off; any other mode checks shuffle_mode_on.
                MenuItem subItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether the parent also sees the item: it stays false for the shuffle
     * entries, which therefore also reach super after the change, and for repeat entries when
     * there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                handled = true;
                // Share text is chosen in order: the service's now-playing text and shareable uri;
                // else the activity playlist's current item through getShareText; else a fallback
                // name from TrackNames.
                String shareText = "";
                // Example: now-playing "Song A" with a shareable uri U gives the listening_to text
                // for "Song A" followed by " U". If the text is empty or equals the no-track
                // string, only U is shared.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // Used when the service has no track but the playlist has a current index.
                    shareText = getShareText(currentPlaylist.getCurrentItem());
                }

                // The fallback passes selectedIndex, -1 by default, to TrackNames.getName.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            TrackNames.getName(this, selectedIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                break;
            }
            case R.id.goto_current_track: {
                handled = true;

                // Only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } break;
            case R.id.refresh: {
                handled = true;

                // The scroll position is saved before expanding so setupAdapter restores it when
                // the expanded list arrives.
                savePlaylistState();

                expandPlaylist();

                // Report to analytics.
                eventName();
                getString(R.string.Audio187017_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio187017");
                Analytics.trackEvent("Audio", "Refresh", null);
            } break;
            // Not marked handled, so the parent's onOptionsItemSelected also receives it.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries are ignored, and passed to the parent, when there is no playlist.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop: {
                handled = true;

                // Stops through an intent to the bound service; nothing happens before it is
                // bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Many UI paths check this so that state from the service is shown only when the service holds
     * the same playlist as this screen; it is false whenever the service is not bound or there is
     * no playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Called when an item is right-clicked or long-clicked.
     * @param menu The context menu to populate.
     * @param index The adapter position of the selected item.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // An invalid index leaves the menu empty with no header. When the item is null the header
        // falls back to a generic title and the track info entry is left out.
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(index)) {
                AudioItem audioItem = currentPlaylist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only on devices with telephony; notification, alarm and
                // share depend only on their flags.
                if (ringtoneEnabled && isPhone()) {
                    menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareItemEnabled) {
                    menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        // The item id carries the track index set when the menu was built; -1 is passed straight
        // to the parent.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Stores the item so onPrepareDialog, which runs when the wait dialog
                        // shows, can fetch its metadata.
                        gettingTrackInfo = audioItem;

                        showDialog(DIALOG_WAIT_FOR_METADATA);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // See if settings may be written.
                    if (canWriteSettings()) {
                        // Write-settings access is checked first; when it is missing the user is
                        // sent to the system screen and onActivityResult continues from there.
                        // Storage permission is then requested, and setAsSound runs once both are
                        // in place.
                        requestRingtonePermission(MENU_GROUP_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    // See if settings may be written.
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_GROUP_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    // See if settings may be written.
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_GROUP_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, index);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareItemEnabled) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.getItem(index);
                        if (item2 != null) {
                            String shareText = getShareText(item2);

                            // Empty share text falls back to the TrackNames name for
                            // selectedIndex.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        TrackNames.getName(this, selectedIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Both play groups start the track and record the same analytics event as a row tap.
            case MENU_GROUP_PLAY:
                playTrack(index);
                eventName();
                getString(R.string.Audio187017_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio187017");
                break;
            case MENU_GROUP_PLAY_ITEM:
                playTrack(index);
                eventName();
                getString(R.string.Audio187017_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio187017");
                break;
            // Downloads the item and plays it once the download is done. Only downloadable,
            // non-live items are handled; for any other item nothing happens.
            case MENU_GROUP_QUEUE:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            // The endpoint is not a live stream.
                            boolean isLive = audioItem.type.isLiveStream();
                            if (!isLive) {
                                // Fresh request codes keep this PendingIntent and the load one
                                // from matching an earlier PendingIntent for an equal intent,
                                // which getService with flags 0 would otherwise return with its
                                // old extras.
                                int requestCode = IdGenerator.next();
                                Playlist playlist = currentPlaylist;
                                String title = audioItem.title;

                                // Intent that plays the item once it has been downloaded.
                                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                                // The play intent names the track, player type 0, the playlist id,
                                // the manager's action prefix and, when present, the title.
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio187017_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                                }

                                // The play intent also carries a PendingIntent that loads the
                                // saved playlist file.
                                Intent loadIntent = Audio187017_PlaylistManager.createLoadIntent(
                                        this, "Audio187017_playlist.json");
                                PendingIntent loadPIntent = PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0);

                                intent.putExtra(
                                        "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                                        loadPIntent);

                                PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                        requestCode, intent, 0);
                                if (autoPlayIntent != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true carries the same
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
                                        startService(downloadIntent);
                                    }

                                    eventName();
                                    getString(R.string.Audio187017_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio187017");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // Queues a download of a downloadable, non-live item without playing it afterwards,
            // through the bound cache service or a DOWNLOAD intent.
            case MENU_GROUP_ENQUEUE:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            // The endpoint is not a live stream.
                            boolean isLive = audioItem.type.isLiveStream();
                            if (!isLive) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            // Acts only through a bound cache service; without one nothing happens.
            case MENU_GROUP_CACHE_DELETE:
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Deletes the cached file, through the bound service or a DELETE intent when none is
            // bound.
            case MENU_GROUP_DOWNLOAD_DELETE:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Pause, stop and reset act on the service only when it plays this playlist and index
            // is its current track; for any other row they leave playback alone.
            case MENU_GROUP_PAUSE:
                if (audioService != null && currentPlaylist != null) {
                    boolean isPlayingThisPlaylist = currentPlaylist
                            .isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index);
                    if (isPlayingThisPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOP_TRACK:
                if (audioService != null && currentPlaylist != null) {
                    boolean isPlayingThisPlaylist = currentPlaylist
                            .isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index);
                    if (isPlayingThisPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track the service seeks to 0 and the stored cache progress is
            // cleared; for another row only the cache progress is cleared, and only when the cache
            // service is bound. The list redraws only if something was reset.
            case MENU_GROUP_RESET_POSITION:
                if (audioService != null && currentPlaylist != null) {
                    boolean positionReset = false;
                    boolean isPlayingThisPlaylist = currentPlaylist
                            .isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index);
                    if (isPlayingThisPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Requests permission to write external storage for ringtones.
     * @param setting The code to set.
     * @param index The track index.
     */
    private void requestRingtonePermission(int setting, int index) {
        // The pending sound type and track are kept in fields because the permission result only
        // returns the request code. They are cleared on every outcome: granted already, denied,
        // dialog cancelled, or after onRequestPermissionsResult.
        permissionRequestCode = setting;
        permissionTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the dialog's OK requests the permission, while
            // cancel or back clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending group value, so
                                        // onRequestPermissionsResult maps it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio187017.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        setting);
            }
        } else {
            // With permission already granted the sound is set at once; any other setting value
            // does nothing here.
            switch (setting) {
                case MENU_GROUP_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * The request code is one of the three sound groups set in requestRingtonePermission, and the
     * track comes from permissionTrackIndex. Empty grantResults means the request was cancelled,
     * and nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other codes go to the parent; the pending fields are still cleared below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear permission data.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the user, then opens the system screen where this app may be allowed to modify system
     * settings. The pending fields hold the request across the round trip, and onActivityResult
     * resumes with them.
     */
    private void requestWriteSettingsPermission(int setting, int index) {
        permissionRequestCode = setting;
        permissionTrackIndex = index;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the screen for this app directly instead of the
                        // full list.
                        intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        // onActivityResult recognises the return by REQUEST_WRITE_SETTINGS.
                        startActivityForResult(intent, Audio187017.REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    private boolean canWriteSettings() {
        // Below API level M there is no runtime check for this access, so it is reported as
        // available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Fills the track info fields for a live stream and shows the dialog. The pending request
     * fields are cleared first, and the UI work is posted to the handler created on the main
     * thread, so callers need not be on that thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_FOR_METADATA);
                    // empty() is compared by reference, so this holds only for the shared empty
                    // instance; the dialog then shows only the item title and no status section.
                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String crlf = System.getProperty("line.separator");
                        // Example: item title "Radio One" and song title "Tune" give "Radio One",
                        // a blank line, then "Tune"; an empty song title gives just "Radio One".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder shoutcastStatus = new StringBuilder();
                        // Any non-zero status counts as online. Five lines follow: status, current
                        // and unique listeners, peak, maximum and bitrate, joined by the system
                        // line separator.
                        int statusResId = metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        shoutcastStatus.append(getString(statusResId));
                        shoutcastStatus.append(crlf);
                        shoutcastStatus.append(getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners));
                        shoutcastStatus.append(crlf);
                        shoutcastStatus.append(getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners));
                        shoutcastStatus.append(crlf);
                        shoutcastStatus.append(getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners));
                        shoutcastStatus.append(crlf);
                        shoutcastStatus.append(getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate));

                        trackInfoShoutcast = shoutcastStatus.toString();
                    }

                    // These items have no artist, album or year here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // After a failed request lastBad7Html equals this uri, so the later call made
                    // with empty() records "Invalid 7.html", while a successful fetch records
                    // "Valid 7.html".
                    String item7Url = item.uri;
                    if (hasNewTrackInfo(item7Url)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * False for a null uri or for the last address that gave no info; a null lastBad7Html matches
     * no address.
     */
    private boolean hasNewTrackInfo(String item7Url) {
        return item7Url != null && !item7Url.equals(lastBad7Html);
    }

    /**
     * Runs once per dialog id until removeDialog; content is supplied later by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // Both OK and cancel clear showingTrackInfo, so onPrepareDialog and onCreate treat
                // the dialog as closed.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(final DialogInterface dialog, final int which) {
                                  showingTrackInfo = false;
                              }
                          }
                );
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(final DialogInterface dialog) {
                                  showingTrackInfo = false;
                              }
                          }
                );
                dialog = builder.create();
                break;
            case DIALOG_WAIT_FOR_METADATA:
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog) dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the wait dialog cancels a running task and forgets the pending item;
                // with no task running the dialog just closes.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            removeDialog(DIALOG_WAIT_FOR_METADATA);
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
     * Runs before each showing, so both dialogs take their content from the current fields rather
     * than from when they were built.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // Each section below follows one rule: heading, divider and text are shown
                    // only for a non-empty value and hidden with GONE otherwise, so empty sections
                    // take no space.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View album = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (album != null) {
                        album.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View year = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (year != null) {
                        year.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied only when there is a description. It
                        // is posted so it runs after the dialog content has been laid out.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAIT_FOR_METADATA) {
            // The item is read into a local because the callbacks clear gettingTrackInfo before
            // their UI work runs.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Non-live items read tags from the file or asset in a background task; live
                // streams go through MetadataTask below.
                if (!item.type.isLiveStream()) {
                    gettingTrackInfo = item;

                    // On success the dialog shows the item's title and description with the
                    // artist, album and year read from the tags, and no stream status section; a
                    // null result shows a short message instead.
                    MetadataListener callback = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata result) {
                            // A result counts as found only when it is non-null (its tags could
                            // be read). The pending fields are cleared before the UI work is
                            // posted, so a new request is not blocked.
                            final boolean succeeded = result != null;

                            gettingTrackInfo = null;
                            trackInfoTask = null;

                            if (handler != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(Audio187017.DIALOG_WAIT_FOR_METADATA);

                                        if (succeeded) {
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = null;

                                            trackInfoArtist = result.artist;
                                            trackInfoAlbum = result.album;
                                            trackInfoYear = result.year;
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                            Analytics.trackEvent("Audio", "Show Track Info", "Found Info");
                                        } else {
                                            Toast.makeText(Audio187017.this,
                                                    R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_SHORT).show();
                                            Analytics.trackEvent("Audio", "Show Track Info", "Info Not Found");
                                        }
                                    }
                                };
                                handler.post(runnable);
                            }
                        }
                    };

                    // Assets are opened as an AssetFileDescriptor and read by AssetInfoTask; other
                    // items pass their uri to FileInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String assetPath = item.uri;
                            // Example: folder "music" and uri "a.mp3" give the asset path
                            // "music/a.mp3"; a null or empty folder leaves the uri as is.
                            String audioFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + assetPath;
                            }

                            // openFd throws an IOException for a missing asset, or for one stored
                            // compressed in the package.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException iOException) {
                            iOException.printStackTrace();

                            // Clears the pending request and reports failure on the main thread,
                            // as the callback would.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_WAIT_FOR_METADATA);

                                        Toast.makeText(Audio187017.this, R.string.unable_to_get_track_info,
                                                Toast.LENGTH_SHORT).show();
                                        Analytics.trackEvent("Audio", "Show Track Info", "Not Found");
                                    }
                                };
                                handler.post(runnable);
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                } else {
                    // Try to get 7.html info from the shoutcast server.
                    if (hasNewTrackInfo(item.uri)) {
                        // The MetadataTask result either shows the info or records the uri in
                        // lastBad7Html, so the next request for that address skips the network.
                        gettingTrackInfo = item;

                        // The callback calls showTrackInfo() on success.
                        MetadataTask.DownloadCallback callback = new MetadataTask.DownloadCallback() {
                            @Override
                            public void onError(final String url, final int errorCode) {
                                // The empty metadata that follows is handled below.
                            }

                            @Override
                            public void onMetadataDownloaded(final TrackMetadata2 metadata) {
                                // Missing metadata, or the shared empty instance, counts as
                                // failure.
                                boolean isValidMetadata =
                                        metadata != null && metadata != TrackMetadata2.empty();
                                if (isValidMetadata) {
                                    showTrackInfo(item, metadata);
                                } else {
                                    lastBad7Html = item.uri;

                                    if (handler != null) {
                                        Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_WAIT_FOR_METADATA);

                                                Toast.makeText(Audio187017.this, R.string.unable_to_get_track_info,
                                                        Toast.LENGTH_SHORT).show();
                                                Analytics.trackEvent("Audio", "Show Track Info", "Not Found");
                                            }
                                        };
                                        handler.post(runnable);
                                    }
                                }
                            }
                        };

                        // Use MetadataTask because we are checking for new info.
                        MetadataTask metadataTask = new MetadataTask(callback);
                        // Stored so cancelling the wait dialog, or onDestroy, can cancel it.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        // There is no new metadata at this url, so use the existing track info.
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
            } else {
                // Reached when the wait dialog is prepared with no pending item; the dialog is
                // closed and a message shown.
                if (handler != null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAIT_FOR_METADATA);

                            Toast.makeText(Audio187017.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_SHORT).show();
                        }
                    };
                    handler.post(runnable);
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Only the write-settings return is handled here. If access is now granted and a sound request
     * is pending, it continues with the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns true if this app is installed on a phone and can set the phone's ringtone and
     * notification sound.
     * @return true if this app is installed on a phone and can set the phone's ringtone and
     * notification sound.
     */
    private boolean isPhone() {
        // A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE, as on a device without
        // telephony, does not.
        TelephonyManager telephoneManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephoneManager == null) {
            return true;
        }
        return telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Set as ringtone or notification sound.
     * @param index The index of the audio item to ring or sound off.
     * @param type The ringtone type.
     */
    private void setAsSound(int index, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a phone for ringtones. Each failure shows a message and stops; otherwise
        // SetRingtoneService gets the item, the playlist folder and the sound type.
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(
                        Environment.getExternalStorageState());
        if (hasExternalStorage) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Can only set ringtone for phone devices.
                    if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The outcome comes back as a RINGTONE_SET or ERROR broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the name of the ringtone type.
     * @param type The type of ringtone.
     * @return The name of the ringtone type.
     */
    private String soundTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws, and the
        // callers here pass only those three.
        switch (type) {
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
     * Builds the share text for an audio item.
     * @param item The item to share.
     * @return The share text.
     */
    private String getShareText(AudioItem item) {
        // Returns "" or the listening_to string around a description of the item. Example: title
        // "Song", artist "Ade", year "2001", no album, and a shareable uri U give "Song (Ade,
        // 2001) U" inside listening_to. With no title the uri alone is used; with neither, the
        // result is empty.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses in the order artist, album, year, separated by commas,
                // with missing parts left out; for example title "Song" with only an album "Best"
                // gives "Song (Best)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The uri is appended only when the item reports a shareable uri.
                if (item.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to resource; empty text stays empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Dispatches the control strip buttons. Play, pause and stop need a bound service; previous
     * and next use the service only when it plays this playlist, otherwise they just move this
     * playlist's cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this playlist again and starts its current index, or 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getString(R.string.Audio187017_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio187017");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Without the service playing this playlist, the current index moves locally and
                // the list redraws; nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }

    /** Shows the refresh progress, or remembers to show it once the menu exists. */
    private void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        // onCreateOptionsMenu reads this flag and starts the progress once refreshItem exists.
        startProgressWhenReady = true;
    }

    /** Hides the refresh progress. */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Keeps the controls in step with the audio service. Broadcasts are ignored unless the service
     * plays this screen's playlist, so playback of another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

                // Update controls.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // valueOf needs the STATE extra to be an exact PlaybackState name.
                switch (state) {
                    // Preparing shows the new title, the pause button and a zero position before
                    // playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // updateUi also starts progressRunnable, which moves the seek bar every second
                    // while playing.
                    case Playing: {
                        updateUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets the position and time. A custom title is blanked, while the
                    // "no track" text stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows redraw after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until updateUi or the Stopped branch has cached the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent
                        .getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked only while the service is stopped and the title
                // already shows something other than the "no track" text; an empty or missing text
                // becomes "no track".
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                // Show the error in the track title.
                String errorMessage = intent
                        .getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                // An error message replaces the title; updateUi then keeps it, since it only
                // refreshes an empty or "no track" title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Hands a loaded playlist to the audio service, keeping the track it is playing.
     * @param playlist The loaded playlist.
     */
    private void updateServicePlaylist(Playlist playlist) {
        // Hands a loaded playlist to the service without losing the track it is playing. When the
        // service's playlist still matches currentPlaylist, only the player state is copied; when
        // it is a different playlist altogether, nothing is handed over.
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // matches and isSamePlaylist are separate tests. The carry-over below runs only
                // when the service playlist is not the current one but still matches the loaded
                // one.
                if (!audioServicePlaylist.matches(currentPlaylist)) {
                    if (!audioServicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Set the current item to the one currently playing in the audio service.
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item the service
                    // is playing; otherwise that item is searched in the loaded playlist, first as
                    // an item and then by uri. Example: index 4 no longer holds the playing item,
                    // which the loaded list has at 2, so 2 becomes current. A search that finds
                    // nothing gives -1, applied only if isValidIndex accepts it.
                    if (currentIndex == -1
                            || !AudioItem.areSame(
                            audioServicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = playlist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded playlist takes the service's current playback state.
                playlist.playerState = audioService.getState();
            }
            // startPosition is reset to 0 with the playlist, as everywhere else the service
            // receives a playlist in this class.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /** Broadcast receiver for the playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio187017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should adopt the loaded playlist is decided before
                // currentPlaylist is replaced below. Afterwards isSamePlaylist() would compare against
                // the new playlist instead of the one the service had. A service with no playlist
                // at all always adopts it.
                boolean updateAudioService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                        updateAudioService = true;
                    }
                }

                // The saved modes override whatever the manager's playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio187017_PlaylistManager
                        .getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Runs after currentPlaylist is replaced, so the matches test in
                    // updateServicePlaylist compares against the new playlist.
                    updateServicePlaylist(currentPlaylist);

                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the playlist with the modes just applied.
                    savePlaylistRequest();

                    if (updateAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateUi();
                    // Blinks the time if the service is paused on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio187017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist cannot be loaded, request the manager to expand it.
                expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio187017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the loaded case: the decision is made before currentPlaylist is
                // replaced. No save request is sent here, and the refresh progress stops below
                // even when no playlist came back.
                boolean updateAudioService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                        updateAudioService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio187017_PlaylistManager
                        .getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    updateServicePlaylist(currentPlaylist);

                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshing();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio187017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio187017.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by stopping the refresh progress. A
                // status name that is not a PlaylistStatus constant makes valueOf throw.
                final String status = intent.getStringExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records of the current playlist with files on disk and with the
     * service's playback state on a background thread, and reports whether anything changed. It
     * reads everything through owner, so owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        /** The owning activity. */
        Audio187017 owner;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changedCache = false;

            // Needs both a playlist and a bound cache service; otherwise nothing is checked and
            // false is returned.
            if (owner.currentPlaylist != null && owner.audioCacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueuedItems = CacheSettings.isAutoDownloadEnabled();
                // With a bound audio service, queued downloads and play states are also handled;
                // without one only the disk checks run.
                if (owner.audioService != null) {
                    AudioItem currentItem = null;
                    // Only the service's current item counts when the service plays this playlist.
                    boolean isPlayingThisPlaylist = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current item, so isSameAs is false for every entry here.
                    if (isPlayingThisPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = owner.currentPlaylist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemFilename = item.uri;
                            boolean isCurrentItem = false;
                            if (item.isSameAs(currentItem)) {
                                isCurrentItem = true;
                            }

                            // Untracked items skip the record checks but can still receive a play
                            // state below.
                            if (owner.audioCacheService.isTracked(itemFilename)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemFilename);
                                // A cached entry keeps its flag only when caching is enabled and
                                // its file exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    boolean saveToCache = false;
                                    if (isCacheEnabled &&
                                            owner.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(
                                                owner.audioCacheService.getPath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            saveToCache = true;
                                        }
                                    }
                                    if (!saveToCache) {
                                        // Not in the cache.
                                        owner.audioCacheService.setFlag(itemFilename, false);
                                        changedCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached when its file exists, or
                                    // goes back to NONE; either way the entry counts as changed.
                                    boolean saveToCache = false;
                                    if (isCacheEnabled &&
                                            owner.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(
                                                owner.audioCacheService.getPath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            saveToCache = true;
                                        }
                                    }
                                    if (saveToCache) {
                                        // In the cache.
                                        owner.audioCacheService.setFlag(itemFilename, true);
                                    } else {
                                        owner.audioCacheService.setState(itemFilename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changedCache = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Uses the state read before the updates above. A queued item is
                                // requested again when auto-download is on, provided it is
                                // downloadable and not live.
                                if (downloadQueuedItems &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    // Request the queued download.
                                    if (item.isDownloadable()) {
                                        // The endpoint is not a live stream.
                                        boolean isLive = item.type.isLiveStream();
                                        if (!isLive) {
                                            owner.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Only the item the service is playing from this playlist may
                                    // stay PLAYING or STREAMING; any other such entry goes back to
                                    // STOPPED.
                                    if (!isPlayingThisPlaylist || !isCurrentItem) {
                                        // Not the playing item, set it back to stopped.
                                        changedCache = true;
                                        owner.audioCacheService.setState(itemFilename,
                                                CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }

                            // The playing item gets STREAMING or PLAYING from the service, or
                            // PAUSED while paused; a stopped service sets nothing here.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        changedCache = true;
                                        owner.audioCacheService.setState(itemFilename,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        changedCache = true;
                                        owner.audioCacheService.setState(itemFilename,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    changedCache = true;
                                    owner.audioCacheService.setState(itemFilename, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // The audio service is null.
                    int size = owner.currentPlaylist.size();
                    // Same disk checks as above, without queue or play-state handling.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemFilename = item.uri;

                            if (owner.audioCacheService.isTracked(itemFilename)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemFilename);
                                if (cacheItem.cached) {
                                    boolean cacheExists = false;
                                    if (isCacheEnabled &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(owner.audioCacheService.getPath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            cacheExists = true;
                                        }
                                    }
                                    if (!cacheExists) {
                                        // Not in cache
                                        owner.audioCacheService.setFlag(itemFilename, false);
                                        changedCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canPlay = false;
                                    if (isCacheEnabled &&
                                            owner.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(owner.audioCacheService.getPath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            canPlay = true;
                                        }
                                    }
                                    if (canPlay) {
                                        // In cache
                                        owner.audioCacheService.setFlag(itemFilename, true);
                                    } else {
                                        owner.audioCacheService.setState(itemFilename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changedCache = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.currentPlaylist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(changedCache);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean built by doInBackground.
            boolean changedCache = (Boolean) result;

            // The list redraws only when an entry changed and the task was not cancelled.
            if (!isCancelled() && changedCache && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes the service from the binder, refreshes the controls and then reconciles playlists: the
     * activity adopts the service's playlist when it is the same one, or gives its own when the
     * service has none. A pending autoPlayTrack or pendingRefresh runs last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // The binder is cast to ServiceBinder, so the bound service must return one.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateUi();

            // Blink while playback of this playlist is paused.
            if (audioService != null &&
                    isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service playlist that is null or has no tracks is replaced by this screen's
                // playlist; a non-empty different one is left alone.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Adopting the service's instance makes both sides share one Playlist object,
                    // so index and mode changes made through either are seen by the other, and the
                    // adapter shows the service's order.
                    if (currentPlaylist.isSamePlaylist(audioServicePlaylist)) {
                        // Use the playlist from the audio service.
                        currentPlaylist = audioServicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // If the service playlist has no tracks, set the current playlist in the service.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // As in setupAdapter, a requested track plays only when the service is stopped,
                // or paused on a different playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    // Unlike setupAdapter, a pending refresh here starts track 0 without checking
                    // the playback state.
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The icons reflect the saved modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /** Connection to the cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the cache service from the binder, then calls switchTo with audio_cache.dat before
        // mergeAndDelete with Audio187017_cache.dat.
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            ServiceBinder b = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio187017_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // trackInfoLoader is also dropped here.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /** Binding connection to the audio cache service. */
    private boolean cacheBound;

    /** Updates the player controls from the state of the audio service. */
    private void updateUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Set the seek bar progress if playing.
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                // Init seekbar.
                seekBar.setEnabled(false);
                // Idle state: disabled seek bar at 0, play button, times 0:00, the "no track"
                // title and no blinking.
                seekBar.setProgress(0);

                updateControls(false);

                // Set times.
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Set the default playlist title.
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Progress values set below and by POSITION_CHANGED are positions within this
                    // maximum.
                    seekBar.setMax(audioService.getDuration());

                    // If the status text is not intentional,
                    // get the item's new now playing text.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // The title is refreshed only when it has no cached view, is missing, or
                        // shows the "no track" text, so a message set by the ERROR broadcast
                        // stays.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position or duration of -1 shows 0:00.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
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

                    // Starts the once-per-second progress updates; progressRunnable keeps itself
                    // going while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek when the user drags the seek bar.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(final SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(final SeekBar seekBar,
                                                          final int progress, final boolean fromUser) {
                                // Only user drags seek, and only when the service plays this
                                // playlist; the time label follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStopTrackingTouch(final SeekBar seekBar) {
                            }
                        }
                );

                // The play or pause button follows the service's playing flag.
                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Loads the playlist.
     * @param maxAge The maximum age, in milliseconds, of a saved playlist that may be used.
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver expand the playlist instead.
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio187017.PlaylistManager.action.LOAD",
                null, this, Audio187017_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio187017_playlist.json");
        // A saved file older than maxAge milliseconds may not be used; onCreate passes one day or
        // 0.
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** Causes a save of the current playlist to take place. */
    private void savePlaylistRequest() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio187017.PlaylistManager.action.SAVE",
                null, this, Audio187017_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio187017_playlist.json");
        // The playlist is handed over before startService, so it is in place when the manager
        // handles SAVE.
        Audio187017_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /** Updates the seek bar and current time every second while playing. */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops once onDestroy has cleared audioService.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // A position of -1 is passed to the seek bar, which clamps it to its minimum.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Reposts itself one second later only while playing and while the seek bar is
                // cached, so pausing, stopping or onStop ends the chain.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /** Updates the controls. */
    private void updateControls(final boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only when playing and the service plays
        // this playlist.
        final boolean show  = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Updates the shuffle mode display. */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE tints the current icon with the accent; SEQUENTIAL and any other value reset
            // the shuffle icon with the secondary color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Updates the repeat mode display. */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the
            // accent tint, and OFF uses the secondary color.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.getAttrColor(this,
                                    R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused so rapid changes replace the shown text instead of queuing messages.
     */
    private Toast toast = null;

    /**
     * Shows a message to the user.
     * @param message The message to display.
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

    /**
     * Displays a new maximum time within the player.
     * @param maxTime The player's new max play time.
     */
    private void setTotalTime(final String maxTime) {
        // The time views are found lazily and kept; onStop does not clear them.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(maxTime);
        }
    }

    /**
     * Displays a new timer within the player.
     * @param timeText The time in minutes and seconds.
     */
    private void setCurrentTime(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Displays the given playlist title.
     * @param title A playlist title.
     */
    private void setTrackTitle(final String title) {
        // statusText is updated even when no title view exists, since updateUi, the receivers and
        // onSaveInstanceState compare or save it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Stops the blinker and leaves the current time visible. */
    private void stopBlinking() {
        // Acts only once setCurrentTime has cached the time view; it then stops the timer and
        // leaves the time shown.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** True if the next blink shows the current time. */
    private boolean blinking = false;

    /** Blinks the current time while playback is paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time between VISIBLE and INVISIBLE; INVISIBLE keeps its space, so
        // the controls do not shift. blinking starts false, so the first tick hides the time.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinking) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinking = !blinking;
            }
        }
    });
}
