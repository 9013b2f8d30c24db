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
import android.graphics.Color;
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
import java.lang.ref.WeakReference;

/**
 * The activity fills three listener roles itself: button clicks through onClick, row taps through
 * onItemClick and row menus through onCreateItemContextMenu; refreshList hands this same object to
 * the PlaylistAdapter for all three.
 */
public class Audio191354 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  
  @Override
  protected final boolean resolveTheme() {
    // Theme resolution is delegated to the static helper that all instances share, always with the
    // fixed key "none".
    return helper.resolve(this, "none");
  }
  
  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected final String getActivityType() {
    return CLASS_NAME;
  }
  
  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio191354_activity_title);
  }
  
  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Returned as the activity type, and lowercased with "_event" appended by eventName(), so
   * "Audio" becomes "audio_event".
   */
  private static final String CLASS_NAME =
    "Audio";
  
  /**
   * Registered in onStart for the service's state, now-playing text, position, track and error
   * actions, and unregistered in onStop. Its work keeps the seek bar, time labels, title and
   * play/pause buttons in step with the service without polling, apart from the one-second
   * progressRunnable.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      // isPlayingOwnPlaylist is false while audioService is null, so broadcasts that arrive before
      // the service connects are dropped, and so are those about a playlist started from another
      // screen.
      if (!isPlayingOwnPlaylist()) {
        return;
      }
      
      if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
        
        // The STATE extra must hold the exact name of a PlaybackState constant; Enum.valueOf
        // throws on a null or unknown name, so the sender and this enum have to stay in step.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        
        switch (state) {
          // A new track is starting, so the bar and current time are reset to zero and the pause
          // button is shown at once, before any Playing broadcast arrives.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          
          // On stop the bar and time go back to zero and play is offered again.
          case Stopped:
            resetPosition();
            setPlayButtons(false);
            stopBlink();
            // A real title is blanked, but the no_track placeholder (or a null status) is left
            // alone, so the placeholder is not replaced by an empty line.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          
          case Playing:
            // Update seek bar if necessary
            updateSeekBar();
            // setPlayButtons(true) shows pause only because isPlayingOwnPlaylist already passed
            // above; updateSeekBar also schedules progressRunnable while playing.
            setPlayButtons(true);
            stopBlink();
            break;
          
          case Paused:
            // Paused shows the play button so the user can resume; every other state calls
            // stopBlink, which ends this blink and leaves the time visible.
            setPlayButtons(false);
            // Blink the current time while paused
            startBlink();
            break;
          
          default:
            break;
        }
        
        // Update list item play/stop icons
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is null until refreshList has installed one, which happens only once a
        // playlist exists.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
        // The position uses the same unit as getDuration, which updateSeekBar set as the bar's
        // maximum; without a seek bar (after onStop cleared it) the update is skipped entirely,
        // label included.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String timeText = TimeFormatter.format(position);
          setCurrentTime(timeText);
        }
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
        
        // Example: an empty or missing text shows no_track; with the service Stopped and the title
        // showing "Song A", the new text becomes "" so a stopped player shows no stale title; with
        // the title already on no_track the incoming text is shown as is.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null
          && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        
        setTrackTitle(text);
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
        // A null message leaves the current title in place; any other message replaces it, and
        // statusText records it.
        String errorText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitle(errorText);
        }
      }
    }
  }
  
  /**
   * Registered in onStart for the two outcomes that SetRingtoneService broadcasts after
   * setRingtone starts it, and unregistered in onStop with the other receivers; neither branch
   * changes the screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  /**
   * Handles the replies of Audio191354_PlaylistManager to the LOAD and EXPAND intents sent by
   * loadPlaylist and expandPlaylist. Loaded and expanded lists both replace playlist and are
   * pushed to the service; a missing saved list triggers an expansion; errors only stop the
   * refresh progress when the expansion failed.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Captured before playlist is replaced, because isSamePlaylist must compare the service's
        // list with the old one. It is true when the service has no list at all or is still on
        // this screen's list, and decides below whether the service is pointed at the new object.
        boolean autoAdvance = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        
        // The modes are read from the preferences and forced onto the new list, so a loaded copy
        // cannot bring back shuffle or repeat settings the user has since changed.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager keeps its result in static state rather than in the intent; a null result
        // leaves the current list and the screen untouched.
        Playlist newPlaylist = Audio191354_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          // syncServicePlaylist carries the service's current track index over to the new object,
          // but leaves a service that plays some other list alone.
          syncServicePlaylist(playlist);
          
          refreshList();
          updateModeIcons();
          // Writes the loaded list back through savePlaylist, which stages this same object in the
          // manager before starting the SAVE action.
          savePlaylist();
          
          // startPosition is reset to 0 here, as at every other place in this class that hands a
          // list to the service.
          if (autoAdvance) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          
          // Redraws the seek bar, times and title for the new list, then restarts the paused blink
          // that updateSeekBar's idle path may have stopped.
          updateSeekBar();
          
          if (audioService != null && isPlayingOwnPlaylist()
            && audioService.getState() == AudioService.PlaybackState.Paused) {
            
            // We blink the time indicator while paused
            startBlink();
          }
        }
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no saved list to use, the list is rebuilt from the resource arrays; expandPlaylist
        // also shows the refresh progress, which the later PLAYLIST_EXPANDED or ERROR reply hides.
        expandPlaylist();
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same capture as for PLAYLIST_LOADED, taken before playlist is reassigned. No save
        // follows here because expandPlaylist already asked the manager to save after expanding.
        boolean autoAdvance = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio191354_PlaylistManager.getPlaylist();
        
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          syncServicePlaylist(playlist);
          
          refreshList();
          updateModeIcons();

          if (autoAdvance) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Called even when the manager returned no list, so the refresh progress always ends once
        // the expansion reply arrives.
        hideRefreshItem();
      } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191354.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The STATUS extra must name a PlaylistStatus constant exactly, or valueOf throws; only
          // ERROR_EXPANDING has a visible effect, stopping the progress that expandPlaylist
          // started.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_LOADING:
              break;
            
            case ERROR_EXPANDING:
              hideRefreshItem();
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
  
  /**
   * Background pass that reconciles the cache service's record of each playlist item with the
   * files on disk and with what the audio service is doing now. doInBackground returns whether any
   * record changed, and onPostExecute redraws the rows only in that case.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute; doInBackground reads activity.playlist on its first line, and
     * every later step goes through this reference.
     */
    Audio191354 activity;
    
    @Override
    protected final Object doInBackground(final Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changedAny = false;
      // Nothing is checked without both a playlist and a cache service; the result is then false
      // and onPostExecute redraws nothing.
      if (playlist != null && activity.cacheService != null) {
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        
        if (activity.audioService != null) {
          // audioTrack is true only when the service plays this screen's list; otherwise
          // currentItem is AudioItem.empty(), which the isSameAs checks below are compared
          // against.
          boolean audioTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = audioTrack
            ? activity.audioService.getCurrentItem()
            : AudioItem.empty();
          int count = activity.playlist.size();
          // isCancelled is checked on each pass, so the cancel(true) in onStop ends the scan early
          // instead of finishing every item.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String url = item.uri;
            boolean isCurrentItem = item.isSameAs(currentItem);
            if (activity.cacheService.isTracked(url)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(url);
              // A record flagged as cached keeps its flag only while caching is enabled and its
              // file still exists; otherwise the flag is cleared. A DOWNLOADED record without the
              // flag gets the flag when its file is valid, or drops back to NONE when it is not.
              if (cacheItem.cached) {
                boolean valid = cachingEnabled && activity.isCachedFileValid(cacheItem.fileName);
                if (!valid) {
                  activity.cacheService.setFlag(url, false);
                  changedAny = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean valid = cachingEnabled && activity.isCachedFileValid(cacheItem.fileName);
                if (valid) {
                  activity.cacheService.setFlag(url, true);
                } else {
                  activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                }
                changedAny = true;
              }
              CacheItem.CacheState cacheState = cacheItem.state;
              // With auto-download on, QUEUED items start downloading here, but only if
              // downloadable and not a live stream.
              if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable()) {
                  if (!item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                }
              } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                if (!audioTrack || !isCurrentItem) {
                  activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                  changedAny = true;
                }
              }
            }
            // The service's current item gets STREAMING, PLAYING or PAUSED from the service state;
            // when the service is in any other state the item is skipped by the continue and
            // changedAny stays as it was.
            if (audioTrack && isCurrentItem) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                } else {
                  activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                }
              } else if (activity.audioService.isPaused()) {
                activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
              } else {
                continue;
              }
              changedAny = true;
            }
          }
        } else {
          // Without a bound audio service only the cached flag and DOWNLOADED state are
          // reconciled, using the same file-validity rules as above; items whose record is already
          // consistent are skipped with continue so they do not set changedAny.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String url = item.uri;
            if (activity.cacheService.isTracked(url)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(url);
              if (cacheItem.cached) {
                boolean valid = cachingEnabled && activity.isCachedFileValid(cacheItem.fileName);
                if (valid) {
                  continue;
                } else {
                  activity.cacheService.setFlag(url, false);
                }
              } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                continue;
              } else {
                boolean valid = cachingEnabled && activity.isCachedFileValid(cacheItem.fileName);
                if (valid) {
                  activity.cacheService.setFlag(url, true);
                } else {
                  activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                }
              }
              changedAny = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }
      return new Boolean(changedAny);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(final Object result) {
      Boolean changed = (Boolean)result;
      // Rows are redrawn only when the task was not cancelled and at least one record changed,
      // avoiding a full-list refresh after a scan that found nothing.
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
  
  /**
   * Read only by the share fallbacks, which pass it to TrackNames.getName; the locals called
   * trackIndex in onContextItemSelected and onClick shadow it, so there the field is reached as
   * this.trackIndex.
   */
  int trackIndex = -1;
  
  /**
   * The last text passed to setTrackTitle; it is saved in instance state, and compared with the
   * no_track placeholder to decide whether an incoming title may replace it.
   */
  private String statusText;
  
  /**
   * True when the list comes from Audio191354_PlaylistManager rather than straight from the
   * resource arrays; it gates the reloads in onRestart and the save in onStop, and survives
   * recreation through the saved state.
   */
  private boolean playlistExpandable;
  
  /**
   * When set, refreshList and onServiceConnected start track 0; onCreate clears it, and both
   * consumers reset it after use.
   */
  private boolean playFirstOnConnect;
  
  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainConfig;
  
  protected RecyclerView recyclerView;
  
  protected LinearLayoutManager layoutManager;
  
  /**
   * The refresh menu entry whose action view is expanded while an expansion runs; null before the
   * menu exists or when refreshNeeded removed the entry.
   */
  private MenuItem refreshItem;
  
  /**
   * Remembers a request to show refresh progress made while refreshItem was still null;
   * onCreateOptionsMenu honours it once the menu exists, and it is saved across recreation.
   */
  private boolean progressOnReady;
  
  /**
   * Keeps the refresh entry in the options menu; set whenever the list is expandable, and saved
   * across recreation.
   */
  private boolean refreshNeeded;
  
  /**
   * The content of the track-info dialog, inflated in onCreateDialog, filled in onPrepareDialog
   * and read for its scroll offset in onSaveInstanceState.
   */
  private View trackInfoView;
  
  /**
   * The trackInfo strings are filled by showTrackInfo or ContentInfoListener, displayed by
   * onPrepareDialog, and saved and restored so the dialog shows the same text after recreation; an
   * empty string hides that row.
   */
  String trackInfoTitle;
  
  String trackInfoArtist;
  
  String trackInfoAlbum;
  
  String trackInfoYear;
  
  String trackInfoShoutcast;
  
  String trackInfoDescription;
  
  /**
   * Scroll offset of the dialog's scroll view; saved only while the dialog is showing and
   * reapplied by a post in onPrepareDialog.
   */
  int trackInfoScrollY;
  
  /**
   * The item whose info is being fetched; set before the progress dialog is shown, cleared once
   * the info is ready or the fetch is cancelled, and saved as a parcelable so onCreate can tell a
   * fetch was in progress.
   */
  AudioItem pendingItem;
  
  /**
   * True while the track-info dialog is open; onPrepareDialog only fills the dialog when it is
   * set, and the dialog's OK and cancel listeners clear it.
   */
  boolean showingTrackInfo;
  
  /**
   * The running metadata task, kept so that cancelling the progress dialog or destroying the
   * activity can cancel it.
   */
  TrackInfoTask trackInfoTask;
  
  /**
   * Set by WebMetadataListener.onError to a url whose fetch failed with code -3 or -1; isNewHtml
   * then treats that url as already tried. volatile makes a write from another thread visible to
   * later reads.
   */
  volatile String lastHtml;
  
  /**
   * Taken from the binder's weak reference on connection, so it can be null even after binding;
   * onDestroy clears it, and code that uses it checks for null first.
   */
  private AudioService audioService;
  
  /**
   * Set when cacheConn connects; the cache actions in onContextItemSelected fall back to
   * start-service intents to AudioCacheService whenever it is null.
   */
  private AudioCacheService cacheService;
  
  /**
   * serviceBound means connected, serviceBinding means a bindService call was made; onStop unbinds
   * when either is set, so a bind still in progress is released as well.
   */
  private boolean serviceBound;
  
  private boolean cacheBound;
  
  private boolean serviceBinding;
  
  /**
   * These flags gate which context-menu entries onCreateItemContextMenu adds and which groups
   * onContextItemSelected acts on; an instance initializer sets the three sound flags false and
   * both share flags true.
   */
  private boolean ringtoneEnabled;
  
  private boolean notificationEnabled;
  
  private boolean alarmEnabled;
  
  private boolean shareContextEnabled;
  
  private boolean shareOptionsEnabled;
  
  /**
   * The screen's own list; onServiceConnected may replace it with the service's instance of the
   * same list, after which both sides work on one object.
   */
  private Playlist playlist;
  
  private TrackInfoLoader trackInfoLoader;
  
  private SeekBar seekBar;
  
  /**
   * The views and seek bar are looked up lazily and cached; onStop clears titleView and seekBar so
   * later calls search the layout again, and playTrack clears titleView so the next updateSeekBar
   * takes the service's title.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  /**
   * Flipped on each blink tick so the current-time view alternates between visible and invisible.
   */
  private boolean blinkOn;
  private BlinkTimer blinkTimer;
  /**
   * Created in an instance initializer, so it uses the looper of the thread that constructs the
   * activity; showTrackInfo and onPrepareDialog post dialog work through it.
   */
  private final Handler handler;
  private ImageButton playButton, pauseButton;
  
  /**
   * A null receiver means it is not registered; onStart registers only null ones, so a second
   * onStart cannot register the same receiver twice.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  
  private LocalBroadcastManager broadcastManager;
  private int rotation;
  /**
   * The track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
   * consumed by the first of refreshList and onServiceConnected that can act on it.
   */
  private int autoPlayTrack = -1;
  
  private static String eventName() {
    return CLASS_NAME.toLowerCase() + "_event";
  }
  
  /**
   * The request code and track remembered while the write-settings screen, rationale dialog or
   * permission prompt is open; -1 means nothing pending, and every outcome resets both.
   */
  private int pendingType = -1;
  private int pendingTrack = -1;
  
  private PlayerType playerType;
  
  /**
   * One Toast is reused so rapid shuffle and repeat toggles replace the shown text instead of
   * queuing several toasts.
   */
  private Toast toast;
  
  private static AndromoActivity.ThemeResolver helper =
    new AndromoActivity.ThemeResolver();
  private static boolean enabled = true;
  
  /**
   * Kept until applyColors replaces them; primaryColor tints the active controls and
   * secondaryColor the inactive shuffle and repeat indicators.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Background of the controls bar, taken from applyThemeColors.
   */
  private int controlsColor;
  
  /**
   * Used both as the codes passed to requestPermissions and as the values of pendingType; each
   * maps to one RingtoneManager type in requestStoragePermission and onRequestPermissionsResult.
   */
  private static final int REQUEST_PERMISSION_SET_RINGTONE = 1,
    REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2,
    REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
  
  /**
   * Request code for the system write-settings screen, checked in onActivityResult.
   */
  private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
  
  /**
   * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2,
    DIALOG_GETTING_TRACK_INFO = 3;
  
  /**
   * The group id of a context-menu entry selects the action, while onCreateItemContextMenu stores
   * the row position as the entry's item id, which onContextItemSelected reads back as the track
   * index.
   */
  private static final int
    CONTEXT_GROUP_TRACK_INFO = 6,
    CONTEXT_GROUP_SET_RINGTONE = 1,
    CONTEXT_GROUP_SET_NOTIFICATION_SOUND = 2,
    CONTEXT_GROUP_SET_ALARM_SOUND = 3,
    CONTEXT_GROUP_SHARE_ITEM = 4,
    CONTEXT_GROUP_CACHE_DOWNLOAD = 11,
    CONTEXT_GROUP_CACHE_AUTO_CACHE = 12,
    CONTEXT_GROUP_CACHE_NO_AUTO_CACHE = 13,
    CONTEXT_GROUP_MAKE_CURRENT = 14,
    CONTEXT_GROUP_PLAY_TRACK = 15,
    CONTEXT_GROUP_PAUSE_PLAYING_TRACK = 16,
    CONTEXT_GROUP_STOP_PLAYING_TRACK = 17,
    CONTEXT_GROUP_RESET_POSITION = 18,
    CONTEXT_GROUP_CACHE_DELETE = 19;
  
  /**
   * Runs when bindService in onStart or playTrack completes. It first redraws the controls, then
   * reconciles playlists and finally runs any pending auto-play, which needs the service and the
   * reconciled list.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      // The binder holds the service through a weak reference, so get() can return null; the
      // checks on audioService below cover that case.
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      
      updateSeekBar();
      
      if (audioService != null && isPlayingOwnPlaylist()
        && audioService.getState() == AudioService.PlaybackState.Paused) {
        
        // We blink the time indicator while paused
        startBlink();
      }
      
      // Three cases: the service already plays this same non-empty list, so its instance is
      // adopted and given to the adapter; the service has no list or an empty one, so this one is
      // handed over; or it plays another list, which is left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        
        // Example: an intent asks for track 4 while the service is paused on this list, so nothing
        // starts and the pause is kept; if it were paused on another list or stopped, track 4
        // would play. Either way the request is used up.
        if (autoPlayTrack >= 0) {
          // As in updateList, playback running or paused on this list is not interrupted.
          if (audioService.isStopped()
            || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
            Audio191354.this.playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          playFirstOnConnect = false;
        } else if (playFirstOnConnect) {
          // Play first track
          Audio191354.this.playTrack(0);
          playFirstOnConnect = false;
        }
      }
      
      updateModeIcons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared here; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  
  /**
   * The cache connection first selects audio_cache.dat with switchTo and only then passes this
   * screen's Audio191354_cache.dat to mergeAndDelete.
   */
  private ServiceConnection cacheConn = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;
      
      cacheService.switchTo("audio_cache.dat");
      cacheService.mergeAndDelete("Audio191354_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // trackInfoLoader is dropped when the cache service goes away.
      trackInfoLoader = null;
    }
  };
  
  /**
   * Color.WHITE is treated as "use the toolbar theme's foreground", which is what onCreate passes;
   * if the theme attribute is missing the previous primaryColor stays. secondaryColor starts as a
   * copy of primaryColor and is then derived from the toolbar theme when one exists.
   */
  private void applyColors(final int foregroundColor) {
    if (foregroundColor == Color.WHITE) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      primaryColor = foregroundColor;
    }
    secondaryColor = primaryColor;
    
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
    }
    
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start with the secondary tint; updateShuffleIcon and updateRepeatIcon
    // later switch the active mode to primaryColor.
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }
  
  @Override
  protected final void applyThemeColors(int backgroundColor, int foregroundColor) {
    // -1 leaves the bar's background untouched; note that -1 is also the int value of Color.WHITE,
    // so a white background is treated the same way.
    if (backgroundColor != -1) {
      controlsColor = backgroundColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(controlsColor);
      }
    }
    applyColors(foregroundColor);
  }
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order matters in this method: the control views must be inflated before the buttons are
    // looked up, and the saved state is read before the playlist decision because that decision
    // uses showingTrackInfo and pendingItem.
    super.onCreate(savedInstanceState);
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setActivityTitle(R.string.Audio191354_activity_title);
    
    // Music controls
    
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from the music_controls layout instead of taking
      // the stub's id.
      controlsStub.setInflatedId(View.NO_ID);
      View inflated = controlsStub.inflate();
      if (inflated == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    
    // The buttons may be absent from a layout, so each lookup is checked for null before a
    // listener is set.
    if (playButton == null) {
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
    ImageButton button = null;
    button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    
    // Recycler view
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    boolean shouldStartBackgroundTask = false;
    // Restores the flags and dialog text saved by onSaveInstanceState; a restored pendingItem
    // marks a track-info fetch that was in progress when the activity was recreated.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        shouldStartBackgroundTask = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is missing, which means no auto-play.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    
    playFirstOnConnect = false;
    // While the manager is already loading or expanding, no new request is sent; its reply arrives
    // through PlaylistManagerReceiver once onStart has registered it.
    if (!Audio191354_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio191354_track_types, R.array.Audio191354_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // Example: a normal start passes 24 * 60 * 60 * 1000 = 86,400,000 ms as maxAge, while a
        // restored track-info dialog or fetch passes 0.
        long maxAge = showingTrackInfo || shouldStartBackgroundTask
          ? 0 : 24 * 60 * 60 * 1000; // milliseconds
        loadPlaylist(maxAge);
      } else {
        // Non-expandable lists are built in place from the four parallel arrays, with modes taken
        // from the preferences; the id is the class name, the same id expandPlaylist gives, so
        // both ways of building yield a list with one id.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio191354/playlist_555693_214224_191354";
        Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this,
            R.array.Audio191354_track_files
            , R.array.Audio191354_track_titles
            , R.array.Audio191354_track_descriptions
            , R.array.Audio191354_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.id = getClass().getName();
        playlist = trackBuilder.build();
        refreshList();
      }
    } else {
      // On a fresh start while the manager is busy the expandable flag is computed from the
      // arrays; after recreation the restored flags are kept.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio191354_track_types, R.array.Audio191354_track_files);
      }
      if (Audio191354_PlaylistManager.isExpanding(this)) {
        // If the menu is not created yet, this only records progressOnReady for
        // onCreateOptionsMenu.
        showRefreshItem();
      }
    }
    
    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    
    applyColors(Color.WHITE);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    // serviceBinding stops a second bindService while the first is still pending; BIND_AUTO_CREATE
    // creates the service if it is not running.
    if (!serviceBound
      && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent(this, AudioService.class);
      intent.setAction("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START");
      intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    
    if (audioReceiver == null) {
      IntentFilter stateIntentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
      stateIntentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
      stateIntentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
      stateIntentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
      stateIntentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
      stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, stateIntentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio191354.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191354.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191354.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Without a connected service this shows the idle state: disabled bar, 0:00 times and the
    // no_track title.
    updateSeekBar();
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists are refreshed here: an EXPANDED status triggers another expansion, a
    // SAVED status a reload with a 24-hour max age, and any other status does nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio191354_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED)
      {
        long maxAge = 24 * 60 * 60 * 1000; // milliseconds
        loadPlaylist(maxAge);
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
    
    // The scroll position, player state and current track are written on every pause, so
    // refreshList can scroll back after recreation.
    savePosition();
    retainConfig = false;
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop() {
    super.onStop();
    
    if (playlistExpandable) {
      // The playlist is saved only while the manager is neither saving nor expanding.
      if (!Audio191354_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    
    // Cancelling stops the cache pass between items and keeps onPostExecute from redrawing rows.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // Both flags are cleared so the next onStart binds again.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    
    // Receivers are nulled after unregistering, which lets onStart register fresh ones.
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    
    // The cached title view and seek bar are dropped, so progressRunnable stops at its null check
    // and later calls look the views up again.
    titleView = null;
    seekBar = null;
    hideRefreshItem();
    
    // The next onServiceConnected starts the blink again while paused.
    stopBlink();
  }
  
  @Override
  protected void onDestroy() {
    // A running metadata task is cancelled; its listener holds only weak references and finds
    // nothing to update.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    
    audioService = null;
    
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // flag.
    retainConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    
    // The keys written here are exactly those onCreate reads back; the scroll offset is saved only
    // while the info dialog is showing and its view exists.
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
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
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressOnReady);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  private void expandPlaylist() {
    // Sends the EXPAND action to the manager with the resource ids of the four arrays, the file
    // name and SAVE_AFTER_EXPANDING true; the reply arrives as PLAYLIST_EXPANDED or ERROR.
    Intent expandIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio191354.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio191354_PlaylistManager.class);
    
    // The manager receives an empty list shell through its static setPlaylist, carrying path,
    // source, modes and id; the tracks come from the arrays named in the intent.
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.path = "Audio191354/playlist_555693_214224_191354";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.id = getClass().getName();
    Audio191354_PlaylistManager.setPlaylist(playlistBuilder.build());
    
    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio191354_track_files);
    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio191354_track_titles);
    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio191354_track_descriptions);
    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio191354_track_types);
    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
      "Audio191354_playlist.json");
    expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true);
    startService(expandIntent);
    
    // Progress stays visible until PlaylistManagerReceiver calls hideRefreshItem.
    showRefreshItem();
  }
  
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    
    // The adapter is created once, with this activity as context, click listener and context-menu
    // listener; later calls only swap its list, keeping scroll state.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio191354));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // "listIndex" is the top row written by savePosition, 0 if none was saved.
      int topIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(topIndex);
      }
    }
    
    // Example: with autoPlayTrack 2 and the service stopped, track 2 plays; if the service is
    // paused on this list, nothing starts. Either way autoPlayTrack becomes -1 and
    // playFirstOnConnect is cleared; with no request pending the method returns early and
    // playFirstOnConnect is left as is.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean autoAdvance = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
          || audioService.isPaused() && !autoAdvance) {
          
          // Play the requested track
          Audio191354.this.playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (playFirstOnConnect) {
        boolean autoAdvance = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
          || audioService.isPaused() && !autoAdvance) {
          
          // Play first track
          Audio191354.this.playTrack(0);
        }
      } else {
        return;
      }
      playFirstOnConnect = false;
    }
  }
  
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Entries carry the row position as their item id; invalid positions get no menu items at all,
    // and a null item gets the generic header without the track-info entry.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires telephony, matching the check setRingtone repeats later.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(CONTEXT_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(CONTEXT_GROUP_SET_NOTIFICATION_SOUND, position, 0,
          R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(CONTEXT_GROUP_SET_ALARM_SOUND, position, 0,
          R.string.audio_context_menu_alarm_sound);
      }
      if (shareContextEnabled) {
        menu.add(CONTEXT_GROUP_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  public final void onItemClick(final int position) {
    // Negative positions, such as a row no longer in the adapter, are ignored.
    if (position < 0) {
      return;
    }

    Audio191354.this.playTrack(position);
    
    // Log analytics event
    eventName();
    getString(R.string.Audio191354_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio191354");
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    // With sharing enabled the share entry always shows as an action with the share icon;
    // otherwise it is removed from the menu.
    if (shareOptionsEnabled) {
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
    
    // The refresh entry is kept only for expandable lists; if a progress request arrived before
    // the menu existed, it is honoured now.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressOnReady) {
        showRefreshItem();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.createOptionsMenu(inflater, menu);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Set shuffle subitem checked

    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    // Radio states are set from the preferences each time the menu opens: SEQUENTIAL checks "off"
    // and any other shuffle mode checks "on"; repeat modes outside ONE_TRACK and ALL_TRACKS check
    // "off".
    if (shuffleItem != null) {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if (shuffleSubMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
          R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem subItem = shuffleSubMenu.findItem(shuffleItemId);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    
    // Set repeat subitem checked

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }
        MenuItem subItem = repeatSubMenu.findItem(repeatItemId);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Repeat choices need a playlist and then count as handled; the shuffle choices change the
      // mode but leave handled false, so the base class also receives those items.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      
      case R.id.refresh:
        // The scroll position is saved first so refreshList can restore it when the expanded list
        // arrives.
        savePosition();
        expandPlaylist();
        // Log analytics event
        eventName();
        getString(R.string.Audio191354_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio191354");
        Analytics.trackEvent("Audio", "Refresh", null);
        handled = true;
        break;
      
      case R.id.stop:
        // A stop intent goes to the service's own stop action; the item counts as handled even
        // without a service.
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      
      case R.id.share:
        // Get now playing text
        String nowPlayingText = "";
        
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          
          if (title != null && title.length() > 0
            && !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }
          
          
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUri()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem playingItem = playlist.getCurrentItem();
          nowPlayingText = describeItem(playingItem);
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText =
            getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
        handled = true;
        break;
      
      case R.id.goto_current_track:
        handled = true;
        // This entry always shows the no_current_track message.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }
  
  private boolean isPlayingOwnPlaylist() {
    // True only when a service is bound, this screen has a list, and the service's list is the
    // same list by isSamePlaylist.
    boolean isOwnPlaylist = audioService != null && playlist != null
      && playlist.isSamePlaylist(audioService.getPlaylist());
    return isOwnPlaylist;
  }
  
  private void playTrack(int index) {
    // The current index is set on this list before anything else, so it moves even when no service
    // is bound and nothing plays.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

    // Playback starts only when the adapter has an item at index and a service exists: the list is
    // handed over and a play intent with TRACK_INDEX is sent.
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio191354.this,
        audioService.getClass());
      playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
      startService(playIntent);
      
      // Clearing titleView makes the next updateSeekBar replace the title with the service's
      // now-playing text.
      titleView = null;
      
      // When not yet bound, the play intent doubles as the bind intent; onServiceConnected then
      // redraws the controls.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }
  
  private void showRefreshItem() {
    // Expanding the action view shows the progress; without a menu item the request is remembered
    // in progressOnReady for onCreateOptionsMenu.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressOnReady = false;
    } else {
      progressOnReady = true;
    }
  }
  
  private void hideRefreshItem() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    // The pending request is cleared even when there is no menu item yet.
    progressOnReady = false;
  }
  
  private void updateSeekBar() {
    // The seek bar is looked up again on every call, since onStop clears the cached one.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Idle path: with no service or another list playing, everything is reset to the empty
      // state, rows are redrawn so no row keeps a playing mark, and the method ends.
      if (audioService == null || !isPlayingOwnPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        
        // Update adapter since not playing
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        
        return;
      }
      
      seekBar.setEnabled(true);
      
      if (audioService.hasTrack()) {
        // Total duration
        int duration = audioService.getDuration();
        // The maximum is the duration, so progress values from the service and from
        // POSITION_CHANGED share one scale.
        seekBar.setMax(duration);
        
        // Current title
        if (titleView == null || statusText == null
          || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        
        // Current position
        int position = audioService.getCurrentPosition();
        // -1 from getCurrentPosition or getDuration means no value, shown as 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        
        // Total duration
        duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTime(TimeFormatter.format(duration));
        } else {
          setTotalTime("0:00");
        }
        
        // If playing, begin tracking progress
        if (audioService.isPlaying()) {
          // Starts the one-second progressRunnable, which keeps re-posting itself while the
          // service plays.
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      } else {
        seekBar.setProgress(0);
      }
      
      // A fresh listener on each call; user drags seek the service only while it plays this list,
      // but the time label follows the thumb in every case.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isPlayingOwnPlaylist()) {
              audioService.seekTo(progress);
            }
            String time = TimeFormatter.format(progress);
            setCurrentTime(time);
          }
        }
        
        @Override
        public final void onStartTrackingTouch(SeekBar bar) {
        }
        
        @Override
        public final void onStopTrackingTouch(SeekBar bar) {
        }
      });
      
      setPlayButtons(audioService.isPlaying());
    }
  }
  
  private void setPlayButtons(boolean playing) {
    // Exactly one of play and pause is visible; pause is shown only when playing and the service
    // is on this list.
    boolean showPause = playing && isPlayingOwnPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      // SHUFFLE keeps the current drawable with primaryColor; every other mode sets the plain
      // shuffle drawable with secondaryColor.
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        
        case SHUFFLE:
          shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        
        default:
          shuffleButton.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      // OFF and unknown modes use the plain repeat icon with secondaryColor, ONE_TRACK the
      // repeat-one icon with primaryColor.
      switch (repeatMode) {
        case OFF:
          repeatButton.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
          // Of the two filters set here, the later SRC_IN filter with primaryColor is the one left
          // on the view.
          repeatButton.setColorFilter(
            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        
        default:
          repeatButton.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  private void showToast(String text) {
    // Null or empty text shows nothing; otherwise the shared toast's text is replaced and shown
    // again.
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
  
  private void setTotalTime(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }
  
  private void setCurrentTime(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }
  
  private void setTrackTitle(String title) {
    // statusText is recorded even when the view is missing, so later comparisons and
    // onSaveInstanceState see the latest text.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }
  
  // Stops blinking and leaves the current time visible
  private void stopBlink() {
    // Only acts once currentTimeView has been found; the view is made visible since the blink may
    // have left it invisible.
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
  
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The mode goes to the service, this list, the icon and the preferences in that order; commit
    // writes synchronously, so getRepeatMode reads the new value at once.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = prefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        // Stored by enum name and read back through valueOf in getRepeatMode.
        prefsEditor.putString("REPEAT_MODE", repeatMode.name());
        prefsEditor.commit();
      }
    }
    
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // Turning shuffle on reshuffles this list at once; turning it off only changes the mode and
    // does not reorder here.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's list is shuffled too only when its order already differs from this list's,
      // or when this screen has no list.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
        && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = prefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        prefsEditor.commit();
      }
    }
    
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    
    SharedPreferences prefs = prefs();
    if (prefs != null) {
      // Because getString falls back to OFF, the mode is non-null whenever the preferences object
      // exists, so the playlist and service fallbacks run only when prefs() returns null; an
      // unknown stored name makes valueOf throw.
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
        "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
  
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    
    SharedPreferences prefs = prefs();
    if (prefs != null) {
      // Same rules as getRepeatMode: SEQUENTIAL is the stored default, and an unknown stored name
      // makes valueOf throw.
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
        "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
  
  private void loadPlaylist(long maxAge) {
    // maxAge travels in milliseconds; the manager answers with PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED.
    Intent loadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio191354.PlaylistManager.action.LOAD",
      null, this, Audio191354_PlaylistManager.class);
    loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
      "Audio191354_playlist.json");
    loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }
  
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio191354.PlaylistManager.action.SAVE",
      null, this, Audio191354_PlaylistManager.class);
    
    saveIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
      "Audio191354_playlist.json");
    // The intent carries only the file name, so the list is staged in the manager's static slot
    // before the service starts.
    Audio191354_PlaylistManager.setPlaylist(playlist);
    
    startService(saveIntent);
  }
  
  private void savePosition() {
    if (layoutManager != null) {
      // The first fully visible row is saved, or 0 when none is fully visible; the activity's own
      // preferences are used here, not the shared file returned by prefs().
      int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topIndex == RecyclerView.NO_POSITION) {
        topIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", topIndex);
          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playerState.name());
            int currentIndex = playlist.getCurrentIndex();
            prefsEditor.putInt("currentTrack", currentIndex);
          }
          prefsEditor.commit();
        }
      }
    }
  }
  
  private SharedPreferences prefs() {
    // A named file rather than the activity's own preferences, so any screen opening the same name
    // reads the same shuffle and repeat modes.
    SharedPreferences prefs =
      getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity",
        MODE_PRIVATE);
    return prefs;
  }
  
  private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
    // Task and pending item are cleared at once, while the dialog work is posted to the handler,
    // so the callback can arrive on any thread.
    trackInfoTask = null;
    pendingItem = null;
    
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          
          // TrackMetadata2.empty() is compared by reference; null or empty metadata gives the
          // plain title and an empty trackInfoShoutcast, which onPrepareDialog hides.
          if (metadata != null && metadata != TrackMetadata2.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item "Radio One" with song title "Tune" gives "Radio One", two line
            // separators, then "Tune".
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            
            // The status line says online when metadata.status is non-zero, then follows with
            // current and unique listeners, peak, maximum and bitrate, one per line.
            trackInfoShoutcast = getString(metadata.status != 0 ?
              R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners,
              metadata.currentListeners, metadata.uniqueListeners) + separator;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
              metadata.peakListeners) + separator;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners,
              metadata.maxListeners) + separator;
            trackInfoShoutcast += getString(R.string.metadata_bitrate,
              metadata.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          
          // Web metadata here supplies no artist, album or year, so those rows are blank and
          // hidden by onPrepareDialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          
          trackInfoScrollY = 0;
          
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          
          // Log analytics event
          final String eventCategory = "Audio";
          final String eventName = "Show Track Info";
          String eventLabel;
          
          // The label depends on whether onError stored this item's uri in lastHtml before this
          // point.
          if (isNewHtml(item.uri)) {
            eventLabel = "Valid 7.html";
          } else {
            eventLabel = "Invalid 7.html";
          }
          
          Analytics.trackEvent(eventCategory, eventName, eventLabel);
        }
      });
    }
  }
  
  private boolean isNewHtml(String text) {
    // Example: with lastHtml null every non-null uri counts as new; once onError stores "u", "u"
    // is no longer new; a null text is never new.
    return text != null && !text.equals(lastHtml);
  }
  
  @Override
  protected Dialog onCreateDialog(int which) {
    Dialog dialog;
    switch (which) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated here so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
        // offset; the activity keeps the managed dialog until removeDialog.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int button) {
              // Both ways of closing clear showingTrackInfo, so a recreated activity does not
              // reopen the dialog.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface arg0) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      
      case DIALOG_GETTING_TRACK_INFO:
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        
        // Cancelling stops the running task and removes the dialog, so the next showDialog builds
        // a fresh one and onPrepareDialog starts a new fetch.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface arg0) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      
      default:
        dialog = super.onCreateDialog(which);
        break;
    }
    return dialog;
  }
  
  @Override
  protected void onPrepareDialog(int which, Dialog dialog) {
    super.onPrepareDialog(which, dialog);
    
    if (which == DIALOG_TRACK_INFO) {
      // The dialog is filled only while showingTrackInfo is set and its view exists.
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }
      TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        // A null or empty title falls back to track_has_no_title.
        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
          textView.setText(getString(R.string.track_has_no_title));
        } else {
          textView.setText(trackInfoTitle);
        }
      }
      
      View lineView = null, rowLabelView = null;
      
      // Each optional row (artist, album, year, trackInfoShoutcast, description) hides its
      // heading, divider line and text together when its string is null or empty, and shows all
      // three otherwise.
      rowLabelView = trackInfoView.findViewById(R.id.artist_heading);
      lineView = trackInfoView.findViewById(R.id.artist_line);
      if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
        if (rowLabelView != null) {
          rowLabelView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      } else {
        if (rowLabelView != null) {
          rowLabelView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      }
      
      rowLabelView = trackInfoView.findViewById(R.id.album_heading);
      lineView = trackInfoView.findViewById(R.id.album_line);
      if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
        if (rowLabelView != null) {
          rowLabelView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      } else {
        if (rowLabelView != null) {
          rowLabelView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      }
      
      rowLabelView = trackInfoView.findViewById(R.id.year_heading);
      lineView = trackInfoView.findViewById(R.id.year_line);
      if (trackInfoYear == null || trackInfoYear.length() <= 0) {
        if (rowLabelView != null) {
          rowLabelView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      } else {
        if (rowLabelView != null) {
          rowLabelView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      }
      
      rowLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
      lineView = trackInfoView.findViewById(R.id.shoutcast_line);
      if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
        if (rowLabelView != null) {
          rowLabelView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      } else {
        if (rowLabelView != null) {
          rowLabelView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      }
      
      rowLabelView = trackInfoView.findViewById(R.id.description_heading);
      lineView = trackInfoView.findViewById(R.id.description_line);
      if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
        if (rowLabelView != null) {
          rowLabelView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
        // With no description the method ends here, so no scroll offset is restored.
        return;
      }
      if (rowLabelView != null) {
        rowLabelView.setVisibility(View.VISIBLE);
      }
      if (lineView != null) {
        lineView.setVisibility(View.VISIBLE);
      }
      textView = (TextView)trackInfoView.findViewById(R.id.description_text);
      if (textView != null) {
        textView.setText(trackInfoDescription);
        textView.setVisibility(View.VISIBLE);
        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          // The scroll is posted so it runs after the dialog has laid out its text.
          scrollView.post(new Runnable() {
            @Override
            public final void run() {
              scrollView.scrollTo(0, trackInfoScrollY);
            }
          });
        }
      }
    } else if (which == DIALOG_GETTING_TRACK_INFO) {
      // Preparing the progress dialog is what starts the fetch for pendingItem.
      final AudioItem item = pendingItem;
      if (item != null) {
        // Live streams fetch web metadata unless their uri is already in lastHtml; in that case
        // the info shows at once with empty metadata.
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            Audio191354.WebMetadataListener listener =
              new Audio191354.WebMetadataListener(this, item);
            MetadataTask metadataTask = new MetadataTask(listener);
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, TrackMetadata2.empty());
          }
          return;
        }
        
        // Other items use ContentInfoListener: asset items read through an AssetFileDescriptor,
        // all others through FileInfoTask with the uri.
        pendingItem = item;
        MetadataListener listener =
          new Audio191354.ContentInfoListener(this, item);
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          trackInfoTask = assetTask;
          try {
            String fileName = item.uri;
            // Example: folder "music" and file "a.mp3" open "music/a.mp3". A null or empty folder,
            // or no playlist yet, opens the file name alone.
            String assetFolder = playlist != null ? playlist.folder : null;
            if (assetFolder != null && !"".equals(assetFolder)) {
              fileName = assetFolder + "/" + fileName;
            }
            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
            assetTask.execute(new AssetFileDescriptor[]{descriptor});
          } catch (IOException e) {
            // If the asset cannot be opened, the progress dialog is removed and the info shows
            // with null metadata, that is title and description only.
            e.printStackTrace();
            
            trackInfoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  showTrackInfo(item, null);
                }
              });
            }
          }
        } else {
          FileInfoTask fileTask = new FileInfoTask(listener);
          trackInfoTask = fileTask;
          fileTask.execute(new String[]{item.uri});
        }
        
      } else {
        // With no pending item the progress dialog is removed and only an error event is logged.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
        
        // Log analytics event
        final String eventCategory = "Audio";
        final String eventName = "Show Track Info";
        final String eventLabel = "Error (AudioItem null)";
        
        Analytics.trackEvent(eventCategory, eventName, eventLabel);
      }
    }
  }
  private void requestStoragePermission(int type, int track) {
    // The request is recorded first, since the rationale dialog and the permission prompt both
    // finish later in other callbacks.
    pendingType = type;
    pendingTrack = track;
    
    String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    int permission = ContextCompat.checkSelfPermission(this, writePermission);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission)) {
        String description = getString(R.string.file_save_permission_request);
        showPermissionRationale(description, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The stored pendingType becomes the request code, which
                // onRequestPermissionsResult maps back to a ringtone type.
                ActivityCompat.requestPermissions(Audio191354.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingType);
                break;
              
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingTrack = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingTrack = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // Permission has already been granted
      switch (type) {
        // With the permission already granted the sound is set at once, and the pending request is
        // cleared.
        case REQUEST_PERMISSION_SET_RINGTONE:
          setRingtone(track, RingtoneManager.TYPE_RINGTONE);
          break;
        
        case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
          setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
          break;
        
        case REQUEST_PERMISSION_SET_ALARM_SOUND:
          setRingtone(track, RingtoneManager.TYPE_ALARM);
          break;
      }
      
      pendingType = -1;
      pendingTrack = -1;
    }
  }
  
  private void showPermissionRationale(String message,
                                       DialogInterface.OnClickListener onAction, DialogInterface.OnCancelListener onCancel) {
    // One listener serves both buttons and tells them apart by the which argument.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onAction)
      .setNegativeButton(android.R.string.cancel, onAction)
      .setOnCancelListener(onCancel)
      .create()
      .show();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    // The request code picks the ringtone type, and pendingTrack supplies the track; a refused or
    // cancelled request, with empty or denied results, sets nothing.
    switch (requestCode) {
      case REQUEST_PERMISSION_SET_RINGTONE:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      
      case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      
      case REQUEST_PERMISSION_SET_ALARM_SOUND:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared for every code, including those passed on to the base class.
    pendingType = -1;
    pendingTrack = -1;
  }
  
  private void requestWriteSettings(int type, int track) {
    pendingType = type;
    pendingTrack = track;
    
    String message = getString(R.string.write_settings_permission_request);
    // OK opens the system write-settings screen for this package; the answer arrives in
    // onActivityResult with REQUEST_PERMISSION_WRITE_SETTINGS.
    showPermissionRationale(message, new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
            startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
            break;
          
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingType = -1;
            pendingTrack = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingTrack = -1;
      }
    });
  }
  
  private boolean canWriteSettings() {
    boolean canWrite;
    // Before API 23 there is no write-settings grant, so writing counts as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_PERMISSION_WRITE_SETTINGS:
        // The grant is judged by canWriteSettings, not by resultCode; when granted and a request
        // is pending, the flow continues with the storage permission.
        if (canWriteSettings()) {
          // Write settings granted
          if (pendingType != -1 && pendingTrack != -1) {
            requestStoragePermission(pendingType, pendingTrack);
          }
        } else {
          pendingType = -1;
          pendingTrack = -1;
        }
        break;
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The entry's item id is the row position stored by onCreateItemContextMenu; -1 goes to the
    // base class.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    int group = item.getGroupId();
    switch (group) {
      case CONTEXT_GROUP_SET_RINGTONE: {
        if (ringtoneEnabled) {
          // Setting a sound needs two grants in turn: write settings first, then storage through
          // requestStoragePermission.
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_PERMISSION_SET_RINGTONE, trackIndex);
          } else {
            requestWriteSettings(REQUEST_PERMISSION_SET_RINGTONE, trackIndex);
          }
        }
        break;
      }
      case CONTEXT_GROUP_SET_NOTIFICATION_SOUND: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, trackIndex);
          } else {
            requestWriteSettings(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, trackIndex);
          }
        }
        break;
      }
      case CONTEXT_GROUP_SET_ALARM_SOUND: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_PERMISSION_SET_ALARM_SOUND, trackIndex);
          } else {
            requestWriteSettings(REQUEST_PERMISSION_SET_ALARM_SOUND, trackIndex);
          }
        }
        break;
      }
      case CONTEXT_GROUP_TRACK_INFO: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // Setting pendingItem before showDialog matters: onPrepareDialog reads it to start the
            // fetch.
            pendingItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      }
      case CONTEXT_GROUP_SHARE_ITEM: {
        if (shareContextEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
              String nowPlayingDescription = describeItem(selectedItem);
              if (nowPlayingDescription.length() == 0) {
                // this.trackIndex is the field, since the local trackIndex shadows it here.
                nowPlayingDescription =
                  getString(R.string.listening_to, TrackNames.getName(this, this.trackIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingDescription);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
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
      
      case CONTEXT_GROUP_PLAY_TRACK: {
        playTrack(trackIndex);
        // Log analytics event
        eventName();
        getString(R.string.Audio191354_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio191354");
        break;
      }
      
      case CONTEXT_GROUP_MAKE_CURRENT: {
        playTrack(trackIndex);
        // Log analytics event
        eventName();
        getString(R.string.Audio191354_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio191354");
        break;
      }
      
      case CONTEXT_GROUP_PAUSE_PLAYING_TRACK: {
        // Pause and stop act only when the chosen row is the current track of the list the service
        // is playing; otherwise the entry does nothing.
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackIndex)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass()));
          }
        }
        break;
      }
      case CONTEXT_GROUP_STOP_PLAYING_TRACK: {
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackIndex)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getStopAction(),
              null, this, audioService.getClass()));
          }
        }
        break;
      }
      case CONTEXT_GROUP_RESET_POSITION: {
        if (audioService != null && playlist != null) {
          boolean changedAny = false;
          boolean doReset = playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackIndex);

          // On the current track the service seeks to 0; in every case the cache service, when
          // bound, records progress 0 for the track's uri, and the rows are redrawn.
          if (doReset) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Set track position
            audioService.seekTo(0);

            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(trackIndex), 0);
            }
            changedAny = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(trackIndex), 0);
            changedAny = true;
          }

          if (changedAny) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case CONTEXT_GROUP_CACHE_NO_AUTO_CACHE: {
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      case CONTEXT_GROUP_CACHE_DOWNLOAD: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isDownloadable()) {
            if (!audioItem.type.isLiveStream()) {
              // Each PendingIntent gets its own IdGenerator request code; PendingIntents that
              // differ only in extras would otherwise match, and the later one would reuse the
              // earlier one.
              int requestId = IdGenerator.next();
              Playlist requestPlaylist = playlist;
              String title = audioItem.title;
              Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                null, Audio191354.this, AudioService.class);

              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
              if (requestPlaylist != null) {
                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
                  requestPlaylist.id);
              }
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                Audio191354_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
              }
              // The load intent rebuilds the saved list from Audio191354_playlist.json, and goes
              // along as a PendingIntent with the play request.
              Intent loadIntent = Audio191354_PlaylistManager.createLoadIntent(this, "Audio191354_playlist.json");
              playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent playPendingIntent = PendingIntent.getService(this,
                requestId, playIntent, 0);

              if (playPendingIntent != null) {
                if (cacheService != null) {
                  // With the cache service bound the download starts directly; without it the same
                  // request goes through a DOWNLOAD intent with AUTOPLAY true.
                  cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                } else {
                  Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                  cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(cacheIntent);
                }

                // Log analytics event
                eventName();
                getString(R.string.Audio191354_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio191354");
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;
      }
      
      case CONTEXT_GROUP_CACHE_AUTO_CACHE: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isDownloadable()) {
            if (!audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                // Same download as above but without auto-play; live streams and items that are
                // not downloadable are skipped.
                cacheService.download(audioItem.uri);
              } else {
                Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
        }
        break;
      }
      
      case CONTEXT_GROUP_CACHE_DELETE: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
              startService(cacheIntent);
            }
          }
        }
        break;
      }
      
      default:
        return super.onContextItemSelected(item);
    }
    // Every handled group returns true, even when its checks let nothing happen.
    return true;
  }
  
  private String typeName(int type) {
    String typeName;
    switch (type) {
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
        // Only the three RingtoneManager types used in this class are accepted; any other value
        // throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }
  
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  private void setRingtone(int trackIndex, int type) {
    String state = Environment.getExternalStorageState();
    // Checks run in order: external storage mounted, playlist present, valid index, not a live
    // stream, and telephony for the RINGTONE type; each failure shows its own message and stops.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        }
        
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            // Cannot set streaming track as ringtone
            String typeName = typeName(type);
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, typeName),
              Toast.LENGTH_LONG).show();
            return;
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            
            // Devices without telephony cannot set a ringtone
            Toast.makeText(this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
            return;
          }
          
          // The service receives the item, the playlist's folder and the type, and reports back
          // through the broadcasts SetRingtoneReceiver listens for.
          Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
          setRingtoneIntent.putExtra(
            "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM",
            audioItem
          );
          setRingtoneIntent.putExtra(
            "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder
          );
          setRingtoneIntent.putExtra(
            "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE",
            type);
          startService(setRingtoneIntent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String typeName = typeName(type);
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, typeName),
        Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Example: title "Song", artist "Ann" and album "Live" give "Song (Ann, Live)", followed by a
   * space and the URL if it is shareable. Without a title, only the URL is used. A non-empty
   * result is wrapped in listening_to.
   */
  private String describeItem(AudioItem item) {
    String trackDescription = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artistName = item.artist;
        String albumName = item.album;
        String year = item.year;
        
        boolean hasArtist = artistName != null && artistName.length() > 0;
        boolean hasAlbum = albumName != null && albumName.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        
        // Example: only year "1999" gives "Song (1999)"; artist "Ann" with year "1999" gives "Song
        // (Ann, 1999)".
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artistName;
            if (hasAlbum) {
              title += ", " + albumName;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += albumName;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        if (item.hasShareableUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        trackDescription = title;
      } else {
        String path = item.uri;
        if (path != null && path.length() > 0) {
          trackDescription = item.uri;
        }
      }
    }
    return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
  }
  
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play resumes the list's current index, or 0 when there is no list, after handing this
        // list to the service.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio191354.this,
            audioService.getClass());
          int trackIndex = 0;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          // Log analytics event
          eventName();
          getString(R.string.Audio191354_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio191354");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
            null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // Previous and next go through the service when it plays this list; otherwise only this
        // list's index moves and the rows are redrawn.
        if (isPlayingOwnPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(),
            null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();

          // Update controls
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio191354.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
        }
      } else if (id == R.id.next) {
        if (isPlayingOwnPlaylist()) {
          startService(new Intent(audioService.getNextAction(),
            null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);

          // Update controls
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio191354.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, and a toast says which is on.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
        // each step.
        switch (repeatMode) {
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
  
  // Checks that a cached file still exists on disk
  private boolean isCachedFileValid(String fileName) {
    // A null or empty name fails without touching the disk, and so does a missing cache service;
    // otherwise the file at cacheService.getPath must exist.
    return cacheService != null && fileName != null && fileName.length() > 0
      && new File(cacheService.getPath(fileName)).exists();
  }
  
  private void resetPosition() {
    // The seek bar is looked up again when onStop has cleared it.
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  // Hands the given playlist to the service, keeping its current track where possible
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service's list differs from this screen's list and is a different list by
        // isSamePlaylist, the method returns without handing anything over, leaving the other
        // playback alone.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Example: service index 3 holding its current item keeps index 3 on the new list; with
          // index -1, the current item is searched in the new list, first with indexOf and then by
          // uri, say found at 5.
          int index = servicePlaylist.getCurrentIndex();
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
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied onto the new list before the hand-over, so rows
        // can show it.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }
  
  private void updateModeIcons() {
    // Both icons are redrawn from the stored modes, not from the list's own fields.
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  {
    // Re-posts itself every second while the service plays, and stops once the service or the seek
    // bar is gone or playback ends. The progressRunnable declaration below has no initializer, so
    // this value is not overwritten.
    progressRunnable = new Runnable() {
      @Override
      public final void run() {
        if (audioService == null) {
          return;
        }
        
        if (seekBar == null) {
          return;
        }
        
        // -1 means no position; the time then shows 0:00.
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          String timeText = TimeFormatter.format(position);
          setCurrentTime(timeText);
        } else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    };
  }
  
  private Runnable progressRunnable;
  
  {
    toast = null;
    rotation = -1;
    blinkOn = false;
    handler = new Handler();
    {
       // Each tick flips the current-time view between visible and invisible; the tick rate is set
       // inside BlinkTimer.
       blinkTimer = new BlinkTimer(new Runnable() {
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
    }
  }
  
  {
    pendingItem = null;
    trackInfoTask = null;
    lastHtml = null;
    // Only the share entries are enabled by default; the ringtone, notification and alarm entries
    // stay off unless these flags change.
    ringtoneEnabled = false;
    notificationEnabled = false;
    alarmEnabled = false;
    shareContextEnabled = true;
    shareOptionsEnabled = true;
  }
  
  {
    serviceBound = false;
    serviceBinding = false;
    retainConfig = false;
    currentTimeView = null;
    totalTimeView = null;
    titleView = null;
    seekBar = null;
    // STREAM is the default until onStart reads the preference.
    playerType = PlayerType.STREAM;
  }
  
  private CacheSyncTask cacheSyncTask;
  
  /**
   * Holds the activity and item only weakly, so a pending web fetch does not keep a closed
   * activity alive; both references are dropped after the first result.
   */
  static class WebMetadataListener implements MetadataTask.DownloadCallback {
    private WeakReference activityRef;
    private WeakReference itemRef;
    
    public final void onMetadataDownloaded(TrackMetadata2 data) {
      // Metadata is passed on only when both the activity and the item still exist.
      TrackMetadata2 metadata = null;
      Audio191354 activity = (Audio191354)activityRef.get();
      AudioItem item = (AudioItem)itemRef.get();
      if (activity != null && item != null) {
        metadata = (TrackMetadata2)data;
      }
      activityRef = null;
      itemRef = null;
      if (activity != null && item != null) {
        activity.showTrackInfo(item, metadata);
      }
    }
    
    // Comes before onMetadataDownloaded; only codes -3 and -1 record the url as lastHtml.
    public final void onError(String url, int errorCode) {
      Audio191354 activity = (Audio191354)activityRef.get();
      if (activity != null && (errorCode == -3 || errorCode == -1)) {
        activity.lastHtml = url;
      }
    }
    
    /**
     * Built in onPrepareDialog for a live stream whose uri is not in lastHtml.
     */
    WebMetadataListener(Audio191354 activity, AudioItem item) {
      activityRef = new WeakReference(activity);
      itemRef = new WeakReference(item);
    }
  }
  
  /**
   * Shows the item's title and description with the artist, album and year of its tags (blank
   * without them).
   */
  static class ContentInfoListener implements MetadataListener {
    private WeakReference activityRef;
    private WeakReference itemRef;
    
    public final void onMetadataLoaded(TrackMetadata metadata) {
      Audio191354 activity = (Audio191354)activityRef.get();
      AudioItem item = (AudioItem)itemRef.get();
      // Unlike showTrackInfo, this fills the fields and calls removeDialog and showDialog
      // directly, with no handler post; a missing metadata object leaves artist, album and year
      // empty.
      if (!(activity == null || item == null)) {
        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = metadata != null ? metadata.artist : "";
        activity.trackInfoAlbum = metadata != null ? metadata.album : "";
        activity.trackInfoYear = metadata != null ? metadata.year : "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
      }
      // Both references are dropped after the one callback.
      activityRef = null;
      itemRef = null;
    }
    
    ContentInfoListener(Audio191354 activity, AudioItem item) {
      activityRef = new WeakReference(activity);
      itemRef = new WeakReference(item);
    }
  }
}
