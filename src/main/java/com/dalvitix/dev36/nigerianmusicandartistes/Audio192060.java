/*
 * Screen that lists one fixed set of audio tracks and drives their playback through a bound
 * AudioService, with play, pause, previous, next, shuffle, repeat, share and per-track context
 * actions. The playlist is either built at once from four parallel resource arrays, or requested
 * from Audio192060_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist for the adapter and the service. Playback
 * progress reaches the UI in two ways: through AudioServiceReceiver broadcasts, and through a
 * runnable that polls the service each second while it plays. Shuffle and repeat modes live in a
 * named preferences file, while the list scroll row lives in the activity's own preferences. The
 * service binding and all three receivers are set up in onStart and torn down in onStop, so UI
 * updates only arrive between those calls.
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
 * The activity passes itself as the click, context-menu and item-click listener to PlaylistAdapter
 * in refreshPlaylistList, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio192060 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Named preferences file for the shuffle and repeat modes, opened through getModePreferences.
     * It is separate from getPreferences(), which is keyed to this activity class and holds the
     * list index and player state.
     */
    private static final String PREFS_FILE_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity";

    /**
     * Written by savePlaylistState into the activity preferences: the playlist's player state as
     * an enum name, and its current index.
     */
    private static final String TRANSIENT_PLAYER_STATE_KEY = "playerState";
    private static final String TRANSIENT_CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Playlist path set both on the fixed playlist built in onCreate and on the template playlist
     * handed to the manager in expandPlaylist, so both kinds of build carry the same path.
     */
    private static final String PLAYLIST_PATH = "Audio192060/playlist_555693_214224_192060";

    /**
     * Holds the first fully visible row, saved in savePlaylistState and scrolled back to in
     * refreshPlaylistList.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    /**
     * Both modes are stored as enum name() strings and parsed back with valueOf. A stored name
     * that no longer matches an enum constant makes valueOf throw IllegalArgumentException when
     * the mode is read.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Instance-state key for lastInvalidTrackInfo, so a URI whose metadata fetch failed stays
     * marked across recreation.
     */
    private static final String PREFS_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * File name passed to the playlist manager in every load, save and expand request, and to
     * createLoadIntent for the download-then-play action.
     */
    private static final String PLAYLIST_FILENAME = "Audio192060_playlist.json";

    /**
     * Keys for the track-info dialog fields. They are saved in onSaveInstanceState and restored in
     * onCreate, so an open dialog can be refilled after rotation.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Keys for the refresh-spinner and playlist flags, saved in onSaveInstanceState so a recreated
     * activity keeps its refresh menu item and any pending spinner.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean firstRunFlag = true;
    /**
     * One resolver shared by every instance; resolveTheme hands it this activity and the literal
     * "none".
     */
    private static AndromoActivity.ThemeResolver adHelper = new AndromoActivity.ThemeResolver();

    /**
     * Set only when applyThemeColors receives a background other than -1; otherwise the controls
     * keep their layout background.
     */
    private int backgroundColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing.
     * refreshPlaybackUi compares it with the no_track placeholder to decide whether to replace the
     * title, and it is saved to the instance state.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy. It is null before
     * binding, so every use tests for null first. onServiceDisconnected clears only serviceBound
     * and leaves this reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service reference and bound flag, set and cleared by cacheServiceConnection.
     * Downloads, deletes and cache checks use this reference when present and otherwise fall back
     * to startService intents.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, kept from onCreateDialog so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved and restored with the instance
     * state, reapplied through a posted scrollTo, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, from the moment context group 6 is picked until the fetch
     * reports back. It is saved as a Parcelable, and a non-null value on restore makes onCreate
     * treat the dialog as in progress.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata task, cancelled by cancelling the progress dialog or in onDestroy, and
     * cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI whose stream status fetch last failed with code -3 or -1. isNewTrackInfo then returns
     * false for it, and the dialog shows empty metadata without fetching again. The field is
     * volatile because the MetadataTask error callback writes it and isNewTrackInfo reads it.
     */
    volatile String lastInvalidTrackInfo;
    /**
     * True when Playlist.isExpandable reports that the resource track lists must go through the
     * playlist manager. It decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, track 0 plays once both the playlist and the service exist. onServiceConnected or
     * refreshPlaylistList clears it, whichever gets there first with both present.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance; onPause clears it again.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until onCreateOptionsMenu runs, and also null when needRefreshAction
     * is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it as soon as the item is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK button and cancel
     * listener clear it. A restored true value makes onCreate load the playlist with a max age of
     * 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when isSamePlaylist matches, and after that both sides share one object.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheStatusUpdater;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Row index handed to TrackNames.getName when a share action produces no text of its own. It
     * starts at NO_POSITION.
     */
    int playingIndex = RecyclerView.NO_POSITION;
    /**
     * Sound action (1 ringtone, 2 notification, 3 alarm, the context-menu group numbers) and row
     * kept while a permission prompt or the system settings screen is open. A value of -1 means
     * nothing is pending, and both fields are reset to -1 once the request is resolved or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated taps on the mode buttons change the text of the
     * toast already showing instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls and the dimmer tint for inactive shuffle and repeat icons.
     * applyThemeColors replaces both starting values.
     */
    private int activeColorValue = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. serviceBindPending turns true when
     * bindService is called and is cleared only in onStop. Together they keep onStart from binding
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected. While a sound
     * switch is false its menu entry is not added and its group is ignored.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled controls the per-row share entry; shareActionEnabled pins the toolbar share
     * action in onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the main-thread looper during construction, so runnables posted from task
     * callbacks run on the UI thread, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to auto-play, or -1. It comes from the "AutoPlayTrack" intent extra on a fresh start,
     * or from the saved bundle on recreation. Since the saved value is -1 once played, a rotation
     * does not replay it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to AudioService. On connect it syncs playlists in both directions, refreshes the
     * controls and handles any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, and the service is read from its serviceRef.
            // The result may be null, which is why the following steps test audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes at once so the seek bar, times and buttons match a playback that was
            // already running before this activity bound.
            refreshPlaybackUi();
            isSeekBarLoggingEnabled();
            // If the service is paused on this playlist, the time starts blinking, the same as
            // when a Paused broadcast arrives.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                pauseTimeBlink();
            }

            // Three cases follow. If the service holds this same playlist, the activity adopts the
            // service's instance so the current index and shuffle order follow playback. If the
            // service holds nothing, or an empty playlist, it gets the activity's playlist. If it
            // holds a different non-empty playlist, nothing is handed over in either direction.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isCacheRefreshEnabled());
                        isCacheRefreshEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCacheRefreshEnabled());
                }
                isCacheRefreshEnabled();
                // An explicit auto-play index wins over the pending play of track 0. Both are
                // cleared here, so auto-play happens only once per start.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Mode icons reflect the stored preferences, not the service's own modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it points the service at the shared cache file
     * and merges this screen's own file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // switchTo with the common "audio_cache.dat" runs before mergeAndDelete with this
            // screen's "Audio192060_cache.dat", so the merge works with the common file already
            // selected.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio192060_cache.dat");
            isCacheRefreshEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheStatusUpdater = null;
            isCacheRefreshEnabled();
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so two ticks make one full
            // hide-and-show cycle.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Poll loop for the seek bar and time. Each run reads the service position, and it reposts
     * itself after 1000 ms only while the service reports isPlaying, so it stops one tick after
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the time text then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Returns after the optional repost; the code past this block runs only when
                    // no seek bar has been found.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isSeekBarLoggingEnabled();
            }
        }
    };

    @Override
    protected final boolean resolveTheme() {
        // Theme resolution is handed to the shared static resolver.
        return adHelper.resolve(this, "none");
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio192060_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void applyThemeColors(int background, int text) {
        // A background of -1 means none was supplied, and the controls keep their layout
        // background. The text colour is applied either way by the private overload.
        if (background != -1) {
            backgroundColor = background;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(text);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A textColor of -1 means the toolbar theme's foreground colour is used. If that theme
     * attribute resolves to 0, activeColorValue keeps its previous value. Play, pause, previous,
     * next and the time and title texts get the active tint. Shuffle and repeat start with the
     * inactive tint until updateShuffleIcon and updateRepeatIcon recolour them.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColorValue = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColorValue = textColor;
        }
        // The inactive colour defaults to the active one, so without a toolbar theme both tints
        // match. Otherwise the theme's secondary colour, derived from the active one, replaces it.
        inactiveColor = activeColorValue;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), activeColorValue);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColorValue);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColorValue);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColorValue);
        }
    }

    /**
     * Setup runs in this order: the control bar is inflated, then the button listeners are wired,
     * then the list is set up. After that, any saved dialog and refresh state is restored, and
     * finally the playlist is obtained either directly or through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio192060_activity_title);

        // The ViewStub is replaced by the music_controls layout. Passing -1 (View.NO_ID) as the
        // inflated id leaves the inflated root with its own id. If inflation returns null, the
        // stub is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayButtons switches them
        // often. The other buttons are looked up once, only to attach this activity as their click
        // listener.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the dialog was showing, or when a metadata fetch was in flight at save time.
        // It makes the playlist load request a max age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastInvalidTrackInfo = savedInstanceState.getString(PREFS_LAST_BAD_7_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The saved title text is shown right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start; a recreated activity takes the index saved by
        // onSaveInstanceState instead.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        } else if (savedInstanceState != null) {
            autoPlayTrackIndex = savedInstanceState.getInt("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // If the manager is idle, an expandable playlist is requested from it. Otherwise the
        // playlist is built here from the resource arrays. If the manager is already busy, its
        // broadcast will deliver the playlist later.
        if (! Audio192060_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable
                    (this, R.array.Audio192060_track_types, R.array.Audio192060_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms, which is 24 h, on a normal start, and 0 when a
                // track-info dialog is being restored.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else {
                // A fixed playlist bypasses the Playlist Manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_PATH;
                // The four resource arrays are read together to build the tracks. The playlist id
                // is the class name, the same id that expandPlaylist sets, and the shuffle and
                // repeat modes come from the stored preferences.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio192060_track_files,
                        R.array.Audio192060_track_titles, R.array.Audio192060_track_descriptions,
                        R.array.Audio192060_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // No manager broadcast will arrive for a fixed playlist, so the adapter is
                // attached and auto-play checked here.
                refreshPlaylistList();
            }
        }
        else {
            /*  If the Playlist Manager is already loading this playlist, it will send us a
                broadcast when loading is done.
            */
            if (savedInstanceState == null) {
                // Only on a fresh start; a recreated activity already restored both flags from the
                // bundle.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable
                        (this, R.array.Audio192060_track_types, R.array.Audio192060_track_files);
            }
            // The spinner is shown if the manager is expanding. If the menu item does not exist
            // yet, startRefreshAnimation only records the request.
            if (Audio192060_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // With -1, the text and icon colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Marks that this instance is being carried across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the service and registers the three local receivers for this start, then redraws the
     * controls from whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates the
        // service if it is not running.
        if ((! serviceBound) && (! serviceBindPending)) {
            serviceBindPending = true;

            Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if its field is null. onStop unregisters
        // each one and nulls the field, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio192060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192060.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Redraws from current state; if the service is not bound yet, the controls show the idle
        // state until onServiceConnected runs.
        refreshPlaybackUi();
    }

    /**
     * When the user returns to an expandable playlist, the manager's last status decides what
     * happens. EXPANDED triggers a new expand, SAVED triggers a load accepting data up to a day
     * old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio192060_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and the player state are written on every pause, so refreshPlaylistList
        // can restore the row even if the process is killed.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The banner is reloaded into the same container that onCreate filled.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the screen stops, except while the manager is
        // already saving or expanding.
        if (playlistIsExpandable && (! Audio192060_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even if the connection never completed. Both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stopped with the time left visible; onServiceConnected starts it again while paused.
        resetTimeBlink();

        // Clearing these makes setTrackTitle and refreshPlaybackUi look the views up again on the
        // next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata fetch and drops the item and service references before the base
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves auto-play, track-info dialog and refresh-menu state for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrackIndex);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString(PREFS_LAST_BAD_7_HTML, lastInvalidTrackInfo);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing and its view exists;
        // otherwise the key is left out and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting data no older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver answers by expanding instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio192060.PlaylistManager.action.LOAD",
                null, this, Audio192060_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio192060.PlaylistManager.action.SAVE",
                null, this, Audio192060_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist object travels through the manager's static setPlaylist, not through the
        // intent, so it is set before the service is started.
        Audio192060_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The application context is used for the intent. The result comes back as PLAYLIST_EXPANDED,
     * or as ERROR with ERROR_EXPANDING, and both stop the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio192060.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio192060_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The empty template playlist sets the path, id and modes that the expanded playlist
        // should carry.
        Audio192060_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio192060_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio192060_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio192060_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio192060_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress until PlaylistManagerReceiver calls stopRefreshAnimation.
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the adapter, scrolls to the saved row, then runs any pending
     * auto-play. Auto-play starts only when the service is stopped, or paused on a different
     * playlist. For example, if the service is paused on this playlist and the intent asked for
     * track 5, nothing plays, but the index is still cleared.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio192060));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by savePlaylistState, with 0 by default.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (! isSame))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // When there is neither an auto-play index nor a pending play, it returns before
                // touching autoPlayPending.
                if (! autoPlayPending) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (! isSame))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Save our list view index so we can return to it on the next run.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION, which occurs when no row is fully visible, for example on an empty
            // list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(TRANSIENT_PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(TRANSIENT_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Row taps with a negative position, such as NO_POSITION, are ignored. Valid taps play the row
     * and log a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio192060_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio192060");
    }

    /**
     * The activity playlist's cursor moves first. The item is then looked up through the adapter,
     * which may hold the service's instance. Without an adapter item or a service, only the cursor
     * moves. Otherwise the service gets this playlist and a play action with TRACK_INDEX, with
     * start position 0 and auto-resume off.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        // After onServiceDisconnected audioService can still be non-null with serviceBound false.
        // In that case the play intent is also used to bind, and the UI refresh is left to
        // onServiceConnected.
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
            startService(intent);
            // Clear track title to allow refresh from service.
            trackTitleView = null;
            if (! serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Opens the shared mode file, so every instance of this screen reads the same shuffle and
     * repeat modes.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the activity playlist, the icon and the stored
     * preference, in that order. A toast appears only for non-empty text: menu choices pass null,
     * the repeat button passes a message.
     */
    private void changeRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sets the shuffle mode on the activity playlist and reshuffles it when the mode is SHUFFLE.
     * It then mirrors the mode on the service's playlist, updates the icon and stores the mode.
     */
    private void changeShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist can be the very object held in playlist when onServiceConnected
        // adopted it.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled separately only when hasSameOrder says it
            // differs from the activity's, or when the activity has none.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && ((playlist != null) ? ! servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Reads the stored repeat mode, falling back to OFF's name when none is stored, so "ONE_TRACK"
     * gives ONE_TRACK and an empty store gives OFF. valueOf never returns null, so the fallback
     * chain below is reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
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
     * Same lookup for the shuffle mode, with SEQUENTIAL as the default name and the same fallback
     * order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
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
     * Inflates the list menu. The share action is pinned with its icon when shareActionEnabled is
     * set and removed otherwise. The refresh item is kept only when needRefreshAction is set, and
     * a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The result comes from the base class helper that receives the inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Ticks the sub-menu entries that match the stored modes. Any shuffle mode other than
     * SEQUENTIAL ticks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem playlistModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (playlistModeMenuItem != null) {
            SubMenu playlistModeSubMenu = playlistModeMenuItem.getSubMenu();
            if (playlistModeSubMenu != null) {
                int menuItemId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }
                MenuItem menuItem = playlistModeSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }
                MenuItem menuItem = repeatModeSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Set when a case handles the item. Cases that leave it false, such as the shuffle
        // entries, return whatever super.onOptionsItemSelected returns.
        boolean trap = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                trap = true;
                break;
            }

            case R.id.refresh: {
                // The scroll row is saved before expanding, so refreshPlaylistList can scroll back
                // to it once the rebuilt playlist arrives.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio192060_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio192060");
                Analytics.trackEvent("Audio", "Refresh", null);
                trap = true;
                break;
            }

            // The repeat entries take effect only when a playlist exists; otherwise the item falls
            // through to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    changeRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    trap = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    changeRepeatMode(Playlist.RepeatMode.OFF, null);
                    trap = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    changeRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    trap = true;
                }
                break;
            }

            // Share text is chosen in order: first the service's now-playing text and current
            // item's URI, then the activity playlist's current item through buildShareText, and
            // last the name for playingIndex. For example, now playing "Song" with shareable URI u
            // gives the listening_to text for "Song", a space, then u.
            case R.id.share: {
                String sharedText = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (! trackTitle.equals(getString(R.string.no_track)))) {
                        sharedText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri()) {
                        if (sharedText.length() > 0) {
                            sharedText = sharedText + " ";
                        }
                        sharedText = sharedText + audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Used only when the service has no track, or is absent, and the activity
                    // playlist has a current index.
                    sharedText = buildShareText(playlist.getCurrentItem());
                }

                // An empty result falls back to the track name looked up for playingIndex.
                String text = (sharedText.length() == 0)
                        ? getString(R.string.listening_to, TrackNames.getName(this, playingIndex))
                        : sharedText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                trap = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                changeShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                changeShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Sends the service its stop action when bound. The item counts as handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                trap = true;
                break;
            }

            default: {
                break;
            }
        }

        return (trap || super.onOptionsItemSelected(item));
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * startProgressWhenActionReady, so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
            return;
        }
        startProgressWhenActionReady = true;
    }

    /**
     * Collapses the action view if present and clears any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * True only when the service and a playlist both exist and the service's playlist is this one
     * by isSamePlaylist. Most UI updates and all AudioServiceReceiver handling are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Redraws the playback controls. If the service is playing or holding this playlist, the seek
     * bar is enabled and filled from the service. Otherwise everything resets to 0:00, the
     * no_track title and an idle play button. Nothing happens when the seek bar view is not found.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when there is no cached title view,
                    // no status yet, or only the placeholder, so a fresher now-playing text is not
                    // overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int trackPosition = audioService.getCurrentPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormatter.format(trackPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user seek the service, and only when it plays this
                // playlist. The time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged (SeekBar bar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // The idle state also stops the blinking time and redraws the rows, so no row keeps a
            // playing mark.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the pause button only when show is true and the service holds this playlist; in every
     * other case the play button is shown. Exactly one of the two is visible when both exist.
     */
    private void updatePlayButtons(boolean show) {
        boolean isPlaying = false;
        if (show && isPlayingPlaylist()) {
            isPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE only changes the tint to the active colour. SEQUENTIAL and any other mode reset the
     * drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF gets the plain repeat drawable with the inactive tint. ONE_TRACK gets the repeat-one
     * drawable and ALL_TRACKS the plain drawable, both ending with the active tint, so the
     * drawable tells them apart.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stops the blink timer and forces the time to be visible. Nothing happens while the time
     * view has not been looked up yet.
     */
    private void resetTimeBlink() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            // Make the blinking digits visible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer, which runs the toggle runnable. resetTimeBlink stops it on
     * preparing, playing, stopping and onStop.
     */
    private void pauseTimeBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Zeroes the seek bar and time text. Used when a Stopped broadcast arrives, finding the seek
     * bar first if it was cleared.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both icons are drawn from the stored preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Hands the given playlist to the service, keeping the current track if it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When servicePlaylist.matches(playlist) holds, no index is carried over and only
                // the playback state is copied.
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service playlist's own cursor. If that cursor is -1, or
                    // points at an item other than the one the service is playing, the playing
                    // item is searched for in the new playlist, first by item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1, leaves the new playlist's cursor
                    // where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist whichever branch
                // ran above.
                newPlaylist.playerState = audioService.getState();
            }
            // The service gets the new playlist even when it had none before, and playback
            // position restarts at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A file counts as cached only if the cache service is bound, the name is non-empty, and the
     * file exists at the path the service gives for that name.
     */
    private boolean isCachedFile(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private static boolean isRefreshOnPlayEnabled() {
        return true;
    }

    private static boolean isSeekBarLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Returns false, which is the value onServiceConnected passes to setAutoResume when it hands
     * over the playlist.
     */
    private static boolean isCacheRefreshEnabled() {
        return false;
    }

    /**
     * Builds the long-press menu for a valid row. Each entry's group id names the action (6 info,
     * 1 ringtone, 2 notification sound, 3 alarm, 4 share), and its item id carries the row
     * position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, which hasTelephony reports.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position put there by onCreateItemContextMenu; an id of -1 goes
        // to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                // For groups 1 to 3, if system settings can already be written the storage
                // permission is checked next; otherwise the write-settings screen is requested
                // first. The group number is kept as the request code through both steps.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, position);
                        break;
                    }
                    requestWriteSettings(1, position);
                }
                break;
            }

            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, position);
                        break;
                    }
                    requestWriteSettings(2, position);
                }
                break;
            }

            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, position);
                        break;
                    }
                    requestWriteSettings(3, position);
                }
                break;
            }

            // Shares one row's text from buildShareText. A missing item or missing playlist shows
            // an error toast instead.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String sharedText = buildShareText(audioItem);
                            String text = (sharedText.length() == 0)
                                    ? getString(R.string.listening_to, TrackNames.getName(this, playingIndex))
                                    : sharedText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
            }

            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the fetch
            // suited to the item's type.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Download-then-play, only for downloadable items that are not live streams. The play
            // intent carries the row index, player type 0, playlist id, manager prefix, title and
            // a pending load intent. The cache service fires it once the download completes.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // matching an earlier one, since PendingIntent matching ignores extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio192060_PlaylistManager.getActionPrefix());
                        if ((title != null) && (! title.isEmpty())) {
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio192060_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playPendingIntent != null) {
                            // The bound cache service is used directly when present; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent is
                            // started.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent cacheDownloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                        audioItem.uri);
                                cacheDownloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY",
                                        true);
                                cacheDownloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(cacheDownloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio192060_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio192060");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Plain download with no auto-play, for the same kind of item, through the bound
            // service or a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent cacheDownloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheDownloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                    audioItem.uri);
                            cacheDownloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY",
                                    false);
                            startService(cacheDownloadIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14: {
                playTrack(position);
                getEventName();
                getString(R.string.Audio192060_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio192060");
                break;
            }

            case 15: {
                playTrack(position);
                getEventName();
                getString(R.string.Audio192060_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio192060");
                break;
            }

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16: { // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17: { // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // On the current track this seeks to 0 and zeroes the stored progress. On another row,
            // only the stored progress is zeroed, and only when the cache service is bound. The
            // rows are redrawn only if something changed.
            case 18: { // Rewind
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // when unbound.
            case 19: { // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent cacheDeleteIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheDeleteIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheDeleteIntent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every case that reaches this line counts as handled.
        return true;
    }

    /**
     * Records the pending action, then makes sure storage can be written. If the permission is
     * missing, it either shows the rationale or asks directly, and the result comes to
     * onRequestPermissionsResult under the same request code. If it is granted, the sound is set
     * at once: code 1 gives type 1, code 2 type 2, and code 3 type 4, the alarm type in
     * getRingtoneTypeName.
     */
    private void requestStorageThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationaleDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code comes from pendingRequestCode, which
                                        // still holds 1, 2 or 3 when the user taps OK.
                                        ActivityCompat.requestPermissions(Audio192060.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1: {
                setAsSound(position, 1);
                break;
            }

            case 2: {
                setAsSound(position, 2);
                break;
            }

            case 3: {
                setAsSound(position, 4);
                break;
            }

            default: {
                break;
            }
        }
        // Reached only after an immediate set; when a permission request is in flight, the pending
        // values stay until its result.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one click listener and are told apart by the which argument. A back
     * press or an outside tap reaches the cancel listener instead.
     */
    private void showRationaleDialog(String message,
                                     DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Completes a storage request from requestStorageThenSet with the remembered row. For example,
     * code 3 granted calls setAsSound with that row and type 4. Other codes go to the base class.
     * The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why system settings access is needed. OK opens the system screen for this package
     * under request code 50, and onActivityResult resumes from there. Cancel, back, or any other
     * button drops the pending action.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showRationaleDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        startActivityForResult(intent, 50);
                        return;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * From API 23 on, writing system settings needs Settings.System.canWrite; below that, the
     * check is treated as passed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the task fields at once, then, on the UI thread, removes the progress dialog, fills
     * the fields and shows dialog 2 scrolled to the top. The analytics label depends on whether
     * the URI passes isNewTrackInfo.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackMetadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewTrackInfo(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are always cleared. Any
     * now-playing text goes under the title after a blank line, so "Station" and "Song" become
     * "Station", two line separators, then "Song". Metadata that is the very TrackMetadata2.empty()
     * instance counts as none.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata2 trackMetadata) {
        if ((trackMetadata != null) && (trackMetadata != TrackMetadata2.empty())) {
            String newLine = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newLine + newLine + trackMetadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // The status text is five lines: an online or offline line (status other than 0 counts
            // as online), then current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(trackMetadata.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackMetadata.currentListeners),
                            Integer.valueOf(trackMetadata.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackMetadata.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackMetadata.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackMetadata.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Fills the dialog for files and assets. Non-empty metadata titles win over the item title. A
     * null metadata object gives empty artist, album and year, while null fields inside metadata
     * stay null, which onPrepareDialog treats like empty.
     */
    private void handleFolderInfo(AudioItem audioItem, TrackMetadata audioFolderInfo) {
        removeDialog(3);
        if ((audioFolderInfo != null) && (audioFolderInfo.title != null) && (audioFolderInfo.title.length() > 0)) {
            trackInfoTitle = audioFolderInfo.title;
        }
        else {
            trackInfoTitle = audioItem.title;
        }
        trackInfoArtist = (audioFolderInfo != null) ? audioFolderInfo.artist : "";
        trackInfoAlbum = (audioFolderInfo != null) ? audioFolderInfo.album : "";
        trackInfoYear = (audioFolderInfo != null) ? audioFolderInfo.year : "";
        trackInfoShoutcast = "";
        trackInfoDescription = audioItem.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * False for a null URI, or for the URI whose last status fetch failed with code -3 or -1.
     */
    private boolean isNewTrackInfo(String uri) {
        return ((uri != null) && (! uri.equals(lastInvalidTrackInfo)));
    }

    /**
     * Dialog 2 is the track-info dialog, whose inflated view is kept in trackInfoView. Dialog 3 is
     * an indeterminate progress dialog. Managed dialogs are created once and prepared on each
     * show, so removeDialog(3) is what makes the next showDialog(3) build a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running task and forgets the
                        // item. With no task running, the dialog closes with nothing else changed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For dialog 2, each section's heading, divider line and text are shown only when its value is
     * non-empty and hidden otherwise. For dialog 3, the metadata fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {artistHeading.setVisibility(View.VISIBLE);}
                    if (artistLine != null) {artistLine.setVisibility(View.VISIBLE);}
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {artistHeading.setVisibility(View.GONE);}
                    if (artistLine != null) {artistLine.setVisibility(View.GONE);}
                    if (textView != null) {textView.setVisibility(View.GONE);}
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {albumHeading.setVisibility(View.VISIBLE);}
                    if (albumLine != null) {albumLine.setVisibility(View.VISIBLE);}
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {albumHeading.setVisibility(View.GONE);}
                    if (albumLine != null) {albumLine.setVisibility(View.GONE);}
                    if (textView != null) {textView.setVisibility(View.GONE);}
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {yearHeading.setVisibility(View.VISIBLE);}
                    if (yearLine != null) {yearLine.setVisibility(View.VISIBLE);}
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {yearHeading.setVisibility(View.GONE);}
                    if (yearLine != null) {yearLine.setVisibility(View.GONE);}
                    if (textView != null) {textView.setVisibility(View.GONE);}
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.VISIBLE);}
                    if (shoutcastLine != null) {shoutcastLine.setVisibility(View.VISIBLE);}
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.GONE);}
                    if (shoutcastLine != null) {shoutcastLine.setVisibility(View.GONE);}
                    if (textView != null) {textView.setVisibility(View.GONE);}
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {descriptionHeading.setVisibility(View.VISIBLE);}
                    if (descriptionLine != null) {descriptionLine.setVisibility(View.VISIBLE);}
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // description has been laid out, so the offset can reach it.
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
                }
                else {
                    if (descriptionHeading != null) {descriptionHeading.setVisibility(View.GONE);}
                    if (descriptionLine != null) {descriptionLine.setVisibility(View.GONE);}
                    if (textView != null) {textView.setVisibility(View.GONE);}
                }
            }
            return;
        }

        // Picks the fetch by item type. A live stream uses a MetadataTask, unless its URI is known
        // to fail, in which case empty info is shown at once. An asset uses an AssetInfoTask on
        // its file descriptor. Any other item uses a FileInfoTask on its URI.
        if (id == 3) {
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        MetadataTask.DownloadCallback listener = new MetadataTask.DownloadCallback() {
                            @Override
                            public final void onMetadataDownloaded(TrackMetadata2 trackMetadata) {
                                showTrackInfo(audioItem, trackMetadata);
                            }

                            @Override
                            public final void onError(String uri, int errorCode) {
                                // Only codes -3 and -1 record the URI as an invalid status page.
                                if ((errorCode == -3) || (errorCode == -1)) {
                                    lastInvalidTrackInfo = uri;
                                }
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata2.empty());
                    return;
                }

                gettingTrackInfo = audioItem;
                // Shared by the asset and file tasks. It clears the task fields and hands the
                // result to handleFolderInfo on the UI thread.
                MetadataListener listener = new MetadataListener() {
                    @Override
                    public final void onMetadataLoaded(final TrackMetadata audioFolderInfo) {
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    handleFolderInfo(audioItem, audioFolderInfo);
                                }
                            });
                        }
                    }
                };

                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // For a folder "music" and URI "a.mp3" this gives "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String filename = ((folder != null) && ! "".equals(folder)) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    handleFolderInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }

                FileInfoTask fileInfoTask = new FileInfoTask(listener);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{audioItem.uri});
                return;
            }

            // A missing item dismisses the progress dialog and shows a short error toast.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(
                                Audio192060.this,
                                R.string.unable_to_get_track_info,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted and an
     * action is still pending, the storage step runs next; otherwise the pending action is
     * dropped. super is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback state, off
     * the UI thread. It returns whether any row needs redrawing, and onPostExecute redraws only if
     * the task was not cancelled. The loops check isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Refers to the owning activity, whose playlist, services and isCachedFile the task reads.
         */
        Audio192060 adapter;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate && (this.adapter.recyclerView != null)) {
                RecyclerView.Adapter listAdapter = this.adapter.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.adapter.playlist;
            boolean needUpdate = false;
            if ((currentPlaylist != null) && (this.adapter.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.adapter.audioService != null) {
                    boolean curPlaylistMatch = this.adapter.playlist.isSamePlaylist(this.adapter.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, so no row of this list counts as current.
                    AudioItem currentItem = curPlaylistMatch
                            ? this.adapter.audioService.getCurrentItem() : AudioItem.empty();
                    int n = this.adapter.playlist.size();
                    needUpdate = false;
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem audioItem = this.adapter.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.adapter.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.adapter.audioCacheService.getCacheItem(uri);
                                // A record flagged as cached loses the flag when caching is off or
                                // its file is gone. An unflagged DOWNLOADED record is flagged if
                                // the file exists, and otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.adapter.isCachedFile(cacheItem.fileName))) {
                                        this.adapter.audioCacheService.setFlag(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.adapter.isCachedFile(cacheItem.fileName)) {
                                        this.adapter.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.adapter.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED downloadable, non-live items are
                                // downloaded. PLAYING or STREAMING left on any row that is not the
                                // service's current track becomes STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                        this.adapter.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && ((! curPlaylistMatch) || (! isCurrent))) {
                                    this.adapter.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while it plays, and PAUSED while it is paused. Any other
                            // service state leaves the row as it is.
                            if (curPlaylistMatch && isCurrent) {
                                if (this.adapter.audioService.isPlaying()) {
                                    if (this.adapter.audioService.isStreaming()) {
                                        this.adapter.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.adapter.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (! this.adapter.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.adapter.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the cached flag and DOWNLOADED state are
                    // reconciled, using the same rules as above.
                    int n = this.adapter.playlist.size();
                    needUpdate = false;
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem audioItem = this.adapter.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.adapter.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.adapter.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.adapter.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.adapter.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.adapter.isCachedFile(cacheItem.fileName)) {
                                        this.adapter.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.adapter.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (this.adapter.playlist != null) {
                AudioCacheService cacheService = this.adapter.audioCacheService;
            }
            return new Boolean(needUpdate);
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this playlist;
     * every other broadcast is dropped. The STATE extra must be present, since valueOf on a null
     * name throws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, a pause button and a zeroed, steady time. Stopped
                // zeroes the position and blanks the title unless it is the placeholder. Playing
                // redraws everything, which restarts the poll loop. Paused shows play and starts
                // the blinking time.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetPosition();
                        updatePlayButtons(false);
                        resetTimeBlink();
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        isRefreshOnPlayEnabled();
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        resetTimeBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayButtons(false);
                        pauseTimeBlink();
                        break;
                    }

                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar and time jump to the broadcast position, which defaults to 0.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                isSeekBarLoggingEnabled();
                return;
            }
            // An empty or missing text shows the no_track placeholder. A non-empty text arriving
            // while the service is stopped, and while a real title is shown, blanks the title
            // instead.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                if ((status != null) && (status.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                        status = "";
                    }
                }
                else {
                    status = getString(R.string.no_track);
                }
                setTrackTitle(status);
                return;
            }
            // An ERROR broadcast shows its message in the title line; TRACK_CHANGED changes
            // nothing here.
            if (! "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The text is kept in statusText even when the title view cannot be found, so later title
     * decisions and the saved state still see it.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * The time view is looked up on first use and kept afterwards. resetTimeBlink does nothing
     * until this lookup has happened.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the activity playlist with the
     * manager's, override its modes with the stored ones, and sync it into the service and the
     * list. NOT_LOADED falls back to expanding. An ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. The service update is skipped when
                // there is no service, or when the service holds a playlist other than the old
                // one; a service with no playlist still receives it.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && ! audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist retrievedPlaylist = Audio192060_PlaylistManager.getPlaylist();
                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateModeIcons();
                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isRefreshOnPlayEnabled();
                    refreshPlaybackUi();
                    isSeekBarLoggingEnabled();
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        pauseTimeBlink();
                    }
                    isCacheRefreshEnabled();
                }
                return;
            }
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Expanding already asked the manager to save, so this branch skips savePlaylist, and
            // it ends by stopping the spinner.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && ! audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist retrievedPlaylist = Audio192060_PlaylistManager.getPlaylist();
                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheRefreshEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            if (! "com.dalvitix.dev36.nigerianmusicandartistes.Audio192060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev36.nigerianmusicandartistes.Audio192060.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that PlaylistStatus does not define. Save
                    // and load errors return silently.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING: {
                            return;
                        }

                        case ERROR_LOADING: {
                            return;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheRefreshEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; the result is false only when the
     * phone type is NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony when setting a ringtone (type 1). The first failed check shows a toast. On
     * success, SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (! hasTelephony() && (ringtoneType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps 4 to the alarm text, 1 to ringtone and 2 to notification sound. Any other value throws
     * IllegalArgumentException, so callers must pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    return getString(R.string.ringtone);
                case 2:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Builds "listening to" text for one item: the title, then artist, album and year in
     * parentheses joined by commas, then the URI if the item is shareable. Title "Song", artist
     * "A", no album and year "2001" give "Song (A, 2001)". Without a title only the URI is used.
     * A non-empty result goes through the listening_to string; an empty one is returned as is.
     */
    private String buildShareText(AudioItem audioItem) {
        String sharedText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Album and year without an artist give, for example, "Song (B, 2001)"; only a
                // year gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI follows the parentheses after a space, as in "Song (A) u", before the
                // whole text is wrapped in listening_to.
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                sharedText = title;
            }
            else {
                // A blank title with a URI shares the URI alone; with neither, the result is "".
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    sharedText = audioItem.uri;
                }
            }
        }
        return sharedText.length() > 0 ? getString(R.string.listening_to, sharedText) : "";
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and plays from the
     * playlist's current index. Pause and stop forward to the service. Previous and next use the
     * service while it plays this playlist, and otherwise move only the local cursor and redraw
     * the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int resId = view.getId();
        if (resId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the play request uses index 0.
                int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio192060_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio192060");
            }
        }
        else if (resId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (resId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (resId == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (resId == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (resId == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, so it stays in step with the menu even when the
            // playlist object is absent.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                changeShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                changeShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (resId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
            // toast at each step.
            switch (repeatMode) {
                case OFF: {
                    changeRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    changeRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    changeRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    /**
     * Created once with empty text and then updated, so a quick run of taps updates one toast
     * instead of stacking several.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

}
