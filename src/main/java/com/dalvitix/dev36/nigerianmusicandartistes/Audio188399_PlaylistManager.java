/*
 * Runs playlist work one request at a time on the IntentService worker thread. The work is loading
 * a playlist file, expanding the current playlist with tracks from string-array resources, and
 * saving it. Each step records a PlaylistStatus in a volatile field and in shared preferences, so
 * other components can poll it through readStatus and its helpers. Results go out as local
 * broadcasts carrying the file name, playlist id or status name. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which a later expand or save starts from, so a load has to
 * succeed before either. A cancel intent is handled on the main thread and flags the active loader
 * or builder, which the worker checks after each step.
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

/**
 * An IntentService subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
@SuppressWarnings("WeakerAccess")
public class Audio188399_PlaylistManager extends IntentService
{
   /**
    * Shared by every instance and reachable through the static accessors. onHandleIntent sets it
    * only after a successful load or expand. An expand, or a save, that finds it null ends in
    * ERROR_EXPANDING or ERROR_SAVING.
    */
   private static Playlist currentPlaylist = null;

   private LocalBroadcastManager broadcastManager = null;
   /**
    * These fields are volatile because onStartCommand and onDestroy read and cancel them on the
    * main thread while onHandleIntent uses them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader = null;
   private volatile Playlist.PlaylistBuilder builder = null;
   /**
    * Set by a cancel intent and never cleared in this instance, so every later load or expand that
    * this instance handles ends as cancelled.
    */
   private volatile boolean cancelled = false;
   /**
    * Mirrors the last value passed to setStatus. broadcastError copies its name into EXTRA_STATUS,
    * so it must be set before that call.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio188399_PlaylistManager()
   {
      // The name passed here labels the IntentService worker thread.
      super("Audio188399_PlaylistManager");
   }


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
      // Obtained before any intent is handled, since every broadcast in this class goes through
      // this manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // if the loader is busy, cancel it
      if (status != PlaylistStatus.SAVING  // no cancel when saving
            && loader != null && (loader.isPending() || loader.isRunning()))
      {
         // The status check above matters because savePlaylist also keeps its loader in this
         // field, so a running save is not flagged by destruction.
         loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
      }

      if (builder != null && (builder.isPending() || builder.isRunning()))
      {
         // onHandleIntent checks builder.isCancelled after build and reports CANCELLED_EXPANDING.
         builder.cancel();
      }

      super.onDestroy();
   }

   /**
    * Handles a cancel action at once, cancelling any running load or expansion and stopping the service.
    *
    * @param intent  The incoming intent
    * @param flags   Additional data about this start request
    * @param startId A unique integer representing this specific request to start
    * @return The result of the superclass
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // This runs on the main thread, so a cancel takes effect while the worker is still busy with
      // an earlier intent instead of waiting in the queue behind it.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (loader != null)
         {
            loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
         }
         if (builder != null)
         {
            builder.cancel();
         }
         // The cancel intent is still passed to the superclass and queued, but onHandleIntent
         // matches no action for it and does nothing.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void onHandleIntent(final Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         // Load
         if (ACTION_LOAD.equals(action))
         {
            // LOADING is persisted before any check, so pollers see LOADING even for a request
            // that fails at once.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent passes 0, which turns off the age check in loadPlaylistFile. Only
            // intents without this extra get the one-day default.
            final long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
               86400000L);  // one day

            // Null and empty names both end here with ERROR_LOADING. For a null name the error
            // broadcast carries no file name, since broadcastError skips null extras.
            if (filename == null || "".equals(filename))
            {
               // no file to load
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            // Blocks the worker until the file is read. Inside, status becomes FRESH, STALE,
            // NOT_FOUND or ERROR_LOADING, or stays LOADING when the loader was cancelled.
            final Playlist pl = loadPlaylistFile(filename, maxAgeMSecs);

            // Checked after loading so that a cancel arriving mid-load wins over whatever status
            // the load set, even FRESH. In that case the loaded playlist is dropped and
            // currentPlaylist is left unchanged.
            if (cancelled || (loader != null && loader.isCancelled())
                  || (builder != null && builder.isCancelled()))
            {
               // cancelled
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }

            // Status here is STALE, NOT_FOUND or ERROR_LOADING, which receivers read from
            // EXTRA_STATUS.
            if (pl == null)
            {
               // error
               final Intent bc = new Intent();
               bc.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
               bc.addCategory(Intent.CATEGORY_DEFAULT);
               bc.putExtra(EXTRA_STATUS, status.name());
               bc.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(bc);
            }
            else if (pl != null)
            {
               final Intent bc = new Intent();
               bc.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
               bc.addCategory(Intent.CATEGORY_DEFAULT);
               // Assigned before sendBroadcast, so receivers that call getCurrentPlaylist get this
               // playlist. The broadcast itself carries only the file name and id.
               currentPlaylist = pl;
               bc.putExtra(EXTRA_FILENAME, filename);
               bc.putExtra(EXTRA_PLAYLIST_ID, pl.id);
               broadcastManager.sendBroadcast(bc);
            }
         }
         // Expand
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist newPl;
            // Read once into a local so that the whole expansion works on one snapshot, even if
            // setCurrentPlaylist replaces the static field meanwhile.
            final Playlist oldPl = currentPlaylist;
            Resources res;

            if (oldPl == null)
            {
               // nothing to expand
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError((String)null, (String)null);
               return;
            }

            final String oldPlId = oldPl.id;

            // Absent extras default to 0, and Resources.getStringArray throws
            // Resources.NotFoundException for an id it cannot find, so callers need to supply all
            // four ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name turns saving off. A null name keeps the extra's value, and the
            // save then ends in ERROR_SAVING inside savePlaylist, after the expanded broadcast.
            final boolean save =
                  "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Only the service-level flag is checked here. A builder cancel is seen after build,
            // below.
            if (cancelled)
            {
               // cancelled
               newPl = null;
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError((String)null, oldPl.id);
               return;
            }
            else if (oldPl != null && (res = getResources()) != null)
            {
               // Assigned to the field before building so that a cancel on the main thread can
               // reach the builder while addTracks and build run.
               builder = new Playlist.PlaylistBuilder(oldPl.id, oldPl.name);
               if (builder != null)
               {
                  // get resources
                  final String[] newFilenames = res.getStringArray(filesResId);
                  final String[] newTitles = res.getStringArray(titlesResId);
                  final String[] newDescriptions = res.getStringArray(descriptionsResId);
                  final String[] newTrackTypeNames = res.getStringArray(trackTypesResId);

                  // copy the old playlist's metadata
                  builder.artwork = oldPl.artwork;
                  builder.author = oldPl.author;
                  builder.category = oldPl.category;
                  builder.description = oldPl.description;

                  // The new playlist keeps the old id and name, so the EXPANDED broadcast names
                  // the same id that receivers already know.
                  newPl = builder
                        .addTracks(newFilenames, newTitles, newDescriptions, newTrackTypeNames)
                        .build();
               }
               else
               {
                  newPl = null;
               }
            }
            else
            {
               newPl = null;
            }

            // A cancel that lands during build is reported even when build returned a playlist.
            // That playlist is then discarded and currentPlaylist is kept.
            if (builder != null && builder.isCancelled())
            {
               // cancelled
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError((String)null, oldPlId);
            }
            else if (newPl != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService is told before currentPlaylist changes and before the broadcast is
               // sent.
               AudioService.onPlaylistExpanded(newPl);
               final Intent bc = new Intent();
               bc.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
               bc.addCategory(Intent.CATEGORY_DEFAULT);
               currentPlaylist = newPl;
               bc.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
               broadcastManager.sendBroadcast(bc);
               // Saving runs after the broadcast on this same worker thread, moving status on to
               // SAVING and then to SAVED or ERROR_SAVING.
               if (save)
               {
                  savePlaylist(newPl, filename);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError((String)null, oldPlId);
            }
         }
         // Save
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current when this intent is handled, which may be one
            // that an earlier queued expand replaced.
            savePlaylist(Audio188399_PlaylistManager.currentPlaylist, filename);
         }
      }
   }

   /**
    * Load and build a playlist from a file
    *
    * @param filename      Name of the playlist file
    * @param maxAgeSeconds Maximum age of the file in milliseconds; if positive and the file is older, the status
    *                      becomes "stale" and no playlist is returned
    */
   private Playlist loadPlaylistFile(String filename, long maxAgeSeconds)
   {
      Playlist nextPlaylist = null;

      // Stored in the field rather than a local so that onStartCommand and onDestroy can flag it
      // during the load.
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // load file
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled loader that has not failed returns null without touching status. That
            // leaves LOADING for onHandleIntent to replace with CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed())
            {
               // cancelled or error, return
               if (loader.hasFailed())
               {
                  setStatus(PlaylistStatus.ERROR_LOADING);  // high level state
               }
               nextPlaylist = null;
            }
            else
            {
               // Milliseconds from loader.timestamp to the time read just before load. For
               // example, with the default maximum of 86400000 and a timestamp 90000000 ms
               // earlier, the result exceeds the maximum and the playlist counts as stale. A
               // negative value, from a timestamp later than now, is stale too; a maximum of 0 or
               // less skips the check.
               final long elapsedLoadMsecs = currentTime - loader.timestamp;
               // stale check
               if (maxAgeSeconds > 0 && (elapsedLoadMsecs < 0 || elapsedLoadMsecs > maxAgeSeconds))
               {
                  // stale, return
                  setStatus(PlaylistStatus.STALE);  // high level state
                  nextPlaylist = null;
               }
               else
               {
                  // This is the only branch that yields a playlist. AudioService hears of it
                  // before onHandleIntent stores it as current.
                  nextPlaylist = loader.toPlaylist(this);  // return playlist
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(nextPlaylist);
               }
            }
         }
         catch (final FileNotFoundException e)
         {
            // indicate not found
            setStatus(PlaylistStatus.NOT_FOUND);
            // FileNotFoundException is caught ahead of IOException, its superclass, so a missing
            // file gets NOT_FOUND rather than ERROR_LOADING.
            nextPlaylist = null;
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);  // high level state
            nextPlaylist = null;
         }
      }
      return nextPlaylist;
   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      // Checked first so that a missing playlist or file name reports ERROR_SAVING without
      // creating a loader.
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         // Reuses the loader field. onDestroy leaves this loader alone while status is SAVING, but
         // a cancel intent still sets its state.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null)
         {
            try
            {
               // Any IOException here, including FileNotFoundException, lands in the catch below,
               // which sets ERROR_SAVING and sends an error broadcast naming the file.
               loader.save(this, filename);
               // finished
               setStatus(PlaylistStatus.SAVED);
               final Intent bc = new Intent();
               bc.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
               bc.addCategory(Intent.CATEGORY_DEFAULT);
               bc.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(bc);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      // This is the same preferences file and key that readStatus reads.
      final SharedPreferences sp =
            getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio188399.PlaylistManager", MODE_PRIVATE);
      if (sp != null)
      {
         final SharedPreferences.Editor ed = sp.edit();
         if (ed != null)
         {
            ed.putString("STATUS", status.name());
            // commit writes synchronously, so a readStatus call made after this returns sees the
            // new value.
            ed.commit();
         }
      }
   }

   static PlaylistStatus readStatus(ContextWrapper ctx)
   {
      // UNKNOWN is returned when no status has been stored yet, for example before any setStatus
      // call.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences sp = ctx
            .getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.Audio188399.PlaylistManager", MODE_PRIVATE);
      if (sp != null && sp.contains("STATUS"))
      {
         status = PlaylistStatus.valueOf(
               sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   static boolean isExpanding(ContextWrapper ctx)
   {
      // These helpers read only the persisted status, so they work from any component with a
      // context and need no service instance.
      return readStatus(ctx) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper ctx)
   {
      final PlaylistStatus status = readStatus(ctx);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper ctx)
   {
      final PlaylistStatus status = readStatus(ctx);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Every failure path uses this one action, and receivers tell the cases apart by EXTRA_STATUS.
    * The file name and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      final Intent bc = new Intent();
      bc.setAction(BROADCAST_ACTION_ERROR);
      bc.addCategory(Intent.CATEGORY_DEFAULT);
      bc.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         bc.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         bc.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(bc);
   }

   /**
    * Prefix for all request and broadcast action strings. Extras use the separate MY_EXTRA_PREFIX.
    */
   static private final String MY_INTENT_ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio188399.PlaylistManager.";
   static public String getActionPrefix()
   {
      return MY_INTENT_ACTION_PREFIX;
   }

   /**
    * Intent actions
    */
   static public final String ACTION_LOAD = MY_INTENT_ACTION_PREFIX + "action.LOAD";
   static public final String ACTION_EXPAND = MY_INTENT_ACTION_PREFIX + "action.EXPAND";
   static public final String ACTION_CANCEL = MY_INTENT_ACTION_PREFIX + "action.CANCEL";
   static public final String ACTION_SAVE = MY_INTENT_ACTION_PREFIX + "action.SAVE";

   /**
    * Intent broadcast actions
    */
   static public final String BROADCAST_ACTION_PLAYLIST_LOADED = MY_INTENT_ACTION_PREFIX
         + "broadcast.PLAYLIST_LOADED";
   static public final String BROADCAST_ACTION_PLAYLIST_EXPANDED = MY_INTENT_ACTION_PREFIX
         + "broadcast.PLAYLIST_EXPANDED";
   static public final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = MY_INTENT_ACTION_PREFIX
         + "broadcast.PLAYLIST_NOT_LOADED";
   static public final String BROADCAST_ACTION_PLAYLIST_SAVED = MY_INTENT_ACTION_PREFIX
         + "broadcast.PLAYLIST_SAVED";
   static public final String BROADCAST_ACTION_ERROR = MY_INTENT_ACTION_PREFIX + "broadcast.ERROR";

   /**
    * Intent extras names (for broadcasts and parameters)
    */
   static private final String MY_EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.";
   static public final String EXTRA_FILENAME = MY_EXTRA_PREFIX + "extra.FILENAME";
   static public final String EXTRA_PLAYLIST_ID = MY_EXTRA_PREFIX + "extra.PLAYLIST_ID";
   static public final String EXTRA_FILES_RES_ID = MY_EXTRA_PREFIX + "extra.FILES_RES_ID";
   static public final String EXTRA_TITLES_RES_ID = MY_EXTRA_PREFIX + "extra.TITLES_RES_ID";
   static public final String EXTRA_DESCRIPTIONS_RES_ID = MY_EXTRA_PREFIX
         + "extra.DESCRIPTIONS_RES_ID";
   static public final String EXTRA_TRACK_TYPES_RES_ID = MY_EXTRA_PREFIX
         + "extra.TRACK_TYPES_RES_ID";
   static public final String EXTRA_MAX_AGE_MILLISECS = MY_EXTRA_PREFIX
         + "extra.MAX_AGE_MILLISECS";
   static public final String EXTRA_SAVE_AFTER_EXPANDING = MY_EXTRA_PREFIX
         + "extra.SAVE_AFTER_EXPANDING";
   static public final String EXTRA_STATUS = MY_EXTRA_PREFIX
         + "extra.STATUS";

   /**
    * Builds an explicit load intent for this service. The maximum age of 0 skips the stale check,
    * so a file of any age is accepted.
    */
   static Intent createLoadIntent(Context context, String resourceFilename)
   {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio188399_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, resourceFilename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
}
