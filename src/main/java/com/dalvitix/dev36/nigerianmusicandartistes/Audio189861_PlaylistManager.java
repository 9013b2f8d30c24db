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
 * IntentService that loads, expands and saves one playlist request at a time on its worker thread.
 * It records progress as a status both in memory and in shared preferences, so static callers can
 * query it without an instance.
 */
public class Audio189861_PlaylistManager extends IntentService
{
  // Constants
  private static final String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio189861.PlaylistManager.";
  /**
   * Extra keys use a different prefix from actions, so senders must build them from these
   * constants and not from ACTION_PREFIX.
   */
  private static final String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String PREF_STATUS = "STATUS";

  // Constant Functions
  public static String getActionPrefix() { return ACTION_PREFIX; }

  // Instance Fields
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand writes them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;

  // Lifecycle Methods
  public Audio189861_PlaylistManager()
  {
    super("Audio189861_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Call cancel method on the loader or expander, as appropriate
    if (status != PlaylistStatus.SAVING)
    {
      // This is only reached when the status is not SAVING, so destroying the service never
      // interrupts a save through this branch.
      if (loader != null && (loader.isPending() || loader.isRunning()))
      {
        // Set the loader's cancelled flag
        loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      // Call PlaylistBuilder's cancel method
      expander.cancel();
    }

    super.onDestroy();
  }

  // Handle request to cancel
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if(intent != null)
    {
      // Process depending on action of intent, if any
      String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
      // effect at once instead of waiting behind the running request.
      if (ACTION_CANCEL.equals(action))
      {
        // Set the cancelled flag
        cancelled = true;

        // Stop the loader if it's running
        if (loader != null)
        {
          // Set the loader's cancelled flag
          loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
        }

        // Cancel the expander if it's running
        if (expander != null)
        {
          expander.cancel();
        }

        // Stop the service
        stopSelf();
      }
    }

    // Cancel intents are still passed on and so also reach onHandleIntent, which ignores them.
    return super.onStartCommand(intent, flags, startId);
  }

  // Called on the IntentService worker thread
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      // Process depending on action of intent, if any
      String action = intent.getAction();
      String filename = null;
      if (ACTION_LOAD.equals(action))
      {
        // Set the status
        setStatus(PlaylistStatus.LOADING);

        filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent the maximum age is 86400000 ms, which is 24 hours.
        // createLoadIntent passes 0, which accepts data of any age.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A null or empty filename skips loading and reports ERROR_LOADING.
        if(filename != null && !"".equals(filename))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // The load counts as cancelled if the service flag, the loader or the expander was
          // cancelled, and then no result is reported.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
          {
            if(playlist != null)
            {
             if(playlist != null)
             {
               // Broadcast a message that reports the result
               Intent msg = new Intent();
               msg.setAction(BROADCAST_PLAYLIST_LOADED);
               msg.addCategory(Intent.CATEGORY_DEFAULT);

               // Store the loaded playlist
               loadedPlaylist = playlist;

               // loadedPlaylist is static, so the result outlives this service instance and
               // becomes the base for later EXPAND and SAVE requests.
               msg.putExtra(EXTRA_FILENAME, filename);
               msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               broadcastManager.sendBroadcast(msg);
             }
            }
            else
            {
              // Broadcast a message that reports the result
              Intent msg = new Intent();
              msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              msg.addCategory(Intent.CATEGORY_DEFAULT);
              // This is whatever loadPlaylist last set, such as STALE, NOT_FOUND or
              // ERROR_LOADING.
              msg.putExtra(EXTRA_STATUS, status.name());
              msg.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(msg);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            // setStatus must come first, because broadcastError reports the current status field.
            broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        // Set the status
        setStatus(PlaylistStatus.EXPANDING);

        Playlist container = loadedPlaylist; // guaranteed to be same as the playlist the expansion will be based on
        if (container != null)
        {
          String playlistId = container.id;
          // A missing resource id defaults to 0, and getStringArray throws
          // Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, but savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpansion = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          Playlist playlist = null;
          if (cancelled)
          {
            // Broadcast a message that reports the result
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, container.id);
            return;
          }
          else
          {
            if (container != null)
            {
              Resources res = getResources();
              if (res != null)
              {
                expander = new Playlist.PlaylistBuilder(container.id, container.name);
                if (expander != null)
                {
                  // Read the resources
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);

                  // Copy unmodified fields
                  expander.description = container.description;
                  expander.artwork = container.artwork;
                  expander.author = container.author;
                  expander.category = container.category;

                  // Expand the tracks and create the final expanded playlist
                  playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // This is checked after build, so a cancel that arrives during addTracks or build
          // discards the result even if a playlist was produced.
          if (expander != null && expander.isCancelled())
          {
            // Broadcast a message that reports the result
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            if (playlist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);

              // AudioService receives the expanded playlist.
              AudioService.onPlaylistExpanded(playlist);
              if(playlist != null)
              {
                  // Broadcast a message that reports the result
                  Intent msg = new Intent();
                  msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  msg.addCategory(Intent.CATEGORY_DEFAULT);

                  // Store the loaded playlist
                  loadedPlaylist = playlist;

                  msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(msg);
              }
              // The save runs on the same worker thread after the EXPANDED broadcast, so receivers
              // see EXPANDED before SAVED or the error.
              if (saveAfterExpansion)
              {
                // Save the playlist
                savePlaylist(playlist, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if(ACTION_SAVE.equals(action))
      {
        // Set the status
        setStatus(PlaylistStatus.SAVING);

        // Save the loaded playlist
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if(ACTION_CANCEL.equals(action))
      {
        // Do nothing if intent has cancel action - this is handled in the onStartCommand() method
      }
    }
  }

  // Load a new Playlist into memory
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;

    // Create a new PlaylistLoader
    loader = new Playlist.PlaylistLoader();
    if(loader != null)
    {
      // FileNotFoundException is a subclass of IOException and is caught first, so a missing file
      // gives NOT_FOUND rather than ERROR_LOADING.
      try
      {
        // Get the current time
        long now = System.currentTimeMillis();

        // Load from the file
        loader.load(this, filename);
        // A cancelled or failed load leaves playlist null. Age is measured from the time read
        // before loading: now 1000000 and timestamp 900000 give 100000 ms. A maximum age of 0 or
        // less accepts any age, and a timestamp in the future counts as STALE.
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          // Determine the age of the data
          long dataAge = now - loader.timestamp;

          // If it's recent enough, build the playlist
          if (maxAgeMillisecs <= 0 || (dataAge >= 0 && dataAge <= maxAgeMillisecs))
          {
            // Build the playlist
            playlist = loader.toPlaylist(this);

            // Set the status
            setStatus(PlaylistStatus.FRESH);

            // AudioService is notified only for fresh data.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            // Set the status
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch(FileNotFoundException e)
      {
        // Set the status
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        // Set the status
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  // Save a Playlist to a file
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
    if(playlist != null && filename != null && !"".equals(filename))
    {
      // Set the status
      setStatus(PlaylistStatus.SAVING);

      // This replaces the loader field, so a later cancel or onDestroy sees this save's loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);

        // Set the status
        setStatus(PlaylistStatus.SAVED);

        // Broadcast a message that reports the result
        Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
        // The return skips the error broadcast below; an IOException falls through to it.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    // Broadcast a message that reports an error
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  // Get/set the status
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences file name is ACTION_PREFIX without its trailing dot, and setStatus must use
    // the same name.
    SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
    if(prefs != null)
    {
      if (prefs.contains(PREF_STATUS))
      {
        // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
        // name.
        status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }
  private void setStatus(PlaylistStatus status)
  {
    // The field feeds the broadcasts, while the preference serves the static status queries.
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_STATUS, status.name());
        // commit writes synchronously on the worker thread before the next step runs.
        editor.commit();
      }
    }
  }

  /**
   * The status is read from preferences, so it is the last value written, even after the service
   * has stopped.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus pl = getStatus(contextWrapper);
    return pl == PlaylistStatus.LOADING || pl == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus pl = getStatus(contextWrapper);
    return pl == PlaylistStatus.SAVING || pl == PlaylistStatus.EXPANDING;
  }

  // Create an intent for loading a Playlist
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio189861_PlaylistManager.class);

    // Add extras
    intent.putExtra(EXTRA_FILENAME, filename);
    // A value of 0 disables the age check, so loads started here accept a file of any age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  // Broadcast a message that reports an error
  private void broadcastError(String filename, String playlistId)
  {
    Intent msg = new Intent();
    msg.setAction(BROADCAST_ERROR);
    msg.addCategory(Intent.CATEGORY_DEFAULT);
    msg.putExtra(EXTRA_STATUS, status.name());
    // Filename and playlist id are added only when non-null, so receivers must handle either being
    // absent.
    if(filename != null)
    {
      msg.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null)
    {
      msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(msg);
  }

  // Static Variables
  private static Playlist loadedPlaylist;

  // Accessors
  static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
  /**
   * This is shared by all instances and static callers, and is replaced by each successful load or
   * expansion.
   */
  static Playlist getLoadedPlaylist() { return loadedPlaylist; }
}
