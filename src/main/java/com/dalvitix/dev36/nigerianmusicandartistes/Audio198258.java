/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a control strip for play and pause, previous and next, shuffle, repeat, a
 * seek bar and time labels. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by the playlist manager service, whose results come back
 * as local broadcasts to PlaylistManagerReceiver. Playback state reaches the screen through
 * AudioServiceReceiver broadcasts and a one-second progress runnable, and every control gates on
 * whether the service holds this screen's playlist. Context-menu actions share a track, open a
 * track info dialog fed by background metadata tasks, manage cached downloads, or set a ringtone,
 * notification or alarm sound through SetRingtoneService after a chain of permission steps.
 * onStart binds the service and registers the three receivers; onStop saves an expandable
 * playlist, unbinds and unregisters them.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
 * Besides being the screen, the class is the click listener for every control-strip button and the
 * item-click and context-menu listener handed to PlaylistAdapter in updateAdapter, so row taps
 * land in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio198258 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Set in onCreate; every receiver below is registered through it in onStart and removed in
     * onStop, so service and playlist broadcasts reach the screen only between those two calls.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field doubles as a registered flag: onStart registers only when the field is
     * null, and onStop unregisters and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Root of the track info dialog's content, inflated in onCreateDialog(2); onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset, and both skip it while it is still
     * null.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, held only while needRefreshAction keeps it in the menu; startRefresh and
     * stopRefresh expand and collapse its action view, and while it is null a start request is
     * remembered in startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager; then the
     * list is loaded, expanded and saved through the manager service instead of being built in
     * onCreate, and onRestart and onStop act on it. It is kept in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready;
     * onServiceConnected and updateAdapter consume it and reset it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Remembers that refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu calls startRefresh when it is true, and stopRefresh clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set
     * whenever the playlist is expandable and survives recreation through instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog (id 2) is meant to be up; its OK and cancel handlers clear
     * it, onPrepareDialog fills the dialog only while it is set, and it is saved so a recreated
     * screen knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Index passed to TrackNames.getName for the fallback share text when no other text can be
     * built; it starts at -1.
     */
    int selectedIndex = -1;
    /**
     * The track info strings below are the dialog's contents; showTrackInfo or the file metadata
     * listener fills them, onPrepareDialog shows each non-empty one, and they go into the saved
     * state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view; captured in onSaveInstanceState while the
     * dialog shows, reset to 0 for each new track info, and reapplied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Last stream URI whose metadata request failed with status -3 or -1; isNewHtml compares
     * against it, so that stream is not fetched again and its info is shown from the item alone.
     * It is written in a MetadataTask callback, is volatile, and is kept in instance state.
     */
    volatile String lastBadHtml;
    /**
     * Context-menu group (1 ringtone, 2 notification sound, 3 alarm) and track index waiting on a
     * permission; -1 means nothing is waiting, and every path that ends the request, granted or
     * not, resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * The playlist this screen shows and sends to the service; null until built in onCreate or
     * delivered by the playlist manager, and it may be swapped for the service's own instance when
     * isSamePlaylist matches.
     */
    private Playlist currentPlaylist;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated taps replace the message on screen rather
     * than queueing new toasts.
     */
    private Toast toast = null;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is set when the connection arrives, bindPending as soon as bindService is
     * called. onStart binds only when both are false, which keeps a second bind from starting
     * while the first is in flight; onStop unbinds if either is true.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the context menu entries and for whether choosing them asks for a permission;
     * they start false for ringtone, notification and alarm and true for both share options.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareItem = true;
    /**
     * Cache service reference and bound flag, set in cacheConnection; the context-menu cache
     * actions fall back to starting AudioCacheService with an intent when the reference is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Phase of the blinking current-time label: the blink runnable shows the label when true,
     * hides it when false, then flips the value.
     */
    private boolean blinkVisible = false;
    /**
     * Background cache reconcile task; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask refreshTask;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it may
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private static boolean enabled = true;
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index to start playing once, taken from the launching intent's AutoPlayTrack extra or
     * restored from saved state; -1 means none, and each consumer resets it to -1 after its one
     * attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Shared by every instance of the screen; resolveTheme passes it this activity.
     */
    private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();
    /**
     * Cached control views. seekBar and trackTitleView are set back to null in onStop, and
     * trackTitleView also in playTrack, which makes the next updateUi look them up again and
     * rewrite the status text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Taken from the binder in onServiceConnected and kept until onDestroy; most controls check it
     * for null because clicks can arrive before the connection does.
     */
    private AudioService audioService;
    /**
     * Item whose track info is being fetched; set by the context menu before showDialog(3), saved
     * under GettingTrackInfo, and cleared when the info is shown, the asset cannot be opened, the
     * fetch is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch for the track info dialog; cancelled by onDestroy and by cancelling
     * the progress dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Background colour last given to the control strip by applyThemeColors(int, int).
     */
    private int controlsColor;
    /**
     * Last text handed to setStatusText, kept even when the title view is missing; updateUi and
     * AudioServiceReceiver compare it with R.string.no_track to tell a real title from the
     * placeholder, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader trackInfoLoader;

    /**
     * On connection this takes the service from the binder, redraws the controls, restarts the
     * pause blink if this playlist is paused, reconciles the service's playlist with
     * currentPlaylist and then performs any pending auto-play, so a track requested at launch
     * starts as soon as binding completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The service instance comes from the binder's serviceRef and may be null, so each use
            // below checks it first.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updateUi();

            // Matches the Paused branch of AudioServiceReceiver: when the screen comes back to a
            // paused track of its own playlist, the time label starts blinking again.
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // A service with no or an empty playlist receives currentPlaylist. When it already
            // holds a playlist that isSamePlaylist matches, the screen adopts the service's
            // instance, so the highlighted row and player state are the service's own; a service
            // holding some other playlist is left as it is.
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist playlist = audioService.getPlaylist();
                if ((playlist == null) || (playlist.size() == 0)) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }

                // An explicit AutoPlayTrack wins over pendingAutoPlay and both are cleared, so the
                // play happens once: a launch with AutoPlayTrack 2 calls playTrack(2) and leaves
                // autoPlayTrack at -1. Unlike updateAdapter, this branch does not check whether
                // the service is already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are redrawn from the stored modes, which may differ from those of a
            // playlist the service brought along.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound it is switched to the audio_cache.dat store and then
     * mergeAndDelete is called with Audio198258_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio198258_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the track info loader but keeps the cacheService
            // reference.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    @Override
    protected final boolean resolveTheme() {
        // Asks the shared resolver to resolve this activity's theme with the argument none.
        return themeResolver.resolve(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio198258_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Builds the screen in a fixed order: controls inflated and wired, saved state restored, the
     * playlist source chosen, then ads, rotation and theme colours. The playlist step either
     * builds the list at once or leaves it to the manager, whose result arrives later through
     * PlaylistManagerReceiver once onStart has registered it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio198258_activity_title);

        // The control strip is a ViewStub replaced here by the music_controls layout; NO_ID lets
        // the inflated root keep the id from its own layout, and if inflation gives no view the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null)
                stub.setVisibility(View.GONE);
        }

        // Kept in fields so setPlayPauseVisible can swap the two buttons without looking them up
        // again.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Prev, next and the two mode indicators are only wired here; onClick tells them apart by
        // view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes cannot change its own size, so content updates
        // do not relayout the list view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // true while track info is shown or still being fetched
        boolean trackInfoPending;
        // Restoring uses the same keys onSaveInstanceState writes, including the spelling
        // LastBad7Html; a key missing from the bundle yields null, false or the given default.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            // A saved item means a fetch was under way when the screen went away, which counts as
            // pending for the playlist load below.
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shown at once so the title line is not blank until the service connects.
            if (statusText != null)
                setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // On a fresh launch the index comes from the intent; after recreation only the saved value
        // is used, because getIntent still returns the original intent with its extra and reading
        // it again would replay the launch request after a rotation.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            intent.getBooleanExtra(
                    "fromNotification", false);
        } else if (savedInstanceState != null) {
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;

        // If the manager is not already loading or expanding, the source is decided now; otherwise
        // a request from an earlier instance is in flight and its broadcast will deliver the list.
        if (!Audio198258_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio198258_track_types,
                    R.array.Audio198258_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age sent with the load request: 86,400,000 ms (24 hours) normally, 0
                // while track info is shown or being fetched.
                long maxAge;
                if (!showingTrackInfo && !trackInfoPending)
                    maxAge = 86400000L;
                else
                    maxAge = 0L;
                requestPlaylistLoad(maxAge);
            }
            else {
                // A non-expandable playlist is built directly from four parallel resource arrays
                // (files, titles, descriptions, types) under a fixed path, with the stored shuffle
                // and repeat modes and the class name as id, the same id expandPlaylist gives the
                // manager's list.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.path = "Audio198258/playlist_555693_214224_198258";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio198258_track_files,
                        R.array.Audio198258_track_titles,
                        R.array.Audio198258_track_descriptions,
                        R.array.Audio198258_track_types);

                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                currentPlaylist = trackBuilder.build();
                // Shows the list and lets updateAdapter run any pending auto-play if the service
                // is already bound; otherwise onServiceConnected does it.
                updateAdapter();
            }
        }
        else {
            // A fresh instance that finds the manager busy recomputes expandability, since no
            // saved value exists, and starts refresh progress when the busy work is an expansion.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio198258_track_types,
                        R.array.Audio198258_track_files);
            }
            if (Audio198258_PlaylistManager.isExpanding(this))
                startRefresh();
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout)
                findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; refreshAds repeats the same call.
        AdManager.loadBanner(this, contentLayout);

        WindowManager wm = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes the text colour come from the toolbar theme; a later applyThemeColors(int, int)
        // call may replace it.
        applyThemeColors(-1);
    }

    /**
     * Sets primaryColor from the argument or, for -1, from the toolbar theme's foreground; when
     * the theme attribute resolves to 0 the previous primaryColor stays. secondaryColor is derived
     * from it through the theme. Transport buttons and labels get primaryColor, the shuffle and
     * repeat indicators secondaryColor, their off look, which updateShuffleIndicator and
     * updateRepeatIndicator switch to primaryColor when a mode is on. SRC_IN keeps each icon's
     * shape and replaces its colour.
     */
    private void applyThemeColors(int toolbarColor) {
        // -1 means: take the text color from the toolbar theme
        if (toolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this,
                        toolbarThemeId));
        }
        else
            primaryColor = toolbarColor;

        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,
                    toolbarThemeId), primaryColor);

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(primaryColor);
    }

    /**
     * A background of -1 leaves the strip's background alone; the text colour, -1 included, goes
     * on to applyThemeColors(int), where -1 means the toolbar theme's colour.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor,
                                            int toolbarTextColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(controlsColor);
        }
        applyThemeColors(toolbarTextColor);
    }

    /**
     * Lower-cases Audio and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs on every return to the foreground: the player type is reread, the service is bound
     * unless a bind exists or is pending, the three receivers are registered if they are not yet,
     * and the controls are redrawn from whatever service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // This intent goes to bindService, not startService; BIND_AUTO_CREATE creates the
            // service if it is not running, and the connection arrives later in audioConnection.
            Intent service =  new Intent(
                    "com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null,
                    this, AudioService.class);
            service.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE",
                    0);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            // Outcome broadcasts of SetRingtoneService, which setSound starts.
            IntentFilter filter = new
                    IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // Results of the load, expand and save requests sent to the manager plus its error
            // broadcast; PlaylistManagerReceiver turns them into a new currentPlaylist or stops
            // refresh progress.
            IntentFilter filter = new
                    IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio198258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio198258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio198258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio198258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio198258.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Drawn now with whatever service is known; onServiceConnected redraws again once the
        // connection arrives.
        updateUi();
    }

    /**
     * Only expandable playlists are refreshed on restart: ads are reloaded, and the manager's
     * status picks the action, EXPANDED re-expands from the resources and SAVED reloads the file
     * with the 24-hour maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio198258_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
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
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the first fully visible row and the playlist position each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout contentLayout = (LinearLayout)
                findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
    }

    /**
     * Teardown mirrors onStart: the playlist is handed to the manager for saving, background
     * refresh is cancelled, the service unbound, receivers removed, blinking stopped and cached
     * views forgotten.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable)
            if (!Audio198258_PlaylistManager.isSavingOrExpanding(this))
                requestPlaylistSave();

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // A bind still pending is unbound too, and both flags are reset.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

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

        // Stopped with the time left visible; onServiceConnected starts it again while paused.
        resetBlink();
        // Cleared so updateUi and setStatusText look them up afresh after the next start, and so
        // the progress runnable stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    /**
     * When the screen is being recreated, onSaveInstanceState has already stored pendingItem
     * before it is cleared here and the running fetch cancelled.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is refreshed and written only
     * while the dialog shows and its scroll view exists; otherwise the key is absent and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an expansion of the resource arrays in the manager service. First the manager's
     * current playlist is set to a list built with the same path, id and modes but without
     * addTracks; the intent then names the four arrays, the JSON file and SAVE_AFTER_EXPANDING.
     * Refresh progress starts at once, and PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it
     * in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio198258.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio198258_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.path = "Audio198258/playlist_555693_214224_198258";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio198258_PlaylistManager.setCurrentPlaylist(builder.build());

        int filesResId = R.array.Audio198258_track_files;
        int titlesResId = R.array.Audio198258_track_titles;
        int descriptionsResId = R.array.Audio198258_track_descriptions;
        int typesResId = R.array.Audio198258_track_types;

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
                filesResId);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
                titlesResId);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                descriptionsResId);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                typesResId);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio198258_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefresh();
    }

    /**
     * Attaches the adapter on first use, otherwise swaps in currentPlaylist, and scrolls to
     * listIndex from saveListPosition (0 when unset). With both a playlist and a service, a
     * pending auto-play runs only if the service is stopped or paused on another playlist, so a
     * paused track of this list is not restarted. For example, AutoPlayTrack 3 with the service
     * paused on this playlist plays nothing, yet autoPlayTrack still drops to -1.
     */
    private void updateAdapter() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, currentPlaylist,
                R.layout.audio_list_row_audio198258));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }
        // Activity-private preferences, separate from the named file of getPrefs; saveListPosition
        // writes listIndex here.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        if ((currentPlaylist == null) || (audioService == null))
            return;

        if (autoPlayTrack >= 0) {
            boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylist))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else {
            if (!pendingAutoPlay)
                return;

            boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylist))
                playTrack(0);
        }
        pendingAutoPlay = false;
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getString(R.string.Audio198258_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio198258");
    }

    /**
     * Marks index as the playlist's current track first, so the row highlight follows, then
     * fetches the item through the adapter and stops if it is null. With a service, it receives
     * currentPlaylist, start position 0 and auto-resume off, and a play intent with TRACK_INDEX is
     * started; if the connection is not up the same intent is also bound, otherwise updateUi
     * redraws at once. Without a service only the index changes.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);

        if (item == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
            startService(intent);
            // Makes updateUi look the title view up again, which also makes it rewrite the status
            // text for the new track.
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateUi();
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private file that stores the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to currentPlaylist, redraws the indicator and stores the
     * name under REPEAT_MODE with a synchronous commit, so getRepeatMode returns it at once. A
     * null or empty toastText shows nothing; the options menu passes null and the indicator button
     * passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Turning shuffle on reshuffles currentPlaylist; the service's playlist is shuffled only when
     * hasSameOrder says its order differs from currentPlaylist, or when there is no
     * currentPlaylist, so a list already in that order is not shuffled twice. SEQUENTIAL only
     * changes the mode field and reorders neither list. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        Playlist playlist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleNeeded = (currentPlaylist != null) ?
                        !playlist.hasSameOrder(currentPlaylist) : true;
                if (shuffleNeeded)
                    playlist.shuffle();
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
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Returns the name stored under REPEAT_MODE, defaulting to OFF; valueOf throws
     * IllegalArgumentException if the stored string is not a RepeatMode name. Only without
     * preferences does it fall back to the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (currentPlaylist != null)
                mode = currentPlaylist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, with SEQUENTIAL as the default and fallbacks to the playlist,
     * the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = (prefs != null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (currentPlaylist != null)
                mode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when none is (an empty list, for example), plus the
     * playlist's player state and current index when a playlist exists, all committed
     * synchronously in one edit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState",
                                currentPlaylist.playerState.name());
                        editor.putInt("currentTrack",
                                currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is promoted to the action bar with an icon or removed, depending on showShareItem. The
     * refresh item is kept only while needRefreshAction holds, and keeping it also starts progress
     * that was requested before the menu existed. The inflated menu is then passed to
     * createOptionsMenu in the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefresh();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries for the stored modes each time the menu opens: SEQUENTIAL checks
     * off and any other shuffle mode on; ALL_TRACKS and ONE_TRACK map to their own entries and any
     * other repeat mode to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * result marks an item as handled here; anything left false, including both shuffle entries
     * and the repeat entries when there is no playlist, is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                {
                    // Only reports that there is no current track.
                    Toast toast = Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG);
                    toast.show();
                    result = true;
                }
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved before the expansion replaces the list, so
                    // updateAdapter can scroll back to it.
                    saveListPosition();
                    expandPlaylist();

                    getEventName();
                    getString(R.string.Audio198258_activity_title);
                    Analytics.trackEvent("Audio", "Refresh", "Audio198258");
                    Analytics.trackEvent("Audio", "Refresh", null);

                    result = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    result = true;
                }
                break;
            case R.id.share:
                {
                    // Share text prefers the service: with a track, its now playing text in the
                    // listening_to string unless it is the no_track placeholder, then the current
                    // item's shareable URI after a space. Without one, the playlist's current item
                    // goes through getNowPlayingText. If both give nothing, TrackNames supplies a
                    // name for selectedIndex. For example, text X and URI u give the listening_to
                    // string for X, a space, then u.
                    String text = "";
                    if ((audioService != null) &&
                            audioService.hasTrack()) {
                        String trackName = audioService.getNowPlayingText();
                        if ((trackName != null) && (trackName.length() > 0) &&
                            (!trackName.equals(getString(R.string.no_track)))) {
                            text = getString(R.string.listening_to, trackName);
                        }

                        AudioItem item2 = audioService.getCurrentItem();
                        if ((item2 != null) && item2.hasShareableUri()) {
                            if (text.length() > 0)
                                text += " ";
                            text += item2.uri;
                        }
                    }
                    else {
                        if ((currentPlaylist != null) &&
                                (currentPlaylist.getCurrentIndex() != -1)) {
                            AudioItem item3 = currentPlaylist.getCurrentItem();
                            text = getNowPlayingText(item3);
                        }
                    }
                    if (text.length() == 0)
                        text = getString(R.string.listening_to,
                                TrackNames.getName(this, selectedIndex));

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(sendIntent);
                    result = true;
                }
                break;
            case R.id.stop:
                {
                    // Without a service the item still counts as handled, so the superclass does
                    // not see it.
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    result = true;
                }
                break;
            default:
                break;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * True only with a service and a playlist that isSamePlaylist matches against the service's;
     * prev, next, the seek bar, setPlayPauseVisible and AudioServiceReceiver all gate on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (currentPlaylist != null) &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which is how
     * onContextItemSelected recovers both. Nothing is added for an index the playlist rejects; the
     * track info entry needs a resolved item, and the ringtone entry also needs hasPhone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist == null)
            return;

        if (currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (showRingtoneMenu && hasPhone())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the track index, and -1 goes to the superclass. Groups 1 to 3 only set
     * requestPermission and the sound is set after the permission steps below; the other listed
     * groups act at once, and unknown groups go to the superclass. Handled items return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        boolean requestPermission = false;
        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneMenu)
                    requestPermission = true;
                break;
            case 2:
                if (showNotificationMenu)
                    requestPermission = true;
                break;
            case 3:
                if (showAlarmMenu)
                    requestPermission = true;
                break;
            // Share for one row: the item's text from getNowPlayingText, or the TrackNames
            // fallback, is sent as plain text; a missing item or playlist shows an error toast
            // instead and no activity starts.
            case 4:
                if (showShareMenu) {
                    Intent sendIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String message = getNowPlayingText(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to,
                                        TrackNames.getName(this, selectedIndex));
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            // The item becomes pendingItem and showDialog(3) shows progress; the fetch itself
            // starts in onPrepareDialog for id 3.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play, for downloadable items that are not live streams. The play
            // intent carries the index, player type 0, playlist id, the manager's action prefix
            // and the title, plus a PendingIntent that loads Audio198258_playlist.json. It is
            // wrapped in its own PendingIntent and handed to the cache service, or sent in a
            // DOWNLOAD intent with AUTOPLAY true when the cache is not bound.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // A fresh request code each time keeps the system from returning an
                        // earlier PendingIntent for the same service and action, because
                        // PendingIntent matching ignores extras such as TRACK_INDEX.
                        int requestId = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;

                        Intent serviceIntent = new Intent(
                                "com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null,
                                this, AudioService.class);
                        serviceIntent.putExtra(
                                "com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra(
                                "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null)
                            serviceIntent.putExtra(
                                    "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
                                    playlist.id);
                        serviceIntent.putExtra(
                                "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio198258_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            serviceIntent.putExtra(
                                    "com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);

                        Intent playlistIntent = Audio198258_PlaylistManager.createLoadIntent(this,
                                "Audio198258_playlist.json");
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this,
                                IdGenerator.next(), playlistIntent, 0);
                        serviceIntent.putExtra(
                                "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                                pendingIntent);

                        pendingIntent = PendingIntent.getService(
                                          this, requestId, serviceIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri,
                                        false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio198258_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio198258");
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only; the DOWNLOAD intent path sets AUTOPLAY to false.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY",
                                false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if ((currentPlaylist != null) &&
                    (cacheService != null)) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Groups 14 and 15 both play the chosen row and log a Play event.
            case 14:
                playTrack(index);

                getEventName();
                getString(R.string.Audio198258_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio198258");
                break;
            case 15:
                playTrack(index);

                getEventName();
                getString(R.string.Audio198258_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio198258");
                break;
            // Pause (group 16) and stop (group 17) act only when the row is the current track of
            // the playlist the service holds; otherwise the choice is ignored.
            case 16:
                if ((audioService != null) && (currentPlaylist != null)) {
                    Playlist playlist = audioService.getPlaylist();
                    if (currentPlaylist.isSamePlaylist(playlist) &&
                            currentPlaylist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (currentPlaylist != null)) {
                    Playlist playlist = audioService.getPlaylist();
                    if (currentPlaylist.isSamePlaylist(playlist) &&
                            currentPlaylist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Restart from the beginning. For the service's current track it seeks to 0 and clears
            // the stored progress; for any other row only the stored progress is cleared, which
            // needs the cache service. The list is redrawn only when something changed.
            case 18:
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean positionChanged = false;
                    Playlist playlist = audioService.getPlaylist();
                    if (currentPlaylist.isSamePlaylist(playlist) &&
                            currentPlaylist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String uri = currentPlaylist.getUri(index);
                            cacheService.setProgress(uri, 0);
                        }
                        positionChanged = true;
                    }
                    else {
                        if (cacheService != null) {
                            String uri = currentPlaylist.getUri(index);
                            cacheService.setProgress(uri, 0);
                            positionChanged = true;
                        }
                    }
                    if (positionChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the row's cached file, directly through the bound cache service or with a
            // DELETE intent.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // From Android M on, the write settings grant (Settings.System.canWrite) comes first:
        // without it requestWriteSettings opens the system screen and onActivityResult continues
        // with the storage step. Older versions go straight to the storage permission.
        if (requestPermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (canWriteSettings())
                    requestStoragePermission(item.getGroupId(), index);
                else
                    requestWriteSettings(item.getGroupId(), index);
            }
            else
                requestStoragePermission(item.getGroupId(), index);
        }

        return true;
    }

    /**
     * Second permission step; the type and index are kept in fields because the answer arrives in
     * a callback. Already granted means the sound is set now (1 ringtone, 2 notification, 3 alarm)
     * and the fields reset. Otherwise the type doubles as request code, so
     * onRequestPermissionsResult maps code 2 back to TYPE_NOTIFICATION, for example; a rationale
     * dialog comes first when the platform says one should be shown.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, permission)) {
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener btnListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs later, so it reads pendingType rather than the
                                // parameter; the field still holds the type unless the dialog was
                                // dismissed.
                                ActivityCompat.requestPermissions(
                                        Audio198258.this,
                                        new String[]{
                                    "android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showPermissionDialog(text, btnListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(
                        this, new String[]{permission}, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value; dismissing the
     * dialog some other way reaches the cancel listener. Every non-OK path resets the pending
     * fields.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener btnListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, btnListener)
                .setNegativeButton(android.R.string.cancel, btnListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * An empty grantResults, which the platform sends when a request is interrupted, counts as
     * denied. Codes other than 1 to 3 go to the superclass. The pending fields are reset after
     * every outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case 2:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case 3:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * First step on Android M and later: OK opens the system write settings screen for this
     * package with request code 50, and onActivityResult resumes the flow; Cancel or dismissal
     * resets the pending fields.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener btnListener =
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                                "package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionDialog(text, btnListener, cancelListener);
    }

    /**
     * Before Android M there is no separate grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;
        return result;
    }

    /**
     * Fills the track info fields from stream metadata and shows dialog 2; the work is posted to
     * the main-thread handler so it runs there whatever thread calls this. With real metadata
     * (anything but TrackMetadata2.empty(), compared by reference) the title gains the song after
     * two line separators, so Radio and Tune give Radio, a blank line, then Tune, and
     * trackInfoShoutcast gets five lines of status, listener counts and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    newLine + newLine + metadata.getSongTitle();
                        }
                        else
                            trackInfoTitle = item.title;

                        // A status of 0 picks the offline text, any other value the online text.
                        int resId = metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        trackInfoShoutcast =
                                getString(resId) + newLine +
                                getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records whether this stream's URI differs from the last
                    // one that failed.
                    if (isNewHtml(item.uri)) {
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
     * True for a non-null URI unequal to lastBadHtml; while lastBadHtml is null every non-null URI
     * counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: 2 is the track info alert, 3 an indeterminate progress dialog. After
     * removeDialog(3) the next showDialog(3) builds a fresh progress dialog and runs
     * onPrepareDialog again, which starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog alertDialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear showingTrackInfo, so the closed
                                // dialog is no longer saved as showing.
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
                dialog = alertDialog;
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a task runs stops it and discards the dialog; with no
                        // task the dialog is simply cancelled.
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
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. For dialog 2, each optional section (artist, album, year, listener
     * block, description) shows its heading, divider and text only when its string is non-empty
     * and is set to GONE otherwise, so an empty field leaves no gap. For dialog 3 it starts the
     * fetch that later shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows track_has_no_title instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View atv = trackInfoView.findViewById(R.id.artist_heading);
                View aldv = trackInfoView.findViewById(R.id.artist_line);
                TextView atxv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (atv != null)
                        atv.setVisibility(View.VISIBLE);
                    if (aldv != null)
                        aldv.setVisibility(View.VISIBLE);
                    if (atxv != null) {
                        atxv.setText(trackInfoArtist);
                        atxv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (atv != null)
                        atv.setVisibility(View.GONE);
                    if (aldv != null)
                        aldv.setVisibility(View.GONE);
                    if (atxv != null)
                        atxv.setVisibility(View.GONE);
                }
                View abv = trackInfoView.findViewById(R.id.album_heading);
                View aldv2 = trackInfoView.findViewById(R.id.album_line);
                TextView abxv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (abv != null)
                        abv.setVisibility(View.VISIBLE);
                    if (aldv2 != null)
                        aldv2.setVisibility(View.VISIBLE);
                    if (abxv != null) {
                        abxv.setText(trackInfoAlbum);
                        abxv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (abv != null)
                        abv.setVisibility(View.GONE);
                    if (aldv2 != null)
                        aldv2.setVisibility(View.GONE);
                    if (abxv != null)
                        abxv.setVisibility(View.GONE);
                }
                View yearv = trackInfoView.findViewById(R.id.year_heading);
                View yldv = trackInfoView.findViewById(R.id.year_line);
                TextView yyxv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearv != null)
                        yearv.setVisibility(View.VISIBLE);
                    if (yldv != null)
                        yldv.setVisibility(View.VISIBLE);
                    if (yyxv != null) {
                        yyxv.setText(trackInfoYear);
                        yyxv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearv != null)
                        yearv.setVisibility(View.GONE);
                    if (yldv != null)
                        yldv.setVisibility(View.GONE);
                    if (yyxv != null)
                        yyxv.setVisibility(View.GONE);
                }
                View sv = trackInfoView.findViewById(R.id.shoutcast_heading);
                View sldv = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView sxv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (sv != null)
                        sv.setVisibility(View.VISIBLE);
                    if (sldv != null)
                        sldv.setVisibility(View.VISIBLE);
                    if (sxv != null) {
                        sxv.setText(trackInfoShoutcast);
                        sxv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (sv != null)
                        sv.setVisibility(View.GONE);
                    if (sldv != null)
                        sldv.setVisibility(View.GONE);
                    if (sxv != null)
                        sxv.setVisibility(View.GONE);
                }
                View dv = trackInfoView.findViewById(R.id.description_heading);
                View dldv = trackInfoView.findViewById(R.id.description_line);
                TextView dxv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (dv != null)
                        dv.setVisibility(View.VISIBLE);
                    if (dldv != null)
                        dldv.setVisibility(View.VISIBLE);
                    if (dxv != null) {
                        dxv.setText(trackInfoDescription);
                        dxv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the scroll view's queue, so the restored offset is applied
                            // after this method has set the text.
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
                    if (dv != null)
                        dv.setVisibility(View.GONE);
                    if (dldv != null)
                        dldv.setVisibility(View.GONE);
                    if (dxv != null)
                        dxv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Picks a fetch by item type: live streams ask for stream metadata unless their URI
            // last failed, assets and other files read their tags through AssetInfoTask or
            // FileInfoTask, and a null item only removes the progress dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URI recorded in lastBadHtml skips the request and goes straight to
                    // showTrackInfo with empty metadata.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // Success hands the metadata to showTrackInfo, which removes the progress
                        // dialog and opens dialog 2.
                        MetadataTask.DownloadCallback callback = new MetadataTask.DownloadCallback() {
                            @Override
                            public void onMetadataDownloaded(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String badHtml, int status) {
                                // only the statuses -3 and -1 keep the URL; any other status
                                // leaves the previous lastBadHtml in place
                                if (status == -3 || status == -1) {
                                    lastBadHtml = badHtml;
                                }
                            }
                        };
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // Shared by both file paths below; it removes the progress dialog and shows
                    // dialog 2. A null metadata object leaves artist, album and year empty, which
                    // hides those sections.
                    final MetadataListener callback = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            // The tags of the file give the artist, album and year.
                            removeDialog(3);
                            trackInfoTask = null;
                            pendingItem = null;
                            trackInfoScrollY = 0;
                            trackInfoTitle = item.title;
                            trackInfoArtist = (metadata != null) ? metadata.artist : "";
                            trackInfoAlbum = (metadata != null) ? metadata.album : "";
                            trackInfoYear = (metadata != null) ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            showingTrackInfo = true;
                            showDialog(2);
                            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            AssetFileDescriptor afd = null;
                            String filename = item.uri;
                            String folder = (currentPlaylist != null) ?
                                    currentPlaylist.folder : null;
                            // Assets are opened under the playlist's folder when it has one:
                            // folder music and URI a.mp3 open music/a.mp3, while a null or empty
                            // folder opens the URI as it is.
                            if ((folder != null) && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetManager assets = getAssets();
                            afd = assets.openFd(filename);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened still gets a dialog: the basic item
                            // info is shown with empty metadata, posted like other dialog updates.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackMetadata2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // Removal is posted so it runs after the current showDialog(3) call has returned.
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
    }

    /**
     * Return from the write settings screen (request code 50). With the grant now present, the
     * storage step runs for the remembered row if one is still pending; without it the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) &&
                        (pendingIndex != -1))
                    requestStoragePermission(pendingType, pendingIndex);
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A phone type other than 0 (PHONE_TYPE_NONE) counts as a phone, and so does a device where no
     * TelephonyManager is returned.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
    }

    /**
     * Final step after the permissions: external storage must be mounted, the playlist present and
     * the index valid. Live streams cannot become sounds, and a ringtone needs a phone while the
     * other types do not. The work goes to SetRingtoneService with the item, the playlist folder
     * and the RingtoneManager type, and SetRingtoneReceiver is registered for its result
     * broadcasts.
     */
    private void setSound(int index, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.isValidIndex(index) ?
                        currentPlaylist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhone() ||
                             (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                    else {
                        String text = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String text = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Text name of a RingtoneManager type for error toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, and the callers in this class pass
     * only those three.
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
     * Builds the share text. Title "Song", album "A" and artist "B" give "Song (A, B)", and the
     * item URL follows after a space if there is one. An item with no title uses its URI alone. A
     * null item yields an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            trackName = item.title;

            boolean trackNotEmpty = (trackName != null) && (trackName.length() > 0);
            if (trackNotEmpty) {
                String albumName = item.album;
                String artistName = item.artist;
                String year = item.year;
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses appear only when at least one detail exists, in the order album,
                // artist, year, so a year alone gives Song (1999).
                if (hasAlbum || hasArtist || hasYear) {
                    String s = trackName + " (";
                    if (hasAlbum) {
                        s += albumName;
                        if (hasArtist)
                            s += ", " + artistName;
                        if (hasYear)
                            s += ", " + year;
                    } else if (hasArtist) {
                        s += artistName;
                        if (hasYear)
                            s += ", " + year;
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                    trackName = s;
                }
                if (item.hasShareableUri()) {
                    if (trackName.length() > 0)
                        trackName += " ";
                    trackName += item.uri;
                }
            } else {
                trackName = "";
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    trackName = item.uri;
            }
        }
        // A non-empty result is wrapped in the listening_to string; an empty one stays empty so
        // callers can fall back to another text.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Reconciles cache records with the files on disk and with playback, off the main thread, and
     * returns whether any record changed; onPostExecute then redraws the list. The activity field
     * has to be set before execute, since doInBackground uses it unchecked, and cancelling stops
     * the loop between items.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio198258 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            if ((activity.currentPlaylist != null) &&
                (activity.cacheService != null)) {
                // Both settings are read once per run.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queuingEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a service the pass also updates play states; without one (the else branch)
                // it only checks files.
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so isSameAs
                    // is false for every item of this list.
                    AudioItem nowPlayingItem = isPlayingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.currentPlaylist.size();
                    for (int index = 0; (index < count) && !isCancelled(); ++index) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlayingItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem info = activity.cacheService.getCacheItem(uri);
                                // An item marked cached whose file is gone loses the cached flag;
                                // with caching disabled the existence check is always false, so
                                // every cached flag is cleared.
                                if (info.cached) {
                                    boolean fileExists = cachingEnabled &&
                                            (activity.cacheService != null) &&
                                            (info.fileName != null) && (info.fileName.length() > 0) &&
                                            new File(activity.cacheService.getPath(info.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setFlag(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item not yet flagged gets the flag when its
                                    // file exists and drops back to NONE when it does not; either
                                    // way the list changed.
                                    boolean fileExists = cachingEnabled &&
                                            (activity.cacheService != null) &&
                                            (info.fileName != null) && (info.fileName.length() > 0) &&
                                            new File(activity.cacheService.getPath(info.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState cacheState = info.state;
                                // Queued items are started only when automatic download is on and
                                // the item is downloadable and not live.
                                if (queuingEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                         (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current item of this playlist is stale and becomes STOPPED.
                                    if (!isPlayingCurrentPlaylist || !isNowPlaying) {
                                        activity.cacheService.setState(uri,
                                                CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it unchanged.
                            if (isPlayingCurrentPlaylist && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Same file checks as above, without queue handling or play states.
                    int count = activity.currentPlaylist.size();
                    for (int index = 0; (index < count) && !isCancelled(); ++index) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem info = activity.cacheService.getCacheItem(uri);
                                if (info.cached) {
                                    boolean fileExists = cachingEnabled &&
                                            (activity.cacheService != null) &&
                                            (info.fileName != null) && (info.fileName.length() > 0) &&
                                            new File(activity.cacheService.getPath(info.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setFlag(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled &&
                                            (activity.cacheService != null) &&
                                            (info.fileName != null) && (info.fileName.length() > 0) &&
                                            new File(activity.cacheService.getPath(info.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed because the untyped AsyncTask passes its result as Object.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when a record changed and the task was not cancelled.
            boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Dispatches the control strip by view id. Play gives the service currentPlaylist and a play
     * intent for its current index, 0 without a playlist; pause and stop forward their actions.
     * Prev and next go to the service when it plays this playlist, else they only move the
     * playlist's current index and redraw the rows. The shuffle indicator toggles, and the repeat
     * indicator cycles with a toast for each step.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;

                    // Starts from the playlist's current index, so a row chosen with prev or next
                    // while nothing plays is the one that starts.
                    int startIndex = (currentPlaylist != null) ?
                            currentPlaylist.getCurrentIndex() : 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                            startIndex);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio198258_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio198258");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (currentPlaylist != null) {
                        // Nothing plays here; only the highlighted current row moves.
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each tap advances the cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and
                // ALL_TRACKS back to OFF.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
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
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns playlist manager results into screen state. LOADED and EXPANDED adopt the manager's
     * current playlist with the stored modes, reconcile it with the service and redraw; LOADED
     * also hands it back for saving and redraws the controls, while EXPANDED stops refresh
     * progress. NOT_LOADED falls back to expanding the resource arrays, and an ERROR carrying
     * ERROR_EXPANDING stops progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio198258.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Computed before currentPlaylist is replaced, since it compares the service's
                // playlist with the old list: true when the service has none or holds the same
                // playlist, in which case the new list takes its place in the service.
                boolean keepCurrentPlaylist =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null playlist leaves the screen unchanged.
                Playlist playlist = Audio198258_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list is handed back to the manager to be saved.
                    requestPlaylistSave();

                    if (keepCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio198258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager could not load the list, it is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio198258.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean keepCurrentPlaylist =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio198258_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (keepCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress stops after an expansion even when the manager returned no playlist.
                stopRefresh();
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio198258.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio198258.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status string is converted with PlaylistStatus.valueOf, which throws for a
                // name outside that enum.
                String status = intent.getStringExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus reason =
                            PlaylistStatus.valueOf(status);
                    switch (reason) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist playlist) {
        // When the service's list does not match currentPlaylist but isSamePlaylist says it is the
        // same one, the service's track is located in the new list: the service's own index while
        // it still points at the service's current item, else a search by item, then by URI, set
        // only when valid. A different playlist returns at once and hands nothing over. Callers
        // here pass currentPlaylist, so both names refer to one list.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;
                    // For example, the service's index 4 still names item X but it now plays Y; Y
                    // is looked up in the new list, found at 2, and index 2 is set.
                    int audioServiceIndex = servicePlaylist.getCurrentIndex();
                    if ((audioServiceIndex == -1) ||
                            !AudioItem.areSame(
                            servicePlaylist.getItem(audioServiceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            audioServiceIndex = playlist.indexOf(audioItem);
                            if (audioServiceIndex == -1) {
                                audioServiceIndex = playlist.indexOfUri(
                                        audioItem.uri);
                            }
                        }
                        else
                            audioServiceIndex = -1;
                    }
                    if (playlist.isValidIndex(audioServiceIndex))
                        playlist.setCurrentIndex(audioServiceIndex);
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; before the menu exists
     * the request is stored and onCreateOptionsMenu replays it.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and always drops a deferred request.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the control strip; the seek bar is looked up each time and without one nothing is
     * drawn. When the service plays this playlist, the bar is enabled and, with a track, set to
     * the duration and position, with -1 shown as 0:00; while playing, progressUpdater is
     * scheduled 1000 ms out. Otherwise everything returns to the no-track look, the blink stops
     * and the rows are redrawn.
     */
    private void updateUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status text is replaced only when the title view has not been looked up
                    // yet or nothing or the placeholder is shown, so an error message from the
                    // service stays visible.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                        setStatusText(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    seekBar.setProgress(0);
                }
                // Set on every redraw. Only user drags act: they seek the service while it plays
                // this playlist and always move the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
                // Returns so the reset below runs only when the service is not playing this
                // playlist.
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Playback broadcasts from the service, all ignored unless the service holds this screen's
     * playlist. State changes set the buttons, status text and blink; position changes move the
     * bar; text changes replace the status; errors show their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra(
                            "com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                    intent.getIntExtra(
                            "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE",
                            0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped resets the bar and buttons and blanks a real title, while a null
                        // status or the placeholder is left as it is.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            setPlayPauseVisible(false);
                            resetBlink();
                            if ((statusText == null) ||
                                    statusText.equals(getString(R.string.no_track)))
                                break;
                            setStatusText("");
                            break;
                        // Preparing already switches to the pause button and shows the now playing
                        // text, with the bar at 0.
                        case Preparing:
                            if (audioService != null)
                                setStatusText(audioService.getNowPlayingText());
                            setPlayPauseVisible(true);
                            resetBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // updateUi also reschedules the progress runnable for the new playback.
                        case Playing:
                            updateUi();
                            setPlayPauseVisible(true);
                            resetBlink();
                            break;
                        // Paused switches back to the play button and starts the blinking time
                        // label.
                        case Paused:
                            setPlayPauseVisible(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so their marks follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackName;
                    trackName = intent.getStringExtra(
                            "com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the placeholder; a new text while stopped with a real
                    // title showing is blanked, as the Stopped branch does.
                    if ((trackName == null) || (trackName.length() == 0))
                        trackName = getString(R.string.no_track);
                    else if ((audioService != null) &&
                             (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                             (statusText != null) &&
                             !statusText.equals(getString(R.string.no_track)))
                        trackName = "";
                    setStatusText(trackName);
                }
                else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing the maximum age in milliseconds;
     * PlaylistManagerReceiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio198258.PlaylistManager.action.LOAD", null,
                this, Audio198258_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio198258_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The list is published to the manager before the service starts, so the SAVE request finds
     * currentPlaylist as the manager's current playlist.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio198258.PlaylistManager.action.SAVE", null,
                this, Audio198258_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio198258_playlist.json");
        Audio198258_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Self-rescheduling tick: each run copies the service position to the bar and label and posts
     * itself again in 1000 ms while the service plays. It stops once the service or the seek bar
     * is null, which onStop arranges by clearing seekBar, or playback ends. A position of -1 goes
     * to the bar, which clamps it to 0, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int userSeekPosition = audioService.getCurrentPosition();
            if (userSeekPosition != -1) {
                seekBar.setProgress(userSeekPosition);
                setCurrentTime(TimeFormatter.format(userSeekPosition));
            }
            else {
                seekBar.setProgress(userSeekPosition);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * visible means the pause button shows and play hides; it is forced false unless the service
     * plays this playlist, so other playlists always show play.
     */
    private void setPlayPauseVisible(boolean visible) {
        visible = visible && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it primaryColor; sequential and any other
     * mode restore the plain shuffle icon in secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in secondaryColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in primaryColor; any other mode looks like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(
                            this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The time labels are looked up lazily and cached; if the layout lacks them the text is
     * dropped.
     */
    private void setTotalTime(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * statusText is stored before the view check, so it is saved and compared even when the title
     * view is absent.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Each tick flips the current-time label between visible and invisible; before the label has
     * been looked up a tick does nothing, not even flip the phase.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops blinking and leaves the label visible; both steps happen only once the label has been
     * looked up.
     */
    private void resetBlink() {
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
}
