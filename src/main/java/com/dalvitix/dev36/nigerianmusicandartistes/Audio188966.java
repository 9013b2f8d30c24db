/*
 * Shows one fixed audio playlist in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls. It drives a bound AudioService by sending it action intents and
 * follows the service's state through local broadcasts. The playlist is built straight from
 * resource arrays, or, when Playlist.isExpandable says so, it is loaded, expanded and saved by
 * Audio188966_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver.
 * The menus, the receivers and the service connections all share the playlist, audioService and
 * cacheService fields, and when the service already holds the same playlist the activity adopts
 * that instance. Binding and receiver registration happen in onStart and are undone in onStop, so
 * broadcasts are handled only while the activity is started.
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
 * The activity is its own click listener for every control button and its own context-menu and
 * item-click listener for the PlaylistAdapter. Taps on buttons and list rows therefore land in
 * onClick, onItemClick and onCreateItemContextMenu below rather than in separate handler objects.
 */
public class Audio188966
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  /**
   * Static, so one resolver is shared by every instance of this activity; resolveTheme passes it
   * the theme key "none".
   */
  private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

  /**
   * When true, the next updateAdapter call or service connection starts track 0 and then clears
   * the flag. onCreate resets it to false before any playlist work starts.
   */
  private boolean pendingPlayFirst;
  /**
   * True from the moment bindService is called until onStop unbinds. Together with serviceBound it
   * keeps onStart from binding a second time while a connection is still pending.
   */
  private boolean serviceBinding = false;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  private TextView totalTimeView;
  /**
   * Set by onServiceConnected and cleared by onServiceDisconnected and onStop. playTrack checks it
   * to decide between binding and just refreshing the controls.
   */
  private boolean serviceBound = false;
  /**
   * Each of these three flags gates one context menu entry (groups 1, 2 and 3) and is checked
   * again when that entry is chosen, so a false flag both hides the entry and ignores it.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  /**
   * Gates the per-track share entry, which is context menu group 4.
   */
  private boolean shareEnabled = true;
  /**
   * Decides in onCreateOptionsMenu whether the share item is forced into the action bar or removed
   * from the menu.
   */
  private boolean showShareOption = true;
  /**
   * Phase of the elapsed-time blink; blinkTimer's runnable shows or hides the time view according
   * to it and then flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so posted runnables run on the UI thread; metadata callbacks use it
   * to touch dialogs and toasts from the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Passed to TrackNames.getName to build a fallback share text when no other description of the
   * track is available.
   */
  int currentIndex = -1;
  /**
   * The list shown by the adapter. It is replaced when the playlist manager reports a load or
   * expansion, and it is swapped for the service's own instance in onServiceConnected when both
   * describe the same playlist.
   */
  private Playlist playlist;
  /**
   * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable and
   * survives recreation through the instance state.
   */
  private boolean refreshNeeded;
  /**
   * Track index taken from the "AutoPlayTrack" intent extra; -1 means no auto-play. It is cleared
   * after the first attempt, so the request fires at most once.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. It is saved across
   * recreation and compared with the no_track string to decide whether the title needs refreshing
   * or blanking.
   */
  private String statusText;
  /**
   * Remembers that the refresh spinner was requested before the options menu existed;
   * onCreateOptionsMenu expands the action view when it sees this flag.
   */
  private boolean progressWhenReady;
  
  /**
   * Null until the menu is created, and null again whenever the refresh item is removed from the
   * menu; expandRefreshAction and collapseRefreshAction test it.
   */
  private MenuItem refreshMenuItem;

  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver serviceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private Toast toast = null;
  private TrackInfoLoader trackInfoLoader;
  private boolean cacheBound;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Tints for the controls until applyColors replaces them from the theme or the accent color.
   * Secondary marks the inactive shuffle and repeat indicators, and primary marks the active ones.
   */
  private int primaryColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  /**
   * Background color of the music control bar, taken from the primary theme color in
   * applyThemeColors.
   */
  private int controlsBackground;

  /**
   * Reconciles cache records in the background; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;

  @Override
  public final String[] getActivityClasses() {
    // Class list comes from the string array resource activity_000_classes.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final boolean resolveTheme() {
    return themeResolver.resolve(this, "none");
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio188966_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * A primary color of -1 leaves the control bar background unchanged. The accent color goes to
   * applyColors, where -1 means the tint is derived from the toolbar theme instead.
   */
  @Override
  protected final void applyThemeColors(int primaryColor, int accentColor) {
    if (primaryColor != -1) {
      controlsBackground = primaryColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(controlsBackground);
      }
    }
    applyColors(accentColor);
  }

  private static boolean initialFlag = true;

  /**
   * Picks the primary tint and then derives the secondary tint from it through the toolbar theme.
   * Play, pause, previous, next, the title and both time labels get the primary tint, while
   * shuffle and repeat get the secondary one. Every view lookup is null-checked because the
   * control bar may not have been inflated.
   */
  private void applyColors(int accentColor) {
    // With no accent color given, the primary tint becomes the foreground color of the toolbar
    // theme, provided the toolbar_theme attribute resolves. If it does not resolve, the previous
    // primaryColor value is kept.
    if (accentColor == -1) {
      int textIndicator = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (textIndicator != 0) {
        primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, textIndicator));
      }
    }
    else {
      primaryColor = accentColor;
    }

    // Secondary starts equal to primary, so both tints match when no toolbar theme is set.
    secondaryColor = primaryColor;
    int textIndicator = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

    if (textIndicator != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, textIndicator), primaryColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(primaryColor);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(primaryColor);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(primaryColor);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio188966_activity_title);

    // The control bar is a ViewStub in audio_main that is filled with the music_controls layout.
    // With NO_ID as the inflated id, the inflated root keeps whatever id its own layout gives it.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The button fields may already be set, because updatePlayButtons fills them lazily; the
    // lookup happens only when they are still null.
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

    // Previous, next, shuffle and repeat are wired to the same onClick and told apart there by
    // view id.
    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }

    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }

    ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleMode != null) {
      shuffleMode.setOnClickListener(this);
    }

    ImageButton repeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatMode != null) {
      repeatMode.setOnClickListener(this);
    }

    // audio_main must contain R.id.recycler. Unlike the control lookups, this one is used without
    // a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Becomes true when the restored state shows an open track-info dialog or an unfinished
    // lookup. Such a restore asks for the playlist with a maximum age of 0 instead of one day.
    boolean fullInit = false;

    // Restores the track-info dialog fields, the status text and the refresh flags. The keys here
    // must match the ones written in onSaveInstanceState, or the values come back null or false.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      fullInit = showingTrackInfo;
      lastInvalidPage = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        fullInit = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The saved status text is shown again at once, so the title survives a rotation before the
      // service reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // A missing extra gives -1, which disables auto-play.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingPlayFirst = false;

    // Fresh playlist work starts only when the manager is not already loading or expanding.
    // Otherwise the running job finishes on its own and its result arrives through
    // PlaylistManagerReceiver.
    if (!Audio188966_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio188966_track_types, R.array.Audio188966_track_files);
      // isExpandable reports whether the playlist must be expanded. Only then is the refresh
      // menu item shown.
      if (playlistExpandable) {
        refreshNeeded = true;
        // Worked value: 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which fits in an int. It
        // travels as the MAX_AGE_MILLISECS extra of the load request.
        long maxAgeMillis = 0;
        if (!showingTrackInfo && !fullInit) {
          maxAgeMillis = 24 * 60 * 60 * 1000;
        }
        loadPlaylist(maxAgeMillis);
      }
      else {
        // A playlist that is not expandable is built synchronously from the four track resource
        // arrays and shown at once, with no manager round trip.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio188966/playlist_555693_214224_188966";
        builder = builder.addTracks(this,
          R.array.Audio188966_track_files, R.array.Audio188966_track_titles,
          R.array.Audio188966_track_descriptions, R.array.Audio188966_track_types);
        // The stored shuffle and repeat modes are applied at build time, so the first display
        // already uses the user's last choice.
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, the same id startExpandingPlaylist gives its
        // placeholder playlist.
        builder.id = getClass().getName();
        playlist = builder.build();
        updateAdapter();
      }
    }
    else {
      // On a restore, playlistExpandable and refreshNeeded already came from the bundle; they are
      // recomputed only on a fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio188966_track_types, R.array.Audio188966_track_files);
        refreshNeeded = playlistExpandable;
      }
      // An expansion still running from before shows the refresh spinner again, or arms it for
      // when the menu is built.
      if (Audio188966_PlaylistManager.isExpanding(this)) {
        expandRefreshAction();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adContent);

    // The display rotation is recorded once at creation time.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 selects the theme-derived tint, because no accent color is known yet.
    applyColors(-1);
  }

  private static String eventPrefix() {
    // Evaluates to "audio_event": the lowercased activity type followed by "_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      // Set before bindService, so a second onStart arriving before the connection callback does
      // not bind again.
      serviceBinding = true;

      Intent startIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if it is not running. The result arrives later in
      // serviceConnection.onServiceConnected.
      bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    if (serviceReceiver == null) {
      // Covers the five playback broadcasts that AudioServiceReceiver switches on.
      IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null) {
        broadcastManager.registerReceiver(serviceReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      // Subscribes SetRingtoneReceiver to the two results of a set-as-sound request.
      IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      // Covers every playlist manager result: loaded, not loaded, saved, expanded and error.
      IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio188966.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188966.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188966.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // audioService is cleared only in onDestroy, so after a restart this refresh may use the
    // previous service reference before the new connection arrives.
    updateControls();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio188966_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startExpandingPlaylist();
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
    savePlaylistState();
    // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it during a
    // configuration change.
    retainingConfig = false;
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();

    //  Attach ads
    final LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adContent);
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saving is skipped while the manager is already saving or expanding, which avoids a second
    // save request.
    if (playlistExpandable && !Audio188966_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding also covers a connection that is still pending, which is why serviceBinding is
    // part of the test.
    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // onServiceConnected starts the blink again after the next bind, when paused.
    stopBlink();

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

    // Nulling these makes the next updateControls or setTrackTitle look the views up again. A null
    // titleView also forces updateControls to rewrite the title.
    titleView = null;
    seekBar = null;

    // Leaves progressWhenReady false as well, so a later menu rebuild does not expand the spinner.
    collapseRefreshAction();
  }

  @Override
  protected void onUserLeaveHint() {
  }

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

  private boolean retainingConfig;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastInvalidPage);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the dialog is showing;
    // otherwise the last stored trackInfoScrollY is not written.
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Asks the manager service to rebuild the playlist from the resource arrays and save it
   * afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
   */
  private void startExpandingPlaylist() {
    Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188966.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio188966_PlaylistManager.class);
    // An empty playlist carrying the same path, id and modes is published through
    // setCurrentPlaylist before startService, so the manager can find it when it handles the
    // EXPAND action.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio188966/playlist_555693_214224_188966";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio188966_PlaylistManager.setCurrentPlaylist(builder.build());
    // The manager receives resource ids rather than the arrays themselves, plus the JSON file name
    // that loadPlaylist and savePlaylist also use.
    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio188966_track_files);
    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio188966_track_titles);
    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio188966_track_descriptions);
    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio188966_track_types);
    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188966_playlist.json");
    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Shows the refresh spinner, or arms it if the options menu does not exist yet.
    expandRefreshAction();
  }

  private void updateAdapter() {
    // Before onCreate has looked up the list there is nothing to update.
    if (recyclerView == null) {
      return;
    }
    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
    // The first call creates the adapter with this activity as both listeners and the per-row
    // layout. Later calls just swap the playlist inside the existing adapter.
    if (adapter == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
        this, this, playlist, R.layout.audio_list_row_audio188966));
    }
    else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)
        recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Scrolls back to the first fully visible row stored by savePlaylistState; 0 is used when
      // nothing was saved.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Auto-play needs both a playlist and a bound service. When either is missing, the request
    // waits for onServiceConnected or for the next updateAdapter.
    if (playlist != null && audioService != null) {
      boolean samePlaylist;
      // Plays the requested track when the service is stopped, or when it is paused on a different
      // playlist. Example: the service is paused on this same playlist, so nothing plays, yet the
      // index is still reset to -1.
      if (autoPlayTrackIndex >= 0) {
        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
        pendingPlayFirst = false;
      }
      else if (pendingPlayFirst) {
        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
        pendingPlayFirst = false;
      }
    }
  }

  @Override
  public final void onItemClick(int id) {
    // Negative ids mean no valid row and are ignored.
    if (id < 0) {
      return;
    }
    playTrack(id);

    eventPrefix();
    getString(R.string.Audio188966_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio188966");
  }

  /**
   * Moves the playlist cursor, then hands the playlist to the service and asks it to play that
   * index. Nothing is sent when the adapter has no item at trackId or the service reference is
   * null.
   */
  private void playTrack(int trackId) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackId);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)
      recyclerView.getAdapter();
    AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackId) : null);
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        // Playback starts from the beginning of the track and auto-resume is switched off for this
        // explicit play request.
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        // The intent targets the service's own class and play action, so the request goes to the
        // same AudioService type that is bound.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackId);
        startService(intent);

        // Dropping titleView makes the next updateControls write the new track title.
        titleView = null;

        // If the service is not bound yet, binding with the same intent later triggers
        // onServiceConnected, which refreshes the controls. If it is bound, the controls are
        // refreshed at once.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updateControls();
        }
      }
    }
  }

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * A named preferences file shared by every screen that opens it. It holds REPEAT_MODE and
   * PLAYLIST_MODE, separate from the activity-private file that holds the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service, the local playlist and the indicator, then stores mode.name()
   * so getRepeatMode can parse it back. The toast appears only when a non-empty text is given.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String text) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes the value synchronously, so a getRepeatMode call right after this sees the
        // new value.
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Shuffling reorders the local playlist. The service playlist is shuffled only when
   * hasSameOrder reports it differs from the local one, so a shared instance is not shuffled
   * twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
    // The local playlist is reordered first, so the hasSameOrder test below compares the service
    // list against the new local order.
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
          servicePlaylist.shuffle();
        }
      }
    }
    // The indicator and the stored PLAYLIST_MODE are updated even when neither playlist exists, so
    // the choice still applies to the next build.
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Reads the stored name, with OFF as the default when nothing is stored. valueOf either returns
   * a constant or throws, so the fallback chain below applies only when getPrefs returns null; it
   * then prefers the playlist, then the service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

  /**
   * Same scheme as getRepeatMode, with SEQUENTIAL as the default and as the last fallback.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

  /**
   * Stores, in the activity-private preferences, the first fully visible row, plus the player
   * state and current track when a playlist exists. The "listIndex" value is what updateAdapter
   * scrolls back to.
   */
  private void savePlaylistState() {
    if (layoutManager == null) {
      return;
    }
    int topView = layoutManager.findFirstCompletelyVisibleItemPosition();
    // An empty or not yet laid out list reports NO_POSITION, which is stored as row 0.
    if (topView == RecyclerView.NO_POSITION) {
      topView = 0;
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", topView);
        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareOption) {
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
    // Keeping a reference to the refresh item lets expandRefreshAction show progress later. A
    // spinner requested before the menu existed is shown now.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        expandRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu shuffleModeMenu = item.getSubMenu();
      if (shuffleModeMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // SEQUENTIAL maps to the "off" entry; any other shuffle mode maps to "on".
        int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleItem = shuffleModeMenu.findItem(shuffleItemId);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu repeatModeMenu = item.getSubMenu();
      if (repeatModeMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            repeatItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;
        }
        MenuItem repeatItem = repeatModeMenu.findItem(repeatItemId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.share: {
        String msg = "";
        // With a track loaded in the service, the message is the now-playing text wrapped in
        // listening_to, followed by the stream URI when it is shareable. The text is skipped when
        // it is empty or equals the no_track string.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
            && !title.equals(getString(R.string.no_track))) {
            msg = getString(R.string.listening_to, title);
          }
          AudioItem streamItem = audioService.getCurrentItem();
          if (streamItem != null && streamItem.hasShareableUri()) {
            if (msg.length() > 0) msg += " ";
            msg += streamItem.uri;
          }
        }
        else {
          // Without a service track, the playlist's current item is described instead;
          // describeItem already wraps its result in listening_to.
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            msg = describeItem(playlist.getCurrentItem());
          }
        }
        // When every source gives an empty text, the fallback is the TrackNames name for
        // currentIndex, wrapped in listening_to.
        if (msg.length() == 0) {
          msg = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(intent);
        break;
      }
      case R.id.refresh:
        // The list position is saved before refreshing, so updateAdapter can scroll back to it
        // when the expanded playlist arrives.
        savePlaylistState();
        startExpandingPlaylist();

        eventPrefix();
        getString(R.string.Audio188966_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio188966");
        Analytics.trackEvent("Audio", "Refresh", null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        // Repeat choices take effect only when a playlist exists. Otherwise the item is left
        // unhandled and passed to super.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.goto_current_track:
        // This entry only reports that there is no current track; it does not scroll the list.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      default:
        handled = false;
        break;
    }
    // super sees the item only when this method left it unhandled.
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * True only when both objects exist and the service is playing a playlist that isSamePlaylist
   * matches. Transport buttons, the seek bar and AudioServiceReceiver all depend on this test.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null && playlist != null
      && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int id) {
    if (playlist != null && playlist.isValidIndex(id)) {
      AudioItem item = playlist.getItem(id);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs hasPhone, so devices reporting no phone type do not offer
      // it.
      if (ringtoneEnabled && hasPhone()) {
        menu.add(1, id, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    boolean handled = true;
    int id = menuItem.getItemId();
    if (id == -1) {
      handled = super.onContextItemSelected(menuItem);
    }
    else {
      switch (menuItem.getGroupId()) {
        // When settings can be written, the storage permission is checked next. Otherwise the user
        // is first sent to the write-settings screen, and onActivityResult resumes the chain.
        case 1: // set ringtone
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(1, id);
            }
            else {
              requestWriteSettingsPermission(1, id);
            }
          }
          break;
        case 2: // set notification sound
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(2, id);
            }
            else {
              requestWriteSettingsPermission(2, id);
            }
          }
          break;
        case 3: // set alarm sound
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(3, id);
            }
            else {
              requestWriteSettingsPermission(3, id);
            }
          }
          break;
        case 4: // share
          // The share entry describes the chosen row rather than the playing track. A missing
          // playlist or item ends with an error toast and no share intent.
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem item = playlist.getItem(id);
              if (item != null) {
                String msg = describeItem(item);
                if (msg.length() == 0) {
                  msg = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 6: // track info
          // The item is stored in pendingItem before showDialog(3), because onPrepareDialog reads
          // it from there to start the lookup.
          if (playlist != null) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
              item.type.isLiveStream();
              pendingItem = item;
              showDialog(3);
            }
          }
          break;
        // Groups 14 and 15 both play the chosen track and record the same analytics event.
        case 14:
          playTrack(id);

          eventPrefix();
          getString(R.string.Audio188966_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio188966");
          break;
        case 15:
          playTrack(id);

          eventPrefix();
          getString(R.string.Audio188966_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio188966");
          break;
        // Pause and stop act only when the service is playing this playlist and the chosen row is
        // its current track; otherwise nothing is sent.
        case 16: // pause
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);

              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17: // stop
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);

              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 18:
          // Rewinds a track to the start. The playing track is also sought to 0 in the service,
          // while other tracks only get their stored cache progress reset. The list is repainted
          // whenever something changed.
          boolean repaint = false;
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(id), 0);
              }
              repaint = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(id), 0);
              repaint = true;
            }
            if (repaint) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 11: // download and play
          // Download-and-play applies only to downloadable items that are not live streams.
          if (playlist != null) {
            AudioItem item = playlist.getItem(id);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
              // A fresh request code keeps this PendingIntent distinct from earlier ones.
              // PendingIntents that share a request code and an equal intent refer to the same
              // token.
              int requestCode = IdGenerator.next();

              Playlist servicePlaylist = playlist;

              // Create an intent to start the service and play the item after
              // it downloads.
              String title = item.title;
              // Built now but fired only after the download finishes. It carries the track index,
              // the playlist id and the manager prefix so the service can locate the track again.
              Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null,
                this, AudioService.class);
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", id);
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
              if (servicePlaylist != null) {
                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", servicePlaylist.id);
              }
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio188966_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
              }
              // A second PendingIntent loads Audio188966_playlist.json through the manager, so the
              // play request can restore the playlist first.
              Intent loadIntent = Audio188966_PlaylistManager.createLoadIntent(this, "Audio188966_playlist.json");
              PendingIntent loadServiceIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", loadServiceIntent);
              PendingIntent playPendingIntent = PendingIntent.getService(this,
                requestCode, playIntent, 0);

              if (playPendingIntent != null) {
                // A bound cache service gets the request directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY set carries the same pending play intent to AudioCacheService.
                if (cacheService != null) {
                  cacheService.startDownload(item.uri, false, true, playPendingIntent);
                }
                else {
                  Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                  intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                  intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(intent);
                }

                eventPrefix();
                getString(R.string.Audio188966_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio188966");
              }
              else {
                // Shown when PendingIntent.getService returns null, in which case no download is
                // started.
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case 12: // download
          // Plain download: like group 11 but with no play intent, so AUTOPLAY is false on the
          // service path.
          if (playlist != null) {
            AudioItem item = playlist.getItem(id);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(item.uri);
              }
              else {
                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case 13:
          // Cancelling needs the bound cache service; there is no intent fallback for it.
          if (playlist != null && cacheService != null) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
              cacheService.cancelDownload(item.uri);
            }
          }
          break;
        case 19: // delete cache
          // Deletes the cached copy, through the bound service when available, otherwise with a
          // DELETE intent.
          if (playlist != null) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(item.uri);
              }
              else {
                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(menuItem);
          break;
      }
    }
    return handled;
  }

  /**
   * Keep the action code (1 to 3) and track index alive across permission dialogs, runtime
   * permission results and the settings screen. -1 means nothing pending, and every denial, cancel
   * or completion resets both.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;

  /**
   * Runs the set-as-sound action once WRITE_EXTERNAL_STORAGE is granted. The action code doubles
   * as the permission request code, so onRequestPermissionsResult can map the answer back to
   * ringtone, notification or alarm.
   */
  private void requestStoragePermission(final int type, final int id) {
    pendingType = type;
    pendingIndex = id;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the platform asks for a rationale, the explanation dialog comes first and the
      // permission is requested only after OK.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String msg = getString(R.string.file_save_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio188966.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    }
    else {
      // Permission already granted: the action runs at once and the pending state is reset, since
      // no callback will follow.
      switch (type) {
        case 1:
          setAsSound(id, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(id, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  /**
   * The same listener serves both buttons and tells them apart by the which argument. Cancelling
   * with back goes to cancelListener instead.
   */
  private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: // Set ringtone
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2: // Set notification sound
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3: // Set alarm sound
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * Explains why system settings access is needed, then on OK opens the system write-settings
   * screen for this package with request code 50.
   */
  private void requestWriteSettingsPermission(final int type, final int id) {
    pendingType = type;
    pendingIndex = id;
    String msg = getString(R.string.write_settings_permission_request);
    showPermissionDialog(msg, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + "com.dalvitix.dev36.nigerianmusicandartistes"));
            // onActivityResult ignores the returned result code and checks canWriteSettings again
            // instead.
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingType = -1;
            pendingIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingIndex = -1;
      }
    });
  }

  /**
   * Before Android M, write-settings access is granted at install time, so the check passes
   * without asking.
   */
  private boolean canWriteSettings() {
    boolean ok = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ok = Settings.System.canWrite(this);
    }
    return ok;
  }

  /**
   * True while the track-info dialog (id 2) is meant to be visible. Saved across recreation, and
   * cleared by the dialog's OK button or by cancelling it.
   */
  boolean showingTrackInfo;

  /**
   * The dialog's content view, created in onCreateDialog(2). onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * URI of the last live stream whose lookup failed with code -3 or -1; isNewTrackPage then skips
   * lookups of that URI. It is written in the onError callback, which posts its UI work through
   * handler, and read on the UI thread. Saved under "LastBad7Html".
   */
  volatile String lastInvalidPage;
  int trackInfoScrollY;
  /**
   * The running lookup task, cancelled when the progress dialog is cancelled and in onDestroy; it
   * is nulled once a result or error arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The track whose info is being fetched. It is parcelled into the saved state so a restored
   * progress dialog can start the lookup again.
   */
  AudioItem pendingItem;

  /**
   * Callable from a background callback. The task and pending item are cleared at once, and the
   * dialog swap is posted to the UI thread.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata2 meta) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed rather than dismissed, so the next showDialog(3) builds
          // a fresh one and runs onPrepareDialog again.
          removeDialog(3);
          String newline = System.getProperty("line.separator");
          String title = item.title;
          // Stream details are built only from real metadata. A null or empty() result leaves them
          // empty, so onPrepareDialog hides that section.
          if (meta != null && meta != TrackMetadata2.empty()) {
            // A non-empty song title is added after a blank line. Example: item "Radio One" with
            // song "Song A" gives "Radio One", an empty line, then "Song A".
            if (meta.getSongTitle().length() > 0) {
              title = item.title + newline + newline + meta.getSongTitle();
            }
            trackInfoTitle = title;
            // Five lines: online when status is non-zero and offline otherwise, then current and
            // unique listeners, peak listeners, maximum listeners and bitrate, each from its
            // string resource.
            trackInfoShoutcast =
              new StringBuilder().append(getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners)).append(newline)
                .append(getString(R.string.metadata_peak_listeners, meta.peakListeners)).append(newline)
                .append(getString(R.string.metadata_max_listeners, meta.maxListeners)).append(newline)
                .append(getString(R.string.metadata_bitrate, meta.bitrate)).toString();
          }
          else {
            trackInfoTitle = title;
            trackInfoShoutcast = "";
          }
          // Streams carry no artist, album or year here, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // The analytics label records whether the URI differs from the last one that failed.
          if (isNewTrackPage(item.uri)) {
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
   * False for a null URI and for the URI stored by the last failed lookup; true for any other URI.
   */
  private boolean isNewTrackPage(String uri) {
    return uri != null && !uri.equals(lastInvalidPage);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2: // Track info
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Both the OK button and cancelling clear showingTrackInfo, so a later recreation does not
        // reopen the dialog.
        dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dlg, int which) {
            showingTrackInfo = false;
          }
        })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      case 3: // Waiting for track info
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling stops the task and removes the dialog, so a new lookup gets a new dialog
        // instance. Nothing is done when no task is running.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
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

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2: // Track info
        // After a restore the fields come from the bundle, so this check also covers a dialog
        // shown again once the activity has been recreated.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            // A null or empty title shows the track_has_no_title text instead.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleText.setText(trackInfoTitle);
            }
            else {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each optional section (artist, album, year, the trackInfoShoutcast stream details,
          // description) is shown only when its text is non-empty. Heading, divider line and text
          // are hidden together otherwise.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The saved scroll offset is applied in a post, after layout has measured the new
              // text; scrolling before layout would have no effect.
              final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroller != null) {
                scroller.post(new Runnable() {
                  @Override
                  public void run() {
                    scroller.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3: // Waiting for track info
        // A null pendingItem, for example a progress dialog with nothing to fetch, falls to the
        // error toast at the end.
        if (pendingItem != null) {
          final AudioItem item = pendingItem;
          // Live streams are queried over the network with MetadataTask, unless their URI failed
          // before. In that case the dialog shows the item's own title and description with empty
          // metadata.
          if (item.type.isLiveStream()) {
            if (isNewTrackPage(item.uri)) {
              pendingItem = item;
              MetadataTask.DownloadCallback listener = new MetadataTask.DownloadCallback() {
                @Override
                public void onMetadataDownloaded(TrackMetadata2 meta) {
                  showTrackInfo(item, meta);
                }
                @Override
                public void onError(String url, int errorCode) {
                  // Only error codes -3 and -1 mark the URI as invalid; other errors leave later
                  // lookups of it allowed.
                  if (errorCode == -3 || errorCode == -1) {
                    lastInvalidPage = url;
                  }
                  trackInfoTask = null;
                  pendingItem = null;
                  if (handler != null) {
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio188966.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                      }
                    });
                  }
                }
              };
              trackInfoTask = new MetadataTask(listener);
              ((MetadataTask) trackInfoTask).execute(new String[]{item.uri});
            }
            else {
              showTrackInfo(item, TrackMetadata2.empty());
            }
          }
          else {
            // Files and assets are read for tag metadata. The listener, shared by both task types,
            // posts its UI work to the handler.
            pendingItem = item;
            MetadataListener listener = new MetadataListener() {
              @Override
              public void onMetadataLoaded(final TrackMetadata meta) {
                trackInfoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      // Tags that cannot be read (null) end the lookup with the failure toast.
                      if (meta == null) {
                        Toast.makeText(Audio188966.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        return;
                      }
                      // A file's tags fill artist, album and year; it has no stream details.
                      trackInfoTitle = item.title;
                      trackInfoArtist = meta.artist;
                      trackInfoAlbum = meta.album;
                      trackInfoYear = meta.year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                    }
                  });
                }
              }
            };
            // An asset path is the item URI, prefixed with the playlist folder when that folder is
            // non-empty. Example: folder "music" and URI "a.mp3" give "music/a.mp3".
            if (item.isAsset()) {
              trackInfoTask = new AssetInfoTask(listener);
              try {
                String the7File = item.uri;
                String folder = (playlist != null) ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  the7File = folder + "/" + the7File;
                }
                // openFd throws IOException when the asset is missing or cannot be opened as a
                // descriptor, which leads to the error toast below.
                AssetFileDescriptor afd = getAssets().openFd(the7File);
                ((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{afd});
              }
              catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      Toast.makeText(Audio188966.this, getString(R.string.error_getting_file_info, item.uri), Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            }
            else {
              // Anything that is not an asset is handed to FileInfoTask as a URI string.
              trackInfoTask = new FileInfoTask(listener);
              ((FileInfoTask) trackInfoTask).execute(new String[]{item.uri});
            }
          }
        }
        else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(Audio188966.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
              }
            });
          }

          Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingIndex != -1) {
            requestStoragePermission(pendingType, pendingIndex);
          }
        }
        else {
          pendingType = -1;
          pendingIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A null TelephonyManager counts as having a phone, so only a device reporting PHONE_TYPE_NONE
   * returns false.
   */
  private boolean hasPhone() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Checks, in order: external storage mounted, playlist present, valid index, item found, not a
   * live stream, and a phone for ringtones. Only then does it start SetRingtoneService with the
   * item, the playlist folder and the sound type. Each failed check shows its own toast.
   */
  private void setAsSound(int trackId, final int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackId)) {
          item = playlist.getItem(trackId);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else {
            if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only the three RingtoneManager types used in this class; any other value throws
   * IllegalArgumentException.
   */
  private String soundTypeName(int type) {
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
   * With a title, the result is the title plus a parenthesised list of whichever of artist, album
   * and year are present, then the URI when it is shareable. Example: title "Song", artist "A",
   * year "2001", no album gives "Song (A, 2001)". Without a title, the URI alone is used.
   */
  private String describeItem(AudioItem item) {
    String msg = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean ha = artist != null && artist.length() > 0;
        boolean hb = album != null && album.length() > 0;
        boolean hy = year != null && year.length() > 0;
        if (ha || hb || hy) {
          msg = title + " (";
          if (ha) {
            msg += artist;
            if (hb) msg += ", " + album;
            if (hy) msg += ", " + year;
          }
          else if (hb) {
            msg += album;
            if (hy) msg += ", " + year;
          }
          else if (hy) {
            msg += year;
          }
          msg += ")";
        }
        else {
          msg = title;
        }
        if (item.hasShareableUri()) {
          if (msg.length() > 0) msg += " ";
          msg += item.uri;
        }
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          msg = item.uri;
        }
      }
    }
    // A non-empty result is wrapped in the listening_to format string; an empty one is returned as is.
    return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Starts the playlist's current index, or 0 when there is no playlist.
          int track = 0;
          if (playlist != null) {
            track = playlist.getCurrentIndex();
          }
          intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", track);
          intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
          startService(intent);

          eventPrefix();
          getString(R.string.Audio188966_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio188966");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          // Without the service on this playlist, previous and next only move the local cursor and
          // repaint the list; nothing starts playing.
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between two states, and the toast states the new state.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
        }
      }
    }
  }

  /**
   * Set from Playlist.isExpandable or from the saved state. When true, the playlist comes from the
   * manager and is refreshed and saved through it.
   */
  private boolean playlistExpandable;

  /**
   * Shows the refresh progress in the action view if the menu item exists. Otherwise
   * progressWhenReady is set so onCreateOptionsMenu can do it later.
   */
  private void expandRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    }
    else {
      progressWhenReady = true;
    }
  }

  private void collapseRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Looks up the seek bar again each time, then either mirrors the service (enabled bar, duration,
   * position, title, play buttons) or resets everything to the no-track state when the service is
   * not playing this playlist.
   */
  private void updateControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The bar's maximum is the track duration, so seek bar progress and service positions
          // share one unit and can be passed to seekTo directly.
          seekBar.setMax(audioService.getDuration());
          // The title is rewritten only when the view was dropped or the current status is empty
          // or no_track. A stream title or error message set by a broadcast is left alone.
          if (titleView == null || statusText == null
            || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getCurrentPosition();
          // A position of -1 is shown as 0:00 with the bar at the start; the same applies to a
          // duration of -1.
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          }
          else {
            setTotalTime("0:00");
          }
          // Starts the one-second refresh loop run by progressRunnable while the service is
          // playing.
          if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek the service. Programmatic setProgress calls from the refresh
            // loop report fromUser false and are ignored.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Reposts itself every second while the service is playing. The loop ends once playback stops or
   * pauses, or once onStop has cleared seekBar.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getCurrentPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          }
          else {
            seekBar.setProgress(progress);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };

  /**
   * Asks the manager to read Audio188966_playlist.json, passing the maximum age in milliseconds.
   * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188966.PlaylistManager.action.LOAD", null, this, Audio188966_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188966_playlist.json");
    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188966.PlaylistManager.action.SAVE", null, this, Audio188966_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188966_playlist.json");
    // The playlist is published through the static setter before the SAVE intent is sent, so the
    // manager saves this exact instance.
    Audio188966_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void updatePlayButtons(boolean playing) {
    // Pause shows only when the service is playing this playlist; otherwise play shows. Exactly
    // one of the two buttons is visible whenever both are found.
    playing = (playing && isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE tints the icon with the primary color; SEQUENTIAL and any other value restore the
   * plain icon with the secondary tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS get the primary tint,
   * while OFF and any other value get the plain icon with the secondary tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (mode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * One Toast instance is reused, so quick taps on the indicators replace the text instead of
   * queueing several toasts.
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

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * statusText is updated even when the title view is missing, so the text still reaches the saved
   * state and the comparisons in updateControls.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Stops blinking and leaves the elapsed time visible. Nothing happens while the time view has
   * not been looked up.
   */
  private void stopBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Resets the seek bar and the elapsed time display.
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * False when there is no cache service or the name is null or empty; otherwise it checks the
   * file at the path the cache service reports.
   */
  private boolean cachedFileExists(String file) {
    return cacheService != null && file != null && file.length() > 0
      && new File(cacheService.getPath(file)).exists();
  }

  // Hands the new playlist to the service, keeping the position of the item being played.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a service or a new playlist. When the service's list no longer
    // matches the local one and is not the same playlist as the new one, the method returns and
    // the service keeps its own list.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is kept when it still points at the playing item. Otherwise the
          // playing item is searched in the new list, first by item and then by URI. Example: the
          // playing track moved from index 3 to 5, so the new list's cursor becomes 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
              index = newPlaylist.indexOf(playingItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(playingItem.uri);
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
        // The new list takes over the service's playback state, so the rows show the right play
        // state after the swap.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Each tick flips the visibility of the elapsed time, which makes a paused track's time blink;
   * stopBlink halts it and makes the time visible again.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int rotation = -1;

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      updateControls();

      // A connection made while this playlist is paused restarts the blink that onStop stopped.
      if (audioService != null && isPlayingCurrentPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no or an empty playlist receives the activity's list.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoResume(false);

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // Auto-play uses the same rule as in updateAdapter: play only when the service is stopped,
        // or paused on another playlist.
        if (autoPlayTrackIndex >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          pendingPlayFirst = false;
        }
        else if (pendingPlayFirst) {
          // Unlike in updateAdapter, pendingPlayFirst here starts track 0 without checking the
          // service's state.
          playTrack(0);
          pendingPlayFirst = false;
        }
      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private AudioService audioService;

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      cacheService.switchTo("audio_cache.dat");
      cacheService.mergeAndDelete("Audio188966_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clears the bound flag and the track info loader; the cacheService reference itself is
      // kept.
      cacheBound = false;
      trackInfoLoader = null;
    }
  };

  private AudioCacheService cacheService;

  /**
   * Mirrors playback broadcasts into the controls. Every action is ignored unless the service is
   * playing this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) return;
      if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
        // The state extra must be present and be the exact name of an AudioService.PlaybackState constant.
        // A null or unknown name makes valueOf throw.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        // Preparing resets progress and shows the pause button early; Playing does a full refresh;
        // Paused starts the blink; Stopped resets progress and blanks the title unless it already
        // reads no_track.
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            updateControls();
            updatePlayButtons(true);
            stopBlink();
            break;
          case Paused:
            updatePlayButtons(false);
            // Pausing makes the elapsed time blink. The Preparing, Playing and Stopped cases call
            // stopBlink, which stops the blinking and leaves the time visible.
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          case Stopped:
            resetProgress();
            updatePlayButtons(false);
            stopBlink();
            if (statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }

        // The list is repainted after every state change so the row indicators follow playback.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra defaults to 0 and is ignored when the seek bar is not looked up.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text shows no_track. A non-empty text that arrives while the service is stopped
        // blanks the title, unless the title already reads no_track.
        String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      }
      else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
        // A playback error message replaces the title; a missing message changes nothing.
        String msg = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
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
      if (!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies playlist manager results. Loaded and expanded playlists replace the local one, a
   * missing saved playlist triggers an expansion, and an expansion error collapses the refresh
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the local playlist is replaced, because afterwards the comparison would
        // be made against the new list. True when the service has no playlist or holds the same
        // one; false without a service.
        boolean servicePlaylistIsCurrent = (audioService != null
          && (audioService.getPlaylist() == null
          || audioService.getPlaylist().isSamePlaylist(playlist)));
        // Modes are read before replacing the playlist and then applied to the new one, so the
        // user's stored shuffle and repeat choices survive a reload.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio188966_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          updateAdapter();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // A loaded playlist is saved again right away. The expanded path below does not save,
          // because startExpandingPlaylist already asked the manager to save after expanding.
          savePlaylist();

          // audioService is non-null here, since servicePlaylistIsCurrent can only be true when it
          // is.
          if (servicePlaylistIsCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateControls();

          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist, so a full expansion is started, which ends in
        // PLAYLIST_EXPANDED or ERROR.
        startExpandingPlaylist();
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean servicePlaylistIsCurrent = (audioService != null
          && (audioService.getPlaylist() == null
          || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio188966_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          updateAdapter();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (servicePlaylistIsCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        collapseRefreshAction();
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188966.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must name a PlaylistStatus constant; valueOf throws for other names.
        // Only ERROR_EXPANDING has an effect: it collapses the spinner.
        String stateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
        if (stateName != null) {
          PlaylistStatus state = PlaylistStatus.valueOf(stateName);
          switch (state) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              collapseRefreshAction();
              break;
          }
        }
      }
    }
  }

  /**
   * Reconciles the cache service's records for every playlist item with the cache settings and the
   * current playback, off the UI thread. It reads the playlist and both services through activity,
   * which must be assigned before execute.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Audio188966 activity;

    @Override
    protected final Object doInBackground(Object[] ignored) {
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // keepCached decides whether a cached file may stay flagged; cancelQueued makes queued
        // entries be handed to download again.
        boolean keepCached = CacheSettings.isCacheEnabled();
        boolean cancelQueued = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is what each item is
          // compared against, so isNowPlaying relies on isSameAs for that case.
          AudioItem serviceItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int cachePlaylistSize = activity.playlist.size();
          // The loop also stops early when the task is cancelled, for example by onStop.
          for (int i = 0; i < cachePlaylistSize && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String streamUri = item.uri;
              boolean isNowPlaying = item.isSameAs(serviceItem);
              if (activity.cacheService.isTracked(streamUri)) {
                CacheItem details = activity.cacheService.getCacheItem(streamUri);
                // A flagged entry loses its flag when caching is off or its file no longer exists.
                if (details.cached) {
                  if (!(keepCached && activity.cachedFileExists(details.fileName))) {
                    activity.cacheService.setFlag(streamUri, false);
                    changed = true;
                  }
                }
                else if (details.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepCached && activity.cachedFileExists(details.fileName)) {
                    activity.cacheService.setFlag(streamUri, true);
                  }
                  else {
                    activity.cacheService.setState(streamUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = details.state;
                // When cancelQueued is set, entries still in QUEUED are passed to download
                // again, but only for cacheable items that are not live.
                if (cancelQueued && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING
                  || state == CacheItem.CacheState.STREAMING)
                  && (!playingCurrentPlaylist || !isNowPlaying)) {
                  activity.cacheService.setState(streamUri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The item now playing is marked STREAMING, PLAYING or PAUSED from the service's
              // state, whether or not it was tracked before.
              if (playingCurrentPlaylist && isNowPlaying) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setState(streamUri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.cacheService.setState(streamUri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setState(streamUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a service, only the cached flag and DOWNLOADED state are reconciled. Each
          // tracked item not skipped by continue counts as a change.
          int cachePlaylistSize = activity.playlist.size();
          for (int i = 0; i < cachePlaylistSize && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String streamUri = item.uri;
              if (activity.cacheService.isTracked(streamUri)) {
                CacheItem details = activity.cacheService.getCacheItem(streamUri);
                if (details.cached) {
                  if (keepCached && activity.cachedFileExists(details.fileName)) {
                    continue;
                  }
                  activity.cacheService.setFlag(streamUri, false);
                }
                else {
                  if (details.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepCached && activity.cachedFileExists(details.fileName)) {
                    activity.cacheService.setFlag(streamUri, true);
                  }
                  else {
                    activity.cacheService.setState(streamUri, CacheItem.CacheState.NONE);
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
    protected final void onPostExecute(Object data) {
      boolean changed = ((Boolean) data).booleanValue();
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }
}
