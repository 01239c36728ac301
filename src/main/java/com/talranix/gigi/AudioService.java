package com.talranix.gigi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a Playlist. This part holds the hooks through which the playlist managers hand a loaded or
 * expanded playlist to the running service.
 */
public class AudioService extends Service {

  public enum PlaybackState { Stopped, Preparing, Playing, Paused }

  /** The running service, or null. */
  private static AudioService instance;

  /** The list being played: the very object the screens and managers share. */
  Playlist playlist;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }

  @Override
  public void onDestroy() {
    if (instance == this) instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /** A manager has loaded a playlist from its JSON file (called on the manager's thread). */
  static void onPlaylistLoaded(Playlist loaded) {
    handOver(loaded);
  }

  /** A manager has expanded a playlist (called on the manager's thread). */
  static void onPlaylistExpanded(Playlist expanded) {
    handOver(expanded);
  }

  /**
   * On the main thread: a running service without a list, or playing the same playlist (same key),
   * takes the new object, keeping its current track (when the new list has it) and its state.
   */
  private static void handOver(final Playlist newPlaylist) {
    if (newPlaylist == null) return;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        AudioService service = instance;
        if (service == null) return;
        Playlist old = service.playlist;
        if (old == null || old.isSameAs(newPlaylist)) {
          if (old != null) {
            int index = newPlaylist.indexOfUri(old.getUri(old.getCurrentIndex()));
            if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
            newPlaylist.playbackState = old.playbackState;
          }
          service.playlist = newPlaylist;
        }
      }
    });
  }
}
