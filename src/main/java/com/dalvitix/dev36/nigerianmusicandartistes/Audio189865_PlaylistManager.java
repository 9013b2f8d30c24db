/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. LOAD reads a saved playlist and rejects it if it is
 * older than a maximum age. EXPAND builds a full playlist from the current one plus four
 * string-array resources, and can then save it. SAVE writes the current playlist. A successful
 * load or expand replaces the static currentPlaylist, which EXPAND and SAVE read, so EXPAND
 * reports ERROR_EXPANDING until something has set it. Every status change is also written to
 * SharedPreferences so the static query methods can read it from any ContextWrapper, and CANCEL is
 * acted on at once in onStartCommand rather than waiting in the queue.
 */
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

public class Audio189865_PlaylistManager extends IntentService
{
  /**
   * Shared by every action, broadcast and preference name; the trailing dot lets suffixes be
   * appended directly, and setStatus and getStatus strip it to form the preferences file name.
   */
  public static String getActionPrefix()
  {
    return "com.dalvitix.dev36.nigerianmusicandartistes.Audio189865.PlaylistManager.";
  }

  /**
   * This field and the next three are volatile because onHandleIntent writes them on the worker
   * thread while onStartCommand and onDestroy read them on the main thread.
   */
  private volatile PlaylistStatus        status;
  /**
   * Set by a CANCEL intent and checked by LOAD after loading and by EXPAND before building;
   * nothing in this class clears it.
   */
  private volatile boolean               cancelled;
  /**
   * Hold the builder and loader of the request in progress so that CANCEL and onDestroy can reach
   * them; savePlaylist also puts its save loader in the loader field.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader  loader;
  private LocalBroadcastManager          broadcastManager;

  public Audio189865_PlaylistManager()
  {
    super("Audio189865_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Static, so it is kept across service instances; LOAD and EXPAND replace it only on success,
   * while EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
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
    // When status is SAVING, loader holds the save loader rather than a load, so it is not marked
    // cancelled; an unfinished expander is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread as soon as the intent arrives, so a CANCEL takes effect while
    // an earlier intent is still in onHandleIntent; the intent is still passed to super and
    // queued, and the CANCEL branch there does nothing.
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      final String action = intent.getAction();
      // LOAD ends as FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING, and only an
      // uncancelled FRESH load replaces currentPlaylist and sends PLAYLIST_LOADED.
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        Playlist playlist = null;
        final String fileName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
        // The default maximum age is one day (24 × 60 × 60 × 1000 = 86400000 ms); createLoadIntent
        // passes 0, which turns the age check off.
        final long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);
        // A null name gives an error broadcast without a FILENAME extra, because broadcastError
        // skips null values; an empty name is still included.
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else {
          // Load playlist. (If it has expired, leave the playlist variable as null.)
          playlist = loadPlaylist(fileName, maxAgeMillis);
          // Check if loading or expanding has been cancelled.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else {
            if (playlist != null) {
              // Loaded OK. Broadcast the playlist ID so subscribers know it's been loaded.
              Intent localIntent = new Intent();
              localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Save a local reference to the loaded playlist.
              currentPlaylist = playlist;
              localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", fileName);
              localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(localIntent);
            }
            else {
              Intent localIntent = new Intent();
              localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
              localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS", status.name());
              localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", fileName);
              broadcastManager.sendBroadcast(localIntent);
            }
          }
        }
      }
      else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Save a local copy of the current playlist (the one we will expand),
        // in case the current playlist gets replaced while we are expanding.
        final Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand != null) {
          final String playlistId = playlistToExpand.id;
          final int trackFilesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", 0);
          final int trackTitlesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int trackDescriptionsResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String fileName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
          // A save after expanding needs the SAVE_AFTER_EXPANDING extra to be true and a non-empty
          // name; a null name still reads the extra, and savePlaylist then reports ERROR_SAVING.
          final boolean userWantsToSavePlaylist = (!"".equals(fileName)) ? intent.getBooleanExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
          // Check if we've been cancelled...
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          }
          else {
            if (playlistToExpand != null) {
              final Resources resources = getResources();
              if (resources != null) {
                // The builder takes the current playlist's id and name, and the four copied fields
                // below carry over its other metadata; the tracks come only from the four string
                // arrays, which are passed to addTracks together.
                expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                if (expander != null) {
                  final String[] trackFileNames = resources.getStringArray(trackFilesResId);
                  final String[] trackTitles = resources.getStringArray(trackTitlesResId);
                  final String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                  final String[] trackTypes = resources.getStringArray(trackTypesResId);
                  expander.category = playlistToExpand.category;
                  expander.artwork = playlistToExpand.artwork;
                  expander.author = playlistToExpand.author;
                  expander.description = playlistToExpand.description;
                  playlist = expander.addTracks(trackFileNames, trackTitles, trackDescriptions, trackTypes).build();
                }
              }
            }
          }
          // Cancellation wins over a finished build: a playlist built before the cancel arrived is
          // dropped, and currentPlaylist and AudioService are not updated.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService needs a reference to the expanded playlist.
              AudioService.onPlaylistExpanded(playlist);
              // A new playlist has been expanded, so broadcast its ID so
              // subscribers can be notified of the event.
              if (playlist != null) {
                Intent localIntent = new Intent();
                localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(localIntent);
              }
              if (userWantsToSavePlaylist) {
                savePlaylist(playlist, fileName);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // SAVE writes whatever currentPlaylist holds at this moment; if that is null, savePlaylist
        // reports ERROR_SAVING.
        final Playlist playlist = currentPlaylist;
        final String fileName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, fileName);
      }
      else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // Nothing to do; onStartCommand has already set the cancelled flag.
      }
    }
  }

  /**
   * Returns a playlist only if the loader neither failed nor was cancelled and the file is within
   * maxAgeMillis. Other paths return null and set a status giving the reason. A cancelled loader
   * returns null but leaves the status at LOADING, and onHandleIntent's cancel check picks it up.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // now is read before load, so load time does not count toward the age. Example: with
        // maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the age 90000000 is over
        // the limit, so the result is STALE. A timestamp in the future gives a negative age and is
        // also STALE; maxAgeMillis 0 skips both tests.
        final long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long age = now - loader.timestamp;
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            // Playlist has expired.
            setStatus(PlaylistStatus.STALE);
          }
          else {
            // Playlist is OK (fresh or doesn't expire).
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Set playlist in AudioService so subscribers will be able to retrieve it
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING and
   * an error broadcast; success returns early after PLAYLIST_SAVED. A CANCEL during the save
   * writes the cancelled state to this save loader.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Keeps the field and the stored copy in step; commit writes at once, so a getStatus call made
   * right afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("STATUS", status.name());
        edit.commit();
      }
    }
  }

  /**
   * Reads the stored status, so it works without a running service; UNKNOWN is returned when no
   * status has been stored.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true for EXPANDING as well as for LOADING.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio189865_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", fileName);
    // Passing 0 as the maximum age means a file loaded through this intent is never treated as
    // stale.
    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * The STATUS extra comes from the status field, so every caller sets the status before calling
   * this; a null fileName or playlistId is left out rather than sent as an extra.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent cancelledLoadIntent = new Intent();
    cancelledLoadIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    cancelledLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
    cancelledLoadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      cancelledLoadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      cancelledLoadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(cancelledLoadIntent);
  }
}
