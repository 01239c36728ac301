/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, writes each
 * step's status to private shared preferences and reports results as local broadcasts.
 * onHandleIntent handles the LOAD, EXPAND and SAVE actions. LOAD goes through loadPlaylist. EXPAND
 * builds a larger playlist from string-array resources on top of the static loadedPlaylist and can
 * then call savePlaylist. CANCEL is handled in onStartCommand, on the main thread, by flagging the
 * loader or expander that the worker is using; the volatile fields carry this between the two
 * threads. The static helpers read the stored status, so other components can check progress
 * without binding.
 */
package com.talranix.gigi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio488313_PlaylistManager extends IntentService {
  /**
   * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast
   * read it, so they report the status that led to them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a single service instance. EXPAND and SAVE read it, and a successful
   * LOAD or EXPAND replaces it.
   */
  private static Playlist loadedPlaylist;

  /**
   * Assigned on the worker thread in loadPlaylist and savePlaylist, but read on the main thread in
   * onStartCommand and onDestroy, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever set to true, so after a CANCEL every later LOAD or EXPAND handled by the same
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;

  public Audio488313_PlaylistManager() {
    super("Audio488313_PlaylistManager");
  }

  /**
   * Reads the same preferences file and key that setStatus writes, and falls back to UNKNOWN when
   * nothing is stored; a stored string that names no PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus rc = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
      context.getSharedPreferences(
        "com.talranix.gigi.Audio488313.PlaylistManager",
        MODE_PRIVATE);
    if (
      prefs != null &&
      prefs.contains("STATUS"))
      rc =
        PlaylistStatus.valueOf(
          prefs.getString(
            "STATUS",
            PlaylistStatus.UNKNOWN.name()));
    return rc;
  }

  public static String getActionPrefix() {
    return "com.talranix.gigi.Audio488313.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist plist) {
    loadedPlaylist = plist;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * These helpers read the stored status rather than the field, so they report the last status
   * written, even one written before the service stopped.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
    status == PlaylistStatus.EXPANDING;
  }
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
    status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
   * gets the 86400000 ms (24 hour) default in onHandleIntent.
   */
  static Intent createLoadIntent(
    Context context,
    String fname) {

    Intent rc =
      new Intent(
        "com.talranix.gigi.Audio488313.PlaylistManager.action.LOAD",
        null,
        context,
        Audio488313_PlaylistManager.class);
    rc.putExtra(
      "com.talranix.gigi.PlaylistManager.extra.FILENAME",
      fname);
    rc.putExtra(
      "com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS",
      0L);
    return rc;
  }

  /**
   * Returns null on failure, cancellation, staleness or a missing file. When the loader is
   * cancelled, the status is left as LOADING; when it fails, the status is ERROR_LOADING.
   */
  private Playlist loadPlaylist(
    String fname,
    long max) {
    Playlist rc = null;

    // Stored in the field before load runs, so onStartCommand or onDestroy can mark it CANCELLED
    // while it is still reading.
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
    ;
    else {
      try {
        long started = System.currentTimeMillis();
        loader.load(this, fname);
        if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        else if (loader.isCancelled()) ;
        else {
          // Age is measured from when this call started. For example, with max 86400000 and
          // timestamp 25 hours earlier, age is 90000000 and the playlist is stale. A negative age
          // also counts as stale.
          long age = started - loader.timestamp;
          // A max of zero or below skips the age check entirely, as the 0 from createLoadIntent
          // does.
          if (max <= 0L) ;
          else if (age < 0L || age > max) {
            setStatus(PlaylistStatus.STALE);
            rc = null;
            return rc;
          }
          // FRESH is written only after createPlaylist returns.
          rc = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        } // success
      } catch (FileNotFoundException fnf) {
        // FileNotFoundException is a subclass of IOException, so it has to be caught first to be
        // reported as NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } // open

    return rc;
  }

  private void savePlaylist(
    Playlist plist,
    String fname) {
    // Bad input is rejected before any loader is made; the ERROR broadcast carries the given name,
    // which may be null or empty.
    if (plist == null || fname == null || "".equals(fname)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fname, null); 
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // This replaces the loader field, and onDestroy does not cancel a loader while the status is
    // SAVING.
    loader = new Playlist.PlaylistLoader(plist);
    if (loader == null)
    ;
    else {
      try {
        loader.save(this, fname);
        // SAVED is stored before PLAYLIST_SAVED goes out, so a receiver that calls readStatus sees
        // SAVED.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(
          "com.talranix.gigi.Audio488313.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(
          Intent.CATEGORY_DEFAULT);
        intent.putExtra(
          "com.talranix.gigi.PlaylistManager.extra.FILENAME",
          fname);
        broadcastManager.sendBroadcast(intent);
      } catch (IOException ioe) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        ioe.printStackTrace();
        broadcastError(fname, null);
      }
    } 
  } 

  /**
   * Updates the field and then persists the status name with commit(), which writes synchronously,
   * so readStatus elsewhere in the process sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus val) {
    status = val;

    SharedPreferences prefs =
      getSharedPreferences(
        "com.talranix.gigi.Audio488313.PlaylistManager",
        MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor =
        prefs.edit();
      if (editor != null) {
        editor.putString(
          "STATUS",
          val.name());
        editor.commit(); 
      }
    }
  } 

  /**
   * The broadcast carries the current status, so each caller sets the error status before calling
   * this; fname and plistId are added only when they are non-null.
   */
  private void broadcastError(
    String fname, 
    String plistId) {
    Intent intent = new Intent();
    intent.setAction(
      "com.talranix.gigi.Audio488313.PlaylistManager.broadcast.ERROR");
    intent.addCategory(
      Intent.CATEGORY_DEFAULT);
    intent.putExtra(
      "com.talranix.gigi.PlaylistManager.extra.STATUS",
      status.name());
    if (fname != null)
      intent.putExtra(
        "com.talranix.gigi.PlaylistManager.extra.FILENAME",
        fname);
    if (plistId != null)
      intent.putExtra(
          "com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID",
          plistId);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * IntentService calls onCreate before any onHandleIntent, so broadcastManager is set before any
   * of the broadcast code runs.
   */
  @Override public void onCreate() {
    super.onCreate();

    broadcastManager =
        LocalBroadcastManager.getInstance(
            this);
  } 

  /**
   * A loader is cancelled only when the status is not SAVING, so teardown does not interrupt a
   * save; a running or pending expander is cancelled in every case.
   */
  @Override public void onDestroy() {
    if (
      status != PlaylistStatus.SAVING &&
      loader != null &&
      (loader.isRunning() ||
      loader.isPending()))
      loader.state =
        Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if (
      expander != null &&
      (expander.isRunning() ||
      expander.isPending()))
      expander.cancel();

    super.onDestroy();
  } 

  /**
   * Runs on the main thread before super queues the intent, so a CANCEL can reach a loader or
   * expander that the worker thread is still using; the CANCEL intent is then queued as well and
   * does nothing in onHandleIntent.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null &&
        "com.talranix.gigi.Audio488313.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override protected void onHandleIntent(Intent intent) {
    if (intent == null)
    ;
    else {
      final String action = intent.getAction();
      if (
      "com.talranix.gigi.Audio488313.PlaylistManager.action.LOAD".equals(
        action)) {
        // LOADING is stored before the name is checked, so isLoadingOrExpanding reports true for
        // the whole request.
        setStatus(PlaylistStatus.LOADING);
        String fname =
          intent.getStringExtra(
            "com.talranix.gigi.PlaylistManager.extra.FILENAME");
        long max =
          intent.getLongExtra(
            "com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L); 
        if (fname == null || "".equals(fname)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fname, null);
          return;
        }
        Playlist plist = loadPlaylist(fname, max);
        // An expander left cancelled by an earlier EXPAND in this instance is also reported as
        // CANCELLED_LOADING.
        if (
          cancelled ||
          (loader != null &&
          loader.isCancelled()) ||
          (expander != null &&
          expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fname, null); 

        }
        else if (plist != null) {
          if (plist != null) {
            Intent rc = new Intent();
            rc.setAction(
              "com.talranix.gigi.Audio488313.PlaylistManager.broadcast.PLAYLIST_LOADED");
            rc.addCategory(
              Intent.CATEGORY_DEFAULT);
            // The static playlist is updated before AudioService is told and before the broadcast,
            // so a receiver that calls getLoadedPlaylist gets the new one.
            loadedPlaylist = plist;
            AudioService.onPlaylistLoaded(plist);
            rc.putExtra(
              "com.talranix.gigi.PlaylistManager.extra.FILENAME",
              fname);
            rc.putExtra(
              "com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID",
              plist.id);
            broadcastManager.sendBroadcast(rc);
          }
        }
        else {
          // The STATUS extra carries the reason loadPlaylist recorded, such as NOT_FOUND, STALE or
          // ERROR_LOADING.
          Intent rc = new Intent();
          rc.setAction(
            "com.talranix.gigi.Audio488313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          rc.addCategory(
            Intent.CATEGORY_DEFAULT);
          rc.putExtra(
            "com.talranix.gigi.PlaylistManager.extra.STATUS",
            status.name());
          rc.putExtra(
            "com.talranix.gigi.PlaylistManager.extra.FILENAME",
            fname);
          broadcastManager.sendBroadcast(rc);
        }
      } // load
      else if (
        "com.talranix.gigi.Audio488313.PlaylistManager.action.EXPAND".equals(
          action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on whatever the last LOAD, EXPAND or setLoadedPlaylist left here; with
        // nothing loaded it fails at once.
        Playlist oldPlist = loadedPlaylist;
        if (oldPlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String plistId = oldPlist.id;
        // Four string-array resource IDs, read below and passed to expand in the order files,
        // titles, descriptions, types.
        int fRid =
          intent.getIntExtra(
            "com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID",
            0);
        int tRid =
          intent.getIntExtra(
            "com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID",
            0);
        int dRid =
          intent.getIntExtra(
            "com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            0);
        int trRid =
          intent.getIntExtra(
            "com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            0);
        String fname =
          intent.getStringExtra(
            "com.talranix.gigi.PlaylistManager.extra.FILENAME");
        // An empty name turns saving off. A null name with the flag set still reaches
        // savePlaylist, which reports ERROR_SAVING.
        boolean saveAfter =
          !"".equals(fname) &&
          intent.getBooleanExtra(
            "com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            false);
        Playlist xPlist = null;
        if (cancelled) {
          setStatus(
            PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(
            null, oldPlist.id);
          return;
        }
        else if (oldPlist != null) {
          Resources res = getResources();
          if (res != null) {
            // The expander goes into the field before expand runs, so a CANCEL can reach it.
            // Copying source, description, category and author from the old playlist carries that
            // metadata into the built one.
            expander =
              new Playlist.PlaylistExpander(
                oldPlist.id,
                oldPlist.name);
            if (expander != null) {
              String[] files = res.getStringArray(fRid);
              String[] titles = res.getStringArray(tRid);
              String[] descriptions = res.getStringArray(dRid);
              String[] types = res.getStringArray(trRid);
              expander.source = oldPlist.source;
              expander.description = oldPlist.description;
              expander.category = oldPlist.category;
              expander.author = oldPlist.author;
              xPlist =
                expander.expand(
                  files,
                  titles,
                  descriptions,
                  types).
                build();
            }
          }
        }
        // A cancelled expander wins over any playlist it built, which is then thrown away.
        if (
          expander != null &&
          expander.isCancelled()) {
          setStatus(
            PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, plistId);

        }
        else if (xPlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(xPlist);
          if (xPlist != null) {
            Intent rc = new Intent();
            rc.setAction(
              "com.talranix.gigi.Audio488313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            rc.addCategory(
              Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces loadedPlaylist, so a later SAVE or EXPAND works on
            // it.
            loadedPlaylist = xPlist;
            rc.putExtra(
              "com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID",
              xPlist.id);
            broadcastManager.sendBroadcast(rc);
          }
          // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the stored status no
          // longer shows EXPANDED.
          if (saveAfter) {
            savePlaylist(xPlist, fname);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(
            null, plistId);
        }
      } // expand
      else if (
        "com.talranix.gigi.Audio488313.PlaylistManager.action.SAVE".equals(
          action)) {
        setStatus(PlaylistStatus.SAVING);
        String fname =
          intent.getStringExtra(
            "com.talranix.gigi.PlaylistManager.extra.FILENAME");
        // Saves whatever the static playlist holds; if it is null, the result is ERROR_SAVING and
        // an ERROR broadcast.
        savePlaylist(loadedPlaylist, fname);
      } // save
      else if (
        "com.talranix.gigi.Audio488313.PlaylistManager.action.CANCEL".equals(
          action)) {
        // cancelling is handled in onStartCommand
      } // cancel
    }
  }
}
