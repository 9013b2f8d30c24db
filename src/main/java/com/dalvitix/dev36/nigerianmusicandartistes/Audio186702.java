/*
 * Drives a music screen that lists playlist tracks in a RecyclerView and controls playback through
 * the bound AudioService, with play, pause, step, shuffle, repeat and a seek bar. The playlist is
 * either built directly from four resource arrays or, when those arrays are expandable, loaded or
 * expanded in the background by Audio186702_PlaylistManager and returned through local broadcasts
 * that PlaylistManagerReceiver applies. onStart binds the service and registers three receivers;
 * onStop saves the playlist, unbinds and unregisters, so code that touches audioService allows for
 * null. A long-press menu adds a track info dialog, sharing, cache actions and setting a track as
 * a system sound behind a two-step permission flow.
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
 * Activity state spans the playlist, the bound services, a pending permission request and the
 * track info dialog fields; the dialog fields and refresh flags are written to the saved-state
 * Bundle so managed dialogs and the spinner come back after a restart. The activity is its own
 * click listener for the control buttons and its own item-click and context-menu listener for the
 * playlist adapter.
 */
@SuppressWarnings("deprecation")
public class Audio186702 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
   private static boolean canShowTrackInfo = true;

   /**
    * One resolver shared by all instances; resolveTheme passes it this activity and the string
    * "none".
    */
   private static AndromoActivity.ThemeResolver appHelper = new AndromoActivity.ThemeResolver();
   /**
    * Set only by applyThemeColors when it receives a background other than -1, and used to paint
    * the player controls strip.
    */
   private int toolbarBackgroundColor;
   /**
    * Last text passed to setStatusText, kept even when the title view is missing. It is saved
    * under "StatusText" and compared with R.string.no_track to decide whether a newer now-playing
    * text or a refresh may replace it.
    */
   private String statusText;

   /**
    * Null until playerConnection connects and again after onDestroy; uses are guarded because
    * clicks, menu actions and broadcasts can arrive before a bind completes.
    */
   private AudioService audioService;
   /**
    * Each receiver field doubles as a registration flag: non-null means registered with
    * localBroadcastManager in onStart, and onStop unregisters and nulls it so the next onStart
    * registers a fresh instance.
    */
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set true and false by cacheConnection alongside audioCacheService.
    */
   private boolean cacheServiceBound;
   /**
    * Set by cacheConnection. While it is null, cache actions in the context menu fall back to
    * startService intents addressed to AudioCacheService instead of direct method calls, and the
    * cancel-download action does nothing.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Cancelled with interruption and dropped in onStop; its onPostExecute checks isCancelled, so a
    * cancelled pass does not redraw the list.
    */
   private CacheUpdateTask cacheUpdateTask;

   /**
    * Content view of the track info dialog, inflated in onCreateDialog for id 2; onPrepareDialog
    * fills its sections and onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the track info text; saved with the dialog, reapplied through a posted
    * scrollTo when the description shows, and reset to 0 whenever fresh info is loaded.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo strings are the dialog content. An empty or null value hides the matching
    * heading, divider and text; all of them are saved and restored so a recreated dialog shows the
    * same data without refetching.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched while the progress dialog (id 3) is up. It is parcelled
    * into saved state so a restored progress dialog can restart the fetch, and a non-null value on
    * restore also counts as track info pending in onCreate.
    */
   AudioItem pendingItem;
   /**
    * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
    * destroyed, and cleared when results arrive or an asset cannot be opened.
    */
   TrackInfoTask trackInfoTask;
   /**
    * URL of a live stream whose metadata fetch failed with error code -3 or -1; isNewTrackInfo
    * returns false for it, so later requests skip the network. Saved across restarts under
    * "LastBad7Html"; volatile so a write from the error callback is seen by other threads.
    */
   volatile String lastBadHtml;

   /**
    * True when Playlist.isExpandable accepts the track arrays. Then the playlist is loaded and
    * expanded by the manager service, a refresh menu item is offered, the list is saved on stop
    * and a saved or expanded copy is picked up again on restart.
    */
   private boolean playlistExpandable;
   /**
    * When true at the moment the service connects or the playlist view refreshes, track 0 is
    * played and the flag is cleared.
    */
   private boolean playlistRefreshPending;
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean retainingConfig;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Refresh item kept from onCreateOptionsMenu only when needRefreshAction is set, null
    * otherwise; while it is null showRefreshProgress defers through startProgressPending.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a spinner request made before the menu existed; onCreateOptionsMenu honours it and
    * hideRefreshProgress cancels it. Saved across restarts.
    */
   private boolean startProgressPending;
   /**
    * Whether the options menu keeps the refresh item; it follows playlistExpandable and is saved
    * across restarts.
    */
   private boolean needRefreshAction;

   /**
    * True while the track info dialog is on screen; its OK button and cancel clear it. It also
    * decides whether the scroll position is saved and whether onPrepareDialog fills the dialog.
    */
   boolean showingTrackInfo;

   /**
    * The activity's playlist; it may be replaced by the service's own object on connect or by the
    * manager's result after a load or expansion, so methods read the field each time.
    */
   private Playlist playlist;
   /**
    * Index handed to TrackNames.getName when a share message would otherwise be empty.
    */
   int currentIndex = -1;
   private TrackInfoLoader playlistSaver;
   /**
    * Type (1 ringtone, 2 notification, 3 alarm) and row index of a sound request waiting for a
    * permission; -1 means none. Both survive the trip to the system settings screen and back; the
    * grant, denial and cancel paths reset them.
    */
   private int pendingPermissionType = -1;
   private int pendingPermissionPosition = -1;
   // Default
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Single reusable toast, so a new message replaces the text of one already showing instead of
    * queueing another.
    */
   private Toast toast = null;

   // Theme colors
   private int primaryColor = -536870913;
   /**
    * primaryColor tints play, pause, previous, next, the title, both time labels and an active
    * shuffle or repeat indicator; secondaryColor tints the inactive indicators. applyColors
    * recomputes both.
    */
   private int secondaryColor = -536870913;

   /**
    * serviceBinding stays true from bindService until onStop, serviceBound becomes true in
    * onServiceConnected. Checking both in onStart prevents a second bind while one is pending, and
    * onStop unbinds if either is set.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;

   // Context menu settings
   private boolean ringtoneEnabled = false;
   private boolean notificationSoundEnabled = false;
   private boolean alarmSoundEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * Current phase of the time blink; flipped on every blinkHandler tick.
    */
   private boolean blinkVisible = false;
   /**
    * Created on the thread that constructs the activity, the UI thread, so runnables posted to it
    * can touch views and dialogs.
    */
   private final Handler handler = new Handler();

   // Player controls
   private SeekBar seekBar;
   /**
    * Control views are looked up lazily on first use; onStop nulls trackTitleView and seekBar so
    * the next update finds them again, and a null trackTitleView also lets updatePlayerControls
    * rewrite the title.
    */
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Display rotation sampled in onCreate; stays -1 when no display is available.
    */
   private int lastRotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
    * once, either when the service connects or when the playlist view refreshes, whichever runs
    * first with both the playlist and the service present.
    */
   private int autoPlayTrack = -1;
   
   @Override
   protected final boolean resolveTheme()
   {
      // Delegates theme resolution for this activity to the shared resolver.
      return appHelper.resolve(this, "none");
   }
   
   @Override
   public final String[] getActivityClasses()
   {
      // Class names from a string array resource, supplied to the base activity.
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected final String getActivityTitle()
   {
      return getString(R.string.Audio186702_activity_title);
   }

   @Override
   protected final void setContentLayout()
   {
      setContentView(R.layout.audio_main);
   }
   
   /**
    * Builds the screen in a fixed order: inflate the controls, wire the buttons, set up the list,
    * restore saved fields, then obtain the playlist, because the playlist branch reads
    * showingTrackInfo and the restored flags. The playlist then comes from one of three paths: a
    * load request to the manager service for expandable arrays, a direct synchronous build from
    * resource arrays, or, if the manager is already busy, waiting for the broadcast that reports
    * its result.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Get reference to the local broadcast manager
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      // Set the title
      setActivityTitle(R.string.Audio186702_activity_title);

      // Inflate the player controls
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // -1 as the inflated id keeps whatever id the inflated layout gives its root view instead
         // of overriding it.
         stub.setInflatedId(-1);
         View view = stub.inflate();
         if (view == null)
         {
            // Hide the stub as a fallback
            stub.setVisibility(View.GONE);
         }
      }

      // Get references to the player control widgets
      if (playButton == null)
      {
         // The fields are null on a fresh instance, so these lookups run here; the same lazy
         // pattern is reused by setPlayPauseVisibility.
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(this);
      }

      // Get reference to the list view
      recyclerView = (RecyclerView) findViewById(R.id.recycler);

      // Size of the RecyclerView will not change
      recyclerView.setHasFixedSize(true);

      // Use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      
      // Whether track info was being shown or fetched before the restart
      boolean trackInfoPending;

      // Restore state
      if (savedInstanceState != null)
      {
         // Track info counts as pending when the dialog was open or a fetch was in progress;
         // either case changes the maximum age passed to the playlist load below.
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
         {
            trackInfoPending = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         // 0 when the dialog was not open, since the key is written only while it shows.
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            // Pushes the restored title back into the view immediately instead of waiting for the
            // service to reconnect.
            setStatusText(statusText);
         }

         startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         trackInfoPending = false;
      }
      
      Intent intent = getIntent();
      if (intent != null)
      {
         // -1 when the extra is absent, which disables auto play.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      // Never carried over from an earlier instance.
      playlistRefreshPending = false;

      // Check if the playlist is busy loading
      if (!Audio186702_PlaylistManager.isLoading(this))
      {
         // See if we can expand the playlist
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio186702_track_types, R.array.Audio186702_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // Maximum age of a saved playlist copy: 24*60*60*1000 = 86,400,000 ms on a normal
            // start, 0 when track info was open or pending, as after a rotation with the dialog
            // up. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L);
         }
         else
         {
            // Create the new playlist
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // Path and id match those used in expandPlaylist, so both ways of building produce the
            // same playlist identity.
            builder.path = "Audio186702/playlist_555693_214224_186702";
            // Adds one track per entry of four parallel resource arrays: files, titles,
            // descriptions and types.
            Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
               R.array.Audio186702_track_files,
               R.array.Audio186702_track_titles,
               R.array.Audio186702_track_descriptions,
               R.array.Audio186702_track_types);
            trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            trackBuilder.shuffleMode = getShuffleMode();
            trackBuilder.repeatMode = getRepeatMode();
            trackBuilder.id = getClass().getName();
            // Built synchronously, so the list shows at once; the service receives it when
            // playerConnection connects.
            playlist = trackBuilder.build();

            // Use our playlist to update the list view
            refreshPlaylistView();
         }
      }
      else
      {
         // With saved state the restored flags are kept; otherwise they are computed here so the
         // refresh menu item appears while the manager is still busy.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio186702_track_types, R.array.Audio186702_track_files);
            needRefreshAction = playlistExpandable;
         }
         // Shows the spinner, or, since the menu does not exist yet during onCreate, records the
         // request for onCreateOptionsMenu.
         if (Audio186702_PlaylistManager.isExpanding(this))
         {
            showRefreshProgress();
         }
      }
      
      // Set stream control
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load the ads
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      
      // Keep track of orientation
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // A null display leaves lastRotation at -1.
      if (display != null)
      {
         lastRotation = display.getRotation();
      }

      // -1 derives the control colours from the toolbar theme.
      applyColors(-1);
   }

   /**
    * Apply different colors to the elements in this activity.
    * @param primaryColorParam The primary color, or -1 to derive it from the toolbar theme.
    */
   private void applyColors(int primaryColorParam)
   {
      // Picks the primary colour, derives the secondary colour from the toolbar theme, then tints
      // each control that exists. With -1 and no toolbar theme attribute, primaryColor keeps the
      // value it already held, first its field initialiser. Views missing from the layout are
      // skipped, so a layout without some controls still works.
      if (primaryColorParam == -1) // Default
      {
         // Use the toolbar color
         int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         // 0 means the current theme defines no toolbar theme attribute.
         if (toolbarThemeAttr != 0)
         {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
            primaryColor = ThemeUtils.getForegroundColor(toolbarContext);
         }
      }
      else
      {
         primaryColor = primaryColorParam;
      }

      // Start with the primary color
      secondaryColor = primaryColor;
      // See if we can dilute it with the toolbar color
      int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      // The secondary color tints the shuffle and repeat indicators when they are inactive. It is
      // the toolbar theme's secondary color, or the primary color itself when no toolbar theme
      // resolves.
      if (toolbarThemeAttr != 0)
      {
         Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
         // The secondary colour comes from the toolbar's themed context, with the primary colour
         // passed along as input.
         secondaryColor = ThemeUtils.getSecondaryColor(toolbarContext, primaryColor);
      }
      
      ImageView playView = (ImageView)findViewById(R.id.play);
      if (playView != null)
      {
         // SRC_IN replaces the icon's own colour while keeping its shape.
         playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)findViewById(R.id.pause);
      if (pauseView != null)
      {
         pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null)
      {
         textView.setTextColor(primaryColor);
      }

      TextView timeView = (TextView) findViewById(R.id.time_current);
      if (timeView != null)
      {
         timeView.setTextColor(primaryColor);
      }

      ImageView imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null)
      {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null)
      {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat start in the inactive colour; updateShuffleButton and
      // updateRepeatButton switch to primaryColor when their mode is on.
      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null)
      {
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView timeView2 = (TextView) findViewById(R.id.time_total);
      if (timeView2 != null)
      {
         timeView2.setTextColor(primaryColor);
      }
   }
   
   /**
    * Called by the base activity with theme colours. -1 as background leaves the controls strip
    * unpainted, while the primary colour, -1 included, goes on to applyColors.
    */
   @Override
   protected final void applyThemeColors(int backgroundColor, int primaryColorParam)
   {
      if (backgroundColor != -1)
      {
         toolbarBackgroundColor = backgroundColor;

         LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
         if (controlsView != null)
         {
            controlsView.setBackgroundColor(toolbarBackgroundColor);
         }
      }
      
      applyColors(primaryColorParam);
   }
   
   /**
    * Get the audio event name (which is basically equivalent to the name of this activity).
    * @return The audio event name.
    */
   private static String getPlayerActionName()
   {
      // Yields "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Runs on each return to the foreground: reads the player type, binds the audio service unless
    * a bind is active or pending, registers the three local receivers, then refreshes the
    * controls. Until the bind completes audioService is null, so on a fresh start that refresh
    * shows the idle state and onServiceConnected redraws later.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      // Save the player type
      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound
      &&  !serviceBinding)
      {
         // Bind to the audio player service
         serviceBinding = true;
         Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
         // asynchronously in playerConnection.
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Register to receive player state change broadcasts
      if (audioServiceReceiver == null)
      {
         // LocalBroadcastManager delivers only broadcasts sent inside this process, and delivers
         // them on the main thread, so the receivers can touch views directly.
         IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      // Register to receive ringtone set broadcasts
      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      // Register to receive PlaylistManager broadcasts
      if (playlistManagerReceiver == null)
      {
         // Covers every outcome of the load, save and expand requests sent by loadPlaylist,
         // savePlaylist and expandPlaylist.
         IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio186702.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186702.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186702.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      updatePlayerControls();
   }

   /**
    * Only expandable playlists are reconsidered on return from stop. Receivers were unregistered
    * while stopped, so manager broadcasts sent meanwhile were missed: a completed expansion
    * triggers another expansion, and a saved copy is reloaded if it is at most one day old.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdManager.refresh();

         // Test if we have an expanded playlist waiting for us
         PlaylistStatus status = Audio186702_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
         {
            // 24*60*60*1000 = 86,400,000 ms.
            loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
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
   
   @Override
   protected void onPause()
   {
      super.onPause();
      // Persists the scroll position, player state and current track each time the screen leaves
      // the foreground.
      savePlaybackState();
      retainingConfig = false;
   }

   /**
    * Called whenever the ads need to be refreshed.
    */
   @Override
   public final void refreshAds()
   {
      super.refreshAds();
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }
   
   /**
    * Tears down what onStart set up: saves the expandable playlist unless a save is already
    * running, cancels cache work, unbinds, unregisters the receivers and drops the cached title
    * and seek bar. The time label is forced visible because the blink may have left it INVISIBLE.
    */
   @Override
   protected void onStop()
   {
      super.onStop();
      if (playlistExpandable
      &&  !Audio186702_PlaylistManager.isSaving(this))
      {
         savePlaylist();
      }
      if (cacheUpdateTask != null)
      {
         cacheUpdateTask.cancel(true);
         cacheUpdateTask = null;
      }
      // Also unbinds when the bind is still pending; both flags reset so the next onStart binds
      // again.
      if (serviceBound || serviceBinding)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // Cleared so updatePlayerControls looks them up again, and so progressUpdater's chain ends
      // when it finds seekBar null.
      trackTitleView = null;
      seekBar = null;
      hideRefreshProgress();
      // The blink timer starts again from onServiceConnected after the next bind.
      if (blinkHandler != null)
      {
         blinkHandler.stop();
      }
      if (currentTimeView != null)
      {
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }
   
   /**
    * Cancels an unfinished metadata fetch, forgets the pending item and drops the service
    * reference before the base teardown.
    */
   @Override
   protected void onDestroy()
   {
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Marks that a configuration-change handoff is in progress; onPause clears the mark.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {  
      retainingConfig = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Save the activity state. This is important in cases where the user rotates
    * the phone.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      // Writes everything needed to rebuild the track info dialogs and the refresh spinner; the
      // playlist itself is not written, since onCreate rebuilds or reloads it.
      super.onSaveInstanceState(savedInstanceState);
      // Only a fetch in progress is parcelled; onCreate treats its presence as track info pending.
      if (pendingItem != null)
      {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      }
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll position is read from the live dialog only while it shows; otherwise no value
      // is written and onCreate falls back to 0.
      if (showingTrackInfo)
      {
         if (trackInfoView != null)
         {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
               trackInfoScrollY = view.getScrollY();
               savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }
   
   /**
    * Expand the playlist.
    */
   private void expandPlaylist()
   {
      // Expand the playlist in the background
      Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio186702.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio186702_PlaylistManager.class);
      // Asks the manager service to build the full playlist in the background from the same
      // resource arrays onCreate uses. A playlist shell carrying path, id and current modes is
      // handed over through the static setCurrentPlaylist before startService so the service finds
      // it. SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file; the outcome
      // arrives as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and both hide the
      // spinner shown here.
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.path = "Audio186702/playlist_555693_214224_186702";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      Audio186702_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio186702_track_files);
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio186702_track_titles);
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio186702_track_descriptions);
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio186702_track_types);
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio186702_playlist.json");
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshProgress();
   }

   /**
    * Update the playlist view with the current playlist. Creates a new adapter if necessary.
    */
   private void refreshPlaylistView()
   {
      // Installs the playlist in the adapter, scrolls back to the row saved by savePlaybackState,
      // then decides whether to start playback. Playback starts only for a pending auto play track
      // or a pending refresh, and only when the service is stopped or paused on a different
      // playlist, so audio playing anywhere or paused on this playlist is not interrupted.
      if (recyclerView == null)
      {
         return;
      }

      // Get a reference to the adapter
      if (recyclerView.getAdapter() == null)
      {
         // We need to create the adapter
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio186702));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
         {
            // We already have an adapter, just refresh the data
            adapter.setPlaylist(playlist);
         }
      }

      // See if there is an index to restore
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
         // Get the saved index
         int index = preferences.getInt("listIndex", 0);

         // Scroll to the first visible line again
         if (layoutManager != null)
         {
            // "listIndex" defaults to 0, the top of the list, when nothing was saved.
            layoutManager.scrollToPosition(index);
         }
      }

      // Check if we should play immediately after a refresh
      if (playlist != null && audioService != null)
      {
         // Example: AutoPlayTrack 2 with the service stopped plays track 2; with the service
         // paused on this same playlist nothing plays, yet the request is still consumed.
         if (autoPlayTrack >= 0)
         {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
            ||  (audioService.isPaused() && !samePlaylist))
            {
               // Auto play the track
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else
         {
            // Without a pending refresh there is nothing more to do.
            if (!playlistRefreshPending)
            {
               return;
            }
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
            ||  (audioService.isPaused() && !samePlaylist))
            {
               playTrackAt(0);
            }
         }
         playlistRefreshPending = false;
      }
   }

   /**
    * Play the track at the specified index.
    */
   @Override
   public final void onItemClick(int position)
   {
      // Plays the tapped row and records an analytics Play event; negative positions are ignored.
      if (position < 0)
      {
         // Not a valid track
         return;
      }

      playTrackAt(position);

      // Analytics
      getPlayerActionName();
      getString(R.string.Audio186702_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio186702");
   }

   /**
    * Play the track at the specified index.
    */
   private void playTrackAt(int position)
   {
      // Marks the position current in the playlist, then asks the service to play it through a
      // start intent carrying TRACK_INDEX. The item is fetched through the adapter, so a position
      // the adapter cannot resolve, or a missing service, leaves only the index change. Before the
      // intent the service gets this playlist, startPosition 0 and auto resume off.
      if (playlist != null)
      {
         playlist.setCurrentIndex(position);
      }

      AudioItem trackItem = null;

      // Get a reference to the adapter
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
         trackItem = (AudioItem)adapter.getItem(position);
      }

      if (trackItem != null && audioService != null)
      {
         // Start playing immediately
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoResume(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
         startService(intent);

         // Nulling the title view makes the next updatePlayerControls rewrite the title with the
         // new track's text.
         trackTitleView = null;
         // If the bind was lost, the same intent rebinds and onServiceConnected refreshes the
         // controls instead of this method.
         if (!serviceBound)
         {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updatePlayerControls();
      }
   }
   
   /**
    * Get the shared preferences.
    * @return The shared preferences.
    */
   private SharedPreferences getPreferencesStore()
   {
      // A named preferences file for shuffle and repeat modes, shared by every activity that opens
      // the same name; the scroll index lives in this activity's own getPreferences file instead.
      return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Set the repeat mode for the playlist.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
   {
      // Applies a repeat mode everywhere it is held, service, playlist and indicator, then
      // persists it with a synchronous commit so getRepeatMode reads it back immediately. A
      // non-empty message is shown as a toast; null or empty shows nothing.
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatButton(repeatMode);

      // Save the state
      SharedPreferences preferences = getPreferencesStore();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      // Show a toast if a message has been specified
      if (toastMessage != null
      &&  toastMessage.length() > 0)
      {
         showToast(toastMessage);
      }
   }

   /**
    * Set the shuffle mode for the playlist.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
   {
      // Sets the shuffle mode on this playlist and on the service's, reshuffling when shuffle is
      // turned on, then updates the indicator and persists the mode. Turning shuffle off only
      // changes the mode field; no earlier order is restored here. The service list is reshuffled
      // only when hasSameOrder says it does not already share this list's order.
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      if (audioService != null)
      {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null)
         {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
            && !(playlist != null ? serviceList.hasSameOrder(playlist) : false))
            {
               // The service playlist differs from ours, shuffle it too
               serviceList.shuffle();
            }
         }
      }
      updateShuffleButton(shuffleMode);

      // Save the state
      SharedPreferences preferences = getPreferencesStore();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      // Show a toast if a message has been specified
      if (toastMessage != null
      &&  toastMessage.length() > 0)
      {
         showToast(toastMessage);
      }
   }

   /**
    * Get the repeat mode of the playlist.
    * @return The repeat mode of the playlist.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      // Reads the stored mode name, defaulting to OFF. valueOf never yields null, so the fallback
      // chain runs only when the preferences store is unavailable; a stored name that is not a
      // RepeatMode constant makes valueOf throw IllegalArgumentException.
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences preferences = getPreferencesStore();
      if (preferences != null)
      {
         String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(mode);
      }
      if (repeatMode == null) // Preferences not available, use the default
      {
         if (playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            repeatMode = audioService.getRepeatMode();
         }
         else
         {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Get the shuffle mode of the playlist.
    * @return The shuffle mode of the playlist.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      // Same scheme as getRepeatMode with key "PLAYLIST_MODE" and default SEQUENTIAL. onCreate
      // calls it before any playlist exists, and the stored value wins over playlist or service
      // state whenever the store is readable.
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences preferences = getPreferencesStore();
      if (preferences != null)
      {
         String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(mode);
      }
      if (shuffleMode == null) // Preferences not available, use the default
      {
         if (playlist != null)
         {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }
   
   /**
    * Save the current playback state.
    */
   private void savePlaybackState()
   {
      // Stores the first fully visible row, the player state and the current track index in this
      // activity's preferences; refreshPlaylistView scrolls back to "listIndex". Nothing is saved
      // before the layout manager is set.
      if (layoutManager != null)
      {
         // Get the index of the first visible line
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();

         // -1 means no row is fully visible, e.g. an empty list; 0 is stored instead so the later
         // scroll stays in range.
         if (index == -1)
         {
            index = 0;
         }

         // Get the shared preferences
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
         {
            // Save the index
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", index);
               // Save the playing state
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Tailors the inflated menu: the share item becomes an always-shown icon or is removed, and the
    * refresh item is kept only when needRefreshAction is set. A spinner requested before the menu
    * existed is started here through startProgressPending.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareMenuEnabled)
      {
         // Always show the share menu item as an icon
         MenuItem menuItem = menu.findItem(R.id.share);
         if (menuItem != null)
         {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         // Remove the menu item
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction)
      {
         // Save the menu item so we can control the progress
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressPending)
         {
            showRefreshProgress();
         }
      }
      else
      {
         refreshMenuItem = null;
         // Remove the refresh menu item
         menu.removeItem(R.id.refresh);
      }

      return super.createOptionsMenu(menuInflater, menu);
   }

   /**
    * Checks the submenu entries matching the stored modes each time the menu opens. Example:
    * repeat mode ONE_TRACK checks repeat_mode_single, while OFF and any other value fall to
    * repeat_mode_off; shuffle maps SEQUENTIAL to off and anything else to on.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem menuItem;

      // Show the current shuffle mode
      menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null)
      {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null)
         {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int selectedModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            menuItem = subMenu.findItem(selectedModeId);
            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }

      // Show the current repeat mode
      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null)
      {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int selectedModeId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case ONE_TRACK:
                  selectedModeId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  selectedModeId = R.id.repeat_mode_all;
                  break;

               default:
                  break;
            }
            menuItem = subMenu.findItem(selectedModeId);
            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handles options menu actions; items not marked handled go on to the base activity.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
         // Always answers with the no-current-track message.
         case R.id.goto_current_track:
         {
            // Show a message
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }

         // Saves the scroll position first because the refreshed playlist reinstalls the adapter
         // and scrolls back to it.
         case R.id.refresh:
         {
            // Save the playback state
            savePlaybackState();

            // Try to load the latest playlist
            expandPlaylist();

            // Analytics
            getPlayerActionName();
            getString(R.string.Audio186702_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio186702");
            Analytics.trackEvent("Audio", "Refresh", null);
            handled = true;
            break;
         }

         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }

         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }

         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }

         case R.id.stop:
         {
            // Stop the media player
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }

            handled = true;
            break;
         }

         case R.id.share:
         {
            // The share text is built in priority order: the service's now playing text, unless it
            // is the no_track placeholder, plus a shareable URI; else this playlist's current item
            // through formatListeningText; else a title from TrackNames. Example: now playing
            // "Song" with shareable URI u gives listening_to("Song"), a space, then u.
            String message = "";
            if (audioService != null && audioService.hasTrack())
            {
               String titleText = audioService.getNowPlayingText();
               if (titleText != null && titleText.length() > 0
               &&  !titleText.equals(getString(R.string.no_track)))
               {
                  message = getString(R.string.listening_to, titleText);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.hasShareableUri())
               {
                  if (message.length() > 0)
                  {
                     message = message + " ";
                  }
                  message += audioItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               message = formatListeningText(playlist.getCurrentItem());
            }

            // See if we have a track to share
            if (message.length() == 0)
            {
               // Get the title of the media item
               String title = TrackNames.getName(this, currentIndex);
               message = getString(R.string.listening_to, title);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
            break;
         }
      }

      return handled || super.onOptionsItemSelected(item);
   }

    /**
     * True only when the service exists and holds the same playlist as this activity. Controls,
     * broadcasts and previous/next consult it so a service playing some other playlist does not
     * drive this screen.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (playlist.isSamePlaylist(serviceList))
                isPlaying = true;
        }
        return isPlaying;
    }

    /**
     * Builds the long-press menu for one row. The group id selects the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the row index, which
     * onContextItemSelected decodes. An invalid index adds nothing, and the ringtone entry also
     * needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (!playlist.isValidIndex(index))
                return;
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && isPhoneCapable())
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the row index from the item id and dispatches on the group id: the sound groups
     * check permissions first, share builds a send intent, 6 opens the track info flow, and 11 to
     * 19 drive playback and the audio cache. Known groups report handled even when their
     * conditions stop them; other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            boolean shouldRefresh = false;
            switch (item.getGroupId()) {

                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings permission is needed before storage permission; without
                        // it the settings screen comes first and onActivityResult resumes the
                        // chain.
                        if (canWriteSettings())
                            requestStoragePermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = formatListeningText(audioItem);
                                // Empty only when the item has neither a title nor a URI.
                                if (message.length() == 0) {
                                    // Get the title of the media item
                                    String title = TrackNames.getName(this, currentIndex);
                                    message = getString(R.string.listening_to, title);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Showing the progress dialog runs onPrepareDialog, which picks up
                            // pendingItem and starts the fetch.
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem == null || !trackItem.isDownloadable() || trackItem.type.isLiveStream())
                            break;
                        // Download the track and play it once it is available
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio186702_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                        }
                        // This PendingIntent travels inside the play intent as
                        // PLAYLIST_LOAD_INTENT, so its receiver can trigger a manager load of the
                        // saved playlist JSON.
                        Intent loadIntent = Audio186702_PlaylistManager.createLoadIntent(this, "Audio186702_playlist.json");
                        PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                        pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service starts the download directly with the play
                            // PendingIntent; otherwise the same request goes out as a DOWNLOAD
                            // intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            // Analytics
                            getPlayerActionName();
                            getString(R.string.Audio186702_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio186702");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Queues a download without playing; live streams and items that are not
                // downloadable are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                            if (audioCacheService != null)
                                audioCacheService.download(trackItem.uri);
                            else {
                                // Prefetch the track
                                intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(index);
                    // Analytics
                    getPlayerActionName();
                    getString(R.string.Audio186702_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio186702");
                    break;

                case 15:
                    playTrackAt(index);
                    // Analytics
                    getPlayerActionName();
                    getString(R.string.Audio186702_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio186702");
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; otherwise they do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        if (!playlist.isSamePlaylist(serviceList) || !playlist.isCurrentIndex(index))
                            break;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        if (!playlist.isSamePlaylist(serviceList) || !playlist.isCurrentIndex(index))
                            break;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Resets a track's saved play progress to 0. The current track of the service's
                // playlist is also sought to 0; any other track only has its cache progress reset,
                // which needs the cache service. The list redraws when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            shouldRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            shouldRefresh = true;
                        }
                        if (shouldRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Second step of the sound flow. Records the request, then acts at once when storage write is
     * already granted, shows a rationale dialog first, or asks the system directly. The type 1, 2
     * or 3 doubles as the permission request code, which onRequestPermissionsResult maps back to a
     * RingtoneManager type.
     */
    private void requestStoragePermission(final int type, final int position)
    {
        // Save the pending permission request
        pendingPermissionType = type;
        pendingPermissionPosition = position;

        // Check if the permission has been granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested once the user agrees
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // The field, not the parameter, supplies the request code; both
                                // hold the same value unless another request replaced it while the
                                // dialog was up.
                                ActivityCompat.requestPermissions(Audio186702.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }

                            default: {
                                // Cancel the pending permission request
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the pending permission request
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                showRationaleDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // We already have permission
            switch (type)
            {
                // Example: type 2 maps to TYPE_NOTIFICATION and type 3 to TYPE_ALARM.
                case 1:
                {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cancel the pending permission request
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id; dismissing with
     * back or outside touch goes to cancelListener.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps the request code back to a sound type and applies it to the recorded row when granted.
     * The pending request is cleared afterwards in every case, including codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted.
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted.
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted.
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cancel the pending permission request
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Request the write settings permission.
     * @param type The type of the permission request.
     * @param position The index of the track in the playlist.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        // Save the pending permission request
        pendingPermissionType = type;
        pendingPermissionPosition = position;

        // Show a rationale dialog
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        // Ask for the write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                    {
                        // Cancel the pending permission request
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Cancel the pending permission request
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        };
        // After the rationale, OK opens the system write-settings screen for this package with
        // request code 50, and onActivityResult picks up the answer; Cancel or dismissal drops the
        // request.
        showRationaleDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Determine if we have permission to modify system settings.
     * @return true if we have permission, false otherwise.
     */
    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime check, so the answer is true; from M on
        // Settings.System.canWrite decides.
        boolean result = true;
        // Get permission to modify system settings (Android M and greater only)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Show the track information dialog.
     * @param item The track to show.
     * @param metadata The stream metadata of the track.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata){
        // Turns stream metadata into dialog fields and shows the track info dialog. Task and
        // pending item are cleared at once, and the UI work is posted to the handler so it runs on
        // the UI thread whatever thread delivers the callback. The empty metadata instance is
        // recognised by reference and shows the item title alone.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Remove the pending dialog and hide the loading indicator
                    removeDialog(3);

                    // Parse the information
                    if (metadata != null && metadata != TrackMetadata2.empty())
                    {
                        String trackSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                        {
                            // Example: item "Radio" with song "Tune" gives "Radio", a blank line,
                            // then "Tune".
                            trackInfoTitle = item.title + trackSeparator + trackSeparator + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // One line each: online or offline by status, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + trackSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + trackSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + trackSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + trackSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata carries no artist, album or year, so those sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the information dialog
                    showingTrackInfo = true;
                    showDialog(2); // "2" is a magic constant that refers to the dialog ID

                    // The analytics label records whether this URI had earlier failed a metadata
                    // fetch.
                    if (isNewTrackInfo(item.uri))
                    {
                        // Analytics
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        // Analytics
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null URI or for the URI recorded in lastBadHtml, true otherwise. Example: with
     * lastBadHtml holding stream A, A gives false and stream B gives true.
     */
    private boolean isNewTrackInfo(String trackURI)
    {
        return trackURI != null && !trackURI.equals(lastBadHtml);
    }

    /**
     * Creates the two managed dialogs: 2 for track info, 3 for the indeterminate progress while
     * info loads. The framework keeps managed dialogs across restarts and calls this again, which
     * is why their data lives in saved fields rather than in the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2: // Track information dialog
            {
                LayoutInflater inflater2 = LayoutInflater.from(this);
                trackInfoView = inflater2.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int i)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;
            }

            case 3: // Progress dialog while the track information is fetched
            {
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the pending item;
                // removeDialog makes the next request build a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog and when managed dialogs are restored. For dialog 2 it copies the
     * saved fields into the view; for dialog 3 it starts fetching the pending item's info, so a
     * progress dialog restored after rotation restarts its fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) // Track information dialog
        {
            // When the info dialog is not marked as showing, its views are left as they were.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            tv.setText(trackInfoTitle);
                        }
                        else
                        {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each section, artist, album, year, stream and description, has a heading, a
                    // divider line and a text view, all shown when the value is non-empty and all
                    // hidden otherwise; the three variables are reused for every section.
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    artistLabel = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    artistView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoAlbum);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    artistLabel = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    artistView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoYear);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    artistLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    artistView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoShoutcast);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    artistLabel = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    artistView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoDescription);
                            artistView.setVisibility(View.VISIBLE);

                            // Position the scroll view
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                }

            }
        }
        else if (id == 3) // Fetch the track information
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams query stream metadata; other items read tags from an asset or a
                // file.
                if (item.type.isLiveStream())
                {
                    // A stream already known to fail skips the network and shows title and
                    // description only.
                    if (isNewTrackInfo(item.uri))
                    {
                        pendingItem = item;
                        MetadataTask.DownloadCallback callback = new MetadataTask.DownloadCallback()
                        {
                            @Override
                            public void onMetadataDownloaded(final TrackMetadata2 metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int errorCode)
                            {
                                // These two codes mean the stream's 7.html is not usable.
                                if (errorCode == -3 || errorCode == -1)
                                {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        // Keeping the task reference lets the progress dialog's cancel stop it.
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        // Get the latest metadata
                        metadataTask.execute(new String[] {item.uri});
                    }
                    else
                    {
                        // Known to have no valid information, show what we have
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    MetadataListener callback = new MetadataListener()
                    {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata fileInfo)
                        {
                            // Show the information even if it is null
                            if (handler != null)
                            {
                                // Results are applied on the UI thread through the handler because
                                // they change dialogs and dialog fields.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        trackInfoTask = null;
                                        pendingItem = null;
                                        removeDialog(3);

                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        // Tag values override the defaults only when non-empty.
                                        // Example: tags with artist "Ann" and an empty title keep
                                        // the item title and show the artist section.
                                        if (fileInfo != null)
                                        {
                                            String value = fileInfo.title;
                                            if (value != null && value.length() > 0)
                                            {
                                                trackInfoTitle = value;
                                            }
                                            value = fileInfo.artist;
                                            if (value != null && value.length() > 0)
                                            {
                                                trackInfoArtist = value;
                                            }
                                            value = fileInfo.album;
                                            if (value != null && value.length() > 0)
                                            {
                                                trackInfoAlbum = value;
                                            }
                                            value = fileInfo.year;
                                            if (value != null && value.length() > 0)
                                            {
                                                trackInfoYear = value;
                                            }
                                        }
                                        trackInfoScrollY = 0;

                                        // Show the information dialog
                                        showingTrackInfo = true;
                                        showDialog(2); // "2" is a magic constant that refers to the dialog ID
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            // Read the information from the asset
                            String uri = item.uri;
                            // Assets may sit under the playlist folder: folder "music" with URI
                            // "a.mp3" opens "music/a.mp3".
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                uri = audioFolder + "/" + uri;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for instance when it does not exist.
                            assetInfoTask.execute(new AssetFileDescriptor [] {getAssets().openFd(uri)});
                        }
                        catch (IOException e)
                        {
                            // On failure the progress dialog is removed and the text fields reset,
                            // but no info dialog is shown.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);

                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        trackInfoTask = fileInfoTask;
                        // Read the information from the file
                        fileInfoTask.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // With no pending item the progress dialog is only removed and an analytics event
                // recorded.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Remove the pending dialog and hide the loading indicator
                            removeDialog(3);
                        }
                    });
                }

                // Analytics
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }
    
    /**
     * Resumes the sound flow after the write-settings screen (request code 50): if the permission
     * is now granted and a request is recorded, the storage permission step follows; otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1
                        && pendingPermissionPosition != -1)
                {
                    requestStoragePermission(pendingPermissionType, pendingPermissionPosition);
                }
            }
            else
            {
                // Permission was denied. No point continuing the request because it
                // will lead to the write settings request again
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Devices reporting PHONE_TYPE_NONE lack a phone; a missing telephony service counts as
     * capable.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Final step of the sound flow: checks storage, playlist, index and track kind, then hands the
     * item, playlist folder and RingtoneManager type to SetRingtoneService. Each refusal shows a
     * toast, most naming the sound type. Outcomes come back as SetRingtoneService broadcasts.
     */
    private void setAsSound(int index, int type)
    {
        // Make sure we can do this
        String state = Environment.getExternalStorageState();
        // Mounted external storage is required; otherwise nothing is started.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // External storage is available
            // Launch the set ringtone service

            if (playlist != null)
            {
                AudioItem audioItem = null;
                // An invalid index, such as -1 left by a cleared request, yields the
                // could-not-get-item toast.
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                // Live streams are refused for every sound type; the telephony check applies to
                // ringtones only.
                if (audioItem != null)
                {
                    // We cannot set live streams as sounds, ignore this item
                    if (audioItem.type.isLiveStream())
                    {
                        String typeName = getMediaTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        if (toast != null)
                        {
                            toast.show();
                        }
                        return;
                    }

                    // Make sure we are using a phone
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Inform the user that we can't complete the request
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        if (toast != null)
                        {
                            toast.show();
                        }
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    if (toast != null)
                    {
                        toast.show();
                    }
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                if (toast != null)
                {
                    toast.show();
                }
            }
        }
        else
        {
            String typeName = getMediaTypeName(type);
            // Inform the user that we can't complete the request
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            if (toast != null)
            {
                toast.show();
            }
        }
    }

    /**
     * Names the three RingtoneManager types for messages; callers pass only those, and any other
     * value throws IllegalArgumentException.
     */
    private String getMediaTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Format the listening text for a track.
     * @param audioItem The audio item to format.
     * @return The string formatted appropriately with the track name.
     */
    private String formatListeningText(AudioItem audioItem)
    {
        // Builds the share sentence for a track from its title, its non-empty artist, album and
        // year in parentheses joined by commas, and a shareable URI.
        String track = "";
        if (audioItem != null)
        {
            // Extract the track info
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String titleText = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }
                // For example, title "Song", artist "Ann", no album and year "1999" give "Song
                // (Ann, 1999)". With none of the three, the title stands alone. A shareable item
                // appends a space and its URI. Without a title the URI alone is used. A non-empty
                // result goes through R.string.listening_to.
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Build the track string
                    titleText = titleText + " (";
                    // Example with all three: "Song (Ann, Hits, 1999)"; with album only: "Song
                    // (Hits)".
                    if (hasArtist)
                    {
                        titleText += artist;
                        if (hasAlbum)
                        {
                            titleText += ", " + album;
                            if (hasYear)
                            {
                                titleText += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            titleText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        titleText += album;
                        if (hasYear)
                        {
                            titleText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        titleText += year;
                    }
                    titleText += ")";
                }
                track = titleText;
                // Append the uri
                if (audioItem.hasShareableUri())
                {
                    if (track.length() > 0)
                    {
                        track = track + " ";
                    }
                    track = track + audioItem.uri;
                }
            }
            else
            {
                // Without a title the URI stands alone, with no shareability check.
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                {
                    track = url;
                }
            }
        }
        // An empty string tells callers to use their own fallback.
        return track.length() > 0 ? getString(R.string.listening_to, track) : "";
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

   @Override
   protected void onUserLeaveHint()
   {
   }
      
   /**
    * Routes the control buttons. Play hands this playlist to the service and plays its current
    * index; previous and next move within the service when it holds this playlist, or otherwise
    * only move the local current index and redraw without playing; shuffle toggles and repeat
    * cycles OFF, ONE_TRACK, ALL_TRACKS.
    */
   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         switch (v.getId())
         {
            case R.id.play:
            {
               if (audioService != null)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
                  Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  // Plays the playlist's current index, or 0 when there is no playlist.
                  intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                  startService(intent);
                  // Analytics
                  getPlayerActionName();
                  getString(R.string.Audio186702_activity_title);
                  Analytics.trackEvent("Audio", "Play", "Audio186702");
               }
               break;
            }

            case R.id.pause:
            {
               if (audioService != null)
               {
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }

            case R.id.stop:
            {
               if (audioService != null)
               {
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }

            case R.id.prev:
            {
               if (isPlayingPlaylist())
               {
                  Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               else if (playlist != null)
               {
                  // Step back and update the icon
                  playlist.previous();

                  // Refresh the list
                  final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     // Tell the list view to refresh itself
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                  if (toast != null)
                  {
                     toast.show();
                  }
               }

               break;
            }

            case R.id.next:
            {
               if (isPlayingPlaylist()) // Playlist matches the one in the service
               {
                  Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               else if (playlist != null)
               {
                  // Step forward and update the icon
                  playlist.next(Playlist.AdvanceReason.MANUAL);

                  // Refresh the list
                  final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     // Tell the list view to refresh itself
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                  if (toast != null)
                  {
                     toast.show();
                  }
               }

               break;
            }

            case R.id.indicator_shuffle:
            {
               // Any mode other than SHUFFLE switches shuffle on.
               Playlist.ShuffleMode shuffleMode = getShuffleMode();
               switch (shuffleMode)
               {
                  case SEQUENTIAL:
                  default:
                     setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                     break;

                  case SHUFFLE:
                     setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                     break;
               }
               break;
            }

            case R.id.indicator_repeat:
            {
               // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
               Playlist.RepeatMode repeatMode = getRepeatMode();
               switch (repeatMode)
               {
                  case OFF:
                     // Update the repeat mode
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                     break;

                  case ONE_TRACK:
                     // Update the repeat mode
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                     break;

                  case ALL_TRACKS:
                     // Update the repeat mode
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                     break;

                  default:
                     break;
               }
               break;
            }
         }
      }
   }

   /**
    * Show the progress indicator in the refresh menu item.
    */
   private void showRefreshProgress()
   {
      // Expands the refresh item's action view as a spinner. Before onCreateOptionsMenu the item
      // is null, so the request is stored in startProgressPending and replayed there.
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressPending = false;
      }
      else
      {
         // Show it once the menu item is available
         startProgressPending = true;
      }
   }

   /**
    * Hide the progress indicator in the refresh menu item.
    */
   private void hideRefreshProgress()
   {
      // Collapses the spinner and drops any deferred request, so a later menu creation does not
      // show it.
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressPending = false;
   }

   /**
    * Redraws the seek bar, times, title and play/pause from the service. The controls are live
    * only when the service holds this playlist; otherwise everything resets to the idle state with
    * the no_track title and the list redraws. Called on start, after binding, after play and on
    * state broadcasts.
    */
   private void updatePlayerControls()
   {
      // Get a reference to the seekbar
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingPlaylist())
         {
            // Enable and set the maximum
            seekBar.setEnabled(true);
            // With no track loaded the bar is enabled but reset to 0.
            if (audioService.hasTrack())
            {
               // Update the progress
               seekBar.setMax(audioService.getDuration());

               // Only set the title when it hasn't already been set
               if (trackTitleView == null
               ||  statusText == null
               ||  statusText.equals(getString(R.string.no_track)))
               {
                  // Reached only when the title view was cleared, no title was set, or it still
                  // reads no_track, so an error message or later text is not overwritten on every
                  // refresh.
                  setStatusText(audioService.getNowPlayingText());
               }
               int seekPosition = audioService.getCurrentPosition();
               if (seekPosition != -1)
               {
                  seekBar.setProgress(seekPosition);
                  // -1 from the service means no position and shows progress 0 with "0:00".
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               int totalDuration = audioService.getDuration();
               if (totalDuration != -1)
               {
                  setTotalTimeText(TimeFormatter.format(totalDuration));
               }
               else
               {
                  setTotalTimeText("0:00");
               }

               // One-second polling keeps the bar moving while playing; progressUpdater
               // reschedules itself.
               if (audioService.isPlaying())
               {
                  // Start the update timer
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               // Reset
               seekBar.setProgress(0);
            }
            // Replaced on every refresh. Only user drags seek, and only on this playlist, though
            // the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser
                  &&  audioService != null)
                  {
                     if (isPlayingPlaylist()) // Playlist matches the one in the service
                     {
                        // Update the seek position
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }
            });
            setPlayPauseVisibility(audioService.isPlaying());
         }
         else
         {
            // No track is playing, reset
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Updates the bar and time every second while the service plays. The chain ends once playback
    * stops or seekBar is nulled in onStop, and updatePlayerControls starts it again.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            // Update the current position of the seek bar
            if (seekBar != null)
            {
               int position = audioService.getCurrentPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);

                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  // SeekBar clamps -1 to its minimum of 0.
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               // Update the player if it is still playing
               if (audioService.isPlaying())
               {
                  // Start the update timer again
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Asks the manager to load Audio186702_playlist.json if its copy is no older than maxAge
    * milliseconds. Results return as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
    * expandPlaylist.
    */
   private void loadPlaylist(long maxAge)
   {
      // Load the latest playlist in the background
      Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio186702.PlaylistManager.action.LOAD", null, this, Audio186702_PlaylistManager.class);
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio186702_playlist.json");
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Hands the current playlist over through the static setter before starting the save, which
    * targets the same JSON file loadPlaylist reads, so a restart can load it.
    */
   private void savePlaylist()
   {
      // Save the playlist in the background
      Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio186702.PlaylistManager.action.SAVE", null, this, Audio186702_PlaylistManager.class);
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio186702_playlist.json");
      Audio186702_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Shows pause and hides play only when playing and the service holds this playlist; otherwise
    * the reverse. Buttons are looked up lazily while the fields are still null.
    */
   private void setPlayPauseVisibility(boolean isPlaying)
   {
      if (isPlaying && isPlayingPlaylist()) // Playlist matches the one in the service
      {
         // Hide play icon
         if (playButton == null)
         {
            playButton = (ImageButton) findViewById(R.id.play);
         }
         if (playButton != null)
         {
            playButton.setVisibility(View.GONE);
         }

         // Show pause icon
         if (pauseButton == null)
         {
            pauseButton = (ImageButton) findViewById(R.id.pause);
         }
         if (pauseButton != null)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
      }
      else
      {
         // Show play icon
         if (playButton == null)
         {
            playButton = (ImageButton) findViewById(R.id.play);
         }
         if (playButton != null)
         {
            playButton.setVisibility(View.VISIBLE);
         }

         // Hide pause icon
         if (pauseButton == null)
         {
            pauseButton = (ImageButton) findViewById(R.id.pause);
         }
         if (pauseButton != null)
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Sequential restores the shuffle icon in the inactive colour; shuffle recolours it with the
    * primary colour.
    */
   private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
   {
      final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageButton != null)
      {
         switch (shuffleMode)
         {
            case SEQUENTIAL:
            default:
               imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * OFF and any unlisted mode show the plain repeat icon dimmed, ONE_TRACK the repeat-one icon,
    * ALL_TRACKS the plain repeat icon, the last two in the primary colour.
    */
   private void updateRepeatButton(Playlist.RepeatMode repeatMode)
   {
      final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         switch (repeatMode)
         {
            case OFF:
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * @param message The text to show.
    */
   private void showToast(String message)
   {
      // Null or empty messages are ignored; the shared toast is created once with empty text and
      // reused.
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }
   
   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(text);
      }
   }
   
   private void setCurrentTimeText(String text)
   {  
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   /**
    * Stores the text before touching the view, so saved state and later comparisons see it even
    * while the title view is missing.
    */
   private void setStatusText(String text)
   {
      statusText = text;

      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }

   /**
    * Stops the blink and leaves the time visible; nothing happens until currentTimeView has been
    * looked up.
    */
   private void stopBlinking()
   {
      if (blinkHandler != null && currentTimeView != null)
      {  
         blinkHandler.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }
   
   /**
    * BlinkTimer invokes this runnable repeatedly while started; each tick flips the time label
    * between visible and invisible, which marks a paused track.
    */
   private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()  
      {  
         if (currentTimeView != null)
         {  
            if (blinkVisible)
            {  
               currentTimeView.setVisibility(View.VISIBLE);  
            }
            else
            {  
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Completes the bind started in onStart or playTrackAt and reconciles the activity's playlist
    * with the service's.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      // Stores the service, redraws the controls and starts the blink for a paused track of this
      // playlist. If the service holds a non-empty list that is the same playlist, the activity
      // adopts the service's object; if it holds none or an empty one, it receives this playlist;
      // a different non-empty playlist is left untouched. Pending auto play or refresh runs
      // afterwards.
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.serviceRef.get();
         serviceBound = true;

         updatePlayerControls();

         // If the user was playing before starting this activity, then start blinking
         if (audioService != null
         &&  isPlayingPlaylist() // Playlist matches the one in the service
         &&   audioService.getState() == AudioService.PlaybackState.Paused)
         {
            if (blinkHandler != null)
            {
               blinkHandler.start();
            }
         }

         // If the service needs a playlist
         if (playlist != null && audioService != null)
         {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null && serviceList.size() != 0)
            {
               if (playlist.isSamePlaylist(serviceList))
               {
                  // Revert to the service playlist to ensure the shuffle sequence is preserved
                  playlist = serviceList;
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

                  // Update the list view
                  PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (playlistAdapter != null)
                  {
                     // Update its playlist
                     playlistAdapter.setPlaylist(serviceList);
                  }
               }
            }
            else
            {
               // Add the new playlist
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }

            // If we have an index to auto play
            if (autoPlayTrack >= 0)
            {
               // Play the track, unless that would interrupt this or another playlist
               if (audioService.isStopped()
               ||  (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
               {
                  // Example: service stopped, play; paused on this playlist, keep the pause;
                  // paused on another playlist, play; playing anything, leave it.
                  playTrackAt(autoPlayTrack);
               }
               autoPlayTrack = -1;

               // Don't continue to advance the track when we refresh the playlist
               playlistRefreshPending = false;
            }
            // If a refresh is pending
            else if (playlistRefreshPending)
            {
               playTrackAt(0);

               // Don't continue to advance the track when we refresh the playlist
               playlistRefreshPending = false;
            }
         }

         // Update the state of the shuffle and repeat buttons
         updateShuffleButton(getShuffleMode());
         updateRepeatButton(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // Only the bound flag changes; audioService keeps its reference.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      // Stores the cache service, switches it to the shared cache file first, then calls
      // mergeAndDelete with this activity's own cache file name.
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         audioCacheService = (AudioCacheService)binder.serviceRef.get();
         cacheServiceBound = true;

         // Initialize
         audioCacheService.switchTo(AUDIO_CACHE_SAVE_FILENAME);
         audioCacheService.mergeAndDelete(Audio186702_CACHE_SAVE_FILENAME);
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         cacheServiceBound = false;
         playlistSaver = null;
      }
   };


/**
 * Background pass that reconciles each playlist item's cache record with the files on disk and,
 * when the service holds this playlist, with the player's state. Its audio field must point at the
 * activity before execute, as doInBackground dereferences it unguarded. It returns whether any
 * record changed, and onPostExecute then redraws the list unless the task was cancelled.
 */
final class CacheUpdateTask extends AsyncTask<Object, Object, Object>
{
   Audio186702 audio;

   @Override
   protected Object doInBackground(Object[] params)
   {
      boolean changed = false;
      if (audio.playlist != null && audio.audioCacheService != null)
      {
         // Refresh from preferences
         boolean cacheEnabled = CacheSettings.isCacheEnabled();
         // Cache and prefetch settings are read once per pass.
         boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();

         if (audio.audioService != null)
         {
            boolean isCurrentPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
            // For a different playlist an empty item stands in for the current track; the checks
            // below also test isCurrentPlaylist, so no item is then treated as current.
            AudioItem currentAudioFile = isCurrentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
            int count = audio.playlist.size();
            // Cancellation is checked per item, so onStop's cancel ends the pass early.
            for (int i = 0; i < count && !isCancelled(); i ++)
            {
               AudioItem audioItem = audio.playlist.getItem(i);
               if (audioItem != null)
               {
                  String uri = audioItem.uri;
                  boolean isItemDirty = false;
                  boolean isCurrentTrack = audioItem.isSameAs(currentAudioFile);
                  // Check if the cache service knows about the file
                  if (audio.audioCacheService.isTracked(uri))
                  {
                     // We know about the file, check if it is still valid
                     CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                     // A kept file must exist and the cache must be enabled, otherwise the keep
                     // flag is cleared. A downloaded file without the keep flag is marked kept
                     // when found, or its record drops back to NONE. Queued items then start
                     // downloading when prefetch is on and they are remote and not live; a stale
                     // PLAYING or STREAMING record on any other track is reset to STOPPED.
                     if (cacheItem.cached)
                     {
                        // User wants to keep the file, check if it still exists
                        boolean isCached = false;
                        // Check that the cache can be used and the file exists (user may have deleted it)
                        if (cacheEnabled && audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.audioCacheService.getPath(cacheItem.fileName)).exists())
                        {
                           isCached = true;
                        }
                        if (!isCached)
                        {
                           // User has lost the file, reset state
                           audio.audioCacheService.setFlag(uri, false);

                           // Update the view
                           isItemDirty = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        // User doesn't want to keep the file, check if it actually exists
                        boolean isCached = false;
                        // Check that the cache can be used and the file exists (user may have deleted it)
                        if (cacheEnabled && audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.audioCacheService.getPath(cacheItem.fileName)).exists())
                        {
                           isCached = true;
                        }
                        // The file exists
                        if (isCached)
                        {
                           // We need to mark it as keep
                           audio.audioCacheService.setFlag(uri, true);
                        }
                        else
                        {
                           // It doesn't exist anymore
                           audio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                        }

                        // Update the view
                        isItemDirty = true;
                     }

                     // Read the cache state again in case it changed
                     CacheItem.CacheState cacheState = cacheItem.state;

                     // Check if we are queued for download
                     if (prefetchEnabled && cacheState == CacheItem.CacheState.QUEUED)
                     {
                        // Check if the track is remote
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                           // Start downloading the track
                           audio.audioCacheService.download(audioItem.uri);
                        }
                     }
                     // We claim to be playing
                     else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                     {
                        // Stop playing if it is not the currently playing track
                        if (!isCurrentPlaylist || !isCurrentTrack)
                        {
                           // Reset state
                           audio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);

                           // Update the view
                           isItemDirty = true;
                        }
                     }
                  }

                  // Check if this is the current playing track
                  if (isCurrentPlaylist && isCurrentTrack)
                  {
                     // Check that the current track state is synchronized
                     if (audio.audioService.isPlaying())
                     {
                        // Only the current track of the service's playlist reaches here; its
                        // record mirrors the player: STREAMING or PLAYING while playing, PAUSED
                        // when paused.
                        if (audio.audioService.isStreaming())
                        {
                           audio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                        }
                        else
                        {
                           audio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                        }

                        // Update the view
                        isItemDirty = true;
                     }
                     else if (audio.audioService.isPaused())
                     {
                        // Make sure we show the track as paused
                        audio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);

                        // Update the view
                        isItemDirty = true;
                     }
                  }

                  if (isItemDirty)
                  {
                     changed = true;
                  }
               }
            }
         }
         else
         {
            // Without the player service only the file checks run.
            int count = audio.playlist.size();
            for (int i = 0; i < count && !isCancelled(); i ++)
            {
               AudioItem audioItem = audio.playlist.getItem(i);
               if (audioItem != null)
               {
                  String uri = audioItem.uri;
                  boolean isItemDirty = false;
                  // Check if the cache service knows about the file
                  if (audio.audioCacheService.isTracked(uri))
                  {
                     // We know about the file, check if it is still valid
                     CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                     if (cacheItem.cached)
                     {
                        // User wants to keep the file, check if it still exists
                        boolean isCached = false;
                        // Check that the cache can be used and the file exists (user may have deleted it)
                        if (cacheEnabled && audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.audioCacheService.getPath(cacheItem.fileName)).exists())
                        {
                           isCached = true;
                        }
                        if (!isCached)
                        {
                           // User has lost the file, reset state
                           audio.audioCacheService.setFlag(uri, false);

                           // Update the view
                           isItemDirty = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        // User doesn't want to keep the file, check if it actually exists
                        boolean isCached = false;
                        // Check that the cache can be used and the file exists (user may have deleted it)
                        if (cacheEnabled && audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.audioCacheService.getPath(cacheItem.fileName)).exists())
                        {
                           isCached = true;
                        }
                        // The file exists
                        if (isCached)
                        {
                           // We need to mark it as keep
                           audio.audioCacheService.setFlag(uri, true);
                        }
                        else
                        {
                           // It doesn't exist anymore
                           audio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                        }

                        // Update the view
                        isItemDirty = true;
                     }
                  }

                  if (isItemDirty)
                  {
                     changed = true;
                  }
               }
            }
         }
      }
      else if (audio.playlist != null)
      {
         AudioCacheService audioCacheService = audio.audioCacheService;
      }
      return Boolean.valueOf(changed);
   }

   @Override
   protected void onPostExecute(Object success)
   {
      // Unboxes the result of doInBackground, which is never null.
      boolean changed = ((Boolean) success).booleanValue();
      if (!isCancelled())
      {
         if (changed)
         {
            // Tell the list view to show the cache states
            if (audio.recyclerView != null)
            {
               final RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   @Override
   protected void onCancelled()
   {
   }
}

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }
   
   /**
    * Applies player broadcasts to the controls, but only while the service holds this playlist;
    * other broadcasts are dropped.
    */
   public class AudioServiceReceiver extends BroadcastReceiver  
   {  
      @Override  
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (isPlayingPlaylist()) // Playlist matches the one in the service
         {
            // Handle the intent
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action))
            {
               // Get the new state
               String state = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
               intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
               // The STATE extra holds a PlaybackState constant name; a null or unknown name makes
               // valueOf throw.
               AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
               switch (playbackState)
               {
                  // Playing: full refresh, pause icon and a steady time label.
                  case Playing:
                     // Update the UI
                     updatePlayerControls();

                     setPlayPauseVisibility(true);
                     stopBlinking();
                     break;

                  case Preparing:
                     // Show the title again if we paused before the player had prepared
                     if (audioService != null)
                     {
                        setStatusText(audioService.getNowPlayingText());
                     }

                     // Show the pause icon too
                     setPlayPauseVisibility(true);

                     stopBlinking();

                     // Reset the position to the beginning
                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     break;

                  // The seek bar may have been nulled by onStop, so it is looked up again.
                  case Stopped:
                     if (seekBar == null)
                     {  
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                     }
                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     setPlayPauseVisibility(false);
                     stopBlinking();

                     // Don't clear the title so we keep reporting "No track"
                     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     {
                        setStatusText("");
                     }
                     break;

                  // Paused: play icon and a blinking time label.
                  case Paused:
                     // Make sure the play icon is set
                     setPlayPauseVisibility(false);
                     if (blinkHandler != null)
                     {
                        blinkHandler.start();
                     }
                     break;

                  default:
                     break;
               }

               // Refresh the list to show the new state
               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               // Rows show per-track state, so each state change redraws the list.
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action))
            {
               if (seekBar != null)
               {
                  // Defaults to 0 when the extra is missing.
                  int seekPosition = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               // Show the now playing text
               String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
               // Example: an empty text shows no_track; after a stop with a blank title a new text
               // is blanked too, while a title still reading no_track takes the new text.
               if (text == null || text.length() == 0)
               {
                  text = getString(R.string.no_track);
               }
               else
               {
                  if (audioService != null)
                  {
                     AudioService.PlaybackState audioState = audioService.getState();
                     // Ignore the text after stopping
                     if (audioState == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track)))
                     {
                        text = "";
                     }
                  }
               }
               setStatusText(text);
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action))
            {
               // Nothing to do
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action))
            {
               // Show the error
               String message = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
               // A null message leaves the title unchanged.
               if (message != null)
               {
                  setStatusText(message);
               }
            }
         }
      }
   }

   /**
    * Receives the ringtone service's success and error broadcasts; neither changes the screen.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            // Nothing to do
         }
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action))
         {
            // Nothing to do
         }
      }
   }

   /**
    * Applies manager results. A loaded or expanded list replaces the playlist, takes the stored
    * modes, is synced into the service and shown; a failed load falls back to expanding; an
    * expansion result or expand error ends the spinner, even when no playlist came back; save
    * results and save or load errors change nothing.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Hand the playlist to the service unless it is playing another playlist
            boolean newPlaylist = false;
            // newPlaylist is decided against the old playlist, before it is replaced: true when
            // the service has no playlist or the same one, so a service holding another playlist
            // keeps it.
            if (audioService != null)
            {
               Playlist servicePlaylist = audioService.getPlaylist();
               if (servicePlaylist == null)
               {
                  newPlaylist = true;
               }
               else if (servicePlaylist.isSamePlaylist(playlist))
               {
                  newPlaylist = true;
               }
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist list = Audio186702_PlaylistManager.getCurrentPlaylist();
            if (list != null)
            {
               // The manager's object becomes this activity's playlist, and the stored modes
               // override whatever it carried.
               playlist = list;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Update the music view
               syncPlaylistWithService(playlist);
               refreshPlaylistView();
               updateShuffleButton(getShuffleMode());
               updateRepeatButton(getRepeatMode());

               // Save the list
               savePlaylist();

               if (newPlaylist)
               {
                  // Add the new playlist
                  audioService.setPlaylist(playlist);
                  // audioService is non-null here because newPlaylist is only set inside its null
                  // check.
                  audioService.startPosition = 0;
               }
               updatePlayerControls();

               // If the user was playing before starting this activity, then start blinking
               if (audioService != null
               &&  isPlayingPlaylist() // Playlist matches the one in the service
               &&   audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (blinkHandler != null)
                  {
                     blinkHandler.start();
                  }
               }
            }
         }
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved copy, so the list is built afresh.
            expandPlaylist();
         }
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Hand the playlist to the service unless it is playing another playlist
            boolean newPlaylist = false;
            if (audioService != null)
            {
               Playlist servicePlaylist = audioService.getPlaylist();
               if (servicePlaylist == null)
               {
                  newPlaylist = true;
               }
               else if (servicePlaylist.isSamePlaylist(playlist))
               {
                  newPlaylist = true;
               }
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist list = Audio186702_PlaylistManager.getCurrentPlaylist();
            if (list != null)
            {
               playlist = list;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Update the music view
               syncPlaylistWithService(playlist);
               refreshPlaylistView();
               updateShuffleButton(getShuffleMode());
               updateRepeatButton(getRepeatMode());

               if (newPlaylist)
               {
                  // Add the new playlist
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            // Force the progress action bar to "finish" if it is still spinning
            hideRefreshProgress();
         }
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Nothing to do
         }
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186702.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // STATUS holds a PlaylistStatus name; an unknown name makes valueOf throw.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
                  case ERROR_SAVING:
                     return;

                  case ERROR_LOADING:
                     return;

                  case ERROR_EXPANDING:
                     hideRefreshProgress();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Hands a new playlist to the service while keeping the playing track current. The parameter
    * shadows the field: matches is tested against the field and the other steps use the parameter,
    * which both callers pass as the field. A different playlist held by the service is left alone;
    * a changed version of the same playlist takes over the current index and player state; with no
    * service playlist it is handed over directly.
    */
   private void syncPlaylistWithService(Playlist playlist)
   {
      if (audioService != null && playlist != null)
      {
         // Compare the playlists
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            if (!servicePlaylist.matches(this.playlist))
            {
               // Playlists are different, keep the one from the service unless it is the same list
               if (!servicePlaylist.isSamePlaylist(playlist))
               {
                  return;
               }

               // Get the current item from the service
               int index = servicePlaylist.getCurrentIndex();
               // If the service index still points at its current item, that index is reused in
               // the new list; otherwise the item is searched in the new list, first by equality,
               // then by URI. Example: the current track moved from row 3 to row 5 after a
               // refresh, so indexOf finds 5.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem audioItem = audioService.getCurrentItem();
                  if (audioItem != null)
                  {
                     // Get the index of the current track
                     index = playlist.indexOf(audioItem);
                     if (index == -1)
                     {
                        index = playlist.indexOfUri(audioItem.uri); // Try again by uri in case the metadata differs
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }

               // Make the current track current in this playlist as well
               if (playlist.isValidIndex(index))
               {
                  // An index outside the new list, -1 included, leaves its current index
                  // unchanged.
                  playlist.setCurrentIndex(index);
               }
            }

            // Save the playing state
            playlist.playerState = audioService.getState();
         }

         // Replace the playlist with fresh data
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
      }
   }

   /**
    * Shared cache file the cache service switches to when it connects.
    */
   private static final String AUDIO_CACHE_SAVE_FILENAME = "audio_cache.dat";
   /**
    * This activity's own cache file, passed to mergeAndDelete after the switch.
    */
   private static final String Audio186702_CACHE_SAVE_FILENAME = "Audio186702_cache.dat";
}
