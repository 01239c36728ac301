package com.talranix.gigi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer, in the foreground with a notification while it plays. The
 * screens bind with the START action, hand over their list (setPlaylist: the very object is kept)
 * and start the service with the play, pause, stop, next and previous actions; it tells them what
 * happens through local broadcasts. The playlist managers hand a loaded or expanded playlist to the
 * running service through the static hooks.
 */
public class AudioService extends Service {

  public enum PlaybackState { Stopped, Preparing, Playing, Paused }

  static final String ACTION_PLAY = "com.talranix.gigi.audio.action.PLAY";
  static final String ACTION_PAUSE = "com.talranix.gigi.audio.action.PAUSE";
  static final String ACTION_STOP = "com.talranix.gigi.audio.action.STOP";
  static final String ACTION_NEXT = "com.talranix.gigi.audio.action.NEXT";
  static final String ACTION_PREVIOUS = "com.talranix.gigi.audio.action.PREVIOUS";

  static final String EXTRA_TRACK_INDEX = "com.talranix.gigi.extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = "com.talranix.gigi.extra.PLAYER_TYPE";
  static final String EXTRA_PLAYLIST_ID = "com.talranix.gigi.extra.PLAYLIST_ID";
  static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX";
  static final String EXTRA_TITLE = "com.talranix.gigi.extra.TITLE";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT";

  static final String BROADCAST_STATE_CHANGED = "com.talranix.gigi.broadcast.STATE_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = "com.talranix.gigi.broadcast.POSITION_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = "com.talranix.gigi.broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR = "com.talranix.gigi.broadcast.ERROR";
  static final String EXTRA_STATE = "com.talranix.gigi.extra.STATE";
  static final String EXTRA_SEEK_POSITION = "com.talranix.gigi.extra.SEEK_POSITION";
  static final String EXTRA_NOW_PLAYING_TEXT = "com.talranix.gigi.extra.NOW_PLAYING_TEXT";
  static final String EXTRA_ERROR_MESSAGE = "com.talranix.gigi.extra.ERROR_MESSAGE";

  private static final String CHANNEL = "playback";
  private static final int NOTIFICATION_ID = 1;

  /** The running service, or null. */
  private static AudioService instance;

  /** The list being played: the very object the screens and managers share. */
  Playlist playlist;

  /**
   * The track index of a PLAY that came while the service had no playlist; played when the
   * playlist arrives and a start is pending (setAutoStart). A screen that hands over its own list
   * clears both.
   */
  public int startIndex;
  private boolean autoStart;
  /** The id of the playlist that the pending start waits for. */
  private String awaitedPlaylistId;

  private MediaPlayer player;
  private AudioItem currentItem;
  private PlaybackState state = PlaybackState.Stopped;
  private String nowPlayingText = "";
  private int playerType;
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  private LocalBroadcastManager broadcastManager;

  /** The playlist manager could not load the playlist that a pending start waits for. */
  private final BroadcastReceiver playlistNotLoaded = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (autoStart) {
        setAutoStart(false);
        sendError(getString(R.string.audio_service_playlist_not_loaded));
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    if (instance == this) instance = null;
    broadcastManager.unregisterReceiver(playlistNotLoaded);
    releasePlayer();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      if (loadIntent != null && (playlist == null || playlistId != null && !playlistId.equals(playlist.id))) {
        awaitPlaylist(loadIntent, playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                      intent.getStringExtra(EXTRA_TITLE));
      }
      else {
        play(index);
      }
    }
    else if (ACTION_PAUSE.equals(action)) {
      if (state == PlaybackState.Playing) {
        player.pause();
        setState(PlaybackState.Paused);
      }
    }
    else if (ACTION_STOP.equals(action)) {
      stop();
    }
    else if (ACTION_NEXT.equals(action)) {
      if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
        startTrack(playlist.getCurrentItem());
      }
    }
    else if (ACTION_PREVIOUS.equals(action)) {
      if (playlist != null && playlist.previous()) {
        startTrack(playlist.getCurrentItem());
      }
    }
    return START_NOT_STICKY;
  }

  /**
   * Sends the playlist manager's LOAD intent and plays index once the manager hands the playlist
   * with that id to the service (handOver).
   */
  private void awaitPlaylist(PendingIntent loadIntent, String playlistId, int index, String managerPrefix,
                             String title) {
    startIndex = index;
    setAutoStart(true);
    awaitedPlaylistId = playlistId;
    if (title != null) {
      nowPlayingText = title;
      broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, title));
    }
    if (managerPrefix != null) {
      IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(managerPrefix + "broadcast.ERROR");
      broadcastManager.unregisterReceiver(playlistNotLoaded);
      broadcastManager.registerReceiver(playlistNotLoaded, filter);
    }
    try {
      loadIntent.send();
    }
    catch (PendingIntent.CanceledException e) {
      setAutoStart(false);
      sendError(e.toString());
    }
  }

  /**
   * Plays the track at index of the playlist (the next one in play order when index is not valid).
   * A paused track resumes, and the track that is playing goes on.
   */
  private void play(int index) {
    if (playlist == null) return;
    if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
    else if (!playlist.advance(Playlist.AdvanceReason.MANUAL)) return;
    AudioItem item = playlist.getCurrentItem();
    if (state != PlaybackState.Stopped && item.isSameAs(currentItem)) {
      if (state == PlaybackState.Paused) {
        player.start();
        setState(PlaybackState.Playing);
      }
      return;
    }
    startTrack(item);
  }

  /** Prepares item in a new player; it starts when prepared. */
  private void startTrack(AudioItem item) {
    releasePlayer();
    currentItem = item;
    nowPlayingText = item.title != null ? item.title : "";
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
      }
    });
    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
          startTrack(playlist.getCurrentItem());
        }
        else {
          stop();
        }
      }
    });
    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_service_error, nowPlayingText, what, extra));
        return true;
      }
    });
    player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
      @Override
      public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
      }
    });
    setState(PlaybackState.Preparing);
    broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    try {
      if (item.isAsset()) {
        String folder = playlist != null && playlist.folder != null && !playlist.folder.isEmpty()
            ? playlist.folder + "/" : "";
        AssetFileDescriptor asset = getAssets().openFd(folder + item.uri);
        try {
          player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
        finally {
          asset.close();
        }
      }
      else {
        player.setDataSource(item.uri);
      }
      player.prepareAsync();
    }
    catch (IOException | RuntimeException e) {
      fail(e.toString());
    }
  }

  private void stop() {
    setAutoStart(false);
    releasePlayer();
    currentItem = null;
    nowPlayingText = "";
    setState(PlaybackState.Stopped);
    stopSelf();
  }

  /** Stops, then tells the screens why; in this order, so the stop does not clear the message. */
  private void fail(String message) {
    stop();
    sendError(message);
  }

  private void sendError(String message) {
    broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  /** Sets the state, shows the notification while a track is preparing or playing, and tells the screens. */
  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) playlist.playbackState = newState;
    if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
      startForeground(NOTIFICATION_ID, buildNotification());
    }
    else {
      stopForeground(true);
    }
    broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                  .putExtra(EXTRA_PLAYER_TYPE, playerType));
  }

  /** The notification opens the screen that owns the playlist. */
  private android.app.Notification buildNotification() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel(CHANNEL, getString(R.string.audio_service_notification_channel),
                                  NotificationManager.IMPORTANCE_LOW));
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(nowPlayingText)
        .setOngoing(true);
    if (playlist != null && playlist.name != null) {
      Intent open = new Intent().setClassName(this, playlist.name).putExtra("fromNotification", true);
      builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    return builder.build();
  }

  private void broadcast(Intent intent) {
    broadcastManager.sendBroadcast(intent);
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public void setAutoStart(boolean autoStart) {
    this.autoStart = autoStart;
  }

  /** The track the player holds, or null. */
  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public PlaybackState getState() {
    return state;
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  /** A track is loaded in the player: playing or paused. */
  public boolean hasTrack() {
    return state == PlaybackState.Playing || state == PlaybackState.Paused;
  }

  /** Nothing is loaded: the screens' autoplay may start a track without interrupting one. */
  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  /** The track plays from its URL rather than from the app's assets. */
  public boolean isStreaming() {
    return currentItem != null && !currentItem.isAsset();
  }

  /** In ms; -1 when no track is loaded. */
  public int getPosition() {
    return hasTrack() ? player.getCurrentPosition() : -1;
  }

  /** In ms; -1 when no track is loaded. */
  public int getDuration() {
    return hasTrack() ? player.getDuration() : -1;
  }

  public void seekTo(int position) {
    if (hasTrack()) player.seekTo(position);
  }

  /** The playlist's mode, or the one last set when there is no playlist. */
  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : repeatMode;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    repeatMode = mode;
    if (playlist != null) playlist.repeatMode = mode;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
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
   * takes the new object, keeping its current track (when the new list has it) and its state. The
   * playlist that a pending start waits for is taken in any case, and its track is played.
   */
  private static void handOver(final Playlist newPlaylist) {
    if (newPlaylist == null) return;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        AudioService service = instance;
        if (service == null) return;
        Playlist old = service.playlist;
        boolean awaited = service.autoStart && newPlaylist.id != null
            && newPlaylist.id.equals(service.awaitedPlaylistId);
        if (old == null || old.isSameAs(newPlaylist) || awaited) {
          if (old != null && old.isSameAs(newPlaylist)) {
            int index = newPlaylist.indexOfUri(old.getUri(old.getCurrentIndex()));
            if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
            newPlaylist.playbackState = old.playbackState;
          }
          service.playlist = newPlaylist;
          if (awaited) {
            service.setAutoStart(false);
            service.play(service.startIndex);
          }
        }
      }
    });
  }
}
