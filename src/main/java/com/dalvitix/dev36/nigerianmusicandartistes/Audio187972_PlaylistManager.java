/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onStartCommand catches CANCEL on the main
 * thread, so running loader or builder work can be stopped before the queue reaches the cancel
 * intent. LOAD reads a file and can publish it as the static current playlist. EXPAND builds a
 * fuller playlist from that current one using string-array resources and may then save it, and
 * SAVE writes the current playlist. Each handler records its progress as a PlaylistStatus, both in
 * a field and in shared preferences, so other components can query it through the static helpers.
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

public class Audio187972_PlaylistManager extends IntentService
{
   private static final String SVC_NAME = "Audio187972_PlaylistManager";

   /**
    * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it to
    * callers.
    */
   private static final String ACTION_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.Audio187972.PlaylistManager.";
   private static final String PREFS_NAME = "com.dalvitix.dev36.nigerianmusicandartistes.Audio187972.PlaylistManager";
   private static final String PREF_KEY_STATUS = "STATUS";

   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

   private static final String EXTRA_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   /**
    * Default maximum age for LOAD when the intent has no max-age extra: 24 × 60 × 60 × 1000 =
    * 86,400,000 ms.
    */
   private static final long ONE_DAY_MILLISECS = 86400000L;

   /**
    * These fields are written on the worker thread and read by onStartCommand and onDestroy on the
    * main thread, hence volatile. loader is reassigned by every loadPlaylist call and by every
    * savePlaylist call that passes its argument check.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * Last value given to setStatus. broadcastError copies its name into EXTRA_STATUS, so the
    * status must be set before an error is broadcast.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Static so the playlist outlives this service instance, which stops once its queue is empty.
    * EXPAND reads it as its input, and LOAD and EXPAND both replace it on success.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * Only a CANCEL intent sets this and nothing here clears it, so it stays true for the rest of
    * this service instance.
    */
   private volatile boolean cancelled;


   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   public static String getActionPrefix() { return ACTION_PREFIX; }


   /*
    **********************************************************************************
    * Lifecycle
    **********************************************************************************
    */

   public Audio187972_PlaylistManager()
   {
      super(SVC_NAME);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Broadcasts go through LocalBroadcastManager, so only receivers in this app's process see
      // them.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // While the status is SAVING, loader holds the save job, so it is left running rather than
      // marked cancelled. A running or pending expander is cancelled whatever the status.
      if (status != PlaylistStatus.SAVING)
      {
         if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
      }

      if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startid)
   {
      // This runs on the main thread before the intent is queued, so a CANCEL takes effect at once
      // instead of waiting behind the work it is meant to stop.
      if (intent != null)
      {
         String action = intent.getAction();

         if (ACTION_CANCEL.equals(action))
         {
            // The worker thread checks this flag and the loader and builder cancellation states
            // between steps, and reports CANCELLED_LOADING or CANCELLED_EXPANDING.
            cancelled = true;

            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.cancelledState;
            if (expander != null) expander.cancel();

            stopSelf();
         }
      }

      // The superclass still queues the CANCEL intent, and onHandleIntent then does nothing with
      // it.
      return super.onStartCommand(intent, flags, startid);
   }

   /*
    **********************************************************************************
    * Private action handlers
    **********************************************************************************
    */

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max-age extra means one day. Zero or a negative value turns off the
            // staleness check in loadPlaylist.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

            final Playlist playlist;

            // A null or empty filename ends the request with ERROR_LOADING and an error broadcast,
            // without creating a loader.
            if (filename != null && !"".equals(filename))
            {
               playlist = loadPlaylist(filename, maxAge);
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            // A cancel can arrive while the file is being read, so the result is dropped if any of
            // the three cancellation signals is set, even when a playlist was loaded.
            if (cancelled
                  || (loader != null && loader.isCancelled())
                  || (expander != null && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }

            if (playlist != null)
            {
               if (playlist != null)
               {
                  final Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                  // The loaded playlist becomes the input for a later EXPAND or SAVE.
                  currentPlaylist = playlist;

                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                  broadcastManager.sendBroadcast(broadcast);
               }
            }
            else
            {
               // EXTRA_STATUS tells receivers why there is no playlist. It can be STALE, NOT_FOUND
               // or ERROR_LOADING.
               final Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_NOT_LOADED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);

               broadcast.putExtra(EXTRA_STATUS, status.name());
               broadcast.putExtra(EXTRA_FILENAME, filename);

               broadcastManager.sendBroadcast(broadcast);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            boolean save = false;

            // EXPAND works on whatever LOAD or an earlier EXPAND left in currentPlaylist. With
            // none, it fails with ERROR_EXPANDING and an error broadcast that carries neither
            // filename nor id.
            final Playlist compact = currentPlaylist;
            String compactId = null;
            Playlist expanded = null;

            if (compact != null)
            {
               compactId = compact.id;

               // The four string-array resources are read below and passed together to addTracks.
               // An absent extra yields 0.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

               final String filename = intent.getStringExtra(EXTRA_FILENAME);

               // Saving needs the flag to be set and the filename to be non-empty. A null filename
               // still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
               save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError((String) null, compact.id);
                  return;
               }
               else if (compact != null)
               {
                  Resources resources = getResources();

                  if (resources != null)
                  {
                     // The builder starts from the compact playlist's id and name and copies its
                     // author, artwork, description and category, so only the tracks come from
                     // resources.
                     expander = new Playlist.PlaylistBuilder(compact.id, compact.name);

                     if (expander != null)
                     {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.author = compact.author;
                        expander.artwork = compact.artwork;
                        expander.description = compact.description;
                        expander.category = compact.category;

                        expanded = expander
                              .addTracks(files, titles, descriptions, trackTypes)
                              .build();
                     }
                  }
               }

            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError((String) null, (String) null);
               return;
            }

            // Checked after building, so a cancel that arrives during addTracks or build discards
            // the result.
            if (expander != null && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError((String) null, compactId);
               return;
            }

            if (expanded != null)
            {
               setStatus(PlaylistStatus.EXPANDED);

               // AudioService learns of the expanded playlist before receivers get
               // BROADCAST_EXPANDED.
               AudioService.onPlaylistExpanded(expanded);

               if (expanded != null)
               {
                  final Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_EXPANDED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                  currentPlaylist = expanded;
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                  broadcastManager.sendBroadcast(broadcast);
               }

               if (save)
               {
                  // Note that this does not fork a new IntentService
                  // It runs in the same background thread as the expander
                  savePlaylist(expanded, intent.getStringExtra(EXTRA_FILENAME));
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError((String) null, compactId);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Saves the current playlist as it stands, expanded or not. A null current playlist or
            // filename ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // handled in onStartCommand
         }
      }
   }

   /*
    **********************************************************************************
    * Private helper methods
    **********************************************************************************
    */

   private Playlist loadPlaylist(String filename, long maxAge)
   {
      Playlist playlist = null;

      // Storing the loader in the field lets CANCEL and onDestroy reach this load.
      loader = new Playlist.PlaylistLoader();

      if (loader != null)
      {
         try
         {
            // The time is taken before reading, so the age is measured from when loading began.
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            // A cancelled load returns null without changing the status, which leaves LOADING for
            // onHandleIntent's cancellation check to replace.
            if (loader.isCancelled() || loader.hasFailed())
            {
               if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
               return null;
            }

            // Example: with maxAge 86,400,000 and a timestamp 172,800,000 ms before now, ts
            // exceeds maxAge and the result is STALE. A timestamp in the future gives ts < 0 and
            // is also stale.
            long ts = now - loader.timestamp;

            if (maxAge > 0 && (ts < 0 || ts > maxAge))
            {
               setStatus(PlaylistStatus.STALE);
            }
            else
            {
               playlist = loader.toPlaylist(this);
               setStatus(PlaylistStatus.FRESH);

               // Only a fresh playlist reaches AudioService. A stale one returns null, and the
               // caller then sends BROADCAST_NOT_LOADED.
               AudioService.onPlaylistLoaded(playlist);
            }

         } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than as a loading error. This catch
            // must come before the IOException one, because FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      // Missing input is rejected up front, broadcasting ERROR_SAVING with whatever filename was
      // given.
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);

      // This loader wraps the playlist for writing and becomes the job that onDestroy leaves alone
      // while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null) return;

      try
      {
         loader.save(this, filename);

         // SAVED is stored before the broadcast, so receivers that call getStatus see the final
         // state.
         setStatus(PlaylistStatus.SAVED);

         final Intent broadcast = new Intent();
         broadcast.setAction(BROADCAST_SAVED);
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         broadcast.putExtra(EXTRA_FILENAME, filename);

         broadcastManager.sendBroadcast(broadcast);
      }
      catch (IOException ioe)
      {
         ioe.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /*
    * Persist status in shared preferences
    * So that it can be read by other components
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

      if (sp != null)
      {
         SharedPreferences.Editor ed = sp.edit();

         if (ed != null)
         {
            ed.putString(PREF_KEY_STATUS, status.name());
            // commit() writes synchronously on this thread, so the status is stored before the
            // caller broadcasts or returns.
            ed.commit();
         }
      }
   }

   /**
    * Reads the last status any instance stored. The value persists after the service stops, and a
    * key that was never written yields UNKNOWN. The stored text is parsed with valueOf, so it must
    * match a PlaylistStatus constant name.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

      if (sp != null && sp.contains(PREF_KEY_STATUS))
      {
         String savedStatus = sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(savedStatus);
      }

      return status;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);

      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   private void broadcastError(String filename, String compactPlaylistId)
   {
      final Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);

      // Carries the current status, so receivers can tell a cancel from a failure, for example
      // CANCELLED_LOADING versus ERROR_LOADING.
      broadcast.putExtra(EXTRA_STATUS, status.name());

      // Filename and playlist id are optional extras, added only when the caller knows them.
      if (filename != null)
      {
         broadcast.putExtra(EXTRA_FILENAME, filename);
      }
      if (compactPlaylistId != null)
      {
         broadcast.putExtra(EXTRA_PLAYLIST_ID, compactPlaylistId);
      }

      broadcastManager.sendBroadcast(broadcast);
   }

   /*
    **********************************************************************************
    * Public client helpers
    **********************************************************************************
    */

   static Intent createLoadIntent(Context context, String filename)
   {
      // A hand-built LOAD intent without the max-age extra would fall back to the one-day limit,
      // while callers using this helper get no staleness check.
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio187972_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);  // never treat file as stale

      return intent;
   }
}
