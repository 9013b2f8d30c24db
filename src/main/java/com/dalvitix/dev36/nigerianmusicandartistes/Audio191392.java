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
 * Shows a playlist of audio tracks, controls playback through the audio
 * service and lets the user set a track as a ringtone, notification sound or
 * alarm sound.
 */
public class Audio191392 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener {

  /**
   * Shared by every instance of this activity.
   */
  private static AndromoActivity.ThemeResolver helper = new AndromoActivity.ThemeResolver();

  @Override
  protected final boolean resolveTheme() {
    return helper.resolve(this, "none");
  }

  /**
   * Returns the activity class names from the resources.
   */
  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Returns the activity title.
   */
  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio191392_activity_title);
  }

  /**
   * Sets the content view for the activity.
   */
  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Initializes the activity and builds or loads the playlist.
   * @param savedInstanceState
   *        The Bundle object, if there is one.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    // Call the parent's implementation first.
    super.onCreate(savedInstanceState);

    // Get an instance of the local broadcast manager to use for communicating
    // with services.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Set the activity's title.
    setActivityTitle(R.string.Audio191392_activity_title);

    // The music control bar is a separate, inflated layout.
    ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
    // The control bar is optional. Without the stub, the button lookups below simply find nothing.
    if (vs != null) {
      vs.setLayoutResource(R.layout.music_controls);
      // -1 lets the inflated root keep the id from its own layout instead of taking one from the
      // stub.
      vs.setInflatedId(-1);
      View inflated = vs.inflate();
      if (inflated == null) {
        vs.setVisibility(View.GONE);
      }
    }

    // Get the buttons and register click listeners for them.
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

    // Becomes true when a track info fetch was in progress before recreation. That forces a zero
    // maximum age when the playlist is loaded below.
    boolean needTrackInfo = false;

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // The layout must contain the recycler; every list update goes through it.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // These keys must match the ones written in onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
      // A restored pending item makes onPrepareDialog start the track info fetch again.
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        needTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =
          savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);

      // setTrackTitle stores the text in statusText again and looks up the title view.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
          savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 means no track was requested. The request is consumed by refreshAdapter or
      // onServiceConnected, whichever first has both a playlist and the service.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    playFirstOnConnect = false;
    // Determine if the playlist manager is loading or expanding the playlist.
    // If not, either load the expandable playlist or build it from resources.
    if (!Audio191392_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio191392_track_types,
          R.array.Audio191392_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Reload right away while track info is pending; otherwise accept a
        // saved playlist up to 24 hours old.
        loadPlaylist(showingTrackInfo || needTrackInfo ?
            0L : 86400000L);
      } else {
        // The playlist is specified as a set of resources, so build the
        // playlist now.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        // expandPlaylist builds the same path, so both ways of creating this playlist agree on it.
        b.path = "Audio191392/playlist_555693_214224_191392";
        Playlist.PlaylistBuilder builder = b.addTracks(this, R.array.Audio191392_track_files,
            R.array.Audio191392_track_titles,
            R.array.Audio191392_track_descriptions,
            R.array.Audio191392_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // playlist must be assigned before refreshAdapter, which hands it to the adapter.
        playlist = builder.build();
        refreshAdapter();
      }
    } else {
      // The playlist manager is busy with the playlist; its broadcast will
      // update the adapter when it's done.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio191392_track_types,
            R.array.Audio191392_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Only an expansion shows the refresh animation; a load in progress does not.
      if (Audio191392_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys on this screen change the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Load the content ad.
    AdManager.loadBanner(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    // Save the display rotation.
    Display display =
        ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Set the colors of the image buttons and text views.
    applyColors(-1);
  }

  /**
   * Sets the colors of most views in the activity.
   * @param color The color, or -1 to use the toolbar theme's color.
   */
  private void applyColors(int color) {

    // -1 is reserved for the theme color, so opaque white, whose ARGB int is also -1, can't be
    // passed as a color.
    if (color == -1) {
      // Use the color of the toolbar theme.
      int toolbarTheme = ThemeUtils.getThemeResId(this,
          R.attr.toolbar_theme);
      // Without a toolbar theme, primaryColor keeps its previous value, which at first is its
      // field initializer.
      if (toolbarTheme != 0) {
        primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this,
            toolbarTheme));
      }
    } else {
      primaryColor = color;
    }

    // Derive the secondary color from the toolbar theme.
    secondaryColor = primaryColor;
    // The theme is looked up again. Without one, the secondary color stays equal to the primary.
    int toolbarTheme = ThemeUtils.getThemeResId(this,
        R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(
              ThemeUtils.getThemedContext(this, toolbarTheme),
          primaryColor);
    }

    // Set the primary color for the music control bar.
    ImageView iv = (ImageView) findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }
    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }
    iv = (ImageView) findViewById(R.id.prev);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // Set the secondary color for the music control bar.
    iv = (ImageView) findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    // The total time uses the primary color like the current time, not the secondary one.
    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }
  }

  /**
   * Applies the specified color to the background of the music control bar.
   * @param color The toolbar color, or -1 to keep the current one.
   * @param color2 The color for the controls.
   */
  @Override
  protected final void applyThemeColors(int color, int color2) {

    // -1 keeps the background and toolbarColor unchanged. color2 is passed on, where -1 again
    // means the theme color.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(color2);
  }

  /**
   * Gets the base event name.
   * @return The base event name.
   */
  private static String getEventName() {
    // This yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Called when the activity is becoming visible to the user.
   */
  @Override
  protected void onStart() {

    super.onStart();

    // The player type is read again on every start, so a changed preference applies after
    // returning.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio playback service.
    if (!serviceBound && !serviceBinding) {
      // This flag blocks a second bindService call while a connection is still pending.
      serviceBinding = true;
      Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if it is not running yet.
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null. onStop unregisters it and nulls
    // the field, so each is registered once per start.
    if (audioServiceReceiver == null) {
      // Listen for audio service broadcasts.
      IntentFilter filter =
          new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(
            audioServiceReceiver,
            filter);
      }
    }

    if (ringtoneReceiver == null) {
      // Assign the ringtone setting broadcast receiver.
      IntentFilter filter =
          new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(
            ringtoneReceiver,
            filter);
      }
    }

    if (playlistManagerReceiver == null) {
      // Assign the playlist manager broadcast receiver.
      IntentFilter filter = new IntentFilter(
          "com.dalvitix.dev36.nigerianmusicandartistes.Audio191392.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191392.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191392.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(
            playlistManagerReceiver,
            filter);
      }
    }

    // audioService is cleared only in onDestroy, so after a restart this can use the previous
    // reference before the new connection arrives. With no service it shows the idle state.
    refreshPlaybackUi();
  }

  /**
   * Called when the activity is restarted; reloads or expands an expandable
   * playlist depending on the playlist manager's status.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed here; a resource playlist stays as built in
    // onCreate.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio191392_PlaylistManager.getStatus(this);
      // When the manager reports EXPANDED, the playlist is expanded again and nothing else runs. A
      // SAVED playlist is reloaded if it is at most 86,400,000 ms old, that is 24 × 60 × 60 ×
      // 1000.
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Called when the activity will start interacting with the user.
   */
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
    // The list position and playlist state are written on every pause, so they survive the process
    // being killed later.
    savePlaylistState();
    // Cleared here and set again by onRetainCustomNonConfigurationInstance, so it stays true from
    // a configuration change until the next pause.
    retainingInstance = false;
  }

  /**
   * Reloads the content ad.
   */
  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdManager.loadBanner(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Called when the activity is no longer visible to the user.
   */
  @Override
  protected void onStop() {

    super.onStop();

    // Save the expandable playlist unless the playlist manager is already
    // saving or expanding it.
    if (playlistExpandable && !Audio191392_PlaylistManager.isSavingOrExpanding(this)) {
      // Skipped while the manager is saving or expanding, since it writes the playlist file itself
      // then.
      savePlaylist();
    }

    if (cacheTask != null) {
      // cancel(true) may interrupt the background pass; doInBackground also checks isCancelled
      // between items.
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbind from the service since the UI is no longer visible.
    if (serviceBound || serviceBinding) {
      // Binding is undone when connected or still pending; serviceBinding is reset together with serviceBound.
      this.unbindService(this.playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // Stop listening to broadcasts.
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The views are looked up again later. A null seekBar also stops progressRunnable from
    // rescheduling.
    titleView = null;
    seekBar = null;

    stopRefreshAnimation();

    // onServiceConnected starts the blinking again if this playlist is still paused.
    stopBlinking();
  }

  @Override
  protected void onDestroy() {

    // The track info task is cancelled only here, not in onStop, so a fetch survives the activity
    // being stopped.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the activity state.
   * @param outState
   *        The bundle in which the state is saved.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Written only while a fetch is pending, since onCreate treats the key's presence as an
    // unfinished fetch.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo",
          pendingItem);
    }
    outState.putString("LastBad7Html",
        lastInvalidHtml);
    outState.putBoolean("ShowingTrackInfo",
        showingTrackInfo);
    // The scroll offset is captured only while the dialog shows. Otherwise no offset is written
    // and onCreate falls back to 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View trackInfoScrollView =
            trackInfoView.findViewById(R.id.scrollview);
        if (trackInfoScrollView != null) {
          trackInfoScrollY = trackInfoScrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle",
        trackInfoTitle);
    outState.putString("TrackInfoAlbum",
        trackInfoAlbum);
    outState.putString("TrackInfoArtist",
        trackInfoArtist);
    outState.putString("TrackInfoYear",
        trackInfoYear);
    outState.putString("TrackInfoShoutcast",
        trackInfoShoutcast);
    outState.putString("TrackInfoDescription",
        trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady",
        startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction",
        needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable",
        playlistExpandable);
    outState.putString("StatusText",
        statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Starts the playlist manager service to expand the playlist and save it
   * afterwards. The playlist manager receiver is notified when it's done.
   */
  private void expandPlaylist() {

    Intent intent = new Intent(
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio191392.PlaylistManager.action.EXPAND",
        null, this.getApplicationContext(),
        Audio191392_PlaylistManager.class);
    Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
    b.path = "Audio191392/playlist_555693_214224_191392";
    b.source = Playlist.PlaylistSource.AUTOMATIC;
    b.shuffleMode = getShuffleMode();
    b.repeatMode = getRepeatMode();
    b.id = getClass().getName();
    // The handed-over playlist carries only id, source, modes and owner. It goes through the
    // manager's static setter before the service starts, and the track resource arrays travel as
    // extras.
    Audio191392_PlaylistManager.setPlaylist(b.build());
    intent.putExtra(
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio191392_track_files);
    intent.putExtra(
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio191392_track_titles);
    intent.putExtra(
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio191392_track_descriptions);
    intent.putExtra(
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio191392_track_types);
    intent.putExtra(
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
        "Audio191392_playlist.json");
    // The manager saves after expanding, which is why the expanded broadcast handler does not
    // save.
    intent.putExtra(
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Refreshes the recycler view's adapter.
   */
  private void refreshAdapter() {

    // Return if the recycler view no longer exists.
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once and afterwards only given the new playlist.
    if (recyclerView.getAdapter() == null) {
      // Create the playlist adapter if it hasn't been created yet.
      recyclerView.setAdapter(new PlaylistAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio191392));
    } else {
      // Refresh the playlist in the existing adapter.
      PlaylistAdapter adapter =
          (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scroll the list to its last known position.
    SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
    if (sharedPreferences != null) {
      // listIndex is written by savePlaylistState; 0 starts the list at the top.
      int firstIndex = sharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstIndex);
      }
    }

    // Play the requested track if the service is idle or paused on another
    // playlist.
    if (playlist != null && audioService != null) {
      // A requested track starts only when the service is stopped, or paused on a different
      // playlist, so playback in progress is never interrupted. The request is dropped either way.
      if (autoPlayTrack >= 0) {
        boolean playingThisPlaylist =
            playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            audioService.isPaused() && !playingThisPlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without a pending play-first request there is nothing more to do here.
        if (!playFirstOnConnect) {
          return;
        }
        boolean playingThisPlaylist =
            playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            audioService.isPaused() && !playingThisPlaylist) {
          playTrack(0);
        }
      }
      playFirstOnConnect = false;
    }
  }

  /**
   * Responds to clicks on a recycler view item.
   * @param position The list position.
   */
  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getString(R.string.Audio191392_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio191392");
  }

  /**
   * Plays a clicked track.
   * @param position The list position.
   */
  private void playTrack(int position) {

    // The index moves even without a service, so the list shows the selection.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    // Get the selected audio item.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      // Update the service's playlist and start at position zero.
      audioService.setPlaylist(playlist);
      // Starting at zero with no pending seek makes a picked track begin from its start.
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(
          audioService.getPlayAction(), null, this,
          audioService.getClass());
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing titleView lets refreshPlaybackUi replace the title with the new now-playing text.
      titleView = null;
      if (!serviceBound) {
        // Without a binding, the play intent itself is used to bind. onServiceConnected then
        // refreshes the UI, so the refresh here is skipped.
        serviceBinding = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  /**
   * Modes live in a named preferences file, not in getPreferences, so every activity opening this
   * name shares them.
   */
  private SharedPreferences getModePreferences() {
    return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Sets the repeat mode and shows a toast if requested.
   * @param repeatMode The new repeat mode.
   * @param toastMessage The message to display in a Toast, if any.
   */
  private void setRepeatMode(
      Playlist.RepeatMode repeatMode, String toastMessage) {

    // Set the repeat mode in the audio service, if possible.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    // Set the repeat mode in the playlist, if possible.
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    // Update the indicator.
    updateRepeatIndicator(repeatMode);

    // Save the repeat mode to the preferences.
    SharedPreferences sharedPreferences = getModePreferences();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so the mode is stored before the toast appears.
        editor.commit();
      }
    }

    // Show a toast if requested.
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Sets the shuffle mode on the local and the service's playlist and shows a
   * toast if requested.
   * @param shuffleMode The new shuffle mode.
   * @param toastMessage The message to display in a Toast, if any.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

    // Set the shuffle mode in the playlist, if possible.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // Every switch to SHUFFLE reorders again, even when the playlist is already shuffled.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // Update the audio service's playlist as well.
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's playlist is shuffled too unless hasSameOrder ties it to the local
      // playlist. With no local playlist it is always shuffled.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    // Update the indicator.
    updateShuffleIndicator(shuffleMode);

    // Save the playlist mode to the preferences.
    SharedPreferences sharedPreferences = getModePreferences();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    // Show a toast if requested.
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Returns the repeat mode, preferably from the preferences.
   * @return The repeat mode.
   */
  private Playlist.RepeatMode getRepeatMode() {

    // Try to get the repeat mode from the preferences.
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = getModePreferences();
    if (sharedPreferences != null) {
      // The stored value must be a constant name as written by setRepeatMode, and valueOf throws
      // for anything else. A missing key yields OFF.
      repeatMode =
          Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name()));
    }

    // Otherwise get it from the local playlist or the service.
    if (repeatMode == null) {
      // Reached only when the preferences are unavailable.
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
   * Returns the shuffle mode, preferably from the preferences.
   * @return The shuffle mode.
   */
  private Playlist.ShuffleMode getShuffleMode() {

    // Try to get the shuffle mode from the preferences.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences sharedPreferences = getModePreferences();
    if (sharedPreferences != null) {
      // The stored value must be a constant name as written by setShuffleMode. A missing key
      // yields SEQUENTIAL.
      shuffleMode =
          Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    // Otherwise get it from the local playlist or the service.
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
   * Saves the list position and the playlist's state.
   */
  private void savePlaylistState() {

    if (layoutManager != null) {

      // -1 comes back when no item is fully visible, for example on an empty list, and 0 is stored
      // then.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }

      SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState",
                playlist.playerState.name());
            editor.putInt("currentTrack",
                playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Initializes the contents of the Activity's standard options menu.
   * @param menu Menu object in which the menu resource is to be placed.
   * @return true for the menu to be displayed; false otherwise.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      // Show the share action menu item and set the share icon.
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(
              R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for expandable playlists. An animation requested before the
    // menu existed starts here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Checks the shuffle and repeat mode items that match the current modes.
   * @param menu The menu object.
   * @return true if the menu was prepared; otherwise, false.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Set the appropriate shuffle options radio button checked state.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        // Any mode other than SEQUENTIAL checks the shuffle-on item.
        MenuItem setItem = shuffleMenu.findItem(
            getShuffleMode() ==
                Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (setItem != null) {
          setItem.setChecked(true);
        }
      }
    }

    // Set the appropriate repeat options radio button checked state.
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        // OFF and any other mode check the repeat-off item.
        int setId = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ONE_TRACK:
            setId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            setId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem setItem = repeatMenu.findItem(setId);
        if (setItem != null) {
          setItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Called when a menu item has been selected.
   * @param item The menu item that was selected.
   * @return true to consume the click here -or- false to allow normal menu
   * processing to proceed.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // This item always answers with the no-current-track message.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // State is saved first so the list position survives the refresh.
      case R.id.refresh:
        // Save the current playlist state.
        savePlaylistState();
        // Refresh the playlist.
        expandPlaylist();
        getEventName();
        getString(R.string.Audio191392_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio191392");
        Analytics.trackEvent("Audio", "Refresh", null);
        handled = true;
        break;
      case R.id.share:
        String shareText = "";
        // The service's current track is preferred. The no-track placeholder is never shared, and
        // a remote track adds its URI.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0
              && !nowPlayingText.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem currentTrack = audioService.getCurrentItem();
          if (currentTrack != null && currentTrack.hasShareableUri()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentTrack.uri;
          }
        }
        // Otherwise share the playlist's current track.
        else if (playlist != null &&
            playlist.getCurrentIndex() != -1) {
          // buildShareText already wraps its text in the listening_to string.
          shareText = buildShareText(
              playlist.getCurrentItem());
        }
        // Used when neither the service nor the playlist produced any text.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
              TrackNames.getName(this, currentPosition));
        }
        // Launch the send intent.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      // handled stays false for the shuffle items, so the superclass also sees them.
      case R.id.shuffle_mode_off:
        // Turn shuffle off.
        setShuffleMode(
            Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        // Turn shuffle on.
        setShuffleMode(
            Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        // Without a playlist, the repeat items fall through to the superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(
              Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(
              Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          // Stop playing in the audio service.
          Intent intent =
              new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        // Stop counts as handled even without a service.
        handled = true;
        break;
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Returns whether the service is playing the current playlist.
   * @return True -or- false.
   */
  private boolean isPlayingThisPlaylist() {
    // True only when the service holds a playlist isSamePlaylist matches, whether it is playing, paused or
    // stopped.
    return audioService != null &&
        playlist != null &&
        playlist.isSamePlaylist(
            audioService.getPlaylist());
  }

  /**
   * Builds the context menu for a long-clicked recycler view item.
   * @param menu The context menu.
   * @param position The list position.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {

    // Each item's id is the list position and its group is the action. onContextItemSelected
    // relies on both.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(TrackInfoGroupId, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry needs its flag and a phone. The notification and alarm entries only
      // need their flags.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(RingtoneGroupId, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(NotificationGroupId, position, Menu.NONE,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(AlarmGroupId, position, Menu.NONE,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(ShareGroupId, position, Menu.NONE,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Called when a context menu option for one of the items is selected. The
   * item id is the position of the audio item in the playlist.
   * @param item The context menu item.
   * @return returns true -or- false.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    // The item id carries the list position set in onCreateItemContextMenu; -1 goes to the
    // superclass.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    Intent intent = null;
    switch (item.getGroupId()) {
      case TrackInfoGroupId:
        // Fetch and show the track info.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingItem = audioItem;
            // The fetch itself starts in onPrepareDialog, which reads pendingItem.
            showDialog(GettingTrackInfoDialogId);
          }
        }
        break;
      case RingtoneGroupId:
        if (ringtoneEnabled) {
          // Write access to system settings comes first; the storage permission step follows once
          // it is granted.
          if (canWriteSettings()) {
            requestRingtonePermission(RingtoneRequestId, position);
          } else {
            requestWriteSettingsPermission(RingtoneRequestId, position);
          }
        }
        break;
      case NotificationGroupId:
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(NotificationRequestId,
                position);
          } else {
            requestWriteSettingsPermission(NotificationRequestId,
                position);
          }
        }
        break;
      case AlarmGroupId:
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(AlarmRequestId, position);
          } else {
            requestWriteSettingsPermission(AlarmRequestId, position);
          }
        }
        break;
      case ShareGroupId:
        // Share this audio item.
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String shareText = buildShareText(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    TrackNames.getName(this, currentPosition));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case PlayNowGroupId:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null &&
              audioItem.isDownloadable() &&
              !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets a fresh request code. With flags 0, PendingIntent.getService
            // returns an existing matching PendingIntent with its old extras, because extras don't
            // count when matching. A new code keeps this track's index and title from being
            // replaced by an earlier request's.
            int requestId = IdGenerator.next();
            Playlist src = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            if (src != null) {
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", src.id);
            }
            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                Audio191392_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
            }
            // Attach a load playlist intent to the play intent.
            Intent loadIntent = Audio191392_PlaylistManager.createLoadIntent(this,
                "Audio191392_playlist.json");
            // The load intent also gets its own request code, so an older load PendingIntent is
            // not reused.
            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingPlayIntent =
                PendingIntent.getService(this, requestId, playIntent, 0);
            if (pendingPlayIntent != null) {
              // With the cache service bound the download starts directly. Otherwise the same
              // request goes through a start intent that carries the play PendingIntent as its
              // autoplay extra.
              if (audioCacheService != null) {
                // The cache service sends the play intent when the download
                // has finished.
                audioCacheService.startDownload(audioItem.uri,
                    false, true, pendingPlayIntent);
              } else {
                intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                    audioItem.uri);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                startService(intent);
              }
              getEventName();
              getString(R.string.Audio191392_activity_title);
              Analytics.trackEvent("Audio", "Play", "Audio191392");
            } else {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case DownloadGroupId:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null &&
              audioItem.isDownloadable() &&
              !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri);
            } else {
              intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                  audioItem.uri);
              intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case CancelDownloadGroupId:
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case PlayRemoteGroupId:
        playTrack(position);
        getEventName();
        getString(R.string.Audio191392_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio191392");
        break;
      case PlayLocalGroupId:
        playTrack(position);
        getEventName();
        getString(R.string.Audio191392_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio191392");
        break;
      case PlayPauseGroupId:
        // Pause if the service is playing this playlist and this track.
        if (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case PlayStopGroupId:
        // Stop if the service is playing this playlist and this track.
        if (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(stopIntent);
        }
        break;
      case RewindGroupId:
        // Move the track back to its start.
        boolean refreshUi = false;
        // The current track also seeks to 0. Another track only has its saved position reset, and
        // only when the cache service is bound.
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(
                  playlist.getUri(position), 0);
            }
            refreshUi = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(
                playlist.getUri(position), 0);
            refreshUi = true;
          }
          if (refreshUi) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case RemoveGroupId:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
            } else {
              intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                  audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Every listed group counts as handled, even when its guard skipped the action.
    return true;
  }

  /**
   * Checks whether this activity has permission to write to external storage
   * and if not, requests it, showing a rationale first when appropriate.
   * @param pendingRequestID The request code used for calling back into
   *                         {@link #onRequestPermissionsResult(int, String[], int[])}
   * @param position The list position
   */
  private void requestRingtonePermission(int pendingRequestID, int position) {
    // Store the request for later use by onRequestPermissionsResult.
    pendingRequestCode = pendingRequestID;
    // pendingRingtoneType holds the list position, not a ringtone type. Both fields live only in
    // memory.
    pendingRingtoneType = position;
    int permissionCheck =
        android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Any result other than 0 means the storage permission must be requested first, and the sound
    // is set later in onRequestPermissionsResult.
    if (permissionCheck != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // The negative button, any other button and cancelling all drop the pending
                // request. Only the positive button asks for the permission.
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    return;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat
                        .requestPermissions(Audio191392.this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            pendingRequestCode);
                    return;
                  default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    return;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
              }
            });
        return;
      }
      ActivityCompat
          .requestPermissions(this,
              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
              pendingRequestID);
      return;
    }
    // With the permission held, the request codes map directly to RingtoneManager types.
    switch (pendingRequestID) {
      case RingtoneRequestId:
        setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case NotificationRequestId:
        setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case AlarmRequestId:
        setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // Reset the pending request.
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Sets the ringtone or sound when the permission has been granted.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // An interrupted request delivers empty arrays, and 0 means granted. The position comes from
    // the field stored before asking.
    switch (requestCode) {
      case RingtoneRequestId: {
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case NotificationRequestId: {
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case AlarmRequestId: {
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode,
            permissions, grantResults);
        break;
      }
    }
    // The pending request is cleared whatever the outcome.
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Asks the user to allow changing the system settings so that the audio
   * can be set as a ringtone or sound.
   * @param pendingRequestID The request code handled after the settings
   *                         screen returns.
   * @param pendingRingtoneType The list position.
   */
  private void requestWriteSettingsPermission(int pendingRequestID, int pendingRingtoneType) {

    // Both fields must stay set until onActivityResult resumes the request after the settings
    // screen.
    this.pendingRequestCode = pendingRequestID;
    this.pendingRingtoneType = pendingRingtoneType;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            Audio191392.this.pendingRequestCode = -1;
            Audio191392.this.pendingRingtoneType = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            // Open the settings screen for managing write access.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens this app's own entry on the write settings screen, so it must
            // name the app's package.
            intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
            // The result comes back to onActivityResult with WriteSettingsRequestId.
            Audio191392.this.startActivityForResult(intent,
                WriteSettingsRequestId);
            return;
          default:
            Audio191392.this.pendingRequestCode = -1;
            Audio191392.this.pendingRingtoneType = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio191392.this.pendingRequestCode = -1;
        Audio191392.this.pendingRingtoneType = -1;
      }
    });
  }

  /**
   * Returns whether this app may change the system settings.
   */
  private boolean canWriteSettings() {
    // Before API 23 this right comes with installation, so no check is needed.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(
        this) : true;
  }

  /**
   * Displays a track info dialog.
   * @param item The audio item for which to show track info.
   * @param metadata The track metadata.
   */
  void showTrackInfo(final AudioItem item,
                             final TrackMetadata2 metadata) {
    // These are cleared before posting, so cancelling the progress dialog afterwards finds no task
    // to cancel.
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      // Dialog work is posted to the handler, which belongs to the thread that created the
      // activity.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(GettingTrackInfoDialogId);
          setTrackInfo(item, metadata);
          // A freshly shown dialog starts at the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TrackInfoDialogId);
          // Only the analytics label depends on this check.
          if (isNewTrackInfo(item.uri)) {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
            return;
          }
          Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Fills the track info fields from the audio item and, for streams, from
   * the station metadata.
   * @param item The audio item.
   * @param metadata The track metadata.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
    // Compared by reference with TrackMetadata2.empty(); any other instance is formatted.
    if (metadata != null && metadata != TrackMetadata2.empty()) {
      String newLine = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + newLine + newLine +
                metadata.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // Format the shoutcast info.
      trackInfoShoutcast = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(newLine)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners),
              Integer.valueOf(metadata.uniqueListeners))).append(newLine)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(metadata.peakListeners))).append(newLine)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(metadata.maxListeners))).append(newLine)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(metadata.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are always cleared, so onPrepareDialog hides those sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * A null URL never counts as new, and a URL equal to lastInvalidHtml skips the metadata fetch.
   */
  private boolean isNewTrackInfo(String url) {
    return url != null && !url.equals(lastInvalidHtml);
  }

  /**
   * Creates the track info and the getting track info dialogs.
   * @param id The dialog's id.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case TrackInfoDialogId:
        // The content view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
        // reach its views.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int whichButton) {
                // Both ways of closing clear showingTrackInfo, which stops the scroll position
                // from being saved.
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
      case GettingTrackInfoDialogId:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling also removes the dialog, so the next showDialog builds it afresh and
            // onPrepareDialog starts a new fetch.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(GettingTrackInfoDialogId);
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
      case TrackInfoDialogId:
        // Each section shows only when its text is nonempty. Otherwise its heading, line and text
        // are all hidden.
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView titleTextView =
                (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
              if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                titleTextView.setText(trackInfoTitle);
              } else {
                titleTextView.setText(getString(R.string.track_has_no_title));
              }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView =
                (TextView) trackInfoView.findViewById(R.id.artist_text);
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
            TextView shoutcastTextView =
                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
            TextView descriptionTextView =
                (TextView) trackInfoView.findViewById(R.id.description_text);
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

                // Restore the saved scroll position.
                final ScrollView scrollView =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // Scrolling is posted because the new text has not been laid out yet.
                  scrollView.post(new Runnable() {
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
              if (descriptionTextView != null) {
                descriptionTextView.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      case GettingTrackInfoDialogId:
        // This runs on every showDialog, including the dialog restored after recreation, so a
        // fetch restarts from the restored pendingItem.
        AudioItem ae = pendingItem;
        if (ae != null) {
          if (ae.type.isLiveStream()) {
            String uri = ae.uri;
            // A stream URL equal to lastInvalidHtml gets empty metadata without a fetch.
            if (isNewTrackInfo(uri)) {
              // Retrieve the stream's metadata asynchronously.
              pendingItem = ae;
              Audio191392_MetadataCallback callback = new Audio191392_MetadataCallback(this, ae);
              MetadataTask task = new MetadataTask(callback);
              pendingTask = task;
              task.execute(new String[] {uri});
            } else {
              showTrackInfo(ae, TrackMetadata2.empty());
            }
          } else {
            // Get metadata for local assets and files.
            pendingItem = ae;

            Audio191392_InfoCallback callback = new Audio191392_InfoCallback(this, ae);

            if (ae.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              pendingTask = task;
              try {
                // Get the full asset path.
                String filePath = ae.uri;
                // Asset paths are relative to the playlist's folder when it is nonempty; without
                // a playlist yet, the bare path is used.
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  filePath = folder + "/" + filePath;
                }
                // openFd throws when the asset is missing or stored compressed; the catch below
                // clears the pending fetch.
                task.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
              } catch (IOException ioex) {
                ioex.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Audio191392_InfoErrorRunnable(this, ae));
                }
              }
            } else {
              FileInfoTask task = new FileInfoTask(callback);
              pendingTask = task;
              task.execute(new String[] {ae.uri});
            }
          }
        } else {
          // A missing item still posts to the handler, and the failure is recorded in analytics.
          if (handler != null) {
            handler.post(new Audio191392_NoItemRunnable(this));
          }
          Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
      default:
        break;
    }
  }

  /**
   * Continues setting a ringtone or sound after the write settings screen
   * returns.
   * @param requestCode The request code
   * @param resultCode The result code
   * @param data The data
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // resultCode is not consulted; canWriteSettings is checked again. On success the storage
    // permission step runs with the stored request.
    if (requestCode == WriteSettingsRequestId) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);

  }

  /**
   * Detects whether this device has telephony.
   * @return True if this device has telephony or the telephony manager is
   * unavailable; false otherwise.
   */
  private boolean hasTelephony() {

    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony.
    return telephonyManager == null
        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Sets a ringtone, notification sound or alarm sound.
   * @param position The playlist position.
   * @param type The ringtone type (alarm, ringtone, notification)
   */
  private void setRingtoneOrSound(int position, int type) {

    // Setting a sound needs mounted external storage; otherwise the toast names the sound type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(
            position) : null;
        if (item != null) {
          // A live stream can't be used.
          if (item.type.isLiveStream()) {
            String streamToastMsg = getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(type));
            Toast.makeText(this, streamToastMsg, Toast.LENGTH_LONG).show();
            return;
          }
          // A ringtone can't be set without telephony.
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
          // Let the service set the ringtone.
          Intent intent = new Intent(this, SetRingtoneService.class);
          // The item travels as a Parcelable extra, together with the playlist folder its file is
          // relative to.
          intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER",
              playlist.folder);
          intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // Tell the user why they can't set the ringtone.
      String errMsg = getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type));
      Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Gets the ringtone type name.
   * @param type The ringtone type (alarm, ringtone, notification)
   * @return The ringtone type name.
   */
  private String getRingtoneTypeName(int type) {

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        // Only the three RingtoneManager types are accepted; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Builds the share text for an audio item.
   * @param audioItem The audio item.
   * @return The share text.
   */
  private String buildShareText(AudioItem audioItem) {
    // For example, title "Song" with artist "Band" and no album or year gives "Song (Band)". A
    // remote item then becomes "Song (Band) " followed by its URI.
    String shareText = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          // for example, "title (album, artist, year)"
          title += " (";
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
        // Append the URI for remote tracks.
        if (audioItem.hasShareableUri()) {
          shareText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
        } else {
          shareText = title;
        }
      }
      // Use the URI if there's no title.
      else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          shareText = audioItem.uri;
        }
      }
    }
    // A non-empty result is wrapped in listening_to; an empty one is returned as is.
    return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
  }

  /**
   * Handles clicks on the music control buttons.
   * @param view The button.
   */
  @Override
  public void onClick(View view) {

    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The play button hands this playlist to the service and plays its current index, or 0
          // without a playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(
              audioService.getPlayAction(), null, this,
              audioService.getClass());
          intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getString(R.string.Audio191392_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio191392");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent =
              new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        // Stop playing in the audio service.
        if (audioService != null) {
          Intent intent =
              new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // Outside this playlist's playback, the buttons only move the local selection and redraw
        // the list.
        boolean playingThisPlaylist = isPlayingThisPlaylist();
        if (playingThisPlaylist) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else {
          // Otherwise just move the playlist's current track.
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
        boolean playingThisPlaylist = isPlayingThisPlaylist();
        if (playingThisPlaylist) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else {
          // Otherwise just move the playlist's current track.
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
        // Toggle the shuffle mode.
        Playlist.ShuffleMode newShuffleMode =
            (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
        setShuffleMode(newShuffleMode, getString(newShuffleMode !=
            Playlist.ShuffleMode.SEQUENTIAL ?
            R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        // Cycle to the next repeat mode.
        switch (getRepeatMode()) {
          // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
   * Starts the refresh menu item animation.
   */
  private void startRefreshAnimation() {

    // The menu item may not exist yet, e.g., before onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      // Cleared once started, so onCreateOptionsMenu won't start it again.
      startProgressWhenReady = false;
    } else {
      // Let onCreateOptionsMenu start the animation.
      startProgressWhenReady = true;
    }
  }

  /**
   * Stops the refresh menu item animation.
   */
  private void stopRefreshAnimation() {

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Also cleared without a menu item, so a later onCreateOptionsMenu won't start it.
    startProgressWhenReady = false;
  }

  /**
   * Refreshes the playback UI.
   */
  private void refreshPlaybackUi() {

    // The seek bar is looked up on every call because onStop clears the field.
    seekBar =
        (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when the view was reset, none is stored, or it shows the
          // no-track placeholder.
          if (titleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // Initialize the current time.
          int currentTime = audioService.getCurrentPosition();
          // -1 means no position is known.
          if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            setCurrentTime(TimeFormatter.format(currentTime));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          // Initialize the total time.
          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            setTotalTime(TimeFormatter.format(totalTime));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            // progressRunnable reschedules itself every second, but only while playing.
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Seek when the user drags the seek bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress,
              boolean fromUser) {
            // Only user drags seek, and only while this playlist is the service's; the time label
            // follows the drag either way.
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });

        setControlsVisible(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setControlsVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist.
   * @param millisecondMargin The maximum age of the saved playlist.
   */
  private void loadPlaylist(
      long millisecondMargin) {

    Intent intent = new Intent(
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio191392.PlaylistManager.action.LOAD",
        null, this, Audio191392_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
        "Audio191392_playlist.json");
    // A maximum age of 0 is passed while track info is pending.
    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecondMargin);
    startService(intent);
  }

  /**
   * Asks the playlist manager to save the current playlist.
   */
  private void savePlaylist() {

    Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio191392.PlaylistManager.action.SAVE", null, this,
        Audio191392_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
        "Audio191392_playlist.json");
    // The playlist goes to the manager through its static setter before the service starts.
    Audio191392_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  /**
   * Shows either the play or the pause button.
   * @param playing true to show the pause button if this playlist is playing.
   */
  private void setControlsVisible(boolean playing) {

    // Pause shows only while playing and this playlist is the service's; otherwise play shows.
    boolean showControls = playing &&
        isPlayingThisPlaylist();

    // Update the play button.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showControls) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    // Update the pause button.
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showControls) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Updates the shuffle indicator.
   * @param currentShuffleMode The current shuffle mode.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode currentShuffleMode) {

    ImageButton shuffle =
        (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      switch (currentShuffleMode) {
        case SEQUENTIAL:
          // Show the shuffle icon with the secondary color.
          shuffle.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          // Show the shuffle icon with the primary color.
          shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffle.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Updates the repeat indicator.
   * @param currentRepeatMode The current repeat mode.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode currentRepeatMode) {

    ImageView repeat =
        (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      switch (currentRepeatMode) {
        case OFF:
          // Show the repeat icon with the secondary color.
          repeat.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          // Show the repeat one icon with the primary color.
          repeat.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_one_black_24dp));
          repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          // Show the repeat icon with the primary color.
          repeat.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          // Show the repeat icon with the secondary color.
          repeat.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Shows a toast message.
   * @param text The message.
   */
  private void showToast(String text) {

    if (text != null && text.length() > 0) {
      // One toast is reused, so rapid taps replace its text instead of queueing toasts.
      if (toast == null) {
        // Create the toast once and reuse it.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Sets the total time.
   * @param text The total time text.
   */
  private void setTotalTime(String text) {

    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(
          R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Sets the current time.
   * @param text The current time text.
   */
  private void setCurrentTime(String text) {

    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(
          R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Sets the track title and remembers it as the status text.
   * @param text The track title.
   */
  private void setTrackTitle(String text) {

    statusText = text;
    // callers null titleView to force a fresh lookup.
    if (titleView == null) {
      titleView = (TextView) findViewById(
          R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Stops blinking the current time and leaves it visible.
   */
  private void stopBlinking() {

    // The time ends up visible, so stopping mid-blink never leaves it hidden.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Starts blinking the current time.
   */
  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Resets the seek bar and the current time.
   */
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
   * Updates the shuffle and repeat indicators from the current modes.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Returns whether the cached file with the given name exists.
   * @param fileName The cached file name.
   */
  private boolean cachedFileExists(String fileName) {
    // This needs a bound cache service, and an empty name never counts as existing.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getPath(fileName)).exists();
  }

  /**
   * Hands a new playlist to the audio service, keeping the service's current
   * track selected when the service plays the same playlist.
   * @param newPlaylist The new playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // This keeps the service's current track when it gets an equivalent playlist. With no service
    // playlist, the new playlist is handed over directly at the end.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Callers assign newPlaylist to the playlist field before calling, so this compares the
        // service's playlist with the new one. When they already match, only the player state is
        // copied below.
        if (!servicePlaylist.matches((Object) playlist)) {
          // A service playlist that differs and is not the same playlist belongs to other
          // playback. The service keeps it and nothing is handed over.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's own index is kept while it still points at the item being played.
          // Otherwise the current item is searched in the new playlist by item and then by URI,
          // and -1 means it is gone.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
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
          // An index the new playlist rejects, such as -1, leaves the new playlist's own current
          // index in place.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes over the service's playback state so both objects describe the
        // same playback.
        newPlaylist.playerState = audioService.getState();
      }
      // startPosition 0 makes the next play start from the beginning instead of a stale offset.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected void onUserLeaveHint() {
  }

  // Dialog ids.
  private static final int TrackInfoDialogId = 2;
  /**
   * Dialog ids must differ from each other. Group ids, request codes and dialog ids are separate
   * spaces, so equal numbers across them don't clash.
   */
  private static final int GettingTrackInfoDialogId = 3;
  // Context menu group ids.
  private static final int RingtoneGroupId = 1;
  private static final int NotificationGroupId = 2;
  private static final int AlarmGroupId = 3;
  private static final int ShareGroupId = 4;
  private static final int TrackInfoGroupId = 6;
  private static final int PlayNowGroupId = 11;
  private static final int DownloadGroupId = 12;
  private static final int CancelDownloadGroupId = 13;
  private static final int PlayRemoteGroupId = 14;
  private static final int PlayLocalGroupId = 15;
  private static final int PlayPauseGroupId = 16;
  private static final int PlayStopGroupId = 17;
  private static final int RewindGroupId = 18;
  private static final int RemoveGroupId = 19;
  // Permission request codes.
  private static final int RingtoneRequestId = 1;
  private static final int NotificationRequestId = 2;
  private static final int AlarmRequestId = 3;
  /**
   * Kept apart from the permission codes; it comes back through onActivityResult.
   */
  private static final int WriteSettingsRequestId = 50;

  /**
   * The color that the app uses to show the selected state of components.
   */
  private int primaryColor = -536870913;
  /**
   * A secondary color derived from the toolbar theme.
   */
  private int secondaryColor = -536870913;
  /**
   * The toolbar color.
   */
  private int toolbarColor;
  /**
   * A broadcast manager.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * The activity's playlist.
   */
  private Playlist playlist;

  int currentPosition = -1;

  /**
   * The request code saved while permissions are requested.
   */
  private int pendingRequestCode = -1;
  /**
   * The list position saved while permissions are requested.
   */
  private int pendingRingtoneType = -1;
  /**
   * The player type.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * The audio service, if bound.
   */
  private AudioService audioService;
  /**
   * The audio cache service.
   */
  private AudioCacheService audioCacheService;
  /**
   * True if bound to the audio cache service.
   */
  private boolean cacheBound;
  /**
   * The service receiver.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * A ringtone receiver.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * A playlist manager receiver.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * A toast to show a message.
   */
  private Toast toast = null;
  protected RecyclerView recyclerView;

  /**
   * A recycler view linear layout manager.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * The refresh menu item.
   */
  private MenuItem refreshMenuItem;
  /**
   * True to start the refresh animation once the refresh menu item exists.
   */
  private boolean startProgressWhenReady;
  /**
   * True for the need to show a refresh action; otherwise, false.
   */
  private boolean needRefreshAction;
  /**
   * True if the playlist is expanded and saved by the playlist manager;
   * otherwise, it is built from resources.
   */
  private boolean playlistExpandable;
  /**
   * True if playing the first track in the playlist when the service connects;
   * otherwise, false.
   */
  private boolean playFirstOnConnect;
  /**
   * True if the activity is being retained; else, false.
   */
  private boolean retainingInstance;
  /**
   * The seek bar.
   */
  private SeekBar seekBar;
  /**
   * Cleared when the cache service disconnects.
   */
  private TrackInfoLoader infoRequest;
  /**
   * The audio cache refresh task object.
   */
  private CacheRefreshTask cacheTask;
  /**
   * The total time view.
   */
  private TextView totalTimeView;
  /**
   * The current time view.
   */
  private TextView currentTimeView;
  /**
   * The title view.
   */
  private TextView titleView;
  /**
   * The play button.
   */
  private ImageButton playButton;
  /**
   * The pause button.
   */
  private ImageButton pauseButton;
  /**
   * True if bound to the audio service.
   */
  private boolean serviceBound = false;
  /**
   * The service is binding if true; otherwise, false.
   */
  private boolean serviceBinding = false;
  /**
   * True if this app is to support setting audio as a ringtone; otherwise,
   * false.
   */
  private boolean ringtoneEnabled = false;
  /**
   * True if this app is to support setting audio as a notification sound;
   * otherwise, false.
   */
  private boolean notificationSoundEnabled = false;
  /**
   * True if this app is to support setting audio as an alarm sound; otherwise,
   * false.
   */
  private boolean alarmSoundEnabled = false;
  /**
   * True if this app is to support sharing audio; otherwise, false.
   */
  private boolean shareEnabled = true;
  /**
   * True to show the share action in the options menu; otherwise, false.
   */
  private boolean shareMenuEnabled = true;
  /**
   * The blink visibility flag.
   */
  private boolean blinkVisible = false;
  /**
   * A handler for posting UI work.
   */
  private final Handler handler = new Handler();
  /**
   * The task object for processing the current track info request.
   */
  TrackInfoTask pendingTask;
  /**
   * The audio item whose track info is being fetched.
   */
  AudioItem pendingItem;
  /**
   * The track info dialog content view.
   */
  private View trackInfoView;
  /**
   * The display rotation when the activity was created.
   */
  private int displayRotation = -1;

  /**
   * Compared with a stream URI to decide whether to fetch its metadata.
   */
  volatile String lastInvalidHtml;
  /**
   * The contents of the track info title heading.
   */
  String trackInfoTitle;
  /**
   * The contents of the track info album heading.
   */
  String trackInfoAlbum;
  /**
   * The contents of the track info artist heading.
   */
  String trackInfoArtist;
  /**
   * The contents of the track info year heading.
   */
  String trackInfoYear;
  /**
   * The contents of the track info shoutcast heading.
   */
  String trackInfoShoutcast;
  /**
   * The contents of the track info description heading.
   */
  String trackInfoDescription;
  /**
   * The scroll position of the track info dialog.
   */
  int trackInfoScrollY;
  /**
   * True if the track info dialog is showing; else, false.
   */
  boolean showingTrackInfo;

  /**
   * The current status text.
   */
  private String statusText;

  /**
   * Set to the track to start playing as soon as the service is bound.
   */
  private int autoPlayTrack = -1;

  /**
   * Handles the audio service connection.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name,
        final IBinder service) {
      // The binder must be a ServiceBinder. Later steps check the service taken from its reference
      // for null.
      audioService =
          (AudioService) ((ServiceBinder) service).serviceRef.get();
      // serviceBinding stays true after connecting. It is reset only in onStop, together with
      // serviceBound.
      serviceBound = true;
      refreshPlaybackUi();
      // Blink the current time if this playlist is paused.
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Use the service's playlist if it's the same one.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // Otherwise give the service the activity's playlist.
        else {
          // Reached when the service has no playlist or an empty one. A service with a different,
          // nonempty playlist keeps it until a track from this list is played.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        // A track requested by the launching intent wins over playFirstOnConnect. Both are
        // consumed here, so refreshAdapter won't start playback again. As in refreshAdapter, it
        // starts only when the service is stopped, or paused on a different playlist.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() ||
              audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
            // Play the requested track.
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          playFirstOnConnect = false;
        } else if (playFirstOnConnect) {
          playTrack(0);
          playFirstOnConnect = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      // Only the flag changes. audioService keeps its reference until onDestroy, so null checks on
      // it still pass.
      serviceBound = false;
    }
  };

  /**
   * Handles the audio cache service connection.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name,
        final IBinder service) {
      audioCacheService =
          (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // Set the cache file names.
      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio191392_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      cacheBound = false;
      // The pending info request is dropped together with the binding.
      infoRequest = null;
    }
  };

  /**
   * Toggles the visibility of the current time view.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {

      if (currentTimeView != null) {
        // Each tick flips the visibility, so the time blinks at the timer's rate.
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Updates the seek bar every second during playback.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {

      // Rescheduling stops once the service is gone, the seek bar is cleared or playback stops
      // running.
      if (audioService != null) {
        if (seekBar != null) {
          int currentTime = audioService.getCurrentPosition();
          if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            setCurrentTime(TimeFormatter.format(currentTime));
          } else {
            seekBar.setProgress(currentTime);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };

  /**
   * Brings the cache states of the playlist's items up to date.
   */
  final class CacheRefreshTask extends AsyncTask< Object, Object,
      Boolean > {

    /**
     * The activity.
     */
    Audio191392 activity;

    /**
     * This runs on a background thread but reads the activity's playlist and services directly.
     * activity must be assigned before execute. Both loops stop early once the task is cancelled,
     * as onStop does.
     */
    @Override
    protected final Boolean doInBackground(Object... params) {

      // Becomes true whenever a cache state changes, so the list is redrawn only when an icon may
      // differ.
      boolean iconUpdated = false;
      if (activity.playlist != null && activity.audioCacheService != null) {

        boolean downloadEnabled =
            CacheSettings.isCacheEnabled();
        boolean queueEnabled =
            CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // Determine if we're playing this playlist.
          boolean playingThisPlaylist =
              activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When this playlist isn't the service's, an empty item is compared instead of the
          // service's current item.
          AudioItem currentItem = playingThisPlaylist ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          // Iterate through the full playlist.
          int length = activity.playlist.size();
          for (int i = 0; i < length && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String filePath = item.uri;
              boolean playThisTrack = item.isSameAs(currentItem);
              if (activity.audioCacheService.isTracked(filePath)) {
                CacheItem cacheItem =
                    activity.audioCacheService.getCacheItem(filePath);
                // A downloaded flag is cleared when downloads are off or the cached file no longer
                // exists.
                if (cacheItem.cached) {
                  // Clear the downloaded flag if the file is gone.
                  if (!(downloadEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setFlag(filePath, false);
                    iconUpdated = true;
                  }
                } else if (cacheItem.state ==
                    CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED state without the flag is settled either way. The flag is set
                  // when the file exists; otherwise the state drops to NONE.
                  if (downloadEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setFlag(filePath, true);
                  } else {
                    activity.audioCacheService.setState(filePath, CacheItem.CacheState.NONE);
                  }
                  iconUpdated = true;
                }
                CacheItem.CacheState cacheState =
                    cacheItem.state;
                // Queued items go back into the download queue only while queueing is enabled, the
                // item can be cached and it is not a live stream.
                if (queueEnabled && cacheState ==
                    CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(
                        item.uri);
                  }
                }
                // Stop items that are no longer played.
                else if ((cacheState ==
                    CacheItem.CacheState.PLAYING ||
                    cacheState ==
                        CacheItem.CacheState.STREAMING)
                    && (!playingThisPlaylist || !playThisTrack)) {
                  // A PLAYING or STREAMING state left on a track that is no longer current becomes
                  // STOPPED.
                  activity.audioCacheService.setState(filePath, CacheItem.CacheState.STOPPED);
                  iconUpdated = true;
                }
              }

              // Update the state of the track that is being played.
              if (playingThisPlaylist && playThisTrack) {
                // The current track's state follows the service: streaming, playing or paused. A
                // stopped service leaves the state set above.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setState(
                        filePath, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setState(filePath,
                        CacheItem.CacheState.PLAYING);
                  }
                  iconUpdated = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setState(filePath,
                      CacheItem.CacheState.PAUSED);
                  iconUpdated = true;
                }
              }
            }
          }
        }
        // Without the audio service, only update the download states.
        else {
          // This is the same reconciliation of downloaded flags as above, without touching any
          // playback state.
          int length = activity.playlist.size();
          for (int i = 0; i < length && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String filePath = item.uri;
              if (activity.audioCacheService.isTracked(filePath)) {
                CacheItem cacheItem =
                    activity.audioCacheService.getCacheItem(filePath);
                if (cacheItem.cached) {
                  if (downloadEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    // An item whose flag still matches its file is skipped without marking the
                    // icons as changed.
                    continue;
                  }
                  activity.audioCacheService.setFlag(filePath, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (downloadEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setFlag(filePath, true);
                  } else {
                    activity.audioCacheService.setState(filePath, CacheItem.CacheState.NONE);
                  }
                }
                iconUpdated = true;
              }
            }
          }
        }
      }
      return new Boolean(iconUpdated);
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      // Update the adapter if the icons changed and the task wasn't canceled.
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

      String action = intent.getAction();
      if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Update the service's playlist too if it has none or the same one.
        boolean updateService =
            audioService != null &&
                (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
        // updateService is computed before playlist is replaced. It tells whether the service had
        // no playlist or held the old copy of this one.
        Playlist.RepeatMode newRepeatMode =
            getRepeatMode();
        Playlist.ShuffleMode newShuffleMode =
            getShuffleMode();
        // The manager hands the loaded playlist over through its static getter, not through the
        // broadcast.
        Playlist newPlaylist = Audio191392_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // Set the repeat and shuffle mode for the local playlist.
          playlist.repeatMode = newRepeatMode;
          playlist.shuffleMode = newShuffleMode;
          syncServicePlaylist(playlist);
          // Refresh the UI.
          refreshAdapter();
          updateModeIndicators();
          // The loaded playlist is written back at once, now carrying the modes from the
          // preferences.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlaybackUi();
          // Blink the current time if this playlist is paused.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Without a usable saved playlist, the playlist is expanded from the resource arrays
        // instead.
        expandPlaylist();
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Update the service's playlist too if it has none or the same one.
        boolean updateService =
            audioService != null &&
                (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode newRepeatMode =
            getRepeatMode();
        Playlist.ShuffleMode newShuffleMode =
            getShuffleMode();
        Playlist newPlaylist = Audio191392_PlaylistManager.getPlaylist();
        // The refresh animation is stopped after this block even when the manager returned no
        // playlist.
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // Set the repeat and shuffle mode for the local playlist.
          playlist.repeatMode = newRepeatMode;
          playlist.shuffleMode = newShuffleMode;
          syncServicePlaylist(playlist);
          // Refresh the UI.
          refreshAdapter();
          updateModeIndicators();
          // Nothing is saved here, because expandPlaylist asks the manager to save after
          // expanding.
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Stop the refresh animation.
        stopRefreshAnimation();
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // The playlist was saved.
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191392.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusExtra = intent.getStringExtra(
                "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          // The status extra must name a PlaylistStatus constant; valueOf throws for anything
          // else.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusExtra);
          switch (playlistStatus) {
            // Only a failed expansion has an animation to stop. Save and load errors change
            // nothing on screen.
            case ERROR_SAVING:
              return;
            case ERROR_LOADING:
              return;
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

  /**
   * Listens for audio service broadcasts.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Only handle broadcasts for this playlist.
      if (!isPlayingThisPlaylist()) {
        // Broadcasts about another playlist leave this screen untouched, including that playback's
        // errors.
        return;
      }

      if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
        String stateExtra =
            intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
        // The STATE extra must be present and name a PlaybackState constant. A missing extra makes
        // valueOf throw.
        switch (AudioService.PlaybackState.valueOf(stateExtra)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // While preparing, the pause button shows, since this playlist is the service's at
            // this point.
            setControlsVisible(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetSeekBar();
            setControlsVisible(false);
            stopBlinking();
            // A real title is blanked on stop. The no-track placeholder is left as it is.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // refreshPlaybackUi restarts the one-second progress updates, which stop on their own
            // once playback stops running.
            refreshPlaybackUi();
            setControlsVisible(true);
            stopBlinking();
            break;
          case Paused:
            setControlsVisible(false);
            // A paused track is shown by a blinking current time, with the play button back in
            // place.
            startBlinking();
            break;
          default:
            break;
        }
        // Let the list show the new playback state.
        RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition =
              intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText =
            intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
        // Empty text shows the placeholder. When the service is stopped and a title is already
        // showing, the new text is blanked instead.
        if (nowPlayingText == null ||
            nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getState() ==
                AudioService.PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
        String errMsg = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
        if (errMsg != null) {
          // The error replaces the title and becomes statusText, so it is also saved with the
          // instance state.
          setTrackTitle(errMsg);
        }
      }
    }
  }
}
