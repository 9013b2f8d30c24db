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
import android.text.format.DateUtils;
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

public class Audio189858 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Used by showTrackInfo to stack the item title, the song title and the metadata lines into
     * multi-line dialog text.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Bundle keys for the instance state. onSaveInstanceState writes each one and onCreate reads
     * it back, so a key renamed in only one place makes the value return as null, false or 0.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Keys in the activity-private preferences written by saveListState. updatePlaylistView reads
     * the list position with the literal "listIndex", so this key must stay equal to that literal.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";
    /**
     * Gives "Audio189858_playlist.json". The same name goes to the LOAD, SAVE and EXPAND requests
     * and to createLoadIntent, so a playlist saved by one request is found by the others.
     */
    private static final String PLAYLIST_MANAGER_FILE_NAME = "Audio189858" + "_playlist.json";

    /**
     * Static, so every instance of this activity shares one resolver.
     */
    private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

    @Override
    protected final boolean resolveTheme() {
        return themeResolver.resolve(this, "none");
    }

    /**
     * Java classes containing customizations
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Human-readable activity title for display by the Activity
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio189858_activity_title);
    }

    /**
     * Initialize the Activity content view.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The list view and its layout manager; saveListState and updatePlaylistView use the manager
     * to record and restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it is null until the first
     * connection; every use checks for null.
     */
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects. When it is null, the cache actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when the contents match, and the manager's playlist replaces it on PLAYLIST_LOADED
     * or PLAYLIST_EXPANDED.
     */
    private Playlist currentPlaylist;
    /* Task for updating the cache states of the list */
    private CacheUpdateTask cacheUpdateTask;
    /* Dialog view for displaying the actual track info */
    private View trackInfoView;
    /* Saved y scrolling position of the track info view */
    int trackInfoScrollY;
    /* Track info */
    String trackInfoTitle;
    /**
     * Together with trackInfoTitle, these hold the text of the track-info dialog. showTrackInfo
     * writes them, onPrepareDialog reads them, and they go through the saved Bundle so the dialog
     * can be rebuilt after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private TrackInfoLoader trackInfoLoader;
    /* Pending stuff */
    AudioItem pendingItem;
    /**
     * The running track-info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is cleared when showTrackInfo runs or when opening an asset fails.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stays -1 in this code; it is passed to TrackNames.getName whenever the share text would
     * otherwise be empty.
     */
    int fallbackIndex = -1;
    /**
     * Compared with a live stream's uri in isNewTrackInfo. A match skips the metadata fetch and
     * shows the dialog without metadata. The field is restored from the Bundle in onCreate.
     */
    volatile String lastBad7Html;
    /**
     * True when the track resources can be expanded. It selects between the playlist-manager path
     * and the path that builds the list directly from resource arrays, in onCreate, onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready.
     * onServiceConnected and updatePlaylistView clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefresh runs before the options menu exists. onCreateOptionsMenu then starts
     * the refresh progress once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item. It is set true for expandable
     * playlists and restored from the Bundle.
     */
    private boolean needRefreshAction;
    private boolean cacheBound;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel. It is saved
     * so that a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm, or -1 for none. The value doubles as
     * the permission request code, so onRequestPermissionsResult maps codes 1 to 3 back to sound
     * types.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /* Playlist type */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /* Primary and secondary colors */
    private int primaryColor = -536870913;
    /**
     * Both colors keep this initial value only until applyColors replaces them from the theme or
     * from an explicit text color.
     */
    private int secondaryColor = -536870913;

    /* Music control views */
    private TextView trackTitleView;
    /**
     * seekBar and trackTitleView are set to null in onStop and looked up again later. A null
     * trackTitleView also makes refreshPlaybackUi rewrite the title.
     */
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private ImageButton playButton;

    private ImageButton pauseButton;

    /* Music controls background color */
    private int controlsBackground;

    /* Track title */
    private String statusText;

    /* Context menu and share options */
    private boolean ringtoneEnabled = false;
    /**
     * The ringtone, notification and alarm entries start disabled, so onCreateItemContextMenu
     * leaves them out. Sharing starts enabled.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /* Control the AudioService binding */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. It keeps onStart from binding a second
     * time while a connection is still pending, and lets onStop unbind a binding that has not
     * connected yet.
     */
    private boolean serviceStarting = false;
    /**
     * Runs on each connection. It takes the service instance from the binder and refreshes the
     * controls, then reconciles the activity's playlist with the service's playlist, and finally
     * consumes any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference that can yield null, so the steps below check
            // audioService again before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A service already paused on this playlist makes the current-time label blink, the
            // same way a Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // If the contents of the playlists are the same, use the service playlist
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;

                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {

                    // The service has no playlist yet, so give it the current playlist
                    audioService.setPlaylist(currentPlaylist);

                    audioService.startPosition = 0;

                    audioService.setAutoResume(false);
                }

                // An explicit track from the AutoPlayTrack extra takes priority over the generic
                // autoPlayPending request to start at track 0. Either request is cleared once
                // used, so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Both indicators are redrawn from the stored preferences, because the service
            // connection can arrive after onCreate has drawn them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared. The audioService reference stays until onDestroy, so calls
            // made through it after a disconnect reach the old instance.
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache service is switched to the shared file "audio_cache.dat", and then the
     * file named for this activity is passed to mergeAndDelete. The two calls run in this order on
     * every connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchTo("audio_cache.dat");

            cacheService.mergeAndDelete("Audio189858_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // Drops the loader together with the cache binding.
            trackInfoLoader = null;
        }
    };

    /* Blinking stuff */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label once. Starting from blinkOn false, the first tick hides
            // the current time and the second shows it again, so a paused track shows a flashing
            // position until stopBlinking restores visibility.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    /* Handler for progress updates */
    private final Handler handler = new Handler();
    /**
     * Copies the service position into the seek bar and the time label, then reposts itself every
     * 1000 ms only while the service reports that it is playing. After a pause the chain ends, and
     * refreshPlaybackUi must post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    // A position of -1 means the service has none; the label then shows 0:00 in
                    // place of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /* Display rotation at creation */
    private int displayRotation = -1;

    /**
     * The track index to start once the service connects, read from the AutoPlayTrack extra on a
     * fresh start and from the Bundle after recreation. onSaveInstanceState stores it, so an index
     * already consumed (-1) does not replay after a rotation.
     */
    private int autoPlayTrack = -1;

    /**
     * Order matters here. The controls are inflated and wired first, then the saved state is
     * restored, then the auto-play index is read, and only then does the playlist load, expand or
     * build start, because those steps read the restored flags.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Call the super with customizations active
        super.onCreate(savedInstanceState);

        // Initialize the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setActivityTitle(R.string.Audio189858_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the music_controls layout into the stub. NO_ID as the inflated id lets the
        // inflated view keep the id given in its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set play and pause click listeners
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set the shuffle and repeat indicator click listeners
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is laid out vertically by a LinearLayoutManager.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the state from the savedInstanceState Bundle (default to false when null)
        boolean state;
        if (savedInstanceState != null) {
            // state ends up true when the track-info dialog was showing or a track-info fetch was
            // pending. Below, it decides whether the saved playlist is loaded without the one-day
            // age argument.
            showingTrackInfo = state = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                state = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restoring the status text puts the last title or error message back in the controls
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            state = false;
        }

        // Handle the intent extras
        Intent intent = this.getIntent();
        if (intent != null) {
            // After recreation, the index comes from the Bundle rather than the intent, because
            // the intent still carries the original extra and would start the same track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Set flags
        autoPlayPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is sent here.
        if (!Audio189858_PlaylistManager.isLoadingOrExpanding(this)) {

            // Decided from the track type and file arrays. An expandable playlist goes through the
            // manager and gets a refresh menu action.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio189858_track_types, R.array.Audio189858_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist, checking its age only for a fresh start
                if (state) {
                    // Passes 0 when recreating with track info, and DAY_IN_MILLIS (86,400,000 ms)
                    // on a fresh start, as the maximum age of the saved file.
                    loadPlaylist(0);
                }
                else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
            else {
                // The non-expandable path builds the playlist synchronously from the resource
                // arrays and shows it at once. The path and id match those set in
                // requestPlaylistExpand.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio189858/playlist_555693_214224_189858";
                builder = builder.addTracks(this, R.array.Audio189858_track_files,
                        R.array.Audio189858_track_titles, R.array.Audio189858_track_descriptions,
                        R.array.Audio189858_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                // The id is the activity's class name, the same id used on the expand path.
                builder.id = this.getClass().getName();
                currentPlaylist = builder.build();
                updatePlaylistView();
            }

        }
        else {

            // With a saved Bundle, the restored playlistExpandable and needRefreshAction are kept.
            // Only a fresh start recomputes them while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio189858_track_types, R.array.Audio189858_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio189858_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet at this point, so startRefresh records
                // startProgressWhenReady and onCreateOptionsMenu starts the progress later.
                startRefresh();
            }
        }

        // Let the hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad banner
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the screen rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation at creation is kept in displayRotation.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set up colors for the UI
        applyColors(-1);
    }

    /**
     * With textColor -1 the primary color comes from the toolbar theme's foreground; otherwise
     * textColor is used. If the theme attribute resolves to 0, primaryColor keeps its previous
     * value. The secondary color starts as the primary and is then derived from the theme. The
     * shuffle and repeat indicators get the secondary color; the buttons, times and title get the
     * primary.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {

            // Default the primary color to the theme primary text color
            int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resourceId));
            }
        }
        else {
            primaryColor = textColor;
        }

        // Default the secondary color to the theme secondary text color or primary text
        secondaryColor = primaryColor;
        int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resourceId), primaryColor);
        }

        // Set up colors for the player button views
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A controlsBg of -1 leaves the controls background unchanged. textColor is passed on to
     * applyColors, where -1 again means use the theme.
     */
    @Override
    protected final void applyThemeColors(final int controlsBg, final int textColor) {
        if (controlsBg != -1) {
            controlsBackground = controlsBg;

            LinearLayout controlsLayout = ((LinearLayout) findViewById(R.id.music_controls));
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackground);
            }
        }

        applyColors(textColor);
    }

    /**
     * Returns "audio_event".
     */
    private static final String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each receiver is created and registered only when its field is null, and onStop unregisters
     * it and sets the field back to null. This pairing keeps a receiver from being registered
     * twice across start and stop cycles.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if it isn't already bound
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START",
                    null, this, AudioService.class);
            // The service is started with player type 0.
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the Intent receivers
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio189858.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189858.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189858.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs with whatever audioService reference is held. On a first start it is still null, so
        // the controls show the no-track state until onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists react here. If the manager reports EXPANDED the list is expanded
     * again; if it reports SAVED the saved file is reloaded with the one-day age argument. Other
     * statuses send nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Expand the playlist again if it is in the expanded status, or reload it if it is saved
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio189858_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * The scroll position is saved on every pause, so updatePlaylistView can restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        // Reload the ad banner
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds the playback service and unregisters all three receivers.
     * After that, the cached views are dropped and a blinking time label is left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio189858_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes the next refreshPlaybackUi look the views up again, and rewrite the
        // title because trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Collapses the refresh progress and clears startProgressWhenReady, so a later
        // onCreateOptionsMenu does not restart it.
        stopRefresh();
    }

    /**
     * The track-info task is cancelled before super.onDestroy, and the service reference is
     * dropped only here, not in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that a non-configuration instance was requested. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save UI state changes to the savedInstanceState.
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // pendingItem is stored only when a fetch is pending. onCreate treats a non-null restored
        // item as a reason to reopen track info.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBad7Html);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing. Otherwise the Bundle gets
        // no scroll value and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sends the manager a playlist shell through the static setCurrentPlaylist before starting it.
     * The shell carries the same path, id and current shuffle and repeat modes, and the intent
     * carries the resource array ids, the file name and a request to save after expanding. The
     * result comes back as PLAYLIST_EXPANDED, or as ERROR with an ERROR_EXPANDING status.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189858.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio189858_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio189858/playlist_555693_214224_189858";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio189858_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio189858_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio189858_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio189858_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio189858_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILE_NAME);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the position saved by saveListState (default 0) and finally handles any pending auto-play.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_audio189858));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Scroll to the saved position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedScrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedScrollPosition);
            }
        }

        // Handle a pending auto play
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    // Returns early without a pending request; autoPlayPending is already false in
                    // that case.
                    return;
                }
                boolean playingCurrentList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrentList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions are ignored, so a click with no valid adapter position does nothing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        buildEventName();
        getString(R.string.Audio189858_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio189858");
    }

    /**
     * Sets the playlist cursor, then looks the item up through the adapter, whose positions equal
     * playlist indexes. It then pushes the playlist to the service and starts the play action with
     * the index. Without a bound service nothing plays and only the cursor moves.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio189858.this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the title view makes refreshPlaybackUi replace the title with the
                // service's now-playing text.
                trackTitleView = null;
                // If the connection has dropped, the same play intent is used to bind again, and
                // onServiceConnected refreshes the controls once it connects.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. The list position uses the
     * separate getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, to the activity's playlist and to the indicator, then
     * stores it under REPEAT_MODE with a synchronous commit. A null or empty toastMessage shows no
     * toast, which is how the menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Turning shuffle on reorders the activity's list. The service's list is shuffled too unless
     * hasSameOrder reports it already matches the activity's order; with no activity list it is
     * always shuffled. Turning shuffle off only sets the mode and does not restore the original
     * order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true)) {
                    servicePlaylist.shuffle();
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name goes through RepeatMode.valueOf, which never returns null; a name that is
     * not a RepeatMode constant throws IllegalArgumentException. The fallback chain (playlist,
     * then service, then OFF) therefore runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first completely visible row, using 0 when none is fully visible, together with
     * the playlist's player state and current index. commit writes synchronously before the
     * activity is paused.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisiblePosition);
                    if (currentPlaylist != null) {
                        editor.putString(PLAYER_STATE_KEY, currentPlaylist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows share as an always-visible action, or removes it. The refresh item is kept only when
     * needRefreshAction is set, and is stored so startRefresh can expand it. A refresh requested
     * before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Each time the menu opens, the checked submenu entries are taken from the stored modes:
        // SEQUENTIAL checks "off", and any other shuffle mode checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu showSubMenu = item.getSubMenu();
            if (showSubMenu != null) {
                MenuItem showItem = showSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (showItem != null) {
                    showItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu showSubMenu = item.getSubMenu();
            if (showSubMenu != null) {
                int id;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem showItem = showSubMenu.findItem(id);
                if (showItem != null) {
                    showItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A false handled value passes the item on to super.onOptionsItemSelected. The repeat entries
     * report handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast t = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                t.show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expand request, so the list returns to
                // the same row once PLAYLIST_EXPANDED rebuilds it.
                saveListState();
                requestPlaylistExpand();
                buildEventName();
                getString(R.string.Audio189858_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio189858");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            // Repeat modes
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.share:

                String nowPlaying = "";
                // With a track loaded in the service, the share text is built from the service's
                // now-playing text, skipping the no_track placeholder, plus a space and the item
                // uri when that uri is shareable. For example, title "Song" with a shareable uri
                // gives the listening_to text for "Song", then a space, then the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(currentPlaylist.getCurrentItem());
                }
                // An empty result falls back to the name TrackNames gives for fallbackIndex.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, TrackNames.getName(this, fallbackIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The guard used throughout: true only when the service exists and isSamePlaylist matches its
     * playlist with the activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry uses its group id as the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the track index as its item id. onContextItemSelected decodes both. An item that
     * cannot be read still gets a generic header and the optional entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        /* Add a context menu only when the index is valid and there is a current playlist. */
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu
                        .add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, as reported by isTelephonyAvailable.
            if (ringtoneEnabled &&
                    isTelephonyAvailable()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track index. Groups 11 to 19 are handled here as well, although
     * onCreateItemContextMenu adds only groups 1, 2, 3, 4 and 6. A handled group returns true even
     * when its inner conditions skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 follow one pattern. If system settings can be written, the request
                // goes straight to the storage permission step; otherwise write-settings access is
                // asked first, and onActivityResult (code 50) resumes the request afterwards.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(1, index);
                        }
                        else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(2, index);
                        }
                        else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(3, index);
                        }
                        else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                // Shares the selected item's text rather than the playing track's, falling back to
                // the fallbackIndex name when getNowPlayingText returns empty.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (currentPlaylist != null) {
                            AudioItem selectedItem = currentPlaylist.getItem(index);
                            if (selectedItem != null) {
                                String nowPlaying = getNowPlayingText(selectedItem);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, TrackNames.getName(this, fallbackIndex));
                                }
                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Both branches record pendingItem and show the progress dialog 3. onPrepareDialog
                // picks the fetch method from the item type and starts it.
                case 6: {
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(index);
                        if (selectedItem != null) {
                            if (selectedItem.type.isLiveStream()) {
                                pendingItem = selectedItem;
                                showDialog(3);
                            }
                            else {
                                pendingItem = selectedItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                }
                // Download-then-play. A PLAY intent carries the track index, player type 0, the
                // playlist id, the manager's action prefix and the title. Next to it goes a
                // PendingIntent for loading the saved playlist file, so the play request can
                // restore this playlist. Each PendingIntent gets its own IdGenerator request code,
                // so two requests do not resolve to the same PendingIntent.
                case 11:

                    // Download the track into the cache and play it from there
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(index);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            int startServiceId = IdGenerator.next();

                            // Create pending service intent that plays the cached item
                            Playlist openingPlaylist = currentPlaylist;
                            String itemTitle = selectedItem.title;
                            Intent cachePlayIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                                    null, Audio189858.this, AudioService.class);
                            cachePlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
                            cachePlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                            if (openingPlaylist != null) {
                                cachePlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", openingPlaylist.id);
                            }
                            cachePlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio189858_PlaylistManager.getActionPrefix());

                            // Set title extra if there is one
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                cachePlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", itemTitle);
                            }

                            // Add the load intent to restore the playlist
                            Intent playlistManagerIntent = Audio189858_PlaylistManager.createLoadIntent(this, PLAYLIST_MANAGER_FILE_NAME);
                            PendingIntent openIntent = PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0);
                            cachePlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", openIntent);

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, startServiceId, cachePlayIntent, 0);

                            // A bound cache service starts the download with the auto-play intent
                            // directly. Otherwise the same data goes to AudioCacheService as a
                            // DOWNLOAD intent with AUTOPLAY true.
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", selectedItem.uri);
                                    serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(serviceIntent);
                                }
                                buildEventName();
                                getString(R.string.Audio189858_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio189858");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download the track into the cache
                case 12:
                    // Plain download with no auto-play. Live streams and items that are not
                    // downloadable are skipped.
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(index);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling works only through a bound cache service; without one, nothing
                // happens.
                case 13:

                    // Cancel the download
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the selected track.
                case 14:
                    playTrack(index);
                    buildEventName();
                    getString(R.string.Audio189858_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio189858");
                    break;
                case 15:
                    playTrack(index);
                    buildEventName();
                    getString(R.string.Audio189858_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio189858");
                    break;
                // Pause and stop act only when the selected row is the current track of the list
                // the service is playing. Any other row is ignored.
                case 16:

                    // Pause the current playback
                    if (audioService != null && currentPlaylist != null &&
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:

                    // Stop the current playback
                    if (audioService != null && currentPlaylist != null &&
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Restart the track from the beginning
                case 18:
                    // For the playing track, this seeks to 0 and resets its stored cache progress.
                    // For any other track, only the stored progress is reset, which needs a bound
                    // cache service. The list is redrawn whenever something changed.
                    boolean updateAdapter = false;
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(index), 0);
                            }
                            updateAdapter = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(index), 0);
                                updateAdapter = true;
                            }
                        }
                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service or with a DELETE intent.
                case 19:

                    // Delete the cached file
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(index);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the sound is set
     * at once and the pending fields are cleared. If not, a rationale dialog is shown when the
     * platform advises one, and permission is requested with the sound type as request code, so
     * onRequestPermissionsResult finishes the job.
     */
    private void requestRingtoneSet(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener rationaleOnClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio189858.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            default:
                                // Any button other than OK drops the pending request, just as
                                // cancelling the dialog does.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        rationaleOnClick, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which must tell them apart by the which argument.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 map back to the ringtone, notification and alarm types. The pending fields
        // are reset after every result, including codes passed on to super.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow this app to modify the system settings.
     */
    private void requestWriteSettings(int type, int index) {
        // The request is stored first, so onActivityResult can resume it after the system settings
        // screen returns.
        pendingRequestType = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen for modifying settings for this package, with
                        // request code 50; onActivityResult checks the result.
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Below API 23 there is no separate permission to check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            // Marshmallow+
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // The task and pending item are cleared at once. The UI work is posted to the handler,
        // which was created on the main thread when the activity was constructed, so it runs there
        // even when this method is called from another thread.
        trackInfoTask = null;
        pendingItem = null;

        // Show the dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);  // Dismiss the progress dialog
                    // Real metadata adds the song title after a blank line. For example, "Station"
                    // and "Tune" give "Station", an empty line, then "Tune". The metadata text
                    // holds five lines: online or offline (status non-zero means online), current
                    // and unique listeners, peak, maximum and bitrate.
                    if (metadata != null &&
                            metadata != TrackMetadata2.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + LINE_SEPARATOR +
                                    LINE_SEPARATOR + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString((metadata.status != 0) ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        LINE_SEPARATOR +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) +
                                        LINE_SEPARATOR +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) +
                                        LINE_SEPARATOR +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) +
                                        LINE_SEPARATOR +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are left empty, so onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Start with the view scrolled to the top
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Now create and show the dialog
                    showDialog(2);

                    // The event label depends on whether the item's uri differs from lastBad7Html.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for any non-null url that differs from lastBad7Html. When lastBad7Html is null, every
     * non-null url counts as new.
     */
    private boolean isNewTrackInfo(final String url) {
        return url != null &&
                !url.equals(lastBad7Html);
    }

    /**
     * Dialog 2 is the track-info view, kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Dialog 3 is the indeterminate progress dialog. Managed dialogs are
     * created once and prepared on each showDialog; removeDialog(3) discards the progress dialog
     * so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog = null;
        switch (which) {

            // Show the track info/stream metadata
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            // Progress dialog
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and discards the dialog, but
                // only when a task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(which);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int which, final Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        // For dialog 2, each field row (heading, divider and text) is shown only when its text is
        // non-empty. The title row always shows, falling back to track_has_no_title.
        if (which == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                // Title - always shown
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist - set to View.GONE if empty
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album - set to View.GONE if empty
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year - set to View.GONE if empty
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast - set to View.GONE if empty
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description - set to View.GONE if empty
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (which == 3) {
            // Dialog 3 doubles as the trigger for the fetch. A live stream fetches stream metadata
            // with MetadataTask unless its uri equals lastBad7Html. Other items read tags from an
            // asset or from a file through AssetInfoTask or FileInfoTask.
            AudioItem item = pendingItem;
            if (item != null) {

                // Live streams: fetch the stream metadata
                if (item.type.isLiveStream()) {

                    // If the url has changed, try to get it
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        Audio189858_TrackInfoTaskCallback callback =
                                new Audio189858_TrackInfoTaskCallback(this, item);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        String uri = item.uri;
                        metadataTask.execute(new String[]{uri});
                    }

                    // Otherwise show the info without metadata
                    else {
                        // A known bad uri skips the network fetch, and the dialog shows with empty
                        // metadata.
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }

                // Files: read the track info from the file itself
                else {
                    pendingItem = item;
                    Audio189858_TrackInfoMetadataTaskCallback trackInfoMetadataCallback = new Audio189858_TrackInfoMetadataTaskCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetFileTask = new AssetInfoTask(trackInfoMetadataCallback);
                        trackInfoTask = assetFileTask;
                        try {
                            String fileName = item.uri;
                            // Asset paths are prefixed with the playlist folder when it is set.
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (currentPlaylist != null && currentPlaylist.folder != null &&
                                    !"".equals(currentPlaylist.folder)) {
                                fileName = currentPlaylist.folder + "/" + fileName;
                            }
                            AssetFileDescriptor assetFileDescriptor =
                                    getAssets().openFd(fileName);
                            assetFileTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio189858_TrackInfoTaskPostMessageRunnable(this, item));
                            }
                            return;
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(trackInfoMetadataCallback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item, a runnable for that case is posted and an error event is
                // logged.
                if (handler != null) {
                    Runnable runnable = new Audio189858_TrackInfoTaskNullErrorRunnable(this);
                    handler.post(runnable);
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }


    /**
     * Request code 50 returns from the write-settings screen, and permission is checked again
     * whatever the result code. If it is granted, requestRingtoneSet runs next so the storage
     * permission step follows; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            // Check the permission whatever the result code is
            if (canWriteSettings()) {
                if (pendingRequestType != -1 &&
                        pendingTrackIndex != -1) {
                    requestRingtoneSet(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE reports no telephony.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and telephony present for the ringtone type. Each failure shows its own toast.
     * On success, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(final int trackIndex, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem selectedItem;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    selectedItem = currentPlaylist.getItem(trackIndex);
                }
                else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isTelephonyAvailable() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Details are added in parentheses after the title. For example, title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)". Without a title the uri is used. A non-empty
     * result is wrapped in the listening_to text.
     */
    private String getNowPlayingText(AudioItem item) {
        // Stays empty for a null item, or for one with neither a title nor a uri, and then the
        // method returns "" without the listening_to wrapper.
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                boolean haveAuthor = item.artist != null && item.artist.length() > 0;
                boolean haveAlbum = item.album != null && item.album.length() > 0;
                boolean haveYear = item.year != null && item.year.length() > 0;

                // Related information goes in parentheses
                if (haveAuthor || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveAuthor) {
                        nowPlaying += item.artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + item.album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + item.year;
                        }
                    }
                    else {
                        if (haveAlbum) {
                            nowPlaying += item.album;
                            if (haveYear) {
                                nowPlaying += ", " + item.year;
                            }
                        }
                        else {
                            if (haveYear) {
                                nowPlaying += item.year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }

                // Then the track URL follows, separated by a space, if it is to be shared
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                // Without a title, the raw uri is used on its own. The hasShareableUri check
                // applies only to titled items.
                String url = (item.uri);
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Play pushes the activity's playlist and starts at its current index, or at 0 without a
     * playlist. Prev and next go to the service only while it plays this playlist; otherwise they
     * move the local cursor and redraw the list without starting playback.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getString(R.string.Audio189858_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio189858");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {

                    // Move back in the playlist without playing
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {

                    // Move forward in the playlist without playing
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * With the refresh item present, its action view is expanded to show progress. Before the menu
     * exists, only the request is remembered in startProgressWhenReady.
     */
    private void startRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, since onStop drops it. Controls are enabled only
     * while the service plays this playlist; then the bar's max becomes the track duration and the
     * progress updater is posted again if playback is running. In every other case the controls
     * reset to 0:00, the no_track title, play visible and no blinking.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title if displaying the default text or an empty string
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the current progress
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list. The
                        // time label follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver turns into an expand request.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189858.PlaylistManager.action.LOAD",
                null, this, Audio189858_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILE_NAME);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is handed over through the static setCurrentPlaylist before the SAVE intent is
     * sent, so the manager has it when the action runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189858.PlaylistManager.action.SAVE",
                null, this, Audio189858_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILE_NAME);
        Audio189858_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when isPlaying is true and the
     * service plays this playlist.
     */
    private void setPlayPauseVisibility(final boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and gets the primary color; every other mode resets the icon
     * and uses the secondary color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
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
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon.
     * Active modes are drawn in the primary color and OFF in the secondary.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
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
     * The view is looked up lazily and kept, so later calls skip findViewById.
     */
    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is recorded even when no view is found. It is saved to the Bundle and
        // compared with the no_track placeholder elsewhere.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up. Stopping restores visibility, so
        // the label never stays hidden after a blink.
        if (blinkTimer != null &&
                timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file existing at the path the
     * service gives for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getPath(fileName)).exists();
    }

    // Gives the service the new playlist, keeping the track it is currently on
    private void syncServicePlaylist(Playlist playlist) {
        // If the service's list neither matches the activity's list nor is the same playlist as
        // the new one, the service keeps its own list. Otherwise the playing track's position in
        // the new list is found and set as its cursor. In both of those other cases the new list
        // gets the service's state and replaces the service's playlist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the playing item.
                    // Otherwise the item is searched by identity and then by uri; -1 leaves the
                    // new list's cursor unchanged because isValidIndex fails.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback state, off the main thread. The activity field must be set before execute, since
     * doInBackground reads it without a null check. The Boolean result tells onPostExecute whether
     * the list needs redrawing.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio189858 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();

                // Show the playing or paused state of the current track in the list
                if (activity.audioService != null) {

                    boolean playingCurrentList = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem = null;
                    // When another playlist is playing, items are compared against an empty item,
                    // so the PLAYING or STREAMING entries below are moved to STOPPED.
                    if (playingCurrentList) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    // Process every playlist item
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked before each item, so cancel(true) from onStop
                        // ends the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item;
                        String currentUrl;
                        boolean isCurrent;
                        item = activity.currentPlaylist.getItem(i);
                        if (item != null) {

                            currentUrl = item.uri;

                            isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(currentUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(currentUrl);
                                // Cached-flag rules. A cached entry loses the flag when
                                // caching is off or its file is gone. A DOWNLOADED entry that is
                                // not cached is flagged cached if the file exists, and is reset
                                // to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(currentUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(currentUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setState(currentUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Start queued downloads, or mark items that stopped playing
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                if (downloadingEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrentList || !isCurrent) {
                                        activity.cacheService.setState(currentUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry is written as STREAMING or PLAYING while
                            // playing and as PAUSED while paused. Each write marks the list as
                            // changed, so the adapter is redrawn on every run during playback.
                            if (playingCurrentList) {
                                if (activity.audioService.isPlaying() &&
                                        isCurrent) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(currentUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(currentUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused() &&
                                        isCurrent) {
                                    activity.cacheService.setState(currentUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service, only the cached-flag rules are applied; playback
                    // states are left as they are.
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item;
                        boolean hasFile;
                        item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String currentUrl = item.uri;
                            if (activity.cacheService.isTracked(currentUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(currentUrl);
                                if (cacheItem.cached) {
                                    hasFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (!hasFile) {
                                        activity.cacheService.setFlag(currentUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    hasFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (hasFile) {
                                        activity.cacheService.setFlag(currentUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setState(currentUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {

                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(changed);
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions from SetRingtoneService, and
     * unregistered in onStop.
     */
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both adopt the manager's playlist, apply the stored modes, sync the
         * service and redraw. LOADED also saves the playlist, refreshes the controls and restores
         * blinking; EXPANDED ends the refresh progress. NOT_LOADED falls back to an expand
         * request.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189858.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before currentPlaylist is replaced. && binds tighter than ||, so the
                // service is not updated when there is no service, or when it holds a non-null
                // playlist that differs from the activity's current one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio189858_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            // A failed or too-old load turns into a fresh expansion, which saves its result
            // afterwards.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
                return;
            }
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189858.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio189858_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefresh();
                return;
            }
            // Only the ERROR action reaches the status switch. ERROR_EXPANDING ends the refresh
            // progress; the other statuses change nothing.
            if (!"com.dalvitix.dev36.nigerianmusicandartistes.Audio189858.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev36.nigerianmusicandartistes.Audio189858.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Everything is ignored unless the service plays this playlist. For STATE_CHANGED the
         * STATE extra must be a PlaybackState constant name, since valueOf throws on null or on an
         * unknown name. The list is redrawn after every state change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update when playing the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and resets progress to 0:00, before
                    // the track actually plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:

                        // Reset the progress seekBar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        stopBlinking();
                        // On stop the title is cleared, unless it is the no_track placeholder,
                        // which stays.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Paused:
                        setPlayPauseVisibility(false);

                        // Blink the current time while paused
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        // Playing runs refreshPlaybackUi, which also posts the progress updater
                        // again after a pause.
                        refreshPlaybackUi();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. If the service is already
                // stopped and the shown title is not the placeholder, the title is cleared instead
                // of showing the new text.
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null ||
                        nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    // Special case: the service is stopped
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                // Errors replace the track title and are also recorded in statusText.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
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
}
