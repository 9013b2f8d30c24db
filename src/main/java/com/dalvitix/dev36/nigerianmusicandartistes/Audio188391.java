/*
 * Runs a music screen: a RecyclerView of tracks plus play, pause, seek, shuffle and repeat
 * controls that drive a bound AudioService through intents and follow its state through local
 * broadcasts. The list is built at once from resource arrays, or loaded and expanded by
 * Audio188391_PlaylistManager, which answers through PlaylistManagerReceiver. onStart binds to the
 * service and registers receivers, and onStop releases them. Shuffle and repeat modes live in
 * shared preferences and are pushed to both the local and the service's list. Long-press actions
 * share, show track info through managed dialogs and background tasks, manage cached downloads, or
 * set a ringtone after a permission chain.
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

public class Audio188391 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Used as the category of every analytics event sent here and returned by getActivityType;
     * getEventName lowercases it and adds a suffix, so "Audio" becomes "audio_event".
     */
    private static final String ANALYTICS_CATEGORY = "Audio";

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this screen because it is static; resolveTheme hands it this
     * activity and the fixed argument "none".
     */
    private static ThemeResolver checker = new ThemeResolver();

    /**
     * Passed to TrackNames.getName when neither the service nor the playlist yields share text, so
     * the fallback share message names the track at this index.
     */
    int currentIndex = -1;

    /**
     * Together with pendingItemIndex, carries a ringtone request across the write-settings screen
     * and the runtime permission prompt. The type is 1 for ringtone, 2 for notification sound and
     * 3 for alarm, matching the context menu group ids and the permission request codes; -1 in
     * either field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags decide which long-press entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting on groups 1 to 4.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Placeholder colour until a theme colour has been applied
    private int primaryColor = -536870913;
    /**
     * primaryColor tints the play, pause, previous and next buttons, the title and both time
     * labels, and marks an active shuffle or repeat mode; secondaryColor tints the shuffle and
     * repeat indicators while their mode is off.
     */
    private int secondaryColor = -536870913;
    private int toolbarBackgroundColor;

    /**
     * serviceBound is set only by the connection callback, while bindRequested is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind that has not yet connected is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These three flags are written to and read from the saved-instance bundle. needRefresh
     * decides whether the refresh menu item survives onCreateOptionsMenu; startProgressPending
     * records a refresh animation requested before that menu item existed, so onCreateOptionsMenu
     * can start it late.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean startProgressPending;
    private MenuItem refreshMenuItem;

    private Toast toast = null;

    private TextView trackTitleView = null;
    private SeekBar seekBar = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; it is consumed once,
     * either when the service connects or when the playlist adapter is refreshed with a service
     * present, and then reset to -1.
     */
    private int autoPlayIndex = -1;
    private int rotation = -1;

    /**
     * Flipped on every blink tick; its value before the flip decides whether the current-time
     * label is shown or hidden on that tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * The list this screen shows. It may be replaced by the service's own instance when both are
     * the same playlist, or by the playlist manager's result after a load or expand.
     */
    private Playlist playlist = null;
    private TrackInfoLoader pendingCacheTask = null;
    private LocalBroadcastManager localBroadcastManager = null;

    private AudioServiceReceiver audioServiceReceiver = null;
    private AudioService audioService = null;
    private boolean autoPlayPending;

    /**
     * Last stream URL whose metadata fetch failed with error code -1 or -3. isNewPage compares
     * against it so a URL that already failed is not fetched again; it is kept in the bundle under
     * "LastBad7Html".
     */
    volatile String lastHtml = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when cacheConnection connects; while it is null, the download, delete and rewind actions
     * either skip the cache step or fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService = null;
    private boolean cacheBound = false;

    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;

    private String statusText;

    /**
     * Cancelled and cleared in onStop so no cache refresh runs while the screen is stopped.
     */
    private Audio188391.CacheRefreshTask cacheTask;

    /**
     * Body of the track info dialog as last inflated by onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView = null;
    boolean showingTrackInfo = false;
    /**
     * Content of the track info dialog. All of these are stored in the bundle so a recreated
     * screen can refill the dialog without fetching again; trackInfoScrollY restores how far the
     * description was scrolled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose track info is being fetched; non-null means a fetch is in progress. It is saved
     * under "GettingTrackInfo" so onPrepareDialog can restart the fetch for the same item after
     * recreation.
     */
    AudioItem pendingItem = null;
    /**
     * The running info task, cancelled from the progress dialog's cancel listener or in onDestroy.
     */
    TrackInfoTask trackInfoTask = null;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained = false;

    /**
     * Ids for the managed dialogs: showing the progress dialog makes onPrepareDialog start the
     * fetch, and the info dialog shows its result.
     */
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    static final int TRACK_INFO_DIALOG = 2;

    /**
     * Once bound, refreshes the controls, starts blinking if this list is paused, reconciles this
     * screen's list with the service's, runs any pending autoplay and redraws the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes out of the binder's serviceRef field; the code below
            // tests audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the list reconciliation so the controls already show the service's track
            // and position.
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds the same playlist, this screen adopts the
                    // service's instance so current index and order are shared rather than copied,
                    // and the adapter is pointed at it.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // startPosition is set to 0 and auto-resume is turned off every time a
                        // list is handed over or adopted. The same pair appears wherever this
                        // class passes a list to the service.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // The index is cleared whether or not playback started, so a service that was busy
                // is not interrupted later by a stale request.
                if (autoPlayIndex >= 0) {
                    // A playing service, or one paused on this list, is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are redrawn from the stored modes now that the service is reachable.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // After binding, the service is switched to the shared file "audio_cache.dat" and then
            // merges and deletes this screen's own "Audio188391_cache.dat", in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio188391_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A cache task recorded for the old connection is dropped along with it.
            pendingCacheTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Mirrors the service position into the seek bar and time label, then reposts itself after
     * 1000 ms only while the service reports playing. Pausing or stopping therefore ends the loop,
     * and refreshPlaybackUi starts it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Nothing is updated until a service has been bound.
            if (audioService == null) return;
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // pos is the number of mSecs into the track, use it.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    // TimeFormatter turns the millisecond position into the label text; -1 from
                    // the service means no position, so "0:00" is shown.
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected final boolean resolveTheme() {
        // Delegates to the static resolver shared by all instances.
        return checker.resolve(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Class list comes from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio188391_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio188391_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // With NO_ID the inflated root keeps the id declared in its own layout rather than
            // taking the stub's; if inflation yields nothing, the stub is hidden.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are looked up only when not already cached; this activity handles clicks
        // for all six controls through onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton indShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indShuffle != null)
            indShuffle.setOnClickListener(this);
        ImageButton indRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indRepeat != null)
            indRepeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that item changes do not resize the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        // trackInfoPending becomes true when the dialog was on screen or a fetch was interrupted;
        // it then forces a fresh playlist load with no cache age.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored item means the fetch was cut off by recreation, so the info is still
            // counted as pending.
            if (pendingItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading or expanding, the list type decides the source.
        // An expandable list is loaded asynchronously and arrives through PLAYLIST_LOADED, or
        // through PLAYLIST_NOT_LOADED which leads to an expand; otherwise the list is built here
        // from resource arrays.
        if (!Audio188391_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio188391_track_types,
                    R.array.Audio188391_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A cached playlist may be up to 24 hours old, unless track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // The built list gets the same path and id (this class's name) as the one
                // expandPlaylist prepares, and its modes are taken from the stored preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio188391/playlist_555693_214224_188391";
                Playlist.PlaylistBuilder subBuilder = builder.addTracks(
                        this,
                        R.array.Audio188391_track_files,
                        R.array.Audio188391_track_titles,
                        R.array.Audio188391_track_descriptions,
                        R.array.Audio188391_track_types);
                subBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                subBuilder.shuffleMode = getShuffleMode();
                subBuilder.repeatMode = getRepeatMode();
                subBuilder.id = getClass().getName();
                playlist = subBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is busy, for example after recreation mid-load: a fresh start recomputes
            // the flags, while a restored start keeps the bundle's values. During an expand, the
            // refresh animation is requested, which only sets startProgressPending if the menu
            // does not exist yet.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio188391_track_types,
                        R.array.Audio188391_track_files);
            }
            if (Audio188391_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Request that the volume keys control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded into contentAdLayout; refreshAds reloads it the same way.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColor take its colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Applies the theme colour to the player controls.
     * @param themeColor The colour to use, or -1 to take it from the toolbar theme
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeRes));
        }
        else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(primaryColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Applies the toolbar background colour (unless -1) and the theme colour.
     * @param toolbarColor The background colour of the music controls
     * @param themeColor The colour of the controls, or -1 for the theme default
     */
    @Override
    protected final void applyThemeColors(int toolbarColor, int themeColor) {
        // -1 leaves the control bar background unchanged; any other value is stored and painted
        // onto the music_controls layout before the control colours are applied.
        if (toolbarColor != -1) {
            toolbarBackgroundColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarBackgroundColor);
        }
        applyThemeColor(themeColor);
    }

    private static String getEventName() {
        return ANALYTICS_CATEGORY.toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop clears the fields
        // after unregistering, so a second onStart without onStop does not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register a listener for state changes in the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // The playlist manager's five broadcasts (loaded, not loaded, saved, expanded, error) go
        // to PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio188391.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188391.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188391.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Uses whatever audioService holds now; the connection callback refreshes again once the
        // bind completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed here: an EXPANDED status leads to a new expand, and
        // a SAVED status to a reload accepting a file up to 86400000 ms (24 hours) old.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio188391_PlaylistManager.getStatus(this);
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
        // Remembers the list scroll position and player state each time the screen leaves the
        // foreground.
        savePlaybackState();
        retained = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding, so two writes to
        // the same file are not started together.
        if (playlistExpandable && !Audio188391_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The time label is made visible again so it is not left hidden by a blink.
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use; refreshPlaybackUi and setTrackTitle both
        // re-find them when null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels an info fetch that would otherwise report to a destroyed screen.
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
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a fetch is running, which is what onCreate tests for to
        // detect an interrupted fetch.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the last
        // stored value is not re-saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets a list with only path, source, modes and id as the manager's current playlist, then
     * asks the manager to expand it from the four resource arrays and save the result to the same
     * JSON file loadPlaylist reads. setCurrentPlaylist must run before startService because the
     * manager reads that shared value; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188391.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio188391_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio188391/playlist_555693_214224_188391";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio188391_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio188391_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio188391_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio188391_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio188391_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio188391_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, passing this activity for its context and both listener
     * roles, and otherwise swaps in the current list. It then scrolls to the "listIndex" position
     * written by savePlaybackState and runs any pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio188391));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
        // Same autoplay rule as in the connection callback: only a stopped service, or one paused
        // on another list, starts the requested track.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else {
                // With no index and no pending autoplay this returns before clearing anything.
                if (!autoPlayPending) return;
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Called when a list item is clicked.
     * @param index The adapter index of the item that was clicked
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getString(R.string.Audio188391_activity_title);
        Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio188391");
    }

    /**
     * Moves the list's current index first, so the service receives a list already pointing at the
     * track. Playback starts only when the adapter has an item at that index and a service exists.
     * If the service is not bound yet, the same play intent is used to bind, and the connection
     * callback refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTrackTitle finds the view again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Shuffle and repeat modes are stored in this named file; the scroll position and player state
     * use getPreferences instead, which is a different file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local list and the icon, then stores its name under
     * "REPEAT_MODE" with commit, which writes synchronously. A null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * In SHUFFLE mode the local list is reshuffled, and the service's list is reshuffled too
     * unless it is missing or hasSameOrder reports it already matches the local list's order.
     * Switching to SEQUENTIAL only sets the mode here and reorders nothing. The name is stored
     * under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist serviceList =
            (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default; valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode constant. The list, service and OFF fallbacks are used
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with key "PLAYLIST_MODE" and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0 so
            // refreshPlaylistAdapter scrolls to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Player state name and current track index are stored only when a list
                    // exists.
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action when enabled and removed from the menu when
        // not.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that can be refreshed, and its reference lets
        // startRefreshAnimation work; a pending animation request is replayed now that it exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the stored modes each time the menu opens; any
        // shuffle mode other than SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem modeItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    modeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem modeItem;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        modeItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        modeItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Stays false for the two shuffle entries, and for the repeat entries when there is no
        // playlist, so those items also reach the base class.
        boolean result = false;

        switch (itemId) {
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                result = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved before the expand replaces the list.
                savePlaybackState();  // save current position
                expandPlaylist();
                getEventName();
                getString(R.string.Audio188391_activity_title);
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", "Audio188391");
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", null);
                result = true;
            }
                break;

            case R.id.goto_current_track:
                Toast.makeText(
                    this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            // Builds the share text from the service when it has a track: "listening to" the
            // now-playing text unless that is the no-track placeholder, followed by the item URI
            // when it is shareable. Otherwise the list's current item is used, and with nothing at
            // all the name of currentIndex. For now-playing text "Song" and URI "u", the text is
            // the listening_to string for "Song", a space, then "u".
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(
                        R.string.listening_to, TrackNames.getName(this, currentIndex));
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(send);
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // The gate used throughout: true only when a service is present and its list is the same
        // playlist as this screen's.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Populates the context menu of a list item.
     * @param contextMenu Object to be populated with menu items.
     * @param index The index of the item that was long-pressed
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // The group id selects the action and the item id carries the playlist index, which
        // onContextItemSelected reads back. Here groups 1, 2, 3, 4 and 6 are added; the track info
        // entry (6) only when the item exists.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, // group id, item id, order
                    R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone; hasTelephony reports one when no TelephonyManager
            // is available.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, index, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, index, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        // An item id of -1 is passed straight to the base class. Each handled group returns true,
        // even when its feature flag turned the action into nothing.
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a ringtone needs write-settings access first: if granted, the
                        // storage permission step runs now; otherwise the settings screen opens
                        // and onActivityResult continues with the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // The text comes from the long-pressed item, with the name of currentIndex
                        // as fallback; a missing item or list shows an error toast and sends
                        // nothing.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String nowPlaying = getNowPlayingText(item);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(
                                        R.string.listening_to, TrackNames.getName(this, currentIndex));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            // The item is recorded and the progress dialog shown; onPrepareDialog
                            // for that dialog performs the actual fetch.
                            pendingItem = item;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        // Downloads the track and plays it when done. The play request is a PLAY
                        // intent to AudioService carrying the index, player type 0, the playlist
                        // id, the manager's action prefix, the title if any, and a second
                        // PendingIntent wrapping the manager's load intent for the JSON file. Each
                        // PendingIntent gets its own IdGenerator request code, so separate
                        // downloads keep separate PendingIntents.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = item.title;
                            Intent actionIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                                    null, this, AudioService.class);
                            actionIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                                    itemId);
                            actionIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE",
                                    0);
                            if (currentPlaylist != null) {
                                actionIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            actionIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio188391_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                actionIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE",
                                        title);
                            }
                            Intent loadIntent = Audio188391_PlaylistManager.createLoadIntent(this,
                                    "Audio188391_playlist.json");
                            actionIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                actionIntent,
                                0);
                            if (pendingIntent != null) {
                                // A bound cache service receives the download directly; otherwise
                                // the same request goes to AudioCacheService as a DOWNLOAD intent
                                // with AUTOPLAY true and the PendingIntent.
                                if (cacheService != null)
                                    cacheService.startDownload(item.uri, false, true, pendingIntent);
                                else {
                                    Intent intent = new Intent(
                                        "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                        "com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                                    intent.putExtra(
                                        "com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                        "com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getString(R.string.Audio188391_activity_title);
                                Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio188391");
                            }
                            else {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        // Same download as group 11 but without autoplay; live streams and
                        // non-downloadable items are skipped.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(item.uri);
                            else {
                                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                    item.uri);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling requires a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                            cacheService.cancelDownload(item.uri);
                    }
                    break;

                case 14:
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio188391_activity_title);
                    Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio188391");
                    break;

                case 15:
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio188391_activity_title);
                    Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio188391");
                    break;

                case 16:
                    // Pause and stop apply only when the service plays this list and the
                    // long-pressed item is its current one.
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

                case 18: {
                    // Rewinds the item: the current item is sought to 0 in the service and its
                    // cached progress reset; any other item only has its cached progress reset,
                    // which needs a bound cache service. The list is redrawn only when something
                    // changed.
                    boolean updateUi = false;
                    if (audioService != null && playlist != null) {
                        boolean isPlaying =
                                (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            updateUi = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            updateUi = true;
                        }
                        if (updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent with the item URI goes to AudioCacheService.
                            if (cacheService != null)
                                cacheService.deleteCachedFile(item.uri);
                            else {
                                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Stores the request, then asks for storage access: with a rationale due, a confirm dialog
     * comes first; otherwise the system prompt opens at once. The request code equals the ringtone
     * type (1 to 3) so onRequestPermissionsResult can map it back. If access is already granted,
     * the ringtone is set immediately and the pending values cleared.
     */
    private void requestStoragePermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio188391.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(
                this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestType);
            return;
        }
        // permission already granted
        switch (requestType) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel) {
        // The same listener serves both buttons and tells them apart by the button id it receives.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the prompt is interrupted, counts as a refusal. The
        // pending request is cleared after every outcome, including unknown codes passed to the
        // base class.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Stores the request and offers the system screen that grants write-settings access to this
     * package. Request code 50 is what onActivityResult checks to continue the chain; any other
     * button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Write-settings access is a runtime grant only from API 23; earlier versions always report
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Receives stream metadata from MetadataTask and posts the dialog work to the main-thread
     * handler. removeDialog discards the progress dialog so the next showDialog builds it afresh;
     * the info is filled through setTrackInfo before the result dialog is shown with its scroll
     * reset to 0.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // The analytics label records whether the URL differed from the last failing
                    // one.
                    if (isNewPage(item.uri)) {
                        Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewPage(String url) {
        // False for a null URL or the URL stored by the last failed fetch; true otherwise.
        return url != null && !url.equals(lastHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated body is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing by OK or by cancel clears the flag, so a later save does
                                // not bring the dialog back.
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

            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog
                        // only when a task is still running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog, or starts loading the track info while the
     * progress dialog is shown.
     * @param id ID of the dialog to be prepared
     * @param dialog The dialog to be prepared (returned by onCreateDialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, fills the title and shows each section (artist, album, year,
        // shoutcast, description) with its heading and divider only when its text is non-empty.
        // For the progress dialog, starts fetching info for pendingItem.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    }
                    else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                // ARTIST
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                // ALBUM
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                // YEAR
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                // SHOUTCAST
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                // DESCRIPTION
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description has been laid out;
                        // it is restored only when a description exists.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Live streams go to MetadataTask unless the URL already failed, in which case the
            // dialog opens with empty metadata. Files use the tag listener: assets are opened from
            // the list's folder, other items go to FileInfoTask by URI. A null item only removes
            // the dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewPage(item.uri)) {
                        pendingItem = item;
                        MetadataTask task = new MetadataTask(new MetadataTask.DownloadCallback() {
                            @Override
                            public void onMetadataDownloaded(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only these two codes record the url; other errors are dropped.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastHtml = url;
                                }
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                pendingItem = item;
                MetadataListener listener = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        // The tags fill artist, album and year (blank without them); the title
                        // and description come from the item.
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
                        showDialog(TRACK_INFO_DIALOG);
                        Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info", "MediaMetadata");
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        final String assetFolder = (playlist != null) ? playlist.folder : null;
                        // For folder "audio" and URI "a.mp3" the asset path is "audio/a.mp3"; a
                        // null or empty folder uses the URI alone.
                        String path = (assetFolder != null && !"".equals(assetFolder))
                                ? assetFolder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and the
                        // progress dialog removed on the main thread.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
            }
            Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestType, int resultCode, Intent data) {
        // Return from the write-settings screen: with access now granted, the stored ringtone
        // request moves on to the storage permission step; without it, the request is dropped.
        if (requestType == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingItemIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestType, resultCode, data);
    }

    private boolean hasTelephony() {
        boolean result = false;
        // Any phone type other than PHONE_TYPE_NONE counts as telephony.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE)
                result = true;
        }
        else {
            result = true; // if no TelephonyManager, assume there is one
        }
        return result;
    }

    /**
     * Hands the item, the list's folder and the ringtone type to SetRingtoneService when storage
     * is mounted, the index is valid, the item is not a live stream, and the type is not a
     * ringtone on a phone-less device. Each failed check selects its own message, shown as a long
     * toast.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        String errorText;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item =
                    (playlist.isValidIndex(itemIndex))
                        ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            this.startService(intent);
                            return;   // started service; we're done
                        } else {
                            errorText =
                                    this.getString(R.string.unable_to_set_ringtone_on_wifi);
                        }
                    } else {
                        errorText = this.getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                    }
                } else {
                    errorText =
                            this.getString(R.string.error_could_not_get_selected_item);
                }
            }
            else {
                errorText = this.getString(R.string.error_no_playlist);
            }
        }
        else {
            errorText = this.getString(
                R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));
        }

        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names for error messages; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Returns the "listening to" text for a track: its title followed by
     * artist, album and year in parentheses where known.
     *
     * @param item The audio item of the track
     * @return The formatted "now playing" text
     */
    private String getNowPlayingText(AudioItem item) {
        // For title "T", artist "A", no album and year "Y", the text is "T (A, Y)"; with a
        // shareable URI "u" it becomes "T (A, Y) u". A missing title falls back to the URI alone,
        // and the result is wrapped in the listening_to string, or is empty when there is nothing.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For items with a shareable URI, the URI follows the title after a single space.
                nowPlaying = item.hasShareableUri()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            }
            else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * All audio service UI elements go to this listener
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the local list to the service and plays its current index, or 0 without a
            // list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio188391_activity_title);
                    Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio188391");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (viewId == R.id.prev) {
                // When the service plays this list, previous and next are sent to it; otherwise
                // only the local selection moves and the list is redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast naming
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
    }

    /**
     * Expands the refresh item's action view. Before the menu exists there is no item, so the
     * request is remembered in startProgressPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
            startProgressPending = true;
    }

    /**
     * Collapses the refresh item if there is one and drops any remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Looks up the seek bar again on every call and does nothing without one. When the service
     * plays this list, the controls show its track, position and duration and the progress loop
     * starts; otherwise everything resets to the no-track state, blinking stops and the list is
     * redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the shown one only when the title view is not
                // cached or the status is empty or the no-track text, so an error message or saved
                // title is not overwritten.
                if (trackTitleView == null ||
                        (statusText == null || statusText.equals(getString(R.string.no_track))))
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getCurrentPosition();
                // pos is the number of mSecs into the track, use it.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalMSec = audioService.getDuration();
                // A duration of -1 means unknown and shows "0:00".
                if (totalMSec != -1)
                    setTotalTime(TimeFormatter.format(totalMSec));
                else
                    setTotalTime("0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
                seekBar.setProgress(0);
            // User drags seek the service only while it plays this list, but the time label
            // follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) { }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) { }
            });

            setPlayButtonsVisible(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayButtonsVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The manager loads Audio188391_playlist.json if the saved file is no older than maxAge
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188391.PlaylistManager.action.LOAD",
                null, this, Audio188391_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio188391_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188391.PlaylistManager.action.SAVE",
                null, this, Audio188391_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio188391_playlist.json");
        // The list is set as the manager's current playlist before the service starts, because the
        // SAVE action works from that shared value.
        Audio188391_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayButtonsVisible(boolean value) {
        // Exactly one of play and pause is visible: pause only when value is true and the service
        // plays this list.
        boolean isPlayingPlaylist = (value && isPlayingPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE only recolours the current drawable; the other cases also reset the
                // drawable.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:  // treat as SEQUENTIAL
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The second setColorFilter call replaces the first, so the ALL_TRACKS icon ends
                // up tinted with primaryColor.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:  // treat as OFF
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so quick mode toggles replace its text instead of queueing new
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // statusText records every title set here; it is saved in the bundle and compared against
        // the no-track text elsewhere.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void stopTimeBlink() {
        // Blinking stops only once the time label is known, and the label is left visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private boolean cacheFileExists(String fileName) {
        // The file name is turned into a path by the cache service; a missing service or empty
        // name counts as no file.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    private void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        // empty() is compared by reference, so only that instance takes the plain branch. For item
        // title "Radio" and song title "S", the title becomes "Radio", two line separators, then
        // "S". The shoutcast block lists status, current and unique listeners, peak, maximum and
        // bitrate on separate lines.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String lineSep = System.getProperty("line.separator");
            // Stream metadata gives a two-part title (the item title, a blank line, then the song
            // title) and fills the shoutcast block. A non-zero status reads as online.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream info never fills artist, album or year; the description always comes from the
        // item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetProgress() {
        // Resets the seek bar and time label, finding the seek bar first if it was dropped in
        // onStop.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the track
     * that the service is currently on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service. If the service's list is neither the
        // current one nor the same playlist as the new one, the method returns early and the
        // service keeps its own list. In every other case the new list replaces the service's list
        // and startPosition is cleared.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list matches this screen's old list, no index search is
                // needed. Otherwise the current track is located in the new list: through the
                // service list's index if it still points at the playing item, else by item, then
                // by URI. For example, a playing track that moved from index 2 to index 5 is found
                // by indexOf, which returns 5.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before replacing the service's
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return ANALYTICS_CATEGORY;
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // isEqual is taken before the list is replaced, so it compares the service's list with
            // the old one; a service without a list counts as equal, and no service counts as not
            // equal. The loaded list then gets the stored modes, is synced to the service, shown,
            // saved back with those modes and refreshed in the controls.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188391.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean isEqual = (audioService != null)
                        ? ((audioService.getPlaylist() != null)
                        ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio188391_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager cannot load the saved file, the list is expanded from resources
                // instead.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188391.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load without saving again, since the expand request already
                // asked the manager to save. The refresh animation stops even when no list
                // arrived.
                final boolean isEqual = (audioService != null)
                        ? ((audioService.getPlaylist() != null)
                        ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio188391_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188391.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188391.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra is parsed with valueOf, which throws for a name that is not a
                // PlaylistStatus; only an expand error needs handling, by stopping the refresh
                // animation.
                String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (text != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(text);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All broadcasts are ignored unless the service plays this screen's list.
            if (!isPlayingPlaylist()) return;

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets the time; Stopped resets progress
                // and clears the title unless it is already the no-track text; Playing refreshes
                // the whole control bar; Paused shows play and starts blinking. The list is
                // redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(text)) {
                    case Preparing:
                        // Show the track title as soon as possible
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayButtonsVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        setPlayButtonsVisible(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        setPlayButtonsVisible(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        setPlayButtonsVisible(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekbar and current time.
                if (seekBar != null) {
                    int pos = intent.getIntExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text; while the service is stopped, a title
                // other than the no-track text is cleared instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                // The service's error message replaces the track title.
                if (text != null) setTrackTitle(text);
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files and the player
    final class CacheRefreshTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Screen whose list, services and views the task reads and updates; every access goes
         * through this field.
         */
        Audio188391 activity;

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when the task was not cancelled and at least one item
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                final boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // current one in the isSameAs comparison below.
                    final AudioItem currentItem = isPlaylistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isPlaying = item.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(isCacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isPlaying)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing item gets STREAMING or PLAYING from the service, or
                            // PAUSED; in any other service state it is skipped and does not count
                            // as changed.
                            if (isPlaylistPlaying && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    final int count = activity.playlist.size();
                    changed = false;
                    // Without a service only the cached-file checks run; items whose record
                    // already agrees with the disk are skipped and do not count as changed.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (isCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() { }
    }
}
