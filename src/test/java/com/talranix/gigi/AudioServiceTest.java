/*
 * Drives a real AudioService under Robolectric. ShadowMediaPlayer's media info provider gives
 * every source a 10 s duration and schedules a failure for one source. setUp records each local
 * broadcast from the service as a short string, so a test can compare a whole phase of playback
 * against an expected list. Tests hand the service a Playlist directly or through a load
 * PendingIntent, then issue commands through onStartCommand. The shared events list is cleared
 * between phases, so each assertion sees only what that phase broadcast.
 */
package com.talranix.gigi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService playing a Playlist, with ShadowMediaPlayer standing in for the decoder. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * The media info provider in setUp matches this source and schedules an error one second into
   * playback.
   */
  private static final String BAD = "http://127.0.0.1:1/bad.mp3";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds one entry per received broadcast, in arrival order, as the action suffix optionally
   * followed by a space and one extra value.
   */
  private final List<String> events = new ArrayList<>();
  private AudioService service;

  @Before
  public void setUp() {
    // Every track lasts 10 s; BAD fails one second into playback.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      // The arguments are a 10000 ms duration and no preparation delay, so a track prepares at
      // once and ends after 10 s of idled looper time.
      ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
      // The two codes 1 and -1004 reappear verbatim in the ERROR text asserted in
      // aPlayerErrorOrAnUnreadableTrackStopsAndReportsIt.
      if (source.equals(DataSource.toDataSource(BAD))) info.scheduleErrorAtOffset(1000, 1, -1004);
      return info;
    });
    IntentFilter filter = new IntentFilter();
    for (String action : Arrays.asList("STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                                       "TRACK_CHANGED", "ERROR")) {
      filter.addAction("com.talranix.gigi.broadcast." + action);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Cuts the shared prefix, so "com.talranix.gigi.broadcast.STATE_CHANGED" is recorded as
        // "STATE_CHANGED".
        String action = intent.getAction().substring("com.talranix.gigi.broadcast.".length());
        // Keys ending in PLAYER_TYPE are skipped, and only the first remaining extra is kept, so a
        // state broadcast with a Playing state records "STATE_CHANGED Playing".
        Object extra = intent.getExtras() == null ? null : intent.getExtras().keySet().stream()
            .filter(k -> !k.endsWith("PLAYER_TYPE")).map(k -> intent.getExtras().get(k)).findFirst().orElse(null);
        // A broadcast without extras, such as a track change, is recorded as the bare action, e.g.
        // "TRACK_CHANGED".
        events.add(extra == null ? action : action + " " + extra);
      }
    }, filter);
    Intent bind = new Intent("com.talranix.gigi.audio.action.START", null, app, AudioService.class);
    // create() runs onCreate before onBind; the instance comes back through the LocalBinder's
    // serviceRef rather than the controller, matching how a bound client reaches it.
    service = (AudioService) ((LocalBinder) Robolectric.buildService(AudioService.class, bind).create().get()
        .onBind(bind)).serviceRef.get();
  }

  /**
   * Titles are "T " + uri, and http uris become FILE items while others become ASSET items. The id
   * is fixed to "key", the same PLAYLIST_ID the load test sends.
   */
  private static Playlist list(String... uris) {
    List<AudioItem> items = new ArrayList<>();
    for (String uri : uris) {
      items.add(new AudioItem(uri, "T " + uri, "", uri.startsWith("http") ? AudioItem.TrackType.FILE
                                                                          : AudioItem.TrackType.ASSET));
    }
    Playlist playlist = new Playlist(items);
    playlist.id = "key";
    return playlist;
  }

  /**
   * Callers pass -1 where the command takes no index. Idling the main looper lets the prepare and
   * start callbacks and their broadcasts run before the caller asserts.
   */
  private void send(String action, int index) {
    service.onStartCommand(new Intent(action, null, app, AudioService.class)
                               .putExtra("com.talranix.gigi.extra.TRACK_INDEX", index), 0, 1);
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void playsPausesSkipsSeeksAndStopsTheHandedPlaylist() {
    Playlist playlist = list("sample.mp3", "http://127.0.0.1:1/b.mp3", "http://127.0.0.1:1/c.mp3");
    service.setPlaylist(playlist);
    send(service.getPlayAction(), 0);
    assertSame(playlist, service.getPlaylist());
    assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    // Starting a track broadcasts Preparing first, then the now-playing text and the track change,
    // and Playing only last.
    assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED T sample.mp3",
                               "TRACK_CHANGED", "STATE_CHANGED Playing"), events);
    assertEquals(10000, service.getDuration());
    assertTrue(!service.isStreaming());

    events.clear();
    send(service.getPauseAction(), -1);
    send(service.getPlayAction(), 0);
    // The seek completes on the looper, which is why the idle is needed before getPosition and
    // before the POSITION_CHANGED 4000 event appears.
    service.seekTo(4000);
    ShadowLooper.idleMainLooper();
    assertEquals(4000, service.getPosition());
    assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing", "POSITION_CHANGED 4000"), events);

    // Next moves from the asset to the first http item, which the service reports as streaming.
    send(service.getNextAction(), -1);
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals("http://127.0.0.1:1/b.mp3", service.getCurrentItem().uri);
    assertTrue(service.isPlaying() && service.isStreaming());
    send(service.getPreviousAction(), -1);
    assertEquals("sample.mp3", service.getCurrentItem().uri);

    events.clear();
    send(service.getStopAction(), -1);
    assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events);
    assertTrue(service.isStopped() && !service.hasTrack());
    // With no track left after a stop, the position reads -1 rather than 0.
    assertEquals(-1, service.getPosition());
  }

  @Test
  public void theEndOfTheLastTrackFollowsTheRepeatMode() {
    // The same service is reused for all modes; each pass builds a new playlist and ends with a
    // stop, so the next mode starts from a stopped player.
    for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
      Playlist playlist = list("sample.mp3", "http://127.0.0.1:1/b.mp3");
      service.setPlaylist(playlist);
      service.setRepeatMode(mode);
      // Index 1 is the last track, so the 10000 ms idle below plays it exactly to its end and the
      // repeat mode decides what follows: OFF stops, ONE_TRACK replays b.mp3, ALL_TRACKS wraps to
      // index 0.
      send(service.getPlayAction(), 1);
      events.clear();
      ShadowLooper.idleMainLooper(10000, TimeUnit.MILLISECONDS);
      switch (mode) {
        case OFF:
          assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events);
          break;
        case ONE_TRACK:
          assertEquals("T http://127.0.0.1:1/b.mp3", service.getNowPlayingText());
          assertTrue(service.isPlaying() && events.contains("TRACK_CHANGED"));
          break;
        case ALL_TRACKS:
          assertEquals("T sample.mp3", service.getNowPlayingText());
          assertTrue(service.isPlaying() && playlist.getCurrentIndex() == 0);
          break;
      }
      send(service.getStopAction(), -1);
    }
  }

  @Test
  public void aPlayerErrorOrAnUnreadableTrackStopsAndReportsIt() {
    service.setPlaylist(list(BAD, "missing.mp3"));
    send(service.getPlayAction(), 0);
    events.clear();
    // One second reaches BAD's scheduled error; the service stops, then reports the title and both
    // codes.
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    assertEquals(Arrays.asList("STATE_CHANGED Stopped",
                               "ERROR Unable to play T " + BAD + " (error 1, -1004)"), events);

    events.clear();
    // Next lands on missing.mp3, an asset that cannot be opened. Only the last two events are
    // checked, since the preparing broadcasts before them are not part of this rule.
    send(service.getNextAction(), -1);
    assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 2));
    assertTrue(events.get(events.size() - 1).startsWith("ERROR java.io.FileNotFoundException"));
    assertTrue(service.isStopped());
  }

  @Test
  public void aPlayWithoutAPlaylistLoadsItThroughTheManagerThenPlaysTheTrack() {
    Intent load = new Intent("load", null, app, Audio488291_PlaylistManager.class);
    Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
        .putExtra("com.talranix.gigi.extra.TRACK_INDEX", 1)
        .putExtra("com.talranix.gigi.extra.PLAYLIST_ID", "key")
        .putExtra("com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
    // a stop while the playlist loads cancels the pending start
    service.onStartCommand(play, 0, 1);
    send(service.getStopAction(), -1);
    // This playlist arrives after the stop, so it must not start playback.
    AudioService.onPlaylistLoaded(list("sample.mp3"));
    ShadowLooper.idleMainLooper();
    assertTrue(service.isStopped());

    // Clearing the playlist forces the second play to fire the load intent again.
    service.setPlaylist(null);
    service.onStartCommand(play, 0, 1);
    assertEquals("load", shadowOf(app).getNextStartedService().getAction());

    Playlist loaded = list("sample.mp3", "http://127.0.0.1:1/b.mp3");
    // The delivered playlist carries the id "key" that the play intent named, so the service
    // adopts this very object and plays TRACK_INDEX 1, the b.mp3 item.
    AudioService.onPlaylistLoaded(loaded);
    ShadowLooper.idleMainLooper();
    assertSame(loaded, service.getPlaylist());
    assertTrue(service.isPlaying());
    assertEquals("http://127.0.0.1:1/b.mp3", service.getCurrentItem().uri);
  }
}
