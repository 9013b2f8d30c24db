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
 * The activity is its own listener three times over: onClick serves the control bar buttons, while
 * onItemClick and onCreateItemContextMenu come from the PlaylistAdapter that refreshList builds
 * with this activity passed in for all three listener arguments.
 */
public class Audio189868 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    // ============================================================
    // Constants and configurable values.
    // ============================================================

    // Theme name passed to the theme resolver
    final private static String CURRENT_THEME = "none";

    // Passed as a color to use the color from the theme instead.
    final private static int ACCENT_COLOR_FROM_THEME = -1;
    /**
     * Sentinel that applyThemeColors compares against; when the controls color equals -1 the
     * music_controls background is left as the layout and theme set it.
     */
    final private static int CONTROLS_COLOR_FROM_THEME = -1;

    // Lists of track types, files, titles, and descriptions.
    final private static int TRACK_TYPES_RESOURCE_ID = R.array.Audio189868_track_types;
    /**
     * The four track arrays are read in parallel: addTracks builds a resource-based playlist from
     * all of them, isExpandable looks at the types and files, and expandPlaylist passes all four
     * ids to the playlist manager.
     */
    final private static int TRACK_FILES_RESOURCE_ID = R.array.Audio189868_track_files;
    final private static int TRACK_TITLES_RESOURCE_ID = R.array.Audio189868_track_titles;
    final private static int TRACK_DESCRIPTIONS_RESOURCE_ID = R.array.Audio189868_track_descriptions;

    // Path of the playlist
    final private static String PLAYLIST_URL = "Audio189868/playlist_555693_214224_189868";

    // Filename where we cache a copy of the (expanded) playlist
    final private static String PLAYLIST_FILENAME = "Audio189868_playlist.json";

    // Maximum age of cached expanded playlist
    final private static int PLAYLIST_CACHE_AGE_MILLISECS = 86400000;

    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one resolver; resolveTheme hands it this
     * activity and CURRENT_THEME.
     */
    private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

    /**
     * Only written by applyThemeColors, and only when the color passed in is not the
     * CONTROLS_COLOR_FROM_THEME sentinel.
     */
    private int controlsColor;
    /**
     * Text last put in the title view; setTrackTitle writes it even when the view is missing, it
     * is saved as "StatusText", and comparisons with the no_track string decide whether a title
     * should be refreshed or cleared.
     */
    private String statusText;

    /**
     * Set when audioConnection connects and cleared in onDestroy; binding is asynchronous, so
     * almost every method checks it for null and simply does nothing for playback commands issued
     * before the connection arrives.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered in onStop; null means no registration is active,
     * which is what the null checks in both methods rely on.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set and cleared only by the cacheConnection callbacks.
     */
    private boolean cacheBound;
    /**
     * Used directly by CacheSyncTask and by the cache context actions; when it is null the delete
     * and download actions fall back to starting AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop, so a sync never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text; captured in onSaveInstanceState while the dialog shows
     * and replayed by onPrepareDialog through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what dialog 2 displays; the metadata callbacks fill them before
     * showDialog(2), and they are saved and restored with the instance state so onPrepareDialog
     * can refill a recreated dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog 3 shows; saved as the
     * "GettingTrackInfo" parcelable, and a restored value makes onCreate treat track info as
     * showing.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last URL whose stream metadata fetch failed with code -3 or -1; isNewInfo treats that URL as
     * not new, so the next request reopens the dialog without fetching again. volatile makes a
     * write from one thread visible to reads on another.
     */
    volatile String lastBad7Html;

    // True if the playlist is expanded by the playlist manager
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are ready;
     * onServiceConnected and refreshList clear it after running.
     */
    private boolean pendingPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;

    // Data model
    protected RecyclerView recyclerView;
    /**
     * Kept so savePosition can read the first visible row and refreshList can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, held only when needRefresh is true; startRefreshing and
     * stopRefreshing expand or collapse its action view, and null means the menu has not been
     * built or has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh indicator requested before the menu existed; onCreateOptionsMenu starts
     * it then. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True from just before showDialog(2) until the dialog's OK or cancel listener clears it;
     * saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the recycler view; replaced by the playlist manager's list on load or
     * expand, or by the service's own list object when onServiceConnected finds the same contents.
     */
    private Playlist currentPlaylist;
    private TrackInfoLoader trackInfoLoader;

    // UI controls
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by their setters on first use; onStop sets titleText and
     * seekBar back to null so they are looked up again and the progress updater stops.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to TrackNames.getName to build fallback share text when no other text is available.
     */
    int selectedIndex = -1;
    /**
     * pendingGroupId and pendingItemId remember which sound type (1 ringtone, 2 notification, 3
     * alarm) and which row a permission request is for, across the rationale dialog, the settings
     * screen and the permission callback; -1 means nothing is pending.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily by showToast and reused, only its text changing from call to
     * call.
     */
    private Toast toast = null;
    /**
     * Starting value that applyColors replaces from the toolbar theme or from an explicit accent
     * color.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; derived from accentColor
     * in applyColors.
     */
    private int inactiveColor = -536870913;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once the
     * connection arrives; onStart checks both so it never binds twice, and onStop unbinds when
     * either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Fixed switches for which context menu entries are offered and honored; with these values
     * only track info and share appear on a row's menu, and showShareAction keeps share in the
     * action bar.
     */
    private boolean ringtoneMenu = false;
    private boolean notificationMenu = false;
    private boolean alarmMenu = false;
    private boolean shareMenu = true;
    private boolean showShareAction = true;

    /**
     * Toggled by the blinkTimer runnable on each tick to alternate the current time text between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * The no-argument Handler uses the looper of the thread constructing the activity, which is
     * the main thread, so metadata callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();

    // Rotation of the display when the activity was created
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none;
     * onServiceConnected or refreshList, whichever has both the playlist and the service first,
     * plays it and resets it to -1 so it runs only once.
     */
    private int autoPlayTrack = -1;

    @Override
    protected final boolean resolveTheme() {
        return themeResolver.resolve(this, CURRENT_THEME);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets the action bar title specified in the XML resource file.
     *
     * @return The string for the action bar title
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio189868_activity_title);
    }

    /**
     * Called by the base class to get the type identifier for this class.
     *
     * @return "Audio" as the type identifier.
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Called by the base class to set the layout to use.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState State info (if we're coming back after
     *                           previously being destroyed)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call the superclass
        super.onCreate(savedInstanceState);

        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the app title for the action bar
        setActivityTitle(R.string.Audio189868_activity_title);

        // Set the music control layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is a ViewStub filled with the music_controls layout; with View.NO_ID as
        // the inflated id the inflated view keeps the id from its own layout instead of taking one
        // from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields nothing the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get the play button and set its click listener.
        if (playButton == null) {
            // The field may already be set, so the lookup happens only once and later
            // setPlayControls calls reuse it.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Get the pause button and set its click listener.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Get the buttons and set their click listeners
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        // Previous, next, shuffle and repeat buttons are not kept in fields; their clicks all land
        // in onClick, which switches on the view id.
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

        // Get the recycler view instance
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improve performance by specifying that the size of the
        // recycler view doesn't change.
        recyclerView.setHasFixedSize(true);

        // Get a linear layout manager and make sure the recycler
        // view uses it.
        layoutManager = new LinearLayoutManager(this);
        // A vertical linear layout; savePosition and refreshList use this same manager to save and
        // restore the scroll row.
        recyclerView.setLayoutManager(layoutManager);

        // Activity data and state.
        boolean showTrackInfo;
        // On recreation this restores the track info state, status text and refresh flags under
        // the same keys onSaveInstanceState writes; the local showTrackInfo also turns true when a
        // track info fetch was in progress, which changes the cache age used below.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once through setTrackTitle, which also looks up
            // the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        // Handle our intent, if any. We check for autoplay only.
        Intent intent = getIntent();
        if (intent != null) {
            // A fresh start takes the track from the launching intent; a recreation takes the
            // saved value instead, so a track already auto-played (reset to -1 before saving) is
            // not started again after a rotation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Now set up the playlist.
        pendingPlay = false;
        // If the playlist manager is already loading, nothing new is requested here; its result
        // arrives later through PlaylistManagerReceiver once onStart has registered it.
        if (!Audio189868_PlaylistManager.isLoading(this)) {
            // Are we dealing with an expandable playlist or a resource-based
            // one? If it's the former, load the saved version (expanding it
            // if that's not possible).
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RESOURCE_ID,
                    TRACK_FILES_RESOURCE_ID);
            if (playlistExpandable) {
                // needRefresh keeps the refresh menu entry. The load uses
                // PLAYLIST_CACHE_AGE_MILLISECS, 86,400,000 ms or 24 hours, on a normal start, and
                // 0 when track info was showing or being fetched before recreation.
                needRefresh = true;

                // Will attempt to load first or expand if that's not an option
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? PLAYLIST_CACHE_AGE_MILLISECS : 0);
            } else {
                // Resource based playlist: create it and update the UI.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Resource-based lists are built synchronously from the four arrays, with shuffle
                // and repeat taken from the stored preferences and the class name as the list id,
                // then shown with refreshList; no playlist manager round trip is involved.
                builder.path = PLAYLIST_URL;
                builder = builder.addTracks(this, TRACK_FILES_RESOURCE_ID, TRACK_TITLES_RESOURCE_ID,
                        TRACK_DESCRIPTIONS_RESOURCE_ID, TRACK_TYPES_RESOURCE_ID);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.id = getClass().getName();
                currentPlaylist = builder.build();
                refreshList();
            }
        } else {
            // The playlist manager is still busy with the playlist.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability; after recreation playlistExpandable
                // and needRefresh already came from the bundle.
                playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RESOURCE_ID,
                        TRACK_FILES_RESOURCE_ID);
                needRefresh = playlistExpandable;
            }

            // Show the progress action while the playlist is being expanded.
            if (Audio189868_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet, in which case startRefreshing only sets
                // startProgressWhenReady for onCreateOptionsMenu to act on.
                startRefreshing();
            }
        }

        // Tie the music player volume to the hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read once at creation; the display may be null, in which case
        // displayRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing the sentinel makes applyColors take the accent color from the toolbar theme.
        applyColors(ACCENT_COLOR_FROM_THEME);
    }

    /**
     * Works out accentColor and inactiveColor and tints the control bar: accent for play, pause,
     * previous, next, the title and both time texts, inactive for the shuffle and repeat
     * indicators. With the -1 sentinel the accent comes from the toolbar theme's foreground color
     * when that theme attribute resolves to a nonzero id, otherwise the previous accentColor
     * stays; a literal color of -1 cannot be requested because it reads as the sentinel.
     */
    private void applyColors(int color) {
        if (color == ACCENT_COLOR_FROM_THEME) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            accentColor = color;
        }

        // inactiveColor falls back to the accent and is replaced by the toolbar theme's secondary
        // color when that theme exists, so the indicators can still stand out from the active
        // controls.
        inactiveColor = accentColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
                    accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Called by the base class with theme colors; a controls color other than the sentinel
     * repaints the music_controls background, while the accent goes through applyColors, which
     * handles its own sentinel.
     */
    @Override
    protected final void applyThemeColors(int controlsColor, int accentColor) {
        if (controlsColor != CONTROLS_COLOR_FROM_THEME) {
            this.controlsColor = controlsColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.controlsColor);
            }
        }
        applyColors(accentColor);
    }

    /**
     * "Audio" lowered gives "audio", so this always returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called when the activity starts.
     */
    @Override
    protected void onStart() {
        // Call the superclass
        super.onStart();

        // Read on every start so a preference changed on another screen is picked up when the
        // activity becomes visible again.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if we need to
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService so another onStart before the connection
            // arrives does not bind a second time; BIND_AUTO_CREATE creates the service if it is
            // not running.
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive broadcasts from the audio service
        if (audioReceiver == null) {
            // The audio service receiver listens for state, now-playing text, position, track
            // change and error actions; the null check means registration happens once per
            // start/stop cycle.
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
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

        // Register to receive broadcasts from the ringtone service
        if (ringtoneReceiver == null) {
            // Ringtone service results come in as RINGTONE_SET and ERROR actions; their receiver
            // takes no action on them.
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to receive broadcasts from the playlist manager
        if (playlistReceiver == null) {
            // The playlist manager answers loads, saves and expansions with these five actions,
            // all handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev36.nigerianmusicandartistes.Audio189868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189868.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the UI to reflect audio service state.
        updateControls();
    }

    /**
     * Polls the service once a second while it plays and reschedules itself; the chain ends when
     * playback stops or when onStop nulls seekBar. A position of -1 shows 0:00, and the seek bar,
     * which clamps progress to its range, shows its minimum.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // Keep updating while playing.
                    if (audioService.isPlaying()) {
                        // Rescheduling only while playing means a pause or stop ends the polling
                        // until updateControls posts it again.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Called when the activity restarts. If the playlist manager expanded or
     * saved the playlist meanwhile, apply it now.
     */
    @Override
    protected void onRestart() {
        // Receivers are unregistered while stopped, so broadcasts sent meanwhile were missed; for
        // an expandable playlist the manager's status is polled instead. EXPANDED sends a fresh
        // expand request through expandPlaylist, and SAVED reloads the saved list with the normal
        // cache age.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio189868_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_CACHE_AGE_MILLISECS);
            }
        }
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    protected void onResume() {
        // Call the superclass
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity will stop interacting with the user.
     */
    @Override
    protected void onPause() {
        // Call the superclass
        super.onPause();

        // Save the position in the list
        savePosition();
        // A real configuration change calls onRetainCustomNonConfigurationInstance after this
        // point, so the flag only stays true from that call until the next pause.
        configChanging = false;
    }

    /**
     * Reloads the banner into the same contentAdLayout that onCreate filled.
     */
    @Override
    public final void refreshAds() {
        // Call the superclass
        super.refreshAds();

        // Refresh ads
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    protected void onStop() {

        // Call the superclass
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding it, so a second save is not queued while it is busy.
        if (playlistExpandable &&
                !Audio189868_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache syncs.
        if (cacheTask != null) {
            // cancel(true) may interrupt the background pass; doInBackground also checks
            // isCancelled on every loop step.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service if we need to
        if (serviceBound || bindRequested) {
            // unbindService is only called when a bind was at least requested, and both flags are
            // cleared so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister from the audio service broadcast receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister from the ringtone service broadcast receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister from the playlist manager broadcast receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the title view makes setTrackTitle look it up again, and lets updateControls
        // treat the title as unset and refresh it from the service.
        titleText = null;

        // Drop the seekbar so the progress updater stops updating it.
        seekBar = null;

        // The blinker is stopped and the time made visible so it is not left hidden if the
        // activity stopped during a pause blink.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }

        // Stop the action refreshing if it's running (we don't save it)
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {

        // A running metadata task is cancelled so its callback does not post dialog work into a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when an activity is being destroyed during a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this destruction is for a configuration change before delegating to the base
        // class.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the activity is about to be destroyed but will be recreated
     * automatically.
     *
     * @param outState Bundle created by the activity
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Call the superclass
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a fetch is running; onCreate reads its absence as null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Saving the last bad URL keeps a recreated activity from fetching that stream's metadata
        // again.
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog shows with its view; otherwise the
        // key is absent and onCreate's default gives 0.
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

        // These three flags let onCreate skip recomputing the playlist setup when the manager is
        // still busy after recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ============================================================
    // Private class -- Audio Cache Service Receiver.
    // ============================================================

    /**
     * Receives broadcasts from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // ============================================================
    // Private class -- Audio Service Receiver.
    // ============================================================

    /**
     * Receives messages from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every event is ignored unless the service is playing a list that isSamePlaylist with
         * currentPlaylist, so playback of a different list never touches this control bar.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unpack it.
            String action = intent.getAction();

            // If we're not playing the playlist, then don't bother
            // updating the UI for these events.
            if (!isPlayingPlaylist()) {
                return;
            }

            // State changed action: sent whenever playback stops, starts,
            // pauses, etc.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                // Which state?
                String actionType = intent.getStringExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant:
                // Enum.valueOf throws for an unknown name and for null.
                switch (AudioService.PlaybackState.valueOf(actionType)) {
                    // Reset the play position display and show the title.
                    case Preparing: {
                        // Preparing: shows the service's now-playing text, switches to the pause
                        // button, stops any blink and resets the position to 0.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // On the stopped state we reset the play position display to
                    // zeros and make sure the seekbar is empty.
                    case Stopped: {
                        // Stopped can arrive after onStop nulled seekBar, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayControls(false);
                        stopBlinking();
                        // A real title is cleared to empty, while the no_track text stays; e.g.
                        // "Song A" becomes "", but no_track is kept as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // updateControls rebinds the seek bar to the new track's duration and
                        // position and starts the progress updater.
                        updateControls();
                        setPlayControls(true);
                        stopBlinking();
                        break;
                    }

                    // For the paused state we set the play and pause buttons
                    // back again and blink the current time.
                    case Paused: {
                        // Paused shows the play button again and blinks the current time until
                        // another state stops it.
                        setPlayControls(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Make sure the recycler list is repainted.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows, so rows bound from playback state follow
                // the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            // Position event: update the play position and the seekbar.
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are shown only while the seek bar is bound; a missing extra counts as
                // position 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            // Now playing text changed event
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. When the service is stopped and a real
                // title is showing, the new text is replaced by "", e.g. status "Song A", stopped,
                // new text "Song B" gives an empty title.
                String titleText = intent.getStringExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                titleText = "";
                            }
                        }
                    }
                }
                setTrackTitle(titleText);
            }
            // Error event: show it.
            else if (!"com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED is excluded explicitly and has no
                // handler. A missing message leaves the title unchanged.
                String error = intent.getStringExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // ============================================================
    // Private class -- Set Ringtone Receiver.
    // ============================================================

    /**
     * Receives messages from the ringtone service; no UI update is needed.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // ============================================================
    // Private class -- Playlist Manager Receiver.
    // ============================================================

    /**
     * Receive messages from the Playlist Manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unpack it.
            String action = intent.getAction();

            // playerBindingToPlaylist is computed before currentPlaylist is replaced, so it
            // compares against the old list: the service adopts the loaded list only if it had no
            // list or was on the old one.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189868.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Is the audio service playing nothing or our current playlist?
                boolean playerBindingToPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Cache repeat and shuffle now as the binding could affect it.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // A null list from the manager leaves the current list, the service and the UI as
                // they were.
                Playlist rhsList = Audio189868_PlaylistManager.getCurrentPlaylist();
                if (rhsList != null) {
                    currentPlaylist = rhsList;
                    // The stored shuffle and repeat modes override whatever modes the loaded list
                    // carried.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Sync the loaded list with the one the audio service is playing.
                    syncWithService(currentPlaylist);

                    refreshList();
                    updateModeIcons();

                    // Save the playlist.
                    savePlaylist();

                    // audioService is known to be non-null here because playerBindingToPlaylist
                    // requires it.
                    if (playerBindingToPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    // Update the UI in case the track is already playing.
                    updateControls();

                    // If the service is paused on this list, the time starts blinking as it does
                    // on a Paused broadcast.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Send off a new request.
                expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189868.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, except nothing is saved here, since the
                // expand request already asked the manager to save after expanding, and the
                // refresh indicator stops even when no list came back.
                boolean playerBindingToPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Cache repeat and shuffle now as the binding could affect it.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist rhsList = Audio189868_PlaylistManager.getCurrentPlaylist();
                if (rhsList != null) {
                    currentPlaylist = rhsList;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Sync the expanded list with the one the audio service is playing.
                    syncWithService(currentPlaylist);

                    refreshList();
                    updateModeIcons();

                    if (playerBindingToPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                // Indicate completion.
                stopRefreshing();
            } else if (!"com.dalvitix.dev36.nigerianmusicandartistes.Audio189868.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dalvitix.dev36.nigerianmusicandartistes.Audio189868.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // PLAYLIST_SAVED has no handler. For ERROR, the STATUS extra picks the case: only
                // ERROR_EXPANDING stops the refresh indicator, and save and load errors return
                // without any UI change. An unknown status name makes valueOf throw.
                String status = intent.getStringExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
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
     * Makes the given playlist follow the track and state of the audio
     * service's playlist, then hands it to the audio service.
     */
    private void syncWithService(Playlist playlist) {
        // Does nothing without both a service and a list. When the service holds a list, the given
        // list takes over its current track and player state; the return below means a list with
        // different contents is not handed to the service at all. When the service has no list,
        // the given list is handed over unchanged.
        if (audioService != null && playlist != null) {
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                Playlist.prepare();
                // Both callers pass currentPlaylist itself, so this check and the isSamePlaylist check
                // below look at the same list. When matches reports a match, no track
                // search is needed and only the player state is copied.
                if (!audioList.matches(currentPlaylist)) {
                    // Only lists with the same contents can exchange the current track.
                    if (!audioList.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Look for the track corresponding to the audio service track,
                    // by index or else by item or uri.
                    int index = audioList.getCurrentIndex();
                    // The service list's own index is trusted only if its item matches the
                    // service's current item; otherwise the track is searched by item and then by
                    // uri. Example: service index 4 points at another item, the service track is
                    // found at 2 in our list, so our current index becomes 2.
                    if (index == -1 || !AudioItem.areSame(audioList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            index = playlist.indexOf(serviceTrack);
                            if (index == -1) {
                                index = playlist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 from a failed search fails isValidIndex and leaves the
                    // current index untouched.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied in both the matching and the searched case.
                playlist.playerState = audioService.getState();
            }

            // Now link it to the audio service.
            audioService.setPlaylist(playlist);
            // startPosition is reset to 0 wherever the activity hands the service a list.
            audioService.startPosition = 0;
        }
    }

    /**
     * Both icons reflect the stored preferences through currentShuffleMode and currentRepeatMode.
     */
    private void updateModeIcons() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    // ============================================================
    // Private -- audio service connection
    // ============================================================

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceRef, marks the binding live and redraws the
        // controls; if the service is paused on this list the time blinks.
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // Get the audio service via the binder, and indicate we're available.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();

            // If the audio service is paused on our playlist, blink.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds a non-empty list with the same contents, this activity drops
            // its own copy and uses the service's object, so both share one current index and
            // state; with an absent or empty service list the service gets ours. A different
            // non-empty list is left untouched.
            if (currentPlaylist != null && audioService != null) {
                Playlist audioList = audioService.getPlaylist();
                if (audioList != null && audioList.size() != 0) {
                    // The audio service is playing the same list -- adopt its copy.
                    if (currentPlaylist.isSamePlaylist(audioList)) {
                        currentPlaylist = audioList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter must be pointed at the adopted object too, otherwise rows
                        // would read the discarded copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioList);
                        }
                    }
                } else {
                    // The audio service has no playlist yet -- give it ours.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Start any pending auto-play.
                if (autoPlayTrack >= 0) {
                    // Auto-play takes precedence over pendingPlay, and both are cleared, so each
                    // request plays once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlay = false;
                } else if (pendingPlay) {
                    playTrack(0);
                    pendingPlay = false;
                }
            }

            // Called after any adoption so the icons match the stored modes.
            updateModeIcons();
        }

        public final void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connection, switchTo is called with "audio_cache.dat" and then mergeAndDelete with
        // this screen's "Audio189868_cache.dat", in that order.
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // Get the cache service via the binder, and indicate we're available.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio189868_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName component) {
            // Disconnection clears the bound flag and drops trackInfoLoader.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };


    // ============================================================
    // Private class -- cache sync task
    // ============================================================

    final class CacheSyncTask extends AsyncTask {
        /**
         * Background pass over currentPlaylist that reconciles each tracked cache entry with the
         * files on disk and with the service's playback, returning whether anything changed so
         * onPostExecute can redraw the list. activity must be set before execute, since
         * doInBackground reads through it without a null check.
         */
        Audio189868 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            // With no list or no cache service nothing is checked and the result is false.
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean removeQueuedItem = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // now is the service's current item only when the service plays this list;
                    // otherwise AudioItem.empty() stands in so no row matches as the playing
                    // track.
                    boolean isNowPlaying = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem now = isNowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    // The loop stops early once cancelled, which onStop does; rows already
                    // processed keep their changes.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // Grab the URI.
                        String uri = item.uri;

                        // Is this the one that we're playing?
                        boolean isNowPlayingTrack = item.isSameAs(now);

                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            // Drop saved items whose file is gone.
                            if (cacheItem.cached) {
                                // A cached entry loses its cached flag when its file is missing,
                                // or in every case when caching is off.
                                if (!(useCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setFlag(uri, false);
                                    updated = true;
                                }
                            }

                            // Completed downloads are kept if their file is there.
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download becomes cached if caching is on and its file
                                // exists; otherwise its state returns to NONE. Either way the row
                                // counts as changed.
                                if (useCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setFlag(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // The state comes from the CacheItem read before the setters above, so
                            // a DOWNLOADED entry just reset to NONE still goes through these
                            // checks with its old state.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // When removeQueuedItem (from isAutoDownloadEnabled) is true, a queued
                            // item that is downloadable and not a live stream is sent to download.
                            if (removeQueuedItem && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }

                            // Items marked playing or streaming that aren't.
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isNowPlaying || !isNowPlayingTrack)) {
                                // Rows still marked PLAYING or STREAMING that are not the track
                                // now playing become STOPPED; e.g. track 3 marked STREAMING while
                                // the service is on track 5 of this list is reset.
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // Update the state of the track currently playing.
                        if (isNowPlaying && isNowPlayingTrack) {
                            // The playing track is marked STREAMING or PLAYING per isStreaming, or
                            // PAUSED when paused; a stopped service leaves its state as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            }
                            updated = true;
                        }
                    }
                }

                // No audio service: only clean up the cache states.
                else {
                    // Without a service only the cached flag and DOWNLOADED cleanup run; no
                    // playback states are touched.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // Grab the URI.
                        String uri = item.uri;

                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            if (cacheItem.cached) {
                                if (useCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (useCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setFlag(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            // The boolean is boxed into the Object result that onPostExecute casts back.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task never redraws, and only a changed pass triggers
            // notifyDataSetChanged.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False for a null or empty name or when no cache service is bound; otherwise checks that a
     * file exists at the cache service's path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    // ============================================================
    // Private methods
    // ============================================================

    private void refreshList() {
        // Shows currentPlaylist: creates the PlaylistAdapter the first time and later only swaps
        // its playlist, then scrolls to the row savePosition stored under listIndex (0 if none)
        // and starts any pending play.
        if (recyclerView == null) {
            return;
        }

        // Set up the adapter.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_audio189868);
            recyclerView.setAdapter(adapter);
        } else {
            // Update and re-draw
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Set the cached position if there is one.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // getPreferences is private to this activity class, so the saved row cannot collide
            // with other screens.
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Do we need to start playing?
        if (currentPlaylist != null && audioService != null) {
            // A track starts only when the service is stopped, or paused on a different list; &&
            // binds tighter than ||, so a service that is playing, or paused on this list, is left
            // alone. autoPlayTrack is cleared either way so it runs at most once.
            if (autoPlayTrack >= 0) {
                boolean playerBindingToPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playerBindingToPlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without auto-play or pendingPlay there is nothing to start, and the method
                // returns before clearing pendingPlay.
                if (!pendingPlay) {
                    return;
                }
                boolean playerBindingToPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playerBindingToPlaylist) {
                    playTrack(0);
                }
            }
            pendingPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio189868_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio189868");
    }

    /**
     * Plays the stream specified by index in the list.
     *
     * @param index Index of the track in the current list
     */
    private void playTrack(int index) {
        // Update the playlist
        if (currentPlaylist != null) {
            // The index is set first so the service receives a list already pointing at the chosen
            // track; the TRACK_INDEX extra names it as well.
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter item or a service only the current index changes and nothing plays.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Connect the playlist and start the music
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes updateControls refresh the title for the new track.
            titleText = null;

            // Reached when the service object is still held but onServiceDisconnected cleared the
            // flag; binding with the same intent restores it, and the connection callback redraws
            // the controls, so updateControls is skipped here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * A named preferences file, unlike getPreferences used for the list position; REPEAT_MODE and
     * PLAYLIST_MODE are stored here.
     */
    private SharedPreferences getPrefs() {
        final SharedPreferences sharedPreferences = getSharedPreferences(
                "com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
        return sharedPreferences;
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, currentPlaylist, the icon and the
     * REPEAT_MODE preference, which currentRepeatMode reads back first. commit writes
     * synchronously before the toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the repeat mode we're using
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        // Update the icon
        updateRepeatIcon(mode);

        // Save the repeat mode
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        // Show the toast if we have text
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on currentPlaylist, reshuffling it on SHUFFLE, and on the service's list, then
     * updates the icon, stores PLAYLIST_MODE and shows any toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // Update the audio service playlist too.
        Playlist list = (audioService != null) ? audioService.getPlaylist() : null;
        if (list != null) {
            list.shuffleMode = mode;

            // Shuffle the audio service list unless it shares our order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when hasSameOrder reports that its order
                // differs from ours, so a list already in our shuffled order is not shuffled
                // again.
                if (currentPlaylist == null || !list.hasSameOrder(currentPlaylist)) {
                    list.shuffle();
                }
            }
        }

        // Update the icon
        updateShuffleIcon(mode);

        // Save the shuffle mode
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        // Show the toast if we have text
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads the REPEAT_MODE preference, OFF when unset; a stored name that is not a RepeatMode
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the PLAYLIST_MODE preference, SEQUENTIAL when unset; a stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under listIndex for refreshList, plus the playlist's
     * player state name and current index. A list with no fully visible row, such as an empty one,
     * stores 0.
     */
    private void savePosition() {
        LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            // Save the position in the list
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share menu item
        if (showShareAction) {
            // With showShareAction the share entry is forced into the action bar with the share
            // icon; otherwise it is removed from the menu.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh button, only for expandable playlists.
        if (needRefresh) {
            // The refresh entry survives only for expandable playlists; keeping it in refreshItem
            // lets startRefreshing expand its action view later.
            refreshItem = menu.findItem(R.id.refresh);

            // Resume any progress animation.
            if (startProgressWhenReady) {
                // A refresh requested before the menu existed starts now, which also clears
                // startProgressWhenReady.
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle action
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry matching the stored shuffle mode: SEQUENTIAL checks
        // shuffle_mode_off, anything else shuffle_mode_on.
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                int itemId = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleSubmenu.findItem(itemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        // Repeat action
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                // ONE_TRACK checks repeat_mode_single, ALL_TRACKS repeat_mode_all, and OFF or any
                // other mode repeat_mode_off.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle action bar item clicks here. Unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;

        switch (item.getItemId()) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case R.id.refresh: {
                // The scroll row is saved first so refreshList returns to it when the expanded
                // list arrives.
                savePosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio189868_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio189868");
                Analytics.trackEvent("Audio", "Refresh", null);
                done = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries only act when a playlist exists; without one they fall through to
                // the base class.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.share:
                // Share text is built in order: the service's now-playing text wrapped in
                // listening_to, with a shareable uri appended; else our list's current item via
                // describeTrack; if still empty, listening_to with TrackNames.getName for
                // selectedIndex. Example: "Song A" and uri U give listening_to("Song A") + " " +
                // U.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null &&
                            nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareText = describeTrack(currentPlaylist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
                }
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                done = true;
                break;
            case R.id.stop:
                // Stop goes to the service as a start command carrying its stop action.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;
            default:
                break;
        }
        // Unhandled items, and handled ones that left done false, go to the base class.
        return done || super.onOptionsItemSelected(item);
    }

    /**
     * Indicates if the audio service is playing this playlist.
     *
     * @return True if the audio service is playing this playlist.
     */
    private boolean isPlayingPlaylist() {
        // Compares with isSamePlaylist rather than identity, so a separate list object with the same
        // content still counts.
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds a context menu for the audio item at the indicated position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // An invalid position adds no entries. Each entry uses its group id for the action and its
        // item id for the row position, which onContextItemSelected reads back.
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = currentPlaylist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);

            // Track info
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Set ringtone (only on devices with a phone)
        if (ringtoneMenu && isPhoneCapable()) {
            // Ringtone is offered only when isPhoneCapable reports telephony.
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        // Set notification sound
        if (notificationMenu) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        // Set alarm sound
        if (alarmMenu) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Share
        if (shareMenu) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set when the menu was built and the group id the
        // action; an item id of -1 goes straight to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Track info
            case 6:
                // Track info stores the item and shows the progress dialog 3, whose
                // onPrepareDialog starts the metadata fetch.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Set ringtone
            case 1:
                // Ringtone, notification and alarm take two steps: write settings permission
                // first, through the settings screen with its result in onActivityResult, then
                // storage permission in requestStorageAccess, which finally calls setSound.
                if (ringtoneMenu) {
                    if (canWriteSettings()) {
                        requestStorageAccess(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            // Set notification sound
            case 2:
                if (notificationMenu) {
                    if (canWriteSettings()) {
                        requestStorageAccess(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            // Set alarm sound
            case 3:
                if (alarmMenu) {
                    if (canWriteSettings()) {
                        requestStorageAccess(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            // Share
            case 4:
                if (shareMenu) {
                    // Per-row share uses describeTrack for that row, with the TrackNames fallback;
                    // a missing item or playlist shows an error toast and starts nothing.
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        TrackNames.getName(this, selectedIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                break;

            // Play
            case 14:
                // Groups 14 and 15 both play the row and log the same event.
                playTrack(itemId);
                eventName();
                getString(R.string.Audio189868_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio189868");
                break;
            case 15:
                playTrack(itemId);
                eventName();
                getString(R.string.Audio189868_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio189868");
                break;

            // Pause, when it's the current track of the playing playlist
            case 16:
                // Pause is sent only when this row is the current track of the list the service is
                // playing.
                if (audioService != null && currentPlaylist != null) {
                    Playlist list = audioService.getPlaylist();
                    if (currentPlaylist.isSamePlaylist(list) && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Stop, when it's the current track of the playing playlist
            case 17:
                if (audioService != null && currentPlaylist != null) {
                    Playlist list = audioService.getPlaylist();
                    if (currentPlaylist.isSamePlaylist(list) && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind the track to the start
            case 18:
                // Rewind seeks to 0 when this row is the service's current track and clears its
                // cached progress; for any other row only the cached progress is cleared, and only
                // when the cache service is bound. The list redraws if either happened.
                if (audioService != null && currentPlaylist != null) {
                    boolean playlistItem = false;
                    Playlist list = audioService.getPlaylist();
                    if (currentPlaylist.isSamePlaylist(list) && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                        }

                        playlistItem = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                        playlistItem = true;
                    }

                    if (playlistItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete item from cache
            case 19:
                // Delete goes straight to a bound cache service, or otherwise starts
                // AudioCacheService with a DELETE action and the row's uri as FROM_URI.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Download and play
            case 11:
                // Download and play: only for downloadable, non-live items. A PLAY intent for
                // AudioService carries the track index, player type 0, the playlist id, the
                // manager's action prefix, the title when not empty, and a PendingIntent for a
                // playlist load, and is wrapped in a PendingIntent handed to the cache download.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.next,
                        // since the system reuses an existing PendingIntent whose intent differs
                        // only in extras and would keep the older extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;

                        // Intent the cache service hands to the audio service
                        // once the download is done.
                        Intent autoPlayIntent = new Intent(
                                "com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra(
                                "com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", itemId);
                        autoPlayIntent.putExtra(
                                "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlayIntent.putExtra(
                                    "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        autoPlayIntent.putExtra(
                                "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio189868_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE",
                                    title);
                        }

                        // Lets the audio service reload the playlist if needed.
                        Intent loadIntent = Audio189868_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        autoPlayIntent.putExtra(
                                "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(
                                this, requestCode, autoPlayIntent, 0);
                        // If no PendingIntent could be made, an error toast shows and no download
                        // starts.
                        if (autoPlayPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(intent);
                            }

                            eventName();
                            getString(R.string.Audio189868_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio189868");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download
            case 12:
                // Plain download, without autoplay; only for downloadable, non-live items.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the event as consumed.
        return true;
    }

    /**
     * Asks for storage access if needed, then sets the sound.
     */
    private void requestStorageAccess(int rintoneType, int itemId) {
        // Stores the pending type and row, then checks WRITE_EXTERNAL_STORAGE: when denied it
        // shows a rationale dialog if the platform asks for one, or requests the permission
        // directly. The request code is the sound type, so onRequestPermissionsResult maps 1, 2
        // and 3 back to ringtone, notification and alarm. When already granted the sound is set at
        // once.
        pendingGroupId = rintoneType;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String msgPrompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dcl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingGroupId when OK is tapped,
                                // so it still matches the type stored above.
                                ActivityCompat.requestPermissions(Audio189868.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingGroupId);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling the rationale clears both pending ids so
                                // no later callback acts on them.
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener oclCancel = new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionDialog(msgPrompt, dcl, oclCancel);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, rintoneType);
            return;
        }

        // Permission is granted
        switch (rintoneType) {
            // Types 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
            // TYPE_ALARM; any other type sets nothing.
            case 1:
                setSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener dclListener,
                                      DialogInterface.OnCancelListener oclListener) {

        // Both buttons share one click listener, which tells them apart by the button constant.
        AlertDialog permissionDialog = new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, dclListener)
                .setNegativeButton(android.R.string.cancel, dclListener)
                .setOnCancelListener(oclListener)
                .create();
        permissionDialog.show();
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode  The request code (the pending group id)
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 come from requestStorageAccess; a granted first result sets the
        // matching sound for pendingItemId, while other codes go to the base class. An empty
        // grantResults, which Android sends when a request is interrupted, counts as a denial. The
        // pending ids are cleared in every case.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                        .PERMISSION_GRANTED)) {
                    setSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                        .PERMISSION_GRANTED)) {
                    setSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                        .PERMISSION_GRANTED)) {
                    setSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * Explains the need in a dialog; OK opens the system write-settings screen for this package
     * with request code 50, and onActivityResult checks the permission again and continues to
     * requestStorageAccess. Negative or cancel clears the pending ids.
     */
    private void requestWriteSettings(int rintoneType, int itemId) {
        pendingGroupId = rintoneType;
        pendingItemId = itemId;
        String msgPrompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dcl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener oclCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        };
        showPermissionDialog(msgPrompt, dcl, oclCancel);
    }

    /**
     * Before API 23 (M) write settings access needs no runtime grant, so true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0 and more
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Fills in the track info from the stream metadata and shows the dialog.
     *
     * @param item     Audio item the info is for.
     * @param metadata Stream metadata
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // Ends a live-stream metadata fetch: clears the task and pending item at once, then on the
        // handler's thread closes progress dialog 3, fills the trackInfo fields and shows dialog
        // 2.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // TrackMetadata2.empty() is compared by identity, so the empty value passed
                    // when reopening is treated like null. With metadata, a song title is appended
                    // after two line breaks, e.g. item "Radio X" and song "Song A" give "Radio X",
                    // a blank line, then "Song A".
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status shows the online string, zero the offline one, followed
                        // by the current and unique listeners, peak, max and bitrate, one per
                        // line.
                        trackInfoShoutcast = getString(
                                metadata.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }

                    // No metadata at all
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those sections stay hidden in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // onPrepareDialog fills in the dialog
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog the first time through onCreateDialog, and
                    // onPrepareDialog fills it on every showing.
                    showDialog(2);

                    // The analytics label reports whether the URL counted as new under isNewInfo.
                    if (isNewInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null uri or for the URL lastBad7Html recorded; e.g. after a fetch of U fails
     * with code -1, U is no longer new and the next request reopens the dialog with empty metadata
     * instead of fetching.
     */
    private boolean isNewInfo(String trackUri) {
        // No URI or it's the same as the last bad track.
        if (trackUri == null || trackUri.equals(lastBad7Html)) {
            return false;
        }
        return true;
    }

    /**
     * Called to create our dialogs.
     *
     * @param id Id of the dialog to create.
     * @return The created dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs created through showDialog: 2 is the track info dialog and 3 the
        // progress dialog for fetching it; other ids go to the base class.
        Dialog dialog = null;

        switch (id) {
            // Track Info dialog.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState work on the view inside this dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so
                                // onSaveInstanceState records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };
                dialog = new AlertDialog.Builder(this).setTitle(
                        R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        okListener).setOnCancelListener(cancelListener).create();
            }
            break;

            // Progress dialog -- for "getting track info."
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the running fetch, drops
                                // pendingItem and removes the dialog, so the next showDialog(3)
                                // builds and prepares a fresh one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called before a dialog is shown.
     *
     * @param id     Id of the dialog
     * @param dialog Dialog instance being shown
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the metadata fetch for
        // pendingItem.
        super.onPrepareDialog(id, dialog);

        // Track info dialog
        if (id == 2) {
            // Fills nothing unless showingTrackInfo is set and the view exists; the title falls
            // back to track_has_no_title when empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // Each section (artist, album, year, stream info, description) shows its heading,
                // divider line and text only when its field is non-null and non-empty, and hides
                // all three otherwise.
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        // The scroll is posted so scrollTo runs after the view is laid out and its
                        // content height is known.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }

        // Track info task; also resumes the request after a rotation
        else if (id == 3) {
            // Without a pending item the progress dialog is just removed and the error is logged.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams: read the stream metadata.
                if (item.type.isLiveStream()) {
                    if (isNewInfo(item.uri)) {
                        pendingItem = item;
                        MetadataTask.DownloadCallback consumer = new MetadataTask.DownloadCallback() {
                            @Override
                            public void onMetadataDownloaded(TrackMetadata2 parameter) {
                                showTrackInfo(item, (TrackMetadata2) parameter);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 mark the URL as bad; any other error code
                                // leaves it eligible for another fetch.
                                if (code == -3 || code == -1) {
                                    lastBad7Html = url;
                                }
                            }
                        };
                        MetadataTask task = new MetadataTask(consumer);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // Re-open the dialog.
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }

                // Media files: read the file's metadata.
                pendingItem = item;
                // For files, the callback clears the task and pending item, then on the handler's
                // thread closes dialog 3 and fills the fields: the metadata title, or the item
                // title when it is empty, plus artist, album and year, which may be null and are
                // then hidden by onPrepareDialog.
                MetadataListener consumer = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata parameter) {
                        trackInfoTask = null;
                        pendingItem = null;
                        final TrackMetadata metadata = (TrackMetadata) parameter;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    if (metadata != null) {
                                        trackInfoTitle = metadata.title != null && metadata.title.length() > 0
                                                ? metadata.title : item.title;
                                        trackInfoArtist = metadata.artist;
                                        trackInfoAlbum = metadata.album;
                                        trackInfoYear = metadata.year;
                                    } else {
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    // onPrepareDialog fills in the dialog
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Assets are opened through the AssetManager as file descriptors, so they take a
                // separate task from other files.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(consumer);
                    trackInfoTask = task;
                    try {
                        // Figure out the asset path to use
                        String uri = item.uri;
                        // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3". A
                        // null or empty folder uses the uri alone.
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                        // Start up the task
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Non-asset items are read by FileInfoTask from their uri.
                FileInfoTask task = new FileInfoTask(consumer);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }

    /**
     * Called when an activity launched by this one finishes.
     *
     * @param requestCode Request code we set when we launched it.
     * @param resultCode  Result code, if it's user-defined.
     * @param intent      Intent it passed back to us, if anything.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 comes from requestWriteSettings. The permission is checked again rather
        // than trusting the result code; if granted and both pending ids are set the flow
        // continues to the storage step, otherwise the pending ids are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingGroupId != -1 && pendingItemId != -1) {
                    requestStorageAccess(pendingGroupId, pendingItemId);
                }
            } else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }

        // Call the base class implementation.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * True when no TelephonyManager is available or its phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and, for ringtones only, that the device has telephony; each
     * failure shows its own toast. On success SetRingtoneService gets the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setSound(int itemId, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist list = currentPlaylist;
            if (list != null) {
                AudioItem item = null;
                if (list.isValidIndex(itemId)) {
                    item = list.getItem(itemId);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start up the service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Converts a ringtone type into a user-readable string.
     *
     * @param ringtoneType One of the RingtoneManager.TYPE_ constants.
     * @return String to use; user-readable.
     */
    private String ringtoneTypeName(int ringtoneType) {
        // Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the three types setSound
        // receives; any other value throws IllegalArgumentException.
        String ringtoneName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneName;
    }

    /**
     * Builds the share text for a track: the title with any album, artist and
     * year, followed by the URI where it can be shared.
     *
     * @param item AudioItem item to describe
     */
    private String describeTrack(AudioItem item) {
        // Builds the title with any album, artist and year in parentheses, e.g. title "Song A" and
        // artist "Band B" give "Song A (Band B)", and adding album "LP" gives "Song A (LP, Band
        // B)". A shareable uri is appended after a space; without a title the uri alone is used.
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    shareText = title + " (";
                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist) {
                            shareText += ", " + artist;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            shareText += artist;
                            if (hasYear) {
                                shareText += ", " + year;
                            }
                        } else if (hasYear) {
                            shareText += year;
                        }
                    }
                    shareText += ")";
                } else {
                    shareText = title;
                }
                if (item.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in listening_to; for a null item or an empty text the
        // result is empty.
        shareText = shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
        return shareText;
    }

    // ============================================================
    // View.OnClickListener methods
    // ============================================================

    /**
     * onClick handler for the music controls
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored; the view id picks the action, and service commands are sent as
        // start commands carrying the service's own action names.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands currentPlaylist to the service and plays its current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio189868_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio189868");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // If we're playing the playlist, let the audio service move
                // to the previous track; otherwise just move in our list.
                if (isPlayingPlaylist()) {
                    // While the service plays this list, previous and next go to the service,
                    // which moves the track.
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // Otherwise only our list's current entry moves and the rows redraw; nothing
                    // starts playing.
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // If we're playing the playlist, let the audio service move
                // to the next track; otherwise just move in our list.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                // state.
                Playlist.ShuffleMode mode = currentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = currentRepeatMode();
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
    }

    /**
     * If the refresh entry exists its action view expands now; otherwise startProgressWhenReady
     * defers it to onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the entry exists and always drops any deferred start.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // ============================================================
    // Private methods and overrides
    // ============================================================

    private void updateControls() {
        // The seek bar is looked up on every call, which restores it after onStop nulled it;
        // without it nothing changes.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Playing the playlist
            if (audioService != null && isPlayingPlaylist()) {
                // While the service plays this list the bar is enabled and set to the track's
                // duration and position, and the title is refreshed when the view is unset or
                // shows no_track.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleText == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 resets the bar and the time to 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows a total time of 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progressUpdater only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call; it seeks only for user drags and only
                // while the service still plays this list, though the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar bar, int progress,
                                                  boolean fromUser) {
                        // Seek when the user drags the bar.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Update the play control buttons.
                setPlayControls(audioService.isPlaying());
            }

            // Not playing our playlist: reset to the "not playing" state.
            else {
                // Not playing this list: the bar is disabled and every control shows the idle
                // state with the no_track title, and the rows redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayControls(false);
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
     * Asks the manager service to load PLAYLIST_FILENAME with the given maximum age; the answer
     * comes back as PLAYLIST_LOADED, adopted by the receiver, or PLAYLIST_NOT_LOADED, which
     * triggers an expand.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Ask the playlist manager to load the saved playlist.
        Intent intent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio189868.PlaylistManager.action.LOAD",
                null, this, Audio189868_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The list reaches the manager through the static setCurrentPlaylist slot rather than the
     * intent, so it is set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio189868.PlaylistManager.action.SAVE",
                null, this, Audio189868_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio189868_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * A track-less list built from the URL path, modes and class id goes into the manager's static
     * slot, and the intent carries the four resource ids, the file name and SAVE_AFTER_EXPANDING.
     * The refresh indicator starts; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        // Send the expand request.
        Intent intent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio189868.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio189868_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_URL;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = getClass().getName();
        Audio189868_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
                TRACK_FILES_RESOURCE_ID);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
                TRACK_TITLES_RESOURCE_ID);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                TRACK_DESCRIPTIONS_RESOURCE_ID);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                TRACK_TYPES_RESOURCE_ID);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshing();
    }

    /**
     * The requested state is ANDed with isPlayingPlaylist, so the pause button shows only while
     * the service plays this list; exactly one of play and pause is visible when both buttons
     * exist.
     */
    private void setPlayControls(boolean isPlaying) {
        isPlaying &= isPlayingPlaylist();

        // Configure the play and pause buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, and any other mode, restores the shuffle drawable with the inactive tint;
     * SHUFFLE keeps the drawable and uses the accent tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable with the accent tint, ALL_TRACKS the repeat drawable
     * with the accent tint, and OFF or any other mode the repeat drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int tintColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(tintColor);
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the single Toast, created with empty text, gets
     * the new text and is shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; a missing view makes the call do nothing.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track
     * comparisons always see the latest text.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (this.titleText == null) {
            this.titleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleText != null) {
            this.titleText.setText(titleText);
        }
    }

    /**
     * Starts the blinkTimer, which runs the toggling runnable on each tick until stopped.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Only acts once the time view has been looked up; it then forces the time visible so a pause
     * that ends mid-blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Blinks the current time while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the visibility from blinkVisible and then flips it, so the current
        // time alternates between visible and invisible while paused.
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
}
