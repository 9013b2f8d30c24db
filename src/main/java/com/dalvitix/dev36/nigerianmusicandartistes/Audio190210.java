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
 *  This audio activity shows a playlist in a RecyclerView together with a
 *  "music_controls.xml" layout that provides the player UI (play, pause,
 *  previous, next, shuffle and repeat buttons, track title, times and a SeekBar).
 */
public class Audio190210 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

  private static boolean autoPlayWhenConnected = true;

  // resolves the activity's theme
  private static AndromoActivity.ThemeResolver adSupport = new AndromoActivity.ThemeResolver();

  // listen for the playback service's messages
  private AudioServiceReceiver serviceReceiver;

  //  listen for events from ringtone service
  private SetRingtoneReceiver ringtoneReceiver;

  // listen for events from playlist manager
  private PlaylistManagerReceiver playlistReceiver;

  // local broadcaster for audio service messages and other messages
  private LocalBroadcastManager localBroadcast;

  // track to start playing once the playlist and service are ready (if >= 0)
  private int autoPlayIndex = -1;

  // state of track info display, saved in bundle
  boolean showingTrackInfo;

  /**
   * Saved in the bundle. When false, onRestart returns early and onStop never asks for the
   * playlist to be saved.
   */
  private boolean playlistExpandable;
  /**
   * When true, bindPlaylistAdapter or onServiceConnected starts track 0 and then clears it.
   */
  private boolean autoPlayPending;
  
  /* the playlist/play-queue */
  private Playlist playlist;

  // cleared when the cache service disconnects
  private TrackInfoLoader cacheObserver;

  // current play time display and total time display
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;

  /* the title bar above the seek bar in the layout */
  private TextView trackTitleView;

  /* the play and pause buttons in the layout */
  private ImageButton playButton;
  private ImageButton pauseButton;

  // index used for the default share text
  int shareTitleIndex = -1;

  // a shared toast instance for showing the notice that the repeat mode has changed
  private Toast toast = null;

  // colors for play/pause buttons and play time and shuffle/repeat icons
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  
  // color for the controls bar
  private int controlsColor;

  // the connection to the audio playback service
  private AudioService audioService;

  private PlayerType playerType = PlayerType.STREAM;

  /* make sure we bind to the service only once */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /* enable/disable GUI operations */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;

  /* keep track of blink state */
  private boolean blinkOn = false;

  /* Track the Refresh menu item to show progress during expansion.
   * Null if the menu item doesn't exist.
  */
  private MenuItem refreshMenuItem;
  /**
   * Set when progress is requested before the refresh menu item exists; onCreateOptionsMenu starts
   * the progress then.
   */
  private boolean startProgressWhenReady;

  /* True if the Refresh menu item is shown. */
  private boolean needRefresh;

  /* name of the analytics event for this activity */
  private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

  /**
   * A handler for posting UI work.
   */
  private final Handler handler = new Handler();

  // Android nonconfig instance retention
  private boolean configChanging;

  // display rotation when created
  private int rotation = -1;

  // saved instance bundle keys
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String LAST_BAD_7HTML = "LastBad7Html";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATUS_TEXT = "StatusText";

  // used for Get Track Info
  AudioItem pendingItem;
  TrackInfoTask infoTask;
  /**
   * volatile makes a write from any thread visible to the others. A track uri equal to it skips
   * the metadata fetch.
   */
  volatile String lastInvalidPage;

  // data for Track Info display
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  // view for track info display
  private View trackInfoView;
  
  // the text shown as track title
  private String statusText;

  // an asynchronous task that syncs the playlist with the audio cache
  private CacheSyncTask cacheTask;

  // the playlist recycler view and its layout manager
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;

  // AudioCacheServiceReceiver -- placeholder receiver
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // AudioServiceReceiver -- receive broadcast messages from the audio service
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // ignore actions unless the service plays this playlist
      boolean acceptAction = isPlayingPlaylist();
      // Broadcasts from a service playing another playlist are dropped, so these controls keep
      // their idle state.
      if(!acceptAction) return;

      if("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

        // valueOf throws NullPointerException if the STATE extra is missing, and
        // IllegalArgumentException for an unknown name.
        switch(AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            // get and display the track title from the service
            if(audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            // show that this is playing and reset the blink timer
            setPlayPauseVisibility(true);
            resetBlinkTimer();

            // reset time bar while preparing
            if(seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          case Stopped:
            // reset time bar
            if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if(seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");

            // show that we are stopped, and reset the blink timer
            setPlayPauseVisibility(false);
            resetBlinkTimer();

            // clear the track title unless it shows the no-track text
            if(statusText != null &&
                    statusText.equals(getString(R.string.no_track)) == false) {
              // A null statusText leaves the title alone, and so does the no-track text.
              setTrackTitle("");
            }
            break;
          case Playing:
            // show that this is playing and reset the blink timer
            updatePlaybackUi();
            setPlayPauseVisibility(true);
            resetBlinkTimer();
            break;
          case Paused:
            // show that we are paused, and start a timer to blink the current time
            setPlayPauseVisibility(false);
            startBlinkTimer();
            break;
          default:
            break;
        }

        // signal the adapter to refresh the playlist view
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        // Rows are redrawn on every state change so the current track's row can show the new
        // state.
        if(adapter != null) adapter.notifyDataSetChanged();

      } else if("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
        // get the seek position and pos bar if it exists
        if(seekBar != null) {
          int pos =
            intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);

          // seek bar slider
          seekBar.setProgress(pos);

          // current time display
          setCurrentTime(TimeFormatter.format(pos));
        }

      } else if("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // extract text from intent or use the no-track-text resource
        String str =
          intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
        // Missing or empty text shows the no-track string. Otherwise, while the service is
        // stopped, the text is blanked unless the no-track text is already shown.
        if(str == null || str.length() == 0) {
          str = getString(R.string.no_track);
        } else {
          if(audioService != null) {
            if(audioService.getState() ==
              AudioService.PlaybackState.Stopped) {

              // hide the text while stopped
              if(statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                str = "";
              }
            }
          }
        }

        // show track title
        setTrackTitle(str);

      } else if("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {

      } else if("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
        // extract the error message
        String str =
          intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");

        // show the error message as status text
        if(str != null) {
          // A missing error message leaves the title unchanged.
          setTrackTitle(str);
        }
      }
    }
  }

  // SetRingtoneReceiver -- receives broadcast messages from the set ringtone service
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  // PlaylistManagerReceiver -- receive broadcast messages from the playlist manager
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if("com.dalvitix.dev36.nigerianmusicandartistes.Audio190210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // update the service only if it has no playlist or plays this one
        boolean updateAudioService = true;
        // The service takes the loaded playlist only when it is bound and has no playlist or plays
        // this one. This is decided against the playlist field before it is replaced below.
        if(audioService == null) {
          updateAudioService = false;
        } else {
          Playlist p = audioService.getPlaylist();
          if(p != null && p.isSamePlaylist(playlist) == false) {
            updateAudioService = false;
          }
        }

        // The current modes are read before the field is replaced and are applied to the loaded
        // playlist, overriding the modes stored with it.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // take over the loaded playlist
        Playlist p = Audio190210_PlaylistManager.getCurrentPlaylist();
        if(p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          bindPlaylistAdapter();
          updateModeIndicators();

          // save the updated playlist
          savePlaylist();

          if(updateAudioService == true) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // check UI state
          updatePlaybackUi();
          // A pause that survives the reload keeps the time readout blinking.
          if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinkTimer();
          }
        }

      } else if("com.dalvitix.dev36.nigerianmusicandartistes.Audio190210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

        // no saved playlist, expand it instead
        expandPlaylist();

      } else if("com.dalvitix.dev36.nigerianmusicandartistes.Audio190210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // update the service only if it has no playlist or plays this one
        boolean updateAudioService = true;
        if(audioService == null) {
          updateAudioService = false;
        } else {
          Playlist p = audioService.getPlaylist();
          if(p != null && p.isSamePlaylist(playlist) == false) {
            updateAudioService = false;
          }
        }

        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // take over the expanded playlist
        Playlist p = Audio190210_PlaylistManager.getCurrentPlaylist();
        if(p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          bindPlaylistAdapter();
          updateModeIndicators();

          if(updateAudioService == true) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Progress ends even when the manager returned no playlist.
        endRefreshing();

      } else if("com.dalvitix.dev36.nigerianmusicandartistes.Audio190210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if("com.dalvitix.dev36.nigerianmusicandartistes.Audio190210.PlaylistManager.broadcast.ERROR".equals(action)) {
        // get the status value 
        String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
        if(status != null) {
          // valueOf throws IllegalArgumentException for a status name it does not know.
          PlaylistStatus s = PlaylistStatus.valueOf(status);
          switch(s) {
            case ERROR_EXPANDING: 
              endRefreshing();
              break;
            case ERROR_SAVING: 
              break;
            case ERROR_LOADING: 
              break;
            default: 
              break;
          }
        }
      }
    }
  }

  // a blink timer for showing paused state
  private BlinkTimer blinkTimer = new BlinkTimer(
    new Runnable() {
      @Override
      public void run() {
        // turn the time readout off and on
        if(currentTimeView != null) {
          // blinkOn starts false, so the first tick hides the time and the next one shows it
          // again.
          if(blinkOn == true) {
            currentTimeView.setVisibility(View.VISIBLE);
          } else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          blinkOn = !blinkOn;
        }
      }
    });

  /**
   * @return True when the activity's theme was applied.
   */
  @Override protected final boolean resolveTheme() {
    return adSupport.resolve(this, "none");
  }

  /**
   * @return A string array of fully qualified class names of the app's activities.
   */
  @Override public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * @return The activity's title.
   */
  @Override protected final String getActivityTitle() {
    return getString(R.string.Audio190210_activity_title);
  }

  /**
   * Set the activity layout.
   */
  @Override protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Called when the activity is first created.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // create the local broadcast source
    localBroadcast = LocalBroadcastManager.getInstance(this);

    // initialize the title for this activity
    setActivityTitle(R.string.Audio190210_activity_title);

    // convert the view stub to an actual music_controls view
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if(stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      View controlsView = stub.inflate();
      if(controlsView == null) stub.setVisibility(View.GONE);
    }

    // initialize the player buttons
    if(playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if(playButton != null) {
      playButton.setOnClickListener(this);
    }

    if(pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    // hook up remaining player buttons
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if(prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if(nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if(shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if(repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }


    // initialize the recycler view for the playlist
    playlistView = (RecyclerView) findViewById(R.id.recycler);

    // if the size is fixed, setting this is a performance enhancement
    playlistView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    // restore instance data
    boolean reGetTrackInfo;
    // On restore, reGetTrackInfo becomes true when the info dialog was showing or a fetch was
    // still running. That forces a fresh playlist load below.
    if(savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(Audio190210.SHOWING_TRACK_INFO);
      reGetTrackInfo = showingTrackInfo;
      lastInvalidPage = savedInstanceState.getString(Audio190210.LAST_BAD_7HTML);
      pendingItem = (AudioItem) savedInstanceState.getParcelable(Audio190210.GETTING_TRACK_INFO);
      if(pendingItem != null) {
        reGetTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(Audio190210.TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(Audio190210.TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(Audio190210.TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(Audio190210.TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(Audio190210.TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(Audio190210.TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(Audio190210.TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if(statusText != null) setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    } else {
      reGetTrackInfo = false;
    }

    Intent intent = getIntent();
    if(intent != null) {
      // -1 means no track was requested. A value of 0 or more is played once by
      // bindPlaylistAdapter or onServiceConnected and then reset.
      autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // While the playlist manager is active, no load or build starts here; its result arrives later
    // through PlaylistManagerReceiver.
    if(Audio190210_PlaylistManager.isLoadingOrExpanding(this) == false) {

      playlistExpandable = Playlist.isExpandable(this, R.array.Audio190210_track_types, R.array.Audio190210_track_files);

      if(playlistExpandable == true) {
        // Only expandable playlists get the refresh action.
        needRefresh = true;

        // allow a saved playlist up to 24 hours old, unless track info is being shown
        long maxAge = 1000*60*60*24;
        if(showingTrackInfo == true || reGetTrackInfo == true) {
          maxAge = 0;
        }
        loadPlaylist(maxAge);
      } else {
        // build the playlist from the resources
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio190210/playlist_555693_214224_190210";
        Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Audio190210_track_files, R.array.Audio190210_track_titles, R.array.Audio190210_track_descriptions, R.array.Audio190210_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.id = getClass().getName();
        playlist = tracks.build();

        bindPlaylistAdapter();
      }
    } else {

      // This runs only on a fresh start; a restored bundle already carries playlistExpandable and
      // needRefresh.
      if(savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio190210_track_types, R.array.Audio190210_track_files);
        needRefresh = playlistExpandable;
      }

      // show progress while the playlist manager is expanding
      if(Audio190210_PlaylistManager.isExpanding(this) == true) {
        beginRefreshing();
      }
    }

    // aim the volume controls at the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // load the ads into the content view
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // save the rotation for later
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null) {
      rotation = display.getRotation();
    }

    // customize colors
    applyThemeColors(-1);
  }

  /**
   * Apply colors to the player controls.
   * @param color The color, or -1 to take it from the toolbar theme.
   */
  private void applyThemeColors(int color) {
    // -1 is the marker for taking the color from the theme. An explicit color whose int value is
    // -1 (opaque white) therefore also gets the theme's icon color.
    if(color == -1) {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      // Without a toolbar theme, primaryColor keeps its previous value, which is the field
      // initializer on first use.
      if(themeId != 0) {
        primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      primaryColor = color;
    }
    // secondaryColor starts equal to primaryColor and is derived from it only when a toolbar theme
    // exists. It tints the shuffle and repeat icons, while primaryColor tints the other controls
    // and the time texts.
    secondaryColor = primaryColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if(themeId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
    }

    // apply color to the player buttons
    ImageView playView = (ImageView) findViewById(R.id.play);
    if(playView != null) {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if(pauseView != null) {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView ts = (TextView) findViewById(R.id.track_title);
    if(ts != null) {
      ts.setTextColor(primaryColor);
    }
    TextView ct = (TextView) findViewById(R.id.time_current);
    if(ct != null) {
      ct.setTextColor(primaryColor);
    }
    
    // apply color to the remaining controls
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if(prev != null) {
      prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if(next != null) {
      next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if(shuffle != null) {
      shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if(repeat != null) {
      repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView to = (TextView) findViewById(R.id.time_total);
    if(to != null) {
      to.setTextColor(primaryColor);
    }
  }

  @Override protected final void applyThemeColors(int primary, int accent) {
    // A primary of -1 leaves the controls bar background unchanged. An accent of -1 makes
    // applyThemeColors take the color from the theme.
    if(primary != -1) {
      controlsColor = primary;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if(controls != null) {
        controls.setBackgroundColor(controlsColor);
      }
    }
    applyThemeColors(accent);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    // bindRequested stops a second bindService between the request and onServiceConnected. onStop
    // clears both flags after unbinding, so the next start binds again.
    if(serviceBound == false && bindRequested == false) {
      // only request binding to the service once
      bindRequested = true;

      // create the service and bind to it
      Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", 
          null, Audio190210.this, AudioService.class);
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // attach receiver for the audio service
    if(serviceReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      serviceReceiver = new AudioServiceReceiver();
      if(serviceReceiver != null) {
        localBroadcast.registerReceiver(serviceReceiver, filter);
      }
    }

    // attach receiver for the Ringtone service
    if(ringtoneReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if(ringtoneReceiver != null) {
        localBroadcast.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // attach receiver for the playlist manager
    if(playlistReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio190210.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190210.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190210.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if(playlistReceiver != null) {
        localBroadcast.registerReceiver(playlistReceiver, filter);
      }
    }

    // Before the connection completes this shows the idle controls, unless audioService still
    // holds the reference from an earlier connection.
    updatePlaybackUi();
  }

  @Override protected void onRestart() {
    super.onRestart();

    // Non-expandable playlists are built in onCreate and need nothing here. The early return also
    // skips AdManager.refresh for them.
    if(playlistExpandable == false) {
      return;
    }

    // check the playlist manager status
    AdManager.refresh();
    PlaylistStatus status =
      Audio190210_PlaylistManager.getStatus(this);

    // An expanded result is requested again by starting a new expansion. A saved one is loaded if
    // it is at most 24 hours (86,400,000 ms) old. Other statuses do nothing.
    if(status == PlaylistStatus.EXPANDED) {
      expandPlaylist();
    } else if(status == PlaylistStatus.SAVED) {

      // allow a saved playlist up to 24 hours old
      long maxAge = 1000*60*60*24;

      loadPlaylist(maxAge);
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

    // save the view position in the playlist and the playback state
    savePlaybackState();

    // Cleared on every pause. Only onRetainCustomNonConfigurationInstance sets it back to true.
    configChanging = false;
  }

  @Override public final void refreshAds() {
    super.refreshAds();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop() {
    super.onStop();

    /* save the playlist */
    if(playlistExpandable == true && Audio190210_PlaylistManager.isSavingOrExpanding(this) == false) {
      savePlaylist();
    }

    if(cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinding resets both flags so onStart binds again. audioService itself is cleared only in
    // onDestroy.
    if(serviceBound == true || bindRequested == true) {
      // stop listening for the player service
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }


    if(serviceReceiver != null) {
      localBroadcast.unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }

    if(ringtoneReceiver != null) {
      localBroadcast.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if(playlistReceiver != null) {
      localBroadcast.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropped so the next use looks the views up again. A pending progressUpdater also stops at
    // its next tick because seekBar is null.
    trackTitleView = null;
    seekBar = null;

    // cancel the blink timer
    resetBlinkTimer();
  }

  @Override
  protected void onDestroy() {
    // cancel(true) may interrupt the running fetch.
    if(infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Called during a configuration change after onPause has already cleared the flag, so it stays
    // true until the next pause.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // save track info state
    if(pendingItem != null) {
      outState.putParcelable(Audio190210.GETTING_TRACK_INFO, pendingItem);
    }
    outState.putString(Audio190210.LAST_BAD_7HTML, lastInvalidPage);
    outState.putInt("AutoPlayTrack", autoPlayIndex);
    outState.putBoolean(Audio190210.SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll position is read from the live view only while the dialog is showing. Otherwise
    // the key is not written and restore falls back to 0.
    if(showingTrackInfo == true && trackInfoView != null) {
      // save scroll pos
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(Audio190210.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(Audio190210.TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(Audio190210.TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(Audio190210.TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(Audio190210.TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(Audio190210.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(Audio190210.TRACK_INFO_DESCRIPTION, trackInfoDescription);

    // save action control states
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);

    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    // save the status text
    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Tell the playlist manager to expand the playlist. Display the 
   * refresh progress until it returns.
   */
  private void expandPlaylist() {
    Intent broadcastIntent = new Intent(
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio190210.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio190210_PlaylistManager.class);

    // describe the playlist to be expanded
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio190210/playlist_555693_214224_190210";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();

    // the playlist manager picks the playlist up from its static field
    Audio190210_PlaylistManager.setCurrentPlaylist(builder.build());

    // The filename given below is the same one loadPlaylist and savePlaylist use.
    broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio190210_track_files);
    broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio190210_track_titles);
    broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio190210_track_descriptions);
    broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio190210_track_types);
    broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
        "Audio190210_playlist.json");
    broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);

    startService(broadcastIntent);

    // If the options menu does not exist yet, beginRefreshing only records startProgressWhenReady,
    // and onCreateOptionsMenu starts the progress later.
    beginRefreshing();
  }

  /**
   * Bind the adapter to the playlist.
   */
  private void bindPlaylistAdapter() {
    if(playlistView == null) return;

    // The adapter is created once; later calls only hand it the current playlist.
    if(playlistView.getAdapter() == null) {

      // create the adapter for the playlist view
      playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
        R.layout.audio_list_row_audio190210));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if(adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    /* restore the scroll position */
    SharedPreferences settings = getPreferences(0);
    if(settings != null) {
      int scrollPos = settings.getInt("listIndex", 0);
      if(layoutManager != null) {
        layoutManager.scrollToPosition(scrollPos);
      }
    }

    // begin playing if requested, unless the service plays another queue
    if(playlist != null && audioService != null) {
      // A requested track plays only if the service is stopped, or paused on another playlist.
      // Either way the request is cleared so it fires once. While audioService is null the request
      // is kept for onServiceConnected.
      if(autoPlayIndex >= 0) {
        boolean autoPlayOnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (autoPlayOnPlaylist == false))) {
          playTrack(autoPlayIndex);
        }
        autoPlayIndex = -1;
      } else {
        // autoPlayPending follows the same rule but always starts track 0.
        if(autoPlayPending == false) {
          return;
        }
        boolean autoPlayOnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if(audioService.isStopped() == true || ((audioService.isPaused() == true) && (autoPlayOnPlaylist == false))) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Called when a recycler view item is clicked.
   * @param position The data set position of the item.
   */
  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if(position < 0) return;

    // play the track
    playTrack(position);

    // send analytics for this event
    getEventName();
    getString(R.string.Audio190210_activity_title);

    Analytics.trackEvent("Audio", "Play", "Audio190210");
  }

  /**
   * Play the selected track from the playlist.
   * @param index The track index.
   */
  private void playTrack(int index) {
    // The current index moves even when the adapter has no item at index or the service is
    // missing.
    if(playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem item = null;
    if(adapter != null) item = (AudioItem) adapter.getItem(index);
    // The adapter lookup only checks that the index exists. The service receives the whole
    // playlist plus the index.
    if(item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent broadcastIntent = new Intent(
          audioService.getPlayAction(),
          null,
          Audio190210.this,
          audioService.getClass());

      // set the track index
      broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);

      // start the player service
      startService(broadcastIntent);

      // clear the readout
      trackTitleView = null;

      // bind the service if not bound
      if(serviceBound == false) {
        bindRequested = true;
        bindService(broadcastIntent,
            playerConnection,
            Context.BIND_AUTO_CREATE);
        return;
      }

      updatePlaybackUi();
    }
  }

  private SharedPreferences getPrefs() {
    // Shuffle and repeat modes live in this named file. List position and playback state use
    // getPreferences(0) instead.
    return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Change the repeat mode from code.
   * @param repeatMode The new repeat mode.
   * @param message A toast message to show that the repeat mode has changed.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // set repeat on the audio service and in the playlist
    if(audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if(playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    // show the new repeat mode in the UI and save it for next launch
    updateRepeatIndicator(repeatMode);
    // The enum name is stored and read back with valueOf in getRepeatMode. Renaming a constant
    // makes that throw for values saved earlier.
    SharedPreferences prefs = getPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // display the message for the change
    if(message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Change the shuffle mode from code.
   * @param shuffleMode The new shuffle mode.
   * @param message A toast message to show that the shuffle mode has changed.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // set shuffle for the playlist
    if(playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // Choosing SHUFFLE shuffles again even when the mode already was SHUFFLE.
      if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }

    // set it for the service's playlist too
    Playlist aPlaylist = null;
    if(audioService != null) {
      aPlaylist = audioService.getPlaylist();
    }
    if(aPlaylist != null) {
      aPlaylist.shuffleMode = shuffleMode;

      // The service's list is shuffled only when hasSameOrder reports it differs from this
      // playlist, so a list already in this playlist's order is not shuffled a second time.
      if(shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist != null ? aPlaylist.hasSameOrder(playlist) == false : true)) aPlaylist.shuffle();
    }

    // show the new shuffle mode in the UI and save it for next launch
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        // Stored under PLAYLIST_MODE, the key getShuffleMode reads; the same enum-name rule as for
        // repeat applies.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    // display the message for the change
    if(message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Fetch the repeat mode. Try the saved mode first, then
   * the playlist mode, then the service's mode.
   * @return The repeat mode.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeat = null;
    SharedPreferences prefs = getPrefs();
    if(prefs != null) {
      String rep_str = prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      // valueOf never returns null, so the fallbacks below run only when getPrefs yields null. An
      // unknown stored name throws IllegalArgumentException.
      repeat = Playlist.RepeatMode.valueOf(rep_str);
    }
    if(repeat == null) {
      if(playlist != null) {
        repeat = playlist.repeatMode;
      } else if(audioService != null) {
        repeat = audioService.getRepeatMode();
      } else {
        repeat = Playlist.RepeatMode.OFF;
      }
    }

    return repeat;
  }

  /**
   * Fetch the shuffle mode. Try the saved mode first, then
   * the playlist mode, then the service's mode.
   * @return The shuffle mode.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffle = null;
    SharedPreferences prefs = getPrefs();
    if(prefs != null) {
      String shuf_str = prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      // As in getRepeatMode, the fallbacks run only without a preferences object.
      shuffle = Playlist.ShuffleMode.valueOf(shuf_str);
    }
    if(shuffle == null) {
      if(playlist != null) {
        shuffle = playlist.shuffleMode;
      } else if(audioService != null) {
        shuffle = audioService.getShuffleMode();
      } else {
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffle;
  }

  /**
   * Save the list position and the playback state.
   */
  private void savePlaybackState() {
    if(layoutManager != null) {
      // current list position
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      listIndex = (listIndex != RecyclerView.NO_POSITION) ? listIndex : 0;

      SharedPreferences settings = getPreferences(0);
      if(settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if(editor != null) {
          editor.putInt("listIndex", listIndex);

          // save the playing state
          if(playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Create the options menu for the activity.
   * @param menu The menu.
   * @return True to show the menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // inflate the menu
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // show the share action in the action bar
    if(shareActionEnabled == true) {
      MenuItem item = menu.findItem(R.id.share);
      if(item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if(item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // setup the refresh action
    if(needRefresh == true) {
      // Kept so beginRefreshing and endRefreshing can reach the item. Progress requested before
      // the menu existed starts now.
      refreshMenuItem = menu.findItem(R.id.refresh);

      // show progress if it was requested before the menu existed
      if(startProgressWhenReady == true) {
        beginRefreshing();
      }
    } else {
      // Null when there is no refresh action, so beginRefreshing only sets its flag.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // check the current shuffle and repeat modes each time the menu is shown

    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if(shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if(shuffleMenu != null) {
        // Every mode other than SEQUENTIAL checks the "on" item.
        int id = R.id.shuffle_mode_on;
        Playlist.ShuffleMode mode = getShuffleMode();
        switch(mode) {
          case SEQUENTIAL: id = R.id.shuffle_mode_off; break;
          default: break;
        }
        MenuItem item = shuffleMenu.findItem(id);
        if(item != null) {
          item.setChecked(true);
        }
      }
    }


    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if(repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if(repeatMenu != null) {
        // Modes other than ONE_TRACK and ALL_TRACKS check the "off" item.
        int id = R.id.repeat_mode_off;
        Playlist.RepeatMode repeat = getRepeatMode();
        switch(repeat) {
          case ONE_TRACK: id =  R.id.repeat_mode_single; break;
          case ALL_TRACKS: id = R.id.repeat_mode_all; break;
          default: break;
        }
        MenuItem item = repeatMenu.findItem(id);
        if(item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Activation of options menu items.
   * @param item The menu item that was selected.
   * @return True if the selection was handled, else false.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    // Shuffle items leave handled false, so super.onOptionsItemSelected also sees them. Repeat
    // items are handled only when a playlist exists; otherwise they change nothing.
    switch(item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // The list position is saved before the expansion replaces the playlist.
      case R.id.refresh:
        // save the playback state
        savePlaybackState();

        // expand the playlist
        expandPlaylist();

        // send analytics for this event
        getEventName();
        getString(R.string.Audio190210_activity_title);

        Analytics.trackEvent("Audio", "Refresh", "Audio190210");
        Analytics.trackEvent("Audio", "Refresh", null);

        handled = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_single:
        if(playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if(playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if(playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.stop:
        if(audioService != null) {
          Intent broadcastIntent = new Intent(
              audioService.getStopAction(),
              null,
              Audio190210.this,
              audioService.getClass());

          startService(broadcastIntent);
        }
        handled = true;
        break;

      case R.id.share:

        //generate listening text
        String message = "";
        // The service's text is used whenever the service is prepared, whichever playlist it
        // plays, and the no-track text is never quoted. A web address is appended after a space.
        if(audioService != null && audioService.hasTrack() == true) {
          String mediaInfo = audioService.getNowPlayingText();
          if(mediaInfo != null && mediaInfo.length() > 0 &&
              mediaInfo.equals(getString(R.string.no_track)) == false) {
            message = getString(R.string.listening_to, mediaInfo);
          }

          // append the track's web address if it has one
          AudioItem ai = audioService.getCurrentItem();
          if(ai != null && ai.hasShareableUri() == true) {
            if(message.length() > 0) message += " ";
            message += ai.uri;
          }
        } else if(playlist != null && playlist.getCurrentIndex() != -1) {
          /* fall back to the current playlist */
          message = buildShareText(playlist.getCurrentItem());
        }

        // no track loaded
        if(message.length() == 0) {
          message = getString(R.string.listening_to, TrackNames.getName(this, shareTitleIndex));
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        startActivity(shareIntent);
        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * The service counts as playing this playlist only when both references exist and isSamePlaylist
   * matches. Most controls act on the service only then.
   */
  private boolean isPlayingPlaylist() {
    boolean isPlaylist = (audioService != null) &&
      (playlist != null) &&
      playlist.isSamePlaylist(audioService.getPlaylist());
    return isPlaylist;
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if(playlist != null && playlist.isValidIndex(position) == true) {
      final AudioItem item = playlist.getItem(position);
      if(item != null) {
        menu.setHeaderTitle(item.title);
        // The group id picks the action in onContextItemSelected (1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info). The item id carries the track position.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony; see hasTelephony.
      if(ringtoneEnabled == true && hasTelephony() == true) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if(notificationEnabled == true) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if(alarmEnabled == true) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if(shareEnabled == true) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Activation of context menu items.
   * @param item The menu item that was selected.
   * @return True if the selection was handled, else false.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track position set in onCreateItemContextMenu.
    final int position = item.getItemId();
    if(position != -1) {
      Intent intent = null;

      switch(item.getGroupId()) {
        // Groups 1 to 3 first need the WRITE_SETTINGS grant on API 23 and up, then the storage
        // permission. requestWritePermission maps group 3 to ringtone type 4.
        case 1: // set as ringtone
          if(ringtoneEnabled == true) {
            if(canWriteSettings() == true) {
              requestWritePermission(1, position);
            } else {
              requestSettingsPermission(1, position);
            }
          }
          break;
        case 2: // set as notification sound
          if(notificationEnabled == true) {
            if(canWriteSettings() == true) {
              requestWritePermission(2, position);
            } else {
              requestSettingsPermission(2, position);
            }
          }
          break;
        case 3: // set as alarm sound
          if(alarmEnabled == true) {
            if(canWriteSettings() == true) {
              requestWritePermission(3, position);
            } else {
              requestSettingsPermission(3, position);
            }
          }
          break;
        case 4: // share item
          if(shareEnabled == true) {
            if(playlist != null) {
              AudioItem ai = playlist.getItem(position);
              if(ai != null) {
                String message = buildShareText(ai);

                // no track text
                if(message.length() == 0) {
                  String title = TrackNames.getName(this, shareTitleIndex);
                  message = getString(R.string.listening_to, title);
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(intent != null) {
              startActivity(intent);
            }
          }
          break;

        case 6: // get track info
          if(playlist != null) {
            AudioItem ai = playlist.getItem(position);
            if(ai != null) {
              ai.type.isLiveStream();

              // keep the item so the info can be fetched when the dialog is prepared
              pendingItem = ai;

              // onPrepareDialog(3) starts the fetch for pendingItem each time this dialog is
              // shown.
              showDialog(3);
            }
          }
          break;

        case 11: // download and play
          if(playlist != null) {
            AudioItem ai = playlist.getItem(position);
            if(ai != null && ai.isDownloadable() == true && ai.type.isLiveStream() == false) {
              // Separate request codes from IdGenerator keep each PendingIntent distinct. With
              // flags 0, an existing PendingIntent for an equal intent and code would be reused
              // with its old extras.
              int id = IdGenerator.next();

              Playlist aggregate = playlist;
              String title = ai.title;

              // intent to play the track once it has been downloaded
              Intent playIntent = new Intent(
                  "com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", 
                  null, 
                  Audio190210.this, 
                  AudioService.class);
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
              if(aggregate != null) {
                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", aggregate.id);
              }
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio190210_PlaylistManager.getActionPrefix());
              if(title != null && title.isEmpty() == false) {
                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
              }
              Intent loadIntent = Audio190210_PlaylistManager.createLoadIntent(this, "Audio190210_playlist.json");
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

              PendingIntent contentIntent = PendingIntent.getService(this, id, playIntent, 0);

              if(contentIntent != null) {

                // A bound cache service is called directly. Otherwise the same request goes to
                // AudioCacheService through startService, with the play intent as AUTOPLAY_INTENT.
                if(cacheService != null) {
                  cacheService.startDownload(ai.uri, false, true, contentIntent);
                } else {
                  Intent broadcastIntent = new Intent(
                      "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", 
                      null, 
                      getApplicationContext(), 
                      AudioCacheService.class);
                  broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", ai.uri);
                  broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                  broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", contentIntent);
                  startService(broadcastIntent);
                }

                // send analytics for this event
                getEventName();
                getString(R.string.Audio190210_activity_title);

                Analytics.trackEvent("Audio", "Play", "Audio190210");
              } else {
                Toast.makeText(this, 
                    R.string.error_unable_to_start_audio_service, 
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        case 12: // download in background
          if(playlist != null) {
            AudioItem ai = playlist.getItem(position);
            if(ai != null && ai.isDownloadable() == true && ai.type.isLiveStream() == false) {
              if(cacheService != null) {
                cacheService.download(ai.uri);
              } else {
                Intent broadcastIntent = new Intent(
                    "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", 
                    null, 
                    getApplicationContext(), 
                    AudioCacheService.class);
                broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", ai.uri);
                broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                startService(broadcastIntent);
              }
            }
          }
          break;

        case 13: // cancel download
          if((playlist != null) && (cacheService != null)) {
            AudioItem ai = playlist.getItem(position);
            if(ai != null) {
              cacheService.cancelDownload(ai.uri);
            }
          }
          break;

        case 14: // play track
          playTrack(position);

          // send analytics for this event
          getEventName();
          getString(R.string.Audio190210_activity_title);

          Analytics.trackEvent("Audio", "Play", "Audio190210");
          break;

        case 15: // play track
          playTrack(position);

          // send analytics for this event
          getEventName();
          getString(R.string.Audio190210_activity_title);

          Analytics.trackEvent("Audio", "Play", "Audio190210");
          break;

        case 16: // pause the selected track
          if(audioService != null) {
            // are we playing the selection?
            if(playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) == true &&
                  playlist.isCurrentIndex(position) == true)) {

              // Pause and stop act only when the selection is the service's current track of this
              // playlist; other rows are ignored.
              audioService.startPosition = 0;
              audioService.setAutoResume(false);

              Intent broadcastIntent = new Intent(
                  audioService.getPauseAction(),
                  null,
                  Audio190210.this,
                  audioService.getClass());

              startService(broadcastIntent);
            }
          }
          break;

        case 17: // stop the selected track
          if(audioService != null) {
            // are we playing the selection?
            if(playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) == true &&
                  playlist.isCurrentIndex(position) == true)) {

              audioService.startPosition = 0;
              audioService.setAutoResume(false);

              Intent broadcastIntent = new Intent(
                  audioService.getStopAction(),
                  null,
                  Audio190210.this,
                  audioService.getClass());

              startService(broadcastIntent);
            }
          }
          break;

        case 18: // remove the cached track, stopping it if it is playing
          if(audioService != null && playlist != null) {
            
            // Set whenever something changed and the rows need redrawing, including a rewind
            // without a cache service.
            boolean stoppedPlaylist = false;

            // are we playing the selection?
            if(playlist.isSamePlaylist(audioService.getPlaylist()) == true &&
                  playlist.isCurrentIndex(position) == true) {

              audioService.startPosition = 0;
              audioService.setAutoResume(false);

              audioService.seekTo(0);

              if(cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
              }
              stoppedPlaylist = true;
            } else if(cacheService != null) {
              cacheService.setProgress(playlist.getUri(position), 0);
              stoppedPlaylist = true;
            }

            // show the changes
            if(stoppedPlaylist == true) {
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if(adapter != null) adapter.notifyDataSetChanged();
            }
          }
          break;

        case 19: // delete the downloaded file

          if(playlist != null) {
            AudioItem ai = playlist.getItem(position);
            if(ai != null) {

              if(cacheService != null) {
                cacheService.deleteCachedFile(ai.uri);
              } else {
                Intent broadcastIntent = new Intent(
                    "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", 
                    null, 
                    getApplicationContext(), 
                    AudioCacheService.class);
                broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", ai.uri);
                startService(broadcastIntent);
              }
            }
          }
          break;

        default:
          // Unknown groups go to super. Every handled group returns true below, even when its
          // action did nothing.
          return super.onContextItemSelected(item);
      }

      return true; //item handled
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Store temporary request code and position until we check for a permission.
   */
  private int pendingRequestCode = -1;
  private int pendingPosition = -1;

  /**
   * Set a ringtone, requesting the WRITE_EXTERNAL_STORAGE permission first 
   * if it has not been granted.
   */
  private void requestWritePermission(int requestCode, int position) {
    // Stored before the check so the rationale dialog and onRequestPermissionsResult can act on
    // them. Every outcome resets both to -1.
    pendingRequestCode = requestCode;
    pendingPosition = position;
    int permissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if(ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionRationale(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                  // pendingRequestCode still equals requestCode here; the result comes back in
                  // onRequestPermissionsResult.
                  case DialogInterface.BUTTON_POSITIVE:

                    // wait for callback in onRequestPermissionsResult(int, String[], int[])
                    ActivityCompat.requestPermissions(Audio190210.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:

                    // nothing we can do if they do not want to enable access
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                // nothing we can do if they do not want to enable access
                pendingRequestCode = -1;
                pendingPosition = -1;
              }
            });
      } else {
        // wait for callback in onRequestPermissionsResult(int, String[], int[])
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // we have permission
      switch(requestCode) {
        // Request code 3 (alarm) maps to ringtone type 4; codes 1 and 2 pass through unchanged.
        case 1: setAsRingtone(pendingPosition, 1);
          break;
        case 2: setAsRingtone(pendingPosition, 2);
          break;
        case 3: setAsRingtone(pendingPosition, 4);
          break;
      }

      // no longer pending
      pendingRequestCode = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Show a permission request dialog.
   * @param message The permission message.
   * @param listener Click listener.
   * @param cancelListener Cancel listener.
  */
  private void showPermissionRationale(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {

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
      String permissions[], int[] grantResults) {
    // Only the first entry of grantResults is checked. The pending values are reset afterward for
    // every request code, including ones passed to super.
    switch(requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if(grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPosition, 1);
        }
      } break;

      case 2: {
        if(grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPosition, 2);
        }
      } break;

      case 3: {
        if(grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPosition, 4);
        }
      } break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // no longer pending
    pendingRequestCode = -1;
    pendingPosition = -1;
  }

  /**
   * Request code for the system screen that grants the WRITE_SETTINGS permission.
   */
  private static final int MANAGE_WRITE_SETTINGS = 50;

  /**
   * Reached only when canWriteSettings is false. That happens only on API 23 and up, where
   * ACTION_MANAGE_WRITE_SETTINGS exists.
   */
  private void requestSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;

    showPermissionRationale(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: data opens the settings page for this app alone.
            intent.setData(Uri.parse("package:" + getPackageName()));
            Audio190210.this.startActivityForResult(intent,
                MANAGE_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            // nothing we can do if they do not want to enable access
            pendingRequestCode = -1;
            pendingPosition = -1;
            break;
        }
      }
    },
    new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialog) {
        // nothing we can do if they do not want to enable access
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    });

    // the result arrives in onActivityResult(int, int, Intent)
  }

  private boolean canWriteSettings() {
    // Below API 23 writing system settings needs no runtime grant, so this reports true.
    if(Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Receives the metadata from the background task and shows the
   * track info dialog on the UI thread.
   * @param item The item.
   * @param metadata The metadata.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
    // Called from the fetch callbacks on whichever thread they use. Fields are cleared here, and
    // all view work is posted to handler, which belongs to the thread that created the activity.
    infoTask = null;
    pendingItem = null;

    if(handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // dismiss the cancellable progress dialog
          removeDialog(3);

          // fill in the track info
          if((metadata == null) || (metadata == TrackMetadata2.empty())) {
            // Null metadata, or the one from TrackMetadata2.empty(), leaves only the item title
            // and hides the stream status block.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String endl = System.getProperty("line.separator");
            if(metadata.getSongTitle().length() > 0) {
              // Example: title "A" and song "B" give "A", two line separators, then "B".
              trackInfoTitle = item.title + endl + endl + metadata.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Any nonzero status is shown as online. The following lines list listeners,
            // peak, maximum and bitrate, one per line.
            trackInfoShoutcast = 
              getString(
                  (metadata.status != 0) ?
                  R.string.metadata_status_online : 
                  R.string.metadata_status_offline) + endl + getString(
                  R.string.metadata_current_listeners,
                  metadata.currentListeners,
                  metadata.uniqueListeners) + endl + getString(
                  R.string.metadata_peak_listeners,
                  metadata.peakListeners) + endl + getString(
                  R.string.metadata_max_listeners,
                  metadata.maxListeners) + endl + getString(
                  R.string.metadata_bitrate,
                  metadata.bitrate);
          }
          // Artist, album and year are always cleared here, so the dialog hides those rows.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          // showDialog(2) runs onPrepareDialog(2), which copies these fields into the view.
          showDialog(2);

          // send analytics on the event 
          if(isTrackInfoChanged(item.uri) == true) {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
          } else {
            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }

  /**
   * @param uri The track's address.
   * @return True if the address is set and is not the last invalid page.
   */
  private boolean isTrackInfoChanged(String uri) {
    // A null uri counts as unchanged.
    return uri != null && uri.equals(lastInvalidPage) == false;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch(id) {
      case 2: // track info
        LayoutInflater li = LayoutInflater.from(this);
        // trackInfoView is replaced each time this dialog is created. onPrepareDialog and
        // onSaveInstanceState read it.
        trackInfoView = li.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
        dialog = trackInfoBuilder
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
              // Any button or a cancel clears showingTrackInfo so the dialog is not restored.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      case 3: // getting track info
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface di) {
            // Cancelling stops the fetch and drops the pending item. The dialog is removed so a
            // later showDialog(3) builds it anew.
            if(infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });

        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Fill in the track info dialog, or start fetching the track info
   * for the progress dialog.
   * @param id The dialog id.
   * @param dialog The dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch(id) {
      case 2:
        // show the info if valid
        if(showingTrackInfo == false || trackInfoView == null) break;

        // set the variable fields in the view
        TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
        // An empty title shows track_has_no_title. Each other field hides its heading, divider and
        // text when null or empty.
        if(t != null) {
          if(trackInfoTitle == null || trackInfoTitle.length() == 0) {
            t.setText(getString(R.string.track_has_no_title));
          } else {
            t.setText(trackInfoTitle);
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        t = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if(trackInfoArtist == null || trackInfoArtist.length() == 0) {
          if(artistHeading != null) artistHeading.setVisibility(View.GONE);
          if(artistLine != null) artistLine.setVisibility(View.GONE);
          if(t != null) t.setVisibility(View.GONE);
        } else {
          if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if(t != null) {
            t.setText(trackInfoArtist);
            t.setVisibility(View.VISIBLE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        t = (TextView) trackInfoView.findViewById(R.id.album_text);
        if(trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
          if(albumHeading != null) albumHeading.setVisibility(View.GONE);
          if(albumLine != null) albumLine.setVisibility(View.GONE);
          if(t != null) t.setVisibility(View.GONE);
        } else {
          if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if(t != null) {
            t.setText(trackInfoAlbum);
            t.setVisibility(View.VISIBLE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        t = (TextView) trackInfoView.findViewById(R.id.year_text);
        if(trackInfoYear == null || trackInfoYear.length() == 0) {
          if(yearHeading != null) yearHeading.setVisibility(View.GONE);
          if(yearLine != null) yearLine.setVisibility(View.GONE);
          if(t != null) t.setVisibility(View.GONE);
        } else {
          if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if(t != null) {
            t.setText(trackInfoYear);
            t.setVisibility(View.VISIBLE);
          }
        }

        // shoutcast info
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
          if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if(t != null) t.setVisibility(View.GONE);
        } else {
          if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if(t != null) {
            t.setText(trackInfoShoutcast);
            t.setVisibility(View.VISIBLE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        t = (TextView) trackInfoView.findViewById(R.id.description_text);
        if(trackInfoDescription == null || trackInfoDescription.length() == 0) {
          if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if(t != null) t.setVisibility(View.GONE);
        } else {
          if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if(t != null) {
            t.setText(trackInfoDescription);
            t.setVisibility(View.VISIBLE);

            // restore the scroll position once laid out
            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted so scrollTo runs after layout. The position is restored only when a
            // description is shown.
            if(sv != null) {
              sv.post(new Runnable() {
                @Override
                public void run() {
                  sv.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        break;
      case 3:
        // After a restart, a restored pendingItem makes the re-shown progress dialog start the
        // fetch again.
        if(pendingItem != null) {
          final AudioItem item = pendingItem;

          if(item.type.isLiveStream() == true) {
            // A uri equal to lastInvalidPage is not fetched again; the info is shown without
            // metadata.
            if(isTrackInfoChanged(item.uri) == true) {

              // save the item for the callback to use
              pendingItem = item;

              // receives the stream's metadata from the background task
              MetadataTask.DownloadCallback callback = new MetadataTask.DownloadCallback() {
                @Override
                public void onMetadataDownloaded(TrackMetadata2 metadata) {
                  showTrackInfo(item, metadata);
                }

                @Override
                public void onError(String url, int errorCode) {
                  // Only codes -3 and -1 record the page; every other error is ignored.
                  if(errorCode == -3 || errorCode == -1) {
                    lastInvalidPage = url;
                  }
                }
              };

              MetadataTask metadataTask = new MetadataTask(callback);

              // keep the task so it can be cancelled
              infoTask = metadataTask;

              // infoTask is set before execute so cancelling the progress dialog can reach the
              // task.
              metadataTask.execute(item.uri);

            } else {
              // the page is known to be invalid, show the info without metadata
              showTrackInfo(item, TrackMetadata2.empty());
            }
          } else {
            // save the item for the callback to use
            pendingItem = item;

            // The tags fill artist, album and year (blank without them); the title and
            // description come from the item.
            MetadataListener callback = new MetadataListener() {
              @Override
              public void onMetadataLoaded(TrackMetadata metadata) {
                removeDialog(3);
                infoTask = null;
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

            // check if item is an asset
            if(item.isAsset()) {

              AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

              // keep the task so it can be cancelled
              infoTask = assetInfoTask;

              AssetFileDescriptor afd;
              try {
                String uri = item.uri;
                String folder = (playlist != null) ? playlist.folder : null;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null or empty
                // folder uses the uri alone.
                if(folder != null && "".equals(folder) == false) {
                  uri = folder + "/" + item.uri;
                }
                // openFd throws for assets stored compressed in the package, which ends in the
                // catch below with no metadata.
                afd = getAssets().openFd(uri);
                assetInfoTask.execute(afd);
              } catch(IOException e) {
                // unable to open the asset
                e.printStackTrace();
                // On failure showTrackInfo is posted with null metadata, so the dialog still opens
                // with the title and description.
                infoTask = null;
                pendingItem = null;

                if(handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(item, null);
                    }
                  });
                }
              }
            } else {

              FileInfoTask fileInfoTask = new FileInfoTask(callback);

              // keep the task so it can be cancelled
              infoTask = fileInfoTask;

              fileInfoTask.execute(item.uri);
            }
          }
        } else {
          // pending item has gone away

          if(handler != null) {
            // With no item to fetch, for example after a cancel, the progress dialog is removed
            // without showing info.
            handler.post(new Runnable() {
              @Override
              public void run() {
                // dismiss the cancellable progress dialog
                removeDialog(3);
              }
            });
          }

          Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");

        }
        break;
      default:
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch(requestCode) {
      case MANAGE_WRITE_SETTINGS:
        // The grant is checked again rather than read from resultCode. On success the storage step
        // continues with the stored code and position.
        if(canWriteSettings() == true) {

          // permission granted, continue with the storage permission
          if(pendingRequestCode != -1 && pendingPosition != -1) {
            requestWritePermission(pendingRequestCode, pendingPosition);
          }
        } else {

          // permission denied
          pendingRequestCode = -1;
          pendingPosition = -1;
        }
      default: break;
    }
    // super always runs, for this request code too.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  private boolean hasTelephony() {
    boolean hasTelephony = false;
    // A missing TelephonyManager counts as a phone. Otherwise any phone type except
    // PHONE_TYPE_NONE does.
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    //no telephony manager
    if(tm == null) {
      hasTelephony = true;
    } else {
      // a GSM, CDMA or other phone
      if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) hasTelephony = true;
    }

    return hasTelephony;
  }

  /**
   * Set a track as ringtone, notification or alarm sound.
   * @param position The track's position.
   * @param ringtoneType 1 for ringtone, 2 for notification sound, 4 for alarm sound.
   */
  private void setAsRingtone(int position, int ringtoneType) {

    // check that external storage is available
    String state = Environment.getExternalStorageState();
    // External storage must be mounted. ringtoneType must be 1, 2 or 4, because
    // getRingtoneTypeName throws for any other value.
    if(Environment.MEDIA_MOUNTED.equals(state)) {

      AudioItem selItem = null;
      if(playlist != null) {
        if(playlist.isValidIndex(position)) {
          selItem = playlist.getItem(position);
        }
        if(selItem != null) {

          // live streams can't be set
          if(selItem.type.isLiveStream() == true) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, 
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else {

            // Type 1 (ringtone) is refused on devices without telephony; notification and alarm
            // sounds are not.
            if(hasTelephony() == false && 
                ringtoneType == 1) {
              // not a phone, ringtone does not apply
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();

            } else {

              // start the service that sets the ringtone
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", selItem);
              intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist, 
            Toast.LENGTH_LONG).show();
      }
    } else {

      // can't set ringtone -- no external storage
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int ringtoneType) {
    String str;
    // Only 1, 2 and 4 are accepted. 3 is the menu group for alarms, not a ringtone type.
    switch(ringtoneType) {
      case 1:
        str = getString(R.string.ringtone);
        break;
      case 2:
        str = getString(R.string.notification_sound);
        break;
      case 4:
        str = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return str;
  }

  private String buildShareText(AudioItem ai) {
    String message = "";

    if(ai != null) {
      String title = ai.title;
      String location = ai.uri;
      // Without a title the message is the uri alone, with no details and no extra address. With a
      // title, details follow in parentheses in the order album, artist, year, skipping empty
      // ones. Example: title "T", album "A", year "Y" give "T (A, Y)".
      if(title == null || title.length() == 0) {
        if(location != null && location.length() > 0) {
          message = ai.uri;
        }
      } else {
        String album = ai.album;
        String artist = ai.artist;
        String year = ai.year;

        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);

        message = title;

        if(haveAlbum == true || 
            haveArtist == true || 
            haveYear == true) {

          message = message + " (";
          if(haveAlbum == true) {
            message = message + album;
            if(haveArtist == true) {
              message = message + ", " + artist;
            }
            if(haveYear == true) {
              message = message + ", " +  year;
            }
          } else {
            if(haveArtist == true) {
              message = message + artist;
              if(haveYear == true) {
                message = message + ", " + year;
              }
            } else {
              if(haveYear == true) {
                message = message + year;
              }
            }
          }

          message = message + ")";
        }

        // Only web addresses are appended.
        if(ai.hasShareableUri() == true) {
          // append the track's address
          if(message.length() > 0) message += " ";
          message += ai.uri;
        }
      }
    }

    // A non-empty result goes through listening_to; an empty message is returned as is.
    if(message.length() == 0) return message;
    return getString(R.string.listening_to, message);
  }

  /**
   * Process clicks on the player buttons and the shuffle and repeat indicators.
   * @param v The view.
   */
  @Override
  public void onClick(View v) {
    if(v != null) {
      switch(v.getId()) {
        case R.id.play:
          if(audioService != null) {

            // Every play hands this playlist to the service and starts at its current index, which
            // is sent as is even when it is -1.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                Audio190210.this,
                audioService.getClass());

            // get the track index
            int trackIndex = 0;
            if(playlist != null) {
              trackIndex = playlist.getCurrentIndex();
            }

            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

            // start the player service
            startService(intent);

            // send analytics for this event
            getEventName();
            getString(R.string.Audio190210_activity_title);

            Analytics.trackEvent("Audio", "Play", "Audio190210");

          }
          break;

        case R.id.pause:
          if(audioService != null) {
            Intent broadcastIntent = new Intent(
                audioService.getPauseAction(),
                null,
                Audio190210.this,
                audioService.getClass());

            startService(broadcastIntent);
          }
          break;

        case R.id.stop:
          if(audioService != null) {
            Intent broadcastIntent = new Intent(
                audioService.getStopAction(),
                null,
                Audio190210.this,
                audioService.getClass());

            startService(broadcastIntent);
          }
          break;

        case R.id.prev: 
          // When the service plays another playlist, prev and next only move this playlist's index
          // and redraw the rows; nothing starts playing.
          if(isPlayingPlaylist()) {
            Intent broadcastIntent = new Intent(
                audioService.getPreviousAction(),
                null,
                Audio190210.this,
                audioService.getClass());
            startService(broadcastIntent);
          } else {
            if(playlist != null) {
              playlist.previous();

              // update adapter
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if(adapter != null) adapter.notifyDataSetChanged();
            } else {
              Toast.makeText(this,
                  R.string.error_no_playlist, 
                  Toast.LENGTH_LONG).show();
            }
          }
          break;

        case R.id.next:
          if(isPlayingPlaylist()) {
            Intent broadcastIntent = new Intent(
                audioService.getNextAction(),
                null,
                Audio190210.this,
                audioService.getClass());
            startService(broadcastIntent);
          } else {
            if(playlist != null) {

              // go forward
              playlist.next(Playlist.AdvanceReason.MANUAL);

              // update adapter
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if(adapter != null) adapter.notifyDataSetChanged();
            } else {
              Toast.makeText(this,
                  R.string.error_no_playlist, 
                  Toast.LENGTH_LONG).show();
            }
          }
          break;

        case R.id.indicator_shuffle:
          // Toggles between SEQUENTIAL and SHUFFLE and shows a toast.
          if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
          }
          break;

        case R.id.indicator_repeat:
          // cycle the repeat mode
          Playlist.RepeatMode repeatMode = getRepeatMode();
          // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
          switch(repeatMode) {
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
          break;
      }
    }
  }

  private void beginRefreshing() {
    // Without the menu item the progress is deferred: startProgressWhenReady is set, and
    // onCreateOptionsMenu calls this again.
    if(refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void endRefreshing() {
    if(refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // The flag is cleared even without a menu item, so a deferred start is dropped once refreshing
    // ends.
    startProgressWhenReady = false;
  }

  /**
   * Show the current playback state in the player controls.
   */
  private void updatePlaybackUi() {
    // Looked up on every call because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if(seekBar != null) {
      // The controls show the idle state unless the service plays this playlist.
      if(audioService == null || isPlayingPlaylist() == false) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        setPlayPauseVisibility(false);

        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlinkTimer();

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if(adapter != null) adapter.notifyDataSetChanged();

      } else {
        seekBar.setEnabled(true);
        // The duration sets the seek bar range, so progress uses the same unit as getDuration and
        // getCurrentPosition.
        if(audioService.hasTrack() == true) {
          // set the max possible
          seekBar.setMax(audioService.getDuration());

          // get and display the track title from the service
          if(trackTitleView == null || (statusText == null ||
                statusText.equals(getString(R.string.no_track)) == true)) {
            // The service's title replaces the shown text only when no title view is cached yet or
            // the no-track text is shown, so an error message set earlier stays.
            setTrackTitle(audioService.getNowPlayingText());
          }

          // update the seek bar and current time
          int progress = audioService.getCurrentPosition();
          // -1 means no position, and the readout shows 0:00.
          if(progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          // update total time
          int duration = audioService.getDuration();
          if(duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }

          // update the progress every second while playing
          if(audioService.isPlaying() == true) {
            // Starts the one-second progress loop while playing; progressUpdater re-posts itself.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // listen for seek bar updates
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek, and only while the service plays this playlist. The
                // readout follows the drag either way. Each call of updatePlaybackUi replaces this
                // listener.
                if(fromUser == true) {
                  if(audioService != null) {
                    if(isPlayingPlaylist() == true) {
                      audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                  }
                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar bar) {
              }

              @Override
              public void onStopTrackingTouch(SeekBar bar) {
              }

            });

        // set the play/pause button visibility
        setPlayPauseVisibility(audioService.isPlaying());
      }
    }
  }

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Re-posts itself every 1000 ms while the service plays. It stops at the first tick that
      // finds playback stopped or seekBar cleared by onStop.
      if(audioService != null) {
        if(seekBar != null) {
          int progress = audioService.getCurrentPosition();
          if(progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          } else {
            // A position of -1 goes to the seek bar unchanged, while the readout shows 0:00.
            seekBar.setProgress(progress);
            setCurrentTime("0:00");
          }

          // update again in 1 second if playing
          boolean playing = audioService.isPlaying();
          if(playing == true) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * maxAge is in milliseconds. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
   * the latter makes this activity expand instead.
   */
  private void loadPlaylist(long maxAge) {
    // ask the playlist manager to load the saved playlist
    Intent broadcastIntent = new Intent(
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio190210.PlaylistManager.action.LOAD",
        null,
        Audio190210.this,
        Audio190210_PlaylistManager.class);
    broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
        "Audio190210_playlist.json");
    broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAge);
    startService(broadcastIntent);
  }

  /**
   * The manager reads the playlist from its static setter, so the playlist is set before the
   * service starts.
   */
  private void savePlaylist() {
    // ask the playlist manager to save the playlist
    Intent broadcastIntent = new Intent(
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio190210.PlaylistManager.action.SAVE", 
        null, 
        Audio190210.this, 
        Audio190210_PlaylistManager.class);
    broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", 
        "Audio190210_playlist.json");

    /* Playlist manager uses the current playlist.
     */
    Audio190210_PlaylistManager.setCurrentPlaylist(playlist);

    startService(broadcastIntent);
  }

  /**
   * Show the play or pause button.
   * @param playing The playing state.
   */
  private void setPlayPauseVisibility(boolean playing) {
    // Pause shows only when playing and the service plays this playlist; otherwise play shows.
    // Exactly one of the two is visible.
    boolean show = false;
    if(playing == true) {
      //check for currently playing our playlist
      show = isPlayingPlaylist();
    }

    // play button
    if(playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if(playButton != null) {
      if(show == true) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    // pause button
    if(pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      if(show == true) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private final ServiceConnection playerConnection =
    new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
        // create a reference to the service
        ServiceBinder binder = (ServiceBinder) service;
        // serviceBound is set here, not when binding is requested, so onStop unbinds only after a
        // connection exists.
        audioService = (AudioService) binder.serviceRef.get();
        serviceBound = true;

        // update the player controls to match the current state
        updatePlaybackUi();

        // turn on blink if paused
        if(audioService != null && isPlayingPlaylist() == true && audioService.getState() == AudioService.PlaybackState.Paused) {
          startBlinkTimer();
        }

        // Neither branch runs until a playlist exists; a playlist that arrives later is handed
        // over by PlaylistManagerReceiver.
        if(playlist != null && audioService != null) {
          Playlist serviceQueue = audioService.getPlaylist();
          // A non-empty queue of the same playlist replaces the local one, so both share one
          // object and the rows follow the service's current track. A non-empty queue of another
          // playlist is kept as is. An empty or missing queue is given this playlist.
          if(serviceQueue != null && serviceQueue.size() != 0) {
            // the service already has a queue: take it over if it is this playlist
            if(playlist.isSamePlaylist(serviceQueue) == true) {
              playlist = serviceQueue;

              audioService.startPosition = 0;
              audioService.setAutoResume(false);

              // re-draw to show the current track
              PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
              if(adapter != null) {
                adapter.setPlaylist(serviceQueue);
              }
            }
          } else {
            // set the play queue
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            audioService.setAutoResume(false);
          }

          // Unlike bindPlaylistAdapter, a requested track is played here whatever state the
          // service is in. Both places clear the request so it fires once.
          if(autoPlayIndex >= 0) {
            playTrack(autoPlayIndex);

            autoPlayIndex = -1;
            autoPlayPending = false;
          } else if(autoPlayPending == true) {
            playTrack(0);
            autoPlayPending = false;
          }
        }

        // restore the shuffle and repeat indicators
        updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        serviceBound = false;
      }
    };

  /* for notification-generated launch */

  /* caching service connection */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private final ServiceConnection cacheConnection =
    new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
        // create a reference to the service
        ServiceBinder binder = (ServiceBinder) service;
        cacheService = (AudioCacheService) binder.serviceRef.get();
        cacheBound = true;

        // The cache service is given its cache file names on every connection.
        cacheService.switchTo("audio_cache.dat");
        cacheService.mergeAndDelete("Audio190210_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        cacheBound = false;

        // cacheObserver is dropped together with the connection.
        cacheObserver = null;
      }
    };

  /**
   * Reset the blink timer and make the time display visible.
   */
  private void resetBlinkTimer() {
    // Does nothing until currentTimeView has been looked up, so the timer is stopped only once the
    // time view exists.
    if((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Start blinking the time display.
   */
  private void startBlinkTimer() {
    if(blinkTimer != null) {
      blinkTimer.start();
    }
  }

  // show a message in the shared toast instance
  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      // One toast is reused, so quick toggles replace its text rather than queue several toasts.
      if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if(toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setTotalTime(String seconds) {
    if(totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if(totalTimeView != null) {
      totalTimeView.setText(seconds);
    }
  }

  private void setCurrentTime(String seconds) {
    if(currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if(currentTimeView != null) {
      currentTimeView.setText(seconds);
    }
  }

  private void setTrackTitle(String mediaInfo) {
    // statusText is updated even without a view. It is saved in the bundle and compared against
    // the no-track text elsewhere.
    statusText = mediaInfo;
    if(trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if(trackTitleView != null) {
      trackTitleView.setText(mediaInfo);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if(shuffle != null) {
      switch(mode) {
        case SHUFFLE:
          // SHUFFLE only changes the tint and keeps the current drawable.
          shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if(repeat != null) {
      switch(mode) {
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          // This filter replaces the one set on the line above, so primaryColor is what shows.
          repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Show the current shuffle and repeat modes.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * @param fileName The cached file's name.
   * @return True if the cached file exists.
   */
  private boolean isCachedFileAvailable(String fileName) {
    // A null or empty name is reported unavailable without touching the file system.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getPath(fileName)).exists();
  }

  /**
   * Hand a new playlist to the audio service, keeping the current track
   * position if the service plays the same playlist.
   * @param newPlaylist The new playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a service reference or a playlist. The service keeps its own queue
    // only on the early return below, when it plays a different playlist. Otherwise it ends up
    // holding newPlaylist with startPosition 0.
    if(audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if(servicePlaylist != null) {
        Playlist.prepare();
        // This compares against the playlist field, which both receiver callers have already set
        // to newPlaylist. When it matches, newPlaylist's current index is left as it is.
        if(servicePlaylist.matches(playlist) == false) {
          // A service playing some other playlist is left alone, so a reload here never switches
          // what it plays.
          if(servicePlaylist.isSamePlaylist(newPlaylist) == false) {
            return;
          }

          // find the service's current track in the new playlist
          int idx = servicePlaylist.getCurrentIndex();
          // The service's own index is used only while it still points at the item the service is
          // playing. Otherwise the item is searched for in newPlaylist, first as an item and then
          // by its uri. Example: the service plays the track at index 3 and the reloaded list
          // holds it at index 5, so newPlaylist's current index becomes 5.
          if(idx == -1 || AudioItem.areSame(servicePlaylist.getItem(idx), audioService.getCurrentItem()) == false) {
            AudioItem currentItem = audioService.getCurrentItem();
            if(currentItem != null) {
              idx = newPlaylist.indexOf(currentItem);
              if(idx == -1) {
                idx = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              idx = -1;
            }
          }
          // An index of -1, or one outside newPlaylist, leaves its current index unchanged.
          if(newPlaylist.isValidIndex(idx)) {
            newPlaylist.setCurrentIndex(idx);
          }
        }
        // The state is copied so the new list reports the state the service is actually in.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Task to sync the cache state with the current playlist.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

    /**
     * The activity to sync.
     */
    Audio190210 activity;

    @Override
    protected final void onPostExecute(Object result) {
      // The result is the Boolean from doInBackground. Nothing is redrawn after cancellation.
      Boolean shouldUpdate = (Boolean) result;
      if((!isCancelled()) && shouldUpdate.booleanValue() && activity.playlistView != null) {
        // update the view
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] args) {

      // Runs off the UI thread and reads the activity's fields directly. updated tells
      // onPostExecute to redraw.
      boolean updated = false;

      if(activity.playlist != null && activity.cacheService != null) {

        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

        // With a service, play states are reconciled too; without one, only the downloaded flags
        // are.
        if(activity.audioService != null) {

          // get the track currently being played if the service plays this playlist
          boolean playlistIsLoaded = activity.playlist.isSamePlaylist(
              activity.audioService.getPlaylist());
          // When the service plays another playlist, the empty item stands in for the current
          // track.
          AudioItem playing = playlistIsLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

          // step through the items, looking for what needs updating
          int trackCount = activity.playlist.size();

          for(int idx = 0; idx < trackCount && !isCancelled(); idx++) {
            AudioItem track = activity.playlist.getItem(idx);
            if(track != null) {
              final String uri = track.uri;
              boolean isPlaying = track.isSameAs(playing);

              // avoid creating an entry
              if(activity.cacheService.isTracked(uri) == true) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                // A downloaded flag is cleared when its file is gone or storage is unavailable.
                if(cacheItem.cached == true) {
                  // mark the item not downloaded if the file has gone
                  if(!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setFlag(uri, false);
                    updated = true;
                  }
                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED state without the flag gets the flag when the file exists;
                  // otherwise it is reset to NONE.
                  if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setFlag(uri, true);
                  } else {
                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;

                // Queued items are queued again only when the download queue is enabled and the
                // track is a remote, non-live source. PLAYING or STREAMING on any track other than
                // the one the service plays becomes STOPPED.
                if(downloadQueued == true && cacheState == CacheItem.CacheState.QUEUED) {
                  // only queue downloadable sources
                  if(track.isDownloadable() == true && 
                      track.type.isLiveStream() == false) {
                    activity.cacheService.download(track.uri);
                  }
                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!playlistIsLoaded || !isPlaying)) {
                  // not playing any more, so stop
                  activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }

              // show the state of the track the service is playing
              if(playlistIsLoaded == true && isPlaying == true) {
                // The service's current track gets STREAMING, PLAYING or PAUSED. In any other
                // service state it is skipped and not counted as an update.
                if(activity.audioService.isPlaying() == true) {
                  if(activity.audioService.isStreaming() == true) {
                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if(activity.audioService.isPaused() == false) {
                    continue;
                  }
                  activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                }
                updated = true;
              }
            }
          }
        } else {
          // step through the items, looking for what needs updating
          int trackCount = activity.playlist.size();

          for(int idx = 0; idx < trackCount && !isCancelled(); idx++) {
            AudioItem track = activity.playlist.getItem(idx);
            if(track != null) {
              final String uri = track.uri;

              // avoid creating an entry
              if(activity.cacheService.isTracked(uri) == true) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                // Without a service only the downloaded flag is checked, by the same rules as
                // above.
                if(cacheItem.cached == true) {
                  if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  // the file has gone
                  activity.cacheService.setFlag(uri, false);
                } else {
                  if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
      } else if(activity.playlist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }

      return new Boolean(updated);
    }

    @Override
    protected final void onCancelled() {
    }
  }

}
