/*
 * Shows one playlist in a RecyclerView and mirrors the bound AudioService in a strip of controls:
 * play/pause, previous/next, seek bar, elapsed and total time, track title, and shuffle and repeat
 * indicators. The playlist is either built directly from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio186703_PlaylistManager. The manager
 * answers through local broadcasts that PlaylistManagerReceiver turns back into currentPlaylist.
 * Binding and receiver registration happen in onStart and are undone in onStop, so audioService
 * can be null at most entry points and most methods check it first. Shuffle and repeat modes
 * persist in shared preferences and are written to both the activity's playlist and the service's
 * copy. Context-menu choices set a track as a system sound after permission round trips, share it,
 * work on the download cache, or open a track-info dialog filled by background metadata tasks.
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

import com.dalvitix.dev36.nigerianmusicandartistes.AudioService.PlaybackState;
import com.dalvitix.dev36.nigerianmusicandartistes.CacheItem.CacheState;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.AdvanceReason;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.PlaylistBuilder;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.PlaylistSource;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.RepeatMode;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.ShuffleMode;

/**
 * Acts as its own click listener for the control buttons, and as the item-click and context-menu
 * listener that PlaylistAdapter calls for each row.
 */
public class Audio186703 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

  /**
   * Dialog ids for the legacy showDialog API. The progress dialog (3) is shown while metadata is
   * fetched and is removed before the detail dialog (2) is shown.
   */
  private static final int TRACK_DETAIL_DIALOG = 2;
  private static final int GETTING_TRACK_INFO_DIALOG = 3;

  /**
   * Request code for the system write-settings screen. onActivityResult matches on it, because
   * that screen reports no useful result code.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. It is sent as the MAX_AGE_MILLISECS extra when
   * asking the manager to load the saved playlist.
   */
  private static final long ONE_DAY = 86400000L;

  /**
   * Context-menu group ids; the menu item id itself carries the playlist position. The three sound
   * groups (1, 2, 3) double as runtime-permission request codes, so onRequestPermissionsResult can
   * switch on the same constants.
   */
  private static final int GROUP_SET_RINGTONE = 1;
  private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
  private static final int GROUP_SET_ALARM_SOUND = 3;
  private static final int GROUP_SHARE = 4;
  private static final int GROUP_TRACK_INFO = 6;
  /**
   * Handled in onContextItemSelected, alongside the groups above, using the same group-id and
   * position-as-item-id scheme.
   */
  private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int GROUP_DOWNLOAD = 12;
  private static final int GROUP_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_PLAY = 14;
  private static final int GROUP_PLAY_STREAM = 15;
  private static final int GROUP_PAUSE = 16;
  private static final int GROUP_STOP = 17;
  private static final int GROUP_RESET = 18;
  private static final int GROUP_DELETE_FROM_CACHE = 19;

  private static boolean defaultEnabled = true;

  private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

  private int controlsBackgroundColor;
  /**
   * Both colours start at the same fixed value until applyColors replaces them. activeColor tints
   * the buttons, the labels and any mode indicator that is on; inactiveColor tints the shuffle and
   * repeat indicators when their mode is off.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  
  /**
   * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
   * across recreation and compared with the no_track string to decide whether a newer title may
   * overwrite it.
   */
  private String statusText;
  
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Saved to and restored from the instance bundle. startProgressPending records a spinner request
   * made before the refresh menu item existed, and needRefreshAction decides whether that menu
   * item is kept at all.
   */
  private boolean playlistExpandable;
  private boolean startProgressPending;
  private boolean needRefreshAction;
  
  /**
   * The activity's own playlist. It is replaced by the service's instance when both describe the
   * same playlist (onServiceConnected), and by the manager's instance when a load or expansion
   * finishes.
   */
  private Playlist currentPlaylist;

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;

  /**
   * Request to start track 0 once both the playlist and the service are available. It is consumed
   * by refreshList or onServiceConnected, whichever first has both.
   */
  private boolean playFirstPending;
  private boolean retainingInstance;

  /**
   * The inflated detail-dialog view, kept so onPrepareDialog can fill it and onSaveInstanceState
   * can read its scroll offset.
   */
  private View trackInfoView;
  /**
   * A non-null trackInfoItem means a metadata fetch is pending for that item. It is parcelled on
   * save, so a recreated activity reopens the progress dialog.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  boolean showingTrackInfo;
  /**
   * URI of the last live stream whose statistics fetch gave no data, so isNewBadHtml can skip
   * fetching it again. It is volatile because the metadata callback writes it.
   */
  volatile String lastBadHtml;

  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Sound type (one of the GROUP_SET_* ids) and row position waiting on a permission round trip.
   * -1 in either means nothing is pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackPosition = -1;
  
  private CacheSyncTask cacheSyncTask;
  
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  
  /**
   * Defaults to STREAM and is reread from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private TrackInfoLoader trackInfoLoader;

  private SeekBar seekBar;
  
  private Toast toast = null;

  private TextView currentTimeView;
  
  private TextView totalTimeView;
  
  private TextView trackTitleView;
  
  private ImageButton playButton;
  private ImageButton pauseButton;
  
  /**
   * -1 is passed to TrackNames.getName to produce fallback share text when no track can be
   * described.
   */
  int defaultTrackIndex = -1;
  
  private boolean cacheBound;

  /**
   * serviceBinding is set as soon as bindService is called, so a second onStart does not bind
   * again before the connection arrives. onStop unbinds when either flag is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  
  /**
   * Per-feature switches that gate both the context-menu entries and their handlers. Only sharing
   * is on by default.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;

  private boolean showShareAction = true;
  
  /**
   * Flipped on every blink tick, so the elapsed-time label alternates between hidden and shown.
   */
  private boolean blinkOn = false;

  /**
   * Created on the thread that constructs the activity (the main thread). Metadata callbacks post
   * dialog work here so it runs on the UI thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Like
   * playFirstPending, it is played once when the playlist and service are both ready, then reset
   * to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection to AudioService. On connect it reconciles the service's playlist with
   * currentPlaylist and runs any pending auto-play request.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {

    @SuppressWarnings("synthetic-access")
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder holds a reference to the service that get() may return as null, which is why
      // every later use checks audioService again.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      
      // Draws the controls as soon as the service is known, since before this point updateControls
      // could only show the empty state.
      updateControls();
      onSeekBarUpdate();

      // A service paused on this playlist resumes the blinking time label, which onStop stopped.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
        startBlink();
      }
      
      if ((currentPlaylist != null) && (audioService != null)) {
        final Playlist playlist = audioService.getPlaylist();
        // A service without tracks simply adopts ours. onCacheStateUpdate returns false, so
        // auto-resume is switched off.
        if (playlist == null || playlist.size() == 0) {
          audioService.setPlaylist(currentPlaylist);
          audioService.startPosition = 0;
          audioService.setAutoResume(onCacheStateUpdate());
        } else if (currentPlaylist.isSamePlaylist(playlist)) {
          currentPlaylist = playlist;
          audioService.startPosition = 0;
          audioService.setAutoResume(onCacheStateUpdate());
          onCacheStateUpdate();

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(playlist);
          }

        }
        onCacheStateUpdate();
        
        // If we're supposed to be playing a new track index, do that now that
        // we've connected to the service
        if (autoPlayTrack >= 0) {
          // As in refreshList, a playing service, or one paused on this list, is not interrupted.
          if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
            playTrack(autoPlayTrack);
          }
          // Cleared whether or not a track started, so a later reconnect does not replay the
          // request.
          autoPlayTrack = -1;
          playFirstPending = false;
        } else if (playFirstPending) {
          playTrack(0);
          playFirstPending = false;
        }
        
      }
      
      // The icons are drawn from the stored preferences, which the service and playlist now share.
      updateModeIcons();

    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService. switchTo runs before mergeAndDelete, which gets the
   * per-activity cache file's name; the list is then refreshed for cache state.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @SuppressWarnings("synthetic-access")
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio186703_cache.dat");
      onCacheStateUpdate();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // The loader depends on the cache service, so it is dropped along with the connection.
      trackInfoLoader = null;
      onCacheStateUpdate();
    }
  };

  /**
   * Tick action for the paused-state blink. blinkOn starts false, so the first tick hides the
   * label and sets blinkOn to true; the second shows it again, and so on.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

    @SuppressWarnings("synthetic-access")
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
   * Polls the service once a second while it plays. It reschedules itself only when isPlaying is
   * true, so pausing or stopping ends the chain without an explicit cancel.
   */
  private Runnable progressUpdater = new Runnable() {

    @SuppressWarnings("synthetic-access")
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int position = audioService.getCurrentPosition();
        // -1 means the service has no position; the bar gets that value and the label reads
        // "0:00".
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));

        } else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          // Posted on the seek bar, so the callback goes through that view's handler.
          seekBar.postDelayed(progressUpdater, 1000); // 1 second
        }
        return;
      }
      onSeekBarUpdate();
    }
  };
  
  @Override
  protected final boolean resolveTheme() { return themeResolver.resolve(this, "none"); }
  
  @Override
  public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

  @Override
  protected final String getActivityTitle() { return getString(R.string.Audio186703_activity_title); }
    
  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }
  
  @SuppressWarnings("boxing")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    setActivityTitle(R.string.Audio186703_activity_title);

    boolean showingTrackInfoDialog = false;
    
    // Setup controls, recycler view, etc
    
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    // setInflatedId(NO_ID) lets the inflated root keep the id from its own layout. If inflation
    // yields nothing, the stub is hidden instead.
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(ViewStub.NO_ID);
      View commonControlsView = controlsStub.inflate();
      if (commonControlsView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    
    // clickHandlers
    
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

    // Mode indicators (and allow user to set mode via click)

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler: it is used here without a null check, and several
    // later methods call recyclerView.getAdapter() directly.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the recyclerView
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // Restore saved state, if any
    
    if (savedInstanceState != null) {
      // A pending fetch (trackInfoItem saved) counts as showing the dialog too. That flag later
      // makes the playlist request use a maximum age of 0 instead of one day.
      showingTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingTrackInfoDialog;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        showingTrackInfoDialog = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Restores the title text before the service connects, so the strip does not flash the
      // no-track text.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      
    }

    Intent intent = getIntent();
    if (intent != null) {
      // The boolean extra read on the next line is not kept.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    playFirstPending = false;

    // When the manager is not busy, the activity decides here how the playlist is produced.
    // Otherwise it waits for the manager's broadcasts.
    if (!Audio186703_PlaylistManager.isLoadingOrExpanding(this)) {

      // We have the track arrays in our resources, and we might be able to
      // expand them

      playlistExpandable = Playlist.isExpandable(this, R.array.Audio186703_track_types, R.array.Audio186703_track_files);

      if (playlistExpandable) {

        needRefreshAction = true;

        // Example: recreated while the track-info dialog was showing gives maxAge 0; a normal
        // start gives 86,400,000 ms.
        long maxAge = showingTrackInfoDialog ? 0 : ONE_DAY;
        requestPlaylistLoad(maxAge);

      } else {

        // We have the track arrays but just build a normal Playlist

        PlaylistBuilder builder = new PlaylistBuilder(this);

        builder.path = "Audio186703/playlist_555693_214224_186703";
        PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio186703_track_files, R.array.Audio186703_track_titles, R.array.Audio186703_track_descriptions, R.array.Audio186703_track_types);

        resourceBuilder.source = PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();

        currentPlaylist = resourceBuilder.build();

        // Installs the adapter right away. Auto-play waits if the service is not bound yet, and
        // onServiceConnected picks it up.
        refreshList();
      }

    } else {

      // Playlist manager is in use

      if (savedInstanceState == null) {

        playlistExpandable = Playlist.isExpandable(this, R.array.Audio186703_track_types, R.array.Audio186703_track_files);

        needRefreshAction = playlistExpandable;
      }

      // startRefreshSpinner only records the request if the refresh menu item does not exist yet.
      if (Audio186703_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Make volume control context-specific to music

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyColors to take the colours from the toolbar theme.
    applyColors(-1);

  }
  
  /**
   * Derives activeColor from the toolbar theme when primaryColor is -1, and otherwise uses the
   * given colour; inactiveColor is the theme's secondary colour for it. Because -1 is the
   * sentinel, opaque white (0xFFFFFFFF, which is -1) cannot be requested as a primary colour. With
   * no toolbar theme and -1 passed, activeColor keeps its previous value and inactiveColor equals
   * it.
   */
  private void applyColors(int primaryColor) {
    
    if (primaryColor == -1) {
      int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
      }
    } else {
      activeColor = primaryColor;
    }

    inactiveColor = activeColor;
    
    int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
    }
    
    ImageView playImageView = (ImageView) findViewById(R.id.play);
    if (playImageView != null) {
      playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
    if (pauseImageView != null) {
      pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(activeColor);
    }
    
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(activeColor);
    }
    
    ImageView prevImageView = (ImageView) findViewById(R.id.prev);
    if (prevImageView != null) {
      prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView nextImageView = (ImageView) findViewById(R.id.next);
    if (nextImageView != null) {
      nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    
    // The indicators start in the inactive colour. updateShuffleIcon and updateRepeatIcon later
    // recolour them for the current mode.
    ImageView shuffleIndicatorImageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicatorImageView != null) {
      shuffleIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicatorImageView != null) {
      repeatIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(activeColor);
    }
    
  }
  

  @Override
  protected final void applyThemeColors(int backgroundColor, int primaryColor) {
    
    // A backgroundColor of -1 leaves the control strip's background unchanged; the primary colour
    // is always forwarded to applyColors.
    if (backgroundColor != -1) {
      controlsBackgroundColor = backgroundColor;
      
      LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsView != null) {
        musicControlsView.setBackgroundColor(controlsBackgroundColor);
      }
    }
    
    applyColors(primaryColor);

  }

  private static String audioEventName() {
    // Lower-cases "Audio" and appends "_event", giving "audio_event".
    return "Audio".toLowerCase() + "_event";
  }
  
  @Override
  protected void onStart() {
    super.onStart();

    // Reread here, so preference changes made elsewhere apply when the screen returns.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the service        
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      // START action with player type 0. BIND_AUTO_CREATE creates the service if it is not
      // running, and playbackConnection receives it.
      Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered once per start, guarded by a null check. onStop unregisters it
    // and sets the field to null, so start/stop pairs stay balanced.
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }
    
    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }
    
    if (playlistManagerReceiver == null) {
      IntentFilter playlistManagerFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
      }
    }
    
    updateControls();

  }
  
  /**
   * Only expandable playlists are refreshed here. An EXPANDED status re-runs the expansion, SAVED
   * asks for a load with a one-day maximum age, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio186703_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(ONE_DAY);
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

    // Stores the scroll position that refreshList restores when the list is rebuilt.
    saveListPosition();

    retainingInstance = false;

  }
  
  @Override
  public final void refreshAds() {
    
    super.refreshAds();

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

  }
  
  @Override
  protected void onStop() {
    super.onStop();
    
    // Only expandable lists are saved, and only when the manager is not saving or expanding.
    if (playlistExpandable && !Audio186703_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    
    // The cache sync task reads this activity's fields, so it is cancelled before the services are
    // released.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || serviceBinding) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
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
    
    // Dropping the cached views makes later updates look them up again. A null trackTitleView also
    // lets updateControls replace the title with the service's text.
    trackTitleView = null;
    seekBar = null;
    
    // Clears startProgressPending, so a recreated menu does not start a spinner for work that is
    // gone.
    stopRefreshSpinner();
    // onServiceConnected starts the blink again after the next bind.
    resetBlink();
    
  }

  @Override
  protected void onDestroy() {

    // Clean up track info task 
    
    if (trackInfoTask != null) {
      // The metadata task is cancelled and dropped so its callbacks do not open dialogs for a
      // destroyed activity.
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    
    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys written here must match those read in onCreate. The scroll offset is taken from the live
   * dialog view only while the detail dialog is showing; otherwise the last stored offset is
   * saved.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
    outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  /**
   * Starts a background expansion. The manager receives a playlist shell with no tracks but with
   * this screen's path, source, modes and id, plus the ids of the four resource arrays to build
   * from. It is asked to save after expanding, and the result arrives as the PLAYLIST_EXPANDED
   * broadcast.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio186703_PlaylistManager.class);

    PlaylistBuilder builder = new PlaylistBuilder(this);
    builder.path = "Audio186703/playlist_555693_214224_186703";

    builder.source = PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();

    Audio186703_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio186703_track_files);
    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio186703_track_titles);
    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio186703_track_descriptions);
    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio186703_track_types);
    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio186703_playlist.json");

    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);

    startRefreshSpinner();
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the index
   * saved by saveListPosition. Auto-play needs both the playlist and the service.
   */
  @SuppressWarnings("synthetic-access")
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio186703));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(currentPlaylist);
      }
    }

    // Restore to previous scrolled position

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (currentPlaylist == null || audioService == null) {
      return;
    }

    if (autoPlayTrack >= 0) {

      boolean wasPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

      // && binds tighter than ||, so play only when the service is stopped, or paused on another
      // playlist. Example: paused on this playlist means wasPlaying is true, nothing starts, and
      // autoPlayTrack is still cleared.
      if (audioService.isStopped() || audioService.isPaused() && !wasPlaying) {

        playTrack(autoPlayTrack);

      }
      autoPlayTrack = -1;
    } else if (playFirstPending) {

      boolean wasPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

      if (audioService.isStopped() || audioService.isPaused() && !wasPlaying) {

        playTrack(0);

      }
    } else {
      // With neither request pending, playFirstPending is left as it is.
      return;
    }
    playFirstPending = false;

  }

  @Override
  public final void onItemClick(final int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);

    audioEventName();
    getString(R.string.Audio186703_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio186703");

  }

  /*
   * Plays the selected track.
   */

  private void playTrack(final int trackIndex) {
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(trackIndex);
    }

    // The adapter is looked up on recyclerView without a null check, so playTrack requires the
    // view created in onCreate.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

    final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

    if (audioItem == null || audioService == null) {
      return;
    }

    audioService.setPlaylist(currentPlaylist);
    audioService.startPosition = 0;
    audioService.setAutoResume(false);

    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackIndex);

    startService(playIntent);

    // Forces the next updateControls to take the title from the service for the new track.
    trackTitleView = null;

    // If the service is not bound yet, it is bound with the same intent; onServiceConnected then
    // draws the controls. Otherwise they are refreshed right away.
    if (!serviceBound) {
      serviceBinding = true;
      bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateControls();
    }

  }

  /**
   * Modes live in this named file. The scroll position and track index use the activity's own
   * getPreferences file instead.
   */
  private SharedPreferences audioPreferences() {
    return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service, the activity's playlist, the indicator and the stored
   * preference, in that order. commit writes synchronously. Menu callers pass null for message, so
   * no toast is shown.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = audioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Shuffling reorders currentPlaylist. The service's playlist is shuffled separately only when
   * its order differs from currentPlaylist's; when it is the same object, just shuffled above, a
   * second shuffle would break the match.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String message) {
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        currentPlaylist.shuffle();
      }
    }

    Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
    if (null != playlist) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        boolean serviceUsesCurrent = (currentPlaylist != null) ? playlist.hasSameOrder(currentPlaylist) : false;
        if (!serviceUsesCurrent) {
          playlist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = audioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }

  }

  /**
   * Reads the stored name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException if the
   * stored text is not a constant name. The playlist and service values are used only when the
   * preferences object is null.
   */
  private RepeatMode getRepeatMode() {

    SharedPreferences prefs = audioPreferences();
    RepeatMode repeatMode = (prefs != null) ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;

    if (repeatMode == null) {
      repeatMode = (currentPlaylist != null) ? currentPlaylist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF);
    }

    return repeatMode;
  }

  /**
   * The same lookup as getRepeatMode, with SEQUENTIAL as the default, stored under
   * "PLAYLIST_MODE".
   */
  private ShuffleMode getShuffleMode() {
    SharedPreferences prefs = audioPreferences();
    ShuffleMode shuffleMode = (prefs != null) ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;

    if (shuffleMode == null) {
      shuffleMode = (currentPlaylist != null) ? currentPlaylist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL);
    }

    return shuffleMode;
  }

  /**
   * Saves the first completely visible row, or 0 when no row is fully visible. Example: item 7 at
   * the top gives listIndex 7. It also stores the playlist's player state name and current index.
   */
  private void saveListPosition() {
    if (layoutManager == null) {
      return;
    }
    int firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    int listIndex = (firstCompletelyVisiblePosition != RecyclerView.NO_POSITION) ? firstCompletelyVisiblePosition : 0;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        if (currentPlaylist != null) {
          editor.putString("playerState", currentPlaylist.playerState.name());
          editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
        }
        editor.commit();
      }
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    // Share is pinned as an action icon; otherwise it is removed from the menu.
    if (showShareAction) {
      final MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    
    // The refresh item exists only for expandable playlists. A spinner requested before the menu
    // existed (startProgressPending) starts now that the item does.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressPending) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    // Returns the base class's createOptionsMenu result, which receives the same inflater.
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Runs each time the menu opens, so the checked shuffle and repeat items always reflect the
   * stored preferences. Any repeat mode besides ONE_TRACK and ALL_TRACKS checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Set item checkboxes to match repeat and shuffle modes

    MenuItem shuffleModesItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModesItem != null) {
      SubMenu shuffleModesMenu = shuffleModesItem.getSubMenu();
      if (shuffleModesMenu != null) {
        ShuffleMode shuffleMode = getShuffleMode();
        int checked = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem modeItem = shuffleModesMenu.findItem(checked);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    MenuItem repeatModesItem = menu.findItem(R.id.repeat_mode);
    if (repeatModesItem != null) {
      SubMenu repeatModesMenu = repeatModesItem.getSubMenu();
      if (repeatModesMenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        int checked;
        switch (repeatMode) {
          case ONE_TRACK:
            checked = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checked = R.id.repeat_mode_all;
            break;
          case OFF:
          default:
            checked = R.id.repeat_mode_off;
        }
        MenuItem modeItem = repeatModesMenu.findItem(checked);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @SuppressWarnings("synthetic-access")
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // false lets super.onOptionsItemSelected see the item too. The shuffle cases leave it false
    // even though they act.
    boolean processed = false;

    switch (item.getItemId()) {

      case R.id.goto_current_track: {
        // This item shows the "no current track" message and does nothing else.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        processed = true;
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        processed = true;
        break;
      }

      case R.id.shuffle_mode_off: {
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        processed = false;
        break;
      }

      case R.id.shuffle_mode_on: {
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        processed = false;
        break;
      }

      // Repeat items are handled only when a playlist exists; otherwise they fall through to the
      // base class.
      case R.id.repeat_mode_off: {
        if (currentPlaylist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          processed = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (currentPlaylist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;
      }

      case R.id.repeat_mode_all: {
        if (currentPlaylist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;
      }

      case R.id.refresh: {
        // Saves the position first, so the rebuilt list returns to the same spot.
        saveListPosition();
        expandPlaylist();

        audioEventName();
        getString(R.string.Audio186703_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio186703");
        Analytics.trackEvent("Audio", "Refresh", null);

        processed = true;
        break;
      }

      case R.id.share: {

        // The text comes from the first source that yields something. First the service's
        // now-playing text (unless it is the no_track placeholder) plus any shareable URI, then a
        // description of the playlist's current item, then the default track name. Example: "Song
        // A" with shareable URI u gives listening_to("Song A") + " " + u.
        String shareDescription = "";

        // If audio service reports a current track, use that for the text we'll
        // share

        if (audioService != null && audioService.hasTrack()) {

          String audioTitle = audioService.getNowPlayingText();
          if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
            shareDescription = getString(R.string.listening_to, audioTitle);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUri()) {
            if (shareDescription.length() > 0) {
              shareDescription += " ";
            }
            shareDescription += audioItem.uri;
          }

        } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {

          shareDescription = describeItem(currentPlaylist.getCurrentItem());

        }

        if (shareDescription.length() == 0) {
          shareDescription = getString(R.string.listening_to, TrackNames.getName(this, defaultTrackIndex));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareDescription);
        startActivity(shareIntent);

        processed = true;

        break;
      }

    }
    // Unprocessed items, including any id not listed above, go to the base class.
    return processed || super.onOptionsItemSelected(item);
  }

  @SuppressWarnings("synthetic-access")
  private boolean isPlayingCurrentPlaylist() {
    // True only when the service is known, a playlist exists and the service holds the same
    // playlist.
    return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * The item id is the row position and the group id is the action; onContextItemSelected decodes
   * both. The track-info entry is added only when the row has an item, and ringtone also requires
   * a cellular radio.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
    if (currentPlaylist == null) {
      return;
    }

    if (!currentPlaylist.isValidIndex(position)) {
      return;
    }

    AudioItem audioItem = currentPlaylist.getItem(position);
    int titleId;
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      titleId = R.string.audio_context_menu_track_info;
      menu.add(GROUP_TRACK_INFO, position, 0, titleId);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    
    if (ringtoneEnabled && hasCellularPhone()) {
      titleId = R.string.audio_context_menu_ringtone;
      menu.add(GROUP_SET_RINGTONE, position, 0, titleId);
    }

    if (notificationEnabled) {
      titleId = R.string.audio_context_menu_notification_sound;
      menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, titleId);
    }

    if (alarmEnabled) {
      titleId = R.string.audio_context_menu_alarm_sound;
      menu.add(GROUP_SET_ALARM_SOUND, position, 0, titleId);
    }
    
    if (shareEnabled) {
      titleId = R.string.audio_context_menu_share;
      menu.add(GROUP_SHARE, position, 0, titleId);
    }
  }

  @SuppressWarnings("synthetic-access")
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // Items without a position (id -1) are not this menu's and go to the base class.
    int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }
    
    int groupId = menuItem.getGroupId();
    switch (groupId) {
      case GROUP_SET_RINGTONE: {
        if (ringtoneEnabled) {
          // Sound groups first need permission to write system settings. If that is missing, the
          // system screen opens and onActivityResult resumes. Otherwise the storage permission
          // step runs next.
          if (canWriteSettings()) {
            setSoundWithPermission(GROUP_SET_RINGTONE, position);
          } else {
            requestWriteSettingsPermission(GROUP_SET_RINGTONE, position);
          }
        }
        break;
      }

      case GROUP_SET_NOTIFICATION_SOUND: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(GROUP_SET_NOTIFICATION_SOUND, position);
          } else {
            requestWriteSettingsPermission(GROUP_SET_NOTIFICATION_SOUND, position);
          }
        }
        break;
      }

      case GROUP_SET_ALARM_SOUND: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(GROUP_SET_ALARM_SOUND, position);
          } else {
            requestWriteSettingsPermission(GROUP_SET_ALARM_SOUND, position);
          }
        }
        break;
      }

      case GROUP_SHARE: {
        
        if (shareEnabled) {
          Intent shareIntent = null;
          if (currentPlaylist != null) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
              String shareDescription = describeItem(audioItem);
              // describeItem returns "" when the item has neither title nor URI, so the default
              // track name is shared instead.
              if (shareDescription.length() == 0) {
                shareDescription = getString(R.string.listening_to, TrackNames.getName(this, defaultTrackIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareDescription);

            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      }
      
      case GROUP_DOWNLOAD_AND_PLAY:
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            
            // Each PendingIntent gets a fresh request code from IdGenerator, so it is not matched
            // with an earlier one built from an equal intent.
            final int requestCode = IdGenerator.next();
            Playlist playlist = currentPlaylist;
            String title = audioItem.title;

            // This play intent is fired only after the download finishes. It carries the index,
            // player type, playlist id, manager prefix, title, and a second PendingIntent for the
            // manager's load of Audio186703_playlist.json.
            Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio186703_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
            }

            Intent loadIntent = Audio186703_PlaylistManager.loadIntent(this, "Audio186703_playlist.json");
            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent != null) {
              // With the cache service bound, the download is started directly. Otherwise it is
              // sent as a DOWNLOAD intent with the same URI and autoplay intent.
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
              } else {
                Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(downloadIntent);
              }

              audioEventName();
              getString(R.string.Audio186703_activity_title);
              Analytics.trackEvent("Audio", "Play", "Audio186703");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case GROUP_PLAY: {
        playTrack(position);

        audioEventName();
        getString(R.string.Audio186703_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio186703");
        break;
      }

      case GROUP_PLAY_STREAM: {
        playTrack(position);

        audioEventName();
        getString(R.string.Audio186703_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio186703");
        break;
      }

      case GROUP_PAUSE: {        
        // Pause and stop act only on the row that the service is playing from this playlist; any
        // other row is ignored.
        if (audioService != null && 
            (currentPlaylist != null) && 
            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
          
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      }

      case GROUP_STOP: {        
        if (audioService != null && 
            (currentPlaylist != null) && 
            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {

            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         
        }
        break;
      }

      case GROUP_RESET: {
        
        boolean processed = false;
        if (audioService != null && currentPlaylist != null) {

          // For the playing row, playback seeks to 0 and the saved progress is cleared. For other
          // rows, only the saved progress is cleared, and only when the cache service is bound.
          // The list is redrawn only when something changed.
          if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {

            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
            }

            processed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(currentPlaylist.getUri(position), 0);

            processed = true;
          }

          if (processed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
              adapter.notifyDataSetChanged();
            }
          }
          
        }

        break;
      }
        
      case GROUP_DOWNLOAD:
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(position);
          // Only downloadable, non-live items are queued. Without a bound cache service, a
          // DOWNLOAD intent with autoplay false is sent instead.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri);
            } else {
              Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
            
          }
        }
        break;
        
      case GROUP_CANCEL_DOWNLOAD: {
        // Cancelling needs the bound cache service; without it the choice has no effect.
        if (currentPlaylist != null && audioCacheService != null) {
          AudioItem audioItem = currentPlaylist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
        
      case GROUP_DELETE_FROM_CACHE:
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(position);
          if (audioItem != null) {
            // Deletes directly through the bound cache service, or through a DELETE intent that
            // starts it.
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent deleteIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
        
      case GROUP_TRACK_INFO: {
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // Recording the item and showing the progress dialog is all that happens here;
            // onPrepareDialog starts the fetch for trackInfoItem.
            trackInfoItem = audioItem;
            showDialog(GETTING_TRACK_INFO_DIALOG);
          }
        }
        break;
      }
      
      default:
        return super.onContextItemSelected(menuItem);
    }
    
    // Every handled group reports true, even when its guards let nothing happen.
    return true;
  }

  /*
   * Checks for the storage permission and requests it if needed; otherwise
   * sets the track as the requested sound.
   */

  private void setSoundWithPermission(int type, int position) {
    
    pendingRingtoneType = type;
    pendingTrackPosition = position;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // When the platform says a rationale is due, the explanation dialog asks first, and only OK
      // sends the request. Cancel or back clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        
        showPermissionDialog(getString(R.string.file_save_permission_request), 
            new DialogInterface.OnClickListener() {
              
              @SuppressWarnings("synthetic-access")
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio186703.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRingtoneType = -1;
                  pendingTrackPosition = -1;
                  break;
                }
                
              }
            }, 
            new DialogInterface.OnCancelListener() {
              
              @SuppressWarnings("synthetic-access")
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
              }
            });
            
      } else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }

    } else {
      // With storage permission already granted, the group id maps to the matching RingtoneManager
      // type. The pending fields are then cleared because nothing waits.
      switch (type) {
      case GROUP_SET_RINGTONE:
        setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case GROUP_SET_NOTIFICATION_SOUND:
        setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case GROUP_SET_ALARM_SOUND:
        setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      
      pendingRingtoneType = -1;
      pendingTrackPosition = -1;
    }
    
  }

  /*
   * Shows the user the reason why the app needs a permission.
   */

  private void showPermissionDialog(final String explanation, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by which; cancelling with back goes to
    // cancelListener instead.
    new AlertDialog.Builder(this)
    .setMessage(explanation)
    .setPositiveButton(android.R.string.ok, listener)
    .setNegativeButton(android.R.string.cancel, listener)
    .setOnCancelListener(cancelListener)
    .create()
    .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request codes are the GROUP_SET_* ids passed to requestPermissions. An empty
    // grantResults array, from an interrupted request, counts as a refusal.
    switch (requestCode) {
      case GROUP_SET_RINGTONE:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case GROUP_SET_NOTIFICATION_SOUND:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case GROUP_SET_ALARM_SOUND:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared for every code, including codes handed to super.
    pendingRingtoneType = -1;
    pendingTrackPosition = -1;
  }

  /**
   * Stores the pending request and explains why write access is needed. OK opens the system
   * write-settings page for this package with REQUEST_WRITE_SETTINGS, and the result comes back
   * through onActivityResult.
   */
  private void requestWriteSettingsPermission(int type, int position) {
    pendingRingtoneType = type;
    pendingTrackPosition = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request), 
        new DialogInterface.OnClickListener() {
          
          @SuppressWarnings("synthetic-access")
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              settingsIntent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
              startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRingtoneType = -1;
              pendingTrackPosition = -1;
              break;
            }
          }
        }, 
        new DialogInterface.OnCancelListener() {
          
          @SuppressWarnings("synthetic-access")
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
          }
        });
  }
 
  private boolean canWriteSettings() {
    // Build.VERSION_CODES.M is API 23, where Settings.System.canWrite reports the user's grant.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      // Writing system settings is allowed automatically on
      // Android 5.1 and earlier.
      return true;
    }
  }
  
  /**
   * Called from task callbacks, so the fields are cleared immediately and the dialog work is
   * posted to the UI thread. The detail fields are filled and TRACK_DETAIL_DIALOG is shown;
   * onPrepareDialog then copies the fields into the view.
   */
  private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
    
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @SuppressWarnings({ "synthetic-access", "boxing" })
        @Override
        public void run() {
          
          removeDialog(GETTING_TRACK_INFO_DIALOG);

          // empty() is compared by identity. Both it and null mean there are no stream statistics.
          if (metadata != null && metadata != TrackMetadata2.empty()) {
            String separator = System.getProperty("line.separator");

            // The stream's current song goes under the item title after a blank line. Example:
            // "Radio" and "Hit" give "Radio", two line separators, then "Hit".
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }

            // A nonzero status reads as online. The listener counts and bitrate follow, one per
            // line, in trackInfoShoutcast.
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            trackInfoShoutcast += separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            trackInfoShoutcast += separator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            trackInfoShoutcast += separator + getString(R.string.metadata_bitrate, metadata.bitrate);

          } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(TRACK_DETAIL_DIALOG);

          // Chooses the analytics label: "Valid 7.html" unless this URI is the one recorded as
          // giving no data.
          if (isNewBadHtml(audioItem.uri)) {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
          } else {
            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
          }

        }
      });
    }
  }

  /**
   * False for a null URI or for the URI recorded in lastBadHtml, and true for any other. A live
   * stream is refetched only while this returns true.
   */
  private boolean isNewBadHtml(String htmlString) {
    return (htmlString != null) && !htmlString.equals(lastBadHtml);
  }

  /*
   * Creates dialogs for the track info.
   */

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
    
      case TRACK_DETAIL_DIALOG:
        
        // Inflated once per created dialog and kept in trackInfoView. OK and cancel both clear
        // showingTrackInfo, so a later save no longer restores the dialog.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = 
            new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              
              @SuppressWarnings("synthetic-access")
              @Override
              public final void onClick(DialogInterface dialog, int which) {                 
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

              @SuppressWarnings("synthetic-access")
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();        
        
        break;
        
      case GETTING_TRACK_INFO_DIALOG:
        
        // An indeterminate spinner. Cancelling it stops a running task and removes the dialog;
        // without a task, cancel leaves the fields as they are.
        dialog = new ProgressDialog(this);
        ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog) dialog).setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @SuppressWarnings("synthetic-access")
            @Override
          public final void onCancel(DialogInterface d) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG);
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
   * Called each time showDialog displays a dialog. For the detail dialog it copies the stored
   * fields into the view and hides each section whose text is empty. For the progress dialog it
   * starts the fetch suited to trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_DETAIL_DIALOG) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleView.setText(trackInfoTitle);
          } else {
            // An empty title still shows, as the track_has_no_title text.
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted, so it runs after layout, when the ScrollView knows its
              // content height.
              scrollView.post(new Runnable() {
                @SuppressWarnings("synthetic-access")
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
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }

      }
    } else if (id == GETTING_TRACK_INFO_DIALOG) {
      final AudioItem audioItem = trackInfoItem;
      if (audioItem != null) {
        // Live streams fetch statistics with MetadataTask, unless their URI is the one recorded as
        // giving no data; then empty info is shown without a network call.
        if (audioItem.type.isLiveStream()) {
          if (isNewBadHtml(audioItem.uri)) {
            trackInfoItem = audioItem;

            MetadataTask.DownloadCallback statsListener = new MetadataTask.DownloadCallback() {

              @Override
              public void onError(String url, int errorCode) {
                // The failure is recorded when the empty result follows.
              }

              @SuppressWarnings("synthetic-access")
              @Override
              public void onMetadataDownloaded(TrackMetadata2 metadata) {
                // A null or empty result records this URI, so the next request for it skips the
                // fetch.
                if (metadata == null || metadata == TrackMetadata2.empty()) {
                  lastBadHtml = audioItem.uri;
                }
                showTrackInfo(audioItem, metadata);
              }
            };

            MetadataTask statsTask = new MetadataTask(statsListener);
            trackInfoTask = statsTask;
            statsTask.execute(new String[] { audioItem.uri });
            return;
          }
          showTrackInfo(audioItem, TrackMetadata2.empty());
          return;
        }

        trackInfoItem = audioItem;

        // Called for asset and file items. Artist, album and year come from the file's tags, and a
        // null metadata result leaves them empty.
        MetadataListener infoListener = new MetadataListener() {

          @SuppressWarnings("synthetic-access")
          @Override
          public void onMetadataLoaded(TrackMetadata metadata) {
            // The file's tags fill the artist, album and year sections of the detail dialog.
            removeDialog(GETTING_TRACK_INFO_DIALOG);
            trackInfoTask = null;
            trackInfoItem = null;
            trackInfoTitle = audioItem.title;
            trackInfoArtist = (metadata != null) ? metadata.artist : "";
            trackInfoAlbum = (metadata != null) ? metadata.album : "";
            trackInfoYear = (metadata != null) ? metadata.year : "";
            trackInfoShoutcast = "";
            trackInfoDescription = audioItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(TRACK_DETAIL_DIALOG);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
          }
        };

        if (audioItem.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(infoListener);
          trackInfoTask = assetTask;
          try {
            
            String assetUri = audioItem.uri;
            String assetFolder = (currentPlaylist != null) ? currentPlaylist.folder : null;
            // An asset path is prefixed with the playlist folder when one is set. Example: folder
            // "music" and uri "a.mp3" give "music/a.mp3"; an empty or null folder gives "a.mp3".
            String assetPath = (assetFolder != null && !"".equals(assetFolder)) ? assetFolder + "/" + assetUri : assetUri;
            
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          } catch (IOException e) {

            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;

            if (handler != null) {
              handler.post(new Runnable() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void run() {
                  showTrackInfo(audioItem, TrackMetadata2.empty());
                }
              });
            }
            return;
          }
        }

        FileInfoTask fileTask = new FileInfoTask(infoListener);
        trackInfoTask = fileTask;
        fileTask.execute(new String[] { audioItem.uri });
        return;
      }

      // Reached only without a trackInfoItem. The progress dialog is removed and the case is
      // logged.
      if (handler != null) {
        handler.post(new Runnable() {
          @SuppressWarnings("synthetic-access")
          @Override
          public void run() {
            removeDialog(GETTING_TRACK_INFO_DIALOG);
          }
        });
      }
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    }

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent  data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      // The settings screen returns no result, so check whether writing
      // system settings is now allowed.
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
          setSoundWithPermission(pendingRingtoneType, pendingTrackPosition);
        }
      } else {
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /*
   * Returns true if this device has a cellular network, otherwise false.
   */

  private boolean hasCellularPhone() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules one out.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /* 
   * Sets the specified track as the given sound type.
   */

  private void setTrackAsSound(int position, int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
    } else {
      if (currentPlaylist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else {
        AudioItem audioItem = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
          } else {
            if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {

              Intent bindIntent = new Intent(this, SetRingtoneService.class);
              bindIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", audioItem);
              bindIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
              bindIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
              startService(bindIntent);

            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Accepts only the three RingtoneManager types used above and throws for any other value.
   */
  private String typeName(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  /**
   * Builds "title (album, artist, year)" with absent parts left out. For example, title "Song"
   * with only artist "Band" gives "Song (Band)". A shareable link is appended after a space, and
   * without a title the URI alone is used. A non-empty result is wrapped in listening_to.
   */
  private String describeItem(AudioItem item) {

    String shareDescription = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {

        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          shareDescription = title + " (";
          // Example: album "LP" and year "1999" without an artist give "Song (LP, 1999)"; only a
          // year gives "Song (1999)".
          if (hasAlbum) {
            shareDescription += album;
            if (hasArtist) {
              shareDescription += ", " + artist;
            } 
            
            if (hasYear) {
              shareDescription += ", " + year;
            }
          } else if (hasArtist) {
            shareDescription += artist;
            if (hasYear) {
              shareDescription += ", " + year;
            }
          } else {
            shareDescription += year;
          }
          shareDescription +=  ")";
        } else {
          shareDescription = title;
        } 
        
        if (item.hasShareableUri()) {
          if (shareDescription.length() > 0) {
            shareDescription += " ";
          }
          shareDescription += item.uri;
        }

      } else {
        String trackUri = item.uri;
        if (trackUri != null && trackUri.length() > 0) {
          shareDescription = item.uri;
        }
      }
    }

    return shareDescription.length() > 0 ? getString(R.string.listening_to, shareDescription) : "";
    
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    switch (view.getId()) {

    case R.id.play:
      // Plays from the playlist's current index, or 0 without a playlist. The button does nothing
      // before the service connects.
      if (audioService != null) {
        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
        startService(intent);
        audioEventName();
        getString(R.string.Audio186703_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio186703");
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
      // When the service plays this playlist, previous and next go to it. Otherwise only the local
      // selection moves and the list is redrawn, without starting playback.
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else if (currentPlaylist != null) {
        currentPlaylist.previous();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;

    case R.id.next:
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (currentPlaylist != null) {
        currentPlaylist.next(AdvanceReason.MANUAL);

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;

    case R.id.indicator_shuffle:
      // Toggles between SEQUENTIAL and SHUFFLE and confirms with a short toast.
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      break;

    case R.id.indicator_repeat:
      // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
      RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
      case OFF:
        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
      break;

    default:
    }
  }

  /**
   * Without the refresh menu item, the request is only remembered; onCreateOptionsMenu starts the
   * spinner once the item exists.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressPending = false;
    } else {
      startProgressPending = true;
    }
  }

  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressPending = false;
  }

  /**
   * The seek bar is looked up again on every call because onStop drops it. The controls are live
   * only when the service plays this playlist; otherwise the strip resets to zero times, the
   * no-track title, the play button and no blink.
   */
  @SuppressWarnings("synthetic-access")
  private void updateControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          // The seek bar's range is the track duration, so progress values are positions in the
          // same unit that getCurrentPosition returns.
          seekBar.setMax(audioService.getDuration());

          // The title is replaced only when the view cache was dropped, nothing was shown yet, or
          // it shows the no-track text. This keeps a newer now-playing broadcast from being
          // overwritten.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          } 

          int position = audioService.getCurrentPosition();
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
          // Starts the once-a-second progress polling while the track plays.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000); // 1 second
          }
        }  else {
          seekBar.setProgress(0);
        } 
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @SuppressWarnings("synthetic-access")
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // Only drags by the user seek, and only while the service still plays this playlist.
              // The elapsed-time label follows the drag either way.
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

      } else {
        
        // SeekBar.

        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        // Play and pause buttons.

        setPlayPauseVisibility(false);

        // Track time.

        setCurrentTime("0:00");

        // Seekbar max duration.

        setTotalTime("0:00");

        // Track title.

        setTrackTitle(getString(R.string.no_track));

        // Stop the timer.

        resetBlink();

        // Notify the list view.

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }

      }

    }
  }

  /*
   * Tells the playlist manager to load our saved playlist
   */

  private void requestPlaylistLoad(long maxAgeMillisec) {
    Intent loadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.action.LOAD", null, this, Audio186703_PlaylistManager.class);

    loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio186703_playlist.json");
    loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);

    startService(loadIntent);
  }

  /*
   * Tells the playlist manager to save our playlist.
   */

  private void savePlaylist() {
    Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.action.SAVE", null, this, Audio186703_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio186703_playlist.json");
    // The playlist is passed through the manager's static setter rather than the intent, and is
    // set before the save request starts the service.
    Audio186703_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }

  @SuppressWarnings("synthetic-access")
  private void setPlayPauseVisibility(boolean playing) {
    // A playing state is honoured only for this playlist. Exactly one of play and pause is visible
    // after each call.
    if (playing) {
      playing = isPlayingCurrentPlaylist();
    }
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

  @SuppressWarnings("synthetic-access")
  private void updateShuffleIcon(ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      // SHUFFLE keeps whatever drawable is set and only changes it to the active colour.
      case SHUFFLE:
        shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  @SuppressWarnings("synthetic-access")
  private void updateRepeatIcon(RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeatMode) {
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        // setColorFilter replaces any earlier filter, so the activeColor filter on the next line
        // is what shows.
        repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /*
   * Displays a toast to the user if the message is not null or empty.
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

  @SuppressWarnings("synthetic-access")
  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  @SuppressWarnings("synthetic-access")
  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  @SuppressWarnings("synthetic-access")
  private void setTrackTitle(String trackTitle) {
    
    // statusText is stored even when the view is missing, so the title is restored on recreation.
    statusText = trackTitle;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
    
  }

  /**
   * Runs only once the time label has been looked up, and leaves it visible after the timer stops.
   */
  @SuppressWarnings("synthetic-access")
  private void resetBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * True only when the cache service is bound and a file exists at the path it maps the given name
   * to. CacheSyncTask passes the cache entry's file name.
   */
  private boolean isCached(String fromUri) {
    return audioCacheService != null && fromUri != null && fromUri.length() > 0
        && new File(audioCacheService.getPath(fromUri)).exists();
  }

  /*
   * Hands the given playlist to the audio service, keeping the service's
   * current track selected when the playlists match.
   */

  private void syncServicePlaylist(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(currentPlaylist)) {
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it still points at the item the service reports
          // as playing.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
              index = playlist.indexOf(playingItem);
              if (index == -1) {
                index = playlist.indexOfUri(playingItem.uri);
              }
            } else {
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

  // Hooks with fixed results; callers mostly ignore the returned value.

  private static boolean onControlsRefresh() {
    return true;
  }

  private static boolean onSeekBarUpdate() {
    return false;
  }

  private static boolean onNowPlayingUpdate() {
    return true;
  }

  private static boolean onCacheStateUpdate() {
    return false;
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected void onUserLeaveHint() {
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
   * Applies the manager's results. A load or expansion replaces currentPlaylist with the manager's
   * instance, reapplies the stored modes, and pushes it to the service. A failed load falls back
   * to expanding, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @SuppressWarnings("synthetic-access")
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean loaded = "com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded) {
        // Decided before currentPlaylist is replaced: the service is updated only if it exists and
        // is empty or already on this playlist. So when updateService is true, audioService is
        // non-null below.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
          updateService = false;
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio186703_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          syncServicePlaylist(currentPlaylist);
          refreshList();
          updateModeIcons();
          // A loaded playlist is saved right away, and the controls are redrawn because the
          // service may be playing from it.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
          onControlsRefresh();
          updateControls();
          onSeekBarUpdate();
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == PlaybackState.Paused) {
            startBlink();
          }
          onCacheStateUpdate();
        }
        return;
      }
      if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
          updateService = false;
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio186703_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          syncServicePlaylist(currentPlaylist);
          refreshList();
          updateModeIcons();
          if (updateService) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
          onCacheStateUpdate();
        }
        // The spinner stops even if the manager returned no playlist.
        stopRefreshSpinner();
        return;
      }
      // The condition reduces to the ERROR action; PLAYLIST_SAVED needs no handling.
      // PlaylistStatus.valueOf throws for a status name it does not know.
      if (!"com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.dalvitix.dev36.nigerianmusicandartistes.Audio186703.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_SAVING:
              return;
            case ERROR_LOADING:
              return;
            case ERROR_EXPANDING:
              stopRefreshSpinner();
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
      onCacheStateUpdate();
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @SuppressWarnings("synthetic-access")
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored while the service plays another playlist, so that playback cannot
      // change this screen's controls.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
        switch (PlaybackState.valueOf(state)) {
          // Preparing shows pause and resets the position. Stopped resets everything and blanks a
          // real title. Playing redraws the controls and starts polling. Paused shows play and
          // blinks the time. Rows are redrawn for every state.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayPauseVisibility(true);
            resetBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetSeekBar();
            setPlayPauseVisibility(false);
            resetBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            onControlsRefresh();
            updateControls();
            setPlayPauseVisibility(true);
            resetBlink();
            break;
          case Paused:
            setPlayPauseVisibility(false);
            startBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The broadcast position goes to the bar and the label; without a seek bar the hook is
          // called instead.
          int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
          return;
        }
        onSeekBarUpdate();
        return;
      }
      if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        onNowPlayingUpdate();
        String nowPlaying = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no-track string. If the service is stopped and a real title is
        // showing, a non-empty text becomes "".
        if (nowPlaying != null && nowPlaying.length() != 0) {
          if (audioService != null && audioService.getState() == PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      // This reduces to the ERROR action, whose message replaces the title; TRACK_CHANGED and any
      // other action fall through.
      if (!"com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)
          && "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Reconciles the cache service's records with the playlist, the cache settings and the current
   * playback, off the UI thread. The activity field must be set before execute, since
   * doInBackground dereferences it at once. The Boolean result tells onPostExecute whether rows
   * need redrawing.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio186703 activity;

    @SuppressWarnings("synthetic-access")
    @Override
    protected final void onPostExecute(Object activeCacheChanged) {
      Boolean b = (Boolean) activeCacheChanged;
      // doInBackground always returns a Boolean object, so unboxing b is safe. A cancelled task
      // skips the redraw.
      if (!isCancelled() && b && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.currentPlaylist;
      boolean changed = false;
      if (playlist != null && activity.audioCacheService != null) {

        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean streamCacheEnabled = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {

          boolean playingThisPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
          // For another playlist, an empty item stands in for the playing one; isPlayingItem is
          // only acted on together with playingThisPlaylist.
          AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.currentPlaylist.size();
          changed = false;

          for (int i = 0; i < count && !isCancelled(); i++) {

            AudioItem audioItem = activity.currentPlaylist.getItem(i);
            if (audioItem != null) {
              String fromUri = audioItem.uri;
              boolean isPlayingItem = audioItem.isSameAs(playingItem);

              if (activity.audioCacheService.isTracked(fromUri)) {

                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                if (cacheItem.cached) {
                  // user marked as cached
                  if (!(cacheEnabled && activity.isCached(cacheItem.fileName))) {
                    activity.audioCacheService.setFlag(fromUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.isCached(cacheItem.fileName)) {
                    activity.audioCacheService.setFlag(fromUri, true);
                  } else {
                    activity.audioCacheService.setState(fromUri, CacheState.NONE);
                  }
                  changed = true;
                }

                CacheState cacheState = cacheItem.state;
                // Queued entries start downloading only when auto-download is on and the item is
                // downloadable and not live. PLAYING or STREAMING on any other item is downgraded
                // to STOPPED.
                if (streamCacheEnabled && cacheState == CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.download(audioItem.uri);
                  }
                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                    && (!playingThisPlaylist || !isPlayingItem)) {
                  activity.audioCacheService.setState(fromUri, CacheState.STOPPED);
                  changed = true;
                }
              }

              // The item being played gets STREAMING, PLAYING or PAUSED from the service's state.
              // A stopped service leaves it unchanged through continue.
              if (playingThisPlaylist && isPlayingItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setState(fromUri, CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setState(fromUri, CacheState.PLAYING);
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    // e.g. stopped
                    continue;
                  }
                  activity.audioCacheService.setState(fromUri, CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }

        } else {

          // Without a service, only the cached flag and DOWNLOADED state are reconciled; playback
          // states are not touched.
          int count = activity.currentPlaylist.size();
          changed = false;

          for (int i = 0; i < count && !isCancelled(); i++) {

            AudioItem audioItem = activity.currentPlaylist.getItem(i);
            if (audioItem != null) {
              String fromUri = audioItem.uri;

              if (activity.audioCacheService.isTracked(fromUri)) {

                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                if (cacheItem.cached) {
                  // user marked as cached
                  if (cacheEnabled && activity.isCached(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setFlag(fromUri, false);
                } else {
                  if (cacheItem.state != CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.isCached(cacheItem.fileName)) {
                    activity.audioCacheService.setFlag(fromUri, true);
                  } else {
                    activity.audioCacheService.setState(fromUri, CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.currentPlaylist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }
  }
}
