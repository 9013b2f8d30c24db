/*
 * Shows one fixed audio playlist in a RecyclerView and drives a bound AudioService that plays it.
 * onCreate either builds the playlist at once from string-array resources or, for expandable track
 * lists, asks the Audio189097_PlaylistManager service to load or expand it; the result comes back
 * as a local broadcast to PlaylistManagerReceiver, which replaces the playlist field and hands it
 * to the service. onStart binds the service and registers three local receivers, and onStop undoes
 * both, so broadcasts are handled only while the activity is started. The service connection and
 * AudioServiceReceiver keep the seek bar, time labels, title and play/pause buttons in step with
 * playback. Context menu choices set system sounds through a chain of permission steps, share,
 * manage downloads and fetch track info into two managed dialogs.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio189097
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean autoStart = true;
  /**
   * One ThemeResolver is shared by every instance of this activity through this static field;
   * resolveTheme hands it this activity and the string "none".
   */
  private static AndromoActivity.ThemeResolver sharedState = new AndromoActivity.ThemeResolver();
  /**
   * Background color last applied to the music controls bar by applyThemeColors; it is only
   * written when that call gets a value other than -1.
   */
  private int barColor;
  /**
   * Passed to TrackNames.getName to build the fallback share text when neither the service nor the
   * playlist item yields any description.
   */
  int currentIndex = -1;
  /**
   * Last text handed to setTrackTitle, recorded even when the title view is missing. It is saved
   * as "StatusText" and restored in onCreate, and updateControls and the service receiver compare
   * it with the no_track string to decide whether the title may be overwritten or blanked.
   */
  private String statusText;
  /**
   * Bound playback service, taken from the binder in onServiceConnected. It stays null until the
   * connection completes and is cleared in onDestroy, so every playback path checks it before use;
   * onServiceDisconnected only clears serviceBound and leaves this reference set.
   */
  private AudioService audioService;
  /**
   * The local broadcast receivers exist only between onStart and onStop: onStart creates and
   * registers each one when its field is null, and onStop unregisters it and nulls the field, so a
   * restart registers a fresh instance.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Set by cacheConnection. When it is null, download and delete actions send intents to
   * AudioCacheService instead of calling it, while cancelling a download and resetting progress
   * for rows other than the current track are skipped.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled with interruption and cleared in onStop; its loops check isCancelled, so cancelling
   * stops the scan between items.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState
   * reads the scroll offset of its scroll view.
   */
  private View trackInfoView;
  /**
   * Content of the track info dialog. These fields are filled by setTrackInfo for live streams or
   * by the tag listener in onPrepareDialog for files and assets, saved in the bundle and read back
   * in onCreate, so the dialog shows the same text after recreation; trackInfoScrollY restores the
   * description's scroll position.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched for dialog 3. It is non-null from the context menu choice
   * until a result, a cancel, an asset error or onDestroy clears it, and it is saved as
   * "GettingTrackInfo" so onCreate treats a fetch as still pending.
   */
  AudioItem pendingItem;
  /**
   * Running metadata task, if any; the progress dialog's cancel listener and onDestroy cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * Uri of the last stream status page that failed with error code -3 or -1. It is kept in the
   * saved state, so isNewTrackInfo keeps skipping that page after recreation; volatile so a write
   * from the task's error callback is visible to later reads.
   */
  volatile String lastBad7Html;
  /**
   * True when the track arrays must be expanded by the playlist manager instead of being built in
   * place; it decides whether onRestart and onStop talk to the manager at all.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first refreshPlaylistAdapter or onServiceConnected that finds both a playlist
   * and a service plays track 0; each clears the flag afterward.
   */
  private boolean autoPlayPending;
  private boolean retainedInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshing runs before the options menu exists, so onCreateOptionsMenu starts the
   * spinner once the refresh item is there. Saved as "StartProgressWhenActionReady" so a refresh
   * in progress keeps its spinner across recreation.
   */
  private boolean progressStartPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable,
   * since only expandable playlists can be refreshed.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be open; its OK button and its cancel listener both set it
   * back to false, and onPrepareDialog fills the dialog only while it is true.
   */
  boolean showingTrackInfo;
  /**
   * The activity's playlist. onCreate builds it directly for non-expandable track lists; otherwise
   * it stays null until PlaylistManagerReceiver takes the manager's shared playlist.
   * onServiceConnected replaces it with the service's own instance when both are the same
   * playlist.
   */
  private Playlist playlist;
  private TrackInfoLoader pendingLoader;
  /**
   * Pending system-sound request across the asynchronous permission steps: permissionRequestCode
   * holds the context menu group (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex the
   * track. -1 means none; every outcome of the dialogs, the settings screen and the permission
   * result resets both.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One reused Toast, so quickly cycling shuffle or repeat replaces the text of the visible toast
   * instead of queueing one toast per tap.
   */
  private Toast toast = null;
  /**
   * Tints for the controls: primaryColor for play, pause, prev, next, the times, the title and
   * active mode indicators, secondaryColor for inactive indicators. applyColorTheme overwrites
   * these starting values whenever the theme resolves or a caller supplies a color.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
   * bindService is called. onStart skips binding while either is set, and onStop unbinds when
   * either is set, so a bind still in flight is released too.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Feature switches for context menu entries: each sound kind needs its flag both to be offered
   * in onCreateItemContextMenu and to be acted on in onContextItemSelected; showShareAction
   * decides whether share stays in the options menu.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Cached views. seekBar and trackTitleView are nulled in onStop, and trackTitleView also in
   * playTrackAt, so the next lookup finds them again; updateControls takes a null trackTitleView
   * as a reason to refresh the title from the service.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Current phase of the blinking time label; each blink tick shows or hides currentTimeView and
   * flips this.
   */
  private boolean blinkToggle = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted here from
   * metadata callbacks change dialogs on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured at the end of onCreate; stays -1 when no display is returned.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
   * once, by whichever of refreshPlaylistAdapter and onServiceConnected first sees both a playlist
   * and a service, and set back to -1 then even when nothing is played.
   */
  private int autoPlayTrack = -1;
  
  @Override
  protected final boolean resolveTheme()
  {
    return sharedState.resolve(this, "none");
  }
  
  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio189097_activity_title);
  }
  
  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    // Views are wired first, then saved state is read, then the playlist is built or requested.
    // Reading the bundle first matters: showingTrackInfo and trackInfoPending pick the max age
    // passed to loadPlaylist, and the restored playlistExpandable and needRefreshAction are kept
    // when the manager is already busy.
    super.onCreate(paramBundle);
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setActivityTitle(R.string.Audio189097_activity_title);
    
    // The controls layout is inflated into the stub; setInflatedId(-1) lets the inflated root keep
    // the id from its own layout.
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(8);
      }
    }
    // This activity is the click listener for all six control buttons, and onClick tells them
    // apart by view id. Play and pause are cached in fields because updateButtons swaps their
    // visibility later.
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton localImageButton = (ImageButton)findViewById(R.id.prev);
    if (localImageButton != null) {
      localImageButton.setOnClickListener(this);
    }
    localImageButton = (ImageButton)findViewById(R.id.next);
    if (localImageButton != null) {
      localImageButton.setOnClickListener(this);
    }
    localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null) {
      localImageButton.setOnClickListener(this);
    }
    localImageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton != null) {
      localImageButton.setOnClickListener(this);
    }
    // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
    // content updates avoid a full relayout of the list.
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    boolean trackInfoPending;
    // trackInfoPending is true when the saved state shows the info dialog open or a fetch in
    // progress; a saved pendingItem alone is enough.
    if (paramBundle != null)
    {
      trackInfoPending = paramBundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBad7Html = paramBundle.getString("LastBad7Html");
      pendingItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (pendingItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      trackInfoYear = paramBundle.getString("TrackInfoYear");
      trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      statusText = paramBundle.getString("StatusText");
      // The restored title is shown at once, before the service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressStartPending = paramBundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // When the manager is not already loading or expanding, the way to get the playlist is decided
    // afresh from the resources. Otherwise a request from an earlier instance is still running and
    // its broadcast will deliver the playlist, so only the refresh flags are set and the spinner
    // is shown while it expands.
    if (!Audio189097_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio189097_track_types, R.array.Audio189097_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // 86400000 ms is 24 hours. The max age passed to the manager is 0 instead when a track
        // info dialog is open or being fetched.
        loadPlaylist((!showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
      }
      else
      {
        // Non-expandable lists are built here from four parallel string arrays (files, titles,
        // descriptions, types) with the same path and id that requestExpandPlaylist uses and the
        // stored shuffle and repeat modes; refreshPlaylistAdapter then shows the result.
        Playlist.PlaylistBuilder localBuilder = new Playlist.PlaylistBuilder(this);
        localBuilder.path = "Audio189097/playlist_555693_214224_189097";
        Playlist.PlaylistBuilder tracksBuilder = localBuilder.addTracks(this, R.array.Audio189097_track_files, R.array.Audio189097_track_titles, R.array.Audio189097_track_descriptions, R.array.Audio189097_track_types);
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.id = getClass().getName();
        playlist = tracksBuilder.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      // Without saved state the flags come from the resources; with saved state the restored
      // values are kept.
      if (paramBundle == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio189097_track_types, R.array.Audio189097_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio189097_PlaylistManager.isExpanding(this)) {
        showRefreshing();
      }
    }
    setVolumeControlStream(3);
    
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    // The window service may return no display, in which case lastRotation keeps -1.
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      lastRotation = localDisplay.getRotation();
    }
    // -1 asks applyColorTheme to take the color from the toolbar theme.
    applyColorTheme(-1);
  }
  
  /**
   * Tints the controls. -1 means take primaryColor from the toolbar theme's foreground color, left
   * unchanged if that attribute doesn't resolve; any other value is used as is, and since opaque
   * white is also -1 as an int, white cannot be forced through this parameter. secondaryColor
   * starts equal to primaryColor and becomes the theme's secondary color when the theme resolves.
   * Shuffle and repeat get the secondary tint here; updateShuffleIcon and updateRepeatIcon later
   * tint them by mode.
   */
  private void applyColorTheme(int paramInt)
  {
    if (paramInt == -1)
    {
      int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (i != 0) {
        primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, i));
      }
    }
    else
    {
      primaryColor = paramInt;
    }
    secondaryColor = primaryColor;
    int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (j != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, j), primaryColor);
    }
    ImageView localImageView = (ImageView)findViewById(R.id.play);
    if (localImageView != null) {
      localImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.pause);
    if (localImageView != null) {
      localImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView = (TextView)findViewById(R.id.track_title);
    if (localTextView != null) {
      localTextView.setTextColor(primaryColor);
    }
    localTextView = (TextView)findViewById(R.id.time_current);
    if (localTextView != null) {
      localTextView.setTextColor(primaryColor);
    }
    localImageView = (ImageView)findViewById(R.id.prev);
    if (localImageView != null) {
      localImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.next);
    if (localImageView != null) {
      localImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView != null) {
      localImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null) {
      localImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    localTextView = (TextView)findViewById(R.id.time_total);
    if (localTextView != null) {
      localTextView.setTextColor(primaryColor);
    }
  }
  
  /**
   * paramInt1 is the bar background and is ignored when -1; paramInt2 goes to applyColorTheme,
   * where -1 again means use the theme.
   */
  @Override
  protected final void applyThemeColors(int paramInt1, int paramInt2)
  {
    if (paramInt1 != -1)
    {
      barColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(barColor);
      }
    }
    applyColorTheme(paramInt2);
  }
  
  /**
   * Builds the string "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + '_' + "event";
  }
  
  /**
   * Binds the playback service and registers the three local receivers, then redraws the controls
   * from whatever state is known. The bind is asynchronous: until onServiceConnected runs,
   * audioService may be null and updateControls shows the idle state.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    IntentFilter localIntentFilter;
    if ((!serviceBound) && (!bindRequested))
    {
      // bindRequested is set before bindService so a repeated onStart or a playTrackAt doesn't
      // bind a second time while the connection is pending. Flag 1 is BIND_AUTO_CREATE, which
      // creates the service if it isn't running.
      bindRequested = true;
      Intent localIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
      bindService(localIntent, audioConnection, 1);
    }
    // This receiver gets service state, now-playing text, position, track changes and errors; its
    // handler ignores all of them unless the service is playing this activity's playlist.
    if (audioServiceReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, localIntentFilter);
      }
    }
    // Results of load, expand and save requests to the playlist manager arrive through this
    // receiver; a playlist requested in onCreate reaches the list only by this path.
    if (playlistReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio189097.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189097.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189097.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, localIntentFilter);
      }
    }
    updateControls();
  }
  
  /**
   * Only expandable lists are refreshed on return from a stop: an EXPANDED status re-runs the
   * expansion and a SAVED status reloads the file with a 24-hour max age; any other status leaves
   * the list alone.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus localPlaylistStatus = Audio189097_PlaylistManager.getStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
        requestExpandPlaylist();
      } else if (localPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Scroll position and current track are written on every pause; refreshPlaylistAdapter reads the
   * position back when the list is next filled.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistPosition();
    retainedInstance = false;
  }
  
  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Undoes onStart: the playlist is saved unless the manager is still saving or expanding, the
   * cache sync is cancelled, the service is unbound, blinking stops, receivers are unregistered
   * and cached views are dropped. Broadcasts sent while stopped are missed, so onStart's
   * updateControls and onServiceConnected must rebuild the UI from the service.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Audio189097_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if ((serviceBound) || (bindRequested))
    {
      // Unbinding whenever bindRequested is set also covers a bind that has not connected yet.
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // onServiceConnected starts the blink again after the next bind, when paused.
    resetTrackTitle();
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshing();
  }
  
  /**
   * Cancels any running metadata fetch so its callback doesn't post dialog changes after the
   * activity is gone.
   */
  @Override
  protected void onDestroy()
  {
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * The scroll offset is read from the dialog's scroll view only while dialog 2 is showing;
   * otherwise the key is left out and onCreate falls back to 0. All other track-info fields are
   * saved every time, null values included.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (pendingItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", pendingItem);
    }
    paramBundle.putString("LastBad7Html", lastBad7Html);
    paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View localView = trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", trackInfoArtist);
    paramBundle.putString("TrackInfoYear", trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
    paramBundle.putBoolean("NeedRefreshAction", needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    paramBundle.putString("StatusText", statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays. The empty shell
   * carrying path, modes and id is placed in the manager's static shared slot before startService,
   * so the service finds it when it handles the intent. With SAVE_AFTER_EXPANDING the manager also
   * writes the JSON file. The spinner stays until PLAYLIST_EXPANDED, or an ERROR with
   * ERROR_EXPANDING, reaches PlaylistManagerReceiver.
   */
  private void requestExpandPlaylist()
  {
    Intent localIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189097.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio189097_PlaylistManager.class);
    
    Playlist.PlaylistBuilder localBuilder = new Playlist.PlaylistBuilder(this);
    localBuilder.path = "Audio189097/playlist_555693_214224_189097";
    localBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    localBuilder.shuffleMode = getShuffleMode();
    localBuilder.repeatMode = getRepeatMode();
    localBuilder.id = getClass().getName();
    
    Audio189097_PlaylistManager.setSharedPlaylist(localBuilder.build());
    
    localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio189097_track_files);
    localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio189097_track_titles);
    localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio189097_track_descriptions);
    localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio189097_track_types);
    localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189097_playlist.json");
    localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    
    showRefreshing();
  }
  
  /**
   * Creates the adapter on first use and afterwards only swaps its playlist. The list then scrolls
   * to "listIndex" from savePlaylistPosition, default 0. Autoplay runs only with both playlist and
   * service present, and only when the service is stopped or paused on a different playlist; a
   * service paused on this same playlist is left alone. Example: autoPlayTrack 3 with the service
   * stopped plays track 3, then autoPlayTrack returns to -1.
   */
  private void refreshPlaylistAdapter()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio189097));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setPlaylist(playlist);
      }
    }
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(i);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      boolean bool;
      if (autoPlayTrack >= 0)
      {
        bool = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool))) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayPending) {
          // With no requested track and no pending autoplay there is nothing to start.
          return;
        }
        bool = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool))) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }
  
  /**
   * Negative positions are ignored; a valid row starts playing and is logged to analytics.
   */
  @Override
  public final void onItemClick(int paramInt)
  {
    if (paramInt < 0) {
      return;
    }
    playTrackAt(paramInt);
    
    getEventName();
    getString(R.string.Audio189097_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio189097");
  }
  
  /**
   * Moves the playlist cursor first so the row highlight follows, then asks the service to play
   * that index from the start without auto-resume. Nothing is sent unless the adapter has an item
   * at that position and the service reference exists. trackTitleView is dropped so updateControls
   * refreshes the title. When the service isn't bound, the same play intent is used to bind, and
   * updateControls waits for onServiceConnected.
   */
  private void playTrackAt(int paramInt)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(paramInt);
    }
    PlaylistAdapter localAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem localAudioItem = localAdapter != null ? (AudioItem)localAdapter.getItem(paramInt) : null;
    if ((localAudioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      trackTitleView = null;
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(localIntent, audioConnection, 1);
        return;
      }
      updateControls();
    }
  }
  
  /**
   * Named preferences file that holds the shuffle and repeat modes; getPreferences(0) is a
   * separate file private to this activity holding list position and player state.
   */
  private SharedPreferences getPlayerPreferences()
  {
    return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", 0);
  }
  
  /**
   * Applies the mode to the service and the local playlist, updates the icon and persists the enum
   * name with a synchronous commit. A null or empty message shows no toast: menu choices pass
   * null, the repeat button passes a text.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (audioService != null) {
      audioService.setRepeatMode(paramRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = paramRepeatMode;
    }
    updateRepeatIcon(paramRepeatMode);
    
    SharedPreferences localSharedPreferences = getPlayerPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  /**
   * The local playlist is reshuffled each time SHUFFLE is chosen. The service's playlist gets the
   * mode too, and is reshuffled only when there is no local playlist or hasSameOrder reports the
   * two lists differ in order. The mode name is stored under "PLAYLIST_MODE", where getShuffleMode
   * reads it back.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist localPlaylist = null;
    if (audioService != null) {
      localPlaylist = audioService.getPlaylist();
    }
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !localPlaylist.hasSameOrder(playlist) : true)) {
        localPlaylist.shuffle();
      }
    }
    updateShuffleIcon(paramShuffleMode);
    
    SharedPreferences localSharedPreferences = getPlayerPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  /**
   * The stored name wins, with OFF as the default for a missing key, so the playlist and service
   * fallbacks are reached only when the preferences object is null. valueOf throws
   * IllegalArgumentException if the stored string names no RepeatMode.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences localSharedPreferences = getPlayerPreferences();
    Playlist.RepeatMode localRepeatMode;
    if (localSharedPreferences != null) {
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      localRepeatMode = null;
    }
    if (localRepeatMode == null) {
      if (playlist != null) {
        localRepeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        localRepeatMode = audioService.getRepeatMode();
      } else {
        localRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return localRepeatMode;
  }
  
  /**
   * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences localSharedPreferences = getPlayerPreferences();
    Playlist.ShuffleMode localShuffleMode;
    if (localSharedPreferences != null) {
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      localShuffleMode = null;
    }
    if (localShuffleMode == null) {
      if (playlist != null) {
        localShuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        localShuffleMode = audioService.getShuffleMode();
      } else {
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return localShuffleMode;
  }
  
  /**
   * Saves the first fully visible row; -1, returned when no row is fully visible, is stored as 0.
   * When a playlist exists, its player state and current index are saved in the same commit.
   */
  private void savePlaylistPosition()
  {
    if (layoutManager != null)
    {
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1) {
        i = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (playlist != null)
          {
            localEditor.putString("playerState", playlist.playerState.name());
            localEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }
  
  /**
   * Flag 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which puts share on the action bar. The refresh item
   * is kept only when needRefreshAction is set, and it is remembered so showRefreshing can expand
   * it; a spinner requested before the menu existed starts here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (showShareAction)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (progressStartPending) {
        showRefreshing();
      }
    }
    else
    {
      refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(localMenuInflater, paramMenu);
  }
  
  /**
   * Checks the submenu radio items matching the stored modes; any repeat mode other than ONE_TRACK
   * and ALL_TRACKS checks the off item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem1 = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem1 != null)
    {
      SubMenu localSubMenu1 = localMenuItem1.getSubMenu();
      if (localSubMenu1 != null)
      {
        MenuItem localMenuItem2 = localSubMenu1.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (localMenuItem2 != null) {
          localMenuItem2.setChecked(true);
        }
      }
    }
    MenuItem localMenuItem3 = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem3 != null)
    {
      SubMenu localSubMenu2 = localMenuItem3.getSubMenu();
      if (localSubMenu2 != null)
      {
        int i = R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
        case ONE_TRACK: 
          i = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          i = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem localMenuItem4 = localSubMenu2.findItem(i);
        if (localMenuItem4 != null) {
          localMenuItem4.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  /**
   * bool records whether this method handled the item; otherwise the base class gets it. The
   * shuffle cases leave bool false, so those items also reach the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool = false;
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, 1).show();
      bool = true;
      break;
    // The scroll position is saved before the refresh so refreshPlaylistAdapter can restore it
    // once the expanded list arrives.
    case R.id.refresh: 
      savePlaylistPosition();
      requestExpandPlaylist();
      
      getEventName();
      getString(R.string.Audio189097_activity_title);
      Analytics.trackEvent("Audio", "Refresh", "Audio189097");
      Analytics.trackEvent("Audio", "Refresh", null);
      bool = true;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        bool = true;
      }
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        bool = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        bool = true;
      }
      break;
    case R.id.share: 
    {
      // With a service track, the text is the localized listening_to string around the now-playing
      // text (skipped when that equals no_track), then the item's uri if shareable. Otherwise
      // describeItem on the playlist's current item is used. If all of this is empty,
      // TrackNames.getName names the track. Example: now-playing text N and a shareable uri U give
      // listening_to(N), a space, then U.
      String str1 = "";
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String str2 = audioService.getNowPlayingText();
        if ((str2 != null) && (str2.length() > 0) && (!str2.equals(getString(R.string.no_track)))) {
          str1 = getString(R.string.listening_to, new Object[] { str2 });
        }
        AudioItem localAudioItem = audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.hasShareableUri()))
        {
          if (str1.length() > 0) {
            str1 = str1 + " ";
          }
          str1 = str1 + localAudioItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        str1 = describeItem(playlist.getCurrentItem());
      }
      String str3 = str1.length() == 0 ? getString(R.string.listening_to, new Object[] { TrackNames.getName(this, currentIndex) }) : str1;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", str3);
      startActivity(localIntent);
      bool = true;
      break;
    }
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    // Stopping goes to the service as an intent action rather than a method call.
    case R.id.stop: 
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      bool = true;
      break;
    default: 
      break;
    }
    return (bool) || (super.onOptionsItemSelected(paramMenuItem));
  }
  
  /**
   * True only when the service holds a playlist that isSamePlaylist matches with this activity's
   * playlist; UI updates and prev/next routing depend on it so this screen doesn't mirror another
   * playlist's playback.
   */
  private boolean isServicePlayingPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  /**
   * Each entry's group id encodes the action and its item id the track index;
   * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone (only with telephony), 2
   * notification sound, 3 alarm sound, 4 share. Nothing is added for an invalid index.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((playlist != null) && (playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneEnabled) && (hasTelephony())) {
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * The item id carries the track index, so -1 goes to the superclass. Group 6 opens track info,
   * groups 1 to 3 start the system sound flow, 4 shares, and 11 to 19 act on playback or the
   * download cache; any other group goes to the superclass. Handled choices return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int itemId = paramMenuItem.getItemId();
    if (itemId != -1)
    {
      int groupId = paramMenuItem.getGroupId();
      if (groupId != 6)
      {
        Intent localIntent = null;
        int changed = 0;
        switch (groupId)
        {
        case 1: 
          // Settings write access is checked first: when missing, the settings dialog runs and
          // onActivityResult continues to the storage check; when present, the storage check runs
          // now.
          if (ringtoneEnabled)
          {
            if (canWriteSettings()) {
              checkStoragePermission(1, itemId);
            } else {
              checkSettingsPermission(1, itemId);
            }
          }
          break;
        case 2: 
          if (notificationEnabled)
          {
            if (canWriteSettings()) {
              checkStoragePermission(2, itemId);
            } else {
              checkSettingsPermission(2, itemId);
            }
          }
          break;
        case 3: 
          if (alarmEnabled)
          {
            if (canWriteSettings()) {
              checkStoragePermission(3, itemId);
            } else {
              checkSettingsPermission(3, itemId);
            }
          }
          break;
        case 4: 
          if (shareEnabled)
          {
            if (playlist != null)
            {
              AudioItem localAudioItem = playlist.getItem(itemId);
              if (localAudioItem != null)
              {
                // Uses describeItem for the chosen row, falling back to TrackNames.getName when
                // the item has neither title nor uri.
                String str1 = describeItem(localAudioItem);
                String str2 = str1.length() == 0 ? getString(R.string.listening_to, new Object[] { TrackNames.getName(this, currentIndex) }) : str1;
                localIntent = new Intent("android.intent.action.SEND");
                localIntent.setType("text/plain");
                localIntent.putExtra("android.intent.extra.TEXT", str2);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
            if (localIntent != null) {
              startActivity(localIntent);
            }
          }
          break;
        default: 
          switch (groupId)
          {
          // Group 11 downloads the item and plays it afterwards. The download request carries a
          // PendingIntent that sends PLAY to AudioService with the track index, playlist id,
          // manager action prefix, title and a second PendingIntent that reloads the playlist
          // file. Each PendingIntent gets a fresh IdGenerator request code, because PendingIntents
          // that differ only in extras count as the same one.
          case 11: 
            if (playlist != null)
            {
              AudioItem localAudioItem = playlist.getItem(itemId);
              if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
              {
                int requestCode = IdGenerator.next();
                Playlist localPlaylist = playlist;
                String title = localAudioItem.title;
                Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                if (localPlaylist != null) {
                  playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", localPlaylist.id);
                }
                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio189097_PlaylistManager.getActionPrefix());
                if ((title != null) && (!title.isEmpty())) {
                  playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                }
                Intent loadIntent = Audio189097_PlaylistManager.createLoadIntent(this, "Audio189097_playlist.json");
                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (localPendingIntent != null)
                {
                  // A bound cache service is called directly; otherwise the same request goes out
                  // as a DOWNLOAD intent carrying the autoplay PendingIntent.
                  if (audioCacheService != null)
                  {
                    audioCacheService.startDownload(localAudioItem.uri, false, true, localPendingIntent);
                  }
                  else
                  {
                    Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", localAudioItem.uri);
                    downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", localPendingIntent);
                    startService(downloadIntent);
                  }
                  getEventName();
                  getString(R.string.Audio189097_activity_title);
                  Analytics.trackEvent("Audio", "Play", "Audio189097");
                }
                else
                {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                }
              }
            }
            break;
          // Group 12 downloads without autoplay; live streams and non-downloadable items are
          // skipped, as in group 11.
          case 12: 
            if (playlist != null)
            {
              AudioItem localAudioItem = playlist.getItem(itemId);
              if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
              {
                if (audioCacheService != null)
                {
                  audioCacheService.download(localAudioItem.uri);
                }
                else
                {
                  Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", localAudioItem.uri);
                  downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
            break;
          // Cancelling needs the bound cache service; there is no intent fallback.
          case 13: 
            if ((playlist != null) && (audioCacheService != null))
            {
              AudioItem localAudioItem = playlist.getItem(itemId);
              if (localAudioItem != null) {
                audioCacheService.cancelDownload(localAudioItem.uri);
              }
            }
            break;
          case 14: 
            playTrackAt(itemId);
            
            getEventName();
            getString(R.string.Audio189097_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio189097");
            break;
          case 15: 
            playTrackAt(itemId);
            
            getEventName();
            getString(R.string.Audio189097_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio189097");
            break;
          // Pause and stop (groups 16 and 17) act only when the service plays this playlist and
          // the chosen row is its current track.
          case 16: 
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
            {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
          case 17: 
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
            {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
          // Group 18 resets stored progress to 0. For the current track of the service's playlist
          // it also seeks playback to 0; for any other row it needs the bound cache service. Rows
          // are redrawn only when something was reset.
          case 18: 
            if ((audioService != null) && (playlist != null))
            {
              if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
              {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(itemId), 0);
                }
                changed = 1;
              }
              else if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                changed = 1;
              }
              if (changed != 0)
              {
                RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                if (localAdapter != null) {
                  localAdapter.notifyDataSetChanged();
                }
              }
            }
            break;
          // Group 19 deletes the cached file, directly or through a DELETE intent when the cache
          // service isn't bound.
          case 19: 
            if (playlist != null)
            {
              AudioItem localAudioItem = playlist.getItem(itemId);
              if (localAudioItem != null)
              {
                if (audioCacheService != null)
                {
                  audioCacheService.deleteCachedFile(localAudioItem.uri);
                }
                else
                {
                  Intent deleteIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", localAudioItem.uri);
                  startService(deleteIntent);
                }
              }
            }
            break;
          default: 
            return super.onContextItemSelected(paramMenuItem);
          }
          break;
        }
      }
      else if (playlist != null)
      {
        // Group 6 stores the item as pendingItem and shows progress dialog 3; onPrepareDialog
        // starts the actual fetch.
        AudioItem localAudioItem = playlist.getItem(itemId);
        if (localAudioItem != null)
        {
          localAudioItem.type.isLiveStream();
          pendingItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(paramMenuItem);
  }
  
  /**
   * Second step of setting a system sound. The kind (1, 2 or 3) doubles as the permission request
   * code, so onRequestPermissionsResult can finish the same request. When a rationale is due, a
   * dialog explains first and OK requests; otherwise the request goes out directly. When already
   * granted, kinds 1, 2, 3 map to sound types 1, 2, 4, the values getTypeName knows; an alarm
   * choice on track 5 calls setSystemSound(5, 4).
   */
  private void checkStoragePermission(int paramInt1, int paramInt2)
  {
    permissionRequestCode = paramInt1;
    pendingTrackIndex = paramInt2;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String localString = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener local1 = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            // -1 is the positive button; the negative button (-2) and anything else drop the
            // pending request.
            switch (paramAnonymousInt)
            {
            case -1: 
              ActivityCompat.requestPermissions(Audio189097.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
              break;
            case -2: 
            default: 
              permissionRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        };
        DialogInterface.OnCancelListener local2 = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showPermissionDialog(localString, local1, local2);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      }
    }
    else
    {
      switch (paramInt1)
      {
      case 1: 
        setSystemSound(paramInt2, 1);
        break;
      case 2: 
        setSystemSound(paramInt2, 2);
        break;
      case 3: 
        setSystemSound(paramInt2, 4);
        break;
      default: 
        break;
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
  
  /**
   * Both buttons share one click listener, which tells them apart by the button value it receives.
   */
  private void showPermissionDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  /**
   * The request code is the sound kind from checkStoragePermission. The permission counts as
   * granted when the first result is 0 (PERMISSION_GRANTED); an empty result array, which an
   * interrupted request returns, counts as denied. The pending request is cleared after every
   * result, including codes handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    default: 
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    case 3: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setSystemSound(pendingTrackIndex, 4);
      }
      break;
    case 2: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setSystemSound(pendingTrackIndex, 2);
      }
      break;
    case 1: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setSystemSound(pendingTrackIndex, 1);
      }
      break;
    }
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }
  
  /**
   * First step when system settings can't be written: after the explanation, OK opens the system
   * screen for this package's write-settings access with request code 50, which onActivityResult
   * picks up.
   */
  private void checkSettingsPermission(int paramInt1, int paramInt2)
  {
    permissionRequestCode = paramInt1;
    pendingTrackIndex = paramInt2;
    String localString = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener local3 = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        switch (paramAnonymousInt)
        {
        case -1: 
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          Uri localUri = Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes");
          localIntent.setData(localUri);
          startActivityForResult(localIntent, 50);
          break;
        case -2: 
        default: 
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    };
    DialogInterface.OnCancelListener local4 = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showPermissionDialog(localString, local3, local4);
  }
  
  /**
   * Before API 23 writing system settings needs no runtime grant, so the result is true there.
   */
  private boolean canWriteSettings()
  {
    boolean bool = true;
    if (Build.VERSION.SDK_INT >= 23) {
      bool = Settings.System.canWrite(this);
    }
    return bool;
  }
  
  /**
   * Called from the stream metadata callback. The task and pending item are cleared at once, and
   * the dialog work is posted to the main-thread handler: the progress dialog is removed, the
   * fields filled, the scroll reset and dialog 2 shown. The analytics label records whether the
   * item's uri differs from the last bad status page.
   */
  private void showTrackInfo(final AudioItem paramAudioItem, final TrackMetadata2 paramTrackMetadata)
  {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          setTrackInfo(paramAudioItem, paramTrackMetadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          if (isNewTrackInfo(paramAudioItem.uri)) {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
          } else {
            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }
  
  /**
   * True for a non-null uri that differs from lastBad7Html; a null uri gives false, so such a
   * stream shows the dialog without any fetch.
   */
  private boolean isNewTrackInfo(String paramString)
  {
    boolean bool = false;
    if (paramString != null)
    {
      if (!paramString.equals(lastBad7Html)) {
        bool = true;
      }
    }
    else {
      bool = false;
    }
    return bool;
  }
  
  /**
   * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs before
   * each show. Dialog 2 shows track info in trackInfoView; dialog 3 is an indeterminate progress
   * dialog whose cancel stops the fetch, clears the pending item and removes itself so the next
   * request builds it anew.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog;
    switch (paramInt)
    {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          if (infoTask != null)
          {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    default: 
      localDialog = super.onCreateDialog(paramInt);
      break;
    }
    return localDialog;
  }
  
  /**
   * For dialog 2, fills the sections from the trackInfo fields and hides heading, divider and text
   * (GONE) for each empty or null value. For dialog 3, starts the fetch for pendingItem, picking
   * the source by item type.
   */
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      // Nothing is filled when the dialog isn't meant to be showing or its view was never
      // inflated.
      if ((!showingTrackInfo) || (trackInfoView == null)) {
        return;
      }
      TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        // An empty title shows the track_has_no_title text instead of hiding the row.
        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
          titleText.setText(trackInfoTitle);
        } else {
          titleText.setText(getString(R.string.track_has_no_title));
        }
      }
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
      {
        if (artistHeading != null) {
          artistHeading.setVisibility(0);
        }
        if (artistLine != null) {
          artistLine.setVisibility(0);
        }
        if (artistText != null)
        {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(0);
        }
      }
      else
      {
        if (artistHeading != null) {
          artistHeading.setVisibility(8);
        }
        if (artistLine != null) {
          artistLine.setVisibility(8);
        }
        if (artistText != null) {
          artistText.setVisibility(8);
        }
      }
      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
      {
        if (albumHeading != null) {
          albumHeading.setVisibility(0);
        }
        if (albumLine != null) {
          albumLine.setVisibility(0);
        }
        if (albumText != null)
        {
          albumText.setText(trackInfoAlbum);
          albumText.setVisibility(0);
        }
      }
      else
      {
        if (albumHeading != null) {
          albumHeading.setVisibility(8);
        }
        if (albumLine != null) {
          albumLine.setVisibility(8);
        }
        if (albumText != null) {
          albumText.setVisibility(8);
        }
      }
      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
      {
        if (yearHeading != null) {
          yearHeading.setVisibility(0);
        }
        if (yearLine != null) {
          yearLine.setVisibility(0);
        }
        if (yearText != null)
        {
          yearText.setText(trackInfoYear);
          yearText.setVisibility(0);
        }
      }
      else
      {
        if (yearHeading != null) {
          yearHeading.setVisibility(8);
        }
        if (yearLine != null) {
          yearLine.setVisibility(8);
        }
        if (yearText != null) {
          yearText.setVisibility(8);
        }
      }
      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
      {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(0);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(0);
        }
        if (shoutcastText != null)
        {
          shoutcastText.setText(trackInfoShoutcast);
          shoutcastText.setVisibility(0);
        }
      }
      else
      {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(8);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(8);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(8);
        }
      }
      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(0);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(0);
        }
        if (descriptionText != null)
        {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(0);
          // The saved offset is applied in a posted runnable, after the dialog has laid out its
          // content; an immediate scrollTo could be clamped while the content height is still
          // unknown.
          final ScrollView localScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (localScrollView != null) {
            localScrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                localScrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(8);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(8);
        }
        if (descriptionText != null) {
          descriptionText.setVisibility(8);
        }
      }
    }
    else if (paramInt == 3)
    {
      // The item is read from the field; with no pending item, the progress dialog is removed and
      // an analytics error is logged instead.
      final AudioItem localAudioItem = pendingItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.type.isLiveStream())
        {
          // A live stream whose uri equals lastBad7Html skips the fetch. It shows with
          // TrackMetadata2.empty(), which setTrackInfo treats as no metadata.
          if (isNewTrackInfo(localAudioItem.uri))
          {
            pendingItem = localAudioItem;
            MetadataTask.DownloadCallback shoutcastListener = new MetadataTask.DownloadCallback()
            {
              @Override
              public void onMetadataDownloaded(TrackMetadata2 paramAnonymousTrackMetadata)
              {
                showTrackInfo(localAudioItem, paramAnonymousTrackMetadata);
              }
              
              @Override
              public void onError(String paramAnonymousUrl, int paramAnonymousErrorCode)
              {
                // Codes -3 and -1 mark this status page as bad; isNewTrackInfo reads it.
                if ((paramAnonymousErrorCode == -3) || (paramAnonymousErrorCode == -1)) {
                  lastBad7Html = paramAnonymousUrl;
                }
              }
            };
            // Stored in infoTask so the progress dialog's cancel and onDestroy can stop it.
            MetadataTask shoutcastTask = new MetadataTask(shoutcastListener);
            infoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, TrackMetadata2.empty());
          return;
        }
        // Files and assets get their embedded tags read instead; the resulting dialog has an empty
        // stream status section.
        pendingItem = localAudioItem;
        MetadataListener tagListener = new MetadataListener()
        {
          @Override
          public void onMetadataLoaded(TrackMetadata paramAnonymousTags)
          {
            // null when the tags can't be read: then no tag is shown.
            TrackMetadata tags = paramAnonymousTags != null ? paramAnonymousTags : new TrackMetadata();
            infoTask = null;
            pendingItem = null;
            trackInfoTitle = (tags.title != null) && (tags.title.length() > 0) ? tags.title : localAudioItem.title;
            trackInfoArtist = tags.artist;
            trackInfoAlbum = tags.album;
            trackInfoYear = tags.year;
            trackInfoShoutcast = "";
            trackInfoDescription = localAudioItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  showDialog(2);
                }
              });
            }
          }
        };
        // Asset paths are resolved against the playlist folder: folder F and uri U open "F/U"; a
        // null or empty folder opens U as is.
        if (localAudioItem.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(tagListener);
          infoTask = assetTask;
          try
          {
            String uri = localAudioItem.uri;
            String folder = (playlist != null) ? playlist.folder : null;
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException localIOException)
          {
            // If the asset can't be opened, the fetch is abandoned and the progress dialog is
            // removed without showing any info.
            localIOException.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                }
              });
            }
            return;
          }
        }
        // All other items are read by FileInfoTask from their uri.
        FileInfoTask remoteTask = new FileInfoTask(tagListener);
        infoTask = remoteTask;
        remoteTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    }
  }
  
  /**
   * Code 50 returns from the write-settings screen. If access is now granted and a request is
   * pending, it continues to the storage check; if not, the pending request is dropped. Every
   * result is also passed to the superclass.
   */
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    if (paramInt1 == 50)
    {
      if (canWriteSettings())
      {
        if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
          checkStoragePermission(permissionRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  /**
   * A missing TelephonyManager counts as having telephony; phone type 0 (PHONE_TYPE_NONE) marks a
   * device without a phone radio.
   */
  private boolean hasTelephony()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }
  
  /**
   * Last step, run only when external storage is mounted. paramInt2 is the sound type (1 ringtone,
   * 2 notification, 4 alarm). Live streams are refused, and so is a ringtone on a device without
   * telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the type, and
   * reports back through RINGTONE_SET or ERROR broadcasts.
   */
  private void setSystemSound(int paramInt1, int paramInt2)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem localAudioItem = null;
        if (playlist.isValidIndex(paramInt1)) {
          localAudioItem = playlist.getItem(paramInt1);
        }
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getTypeName(paramInt2) }), 1).show();
            return;
          }
          if ((!hasTelephony()) && (paramInt2 == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", paramInt2);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getTypeName(paramInt2) }), 1).show();
  }
  
  /**
   * Only 1, 2 and 4 have names; any other value throws IllegalArgumentException, so callers must
   * stay within those types.
   */
  private String getTypeName(int paramInt)
  {
    switch (paramInt)
    {
    case 4: 
      return getString(R.string.alarm_sound);
    case 1: 
      return getString(R.string.ringtone);
    case 2: 
      return getString(R.string.notification_sound);
    default: 
      throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(paramInt)));
    }
  }
  
  /**
   * Builds the title, then artist, album and year in parentheses, each only when non-empty, then
   * the uri if shareable, all wrapped in listening_to. Example: title T, no artist, album A, year
   * Y give "T (A, Y)". With an empty title, a non-empty uri is used alone and the shareable check
   * is skipped. An item with neither gives "", which callers replace with a TrackNames fallback.
   */
  private String describeItem(AudioItem paramAudioItem)
  {
    String str1 = "";
    if (paramAudioItem != null)
    {
      String str3 = paramAudioItem.title;
      if ((str3 != null) && (str3.length() > 0))
      {
        String str4 = paramAudioItem.artist;
        String str5 = paramAudioItem.album;
        String str6 = paramAudioItem.year;
        boolean hasArtist = (str4 != null) && (str4.length() > 0);
        boolean hasAlbum = (str5 != null) && (str5.length() > 0);
        boolean hasYear = (str6 != null) && (str6.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String str2 = str3 + " (";
          if (hasArtist)
          {
            str2 = str2 + str4;
            if (hasAlbum) {
              str2 = str2 + ", " + str5;
            }
            if (hasYear) {
              str2 = str2 + ", " + str6;
            }
          }
          else if (hasAlbum)
          {
            str2 = str2 + str5;
            if (hasYear) {
              str2 = str2 + ", " + str6;
            }
          }
          else if (hasYear)
          {
            str2 = str2 + str6;
          }
          str3 = str2 + ")";
        }
        if (paramAudioItem.hasShareableUri()) {
          str1 = (str3.length() > 0 ? str3 + " " : str3) + paramAudioItem.uri;
        } else {
          str1 = str3;
        }
      }
      else
      {
        String str7 = paramAudioItem.uri;
        if ((str7 != null) && (str7.length() > 0)) {
          str1 = paramAudioItem.uri;
        }
      }
    }
    return str1.length() > 0 ? getString(R.string.listening_to, new Object[] { str1 }) : "";
  }
  
  /**
   * Play hands the playlist to the service and sends its current index, or 0 without a playlist.
   * Prev and next go to the service when it plays this playlist; otherwise they only move the
   * local cursor and redraw rows. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to
   * ALL_TRACKS to OFF, each with a toast.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView == null) {
      return;
    }
    int i = paramView.getId();
    if (i == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
        startService(localIntent);
        getEventName();
        getString(R.string.Audio189097_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio189097");
      }
    }
    else if (i == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (i == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (i == R.id.prev)
    {
      if (isServicePlayingPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (i == R.id.next)
    {
      if (isServicePlayingPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (i == R.id.indicator_shuffle)
    {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (i == R.id.indicator_repeat)
    {
      switch (getRepeatMode())
      {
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
   * Expanding the refresh item's action view shows the progress indicator; without the item yet,
   * the flag defers it to onCreateOptionsMenu.
   */
  private void showRefreshing()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressStartPending = false;
    }
    else
    {
      progressStartPending = true;
    }
  }
  
  /**
   * Clears the flag even when no menu item exists, so a deferred spinner is not started later.
   */
  private void hideRefreshing()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStartPending = false;
  }
  
  /**
   * Redraws seek bar, times, title and buttons from the service. Controls are live only when the
   * service plays this playlist: the bar's max is the duration, a position or duration of -1 shows
   * 0:00, and the one-second progressUpdater is scheduled while playing. In every other case the
   * bar is disabled and zeroed, the title shows no_track and the rows are redrawn.
   */
  private void updateControls()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null)
    {
      if ((audioService != null) && (isServicePlayingPlaylist()))
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is refreshed from the service only when the view was dropped, no title was
          // ever set, or it still shows no_track, so a message set by the receiver survives later
          // redraws.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int i = audioService.getCurrentPosition();
          if (i != -1)
          {
            seekBar.setProgress(i);
            setCurrentTime(TimeFormatter.format(i));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int j = audioService.getDuration();
          if (j != -1) {
            setTotalTime(TimeFormatter.format(j));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean)
          {
            // Only user drags seek, and only while the service plays this playlist; the time label
            // follows the thumb for any user drag while a service reference exists.
            if ((paramAnonymousBoolean) && (audioService != null))
            {
              if (isServicePlayingPlaylist()) {
                audioService.seekTo(paramAnonymousInt);
              }
              setCurrentTime(TimeFormatter.format(paramAnonymousInt));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {}
        });
        updateButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updateButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTrackTitle();
        
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Asks the manager to load the saved JSON file with the given max age; the answer is
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand from
   * resources.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189097.PlaylistManager.action.LOAD", null, this, Audio189097_PlaylistManager.class);
    localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189097_playlist.json");
    localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }
  
  /**
   * The playlist goes through the manager's static shared slot, set before the service is started
   * so it is there when the SAVE intent is handled.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189097.PlaylistManager.action.SAVE", null, this, Audio189097_PlaylistManager.class);
    localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189097_playlist.json");
    Audio189097_PlaylistManager.setSharedPlaylist(playlist);
    startService(localIntent);
  }
  
  /**
   * Pause is visible only when the caller reports playing and the service plays this playlist;
   * exactly one of play and pause is shown (0 is VISIBLE, 8 is GONE).
   */
  private void updateButtons(boolean paramBoolean)
  {
    boolean bool;
    if ((paramBoolean) && (isServicePlayingPlaylist())) {
      bool = true;
    } else {
      bool = false;
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (bool) {
        playButton.setVisibility(8);
      } else {
        playButton.setVisibility(0);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (bool) {
        pauseButton.setVisibility(0);
      } else {
        pauseButton.setVisibility(8);
      }
    }
  }
  
  /**
   * SHUFFLE is tinted primaryColor and keeps the current drawable; SEQUENTIAL and any other mode
   * reset the shuffle drawable and use secondaryColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      switch (paramShuffleMode)
      {
      case SEQUENTIAL: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE: 
        localImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  /**
   * ONE_TRACK swaps to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted with
   * primaryColor, OFF with secondaryColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      switch (paramRepeatMode)
      {
      case OFF: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        localImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        localImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  /**
   * Empty messages show nothing; the Toast is created once with empty text and reused for every
   * message.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (toast == null)
      {
        Toast localToast = Toast.makeText(this, "", 0);
        toast = localToast;
      }
      if (toast != null)
      {
        toast.setText(paramString);
        toast.show();
      }
    }
  }
  
  /**
   * Each label view is looked up on first use and cached; a missing view is skipped without error.
   */
  private void setTotalTime(String paramString)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(paramString);
    }
  }
  
  private void setCurrentTime(String paramString)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(paramString);
    }
  }
  
  /**
   * statusText is updated first, so the saved title reflects the last request even when the view
   * isn't found.
   */
  private void setTrackTitle(String paramString)
  {
    statusText = paramString;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(paramString);
    }
  }
  
  /**
   * Stops the blink and leaves the current time visible; nothing happens while currentTimeView
   * hasn't been looked up yet.
   */
  private void resetTrackTitle()
  {
    if ((blinkController != null) && (currentTimeView != null))
    {
      blinkController.stop();
      currentTimeView.setVisibility(0);
    }
  }
  
  /**
   * True only with a bound cache service and a non-empty name whose cache path exists on disk.
   */
  private boolean isCachedFileAvailable(String paramString)
  {
    return (audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(audioCacheService.getPath(paramString)).exists());
  }
  
  /**
   * With real metadata the title is the item title, a blank line and the stream's song title when
   * non-empty, and the stream section lists online state (status non-zero), current and unique
   * listeners, peak, max and bitrate, one per line. Artist, album and year are always cleared
   * here, and the description comes from the item.
   */
  private void setTrackInfo(AudioItem paramAudioItem, TrackMetadata2 paramTrackMetadata)
  {
    // Compared by reference: only the instance returned by TrackMetadata2.empty() means no
    // metadata.
    if ((paramTrackMetadata != null) && (paramTrackMetadata != TrackMetadata2.empty()))
    {
      String str1 = System.getProperty("line.separator");
      if (paramTrackMetadata.getSongTitle().length() > 0) {
        trackInfoTitle = (paramAudioItem.title + str1 + str1 + paramTrackMetadata.getSongTitle());
      } else {
        trackInfoTitle = paramAudioItem.title;
      }
      trackInfoShoutcast = new StringBuilder()
        .append(getString(paramTrackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(str1)
        .append(getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramTrackMetadata.currentListeners), Integer.valueOf(paramTrackMetadata.uniqueListeners) })).append(str1)
        .append(getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramTrackMetadata.peakListeners) })).append(str1)
        .append(getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramTrackMetadata.maxListeners) })).append(str1)
        .append(getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramTrackMetadata.bitrate) })).toString();
    }
    else
    {
      trackInfoTitle = paramAudioItem.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = paramAudioItem.description;
  }
  
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  private void startBlinking()
  {
    if (blinkController != null) {
      blinkController.start();
    }
  }
  
  // Hands a newly loaded playlist to the service, keeping the track it is currently playing.
  private void applyLoadedPlaylist(Playlist paramPlaylist)
  {
    // Needs both a service and a new playlist. When the service's list doesn't match the
    // activity's current one, the new list must be the same playlist by isSamePlaylist or nothing
    // changes. The index is kept from the service's list when it points at the item the service is
    // playing; otherwise that item is searched in the new list, first as an item, then by uri, and
    // -1 leaves the new list's cursor as it was.
    if ((audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.prepare();
        if (!localPlaylist.matches(playlist))
        {
          if (!localPlaylist.isSamePlaylist(paramPlaylist)) {
            return;
          }
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1) {
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
              }
            }
            else
            {
              i = -1;
            }
          }
          if (paramPlaylist.isValidIndex(i)) {
            paramPlaylist.setCurrentIndex(i);
          }
        }
        // The new list takes over the service's playback state so row indicators stay correct;
        // when the service had no list, the new one is handed over without this.
        paramPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(paramPlaylist);
      audioService.startPosition = 0;
    }
  }
  
  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }
  
  // Blinks the current time while playback is paused.
  private BlinkTimer blinkController = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each tick flips the time label between VISIBLE and INVISIBLE; INVISIBLE keeps its space,
      // so the controls row doesn't shift while blinking.
      if (currentTimeView != null)
      {
        if (blinkToggle) {
          currentTimeView.setVisibility(0);
        } else {
          currentTimeView.setVisibility(4);
        }
        blinkToggle = !blinkToggle;
      }
    }
  });
  /**
   * On connect, refreshes the controls, blinks if the service is paused on this playlist, then
   * reconciles playlists. If the service holds a non-empty list that is the same playlist, the
   * activity switches to the service's instance so both share one object; if it holds none or an
   * empty one, it gets the activity's list; a different playlist is left as it is. Pending
   * autoplay then runs.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      audioService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get());
      serviceBound = true;
      updateControls();
      if ((audioService != null) && (isServicePlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startBlinking();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist localPlaylist = audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(localPlaylist))
          {
            playlist = localPlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (localPlaylistAdapter != null) {
              localPlaylistAdapter.setPlaylist(localPlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        if (autoPlayTrack >= 0)
        {
          // Autoplay fires only when the service is stopped or paused on another playlist; the
          // requested track is consumed either way.
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())))) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      updateModeIcons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      // Only the flag is cleared; audioService keeps the old reference until the next connection
      // or onDestroy.
      serviceBound = false;
    }
  };
  /**
   * When connected, the cache service switches to the shared data file and merges this activity's
   * own data file into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      audioCacheService = ((AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get());
      cacheBound = true;
      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio189097_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      cacheBound = false;
      pendingLoader = null;
    }
  };
  /**
   * Polls the position once a second and stops rescheduling itself as soon as the service is no
   * longer playing; updateControls starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((audioService != null) && (seekBar != null))
      {
        int i = audioService.getCurrentPosition();
        if (i != -1)
        {
          seekBar.setProgress(i);
          setCurrentTime(TimeFormatter.format(i));
        }
        else
        {
          seekBar.setProgress(i);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(Audio189097.this.progressUpdater, 1000L);
        }
      }
    }
  };
  
  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if (!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(str1)) {
        "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(str1);
      }
    }
  }
  
  /**
   * LOADED and EXPANDED both take the manager's shared playlist, reapply the stored modes, pass it
   * through applyLoadedPlaylist and redraw. bool decides whether the service is switched to the
   * new list: it needs a service with no playlist or with this same playlist. LOADED also saves
   * the list and refreshes controls; EXPANDED skips the save, as the manager saves after
   * expanding, and hides the spinner. NOT_LOADED falls back to expanding from resources.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      boolean bool = true;
      if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          bool = false;
        }
        // Modes come from preferences rather than from the file, so the current choice wins over
        // what was stored with the list.
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = getShuffleMode();
        Playlist localPlaylist = Audio189097_PlaylistManager.getSharedPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.shuffleMode = localShuffleMode;
          applyLoadedPlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIcons();
          savePlaylist();
          if (bool)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateControls();
          if ((audioService != null) && (isServicePlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
      {
        requestExpandPlaylist();
        return;
      }
      if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          bool = false;
        }
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = getShuffleMode();
        Playlist localPlaylist = Audio189097_PlaylistManager.getSharedPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.shuffleMode = localShuffleMode;
          applyLoadedPlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIcons();
          if (bool)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshing();
        return;
      }
      // SAVED needs no action. For ERROR, the STATUS extra must be a PlaylistStatus name or
      // valueOf throws; only ERROR_EXPANDING changes the UI, by hiding the spinner.
      if ((!"com.dalvitix.dev36.nigerianmusicandartistes.Audio189097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1)) && 
        ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189097.PlaylistManager.broadcast.ERROR".equals(str1)))
      {
        String str2 = paramIntent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
        if (str2 != null)
        {
          switch (PlaylistStatus.valueOf(str2))
          {
          case ERROR_SAVING: 
            return;
          case ERROR_LOADING: 
            return;
          case ERROR_EXPANDING: 
            hideRefreshing();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {}
  }
  
  /**
   * Broadcasts from a service playing some other playlist are dropped entirely, so this screen
   * only reflects its own playback.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if (!isServicePlayingPlaylist()) {
        return;
      }
      if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(str1))
      {
        String str2 = paramIntent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
        paramIntent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold a PlaybackState name; a missing or unknown value makes valueOf throw.
        switch (AudioService.PlaybackState.valueOf(str2))
        {
        // Preparing shows the new title and the pause button, stops blinking and zeroes the
        // position before playback begins.
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updateButtons(true);
          resetTrackTitle();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        // Stopped zeroes the position, shows play, stops blinking and blanks the title unless it
        // already shows no_track.
        case Stopped: 
          resetSeekBar();
          updateButtons(false);
          resetTrackTitle();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        // Playing redraws everything through updateControls, which also starts progressUpdater.
        case Playing: 
          updateControls();
          updateButtons(true);
          resetTrackTitle();
          break;
        // Paused shows play and starts blinking the time label.
        case Paused: 
          updateButtons(false);
          startBlinking();
          break;
        default: 
          break;
        }
        // Rows are redrawn after every state change so per-row playback indicators follow.
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(str1))
      {
        if (seekBar != null)
        {
          // Position pushed by the service; 0 when the extra is missing.
          int i = paramIntent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
          seekBar.setProgress(i);
          setCurrentTime(TimeFormatter.format(i));
        }
        return;
      }
      if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1))
      {
        // A missing or empty text shows no_track. Non-empty text is blanked while the service is
        // stopped unless the title already shows no_track, matching the Stopped handling above.
        String str3 = paramIntent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
        if ((str3 != null) && (str3.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            str3 = "";
          }
        }
        else
        {
          str3 = getString(R.string.no_track);
        }
        setTrackTitle(str3);
        return;
      }
      // TRACK_CHANGED needs no handling here; ERROR shows its message in the title line, where
      // updateControls then leaves it.
      if ((!"com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(str1)) && 
        ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(str1)))
      {
        String str4 = paramIntent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
        if (str4 != null) {
          setTrackTitle(str4);
        }
      }
    }
  }
  
  // Syncs cache item states with the files on disk and the current playback state.
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio189097 activity;
    
    /**
     * Rows are redrawn only for a finished, uncancelled scan that changed something, and only
     * while the list still exists.
     */
    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
    
    /**
     * Walks the playlist off the main thread and brings each tracked cache entry in line with disk
     * and playback. A cached flag is cleared when caching is off or its file is gone; a DOWNLOADED
     * entry without the flag becomes cached if the file exists, else NONE. With a service, queued
     * entries start downloading when auto-download is on, stale PLAYING or STREAMING entries
     * become STOPPED, and the current item takes STREAMING, PLAYING or PAUSED. Returns whether
     * anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = activity.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (activity.audioCacheService != null))
      {
        boolean cacheAvailable = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, an empty AudioItem is compared instead of its
          // current item.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // isCancelled is checked on each item, so onStop's cancel ends the scan early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              boolean isCurrent = localAudioItem.isSameAs(currentItem);
              if (activity.audioCacheService.isTracked(uri))
              {
                CacheItem localCacheItem = activity.audioCacheService.getCacheItem(uri);
                if (localCacheItem.cached)
                {
                  if (!((cacheAvailable) && (activity.isCachedFileAvailable(localCacheItem.fileName))))
                  {
                    activity.audioCacheService.setFlag(uri, false);
                    changed = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cacheAvailable) && (activity.isCachedFileAvailable(localCacheItem.fileName))) {
                    activity.audioCacheService.setFlag(uri, true);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = localCacheItem.state;
                if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream())) {
                    activity.audioCacheService.download(localAudioItem.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if ((samePlaylist) && (isCurrent))
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  }
                }
                else
                {
                  // A current track that is neither playing nor paused keeps its cache state and
                  // doesn't count as a change.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the file checks run; playback states are left as they are.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              if (activity.audioCacheService.isTracked(uri))
              {
                CacheItem localCacheItem = activity.audioCacheService.getCacheItem(uri);
                if (localCacheItem.cached)
                {
                  if ((cacheAvailable) && (activity.isCachedFileAvailable(localCacheItem.fileName))) {
                    continue;
                  }
                  activity.audioCacheService.setFlag(uri, false);
                }
                else
                {
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheAvailable) && (activity.isCachedFileAvailable(localCacheItem.fileName))) {
                    activity.audioCacheService.setFlag(uri, true);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService localAudioCacheService = activity.audioCacheService;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
  }
}
