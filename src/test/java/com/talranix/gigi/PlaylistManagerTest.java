/*
 * Runs Audio488291_PlaylistManager's EXPAND, LOAD and CANCEL jobs by calling onHandleIntent and
 * onStartCommand directly, while an HttpServer on a free loopback port serves an M3U and a PLS
 * file. The Manager subclass swaps in resources whose string arrays come from the static ARRAYS
 * map, so tracks() decides the files, titles, descriptions and types a job reads. Results arrive
 * as local broadcasts to a receiver that keeps the intents. broadcasts() idles the main looper
 * before reading them, since delivery is posted there. setUp publishes an empty shell playlist
 * that EXPAND fills in; ARRAYS is static and PlaylistTest writes it too.
 */
package com.talranix.gigi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs Audio488291_PlaylistManager's jobs as Android does, against files served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  static final String PREFIX = "com.talranix.gigi.Audio488291.PlaylistManager.";
  /**
   * Prefix of every extra key the manager reads from a job and writes into its broadcasts.
   */
  static final String EXTRA = "com.talranix.gigi.PlaylistManager.extra.";
  /**
   * Name of the file the manager saves in the app's files directory;
   * anOutOfDateOrMissingFileIsNotLoaded edits it directly.
   */
  static final String FILE = "Audio488291_playlist.json";

  /** Resource arrays for the tests: the ids are 1 files, 2 titles, 3 descriptions, 4 types. */
  static final Map<Integer, String[]> ARRAYS = new HashMap<>();

  /** The manager with the test's resource arrays; everything else is the manager's own code. */
  public static class Manager extends Audio488291_PlaylistManager {
    @Override
    public Resources getResources() {
      return arrays(super.getResources());
    }
  }

  /**
   * Keeps the base's assets, metrics and configuration but answers getStringArray from ARRAYS, so
   * an id missing from the map yields null. PlaylistTest uses the same wrapper.
   */
  static Resources arrays(Resources base) {
    return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
      @Override
      public String[] getStringArray(int id) {
        return ARRAYS.get(id);
      }
    };
  }

  private HttpServer server;
  private String base;
  private final List<Intent> received = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent);
    }
  };
  private Context app;
  private Manager manager;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, so base must be built from the address actually
    // bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    // The EXTINF line titles the first entry "First". The second entry is a bare relative name
    // that the expansion resolves against the server, giving base + "/two.ogg" with the resource
    // title "Mix".
    serve("/list.m3u", "#EXTM3U\n#EXTINF:120,First\n/one.mp3\ntwo.ogg\n");
    // A one-entry PLS pointing back at this server; its track is expected to come out as a live
    // stream titled "Live".
    serve("/radio.pls", "[playlist]\nFile1=" + base + "/live\nTitle1=Live\nNumberOfEntries=1\n");
    server.start();
    app = RuntimeEnvironment.getApplication();
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                                  "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(PREFIX + "broadcast." + b);
    }
    // An IntentFilter matches intents without categories anyway; adding the default category lets
    // broadcasts that carry it match too.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // create() runs onCreate, but the jobs below run synchronously on the test thread through
    // direct onHandleIntent calls.
    manager = Robolectric.buildService(Manager.class).create().get();
    // The shell a screen hands to its manager before EXPAND.
    Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
    shell.key = "Audio488291/playlist_921145_495624_488291";
    shell.ownerClassName = "com.talranix.gigi.Audio488291";
    // aPlaylistFileThatCannotBeFetchedFailsTheExpansion checks that a failed expansion leaves this
    // same object published.
    Audio488291_PlaylistManager.setCurrentPlaylist(shell.build());
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    // A delay of 0 stops the server without waiting for open exchanges.
    server.stop(0);
  }

  private void serve(String path, String body) {
    // Each request gets status 200 and the fixed body, with its byte length as the content length.
    // Paths never registered get the server's own 404, which the missing.m3u test relies on.
    server.createContext(path, exchange -> {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
  }

  /**
   * Resource ids 1 to 4 point at ARRAYS entries. maxAge is in milliseconds, and 0 is passed where
   * no age limit should apply. SAVE_AFTER_EXPANDING makes an EXPAND also save, which is why
   * PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
   */
  private Intent job(String action, long maxAge) {
    Intent i = new Intent(PREFIX + "action." + action, null, app, Audio488291_PlaylistManager.class);
    i.putExtra(EXTRA + "FILENAME", FILE);
    i.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    i.putExtra(EXTRA + "FILES_RES_ID", 1);
    i.putExtra(EXTRA + "TITLES_RES_ID", 2);
    i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3);
    i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
    i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    return i;
  }

  private void tracks(String[] files, String[] types) {
    ARRAYS.put(1, files);
    // Titles and descriptions always have three entries, so files and types must have three as
    // well.
    ARRAYS.put(2, new String[] {"Song", "Mix", "Radio"});
    ARRAYS.put(3, new String[] {"d1", "d2", "d3"});
    ARRAYS.put(4, types);
  }

  /** The broadcast actions received so far (after the main looper has delivered them). */
  private List<String> broadcasts() {
    shadowOf(Looper.getMainLooper()).idle();
    List<String> actions = new ArrayList<>();
    // The extra 10 characters are "broadcast.", so "...broadcast.PLAYLIST_LOADED" becomes
    // "PLAYLIST_LOADED".
    for (Intent i : received) actions.add(i.getAction().substring(PREFIX.length() + 10));
    return actions;
  }

  private void clear() {
    // Idling first makes broadcasts still queued from the previous job land before the list is
    // emptied, instead of in the next check.
    broadcasts();
    received.clear();
  }

  @Test
  public void expandsSavesLoadsAndCancels() throws Exception {
    // A live AudioService lets the test check that each playlist the manager publishes reaches the
    // player.
    AudioService service = Robolectric.buildService(AudioService.class).create().get();
    tracks(new String[] {"song.mp3", base + "/list.m3u", base + "/radio.pls"},
           new String[] {"asset", "playlist", "playlist"});

    manager.onHandleIntent(job("EXPAND", 0));
    assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
    assertEquals(PlaylistStatus.SAVED, Audio488291_PlaylistManager.getStatus(manager));
    Playlist expanded = Audio488291_PlaylistManager.getCurrentPlaylist();
    assertEquals(expanded.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    // The asset stays first, the M3U expands in place into two tracks, and the PLS into one,
    // giving four tracks from three resource rows.
    assertEquals(List.of("song.mp3", base + "/one.mp3", base + "/two.ogg", base + "/live"),
                 List.of(expanded.getUri(0), expanded.getUri(1), expanded.getUri(2), expanded.getUri(3)));
    assertEquals(List.of("Song", "First", "Mix", "Live"),
                 List.of(expanded.getItem(0).title, expanded.getItem(1).title,
                         expanded.getItem(2).title, expanded.getItem(3).title));
    assertTrue(expanded.getItem(0).isAsset());
    assertFalse(expanded.getItem(1).type.isLiveStream());
    assertTrue(expanded.getItem(3).type.isLiveStream());
    // The running service now plays the very object the manager publishes.
    assertSame(expanded, service.playlist);

    clear();
    // 86400000 ms is 24 h, and the file saved moments ago is far younger, so the load is FRESH.
    manager.onHandleIntent(job("LOAD", 86400000L));
    assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
    assertEquals(PlaylistStatus.FRESH, Audio488291_PlaylistManager.getStatus(manager));
    Playlist loaded = Audio488291_PlaylistManager.getCurrentPlaylist();
    // The loaded playlist is a new object read from the file but counts as the same playlist as
    // the expanded one.
    assertTrue(loaded.isSameAs(expanded));
    assertEquals(4, loaded.size());
    assertEquals("Live", loaded.getItem(3).title);
    assertTrue(loaded.getItem(3).type.isLiveStream());
    assertSame(loaded, service.playlist);

    clear();
    // The cancel is sent before the job runs; the LOAD then ends in ERROR with CANCELLED_LOADING
    // and leaves both the published playlist and the service's playlist as they were.
    manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio488291_PlaylistManager.class), 0, 1);
    manager.onHandleIntent(job("LOAD", 86400000L));
    assertEquals(List.of("ERROR"), broadcasts());
    assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    assertSame(loaded, Audio488291_PlaylistManager.getCurrentPlaylist());
    assertSame(loaded, service.playlist);

    clear();
    // The cancel also reaches this following EXPAND, which ends as CANCELLED_EXPANDING.
    manager.onHandleIntent(job("EXPAND", 0));
    assertEquals(List.of("ERROR"), broadcasts());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio488291_PlaylistManager.getStatus(manager));
  }

  @Test
  public void anOutOfDateOrMissingFileIsNotLoaded() throws Exception {
    // Nothing has been saved yet in this test, so the load reports NOT_FOUND.
    manager.onHandleIntent(job("LOAD", 86400000L));
    assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts());
    assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

    tracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"asset", "asset", "asset"});
    manager.onHandleIntent(job("EXPAND", 0));
    File file = new File(app.getFilesDir(), FILE);
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    // Backdating by 25 h puts the file one hour past the 24 h maximum age used by the next load,
    // which must report STALE.
    json.put("timestamp", System.currentTimeMillis() - 25 * 3600000L);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }
    clear();
    manager.onHandleIntent(job("LOAD", 86400000L));
    assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts());
    assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
    // Without a maximum age the same file loads.
    clear();
    manager.onHandleIntent(job("LOAD", 0));
    assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
    assertEquals(3, Audio488291_PlaylistManager.getCurrentPlaylist().size());
  }

  @Test
  public void aPlaylistFileThatCannotBeFetchedFailsTheExpansion() {
    // Kept so the test can check that the failed expansion publishes nothing in its place.
    Playlist shell = Audio488291_PlaylistManager.getCurrentPlaylist();
    // missing.m3u is never registered on the server, so fetching it gets a 404.
    tracks(new String[] {"song.mp3", base + "/missing.m3u", base + "/radio.pls"},
           new String[] {"asset", "playlist", "playlist"});
    manager.onHandleIntent(job("EXPAND", 0));
    assertEquals(List.of("ERROR"), broadcasts());
    assertEquals("ERROR_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    assertSame(shell, Audio488291_PlaylistManager.getCurrentPlaylist());
    // A failed expansion writes no file, even though the job asks to save after expanding.
    assertFalse(new File(app.getFilesDir(), FILE).exists());
  }
}
