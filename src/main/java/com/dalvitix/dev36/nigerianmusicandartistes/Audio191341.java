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
 * Acts as the click listener for every transport button and as both PlaylistAdapter callbacks;
 * setupPlaylistAdapter hands this one object to the adapter for all three roles.
 */
public class Audio191341 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Shared by every instance of this screen; resolveTheme passes it the activity together with
     * the literal "none".
     */
    private static AndromoActivity.ThemeResolver dataHelper = new AndromoActivity.ThemeResolver();

    private static boolean enabled = true;

    /**
     * Set only by applyThemeColors(int, int) when its first argument is not -1, and used right
     * away as the controls bar background.
     */
    private int toolbarColor;
    /**
     * Created in onCreate; playTrack, refreshPlayerUi and the receivers call recycler.getAdapter()
     * without a null check, so none of them may run before onCreate.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh menu item only after onCreateOptionsMenu keeps it; it stays null while
     * needRefreshAction is false, and beginRefresh then falls back to the startProgressPending
     * flag.
     */
    private MenuItem refreshItem;
    /**
     * Assigned in onServiceConnected and cleared only in onDestroy, so after onStop unbinds, it
     * still refers to the last connected service until the activity is destroyed.
     */
    private AudioService audioService;
    /**
     * Non-null only after cacheConnection connects; when it is null, the download and delete
     * context actions instead start AudioCacheService with an explicit intent, and cancel-download
     * does nothing.
     */
    private AudioCacheService cacheService;
    private Playlist playlist;
    private TrackInfoLoader infoLoader;
    /**
     * Mirrors the last text given to setTrackTitle and is kept across recreation under
     * "StatusText"; several paths compare it to the no_track string to decide whether to replace
     * the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The three receiver fields are non-null exactly while registered: onStart creates and
     * registers each one only when it is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A running cache reconciliation; onStop cancels it so its loops, which check isCancelled on
     * each item, stop early.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none; it is consumed
     * and reset to -1 as soon as both the playlist and the service exist, whether or not playback
     * actually started.
     */
    private int autoPlayTrack;
    /**
     * When true, the first track is played once the service and the playlist are both available;
     * onCreate clears it, and setupPlaylistAdapter and onServiceConnected clear it again after
     * acting on it.
     */
    private boolean autoPlayPending;
    /**
     * True when the track list has to be expanded by the playlist manager service instead of being
     * built from resources; it decides whether onRestart reloads, whether onStop saves, and it is
     * kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Handed to TrackNames.getName when the share text would otherwise be empty; the constructor
     * sets it to -1 and nothing in this class changes it.
     */
    int pendingTrackIndex;
    /**
     * Context-menu group of a sound request (1 ringtone, 2 notification, 3 alarm) held across the
     * settings screen and permission dialogs; the same number serves as the permission request
     * code, and -1 means nothing is pending.
     */
    private int pendingPermissionRequest;
    /**
     * List position paired with pendingPermissionRequest; both are reset to -1 together whenever
     * the request finishes, is denied or is cancelled.
     */
    private int pendingTrackPosition;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerMode;
    /**
     * Created once by showToast and reused, so each new message updates the text of the same
     * toast.
     */
    private Toast toast;
    /**
     * The constructor value stays only if onCreate's applyThemeColors(-1) cannot resolve the
     * toolbar theme; otherwise it is overwritten.
     */
    private int primaryColor;
    private int secondaryColor;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true when bindService is
     * called. onStart binds only when both are false, so a bind still in progress is not requested
     * twice.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Tracks whether cacheConnection is currently connected; onServiceDisconnected clears it, but
     * cacheService itself is not cleared there.
     */
    private boolean cacheBound;
    /**
     * These flags gate the context-menu entries. With the constructor values,
     * onCreateItemContextMenu adds track info and share but not the three sound entries, and
     * onContextItemSelected ignores sound requests.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareActionAllowed;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Flipped by the blinker runnable on each tick; false means the next tick hides the
     * current-time text.
     */
    private boolean blinkOn;
    /**
     * Built in the constructor, so it posts to the looper of the thread that constructs the
     * activity. The track-info callbacks use it to run dialog work there.
     */
    private final Handler handler;

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Track-info dialog contents live in these fields so that onPrepareDialog can fill the dialog
     * and onSaveInstanceState can carry them over rotation; showingTrackInfo is cleared when the
     * dialog is dismissed with OK or cancelled.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated fresh in onCreateDialog(2); onSaveInstanceState reads the scroll offset of its
     * scroll view.
     */
    View trackInfoView;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3), parcelled under "GettingTrackInfo" and cleared when a result arrives or
     * the wait dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task (metadata, asset or file); cancelled by the wait dialog's cancel
     * listener and in onDestroy.
     */
    TrackInfoTask loadTask;
    /**
     * Written by the metadata task's error callback and read by isNewInfoUrl; when a url equals
     * this value, the network fetch is skipped and empty metadata is shown. volatile makes each
     * write visible to other threads at once.
     */
    volatile String lastInvalidUrl;

    /**
     * Sets -1 as the "none" value for every index field and the default permission flags; onCreate
     * relies on these when no saved state exists.
     */
    public Audio191341() {
        pendingTrackIndex = -1;
        autoPlayTrack = -1;
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
        playerMode = PlayerType.STREAM;
        toast  = null;
        // Only replaced when applyThemeColors finds a toolbar theme; the same constant seeds both
        // colors.
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareActionAllowed = true;
        blinkOn = false;
        handler = new Handler();
        lastRotation = -1;
    }

    /**
     * Theme selection is left to the shared resolver with the argument "none".
     */
    @Override
    protected final boolean resolveTheme() {
        return dataHelper.resolve(this, "none");
    }

    /**
     * Reads the class list from the string array resource each time it is called; nothing is
     * cached here.
     */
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
        return getString(R.string.Audio191341_activity_title);
    }

    /**
     * Invoked by the base activity to set the layout; onCreate's findViewById calls depend on
     * audio_main being in place.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores the track-info and refresh state, reads the
     * launch autoplay index, and then starts the playlist from one of three paths: a load request,
     * a static build, or waiting on a manager that is already busy. Binding the service is left to
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio191341_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout instead
        // of taking one from the stub, so applyThemeColors(int, int) can later find the inflated
        // bar and cast it to LinearLayout.
        final ViewStub variableToolbarStub = (ViewStub) findViewById(R.id.music_controls);
        if (variableToolbarStub != null) {
            variableToolbarStub.setLayoutResource(R.layout.music_controls);
            variableToolbarStub.setInflatedId(View.NO_ID);
            if (variableToolbarStub.inflate() == null) {
                variableToolbarStub.setVisibility(View.GONE);
            }
        }

        // Looked up only if not already set; updatePlayButtons does the same lazy lookup, so both
        // share one reference.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, or the next line throws. setHasFixedSize(true)
        // lets RecyclerView skip re-measuring itself when the adapter contents change.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Becomes true when the saved state shows the info dialog was open or info was still
        // loading; it later forces a cache age of zero.
        boolean loadingTrackInfo = false;

        // Keys here pair one-to-one with onSaveInstanceState; trackInfoScrollY falls back to 0
        // because it is saved only while the dialog was showing.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            loadingTrackInfo = showingTrackInfo;
            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                loadingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayTrack stays -1 unless the launching intent carries "AutoPlayTrack"; playback on
        // it waits until setupPlaylistAdapter or onServiceConnected finds a service.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so a start of track 0 is never carried over from an earlier
        // instance.
        autoPlayPending = false;

        // When the manager is idle, the playlist is either requested (expandable) or built right
        // away. When the manager is busy, nothing new is requested: a fresh start only recomputes
        // the flags, and a running expansion shows refresh progress. In every case the final
        // playlist arrives later through PlaylistManagerReceiver.
        if (!Audio191341_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio191341_track_types, R.array.Audio191341_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load playlist
                // Cache length depends on whether we are showing track information
                // or resuming from rotate
                long cacheMilliseconds = showingTrackInfo || loadingTrackInfo ? 0L : 86400000L;
                loadPlaylist(cacheMilliseconds);
            } else {

                // Use static playlist
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The static build uses the same path, source, modes and id as expandPlaylist, so
                // both routes produce playlists with matching identity fields.
                playlistBuilder.path = "Audio191341/playlist_555693_214224_191341";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio191341_track_files, R.array.Audio191341_track_titles,
                        R.array.Audio191341_track_descriptions, R.array.Audio191341_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                // The id is this class's fully qualified name, the same value expandPlaylist sets.
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                // On a new instance, audioService is still null here because binding starts in
                // onStart, so any autoplay waits for onServiceConnected.
                setupPlaylistAdapter();
            }
        } else {
            // On recreation the flags restored from the bundle are kept; they are only recomputed
            // on a fresh start.
            if (savedInstanceState == null) {
                // Determine if playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio191341_track_types, R.array.Audio191341_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A manager that is only loading shows no progress; only an expansion in progress
            // starts the refresh indicator.
            if (Audio191341_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is placed in contentAdLayout; refreshAds loads into the same container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means the colors come from the toolbar theme rather than from a given value.
        applyThemeColors(-1);
    }

    /**
     * Sets primaryColor (from the theme when color is -1, otherwise the argument), derives
     * secondaryColor from it, and tints the controls: primary for play, pause, prev, next and the
     * texts, secondary for shuffle and repeat. Because an int color of -1 is opaque white, a white
     * argument also takes the theme branch.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor, so without a toolbar theme both indicators
        // use the primary color.
        secondaryColor = primaryColor;

        // The theme id is resolved again here because the first lookup only happens on the -1
        // path.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // Every view lookup tolerates a missing id, so layouts without some of these controls
        // still work.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the secondary tint here; updateShuffleIndicator and
        // updateRepeatIndicator later switch them to primary when a mode is active.
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * The first argument is a background color for the controls bar, not a resource id; -1 leaves
     * the bar as it was. The text color is passed on, with -1 again meaning "take it from the
     * theme".
     */
    @Override
    protected final void applyThemeColors(int id, int textColor) {
        if (id != -1) {
            toolbarColor = id;
            final LinearLayout variableToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (variableToolbar != null) {
                variableToolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Always yields "audio_event": the lowercase of "Audio" followed by the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs every time the activity becomes visible: it rereads the player type, binds once,
     * registers the three in-process receivers, and draws the controls. The first refreshPlayerUi
     * runs before the bind completes, and onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Both flags are reset in onStop, so each visible period binds exactly once.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // An explicit intent with the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates
            // the service if it is not running. playTrack reuses the same playerConnection when it
            // needs to bind.
            final Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this process; these five
        // actions are the ones AudioServiceReceiver handles.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Ringtone-service outcome broadcasts; setAsSound starts that service.
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Load, not-loaded, saved, expanded and error replies from the playlist manager;
        // PlaylistManagerReceiver acts on all of them except saved.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio191341.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191341.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191341.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the no-track state when the service is absent or is playing another playlist.
        refreshPlayerUi();
    }

    /**
     * Only expandable playlists are refreshed on restart. EXPANDED asks for a new expansion; SAVED
     * reloads a cached file up to 86400000 ms (24 hours) old; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio191341_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload playlist
                // Cached playlist can be up to one day old
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * No extra work on resume; the playback UI is drawn in onStart and by the service callbacks.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Intentionally does nothing when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Default back handling only.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll position and current track every time the activity leaves the
     * foreground, so setupPlaylistAdapter can scroll back to it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // The framework calls onRetainCustomNonConfigurationInstance after onStop during a
        // configuration change, so this flag is true only in that window.
        retainingConfig = false;
    }

    /**
     * After the base refresh, the banner is reloaded into the same layout that onCreate used.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Teardown order: save the playlist while it is still current, cancel the cache task, unbind,
     * unregister, then drop the cached title view and seek bar so the next refreshPlayerUi and
     * setTrackTitle look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, because savePlaylist would replace the
        // manager's current playlist with this one in the middle of that work.
        if (playlistExpandable && !Audio191341_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) also interrupts the worker; doInBackground checks isCancelled on every
        // item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The flags are reset after unbinding, including a still pending bind, so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            // Only the player connection is unbound here; audioService keeps its reference until
            // onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver is set to null after unregistering, which is what lets onStart register a
        // fresh one.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Only titleView and seekBar are cleared; currentTimeView and totalTimeView keep their
        // cached references.
        titleView = null;
        seekBar = null;

        // onServiceConnected starts the blink again after the next bind.
        resetBlinker();

        // Collapses refresh progress and clears startProgressPending, so a stopped activity does
        // not restart the spinner when the menu is rebuilt.
        endRefresh();
    }

    /**
     * Cancels any running info fetch so its callback will not post dialog work to a destroyed
     * activity; pendingItem is cleared so it is not parcelled again.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only marks that a configuration change is keeping the instance; the returned object is the
     * base implementation's.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves under the same keys that onCreate reads. pendingItem is written only when set, and the
     * scroll offset only while the info dialog is showing with a view.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // "LastBad7Html" carries lastInvalidUrl across recreation, so a url that already failed is
        // not fetched again.
        savedInstanceState.putString("LastBad7Html", lastInvalidUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * All restoring happens in onCreate, where the playlist choice depends on the restored flags.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Nothing to do here, handled in onCreate()
    }

    /**
     * Publishes an empty playlist with this screen's path, modes and id as the manager's current
     * playlist, then asks the manager to expand the track resources into it and save the result to
     * "Audio191341_playlist.json". The answer comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio191341.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio191341_PlaylistManager.class);
        // The builder gets no tracks here; the manager fills them in from the resource arrays
        // passed as extras below.
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio191341/playlist_555693_214224_191341";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        // The manager reads this static current playlist while it expands, so it has to be set
        // before startService.
        Audio191341_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio191341_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio191341_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio191341_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio191341_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio191341_playlist.json");
        // With SAVE_AFTER_EXPANDING true, the expanded list also becomes the cached file that a
        // later loadPlaylist can read.
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress now, or marks it pending if the menu has not been built yet.
        beginRefresh();
    }

    /**
     * Create and setup PlaylistAdapter
     */
    private void setupPlaylistAdapter() {
        // Without a recycler there is nothing to attach, so the autoplay handling below is skipped
        // as well.
        if (recycler == null) {
            return;
        }

        // The first call creates the adapter; later calls only swap its playlist, which keeps the
        // adapter instance and its listeners.
        final RecyclerView.Adapter oldAdapter = recycler.getAdapter();
        if (oldAdapter == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio191341));
        } else {
            // The existing adapter is cast to PlaylistAdapter; any other adapter type would throw
            // ClassCastException.
            final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Activity-private preferences, a different file from getAppPreferences; "listIndex" is
        // written by savePlaybackState.
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both the playlist and the service. When either is missing, autoPlayTrack
        // and autoPlayPending are left for onServiceConnected to handle.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
                // Playback starts only when the service is idle, or paused on a different
                // playlist. Example: autoPlayTrack 3 with the service stopped plays track 3; the
                // service paused on this same playlist plays nothing, but the index is still
                // cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Start playback wherever the user tapped
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Start playback with the first track
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the flag is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative indexes, such as a "no position" value from the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        // Will set the playlist and ensure audio service is bound
        playTrack(index);

        getEventName();
        getString(R.string.Audio191341_activity_title);
        // The analytics event is sent even when playTrack could not start playback.
        Analytics.trackEvent("Audio", "Play", "Audio191341");
    }

    /**
     * Moves the playlist cursor first, so the list shows the selection even without a service. It
     * then pushes the playlist to the service and starts it with the play action and the index.
     * Clearing titleView makes the next refreshPlayerUi write the service's now-playing text.
     */
    private void playTrack(int index) {
        // Always update the playlist index
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The track is taken from the adapter, not from the playlist; an index the adapter does
        // not cover gives a null item and no playback.
        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                // Always update the audio service playlist
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                // startService keeps the service running on its own, independent of the binding
                // that onStop removes.
                final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                titleView = null;
                // When the service reference outlived an unbind, this binds again, and
                // onServiceConnected redraws the UI; otherwise the UI is redrawn right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Reconciles the activity and service playlists on every connect: an empty service list
     * receives this screen's playlist, a matching one replaces the local instance, and any pending
     * autoplay runs last. The shuffle and repeat indicators are then redrawn from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its reference unwrapped; the code below
            // checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // A service already paused on this playlist gets the blinking current time at once,
            // the same as a Paused broadcast would.
            if ((audioService != null) && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Nothing is reconciled until the playlist has arrived; a later
            // PlaylistManagerReceiver call syncs it through syncServicePlaylist instead.
            if ((playlist != null) && (audioService != null)) {
                // Get playlist from audio service
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                // A null or zero-size service playlist counts as empty.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    // Service playlist is empty - load it with the one from here
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Check whether service and activity playlists are compatible
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Replace activity playlist with service playlist
                        playlist = audioServicePlaylist;
                        // After this, the service and the adapter share one Playlist instance, so
                        // the index and shuffle order stay the same on both sides.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // Ensure recycler shows service playlist
                        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // The compatibility check runs against the possibly replaced playlist, so a
                // service paused on this same list is not restarted.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start playback from the beginning of the playlist
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the stored preferences, not the modes of whichever playlist
            // won the reconciliation.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only serviceBound changes; audioService and bindRequested stay as they are, so onStop
        // still unbinds and onStart will not rebind first.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // cache sync task
    final class CacheSyncTask extends AsyncTask {
        /**
         * Background pass that brings each tracked cache record in line with the files on disk and
         * the service's current track, returning whether anything changed. The activity field must
         * be assigned before execute, because every step reads the playlist and services through
         * it.
         */
        Audio191341 activity;

        /**
         * Cancellation needs no cleanup; onPostExecute does not run for a cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a completed pass that reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a non-null Boolean, so unboxing here cannot fail.
            final Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recycler != null) {
                final RecyclerView.Adapter oldAdapter = activity.recycler.getAdapter();
                if (oldAdapter != null) {
                    oldAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Uses one of two loops: with a service, playing and queued states are also updated;
         * without one, only the cached flag and the downloaded state are corrected.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            // Without a playlist or a bound cache service, no record is touched and the result is
            // false.
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Both settings are read once per pass, so a change during the loop takes effect
                // on the next run.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, each item is compared against
                    // AudioItem.empty() rather than the service's current item.
                    final AudioItem audioItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    updated = false;
                    // The loop also stops early when onStop cancels the task.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String trackUri = item.uri;
                            final boolean isService = item.isSameAs(audioItem);
                            // Untracked uris are skipped for cache fixes, but they can still
                            // receive a playing state below.
                            if (activity.cacheService.isTracked(trackUri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                // A pinned record whose file is gone, or whose caching is
                                // disabled, loses its flag.
                                if (cacheItem.cached) {
                                    // Unpin when the cached file is gone
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(trackUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Example: a DOWNLOADED record whose file exists gets flagged;
                                    // if the file is gone, the record falls back to NONE. Both
                                    // cases count as an update.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(trackUri, true);
                                    } else {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The state is read from the CacheItem obtained above, so changes
                                // made in this pass through setState are not seen here.
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when auto-download is on and the
                                // item is downloadable and not a live stream.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) && (!isPlaying || !isService)) {
                                    // A record still marked playing or streaming for a track the
                                    // service is not on is moved to STOPPED.
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            if (isPlaying && isService) {
                                // Update cache state from audio service track
                                if (activity.audioService.isPlaying()) {
                                    // The service's track is marked STREAMING or PLAYING according
                                    // to how it is being played.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A track that is neither playing nor paused keeps its state,
                                    // and continue skips the update flag.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                }
                                // Each playing or paused service track counts as a change, so the
                                // list is redrawn on every pass while the service is active.
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Service is not bound
                    final int itemCount = activity.playlist.size();
                    updated = false;
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String trackUri = item.uri;
                            if (activity.cacheService.isTracked(trackUri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(trackUri, true);
                                    } else {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            // The Boolean is handed to onPostExecute.
            return new Boolean(updated);
        }
    }

    /**
     * Each tick flips the current-time text between visible and invisible. blinkOn starts false,
     * so the first tick hides it. resetBlinker makes the text visible but leaves blinkOn as it
     * was.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * On connect, the cache service is called with switchTo for "audio_cache.dat" and then
     * mergeAndDelete for "Audio191341_cache.dat", in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio191341_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag and infoLoader are cleared; cacheService keeps its last reference.
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * The gate used by the receivers, buttons and seek bar. It is true only when both objects
     * exist and the service's playlist is the same playlist as this screen's.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;

        if ((audioService != null) && (playlist != null)) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * False for a missing cache service, a null or empty name, or a file that does not exist at
     * the path the cache service resolves. CacheSyncTask calls this off the main thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * With shareActionAllowed set, the share item is always shown as an action with its icon;
     * otherwise it is removed. The refresh item is kept only when needRefreshAction is true, and a
     * refresh requested earlier is started now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionAllowed) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                beginRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu helper with the same inflater.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu entries from the stored preferences each time the menu opens. Example: a
     * stored REPEAT_MODE of "ONE_TRACK" checks repeat_mode_single, and anything other than the two
     * named modes checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
                final MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled case returns true without calling super. The two shuffle cases apply their mode
     * but set handled to false, so the base handler also runs for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so setupPlaylistAdapter can restore
            // it when the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio191341_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio191341");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // The repeat entries need a playlist; without one they fall through to super
            // unhandled.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Builds the share text from the service's now-playing text and shareable uri when it
            // has a track, or else from the playlist's current item. Example: now-playing "Song"
            // with a shareable uri U gives the listening_to text for "Song", then a space, then U.
            // An empty result falls back to TrackNames.getName(pendingTrackIndex).
            case R.id.share: {
                String text = "";
                // When the service has a track, the playlist branch is skipped even if the text
                // stays empty.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeItem already wraps its result in listening_to.
                    text = describeItem(playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? getString(R.string.listening_to, TrackNames.getName(this, pendingTrackIndex)) : text;
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // setShuffleMode with a null message shows no toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The stop action goes to whatever service instance is referenced, whatever playlist
            // it is playing.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled ids, and the two shuffle entries, reach the base handler.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The context-menu group id encodes the action (6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the list index that onContextItemSelected reads
     * back. An invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if ((playlist != null) && playlist.isValidIndex(listIndex)) {
            final AudioItem item = playlist.getItem(listIndex);
            // A null item still gets a header, plus any sound and share entries, but no track-info
            // entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, so it is missing on devices without a
            // phone radio.
            if (ringtoneAllowed) {
                if (isPhoneCapable()) {
                    menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the list position; every handled group
     * returns true, even when its guards stop the action. Position -1 and unknown groups go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            final int group = item.getGroupId();
            switch (group) {
                // Track info: store the item and show the wait dialog; onPrepareDialog(3) then
                // starts the matching load task.
                case 6:
                    // Track Info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Each sound request first needs write-settings access (always granted below API
                // 23), then storage permission, after which setAsSound runs.
                case 1:
                    // Set ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(group, position);
                        } else {
                            // Ask permission to write settings
                            requestSettingsPermission(group, position);
                        }
                    }
                    break;

                case 2:
                    // Set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(group, position);
                        } else {
                            // Ask permission to write settings
                            requestSettingsPermission(group, position);
                        }
                    }
                    break;

                case 3:
                    // Set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(group, position);
                        } else {
                            // Ask permission to write settings
                            requestSettingsPermission(group, position);
                        }
                    }
                    break;

                // Share builds the text for the chosen item, not the one currently playing, and
                // falls back to the TrackNames name when describeItem returns empty.
                case 4:
                    // Share
                    if (shareAllowed) {
                        Intent contextIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, TrackNames.getName(this, pendingTrackIndex));
                                }
                                contextIntent = new Intent(android.content.Intent.ACTION_SEND);
                                contextIntent.setType("text/plain");
                                contextIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (contextIntent != null) {
                            startActivity(contextIntent);
                        }
                    }
                    break;

                // Download and play: builds a PLAY intent for the service with the index, player
                // type, playlist id, manager prefix, optional title and a pending reload of the
                // playlist file, then wraps it in a PendingIntent that the cache layer fires when
                // the download finishes.
                case 11:
                    // Download and play
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps each PendingIntent
                            // separate, since PendingIntents with equal intents and the same
                            // request code are otherwise shared and reused.
                            final int pendingId = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;
                            final Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            // The prefix and the load intent are passed as extras, so the service
                            // can reload this screen's playlist when the download completes.
                            serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio191341_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio191341_PlaylistManager.createLoadIntent(this, "Audio191341_playlist.json");
                            serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Flags 0 create the PendingIntent or return the existing one for
                            // identical parameters.
                            final PendingIntent pendingIntent = PendingIntent.getService(this, pendingId, serviceIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download is started through AudioCacheService with AUTOPLAY
                                // true.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getString(R.string.Audio191341_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio191341");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only: the same downloadable, non-live guard as above, with AUTOPLAY
                // false on the intent path.
                case 12:
                    // Download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; there is no intent fallback.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track with the same analytics event.
                case 14:
                    // Play this
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio191341_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio191341");
                    break;

                case 15:
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio191341_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio191341");
                    break;

                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; any other row is ignored.
                case 16:
                    // Only applies to the current track of the playing playlist
                    if (audioService != null && playlist != null) {
                        final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaying && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    // Only applies to the current track of the playing playlist
                    if (audioService != null && playlist != null) {
                        final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaying && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Resets the stored progress to zero. For the current playing track it also seeks
                // the service to 0; for other rows it needs the cache service. The list is redrawn
                // only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            progressReset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            final RecyclerView.Adapter oldAdapter = recycler.getAdapter();
                            if (oldAdapter != null) {
                                oldAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly, or through a DELETE intent to
                // AudioCacheService when unbound.
                case 19:
                    // Clear from cache
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups are passed to the base class.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Remembers the request, then either asks for storage permission (after a rationale dialog if
     * the system advises one) or, when it is already granted, sets the sound at once. The group
     * number doubles as the request code that onRequestPermissionsResult switches on.
     */
    private void requestStoragePermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingTrackPosition = position;

        // Types other than 1 to 3 still pass through here, but they set no sound in either branch.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Storage permission not granted

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only the positive button asks again; the negative button, any other button and a
                // cancel all drop the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask again, then call operation
                                        ActivityCompat.requestPermissions(Audio191341.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // No permission, no operation
                                        pendingPermissionRequest = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // No permission, no operation
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
            } else {
                // Ask for permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We have the permission, go ahead and use it
            switch (type) {
                // Maps the menu group to the RingtoneManager type: 1 ringtone, 2 notification, 3
                // alarm.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared right after use so a later permission result cannot repeat the action.
            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by "which"; dismissing with back
     * or by tapping outside calls the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes 1 to 3 set the matching sound for pendingTrackPosition when the first result
     * is granted. The pending fields are cleared afterwards for every code, including ones passed
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults array, as on an interrupted request, sets nothing.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen;
     * onActivityResult with request code 50 resumes the request from the stored values.
     */
    private void requestSettingsPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingTrackPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system settings screen for this app
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS expects a "package:" uri naming
                                // this application.
                                intent.setData(Uri.parse("package:"+ "com.dalvitix.dev36.nigerianmusicandartistes"));
                                // The request code 50 is the one onActivityResult checks.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // No permission, no operation
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // No permission, no operation
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Below API 23, write-settings access needs no runtime grant, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the task fields at once, then on the handler closes the wait dialog and fills the
     * info fields. Metadata that is null, or the very instance returned by TrackMetadata2.empty(),
     * gives only the item title and no stats text.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Hide waiting dialog
                    removeDialog(3);

                    // Show Track Info dialog
                    if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
                        // Example: item title "A" with song title "B" gives "A", two line
                        // separators, then "B".
                        final String br = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status picks the online string; zero picks offline.
                        final int statusResource = metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(statusResource) + br +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata has no artist, album or year, so those groups are hidden in
                    // the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Setting showingTrackInfo before showDialog(2) is what makes onPrepareDialog
                    // fill the view.
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the url equals the last url that
                    // failed.
                    if (isNewInfoUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null url or one equal to lastInvalidUrl. Example: after a fetch of U fails with
     * code -1, isNewInfoUrl(U) is false until lastInvalidUrl changes.
     */
    private boolean isNewInfoUrl(String url) {
        return (url != null) && !url.equals(lastInvalidUrl);
    }

    /**
     * Creates the managed dialogs: 2 shows track info and 3 is the wait spinner. The framework
     * caches a created dialog and calls onPrepareDialog before each show, while removeDialog
     * discards it so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;
        switch(id) {
            case 2:
                // Track Info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a closed dialog is not reopened
                // after rotation.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Indeterminate because the info tasks report no progress.
            case 3:
                // Wait until loaded
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner stops the running task and forgets the item; with no task
                // running, the dialog simply closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For dialog 2, copies the info fields into the view and hides every group whose text is null
     * or empty. For dialog 3, starts the fetch that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            case 2:
                // Track Info
                if (showingTrackInfo && (trackInfoView != null)) {

                    // An empty title shows the track_has_no_title string instead.
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist group
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    // The artist, album, year, stats and description groups follow the same
                    // pattern: heading, divider and text are all visible when the text is
                    // non-empty and all GONE otherwise.
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                    // Album group
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                    // Year group
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                    // Shoutcast stats group
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                    // Description group
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a post, after layout, because
                            // scrolling before layout has no effect. It is restored only when a
                            // description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                break;
            // Starts the fetch; each path ends with a handler post that removes dialog 3 and,
            // except for a null item, shows dialog 2.
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream metadata over the network, unless their url failed
                    // before, in which case empty metadata is shown at once.
                    if (item.type.isLiveStream()) {
                        // Get metadata
                        if (isNewInfoUrl(item.uri)) {
                            // Get metadata in background task
                            pendingItem = item;
                            // The success callback hands the result to showTrackInfo, which clears
                            // the task fields and shows the dialog through the handler.
                            MetadataTask.DownloadCallback trackInfoCallback = new MetadataTask.DownloadCallback() {
                                @Override
                                public final void onMetadataDownloaded(TrackMetadata2 metadata) {
                                    loadTask = null;

                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public final void onError(String url, int errorCode) {
                                    // Only codes -3 and -1 record the url as lastInvalidUrl.
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastInvalidUrl = url;
                                    }
                                }
                            };
                            // loadTask is set before execute so the spinner's cancel listener can
                            // reach the task.
                            MetadataTask metadataTask = new MetadataTask(trackInfoCallback);
                            loadTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            // show track info
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    } else {
                        // Get asset/file length and average bitrate
                        pendingItem = item;
                        // Files and assets report their tags, duration and bitrate through this
                        // listener; a null result shows only the title.
                        MetadataListener trackInfoCallback = new MetadataListener() {
                            @Override
                            public final void onMetadataLoaded(final TrackMetadata fileInfo) {
                                loadTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Hide waiting dialog
                                            removeDialog(3);

                                            // Show Track Info dialog
                                            if (fileInfo != null) {
                                                final String br = System.getProperty("line.separator");
                                                if (fileInfo.title.length() > 0) {
                                                    trackInfoTitle = item.title + br + br + fileInfo.title;
                                                } else {
                                                    trackInfoTitle = item.title;
                                                }
                                                trackInfoAlbum = fileInfo.album;
                                                trackInfoArtist = fileInfo.artist;
                                                trackInfoYear = fileInfo.year;
                                                // Example: the stats text becomes the duration
                                                // through TimeFormatter, a line separator, then the
                                                // bitrate string.
                                                trackInfoShoutcast = getString(R.string.file_duration_format,
                                                        TimeFormatter.format(fileInfo.duration)) +
                                                        br +
                                                        getString(R.string.file_bitrate_format,
                                                                fileInfo.bitrate);
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                            }
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened through the AssetManager and other uris go to
                        // FileInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                            loadTask = assetInfoTask;
                            try {
                                final String assetPath;
                                final String filename = item.uri;
                                // Example: folder "music" with uri "a.mp3" opens "music/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                final String sourceFolder = (playlist != null) ? playlist.folder : null;
                                if ((sourceFolder == null) || "".equals(sourceFolder)) {
                                    // No asset source path
                                    assetPath = filename;
                                } else {
                                    // Source path must be included in asset name
                                    assetPath = sourceFolder + "/" + filename;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor; the catch below then shows an error
                                // dialog instead.
                                assetInfoTask.execute(new AssetFileDescriptor[] {
                                        getAssets().openFd(assetPath) });
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Hide waiting dialog
                                            removeDialog(3);

                                            // Show error message
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = getString(R.string.file_error_unable_to_open);
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // The uri string is passed to the file task unchanged.
                            FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
                            loadTask = fileInfoTask;
                            fileInfoTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // error: could not get audio item
                    if (handler != null) {
                        // With no item to describe, only the spinner is closed.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                // Hide waiting dialog
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted, the stored
     * sound request moves on to the storage step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            // Both stored values must still be set, since a dialog cancel in the meantime resets
            // them to -1.
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1)
                        && (pendingTrackPosition != -1)) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts a device as phone-capable when no TelephonyManager is returned or when its phone type
     * is anything but PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, ringtone only on phone-capable devices. It then hands the item, folder and type
     * to SetRingtoneService.
     */
    private void setAsSound(int position, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set live stream as ringtone
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Can't set ringtone on WiFi only device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The playlist folder goes along with the item, so the service can find
                        // asset tracks the same way the track-info code does.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    // error: could not get selected item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // error: no playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // no external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String itemName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                itemName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                itemName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                itemName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return itemName;
    }

    /**
     * Builds share text. For example, title T with album A and year Y gives "T (A, Y)". Artist B
     * alone gives "T (B)". A URL item then gets " " plus its location. A missing title falls back
     * to the location. A non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String text;
        text = "";
        if (audioItem != null) {
            final String trackName = audioItem.title;
            if ((trackName != null) && (trackName.length() > 0)) {
                String name = trackName;
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only non-empty tags are used; with none, the name stays the bare title.
                if (hasAlbum || hasArtist || hasYear) {
                    // File has audio metadata tags
                    name += " (";
                    if (hasAlbum) {
                        // Album
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            // Artist
                            name += artist;
                            if (hasYear) {
                                name += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                // Year
                                name += year;
                            }
                        }
                    }
                    name += ")";
                }
                // Only items whose uri is shareable get the location appended.
                if (audioItem.hasShareableUri()) {
                    // Add track location
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += audioItem.uri;
                }
                text = name;
            } else {
                // get filename
                final String urlString = audioItem.uri;
                // An item with neither title nor uri yields "", which callers replace with the
                // TrackNames fallback.
                if ((urlString != null) && (urlString.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }
        if (text.length() == 0) {
            return text;
        }
        // Only non-empty text is wrapped, so callers can test for length 0.
        return getString(R.string.listening_to, text);
    }

    /**
     * Routes the transport buttons. Play and pause go to the service; prev and next go to the
     * service only while it plays this playlist, and otherwise just move the local cursor. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play pushes this playlist to the service, even a null one, and starts at the
            // playlist's current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getString(R.string.Audio191341_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio191341");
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
                // Without service playback, prev and next only move the local cursor and redraw
                // the list; nothing is played.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Each toggle saves the new mode and shows a confirmation toast.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // cycle through repeat modes
                switch (loadRepeatMode()) {
                    // Example: ONE_TRACK goes to ALL_TRACKS with the repeating_all_songs toast.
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

    /**
     * Only changes made by the user are handled. The service seeks only while it plays this
     * playlist, but the time text follows the thumb whenever a service exists.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // If from user, update audio service play position and current time text
            if (fromUser) {
                if (audioService != null) {
                    // Only if audio service is playing this playlist
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    // Update display
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        }

        @Override
        public final void onStartTrackingTouch(android.widget.SeekBar seekBar) {

        }

        @Override
        public final void onStopTrackingTouch(android.widget.SeekBar seekBar) {

        }
    };

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the preferences, then
     * shows an optional toast. commit writes the preferences synchronously before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // save in audio service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // save in playlist
        if (playlist != null) {
            // The service and the local playlist are set separately, so both follow the new mode
            // even when they are different objects.
            playlist.repeatMode = repeatMode;
        }
        // save in mode indicator
        updateRepeatIndicator(repeatMode);
        // save in app preferences
        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // display
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Every choice of SHUFFLE reshuffles the local playlist. The service playlist is reshuffled
     * only when hasSameOrder reports that its order differs from the freshly shuffled local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        // save in playlist
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // start fresh
                playlist.shuffle();
            }
        }
        // save in audio service playlist
        final Playlist aPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = playlistMode;
            // With no local playlist, the service playlist is always reshuffled when SHUFFLE is
            // chosen.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // start fresh
                if ((playlist != null) ?
                        (!aPlaylist.hasSameOrder(playlist)) : true) {
                    aPlaylist.shuffle();
                }
            }
        }
        // save in mode indicator
        updateShuffleIndicator(playlistMode);
        // save in app preferences
        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        // display
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
     * name that is not a constant. The playlist, service and OFF fallbacks apply only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            final String repeatAsStringInPrefs = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatAsStringInPrefs);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            final String shuffleAsStringInPrefs = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleAsStringInPrefs);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible), and with a playlist also
     * its player state and current index, to the activity-private preferences.
     * setupPlaylistAdapter scrolls back to "listIndex".
     */
    private void savePlaybackState() {
        // Save playback state in application preferences
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index == -1 ? 0 : index;
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState must be non-null here, because name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress; without the item, the request
     * is stored in startProgressPending and replayed by onCreateOptionsMenu.
     */
    private void beginRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            // Can't show refresh progress until menu prepared
            startProgressPending = true;
        }
    }

    /**
     * Always clears the pending flag, even when there is no item to collapse.
     */
    private void endRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Polls the service position once per second while it is playing and stops rescheduling as
     * soon as it is not. A -1 position is passed to the seek bar, which clamps it into its range,
     * and the time text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // onStop sets seekBar to null, which stops the polling until refreshPlayerUi finds
                // the seek bar again.
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        // set progress
                        seekBar.setProgress(position);
                        // display current time
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // set progress
                        seekBar.setProgress(position);
                        // display current time zero
                        setCurrentTime("0:00");
                    }
                    // reschedule self if playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	/**
	 * Looks the seek bar up again each time. While the service plays this playlist it sets max,
	 * progress, times and the title, starts polling if playing, and attaches the listener.
	 * Otherwise it resets everything to the no-track state and redraws the list.
	 */
	private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                // audio service active
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten when the title view had to be looked up again, when
                    // there is no status, or when the status is still no_track; otherwise a title
                    // set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getCurrentPosition();
                    // A -1 position or duration means unknown, and both times then show 0:00.
                    if (position != -1) {
                        // set progress
                        seekBar.setProgress(position);
                        // display current time
                        final String timeString = TimeFormatter.format(position);
                        setCurrentTime(timeString);
                    } else {
                        // Not playing
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        final String duration_string = TimeFormatter.format(duration);
                        setTotalTime(duration_string);
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is attached only in the active branch; in the inactive branch the
                // seek bar is disabled, so user drags are not possible there.
                seekBar.setOnSeekBarChangeListener(seekBarChange);

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();
                final RecyclerView.Adapter oldAdapter = recycler.getAdapter();
                if (oldAdapter != null) {
                    oldAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to read "Audio191341_playlist.json" if it is no older than the given age.
     * Replies arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio191341.PlaylistManager.action.LOAD",
                null, this, Audio191341_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio191341_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent, so the manager saves exactly this object.
     */
    private void savePlaylist() {
        // Save current playlist
        final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio191341.PlaylistManager.action.SAVE",
                null, this, Audio191341_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio191341_playlist.json");
        Audio191341_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when music is playing and the
     * service is on this playlist; example: playing another screen's list still shows play here.
     */
    private void updatePlayButtons(boolean musicPlaying) {
        // Toggle Play and Pause buttons
        final boolean show_pause = musicPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show_pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show_pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to the primary color and keeps the current drawable; the other
     * cases reset the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        final ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. In the ALL_TRACKS case the second setColorFilter
     * replaces the first, so the tint that takes effect is primaryColor with SRC_IN.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() == 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The total and current time views are cached after the first lookup and are not cleared in
     * onStop.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text can still be saved and
     * compared later.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Does nothing until setCurrentTime has cached the time view, because both the stop and the
     * visibility reset need it.
     */
    private void resetBlinker() {
        if ((blinker != null) && (currentTimeView != null)) {
            // Stop timer to reset blink back to visible time
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the audio service onto the given playlist, keeping its current track where possible.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() is called before the comparisons below.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that neither matches nor is the same playlist is left in
                    // place; the early return also skips the setPlaylist below.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        // Playlists incompatible
                        return;
                    }
                    // The service's own index is kept when the item at that index is the service's
                    // current item. Otherwise the current item is searched for in the loaded list,
                    // first by item and then by uri.
                    int nowPlaying = servicePlaylist.getCurrentIndex();
                    if (nowPlaying == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(nowPlaying),
                                    audioService.getCurrentItem())) {
                        // Locate the audio service's current track in the loaded playlist
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            nowPlaying = loadedPlaylist.indexOf(item);
                            if (nowPlaying == -1) {
                                nowPlaying = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            nowPlaying = -1;
                        }
                    }
                    // Example: the service's current item is found at index 7 of the loaded list,
                    // so the loaded list's cursor moves to 7; a -1 result leaves the cursor
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(nowPlaying)) {
                        loadedPlaylist.setCurrentIndex(nowPlaying);
                    }
                }
                // The player state is copied whenever the service had a playlist, including when
                // the lists already matched.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into UI updates, but only while the service plays this playlist;
     * every other broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // Not playing current playlist
                return;
            }
            // The STATE extra must hold the name of a PlaybackState constant, because valueOf
            // throws for a null or unknown value.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                // Media player state change
                final String playerStateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
                switch (playerState) {
                    // Preparing shows the pause button and clears the progress before any position
                    // is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Update buttons
                        updatePlayButtons(true);
                        // Stop blinker/reset display
                        resetBlinker();
                        // Clears seek bar progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Set current playback time to zero
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Clears seek bar progress
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Set current playback time to zero
                        setCurrentTime("0:00");
                        // Set play and pause button visibility
                        updatePlayButtons(false);
                        // Stop blinker/reset display
                        resetBlinker();
                        // Clear track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked only when it is not already no_track, so the
                            // no-track label stays.
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything through refreshPlayerUi, which also starts the
                    // position polling.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        resetBlinker();
                        break;
                    // Paused starts the blinking time; the other states stop it through
                    // resetBlinker.
                    case Paused:
                        // Set play and pause button visibility
                        updatePlayButtons(false);
                        // Start blinking the current time
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so rows can show the new state.
                RecyclerView.Adapter oldAdapter = recycler.getAdapter();
                if (oldAdapter != null) {
                    oldAdapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                // Play position changed, update progress bar
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    final int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now Playing text changed
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. With the service stopped and a title other than
                // no_track showing, the title is blanked instead, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // No track
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Stopped, but not on "No Track"
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                // Reached only for the ERROR action; a missing message leaves the title unchanged.
                String errorMsg = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Applies manager replies. Loaded and expanded lists replace the local playlist, get the
     * stored modes, are synced into the service and shown in the list. Not-loaded starts an
     * expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or is on the old local one.
                boolean musicPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences rather than from the loaded file, so the user's
                // current choice wins.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playlistMode = loadShuffleMode();

                final Playlist loadedPlaylist = Audio191341_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Save playlist for playback and display
                    playlist = loadedPlaylist;
                    // Restore repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Syncing before setupPlaylistAdapter lets its autoplay check see the service
                    // already on this playlist.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();

                    // Ensure UI is in sync with restored state
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Refresh cached file
                    savePlaylist();

                    // Sets the service playlist again for the case where syncServicePlaylist
                    // returned early.
                    if (musicPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Ensure seek bar is set up
                    refreshPlayerUi();
                    // Matches onServiceConnected: a service already paused on this playlist starts
                    // the blinker.
                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand playlist now
                expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that no save is requested (the manager saves after
                // expanding) and the refresh progress ends even when no playlist came back.
                boolean musicPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playlistMode = loadShuffleMode();

                final Playlist loadedPlaylist = Audio191341_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Save playlist for playback and display
                    playlist = loadedPlaylist;
                    // Restore repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();

                    // Ensure UI is in sync with restored state
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (musicPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not an expanded playlist was available.
                endRefresh();
            } else if (!"com.dalvitix.dev36.nigerianmusicandartistes.Audio191341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev36.nigerianmusicandartistes.Audio191341.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws for
                // an unknown name.
                final String statusName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        // Only an expansion error stops the refresh progress; load and save errors
                        // change nothing here.
                        case ERROR_EXPANDING: {
                            endRefresh();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

}
