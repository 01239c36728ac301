/*
 * Loads, expands and saves playlists on the IntentService worker thread, one Intent at a time, for
 * actions named from getActionPrefix. Each step records a PlaylistStatus through setStatus, in a
 * volatile field and in private shared preferences, so static helpers such as isLoading can read
 * progress from any ContextWrapper. Outcomes go out as local broadcasts: PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR carrying the status name.
 * EXPAND and SAVE act on the static current playlist, which a successful LOAD or
 * setCurrentPlaylist fills. CANCEL is caught in onStartCommand, which sets a flag and stops the
 * running loader or expander.
 */
package com.talranix.gigi;

import android.app.IntentService;

      public class Audio488374_PlaylistManager extends IntentService {
      /**
       * Static, so it outlives each service instance; a successful LOAD or EXPAND and
       * setCurrentPlaylist write it, and EXPAND and SAVE read it.
       */
      private static Playlist currentPlaylist = null;

      /**
       * Mirrors the value stored in preferences; broadcastError reads it for its STATUS extra, so
       * callers must set the status before broadcasting.
       */
      private volatile PlaylistStatus status
      = PlaylistStatus.UNKNOWN;
      /**
       * Written by onStartCommand on the main thread and read on the worker thread, hence
       * volatile.
       */
      private volatile boolean cancelRequested;
      /**
       * The worker thread assigns loader and expander, while onStartCommand and onDestroy read
       * them on the main thread to cancel work in progress.
       */
      private volatile Playlist.PlaylistLoader loader;
      private volatile Playlist.PlaylistExpander expander;
      /**
       * Set in onCreate; every broadcast in this class depends on it.
       */
      private android.support.v4.content.LocalBroadcastManager
      broadcastManager;

      public Audio488374_PlaylistManager()
      // Used to name the worker thread, important only for debugging.
      {
         super("Audio488374_PlaylistManager");
      }

      // Builds an Intent that loads the given playlist file.
      static android.content.Intent createLoadIntent(android.content.Context context, String fileName)
      {
         // Explicit component plus an action built from the prefix, so onHandleIntent matches it
         // against prefix + "action.LOAD".
         android.content.Intent result
         = new android.content.Intent(
         getActionPrefix() + "action.LOAD", null, context,
         Audio488374_PlaylistManager.class);
         result.putExtra(
         "com.talranix.gigi.PlaylistManager.extra.FILENAME", fileName);
         // Without this extra, onHandleIntent would fall back to a one-day maximum age.
         result.putExtra(
         "com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
         // A zero maximum age disables the staleness check.
         return result;
      } // createLoadIntent

      /**
       * Returns a playlist only when the read finished and the file is fresh enough; on every
       * other path it returns null with the status left at STALE, NOT_FOUND, ERROR_LOADING, or
       * LOADING when cancelled.
       */
      private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
      {
         Playlist result = null;
         // Stored in the field so a CANCEL arriving during the read can mark this loader
         // cancelled.
         loader = new Playlist.PlaylistLoader();
         if (loader != null)
            try
            {
               // The start time is taken before reading, so the file age is measured against when
               // loading began.
               long loadStarted = System.currentTimeMillis();
               loader.load(this, fileName);
               // Cancelled reads leave the status at LOADING. onHandleIntent reports
               // the outcome.
               if (loader.isCancelled())
               {
                  // Cancelled while reading.
               } else if (loader.hasFailed())
               {
                  // Reading did not complete.
                  setStatus(PlaylistStatus.ERROR_LOADING);
               } else
               {
                  // Example: maxAge 86,400,000 ms and a timestamp 2 hours before start gives age
                  // 7,200,000, so the playlist is FRESH; 25 hours gives 90,000,000, which is over
                  // the limit, so STALE. A timestamp after the start gives a negative age, which
                  // is STALE unless the maximum age is zero or negative.
                  long fileAgeMillisecs = loadStarted - loader.timestamp;
                  if(maxAgeMillisecs <= 0
                     ||(fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs))
                  {
                     result = loader.createPlaylist(this);
                     setStatus(PlaylistStatus.FRESH);
                  } else
                     setStatus(PlaylistStatus.STALE);
               } // not cancelled or failed
            } catch (java.io.FileNotFoundException ex)
            {
               // This catch must come before the IOException one, because FileNotFoundException is
               // a subclass of it.
               setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException ex)
            {
               ex.printStackTrace();
               setStatus(PlaylistStatus.ERROR_LOADING);
            }

         return result;
      } // loadPlaylist

      static PlaylistStatus readStatus(android.content.ContextWrapper cw)
      // Reads the last status stored by setStatus.
      {
         PlaylistStatus result
         = PlaylistStatus.UNKNOWN;
         // The preferences name must match the one setStatus writes, or readStatus would always
         // return UNKNOWN.
         android.content.SharedPreferences prefs
         = cw.getSharedPreferences(
         getActionPrefix().substring(0, getActionPrefix().length() - 1/*final "."*/),
         android.content.Context.MODE_PRIVATE);
         if (prefs != null
            && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(
            prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         return result;
      } // readStatus

      // The name space for Intents that come to this IntentService as
      // well as Intents that it broadcasts.
      public static String getActionPrefix()
      {
         return "com.talranix.gigi.Audio488374.PlaylistManager.";
      } // getActionPrefix

      /**
       * Replaces the playlist that a later EXPAND or SAVE Intent will act on.
       */
      static void setCurrentPlaylist(Playlist newCurrentPlaylist)
      {
         currentPlaylist = newCurrentPlaylist;
      } // setCurrentPlaylist

      /**
       * A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an ERROR
       * broadcast. An IOException from save takes the same path after printing the trace.
       */
      private void savePlaylist(Playlist playlist, String fileName)
      {
         if(playlist != null && fileName != null && !"".equals(fileName))
         {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field while the status is SAVING, so onDestroy leaves this
            // loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
               try
               {
                  loader.save(this, fileName);
                  setStatus(PlaylistStatus.SAVED);
                  android.content.Intent playlistSavedIntent
                  = new android.content.Intent();
                  playlistSavedIntent.setAction(getActionPrefix()
                     + "broadcast.PLAYLIST_SAVED");
                  playlistSavedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                  playlistSavedIntent.putExtra(
                     "com.talranix.gigi.PlaylistManager.extra.FILENAME", fileName);
                  broadcastManager.sendBroadcast(playlistSavedIntent);
                  // Returning here keeps a successful save from falling through to the
                  // ERROR_SAVING path below.
                  return;
               }
               catch(java.io.IOException ex)
               {
                  ex.printStackTrace();
               }
         }
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
      } // savePlaylist

      private void setStatus(PlaylistStatus newStatus)
      // Keeps the status in memory and in the shared preferences.
      {
         status = newStatus;
         android.content.SharedPreferences prefs
         = getSharedPreferences(getActionPrefix().substring(
         0, getActionPrefix().length() - 1/*final "."*/),
         android.content.Context.MODE_PRIVATE);
         if(prefs != null)
         {
            android.content.SharedPreferences.Editor prefsEditor
            = prefs.edit();
            if(prefsEditor != null)
            {
               prefsEditor.putString(
                  "STATUS", newStatus.name());
               // commit writes synchronously on the worker thread, so a readStatus made after
               // setStatus returns sees the new value.
               prefsEditor.commit();
            }
         }
      } // setStatus

      /**
       * Sends an ERROR broadcast whose STATUS extra is the current status field. The file name and
       * playlist id are added only when they are non-null.
       */
      private void broadcastError(String fileName, String playlistID)
      {
         android.content.Intent playlistNotLoadedIntent
         = new android.content.Intent();
         playlistNotLoadedIntent.setAction(getActionPrefix()
            + "broadcast.ERROR");
         playlistNotLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
         playlistNotLoadedIntent.putExtra(
            "com.talranix.gigi.PlaylistManager.extra.STATUS", status.name());
         if(fileName != null)
            playlistNotLoadedIntent.putExtra(
               "com.talranix.gigi.PlaylistManager.extra.FILENAME", fileName);
         if(playlistID != null)
            playlistNotLoadedIntent.putExtra(
               "com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID", playlistID);
         broadcastManager.sendBroadcast(playlistNotLoadedIntent);
      } // broadcastError

      static Playlist getCurrentPlaylist()
      // This is retained even when this IntentService exits.
      {
         return currentPlaylist;
      } // getCurrentPlaylist()

      static boolean isExpanding(android.content.ContextWrapper cw)
      {
         // Reads the stored status, so it works from any context, even when no service instance
         // exists.
         return readStatus(cw) == PlaylistStatus.EXPANDING;
      } // isExpanding

      static boolean isLoading(android.content.ContextWrapper cw)
      {
         // EXPANDING also counts as loading here.
         PlaylistStatus status = readStatus(cw);
         return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
      } // isLoading

      static boolean isSavingOrExpanding(android.content.ContextWrapper cw)
      {
         PlaylistStatus status = Audio488374_PlaylistManager.readStatus(cw);
         return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
      } // isSavingOrExpanding

      @Override
      public void onCreate()
      {
        super.onCreate();
         // Obtained before any Intent reaches onHandleIntent, which is where the broadcasts are
         // sent.
         broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
      } // onCreate

      @Override
      public void onDestroy()
      {
         // Stop a running loader or expander when this IntentService is destroyed.
         if (status != PlaylistStatus.SAVING
          && loader != null
          && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         if(expander != null
             &&(expander.isPending() || expander.isRunning()))
            expander.cancel();
         super.onDestroy();
      } // onDestroy

      @Override
      protected void onHandleIntent(android.content.Intent noAction)
      // Runs on the worker thread. CANCEL is handled in onStartCommand.
      {
         // Set only on the LOAD and EXPAND success or not-loaded paths; the other outcomes
         // broadcast through broadcastError or savePlaylist.
         android.content.Intent playlistStatusIntent = null;
         if(noAction != null)
         {
            String action = noAction.getAction();
            if((getActionPrefix() + "action.LOAD").equals(action))
            {
               setStatus(PlaylistStatus.LOADING);
               String fileName = noAction.getStringExtra(
                  "com.talranix.gigi.PlaylistManager.extra.FILENAME");
               // The default applies only when the extra is absent: 1000 × 60 × 60 × 24 =
               // 86,400,000 ms, one day. createLoadIntent always passes 0.
               long maxAgeMillisecs = noAction.getLongExtra(
                  "com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 /*milliseconds*/
                     * 60 /*seconds*/
                     * 60 /*minutes*/
                     * 24);
               Playlist playlist = null;
               // An empty or missing file name fails at once, without creating a loader.
               if(fileName == null || "".equals(fileName))
               {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(fileName, null);
               } else
               {
                  playlist = loadPlaylist(fileName, maxAgeMillisecs);
                  // Any of the three cancel signs wins, even when a playlist came back. This
                  // includes an expander from an earlier EXPAND in the same service instance that
                  // was cancelled.
                  if(cancelRequested
                     || (this.loader != null && this.loader.isCancelled())
                     || (this.expander != null && this.expander.isCancelled()))
                  {
                     setStatus(PlaylistStatus.CANCELLED_LOADING);
                     broadcastError(fileName, null);
                  }
                  else if(playlist == null)
                  {
                     // The STATUS extra carries what loadPlaylist left: STALE, NOT_FOUND or
                     // ERROR_LOADING.
                     playlistStatusIntent = new android.content.Intent();
                     playlistStatusIntent.setAction(getActionPrefix() +
                        "broadcast.PLAYLIST_NOT_LOADED");
                     playlistStatusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                     playlistStatusIntent.putExtra(
                        "com.talranix.gigi.PlaylistManager.extra.STATUS", status.name());
                     playlistStatusIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", fileName);
                     broadcastManager.sendBroadcast(playlistStatusIntent);
                  } else
                     // The playlist has been loaded.
                  {
                     if(playlist != null)
                     {
                        playlistStatusIntent = new android.content.Intent();
                        playlistStatusIntent.setAction(getActionPrefix()
                           + "broadcast.PLAYLIST_LOADED");
                        playlistStatusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before AudioService and the receivers are
                        // told, so getCurrentPlaylist already returns it when they react.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        playlistStatusIntent.putExtra(
                           "com.talranix.gigi.PlaylistManager.extra.FILENAME", fileName);
                        playlistStatusIntent.putExtra(
                           "com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(playlistStatusIntent);
                     }
                  }
               }
            } else if((getActionPrefix() + "action.EXPAND").equals(action))
            {
               // The current playlist is captured once, so later changes to the static field do
               // not affect this expansion.
               setStatus(PlaylistStatus.EXPANDING);
               Playlist playlistToExpand = currentPlaylist;
               String playlistToExpandID = null;
               Playlist playlistToSave = null;
               if(playlistToExpand != null)
               {
                  playlistToExpandID = playlistToExpand.id;
                  // Missing resource ids default to 0 and are passed unchanged to getStringArray.
                  int filesResId = noAction.getIntExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = noAction.getIntExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = noAction.getIntExtra(
                     "com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = noAction.getIntExtra(
                     "com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String fileName = noAction.getStringExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME");
                  // Saving needs a non-empty name. A null name still reads the SAVE flag, since
                  // "".equals(null) is false; if the flag is true, savePlaylist then reports
                  // ERROR_SAVING.
                  boolean save = !"".equals(fileName)
                     ?noAction.getBooleanExtra(
                     "com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                     :false;

                  // A CANCEL that arrived before this point ends handling with CANCELLED_EXPANDING
                  // and the playlist id, and no expansion runs.
                  if(cancelRequested)
                  {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, playlistToExpand.id);
                     playlistToSave = null;
                     return;
                  }
                  else if(playlistToExpand != null)
                  {
                     android.content.res.Resources resources = getResources();
                     if(resources != null)
                     {
                        // Stored in the field so onStartCommand can cancel it while expand runs.
                        // The source playlist's id, name, description, author, version and
                        // category carry over.
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if(this.expander != null)
                        {
                           String[] mediaFileNames = resources.getStringArray(filesResId);
                           String[] mediaTitles = resources.getStringArray(titlesResId);
                           String[] mediaDescriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           this.expander.description = playlistToExpand.description;
                           this.expander.author = playlistToExpand.author;
                           this.expander.version = playlistToExpand.version;
                           this.expander.category = playlistToExpand.category;
                           // The four resource arrays are passed in the same order as their ids
                           // were read; build turns the expander's result into the new playlist.
                           playlistToSave = this.expander.expand(
                              mediaFileNames, mediaTitles, mediaDescriptions, trackTypes).build();
                        }
                     }
                  }

                  // Cancellation takes precedence over a playlist that was built anyway.
                  if(this.expander != null && this.expander.isCancelled())
                  {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, playlistToExpandID);
                  }
                  else if(playlistToSave != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);
                     // This receives the expanded playlist, playlistToSave.
                     AudioService.onPlaylistExpanded(playlistToSave);
                     if(playlistToSave != null)
                     {
                        playlistStatusIntent = new android.content.Intent();
                        playlistStatusIntent.setAction(
                           getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        playlistStatusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before any save, so a
                        // later SAVE also writes the expanded version.
                        currentPlaylist = playlistToSave;
                        playlistStatusIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID",
                           playlistToSave.id);
                        broadcastManager.sendBroadcast(playlistStatusIntent);
                     }
                     // Runs after the EXPANDED broadcast; the status then moves to SAVING and ends
                     // at SAVED or ERROR_SAVING.
                     if(save)
                        savePlaylist(playlistToSave, fileName);
                  } else
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistToExpandID);
                  }
               } else
               {
                  // With no current playlist there is no id to report, so both extras are left
                  // out.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
               }

            } else if((getActionPrefix() + "action.SAVE").equals(action))
            {
               setStatus(PlaylistStatus.SAVING);
               String fileName = noAction.getStringExtra(
                  "com.talranix.gigi.PlaylistManager.extra.FILENAME");
               // savePlaylist sets SAVING again, and reports ERROR_SAVING if no playlist is
               // current or the name is empty.
               savePlaylist(currentPlaylist, fileName);
            } else if((getActionPrefix() + "action.CANCEL").equals(action))
            {
               // That is handled in onStartCommand
            }
         }
      } // onHandleIntent

      /**
       * Runs on the main thread, before the Intent is queued, so CANCEL can reach work already
       * running on the worker thread. The Intent is still passed to super and reaches
       * onHandleIntent, where it does nothing.
       */
      @Override
      public int onStartCommand(android.content.Intent cancellationIntent, int flags, int startId)
      // A CANCEL Intent is acted on here, before it reaches the worker thread.
      {
         if(cancellationIntent != null)
            if((getActionPrefix() + "action.CANCEL").equals(cancellationIntent.getAction()))
            {
               cancelRequested = true;
               if(loader != null)
                  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
               if(this.expander != null)
                  this.expander.cancel();
               stopSelf();
            }
         return super.onStartCommand(cancellationIntent, flags, startId);
      } // onStartCommand

   } // Audio488374_PlaylistManager
