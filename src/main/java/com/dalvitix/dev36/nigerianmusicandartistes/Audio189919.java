/*
 * Runs one audio playlist screen: it shows the tracks in a RecyclerView, drives AudioService
 * through start-service intents, and reflects the service's state changes that arrive as local
 * broadcasts. The playlist is either built directly from the Audio189919 resource arrays or, when
 * Playlist.isExpandable says so, loaded from or expanded into Audio189919_playlist.json by
 * Audio189919_PlaylistManager, whose results reach PlaylistManagerReceiver. Each loaded playlist
 * is handed to the service through syncServicePlaylist. onStart binds the service and registers
 * the receivers, and onStop saves, unbinds and unregisters them. The fields playlist,
 * audioService, statusText and the cached views are shared by the receivers, the button handlers
 * and refreshPlayerUi. Track-info dialogs and the permission chain before SetRingtoneService are
 * run through managed dialogs and request codes.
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
import android.content.res.Resources;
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
 * Serves as the adapter's click, item-click and context-menu listener; refreshPlaylistAdapter
 * passes this instance for all three roles when it creates the PlaylistAdapter.
 */
public class Audio189919 extends AndromoActivity
   implements View.OnClickListener,
      PlaylistAdapter.ContextMenuListener,
      PlaylistAdapter.ItemClickListener
{
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
    * instance state and compared with the no_track string to decide whether a title may be cleared
    * or replaced.
    */
   private String statusText;

   /**
    * Yields "audio_event" by lowercasing the activity type and appending a suffix.
    */
   private static String getEventName()                              // For Analytics
   {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected final String getActivityType()                     { return "Audio"; }

   private static boolean firstLaunch = true;

   /**
    * Obtained in onCreate, which runs before onStart, so it is set when onStart registers the
    * receivers and when onStop unregisters them.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * The three receiver fields are non-null only between onStart and onStop; onStart creates one
    * only when its field is null, so a receiver is not registered twice.
    */
   private AudioServiceReceiver audioReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;

   /**
    * Turns service broadcasts (state, position, now-playing text, error) into seek bar, button,
    * title and blink updates, but only while this screen's playlist is the one the service holds.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();

         // Broadcasts about a playlist from another screen, or arriving before the service is
         // bound, leave this UI untouched.
         if (!isPlayingPlaylist())
            return;

         // Playback state
         if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action))
         {
            // The state name is turned into an enum below; Enum.valueOf throws if the name is not
            // a PlaybackState constant, and throws NullPointerException if the extra is missing.
            final String s = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
            intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

            AudioService.PlaybackState state = Enum.valueOf(AudioService.PlaybackState.class, s);

            switch (state)
            {
               // Preparing: the title comes from the service, the pause button shows at once and
               // the bar and time restart from zero before the track's duration is known.
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopTitleBlink();

                  // Resets progress bar
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;

               // Playing: refreshPlayerUi sets the bar's maximum to the track duration and
               // schedules progressUpdater, so position updates start.
               case Playing:
                  refreshPlayerUi();
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  break;

               // Paused: the play button returns and the current-time view starts blinking through
               // blinkTimer.
               case Paused:
                  updatePlayPauseButtons(false);
                  startTitleBlink();
                  break;

               // Stopped: onStop sets seekBar to null, so the bar may need to be looked up again
               // before it is reset.
               case Stopped:
                  // Resets progress bar
                  if (seekBar == null)
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");

                  updatePlayPauseButtons(false);
                  // A stopped player shows the time without blinking, the same as the no-track state
                  // in refreshPlayerUi.
                  stopTitleBlink();

                  // Clears the title unless it shows that there is no track.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;

               default:
                  break;
            }

            // Rebinds every row so each row can show the new playback state; recyclerView is
            // assumed to exist, as onCreate set it.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }

         // Seek position
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action))
         {
            // The position is in the same unit as getDuration, which refreshPlayerUi uses as the
            // bar's maximum, so it can be set directly as progress.
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         }

         // Now playing text.
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // A null or empty text is replaced by the no_track string, so the title never goes
            // blank from this broadcast alone.
            String newText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
            if (newText == null || newText.length() == 0)
            {
               newText = getString(R.string.no_track);
            }
            else
            {
               // If we are stopped, then ignore this.
               if (audioService != null)
               {
                  // When the service is stopped, real text is dropped and the title blanked,
                  // unless the title already says there is no track, in which case that message is
                  // kept.
                  if (audioService.getState() == AudioService.PlaybackState.Stopped)
                  {
                     // Clears it unless the title shows that there is no track.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        newText = "";
                  }
               }
            }
            setTrackTitle(newText);
         }

         else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action))
         {
         }

         // Error message.
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action))
         {
            // The error message replaces the track title and, through setTrackTitle, becomes the
            // saved statusText.
            final String s = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
            if (s != null)
               setTrackTitle(s);
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();

         if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Receives the results of Audio189919_PlaylistManager: a loaded or expanded playlist is
    * adopted, a missing saved playlist triggers an expansion, and an expansion error ends the
    * refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the playlist field is replaced, so it compares the service with the
            // old playlist; it is also true when the service holds no playlist at all.
            boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

            // The modes are read from preferences before the replacement, so the user's current
            // repeat and shuffle choice overrides whatever modes the loaded file carried.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The manager hands the result over through a static field rather than the intent
            // extras.
            Playlist loadedPlaylist = Audio189919_PlaylistManager.getPlaylist();

            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Called after the playlist field is assigned; syncServicePlaylist relies on the
               // field already holding the loaded playlist.
               syncServicePlaylist(playlist);

               refreshPlaylistAdapter();
               refreshModeIcons();

               // Saves playlist to file from which it was loaded.
               savePlaylist();

               // If the service was on this screen's playlist, or had none, it gets the new object
               // and is told to start from position 0.
               if (isPlayingPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               // Refreshes current play status.
               refreshPlayerUi();

               // Ensures correct state of title blink.
               if (audioService != null && isPlayingPlaylist())
               {
                  // Restarts the blink because refreshPlayerUi may have stopped it while the
                  // service is still paused.
                  if (audioService.getState() == AudioService.PlaybackState.Paused)
                     startTitleBlink();
               }
            }
         }
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // If there is no saved playlist then expands it.
            requestPlaylistExpand();
         }
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same as loaded except that it does not save it.
            boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

            // Same adoption as for a loaded playlist, without saving, without refreshPlayerUi and
            // without the blink check.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio189919_PlaylistManager.getPlaylist();

            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshPlaylistAdapter();
               refreshModeIcons();

               if (isPlayingPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            // Runs even when the manager returned no playlist, so the spinner started by
            // requestPlaylistExpand does not keep spinning.
            stopRefreshSpinner();
         }
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189919.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status name is parsed with PlaylistStatus.valueOf, which throws for a name that
            // is not one of its constants.
            String s = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
            if (s != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(s);
               switch (status)
               {
                  case ERROR_SAVING:
                     break;
                  case ERROR_LOADING:
                     break;
                  // Only expansion errors end the spinner, as loading and saving do not start it;
                  // the other statuses are ignored here.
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

   // Hands the loaded playlist to the audio service, keeping its current track and playback state.
   private void syncServicePlaylist(Playlist loadedPlaylist)
   {
      // Nothing happens until the service is bound; with a bound service that has no playlist yet,
      // the loaded one is simply handed over at the end.
      if (audioService != null && loadedPlaylist != null)
      {
         Playlist oldPlaylist = audioService.getPlaylist();
         if (oldPlaylist != null)
         {
            Playlist.prepare();

            // At both call sites the playlist field was already set to loadedPlaylist, so this
            // compares the service's playlist with the newly loaded one.
            if (!oldPlaylist.matches((Object) playlist))
            {
               // A service busy with some other playlist keeps it; the early return also skips the
               // setPlaylist call at the end.
               if (!oldPlaylist.isSamePlaylist(loadedPlaylist))
                  return;

               // Attempts to restore index based on playback state.
               int index = oldPlaylist.getCurrentIndex();
               // The old index is kept when it still points at the item the service is playing;
               // otherwise the playing item is searched for in the new list.
               if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     // First tries to match by item.
                     index = loadedPlaylist.indexOf(currentItem);

                     // An item object that was rebuilt by the reload may not be found by indexOf,
                     // so a second search matches by URI, e.g. a track re-expanded under the same
                     // URL but as a new AudioItem.
                     if (index == -1)
                     {
                        // Now tries by matching URL.
                        index = loadedPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }

               // When neither search finds the track, index is -1 and the loaded playlist keeps
               // its own current index.
               if (loadedPlaylist.isValidIndex(index))
                  loadedPlaylist.setCurrentIndex(index);
            }

            // Copies the live state so a later savePlaylistState or savePlaylist records what the
            // service is actually doing.
            loadedPlaylist.playerState = audioService.getState();
         }

         // Reached when the service had no playlist, when its playlist matched, or after the index
         // was restored; the new object replaces it and playback is told to start from position 0.
         audioService.setPlaylist(loadedPlaylist);
         audioService.startPosition = 0;
      }
   }

   @Override
   public final String[] getActivityClasses()
   {
      final Resources r = getResources();
      // The class names come from a resource string array rather than from code.
      return r.getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityTitle()
   {
      return getString(R.string.Audio189919_activity_title);
   }

   @Override
   protected final boolean resolveTheme()
   {
      // Delegates to the static ThemeResolver, passing "none" as its argument.
      return adHelper.resolve(this, "none");
   }

   @Override
   protected final void setContentLayout()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Static, so one resolver is shared by every instance of this activity.
    */
   private static AndromoActivity.ThemeResolver adHelper = new AndromoActivity.ThemeResolver();

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Index passed to TrackNames.getName when a share has no other text.
    */
   int currentListIndex = -1;

   /**
    * True when the track resources call for expansion through the playlist manager; it is restored
    * from instance state and decides whether onRestart reloads and onStop saves the playlist file.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first playlist adopted with a bound service starts at track 0; onCreate sets
    * it to false.
    */
   private boolean startPlaybackOnLoad;
   private Playlist playlist;

   /**
    * Request code (one of the sound GROUP_ values) and track index of a ringtone-type action
    * waiting for permission; -1 means none, and both survive the settings-screen round trip to
    * onActivityResult.
    */
   private int pendingPermissionRequest = -1;
   private int pendingItemIndex = -1;

   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * A single Toast is reused, so quick mode toggles replace its text instead of stacking several
    * messages.
    */
   private Toast statusToast = null;

   /**
    * Starting tint values; applyThemeColors replaces them in onCreate when a toolbar theme or an
    * explicit colour is available.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The base class must run first so the content layout exists before the views below are
      // looked up.
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setActivityTitle(R.string.Audio189919_activity_title);

      // Inflates the music controls.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      // Some layouts may have no stub; when inflation yields nothing the stub is hidden instead.
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID lets the inflated root keep the id from its own layout, so later lookups by
         // R.id.music_controls find the controls container itself.
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null)
            stub.setVisibility(View.GONE);
      }

      // The play and pause buttons are cached in fields and reused by updatePlayPauseButtons; the
      // other buttons are only given click listeners.
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.next);
      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null)
         button.setOnClickListener(this);

      // The layout must contain R.id.recycler; a missing view would throw on the next line, and
      // many handlers later assume this field is set.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // True, if track info was shown or being fetched.
      boolean trackInfoPending;
      // Restores the state that onSaveInstanceState wrote, so a rotation keeps the track-info
      // dialog, the title and the refresh menu behaviour.
      if (savedInstanceState != null)
      {
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A saved pendingItem means a track-info lookup was running, so a fresh playlist load is
         // treated as if the dialog were open.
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
         // Shows the saved title before the service reconnects, so the title is not blank in the
         // meantime.
         if (statusText != null)
            setTrackTitle(statusText);

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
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
         // The intent's value is used only on first creation; after recreation the saved value,
         // reset to -1 once the track was played, keeps a rotation from starting it again.
         autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      startPlaybackOnLoad = false;

      // When the manager is already loading or expanding, its result will reach
      // PlaylistManagerReceiver, so no second request is sent.
      if (!Audio189919_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio189919_track_types, R.array.Audio189919_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // Loads with a maximum age of 86,400,000 ms (24 hours), or passes 0 instead when the
            // track-info dialog is shown or being fetched.
            loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         }
         else
         {
            // Builds the playlist directly from the four resource arrays, using the same path and
            // id as requestPlaylistExpand, so both ways yield playlists with equal identity
            // fields.
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            playlistBuilder.path = "Audio189919/playlist_555693_214224_189919";
            Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this,
                  R.array.Audio189919_track_files,
                  R.array.Audio189919_track_titles,
                  R.array.Audio189919_track_descriptions,
                  R.array.Audio189919_track_types);
            tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            tracksBuilder.shuffleMode = getShuffleMode();
            tracksBuilder.repeatMode = getRepeatMode();
            tracksBuilder.id = getClass().getName();
            playlist = tracksBuilder.build();

            // The adapter is set up only in this branch; for expandable playlists it is set up
            // when the manager's broadcast arrives.
            refreshPlaylistAdapter();
         }
      }
      else
      {
         // Without saved state the flags are worked out again; with saved state they were already
         // restored above.
         if (savedInstanceState == null)
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio189919_track_types, R.array.Audio189919_track_files);

         // The options menu may not exist yet; startRefreshSpinner then records
         // startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
         if (Audio189919_PlaylistManager.isExpanding(this))
            startRefreshSpinner();
      }

      // The volume keys now change the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         rotation = display.getRotation();

      // -1 means no explicit colour, so applyThemeColors(int) takes its colour from the toolbar
      // theme.
      applyThemeColors(-1);
   }

   @Override
   protected final void applyThemeColors(int primary, int secondary)
   {
      // -1 means no new background colour; the controls keep their current background and only the
      // button tints are updated.
      if (primary != -1)
      {
         controlsBackgroundColor = primary;

         // If toolbar color is specified, then use it.
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         // R.id.music_controls here finds the inflated controls root, which kept that id through
         // setInflatedId(View.NO_ID).
         if (musicControls != null)
            musicControls.setBackgroundColor(controlsBackgroundColor);
      }

      // Colors music buttons.
      applyThemeColors(secondary);
   }

   private void applyThemeColors(int secondary)
   {
      // With -1 the primary tint is the toolbar theme's foreground colour; with no toolbar theme
      // the previous primaryColor stays.
      if (secondary == -1)
      {
         final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
            primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
      else
      {
         primaryColor = secondary;
      }

      // The secondary tint defaults to the primary tint and is then derived from it by ThemeUtils
      // when a toolbar theme exists.
      secondaryColor = primaryColor;

      // Overrides with base color theme, if defined.
      final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
         secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);

      // Play, pause, previous, next, the title and both time views use the primary tint; shuffle
      // and repeat use the secondary one until updateShuffleIcon or updateRepeatIcon retint them
      // by mode.
      ImageView icon = (ImageView) findViewById(R.id.play);
      if (icon != null)
         icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      icon = (ImageView) findViewById(R.id.pause);
      if (icon != null)
         icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null)
         textView.setTextColor(primaryColor);

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null)
         textView.setTextColor(primaryColor);

      icon = (ImageView) findViewById(R.id.prev);
      if (icon != null)
         icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      icon = (ImageView) findViewById(R.id.next);
      if (icon != null)
         icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      icon = (ImageView) findViewById(R.id.indicator_shuffle);
      if (icon != null)
         icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

      icon = (ImageView) findViewById(R.id.indicator_repeat);
      if (icon != null)
         icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null)
         textView.setTextColor(primaryColor);
   }

   /**
    * serviceBound is set by onServiceConnected; bindingService marks a bind request already made;
    * onStart binds only when both are false, and onStop clears both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean bindingService = false;

   /**
    * Null until onServiceConnected gives it a value, and set to null again in onDestroy; most
    * handlers check it before sending intents.
    */
   private AudioService audioService;
   private ServiceConnection playbackConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // The service's binder must be a ServiceBinder; the service object is taken from its
         // serviceRef.
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         // Runs first so the seek bar, buttons and title reflect the service before the playlist
         // is reconciled.
         refreshPlayerUi();

         // Updates UI when player is paused.
         if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            startTitleBlink();

         if (playlist != null && audioService != null)
         {
            // Three cases: the service holds this same playlist, the service holds nothing or an
            // empty list, or it holds a different non-empty playlist, which is left alone.
            Playlist p = audioService.getPlaylist();

            if (p != null && p.size() != 0)
            {
               if (playlist.isSamePlaylist(p))
               {
                  // Keeps the service's version of the matching playlist.
                  playlist = p;
                  audioService.startPosition = 0;

                  audioService.setAutoResume(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(p);
                  }
               }
            }
            else
            {
               // An idle service gets this screen's playlist, without auto-resume, so the next
               // play request uses it.
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;

               audioService.setAutoResume(false);
            }

            // A track requested by the launching intent takes priority over startPlaybackOnLoad;
            // both are cleared so the request runs only once.
            if (autoPlayTrack >= 0)
            {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               startPlaybackOnLoad = false;
            }
            else if (startPlaybackOnLoad)
            {
               playTrackAt(0);
               startPlaybackOnLoad = false;
            }
         }

         // Initializes shuffle and repeat states.
         refreshModeIcons();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         // Only the flag is cleared; audioService keeps its last value.
         serviceBound = false;
      }
   };

   private boolean cacheServiceBound;

   private AudioCacheService audioCacheService;
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.serviceRef.get();
         cacheServiceBound = true;

         // The cache file is switched first, then mergeAndDelete is given this screen's own cache
         // file name.
         audioCacheService.switchTo("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio189919_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         cacheServiceBound = false;
         // Clears the TrackInfoLoader field along with the flag.
         serviceBinding = null;
      }
   };

   private SharedPreferences getAudioPreferences()
   {
      // A fixed preferences name, so every screen that opens it shares the stored repeat and
      // shuffle modes.
      return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Applies the mode to the service, the playlist, the repeat icon and the preferences, in that
    * order, then shows msg as a toast when it is non-empty.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String msg)
   {
      // Updates the service if it is running.
      if (audioService != null)
         audioService.setRepeatMode(mode);

      // Updates the playlist.
      if (playlist != null)
         playlist.repeatMode = mode;

      // Updates the toolbar repeat icon/color.
      updateRepeatIcon(mode);

      // Saves the repeat mode to preferences.
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            // commit writes synchronously, so an immediate getRepeatMode reads the new value.
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0)
         showToast(msg);
   }

   /**
    * Applies the mode to the local playlist and the service's playlist, updates the icon, stores
    * the mode and shows msg as a toast when it is non-empty.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
   {
      // Updates the playlist.
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      // Updates the service if it is running.
      Playlist p = null;
      if (audioService != null)
         p = audioService.getPlaylist();
      if (p != null)
      {
         p.shuffleMode = mode;
         // The service's playlist is reshuffled only when there is no local playlist or
         // hasSameOrder reports an order different from the one just set locally.
         if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist == null || !p.hasSameOrder(playlist)))
            p.shuffle();
      }

      // Updates the toolbar shuffle icon/color.
      updateShuffleIcon(mode);

      // Saves the shuffle mode to preferences.
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // The shuffle mode is stored under the key PLAYLIST_MODE, which getShuffleMode reads
            // back.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0)
         showToast(msg);
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;

      // First tries to get the repeat mode from preferences.
      SharedPreferences prefs = getAudioPreferences();
      // A missing key yields OFF; valueOf throws for a stored name that is no longer a RepeatMode
      // constant, so the fallback below runs only when no preferences object was returned.
      if (prefs != null)
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

      // Maybe there are default settings specified in the playlist.
      if (repeatMode == null)
      {
         // Falls back to the playlist, then the service, then OFF.
         if (playlist != null)
            repeatMode = playlist.repeatMode;
         else if (audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;

      // First tries to get the shuffle mode from preferences.
      SharedPreferences prefs = getAudioPreferences();
      // A missing key yields SEQUENTIAL; as with repeat, the fallback chain is reached only
      // without a preferences object.
      if (prefs != null)
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

      // Maybe there is a default shuffle mode specified in the playlist.
      if (shuffleMode == null)
      {
         if (playlist != null)
            shuffleMode = playlist.shuffleMode;
         else if (audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   private void refreshModeIcons()
   {
      // Both icons follow the stored modes rather than the playlist's fields.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
   }

   /**
    * Saves the list scroll position, the playlist's player state and its current track to this
    * activity's own preferences, which refreshPlaylistAdapter reads back.
    */
   private void savePlaylistState()
   {
      // Save the list state.
      if (layoutManager != null)
      {
         // -1 means no row is completely visible, e.g. an empty list or one row taller than the
         // screen, so 0 is stored.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (index == -1)
            index = 0;

         // Saves list position, playback state and current track.
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", index);
               if (playlist != null)
               {
                  // playerState must be non-null here, as name() is called on it.
                  editor.putString("playerState", playlist.playerState.name());
                  // getCurrentIndex() may be -1 when no track is selected.
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Builds the action bar menu: the share item is pinned to the bar or removed, and the refresh
    * item is kept only for playlists that can be refreshed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareIcon)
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
      {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction)
      {
         // Keeps the refresh item so startRefreshSpinner and stopRefreshSpinner can expand and
         // collapse its action view.
         refreshMenuItem = menu.findItem(R.id.refresh);

         // A refresh started before the menu existed is shown now that the item is available.
         if (startProgressWhenReady)
            startRefreshSpinner();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // The base class finishes the menu with the same inflater.
      return super.createOptionsMenu(inflater, menu);
   }

   /**
    * Marks the submenu entries matching the stored modes each time the menu is shown.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item;
      SubMenu subMenu;

      // Shuffle mode
      if (null != (item = menu.findItem(R.id.shuffle_mode)) && null != (subMenu = item.getSubMenu()))
      {
         // Toggles checked state.
         item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
               R.id.shuffle_mode_off : R.id.shuffle_mode_on);
         if (item != null)
            item.setChecked(true);
      }

      // Repeat mode
      if (null != (item = menu.findItem(R.id.repeat_mode)) && null != (subMenu = item.getSubMenu()))
      {
         // ONE_TRACK selects the single entry, ALL_TRACKS the all entry, and any other mode the
         // off entry.
         Playlist.RepeatMode repeat = getRepeatMode();
         int id = R.id.repeat_mode_off;

         switch (repeat)
         {
            case ONE_TRACK:
               id = R.id.repeat_mode_single;
               break;

            case ALL_TRACKS:
               id = R.id.repeat_mode_all;
               break;

            default:
               break;
         }

         item = subMenu.findItem(id);
         if (item != null)
            item.setChecked(true);
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem)
   {
      // Selections left unhandled, or the shuffle entries that set handled to false, are also
      // passed to the base class at the end.
      boolean handled = true;

      String shareMessage = "";
      boolean showShareDialog = false;

      switch (menuItem.getItemId())
      {
         case R.id.refresh:
            // Saves the scroll position first, so refreshPlaylistAdapter can restore it when the
            // expanded playlist arrives.
            savePlaylistState();

            // Requests background expansion of playlist.
            requestPlaylistExpand();

            // Analytics.
            getEventName();
            getString(R.string.Audio189919_activity_title);
            // The refresh is tracked twice, once with this screen's label and once without a
            // label.
            Analytics.trackEvent("Audio", "Refresh", "Audio189919");
            Analytics.trackEvent("Audio", "Refresh", null);
            break;

         case R.id.share:
            shareMessage = "";

            // If playing, then adds now-playing text.
            if (audioService != null && audioService.hasTrack())
            {
               // The formatted now-playing text comes first and the URI is appended after it with
               // a space, outside the formatted string, e.g. listening_to("Song") followed by " "
               // and the item's URI.
               String nowPlaying = audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                  shareMessage = getString(R.string.listening_to, nowPlaying);

               // Adds link.
               AudioItem item = audioService.getCurrentItem();
               if (item != null && item.hasShareableUri())
                  shareMessage += (shareMessage.length() > 0 ? " " : "") + item.uri;
            }

            // Otherwise use saved info.
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               // Without a service track, the playlist's current item is described by
               // buildShareText.
               shareMessage = buildShareText(playlist.getCurrentItem());
            }

            // Falls back to a default message.
            if (shareMessage.length() == 0)
               shareMessage = getString(R.string.listening_to, TrackNames.getName(this, currentListIndex));

            showShareDialog = true;
            break;

         case R.id.goto_current_track:
            // This entry only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

         // Without a playlist the repeat entries are left to the base class.
         case R.id.repeat_mode_off:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
               handled = false;
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
               handled = false;
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
               handled = false;
            break;

         // Shuffle changes are applied even without a playlist, and the base class still receives
         // the selection because handled stays false.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

         case R.id.stop:
            // The service's own stop action is sent to its class, so the service stops itself
            // whichever player is in use.
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;

         default:
            handled = false;
            break;
      }

      if (showShareDialog)
      {
         // Shows system share dialog.
         final Intent intent = new Intent(Intent.ACTION_SEND);
         // The text is sent with a plain ACTION_SEND intent, not wrapped in a chooser.
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
         startActivity(intent);
      }

      // The base class is consulted only when this screen did not handle the selection.
      return handled || super.onOptionsItemSelected(menuItem);
   }

   /**
    * Points the list at the current playlist, restores the saved scroll position, then starts a
    * requested track if the service is free to play it.
    */
   private void refreshPlaylistAdapter()
   {
      if (recyclerView == null)
         return;

      if (recyclerView.getAdapter() == null)
      {
         // The adapter is created once with this activity as all three listeners; later calls only
         // swap its playlist.
         RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio189919);
         recyclerView.setAdapter(adapter);
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      // Restores scroll state after a load (or expand).
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
         // Scrolls to the position savePlaylistState stored, or 0 when nothing was stored.
         int listIndex = preferences.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }

      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            // Current playlist doesn't match previous?
            final boolean mix = !playlist.isSamePlaylist(audioService.getPlaylist());
            // Plays only if the service is stopped, or paused on a different playlist; e.g.
            // autoPlayTrack 3 with the service paused on this same playlist plays nothing, though
            // the request is still cleared.
            if (audioService.isStopped() || (audioService.isPaused() && mix))
               playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else if (startPlaybackOnLoad)
         {
            // Current playlist doesn't match previous?
            final boolean mix = !playlist.isSamePlaylist(audioService.getPlaylist());
            // Same rule for startPlaybackOnLoad, starting from track 0.
            if (audioService.isStopped() || (audioService.isPaused() && mix))
               playTrackAt(0);
         }
         else
         {
            // Nothing to start.
            return;
         }
         // Reached only from the two branches above; the else branch returns before it.
         startPlaybackOnLoad = false;
      }
   }

   @Override
   public final void onItemClick(int position)
   {
      // Negative positions are ignored and no play event is recorded.
      if (position < 0)
         return;

      playTrackAt(position);

      // Analytics.
      getEventName();
      getString(R.string.Audio189919_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio189919");
   }

   /**
    * Selects index in the playlist and, when the adapter has an item there and the service is
    * available, hands the playlist to the service and starts that track.
    */
   private void playTrackAt(int index)
   {
      if (playlist != null)
         playlist.setCurrentIndex(index);

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // Nothing is sent when there is no adapter, no item at that index or no service yet; the
      // playlist's current index has already changed by then.
      if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoResume(false);

         // The track index travels in the intent extra, and the service is given this screen's
         // playlist just before.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
         startService(intent);

         // Forces setTrackTitle to look the title view up again on its next call.
         titleView = null;

         if (!serviceBound)
         {
            bindingService = true;
            // Binds with the same play intent; refreshPlayerUi then runs from onServiceConnected
            // instead of here.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         refreshPlayerUi();
      }
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
   {
      // Invalid indexes produce no menu entries at all.
      if (playlist == null || !playlist.isValidIndex(index))
         return;

      AudioItem item = playlist.getItem(index);

      if (item != null)
      {
         contextMenu.setHeaderTitle(item.title);
         // Each entry's item id is the track index and its group id the action, which
         // onContextItemSelected reads back.
         contextMenu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
         contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // With the flags as declared, only the track-info and share entries are added; a ringtone
      // entry also needs a device with telephony.
      if (allowRingtone && isPhoneCapable())
         contextMenu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

      if (allowNotificationSound)
         contextMenu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);

      if (allowAlarmSound)
         contextMenu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

      if (allowShare)
         contextMenu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
   }

   /**
    * Background colour of the music controls, set when applyThemeColors gets an explicit primary
    * colour.
    */
   private int controlsBackgroundColor;

   private boolean allowRingtone = false;
   private boolean allowNotificationSound = false;
   private boolean allowAlarmSound = false;
   private boolean allowShare = true;
   private boolean showShareIcon = true;

   /**
    * Maps the three SOUND_ constants to their display names; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int type)
   {
      String s = null;
      switch (type)
      {
         case SOUND_ALARM:
            s = getString(R.string.alarm_sound);
            break;
         case SOUND_NOTIFICATION:
            s = getString(R.string.notification_sound);
            break;
         case SOUND_RINGTONE:
            s = getString(R.string.ringtone);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return s;
   }

   /**
    * Track to start once the service and playlist are ready; -1 means none. onServiceConnected or
    * refreshPlaylistAdapter consumes it, and onSaveInstanceState keeps it.
    */
   private int autoPlayTrack = -1;

   private boolean isPlayingPlaylist()
   {
      // True when the service's playlist is this screen's playlist by isSamePlaylist, whether or
      // not audio is actually playing.
      return (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
   }

   /**
    * Checks, in order, mounted external storage, a playlist, a valid item, a non-live item and
    * telephony for ringtones, showing a message for the first failure; otherwise
    * SetRingtoneService is started, and its result broadcasts go to SetRingtoneReceiver.
    */
   private void setAsSound(int itemIndex, int type)
   {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         if (playlist == null)
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
         }

         // An out-of-range index gives null here and therefore the could-not-get-item message.
         AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
         if (item == null)
         {
            Toast.makeText(Audio189919.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
         else if (item.type.isLiveStream())
         {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
         }

         // Is WiFi-only device?
         else if (!isPhoneCapable() && type == SOUND_RINGTONE)
         {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
         }

         final Intent intent = new Intent(this, SetRingtoneService.class);
         intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
         // The playlist folder is sent along with the item.
         intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
         intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
         startService(intent);
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   private boolean isPhoneCapable()
   {
      final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A device without a TelephonyManager counts as phone capable; only PHONE_TYPE_NONE rules it
      // out.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Title "Song", album "A", artist "B" gives "Song (A, B)". A playable item then adds " " and
    * its URL, and the whole text is wrapped in listening_to. Without a title the URL alone is
    * used; with neither, the result is empty.
    */
   private String buildShareText(AudioItem item)
   {
      String shareMessage = "";
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            boolean haveAlbum = false;
            boolean haveArtist = false;
            boolean haveYear = false;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            haveAlbum = album != null && album.length() > 0;
            haveArtist = artist != null && artist.length() > 0;
            haveYear = year != null && year.length() > 0;

            // The parentheses are added only when at least one of album, artist and year is
            // present.
            if (haveAlbum || haveArtist || haveYear)
            {
               title += " (";

               if (haveAlbum)
               {
                  title += album;
                  if (haveArtist)
                  {
                     title += ", " + artist;
                  }
                  if (haveYear)
                  {
                     title += ", " + year;
                  }
               }
               else if (haveArtist)
               {
                  title += artist;
                  if (haveYear)
                  {
                     title += ", " + year;
                  }
               }
               else if (haveYear)
               {
                  // With only a year, title "Song" and year "Y" gives "Song (Y)"; with artist and
                  // year it gives "Song (B, Y)".
                  title += year;
               }

               title += ")";
            }

            if (item.hasShareableUri())
            {
               // The title is non-empty here, so the space is always inserted before the URI.
               shareMessage = title + (title.length() > 0 ? " " : "") + item.uri;
            }
            else
            {
               shareMessage = title;
            }
         }
         else
         {
            // Uses URL as the message.
            String url = item.uri;
            // An item with neither title nor URI leaves the message empty.
            if (url != null && url.length() > 0)
               shareMessage = item.uri;
         }
      }

      // An empty result is returned unformatted so callers can detect it and use their own
      // fallback text.
      return shareMessage.length() > 0 ? getString(R.string.listening_to, shareMessage) : "";
   }

   @Override
   public void onClick(View view)
   {
      // Each button sends an action intent to the service; previous and next only move the local
      // selection when the service is busy elsewhere or not yet bound.
      if (view != null)
      {
         int id = view.getId();

         if (id == R.id.play)
         {
            // Play does nothing until the service is bound.
            if (audioService != null)
            {
               // Hands the playlist to the service.
               audioService.setPlaylist(playlist);
               // Handing over the playlist first means the service plays this screen's list even
               // if it was on another playlist.
               audioService.startPosition = 0;

               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // getCurrentIndex() is passed as it is, including -1 when nothing is selected.
               intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
               // Player type 0 is sent here as in the other play intents of this class.
               intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
               startService(intent);

               // Analytics.
               getEventName();
               getString(R.string.Audio189919_activity_title);
               Analytics.trackEvent("Audio", "Play", "Audio189919");
            }
         }

         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev)
         {
            // With the service on another playlist or not bound, only the local selection moves
            // and no audio starts.
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               // The new selection shows in the list after the rows are rebound.
               playlist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               // A manual advance, as opposed to one at the end of a track.
               playlist.next(Playlist.AdvanceReason.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }

         else if (id == R.id.indicator_shuffle)
         {
            // Toggles shuffle mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }

         else if (id == R.id.indicator_repeat)
         {
            // Progresses through repeat modes:  Off > One > All > Off.
            Playlist.RepeatMode mode = getRepeatMode();
            // Any mode other than the three listed leaves the repeat mode unchanged.
            switch (mode)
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
   }

   @Override
   protected void onStart()
   {
      // The base class runs before the binding and receiver registration below.
      super.onStart();

      // Applies player preference.
      playerType = PodcastPreferences.getPlayerType(this);

      // The flags prevent a second bind while one is bound or still pending.
      if (!serviceBound && !bindingService)
      {
         bindingService = true;

         // The start action and player type travel with the bind intent.
         Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);

         intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

         // BIND_AUTO_CREATE creates the service if it is not running, so audioService is set once
         // onServiceConnected runs.
         bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioReceiver == null)
      {
         // The five service actions handled by AudioServiceReceiver.
         IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         // Registered through LocalBroadcastManager, so only broadcasts sent through it inside
         // this app process are received.
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
            localBroadcastManager.registerReceiver(audioReceiver, filter);
      }

      if (ringtoneReceiver == null)
      {
         // The ringtone service's result and error actions.
         IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }

      if (playlistReceiver == null)
      {
         // The five playlist manager results handled by PlaylistManagerReceiver.
         IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio189919.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189919.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189919.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }

      // Updates title, play (xor pause) button, and seek bar.
      refreshPlayerUi();
   }

   // Displays the play and pause buttons.
   private void updatePlayPauseButtons(boolean playing)
   {
      // The pause button shows only when playing and the service is on this screen's playlist;
      // e.g. a service playing another screen's list leaves the play button visible here.
      boolean isPlaying = (playing && isPlayingPlaylist());

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
      {
         // Exactly one of the two buttons is visible whenever both exist.
         if (isPlaying)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (isPlaying)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   private void updateShuffleIcon(Playlist.ShuffleMode mode)
   {
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         // SHUFFLE keeps the current drawable and uses the primary tint; SEQUENTIAL and other
         // values reset the drawable and use the secondary tint.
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

   private void updateRepeatIcon(Playlist.RepeatMode mode)
   {
      ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         // ONE_TRACK uses the repeat-one drawable; OFF and other values get the secondary tint,
         // ONE_TRACK and ALL_TRACKS end with the primary tint.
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

   private void showToast(String s)
   {
      if (s != null && s.length() > 0)
      {
         // The Toast is created once with empty text and reused afterwards.
         if (statusToast == null)
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (statusToast != null)
         {
            statusToast.setText(s);
            statusToast.show();
         }
      }
   }

   /**
    * Views are looked up on first use and cached; onStop and playTrackAt reset titleView so it is
    * looked up again.
    */
   private TextView totalTimeView;
   private TextView currentTimeView;
   private TextView titleView;

   private void setTotalTime(String s)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(s);
   }

   private void setCurrentTime(String s)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(s);
   }

   private void setTrackTitle(String s)
   {
      // statusText is updated before the view lookup, so it records the text even when no title
      // view exists.
      statusText = s;
      if (titleView == null)
         titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null)
         titleView.setText(s);
   }

   private ImageButton playButton;
   private ImageButton pauseButton;

   private SeekBar seekBar;

   /**
    * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
    * reads it and onSaveInstanceState keeps it.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with the
    * instance state.
    */
   private boolean needRefreshAction;

   private void startRefreshSpinner()
   {
      // Expands the refresh item's action view when the item exists; otherwise the request is
      // stored for onCreateOptionsMenu.
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   /**
    * Null before the menu is built or when the refresh item was removed.
    */
   private MenuItem refreshMenuItem;

   /**
    * Collapses the action view if present and clears any stored request either way.
    */
   private void stopRefreshSpinner()
   {
      if (refreshMenuItem != null)
         MenuItemCompat.collapseActionView(refreshMenuItem);
      startProgressWhenReady = false;
   }

   // Updates the seek bar and the current time while playing.
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         // Reads the position from the service, updates the bar and time, and posts itself again
         // 1000 ms later while the service is playing; once playback stops the chain ends.
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getCurrentPosition();
               // -1 means the service has no position; ProgressBar clamps the -1 progress to 0 and
               // the time shows 0:00.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying())
                  seekBar.postDelayed(Audio189919.this.progressUpdater, 1000);
            }
         }
      }
   };

   private void refreshPlayerUi()
   {
      // The seek bar is looked up again on every call, since onStop sets the field to null.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar == null)
         return;

      // The controls are active only when the service is bound and on this screen's playlist.
      if (audioService != null && isPlayingPlaylist())
      {
         seekBar.setEnabled(true);

         if (audioService.hasTrack())
         {
            // The bar's maximum is the track duration, so positions from the service and from
            // POSITION_CHANGED map directly onto it.
            seekBar.setMax(audioService.getDuration());

            // If we're coming back into the activity, then put the current track in place.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            // -1 means the duration is unknown; the total then shows 0:00.
            if (duration != -1)
               setTotalTime(TimeFormatter.format(duration));
            else
               setTotalTime("0:00");

            // Starts the once-per-second progress updates; progressUpdater keeps posting itself
            // only while the service reports playing.
            if (audioService.isPlaying())
               seekBar.postDelayed(progressUpdater, 1000);
         }
         else
         {
            seekBar.setProgress(0);
         }

         // A new listener is installed on every refresh.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
               // Only user drags seek; progress set by code also calls this method, but fromUser
               // is then false.
               if (fromUser && audioService != null)
               {
                  if (isPlayingPlaylist())
                  {
                     // Seeking needs the service to be on this playlist; the time text follows the
                     // drag in either case.
                     audioService.seekTo(progress);
                  }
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
         // The inactive state: disabled bar at zero, play button, both times 0:00, the no-track
         // title and no blinking.
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTime("0:00");
         setTotalTime("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopTitleBlink();

         // Removes playing icon.
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null)
            adapter.notifyDataSetChanged();
      }
   }

   private boolean retainingConfig;
   /**
    * True while the track-info dialog is meant to be shown; the dialog's OK and cancel handlers
    * clear it, and it is saved across recreation.
    */
   boolean showingTrackInfo;

   private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
   {
      // The lookup is finished, so the task and pending item are dropped before the dialog content
      // is built.
      infoTask = null;
      pendingItem = null;

      if (handler != null)
      {
         // The dialog work is posted to the handler, which runs it on the thread that created the
         // activity, whatever thread delivered the metadata.
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // The progress dialog is removed rather than dismissed, so the next track-info
               // request creates it afresh.
               removeDialog(DIALOG_PROGRESS);

               // Null metadata, or the value TrackMetadata2.empty() returns (compared by
               // reference), shows only the item title.
               if (metadata == null || metadata == TrackMetadata2.empty())
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               else
               {
                  final String s = System.getProperty("line.separator");

                  // A non-empty song title goes under the title after one blank line.
                  String title = metadata.getSongTitle();
                  // getSongTitle must return non-null here; a song title "X" for item "Station"
                  // gives "Station", two line separators, then "X".
                  if (title.length() > 0)
                     trackInfoTitle = item.title + s + s + title;
                  else
                     trackInfoTitle = item.title;

                  // Five lines, each ended by the line separator except the last: online or
                  // offline status (status 0 means offline), current and unique listeners, peak,
                  // maximum and bitrate.
                  trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + s +
                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + s +
                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + s +
                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + s +
                        getString(R.string.metadata_bitrate, metadata.bitrate);
               }

               // Stream metadata carries no artist, album or year, so those sections are hidden in
               // the dialog.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;

               trackInfoScrollY = 0;
               showingTrackInfo = true;

               // onPrepareDialog fills the dialog's views from the trackInfo fields set above.
               Audio189919.this.showDialog(DIALOG_TRACK_INFO);

               if (isNewHtml(item.uri))
               {
                  // Analytics.
                  Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
               }
               else
               {
                  Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
               }
            }
         });
      }
   }

   private boolean isNewHtml(String html)
   {
      // False for a null URI or for the URI last recorded as failing by the metadata callback.
      return (html != null && !html.equals(lastBadHtml));
   }

   /**
    * Text of each dialog section, filled by showTrackInfo or the file metadata callback and saved
    * across recreation; an empty or null value hides its section.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * The dialog content inflated once in onCreateDialog; onSaveInstanceState reads its scroll
    * position.
    */
   private View trackInfoView;

   /**
    * volatile, so a value written by the metadata error callback on another thread is seen by
    * later reads.
    */
   volatile String lastBadHtml;

   /**
    * Current phase of the blink; each timer tick sets the view's visibility from it and then flips
    * it.
    */
   private boolean titleBlinkOn = false;
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         // Ticks do nothing until setCurrentTime has looked up the time view.
         if (currentTimeView != null)
         {
            if (titleBlinkOn)
               currentTimeView.setVisibility(View.VISIBLE);
            else
               currentTimeView.setVisibility(View.INVISIBLE);

            titleBlinkOn = !titleBlinkOn;
         }
      }
   });

   /**
    * Ends the blinking (BlinkTimer blinks while paused) and leaves the view visible. Nothing
    * happens until currentTimeView has been looked up.
    */
   private void stopTitleBlink()
   {
      // blinkTimer is not stopped while currentTimeView is still null.
      if (blinkTimer != null && currentTimeView != null)
      {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   // Starts the blinking, for the paused state.
   private void startTitleBlink()
   {
      // Starts the timer; each tick toggles the current-time view.
      if (blinkTimer != null)
         blinkTimer.start();
   }

   /**
    * Created on the activity's construction thread and used to move dialog updates onto it.
    */
   private final Handler handler = new Handler();
   private int rotation = -1;

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only playlists managed through the playlist manager are refreshed on restart.
      if (playlistExpandable)
      {
         // Refreshes ads.
         AdManager.refresh();

         // The manager's last recorded status chooses the action: EXPANDED expands again, SAVED
         // loads the file with the 24-hour limit, and other statuses do nothing.
         PlaylistStatus status = Audio189919_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            requestPlaylistExpand();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            // Loads playlist, and refreshes in background.
            loadPlaylistWithMaxAge(86400000L);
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

      // Saves list position and player state.
      savePlaylistState();

      // onRetainCustomNonConfigurationInstance sets this flag; onPause clears it.
      retainingConfig = false;
   }

   @Override
   public final void refreshAds()
   {
      super.refreshAds();

      // Reloads the banner into the same container used in onCreate.
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistExpandable)
      {
         // The save is skipped while the manager is already saving or expanding.
         if (!Audio189919_PlaylistManager.isSavingOrExpanding(this))
         {
            // Saves current playlist.
            savePlaylist();
         }
      }

      if (cacheSyncTask != null)
      {
         // true allows the running background pass to be interrupted; onPostExecute checks
         // isCancelled so a cancelled pass leaves the list alone.
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Also unbinds when a bind request is still pending, since bindService was already called.
      if (serviceBound || bindingService)
      {
         unbindService(playbackConnection);
         serviceBound = false;
         bindingService = false;
      }

      if (audioReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cleared so setTrackTitle and refreshPlayerUi look the views up again after a restart.
      titleView = null;
      seekBar = null;

      // onServiceConnected starts the blink again after the next bind.
      stopTitleBlink();

      // Collapses the refresh action view; a refresh still running is shown again through
      // NeedRefreshAction and the manager's status when the screen comes back.
      stopRefreshSpinner();
   }

   @Override
   protected void onDestroy()
   {
      if (infoTask != null)
      {
         // Cancels a running track-info lookup so its callback does not post dialog work after the
         // activity is gone.
         infoTask.cancel(true);
         infoTask = null;
      }

      pendingItem = null;

      // Only the reference is dropped; the service keeps running as started.
      if (audioService != null)
         audioService = null;

      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle state)
   {
      super.onSaveInstanceState(state);

      // A pending lookup is saved so onCreate treats track info as pending after recreation.
      if (pendingItem != null)
         state.putParcelable("GettingTrackInfo", pendingItem);

      state.putString("LastBad7Html", lastBadHtml);
      state.putInt("AutoPlayTrack", autoPlayTrack);
      state.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // Stores scroll position.
      if (showingTrackInfo && trackInfoView != null)
      {
         // The scroll position is read from the live dialog only while it is showing; otherwise no
         // position is saved and onCreate reads the default 0.
         View v = trackInfoView.findViewById(R.id.scrollview);
         if (v != null)
         {
            trackInfoScrollY = v.getScrollY();
            state.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      state.putString("TrackInfoTitle", trackInfoTitle);
      state.putString("TrackInfoAlbum", trackInfoAlbum);
      state.putString("TrackInfoArtist", trackInfoArtist);
      state.putString("TrackInfoYear", trackInfoYear);
      state.putString("TrackInfoShoutcast", trackInfoShoutcast);
      state.putString("TrackInfoDescription", trackInfoDescription);

      // These keys match the reads in onCreate, so renaming one side breaks the restore.
      state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      state.putBoolean("NeedRefreshAction", needRefreshAction);
      state.putBoolean("PlaylistIsExpandable", playlistExpandable);
      state.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle state)
   {
      super.onRestoreInstanceState(state);
   }

   private void requestPlaylistExpand()
   {
      // Uses the application context, so the request does not hold on to this activity.
      Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189919.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio189919_PlaylistManager.class);

      // An empty playlist with the screen's path, source, modes and id is set on the manager
      // before startService, with the track arrays passed as resource ids in the intent.
      Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
      playlistBuilder.path = "Audio189919/playlist_555693_214224_189919";
      playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
      playlistBuilder.shuffleMode = getShuffleMode();
      playlistBuilder.repeatMode = getRepeatMode();
      playlistBuilder.id = getClass().getName();

      Playlist playlist = playlistBuilder.build();
      Audio189919_PlaylistManager.setPlaylist(playlist);

      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio189919_track_files);
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio189919_track_titles);
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio189919_track_descriptions);
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio189919_track_types);

      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189919_playlist.json");
      // The expanded playlist is written to Audio189919_playlist.json afterwards, which
      // onRestart's SAVED status and later loads rely on.
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      // The spinner stops on PLAYLIST_EXPANDED or on an ERROR with status ERROR_EXPANDING.
      startRefreshSpinner();
   }

   private void loadPlaylistWithMaxAge(long maxAgeMillis)
   {
      Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189919.PlaylistManager.action.LOAD", null, this, Audio189919_PlaylistManager.class);
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189919_playlist.json");
      // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering an
      // expansion.
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   private void savePlaylist()
   {
      Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189919.PlaylistManager.action.SAVE", null, this, Audio189919_PlaylistManager.class);
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189919_playlist.json");
      // The playlist is handed to the manager through its static setter before the save action is
      // started.
      Audio189919_PlaylistManager.setPlaylist(playlist);
      startService(intent);
   }

   private boolean isCachedFile(String path)
   {
      // False while the cache service is unbound or for an empty path; otherwise the file at the
      // cache path mapped by getPath must exist.
      return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
   }

   /**
    * Compares each playlist item's cache record with the files on disk and with the player, runs
    * off the main thread through owner's fields, and rebinds the list when anything changed.
    */
   final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
   {
      // Syncs the cache state of the playlist items with the player.
      Audio189919 owner;

      @Override
      protected Boolean doInBackground(Object... params)
      {
         boolean changed = false;

         // Nothing is checked without a playlist and a bound cache service; owner must be set
         // before execute.
         if (owner.playlist != null && owner.audioCacheService != null)
         {
            boolean autoDownload = CacheSettings.isCacheEnabled();
            boolean autoDelete = CacheSettings.isAutoDownloadEnabled();

            // With a bound player the item states are also matched against playback; without one
            // only the cached flags and DOWNLOADED records are reconciled.
            if (owner.audioService != null)
            {
               boolean isPlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

               // Items of another playlist are compared against AudioItem.empty(), so none counts
               // as current.
               AudioItem currentItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
               int size = owner.playlist.size();
               // Cancellation is checked before each item, so a cancelled pass stops between
               // items.
               for (int i = 0; i < size && !isCancelled(); ++i)
               {
                  AudioItem item = owner.playlist.getItem(i);
                  if (item == null)
                     continue;

                  String url = item.uri;
                  boolean isCurrentItem = item.isSameAs(currentItem);

                  if (owner.audioCacheService.isTracked(url))
                  {
                     CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                     if (cacheItem.cached)
                     {
                        // A cached flag is cleared unless autoDownload is on and the file still
                        // exists; e.g. a file deleted from storage clears the flag and marks the
                        // pass as changed.
                        boolean removeFromCache = !(autoDownload && owner.isCachedFile(cacheItem.fileName));
                        if (removeFromCache)
                        {
                           owner.audioCacheService.setFlag(url, false);
                           changed = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        // A DOWNLOADED record becomes cached when the file exists and autoDownload
                        // is on, otherwise it returns to NONE.
                        boolean cache = (autoDownload && owner.isCachedFile(cacheItem.fileName));
                        if (cache)
                           owner.audioCacheService.setFlag(url, true);
                        else
                           owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);

                        changed = true;
                     }

                     // The state here is the one read before the updates above.
                     CacheItem.CacheState state = cacheItem.state;
                     // A QUEUED item is downloaded when autoDelete is on and the item is
                     // downloadable and not a live stream.
                     if (autoDelete && state == CacheItem.CacheState.QUEUED)
                     {
                        // Doesn't queue local file or stream items.
                        if (item.isDownloadable() && !item.type.isLiveStream())
                           owner.audioCacheService.download(item.uri);
                     }
                     else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentItem))
                     {
                        // A PLAYING or STREAMING record left on an item that is no longer playing
                        // becomes STOPPED.
                        owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // Sets the state of the current item from the player.
                  if (isPlayingPlaylist && isCurrentItem)
                  {
                     if (owner.audioService.isPlaying())
                     {
                        if (owner.audioService.isStreaming())
                           owner.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                        else
                           owner.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                     }
                     else
                     {
                        // A current item that is neither playing nor paused keeps its record, and
                        // the pass is not marked changed for it.
                        if (!owner.audioService.isPaused())
                           continue;
                        owner.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                     }
                     changed = true;
                  }
               }
            }
            else
            {
               int size = owner.playlist.size();
               for (int i = 0; i < size && !isCancelled(); ++i)
               {
                  AudioItem item = owner.playlist.getItem(i);
                  if (item == null)
                     continue;

                  String url = item.uri;
                  if (owner.audioCacheService.isTracked(url))
                  {
                     CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                     if (cacheItem.cached)
                     {
                        // Same reconciliation as above, but with no player states to compare.
                        if (autoDownload && owner.isCachedFile(cacheItem.fileName))
                           continue;
                        owner.audioCacheService.setFlag(url, false);
                     }
                     else
                     {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           continue;
                        if (autoDownload && owner.isCachedFile(cacheItem.fileName))
                           owner.audioCacheService.setFlag(url, true);
                        else
                           owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                     }
                     changed = true;
                  }
               }
            }
         }

         return new Boolean(changed);
      }

      @Override
      protected void onPostExecute(Boolean changed)
      {
         // The list is rebound only for a pass that finished uncancelled and changed something.
         if (!isCancelled() && changed && owner.recyclerView != null)
         {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected void onCancelled()
      {
      }
   }

   private CacheSyncTask cacheSyncTask;

   private TrackInfoLoader serviceBinding;

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // The request codes are the sound GROUP_ values that requestStorageForSet passes; other
      // codes go to the base class.
      switch (requestCode)
      {
         case GROUP_RINGTONE:
         {
            // pendingItemIndex is used here before the fields are cleared below, so that order
            // matters.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingItemIndex, SOUND_RINGTONE);
            break;
         }
         case GROUP_NOTIFICATION_SOUND:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingItemIndex, SOUND_NOTIFICATION);
            break;
         }
         case GROUP_ALARM_SOUND:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingItemIndex, SOUND_ALARM);
            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Cleared whatever the result, so a denied request leaves nothing pending.
      pendingPermissionRequest = -1;
      pendingItemIndex = -1;
   }

   private void showPermissionDialog(String msg, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener)
   {
      // One listener serves both buttons and tells them apart by the which argument.
      new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, okClickListener)
            .setNegativeButton(android.R.string.cancel, okClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   private void requestStorageForSet(int requestCode, int itemIndex)
   {
      // Recorded first, so the permission result and the dialog handlers know which item and sound
      // type the request was for.
      pendingPermissionRequest = requestCode;
      pendingItemIndex = itemIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // When a rationale should be shown, the explanation dialog comes first and OK makes the
         // actual request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        switch (which)
                        {
                           case DialogInterface.BUTTON_POSITIVE:
                              // Uses the recorded code, so onRequestPermissionsResult dispatches
                              // on the same GROUP_ value.
                              ActivityCompat.requestPermissions(Audio189919.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                              break;

                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                              pendingPermissionRequest = -1;
                              pendingItemIndex = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                     }
                  });
         }
         else
         {
            ActivityCompat.requestPermissions(Audio189919.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else
      {
         // With storage already allowed, the sound is set at once and nothing stays pending.
         switch (requestCode)
         {
            case GROUP_RINGTONE:
               setAsSound(itemIndex, SOUND_RINGTONE);
               break;

            case GROUP_NOTIFICATION_SOUND:
               setAsSound(itemIndex, SOUND_NOTIFICATION);
               break;

            case GROUP_ALARM_SOUND:
               setAsSound(itemIndex, SOUND_ALARM);
               break;

            default:
               break;
         }

         pendingPermissionRequest = -1;
         pendingItemIndex = -1;
      }
   }

   private boolean canWriteSettings()
   {
      final boolean ok;

      // Writing system settings needs explicit user permission from API 23 on; older versions
      // allow it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         ok = Settings.System.canWrite(this);
      }
      else
      {
         ok = true;
      }

      return ok;
   }

   private void requestSettingsPermission(int requestCode, int itemIndex)
   {
      // Kept pending across the visit to the system settings screen, so onActivityResult can
      // continue the request.
      pendingPermissionRequest = requestCode;
      pendingItemIndex = itemIndex;

      showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        final Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this app's package; the result comes
                        // back under REQUEST_WRITE_SETTINGS.
                        i.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                        break;
                     }

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingPermissionRequest = -1;
                  pendingItemIndex = -1;
               }
            });
   }

   /**
    * Ids for the two managed dialogs created in onCreateDialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_PROGRESS = 3;

   /**
    * Request code for the system write-settings screen, checked in onActivityResult.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;

   // Context menu groups; the first three are also the permission request codes.
   private static final int GROUP_RINGTONE = 1;
   /**
    * The same numbers serve as context menu group ids, permission request codes and
    * pendingPermissionRequest values, so changing one changes all three uses.
    */
   private static final int GROUP_NOTIFICATION_SOUND = 2;
   private static final int GROUP_ALARM_SOUND = 3;
   private static final int GROUP_SHARE = 4;
   private static final int GROUP_TRACK_INFO = 6;
   private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
   private static final int GROUP_DOWNLOAD = 12;
   private static final int GROUP_CANCEL_DOWNLOAD = 13;
   private static final int GROUP_PLAY = 14;
   private static final int GROUP_RESUME = 15;
   private static final int GROUP_PAUSE = 16;
   private static final int GROUP_STOP = 17;
   private static final int GROUP_RESTART = 18;
   private static final int GROUP_DELETE = 19;

   // Sound types passed to the ringtone service.
   private static final int SOUND_RINGTONE = 1;
   /**
    * Sent to SetRingtoneService as RINGTONE_TYPE and named for messages by getSoundTypeName.
    */
   private static final int SOUND_NOTIFICATION = 2;
   private static final int SOUND_ALARM = 4;

   private ProgressDialog createProgressDialog()
   {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      // Indeterminate, since the lookup reports no progress.
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            // Cancelling cancels the running lookup and removes the dialog, so it is built afresh
            // next time; with no lookup running, nothing is done.
            if (infoTask != null)
            {
               infoTask.cancel(true);
               infoTask = null;

               pendingItem = null;

               removeDialog(DIALOG_PROGRESS);
            }
         }
      });

      return dialog;
   }

   /**
    * Item whose information is being fetched, set before showDialog(DIALOG_PROGRESS) and cleared
    * when the lookup ends; a saved value marks track info as pending after recreation.
    */
   AudioItem pendingItem;
   /**
    * The running lookup task, kept so cancelling the progress dialog or onDestroy can cancel it.
    */
   TrackInfoTask infoTask;

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;

      LayoutInflater inflater = null;

      // Managed dialogs are created once per id; onPrepareDialog then fills them each time they
      // are shown.
      switch (id)
      {
         case DIALOG_TRACK_INFO:
         {
            inflater = LayoutInflater.from(this);

            // Inflated once and kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // Either closing path clears the flag, so a later recreation does not show
                        // the dialog again.
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .create();

            break;
         }

         case DIALOG_PROGRESS:
         {
            dialog = createProgressDialog();
            break;
         }

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * Showing the progress dialog starts the lookup that fits the item type; showing the track-info
    * dialog copies the trackInfo fields into its views.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case DIALOG_PROGRESS:
         {
            final AudioItem item = pendingItem;
            if (item != null)
            {
               // Live streams fetch stream metadata, unless their URI is the one last recorded as
               // failing, which goes straight to an empty result.
               if (item.type.isLiveStream())
               {
                  if (isNewHtml(item.uri))
                  {
                     pendingItem = item;
                     MetadataTask.DownloadCallback callback = new MetadataTask.DownloadCallback()
                     {
                        @Override
                        public void onMetadataDownloaded(TrackMetadata2 metadata)
                        {
                           // The callback hands off to showTrackInfo, which posts the dialog work
                           // to the handler.
                           showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onError(String url, int errorCode)
                        {
                           // Remember this stream URL as bad for these two failure codes.
                           if (errorCode == -3 || errorCode == -1)
                              lastBadHtml = url;
                        }
                     };
                     MetadataTask task = new MetadataTask(callback);
                     infoTask = task;
                     // The task runs in the background; the progress dialog stays until
                     // showTrackInfo removes it.
                     task.execute(new String[]{item.uri});
                     return;
                  }

                  showTrackInfo(item, TrackMetadata2.empty());
                  return;
               }

               pendingItem = item;
               // Non-stream items read their tags; the callback fills the dialog fields directly
               // instead of going through showTrackInfo.
               MetadataListener callback = new MetadataListener()
               {
                  @Override
                  public void onMetadataLoaded(TrackMetadata metadata)
                  {
                     // The tags of the file or asset are shown; the stream statistics stay empty.
                     removeDialog(DIALOG_PROGRESS);
                     infoTask = null;
                     pendingItem = null;
                     trackInfoTitle = item.title;
                     // A null result leaves artist, album and year empty, hiding those sections.
                     trackInfoArtist = metadata != null ? metadata.artist : "";
                     trackInfoAlbum = metadata != null ? metadata.album : "";
                     trackInfoYear = metadata != null ? metadata.year : "";
                     trackInfoShoutcast = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(DIALOG_TRACK_INFO);
                     Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                  }
               };

               if (item.isAsset())
               {
                  AssetInfoTask task = new AssetInfoTask(callback);
                  infoTask = task;
                  try
                  {
                     String url = item.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     // A non-empty folder is prefixed to the asset name, e.g. folder "music" and
                     // uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the uri alone.
                     String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                     task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                     return;
                  }
                  catch (IOException e)
                  {
                     // An asset that cannot be opened shows the title-only dialog instead of an
                     // error.
                     e.printStackTrace();
                     infoTask = null;
                     pendingItem = null;
                     if (handler != null)
                     {
                        // Posted, so showTrackInfo runs after onPrepareDialog has returned.
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              showTrackInfo(item, TrackMetadata2.empty());
                           }
                        });
                     }
                     return;
                  }
               }

               FileInfoTask task = new FileInfoTask(callback);
               infoTask = task;
               // Any item that is neither a stream nor an asset is read by path from its URI.
               task.execute(new String[]{item.uri});
               return;
            }

            if (handler != null)
            {
               // With no pending item the progress dialog is removed in a posted task, after
               // onPrepareDialog returns, rather than while it is still being prepared.
               handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     removeDialog(DIALOG_PROGRESS);
                  }
               });
            }

            // Analytics.
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
         }

         break;

         case DIALOG_TRACK_INFO:
         {
            // Sections are filled only while the dialog is meant to be shown and its content view
            // exists.
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView textView;
               View heading;
               View line;

               textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null)
               {
                  // A missing title shows the track_has_no_title text instead of an empty line.
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                     textView.setText(trackInfoTitle);
                  else
                     textView.setText(getString(R.string.track_has_no_title));
               }

               // Each section's heading, divider and text are shown or hidden together, depending
               // on whether its text is non-empty.
               heading = trackInfoView.findViewById(R.id.artist_heading);
               line = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // Posted so the scroll runs after layout, when the content height allows
                        // scrolling to the saved position.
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
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }
            }
         }

         break;

         default:
            break;
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == REQUEST_WRITE_SETTINGS)
      {
         // Once settings writing is granted, the recorded request moves on to the storage
         // permission step.
         if (canWriteSettings())
         {
            if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
               requestStorageForSet(pendingPermissionRequest, pendingItemIndex);
         }
         else
         {
            // A refused settings permission drops the pending request.
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
         }
      }

      // The base class receives every result, including this one.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      // Item ids are track indexes set by onCreateItemContextMenu; -1 is passed on to the base
      // class.
      int itemId = menuItem.getItemId();
      if (itemId == -1)
         return super.onContextItemSelected(menuItem);

      // Group ids select the action; groups this switch does not list go to the base class.
      int groupId = menuItem.getGroupId();
      switch (groupId)
      {
         case GROUP_TRACK_INFO:
         {
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(itemId);
               if (item != null)
               {
                  item.type.isLiveStream();
                  // Showing the progress dialog makes onPrepareDialog start the lookup for
                  // pendingItem.
                  pendingItem = item;

                  this.showDialog(DIALOG_PROGRESS);
               }
            }

            break;
         }

         case GROUP_RINGTONE:
         {
            if (allowRingtone)
            {
               // Settings permission is asked first, then storage permission; each grant continues
               // the chain through onActivityResult or onRequestPermissionsResult.
               if (canWriteSettings())
               {
                  requestStorageForSet(GROUP_RINGTONE, itemId);
               }
               else
               {
                  requestSettingsPermission(GROUP_RINGTONE, itemId);
               }
            }

            break;
         }

         case GROUP_NOTIFICATION_SOUND:
         {
            if (allowNotificationSound)
            {
               if (canWriteSettings())
               {
                  requestStorageForSet(GROUP_NOTIFICATION_SOUND, itemId);
               }
               else
               {
                  requestSettingsPermission(GROUP_NOTIFICATION_SOUND, itemId);
               }
            }

            break;
         }

         case GROUP_ALARM_SOUND:
         {
            if (allowAlarmSound)
            {
               if (canWriteSettings())
               {
                  requestStorageForSet(GROUP_ALARM_SOUND, itemId);
               }
               else
               {
                  requestSettingsPermission(GROUP_ALARM_SOUND, itemId);
               }
            }

            break;
         }

         case GROUP_SHARE:
         {
            Intent intent = null;
            if (allowShare)
            {
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(itemId);
                  if (item != null)
                  {
                     // The message falls back to the currentListIndex name when buildShareText
                     // yields nothing.
                     String shareMessage = buildShareText(item);

                     // Falls back to a default message.
                     if (shareMessage.length() == 0)
                        shareMessage = getString(R.string.listening_to, TrackNames.getName(this, currentListIndex));

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null)
               {
                  startActivity(intent);
               }
            }

            break;
         }

         case GROUP_DOWNLOAD_AND_PLAY:
         {
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(itemId);
               // Only downloadable items that are not live streams can be fetched.
               if (item != null && item.isDownloadable() && !item.type.isLiveStream())
               {
                  // Separate request codes from IdGenerator.next() keep each PendingIntent from
                  // being matched with an existing one for an equal intent.
                  int requestId = IdGenerator.next();
                  PendingIntent playIntent = null;
                  Playlist p = playlist;

                  String s = item.title;

                  // The play intent names the track by index and carries the playlist id and the
                  // manager's action prefix, so it can run after the download completes.
                  Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                  intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", itemId);
                  intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

                  if (p != null)
                  {
                     intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", p.id);
                  }
                  intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio189919_PlaylistManager.getActionPrefix());
                  if (s != null && !s.isEmpty())
                     intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", s);

                  // Lets the service load the playlist before playing the downloaded item.
                  Intent loadIntent = Audio189919_PlaylistManager.createLoadIntent(this, "Audio189919_playlist.json");
                  // The load intent is wrapped in a PendingIntent and passed inside the play
                  // intent.
                  playIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                  intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", playIntent);

                  // The play intent to play the requested item later.
                  playIntent = PendingIntent.getService(this, requestId, intent, 0);
                  // The play PendingIntent goes to the bound cache service, or through a DOWNLOAD
                  // intent with autoplay when the service is not bound.
                  if (playIntent != null)
                  {
                     if (audioCacheService != null)
                        audioCacheService.startDownload(item.uri, false, true, playIntent);
                     else
                     {
                        // Start download service using an intent. This will download and autoplay afterwards.
                        intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                     }

                     // Analytics.
                     getEventName();
                     getString(R.string.Audio189919_activity_title);
                     Analytics.trackEvent("Audio", "Play", "Audio189919");
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }

         case GROUP_DOWNLOAD:
         {
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(itemId);
               if (item != null && item.isDownloadable() && !item.type.isLiveStream())
               {
                  // A plain download with autoplay off, sent directly or through an intent to
                  // AudioCacheService.
                  if (audioCacheService != null)
                     audioCacheService.download(item.uri);
                  else
                  {
                     Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                     intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            break;
         }

         case GROUP_CANCEL_DOWNLOAD:
         {
            // Cancelling needs a bound cache service; otherwise the selection does nothing.
            if (playlist != null && audioCacheService != null)
            {
               AudioItem item = playlist.getItem(itemId);
               if (item != null)
               {
                  audioCacheService.cancelDownload(item.uri);
               }
            }

            break;
         }

         case GROUP_PLAY:
         {
            // Play the track at the specified index.
            playTrackAt(itemId);

            // Analytics.
            getEventName();
            getString(R.string.Audio189919_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio189919");

            break;
         }

         // Resume restarts playback through playTrackAt, exactly as Play does.
         case GROUP_RESUME:
         {
            playTrackAt(itemId);

            // Analytics.
            getEventName();
            getString(R.string.Audio189919_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio189919");

            break;
         }

         case GROUP_PAUSE:
         {
            if (audioService != null && playlist != null)
            {
               boolean mix = playlist.isSamePlaylist(audioService.getPlaylist());
               // Pause acts only on this playlist's current track while the service is on this
               // playlist.
               if (mix && playlist.isCurrentIndex(itemId))
               {
                  // Pauses the current track.
                  audioService.startPosition = 0;
                  // Auto-resume is switched off before the pause is sent.
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }

            break;
         }

         case GROUP_STOP:
         {
            if (audioService != null && playlist != null)
            {
               boolean mix = playlist.isSamePlaylist(audioService.getPlaylist());
               // Stop uses the same current-track check as Pause.
               if (mix && playlist.isCurrentIndex(itemId))
               {
                  // Stops the current track.
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }

            break;
         }

         case GROUP_RESTART:
         {
            boolean needRefresh = false;
            if (audioService != null && playlist != null)
            {
               boolean mix = playlist.isSamePlaylist(audioService.getPlaylist());
               // The current track is rewound in the player and its saved cache progress reset;
               // for another track only the saved cache progress is reset, which needs the cache
               // service.
               if (mix && playlist.isCurrentIndex(itemId))
               {
                  // Rewinds the current track.
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);

                  if (audioCacheService != null)
                  {
                     audioCacheService.setProgress(playlist.getUri(itemId), 0);
                  }

                  needRefresh = true;
               }
               else if (audioCacheService != null)
               {
                  // Clears cache resume information.
                  audioCacheService.setProgress(playlist.getUri(itemId), 0);

                  needRefresh = true;
               }

               // Rows are rebound only when a position was actually reset.
               if (needRefresh)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }

            break;
         }

         case GROUP_DELETE:
         {
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(itemId);
               if (item != null)
               {
                  // The cached file is deleted directly or through a DELETE intent to
                  // AudioCacheService.
                  if (audioCacheService != null)
                     audioCacheService.deleteCachedFile(item.uri);
                  else
                  {
                     Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                     startService(intent);
                  }
               }
            }
            break;
         }

         default:
            return super.onContextItemSelected(menuItem);
      }

      // Every listed group returns true, even when its checks made it do nothing.
      return true;
   }
}
