/*
 * Runs one audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and forwards play, pause, skip, seek, shuffle and repeat requests to a bound AudioService, while
 * redrawing the transport controls from that service's state. onStart binds the player service and
 * registers three local broadcast receivers. onStop saves the playlist, unbinds and unregisters
 * them, so service and playlist-manager broadcasts reach the screen only between those two calls.
 * When the track resources are expandable, Audio192011_PlaylistManager loads, expands and saves
 * the list in the background, and PlaylistManagerReceiver swaps the result in and hands it to the
 * service. Row context menus set a track as a system sound after two permission steps, share it,
 * manage its cache entry, or fetch its metadata into a track info dialog; shuffle and repeat
 * choices persist in shared preferences and are pushed to both the local and the service playlist.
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

import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.AdvanceReason;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.PlaylistBuilder;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.PlaylistSource;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.RepeatMode;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the adapter's item and
 * context menu listener, so taps and long presses on list rows come back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio192011 extends AndromoActivity
   implements View.OnClickListener,
            PlaylistAdapter.ContextMenuListener,
            PlaylistAdapter.ItemClickListener
{
   /**
    * Ids for the legacy showDialog and onCreateDialog API. DIALOG_TRACK_INFO displays the
    * collected metadata. DIALOG_GET_TRACK_INFO is the progress dialog whose onPrepareDialog starts
    * the metadata fetch.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GET_TRACK_INFO = 3;

   private static boolean logEnabled = true;
   /**
    * Static, so it is shared by every instance; resolveTheme passes it this activity and the key
    * "none".
    */
   private static ThemeResolver helper = new ThemeResolver();

   private LocalBroadcastManager broadcastManager;

   /**
    * Both come from a binder's serviceRef and stay null until the matching ServiceConnection
    * fires, so every use in this class checks for null first.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;

   /**
    * Each receiver is non-null exactly while it is registered with broadcastManager: onStart
    * creates and registers it, and onStop unregisters it and sets it back to null so the next
    * onStart registers a new one.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The list this screen shows. It can be replaced by the service's own instance in
    * onServiceConnected or by a list delivered through PlaylistManagerReceiver, and it is null
    * while an asynchronous load or expansion has not yet answered.
    */
   private Playlist playlist;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Read only as the fallback index passed to TrackNames.getName when building share text finds
    * nothing better.
    */
   int currentIndex = -1;

   /**
    * These carry a sound request across the permission dialogs, the system settings screen and the
    * permission callback: type 1 is ringtone, 2 notification sound, 3 alarm sound. A value of -1
    * in either field means no request is pending.
    */
   private int pendingRingtoneType = -1;
   private int pendingTrackIndex = -1;

   private PlayerType playerType = PlayerType.STREAM;

   private Toast toast = null;

   /**
    * The content view of the track info dialog, kept so onSaveInstanceState can read the scroll
    * offset and onPrepareDialog can fill the sections.
    */
   private View trackInfoView;
   /**
    * These fields hold the dialog's content outside the view, so onSaveInstanceState can store
    * them and onPrepareDialog can refill the dialog after recreation; a null or empty value hides
    * that section.
    */
   boolean showingTrackInfo;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The track whose info is being fetched. It is non-null while DIALOG_GET_TRACK_INFO is up and
    * is saved as a Parcelable, so the fetch restarts after recreation when onPrepareDialog runs
    * again.
    */
   AudioItem pendingItem;
   private int controlsColor;
   /**
    * Both are overwritten by applyThemeColors, which onCreate calls. primaryColor tints active
    * icons and text; secondaryColor tints the shuffle and repeat indicators when their mode is
    * off.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   private TrackInfoLoader metadataRequest;
   /**
    * The running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it
    * with interruption, and every completion path sets it back to null.
    */
   TrackInfoTask metadataTask;
   private CacheSyncTask cacheTask;
   /**
    * Uri of the last live stream whose status page could not be used. The metadata error callback
    * writes it, and hasNewTrackInfo returns false for it, so the next info request for that stream
    * skips the download.
    */
   volatile String lastBadHtml;
   /**
    * bindRequested is set when bindService is called and serviceBound when the connection arrives.
    * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
    * still in flight is released too.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   private boolean cacheBound;
   /**
    * Private and never reassigned, so with these values the context menu offers only Share among
    * the four sound and share entries, and the handlers for groups 1 to 3 do nothing.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;

   /**
    * True when the track resources must go through the playlist manager. It turns on the refresh
    * action, makes onStop save the list and makes onRestart reload or re-expand it.
    */
   private boolean playlistExpandable;
   private boolean retainingInstance;
   private boolean showShareAction = true;
   private boolean needRefreshAction;
   /**
    * Set when a refresh animation is requested before the options menu exists; onCreateOptionsMenu
    * replays it once refreshMenuItem has been found.
    */
   private boolean progressWhenReady;
   /**
    * The last text given to setTrackTitle, saved across recreation. updatePlaybackUi compares it
    * with the no_track string to decide whether the service's now-playing text should replace it.
    */
   private String statusText;
   private boolean blinkVisible = false;
   private final Handler handler = new Handler();
   private MenuItem refreshMenuItem;
   /**
    * Makes the current time label flash while playback is paused. The paused branches of the
    * service connection and both receivers start it; stopTitleBlink stops it and leaves the label
    * visible.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
      {
         @Override
         public final void run()
         {
            // Each tick flips visibility. The blinker is started when playback is paused and
            // stopped by stopTitleBlink.
            if (currentTimeView != null)
            {
               if (blinkVisible)
                  currentTimeView.setVisibility(View.VISIBLE);
               else
                  currentTimeView.setVisibility(View.INVISIBLE);
               // The flip comes after the visibility is set, so the label alternates. For example,
               // a tick with blinkVisible true shows the label and the next tick hides it.
               blinkVisible = !blinkVisible;
            }
         }
      });
   private int rotation = -1;

   /**
    * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used once, by
    * whichever of onServiceConnected and refreshPlaylistAdapter first runs with both a playlist
    * and a service, and is then reset to -1.
    */
   private int autoPlayTrack = -1;
   private boolean pendingAutoPlay;

   /**
    * Wires the bound player into the screen: it stores the service, redraws the controls,
    * reconciles the two playlists and handles any pending auto-play request.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
      {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service)
         {
            // The binder's serviceRef gives the service instance. The cast assumes the bound
            // service is the audio player, which holds because only AudioService is bound through
            // this connection.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            serviceBound = true;

            // The controls are redrawn now that the service can report track, position and state.
            updatePlaybackUi();

            // A service already paused on this screen's list restarts the flashing time, which
            // onStop stopped when the screen left.
            if (audioService != null && isPlayingPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
               if (blinker != null)
                  blinker.start();
            }

            // Bring the service playlist and ours into line and, if requested, start playing.
            if (playlist != null && audioService != null)
            {
               Playlist servicePlaylist = audioService.getPlaylist();
               if (servicePlaylist != null && servicePlaylist.size() != 0)
               {
                  // When the service already holds the same list, this screen adopts the service's
                  // instance, so both share one current index, shuffle order and player state. The
                  // adapter is pointed at it too, so the rows reflect the service.
                  if (playlist.isSamePlaylist(servicePlaylist))
                  {
                     playlist = servicePlaylist;
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);

                     PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               }
               else
               {
                  // An empty or missing service list is replaced with this screen's list, so the
                  // service's prev and next actions have something to act on before anything is
                  // played.
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
               }

               // Auto-play fires only when the service is stopped, or paused on another list.
               // Running playback, and playback paused on this same list, are not interrupted.
               if (autoPlayTrack >= 0)
               {
                  // As in refreshPlaylistAdapter, playback running, or paused on this list, is
                  // left alone.
                  if (audioService.isStopped() ||
                      (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                  {
                     playTrackAt(autoPlayTrack);
                  }

                  // Cleared after one attempt, so a later reconnection does not restart the track.
                  autoPlayTrack = -1;
                  pendingAutoPlay = false;
               }
               else if (pendingAutoPlay)
               {
                  playTrackAt(0);

                  pendingAutoPlay = false;
               }
            }

            // The icons come from preferences rather than from either playlist, so they show the
            // user's last choice even when the adopted service list carries other modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName className)
         {
            // Only the flag is cleared; audioService keeps its reference until onDestroy drops it.
            serviceBound = false;
         }
      };

   private ServiceConnection cacheConnection = new ServiceConnection()
      {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder service)
         {
            // Stores the cache service from the binder and sets cacheBound. It then selects the
            // shared audio_cache.dat file before passing this screen's own cache file name to
            // mergeAndDelete.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio192011_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName name)
         {
            cacheBound = false;
            metadataRequest = null;
         }
      };

   /**
    * Passes the key "none" to the shared ThemeResolver to pick this screen's theme.
    */
   @Override
   protected final boolean resolveTheme()
   {
      return helper.resolve(this, "none");
   }

   /**
    * Supplies the activity class names from the activity_000_classes string array.
    */
   @Override
   public final String[] getActivityClasses()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityTitle()
   {
      return getString(R.string.Audio192011_activity_title);
   }

   @Override
   protected final String getActivityType()
   {
      return "Audio";
   }

   @Override
   protected final void setContentLayout()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Broadcasts from the services are received through this local manager, which onStart uses
      // to register the receivers.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setActivityTitle(R.string.Audio192011_activity_title);

      // The transport bar is a ViewStub. Inflating it creates the play, pause, prev, next, shuffle
      // and repeat buttons looked up below, and NO_ID leaves the inflated root with the id from
      // its own layout instead of a new one.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(LinearLayout.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
      // visibility on every state change; that method fills the fields lazily in the same way.
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null)
         prevButton.setOnClickListener(this);
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setOnClickListener(this);
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
         shuffleButton.setOnClickListener(this);
      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
         repeatButton.setOnClickListener(this);

      // Used without a null check, so the audio_main layout must contain the recycler view. A
      // fixed size lets RecyclerView skip measuring itself again when the adapter's contents
      // change.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean restoreTrackInfo;
      // Restores the dialog and refresh state written by onSaveInstanceState. The keys must match
      // those written there exactly, including LastBad7Html and GettingTrackInfo.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

         // True when the info dialog was open or a fetch was running at recreation. It changes the
         // cache age passed to loadPlaylist below.
         restoreTrackInfo = showingTrackInfo || pendingItem != null;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         // The title saved before recreation is shown at once, instead of waiting for the service
         // to reconnect.
         if (statusText != null)
            setTrackTitle(statusText);

         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         restoreTrackInfo = false;
      }

      Intent intent = getIntent();
      if (intent != null)
      {
         // A track index from the launching intent is played once the service and the playlist are
         // both available.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      // Only auto-play requests from the intent are honored; the pending request for track 0
      // starts out cleared.
      pendingAutoPlay = false;

      // When the playlist manager is already loading or expanding, no second request is sent. Its
      // broadcast will deliver the list, and onCreate only restores the refresh flags and the
      // spinner.
      if (!Audio192011_PlaylistManager.isLoadingOrExpanding(this))
      {
         // An expandable list is loaded asynchronously through the manager, and the refresh action
         // is turned on for it.
         playlistExpandable = Playlist.isExpandable(this,
                                                    R.array.Audio192011_track_types,
                                                    R.array.Audio192011_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;

            // Accept a cached playlist up to one day old, unless track info is being restored.
            long refreshAge = !showingTrackInfo &&
                              !restoreTrackInfo ? 86400000L : 0L;
            loadPlaylist(refreshAge);
         }
         else
         {
            // A list that is not expandable is built at once from the four parallel string arrays
            // and shown. Source, modes and id are set on the builder that addTracks returns, and
            // that builder produces the list.
            PlaylistBuilder builder = new PlaylistBuilder(this);
            builder.path = "Audio192011/playlist_555693_214224_192011";
            PlaylistBuilder trackBuilder = builder.addTracks(this,
                                                             R.array.Audio192011_track_files,
                                                             R.array.Audio192011_track_titles,
                                                             R.array.Audio192011_track_descriptions,
                                                             R.array.Audio192011_track_types);
            trackBuilder.source = PlaylistSource.AUTOMATIC;
            trackBuilder.shuffleMode = getShuffleMode();
            trackBuilder.repeatMode = getRepeatMode();
            // The class name is the playlist id, the same id requestPlaylistExpand gives its list,
            // so lists built by either path describe this screen.
            trackBuilder.id = getClass().getName();
            playlist = trackBuilder.build();

            refreshPlaylistAdapter();
         }
      }
      else
      {
         // Only on a fresh start; after recreation playlistExpandable and needRefreshAction were
         // already restored from the bundle.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio192011_track_types,
                                                       R.array.Audio192011_track_files);
            needRefreshAction = playlistExpandable;
         }

         // An expansion already in flight keeps the refresh spinner going. If the menu has not
         // been built yet, startRefreshAnimation only sets progressWhenReady.
         if (Audio192011_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }

      // The hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null)
         rotation = display.getRotation();

      // -1 means no color is requested, so the primary color is read from the toolbar theme.
      applyThemeColors(-1);
   }

   /**
    * Resolves primaryColor, derives secondaryColor from it and tints every transport control and
    * time label.
    */
   private void applyThemeColors(int primaryColorRequest)
   {
      // If no color was requested, take the primary color from the toolbar theme.
      if (primaryColorRequest == -1)
      {
         int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0)
         {
            primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
         }
      }
      else
         primaryColor = primaryColorRequest;

      // secondaryColor equals primaryColor when the theme has no toolbar_theme attribute;
      // otherwise ThemeUtils derives it from the themed context and primaryColor.
      secondaryColor = primaryColor;
      int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
      {
         secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
      }

      // Active controls and text take primaryColor. The shuffle and repeat indicators start with
      // secondaryColor, which updateShuffleIcon and updateRepeatIcon later change by mode.
      ImageView playIcon = (ImageView)findViewById(R.id.play);
      if (playIcon != null)
         playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
      if (pauseIcon != null)
         pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      TextView titleText = (TextView)findViewById(R.id.track_title);
      if (titleText != null)
         titleText.setTextColor(primaryColor);
      TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
      if (timeCurrentText != null)
         timeCurrentText.setTextColor(primaryColor);

      ImageView prevIcon = (ImageView)findViewById(R.id.prev);
      if (prevIcon != null)
         prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      ImageView nextIcon = (ImageView)findViewById(R.id.next);
      if (nextIcon != null)
         nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null)
         shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIcon != null)
         repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      TextView timeTotalText = (TextView)findViewById(R.id.time_total);
      if (timeTotalText != null)
         timeTotalText.setTextColor(primaryColor);
   }

   /**
    * -1 in either argument means no override. A controls color is stored and also paints the
    * background of the inflated transport bar.
    */
   @Override
   protected final void applyThemeColors(int controlsColorRequest, int primaryColorRequest)
   {
      if (controlsColorRequest != -1)
      {
         controlsColor = controlsColorRequest;
         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null)
         {
            layout.setBackgroundColor(controlsColor);
         }
      }

      applyThemeColors(primaryColorRequest);
   }

   /**
    * Gives "audio_event", the activity type in lower case followed by "_event".
    */
   private static String getEventPrefix()
   {
      return ("Audio".toLowerCase() + "_event");
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // Refreshed on every start, so a change made in the player preferences takes effect when the
      // user returns.
      playerType = PodcastPreferences.getPlayerType(this);

      // Binds only if no bind is active or pending. BIND_AUTO_CREATE creates the service when
      // needed, and playerConnection fills audioService once it connects.
      if (!serviceBound && !bindRequested)
      {
         bindRequested = true;
         Intent startService = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START",
                                          null,
                                          this,
                                          AudioService.class);
         startService.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
         bindService(startService, playerConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioReceiver == null)
      {
         // The actions must match those the audio service broadcasts. TRACK_CHANGED is subscribed
         // to, but no branch of AudioServiceReceiver acts on it.
         IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();

         if (audioReceiver != null)
            broadcastManager.registerReceiver(audioReceiver, filter);
      }

      if (ringtoneReceiver == null)
      {
         // Results of SetRingtoneService, started by setRingtone, come back on these two actions.
         IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null)
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }

      if (playlistReceiver == null)
      {
         // These cover every outcome of the LOAD, EXPAND and SAVE requests that this screen sends
         // to the playlist manager.
         IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio192011.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192011.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192011.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null)
            broadcastManager.registerReceiver(playlistReceiver, filter);
      }

      // Draws the idle state immediately; the controls are redrawn when the service connects.
      updatePlaybackUi();
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Returning from the stopped state refreshes the ads and the list. An EXPANDED status
      // re-expands the resources; a SAVED status reloads the file, accepting it if it is under
      // 86400000 ms (24 hours) old, the same limit onCreate uses.
      if (playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Audio192011_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
            requestPlaylistExpand();
         else if (status == PlaylistStatus.SAVED)
            loadPlaylist(86400000L);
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
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // Stores the scroll position and playback state each time the screen leaves the foreground,
      // since onStop may not be reached before the process is killed.
      savePlaybackState();

      retainingInstance = false;
   }

   @Override
   public final void refreshAds()
   {
      super.refreshAds();

      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // Saving is skipped while the manager is saving or expanding; an expansion from
      // requestPlaylistExpand already asks the manager to save when it finishes.
      if (playlistExpandable)
      {
         if (!Audio192011_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
      }

      // cancel(true) may interrupt doInBackground, and onPostExecute checks isCancelled, so no
      // redraw follows a cancelled pass.
      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbinding when only bindRequested is set releases a bind whose connection has not arrived
      // yet. Both flags are reset so the next onStart binds again.
      if (serviceBound || bindRequested)
      {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }

      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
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

      // Clearing titleView makes the next setTrackTitle look the view up again. Clearing seekBar
      // stops progressUpdater from touching the bar until updatePlaybackUi finds it again.
      titleView = null;
      seekBar = null;

      // The spinner is collapsed while stopped; onCreate or onRestart starts it again if an
      // expansion is still running.
      stopRefreshAnimation();

      // Leaves the current time visible; onServiceConnected restarts the blink while paused.
      stopTitleBlink();
   }

   @Override
   protected void onDestroy()
   {
      // The metadata fetch is cancelled with interruption, and the pending item and service
      // reference are dropped so nothing holds this instance after it is destroyed.
      if (metadataTask != null)
      {
         metadataTask.cancel(true);
         metadataTask = null;
      }

      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // The pending item is written only while a fetch runs; onCreate reads a missing key as null,
      // so no fetch restarts.
      if (pendingItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is captured only while the info dialog is open. Otherwise no
      // TrackInfoScrollY is written, and onCreate defaults it to 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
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
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Starts the manager's EXPAND action. The manager gets an empty list carrying this screen's id
    * and modes, the four resource ids for titles, files, descriptions and types, the file name,
    * and a request to save afterwards; its PLAYLIST_EXPANDED broadcast brings the result back.
    */
   private void requestPlaylistExpand()
   {
      Intent expandPlaylist = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio192011.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Audio192011_PlaylistManager.class);
      PlaylistBuilder builder = new PlaylistBuilder(this);
      builder.path = "Audio192011/playlist_555693_214224_192011";
      builder.source = PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      // The empty list travels through a static on the manager, not through the intent; the
      // PLAYLIST_EXPANDED handler reads the filled list back with getCurrentPlaylist.
      Audio192011_PlaylistManager.setCurrentPlaylist(builder.build());
      expandPlaylist.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio192011_track_files);
      expandPlaylist.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio192011_track_titles);
      expandPlaylist.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio192011_track_descriptions);
      expandPlaylist.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio192011_track_types);
      expandPlaylist.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                              "Audio192011_playlist.json");
      expandPlaylist.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                              true);
      startService(expandPlaylist);

      // The spinner starts here and is stopped by the PLAYLIST_EXPANDED handler or by an
      // ERROR_EXPANDING status.
      startRefreshAnimation();
   }

   /**
    * Creates the adapter on the first call and afterwards only swaps its playlist, so the
    * RecyclerView keeps its adapter. It then scrolls to the saved row and handles a pending
    * auto-play.
    */
   private void refreshPlaylistAdapter()
   {
      if (recyclerView == null)
         return;

      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this,
                                                     this,
                                                     this,
                                                     playlist,
                                                     R.layout.audio_list_row_audio192011));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      // listIndex lives in the activity's own preferences, getPreferences(MODE_PRIVATE), where
      // savePlaybackState writes it. That is a different file from the shared one that
      // getPreferences() with no argument opens for the modes.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }

      // Auto-play runs only when the service is stopped, or paused on another list. For example, a
      // service paused on this same list gives match true and isStopped false, so nothing starts
      // and the user's pause is kept.
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !match))
            {
               playTrackAt(autoPlayTrack);
            }

            autoPlayTrack = -1;
         }
         else
         {
            // Without an intent index or a pending request there is nothing to play, and the flags
            // stay as they are.
            if (!pendingAutoPlay)
               return;

            boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !match))
            {
               playTrackAt(0);
            }
         }

         pendingAutoPlay = false;
      }
   }

   @Override
   public final void onItemClick(int index)
   {
      // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
      // ignored.
      if (index < 0)
         return;

      playTrackAt(index);
      getEventPrefix();
      getString(R.string.Audio192011_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio192011");
   }

   /**
    * Sets the index locally, then hands the whole list to the service and starts its play action
    * with TRACK_INDEX. When the adapter has no item at the index, or the service is not bound, no
    * audio starts, but the local current index has still changed.
    */
   private void playTrackAt(int index)
   {
      if (playlist != null)
         playlist.setCurrentIndex(index);

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoResume(false);
         Intent startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         startService.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
         startService(startService);

         // Clearing titleView makes updatePlaybackUi take the now-playing text from the service
         // instead of keeping the old title.
         titleView = null;

         if (!serviceBound)
         {
            // The service was not bound yet, so connect to it now.
            bindRequested = true;
            bindService(startService, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updatePlaybackUi();
         }
      }
   }

   /**
    * A named file shared under the AudioActivity key that holds REPEAT_MODE and PLAYLIST_MODE. It
    * is separate from the per-activity preferences that getPreferences(int) returns for the list
    * position.
    */
   private SharedPreferences getPreferences()
   {
      return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Applies the mode to the service, the local list and the icon, then stores it, because
    * getRepeatMode reads preferences first. A toast appears only for a non-empty message: taps on
    * the indicator pass one, menu choices pass null.
    */
   private void setRepeatMode(RepeatMode mode, String toastMessage)
   {
      if (audioService != null)
         audioService.setRepeatMode(mode);

      if (playlist != null)
         playlist.repeatMode = mode;

      updateRepeatIcon(mode);

      SharedPreferences prefs = getPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null)
         {
            ed.putString("REPEAT_MODE", mode.name());
            // commit writes to storage before returning and reports success; the result is not
            // checked.
            ed.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0)
      {
         showToast(toastMessage);
      }
   }

   /**
    * Applies the mode to the local list and to the service's list, updates the icon and stores the
    * mode, because getShuffleMode reads preferences first.
    */
   private void setShuffleMode(ShuffleMode mode, String toastMessage)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         // Choosing SHUFFLE reshuffles the local list; choosing SEQUENTIAL only changes the mode
         // field, and the current order is kept.
         if (mode == ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      // Keep the service playlist's shuffle state in line with ours.
      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;
         if (mode == ShuffleMode.SHUFFLE)
         {
            // Reshuffle the service playlist unless it already has our order.
            if (playlist != null ?
                !servicePlaylist.hasSameOrder(playlist) : true)
            {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIcon(mode);

      SharedPreferences prefs = getPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null)
         {
            ed.putString("PLAYLIST_MODE", mode.name());
            ed.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0)
      {
         showToast(toastMessage);
      }
   }

   /**
    * Preferences take priority. The fallbacks run only when prefs is null, because valueOf never
    * returns null; a stored name that is not a RepeatMode constant makes valueOf throw
    * IllegalArgumentException.
    */
   private RepeatMode getRepeatMode()
   {
      RepeatMode mode = null;

      SharedPreferences prefs = getPreferences();
      if (prefs != null)
      {
         mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }

      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.repeatMode;
         else if (audioService != null)
            mode = audioService.getRepeatMode();
         else
            mode = RepeatMode.OFF;
      }

      return mode;
   }

   /**
    * Works like getRepeatMode with the PLAYLIST_MODE key, defaulting to SEQUENTIAL when nothing is
    * stored.
    */
   private ShuffleMode getShuffleMode()
   {
      ShuffleMode mode = null;

      SharedPreferences prefs = getPreferences();
      if (prefs != null)
      {
         mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                    ShuffleMode.SEQUENTIAL.name()));
      }

      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.shuffleMode;
         else if (audioService != null)
            mode = audioService.getShuffleMode();
         else
            mode = ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         // Returns NO_POSITION (-1) when no row is completely visible, for example with an empty
         // list or a row taller than the screen; 0 is stored then, so refreshPlaylistAdapter
         // scrolls to the top.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
               ed.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  // The state is stored as the enum name; getCurrentIndex may be -1 when no track
                  // is set.
                  ed.putString("playerState", playlist.playerState.name());
                  ed.putInt("currentTrack", playlist.getCurrentIndex());
               }
               ed.commit();
            }
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // The share action is kept on the toolbar with its own icon; otherwise it is removed from
      // the inflated menu.
      if (showShareAction)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // refreshMenuItem is kept only when refresh is offered; startRefreshAnimation and
      // stopRefreshAnimation act on it, and a spinner requested before the menu existed is started
      // now.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady)
            startRefreshAnimation();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.createOptionsMenu(inflater, menu);
   }

   /**
    * Checks the radio items that match the stored modes each time the menu opens, so choices made
    * with the indicator buttons show up here too.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            ShuffleMode shuffleMode = getShuffleMode();
            // Any shuffle mode other than SEQUENTIAL counts as on. In the repeat group below, OFF
            // and any mode without its own case check repeat_mode_off.
            boolean shuffleOn = shuffleMode != ShuffleMode.SEQUENTIAL;
            MenuItem shuffleItem = subMenu.findItem(shuffleOn ?
                                                    R.id.shuffle_mode_on : R.id.shuffle_mode_off);
            if (shuffleItem != null)
               shuffleItem.setChecked(true);
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            RepeatMode repeatMode = getRepeatMode();
            int itemId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem repeatItem = subMenu.findItem(itemId);
            if (repeatItem != null)
               repeatItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.goto_current_track:
         {
            // This item always reports that there is no current track; it does not scroll the
            // list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         case R.id.refresh:
         {
            // The scroll position is saved before expanding, so refreshPlaylistAdapter can scroll
            // the rebuilt list back to it when PLAYLIST_EXPANDED arrives.
            savePlaybackState();
            requestPlaylistExpand();

            getEventPrefix();
            getString(R.string.Audio192011_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio192011");
            Analytics.trackEvent("Audio", "Refresh", null);

            handled = true;
            break;
         }
         // The shuffle choices leave handled false, so the base class also receives these items
         // after the mode has been changed.
         case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
         // The repeat choices apply only when a playlist exists; otherwise the item falls through
         // to the base class.
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         // The stop request goes to the service as an intent; with no service bound nothing is
         // sent, but the item still counts as handled.
         case R.id.stop:
            if (audioService != null)
            {
               Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopService);
            }
            handled = true;
            break;
         // Share text prefers what the service is playing: listening_to around the now-playing
         // text, plus the item's uri when it is shareable. Next comes the local current item
         // through buildShareText, and last the name from TrackNames. For example, playing "Song"
         // with a shareable uri gives listening_to("Song"), a space, then the uri.
         case R.id.share:
         {
            String shareText = "";
            if (audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();
               // The no_track text is never shared as a title.
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                  shareText = getString(R.string.listening_to, title);

               AudioItem item2 = audioService.getCurrentItem();
               if (item2 != null && item2.hasShareableUri())
               {
                  if (shareText.length() > 0)
                     shareText += " ";
                  shareText += item2.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
               shareText = buildShareText(playlist.getCurrentItem());

            if (shareText.length() == 0)
               shareText = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sharingIntent);

            handled = true;
            break;
         }
      }

      if (!handled)
         handled = super.onOptionsItemSelected(item);

      return handled;
   }

   /**
    * True when the service is bound and holds the same list as this screen. Controls and receivers
    * use it so they do not act on playback started from another list.
    */
   private boolean isPlayingPlaylist()
   {
      return (audioService != null &&
              playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   /**
    * Each entry encodes its action in the group id and the track position in the item id, which
    * onContextItemSelected reads back. Group 6 is track info, 1 to 3 are the sound settings and 4
    * is share.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if (this.playlist != null)
      {
         if (this.playlist.isValidIndex(position))
         {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
               menu.setHeaderTitle(item.title);
               menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
               menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires telephony, because hasTelephony is false on devices
            // that cannot make calls.
            if (ringtoneAllowed && hasTelephony())
               menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
               menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
               menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
               menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean handled = false;

      // The item id carries the track index set in onCreateItemContextMenu, and the group id
      // selects the action.
      int trackIndex = item.getItemId();
      if (trackIndex != -1)
      {
         switch (item.getGroupId())
         {
            case 1: // Set as Ringtone
               if (ringtoneAllowed)
               {
                  // Permissions come in two steps. Write-settings comes first, through the system
                  // settings screen and then onActivityResult; storage follows in
                  // requestStoragePermission, which finally calls setRingtone.
                  if (canWriteSettings())
                     requestStoragePermission(1, trackIndex);
                  else
                     requestWriteSettingsPermission(1, trackIndex);
               }
               handled = true;
               break;
            case 2: // Set as Notification Sound
               if (notificationAllowed)
               {
                  if (canWriteSettings())
                     requestStoragePermission(2, trackIndex);
                  else
                     requestWriteSettingsPermission(2, trackIndex);
               }
               handled = true;
               break;
            case 3: // Set as Alarm Sound
               if (alarmAllowed)
               {
                  if (canWriteSettings())
                     requestStoragePermission(3, trackIndex);
                  else
                     requestWriteSettingsPermission(3, trackIndex);
               }
               handled = true;
               break;
            case 4: // Share
               if (shareAllowed)
               {
                  // Share text for the chosen row is built from its own fields; an empty result
                  // falls back to the TrackNames name, and missing items or playlists only show a
                  // toast.
                  Intent sharingIntent = null;
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(trackIndex);
                     if (audioItem != null)
                     {
                        String shareText = buildShareText(audioItem);
                        if (shareText.length() == 0)
                           shareText = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));

                        sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                     }
                     else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
                  else
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                  if (sharingIntent != null)
                     startActivity(sharingIntent);
               }
               handled = true;
               break;
            // pendingItem must be set before showDialog, because onPrepareDialog reads it to start
            // the fetch.
            case 6: // Track Info
               if (playlist != null)
               {
                  AudioItem audioItem = this.playlist.getItem(trackIndex);
                  if (audioItem != null)
                  {
                     audioItem.type.isLiveStream();
                     pendingItem = audioItem;
                     showDialog(DIALOG_GET_TRACK_INFO);
                  }
               }
               handled = true;
               break;
            // Group 11 downloads a downloadable track that is not a live stream and hands the
            // cache service a PendingIntent to the player's PLAY action for this track. That
            // intent also carries the playlist id, the manager's action prefix, the title, and a
            // PendingIntent that loads Audio192011_playlist.json.
            case 11:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = this.playlist.getItem(trackIndex);
                  if (audioItem != null)
                  {
                     if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                     {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct.
                        // PendingIntents whose intents differ only in extras would otherwise be
                        // treated as the same one and reused.
                        final int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                           playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
                                               currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio192011_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                           playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);

                        Intent loadIntent = Audio192011_PlaylistManager.createLoadIntent(this,
                                                                                         "Audio192011_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                                                                   IdGenerator.next(),
                                                                                   loadIntent,
                                                                                   0);
                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                                            loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                                                                   requestCode,
                                                                                   playIntent,
                                                                                   0);
                        if (playPendingIntent != null)
                        {
                           // Uses the bound cache service when available; otherwise the same
                           // request goes out as a DOWNLOAD intent, with AUTOPLAY true and the
                           // play PendingIntent attached.
                           if (audioCacheService != null)
                              audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                           else
                           {
                              Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                                              null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class);
                              cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                                   audioItem.uri);
                              cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                              cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT",
                                                   playPendingIntent);
                              startService(cacheIntent);
                           }

                           getEventPrefix();
                           getString(R.string.Audio192011_activity_title);
                           Analytics.trackEvent("Audio", "Play", "Audio192011");
                        }
                        else
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               handled = true;
               break;
            }
            // Same as group 11 without the play request: the bound service is used directly, or a
            // DOWNLOAD intent is sent with AUTOPLAY false.
            case 12: // Download
               if (playlist != null)
               {
                  AudioItem audioItem = this.playlist.getItem(trackIndex);
                  if (audioItem != null)
                  {
                     if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                     {
                        if (audioCacheService != null)
                           audioCacheService.download(audioItem.uri);
                        else
                        {
                           Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                           cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                                audioItem.uri);
                           cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                           startService(cacheIntent);
                        }
                     }
                  }
               }
               handled = true;
               break;
            // Cancelling needs the bound cache service; unlike download and delete there is no
            // intent fallback, so nothing happens when it is not bound.
            case 13:
               if (playlist != null && audioCacheService != null)
               {
                  AudioItem audioItem = this.playlist.getItem(trackIndex);
                  if (audioItem != null)
                     audioCacheService.cancelDownload(audioItem.uri);
               }
               handled = true;
               break;
            // Groups 14 and 15 both play the chosen row through playTrackAt and log the same
            // event.
            case 14: // Play
               playTrackAt(trackIndex);
               getEventPrefix();
               getString(R.string.Audio192011_activity_title);
               Analytics.trackEvent("Audio", "Play", "Audio192011");
               handled = true;
               break;
            case 15:
               playTrackAt(trackIndex);
               getEventPrefix();
               getString(R.string.Audio192011_activity_title);
               Analytics.trackEvent("Audio", "Play", "Audio192011");
               handled = true;
               break;
            // Pause and stop act only when the service is playing this list and the chosen row is
            // its current track; otherwise the item is consumed without effect.
            case 16: // Pause
               if (audioService != null)
               {
                  boolean isPlaying = this.playlist != null &&
                                      this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                      this.playlist.isCurrentIndex(trackIndex);
                  if (isPlaying)
                  {
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);
                     Intent pauseService = new Intent(audioService.getPauseAction(),
                                                      null,
                                                      this,
                                                      audioService.getClass());
                     startService(pauseService);
                  }
               }
               handled = true;
               break;
            case 17: // Stop
               if (audioService != null)
               {
                  boolean isPlaying = this.playlist != null &&
                                      this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                      this.playlist.isCurrentIndex(trackIndex);
                  if (isPlaying)
                  {
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);
                     Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(stopService);
                  }
               }
               handled = true;
               break;
            // Resets the saved progress of a track to 0. The current track of this list also seeks
            // the player to 0; any other track needs the cache service to clear its stored
            // progress. The rows are redrawn only if something changed.
            case 18:
               if (audioService != null)
               {
                  if (this.playlist != null)
                  {
                     boolean changed = false;
                     boolean isPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                         this.playlist.isCurrentIndex(trackIndex);
                     if (isPlaying)
                     {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                           audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);

                        changed = true;
                     }
                     else
                     {
                        if (audioCacheService != null)
                        {
                           audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);

                           changed = true;
                        }
                     }

                     if (changed)
                     {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                           adapter.notifyDataSetChanged();
                     }
                  }
               }
               handled = true;
               break;
            // Removes the cached file for the row, through the bound cache service or, if it is
            // not bound, a DELETE intent that starts it.
            case 19: // Delete
               if (playlist != null)
               {
                  AudioItem audioItem = this.playlist.getItem(trackIndex);
                  if (audioItem != null)
                  {
                     if (audioCacheService != null)
                        audioCacheService.deleteCachedFile(audioItem.uri);
                     else
                     {
                        Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                        cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                             audioItem.uri);
                        startService(cacheIntent);
                     }
                  }
               }
               handled = true;
               break;
         }
      }

      if (!handled)
         handled = super.onContextItemSelected(item);

      return handled;
   }

   private void requestStoragePermission(int ringtoneType, int selectedIndex)
   {
      // Stored first, because the rationale dialog and the permission callback run later and read
      // only these fields.
      pendingRingtoneType = ringtoneType;
      pendingTrackIndex = selectedIndex;

      int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED)
      {
         // shouldShowRequestPermissionRationale is true after an earlier denial without "don't ask
         // again"; in that case a dialog explains the request before the system prompt.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Explain why the permission is needed before asking for it.
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The sound type doubles as the permission request code, so
                        // onRequestPermissionsResult can map 1, 2 and 3 back to a RingtoneManager
                        // type.
                        ActivityCompat.requestPermissions(Audio192011.this,
                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          pendingRingtoneType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
               }
            });
         }
         else
         {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              ringtoneType);
         }
      }
      else
      {
         // Already granted: 1, 2 and 3 map to the RingtoneManager types and the sound is set now;
         // any other value does nothing. The pending request is then cleared.
         switch (ringtoneType)
         {
            case 1:
               setRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
               break;
         }

         pendingRingtoneType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * OK and Cancel share one click listener, which tells them apart by its which argument; the
    * back key or a touch outside the dialog goes to the cancel listener instead.
    */
   private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener clickListener,
                                     DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Only the first result is checked, since one permission is requested. grantResults is empty
    * when the request is interrupted, which the length test covers. The pending fields are cleared
    * afterwards in every case, including denial.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * A single Toast is reused, so a new message replaces the text on screen instead of queueing
    * behind the previous toast.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * OK opens the system write-settings page for this package. Its result arrives in
    * onActivityResult with request code 50, which checks canWriteSettings again and continues with
    * the storage step.
    */
   private void requestWriteSettingsPermission(int ringtoneType, int selectedIndex)
   {
      pendingRingtoneType = ringtoneType;
      pendingTrackIndex = selectedIndex;

      showPermissionDialog(getString(R.string.write_settings_permission_request),
                  new DialogInterface.OnClickListener()
         {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                     startActivityForResult(intent, 50);
                     break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingRingtoneType = -1;
                     pendingTrackIndex = -1;
                     break;
               }
            }
         }, new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
               pendingRingtoneType = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   private boolean canWriteSettings()
   {
      // Before Android 6.0 (API 23) the write-settings permission is granted at install, so true
      // is returned without asking.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * Fills the dialog fields from the item and the stream metadata and shows the info dialog. The
    * work is posted to handler, which was created with the activity on the UI thread, whatever
    * thread delivers the metadata.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
   {
      // Clearing pendingItem here means a recreation after this point does not start the fetch
      // again.
      metadataTask = null;
      pendingItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
            {
               @Override
               public final void run()
               {
                  removeDialog(DIALOG_GET_TRACK_INFO);

                  // TrackMetadata2.empty() is compared by identity. Only a real result adds the
                  // listener and bitrate block.
                  if (metadata != null && metadata != TrackMetadata2.empty())
                  {
                     String newline = System.getProperty("line.separator");
                     // The song line is added below the track title after a blank line; for
                     // example, title "Radio" and song "Hit" give "Radio", an empty line, then
                     // "Hit".
                     if (metadata.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                     else
                        trackInfoTitle = item.title;

                     StringBuilder builder = new StringBuilder();
                     // A non-zero status reads as online. The listener counts, peak, maximum and
                     // bitrate follow, one per line, in the stream status section.
                     builder.append(getString(metadata.status != 0 ?
                                              R.string.metadata_status_online :
                                              R.string.metadata_status_offline));
                     builder.append(newline);
                     builder.append(getString(R.string.metadata_current_listeners,
                                              metadata.currentListeners, metadata.uniqueListeners));
                     builder.append(newline);
                     builder.append(getString(R.string.metadata_peak_listeners,
                                              metadata.peakListeners));
                     builder.append(newline);
                     builder.append(getString(R.string.metadata_max_listeners,
                                              metadata.maxListeners));
                     builder.append(newline);
                     builder.append(getString(R.string.metadata_bitrate,
                                              metadata.bitrate));

                     trackInfoShoutcast = builder.toString();
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                     trackInfoShoutcast = "";
                  }
                  // Stream metadata has no artist, album or year, so onPrepareDialog hides those
                  // sections.
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;

                  showingTrackInfo = true;

                  showDialog(DIALOG_TRACK_INFO);

                  // The analytics label depends on whether the uri equals lastBadHtml, that is, on
                  // whether the status page last failed for it.
                  if (hasNewTrackInfo(item.uri))
                     Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                  else
                     Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
               }
            });
      }
   }

   /**
    * False for a null uri or for the uri recorded in lastBadHtml. For example, after error -3 on
    * uri "u", hasNewTrackInfo("u") is false and the next request shows the title and description
    * without a download.
    */
   private boolean hasNewTrackInfo(String trackUri)
   {
      boolean newTrackInfo = trackUri != null &&
                             !trackUri.equals(lastBadHtml);
      return newTrackInfo;
   }

   /**
    * showDialog calls this only the first time an id is shown; later shows reuse the dialog and
    * call only onPrepareDialog. That is why the content is filled there, and why removeDialog is
    * used to make the progress dialog be built again.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;

      switch (id)
      {
         case DIALOG_TRACK_INFO:
            // trackInfoView is the Dialog's content view.
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent, because the AlertDialog builder attaches it as the
            // dialog's content view.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            // Both OK and cancel clear showingTrackInfo, so a recreation does not reopen the
            // dialog.
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     showingTrackInfo = false;
                  }
               }).setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               }).create();
            break;
         case DIALOG_GET_TRACK_INFO:
            ProgressDialog loadingDialog = new ProgressDialog(this);
            dialog = loadingDialog;
            loadingDialog.setMessage(getString(R.string.getting_track_info));
            loadingDialog.setIndeterminate(true);
            // Cancelling while a fetch runs stops the task and drops pendingItem; removeDialog
            // discards the dialog, so the next request creates it and prepares it again.
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     if (metadataTask != null)
                     {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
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
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO)
      {
         // Every section follows one rule: its heading, divider and text are shown when the text
         // is non-empty, and all three are GONE otherwise.
         boolean isTracking = showingTrackInfo;
         if (isTracking && trackInfoView != null)
         {
            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null)
            {
               // An empty title is replaced with the track_has_no_title string instead of leaving
               // the line blank.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  title.setText(trackInfoTitle);
               else
                  title.setText(getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if (artist != null)
               {
                  artist.setText(trackInfoArtist);
                  artist.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if (artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if (artist != null)
                  artist.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);
               if (album != null)
               {
                  album.setText(trackInfoAlbum);
                  album.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.GONE);
               if (albumLine != null)
                  albumLine.setVisibility(View.GONE);
               if (album != null)
                  album.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);
               if (year != null)
               {
                  year.setText(trackInfoYear);
                  year.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.GONE);
               if (yearLine != null)
                  yearLine.setVisibility(View.GONE);
               if (year != null)
                  year.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcast != null)
               {
                  shoutcast.setText(trackInfoShoutcast);
                  shoutcast.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);
               if (shoutcast != null)
                  shoutcast.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);
               if (description != null)
               {
                  description.setText(trackInfoDescription);
                  description.setVisibility(View.VISIBLE);
                  // The scroll is posted, so it runs after layout, when the content height is
                  // known. It restores the offset saved in onSaveInstanceState, and only when
                  // there is a description.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     scrollView.post(new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                  }
               }
            }
            else
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);
               if (description != null)
                  description.setVisibility(View.GONE);
            }
         }
      }
      else if (id == DIALOG_GET_TRACK_INFO)
      {
         // Preparing the progress dialog starts the fetch. Live streams ask MetadataTask for the
         // stream status page; other items read their tags from an asset or a file.
         AudioItem item = pendingItem;
         if (item != null)
         {
            if (item.type.isLiveStream())
            {
               if (hasNewTrackInfo(item.uri))
               {
                  pendingItem = item;
                  final AudioItem audioItem = item;

                  // On success showTrackInfo closes the progress dialog and shows the info dialog.
                  MetadataTask.DownloadCallback listener = new MetadataTask.DownloadCallback()
                     {
                        @Override
                        public void onMetadataDownloaded(TrackMetadata2 metadata)
                        {
                           showTrackInfo(audioItem, metadata);
                        }

                        @Override
                        public void onError(String url, int errorCode)
                        {
                           // An invalid status page (codes -1 and -3) remembers the uri so the
                           // next request for it goes straight to the plain info.
                           if (errorCode == -3 || errorCode == -1)
                              lastBadHtml = audioItem.uri;
                        }
                     };
                  MetadataTask task = new MetadataTask(listener);
                  metadataTask = task;
                  task.execute(new String[]{item.uri});
               }
               else
               {
                  // A uri that failed before skips the download; only the title and description
                  // are shown, with an empty stream section.
                  showTrackInfo(item, TrackMetadata2.empty());
               }
            }
            else
            {
               pendingItem = item;
               final AudioItem audioItem = item;

               // Handles the tags read by AssetInfoTask or FileInfoTask; a null result shows empty
               // artist, album and year.
               MetadataListener listener = new MetadataListener()
                  {
                     @Override
                     public void onMetadataLoaded(TrackMetadata info)
                     {
                        // A file's tags fill artist, album and year; it has no stream details.
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        metadataTask = null;
                        pendingItem = null;
                        trackInfoScrollY = 0;
                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = (info != null) ? info.artist : "";
                        trackInfoAlbum = (info != null) ? info.album : "";
                        trackInfoYear = (info != null) ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                     }
                  };
               // Assets are read through a file descriptor, and any other uri goes to
               // FileInfoTask.
               if (item.isAsset())
               {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  metadataTask = task;
                  try
                  {
                     // Assets are opened relative to the playlist folder. For example, folder
                     // "music" and uri "a.mp3" open "music/a.mp3". An empty folder, or no playlist
                     // yet, leaves the uri as is.
                     String fileName = audioItem.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     if (folder != null && !"".equals(folder))
                        fileName = folder + "/" + fileName;
                     // openFd throws when the asset cannot be opened as a file descriptor. The
                     // catch drops the pending fetch and posts the closing of the progress dialog.
                     task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                  }
                  catch (IOException exc)
                  {
                     exc.printStackTrace();
                     metadataTask = null;
                     pendingItem = null;

                     if (handler != null)
                     {
                        handler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 removeDialog(DIALOG_GET_TRACK_INFO);
                              }
                           });
                     }
                  }
               }
               else
               {
                  FileInfoTask task = new FileInfoTask(listener);
                  metadataTask = task;
                  task.execute(new String[]{item.uri});
               }
            }
         }
         else
         {
            // Preparing with no pending item closes the progress dialog and reports the missing
            // item.
            if (handler != null)
            {
               handler.post(new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        Toast.makeText(Audio192011.this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                     }
                  });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Only request code 50, from requestWriteSettingsPermission, is handled. The decision rests
      // on canWriteSettings rather than on resultCode; granted, the saved request continues to the
      // storage step, and denied, it is dropped.
      if (requestCode == 50)
      {
         boolean canWrite = canWriteSettings();

         if (canWrite)
         {
            if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
            {
               requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
            }
         }
         else
         {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   private boolean hasTelephony()
   {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on a
      // device without a phone radio, returns false.
      return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Checks in order that external storage is mounted, that there is a playlist and a valid item,
    * that the item is not a live stream, and, for a ringtone, that there is telephony. The first
    * failure shows its reason; on success SetRingtoneService receives the item, the playlist
    * folder and the type.
    */
   private void setRingtone(int trackIndex, int type)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (this.playlist != null)
         {
            AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (audioItem != null)
            {
               if (audioItem.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                 getTypeName(type)), Toast.LENGTH_LONG).show();
               }
               else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
               {
                  Intent setRingtone = new Intent(this, SetRingtoneService.class);
                  setRingtone.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM",
                                       audioItem);
                  setRingtone.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER",
                                       playlist.folder);
                  setRingtone.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE",
                                       type);
                  startService(setRingtone);
               }
               else
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                        getTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Callers pass only the three RingtoneManager constants that the permission paths map from 1, 2
    * and 3; anything else throws.
    */
   private String getTypeName(int type)
   {
      String typeName = null;

      switch (type)
      {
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
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return typeName;
   }

   /**
    * With a title, album, artist and year are appended in brackets in that order, skipping empty
    * ones. For example, title "T", album "Al", no artist and year "Y" gives "T (Al, Y)"; artist
    * "Ar" alone gives "T (Ar)". A shareable uri follows after a space. With no title, only the uri
    * is used.
    */
   private String buildShareText(AudioItem audioItem)
   {
      String shareText = "";

      if (audioItem != null)
      {
         String title = audioItem.title;
         if (title != null && title.length() > 0)
         {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveAlbum || haveArtist || haveYear)
            {
               title += " (";
               if (haveAlbum)
               {
                  title += album;
                  if (haveArtist)
                     title += ", " + artist;
                  if (haveYear)
                     title += ", " + year;
               }
               else if (haveArtist)
               {
                  title += artist;
                  if (haveYear)
                     title += ", " + year;
               }
               else if (haveYear)
                  title += year;
               title += ")";
            }

            shareText = title;
            if (audioItem.hasShareableUri())
            {
               if (shareText.length() > 0)
                  shareText += " ";
               shareText += audioItem.uri;
            }
         }
         else
         {
            String uri = audioItem.uri;
            if (uri != null && uri.length() > 0)
               shareText = audioItem.uri;
         }
      }

      // A non-empty result is wrapped in the listening_to string; an empty text stays empty.
      shareText = shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";

      return shareText;
   }

   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();

         // Play sends the local current index, or 0 with no playlist, to the service together with
         // the list, so a paused track resumes and a chosen one starts.
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               Intent startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               startService.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                                     playlist != null ? playlist.getCurrentIndex() : 0);
               startService.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
               startService(startService);

               getEventPrefix();
               getString(R.string.Audio192011_activity_title);
               Analytics.trackEvent("Audio", "Play", "Audio192011");
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent pauseService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseService);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopService);
            }
         }
         else if (id == R.id.prev)
         {
            // When the service plays this list, prev and next go to the service. Otherwise only
            // the local index moves and the rows are redrawn; no audio starts.
            if (isPlayingPlaylist())
            {
               Intent prevService = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(prevService);
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.next)
         {
            if (isPlayingPlaylist())
            {
               Intent nextService = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(nextService);
            }
            else if (playlist != null)
            {
               playlist.next(AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.indicator_shuffle)
         {
            // The indicator toggles between SEQUENTIAL and SHUFFLE, and any mode other than
            // SEQUENTIAL turns shuffle off.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL)
               setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if (id == R.id.indicator_repeat)
         {
            // Each tap advances repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
            // a toast that names the new mode.
            RepeatMode mode = getRepeatMode();
            switch (mode)
            {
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
         }
      }
   }

   /**
    * Expanding the refresh item's action view shows the progress indicator. Before the menu
    * exists, the request is remembered in progressWhenReady and carried out by
    * onCreateOptionsMenu.
    */
   private void startRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressWhenReady = false;
      }
      else
         progressWhenReady = true;
   }

   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      // The pending request is cleared even without a menu item, so a later onCreateOptionsMenu
      // does not start a spinner that is no longer wanted.
      progressWhenReady = false;
   }

   /**
    * Rebuilds the controls from the service. When the service plays this list, the seek bar is
    * enabled with maximum, position, times and title; otherwise everything resets to zero with the
    * no_track title and the rows are redrawn.
    */
   private void updatePlaybackUi()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingPlaylist())
         {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
               // The maximum is the service duration, in the same units as getCurrentPosition, so
               // progress and the bar line up.
               seekBar.setMax(audioService.getDuration());

               // The title comes from the service only when no view is cached, or the status is
               // empty or no_track, so an error message set by the receiver is kept.
               if (titleView == null ||
                   statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int progress = audioService.getCurrentPosition();
               // A position of -1 means there is none yet, and it is shown as 0:00 with the bar at
               // 0.
               if (progress != -1)
               {
                  seekBar.setProgress(progress);
                  setCurrentTime(TimeFormatter.format(progress));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               int duration = audioService.getDuration();
               if (duration != -1)
                  setTotalTime(TimeFormatter.format(duration));
               else
                  setTotalTime("0:00");

               // Starts the one-second polling loop; progressUpdater posts itself again for as
               // long as the service is playing.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // The listener is replaced on every call. Only drags by the user seek, and only while
            // the service still plays this list; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
               {
                  @Override
                  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                  {
                     if (fromUser && audioService != null)
                     {
                        if (isPlayingPlaylist())
                           audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                     }
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar seekBar)
                  {
                  }

                  @Override
                  public void onStopTrackingTouch(SeekBar seekBar)
                  {
                  }
               });

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Asks the manager to LOAD Audio192011_playlist.json, accepting it only if it is younger than
    * maxAge milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
    * leads to an expansion.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent loadPlaylist = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio192011.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Audio192011_PlaylistManager.class);
      loadPlaylist.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                            "Audio192011_playlist.json");
      loadPlaylist.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            maxAge);
      startService(loadPlaylist);
   }

   /**
    * The list travels through the manager's static current playlist, which must be set before the
    * SAVE intent starts the service.
    */
   private void savePlaylist()
   {
      Intent savePlaylist = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio192011.PlaylistManager.action.SAVE",
                                       null,
                                       this,
                                       Audio192011_PlaylistManager.class);
      savePlaylist.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                            "Audio192011_playlist.json");
      Audio192011_PlaylistManager.setCurrentPlaylist(playlist);
      startService(savePlaylist);
   }

   /**
    * Exactly one of play and pause is visible. Pause shows only when requested and the service
    * plays this list; for example, toPause true while another list plays still shows play.
    */
   private void updatePlayPauseButtons(boolean toPause)
   {
      boolean pausePlaylist = toPause && isPlayingPlaylist();
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
      {
         if (pausePlaylist)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (pausePlaylist)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * SHUFFLE only recolors the current drawable with primaryColor; every other mode sets the
    * shuffle drawable again and uses secondaryColor.
    */
   private void updateShuffleIcon(ShuffleMode mode)
   {
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         switch (mode)
         {
            case SHUFFLE:
               shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
    * drawable and differ only in color: secondary for OFF, primary for ALL_TRACKS.
    */
   private void updateRepeatIcon(RepeatMode mode)
   {
      ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         switch (mode)
         {
            case OFF:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Each of these setters looks its view up lazily and caches it, and does nothing while the view
    * is missing.
    */
   private void setTotalTime(String time)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(time);
   }

   private void setCurrentTime(String time)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);

      if (currentTimeView != null)
         currentTimeView.setText(time);
   }

   private void setTrackTitle(String title)
   {
      // statusText is recorded even when the view is missing, so the title still reaches
      // onSaveInstanceState.
      statusText = title;

      if (titleView == null)
         titleView = (TextView)findViewById(R.id.track_title);

      if (titleView != null)
         titleView.setText(title);
   }

   /**
    * Does nothing until setCurrentTime has found the time label; when it runs, the label is left
    * visible whatever the blink phase was.
    */
   private void stopTitleBlink()
   {
      if (blinker != null && currentTimeView != null)
      {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * False without a bound cache service or for a null or empty name; otherwise it checks for the
    * file at the path the cache service builds from the name.
    */
   private boolean cachedFileExists(String fileName)
   {
      return audioCacheService != null &&
             fileName != null &&
             fileName.length() > 0 &&
             new File(audioCacheService.getPath(fileName)).exists();
   }

   // Hands the freshly loaded playlist to the audio service, keeping its current track.
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            // When the service's list differs from the local one but is the same list as the new
            // one, the service's current track carries over. Its index is used if it still points
            // at the playing item; otherwise the new list is searched by item and then by uri.
            if (!servicePlaylist.matches((Object)playlist))
            {
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
                  return;

               int index = servicePlaylist.getCurrentIndex();
               // For example, the service is at index 3, but its item 3 is not the playing item;
               // the playing item found at 5 in the new list makes 5 current there.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1)
                        index = newPlaylist.indexOfUri(currentItem.uri);
                  }
                  else
                     index = -1;
               }

               // An index of -1, or one past the end, leaves the new list's current index
               // unchanged.
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }
            // The player state is copied whenever the service has a list, so the new list reports
            // the same playing or paused state.
            newPlaylist.playerState = audioService.getState();
         }
         // Reached when the service had no list, matched the local list, or held the same list as
         // the new one; in each case the service takes the new list.
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * Polls once a second while playing. It is posted on the seek bar, and it ends when playback
    * stops or seekBar has been cleared in onStop.
    */
   private Runnable progressUpdater = new Runnable()
      {
         @Override
         public void run()
         {
            if (audioService != null)
            {
               if (seekBar != null)
               {
                  int progress = audioService.getCurrentPosition();
                  if (progress != -1)
                  {
                     seekBar.setProgress(progress);
                     setCurrentTime(TimeFormatter.format(progress));
                  }
                  else
                  {
                     seekBar.setProgress(progress);
                     setCurrentTime("0:00");
                  }

                  if (audioService.isPlaying())
                     seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      };

   /*---------------------------------------------------------------------------------------------
    * AudioServiceReceiver
    *-------------------------------------------------------------------------------------------*/

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // If we're not the active playlist, don't mess with state or media.
         boolean activePlaylist = isPlayingPlaylist();
         if (!activePlaylist)
            return;

         if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
            intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

            // valueOf throws if the STATE extra is missing or is not a PlaybackState name, so the
            // service must always send this extra.
            switch (AudioService.PlaybackState.valueOf(state))
            {
               // While preparing, the pause button shows, blinking stops and the bar and time
               // reset to 0, before any position is known.
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopTitleBlink();

                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");

                  break;
               // The seek bar is looked up again if onStop cleared it. A real title is blanked,
               // but an existing no_track title is left as it is.
               case Stopped:
                  if (seekBar == null)
                     seekBar = (SeekBar)findViewById(R.id.seekbar);

                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");

                  updatePlayPauseButtons(false);
                  stopTitleBlink();

                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");

                  break;
               // Playing redraws everything, which also restarts the one-second polling loop.
               case Playing:
                  updatePlaybackUi();

                  updatePlayPauseButtons(true);
                  stopTitleBlink();

                  break;
               // Paused shows the play button and starts the flashing time until playback resumes
               // or stops.
               case Paused:
                  updatePlayPauseButtons(false);

                  if (blinker != null)
                     blinker.start();

                  break;
               default:
                  break;
            }

            // Every state change redraws the rows, since they reflect the playing or paused track.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               int seekPosition = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION",
                                                     0);
               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // Empty text becomes no_track. While the service is stopped, any other text is blanked
            // unless no_track is already shown, which matches the Stopped branch.
            String nowPlaying = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
            if (nowPlaying == null || nowPlaying.length() == 0)
               nowPlaying = getString(R.string.no_track);
            else if (audioService != null &&
                     audioService.getState() == AudioService.PlaybackState.Stopped)
            {
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  nowPlaying = "";
            }
            setTrackTitle(nowPlaying);
         }
         else if (!"com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action) &&
                  "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
            if (errorMessage != null)
               setTrackTitle(errorMessage);
         }
      }
   }

   /*---------------------------------------------------------------------------------------------
    * SetRingtoneReceiver
    *-------------------------------------------------------------------------------------------*/

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /*---------------------------------------------------------------------------------------------
    * PlaylistManagerReceiver
    *-------------------------------------------------------------------------------------------*/

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before playlist is replaced: true when the service has no list or holds the
            // same list as the one shown until now.
            boolean isPlayingPlaylist = audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().isSamePlaylist(playlist));

            // The modes come from preferences, so the loaded list takes the user's saved choices
            // rather than whatever it carried.
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();
            Playlist servicePlaylist = Audio192011_PlaylistManager.getCurrentPlaylist();
            if (servicePlaylist != null)
            {
               playlist = servicePlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // The list is saved back through the manager straight after loading, with the modes
               // just applied.
               savePlaylist();

               // Only update the audio service's playlist if it is playing ours.
               if (isPlayingPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               updatePlaybackUi();

               // A service paused on this list gets the flashing time back after the reload.
               if (audioService != null && isPlayingPlaylist() &&
                   audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (blinker != null)
                     blinker.start();
               }
            }
         }
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // A failed load falls back to a full expansion from the resources, which also starts
            // the refresh spinner.
            requestPlaylistExpand();
         }
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean isPlayingPlaylist = audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().isSamePlaylist(playlist));

            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();
            Playlist servicePlaylist = Audio192011_PlaylistManager.getCurrentPlaylist();
            if (servicePlaylist != null)
            {
               playlist = servicePlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (isPlayingPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            // The spinner stops even when getCurrentPlaylist returns null.
            stopRefreshAnimation();
         }
         else if (!"com.dalvitix.dev36.nigerianmusicandartistes.Audio192011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                  "com.dalvitix.dev36.nigerianmusicandartistes.Audio192011.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus)
               {
                  case ERROR_SAVING:
                     break;
                  case ERROR_LOADING:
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

   /*---------------------------------------------------------------------------------------------
    * AudioCacheServiceReceiver
    *-------------------------------------------------------------------------------------------*/

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /*---------------------------------------------------------------------------------------------
    * CacheSyncTask
    *-------------------------------------------------------------------------------------------*/

   final class CacheSyncTask extends AsyncTask
   {
      /**
       * All reads and writes go through this reference rather than the outer instance.
       */
      Audio192011 activity;

      /**
       * Redraws the rows only when the background pass changed a cache flag or state and the task
       * was not cancelled.
       */
      @Override
      protected final void onPostExecute(Object o)
      {
         Boolean arrayChanged = (Boolean)o;

         if (!isCancelled() && arrayChanged && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }

      /**
       * Walks the playlist and brings each tracked cache entry in line with the file system and
       * with the player, and returns whether any entry changed.
       */
      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist currentPlaylist = activity.playlist;
         boolean arrayChanged = false;

         if (currentPlaylist != null && activity.audioCacheService != null)
         {
            // allowAutoDelete controls whether cached flags and DOWNLOADED entries are kept;
            // persistQueue controls whether QUEUED entries are sent to download again.
            boolean allowAutoDelete = CacheSettings.isCacheEnabled();
            boolean persistQueue = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null)
            {
               boolean matchingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When another list is playing, the current item is AudioItem.empty(); currentTrack
               // matters below only together with matchingPlaylist.
               AudioItem currentItem = matchingPlaylist ?
                                       activity.audioService.getCurrentItem() : AudioItem.empty();

               int trackCount = activity.playlist.size();
               arrayChanged = false;
               for (int i = 0; i < trackCount && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     boolean currentTrack = item.isSameAs(currentItem);

                     if (activity.audioCacheService.isTracked(uri))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // A cached flag is kept only when auto delete is allowed and the file
                        // exists; otherwise the flag is cleared.
                        if (cacheItem.cached)
                        {
                           if (!(allowAutoDelete && activity.cachedFileExists(cacheItem.fileName)))
                           {
                              activity.audioCacheService.setFlag(uri, false);
                              arrayChanged = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (allowAutoDelete && activity.cachedFileExists(cacheItem.fileName))
                              activity.audioCacheService.setFlag(uri, true);
                           else
                              activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                           arrayChanged = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With persistQueue on, a QUEUED downloadable track that is not a live
                        // stream is downloaded again. A PLAYING or STREAMING entry that is no
                        // longer the service's current track becomes STOPPED.
                        if (persistQueue && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isDownloadable() && !item.type.isLiveStream())
                              activity.audioCacheService.download(item.uri);
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                  cacheState == CacheItem.CacheState.STREAMING) &&
                                 (!matchingPlaylist || !currentTrack))
                        {
                           activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                           arrayChanged = true;
                        }
                     }

                     // The current track follows the service: STREAMING or PLAYING while playing,
                     // PAUSED while paused, and untouched otherwise, because continue skips the
                     // arrayChanged update.
                     if (matchingPlaylist && currentTrack)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                              activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                           else
                              activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                        }
                        else
                        {
                           if (!activity.audioService.isPaused())
                              continue;
                           activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                        }
                        arrayChanged = true;
                     }
                  }
               }
            }
            else
            {
               // Without the player service, only the cached flag and the DOWNLOADED state are
               // checked. continue skips entries that are already consistent, so they do not count
               // as changes.
               int trackCount = activity.playlist.size();
               arrayChanged = false;
               for (int i = 0; i < trackCount && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     if (activity.audioCacheService.isTracked(uri))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.cached)
                        {
                           if (allowAutoDelete && activity.cachedFileExists(cacheItem.fileName))
                              continue;
                           activity.audioCacheService.setFlag(uri, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                              continue;
                           if (allowAutoDelete && activity.cachedFileExists(cacheItem.fileName))
                              activity.audioCacheService.setFlag(uri, true);
                           else
                              activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                        }
                        arrayChanged = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService service = activity.audioCacheService;
         }

         // The boxed result is passed to onPostExecute, which casts it back to Boolean.
         return new Boolean(arrayChanged);
      }

      @Override
      protected final void onCancelled()
      {
      }
   }
}
