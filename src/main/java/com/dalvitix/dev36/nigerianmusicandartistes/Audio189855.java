/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService through
 * start-service intents for play, pause, stop, next and previous. Local broadcasts from the
 * service are mirrored back into the seek bar, time labels, track title and control buttons. The
 * playlist is either built straight from string-array resources or, when those arrays mark it
 * expandable, loaded, expanded and saved by a playlist manager service, which hands each result
 * back through a static current playlist plus a broadcast. onStart binds the audio service and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters them.
 * Context-menu actions cover a track info dialog, sharing, cache downloads, and setting a track as
 * a ringtone, notification or alarm sound after write-settings and storage permission checks.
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
 * Audio (189855) activity
 * <p>
 * This activity plays downloadable, local and streamable audio files on the device.
 */
public class Audio189855 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener {

  private static boolean debugEnabled = true;
  /**
   * One resolver is shared by every instance of this activity; resolveTheme passes it this
   * activity and the theme name "none".
   */
  private static AndromoActivity.ThemeResolver activityHelper = new AndromoActivity.ThemeResolver();

  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, sent as the MAX_AGE_MILLISECS extra of a load request;
   * onCreate passes 0 instead while the track info dialog is open or a lookup is pending.
   */
  private static final long TWENTY_FOUR_HOURS_MILLISECS = 86400000L;

  // type of player to use
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its sections and
   * onSaveInstanceState reads the scroll offset of its scroll view.
   */
  private View trackInfoView;

  private int lastRotation = -1;
  /**
   * Index of a track to start once both the playlist and the service are ready, or -1 for none.
   * refreshPlaylistView and onServiceConnected each reset it to -1 after acting on it, so a
   * request plays at most once.
   */
  private int autoPlayTrackIndex = -1;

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
    return getString(R.string.Audio189855_activity_title);
  }

  @Override
  protected final String getActivityType() {
    // The same "Audio" string is used as the analytics category in every trackEvent call in this
    // class.
    return "Audio";
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Controls and the RecyclerView are wired before any playlist is built, because the
    // non-expandable branch below calls refreshPlaylistView, which returns early while
    // recyclerView is null.
    super.onCreate(savedInstanceState);

    // get a reference to the local broadcast manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio189855_activity_title);

    // Create the music control buttons dynamically...
    ViewStub mcStub = (ViewStub) findViewById(R.id.music_controls);
    // The stub must be inflated before the button lookups below, because the play, pause, prev,
    // next, shuffle and repeat buttons live in the inflated layout. Each lookup is still
    // null-checked in case a layout leaves a button out.
    if (mcStub != null) {
      mcStub.setLayoutResource(R.layout.music_controls);
      mcStub.setInflatedId(-1); // there is no need to maintain a reference to the layout
      if (mcStub.inflate() == null) {
        mcStub.setVisibility(View.GONE);
      }
    }
    // Play and pause are kept in fields because updatePlayPauseButtons later swaps their
    // visibility. The other buttons only need a click listener, and every press ends up in
    // onClick.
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
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // set up the list of audio items (and meta-data) to play
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // Kept in a field because savePlaylistPosition reads the first fully visible row through it
    // and refreshPlaylistView scrolls back to that row.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // true while the track info dialog is shown or track info is being retrieved
    boolean trackInfoPending;

    // check to see if we're re-creating a previously destroyed instance
    if (savedInstanceState != null) {
      // restore any dialog state
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      // showingTrackInfo keeps the saved flag as it was. The local trackInfoPending also turns
      // true when a lookup was in flight, and it only decides the max age passed to loadPlaylist
      // below.
      showingTrackInfo = trackInfoPending;
      // Restoring the last stream URL whose metadata fetch failed lets isNewTrackInfoUrl keep
      // skipping that URL after a re-creation, instead of fetching it again.
      lastInvalidUrl = savedInstanceState.getString("LastBad7Html");

      this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved "GettingTrackInfo" parcel means a lookup was running when the old instance went
      // away. onPrepareDialog's DIALOG_GETTING_TRACK_INFO branch reads this field to know which
      // item to look up.
      if (this.pendingTrackInfoItem != null) {
        trackInfoPending = true;
      }

      // restore the track info data
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      // These strings are what onPrepareDialog shows in the track info sections, so restoring them
      // lets a recreated dialog show the same text without fetching it again.
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      // get the previous scroll position in the track info dialog
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // get any additional state data
      this.statusText = savedInstanceState.getString("StatusText");
      // Re-applying the saved text shows the last title straight away; updateMediaControls only
      // replaces it later if it is missing or equals the no_track text.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // refreshPending is true when a spinner was requested before the refresh menu item existed;
      // onCreateOptionsMenu shows the spinner once the menu is built.
      this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    Intent startIntent = getIntent();
    // On first launch the index comes from the "AutoPlayTrack" extra; on re-creation it comes from
    // the bundle. Example: launched with AutoPlayTrack 3, track 3 plays once the service connects
    // and the field drops to -1. A later rotation saves -1, so nothing is replayed.
    if (startIntent != null) {
      // see if a track to play automatically was passed in
      autoPlayTrackIndex = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }

    // Only while this flag is true do refreshPlaylistView and onServiceConnected start track 0
    // without an explicit auto-play index.
    startFromBeginning = false;

    // When the manager is idle, an expandable playlist is loaded from its file. Otherwise the
    // playlist is built straight from the resource arrays.
    if (!Audio189855_PlaylistManager.isLoadingOrExpanding(this)) {
      // isExpandable looks only at the track types and files arrays. A true result means the list
      // comes from the manager's JSON file and the refresh action is offered.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio189855_track_types,
          R.array.Audio189855_track_files
      );

      if (playlistExpandable) {
        needRefreshAction = true;
        // Example: a rotation while the track info dialog is open restores showingTrackInfo as
        // true, so 0 is passed here instead of 86,400,000.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? TWENTY_FOUR_HOURS_MILLISECS : 0L);
      } else {
        // populate the track list from the embedded string array resources
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This uses the same path and id that expandPlaylist builds, so both describe one
        // playlist.
        builder.path = "Audio189855/playlist_555693_214224_189855";
        // addTracks reads the four parallel arrays of files, titles, descriptions and types, and
        // the builder it returns receives the remaining settings.
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
            this,
            R.array.Audio189855_track_files,
            R.array.Audio189855_track_titles,
            R.array.Audio189855_track_descriptions,
            R.array.Audio189855_track_types
        );
        // Shuffle and repeat come from the stored preferences. The id is the class name, the same
        // id expandPlaylist gives its empty pending playlist.
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        // The service is usually not bound yet at this point, so refreshPlaylistView only attaches
        // the adapter and scrolls. Any auto-play waits for onServiceConnected.
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // This branch means the manager is already loading or expanding, so no second request is
      // sent. On a fresh launch the expandable flags are computed here; on re-creation they were
      // already restored from the bundle.
      if (savedInstanceState == null) {
        // The chained assignment sets both flags to the same isExpandable result.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio189855_track_types,
            R.array.Audio189855_track_files
        );
      }

      // An expansion that was already running before the configuration change gets its spinner back.
      if (Audio189855_PlaylistManager.isExpanding(this)) {
        // a configuration change happened while expanding a pending playlist
        showRefreshSpinner();
      }
    }

    // since this activity plays sound, we'll use the documented way to control the volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // load ads
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take the text color from the toolbar theme instead of an explicit
    // value.
    applyThemeColors(-1);
  }

  /**
   * Tints the music controls; -1 takes the text color from the toolbar theme.
   */
  private void applyThemeColors(int textColor) {
    // With -1, foregroundColor is replaced only when the toolbar theme attribute resolves to a
    // non-zero resource. Otherwise it keeps its current value, which starts as the field default.
    if (textColor == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        foregroundColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      foregroundColor = textColor;
    }

    // The accent starts equal to the foreground and is replaced by the theme's secondary color
    // when a toolbar theme exists. updateShuffleButton and updateRepeatButton use the accent for
    // the off modes and the foreground for the on modes.
    accentColor = foregroundColor;

    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), foregroundColor);
    }

    // Transport buttons, title and time labels take the foreground tint; only the shuffle and
    // repeat indicators take the accent.
    ImageView i = (ImageView) findViewById(R.id.play);
    if (i != null) {
      i.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
    }
    i = (ImageView) findViewById(R.id.pause);
    if (i != null) {
      i.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
    }
    TextView t = (TextView) findViewById(R.id.track_title);
    if (t != null) {
      t.setTextColor(foregroundColor);
    }
    t = (TextView) findViewById(R.id.time_current);
    if (t != null) {
      t.setTextColor(foregroundColor);
    }
    i = (ImageView) findViewById(R.id.prev);
    if (i != null) {
      i.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
    }
    i = (ImageView) findViewById(R.id.next);
    if (i != null) {
      i.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
    }
    i = (ImageView) findViewById(R.id.indicator_shuffle);
    if (i != null) {
      i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    i = (ImageView) findViewById(R.id.indicator_repeat);
    if (i != null) {
      i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    t = (TextView) findViewById(R.id.time_total);
    if (t != null) {
      t.setTextColor(foregroundColor);
    }
  }

  @Override
  protected final void applyThemeColors(int backgroundColor, int textColor) {
    // A background of -1 leaves the control bar's color unchanged. Any other value is stored and
    // painted on the music_controls view before the text colors are applied.
    if (backgroundColor != -1) {
      playerBackgroundColor = backgroundColor;
      LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
      if (l != null) {
        l.setBackgroundColor(playerBackgroundColor);
      }
    }

    applyThemeColors(textColor);
  }

  private static String getEventName() {
    // Lowercases the type name and appends "_event", giving "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Read again on each start, so a player type changed in the podcast preferences takes effect
    // on the next visit.
    playerType = PodcastPreferences.getPlayerType(this);

    // bind to the audio service so we'll have a reference to it
    if (!serviceBound && !serviceBinding) {
      // serviceBinding prevents a second bindService while one is still pending.
      // onServiceConnected later sets serviceBound, and onStop clears both flags after unbinding.
      serviceBinding = true;
      Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null,
          this, AudioService.class);
      serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    // create the AudioServiceReceiver
    // so that playlist state can be updated
    if (audioServiceReceiver == null) {
      // Each receiver is created only when its field is null, and onStop unregisters it and nulls
      // the field, so one start registers at most one of each.
      IntentFilter audioServiceReceiverFilter =
          new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
      audioServiceReceiverFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceReceiverFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
      audioServiceReceiverFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
      audioServiceReceiverFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
      audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
      }
    }

    // create the ringtone receiver, in case the user is setting a
    // ringtone, notification sound, or alarm sound
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter =
          new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    // create the playlist manager receiver...
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.dalvitix.dev36.nigerianmusicandartistes.Audio189855.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189855.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189855.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Before the service connects, audioService is null or on another playlist, so this shows the
    // idle state. onServiceConnected calls it again once the binding completes.
    updateMediaControls();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react to a restart. An EXPANDED status re-runs the expansion and
    // returns; SAVED reloads the file with the 24-hour max age; any other status does nothing
    // here.
    if (playlistExpandable) {
      AdManager.refresh();
      final PlaylistStatus playlistStatus = Audio189855_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(TWENTY_FOUR_HOURS_MILLISECS);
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

    // save the playlist position so we can scroll
    // back to it when revisiting the activity
    savePlaylistPosition();

    configurationChanging = false;
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio189855_PlaylistManager.isSavingOrExpanding(this)) {
      // Skipped while the manager is saving or expanding, since expandPlaylist already asks the
      // manager to save once expansion finishes.
      savePlaylist();
    }

    // cancel(true) also makes onPostExecute skip its adapter refresh, since that method checks
    // isCancelled first.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // unbind from the audio service if it was bound earlier
    if (serviceBound || serviceBinding) {
      // serviceBinding is included so that a bind started but not yet connected is also released.
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // dispose of the AudioServiceReceiver
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // dispose of the ringtone receiver
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // With seekBar null, a progressUpdater tick still queued finds no seek bar and does not repost
    // itself, so the one-second loop ends. Both views are looked up again by updateMediaControls
    // and setTrackTitle on the next start.
    this.trackTitleView = null;
    this.seekBar = null;

    // The time label may be hidden mid-blink, so it is forced back to VISIBLE after the blinker
    // stops.
    if (titleBlinker != null) {
      titleBlinker.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }

    // This also clears refreshPending, so a hidden spinner is not shown again when the menu is
    // next built.
    hideRefreshSpinner();
  }

  @Override
  protected void onDestroy() {
    // Cancelling here keeps a late metadata result from reaching dialogs of a destroyed activity;
    // the pending item is dropped with it.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;

    // The field is only filled again by audioServiceConnection.onServiceConnected.
    audioService = null;

    super.onDestroy();
  }

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Set in onCreate. Every receiver in this class is registered through it, so only broadcasts
   * sent through LocalBroadcastManager in this process reach them.
   */
  private LocalBroadcastManager localBroadcastManager;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the framework retains state across a configuration change; onPause clears it again.
    configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    // Each key written here is read back in onCreate under the same string, so renaming a key on
    // only one side loses that value.
    super.onSaveInstanceState(bundle);

    // save whether we were in the middle of getting track info
    if (pendingTrackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    bundle.putString("LastBad7Html", lastInvalidUrl);
    bundle.putInt("AutoPlayTrack", autoPlayTrackIndex);

    // save the state of the track info dialog
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // save the scroll position in the track info dialog
    if (showingTrackInfo && trackInfoView != null) {
      // The scroll offset is captured only while the dialog is showing and its view exists;
      // otherwise no offset is written and onCreate reads 0.
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    // save the track info data
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);

    // save any required additional state data
    bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  private void expandPlaylist() {
    // Expansion runs in the manager service. An empty playlist with the same path, id and modes as
    // onCreate's resource playlist is registered first. The intent carries the four array resource
    // ids, the JSON filename and SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED in
    // PlaylistManagerReceiver, which hides the spinner shown below.
    Intent intent = new Intent(
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio189855.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio189855_PlaylistManager.class
    );

    // set an empty pending playlist before asking the manager to expand it
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio189855/playlist_555693_214224_189855";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    // Registered through the static setter before startService, so it is in place before the
    // expand request is sent.
    Audio189855_PlaylistManager.setCurrentPlaylist(builder.build());

    // set the resource IDs
    intent.putExtra(
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio189855_track_files
    );
    intent.putExtra(
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio189855_track_titles
    );
    intent.putExtra(
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio189855_track_descriptions
    );
    intent.putExtra(
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio189855_track_types
    );

    intent.putExtra(
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
        "Audio189855_playlist.json"
    );
    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    // If the menu is not built yet, the request is kept in refreshPending and shown by
    // onCreateOptionsMenu.
    showRefreshSpinner();
  }

  private void refreshPlaylistView() {
    // The first call creates the adapter, passing this activity as context and as both listeners;
    // later calls swap the playlist into the existing adapter. It then scrolls to the saved row
    // and, when the service is bound, consumes a pending auto-play request.
    if (this.recyclerView == null) {
      return; // not initialized yet
    }

    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(
          new PlaylistAdapter(
              this,
              this,
              this,
              playlist,
              R.layout.audio_list_row_audio189855
          )
      );
    } else {
      final PlaylistAdapter pa = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (pa != null) {
        pa.setPlaylist(playlist);
      }
    }

    // getPreferences(MODE_PRIVATE) is this activity's own preferences file, separate from the
    // shared file of getPreferences4; "listIndex" is written by savePlaylistPosition.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int firstVisibleItem = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisibleItem);
      }
    }

    // if a track was requested on start, play it immediately
    if (playlist != null && audioService != null) {
      // A service that is already playing is not interrupted, nor is one paused on this same
      // playlist. Example: the service is paused on this playlist and AutoPlayTrack is 2, so
      // nothing starts and the index is still cleared to -1.
      if (autoPlayTrackIndex >= 0) {
        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
          playTrackAt(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else {
        // Returning here leaves startFromBeginning unchanged; it is only reset after a
        // start-from-beginning check has run.
        if (!startFromBeginning) {
          return;
        }
        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
          playTrackAt(0);
        }
      }
      startFromBeginning = false;
    }
  }

  @Override
  public final void onItemClick(int itemIndex) {
    // Negative indices are ignored, so no position is set and no analytics event is sent.
    if (itemIndex < 0) {
      return;
    }

    playTrackAt(itemIndex);

    getEventName();
    getString(R.string.Audio189855_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio189855");
  }

  /*
   * Play a particular track
   */
  private void playTrackAt(int itemIndex) {
    // The playlist's current index moves even when the service is missing or the adapter has no
    // item at that index.
    if (playlist != null) {
      playlist.setCurrentIndex(itemIndex);
    }

    PlaylistAdapter pa = (PlaylistAdapter) this.recyclerView.getAdapter();
    // The item is taken from the adapter, not the playlist, so nothing starts until an adapter has
    // been attached by refreshPlaylistView.
    AudioItem audioItem = pa != null ? (AudioItem) pa.getItem(itemIndex) : null;
    // The service gets this playlist first, then its start position and auto-resume are cleared,
    // and only then is the play action sent with TRACK_INDEX. Without that order, the play request
    // could apply to an earlier playlist or offset.
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0; // reset in case audioService was previously bound
      audioService.setAutoResume(false);

      Intent intent = new Intent(
          audioService.getPlayAction(),
          null,
          this,
          audioService.getClass()
      );
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", itemIndex);
      startService(intent);

      // Clearing the cached view makes updateMediaControls treat the title as stale and read the
      // new now-playing text.
      trackTitleView = null;
      // When not yet bound, the same play intent is used to bind. updateMediaControls is then left
      // to onServiceConnected, which has the service reference.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateMediaControls();
    }
  }

  /**
   * Returns the SharedPreferences instance holding the shuffle and repeat modes.
   */
  private SharedPreferences getPreferences4() {
    // This file holds REPEAT_MODE and PLAYLIST_MODE as enum names. Its fixed name is shared by
    // every activity that opens the same file, unlike getPreferences, which is per activity.
    return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Sets the repeat mode to either "all," "single," or "off."
   *
   * @param repeatMode Type of repeat
   * @param toast      If not null, this message is shown as a popup
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
    // The mode goes to the service, the local playlist, the indicator and the stored preference,
    // so a later getRepeatMode reads the same value whichever of these it consults.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatButton(repeatMode);

    // update the preference and display an optional popup message
    SharedPreferences prefs = getPreferences4();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so the stored mode is on disk before the method continues.
        prefsEditor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Sets shuffle to either "off" or "on."
   *
   * @param shuffleMode Type of shuffle
   * @param toast       If not null, this message is shown as a popup
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
    // Switching to SHUFFLE reorders the local playlist at once; switching to SEQUENTIAL only
    // changes the mode field, with no reordering call made here.
    Playlist audioPlaylist = playlist;
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        audioPlaylist.shuffle();
      }
    }

    Playlist servicePlaylist =
        audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's list is reshuffled only when hasSameOrder reports a different order from the
      // local list, or when there is no local list, so a list both sides share is not shuffled a
      // second time.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (audioPlaylist != null ? !servicePlaylist.hasSameOrder(audioPlaylist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleButton(shuffleMode);

    // update the preference and display an optional popup message
    SharedPreferences prefs = getPreferences4();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        prefsEditor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  private Playlist.RepeatMode getRepeatMode() {
    // first see if there is a locally cached preference
    SharedPreferences prefs = getPreferences4();
    // The fallback chain runs only when prefs is null. With a preferences file, a missing key
    // gives OFF, and a stored string that is not a RepeatMode name makes valueOf throw
    // IllegalArgumentException.
    Playlist.RepeatMode repeatMode = (prefs != null) ?
        Playlist.RepeatMode.valueOf(
            prefs.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()
            )
        ) : null;

    // The order of preference is the local playlist, then the service, then OFF.
    if (repeatMode == null) {
      // fall back to the playlist, then the audio service, then repeat-off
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

  private Playlist.ShuffleMode getShuffleMode() {
    // first see if there is a locally cached preference
    SharedPreferences prefs = getPreferences4();
    // Same rules as getRepeatMode: a missing key gives SEQUENTIAL and an unknown stored name makes
    // valueOf throw.
    Playlist.ShuffleMode shuffleMode = (prefs != null) ?
        Playlist.ShuffleMode.valueOf(
            prefs.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()
            )
        ) : null;

    if (shuffleMode == null) {
      // fall back to the playlist, then the audio service, then sequential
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

  /*
   * Save the playlist position. Called on onPause() and before a refresh.
   */
  private void savePlaylistPosition() {
    if (layoutManager != null) {
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen, for
      // example with an empty list, so 0 is stored instead.
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == -1) {
        firstVisibleItem = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", firstVisibleItem);
          if (playlist != null) {
            // The player state name and current index are saved beside the scroll row only when a
            // playlist exists.
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share action is pinned to the action bar when shareVisible is set and removed otherwise.
    // The refresh item is kept only for expandable playlists, and a spinner requested before the
    // menu existed is shown now.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // set the icon for the Share button on the action bar
    if (shareVisible) {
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

    // refreshMenuItem stays null without the refresh action, so showRefreshSpinner then only
    // records refreshPending.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        showRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // check the appropriate shuffle mode
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    // Runs each time the menu is shown, so the checked submenu entries follow mode changes made
    // through the on-screen buttons.
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        MenuItem subMenuItem = subMenu.findItem(
            getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off :
                R.id.shuffle_mode_on
        );
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    // check the appropriate repeat mode
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu subMenu = repeatMenuItem.getSubMenu();
      if (subMenu != null) {
        // first, get the current repeat mode
        Playlist.RepeatMode currentRepeatMode = getRepeatMode();

        int menuItemId = R.id.repeat_mode_off;
        // ONE_TRACK maps to the single entry and ALL_TRACKS to the all entry; OFF and any other
        // mode check the off entry.
        switch (currentRepeatMode) {
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        MenuItem subMenuItem = subMenu.findItem(menuItemId);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;
    switch (menuItem.getItemId()) {

      case R.id.goto_current_track:
        // This item shows the no_current_track message and reports the selection as handled.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        handled = true;
        break;

      case R.id.refresh: {
        // refresh the playlist
        savePlaylistPosition();
        // The scroll row is saved first so refreshPlaylistView can return to it when the expanded
        // list arrives.
        expandPlaylist();

        getEventName();
        getString(R.string.Audio189855_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio189855");
        Analytics.trackEvent("Audio", "Refresh", null);
        handled = true;
        break;
      }

      case R.id.repeat_mode_all:
        // Repeat entries act only when a playlist exists; otherwise handled stays false and the
        // base class sees the item.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.share: {
        // Unlike buildShareText, the service branch wraps only the title in listening_to and
        // appends the URI after it. Example: now-playing text X with a shareable URI u gives the
        // listening_to text for X, a space, then u.
        String shareText = "";
        // Order of preference: first the service's now-playing title (unless it is the no_track
        // text) plus the item URL when hasShareableUri allows it. Then the playlist's current item.
        // Finally a title looked up by pendingTrackIndex.
        if (audioService != null && audioService.hasTrack()) {
          // gather info about the current track
          String currentTitle = audioService.getNowPlayingText();
          if (currentTitle != null && currentTitle.length() > 0 &&
              !currentTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, currentTitle);
          }

          // The URI is appended only when hasShareableUri allows it, even if no title text was
          // added before it.
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Used only when the service has no track and the playlist has a current index other
          // than -1.
          shareText = buildShareText(playlist.getCurrentItem());
        }

        // Final fallback when neither source produced text.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, TrackNames.getName(this, pendingTrackIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.shuffle_mode_off:
        // handled stays false for both shuffle entries, so the base class's onOptionsItemSelected
        // also runs for them.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        // The stop action is sent only with a service; the item counts as handled either way.
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;

      default:
        handled = false;
        break;
    }

    // The base class is consulted only for items this switch did not handle.
    return handled || super.onOptionsItemSelected(menuItem);
  }

  /*
   * Determines if the audio service is playing this activity's playlist.
   */
  private boolean isPlayingCurrentPlaylist() {
    // Gate for most UI updates: true only when both the service and playlist exist and
    // isSamePlaylist matches them.
    return (audioService != null &&
        playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /*
   * A context menu has been requested on a list item.
   */
  @Override
  public final void onCreateItemContextMenu(
      ContextMenu menu,
      int itemIndex
  ) {
    // The group id encodes the action and the item id carries the track index, which
    // onContextItemSelected decodes. Example: a long press on track 5 with sharing enabled adds an
    // item in group 4 with id 5.
    if (playlist != null && playlist.isValidIndex(itemIndex)) {

      AudioItem audioItem = playlist.getItem(itemIndex);

      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        // The track info entry is offered only when the playlist returns an item for the index.
        menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony; hasTelephony treats a missing TelephonyManager as
      // telephony present.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // -1 cannot be a track index, so such items go straight to the base class.
    if (menuItem.getItemId() == -1) {
      return super.onContextItemSelected(menuItem);
    }

    // The item id is the track index put there by onCreateItemContextMenu.
    int itemIndex = menuItem.getItemId();
    switch (menuItem.getGroupId()) {
      case 1:
        // Each sound-type group first needs write-settings access. When it is already granted
        // (always below API 23), the storage check follows; otherwise the settings screen is
        // opened and onActivityResult continues the flow.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            checkStoragePermission(1, itemIndex);
          } else {
            checkWriteSettingsPermission(1, itemIndex);
          }
        }
        break;

      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            checkStoragePermission(2, itemIndex);
          } else {
            checkWriteSettingsPermission(2, itemIndex);
          }
        }
        break;

      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            checkStoragePermission(3, itemIndex);
          } else {
            checkWriteSettingsPermission(3, itemIndex);
          }
        }
        break;

      case 4:
        if (shareEnabled) {
          // A playlist item with no share text falls back to the name TrackNames gives for
          // pendingTrackIndex.
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              String shareText = buildShareText(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, TrackNames.getName(this, pendingTrackIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      case 6:
        // track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // onPrepareDialog reads this field when showDialog runs, so it must be set before the
            // call.
            pendingTrackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      case 11:
        // download, then play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

            // Each PendingIntent gets its own request code from IdGenerator.
            // PendingIntent.getService with flags 0 returns an existing PendingIntent whose
            // action, class and request code match, keeping its old extras, so a different code
            // keeps this track's index and title.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;

            Intent playIntent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                null,
                this,
                AudioService.class
            );

            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", itemIndex);
            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
                  currentPlaylist.id);
            }
            playIntent.putExtra(
                "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                Audio189855_PlaylistManager.getActionPrefix()
            );
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
            }

            // A second PendingIntent lets whoever fires the play intent also reload the saved
            // playlist file through the manager.
            Intent playlistLoadIntent = Audio189855_PlaylistManager.createLoadIntent(
                this,
                "Audio189855_playlist.json"
            );
            playIntent.putExtra(
                "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                    this,
                    IdGenerator.next(),
                    playlistLoadIntent,
                    0
                )
            );

            // Fired after the download completes, starting the audio service with this track's
            // index, playlist id and title.
            PendingIntent pendingPlayIntent = PendingIntent.getService(
                this,
                requestCode,
                playIntent,
                0
            );
            if (pendingPlayIntent != null) {
              // A bound cache service takes the download directly; otherwise a DOWNLOAD intent
              // carries the URI, AUTOPLAY true and the pending play intent.
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
              } else {
                Intent cacheServiceIntent = new Intent(
                    "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                    null,
                    this.getApplicationContext(),
                    AudioCacheService.class
                );
                cacheServiceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                    audioItem.uri);
                cacheServiceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                cacheServiceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT",
                    pendingPlayIntent);
                startService(cacheServiceIntent);
              }

              getEventName();
              getString(R.string.Audio189855_activity_title);
              Analytics.trackEvent("Audio", "Play", "Audio189855");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
            }
          }
        }
        break;

      case 12:
        // download only
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Same download path as above, but with AUTOPLAY false and no play intent.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri);
            } else {
              Intent intent = new Intent(
                  "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                  null,
                  this.getApplicationContext(),
                  AudioCacheService.class
              );
              intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      case 13:
        // remove the audio file from the download queue
        if (playlist != null &&
            audioCacheService != null) {
          // Cancelling needs a bound cache service; there is no intent fallback here.
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      case 14: {
        // Groups 14 and 15 both start the selected track and log the same event.
        playTrackAt(itemIndex);

        getEventName();
        getString(R.string.Audio189855_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio189855");
        break;
      }

      case 15: {
        playTrackAt(itemIndex);

        getEventName();
        getString(R.string.Audio189855_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio189855");
        break;
      }

      // Pause and stop act only when the service holds this playlist and isCurrentIndex accepts the
      // index.
      case 16: {
        // pause
        boolean pauseAudioService =
            audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemIndex);

        // Pausing needs the service to be on this playlist with this index current, so a stale
        // menu for another track does nothing.
        if (pauseAudioService) {
          audioService.startPosition = 0; // reset in case audioService was previously bound
          audioService.setAutoResume(false);

          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      }

      case 17: {
        // stop
        boolean stopAudioService =
            audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemIndex);

        // Same conditions as pause. startPosition and auto-resume are cleared before the stop
        // action is sent.
        if (stopAudioService) {
          audioService.startPosition = 0; // reset in case audioService was previously bound
          audioService.setAutoResume(false);

          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      }

      case 18: {
        // rewind
        if (audioService != null && playlist != null) {
          // For the current track, playback seeks to 0 and the stored progress is cleared. For any
          // other track only the stored progress is cleared, and only when the cache service is
          // bound.
          boolean isCurrentTrack =
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

          boolean done = false;
          if (isCurrentTrack) {
            audioService.startPosition = 0; // reset in case audioService was previously bound
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
            }
            done = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
            done = true;
          }
          // The list is redrawn only when something was reset, so its progress indicators update.
          if (done) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }

      case 19:
        // delete the cached file
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent intent = new Intent(
                  "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                  null,
                  this.getApplicationContext(),
                  AudioCacheService.class
              );
              intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(menuItem);
    }

    // Returns true for every handled group, even when a guard stopped the action.
    return true;
  }

  /**
   * Read only by the share fallbacks, which ask TrackNames for a name at this index.
   */
  int pendingTrackIndex = -1;
  /**
   * The sound type (1 ringtone, 2 notification, 3 alarm) and the track waiting on a permission, or
   * -1 when none. The type is also the permission request code, which is how
   * onRequestPermissionsResult knows which sound to set.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;

  private void checkStoragePermission(int type, int trackIndex) {
    // Recorded before any check, because the request result and the settings result read these
    // fields, not the arguments.
    pendingPermissionType = type;
    pendingPermissionTrack = trackIndex;
    // WRITE_EXTERNAL_STORAGE is needed before the sound can be set. Granted means setAsRingtone
    // runs at once, denied with a rationale shows an explanation first, and otherwise the system
    // prompt appears directly.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // In the rationale path the request code is pendingPermissionType as it stands when OK is
      // tapped.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // explain why the permission is needed and wait for user interaction
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Audio189855.this,
                        new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType
                    );
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Cancel and any button other than OK discard the pending action.
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
              }
            }
        );
      } else {
        // The sound type doubles as the request code; onRequestPermissionsResult maps 1, 2 and 3
        // back to the ringtone types.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type
        );
      }

    } else {
      // permission was already granted
      switch (type) {
        // The three types map to RingtoneManager's ringtone, notification and alarm constants;
        // other values do nothing.
        case 1:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    // One click listener serves both buttons and tells them apart by the which argument; back or
    // an outside tap goes to the cancel listener.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    // The track comes from pendingPermissionTrack, which checkStoragePermission set before the
    // request was made.
    switch (requestCode) {
      case 1:
        // An empty grantResults, as when the request was interrupted, is treated like a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending action is cleared whatever the outcome, including request codes handed to the
    // base class.
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }


  private void checkWriteSettingsPermission(int type, int trackIndex) {
    // Kept so onActivityResult can continue with checkStoragePermission when the user returns from
    // the settings screen.
    pendingPermissionType = type;
    pendingPermissionTrack = trackIndex;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Opens the system write-settings page for this package; request code 50 is what
                // onActivityResult checks.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        }
    );
  }

  private boolean canWriteSettings() {
    // Settings.System.canWrite exists from API 23; below that, writing system settings needs no
    // runtime grant, so true is returned.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
    // Cleared at once so onSaveInstanceState no longer saves a pending lookup, while the dialog
    // work itself is posted to the handler.
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    if (handler != null) {
      // handler was created on the main thread with the activity, so the dialog calls run there
      // whichever thread called this method.
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              // finish cleaning up track info processing
              removeDialog(DIALOG_GETTING_TRACK_INFO);

              setTrackInfo(item, metadata);

              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);

              // The analytics label records whether the item's URL differs from the last one whose
              // metadata fetch failed.
              if (isNewTrackInfoUrl(item.uri)) {
                Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                return;
              }
              Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
            }
          }
      );
    }
  }

  /**
   * Fills the track info fields from the item and its stream metadata.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
    // TrackMetadata2.empty() is compared by reference, so the stats block appears only for
    // metadata other than that object.
    if (metadata != null && metadata != TrackMetadata2.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      // Example: item title T and stream song title S give T, two line separators, then S; an
      // empty song title leaves just T.
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle =
            item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // Five lines: online or offline (status not 0 means online), current and unique listeners,
      // peak, maximum, and bitrate.
      trackInfoShoutcast = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online :
              R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(
              R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners),
              Integer.valueOf(metadata.uniqueListeners)
          )).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
          .toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    // set all other metadata as empty
    trackInfoArtist = "";
    // Only the description comes from the item here; stream metadata supplies no artist, album or
    // year, so those sections stay hidden.
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * volatile so a write made from the metadata error callback is seen by isNewTrackInfoUrl on the
   * UI thread.
   */
  volatile String lastInvalidUrl;

  private boolean isNewTrackInfoUrl(String url) {
    // False for null or for the URL of the last failed fetch. Example: after a fetch of u fails
    // with reason -1, asking for u again shows the dialog at once with empty metadata.
    return (url != null && !url.equals(lastInvalidUrl));
  }

  //
  // TRACK INFO
  //

  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Used with showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on these ids
   * and pass any other id to the base class.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  // track info dialog
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null from the context-menu choice until the lookup finishes or is cancelled, and saved as
   * "GettingTrackInfo" across re-creation.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running metadata, asset or file task, kept so the cancel paths and onDestroy can stop it.
   */
  TrackInfoTask trackInfoTask;
  // indicate to onSaveInstanceState that we're actively showing track info
  boolean showingTrackInfo;

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Managed dialogs are created once per id and then reused until removeDialog, so this view
        // is inflated once and refilled by onPrepareDialog.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Clearing the flag on OK or cancel stops onSaveInstanceState from restoring a
                // dialog the user already closed.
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
        break;

      case DIALOG_GETTING_TRACK_INFO: {
        // The progress dialog is removed, not just dismissed, so the next lookup gets a fresh
        // dialog and onPrepareDialog runs for it again.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // stop retrieving track info
                if (trackInfoTask != null) {
                  // Only a running task is cancelled; without one, cancelling just dismisses the
                  // dialog.
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }
            }
        );
        break;
      }

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Runs on every showDialog call. For track info it refills the dialog from the fields; for the
    // progress dialog it starts the lookup.
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          // display the track info stored in the member variables
          TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          // An empty or null title falls back to the track_has_no_title string.
          if (trackTitleView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              trackTitleView.setText(trackInfoTitle);
            } else {
              trackTitleView.setText(getString(R.string.track_has_no_title));
            }
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each optional section has a heading, a divider line and a text view. All three are
          // shown for a non-empty string and hidden with GONE otherwise, so empty sections take no
          // space.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);

              // scroll to the last displayed position
              final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (sv != null) {
                // Posted so it runs after the new text is laid out; ScrollView clamps scrollTo to
                // its content size, which is not yet known at this point.
                sv.post(
                    new Runnable() {
                      @Override
                      public void run() {
                        sv.scrollTo(0, trackInfoScrollY);
                      }
                    }
                );
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO: {
        // start retrieving the track info for the pending item
        final AudioItem item = this.pendingTrackInfoItem;
        // A null item means there is nothing to look up, and the branch at the end removes the
        // progress dialog.
        if (item != null) {
          // Live streams are queried over the network for stream stats; downloadable and local
          // items are read for their tags below.
          if (item.type.isLiveStream()) {
            // A URL that failed before skips the network fetch and shows the dialog at once with
            // empty metadata.
            if (isNewTrackInfoUrl(item.uri)) {
              this.pendingTrackInfoItem = item;
              MetadataTask.DownloadCallback callback = new MetadataTask.DownloadCallback() {
                @Override
                public void onMetadataDownloaded(TrackMetadata2 metadata) {
                  showTrackInfo(item, metadata);
                }

                @Override
                public void onError(String url, int reason) {
                  // Only reasons -3 and -1 record the URL (as TrackMediaListener does).
                  if (reason == -3 || reason == -1) {
                    lastInvalidUrl = url;
                  }
                }
              };
              // Kept in trackInfoTask so cancelling the progress dialog can stop the fetch.
              MetadataTask metadataTask = new MetadataTask(callback);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{item.uri});
              return;
            }
            // showTrackInfo posts the dialog change to the handler, so it is safe to call from
            // inside onPrepareDialog.
            showTrackInfo(item, TrackMetadata2.empty());
            return;
          }

          // downloadable or local audio item
          this.pendingTrackInfoItem = item;
          // On success the progress dialog is removed and the fields are filled from the file's
          // tags; a null metadata object leaves artist, album and year empty.
          MetadataListener callback = new MetadataListener() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
              // The file's tags fill artist, album and year (as TrackMetadataListener does).
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              trackInfoTitle = item.title;
              // Artist, album and year are copied as the metadata object holds them.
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

          // Assets are read through an AssetFileDescriptor from the APK; other items go to
          // FileInfoTask with their URI.
          if (item.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            this.trackInfoTask = assetInfoTask;
            try {
              String url = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Example: playlist folder "audio" and item URI "a.mp3" give the path "audio/a.mp3";
              // a null or empty folder uses the URI alone. If openFd throws, as for a missing
              // asset, the dialog shows with empty metadata.
              String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
              assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              return;
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              this.pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(
                    new Runnable() {
                      @Override
                      public void run() {
                        showTrackInfo(item, TrackMetadata2.empty());
                      }
                    }
                );
              }
              return;
            }
          }
          // Reached for items that are not assets; the URI is passed as it stands.
          FileInfoTask fileInfoTask = new FileInfoTask(callback);
          this.trackInfoTask = fileInfoTask;
          fileInfoTask.execute(new String[]{item.uri});
          return;
        }
        // Posted so the dialog is removed after onPrepareDialog has returned.
        if (handler != null) {
          handler.post(
              new Runnable() {
                @Override
                public void run() {
                  // nothing to show
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }
          );
        }
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        break;
      }

      default:
        break;
    }
  }

  //
  // ASYNCHRONOUS TASKS
  //

  final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

    /**
     * Must be set before execute; each step reads the playlist and both services through this
     * reference.
     */
    Audio189855 activity;

    @Override
    protected final Boolean doInBackground(Object... params) {

      // Runs on a background thread and goes over every playlist item, stopping early once
      // cancelled. It brings the cache records in line with the files on disk and with the
      // service's playback state, and returns whether anything changed so onPostExecute can redraw
      // the list.
      boolean cacheUpdated = false;
      if (activity.playlist != null &&
          activity.audioCacheService != null) {

        boolean fileCachingEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownloadQueuedTracks = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service is on another playlist, currentItem is AudioItem.empty(), and
          // isCurrentPlaylist is false, so the current-item branch below is skipped for every
          // track.
          AudioItem currentItem =
              (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {

            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem == null) {
              continue;
            }
            String url = audioItem.uri;
            boolean isCurrentItem = audioItem.isSameAs(currentItem);

            // Only URLs the cache service already tracks are reconciled; untracked items can still
            // receive a transient state below.
            if (activity.audioCacheService.isTracked(url)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
              // A cached flag is kept only while caching is enabled and the file exists. Example:
              // caching turned off in settings clears the flag and the list is redrawn.
              if (cacheItem.cached) {
                if (!(fileCachingEnabled && activity.isCachedFileValid(cacheItem.fileName))) {
                  activity.audioCacheService.setFlag(url, false);
                  cacheUpdated = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // A finished download with a valid file becomes flagged as cached; otherwise its
                // state resets to NONE.
                if (fileCachingEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
                  activity.audioCacheService.setFlag(url, true);
                } else {
                  activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                }
                cacheUpdated = true;
              }
              CacheItem.CacheState cacheState = cacheItem.state;
              // Queued tracks are downloaded when auto-download is on. A track marked PLAYING or
              // STREAMING that is not the service's current item is set to STOPPED.
              if (autoDownloadQueuedTracks &&
                  cacheState == CacheItem.CacheState.QUEUED) {
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  activity.audioCacheService.download(audioItem.uri);
                }
              } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                  cacheState == CacheItem.CacheState.STREAMING) &&
                  (!isCurrentPlaylist || !isCurrentItem)) {
                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                cacheUpdated = true;
              }
            }

            // register the current (transient) state of the playing item
            if (isCurrentPlaylist && isCurrentItem) {
              // The current item gets STREAMING or PLAYING while the service plays, or PAUSED when
              // paused; in any other state it is left alone and cacheUpdated is not set for it.
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                }
              } else {
                if (!activity.audioService.isPaused()) {
                  continue; // don't update UI
                }
                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
              }
              cacheUpdated = true;
            }
          }
        } else {
          // Without a service there is no playback state, so only cached flags and finished
          // downloads are reconciled.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {

            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem == null) {
              continue;
            }
            String url = audioItem.uri;

            // unflag any files whose cache file is no longer valid
            if (activity.audioCacheService.isTracked(url)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
              // A cached flag whose file is still valid needs no change, so the item is skipped
              // without marking an update.
              if (cacheItem.cached) {
                if (fileCachingEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
                  continue;
                }
                activity.audioCacheService.setFlag(url, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (fileCachingEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
                  activity.audioCacheService.setFlag(url, true);
                } else {
                  activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                }
              }
              cacheUpdated = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService audioCacheService2 = activity.audioCacheService;
      }

      return new Boolean(cacheUpdated);
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      // The list is redrawn only when the task was not cancelled and the background pass changed a
      // record.
      if (!isCancelled() && result && activity.recyclerView != null) {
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

  /**
   * onStop cancels this task and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Whether the cached file for the given local path exists.
   */
  private boolean isCachedFileValid(String localPath) {
    // Returns false for a null or empty path, or when the cache service is not bound. Otherwise
    // the file named by getPath must exist.
    return audioCacheService != null && localPath != null && localPath.length() > 0
        && new File(audioCacheService.getPath(localPath)).exists();
  }

  //
  // SERVICE BINDING
  //

  private AudioService audioService;
  /**
   * The binder is a ServiceBinder whose serviceRef yields the service, so audioService can still
   * be null if that reference returns nothing.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // fetch a reference to the audio service and update the service state
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      // Controls are refreshed as soon as the reference exists, so play state, title and times
      // reflect the service.
      serviceBound = true;
      updateMediaControls();

      // A service paused on this playlist resumes the blinking time display that marks the paused
      // state.
      if (audioService != null &&
          isPlayingCurrentPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        startTitleBlink();
      }

      // make sure the audio service is handling the current playlist
      if (playlist != null && audioService != null) {
        // If the service already holds a non-empty playlist that is the same as this one, the activity
        // adopts the service's instance, so both refer to one object with one current index. A
        // service on another playlist keeps it. A null or empty service playlist is replaced with
        // this one.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
              pa.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        // Unlike refreshPlaylistView, an auto-play request here always starts the track, even if
        // the service was playing something else, since playTrackAt hands this playlist to the
        // service.
        if (autoPlayTrackIndex >= 0) {
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          startFromBeginning = false;
        } else if (startFromBeginning) {
          playTrackAt(0);
          startFromBeginning = false;
        }
      }

      // Called after the playlist was reconciled, because getShuffleMode and getRepeatMode may
      // fall back to the playlist or service.
      updateModeButtons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Set only by audioCacheConnection. While it is null, the download and delete actions fall back
   * to starting AudioCacheService with intents.
   */
  private AudioCacheService audioCacheService;
  /**
   * Tracks the cache connection separately from serviceBound, which belongs to the audio service.
   */
  private boolean audioCacheBound;
  /**
   * Dropped when the cache service disconnects.
   */
  private TrackInfoLoader pendingDialogItem;

  private ServiceConnection audioCacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      audioCacheBound = true;

      // switchTo selects the shared "audio_cache.dat" before mergeAndDelete is handed this
      // activity's own cache file name.
      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio189855_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      audioCacheBound = false;
      pendingDialogItem = null;
    }
  };

  //
  // MEMBER VARIABLES
  //

  // the list of audio items (and meta-data) to play
  private Playlist playlist;

  /**
   * recyclerView and layoutManager are set in onCreate and read by the refresh, scroll and redraw
   * paths.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * refreshMenuItem is the refresh item from the last options menu, or null when that menu has no
   * refresh action.
   */
  private MenuItem refreshMenuItem;
  /**
   * refreshPending is true when a spinner was requested before the refresh item existed; it is
   * saved across re-creation.
   */
  private boolean refreshPending;
  /**
   * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
   */
  private boolean needRefreshAction;
  /**
   * playlistExpandable is true when the playlist comes from the manager's JSON file.
   */
  private boolean playlistExpandable;
  /**
   * startFromBeginning, while true, makes refreshPlaylistView and onServiceConnected start track
   * 0.
   */
  private boolean startFromBeginning;

  // the current and total time meters for the player
  private SeekBar seekBar;
  /**
   * Looked up lazily by the time setters; the blinker toggles currentTimeView's visibility.
   */
  private TextView currentTimeView, totalTimeView;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  // background color of the music controls
  private int playerBackgroundColor;

  /**
   * Shows the shuffle and repeat buttons for the current modes.
   */
  private void updateModeButtons() {
    // The modes are read through the same fallback chains as the menus, so buttons and menu checks
    // agree.
    updateShuffleButton(getShuffleMode());
    updateRepeatButton(getRepeatMode());
  }

  /*
   * Updates the Shuffle button.
   */
  private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      // SHUFFLE only changes the tint to the foreground color. SEQUENTIAL and any other mode
      // restore the shuffle icon with the accent tint.
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
        case SHUFFLE:
          shuffleButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
          return;
        default:
          shuffleButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /*
   * Updates the Repeat button.
   */
  private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      // OFF shows the repeat icon with the accent tint; ONE_TRACK shows the repeat-one icon and
      // ALL_TRACKS the repeat icon, both ending with the foreground tint.
      switch (repeatMode) {
        case OFF:
          repeatButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
          return;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(
              ThemeUtils.getAttrColor(this, R.attr.colorPrimary)
          );
          repeatButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
          return;
        default:
          repeatButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Initial tints, used until applyThemeColors finds a toolbar theme; accentColor starts equal to
   * foregroundColor.
   */
  private int foregroundColor = -536870913;
  private int accentColor = -536870913;
  /**
   * serviceBound is true between onServiceConnected and unbinding; serviceBinding is true from
   * bindService until onStop.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  private boolean configurationChanging;

  /*
   * Which entries the context menu offers.
   */
  boolean ringtoneEnabled = false;
  /**
   * Sound entries start disabled and sharing enabled. Both onCreateItemContextMenu and
   * onContextItemSelected check these flags, so an entry cannot act unless its flag is set.
   */
  boolean notificationEnabled = false;
  boolean alarmEnabled = false;
  boolean shareEnabled = true;
  /**
   * Decides whether the share action appears in the options menu.
   */
  boolean shareVisible = true;

  /*
   * Toggles the blinking of the current time.
   */
  private boolean blinkVisible = false;
  /**
   * Each tick flips the current time between VISIBLE and INVISIBLE; INVISIBLE keeps the label's
   * space so the controls do not shift. The tick rate belongs to BlinkTimer.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(
      new Runnable() {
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

  //
  // PROGRESS UPDATER
  //

  private final Handler handler = new Handler();
  /**
   * handler is created with the activity on the main thread, so anything posted to it runs there.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getCurrentPosition();
        // A position of -1 shows the time as "0:00" instead of a formatted value.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        // The loop reposts itself only while the service is playing, so pausing or stopping ends
        // it after one more tick.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  //
  // CONTROL BUTTON CLICK HANDLER
  //

  @Override
  public void onClick(View click) {
    if (click == null) {
      return;
    }
    // Click handler for every control button; ids other than those listed here are ignored.
    int buttonId = click.getId();
    if (buttonId == R.id.play) {
      if (audioService != null) {

        // Play hands this playlist to the service and plays its current index, or index 0 when
        // there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0; // reset in case audioService was previously bound

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // play the current track index
        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
        startService(playIntent);

        getEventName();
        getString(R.string.Audio189855_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio189855");
      }
    } else if (buttonId == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (buttonId == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (buttonId == R.id.prev) {
      // Previous and next go through the service only when it plays this playlist. Otherwise they
      // just move the local playlist's current index and redraw the list, and nothing starts
      // playing.
      if (isPlayingCurrentPlaylist()) {
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(prevIntent);
      } else if (playlist != null) {
        // Redrawing the list shows the moved selection.
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (buttonId == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (buttonId == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (buttonId == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the new
      // mode.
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

  //
  // REFRESH SPINNER
  //

  private void showRefreshSpinner() {
    // Expanding the refresh item's action view shows the spinner. Without the item, the request
    // waits in refreshPending for onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }

  private void hideRefreshSpinner() {
    // refreshPending is cleared even when there is no item, so an old request is not replayed
    // later.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshPending = false;
  }

  //
  // UPDATE MEDIA CONTROL STATES
  //

  private void updateMediaControls() {
    // Looked up on each call because onStop drops the field. When the service plays this playlist,
    // the seek bar, times, title and buttons follow the service; otherwise everything shows the
    // idle state.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The seek bar's range and position are taken from the service only while it plays this
      // playlist.
      if (audioService != null &&
          isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when it looks stale: no cached view, no status text, or the
          // no_track text. A message from an ERROR broadcast therefore stays until one of these
          // holds.
          if (trackTitleView == null ||
              statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }

          // Starts the one-second progress loop, which stops itself once playback ends.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // The listener is installed on each call that reaches this branch, replacing the one set
        // before.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {

              @Override
              public final void onProgressChanged(
                  SeekBar seekBar,
                  int progress,
                  boolean fromUser
              ) {
                // Only user drags seek. The service seeks only while it is still on this playlist,
                // but the time label follows the thumb either way.
                if (fromUser && audioService != null) {
                  if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                  }
                  setCurrentTimeText(TimeFormatter.format(progress));
                }
              }

              @Override
              public final void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
              }

              @Override
              public final void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing
              }
            }
        );

        // The play and pause buttons follow isPlaying.
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      // The idle state: the seek bar is disabled and zeroed, the times read "0:00", the title
      // shows no_track, blinking stops and the list is redrawn.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);

      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      hideTrackTitleBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
    // PlaylistManagerReceiver; NOT_LOADED leads to expandPlaylist.
    Intent intent = new Intent(
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio189855.PlaylistManager.action.LOAD",
        null,
        this,
        Audio189855_PlaylistManager.class
    );

    intent.putExtra(
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
        "Audio189855_playlist.json"
    );
    // The age limit passed by the caller: 24 hours normally, 0 from onCreate while track info is
    // showing or pending.
    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(intent);
  }

  /**
   * Asks the playlist manager to save the current playlist.
   */
  private void savePlaylist() {
    // The playlist is passed through setCurrentPlaylist rather than the intent, and it is set
    // before startService.
    Intent intent = new Intent(
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio189855.PlaylistManager.action.SAVE",
        null,
        this,
        Audio189855_PlaylistManager.class
    );

    // specify the playlist's filename...
    intent.putExtra(
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
        "Audio189855_playlist.json"
    );

    // set the playlist...
    Audio189855_PlaylistManager.setCurrentPlaylist(playlist);
    // The manager answers with PLAYLIST_SAVED or ERROR; PlaylistManagerReceiver takes no action
    // for a save.
    startService(intent);
  }

  /**
   * Shows either the play or the pause button.
   */
  private void updatePlayPauseButtons(boolean updatePlayPause) {

    // The argument means the service is playing. Pause appears only if this playlist is also the
    // service's; exactly one of the two buttons ends up visible. Example: the Preparing state
    // passes true, so pause shows before audio starts.
    boolean playingCurrentPlaylist = updatePlayPause && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingCurrentPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playingCurrentPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private Toast toast = null;

  /**
   * Shows a temporary toast popup message.
   *
   * @param message Used as the toast's popup message.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // A single Toast is created lazily and its text replaced on each call, instead of creating a
      // new Toast per message.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
    // take no action
  }

  private void setTotalTimeText(final String timeText) {
    // Each label is looked up once and cached for later calls.
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  private void setCurrentTimeText(final String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /*
   * Sets the track title of the main screen to the parameter text.
   */
  private String statusText;

  private void setTrackTitle(final String titleText) {
    // statusText is updated even when no view is found, because updateMediaControls and the
    // receivers compare it with the no_track text and onSaveInstanceState stores it.
    statusText = titleText;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(titleText);
    }
  }

  /**
   * Stops the blinking of the current time.
   */
  private void hideTrackTitleBlink() {
    // Does nothing until currentTimeView has been looked up; otherwise it stops the timer and
    // leaves the time visible.
    if (titleBlinker != null &&
        currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Starts the blinking of the current time.
   */
  private void startTitleBlink() {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  /**
   * Resets the seek bar and the current time.
   */
  private void resetProgress() {
    // Looks the seek bar up again if onStop dropped it, so a Stopped broadcast can zero it.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Hands a newly loaded playlist to the audio service, keeping its current track.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Hands newPlaylist to the service while keeping the service's position in it. When
    // PlaylistManagerReceiver calls this, the playlist field already holds newPlaylist, so the
    // matches test compares against the new list. If the service's playlist differs from it and
    // is not isSamePlaylist as newPlaylist, the method returns without touching the service.
    if (audioService != null && newPlaylist != null) {
      // Without a service playlist, the block is skipped and the new list is handed over directly
      // below.
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // The index work runs only when the service's list does not match the activity's list; a
        // matching list just copies the player state below.
        if (!servicePlaylist.matches((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is trusted only if its item matches the service's current item.
          // Otherwise the current item is looked up in newPlaylist, first by indexOf and then by
          // URI. Example: the service's track sat at 4 but moved to 6 after a reload, so
          // indexOfUri returns 6.
          int index = servicePlaylist.getCurrentIndex();
          // A service with no current item leaves the index at -1, which isValidIndex then decides
          // on.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // Only an index that newPlaylist accepts through isValidIndex is applied. Otherwise its
          // index stays as loaded.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The loaded list takes the service's playback state, so its rows reflect what the service
        // is doing.
        newPlaylist.playerState = audioService.getState();
      }
      // This is also reached when the service had no playlist. startPosition is cleared so the
      // service does not begin at an index left from an earlier binding.
      audioService.setPlaylist(newPlaylist);
      // The service gets newPlaylist here even when it had no playlist before.
      audioService.startPosition = 0;
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is playing this playlist, so another list's
      // playback does not change these controls.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {

        String state = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
        // valueOf throws for a missing or unknown state name: NullPointerException for null,
        // IllegalArgumentException otherwise.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            hideTrackTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          // Stopped resets the progress, shows play and stops blinking. The title is blanked
          // unless it already shows the no_track text.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            hideTrackTitleBlink();
            // The title is not blanked when it already shows the no_track text.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            updateMediaControls();
            updatePlayPauseButtons(true);
            hideTrackTitleBlink();
            break;

          // Paused shows the play button and starts the blinking time display.
          case Paused:
            updatePlayPauseButtons(false);
            startTitleBlink();
            break;

          default:
            break;
        }

        // make sure the list refreshes to reflect the new state
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Every state change redraws the list so its rows show the new playback state.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra is read as 0.
          int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String titleText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes no_track. Non-empty text is blanked while the service
        // is stopped and the title is not no_track, matching the Stopped case above.
        if (titleText != null && titleText.length() != 0) {
          // Same blanking rule as the Stopped case: text is blanked only while stopped and when
          // the title is not already no_track.
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            titleText = "";
          }
        } else {
          titleText = getString(R.string.no_track);
        }
        setTrackTitle(titleText);
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; updateMediaControls keeps it until the title looks
        // stale.
        String message = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189855.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before the playlist is replaced. It is true when the service exists and either
        // has no playlist or isSamePlaylist matches its list with the old one, so a service on
        // another list is left alone.
        boolean updateService = !(audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio189855_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // The manager's list takes the stored shuffle and repeat modes, so a file saved with
          // other modes follows the current preferences.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeButtons();
          // Saving straight after loading writes the modes just applied back to the file.
          savePlaylist();
          // audioService is known to be non-null here, since updateService is false when it is
          // null.
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateMediaControls();
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTitleBlink();
          }
        }
        return;
      }
      if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Without a usable saved file, the playlist is rebuilt by expansion.
        expandPlaylist();
        return;
      }
      if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189855.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean updateService = !(audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio189855_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeButtons();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner is hidden even when the manager returned no playlist.
        hideRefreshSpinner();
        return;
      }
      // The condition holds only for ERROR broadcasts; saves need no action. Only ERROR_EXPANDING
      // does anything, hiding the spinner.
      if (!"com.dalvitix.dev36.nigerianmusicandartistes.Audio189855.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)
          && "com.dalvitix.dev36.nigerianmusicandartistes.Audio189855.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            // A STATUS that is not a PlaylistStatus name makes valueOf throw
            // IllegalArgumentException.
            case ERROR_SAVING:
              return;
            case ERROR_LOADING:
              return;
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void setAsRingtone(int itemIndex, int ringtoneType) {
    // make sure external storage is available before setting the sound
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

      // Checked in order: external storage mounted, a playlist, a valid index, not a live stream,
      // and telephony for ringtones. Each failure shows its own toast.
      if (playlist != null) {
        // isValidIndex guards getItem, so an index left over from an older list gives the
        // could-not-get-item toast.
        AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (audioItem != null) {
          // Live streams cannot be set as sounds; the toast names the requested sound type.
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(
                Audio189855.this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
          } else if (!hasTelephony() &&
              ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG
            ).show();
          } else {
            // SetRingtoneService receives the item, the playlist folder and the sound type;
            // notification and alarm sounds do not need telephony.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }

      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else {
      // Without mounted external storage nothing is attempted, and the toast names the sound type.
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG
      ).show();
    }
  }

  private String getRingtoneTypeName(int ringtoneType) {

    String typeName;
    // Only the three RingtoneManager types are handled; any other value throws
    // IllegalArgumentException.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeName;
  }

  /**
   * Format: the title, then album, artist and year in parentheses for those present, separated by
   * commas, then the URL if hasShareableUri allows it. For example, title T with artist B and year
   * Y gives "T (B, Y)". Without a title, only the URL is used. A non-empty result is wrapped in
   * listening_to.
   */
  private String buildShareText(AudioItem item) {

    // An empty result is returned as "" without the listening_to wrapper, which lets callers test
    // for length 0.
    String shareText = "";
    if (item != null) {
      String title = item.title;
      if (title != null &&
          title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // Parentheses appear only when at least one of album, artist or year is non-empty.
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          // Example: title T with album A and artist B but no year gives "T (A, B)"; with only
          // year Y it gives "T (Y)".
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        shareText = title;
        // With a shareable URI, a space and the URI are added inside the text that listening_to
        // wraps.
        if (item.hasShareableUri()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }
          shareText += item.uri;
        }
      } else {
        // Without a title the URI alone is used, and hasShareableUri is not consulted in this
        // branch.
        String url = item.uri;
        if (url != null &&
            url.length() > 0) {
          shareText = item.uri;
        }
      }
    }

    // Non-empty text is wrapped in the listening_to format string.
    return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      // 50 is the request code from checkWriteSettingsPermission. When writing is now allowed, the
      // pending action moves on to the storage check; otherwise it is discarded.
      if (canWriteSettings()) {
        // permission granted, so enact any pending action
        if (pendingPermissionType != -1 &&
            pendingPermissionTrack != -1) {
          checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }

    // Every result, including request code 50, is also passed to the base class.
    super.onActivityResult(requestCode, resultCode, data);
  }
}
