/*
 * Shows one audio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * using a panel of transport buttons, shuffle and repeat indicators, a seek bar, time labels and a
 * title line. onCreate builds the playlist from resource arrays. For expandable playlists it
 * instead asks Audio189209_PlaylistManager to load or expand the list, and PlaylistManagerReceiver
 * picks up the result from a local broadcast. onStart binds the player service and registers three
 * local receivers, and onStop undoes both, so service-driven updates arrive only in between.
 * Dialog and refresh state survive recreation through the Bundle, while shuffle, repeat and scroll
 * position live in SharedPreferences.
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
 * Acts as its own row-click and row context-menu listener for PlaylistAdapter, passing itself to
 * the adapter in updatePlaylistView. It is also the click listener for every control-panel button
 * wired in onCreate.
 */
public class Audio189209 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    // Static fields
    private static final String BIND_SCHEME2 = "com.dalvitix.dev36.nigerianmusicandartistes";
    /**
     * Local broadcast actions from the audio service. onStart registers AudioServiceReceiver for
     * exactly these strings, so they must equal the actions the service broadcasts. The receiver
     * compares the incoming action against them to pick a branch.
     */
    private static final String STATE_CHANGED = BIND_SCHEME2 + ".broadcast.STATE_CHANGED";
    private static final String POSITION_CHANGED = BIND_SCHEME2 + ".broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = BIND_SCHEME2 + ".broadcast.TRACK_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = BIND_SCHEME2 + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ERROR = BIND_SCHEME2 + ".broadcast.ERROR";
    /**
     * Result actions from the playlist manager. PlaylistManagerReceiver branches on them after
     * loadPlaylist, expandPlaylist or savePlaylist has started a manager request.
     */
    private static final String PLAYLIST_LOADED = BIND_SCHEME2 + ".Audio189209.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BIND_SCHEME2 + ".Audio189209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = BIND_SCHEME2 + ".Audio189209.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = BIND_SCHEME2 + ".Audio189209.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR = BIND_SCHEME2 + ".Audio189209.PlaylistManager.broadcast.ERROR";
    /**
     * Result actions from SetRingtoneService; onStart registers SetRingtoneReceiver for them.
     */
    private static final String SET_RINGTONE_RINGTONE_SET = BIND_SCHEME2 + ".SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR = BIND_SCHEME2 + ".SetRingtoneService.ERROR";
    /**
     * Name of the SharedPreferences file that getAppPreferences opens. It holds the shuffle and
     * repeat modes, stored as enum constant names under the two keys below and parsed back with
     * valueOf.
     */
    private static final String PREFS_NAME = BIND_SCHEME2 + ".AudioActivity";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; each write and its
     * read must use the same key.
     */
    private static final String BUNDLE_LAST_BAD_7HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    /**
     * Extras read from the starting intent. AutoPlayTrack is a playlist index to play once the
     * service and the playlist are both ready, and it reads as -1 when absent.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Keys in the activity-private preferences from getPreferences, written by savePlaybackState
     * on every onPause. updatePlaylistView reads listIndex back to restore the scroll position.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * File name the playlist manager loads from and saves to. loadPlaylist, savePlaylist,
     * expandPlaylist and the download-and-play load intent all pass this same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio189209_playlist.json";
    private static boolean firstRun = true;
    /**
     * Static, so every instance shares this one resolver; resolveTheme passes it the current
     * activity on each call.
     */
    private static AndromoActivity.ThemeResolver helper = new AndromoActivity.ThemeResolver();

    // Context menu group IDs
    private static final int MENU_RINGTONE = 1;
    /**
     * Context-menu group ids. onCreateItemContextMenu adds each item with one of these as its
     * group and the playlist position as its item id, and onContextItemSelected switches on the
     * group. The three sound ids also serve as permission request codes, which lets
     * onRequestPermissionsResult tell which sound type was asked for.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Set up in onCreate with a LinearLayoutManager. Several handlers call
     * recyclerView.getAdapter().notifyDataSetChanged() after state changes so the rows redraw.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list, null until one of the onCreate paths or a manager broadcast
     * supplies it. It may be replaced by the service's own instance when the service already holds
     * the same playlist, or by the manager's loaded or expanded list.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in PlayerServiceConnection.onServiceConnected and cleared in onDestroy. It is null until
     * the first bind completes, so every use is guarded by a null check or by isPlaylistPlaying.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader cacheObserver;
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a new title may overwrite it. It is saved in the Bundle so a recreated
     * activity shows the same title.
     */
    private String statusText;
    /**
     * Starting tint for the controls. applyColorTheme replaces it with the passed color or the
     * toolbar theme's foreground color, then derives inactiveColor from it.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Passed to TrackNames.getName when share text cannot be built from the current item.
     */
    int playingIndex = -1;

    // Retained across configuration changes through the saved instance state
    private boolean needRefreshAction;
    /**
     * needRefreshAction decides whether the refresh item stays in the options menu, and
     * onCreateOptionsMenu removes the item when it is false. playlistExpandable is true when the
     * playlist comes from the playlist manager rather than straight from the resource arrays. It
     * gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when showRefreshIcon runs while refreshMenuItem is still null, that is, before
     * onCreateOptionsMenu has found the item. onCreateOptionsMenu then starts the progress, and
     * hideRefreshIcon clears the flag.
     */
    private boolean startProgressWhenReady;

    // Track info dialog fields
    TrackInfoTask metadataTask;
    /**
     * True while track-info dialog 2 is meant to be visible; the dialog's OK and cancel listeners
     * clear it. metadataTask, above, is the running fetch behind progress dialog 3. It is
     * cancelled from that dialog's cancel listener and in onDestroy, and cleared when a result is
     * shown.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Content of track-info dialog 2. setTrackInfo or the file metadata listener fill these before
     * showDialog(2), and onPrepareDialog copies them into the view. onSaveInstanceState keeps them
     * so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, read in onSaveInstanceState and reapplied in
     * onPrepareDialog. It is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    // Track whose info is being fetched
    AudioItem pendingTrackItem;
    /**
     * pendingTrackItem, above, is the item whose metadata is being fetched; it is stored in the
     * Bundle as a Parcelable, and a non-null value in onCreate counts as a track-info request. The
     * two ids hold the sound group and playlist index waiting for a permission decision, with -1
     * in both meaning nothing is pending. Every path that finishes or refuses a request resets
     * both.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    /**
     * URI of the last live stream whose metadata download reported an error. isNewTrackHtml
     * returns false for that URI, so that stream's info is shown without a new download.
     */
    volatile String lastBadHtml;

    // Menu icons
    private MenuItem refreshMenuItem;

    // Track to auto-play, as specified in the starting intent
    private int autoPlayTrack = -1;

    // Music Control Panel fields
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created by the instance initializer at the end of the class. A Paused state or a paused
     * service found on connect starts it, and blinkTask_stop stops it.
     */
    private BlinkTimer blinkTask;
    private boolean blinkVisible = false;

    // Handlers, Receivers, Listeners, and Connections
    private final Handler handler = new Handler();
    /**
     * The handler above is created while the activity is constructed, so posted runnables run on
     * that thread's looper; it is used to remove and show dialogs from metadata callbacks. The two
     * connections are the callbacks for the cache and player service bindings.
     */
    private ServiceConnection cacheConnection = new CacheServiceConnection();
    private ServiceConnection playerConnection = new PlayerServiceConnection();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Sends and receives only inside this process. It is obtained first in onCreate because
     * onStart registers all receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    // Tasks
    private CacheSyncTask cacheSyncTask;

    /**
     * serviceBinding is true from bindService until the connection callback, and serviceBound from
     * the callback until unbind or disconnect. onStart binds only when both are false, so a second
     * onStart before the callback does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * When true, the next point where playlist and service are both ready plays track 0. The
     * autoPlayTrack index from the intent, declared above, takes priority; the first of
     * updatePlaylistView and onServiceConnected that can act consumes it and resets it to -1.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Feature switches for the context menu. Each is checked when the menu is built and again when
     * its item is selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Display rotation at creation, read from the default display.
     */
    private int rotation;
    private int controlsBackgroundColor;

    @Override
    protected final boolean resolveTheme() {
        return helper.resolve(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio189209_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The controls stub is inflated before any button lookup. The Bundle is read before the
     * playlist decision because a showing or pending track-info dialog changes the load age. The
     * restored title goes through setTrackTitle, which works only because the controls were
     * inflated first and the title view can be found.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio189209_activity_title);

        // Inflate the music controls.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // setInflatedId(NO_ID) leaves the inflated root with the id from the music_controls
        // layout. A null result from inflate hides the stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Customize Music Control Panel
        if (playButton == null) {
            // Buttons are looked up only when not already cached. Each click goes to
            // onClick(View), which switches on the view id.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Create the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that item changes never resize it, so adapter updates skip
        // remeasuring the whole list.
        recyclerView.setHasFixedSize(true);

        // Set the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the parameters
        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            // trackInfoRequested starts as the saved showing flag and also becomes true when a
            // fetch was in progress. Further down it selects the load age.
            trackInfoRequested = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoRequested;

            this.lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7HTML);
            pendingTrackItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            // Media Control Panel stuff
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // The restored text goes through setTrackTitle so that both the field and the title
            // view are set.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1, which both autoplay paths treat as no requested track.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // Only load the playlist if the Playlist Manager hasn't already loaded it.
        if (!Audio189209_PlaylistManager.isLoadingOrExpanding(this)) {
            // If the manager is still loading or expanding, for example for the instance that
            // existed before a rotation, no new request is started here and the activity waits for
            // the manager's broadcast. Otherwise expandable playlists offer the refresh action and
            // have the manager load the saved file. PLAYLIST_LOADED then supplies the playlist,
            // and PLAYLIST_NOT_LOADED leads to expandPlaylist.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio189209_track_types,
                R.array.Audio189209_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 86400000 ms, one day, on a normal start, and 0 when a track-info
                // dialog is showing or was requested.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            }
            else {
                // A plain playlist is built synchronously from the four resource arrays and shown
                // at once. Its id is this class's name, the same id expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio189209/playlist_555693_214224_189209";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio189209_track_files,
                        R.array.Audio189209_track_titles,
                        R.array.Audio189209_track_descriptions,
                        R.array.Audio189209_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                updatePlaylistView();
            }
        }
        else {
            // Only check the playlist if this is the first time showing the Activity.
            if (savedInstanceState == null) {
                // After recreation both flags were already restored from the Bundle, so only a
                // first start computes them here.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio189209_track_types, R.array.Audio189209_track_files);
            }
            // The options menu does not exist yet, so showRefreshIcon only records the request.
            // onCreateOptionsMenu shows the progress later.
            if (Audio189209_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Set the theme colors
        applyColorTheme(-1);
    }

    /**
     * -1 is the sentinel for using the toolbar theme's foreground color, and any other value is
     * used as given. inactiveColor comes from getSecondaryColor applied to the active color, or
     * equals the active color when no toolbar theme is set. Transport buttons and text use
     * activeColor. The shuffle and repeat indicators start with inactiveColor until
     * updateShuffleIcon and updateRepeatIcon apply the colors for each mode.
     */
    private void applyColorTheme(int active) {
        // If the color wasn't passed in, use the theme
        if (active == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = active;
        }

        // Inactive color defaults to the active color
        inactiveColor = activeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme),
                activeColor);
        }

        // Update the ImageViews (and other views) with the colors.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    /**
     * Set the colors for the music controls.
     * @param status the background color of the music controls
     * @param toolbar the color for the control icons and texts
     */
    @Override
    protected final void applyThemeColors(int status, int toolbar) {
        // A status of -1 leaves the background as it is. A toolbar value of -1 makes
        // applyColorTheme fall back to the theme color.
        if (status != -1) {
            controlsBackgroundColor = status;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        // Update the components
        applyColorTheme(toolbar);
    }

    /**
     * Lower-casing "Audio" gives "audio", so the result is "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player service with the START action and player type 0; BIND_AUTO_CREATE creates
     * the service if needed. Each receiver is registered only when its field is null, and onStop
     * unregisters and nulls them, so each start registers every receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service (not autoplaying)
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so a repeated onStart during the pending bind skips the
            // bind.
            serviceBinding = true;
            Intent i = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this,
                AudioService.class);
            i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(POSITION_CHANGED);
            filter.addAction(TRACK_CHANGED);
            filter.addAction(ERROR);
            // Only an intent's own categories must appear in the filter, so intents that carry no
            // category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set Ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SET_RINGTONE_RINGTONE_SET);
            filter.addAction(SET_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist Manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // While audioService is still null this shows the idle no-track state. onServiceConnected
        // calls it again after binding.
        refreshPlayerState();
    }

    /**
     * Acts only for manager-driven playlists. An EXPANDED status starts a new expansion and
     * returns, a SAVED status reloads the file with a one-day max age, and any other status leaves
     * the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus state = Audio189209_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                // Load the latest playlist
                loadPlaylist(86400000L);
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
     * Saves the scroll position and playback info on every pause, so updatePlaylistView can scroll
     * back after a restart.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: it releases the binding, stops the blink timer and unregisters the
     * receivers. It also cancels the cache sync task. The title and seek bar references are
     * dropped so the next lookup finds the views afresh, and the refresh progress and its pending
     * flag are cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Remember the expanded playlist, rather than forcing a reload every time
        if (playlistExpandable && !Audio189209_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the bind is only pending, and resets both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onServiceConnected starts the blink again after the next bind, when paused.
        blinkTask_stop();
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
        titleView = null;
        seekBar = null;

        hideRefreshIcon();
    }

    /**
     * Cancels any running metadata fetch and forgets the pending item and the service reference
     * before the base class finishes.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs when the activity is destroyed for a configuration change and records that fact;
     * onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view only while the dialog is showing. The
     * text fields are saved in every case, so onCreate can refill dialog 2.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Store the track whose info is being fetched
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(BUNDLE_LAST_BAD_7HTML, lastBadHtml);
        savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Music Control Panel state
        savedInstanceState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The retained state is handled in onCreate().
    }

    /**
     * Hands the manager an empty playlist shell that carries path, source, modes and id. It then
     * starts the manager's EXPAND action with the resource array ids and the file name. The
     * manager answers with PLAYLIST_EXPANDED, or with an error carrying ERROR_EXPANDING; both hide
     * the progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189209.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio189209_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio189209/playlist_555693_214224_189209";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio189209_PlaylistManager.setCurrentPlaylist(builder.build());
        // Set the Intent extras
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio189209_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio189209_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio189209_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio189209_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        // Save the expanded playlist
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);
        showRefreshIcon();
    }

    /**
     * Attaches an adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved row, or row 0 when none is stored. If the playlist and the service are both ready, it
     * handles autoplay. The intent's track comes first, otherwise track 0 is played when
     * autoPlayPending is set. Playback starts only when the service is stopped or is paused on
     * another playlist. Example: autoPlayTrack 3 with the service paused on this playlist plays
     * nothing, yet the index is still reset to -1.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, as item click listener and as
            // context menu listener.
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio189209);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the position that was saved last.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // We may need to auto play the track here
        if (playlist != null && audioService != null) {
            // Play the song specified in the starting intent
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1; // Only do this once
            }
            else {
                // Without a requested track or a pending autoplay there is nothing to do.
                if (!autoPlayPending) {
                    return;
                }
                // Play the first song, if waiting
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. A click plays the row and
     * records a Play analytics event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getString(R.string.Audio189209_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio189209");
    }

    /**
     * Marks the row as current in this playlist, then needs both an adapter item at that position
     * and a bound service. It hands this playlist to the service, starting at 0 without auto
     * resume, and sends the play action with the index through startService. Clearing titleView
     * makes the next setTrackTitle look the view up again. Without a binding it binds with the
     * same intent; otherwise it refreshes the controls at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
            startService(i);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerState();
            }
        }
    }

    /**
     * This named file is separate from the one getPreferences returns, which holds the scroll
     * position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, to this playlist and to the icon, then stores the mode's
     * name; commit writes synchronously. The toast appears only for a non-empty message. Menu
     * choices pass null and change the mode silently, while the control button announces it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this playlist and reorders it when shuffling, then does the same for the
     * playlist the service holds, which can be a different object. Turning shuffle off only
     * changes the mode fields; neither list is put back in order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service = audioService != null ? audioService.getPlaylist() : null;
        if (service != null) {
            service.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it shares the order of ours.
                if (playlist == null ? true : !service.hasSameOrder(playlist)) {
                    service.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name defaults to OFF and is parsed with valueOf, which throws
     * IllegalArgumentException for a name that is not a constant. The playlist and service
     * fallbacks are reached only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String rMode = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(rMode);
        }
        if (mode == null) {
            // Without a preference, use the playlist's or the service's setting.
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String sMode = prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(sMode);
        }
        if (mode == null) {
            // Without a preference, use the playlist's or the service's setting.
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible
     * (RecyclerView.NO_POSITION, for example with an empty list). Alongside it go the playlist's
     * player state name and its current index.
     */
    private void savePlaybackState() {
        // Store the current list position and state
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned to the action bar with its own icon, or removed when sharing is
     * off. The refresh item is kept only when needRefreshAction is set. If a refresh started
     * before the menu existed, startProgressWhenReady makes the item show its progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            // If no action is needed, remove the menu item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries follow the stored
     * modes. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = subMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int rMenuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        rMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        rMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(rMenuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share text is built from the first source that works: the service's now-playing text plus
     * the current item's shareable URI, then describeTrack of the playlist's current item, then
     * TrackNames. The shuffle choices leave handled false, so the base class also receives them.
     * The repeat choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Get the currently playing item and build the string
                String shareString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)) ) {
                        // Example: now playing "Song A" with a shareable URI u gives the
                        // listening_to text for "Song A", then a space, then u.
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = describeTrack(playlist.getCurrentItem());
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, TrackNames.getName(this, playingIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(share);
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio189209_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio189209");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop reaches the service as a start command; before the service is bound
                    // nothing happens.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                // Always reports that there is no current track, whatever is playing.
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;

            // Shuffle
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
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
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and isSamePlaylist reports its playlist as this one. The
     * receiver, the seek bar and the prev and next buttons use it to ignore playback of other
     * playlists.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the menu only for a valid position, and every added item carries that position as its
     * item id for onContextItemSelected. The track-info entry needs a real item, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // An item id of -1 carries no playlist position and goes to the base class.
        if (aItem.getItemId() == -1) {
            return super.onContextItemSelected(aItem);
        }
        switch (aItem.getGroupId()) {
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // From API 23 on, writing system settings needs a separate grant from the
                    // system settings screen. That path returns through onActivityResult and then
                    // continues to the storage permission.
                    if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
                        requestSettingsPermission(MENU_RINGTONE, aItem.getItemId());
                    }
                    else {
                        requestStoragePermission(MENU_RINGTONE, aItem.getItemId());
                    }
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
                        requestSettingsPermission(MENU_NOTIFICATION_SOUND, aItem.getItemId());
                    }
                    else {
                        requestStoragePermission(MENU_NOTIFICATION_SOUND, aItem.getItemId());
                    }
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
                        requestSettingsPermission(MENU_ALARM_SOUND, aItem.getItemId());
                    }
                    else {
                        requestStoragePermission(MENU_ALARM_SOUND, aItem.getItemId());
                    }
                }
                break;
            // The share text comes from describeTrack, or from TrackNames when describeTrack
            // returns an empty string. Error toasts cover a missing item or a missing playlist.
            case MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(aItem.getItemId());
                        if (item != null) {
                            String track = describeTrack(item);
                            if (track.length() == 0) {
                                track = getString(R.string.listening_to, TrackNames.getName(this, playingIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, track);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(aItem.getItemId());
                    if (item != null) {
                        item.type.isLiveStream();
                        // Stored before showDialog(3), because onPrepareDialog reads it for that
                        // dialog to start the fetch.
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Download then play. A play intent and a playlist-load intent are wrapped as
            // PendingIntents and handed to the cache service together with the download request.
            // Each PendingIntent gets its own request code from IdGenerator, so the system keeps
            // the two distinct.
            case 11: // Download and play audio file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(aItem.getItemId());
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int reqStartService = IdGenerator.next();
                        Playlist play  = playlist;
                        String title = item.title;
                        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                            null, this, AudioService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                            aItem.getItemId());
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                        if (play != null) {
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
                                play.id);
                        }
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio189209_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            // Pass the title along in case the item isn't available in the playlist
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                        }
                        // Build the playlist load intent
                        Intent playlistLoadIntent = Audio189209_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Convert the playlist load intent to a PendingIntent and add it to the play intent
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqStartService, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise an explicit DOWNLOAD intent starts the service, carrying
                            // autoplay true and the pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent dlIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                                dlIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                                startService(dlIntent);
                            }
                            buildEventName();
                            getString(R.string.Audio189209_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio189209");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: it uses the same two routes as above, with autoplay false and no play
            // intent.
            case 12: // Download audio file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(aItem.getItemId());
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this choice does nothing.
            case 13: // Cancel audio file download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(aItem.getItemId());
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Both groups jump to the row and play it, the same as a tap, including the Play
            // analytics event.
            case 14: // Jump to and play item in list
                playTrack(aItem.getItemId());
                buildEventName();
                getString(R.string.Audio189209_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio189209");
                break;
            case 15: // Jump to and play item in list
                playTrack(aItem.getItemId());
                buildEventName();
                getString(R.string.Audio189209_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio189209");
                break;
            // Pauses only when the row is the current item of the playlist the service is playing;
            // other rows leave playback alone.
            case 16: // Pause the item if it is the current one
                if (audioService != null && playlist != null) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean selectedIsPlaying = playlistPlaying ? playlist.isCurrentIndex(aItem.getItemId()) : false;
                    if (playlistPlaying && selectedIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17: // Stop the item if it is the current one
                if (audioService != null && playlist != null) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean selectedIsPlaying = playlistPlaying ? playlist.isCurrentIndex(aItem.getItemId()) : false;
                    if (playlistPlaying && selectedIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // For the current item the service seeks to 0 and the cached progress is reset. For
            // other rows only the cached progress is reset, which needs the cache service. The
            // list is redrawn only when something changed.
            case 18: // Rewind the item
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean selectedIsPlaying = playlistPlaying ? playlist.isCurrentIndex(aItem.getItemId()) : false;
                    if (playlistPlaying && selectedIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(aItem.getItemId()), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(aItem.getItemId()), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if( listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound cache service, or with an explicit DELETE intent when it
            // is not bound.
            case 19: // Delete the cached audio file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(aItem.getItemId());
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(aItem);
        }
        // Every group handled above reports the selection as consumed, even when its action did
        // nothing.
        return true;
    }

    /**
     * Remembers the group and item, then sets the sound at once when storage write permission is
     * granted (0 is PackageManager.PERMISSION_GRANTED). Otherwise it asks for the permission with
     * the group id as the request code. When the system says a rationale is due, it shows a
     * rationale dialog first. onRequestPermissionsResult completes the request.
     */
    private void requestStoragePermission(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingGroupId is read when the button is pressed, so it must
                                // still hold the group stored above.
                                ActivityCompat.requestPermissions(Audio189209.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingGroupId);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending request, so a later
                                // result cannot act on it.
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                });

            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, groupId);
            }
        }
        else {
            // Groups other than the three sound ids set nothing, but the pending ids are still
            // cleared.
            switch(groupId) {
                case MENU_RINGTONE: {
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_NOTIFICATION_SOUND: {
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_ALARM_SOUND: {
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Back or a touch
     * outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * The request code is the sound group id used when asking. The sound is set only when the
     * first result is granted (0). An empty result array, which comes with an interrupted request,
     * sets nothing. The pending ids are cleared in every case, including codes passed on to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * Shows the explanation dialog. OK opens the system screen for this package with request code
     * 50, which onActivityResult checks; declining clears the pending ids.
     */
    private void requestSettingsPermission(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default :
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Below API 23 no runtime check is made, so this returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * The dialog work is posted to the handler, so it runs on the thread that created the
     * activity, whatever thread the callback used. It replaces progress dialog 3 with info dialog
     * 2. It logs whether the URI was new or was the last one that failed.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    if (isNewTrackHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Metadata is compared by identity with TrackMetadata2.empty(), so only that exact object
     * counts as no data. With data, the song follows the title after two line separators: "Radio
     * X", a blank line, then "Song". The second block lists status, listener counts and bitrate.
     * Artist, album and year are always blank on this path.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String lineEnd = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineEnd + lineEnd + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero status reads as online, and zero reads as offline.
            trackInfoShoutcast =
                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineEnd +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) +
                    lineEnd +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) +
                    lineEnd +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) +
                    lineEnd +
                    getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null URI also counts as not new.
     */
    private boolean isNewTrackHtml(String fromUri) {
        // The info is new unless it comes from the URI that last failed.
        return (fromUri != null) && !fromUri.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. Dialog 2 therefore
     * keeps one inflated view in trackInfoView, and onPrepareDialog refills it for each display.
     * OK or cancel clears showingTrackInfo. Cancelling dialog 3 stops a running fetch and removes
     * the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Inflate the track info contents
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            showingTrackInfo = false;
                        }
                    }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs before every display. For dialog 2 it copies the stored fields into the view, hiding
     * the heading, line and text of any empty section and showing a placeholder for an empty
     * title. For dialog 3 it starts the fetch that fits the item: a stream metadata download, or
     * tag reading from an asset or a file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title_text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title_text.setText(trackInfoTitle);
                    } else {
                        title_text.setText(getString(R.string.track_has_no_title));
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
                        // The saved offset is applied in a posted runnable, so it runs after the
                        // dialog's views are laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live stream -- possible Shoutcast
                if (item.type.isLiveStream()) {
                    // A stream whose last download failed is not fetched again and gets empty
                    // metadata at once.
                    if (isNewTrackHtml(item.uri)) {
                        pendingTrackItem = item;
                        // Downloaded metadata goes straight to showTrackInfo; the error callback
                        // only records the failed URI.
                        MetadataTask.DownloadCallback taskListener = new MetadataTask.DownloadCallback() {
                            @Override
                            public void onMetadataDownloaded(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String fromUri, int errorCode) {
                                lastBadHtml = fromUri;
                                // MetadataTask then passes TrackMetadata2.empty() to onMetadataDownloaded.
                            }
                        };
                        MetadataTask streamTask = new MetadataTask(taskListener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                // Local file
                pendingTrackItem = item;
                // Runs when the tags have been read and swaps progress dialog 3 for dialog 2
                // directly, without going through showTrackInfo.
                MetadataListener infoListener = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        // The tags fill artist, album and year. For files, a failure (null) shows
                        // only the item's own fields.
                        removeDialog(3);
                        metadataTask = null;
                        pendingTrackItem = null;
                        trackInfoScrollY = 0;
                        trackInfoTitle = item.title;
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        showingTrackInfo = true;
                        showDialog(2);
                        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                    }
                };
                // Support asset files and URIs
                if (item.isAsset()) {
                    AssetInfoTask urlTask = new AssetInfoTask(infoListener);
                    metadataTask = urlTask;
                    try {
                        String assetRef = item.uri;
                        // Asset paths are relative to the playlist folder when one is set. For
                        // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                        String assetFolder = (playlist != null) ? playlist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            assetRef = assetFolder + "/" + assetRef;
                        }
                        final AssetFileDescriptor afd = this.getAssets().openFd(assetRef);
                        urlTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }
                FileInfoTask fileTask = new FileInfoTask(infoListener);
                metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // A missing item closes the progress dialog and logs an error event.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Request 50 comes from requestSettingsPermission. If settings can now be written and a
     * request is still pending, it moves on to the storage permission; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {

        switch (reqCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingGroupId != -1 && pendingItemId != -1) {
                        requestStoragePermission(pendingGroupId, pendingItemId);
                    }
                } else {
                    pendingGroupId = -1;
                    pendingItemId = -1;
                }
            }
            break;
        }

        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Counts a missing TelephonyManager as telephony; otherwise any phone type other than NONE
     * counts.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /*
    * Set an audio item as a sound.
    * @param itemId the item to use.
    * @param ringtoneType RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
    */
    private void setAsSound(int itemId, final int ringtoneType) {
        // Requires mounted external storage, a playlist, a valid index and a non-stream item, plus
        // telephony for ringtones; each failure shows its own toast. SetRingtoneService does the
        // work, given the item, the playlist folder and the type.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = null;
                if( playlist.isValidIndex(itemId) ) {
                    item = playlist.getItem(itemId);
                }

                if( item != null ) {
                    if( item.type.isLiveStream() ) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)){
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A service does the actual work.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants,
     * so callers must pass only those.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Builds share text: the title, then any of album, artist and year in parentheses in that
     * order, then the URI for remote items. Example: "Song" with album "A", no artist and year
     * "2001" gives "Song (A, 2001)". Without a title, a non-empty URI is used alone. A non-empty
     * result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            if (title != null && title.length() > 0) {
                // Create a description of the item
                boolean hasAlbum = album != null && album.length() > 0 ? true : false;
                boolean hasArtist = artist != null && artist.length() > 0 ? true : false;
                boolean hasYear = year != null && year.length() > 0 ? true : false;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                result = title;
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else if (item.uri != null) {
                String fallbackUri = item.uri;
                if (fallbackUri != null && fallbackUri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }


    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play hands the playlist to the service and resumes at this playlist's current index, or at 0
     * without a playlist. Prev and next go through the service when this playlist is playing;
     * otherwise they only move the local current index and redraw the list. The shuffle indicator
     * toggles the mode. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * with a toast each time.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                startService(i);
                buildEventName();
                getString(R.string.Audio189209_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio189209");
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
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
                default:
                    break;
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service maps that name to.
     */
    private boolean isCachedFileValid(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Sets the seek bar to 0 and the time to 0:00, looking the seek bar up first if onStop dropped
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Hands the given playlist to the service, keeping the service's current track in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers pass this.playlist itself, so this compares the service list with
                // the new list. When they do not match, the service list must at least be the same
                // playlist. The service's track is then found in the new list by its current
                // index, if that still points at the same item, else by item, else by URI.
                // Example: the service plays index 4 and the new list has one track inserted
                // before it, so indexOf finds 5.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // areSame checks whether the entry at the service's index is still the item
                    // the service reports as current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, whether or not its index
                // changed.
                newPlaylist.playerState = audioService.getState();
            }
            // When the service had no playlist, the new one is handed over without any index
            // search.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The binder's serviceRef supplies the service instance. After connecting, switchTo and
     * mergeAndDelete run with the shared cache file name and this activity's cache file name, in
     * that order.
     */
    private class CacheServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio189209_cache.dat");
        }

        /**
         * Clears the bound flag and the observer but keeps the audioCacheService reference.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheObserver = null;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. A state change
     * updates the buttons, seek bar, title and blinking, then redraws the list so the rows show
     * the new state. The other actions update only the seek bar and time, or only the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistPlaying = isPlaylistPlaying();
            if (!playlistPlaying) {
                return;
            }
            if (STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing state name and
                // IllegalArgumentException for an unknown one.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the progress before
                        // playback begins.
                        updatePlayPauseButtons(true);
                        blinkTask_stop();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        blinkTask_stop();
                        // After a stop the title is blanked, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerState also schedules the one-second progress updater while
                        // playing.
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        blinkTask_stop();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            // Paused makes the current time blink until a later state stops it.
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // refreshPlayerState takes from getDuration.
                    int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. Otherwise, a stopped service with a real title
                // showing blanks the title instead of showing the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (TRACK_CHANGED.equals(action)) {

            } else if (ERROR.equals(action)) {
                String error = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * On connect it refreshes the controls, starts blinking when the service is paused, and
     * reconciles the playlists. An empty service playlist receives this one, while a service
     * already holding the same playlist lends its own instance, so activity and service then share
     * one object. Autoplay follows: the intent's track when the service is stopped or paused
     * elsewhere, else track 0 when autoPlayPending is set. The mode icons are updated last.
     */
    private class PlayerServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerState();

            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist service1 = audioService.getPlaylist();
                // A missing or empty service playlist is replaced with this one, without touching
                // playback.
                if (service1 == null || service1.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(service1)) {
                    // From here on, changes to playlist, such as shuffling or setting the current
                    // index, act on the service's object.
                    playlist = service1;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // Update the adapter if it already exists
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(service1);
                    }
                }

                // Play the song specified in the intent
                if (autoPlayTrack >= 0) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                // Play the first song if no track was specified.
                else if (autoPlayPending) {
                    // Unlike the intent's track, this plays track 0 without checking the service
                    // state.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy or the next connection.
            serviceBound = false;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // wasPlaying is true when the service has no playlist or holds the same playlist as
            // the current one, and false without a service. The loaded list gets the modes
            // captured before the swap. It is then synced into the service, shown, and saved back
            // through the manager. The service gets the list again only when wasPlaying is true.
            // The controls then refresh, and blinking resumes for a paused service.
            if (PLAYLIST_LOADED.equals(action)) {
                // Is the playlist in use by the service?
                boolean wasPlaying = audioService != null ? audioService != null && (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;

                // Capture the repeat and shuffle modes before changing the playlist
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // A null current playlist from the manager leaves everything unchanged.
                Playlist loadedList = Audio189209_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    savePlaylist();

                    // Only switch in the loaded version if the old one was in use
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerState();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // There was no saved list to load, so the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                // Is the playlist in use by the service?
                boolean wasPlaying = audioService != null ? audioService != null && (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;

                // Capture the repeat and shuffle modes before changing the playlist
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Same swap as for PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
                // already asked the manager to save after expanding. The refresh progress is
                // hidden whether or not a list came back.
                Playlist loadedList = Audio189209_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();

                    // Only switch in the loaded version if the old one was in use
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshIcon();
            }
            else if (PLAYLIST_SAVED.equals(action)) {
                // Nothing to do
            }
            else if (PLAYLIST_ERROR.equals(action)) {
                // The status is parsed with valueOf, which throws for an unknown name. Only
                // ERROR_EXPANDING changes the UI, by ending the refresh progress.
                String statusStr = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshIcon();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SET_RINGTONE_RINGTONE_SET.equals(action)) {
                // Nothing to update
            }
            else if (SET_RINGTONE_ERROR.equals(action)) {
                // Nothing to update
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player for each
     * item of the playlist, on a background thread. activity must be assigned before execute,
     * because doInBackground reads it without a null check. The result says whether any record
     * changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio189209 activity;

        @Override
        protected final Object doInBackground(Object aObjArray[]) {
            boolean updated = false;

            // Needs both a playlist and a bound cache service; otherwise nothing is checked and
            // false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean shouldCacheFiles = CacheSettings.isCacheEnabled();
                boolean shouldCleanupQueuedTracks = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean matchesPlayer = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the now-playing item is
                    // AudioItem.empty() and matchesPlayer is false, so no row gets a playing
                    // state.
                    AudioItem nowPlayingItem = matchesPlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    updated = false;
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isPlayingItem = audioItem.isSameAs(nowPlayingItem);

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // Cache state check
                            if (cacheItem.cached) {
                                // A record flagged as cached loses the flag when caching is
                                // disabled or its file is gone.
                                boolean fileValid = shouldCacheFiles && activity.isCachedFileValid(cacheItem.fileName);
                                if (!fileValid) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    updated = true;
                                }
                            } else {
                                // A DOWNLOADED record without the flag is flagged when its file is
                                // valid, and otherwise reset to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileValid = shouldCacheFiles && activity.isCachedFileValid(cacheItem.fileName);
                                    if (fileValid) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued item state check
                            if (shouldCleanupQueuedTracks && state == CacheItem.CacheState.QUEUED) {
                                // With auto-download enabled, queued items that are downloadable
                                // and are not live streams are requested again.
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else {
                                // A PLAYING or STREAMING record for any row other than the
                                // service's current item is set to STOPPED.
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!matchesPlayer || !isPlayingItem) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                        // Playing item state check
                        if (matchesPlayer && isPlayingItem) {
                            // The current item then takes PLAYING, STREAMING or PAUSED from the
                            // service; other service states leave its record as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file and flag checks run. The continue statements
                    // skip records that need no change, so updated is set only after a write.
                    updated = false;
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // Cache state check
                            if (cacheItem.cached) {
                                boolean fileValid = shouldCacheFiles && activity.isCachedFileValid(cacheItem.fileName);
                                if (fileValid) {
                                    continue;
                                }
                                activity.audioCacheService.setFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileValid = shouldCacheFiles && activity.isCachedFileValid(cacheItem.fileName);
                                if (fileValid) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Refresh the list when the cache states changed
            Boolean updated = (Boolean) obj;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge travels as the
     * MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189209.PlaylistManager.action.LOAD",
            null, this, Audio189209_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE action is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189209.PlaylistManager.action.SAVE",
            null, this, Audio189209_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio189209_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshIcon() {
        // The refresh menu item may not exist yet; show the progress once it does.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the item if it exists, and in every case cancels a progress request still waiting
     * for the menu.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call. With no service, or while the service plays another
     * playlist, everything shows the idle no-track state. Otherwise the bar's maximum is the track
     * duration, and a position or duration of -1 shows 0:00. The title is replaced only when none
     * is shown yet or it reads no_track, so a title from a now-playing broadcast stays. While
     * playing, progressUpdater is scheduled one second later.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                blinkTask_stop();
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title
                    if (titleView == null || statusText == null || statusText.equals(
                        getString(R.string.no_track)) ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh. A user drag seeks only while this
                // playlist is the one playing, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * When both buttons exist, exactly one is visible: pause only while playing with the service
     * on this playlist, and play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = isPlaying && isPlaylistPlaying();

        // Show the play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only tints the current drawable with activeColor. The other modes restore the
     * shuffle drawable and tint it with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton control = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (control != null) {
            switch (mode) {
                case SHUFFLE: {
                    control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable in activeColor. ALL_TRACKS shows the plain repeat
     * drawable, and its second setColorFilter call replaces the first, so it also ends in
     * activeColor. OFF and any other mode use the plain drawable in inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView control = (ImageView) findViewById(R.id.indicator_repeat);
        if (control != null) {
            switch (mode) {
                case ONE_TRACK: {
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    control.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    control.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so pausing or
     * stopping ends the loop at the next tick. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reuses one Toast, so repeated taps replace the shown text instead of queueing new toasts;
     * empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio189209.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up once and caches it; when the layout lacks the view, the text is dropped.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is set even when the title view cannot be found, so the Bundle and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Stops the blinking and leaves the current time visible
    private void blinkTask_stop() {
        // Nothing is stopped until the current time view has been looked up; after a stop the time
        // is left visible.
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Declared before the instance initializer below, so it is already assigned when that block
     * passes it to BlinkTimer; Java runs field initializers and initializer blocks in textual
     * order. Each run flips the visibility, and because blinkVisible starts false, the first run
     * hides the time.
     */
    private final Runnable blinkTask_blink = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    };

    {
        // Blinks the current time while playback is paused
        blinkTask = new BlinkTimer(blinkTask_blink);
    }

}
