/*
 * Shows a list of audio tracks, plays them through a bound AudioService and keeps the on-screen
 * controls in step with that service's local broadcasts. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by the
 * Audio192046_PlaylistManager service. That service's result broadcasts are turned by
 * PlaylistManagerReceiver into a new playlist, an adapter update and a service sync. Shuffle and
 * repeat modes are stored in a shared preferences file and pushed to both the local playlist and
 * the service's playlist. A long press on a track opens a context menu that can show track info
 * through a progress dialog and then an info dialog, share the track, or set it as a ringtone,
 * notification or alarm sound after first asking for write-settings and then storage permission.
 * onStart binds the player and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so these connections live only between those two calls.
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
 * The activity is itself the click listener for the control buttons and both the item-click and
 * context-menu listener for PlaylistAdapter, which is why updateAdapter passes this three times to
 * the adapter.
 */
public class Audio192046 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Set to true in onRetainCustomNonConfigurationInstance when the activity is kept across a
     * configuration change, and set back to false in onPause.
     */
    private boolean configChanging;

    // Request codes.
    protected final static int REQUEST_SET_RINGTONE = 1;
    /**
     * These sound request codes also serve as pendingType values and as the permission request
     * codes, so onRequestPermissionsResult can switch on them to pick the sound type to apply.
     */
    protected final static int REQUEST_SET_NOTIFICATION_SOUND = 2;
    protected final static int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen and checked in
     * onActivityResult. Its value of 50 keeps it apart from the three sound codes.
     */
    protected final static int REQUEST_WRITE_SYSTEM_SETTINGS = 50;

    /**
     * The track list; updateAdapter creates its adapter once and later only swaps the playlist
     * inside it.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen. It is replaced by PlaylistManager broadcasts, and
     * onServiceConnected replaces it with the service's own Playlist object when isSamePlaylist
     * reports a match, so both then share one instance.
     */
    private Playlist playlist;
    /**
     * True while the track info dialog (dialog id 2) should be visible. It is saved in
     * onSaveInstanceState and cleared by that dialog's OK button or cancel listener.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view; it is captured on save and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    /**
     * Multi-line listener and bitrate text built by showTrackInfo from live-stream metadata, or an
     * empty string when there is none.
     */
    String trackInfoShoutcast;
    /**
     * The last text given to setTrackTitle. Several places compare it with the no_track string to
     * decide whether the title may be overwritten, and it is saved and restored with the instance
     * state.
     */
    private String statusText;
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;

    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set; startRefreshAnimation falls
     * back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets the field back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True when the track resources need expanding by the playlist manager. It selects the load,
     * expand and save paths in onCreate, onRestart and onStop, and it is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Saved-state key for pendingTrackItem; a value present on restore means a track info fetch
     * was in progress.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    // Music controls.
    private ImageButton playButton;
    /**
     * Play and pause share one slot on screen: setControlsPlaying shows one and hides the other.
     */
    private ImageButton pauseButton;

    // Receives the state broadcasts of the AudioService.
    private LocalBroadcastManager broadcastManager;
    /**
     * Receives STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR
     * through the LocalBroadcastManager, but AudioServiceReceiver ignores all of them unless
     * isPlaylistActive is true.
     */
    private AudioServiceReceiver serviceReceiver;

    // Checks the cached state of each track.
    private Audio192046.CacheRefreshTask cacheTask;

    // This service plays audio streams and broadcasts any changes in playback
    // state, including errors.
    private AudioService audioService;

    /**
     * Set by onServiceConnected. It is cleared in onStop and in onServiceDisconnected, and
     * together with bindRequested it stops onStart from binding twice.
     */
    private boolean serviceBound = false;

    // Set to true when calling bindService() is in progress.
    private boolean bindRequested = false;

    // Start the refresh animation once the refresh action is available.
    private boolean startProgressWhenReady;

    /**
     * When true, updateAdapter or onServiceConnected start track 0 and then clear it; onCreate
     * resets it to false.
     */
    private boolean startFromBeginning;

    // This service caches audio streams and downloads audio files. It can also
    // delete tracks from the cache.
    private AudioCacheService cacheService;
    /**
     * Set when cacheConnection connects and cleared when it disconnects, along with cacheListener.
     */
    private boolean cacheBound;
    private TrackInfoLoader cacheListener;

    /**
     * Index handed to TrackNames.getName to build the fallback share text when no other text could
     * be built.
     */
    int currentIndex = -1;

    // The track whose info is being loaded.
    AudioItem pendingTrackItem;

    /**
     * File name the playlist manager loads from and saves to. It is sent with the load, save and
     * expand intents and with createLoadIntent, so all four refer to the same saved list.
     */
    private static final String PLAYLIST_FILENAME = "Audio192046_playlist.json";
    /**
     * Label attached to every Analytics Play and Refresh event sent from this activity.
     */
    private static final String APP_TITLE = "Audio192046";

    // This is used to load track metadata off the UI thread.
    TrackInfoTask metadataTask;

    /**
     * Saved-state key under which lastMetadataHtml is kept across recreation.
     */
    private static final String LAST_GOOD_7_HTML = "LastBad7Html";
    /**
     * Compared with a live stream's URI in isNewMetadata; an equal URI skips the metadata fetch
     * and shows the info without listener data. Being volatile, a write from any thread is seen at
     * once by the UI thread.
     */
    volatile String lastMetadataHtml;
    /**
     * Inflated in onCreateDialog for dialog id 2, filled in onPrepareDialog, and read in
     * onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;

    // The sound type and track index waiting for a permission.
    private int pendingType = -1;
    /**
     * A value of -1 here, and the same in pendingType, means no sound request is waiting. Every
     * path that ends a request resets both fields together.
     */
    private int pendingIndex = -1;

    // The track to play once the playlist is ready.
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // One instance is used for all popup messages.
    private Toast toast = null;

    /**
     * Tint for play, pause, previous and next and for the title and time text. updateControlColors
     * replaces it from the toolbar theme or from the color given to applyThemeColors.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when they are off. It comes from
     * ThemeUtils.getSecondaryColor applied to primaryColor, or equals primaryColor when no toolbar
     * theme is set.
     */
    private int secondaryColor = -536870913;

    /**
     * The allow flags gate both steps of each action: onCreateItemContextMenu adds the item only
     * when its flag is set, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; when false it removes
     * the item.
     */
    private boolean shareInMenu = true;

    /**
     * Background of the music controls bar, stored by applyThemeColors.
     */
    private int controlsColor;

    // Updates the time display during AudioService playback.
    private SeekBar seekBar;
    /**
     * The time and title views are looked up lazily by their setters. onStop nulls titleView and
     * seekBar so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // The current time view is set to INVISIBLE when blinking, so the rest
    // of the text is not affected.
    private boolean blinkState = false;

    /**
     * Created when the activity is constructed, so runnables posted to it from showTrackInfo and
     * onPrepareDialog run on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;

    /**
     * Delegates theme resolution to the one ThemeResolver shared by all instances, passing "none".
     */
    @Override
    protected final boolean resolveTheme() {
        return helper.resolve(this, "none");
    }

    private static AndromoActivity.ThemeResolver helper = new AndromoActivity.ThemeResolver();

    @Override
    public final String[] getActivityClasses() {
        // The class list comes from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio192046_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views and listeners, restores saved state, and then either builds the playlist
     * right away or asks the playlist manager to load it. The player service is not bound here;
     * onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio192046_activity_title);

        boolean showingTrackInfo1;
        Intent intent;

        // Inflates the music controls into the stub. Passing -1 to setInflatedId leaves the
        // inflated root with the id from its own layout instead of overriding it.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Media controls.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        // Every control button, including shuffle and repeat, is routed to onClick, which tells
        // them apart by view id. A button missing from the layout is simply skipped.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The track list.
        trackList = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip remeasuring itself when adapter contents change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Restore branch. showingTrackInfo1 is a local copy that also becomes true when a track
        // info fetch was pending; it is later used to choose the playlist age limit.
        if (savedInstanceState != null) {
            showingTrackInfo1 = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfo1;

            lastMetadataHtml = savedInstanceState.getString(LAST_GOOD_7_HTML);
            // A non-null pending item means the progress dialog was up. onPrepareDialog for dialog
            // 3 starts the fetch again when the managed dialog is restored.
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                showingTrackInfo1 = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text as well as statusText, so the title survives rotation even
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo1 = false;
        }

        intent = getIntent();
        // Extras are read only on a fresh start. On recreation autoPlayTrack comes from the
        // bundle, and because it was reset to -1 after it played, a track already started is not
        // started a second time.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        } else if (savedInstanceState != null) {
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        startFromBeginning = false;

        // The manager is idle, so the playlist is either requested from it or built here from the
        // four resource arrays.
        if (!Audio192046_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = (Playlist.isExpandable(this,
                    R.array.Audio192046_track_types,
                    R.array.Audio192046_track_files));

            if (playlistExpandable) {
                needRefreshAction = true;
                // With no track info dialog involved, a saved playlist up to one day old is
                // accepted: 24 × 60 × 60 × 1000 = 86,400,000 ms. If the dialog was showing or
                // pending, 0 is passed as the limit instead.
                long maxAgeMilliseconds = !showingTrackInfo && !showingTrackInfo1 ? 24L * 60L * 60L * 1000L : 0L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // The path, source, id and modes set here match those in expandPlaylist, so both
                // routes describe the same list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio192046/playlist_555693_214224_192046";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio192046_track_files,
                        R.array.Audio192046_track_titles,
                        R.array.Audio192046_track_descriptions,
                        R.array.Audio192046_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                // A playlist built here is shown at once; there is no manager broadcast to wait
                // for.
                updateAdapter();
            }
        } else {
            // The manager is busy. On a fresh start the expandable flag is computed here; on
            // recreation the restored value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = (Playlist.isExpandable(this,
                        R.array.Audio192046_track_types,
                        R.array.Audio192046_track_files));

                needRefreshAction = playlistExpandable;
            }

            if (Audio192046_PlaylistManager.isExpanding(this)) {
                // The animation may be deferred, because the refresh menu item does not exist
                // until onCreateOptionsMenu runs.
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout if it's there.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 makes updateControlColors take the colors from the toolbar theme.
        updateControlColors(-1);
    }

    /**
     * Recolors every control. A color of -1 means "derive from the toolbar theme"; since -1 is
     * also opaque white as an ARGB int, white passed in explicitly is treated the same way.
     */
    @SuppressWarnings("deprecation")
    private void updateControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor starts equal to primaryColor and keeps that value when no toolbar theme
        // is found.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView view2 = findViewById(R.id.pause);
        if (view2 != null) {
            view2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView textView = findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        TextView textView2 = findViewById(R.id.time_current);

        if (textView2 != null) {
            textView2.setTextColor(primaryColor);
        }

        ImageView button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView button2 = findViewById(R.id.indicator_shuffle);
        if (button2 != null) {
            button2.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        button2 = findViewById(R.id.indicator_repeat);
        if (button2 != null) {
            button2.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView3 = findViewById(R.id.time_total);

        if (textView3 != null) {
            textView3.setTextColor(primaryColor);
        }
    }

    /**
     * A backgroundColor of -1 leaves the controls bar background unchanged; the foreground color
     * is always passed on to updateControlColors.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int color) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout music_controls = findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(controlsColor);
            }
        }
        updateControlColors(color);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player once and registers the receivers that are missing. bindRequested stops a
     * second bindService call while an earlier bind has not yet connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        final Intent launchIntent;
        IntentFilter filter;
        IntentFilter filter2;

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // START action with PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service if it is not
            // already running.
            launchIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this,
                    AudioService.class);
            launchIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(launchIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {

            // The five AudioService actions share one receiver; the DEFAULT category is added to
            // each filter.
            filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // SetRingtoneService reports success or failure on these two actions.
            filter2 = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter2);
            }
        }

        if (playlistReceiver == null) {
            // The playlist manager reports its results on these actions. The receiver must be
            // registered before any load or expansion finishes, or the result would be missed.
            filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Reset the UI in case the player was started before the orientation changed.
        syncPlaybackUi();
    }

    /**
     * Runs when the activity comes back from being stopped. Only an expandable list is refreshed:
     * an EXPANDED status triggers a new expansion, a SAVED status reloads the file under a one-day
     * limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio192046_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist unless it is less than a day old.
                final long MAX_AGE = 24L * 60L * 60L * 1000L; // ONE_DAY
                loadPlaylist(MAX_AGE);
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
     * Writes the scroll position and the player state into the activity's private preferences;
     * updateAdapter reads listIndex back from there.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Tears down in the reverse order of onStart, after saving an expandable playlist.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // No save is started while the manager is saving or expanding; expandPlaylist asks the
            // manager to save after expanding, so that list is saved anyway.
            if (!Audio192046_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            // The background cache check is stopped here, so it never runs while the activity is
            // stopped.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when a bind was only requested, since bindService already registered the
        // connection. Both flags are cleared so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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
        stopBlinking();

        // With titleView null, the next syncPlaybackUi treats the status text as absent and takes
        // the service's now-playing text.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a deferred animation is not started later.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels a track info fetch still running, and drops the pending item and the service
        // reference.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate; a new saved field has to be added
     * in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(LAST_GOOD_7_HTML, lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the info dialog is shown and inflated;
        // otherwise the previous trackInfoScrollY is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Rebuild the refresh animation when the orientation changes.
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
     * Asks the manager to expand the track resources into a full playlist. The manager's current
     * playlist is seeded with a builder carrying only path, source, modes and id, and the resource
     * array ids are sent for the manager to read. The result arrives as PLAYLIST_EXPANDED, or as
     * ERROR with ERROR_EXPANDING; both stop the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio192046_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio192046/playlist_555693_214224_192046";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio192046_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio192046_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio192046_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio192046_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio192046_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Makes the manager save the expanded list to PLAYLIST_FILENAME itself, which is why
        // onStop skips saving while an expansion runs.
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        this.startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, and may auto-start a
     * track. A track is started only if the service is stopped, or is paused on a different list,
     * so playback of this list is never interrupted. For example, with autoPlayTrack 3 and the
     * service paused on this same list, nothing plays and autoPlayTrack still becomes -1.
     */
    private void updateAdapter() {
        if (trackList == null) {
            return;
        }

        PlaylistAdapter adapter = null;

        if (trackList.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, (int) R.layout.audio_list_row_audio192046);
            trackList.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to 0 when saveListState has not stored a position yet.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Both a playlist and a bound service are needed before anything can be auto-played.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (startFromBeginning) {
            boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
            // Start playing the new list from the beginning.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                playTrack(0);
            }
        } else {
            return;
        }

        startFromBeginning = false;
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

        String event = getEventName();
        String activityName = getActivityTitle();
        Analytics.trackEvent("Audio", "Play", APP_TITLE);
    }

    /**
     * Marks the position as current in the local playlist, then hands the whole playlist to the
     * service and sends a play action carrying TRACK_INDEX. Nothing is sent when the adapter has
     * no item at that position or the service is not connected, although the local current index
     * has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            // Playback starts from the beginning of the track, and auto-resume is turned off, so
            // an earlier saved position is not used.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
            this.startService(intent);

            // Set the title view reference to null to force a refresh.
            titleView = null;
            // If the service has been unbound, it is bound again and the UI sync is left to
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlaybackUi();
        }
    }

    /**
     * Shared preferences file for the repeat and shuffle modes. It is separate from
     * getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getStatePreferences() {
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, updates the icon, and stores
     * the mode's name. commit writes synchronously, so the mode is on disk before the toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String popup) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prefs = getStatePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (popup != null && popup.length() > 0) {
            showToast(popup);
        }
    }

    /**
     * Applies a shuffle mode. In SHUFFLE the local list is shuffled, and the service's list is
     * shuffled separately only when hasSameOrder reports that its order differs from the local
     * list; a list already in the local order is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String popup) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean listsMatch = (playlist != null) && serviceList.hasSameOrder(playlist);
                if (!listsMatch) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        final SharedPreferences prefs = getStatePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (popup != null && popup.length() > 0) {
            showToast(popup);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = null;

        prefs = getStatePreferences();

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        // Fall back to the internally-cached mode.
        if (mode == null) {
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
     * Same as getRepeatMode but for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = null;

        prefs = getStatePreferences();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // Fall back to the internally-cached mode.
        if (mode == null) {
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
     * Stores the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, for example with an empty list, and that case is stored as 0.
     */
    private void saveListState() {
        // Save the list index so the position can be restored later.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs;
            prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Save the player state and track index along with the list position.
                    if (playlist != null) {
                        // The player state and current track index are stored alongside the
                        // position only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps or removes the share and refresh items according to the flags. If a refresh animation
     * was requested before the menu existed, it is started now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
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
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio item that matches each stored mode every time the menu is shown, so it
     * agrees with any change made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;
        SubMenu subMenu = null;

        int checkedItemId = -1;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                checkedItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the option menu actions. The shuffle cases leave processed false, so
     * super.onOptionsItemSelected is called for them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        int menuId = item.getItemId();

        switch (menuId) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // The share text is built in order of preference. First comes the service's
            // now-playing text wrapped in listening_to, unless it equals no_track, with a
            // shareable URI appended after a space. Next comes buildShareText for the playlist's
            // current item. Last comes listening_to with the TrackNames name.
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();

                    if (text != null && text.length() > 0 &&
                            !text.equals(Audio192046.this.getString(R.string.no_track))) {
                        message = Audio192046.this.getString(R.string.listening_to, text);
                    }

                    AudioItem station = audioService.getCurrentItem();
                    if (station != null && station.hasShareableUri()) {
                        // A space is added only when text already exists, so a message that is
                        // just a URI has no leading space.
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += station.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildShareText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            TrackNames.getName(Audio192046.this, currentIndex));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);

                // Start the share activity.
                Audio192046.this.startActivity(share);

                processed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first, so updateAdapter can restore it when the
                // expanded list arrives.
                saveListState();
                expandPlaylist();

                String event = getEventName();
                String activityName = getActivityTitle();

                Analytics.trackEvent("Audio", "Refresh", APP_TITLE);
                Analytics.trackEvent("Audio", "Refresh", null);

                processed = true;
                break;

            case R.id.stop:
                // The stop action is sent only when the service is connected; the item still
                // counts as handled.
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, Audio192046.this,
                            audioService.getClass()));
                }
                processed = true;
                break;

            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected, a local playlist exists, and isSamePlaylist matches
     * it with the service's list. Broadcast handling, prev and next, seeking and the play-state
     * buttons are all gated on it.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the per-track context menu. Each item's group id names the action and its item id
     * carries the track position. These group ids must match the constants in
     * onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem readOnlyItem = null;

        // Group IDs of the context menu items.
        final int RINGTONE_ID = 1;
        final int NOTIFICATION_ID = 2;
        final int ALARM_ID = 3;
        final int SHARE_ID = 4;
        final int TRACK_INFO_ID = 6;

        // No menu items are added for a missing playlist or an out-of-range position.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        readOnlyItem = playlist.getItem(position);

        if (readOnlyItem != null) {
            menu.setHeaderTitle(readOnlyItem.title);
            menu.add(TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item also requires a phone radio, as reported by hasTelephony.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(SHARE_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the item's group id and uses its item id as the playlist position. It returns
     * true for any group it handles and defers other groups to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        AudioItem station = null;
        String message;
        String title;

        // These must match the group IDs used to build the context menu.
        final int RINGTONE_ID = 1;
        final int NOTIFICATION_ID = 2;
        final int ALARM_ID = 3;
        final int SHARE_ID = 4;
        final int TRACK_INFO_ID = 6;
        final int DOWNLOAD_AND_PLAY_ID = 11;
        final int DOWNLOAD_TRACK_ID = 12;
        final int CANCEL_DOWNLOAD_ID = 13;
        final int PLAY_TRACK_ID = 14;
        final int PLAY_SELECTED_ID = 15;
        final int PAUSE_ID = 16;
        final int STOP_ID = 17;
        final int RESTART_ID = 18;
        final int DELETE_DOWNLOADED_FILE_ID = 19;

        int menuIndex = item.getItemId();

        // Items added without an id report -1 and are passed to the base class.
        if (menuIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {

            case TRACK_INFO_ID:
                if (playlist != null) {
                    station = playlist.getItem(menuIndex);
                    if (station != null) {
                        boolean isLiveStream = station.type.isLiveStream();
                        // onPrepareDialog for dialog 3 reads pendingTrackItem, so it has to be set
                        // before showDialog.
                        pendingTrackItem = station;
                        showDialog(3);
                    }
                }
                break;

            case RINGTONE_ID:
                if (ringtoneAllowed) {
                    // Setting a sound takes up to three steps: write-settings access (only checked
                    // from API 23), then storage permission, then applySound. Each step records
                    // pendingType and pendingIndex so the next step can continue from a callback.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_RINGTONE, menuIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, menuIndex);
                    }
                }
                break;

            case NOTIFICATION_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, menuIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, menuIndex);
                    }
                }
                break;

            case ALARM_ID:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_ALARM_SOUND, menuIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM_SOUND, menuIndex);
                    }
                }
                break;

            case SHARE_ID:
                if (shareAllowed) {
                    if (playlist != null) {
                        station = playlist.getItem(menuIndex);

                        if (station != null) {
                            message = buildShareText(station);

                            // buildShareText returns an empty string when the item has neither a
                            // title nor a URI, and the TrackNames fallback is used then.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        TrackNames.getName(Audio192046.this, currentIndex));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            case DOWNLOAD_AND_PLAY_ID:
                if (playlist != null) {

                    station = playlist.getItem(menuIndex);

                    if (station != null && station.isDownloadable() && !station.type.isLiveStream()) {

                        // The cookie is the PendingIntent request code. PendingIntents that differ
                        // only in their extras are treated as equal, and with flags of 0 an
                        // existing one is returned unchanged, so a fresh code keeps each track's
                        // play extras.
                        int cookie = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        title = station.title;

                        intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null,
                                Audio192046.this, AudioService.class);

                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", menuIndex);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

                        // The playlist id, the manager's action prefix and the load intent let the
                        // service find or reload this playlist when the download finishes.
                        if (currentPlaylist != null) {
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio192046_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                        }

                        // Lets the service reload the cached playlist.
                        Intent loadIntent = Audio192046_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playbackIntent = PendingIntent.getService(this, cookie, intent, 0);

                        if (playbackIntent != null) {
                            // A bound cache service is called directly; otherwise an explicit
                            // DOWNLOAD intent carries the same URI and autoplay intent.
                            if (cacheService != null) {
                                cacheService.startDownload(station.uri, false,
                                        true,
                                        playbackIntent);
                            } else {

                                Intent downloadIntent = new Intent(
                                        "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                        station.uri);

                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT",
                                        playbackIntent);
                                this.startService(downloadIntent);
                            }

                            String event2 = getEventName();
                            String activityName2 = getActivityTitle();
                            Analytics.trackEvent("Audio", "Play", APP_TITLE);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case DOWNLOAD_TRACK_ID:

                if (playlist != null) {
                    station = playlist.getItem(menuIndex);
                    // Live streams and tracks that are not downloadable are skipped without any
                    // message.
                    if (station != null && station.isDownloadable() &&
                            !station.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(station.uri);
                        } else {

                            intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", station.uri);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_ID:

                // Cancelling needs a bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    station = playlist.getItem(menuIndex);
                    if (station != null) {
                        cacheService.cancelDownload(station.uri);
                    }
                }
                break;

            case PLAY_TRACK_ID:
            case PLAY_SELECTED_ID:
                playTrack(menuIndex);

                String event = getEventName();
                String activityName = getActivityTitle();
                Analytics.trackEvent("Audio", "Play", APP_TITLE);
                break;

            case PAUSE_ID:

                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        this.startService(new Intent(audioService.getPauseAction(), null, Audio192046.this,
                                audioService.getClass()));
                    }
                }
                break;

            case STOP_ID:

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        this.startService(new Intent(audioService.getStopAction(), null, Audio192046.this,
                                audioService.getClass()));
                    }
                }
                break;

            case RESTART_ID:

                // For the current track of the active list, playback seeks to 0 and the stored
                // progress is reset. For any other track only the stored progress is reset, and
                // only when the cache service is bound. The list is refreshed whenever something
                // changed.
                boolean needNotify = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(menuIndex), 0);
                        }
                        needNotify = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(menuIndex), 0);
                        needNotify = true;
                    }
                    if (needNotify) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DELETE_DOWNLOADED_FILE_ID:

                if (playlist != null) {
                    station = playlist.getItem(menuIndex);
                    if (station != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(station.uri);
                        } else {

                            intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", station.uri);

                            this.startService(intent);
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
     * Records the pending request and either applies the sound at once, when storage permission is
     * already granted, or asks for it. When a rationale is due, a dialog explains first, and its
     * OK button requests the permission using pendingType as the request code. The result comes
     * back through onRequestPermissionsResult.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showDialogWithButtons(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio192046.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale dialog drops the
                                        // pending request.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });

                return;
            }

            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);

        } else {

            // The permission is already granted, so the request type maps straight to a
            // RingtoneManager sound type.
            switch (type) {

                case REQUEST_SET_RINGTONE:
                    // Set it as the ringtone.
                    applySound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    // Set it as the notification sound.
                    applySound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    // Set it as the alarm sound.
                    applySound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request is complete, so the pending state is cleared.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back-press
     * dismissal goes to the cancel listener instead.
     */
    private void showDialogWithButtons(String message,
                                       DialogInterface.OnClickListener onClickListener,
                                       DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * An empty grantResults array, which a cancelled request produces, counts as a denial. The
     * pending state is cleared after every outcome, including request codes handed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_ALARM);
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
     * Records the pending request and offers the system write-settings screen for this package.
     * The screen's result returns through onActivityResult with REQUEST_WRITE_SYSTEM_SETTINGS.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showDialogWithButtons(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                                startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install time, so true is
     * returned without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Fills the info fields for a station and swaps the progress dialog for the info dialog on the
     * handler's thread. With title "Radio" and song title "Tune", the title becomes "Radio", two
     * line separators, then "Tune". Artist, album and year are cleared, so only title, stream
     * details and description can appear.
     */
    void showTrackInfo(final AudioItem station, final TrackMetadata2 data) {
        // The task and pending item are cleared first, so a later cancel of the progress dialog
        // does not try to cancel a task that has finished.
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // An identity comparison with the empty metadata instance; null and empty both
                    // show just the station title with no stream details.
                    if (data == null || data == TrackMetadata2.empty()) {
                        trackInfoTitle = station.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        if (data.getSongTitle().length() > 0) {
                            trackInfoTitle = station.title + lineSeparator + lineSeparator +
                                    data.getSongTitle();
                        } else {
                            trackInfoTitle = station.title;
                        }
                        // A nonzero status is shown as online. The block lists current and unique
                        // listeners, peak, maximum and bitrate on five lines.
                        trackInfoShoutcast = getString(data.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        data.currentListeners, data.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, data.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, data.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = station.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    String event = "";
                    // The analytics label depends on whether the station's URI differs from
                    // lastMetadataHtml.
                    if (isNewMetadata(station.uri)) {
                        event = "Valid 7.html";
                    } else {
                        event = "Invalid 7.html";
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", event);
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastMetadataHtml. For example, with lastMetadataHtml
     * "x", a stream whose URI is "x" is shown without fetching.
     */
    private boolean isNewMetadata(String fromUri) {
        return (fromUri != null && !fromUri.equals(lastMetadataHtml));
    }

    /**
     * Creates managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress
     * dialog. removeDialog(3) discards the progress dialog, so each later showDialog(3) builds a
     * new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the info dialog clears the flag, so it is not shown
                                // again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch, so its callback
                        // does not open the info dialog afterwards.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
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
     * Runs each time a managed dialog is shown, including after recreation. For id 2 it fills the
     * info view; for id 3 it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textView = trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown only when its text is
                // non-empty and are otherwise removed with GONE, so no empty headings are left.
                // The album, year, stream and description sections repeat this pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // When the dialog is restored from savedInstanceState, scroll the description to the
                        // position it was in when saving state.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks how to load info. A live stream with a new URI is fetched by MetadataTask,
            // while an already seen stream goes straight to showTrackInfo with empty metadata.
            // Other tracks are read from assets by AssetInfoTask or from their URI by
            // FileInfoTask.
            AudioItem station = pendingTrackItem;

            if (station != null) {
                boolean isLiveStream = station.type.isLiveStream();

                if (isLiveStream) {
                    if (isNewMetadata(station.uri)) {
                        pendingTrackItem = station;
                        Audio192046_MetadataCallback callback = new Audio192046_MetadataCallback(Audio192046.this,
                                station);

                        MetadataTask task = new MetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{station.uri});
                    } else {
                        showTrackInfo(station, TrackMetadata2.empty());
                    }
                } else {
                    pendingTrackItem = station;
                    Audio192046_InfoCallback callback = new Audio192046_InfoCallback(Audio192046.this,
                            station);

                    // Asset tracks are read from the playlist's folder in the assets.
                    if (station.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        metadataTask = infoTask;

                        try {
                            String src = station.uri;
                            // With folder "f" and URI "a.mp3" the asset path is "f/a.mp3"; with a
                            // null or empty folder it is just "a.mp3".
                            String playlistFolderName = (playlist != null) ? playlist.folder : null;
                            String path = playlistFolderName != null &&
                                    !"".equals(playlistFolderName) ? playlistFolderName + "/" + src : src;

                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioEx) {
                            ioEx.printStackTrace();

                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio192046_ShowInfoFallback(Audio192046.this, station));
                            }
                        }
                    } else {
                        FileInfoTask infoTask = new FileInfoTask(callback);
                        metadataTask = infoTask;
                        infoTask.execute(new String[]{station.uri});
                    }
                }
            } else {
                // With no pending item, a runnable is posted to close the progress dialog, and the
                // error is recorded in analytics.
                if (handler != null) {
                    handler.post(new Audio192046_RemoveDialogRunnable(Audio192046.this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Returning from the system write-settings screen: if writing is now allowed and a request is
     * pending, the chain moves on to the storage permission step; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks that external storage is mounted, that a playlist exists and that the index is valid.
     * It then refuses live streams, and refuses ringtones on a device without telephony, before
     * handing the item, its folder and the sound type to SetRingtoneService.
     */
    private void applySound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem allowedItem = null;

        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                allowedItem = playlist.getItem(index);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (allowedItem != null) {
            if (allowedItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM",
                        allowedItem);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE",
                        type);
                startService(intent);
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps a RingtoneManager sound type to its display string and throws IllegalArgumentException
     * for any other type.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                String errMsg = "Invalid type: " + type;
                throw new IllegalArgumentException(errMsg);
        }
    }

    /**
     * Builds the share text from the item's metadata. With title "Song", album "A" and year "1999"
     * it gives "Song (A, 1999)". With only artist "B" it gives "Song (B)", and with no album,
     * artist or year it gives "Song". Without a title, the URI alone is used. A non-empty result is
     * wrapped in listening_to; an empty one is returned as is.
     */
    private String buildShareText(AudioItem station) {
        // Build the preset share message using the available metadata.
        String message = "";

        if (station != null) {
            String title = station.title;
            String album = station.album;
            String artist = station.artist;
            String year = station.year;

            if (title != null && title.length() > 0) {
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    message = title + " (";
                    // Album, artist and year appear in that order, separated by commas: album "A",
                    // artist "B" and year "1999" give "Song (A, B, 1999)".
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }

                    message += ")";
                } else {
                    message = title;
                }

                // A shareable URI u is appended after a space, giving for example "Song (A, 1999)
                // u".
                if (station.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += station.uri;
                }
            } else {
                String uri = station.uri;
                if (uri != null && uri.length() > 0) {
                    message = station.uri;
                }
            }
        }

        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {

            int event = v.getId();

            if (event == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service and plays its current index, or
                    // 0 when there is no playlist. Unlike prev and next, it does not first check
                    // isPlaylistActive.
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

                    this.startService(intent);

                    String name = getEventName();
                    String activityName = getActivityTitle();
                    Analytics.trackEvent("Audio", "Play", APP_TITLE);
                }
            } else if (event == R.id.pause) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(), null, Audio192046.this,
                            audioService.getClass()));
                }
            } else if (event == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, Audio192046.this,
                            audioService.getClass()));
                }
            } else if (event == R.id.prev) {
                // When the service is playing this list, the action goes to the service. Otherwise
                // only the local current index moves and the list is redrawn to show it.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio192046.this,
                            audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (event == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio192046.this,
                            audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (event == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE and confirms the new mode in a
                // toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String popup = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, popup);
                } else {
                    String popup = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, popup);
                }
            } else if (event == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // The button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // announcing each new mode.
                switch (mode) {

                    case OFF:
                        String popup = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, popup);
                        break;

                    case ONE_TRACK:
                        popup = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, popup);
                        break;

                    case ALL_TRACKS:
                        popup = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, popup);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records the
     * request in startProgressWhenReady, which onCreateOptionsMenu acts on and onSaveInstanceState
     * preserves.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. All the work sits
     * inside the seek bar check, so a layout without a seek bar is not updated here.
     */
    private void syncPlaybackUi() {
        String trackTitle;

        seekBar = findViewById(R.id.seekbar);
        // The seekbar may not be present in the layout.
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    boolean hasStatusText = (titleView != null && statusText != null);
                    // The service's title is taken when no title is known or the title shows
                    // no_track, so a newer status or error text is not overwritten.
                    if (!hasStatusText || statusText.equals(getString(R.string.no_track))) {
                        trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int position = audioService.getCurrentPosition();

                    // A position or duration of -1 is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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

                    if (audioService.isPlaying()) {
                        // Starts the one-second ticker, which keeps reposting itself only while
                        // the service reports that it is playing.
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on the list the service is playing; the
                        // time text follows the thumb in every case.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setControlsPlaying(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setControlsPlaying(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // With no active list the controls are reset to "no track", blinking stops, and
                // the list is redrawn.
                trackTitle = getString(R.string.no_track);
                setTrackTitle(trackTitle);
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * service's path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Zeroes the seek bar and the time text, looking up the seek bar first if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    // Hands a newly loaded playlist to the service, keeping the current track when the
    // service is playing a list with the same tracks.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // If the service's list no longer matches the current local one but is the same
                // playlist as the new list, the current track is carried over. When the service's
                // own index still points at its current item, that same index is used in the new
                // list; otherwise the item is looked up by identity and then by URI. For example,
                // if the playing item sits at index 6 of the new list, the new list's current
                // index becomes 6.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing some other playlist is left untouched; it neither gets
                        // the new list nor has its state copied.
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem station = audioService.getCurrentItem();
                        if (station != null) {
                            trackIndex = newPlaylist.indexOf(station);
                            if (trackIndex == -1) {
                                // Fall back to the URI.
                                trackIndex = newPlaylist.indexOfUri(station.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it is.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service had no playlist, in which case it simply receives the
            // new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list becomes the local
     * playlist, keeps the stored modes, is synced to the service and shown. A list that could not
     * be loaded triggers an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                // Computed before the playlist is replaced, so it tells whether the service had no
                // list or was using the previous local one.
                boolean playlistActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio192046_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the saved file held, so the user's latest
                    // choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateModeIcons();

                    // A freshly loaded list is saved again through the manager; the expanded
                    // branch below skips this because the manager already saves after expanding.
                    savePlaylist();

                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    syncPlaybackUi();

                    // A paused track shows its time blinking once the list is back.
                    if (audioService != null) {
                        if (isPlaylistActive() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                boolean playlistActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio192046_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateModeIcons();

                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                String status = intent.getStringExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        default:
                            // Nothing to do.
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls. Every broadcast is dropped while
     * isPlaylistActive is false, so another list's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            boolean playlistActive = isPlaylistActive();

            if (!playlistActive) {
                return;
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                int playerType = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {

                    // Preparing shows the new title and the pause button and clears the time,
                    // since the position of the previous track no longer applies.
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }

                        setControlsPlaying(true);
                        stopBlinking();

                        // Clear the current time display
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        setControlsPlaying(false);
                        stopBlinking();

                        // Stopping clears the title unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing resyncs everything, which also restarts the progress ticker.
                        syncPlaybackUi();

                        setControlsPlaying(true);
                        stopBlinking();
                        break;

                    case Paused:
                        setControlsPlaying(false);

                        // A paused track blinks the current time. The other states call
                        // stopBlinking instead.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Each state change redraws the list so the rows can show the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While the service is stopped and the title was cleared, a non-empty
                    // now-playing text is replaced with "" so the cleared title stays blank.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(intentAction)) {
                String msg = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Connection for the player service. On connect it syncs the UI, resumes blinking for a paused
     * track, and reconciles the two playlists. If the service holds a non-empty list that
     * isSamePlaylist matches, that object becomes the local playlist; otherwise the local list is
     * given to the service. Any pending auto-play is then started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // This is called when the connection with the service has been established,
            // giving us the service object we can use to directly interact with the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();

            if (audioService != null) {
                if (isPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list is treated like no list at all, so the local playlist
                // replaces it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean playlistActive = playlist.isSamePlaylist(servicePlaylist);
                    if (playlistActive) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play takes priority over starting from the beginning, and both flags are
                // cleared afterwards.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);

                    startFromBeginning = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it switches the service to "audio_cache.dat"
     * and then calls mergeAndDelete with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio192046_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            cacheBound = false;
            cacheListener = null;
        }
    };

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME if it is no older than ageLimit milliseconds. The
     * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long ageLimit) {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.action.LOAD",
                null, this, Audio192046_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio192046.PlaylistManager.action.SAVE", null, this,
                Audio192046_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the list from its static current playlist, so it must be set before
        // the service is started.
        Audio192046_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * The pause button is shown only when the service is playing and is playing this activity's
     * list; otherwise the play button is shown.
     */
    private void setControlsPlaying(boolean state) {
        boolean playing = state && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the primary tint; every other mode restores the
     * shuffle icon with the secondary tint.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {

                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and ONE_TRACK take the primary tint, while
     * OFF and any other value use the plain repeat icon with the secondary tint.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            switch (mode) {

                case OFF: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queuing several popups.
     */
    private void showToast(String popup) {
        if (popup != null && popup.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(popup);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the title view is missing, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Each tick flips the current time view between VISIBLE and INVISIBLE. blinkState starts
     * false, so the first tick hides the time, and ticks do nothing before currentTimeView has
     * been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Stops the blinker and leaves the time visible. It does nothing while currentTimeView has not
     * been looked up, and the blinker keeps its state then.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seek bar and time once and reposts itself after 1000 ms while the service is
     * playing. It stops on its own once playback pauses or stops, or when the seek bar is gone.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {

                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background check that brings each track's cache record in line with the files on disk and
     * with the player. owner must be set before the task runs. onPostExecute redraws the list only
     * when something changed and the task was not cancelled; onStop cancels it.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio192046 owner;

        @Override
        protected final void onPostExecute(Object object) {
            Boolean needRefresh = (Boolean) object;

            if (!isCancelled() && needRefresh && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean needRefresh = false;

            if (currentPlaylist != null && owner.cacheService != null) {
                // With caching disabled, every file counts as missing, so cached flags are cleared
                // and downloaded records are reset.
                boolean cacheStorage = CacheSettings.isCacheEnabled();
                boolean useQueue = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean playlistActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another list is playing, the empty item stands in as the current one,
                    // so no track here matches it.
                    AudioItem currentItem = playlistActive ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);

                        if (track != null) {
                            String fromURI = track.uri;
                            boolean isCurrentItem = track.isSameAs(currentItem);

                            // Make sure the cached state of the item is consistent.
                            if (owner.cacheService.isTracked(fromURI)) {
                                CacheItem item = owner.cacheService.getCacheItem(fromURI);

                                // A record flagged as cached whose file is absent loses its flag.
                                if (item.cached) {
                                    if (!(cacheStorage && owner.isCachedFilePresent(item.fileName))) {
                                        // The downloaded file is missing.
                                        owner.cacheService.setFlag(fromURI, false);
                                        needRefresh = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheStorage && owner.isCachedFilePresent(item.fileName)) {
                                        owner.cacheService.setFlag(fromURI, true);
                                    } else {
                                        owner.cacheService.setState(fromURI, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // With auto-download on, QUEUED tracks are started here, as long
                                // as they are downloadable and not live streams.
                                if (useQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        owner.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistActive || !isCurrentItem)) {
                                    // Only the current item can be playing or streaming.
                                    owner.cacheService.setState(fromURI, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // Match the current item's state with the player.
                            if (playlistActive && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setState(fromURI, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setState(fromURI, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.cacheService.setState(fromURI, CacheItem.CacheState.PAUSED);
                                }
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flags are reconciled; play states are left
                    // as they are.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);

                        if (track != null) {
                            String fromURI = track.uri;

                            if (owner.cacheService.isTracked(fromURI)) {
                                CacheItem item = owner.cacheService.getCacheItem(fromURI);

                                if (item.cached) {
                                    if (cacheStorage && owner.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setFlag(fromURI, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheStorage && owner.isCachedFilePresent(item.fileName)) {
                                        owner.cacheService.setFlag(fromURI, true);
                                    } else {
                                        owner.cacheService.setState(fromURI, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }

            // The result is boxed because the task's raw types pass it as an Object to
            // onPostExecute.
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
