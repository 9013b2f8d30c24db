/*
 * Shows an audio playlist in a recycler list with play, pause, seek, shuffle and repeat controls,
 * and drives playback by sending action intents to a bound AudioService while learning its state
 * from local broadcasts. The playlist is either built at once from parallel string-array resources
 * or, when expandable, loaded, expanded and saved by Audio197824_PlaylistManager, whose broadcasts
 * replace the list's playlist and sync it into the service. The lifecycle order matters: onStart
 * binds the service and registers three receivers, onStop saves the playlist, unbinds and
 * unregisters them, and onServiceConnected reconciles the two playlists and plays any pending
 * track. Shuffle and repeat modes persist in a private preferences file. The item context menu
 * also sets tracks as ringtone, notification or alarm sounds after two permission steps, shares
 * them, and shows track-info dialogs filled by background metadata tasks.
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

/**
 * The main activity of the Audio module
 */
public class Audio197824 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

  /** Not read by this activity */
  private static boolean defaultEnabled = true;

  // resolves whether ads are enabled
  private static AndromoActivity.ThemeResolver adHelper = new AndromoActivity.ThemeResolver();

  /**
   * EVENT is both the analytics event name and the value getActivityType returns; CATEGORY is the
   * label attached to the play and refresh analytics events.
   */
  private static final String EVENT = "Audio";
  private static final String CATEGORY = "Audio197824";

  /**
   * Name of the private preferences file for the shuffle and repeat modes, opened through
   * getSettingsPrefs; the list scroll position, player state and current track go to the
   * activity's own getPreferences file instead, in saveListPosition.
   */
  private static final String AUDIO_SETTINGS_PREFS = "com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity";
  private static final String AUDIO_SETTINGS_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String AUDIO_SETTINGS_REPEAT_MODE = "REPEAT_MODE";
  /**
   * These two keys are written by saveListPosition with the playlist's player state name and
   * current index.
   */
  private static final String AUDIO_SETTINGS_PLAYER_STATE = "playerState";
  private static final String AUDIO_SETTINGS_CURRENT_TRACK = "currentTrack";

  /** Context menu groups */
  private static final int RINGTONE_MENU_ID = 1;
  /**
   * These values are used as menu group ids in onCreateItemContextMenu, so onContextItemSelected
   * can dispatch on getGroupId while the item id carries the playlist position; the ringtone,
   * notification and alarm ids also serve as permission request codes that come back through
   * onRequestPermissionsResult.
   */
  private static final int NOTIFICATION_MENU_ID = 2;
  private static final int ALARM_MENU_ID = 3;
  private static final int SHARE_MENU_ID = 4;
  private static final int TRACK_INFO_MENU_ID = 6;

  /** Current track index */
  int currentTrackIndex = -1;

  /** Used to request permission for settings when setting ringtones */
  private int pendingRequestCode = -1;
  /** Used to remember track index that needs permission for settings when setting ringtones */
  private int pendingTrackIndex = -1;

  /**
   * The Handler is created with the activity, on the main thread, so showTrackInfo and the error
   * paths in onPrepareDialog queue their dialog and toast work on that thread through it.
   */
  private final Handler handler = new Handler();

  /**
   * Mirrors whatever setTrackTitleText last showed; it is saved across recreation and compared
   * with the no_track string to decide whether the title line may be overwritten or cleared.
   */
  private String statusText;
  /**
   * A single toast reused by showToast, so repeated taps on the shuffle and repeat indicators
   * replace the text of one toast instead of queueing several.
   */
  private Toast statusToast = null;

  /**
   * Tint for the shuffle and repeat icons in their off state; applyThemeColors recomputes it from
   * the primary value and the toolbar theme.
   */
  private int secondaryColor = -536870913;

  /**
   * serviceBindRequested is set as soon as bindService is called, serviceBound only once
   * onServiceConnected runs; onStart skips binding while either is true, and onStop unbinds if
   * either is true, so a bind that has not connected yet is still released.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  /**
   * Each flag gates both the matching context menu entry in onCreateItemContextMenu and the
   * handling of that entry in onContextItemSelected.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;

  /** True to show the Share menu item, false otherwise */
  private boolean shareMenuEnabled = true;
  /** True to show the Share context menu item, false otherwise */
  private boolean shareEnabled = true;

  /**
   * These views are looked up lazily by the set...Text helpers; onStop clears trackTitleView and
   * seekBar so they are found again after a restart.
   */
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView trackTitleView;

  /** Whether the blinking time text is on or off */
  private boolean blinkVisible = false;

  private int lastRotation = -1;

  /** Player type loaded from the app preferences */
  private PlayerType playerType = PlayerType.STREAM;

  /*
  ** PLAYLIST VARIABLES **************************************************************************
   */

  /** The currently loaded audio playlist */
  private Playlist playlist;

  /** Whether the playlist is expandable, or static */
  private boolean playlistIsExpandable;

  /** True if a track is pending to start playing automatically, false otherwise */
  private boolean autoPlayFirstTrack;

  /** If >= 0, then playlist would like to play this track after service has started */
  private int autoPlayTrack = -1; // At this position in playlist

  /*
  ** SERVICE VARIABLES ***************************************************************************
   */

  /** Binder reference to the AudioService, if bound */
  private AudioService audioService;

  /** Local broadcast receiver for receiving broadcasts from AudioService */
  private AudioServiceReceiver audioServiceReceiver;
  /** Local broadcast receiver for receiving broadcasts from SetRingtoneService */
  private SetRingtoneReceiver setRingtoneReceiver;
  /** Local broadcast receiver for receiving broadcasts from PlaylistManager */
  private PlaylistManagerReceiver playlistManagerReceiver;

  /** Reference to the local broadcast manager */
  private LocalBroadcastManager localBroadcastManager;

  /*
  ** AUDIO CACHE VARIABLES AND FUNCTIONS ********************************************************
   */

  /** Binder reference to the AudioCacheService, if bound */
  private AudioCacheService audioCacheService;

  /** Whether service is actually bound or not */
  private boolean cacheServiceBound;

  /** Asynchronous task for refreshing the download cache in background */
  private CacheRefreshTask cacheRefreshTask;

  /*
  ** GET TRACK INFO VARIABLES AND FUNCTIONS *****************************************************
   */

  /** Reference to the view for track info dialog */
  private View trackInfoView;

  /** Scroll Y position for track info */
  int trackInfoScrollY;

  /** Cached track info title */
  String trackInfoTitle;
  /** Cached track info album */
  String trackInfoAlbum;
  /** Cached track info artist */
  String trackInfoArtist;
  /** Cached track info year */
  String trackInfoYear;
  /** Cached track info shoutcast */
  String trackInfoShoutcast;
  /** Cached track info description */
  String trackInfoDescription;

  /** If an AudioItem is not null, then track info is currently being loaded for this item */
  AudioItem trackInfoItem;

  /** The asynchronous task used for getting track info */
  TrackInfoTask trackInfoTask;

  /** The last bad 7.html url */
  volatile String lastBadUrl;

  /** The pending refresh options menu item */
  private MenuItem refreshMenuItem;

  /** True to start refresh animation in onCreateOptionsMenu, false to not */
  private boolean refreshActionReady;

  /** True if the activity needs to show the refresh action */
  private boolean needRefreshAction;

  /** Background color of the music controls */
  private int primaryColor;

  /** Current primary color for controlling play and pause icons */
  private int primaryColorValue = -536870913;

  /** True if currently showing track info, false otherwise */
  boolean showingTrackInfo;

  /*
  ** RECYCLER VIEW VARIABLES AND FUNCTIONS *******************************************************
   */

  /** The layout manager for the recycler view list */
  protected LinearLayoutManager layoutManager;

  /** The recycler view that contains the playlist data */
  protected RecyclerView recyclerView;

  /** Cleared when the cache service disconnects */
  private TrackInfoLoader pendingPlaylistLoader;

  /*
  ** PLAYBACK UI VARIABLES AND FUNCTIONS *********************************************************
   */

  /** The seek bar (and progress bar) at the bottom of the activity */
  private SeekBar seekBar;

  /** The play button at the bottom of the activity */
  private ImageButton playButton;
  /** The pause button at the bottom of the activity */
  private ImageButton pauseButton;

  /** Used to blink the current track time text */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    // Each tick applies the current blinkVisible value and then flips it, so consecutive ticks
    // alternate between shown and hidden; the tick does nothing until setCurrentTimeText has
    // looked up the time view.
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
  }
  );

  /**
   * Used to continuously update progress bar while playing.
   */
  private Runnable progressUpdater = new Runnable() {

    // Runs once a second while playing: it reads the service position, updates the seek bar and
    // the current time label, and reposts itself only while isPlaying is still true, so the loop
    // ends by itself on pause or stop and refreshPlaybackUi starts it again.
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // getCurrentPosition reports -1 when there is no position; the label then shows 0:00
          // instead of a formatted negative time.
          if (position != -1)  {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          // Returning here keeps the hook below for the case where the seek bar reference is null,
          // as after onStop; with no seek bar the runnable does not repost, so clearing seekBar
          // also ends the update loop.
          return;
        }
        onPlaybackUiRefreshed();
      }
    }
  };

  @Override
  protected final boolean resolveTheme() {
    // The theme decision is delegated to the shared static ThemeResolver held in adHelper.
    return adHelper.resolve(this, "none");
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio197824_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The local broadcast manager is fetched first because onStart uses it to register the
    // receivers and onStop to unregister them.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Setup activity

    setActivityTitle(R.string.Audio197824_activity_title);

    // The music controls layout is inflated into the stub before any control is looked up, so the
    // findViewById calls that follow can find the play, pause, previous, next, shuffle and repeat
    // buttons.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // An inflated id of -1 equals View.NO_ID, which leaves the inflated root with the id from
      // its own layout; applyThemeColors(int, int) later finds that root as R.id.music_controls.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Click handlers ...

    if (playButton == null) {
      // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles their
      // visibility; it also looks them up lazily if they are still null here.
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

    // The remaining controls are not kept in fields; each gets this activity as its click listener
    // and onClick dispatches on the view id.
    ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    // Set up the recycler view
    this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size tells RecyclerView that adapter content changes do not alter the list's own
    // dimensions, so item updates do not force a relayout of the whole list.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(layoutManager);

    boolean showTrackInfoNow = false;

    // On recreation the dialog, refresh and playlist flags saved by onSaveInstanceState come back;
    // a non-null trackInfoItem means a metadata lookup was in flight, which also makes the
    // playlist load below skip its one-day age limit.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean(Audio197824.ShowTrackInfoKey);
      this.lastBadUrl = savedInstanceState.getString(Audio197824.LastBad7HtmlKey);

      this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable(Audio197824.GettingTrackInfoKey);
      if (this.trackInfoItem != null) {
        showTrackInfoNow = true; // getting info
      }

      this.trackInfoTitle = savedInstanceState.getString(Audio197824.TrackInfoTitleKey);
      this.trackInfoAlbum = savedInstanceState.getString(Audio197824.TrackInfoAlbumKey);
      this.trackInfoArtist = savedInstanceState.getString(Audio197824.TrackInfoArtistKey);
      this.trackInfoYear = savedInstanceState.getString(Audio197824.TrackInfoYearKey);
      this.trackInfoShoutcast = savedInstanceState.getString(Audio197824.TrackInfoShoutcastKey);
      this.trackInfoDescription = savedInstanceState.getString(Audio197824.TrackInfoDescriptionKey);
      this.trackInfoScrollY = savedInstanceState.getInt(Audio197824.TrackInfoScrollYKey, 0);

      // The restored status text goes back onto the title line at once, before the service
      // reconnects and refreshPlaybackUi decides whether to replace it.
      this.statusText = savedInstanceState.getString(Audio197824.StatusTextKey);
      if (this.statusText != null) {
        setTrackTitleText(this.statusText);
      }

      this.refreshActionReady = savedInstanceState.getBoolean(Audio197824.StartProgressWhenActionReadyKey);
      this.needRefreshAction = savedInstanceState.getBoolean(Audio197824.NeedRefreshActionKey);
      this.playlistIsExpandable = savedInstanceState.getBoolean(Audio197824.PlaylistIsExpandableKey);
    }

    // Check intent for start play index
    Intent intent = getIntent();
    // A fresh launch takes the track to auto-play from the launching intent's AutoPlayTrack extra,
    // a recreated activity takes it from the bundle, so a pending auto-play survives a rotation;
    // -1 means none is pending.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    } else if (savedInstanceState != null) {
      autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
    }
    this.autoPlayFirstTrack = false;

    // Try to show the playlist
    if (Audio197824_PlaylistManager.isLoadingOrExpanding(this)) {
      // Playlist manager is busy loading or expanding the playlist
      if (savedInstanceState == null) {
        // When the manager is already busy, for example with a load started by an earlier
        // instance, no new request is made and the result arrives later through
        // PlaylistManagerReceiver; the expandable flag is only recomputed on a fresh start because
        // recreation already restored it.
        this.playlistIsExpandable = Playlist.isExpandable(this,
            R.array.Audio197824_track_types, R.array.Audio197824_track_files);
        this.needRefreshAction = this.playlistIsExpandable;
      }

      // Only an expansion shows the refresh animation; a plain load from the saved file does not.
      if (Audio197824_PlaylistManager.isExpanding(this)) {
        // Is Expanding
        startRefreshAnimation();
      }
    } else {
      // Playlist manager is not busy with playlist
      this.playlistIsExpandable = Playlist.isExpandable(this,
          R.array.Audio197824_track_types, R.array.Audio197824_track_files);

      // An expandable playlist starts by loading its saved JSON file through the manager; if none
      // exists the manager answers PLAYLIST_NOT_LOADED and the receiver then starts an expansion.
      if (this.playlistIsExpandable) {
        // This is an expandable playlist, so start loading Audio197824_playlist.json

        this.needRefreshAction = true;

        // Don't limit the playlist age if the activity is being recreated
        boolean justRotated = (this.showingTrackInfo || showTrackInfoNow);
        // The maximum age is in milliseconds: 86400000 is 24 × 60 × 60 × 1000, one day.
        loadPlaylist(justRotated ? 0L : 86400000L);
      } else {
        // Static playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // A static playlist is built synchronously from four parallel string arrays with the saved
        // shuffle and repeat modes and bound to the list at once; its id is the activity class
        // name, the same id expandPlaylist gives the playlist it hands to the manager.
        builder.path = "Audio197824/playlist_555693_214224_197824";
        builder = builder.addTracks(this,
                R.array.Audio197824_track_files,
                R.array.Audio197824_track_titles,
                R.array.Audio197824_track_descriptions,
                R.array.Audio197824_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        this.playlist = builder.build();

        bindPlaylistToList();
      }
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }

    // Passing -1 makes the controls take the toolbar theme's foreground color.
    applyThemeColors(-1);
  }

  /**
   * Apply theme colors; -1 uses the toolbar theme's colors
   */
  private void applyThemeColors(int newPrimaryColor) {
    // For -1 the primary value is left as it was if the toolbar theme attribute resolves to 0; any
    // other value is used directly.
    if (newPrimaryColor == -1) {
      // use default theme colors
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        this.primaryColorValue = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      this.primaryColorValue = newPrimaryColor;
    }

    // The secondary color starts equal to the primary and is replaced by the theme's secondary
    // color derived from it; the shuffle and repeat icons use this secondary tint while play,
    // pause, previous, next and the texts use the primary.
    this.secondaryColor = this.primaryColorValue;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId),
          this.primaryColorValue);
    }
    // Update Controls
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      // SRC_IN with a solid color paints the icon in that color while keeping the icon's own alpha
      // shape.
      playView.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
    }

    TextView trackView = (TextView) findViewById(R.id.track_title);
    if (trackView != null) {
      trackView.setTextColor(this.primaryColorValue);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.primaryColorValue);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(this.primaryColorValue);
    }
  }

  /**
   * Applies new theme colors to the music controls
   *
   * @param newPrimaryColor the controls background color, or -1 to keep it
   * @param newSecondaryColor the icon color, or -1 for the theme's color
   */
  @Override
  protected final void applyThemeColors(int newPrimaryColor, int newSecondaryColor) {
    // The background color is only changed when the first argument is not -1, and the second
    // argument is forwarded as the icon color, where -1 again means the theme's color; the cast
    // relies on the inflated music_controls root being a LinearLayout.
    if (newPrimaryColor != -1) {
      this.primaryColor = newPrimaryColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.primaryColor);
      }
    }
    applyThemeColors(newSecondaryColor);
  }

  /**
   * Returns the lower-cased EVENT followed by "_event", which gives "audio_event".
   */
  private static String eventName() {
    return EVENT.toLowerCase() + "_event";
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Load player type from app preferences
    this.playerType = PodcastPreferences.getPlayerType(this);

    // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
    // service if it is not running, and audioService is only set later in onServiceConnected.
    if (!this.serviceBound && !this.serviceBindRequested) {
      // Start/bind to audio service
      this.serviceBindRequested = true;
      Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this,
          AudioService.class);
      playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
      bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers go through the local broadcast manager, so only broadcasts sent inside this app
    // with LocalBroadcastManager reach them; each is registered only while its field is null and
    // onStop unregisters it and nulls the field, which keeps registrations paired across start and
    // stop cycles.
    if (this.audioServiceReceiver == null) {
      // Register service broadcast receiver
      IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      // Register SetRingtoneService broadcast receiver
      IntentFilter setRingtoneIntentFilter =
          new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
      setRingtoneIntentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
      setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneIntentFilter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      // Register PlaylistManager broadcast receiver
      IntentFilter playlistMangerIntentFilter = new IntentFilter(
          "com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistMangerIntentFilter.addAction(
          "com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistMangerIntentFilter.addAction(
          "com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistMangerIntentFilter.addAction(
          "com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistMangerIntentFilter.addAction(
          "com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.broadcast.ERROR");
      playlistMangerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistMangerIntentFilter);
      }
    }

    // Before the service connects audioService can be null, in which case this shows the idle
    // state: disabled seek bar, 0:00 times and the no_track title.
    refreshPlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // onRestart runs only when returning from the stopped state; for an expandable playlist a
    // status of EXPANDED starts a new expansion, SAVED reloads the file if it is at most one day
    // old, and any other status leaves the manager alone.
    if (this.playlistIsExpandable) {
      AdManager.refresh();

      // Playlist is expandable, see what playlist manager is doing
      PlaylistStatus status = Audio197824_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // Tell playlist manager to expand playlist again
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L); // Load playlist if not older than one day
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
    // The scroll position is stored on every pause so bindPlaylistToList can restore it;
    // configurationChanging is reset here after onRetainCustomNonConfigurationInstance set it.
    super.onPause();
    saveListPosition();
    this.configurationChanging = false;
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saving is skipped while the manager is already saving or expanding; an expansion started by
    // expandPlaylist asks the manager to save after expanding.
    if (this.playlistIsExpandable && !Audio197824_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The cache refresh task is cancelled with interruption allowed; its loops check isCancelled
    // between playlist items and onPostExecute checks it again.
    if (this.cacheRefreshTask != null) {
      this.cacheRefreshTask.cancel(true);
      this.cacheRefreshTask = null;
    }

    // Unbinding clears both flags so the next onStart binds again; the audioService reference
    // itself stays set until onDestroy.
    if (this.serviceBound || this.serviceBindRequested) {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }

    // Unregister service broadcast receiver
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    // Unregister SetRingtoneService broadcast receiver
    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    // Unregister PlaylistManager broadcast receiver
    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // Stopped with the time left visible; onServiceConnected starts it again while paused.
    resetBlink();

    // Clearing these forces fresh lookups after a restart, and a null seekBar also stops
    // progressUpdater from reposting itself.
    this.trackTitleView = null;
    this.seekBar = null;

    // Collapsing the refresh action and dropping refreshActionReady means the animation only comes
    // back if an expansion is started again.
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    // Any metadata task still running is cancelled; trackInfoItem is cleared after
    // onSaveInstanceState has already stored it on recreation, so the new instance can restart the
    // lookup.
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;

    this.audioService = null;

    super.onDestroy();
  }

  /** True if configuration is changing, false otherwise */
  private boolean configurationChanging;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the system retains state across a configuration change; onPause resets it.
    this.configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /*
  ** SAVE/RESTORE ACTIVITY STATE *****************************************************************
   */

  /** Key for storing scroll position Y in track info when changing configuration */
  private static final String TrackInfoScrollYKey = "TrackInfoScrollY";

  /** Key for storing the item whose track info is being fetched */
  private static final String GettingTrackInfoKey = "GettingTrackInfo";

  /** Key for storing the last bad 7.html url */
  private static final String LastBad7HtmlKey = "LastBad7Html";

  /** Key for storing whether the activity is showing track info in its bundle */
  private static final String ShowTrackInfoKey = "ShowingTrackInfo";

  /** Key for storing the track info title */
  private static final String TrackInfoTitleKey = "TrackInfoTitle";

  /** Key for storing the track info artist */
  private static final String TrackInfoArtistKey = "TrackInfoArtist";

  /** Key for storing the track info album */
  private static final String TrackInfoAlbumKey = "TrackInfoAlbum";

  /** Key for storing the track info year */
  private static final String TrackInfoYearKey = "TrackInfoYear";

  /** Key for storing the track info description */
  private static final String TrackInfoDescriptionKey = "TrackInfoDescription";

  /** Key for storing the track info shoutcast description */
  private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";

  /** Key for storing the indeterminate refresh animation state */
  private static final String StartProgressWhenActionReadyKey = "StartProgressWhenActionReady";

  /** Key for storing whether the refresh action is needed */
  private static final String NeedRefreshActionKey = "NeedRefreshAction";

  /** Key for storing whether the playlist is expandable or not */
  private static final String PlaylistIsExpandableKey = "PlaylistIsExpandable";

  /** Key for storing a short status message */
  private static final String StatusTextKey = "StatusText";

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending auto-play index is saved even when it is -1, and onCreate reads it back with -1
    // as default.
    outState.putInt("AutoPlayTrack", this.autoPlayTrack);

    // Only saved while a lookup is pending; onCreate treats its presence as a request to show
    // track info again.
    if (this.trackInfoItem != null) {
      outState.putParcelable(Audio197824.GettingTrackInfoKey, this.trackInfoItem);
    }

    outState.putString(Audio197824.LastBad7HtmlKey, this.lastBadUrl);
    outState.putBoolean(Audio197824.ShowTrackInfoKey, this.showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the info dialog is showing;
    // otherwise the key is not written and onCreate falls back to 0.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(Audio197824.TrackInfoScrollYKey, this.trackInfoScrollY);
      }
    }

    // Storing info values
    outState.putString(Audio197824.TrackInfoTitleKey, this.trackInfoTitle);
    // The cached info texts are stored unconditionally, null values included, so a restored info
    // dialog can be refilled without a new lookup.
    outState.putString(Audio197824.TrackInfoAlbumKey, this.trackInfoAlbum);
    outState.putString(Audio197824.TrackInfoArtistKey, this.trackInfoArtist);
    outState.putString(Audio197824.TrackInfoYearKey, this.trackInfoYear);
    outState.putString(Audio197824.TrackInfoShoutcastKey, this.trackInfoShoutcast);
    outState.putString(Audio197824.TrackInfoDescriptionKey, this.trackInfoDescription);

    // Storing refreshActionReady lets a recreated activity start the refresh animation when its
    // options menu is created.
    outState.putBoolean(Audio197824.StartProgressWhenActionReadyKey, this.refreshActionReady);
    outState.putBoolean(Audio197824.NeedRefreshActionKey, this.needRefreshAction);
    outState.putBoolean(Audio197824.PlaylistIsExpandableKey, this.playlistIsExpandable);

    outState.putString(Audio197824.StatusTextKey, this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  /*
  ** SETUP PLAYLIST AND RECYCLER LIST FUNCTIONS **************************************************
   */

  /**
   * Must be called from main thread.
   */
  private void expandPlaylist() {
    // Builds a playlist without adding tracks, carrying only path, source, modes and id, hands it
    // to the manager through setLoadedPlaylist, then starts EXPAND with the four resource array
    // ids and the JSON filename; the result comes back as PLAYLIST_EXPANDED, or as ERROR with
    // status ERROR_EXPANDING, and both stop the animation started here.
    Intent expandIntent = new Intent(
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio197824_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio197824/playlist_555693_214224_197824";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = this.getShuffleMode();
    builder.repeatMode = this.getRepeatMode();
    builder.id = getClass().getName();
    Playlist copy = builder.build();
    // The manager receives the playlist skeleton through this static setter rather than through
    // the intent, so this call must come before startService.
    Audio197824_PlaylistManager.setLoadedPlaylist(copy);
    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio197824_track_files);
    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio197824_track_titles);
    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio197824_track_descriptions);
    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio197824_track_types);
    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
            "Audio197824_playlist.json");
    // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to the same JSON file,
    // which the next load reads.
    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
    startService(expandIntent);
    startRefreshAnimation();
  }

  /**
   * Must be called from main thread.
   */
  private void bindPlaylistToList() {
    // Without a recycler view nothing is bound and the auto-play handling below does not run
    // either.
    if (this.recyclerView == null) {
      return;
    }
    // The first call creates the adapter with this activity, which implements both listener
    // interfaces; later calls swap the playlist into the existing adapter, so the list keeps its
    // adapter across reloads.
    if (this.recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
          this.playlist, R.layout.audio_list_row_audio197824);
      this.recyclerView.setAdapter(adapter);
    } else {
      // Adapter already exists, so update underlying data
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    // Load position from preferences
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    // Restores the scroll position stored by saveListPosition; a first run defaults to the top
    // row.
    if (preferences != null) {
      // List index
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

    // Auto-play runs here only when the service is already bound; otherwise onServiceConnected
    // handles the same pending values.
    if (this.playlist != null) {
      if (this.audioService != null) {
        // A pending index starts only when the service is stopped, or paused on a different
        // playlist, so a track paused from this playlist is not replaced; the index is consumed
        // either way. Example: autoPlayTrack 3 with the service paused on this playlist plays
        // nothing and sets autoPlayTrack to -1.
        if (this.autoPlayTrack >= 0) {
          boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          if (this.audioService.isStopped() ||
                  (this.audioService.isPaused() && !samePlaylist)) {
            playTrackAt(this.autoPlayTrack);
          }
          this.autoPlayTrack = -1;
        } else if (this.autoPlayFirstTrack) {
          boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          if (this.audioService.isStopped() ||
                  (this.audioService.isPaused() && !samePlaylist)) {
            playTrackAt(0);
          }
        } else {
          // Do nothing, autoPlay not set
          return;
        }
        this.autoPlayFirstTrack = false;
      }
    }
  }

  /*
  ** END SETUP PLAYLIST AND RECYCLER LIST FUNCTIONS **********************************************
   */

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView's -1 for no position, are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    eventName();
    getString(R.string.Audio197824_activity_title);
    Analytics.trackEvent(EVENT, "Play", CATEGORY);
  }

  /*
  ** AUDIO SERVICE CONNECTION FUNCTIONS **********************************************************
   */

  private void playTrackAt(int newPosition) {
    // Moves the activity playlist's current index first, so the same playlist object handed to the
    // service below already points at the chosen track.
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(newPosition);
    }
    // The adapter lookup only confirms that a track exists at the position; if it yields no item,
    // no play intent is sent.
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(newPosition);
    }
    // With a service, the playlist is handed over, startPosition is reset to 0 and auto-resume is
    // turned off before the play intent carrying the track index is sent.
    if (item != null) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setAutoResume(false);
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
            this.audioService.getClass());
        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", newPosition);

        startService(playIntent);
        this.trackTitleView = null;

        // If the service is not bound yet, the play intent is also used to bind, and
        // onServiceConnected then refreshes the controls; otherwise they are refreshed now.
        if (!this.serviceBound) {
          // Bind any service that isn't bound yet
          this.serviceBindRequested = true;
          bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * Obtain a reference to the shared preferences for the audio activity
   */
  private SharedPreferences getSettingsPrefs() {
    return getSharedPreferences(AUDIO_SETTINGS_PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Writes the mode into the service, the activity playlist, the indicator and the preferences
   * file in that order; a toast appears only for a non-empty message, so menu selections, which
   * pass null, stay silent while indicator taps show one.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences preferences = getSettingsPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(AUDIO_SETTINGS_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    // showToast checks the message again, so the two checks together keep empty messages from ever
    // creating the toast.
    if (statusMessage != null && statusMessage.length() > 0) {
      showToast(statusMessage);
    }
  }

  /**
   * Turning shuffle on reorders the activity playlist; turning it off only changes the mode and
   * leaves both playlists in their current order.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleMessage) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    // The service keeps its own playlist reference, which after adoption in onServiceConnected can
    // be the same object as this.playlist.
    Playlist audioPlaylist = null;
    if (this.audioService != null) {
      // Playlist is held and shuffled from AudioService
      audioPlaylist = this.audioService.getPlaylist();
    }
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = shuffleMode;
      // The service playlist is shuffled on its own only when there is no activity playlist or
      // hasSameOrder reports a different order from it.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (this.playlist == null || !audioPlaylist.hasSameOrder(this.playlist))) {
        // Playlists don't look the same, so the service playlist needs its own shuffle
        audioPlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences preferences = getSettingsPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(AUDIO_SETTINGS_PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    if (shuffleMessage != null && shuffleMessage.length() > 0) {
      showToast(shuffleMessage);
    }
  }

  /**
   * The preferences file is the source of the mode, with OFF as the stored default; the fallback
   * chain through the playlist and the service is reached only when the preferences object is
   * null, because valueOf either returns a constant or throws on an unknown name.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getSettingsPrefs();
    if (preferences != null) {
      String repeatModeName = preferences.getString(AUDIO_SETTINGS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
   * Same scheme as getRepeatMode with SEQUENTIAL as the default; the local variable named
   * repeatModeName holds the stored shuffle mode name.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getSettingsPrefs();
    if (preferences != null) {
      String repeatModeName = preferences.getString(AUDIO_SETTINGS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(repeatModeName);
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
   * Records the first fully visible row together with the playlist's player state and current
   * index.
   */
  private void saveListPosition() {
    if (this.layoutManager != null) {
      // List index
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, for example when one row is taller than the list, so the
      // top is stored instead.
      if (listIndex == -1) {
        // completely visible item not found
        listIndex = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);

          // Without a playlist only the list index is written and the previous player state and
          // track values remain in the file.
          if (this.playlist != null) {
            editor.putString(AUDIO_SETTINGS_PLAYER_STATE, this.playlist.playerState.name());
            editor.putInt(AUDIO_SETTINGS_CURRENT_TRACK, this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Create the options menu when the user presses the menu button
   *
   * @param menu the options menu
   * @return true if the menu was created, false otherwise
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share item is shown as an action icon only while shareMenuEnabled is true and removed
    // otherwise.
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuEnabled) {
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
    // The refresh item is kept only when the playlist needs it and is remembered so
    // startRefreshAnimation can expand its action view; an animation requested before the menu
    // existed is started here.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshActionReady) {
        startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(menuInflater, menu);
  }

  /**
   * Runs each time the menu opens, so the radio items follow mode changes made through the
   * indicator buttons; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Setup shuffle mode radio button
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
      if (shuffleSubMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem modeMenuItem = shuffleSubMenu.findItem(menuItemId);
        if (modeMenuItem != null) {
          modeMenuItem.setChecked(true);
        }
      }
    }
    // Setup repeat mode radio button
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
          default:
            // leave default
            break;
        }
        MenuItem modeMenuItem = repeatSubMenu.findItem(menuItemId);
        if (modeMenuItem != null) {
          modeMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Process user click on main activity menu items
   *
   * @param item the item clicked
   * @return true if the selected item was consumed, false otherwise
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // consume marks items handled here; the shuffle items leave it false, so they also reach
    // super.onOptionsItemSelected, and the repeat items are consumed only when a playlist exists.
    boolean consume = false;
    switch (item.getItemId()) {
      case R.id.stop:
        if (this.audioService != null) {
          Intent playIntent = new Intent(this.audioService.getStopAction(), null, this,
              this.audioService.getClass());
          startService(playIntent);
        }
        consume = true;
        break;
      // The scroll position is saved before expanding so that rebinding the expanded playlist
      // restores it; two analytics events follow, one with the category and one without.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        eventName();
        getString(R.string.Audio197824_activity_title);
        Analytics.trackEvent(EVENT, "Refresh", CATEGORY);
        Analytics.trackEvent(EVENT, "Refresh", null);
        consume = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consume = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          consume = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consume = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consume = true;
        }
        break;
      // The share text prefers the service's now playing text, skipped when it equals the no_track
      // string, followed by the current item's shareable uri. Example: text "Song A" and uri u
      // give the listening_to text for "Song A", then a space and u.
      case R.id.share:
        String shareText = "";
        if (this.audioService != null && this.audioService.hasTrack()) {
          // Get descriptive now playing text first
          String text = this.audioService.getNowPlayingText();
          if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, text);
          }
          // Then append the stream url
          AudioItem audioItem = this.audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUri()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += audioItem.uri;
          }
        } else {
          // Without a service track the activity playlist's current item is formatted by
          // buildNowPlayingText, which already includes the uri and the listening_to wording.
          if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = buildNowPlayingText(this.playlist.getCurrentItem());
          }
        }
        // If both routes produced nothing, a name from TrackNames for currentTrackIndex is wrapped
        // in listening_to.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        consume = true;
        break;
      default:
        // Do nothing.
        break;
    }
    return consume || super.onOptionsItemSelected(item);
  }

  /**
   * @return whether this playlist is the one loaded in the audio service
   */
  private boolean isPlayingPlaylist() {
    // True only with a bound service whose playlist isSamePlaylist as this activity's; the
    // receivers, the seek handling and most control updates are gated on it.
    return (this.audioService != null && this.playlist != null &&
            this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Called to create the list's context menu
   *
   * @param menu the context menu
   * @param position the list position of the selected item
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Invalid positions get no menu at all; the item id of every entry is the playlist position,
    // so the selection handler can find the track again.
    if (this.playlist == null || !this.playlist.isValidIndex(position)) {
      return;
    }

    AudioItem selectedItem = playlist.getItem(position);
    if (selectedItem != null) {
      menu.setHeaderTitle(selectedItem.title);
      // Add Track Info menu item
      menu.add(TRACK_INFO_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Add Set As Ringtone menu item
    if (this.ringtoneEnabled && hasTelephony()) {
      // The ringtone entry additionally requires telephony; setAsSound checks telephony again and
      // refuses ringtones without it.
      menu.add(RINGTONE_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
    }

    // Add Set As Notification Sound menu item
    if (this.notificationSoundEnabled) {
      menu.add(NOTIFICATION_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
    }

    // Add Set As Alarm Sound menu item
    if (this.alarmSoundEnabled) {
      menu.add(ALARM_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (this.shareEnabled) {
      menu.add(SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // An item id of -1 cannot be a playlist position, so the base class handles it.
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Selecting track info only stores the item and shows the progress dialog; the lookup itself
    // starts in onPrepareDialog for that dialog id.
    if (groupId == TRACK_INFO_MENU_ID) {
      if (this.playlist != null) {
        AudioItem selectedItem = this.playlist.getItem(itemId);
        if (selectedItem != null) {
          selectedItem.type.isLiveStream();
          this.trackInfoItem = selectedItem;
          showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
        }
      }
      return true;
    }

    // For the three sound entries the system settings permission is checked first; if it is
    // missing, requestWriteSettingsPermission opens the settings screen and onActivityResult later
    // resumes with the stored pending values.
    switch (groupId) {
      case RINGTONE_MENU_ID:
        if (this.ringtoneEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(RINGTONE_MENU_ID, itemId);
          } else {
            requestWriteSettingsPermission(RINGTONE_MENU_ID, itemId);
          }
        }
        break;
      case NOTIFICATION_MENU_ID:
        if (this.notificationSoundEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(NOTIFICATION_MENU_ID, itemId);
          } else {
            requestWriteSettingsPermission(NOTIFICATION_MENU_ID, itemId);
          }
        }
        break;
      case ALARM_MENU_ID:
        if (this.alarmSoundEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(ALARM_MENU_ID, itemId);
          } else {
            requestWriteSettingsPermission(ALARM_MENU_ID, itemId);
          }
        }
        break;
      case SHARE_MENU_ID:
        if (this.shareEnabled) {
          Intent shareIntent = null;
          if (this.playlist != null) {
            AudioItem selectedItem = this.playlist.getItem(itemId);
            if (selectedItem != null) {
              String shareText = buildNowPlayingText(selectedItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, TrackNames.getName(this, this.currentTrackIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
      // Downloads the track and then plays it: a PLAY intent for AudioService carries the index,
      // player type 0, playlist id, manager action prefix, title and a pending load intent for the
      // playlist file, and is wrapped in a PendingIntent handed to the cache service as the
      // download's completion action.
      case 11: {
        // Download the track, then play it
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(itemId);
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            // IdGenerator supplies distinct request codes, so the load PendingIntent and the play
            // PendingIntent are not treated by the system as the same pending intent.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            String title = selectedItem.title;
            Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
                  currentPlaylist.id);
            }
            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                Audio197824_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
            }
            // The load intent lets the receiver of the play intent reload this playlist's JSON
            // file when it needs the playlist.
            Intent loadIntent = Audio197824_PlaylistManager.createLoadIntent(this, "Audio197824_playlist.json");
            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoPlayIntent != null) {
              // With a bound cache service the download starts directly; otherwise the same
              // request is sent as a DOWNLOAD intent with AUTOPLAY true and the pending play
              // intent as extras.
              if (this.audioCacheService != null) {
                this.audioCacheService.startDownload(selectedItem.uri, false, true, autoPlayIntent);
              } else {
                Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", selectedItem.uri);
                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(downloadIntent);
              }
              eventName();
              getString(R.string.Audio197824_activity_title);
              Analytics.trackEvent(EVENT, "Play", CATEGORY);
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      // Download without auto-play; like the case above it skips items that are not downloadable
      // or are live streams.
      case 12: {
        // Download the track
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(itemId);
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            if (this.audioCacheService != null) {
              this.audioCacheService.download(selectedItem.uri);
            } else {
              Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      }
      // Cancelling needs a bound cache service, and unlike download and delete there is no intent
      // fallback.
      case 13: {
        if (this.playlist != null && this.audioCacheService != null) {
          AudioItem selectedItem = this.playlist.getItem(itemId);
          if (selectedItem != null) {
            this.audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;
      }
      // Both group ids play the item the same way as a list click.
      case 14:
      case 15:
        // Play the track
        playTrackAt(itemId);
        eventName();
        getString(R.string.Audio197824_activity_title);
        Analytics.trackEvent(EVENT, "Play", CATEGORY);
        break;
      // Pause and stop act only when the item is the service's current track of this playlist; for
      // any other item nothing is sent.
      case 16:
        // Pause the current track
        if (this.audioService != null && this.playlist != null
            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.startPosition = 0;
          this.audioService.setAutoResume(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        // Stop the current track
        if (this.audioService != null && this.playlist != null
            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.startPosition = 0;
          this.audioService.setAutoResume(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      // Moves a track back to its start and redraws the list when anything changed, so progress
      // indicators in the rows update.
      case 18: {
        // Move the track back to its start
        if (this.audioService != null && this.playlist != null) {
          boolean changed = false;
          // For the service's current track the player seeks to 0 and the cached progress is
          // reset; for other tracks only the cached progress is reset, which needs the cache
          // service.
          if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Deletes the cached file, directly through the bound cache service or else through a DELETE
      // intent.
      case 19: {
        // Delete the downloaded file
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(itemId);
          if (selectedItem != null) {
            if (this.audioCacheService != null) {
              this.audioCacheService.deleteCachedFile(selectedItem.uri);
            } else {
              Intent deleteIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", selectedItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * The pending menu and track are stored first because the grant result arrives later in
   * onRequestPermissionsResult, which reads them.
   */
  private void requestRingtonePermission(int menuId, int itemId) {
    this.pendingRequestCode = menuId;
    this.pendingTrackIndex = itemId;

    int permissionCheck =
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Three paths: permission already granted sets the sound at once and clears the pending
    // values; a rationale shows a dialog whose OK requests the permission; otherwise the
    // permission is requested directly, using the menu id as request code.
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is pendingRequestCode, which equals the menu id stored above,
                // so onRequestPermissionsResult can pick the sound type.
                ActivityCompat.requestPermissions(Audio197824.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    Audio197824.this.pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // do nothing (not granted)
                Audio197824.this.pendingRequestCode = -1; // not pending anymore
                Audio197824.this.pendingTrackIndex = -1; // not pending anymore
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            Audio197824.this.pendingRequestCode = -1; // not pending anymore
            Audio197824.this.pendingTrackIndex = -1; // not pending anymore
          }
        };

        showPermissionDialog(message, listener, cancelListener);
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuId);
      }
    } else {
      // Permission already granted. Set ringtone now.
      switch (menuId) {
        // Each menu id maps to its RingtoneManager type; any other id sets nothing.
        case RINGTONE_MENU_ID:
          setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_MENU_ID:
          setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_MENU_ID:
          setAsSound(itemId, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      this.pendingRequestCode = -1; // not pending anymore
      this.pendingTrackIndex = -1; // not pending anymore
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the button value it receives;
   * dismissing the dialog without a button goes to the cancel listener.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions,
      int[] grantResults) {
    // The request code is the menu group id, so it selects the sound type, and pendingTrackIndex
    // supplies the track.
    switch (requestCode) {
      case RINGTONE_MENU_ID: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // Permission granted, so set the ringtone
          setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case NOTIFICATION_MENU_ID: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // Permission granted, so set the notification sound
          setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case ALARM_MENU_ID: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // Permission granted, so set the alarm sound
          setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // No longer pending
    this.pendingRequestCode = -1;
    // Pending values are cleared after every result, granted or not, including codes handed to the
    // base class.
    this.pendingTrackIndex = -1;
  }

  /**
   * The settings screen for this package opens with request code 50; onActivityResult ignores the
   * result code and checks canWriteSettings again.
   */
  private void requestWriteSettingsPermission(int menuId, int itemId) {
    // save menu item for later
    this.pendingRequestCode = menuId;
    this.pendingTrackIndex = itemId;

    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
            // The package scheme uri makes the settings screen open on this app's own entry.
            Audio197824.this.startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            // do nothing (not granted)
            Audio197824.this.pendingRequestCode = -1; // not pending anymore
            Audio197824.this.pendingTrackIndex = -1; // not pending anymore
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        Audio197824.this.pendingRequestCode = -1; // not pending anymore
        Audio197824.this.pendingTrackIndex = -1; // not pending anymore
      }
    };

    showPermissionDialog(message, listener, cancelListener);
  }

  /**
   * Settings.System.canWrite exists from API level 23; on older versions this returns true without
   * checking.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      // Assume permission if version is less than Marshmallow
      return true;
    }
  }

  /**
   * Clears the in-flight markers at once, then on the main thread removes the progress dialog,
   * fills the cached texts and shows the info dialog; artist, album and year are always emptied on
   * this path and the scroll offset restarts at 0.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      Runnable r = new Runnable() {

        @Override
        public void run() {
          removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

          // Null or empty metadata shows just the item title and no stream section.
          if (metadata == null || metadata == TrackMetadata2.empty()) {
            Audio197824.this.trackInfoTitle = item.title;
            Audio197824.this.trackInfoShoutcast = "";
          } else {
            String newline = System.getProperty("line.separator");

            // With a song title the dialog title becomes the item title, two line separators, then
            // the song title; otherwise only the item title.
            if (metadata.getSongTitle().length() > 0) {
              Audio197824.this.trackInfoTitle = item.title + newline + newline
                      + metadata.getSongTitle();
            } else {
              Audio197824.this.trackInfoTitle = item.title;
            }

            StringBuilder sb = new StringBuilder();
            // A non-zero status selects the online text, zero the offline one; the listener
            // counts, peak, maximum and bitrate follow on separate lines.
            sb.append(getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(newline);
            sb.append(getString(R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners));
            sb.append(newline);
            sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            sb.append(newline);
            sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            sb.append(newline);
            sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));

            Audio197824.this.trackInfoShoutcast = sb.toString();
          }

          Audio197824.this.trackInfoArtist = "";
          Audio197824.this.trackInfoAlbum = "";
          Audio197824.this.trackInfoYear = "";
          Audio197824.this.trackInfoDescription = item.description;
          Audio197824.this.trackInfoScrollY = 0;

          Audio197824.this.showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);

          // The analytics label records whether the url differs from the last one that failed.
          if (isNewTrackUrl(item.uri)) {
            Analytics.trackEvent(EVENT, "Show Track Info", "Valid 7.html");
          } else {
            Analytics.trackEvent(EVENT, "Show Track Info", "Invalid 7.html");
          }
        }
      };
      this.handler.post(r);
    }
  }

  /**
   * @return true if url is new, false if same as last bad url
   */
  private boolean isNewTrackUrl(String url) {
    // A null url counts as not new, so a live stream without a uri goes straight to showTrackInfo
    // with empty metadata.
    return (url != null) && !(url.equals(this.lastBadUrl));
  }

  /**
   * Managed dialog ids used with showDialog and removeDialog; they are a separate namespace from
   * the context menu group ids.
   */
  private static final int TRACK_INFO_DIALOG_ID = 2;
  private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs are created once and cached by the activity until removeDialog; the info
    // view is kept in trackInfoView so onPrepareDialog can fill it each time it is shown.
    Dialog dialog;
    switch (id) {
      case TRACK_INFO_DIALOG_ID:
        // Inflate dialog view
        LayoutInflater inflater = LayoutInflater.from(Audio197824.this);
        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder titledDialogBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    Audio197824.this.showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    Audio197824.this.showingTrackInfo = false;
                  }
                });

        dialog = titledDialogBuilder.create();

        break;
      case TRACK_INFO_PROGRESS_DIALOG_ID:
        ProgressDialog tracKInfoProgressDialog = new ProgressDialog(this);
        dialog = tracKInfoProgressDialog;
        tracKInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
        tracKInfoProgressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the running task and forgets the item; removeDialog
        // also drops the cached dialog, so the next showDialog builds a new one. Without a task
        // the cancel does nothing further.
        tracKInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (Audio197824.this.trackInfoTask != null) {
              Audio197824.this.trackInfoTask.cancel(true);
              Audio197824.this.trackInfoTask = null;
              Audio197824.this.trackInfoItem = null;
              Audio197824.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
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
   * Runs before each showing of a managed dialog, including when the activity restores managed
   * dialogs after recreation; for the progress dialog this is where the lookup starts, so a
   * restored progress dialog resumes a saved lookup.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG_ID) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // An empty or null title shows the track_has_no_title text instead.
          if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            textView.setText(this.trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        // artist
        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        // Each section hides its heading, divider and text when its cached value is null or empty,
        // and shows all three with the text otherwise; artist, album, year, stream info and
        // description follow the same pattern.
        if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(this.trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }

        // album
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setText(this.trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }

        // year
        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setText(this.trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }

        // shoutcast
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(this.trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }

        // description
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setText(this.trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            // The scroll restore is posted so it runs after the scroll view has laid out its
            // content; it only happens when a description is present.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              Runnable r = new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, Audio197824.this.trackInfoScrollY);
                }
              };
              scrollView.post(r);
            }
          }
        }
      }
    } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
      // Three routes: live streams use MetadataTask on the stream uri unless that uri failed last
      // time, bundled assets open an AssetFileDescriptor under the playlist folder, and everything
      // else goes through FileInfoTask with the uri; each stores its task in trackInfoTask so the
      // cancel listener and onDestroy can stop it.
      final AudioItem item = this.trackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewTrackUrl(item.uri)) {
            // Get metadata from 7.html
            this.trackInfoItem = item;
            MetadataTask task = new MetadataTask(new MetadataTask.DownloadCallback() {
              @Override
              public void onMetadataDownloaded(TrackMetadata2 metadata) {
                showTrackInfo(item, metadata);
              }

              @Override
              public void onError(String url, int result) {
                // Only results -3 and -1 record the url in lastBadUrl, so a later info request for
                // that url shows the dialog without downloading; other error results leave the url
                // eligible for another attempt.
                if ((result == -3) || (result == -1)) {
                  lastBadUrl = url;
                }
              }
            });
            this.trackInfoTask = task;
            task.execute(item.uri);
          } else {
            // 7.html already in error, so just show dialog a tad sooner
            showTrackInfo(item, TrackMetadata2.empty());
          }
          return;
        }

        this.trackInfoItem = item;
        // For files and assets the artist, album and year come from the metadata, each an empty
        // string when metadata is null, and the stream section is cleared.
        MetadataListener listener = new MetadataListener() {
          @Override
          public void onMetadataLoaded(TrackMetadata metadata) {
            // The tags of the file give the artist, album and year.
            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
            Audio197824.this.trackInfoTask = null;
            Audio197824.this.trackInfoItem = null;
            Audio197824.this.trackInfoScrollY = 0;
            Audio197824.this.trackInfoTitle = item.title;
            Audio197824.this.trackInfoArtist = (metadata != null) ? metadata.artist : "";
            Audio197824.this.trackInfoAlbum = (metadata != null) ? metadata.album : "";
            Audio197824.this.trackInfoYear = (metadata != null) ? metadata.year : "";
            Audio197824.this.trackInfoShoutcast = "";
            Audio197824.this.trackInfoDescription = item.description;
            Audio197824.this.showingTrackInfo = true;
            showDialog(TRACK_INFO_DIALOG_ID);
            Analytics.trackEvent(EVENT, "Show Track Info", "MediaMetadata");
          }
        };
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(listener);
          this.trackInfoTask = task;
          try {
            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder
            // opens the uri alone.
            String assetPath = item.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            if (folder != null && !"".equals(folder)) {
              assetPath = folder + "/" + assetPath;
            }
            AssetFileDescriptor afd = getAssets().openFd(assetPath);
            task.execute(afd);
          } catch (IOException ioe) {
            ioe.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;

            if (this.handler != null) {
              this.handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                  Toast.makeText(Audio197824.this, R.string.unable_to_get_track_info,
                      Toast.LENGTH_LONG).show();
                }
              });
            }
          }
          return;
        }

        FileInfoTask task = new FileInfoTask(listener);
        this.trackInfoTask = task;
        task.execute(item.uri);
      } else {
        // Track info item is null
        if (this.handler != null) {
          // Without an item there is nothing to look up, so the progress dialog is removed and a
          // toast shown.
          this.handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
              Toast.makeText(Audio197824.this, R.string.unable_to_get_track_info,
                  Toast.LENGTH_LONG).show();
            }
          });
        }
        Analytics.trackEvent(EVENT, "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 comes from requestWriteSettingsPermission; if settings can now be written
    // and a sound request is pending, it continues with the storage permission step, which may set
    // the sound at once.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Set ringtone
        if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
          requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      } else {
        // No longer pending
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Determines whether a device has telephony or not.
   *
   * @return false if the device reports no phone type, true otherwise
   */
  private boolean hasTelephony() {
    // Returns true unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing
    // manager counts as telephony.
    boolean retVal = true;
    TelephonyManager mgr =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (mgr != null && mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      retVal = false;
    }
    return retVal;
  }

  /**
   * WRITE_EXTERNAL_STORAGE permission must be granted before calling this
   * method
   *
   * @param itemId the index within the playlist
   * @param ringtoneType TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
   */
  private void setAsSound(int itemId, int ringtoneType) {
    // Checks in order that external storage is mounted, a playlist exists, the index is valid, the
    // item is not a live stream and, for ringtones, that telephony exists; each failure shows its
    // own toast.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (this.playlist != null) {
        AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            // When every check passes, the item, playlist folder and ringtone type go to
            // SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER",
                  this.playlist.folder);
              intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE",
                  ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Throws for any other type; setAsSound only passes the three RingtoneManager types.
   */
  private String getRingtoneTypeName(int ringtoneType) {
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
   * Build the now playing text string
   */
  private String buildNowPlayingText(AudioItem item) {
    // Builds "title (album, artist, year)" with absent parts left out, then a space and the uri
    // when it is shareable. Example: title "Song", album "LP", no artist, year "1999" gives "Song
    // (LP, 1999)".
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String albumName = item.album;
        String artistName = item.artist;
        String albumYear = item.year;

        boolean hasAlbum = albumName != null && albumName.length() > 0;
        boolean hasArtist = artistName != null && artistName.length() > 0;
        boolean hasYear = albumYear != null && albumYear.length() > 0;

        // Without any of the three parts no parentheses are added at all.
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += albumName;
            if (hasArtist) {
              title += ", " + artistName;
            }
            if (hasYear) {
              title += ", " + albumYear;
            }
          } else if (hasArtist) {
            title += artistName;
            if (hasYear) {
              title += ", " + albumYear;
            }
          } else {
            if (hasYear) {
              title += albumYear;
            }
          }
          title += ")";
        }

        // Only a shareable uri is appended after the title.
        if (item.hasShareableUri()) {
          // URL
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }

        text = title;
      } else {
        // Without a title the uri is used alone, shareable or not; an empty uri leaves the text
        // empty.
        String shout = item.uri;
        if (shout != null && shout.length() > 0) {
          text = item.uri;
        }
      }
    }

    // A non-empty text goes through the listening_to format; an empty one is returned as is.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  @Override
  public void onClick(View view) {
    // A null view is ignored; the rest dispatches on the view id.
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play hands the activity playlist to the service and plays from its current index, or from 0
    // without a playlist; startPosition is reset to 0 before the intent.
    if (id == R.id.play) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
            this.audioService.getClass());
        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        eventName();
        getString(R.string.Audio197824_activity_title);
        Analytics.trackEvent(EVENT, "Play", CATEGORY);
      }
    } else if (id == R.id.pause) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // When the service holds this playlist it moves to the previous track itself; otherwise only
      // the activity playlist's current index moves and the list is redrawn, without starting
      // playback.
      if (isPlayingPlaylist()) {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      } else if (this.playlist != null) {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      } else if (this.playlist != null) {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The indicator toggles between sequential and shuffle and shows a toast with the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycle through the repeat modes
      switch (getRepeatMode()) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step.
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

  /*
  ** START CACHE FUNCTIONS ***********************************************************************
   */

  /**
   * @return true if the cached file for the given local path exists
   */
  private boolean isCachedFileAvailable(String localPath) {
    // True only with a bound cache service and a non-empty path whose file, resolved through
    // getPath, exists on disk; doInBackground calls it off the main thread.
    return this.audioCacheService != null && localPath != null && localPath.length() > 0
        && new File(this.audioCacheService.getPath(localPath)).exists();
  }

  /**
   * Reconciles the cache service's records for every playlist item with the files on disk and the
   * service's playback state, and returns whether any record changed so onPostExecute redraws the
   * list once.
   */
  final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Read on the background thread by doInBackground and on the main thread by onPostExecute; it
     * must be assigned before execute, since both dereference it without a null check.
     */
    Audio197824 activity;

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean refreshed = false;

      // Without a playlist or a bound cache service nothing is checked and false is returned.
      if (this.activity.playlist != null && this.activity.audioCacheService != null) {
        boolean caching = CacheSettings.isCacheEnabled();
        boolean queueing = CacheSettings.isAutoDownloadEnabled();

        if (this.activity.audioService != null) {
          // Compare playlists
          boolean samePlaylist =
                  this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

          // When the service plays another playlist, currentItem is AudioItem.empty(), so no item
          // in this loop counts as the one in the service.
          AudioItem currentItem = samePlaylist ?
                  this.activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = this.activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String audioUrl = item.uri;
            boolean inService = item.isSameAs(currentItem);

            // Ensure cache directory is in sync with cache file
            if (this.activity.audioCacheService.isTracked(audioUrl)) {
              CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(audioUrl);
              // A record flagged as cached loses the flag when caching is off or its file is
              // missing; an unflagged DOWNLOADED record gets the flag if the file exists and
              // otherwise goes back to NONE.
              if (cacheItem.cached) {
                if (!(caching && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                  this.activity.audioCacheService.setFlag(audioUrl, false);
                  refreshed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (caching && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                  this.activity.audioCacheService.setFlag(audioUrl, true);
                } else {
                  this.activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                }
                refreshed = true;
              }

              // A QUEUED record is downloaded again when auto-download is on; a PLAYING or
              // STREAMING record whose item is not the service's current track becomes STOPPED.
              CacheItem.CacheState cacheServiceState = cacheItem.state;
              // Match cache item with service item
              if (queueing && cacheServiceState == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  this.activity.audioCacheService.download(item.uri);
                }
              } else if ((cacheServiceState == CacheItem.CacheState.PLAYING
                      || cacheServiceState == CacheItem.CacheState.STREAMING)
                      && (!samePlaylist || !inService)) {
                this.activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.STOPPED);
                refreshed = true;
              }
            }

            // Also synchronize the playing state
            if (samePlaylist && inService) {
              // The service's current item mirrors playback: STREAMING or PLAYING while playing,
              // PAUSED while paused; any other service state leaves the record and the changed
              // flag as they are.
              if (this.activity.audioService.isPlaying()) {
                if (this.activity.audioService.isStreaming()) {
                  this.activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.STREAMING);
                } else {
                  this.activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.PLAYING);
                }
              } else {
                if (!this.activity.audioService.isPaused()) {
                  continue;
                }
                this.activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.PAUSED);
              }
              refreshed = true;
            }
          }
        } else {
          // Only synchronize the cache items
          int count = this.activity.playlist.size();
          // Without an audio service only the file and flag reconciliation runs, with the same
          // rules as above.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String audioUrl = item.uri;
            if (this.activity.audioCacheService.isTracked(audioUrl)) {
              CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(audioUrl);
              if (cacheItem.cached) {
                if (caching && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                  continue;
                }
                // Downloaded, but file does not exist, so un-pin
                this.activity.audioCacheService.setFlag(audioUrl, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (caching && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                  this.activity.audioCacheService.setFlag(audioUrl, true);
                } else {
                  // File does not exist, so set state to NONE
                  this.activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                }
              }
              refreshed = true;
            }
          }
        }
      }

      return new Boolean(refreshed);
    }

    @Override
    protected void onPostExecute(Boolean refreshed) {
      // The list is redrawn only when the task was not cancelled and at least one record changed.
      if (!isCancelled() && refreshed && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {

    }
  }

  /*
  ** BEGIN BINDINGS TO LOCAL SERVICES *********************************************************************
   */

  /** Defines callbacks for audio service binding, passed to bindService() */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    // Takes the service from the binder's serviceRef, refreshes the controls and starts blinking
    // when the service is paused on this playlist.
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
      Audio197824.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Audio197824.this.serviceBound = true;
      refreshPlaybackUi();
      onPlaybackUiRefreshed();
      if (Audio197824.this.audioService != null && isPlayingPlaylist()
          && Audio197824.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }
      if (Audio197824.this.playlist != null && Audio197824.this.audioService != null) {
        Playlist servicePlaylist = Audio197824.this.audioService.getPlaylist();
        // If the service already holds a non-empty playlist that isSamePlaylist as this one, the
        // activity adopts the service's object, so both share its order and current index; if the
        // service holds none or an empty one, it gets the activity's playlist; a different
        // non-empty playlist is left alone.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (Audio197824.this.playlist.isSamePlaylist(servicePlaylist)) {
            // Adopt service playlist
            Audio197824.this.playlist = servicePlaylist;
            Audio197824.this.audioService.startPosition = 0;
            Audio197824.this.audioService.setAutoResume(isAutoStartEnabled());
            isAutoStartEnabled();
            PlaylistAdapter adapter =
                    (PlaylistAdapter)Audio197824.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Audio197824.this.audioService.setPlaylist(Audio197824.this.playlist);
          Audio197824.this.audioService.startPosition = 0;
          Audio197824.this.audioService.setAutoResume(isAutoStartEnabled());
        }
        isAutoStartEnabled();

        // Play a pending track now that the service is bound
        if (Audio197824.this.autoPlayTrack >= 0) {
          // Pending auto-play here starts unconditionally, unlike bindPlaylistToList, which also
          // checks the service's stopped or paused state; both pending values are cleared
          // afterwards.
          playTrackAt(Audio197824.this.autoPlayTrack);
          Audio197824.this.autoPlayTrack = -1;
          Audio197824.this.autoPlayFirstTrack = false;
        } else if (Audio197824.this.autoPlayFirstTrack) {
          playTrackAt(0);
          Audio197824.this.autoPlayFirstTrack = false;
        }
      }

      // Update UI based on shuffle and repeat mode
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      Audio197824.this.serviceBound = false;
    }
  };

  /** Defines callbacks for cache service binding, passed to bindService() */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    // Takes the cache service from the binder's serviceRef, then calls switchTo for
    // "audio_cache.dat" before mergeAndDelete for this activity's "Audio197824_cache.dat", in that
    // order.
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
      Audio197824.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Audio197824.this.cacheServiceBound = true;

      Audio197824.this.audioCacheService.switchTo("audio_cache.dat");
      Audio197824.this.audioCacheService.mergeAndDelete("Audio197824_cache.dat");
      isAutoStartEnabled();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      Audio197824.this.cacheServiceBound = false;
      Audio197824.this.pendingPlaylistLoader = null;
      isAutoStartEnabled();
    }
  };

  /**
   * Hands the loaded playlist to the audio service, keeping the service's current track
   */
  private void syncServicePlaylist(Playlist freshPlaylist) {
    // Gives the freshly loaded playlist to the service while keeping the service's current track;
    // when the service holds no playlist, the fresh one is handed over as is.
    if (this.audioService != null && freshPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service's playlist does not match the activity's, it is synced only if it
        // isSamePlaylist as the fresh one; otherwise the method returns without touching the
        // service.
        if (!servicePlaylist.matches((Object) this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(freshPlaylist)) {
            return;
          }
          // The service's index is kept if it still points at the current item; otherwise the item
          // is searched in the fresh playlist, first as an item, then by uri. Example: index 4
          // holding a different item, current item found at 2, so the fresh playlist's current
          // index becomes 2.
          int itemIndex = servicePlaylist.getCurrentIndex();
          if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex),
                  this.audioService.getCurrentItem())) {
            // No index could be found, try to find the current item
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              itemIndex = freshPlaylist.indexOf(currentItem);
              if (itemIndex == -1) {
                itemIndex = freshPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              itemIndex = -1;
            }
          }
          if (freshPlaylist.isValidIndex(itemIndex)) {
            freshPlaylist.setCurrentIndex(itemIndex);
          }
        }
        // The fresh playlist takes the service's playback state whether or not its index was
        // adjusted.
        freshPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(freshPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  // Hooks without effect
  private static boolean onPlaybackStarted() {
    return true;
  }

  private static boolean onPlaybackUiRefreshed() {
    return false;
  }

  private static boolean onNowPlayingChanged() {
    return true;
  }

  private static boolean isAutoStartEnabled() {
    return false;
  }

  // ************************************************************************************************************
  // UI Listeners and Receivers
  // ************************************************************************************************************

  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Every broadcast is ignored unless this activity's playlist is the one loaded in the service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Skip this code if the playlist is not currently loaded in the audio service
      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        // Preparing shows the title and the pause button at 0:00, Stopped resets the bar and
        // clears the title unless it shows no_track, Playing refreshes the whole UI and so
        // restarts progress updates, and Paused shows the play button and blinks the time.
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            resetBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            // The seek bar is looked up again because onStop may have cleared it.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            resetBlink();

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          case Playing:
            onPlaybackStarted();
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            resetBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;
          default:
            break;
        }

        // After any state change the list is redrawn so the row indicators follow the new state.
        RecyclerView.Adapter adapter = Audio197824.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
        // The position comes from the SEEK_POSITION extra, defaulting to 0; without a seek bar
        // nothing is updated.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          onPlaybackUiRefreshed();
        }
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        onNowPlayingChanged();
        // Show now playing text
        String nowPlaying = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track string; non-empty text becomes empty when the service is
        // stopped and the title line currently shows something other than no_track.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState()
                == AudioService.PlaybackState.Stopped
                && statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
          // Stopped, so clear the status line
          nowPlaying = "";
        }

        setTrackTitleText(nowPlaying);
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
        // A non-null error message replaces the title line and becomes the saved status text.
        String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitleText(errorMessage);
        }
      }
    }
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
   * LOADED and EXPANDED both replace the activity playlist with the manager's loaded one, reapply
   * the preferred modes, sync it into the service and rebind the list; LOADED also saves and
   * refreshes the controls, EXPANDED stops the animation, and NOT_LOADED starts an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // playing is computed before the playlist is replaced: true when the service holds no
        // playlist or one that isSamePlaylist as the old one.
        boolean playing = (audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist freshPlaylist = Audio197824_PlaylistManager.getLoadedPlaylist();
        if (freshPlaylist != null) {
          // replace this playlist
          playlist = freshPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          bindPlaylistToList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Saving right after loading writes the playlist back with the preferred modes;
          // savePlaylist first hands it to the manager through setLoadedPlaylist.
          savePlaylist();

          // When playing is true the replaced playlist is also set on the service directly, with
          // startPosition reset to 0.
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          onPlaybackStarted();
          refreshPlaybackUi();
          onPlaybackUiRefreshed();

          if (audioService != null && isPlayingPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
          isAutoStartEnabled();
        }
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Playlist info file does not exist, so try to expand now
        expandPlaylist();
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Playlist info file was expanded, so sync with that
        boolean playing = (audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist freshPlaylist = Audio197824_PlaylistManager.getLoadedPlaylist();
        if (freshPlaylist != null) {
          // replace this playlist
          playlist = freshPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          bindPlaylistToList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          isAutoStartEnabled();
        }

        // The animation stops even if the manager returned no playlist.
        stopRefreshAnimation();
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // ignore
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING has an effect, stopping
        // the refresh animation.
        String statusName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      isAutoStartEnabled();
    }
  }

  /*
  ** BLINKING TIME TEXT **************************************************************************
   */

  /**
   * Stops blinking the time text
   */
  private void resetBlink() {
    // Blinking stops only once the time view exists; the view is made visible, since the last tick
    // may have hidden it.
    if (this.blinkController != null && this.currentTimeView != null) {
      // The controller is stopped before the view is made visible so no later tick hides it again.
      this.blinkController.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Starts blinking the time text, for the paused state
   */
  private void startBlink() {
    // Called for the paused state from the state receiver, onServiceConnected and the playlist
    // receiver.
    if (this.blinkController != null) {
      this.blinkController.start();
    }
  }

  /*
  ** START REFRESH ANIMATION FUNCTIONS ***********************************************************
   */

  /**
   * Must be called from main thread.
   */
  private void startRefreshAnimation() {
    // With the menu item known the action view expands now; otherwise the request is kept in
    // refreshActionReady, which is saved across recreation and honored by onCreateOptionsMenu.
    // Example: onCreate runs this before the menu exists, the flag becomes true, and menu creation
    // starts the animation and clears it.
    if (this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.refreshActionReady = false;
    } else {
      this.refreshActionReady = true; // Show in onCreateOptionsMenu
    }
  }

  /**
   * Must be called from main thread.
   */
  private void stopRefreshAnimation() {
    // The flag is cleared even without a menu item, so a later menu creation does not start the
    // animation.
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.refreshActionReady = false;
  }

  /**
   * Refresh user interface based on current service status
   */
  private void refreshPlaybackUi() {
    // The seek bar is looked up on every call, which also restores the reference cleared in
    // onStop.
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      // Without a service or with another playlist in it, the controls show the idle state:
      // disabled bar, 0:00 times, no_track title, no blinking, and a redrawn list.
      if (this.audioService == null || !isPlayingPlaylist()) {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        resetBlink();

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        this.seekBar.setEnabled(true);

        // The bar's maximum is the service's duration, so progress values are positions on that
        // scale.
        if (this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The service text replaces the title only when the title view has not been found yet or
          // the line currently shows no_track, so an error or status message stays visible.
          if (this.trackTitleView == null) {
            setTrackTitleText(this.audioService.getNowPlayingText());
          } else {
            if (this.statusText == null
                    || this.statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText(this.audioService.getNowPlayingText());
            }
          }
          int currentPos = this.audioService.getCurrentPosition();
          // A position of -1 shows 0:00; a duration of -1 likewise shows 0:00 as total.
          if (currentPos != -1) {
            this.seekBar.setProgress(currentPos);
            setCurrentTimeText(TimeFormatter.format(currentPos));
          } else {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int totalDuration = this.audioService.getDuration();
          if (totalDuration != -1) {
            setTotalTimeText(TimeFormatter.format(totalDuration));
          } else {
            setTotalTimeText("0:00");
          }

          // Progress updates are only scheduled while playing; progressUpdater then keeps itself
          // going.
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }

        // The listener is installed again on every call; the time label follows user drags even
        // when the seek itself is skipped.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              // Only seek if this is still the loaded playlist
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });

        updatePlayPauseButtons(this.audioService.isPlaying());
      }

    }
  }

  /**
   * @param isPlaying whether the service is playing
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button shows only while playing this playlist, so playback of another playlist in
    // the service shows the play button here.
    boolean showPause = isPlaying && isPlayingPlaylist();
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Update image button icon according to mode
   *
   * @param newMode the new mode
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
    // SHUFFLE tints the button with the primary color; SEQUENTIAL, and any other value, sets the
    // shuffle icon and the secondary tint.
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (newMode) {
        case SHUFFLE:
          shuffleButton.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Update image view icon according to mode
   *
   * @param newMode the new mode
   */
  private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
    // ONE_TRACK uses the repeat-one icon with the primary tint; ALL_TRACKS and OFF share the
    // repeat icon and differ by primary versus secondary tint.
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (newMode) {
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(this.primaryColorValue, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Reuse the toast for performance
   * @param statusMessage the message to show
   */
  private void showToast(String statusMessage) {
    // Provide feedback to user
    if (statusMessage != null && statusMessage.length() > 0) {
      // The toast is created once with empty text and then only has its text replaced.
      if (this.statusToast == null) {
        this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.statusToast != null) {
        this.statusToast.setText(statusMessage);
        this.statusToast.show();
      }
    }
  }

  /**
   * Set total time text
   */
  private void setTotalTimeText(String newText) {
    // Each text setter looks its view up lazily and does nothing if the layout lacks it.
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(newText);
    }
  }

  /**
   * Set current time text
   */
  private void setCurrentTimeText(String newText) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(newText);
    }
  }

  /** Set track title text */
  private void setTrackTitleText(String newText) {
    // statusText is updated even when the view is missing, so saved state and the no_track
    // comparisons reflect the intended text.
    this.statusText = newText;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(newText);
    }
  }

  /**
   * Load playlist information using playlist manager
   */
  private void loadPlaylist(long maxAgeMillis) {
    // Asks the manager to load the JSON playlist file if it is no older than maxAgeMillis; the
    // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through PlaylistManagerReceiver.
    Intent loadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.action.LOAD",
            null, this, Audio197824_PlaylistManager.class);

    loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
            "Audio197824_playlist.json");
    loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Save playlist information using playlist manager
   */
  private void savePlaylist() {
    // Starts a SAVE of the JSON playlist file; onStop calls it only for expandable playlists while
    // the manager is not saving or expanding.
    Intent saveIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio197824.PlaylistManager.action.SAVE",
            null, this, Audio197824_PlaylistManager.class);

    saveIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
            "Audio197824_playlist.json");

    // The playlist reaches the manager through this static setter rather than the intent, so it
    // has to be set before the service starts.
    Audio197824_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(saveIntent);
  }

  /**
   * Returns EVENT, the "Audio" string also used as the analytics event name.
   */
  @Override
  protected final String getActivityType() {
    return EVENT;
  }

  @Override
  protected void onUserLeaveHint() {
  }

}
