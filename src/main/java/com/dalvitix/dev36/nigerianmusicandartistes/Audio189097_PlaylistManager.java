package com.dalvitix.dev36.nigerianmusicandartistes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a worker thread, while onStartCommand runs
 * on the main thread; the volatile fields carry cancel requests between the two.
 */
public class Audio189097_PlaylistManager extends IntentService {
  // The shared playlist.
  static private Playlist sharedPlaylist = null;
  /**
   * Set after a successful load or expand and read by expand and save, so an expand or save only
   * works after a playlist has been loaded in this process.
   */
  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }
  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  /**
   * Mirrored to shared preferences by setStatus so other components can read it through getStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile boolean cancelled = false;

  /**
   * Replaced on every load and every save, so cancel and onDestroy reach whichever loader ran
   * last.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;

  private LocalBroadcastManager broadcastManager;

  public Audio189097_PlaylistManager() {
    super("Audio189097_PlaylistManager");
  }

  /**
   * Gets the Intent action prefix used by this service.
   *
   * @return the Intent action prefix used by this service
   */
  public static String getActionPrefix() {
    // Actions are built on this prefix, but the extras use a different one; always pass keys
    // through the constants below.
    return "com.dalvitix.dev36.nigerianmusicandartistes.Audio189097.PlaylistManager.";
  }

  // === Service Lifecycle Methods ===

  @Override
  public void onCreate() {
    super.onCreate();
    // LocalBroadcastManager keeps every broadcast inside the app process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left running, so destroying the service does not cut a save
    // short.
    if (status != PlaylistStatus.SAVING &&
        loader != null  &&
        (loader.isPending() || loader.isRunning())) {
      // Cancel loading.
      loader.state =
          Playlist.PlaylistLoader.LoadState.cancelledState;
    }
    if (expander != null  &&  (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancel is handled here on the main thread because queued intents run one after another; if
      // it waited in the queue, it would only run after the load or expand had finished.
      if (ACTION_CANCEL.equals(action)) {
        // Cancel loading/expanding playlist.
        cancelled = true;
        if (loader != null) {
          loader.state =
              Playlist.PlaylistLoader.LoadState.cancelledState;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // Cancel is still queued here, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Load playlist from local storage.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before it widens to long.
        final long maxAgeMillis = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);  // Default is 1 day.
        if (filename == null  ||  "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked before the result, so a cancelled load reports
          // CANCELLED_LOADING even if a playlist came back.
          if (cancelled  ||
              (loader != null  &&  loader.isCancelled())  ||
              (expander != null  &&  expander.isCancelled())) {
            // Loading was cancelled.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            // Succeeded loading playlist.

            // Notify client that playlist was loaded.
            if (playlist != null) {
              // Save playlist as the "current" playlist.
              final Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is set before sending, so receivers that call
              // getSharedPlaylist see the new one.
              Audio189097_PlaylistManager.setSharedPlaylist(playlist);
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            // Failed loading playlist.

            // Notify client that playlist could not be loaded.
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Status is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Expand playlist.
        setStatus(PlaylistStatus.EXPANDING);
        // Needs a playlist stored by an earlier load; otherwise this reports ERROR_EXPANDING with
        // no id.
        Playlist basicPlaylist = sharedPlaylist;
        if (basicPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String) null, (String) null);
        } else {
          final String playlistId = basicPlaylist.id;
          // All four ids must name string-array resources. A missing extra defaults to 0, and
          // getStringArray rejects 0 with Resources.NotFoundException.
          final int filesId = intent.getIntExtra(
              EXTRA_FILES_RES_ID, 0);
          final int namesId = intent.getIntExtra(
              EXTRA_TITLES_RES_ID, 0);
          final int urlsId = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesId = intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // The flag asks for a save. An empty filename turns it off here, and savePlaylist
          // rejects a null one.
          final boolean save = (!"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          // Load the full playlist.
          Playlist expandedPlaylist = null;
          if (cancelled) {
            // Loading was cancelled before it even started.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String) null, basicPlaylist.id);
            return;
          } else if (basicPlaylist == null) {
            // Failed loading playlist.
          } else {
            // Create full resources from the playlist.
            final Resources res = getResources();
            if (res != null) {
              // Start loading.
              expander = new Playlist.PlaylistBuilder(basicPlaylist.id,
                  basicPlaylist.name);
              if (expander != null) {
                final String[] files = res.getStringArray(filesId);
                final String[] names = res.getStringArray(namesId);
                final String[] descs = res.getStringArray(urlsId);
                final String[] types = res.getStringArray(typesId);
                expander.description = basicPlaylist.description;
                expander.category = basicPlaylist.category;
                expander.author = basicPlaylist.author;
                expander.artwork = basicPlaylist.artwork;
                expandedPlaylist =
                    expander.addTracks(files, names, descs, types).build();
              }
            }
          }
          // The expander's cancel flag is checked after build, so a cancel that arrives during
          // expansion wins over a finished playlist.
          if (expander != null  &&  expander.isCancelled()) {
            // Loading was cancelled.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String) null, playlistId);
          } else if (expandedPlaylist != null) {
            // Successfully expanded playlist.
            setStatus(PlaylistStatus.EXPANDED);

            // Pass the playlist to the audio service.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            // Notify client that playlist was expanded.
            if (expandedPlaylist != null) {
              // Save playlist as the "current" playlist.
              final Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the shared one before the broadcast, for the same
              // reason as after a load.
              Audio189097_PlaylistManager.setSharedPlaylist(expandedPlaylist);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }

            // Optionally save playlist.
            if (save) {
              // Runs after the broadcast; the EXPANDED status is then overwritten with SAVING and
              // then SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            // Failed expanding playlist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String) null, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Save playlist to local storage.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is shared now; if there is none, this ends in ERROR_SAVING.
        savePlaylist(sharedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }

  /**
   * Returns null when the playlist is cancelled, failed, stale, missing or unreadable, and sets a
   * status for each case except cancel.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so time spent reading the file does not count toward
        // the age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled()  ||  loader.hasFailed()) {
          // Cancelled or failed while loading the shallow playlist.
          playlist = null;
          if (!loader.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          final long age = now - loader.timestamp;
          // A maxAgeMillis of 0 or less turns the check off. A timestamp in the future counts as
          // stale. With the 86,400,000 default, a file written 25 hours ago has age 90,000,000 and
          // is rejected.
          if (maxAgeMillis > 0  &&
              (age < 0  ||  age > maxAgeMillis)) {
            // Playlist is too stale. Don't load it
            setStatus(PlaylistStatus.STALE);
          } else {
            // Use the loaded playlist.
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent sends its broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING. The new loader replaces the
   * field so onDestroy can see that a save is running.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
      // Nothing to save.
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);

          setStatus(PlaylistStatus.SAVED);

          // Notify client that playlist was saved.
          final Intent broadcast = new Intent();
          broadcast.setAction(ACTION_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);

          // Save was successful.
          return;
        } catch (IOException e) {
          // FALL THROUGH
          e.printStackTrace();
        }
      }
    }

    // Save failed.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so the stored status is current as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences sharedPrefs = getSharedPreferences(
        PREFS_NAME, MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString(STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a stored
   * name that is no longer in the enum.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs =
        context.getSharedPreferences(PREFS_NAME,
            MODE_PRIVATE);
    if (sharedPrefs != null  &&  sharedPrefs.contains(STATUS)) {
      status =
          PlaylistStatus.valueOf(
              sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    boolean expanding = false;
    PlaylistStatus status = getStatus(context);
    if (status == PlaylistStatus.EXPANDING) {
      expanding = true;
    }
    return expanding;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    boolean loadingOrExpanding = false;
    PlaylistStatus status = getStatus(context);
    if (status == PlaylistStatus.LOADING  ||
        status == PlaylistStatus.EXPANDING) {
      loadingOrExpanding = true;
    }
    return loadingOrExpanding;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    boolean loadingOrExpanding = false;
    PlaylistStatus status = getStatus(context);
    if (status == PlaylistStatus.SAVING  ||
        status == PlaylistStatus.EXPANDING) {
      loadingOrExpanding = true;
    }
    return loadingOrExpanding;
  }

  /**
   * Targets this service explicitly and passes a max age of 0.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(
        Audio189097_PlaylistManager.ACTION_LOAD, null, context,
        Audio189097_PlaylistManager.class);
    loadIntent.putExtra(Audio189097_PlaylistManager.EXTRA_FILENAME, filename);
    // Always load playlist, even if it's stale.
    loadIntent.putExtra(Audio189097_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  /**
   * Sends the current status field, so callers must call setStatus before this.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction(
        Audio189097_PlaylistManager.ACTION_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(Audio189097_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(Audio189097_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(Audio189097_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  ///////////////////
  // === Intent Actions ===

  // Intent that indicates that a playlist has been loaded from local storage.
  // Extras:
  //   - EXTRA_FILENAME
  //   - EXTRA_PLAYLIST_ID
  static final String
      ACTION_PLAYLIST_LOADED =
          getActionPrefix() + "broadcast.PLAYLIST_LOADED";

  // Intent that indicates that a playlist could not be loaded from local storage.
  // Extras:
  //   - EXTRA_STATUS
  //   - EXTRA_FILENAME
  static final String
      ACTION_PLAYLIST_NOT_LOADED =
          getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  // Intent that indicates that a playlist has been expanded.
  // Extras:
  //   - EXTRA_PLAYLIST_ID
  static final String
      ACTION_PLAYLIST_EXPANDED =
          getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

  // Intent that indicates that a playlist has been saved to local storage.
  // Extras:
  //   - EXTRA_FILENAME
  static final String
      ACTION_PLAYLIST_SAVED =
          getActionPrefix() + "broadcast.PLAYLIST_SAVED";

  // Intent that indicates that an error has occurred.
  // Extras:
  //   - EXTRA_STATUS
  //   - (optional) EXTRA_FILENAME
  //   - (optional) EXTRA_PLAYLIST_ID
  static final String
      ACTION_ERROR =
          getActionPrefix() + "broadcast.ERROR";

  // Intent that causes a playlist to be loaded from local storage.
  // Parameters:
  //   - EXTRA_FILENAME
  //   - EXTRA_MAX_AGE_MILLISECS
  static final String ACTION_LOAD =
      getActionPrefix() + "action.LOAD";

  // Intent that causes a playlist to be saved to local storage.
  // Parameters:
  //   - EXTRA_FILENAME
  static final String ACTION_SAVE =
      getActionPrefix() + "action.SAVE";

  // Intent that causes the playlist to be expanded with the contents of
  // playlist item bodies.
  // Parameters:
  //   - EXTRA_FILES_RES_ID
  //   - EXTRA_TITLES_RES_ID
  //   - EXTRA_DESCRIPTIONS_RES_ID
  //   - EXTRA_TRACK_TYPES_RES_ID
  //   - EXTRA_FILENAME
  //   - EXTRA_SAVE_AFTER_EXPANDING
  static final String ACTION_EXPAND =
      getActionPrefix() + "action.EXPAND";

  // Intent that cancels loading or expanding the playlist.
  static final String ACTION_CANCEL =
      getActionPrefix() + "action.CANCEL";

  ///////////////////
  // === Intent Parameters ===

  // The playlist status.
  static final String EXTRA_STATUS =
      "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";

  // The file name of the playlist.
  static final String EXTRA_FILENAME =
      "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";

  // The Id of the playlist.
  static final String EXTRA_PLAYLIST_ID =
      "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID";

  // The res id of the file resource array.
  public static final String EXTRA_FILES_RES_ID =
      "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";

  // The res id of the titles resource array.
  public static final String EXTRA_TITLES_RES_ID =
      "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";

  // The res id of the descriptions resource array.
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  // The res id of the track types resource array.
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // The maximum age in milliseconds of a saved playlist that is loaded.
  static final String EXTRA_MAX_AGE_MILLISECS =
      "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Boolean; when true and EXTRA_FILENAME is not empty, the expanded playlist is written to that
   * file.
   */
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  ///////////////////
  // === Shared Preferences ===

  // Name of shared preferences file used by this service.
  static final String PREFS_NAME =
      "com.dalvitix.dev36.nigerianmusicandartistes.Audio189097.PlaylistManager";

  // Key of the current status.
  static final String STATUS = "STATUS";
}
