/*
 * Runs the audio playlist screen. It shows one playlist in a RecyclerView, binds to AudioService
 * for playback, and keeps the transport buttons, seek bar, time labels and title in step with the
 * service through local broadcasts. The playlist is either built at once from resource arrays or,
 * when it is expandable, requested from Audio189936_PlaylistManager with LOAD, EXPAND and SAVE
 * intents whose results come back to PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers, and onStop undoes both, so service-driven UI updates only happen
 * between those calls. Sound-setting actions pass through a settings-permission step and a
 * storage-permission step, with pendingPermissionType and pendingPermissionItem carrying the
 * request across dialogs and callbacks.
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
import java.util.concurrent.TimeUnit;

public class Audio189936 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean initialized = true;
    /**
     * Index handed to TrackNames.getName to build the fallback "listening to" text when neither
     * the service nor the selected item yields any share text.
     */
    int mSelectedIndex = -1;

    /**
     * Static, so every instance of this activity shares one resolver; resolveTheme asks it to
     * resolve the "none" theme for this activity.
     */
    private static AndromoActivity.ThemeResolver helper = new AndromoActivity.ThemeResolver();
    private int toolbarColor;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound = false;
    /**
     * Set only by cacheConnection; while it is null, each cache action below falls back to
     * starting AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a reconciliation pass started while visible never
     * reports back to a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and read by onPrepareDialog and
     * onSaveInstanceState; stays null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown by the track info dialog. showTrackInfo or the file metadata
     * listener fills these fields, onSaveInstanceState stores them and onCreate reads them back,
     * so the dialog can be refilled after recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; it is non-null only between the context-menu request
     * and the moment a result or cancel clears it, and it is saved as "GettingTrackInfo" so a
     * fetch in flight is known after recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL of the last metadata download that failed with code -3 or -1; isNewHtml skips a
     * new download for that same URL. Declared volatile, so a write from one thread is seen by the
     * others.
     */
    volatile String lastBadHtml = null;
    /**
     * Last text passed to setTrackTitle. Several handlers compare it with the no_track string to
     * decide whether the title may be overwritten or blanked.
     */
    private String statusText;
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * autoPlayTrack holds a track index from the launch intent, with -1 meaning none;
     * autoPlayFirst asks for track 0. Whichever of onServiceConnected and updatePlaylistView first
     * sees both a playlist and a service consumes them.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when it removes it;
     * startRefreshAnimation then falls back to setting startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; it is set from playlistExpandable
     * and survives recreation through the saved state.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private TrackInfoLoader metadataRequest;
    /**
     * Ringtone request and playlist position waiting for a permission answer; -1 in either field
     * means no request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a quick series of shuffle or repeat toggles replaces the text of the
     * toast already on screen instead of queueing a new one each time.
     */
    private Toast toast = null;
    /**
     * Starting tints for the controls; applyColorTheme replaces both from the toolbar theme during
     * onCreate.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is true between bindService and the connection callback, so onStart does not
     * bind a second time while a bind is pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected; with the
     * starting values here, only the track info and share entries are added to the context menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkOn = false;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * from task callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Context menu group ids. Each menu entry carries the playlist position as its item id, and
     * onContextItemSelected dispatches on the group.
     */
    final static int GROUP_RINGTONE = 1;
    final static int GROUP_NOTIFICATION = 2;
    final static int GROUP_ALARM = 3;
    final static int GROUP_SHARE = 4;
    final static int GROUP_TRACK_INFO = 6;
    final static int GROUP_CACHE_PLAY = 11;
    final static int GROUP_CACHE_QUEUE = 12;
    final static int GROUP_CACHE_PAUSE = 13;
    final static int GROUP_PLAY = 14;
    final static int GROUP_PLAY_INTERNET = 15;
    final static int GROUP_PAUSE = 16;
    final static int GROUP_STOP = 17;
    final static int GROUP_RESET_POSITION = 18;
    final static int GROUP_CACHE_FORGET = 19;

    /**
     * Ringtone request codes are used both as permission request codes and as values of
     * pendingPermissionType, so onRequestPermissionsResult can route on them directly;
     * REQUEST_SETTINGS tags the write-settings screen result.
     */
    final static int REQUEST_RINGTONE = 1;
    final static int REQUEST_NOTIFICATION = 2;
    final static int REQUEST_ALARM = 3;
    final static int REQUEST_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs, shown with showDialog and built in onCreateDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Name of the shared preference file holding the shuffle and repeat modes; the list position
     * and player state go instead into the activity's own getPreferences file.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Connection to AudioService. On connect it refreshes the controls, restarts the paused
     * blinker, reconciles the playlist with the one the service already holds, and starts any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // onStop stops the blinker, so after a rebind it is started again when the service is
            // paused on this same playlist.
            if ((audioService != null) && (isServicePlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // When the service already holds a non-empty list that isSamePlaylist matches, the
            // activity adopts the service's instance so both share one current index and state;
            // when the service holds nothing, it is given this playlist. A different non-empty
            // service playlist is left untouched.
            if ((playlist != null) && (audioService != null)) {
                final Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launch intent takes priority over autoPlayFirst; both
                // are cleared afterwards, so a later rebind does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Icons are taken from the stored preferences, which getShuffleMode and getRepeatMode
            // read first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; onServiceDisconnected clears the bound flag and
     * metadataRequest.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Order matters: the service is first switched to the shared "audio_cache.dat" file,
            // then the records of this activity's own cache file are merged into it and that file
            // is deleted.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio189936_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            metadataRequest = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips currentTimeView between visible and invisible; stopBlinking and
            // onStop put the view back to VISIBLE, as blinkOn is not reset between runs.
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
     * Moves the seek bar and current-time label once a second. It reposts itself only while the
     * service reports playing, and stops as soon as seekBar has been cleared by onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar gets -1, which SeekBar
                    // clamps to 0, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String current = TimeFormatter.format(position);
                        setCurrentTime(current);
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final String[] getActivityClasses() {
        // Reads the activity class list from resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio189936_activity_title);
    }

    @Override
    protected final boolean resolveTheme() {
        // Passes this activity and the theme name "none" to the shared resolver and returns its
        // result.
        return helper.resolve(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // LocalBroadcastManager is fetched here because onStart registers all receivers through
        // it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio189936_activity_title);

        // Replaces the music_controls stub with the controls layout; inflated id -1 means the
        // inflated root keeps the id it has in that layout. When no stub is present the controls
        // are looked up directly below.
        final ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(-1);
            View inflated = placeholder.inflate();
            if (inflated == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

        // Each control is wired to this activity's onClick, and a control missing from the layout
        // is skipped.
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
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improve performance if you know that changes in content
        // do not change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState stored; the keys must stay the same as there,
        // including "LastBad7Html" for lastBadHtml.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was running, which later makes
            // loadPlaylist ask for maximum age 0.
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once, before the service has reconnected and can supply
            // one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // On first launch the track comes from the intent extra; after recreation the saved
            // value is used instead, which is -1 once auto-play has been consumed, so rotation
            // does not restart the track.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // Decides how to obtain the playlist when the playlist manager is idle. An expandable
        // playlist is requested with loadPlaylist and stays null until PLAYLIST_LOADED arrives;
        // the maximum age is 0 when track info was showing or being fetched, otherwise one day,
        // 86,400,000 ms.
        if (!Audio189936_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio189936_track_types, R.array.Audio189936_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : TimeUnit.DAYS.toMillis(1));
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same path as in expandPlaylist; the two must stay equal so both builders describe
                // the same playlist.
                builder.path = "Audio189936/playlist_555693_214224_189936";
                // addTracks returns the builder that is then configured; the id is this class's
                // fully qualified name, the same value expandPlaylist gives its builder.
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio189936_track_files, R.array.Audio189936_track_titles, R.array.Audio189936_track_descriptions, R.array.Audio189936_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                // The fixed playlist is ready now, so the adapter is attached and the saved list
                // position restored right away.
                updatePlaylistView();
            }
        }
        else {
            // While the manager is busy the flags are recomputed only on a fresh start; after
            // recreation the saved values stay, and the manager's broadcast delivers the playlist
            // later.
            if (savedInstanceState == null) {
                playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Audio189936_track_types, R.array.Audio189936_track_files);
            }
            // An expansion already under way shows the refresh spinner, or marks it to start once
            // the options menu exists.
            if (Audio189936_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Color.WHITE makes applyColorTheme take its colours from the toolbar theme.
        applyColorTheme(Color.WHITE);
    }

    /**
     * Color.WHITE works as a request for theme colours: the active colour becomes the toolbar
     * theme's foreground when such a theme exists, while any other value is used as given. The
     * inactive colour starts equal to the active one and is then derived by getSecondaryColor; the
     * controls are then tinted, with shuffle and repeat getting the inactive colour.
     */
    private void applyColorTheme(int colorData) {
        if (colorData == Color.WHITE) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                activeColor = ThemeUtils.getForegroundColor(themeContext);
            }
        } else {
            activeColor = colorData;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            inactiveColor = ThemeUtils.getSecondaryColor(themeContext, activeColor);
        }
        ImageView playIconView = (ImageView) findViewById(R.id.play);
        if (playIconView != null) {
            playIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIconView = (ImageView) findViewById(R.id.pause);
        if (pauseIconView != null) {
            pauseIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevIconView = (ImageView) findViewById(R.id.prev);
        if (prevIconView != null) {
            prevIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIconView = (ImageView) findViewById(R.id.next);
        if (nextIconView != null) {
            nextIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIconView != null) {
            shuffleIconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIconView != null) {
            repeatIconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyThemeColors(int toolbarColor, int sceneColor) {
        // A white toolbar colour is ignored, so the controls' background keeps its current colour;
        // the scene colour is still applied to the controls' tint.
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(sceneColor);
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // The player type is re-read on every start from PodcastPreferences.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bind to Service
        if (!serviceBound) {
            // Binding goes through an intent carrying the START action and player type 0;
            // BIND_AUTO_CREATE creates the service if it is not running.
            if (!serviceBinding) {
                serviceBinding = true;
                final Intent startIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so every start registers it exactly once.
        if (audioServiceReceiver == null) {
            // AudioServiceReceiver handles each of these actions, except that TRACK_CHANGED is
            // accepted without doing anything.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio189936.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189936.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189936.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // audioService is cleared only in onDestroy, so here it can still be the reference from
        // before onStop; without a service or with another playlist in it, the controls show the
        // idle state.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resyncs an expandable playlist after coming back: a manager status of EXPANDED runs the
        // expansion again, SAVED reloads the saved file with a one-day maximum age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio189936_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position, player state and current index on every pause;
        // updatePlaylistView reads the position back.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio189936_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only a bind is pending, then clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Dropping these views makes the next lookup refresh them; with seekBar null,
        // progressRunnable stops reposting, and with titleView null, updatePlaybackUi rewrites the
        // title.
        titleView = null;
        seekBar = null;
        // The blinker is started again by onServiceConnected after the next bind.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Collapses the refresh spinner and clears the pending start flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running track info task and clears the pending item, so no callback shows a
        // dialog for this destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause sets the
        // flag back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is stored only while a fetch is running, so onCreate can tell a fetch
        // was in flight.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved as it is.
        if (showingTrackInfo && trackInfoView != null) {
            final View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row. Each entry's item id is the row position and its
        // group names the action; a row without an item gets a generic title and no track info
        // entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with telephony.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        // Items with no position id are not from the playlist menu and go to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // For each sound type: when the app may already write system settings it goes on to
            // the storage permission step; otherwise the write-settings screen is requested first,
            // and onActivityResult continues to the storage step afterwards.
            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM, position);
                    }
                    else {
                        requestSettingsPermission(REQUEST_ALARM, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION, position);
                    }
                    else {
                        requestSettingsPermission(REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE, position);
                    }
                    else {
                        requestSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    // Share text comes from getNowPlayingText for the chosen row, falling back to
                    // the TrackNames text when that is empty; a missing item or playlist shows a
                    // toast and sends nothing.
                    Intent sendIntent = null;
                    if(this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            String playingText = getNowPlayingText(audioItem);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to, TrackNames.getName(this, mSelectedIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                        }
                        else {
                            Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                    if(sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Remembers the item and shows the progress dialog; onPrepareDialog for
                        // that dialog starts the actual fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads a track and plays it when done: a PLAY PendingIntent for AudioService
            // holds the index, playlist id, manager prefix, optional title and a PendingIntent
            // that reloads the saved playlist, and the cache service fires it once the download is
            // complete. Live streams and items that are not downloadable are ignored.
            case GROUP_CACHE_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // Android keeps it separate instead of reusing an earlier matching
                            // PendingIntent with its old extras.
                            final int cacheRequestId = IdGenerator.next();
                            final Playlist pl = playlist;
                            final String tit = audioItem.title;
                            final Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio189936_PlaylistManager.getActionPrefix());
                            if (tit != null && ! tit.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", tit);
                            }
                            final Intent loadIntent = Audio189936_PlaylistManager.createLoadIntent(this, "Audio189936_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, cacheRequestId, playIntent, 0);
                            if (pending != null) {
                                // The bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carrying the same uri and autoplay PendingIntent starts
                                // the service through the application context.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pending);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", pending);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getString(R.string.Audio189936_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio189936");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Queues a download without autoplay, by direct call or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case GROUP_CACHE_QUEUE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case GROUP_CACHE_PAUSE:
                // Cancelling needs the bound cache service; without it nothing is done.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_PLAY:
                playTrack(position);
                getEventName();
                getString(R.string.Audio189936_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio189936");
                break;
            case GROUP_PLAY_INTERNET:
                playTrack(position);
                getEventName();
                getString(R.string.Audio189936_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio189936");
                break;
            case GROUP_PAUSE:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                if (audioService != null && playlist != null) {
                    final boolean needPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if(needPause) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    final boolean needStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if(needStop) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    // For the current track the service seeks to 0 and the cached resume point is
                    // reset. For any other row, only the cached resume point is reset, and only
                    // when the cache service is bound; in both cases the list is redrawn.
                    final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if(isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case GROUP_CACHE_FORGET:
                // Deletes the cached file for the row, directly or through a DELETE intent to the
                // cache service.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Private preference file named by PREFS_NAME, used for the shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog
     * comes first when Android asks for one, otherwise the system prompt opens directly, and
     * onRequestPermissionsResult finishes the job. With it, the sound is set at once and the
     * pending fields are cleared.
     */
    private void requestStoragePermission(final int requestType, final int position) {
        pendingPermissionType = requestType;
        pendingPermissionItem = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // once the user confirms.

                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Audio189936.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener viewCancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(message, handler, viewCancelHandler);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Maps each request code to its RingtoneManager type; any other code sets nothing, but
            // the pending fields are still cleared.
            switch (requestType) {
                case REQUEST_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okCancelHandler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelHandler)
                .setNegativeButton(android.R.string.cancel, okCancelHandler)
                .setOnCancelListener(cancelHandler);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The permission callback carries no row position, so the position comes from
        // pendingPermissionItem saved when the request started; both pending fields are cleared
        // after every result, whether granted or not.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package on OK; OK
     * leaves the request pending, while cancel or dismiss clears it. The answer arrives in
     * onActivityResult under REQUEST_SETTINGS.
     */
    private void requestSettingsPermission(final int requestType, final int position) {
        pendingPermissionType = requestType;
        pendingPermissionItem = position;

        // Explain to the user why the settings screen is opened

        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener permissionHandler = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Prompt the user once explanation has been shown
                        final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri must name this app so the settings screen shows its own
                        // toggle.
                        settingsIntent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        startActivityForResult(settingsIntent, REQUEST_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(message, permissionHandler, cancelHandler);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) no runtime grant exists, so the app counts as allowed.
        boolean canWrite = true;
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Clears the task and pending item right away, then does all UI work in a runnable posted to
     * the main-thread handler: it removes the progress dialog, builds the text fields and shows
     * the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 meta) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // meta is compared by reference, so only the exact instance returned by
                    // TrackMetadata2.empty() counts as no metadata.
                    if ((meta != null) && (meta != TrackMetadata2.empty())) {
                        final String lineTerminator = System.getProperty("line.separator");
                        // A non-empty song title is put under the item title after a blank line,
                        // so "Radio" and "Song" give "Radio", two line separators, then "Song".
                        if (meta.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineTerminator + lineTerminator + meta.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block has five lines: online or offline, where any non-zero
                        // status counts as online, then current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = new StringBuilder()
                                .append(getString((meta.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineTerminator)
                                .append(getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners)).append(lineTerminator)
                                .append(getString(R.string.metadata_peak_listeners, meta.peakListeners)).append(lineTerminator)
                                .append(getString(R.string.metadata_max_listeners, meta.maxListeners)).append(lineTerminator)
                                .append(getString(R.string.metadata_bitrate, meta.bitrate)).toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied on this path, so their sections are
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the item's uri differs from the last
                    // failed stream URL.
                    if(isNewHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        return (html != null) &&  (! html.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are built once here and refilled by onPrepareDialog on every show;
        // removeDialog discards one so the next showDialog builds it again.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // Both closing paths clear the flag, so the dialog state is no
                                // longer saved and onCreate stops treating track info as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancel acts only while a task exists; it cancels the task, clears the
                        // pending item and removes the dialog so a later request gets a fresh one.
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

    // Shows heading, divider and text of one track info section if the text is not empty, hides them otherwise.
    // Returns true if the text view was found and filled.
    private boolean showInfoSection(int headingId, int lineId, int textId, String text) {
        final View heading = trackInfoView.findViewById(headingId);
        final View line = trackInfoView.findViewById(lineId);
        final TextView textView = (TextView) trackInfoView.findViewById(textId);
        final boolean hasText = (text != null) && (text.length() > 0);
        final int visibility = hasText ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (textView != null) {
            // Text is set only when non-empty; otherwise the old text stays in the view but is
            // hidden along with its heading and divider.
            if (hasText) {
                textView.setText(text);
            }
            textView.setVisibility(visibility);
        }
        return hasText && (textView != null);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills the info dialog from the stored fields, but only while showingTrackInfo is set
            // and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        // An empty or missing title shows the track_has_no_title string.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The saved scroll offset is applied only when the description section is shown.
                if (showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // restore the scroll position saved with the instance state
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                // Posted so the scroll runs after the dialog has been laid out;
                                // scrolling before layout would have no content height to move
                                // through.
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch when the progress dialog shows. A live stream whose URL is not the
            // last failed one downloads stream metadata, a stream with that failed URL goes
            // straight to empty info, an asset gets AssetInfoTask, and any other item gets
            // FileInfoTask.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataTask.DownloadCallback listener = new MetadataTask.DownloadCallback() {
                            @Override
                            public void onMetadataDownloaded(TrackMetadata2 metadata) {
                                // Any metadata, including null, goes to showTrackInfo, which
                                // treats null and the empty instance alike.
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Remember this stream URL as bad for these two failure codes.
                                if ((errorCode == -3) || (errorCode == -1)) {
                                    // Other error codes leave lastBadHtml alone, so that URL is
                                    // tried again next time.
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // The same URL failed before, so info is shown at once without stream
                    // statistics.
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                MetadataListener listener = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        // The tags of the file or asset are shown; the stream statistics stay empty.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        trackInfoTitle = item.title;
                        trackInfoArtist = (metadata != null) ? metadata.artist : "";
                        trackInfoAlbum = (metadata != null) ? metadata.album : "";
                        trackInfoYear = (metadata != null) ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        final String uri = item.uri;
                        final String folder = (playlist != null) ? playlist.folder : null;
                        // With folder "songs" and uri "a.mp3" the asset path is "songs/a.mp3"; a
                        // null or empty folder leaves the uri as the path.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, handled below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the fields are cleared and the info dialog is shown with
                        // empty metadata, so the progress dialog is still closed.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackMetadata2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No pending item, as after recreation lost it, so the progress dialog is simply
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: when the grant is now present and a request is
        // still pending, it continues to the storage permission step; otherwise the request is
        // dropped.
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indices, such as a row no longer in the list, are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        final String eventName = getEventName();
        final String activityName = getString(R.string.Audio189936_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio189936");
    }

    /**
     * Moves the playlist to the index, reads the item through the adapter, and when an item and
     * service exist hands the service this playlist and starts the PLAY action with TRACK_INDEX.
     * startService keeps the service running apart from the binding. Without a bound service the
     * same intent is used to bind; otherwise the controls refresh at once.
     */
    private void playTrack(int itemIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            // make sure audio service is using this list
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", itemIndex);
            startService(startIntent);
            // Clearing the cached title view lets updatePlaybackUi write the new track's title.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, shuffling each when SHUFFLE
     * is chosen. The service list is not shuffled again when it already has the same order as the
     * activity's, as when both fields hold one shared instance. The mode name is stored in
     * preferences and an optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (!((playlist != null) && svcPlaylist.hasSameOrder(playlist))) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously, so an immediate getShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0) ) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist, stores its name and shows
     * an optional toast; a null toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0) ) {
            showToast(toastText);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // The stored name is parsed with valueOf, which throws for a name that is not a
            // ShuffleMode constant; SEQUENTIAL is the default. The fallbacks below run only when
            // no preferences object was returned.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Same scheme as getShuffleMode: stored name first with OFF as default, then the
            // playlist, then the service, then OFF.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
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

    private void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as in
            // an empty list, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current index are written only when a playlist exists;
                        // the list index is written either way.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Menu creation methods
    /**
     * Prepare the activity's Options Menu
     *
     * @param menu
     *            The system will initialize the Option menu contents with
     *            menu
     * @return true if the menu is displayed, false if it is not.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled) {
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

        // The refresh item is kept only when needRefresh is set; a spinner requested before the
        // menu existed starts now that the item is found.
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns the base class's createOptionsMenu result for this inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Prepare the Screen's standard options menu to be displayed. This is
     * called right before the menu is shown, every time it is shown. You can
     * use this method to efficiently enable/disable items or otherwise do
     * dynamic modifications to the contents.
     *
     * @param menu
     *            The options menu as last shown or first initialized by
     *            onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed; if you
     *         return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                MenuItem shuffleModeMenuItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat submenu checks off unless the mode is ONE_TRACK or ALL_TRACKS.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeMenuItem = repeatMenu.findItem(id);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items count as handled only when a playlist exists, and shuffle items are never
        // marked handled, so those cases still reach the base class.
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position before the playlist is rebuilt, then requests a new
                // expansion and starts the spinner.
                savePlaylistState();
                expandPlaylist();
                final String eventName = getEventName();
                final String activityName = getString(R.string.Audio189936_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio189936");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // Share text priority: the service's now-playing text plus a shareable uri when
                // the service has a track; otherwise the playlist's current item; otherwise the
                // TrackNames fallback. The no_track placeholder never counts as a title.
                String playingText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (! trackTitle.equals(getString(R.string.no_track)))) {
                        playingText = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasShareableUri())) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    playingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, TrackNames.getName(this, mSelectedIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isServicePlayingPlaylist() {
        // True only when the service and playlist both exist and the service's list is the same
        // playlist; the controls and receivers use it to ignore a service playing something else.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, then adds the uri when
     * shareable. Title "Song", album "Hits" and artist "Band" give "Song (Hits, Band)". Without a
     * title only the uri is used. A non-empty result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if(item != null) {
            final String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                nowPlayingText = title;
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // With only a year the result is "Song (1999)"; with artist and year, "Song (Band,
                // 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText += " (";
                    if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // A uri is appended only after a title and only when hasShareableUri allows it;
                // the branch below uses the uri alone when there is no title.
                if ((item.hasShareableUri())) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else {
                final String url = item.uri;
                if(url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // An empty text stays empty instead of becoming a bare "listening to" line, which lets
        // callers detect it.
        final String listeningToText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
        return listeningToText;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service on this playlist, the controls go to idle: disabled bar, play
            // button, zero times, no_track title, no blinking, and redrawn rows.
            if ((audioService == null) || (! isServicePlayingPlaylist())){
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten only when the view was dropped or the status is empty or
                // no_track, so an error or cleared title set by the receiver stays.
                if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String current = TimeFormatter.format(pos);
                    setCurrentTime(current);
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                pos = audioService.getDuration();
                if (pos != -1) {
                    String duration = TimeFormatter.format(pos);
                    setTotalTime(duration);
                }
                else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress loop while playing.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, final boolean fromUser) {
                    // Only drags by the user act; the service seeks only when it is on this
                    // playlist, and the label follows the thumb in either case.
                    if ((fromUser) && (audioService != null)) {
                        if (isServicePlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String current = TimeFormatter.format(progress);
                        setCurrentTime(current);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar) {
                }
            });
            setPlayButtonsVisible(audioService.isPlaying());
        }
    }

    private void setPlayButtonsVisible(boolean isPlaying) {
        // The pause button shows only while playing and the service is on this playlist; in every
        // other case the play button shows.
        final boolean audioServiceAvailable = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (audioServiceAvailable) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (audioServiceAvailable) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle keeps its current drawable and is tinted with the active colour.
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Repeat one uses its own drawable; repeat all uses the plain drawable in the
                // active colour; off and any other mode use the plain drawable in the inactive
                // colour.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setCurrentTime(String time) {
        // The view is looked up once and cached; the label is skipped when the layout has no such
        // view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, because other handlers compare
        // against it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Works only when the time view is known; it stops the timer and leaves the time visible.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // service's path for it exists.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and the service's
     * playback state, off the main thread. The activity field must be set before execute, since
     * doInBackground reads the playlist and services from it; onPostExecute redraws the rows when
     * anything changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio189936 activity;

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if ( (! isCancelled()) && changed) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ((adapter != null)) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean queueingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is compared instead
                    // of the service's current item.
                    AudioItem currentItem = (playingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A cached flag is dropped when caching is off or the file is
                                // gone. A DOWNLOADED record without the flag gets it when the file
                                // is there, and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded when auto-download is on; an item
                                // marked playing or streaming that is no longer the service's
                                // current item is marked STOPPED.
                                if (queueingEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!playingPlaylist || !isCurrent) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (playingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback states are left as
                    // they are.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private void expandPlaylist() {
        // Builds an empty playlist with the same path and id as onCreate's builder, makes it the
        // manager's current playlist, and sends EXPAND with the track resource ids and file name.
        // SAVE_AFTER_EXPANDING asks the manager to save the result, which returns as
        // PLAYLIST_EXPANDED.
        final Intent refreshIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189936.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio189936_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio189936/playlist_555693_214224_189936";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Playlist origPlaylist = playlistBuilder.build();
        Audio189936_PlaylistManager.setCurrentPlaylist(origPlaylist);
        refreshIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio189936_track_files);
        refreshIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio189936_track_titles);
        refreshIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio189936_track_descriptions);
        refreshIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio189936_track_types);
        refreshIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189936_playlist.json");
        refreshIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Before the options menu exists the spinner cannot start, so the flag makes
        // onCreateOptionsMenu start it later.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaylistView() {
        if(recyclerView == null) {
            return;
        }
        // The activity is passed three times, as context and as both adapter listener interfaces
        // it implements; later calls only swap the playlist into the existing adapter.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio189936));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the index saved by savePlaylistState, 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending auto-play starts only when the service is stopped, or paused on
                // another playlist, so playback already under way is not interrupted; the request
                // is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without autoPlayFirst this returns early and autoPlayFirst stays false.
                if (! autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service's list differs from the activity's but is the same playlist as
                // the new one, the current track is carried over: the service's index if it still
                // points at the current item, else the new list's index of that item, else its
                // index by uri. A service list for another playlist makes this return without
                // handing anything over.
                if (! svcPlaylist.matches(playlist)) {
                    if (! svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int svcIndex = svcPlaylist.getCurrentIndex();
                    if (svcIndex == -1 || (!AudioItem.areSame(svcPlaylist.getItem(svcIndex), audioService.getCurrentItem()))) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            svcIndex = newPlaylist.indexOf(currentItem);
                            if (svcIndex == -1) {
                                svcIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            svcIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(svcIndex)) {
                        newPlaylist.setCurrentIndex(svcIndex);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to load the saved JSON file if it is no older than the given age; the
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        final Intent playlistIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189936.PlaylistManager.action.LOAD", null, this, Audio189936_PlaylistManager.class);
        playlistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189936_playlist.json");
        playlistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistIntent);
    }

    private void savePlaylist() {
        final Intent playlistIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189936.PlaylistManager.action.SAVE", null, this, Audio189936_PlaylistManager.class);
        playlistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189936_playlist.json");
        // The SAVE intent carries only the file name, so the manager's current playlist must be
        // set to this one first.
        Audio189936_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored while the service is not on this playlist, so another
            // screen's playback never changes these controls.
            if (! isServicePlayingPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for anything else.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // While preparing, the title comes from the service, the pause button shows
                    // and progress returns to zero.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows no_track.
                        if(statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playback indicators update.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String current = TimeFormatter.format(seekPos);
                    setCurrentTime(current);
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else {
                    // While stopped, new text is blanked unless the current title is no_track,
                    // which keeps a stopped screen's title empty.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; the title logic above leaves it in
                // place until the status becomes empty or no_track again.
                String errorText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    private void showToast(String toastText) {
        // Empty text shows nothing; otherwise the one shared toast gets the new text.
        if ((toastText != null) && (toastText.length() > 0) ) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        return ((tManager == null) || (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types are valid; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Sets a playlist item as ringtone, notification or alarm sound by starting SetRingtoneService
     * with the item, folder and type. External storage must be mounted, live streams are refused,
     * and the ringtone type also needs telephony; each failure shows its own toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        boolean oops = true;
        final String storageState = Environment.getExternalStorageState();
        boolean available = Environment.MEDIA_MOUNTED.equals(storageState);
        if (available) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        oops = false;
                    }
                    if (oops) {
                        Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(ringtoneIntent);
                }
                else {
                    Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old playlist; a service with no list also counts.
                final boolean mustResetPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio189936_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // Adopts the loaded list with the stored modes, reconciles it with the
                    // service, refreshes the list and icons, and saves it again; when the service
                    // held no list or the old one, it gets this one from the start.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    Audio189936.this.updatePlaylistView();
                    updateShuffleIcon(shuffleMode);
                    updateRepeatIcon(repeatMode);
                    savePlaylist();
                    if (mustResetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // As in onServiceConnected, the blinker restarts when the service is paused on
                    // this playlist.
                    if ((audioService != null) && (isServicePlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again by expansion.
                expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that nothing is saved here and the
                // playback controls are not refreshed; the spinner is stopped even when no
                // playlist came back.
                boolean mustResetPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio189936_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(shuffleMode);
                    updateRepeatIcon(repeatMode);
                    if (mustResetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189936.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // an expansion error changes anything, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the service this playlist and starts its current index, or index 0
                // when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                        startService(startIntent);
                        getEventName();
                        getString(R.string.Audio189936_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio189936");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // Previous and next go through the service when it plays this playlist;
                    // otherwise they only move the list's selection and redraw it, without
                    // starting playback.
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if(playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffle, with a toast naming the new state.
                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with its
                    // own toast.
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode) {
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
                    break;
            }
        }
    }

}
