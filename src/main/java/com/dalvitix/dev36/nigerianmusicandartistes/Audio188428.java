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
 * Acts as the click listener for the control buttons and as the adapter's context-menu and
 * row-click callback, which is why refreshAdapter passes this activity to the PlaylistAdapter
 * constructor more than once.
 */
public class Audio188428 extends AndromoActivity
        implements 
            View.OnClickListener,
            PlaylistAdapter.ContextMenuListener,
            PlaylistAdapter.ItemClickListener {
    
    /**
     * Static, so every instance of this activity shares one resolver; resolveTheme passes it this
     * activity and the fixed string "none".
     */
    static private AndromoActivity.ThemeResolver activityHelper = new AndromoActivity.ThemeResolver();
    
    @Override
    protected final boolean resolveTheme() {
        return activityHelper.resolve(this, "none");
    }
    
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio188428_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // onCreate later finds the music_controls stub, the recycler and contentAdLayout in this
        // layout; recyclerView is used without a null check, so audio_main must contain
        // R.id.recycler.
        setContentView(R.layout.audio_main);
    }

    /** Analytics category for this activity */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /** The index to start playing automatically */
    private int autoPlayTrack = -1;
    
    /** Index of the item that was selected */
    int selectedIndex = -1;
    /**
     * Holds the pending sound action (1 ringtone, 2 notification, 3 alarm) and the playlist
     * position it applies to while a permission dialog or the write-settings screen is up. -1 in
     * both means nothing is pending; both are reset after every permission result and on a cancel
     * or negative choice.
     */
    int pendingPermissionRequest = -1;
    int pendingPermissionArg = -1;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /** The list of tracks to display */
    private Playlist playlist;
    
    /**
     * True when the playlist is loaded and expanded through Audio188428_PlaylistManager rather
     * than built from resources. It decides whether onRestart reloads, whether onStop saves and
     * whether the refresh action exists, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    
    /** True to start playing the first track once the playlist is ready */
    private boolean pendingPlaylistRefresh;

    /** The type of player to use for audio playback */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * primaryColor tints the play, pause, prev and next buttons and the title and time texts;
     * secondaryColor tints the shuffle and repeat indicators when inactive. Both start at the same
     * initial value and are set by applyColors during onCreate.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background color for the music_controls layout; set only when applyThemeColors receives a
     * value other than -1.
     */
    private int controlsColor;
    
    /**
     * Broadcast receiver to receive updates from the audio service.
     * Note: We don't register for updates when we're stopped, so when we come back
     * to the foreground, we immediately update the status.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /** Broadcast receiver to receive updates from the setRingtoneService */
    private SetRingtoneReceiver setRingtoneReceiver;
    
    /** Broadcast receiver to receive updates from the Audio188428_PlaylistManager */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All three receivers register on this in-process LocalBroadcastManager, so only broadcasts
     * sent through it inside this app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /** The audio playback service */
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected. bindPending is set when bindService is called
     * and covers the gap before the connection arrives. onStart checks both so it does not bind a
     * second time, and onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    
    /**
     * Gates for the context menu entries and their handlers. canShare starts true and the three
     * sound flags start false, so the sound entries appear only while their flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;

    /** True to show the Share action */
    private boolean showShareAction = true;

    /** Seek bar */
    private SeekBar seekBar;

    /** Buttons */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Lazily cached views: setCurrentTime, setTotalTime and setTrackTitle fill them with
     * findViewById on first use. onStop clears titleView so it is looked up again after the next
     * start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /** Used to blink the current time while paused */
    private boolean blinkVisible = false;
    /**
     * A Handler built with no arguments uses the looper of the thread that creates the activity,
     * the main thread, so runnables that showTrackInfo and onPrepareDialog post here run on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler();

    /** Previous display rotation */
    private int lastRotation = -1;

    /**
     * True while the track info dialog is open or about to open. It is saved across recreation,
     * and when it is set during onCreate of an expandable playlist, loadPlaylist gets a max age of
     * 0.
     */
    boolean showingTrackInfo;

    private TrackInfoLoader trackInfoLoader;
    /**
     * Bound AudioCacheService, set by cacheConnection. Several context actions fall back to
     * sending an intent to AudioCacheService when this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    
    /** Task for syncing cache state with audioService. */
    private CacheSyncTask cacheTask;
    
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * The inflated audio_track_info layout of dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Texts for the track info dialog sections plus the description scroll offset. All of them are
     * saved in onSaveInstanceState and restored in onCreate, so a recreated dialog shows the same
     * content; a null or empty section is hidden.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /** The item that we are getting info for in a background task */
    AudioItem pendingItem;
    
    /** The task to get track info */
    TrackInfoTask trackInfoTask;
    
    /** The last 7.html URL that was seen */
    volatile String lastTrackInfoUrl;
    
    /** True to start the refresh progress spinner when we can access the action */
    private boolean startProgressWhenActionReady;
    
    /** True if a refresh action should be shown on the menu */
    private boolean needRefreshAction;
    
    /** The refresh action item */
    private MenuItem refreshItem;
    
    /** Status text that was last set */
    private String statusText;
    
    /** Toast for short status text messages */
    private Toast statusToast = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Becomes true when the saved state says the info dialog was open or a track info request
        // was still running; it then forces a max age of 0 for the playlist load below.
        boolean savedShowingTrackInfo = false;
        
        setActivityTitle(R.string.Audio188428_activity_title);

        // The control bar lives in a ViewStub. Inflating it here puts the play, pause, prev, next,
        // shuffle and repeat buttons into the hierarchy before the lookups below run.
        ViewStub toolbarStub = (ViewStub) findViewById(R.id.music_controls);
        if (toolbarStub != null) {
            toolbarStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from the music_controls layout
            // instead of taking a new one from the stub.
            toolbarStub.setInflatedId(-1);
            View view = toolbarStub.inflate();
            if (view == null) {
                toolbarStub.setVisibility(View.GONE);
            }
        }
        
        // Reuses a button that is already cached and otherwise looks it up; each button that is
        // found sends its clicks to onClick.
        playButton = playButton != null ? playButton : (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = pauseButton != null ? pauseButton : (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        // prev, next and the two indicator buttons are not cached; onClick tells them apart by
        // view id.
        ImageButton v = (ImageButton) findViewById(R.id.prev);
        if (v != null)
            v.setOnClickListener(this);
        v = (ImageButton) findViewById(R.id.next);
        if (v != null)
            v.setOnClickListener(this);
        v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null)
            v.setOnClickListener(this);
        v = (ImageButton) findViewById(R.id.indicator_repeat);
        if (v != null)
            v.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Reads back exactly the keys that onSaveInstanceState writes. A missing key yields false,
        // null or the given default, so those fields keep their defaults.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            // A track info request was still running when the state was saved, so the dialog
            // counts as showing.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back on the title view at once, before the service
            // reconnects and updateControls runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // On a fresh start the intent's AutoPlayTrack extra is used. On recreation the saved
            // value wins, and it is -1 once refreshAdapter or onServiceConnected has consumed it,
            // so the same intent does not start the track again.
            autoPlayTrack = savedInstanceState == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistRefresh = false;
        
        // When the manager is not busy loading or expanding, the activity picks the source itself.
        // Otherwise the list arrives later as a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast,
        // which PlaylistManagerReceiver handles.
        if (!Audio188428_PlaylistManager.isLoadingOrExpanding(this)) {
            // If the playlist has track times and titles, show them, otherwise expand the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio188428_track_types, R.array.Audio188428_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Get the playlist, but not more than once per day
                long maxAge = 24 * 60 * 60 * 1000;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms. When the info dialog was open or a track
                // info request was pending, 0 is sent as MAX_AGE_MILLISECS in place of that
                // day-long limit.
                if (showingTrackInfo || savedShowingTrackInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // Get the playlist from resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio188428/playlist_555693_214224_188428";
                
                // addTracks reads the files, titles, descriptions and types string arrays, and the
                // builder it returns is used from here on.
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio188428_track_files, R.array.Audio188428_track_titles, R.array.Audio188428_track_descriptions, R.array.Audio188428_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so a resource-built playlist
                // starts in the mode the user last chose.
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = this.getClass().getName();
                playlist = playlistBuilder.build();
                // On this first call the adapter is created; later calls only swap in a new
                // playlist.
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // If the playlist has track times and titles, show them, otherwise expand the playlist
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio188428_track_types, R.array.Audio188428_track_files);
                // Only on a fresh start; after recreation both flags were already restored from
                // the saved bundle.
                needRefreshAction = playlistExpandable;
            }
            
            // Shows the refresh action while an expansion is running, or defers it until
            // onCreateOptionsMenu has captured the menu item.
            if (Audio188428_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to take the primary color from the toolbar theme.
        applyColors(-1);
    }
    
    /** Set the controls color; -1 takes the color from the toolbar theme */
    private void applyColors(int requestedPrimaryColor) {
        // With -1, primaryColor changes only if the toolbar_theme attribute resolves (resId not
        // 0); otherwise it keeps its previous value. Any other argument is used as is.
        if (requestedPrimaryColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            primaryColor = requestedPrimaryColor;
        }
        // secondaryColor starts equal to primaryColor and is replaced only when the toolbar theme
        // resolves, through getSecondaryColor derived from the primary color.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        // Each control is tinted only if it exists. These local lookups shadow the cached
        // playButton and pauseButton fields but find the same views.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);
        ImageView prevPlaylistItem = (ImageView)findViewById(R.id.prev);
        if (prevPlaylistItem != null)
            prevPlaylistItem.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView nextPlaylistItem = (ImageView)findViewById(R.id.next);
        if (nextPlaylistItem != null)
            nextPlaylistItem.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryColor);
    }
    
    /** Apply theme colors from parent activity */
    @Override
    protected final void applyThemeColors(int requestedControlsColor, int requestedToolbarColor) {
        // -1 leaves the controls background untouched. The toolbar color goes on to applyColors,
        // where -1 means "take it from the theme".
        if (requestedControlsColor != -1) {
            controlsColor = requestedControlsColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyColors(requestedToolbarColor);
    }
    
    /**
     * Return the common event prefix for this activity.
     * @return The common event prefix for this activity.
     */
    private static String getEventPrefix() {
        String name = "Audio";
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return name.toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the chosen player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the audio service
        if (!(serviceBound || bindPending)) {
            // bindPending is set before bindService so a second onStart before onServiceConnected
            // does not bind again. BIND_AUTO_CREATE creates the service if it is not already
            // running.
            bindPending = true;
            Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so registrations and unregistrations stay paired across start and stop
        // cycles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls from whatever is known now; onServiceConnected refreshes them
        // again once the binding completes.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only a manager-backed playlist is rechecked after coming back. An EXPANDED status starts
        // a new expansion, and a SAVED status reloads the file with the one-day (86,400,000 ms)
        // max age; any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            
            PlaylistStatus status = Audio188428_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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

        // Stores the list scroll position, and the playlist's player state and current index, each
        // time the activity leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist if the playlist manager didn't already do so
            if (!Audio188428_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop any running cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop receiving updates and unbind the audio service
        if (serviceBound || bindPending) {
            // unbindService also runs when only bindPending is set, which matches a bindService
            // call from onStart or playTrack that has not connected yet.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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

        // Cleared so that the next start looks these views up again.
        titleView = null;
        seekBar = null;

        // The blink restarts from onServiceConnected when the service is bound again and paused.
        resetBlink();

        // Collapses the refresh action view and clears startProgressWhenActionReady, so a refresh
        // indicator from before the stop is not restored automatically.
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Cancels a track info task that is still running, with interruption allowed, and drops
        // the pending item and the service reference before the base class tears down.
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
        // Marks that the activity is being kept for a configuration change; onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only while a track info request is running; onCreate treats its
        // presence as the dialog being shown.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoUrl);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // TrackInfoScrollY is written, and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Ask the playlist manager to expand the full playlist */
    private void expandPlaylist() {
        // Update the playlist
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio188428_PlaylistManager.class);
        // The manager's current playlist is set to a builder result made without addTracks,
        // carrying only path, source, modes and id; the track data comes from the resource array
        // ids put on the intent below.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio188428/playlist_555693_214224_188428";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Audio188428_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio188428_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio188428_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio188428_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio188428_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188428_playlist.json");
        // The expanded list is to be written to Audio188428_playlist.json, the same file name that
        // loadPlaylist and savePlaylist send.
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The result comes back as PLAYLIST_EXPANDED or as an ERROR broadcast with
        // ERROR_EXPANDING; in PlaylistManagerReceiver both stop the refresh indicator.
        startRefreshing();
    }

    /** Create or refresh the adapter used to display the list */
    private void refreshAdapter() {
        // Does nothing until onCreate has found the recycler.
        if (recyclerView == null)
            return;
        // The first call creates the adapter; later calls hand the existing adapter the current
        // playlist, which may be null.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio188428));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore saved state, if any
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row stored by savePlaybackState, or 0 if
            // nothing was stored yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // See if we need to tell the service to play
        if (playlist != null && audioService != null) {
            // Example: the activity is opened with AutoPlayTrack 2 while the service is paused on
            // another playlist; samePlaylist is false, so track 2 starts. Had the service been
            // paused on this same playlist, it would stay paused. In both cases autoPlayTrack
            // drops to -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                // Don't start the same track again
                autoPlayTrack = -1;
            } else {
                // Without an autoplay request, only a pending refresh can start playback. It plays
                // the first track under the same rule: the service must be stopped, or paused on
                // another playlist.
                if (!pendingPlaylistRefresh)
                    return;
                // Start playing the first track
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Callback when a playlist row is clicked.
     * @param position The position of the clicked row.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventPrefix();
        getString(R.string.Audio188428_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio188428");
    }

    /** Start playing the track at the given position */
    private void playTrack(int position) {
        // The playlist index moves first, even when the item lookup below fails or no service is
        // bound yet.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item == null || audioService == null)
            return;

        // The service gets this activity's playlist, a startPosition of 0 and auto-resume off
        // before the play intent is sent for the chosen index.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        // Both the action string and the target class come from the bound service. TRACK_INDEX
        // carries the row to play.
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
        startService(serviceIntent);

        // Clear the cached titleView
        titleView = null;
        
        // Now bind to the service if necessary
        if (!serviceBound) {
            bindPending = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE, separate from
     * getPreferences, which is private to this activity class and holds the list position and
     * player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
    }
    
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        // Applies the mode to the service, to the activity playlist and to the indicator, then
        // stores it under REPEAT_MODE with a synchronous commit. The toast appears only for a
        // non-empty message: menu choices pass null, indicator taps pass text.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }
    
    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reorders the activity playlist right away; SEQUENTIAL only sets the
            // flag here.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's own playlist gets the same mode. It is shuffled only when hasSameOrder
        // reports that its order differs from the activity playlist's.
        Playlist syncedPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (syncedPlaylist != null) {
            syncedPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = playlist != null && syncedPlaylist.hasSameOrder(playlist);
                if (!samePlaylist)
                    syncedPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // valueOf never returns null, so the fallbacks to the playlist, the service and OFF are
        // reached only when getAudioPreferences returns null. A stored name that is not a
        // RepeatMode constant makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    
    private Playlist.ShuffleMode getPlaylistMode() {
        // Same lookup as getRepeatMode, with PLAYLIST_MODE, SEQUENTIAL as the default, and the
        // same throw for an unknown stored name.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    
    private void savePlaybackState() {
        if (layoutManager != null) {
            // RecyclerView.NO_POSITION, for example when no row is fully visible or the list is
            // empty, is stored as 0.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION)
                topIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    // playerState and currentTrack are written only when a playlist exists;
                    // listIndex is written whenever the layout manager and the editor exist.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // showShareAction starts true, so the share item is pinned to the action bar with the
        // share icon; otherwise it is removed.
        if (showShareAction) {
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
        // refreshItem is kept for startRefreshing and stopRefreshing, and a refresh requested
        // before the menu existed is started now. Without the action, refreshItem is null and
        // those methods only set or clear the deferred flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                startRefreshing();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super
           .createOptionsMenu(inflater, menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the correct shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // SEQUENTIAL checks shuffle_mode_off; SHUFFLE and any other mode check
                // shuffle_mode_on.
                int checkId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    checkId = R.id.shuffle_mode_off;
                item = submenu.findItem(checkId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        // Check the correct repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // OFF and any mode the switch does not list leave repeat_mode_off as the one to
                // check.
                int checkId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case ONE_TRACK:
                    checkId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item = submenu.findItem(checkId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.share:
            // The share text is picked in this order: the service's now-playing text plus a
            // shareable URI; else the playlist's current item through buildShareText; else
            // listening_to with the name TrackNames gives for selectedIndex.
            String shareText = "";
            // If something is currently playing, add it to the share text
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a track name.
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, trackName);
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.hasShareableUri()) {
                    // Example: now playing "Song" with shareable URI u gives the listening_to text
                    // for "Song", a space, then u. With no usable name, only u is shared.
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += item1.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Create share text from the currently selected item
                AudioItem playlistItem = playlist.getCurrentItem();
                shareText = buildShareText(playlistItem);
            }
            // If there's no share text yet, use the default name
            if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.refresh:
            // The list position is stored before expandPlaylist replaces the list, so
            // refreshAdapter can scroll back to it when the expanded list arrives.
            savePlaybackState();
             // Refresh the playlist
            expandPlaylist();
            getEventPrefix();
            getString(R.string.Audio188428_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio188428");
            Analytics.trackEvent("Audio", "Refresh", null);
            handled = true;
            break;
        case R.id.goto_current_track:
            // This action only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The shuffle cases leave handled false, so the item also reaches the superclass; the
        // repeat cases do the same when there is no playlist.
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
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
        case R.id.stop:
            if (audioService != null) {
                // Stop goes through startService with the service's stop action, the same way the
                // control bar's buttons send their actions.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        // Pass the event to the superclass
        return handled || super.onOptionsItemSelected(item);
    }
    
    /** True if there's an audio service that's playing the current playlist */
    private boolean isPlayingCurrentPlaylist() {
        // updateControls, updatePlayPauseButtons, the prev/next buttons and AudioServiceReceiver
        // all check this first, so a service busy with another playlist does not drive this
        // screen's controls.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Nothing is added for an invalid position. Track info is offered only when the item
        // exists, the ringtone entry also needs hasPhone, and the other entries follow their can
        // flags.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhone()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the playlist position given to menu.add in onCreateItemContextMenu. An
        // id of -1 belongs to some other menu.
        int itemId = menuItem.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        // The group id selects the action: 1 ringtone, 2 notification, 3 alarm, 4 share and 6
        // track info are the ones added in onCreateItemContextMenu.
        switch (groupId) {
        case 6:
            // Show the track info
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    // The item is parked in pendingItem and dialog 3, the progress dialog, is
                    // shown; onPrepareDialog then starts the metadata lookup for it.
                    pendingItem = item;
                    showDialog(3);
                }
            }
            break;
        case 1:
            // If the app may already write system settings, the storage permission step comes
            // next. Otherwise the write-settings rationale is shown first, and onActivityResult
            // resumes the flow afterwards.
            if (canSetRingtone) {
                if (canWriteSettings())
                    requestStorageForRingtone(1, itemId);
                else
                    requestWriteSettings(1, itemId);
            }
            break;
        case 2:
            if (canSetNotificationSound) {
                if (canWriteSettings())
                    requestStorageForRingtone(2, itemId);
                else
                    requestWriteSettings(2, itemId);
            }
            break;
        case 3:
            if (canSetAlarmSound) {
                if (canWriteSettings())
                    requestStorageForRingtone(3, itemId);
                else
                    requestWriteSettings(3, itemId);
            }
            break;
        case 4:
            if (canShare) {
                // Sharing a row uses buildShareText for that item, with the same TrackNames
                // fallback as the menu share; a missing playlist or item shows an error toast
                // instead.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        String shareText = buildShareText(item);
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null)
                    startActivity(shareIntent);
            }
            break;
        case 11:
            // Download the track and play it when it's ready
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                // Only downloadable items that are not live streams are fetched. The play intent
                // is wrapped in a PendingIntent so that playback can be started once the download
                // is done.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from a separate
                    // IdGenerator.next() call. The play intent carries the playlist id, the
                    // manager prefix and a load intent, so the service can rebuild the playlist.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio188428_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                    Intent loadIntent = Audio188428_PlaylistManager.createLoadIntent(this, "Audio188428_playlist.json");
                    playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        // A bound cache service starts the download directly. Otherwise the same
                        // request goes out as a DOWNLOAD intent with AUTOPLAY true and the pending
                        // play intent.
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventPrefix();
                        getString(R.string.Audio188428_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio188428");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            // Download the track for offline use
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (cacheService != null) {
                        // Same fallback as the download-and-play case but with AUTOPLAY false and
                        // no play intent, so the file is only fetched.
                        cacheService.download(item.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        case 13:
            // Cancelling needs the bound cache service; this case has no intent fallback.
            if (playlist != null && cacheService != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null)
                    cacheService.cancelDownload(item.uri);
            }
            break;
        case 14:
        // Both groups just play the row and record the play event.
        case 15:
            playTrack(itemId);
            getEventPrefix();
            getString(R.string.Audio188428_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio188428");
            break;
        case 16:
            // Pause acts only when this row is the current track of the playlist the service is
            // playing; start position and auto-resume are reset first.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case 18:
            // Go back to the start of the track
            if (audioService != null && playlist != null) {
                boolean changed = false;
                // If the row is the playing track, the player seeks to 0 and its cached progress
                // is zeroed. For any other row only the cached progress is zeroed, which needs the
                // cache service. The list is redrawn only when something changed.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19:
            // Delete the downloaded track
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    // Deletion uses the bound cache service, or a DELETE intent carrying the item
                    // URI when the service is not bound.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(item.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }
        // Every group the switch recognizes reports the item as handled, even when a guard above
        // made it do nothing.
        return true;
    }

    /**
     * Turns the service's STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED
     * and ERROR broadcasts into updates of the controls and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped entirely, including errors and
            // now-playing text.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // An absent or unknown STATE name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                case Preparing:
                    // Update the track title and the current time
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    // Preparing counts as playing for the buttons, and the position restarts at
                    // 0:00.
                    updatePlayPauseButtons(true);
                    resetBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    // seekBar is null after onStop, so it is looked up again here.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    resetBlink();
                    // If the title is set to anything other than "no track", set it to blank
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // updateControls resets the seek bar range and times and, while the service
                    // plays, schedules progressUpdater.
                    updateControls();
                    updatePlayPauseButtons(true);
                    resetBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    // Paused is the only state that starts the time blink; Preparing, Stopped and
                    // Playing call resetBlink.
                    if (blinker != null)
                        blinker.start();
                    break;
                default:
                    break;
                }
                // Each state change redraws the whole list so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                // Only update the seek position for the current playlist
                if (seekBar != null) {
                    // A missing SEEK_POSITION counts as 0. Nothing happens while seekBar is null,
                    // for example before updateControls has run.
                    int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else {
                    // When stopped, clear the title unless it shows "no track"
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title; a missing message leaves the title as
                // it is.
                String message = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
    
    /** Syncs the cache state of the playlist items with the audio service */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; doInBackground reads its fields from
         * the worker thread.
         */
        Audio188428 activity;
        
        @Override
        protected final Object doInBackground(Object[] args) {
            // Returns true when any item's cache flag or state was changed, which is what lets
            // onPostExecute redraw the list.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            
            if (currentPlaylist != null && activity.cacheService != null) {
                // archiveEnabled decides whether downloaded files stay flagged as cached;
                // cleanupAllowed, taken from the auto-download setting, lets QUEUED items start
                // downloading.
                boolean archiveEnabled = CacheSettings.isCacheEnabled();
                boolean cleanupAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // We have a live service
                    boolean playlistIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int pos=0; pos<playlistSize && !isCancelled(); ++pos) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null)
                            continue;
                        String originalUrl = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.cacheService.isTracked(originalUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(originalUrl);
                            // For each tracked item: a cached entry loses its flag unless
                            // archiving is on and the file exists. An unflagged DOWNLOADED entry
                            // gets the flag if the file exists with archiving on, and otherwise is
                            // reset to NONE.
                            if (cacheItem.cached) {
                                // Unpin the item if archiving is off or the cached file does not exist
                                if (!(archiveEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setFlag(originalUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (archiveEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    activity.cacheService.setFlag(originalUrl, true);
                                else
                                    activity.cacheService.setState(originalUrl, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // cacheState comes from the CacheItem read before the changes above.
                            // QUEUED items start downloading when allowed, and a PLAYING or
                            // STREAMING mark on any item other than the service's current one
                            // becomes STOPPED.
                            if (cleanupAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                // The item is queued...
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsActive || !isCurrentItem)) {
                                // Stop any now playing or streaming items that are not currently playing
                                activity.cacheService.setState(originalUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item is then marked STREAMING, PLAYING or PAUSED.
                        // If the service is neither playing nor paused the row is skipped, and
                        // changed is not set for it.
                        if (playlistIsActive && isCurrentItem) {
                            // Mark the currently playing item with the service's state
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setState(originalUrl, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setState(originalUrl, CacheItem.CacheState.PLAYING);
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                activity.cacheService.setState(originalUrl, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // The service is not running
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int pos=0; pos<playlistSize && !isCancelled(); ++pos) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null)
                            continue;
                        String originalUrl = item.uri;
                        if (!activity.cacheService.isTracked(originalUrl))
                            // The item is not cached, so there's nothing to do
                            continue;
                        CacheItem cacheItem = activity.cacheService.getCacheItem(originalUrl);
                        if (cacheItem.cached) {
                            // Keep the pin if archiving is on and the cached file exists
                            if (archiveEnabled && activity.cachedFileExists(cacheItem.fileName))
                                continue;
                            activity.cacheService.setFlag(originalUrl, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (archiveEnabled && activity.cachedFileExists(cacheItem.fileName))
                                activity.cacheService.setFlag(originalUrl, true);
                            else
                                activity.cacheService.setState(originalUrl, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            }

            // The boolean is boxed into the Object result that onPostExecute casts back to
            // Boolean.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task does not redraw; otherwise any change refreshes the whole list.
            Boolean changed = (Boolean) result;
            // Update the adapter
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /** True if the cache service has a file at the given cache path */
    private boolean cachedFileExists(String path) {
        // Null or empty names count as missing. Otherwise cacheService.getPath turns the name into
        // a path, which is checked with File.exists.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }
    
    private void requestStorageForRingtone(int actionToFinish, int trackIndex) {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The action code doubles as the permission request code, so onRequestPermissionsResult
        // can map 1, 2 and 3 to ringtone, notification and alarm, while pendingPermissionArg
        // carries the track index there.
        pendingPermissionRequest = actionToFinish;
        pendingPermissionArg = trackIndex;
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a dialog explains first: OK requests the
            // permission, and Cancel or dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio188428.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionArg = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionToFinish);

                // The result arrives in onRequestPermissionsResult with actionToFinish as the request code.
            }
        } else {
            // Already have permission, so just continue
            switch (actionToFinish) {
            // With the permission already granted, the sound is set at once and the pending state
            // is cleared.
            case 1:
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }
    
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share onPositive, which tells them apart by its which argument; onCancel
        // covers dismissal with back or an outside touch.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositive)
                .setNegativeButton(android.R.string.cancel, onPositive)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the first grant result is checked, since each request names a single permission; an
        // empty array, as on cancellation, sets nothing. The pending state is cleared whatever the
        // outcome.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;

    }

    private void requestWriteSettings(int actionToFinish, int trackIndex) {
        // OK opens the system's manage-write-settings screen for this package with request code
        // 50, which onActivityResult handles. The pending action and track stay set while that
        // screen is open.
        pendingPermissionRequest = actionToFinish;
        pendingPermissionArg = trackIndex;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Intent permissionIntent;
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                            startActivityForResult(permissionIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionArg = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23) no runtime grant is needed to write system settings, so the
        // result there is true.
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canSet = Settings.System.canWrite(this);
        return canSet;
    }
    
    /**
     * Show track info for the item, with optional stream metadata.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // The task and the pending item are cleared at once on the calling thread; the dialog work
        // is posted to the UI handler.
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            // Update the UI on the UI thread
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Missing or empty metadata shows only the item title and no stream section.
                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // Set the title
                        String title = metadata.getSongTitle();
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune", using the platform line separator.
                        if (title.length() > 0)
                            trackInfoTitle = item.title + separator + separator + title;
                        else
                            trackInfoTitle = item.title;
                        // The stream block lists online or offline status, current and unique
                        // listeners, peak listeners, max listeners and bitrate, one per line.
                        trackInfoShoutcast =
                            getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            separator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                            separator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            separator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            separator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The event label is "Valid 7.html" when the item URI differs from the one
                    // last recorded by the metadata error callback.
                    if (isNewTrackUrl(item.uri))
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }
    
    /**
     * Return whether the given 7.html URL is new, i.e., different from what
     * was last seen.
     * @param newUrl The new 7.html URL.
     * @return True if newUrl does not match the last one seen, otherwise false.
     */
    private boolean isNewTrackUrl(String newUrl) {
        // A null URL is never new; while lastTrackInfoUrl is still null, any non-null URL counts
        // as new.
        return newUrl != null && !newUrl.equals(lastTrackInfoUrl);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 3 is the indeterminate progress shown while track info loads; dialog 2 is the
        // track info view itself.
        switch (id) {
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops a running lookup and removes the dialog, so the
            // next showDialog(3) builds it again; with no task running, nothing happens.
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
        case 2:
            // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
            // reach its children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both mark the dialog as closed, so a later save
                            // records it as not showing.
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
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView titleView;
        View headingView;
        View lineView;
        TextView detailsView;
        // A managed dialog passes through here each time it is shown, so every section is rebuilt
        // from the trackInfo fields.
        if (id == 2) {
            // Skipped when the dialog is not meant to be showing or its view has not been
            // inflated.
            if (!showingTrackInfo || trackInfoView == null)
                return;
            
            // Title
            titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleView.setText(trackInfoTitle);
                else
                    titleView.setText(getString(R.string.track_has_no_title));
            }
            
            // Artist
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            // Each section (artist, album, year, stream info, description) shows its heading,
            // divider line and text together when the value is non-empty, and hides all three
            // otherwise.
            lineView = trackInfoView.findViewById(R.id.artist_line);
            detailsView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (detailsView != null) {
                    detailsView.setText(trackInfoArtist);
                    detailsView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (detailsView != null)
                    detailsView.setVisibility(View.GONE);
            }
            
            // Album
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            detailsView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (detailsView != null) {
                    detailsView.setText(trackInfoAlbum);
                    detailsView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (detailsView != null)
                    detailsView.setVisibility(View.GONE);
            }
            
            // Year released
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            detailsView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (detailsView != null) {
                    detailsView.setText(trackInfoYear);
                    detailsView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (detailsView != null)
                    detailsView.setVisibility(View.GONE);
            }
            
            // Shoutcast info
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            detailsView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (detailsView != null) {
                    detailsView.setText(trackInfoShoutcast);
                    detailsView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (detailsView != null)
                    detailsView.setVisibility(View.GONE);
            }
            
            // Description
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            detailsView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (detailsView != null) {
                    detailsView.setText(trackInfoDescription);
                    detailsView.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position
                    view = trackInfoView.findViewById(R.id.scrollview);
                    if (view != null) {
                        final ScrollView scrollView = (ScrollView)view;
                        // The scroll is posted so it runs after layout, once the scroll view has
                        // measured its content.
                        scrollView.post(new Runnable() {
                            @Override
                             public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (detailsView != null)
                    detailsView.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Preparing dialog 3 is what starts the lookup for pendingItem.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream's metadata is downloaded only when its URL is new; a URL already
                // recorded by onError shows the dialog with empty metadata instead.
                if (item.type.isLiveStream()) {
                    // Read the stream's 7.html status page
                    if (isNewTrackUrl(item.uri)) {
                        pendingItem = item;
                        MetadataTask.DownloadCallback delegate = new MetadataTask.DownloadCallback() {
                            private AudioItem item1 = item;
                            @Override
                            public final void onMetadataDownloaded(TrackMetadata2 result) {
                                TrackMetadata2 metadata = (TrackMetadata2)result;
                                showTrackInfo(item1, metadata);
                            }
                            @Override
                            public final void onError(String url, int reason) {
                                // The URL is kept only for these two reasons.
                                if (reason == -3 || reason == -1)
                                    lastTrackInfoUrl = url;
                            }
                        };
                        // The task is kept in trackInfoTask so that cancelling the progress dialog
                        // or onDestroy can stop it.
                        MetadataTask metadataTask = new MetadataTask(delegate);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Reached for a stream whose URL was recorded by onError; no download is
                    // attempted.
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                pendingItem = item;
                // Assets and other items share this listener, which fills artist, album and year
                // from the loaded tags.
                MetadataListener delegate = new MetadataListener() {
                    private AudioItem item1 = item;
                    @Override
                    public final void onMetadataLoaded(TrackMetadata metadata) {
                        // The file's tags fill artist, album and year; without tags they are blank.
                        removeDialog(3);
                        trackInfoTask = null;
                        pendingItem = null;
                        trackInfoScrollY = 0;
                        trackInfoTitle = item1.title;
                        trackInfoArtist = (metadata != null) ? metadata.artist : "";
                        trackInfoAlbum = (metadata != null) ? metadata.album : "";
                        trackInfoYear = (metadata != null) ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item1.description;
                        showingTrackInfo = true;
                        showDialog(2);
                        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(delegate);
                    trackInfoTask = assetInfoTask;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a
                        // null or empty folder opens "a.mp3".
                        String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            // Update the UI on the UI thread
                            uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = "";
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                            });
                        }
                        return;
                    }
                }
                // Every item that is not an asset has its uri passed to FileInfoTask.
                FileInfoTask fileInfoTask = new FileInfoTask(delegate);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item an empty info dialog is still shown, and the error event is
            // logged.
            if (uiHandler != null) {
                // Update the UI on the UI thread
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        trackInfoTitle = "";
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = "";
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed and an action is pending,
        // the storage permission step continues; otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1)
                    requestStorageForRingtone(pendingPermissionRequest, pendingPermissionArg);
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no
        // phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Set a sound from the track at the given position in the playlist to be one of the device sounds.
     * @param position The position of the track in the playlist.
     * @param soundType The type of device sound to set, e.g., RingtoneManager.TYPE_RINGTONE or RingtoneManager.TYPE_ALARM.
     */
    private void setSoundFromTrack(int position, int soundType) {
        // The checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and a phone for ringtones; each failure shows its own toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // External storage not available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // If the selected track is not in the playlist, fail
        AudioItem item = null;
        if (playlist.isValidIndex(position))
            item = playlist.getItem(position);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Stop now if the track is a live stream
        if (item.type.isLiveStream()) {
            // Show toast
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Phoneless platforms cannot set ringtones
        if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
            // Show toast
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // Set the ringtone in the background
        Intent intent = new  Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }
    
    private String getSetTypeName(int soundType) {
        String typeName;
        switch (soundType) {
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        default:
            // Any type other than alarm, notification or ringtone throws; the callers in this
            // class pass only those three.
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }
    
    // Build a "listening to" string from an audio item's title, extra text, and url
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String extra1 = item.album;
                String extra2 = item.artist;
                String extra3 = item.year;
                boolean hasExtra1 = extra1 != null && extra1.length() > 0;
                boolean hasExtra2 = extra2 != null && extra2.length() > 0;
                boolean hasExtra3 = extra3 != null && extra3.length() > 0;
                // Example: title "Song", album "Alb", no artist and year "Y" give "Song (Alb, Y)".
                // Extras appear in album, artist, year order, separated by commas, and the
                // brackets appear only when at least one extra exists.
                if (hasExtra1 || hasExtra2 || hasExtra3) {
                    // Add all the extras
                    trackName += " (";
                    if (hasExtra1) {
                        trackName += extra1;
                        if (hasExtra2) {
                            trackName += ", ";
                            trackName += extra2;
                            if (hasExtra3) {
                                trackName += ", ";
                                trackName += extra3;
                            }
                        } else if (hasExtra3) {
                            trackName += ", ";
                            trackName += extra3;
                        }
                    } else if (hasExtra2) {
                        trackName += extra2;
                        if (hasExtra3) {
                            trackName += ", ";
                            trackName += extra3;
                        }
                    } else if (hasExtra3) {
                        trackName += extra3;
                    }
                    trackName += ")";
                }
                // A shareable URI is appended after one space.
                if (item.hasShareableUri())
                    shareText = (trackName.length() > 0) ? trackName + " " + item.uri : item.uri;
                else
                    shareText = trackName;
            } else {
                // Without a title the URI alone is used, if there is one; an item with neither
                // yields an empty string.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    shareText = item.uri;
            }
        }
        // A non-empty result is wrapped in the listening_to text.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Handles the manager's replies: a loaded or expanded list replaces the activity's list, a
     * missing saved list triggers expansion, and an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before the playlist field is replaced, because isSamePlaylist()
                // would otherwise compare against the new playlist. A service with no playlist
                // also counts as ours.
                boolean currentPlaylistIsServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from preferences and put on the new list, so the user's
                // shuffle and repeat choices survive a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio188428_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist aligns the new list with what the service is playing before the
                    // adapter shows it.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded case saves the list back and then refreshes the controls and
                    // the blink.
                    savePlaylist();
                    // If the service was on the old playlist or had none, it is switched to the
                    // new object.
                    if (currentPlaylistIsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start downloading the expanded playlist
                expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except nothing is saved here, and the refresh indicator
                // is stopped even when no playlist came back.
                boolean currentPlaylistIsServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio188428_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (currentPlaylistIsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was just saved
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS ends handling quietly.
                String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (status == null)
                    return;
                // valueOf throws for a status that is not a PlaylistStatus name. Save and load
                // errors return without touching the UI.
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    private void showToast(String message) {
        // One Toast is created lazily and reused, with its text replaced on each call.
        if (message != null && message.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    // Indicate that refresh is in progress
    private void startRefreshing() {
        // Expanding the refresh item's action view shows the refresh state. Before the menu
        // exists, the request is kept in startProgressWhenActionReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        } else
            startProgressWhenActionReady = true;
    }
    
    // Indicate that refresh has stopped
    private void stopRefreshing() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenActionReady = false;
    }

    /**
     * Update the seek bar, times, title and play/pause buttons from the service state
     */
    private void updateControls() {
        // The seek bar is looked up again on each call; without it nothing else here is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service on this playlist and holding a track, the seek bar spans
            // getDuration and shows the position and both times; a -1 position or duration shows
            // 0:00. A playing service schedules progressUpdater 1000 ms later.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // If the currently playing track is not represented by a status, show it
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying()) {
                        // Update the seek bar if it's playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else
                    seekBar.setProgress(0);
                
                // The listener is installed again on each update. Only user drags act, and the
                // service seeks only while this playlist is the one it plays.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar1,
                            int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            // Show the new time even if the player is stopped
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar1) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar1) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // Update the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /** Ask the playlist manager to load the saved playlist */
    private void loadPlaylist(long maxAgeMillis) {
        // The reply is a PLAYLIST_LOADED or a PLAYLIST_NOT_LOADED broadcast, and the latter leads
        // to expandPlaylist; maxAgeMillis goes along as MAX_AGE_MILLISECS.
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.action.LOAD", null, this, Audio188428_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188428_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Ask the playlist manager to save the playlist */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188428.PlaylistManager.action.SAVE", null, this, Audio188428_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188428_playlist.json");
        // The playlist is handed over through setCurrentPlaylist before the SAVE intent is sent.
        Audio188428_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible when both exist; pause shows only while playing
        // and only when this playlist is the service's.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        int drawableId;
        int colorId;
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;
        // SEQUENTIAL and any unlisted mode reset the shuffle drawable and use secondaryColor;
        // SHUFFLE keeps the current drawable and tints it with primaryColor.
        switch (playlistMode) {
        case SEQUENTIAL:
            drawableId = R.drawable.ic_shuffle_black_24dp;
            colorId = secondaryColor;
            shuffleIndicator.setImageDrawable(getResources().getDrawable(drawableId));
            break;
        case SHUFFLE:
            colorId = primaryColor;
            break;
        default:
            drawableId = R.drawable.ic_shuffle_black_24dp;
            colorId = secondaryColor;
            shuffleIndicator.setImageDrawable(getResources().getDrawable(drawableId));
            break;
        }
        shuffleIndicator.setColorFilter(colorId, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int drawableId;
        int colorId;
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;
        // OFF uses the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
        // primaryColor, and ALL_TRACKS the repeat icon in primaryColor; the SRC_IN filter at the
        // end sets the final tint.
        switch (repeatMode) {
        case OFF:
            drawableId = R.drawable.ic_repeat_black_24dp;
            colorId = secondaryColor;
            repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
            break;
        case ONE_TRACK:
            drawableId = R.drawable.ic_repeat_one_black_24dp;
            colorId = primaryColor;
            repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
            break;
        case ALL_TRACKS:
            drawableId = R.drawable.ic_repeat_black_24dp;
            repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
            repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            colorId = primaryColor;
            break;
        default:
            drawableId = R.drawable.ic_repeat_black_24dp;
            colorId = secondaryColor;
            repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
            break;
        }
        repeatIndicator.setColorFilter(colorId, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play hands the playlist to the service and starts from the playlist's current
                // index, or from 0 without a playlist.
                int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                play.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", startIndex);
                play.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                startService(play);
                getEventPrefix();
                getString(R.string.Audio188428_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio188428");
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
            // When the service is playing this playlist, prev and next go through the service;
            // otherwise only the selection moves in the list and the rows are redrawn.
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a
            // toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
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

    /**
     * Makes the service and a freshly loaded activity list agree on the current track and player
     * state, and then points the service at the activity list.
     */
    private void syncPlaylist(Playlist activityPlaylist) {
        // Update the service with the loaded list
        if (audioService != null && activityPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list does not match the activity field but isSamePlaylist says
                // it is the same playlist, the activity list's current index is moved to the
                // service's playing track; a different playlist returns early.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // Playlists are different
                    boolean sync = servicePlaylist.isSamePlaylist(activityPlaylist);
                    if (!sync)
                        return;
                    // Try to find the currently playing track in the activity playlist
                    int syncedPosition = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 4 but its item no longer equals the playing
                    // item, so the playing item is searched in the activity list with indexOf and
                    // then with indexOfUri; if it is found at 2, index 2 becomes current.
                    if (syncedPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(syncedPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            syncedPosition = activityPlaylist.indexOf(currentItem);
                            if (syncedPosition == -1)
                                syncedPosition = activityPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            syncedPosition = -1;
                        }
                    }
                    if (activityPlaylist.isValidIndex(syncedPosition))
                        activityPlaylist.setCurrentIndex(syncedPosition);
                }
                // The player state is copied whenever the service had a playlist. Unless the
                // method returned early above, the service then gets the activity list with
                // startPosition 0.
                activityPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(activityPlaylist);
            audioService.startPosition = 0;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            // The binding is complete; bindPending stays set until onStop clears it.
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty list for the same playlist, the
                // activity adopts that object, so both share one current index and order;
                // otherwise the service is given the activity list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // We have the same playlist data, so use the service playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A pending autoplay request or first-track refresh is carried out now that the
                // service exists.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The cache service is switched to audio_cache.dat, and then mergeAndDelete is called
            // with Audio188428_cache.dat.
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio188428_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };
    
    /** Blinks the current time */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current time between visible and invisible; blinking starts from
            // the paused-state paths and stops in resetBlink.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms only while the service reports playing, so updates end
            // on pause or stop; a null seekBar after onStop also ends the chain.
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void setTotalTime(String value) {
        // Looks the view up on first use; without a time_total view the call does nothing.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }
    
    private void setCurrentTime(String value) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }
    
    private void setTrackTitle(String value) {
        // statusText always records the last value, even when no title view exists; other methods
        // compare it with the no_track string.
        statusText = value;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(value);
    }

    private void resetBlink() {
        // Stops blinking and leaves the time visible; does nothing until currentTimeView has been
        // looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
} // Audio188428
