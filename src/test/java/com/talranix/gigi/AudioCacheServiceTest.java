/*
 * Drives AudioCacheService under Robolectric only through started intents, direct calls and the
 * broadcasts it sends, against a local HttpServer. The server offers a fixed 50,000-byte track and
 * a slow stream. drain stands in for Android's dispatch: it takes each intent the app started,
 * creates that service class's instance on first use, records the intent and calls onStartCommand
 * with a rising start id. await repeats drain and idles the main looper until a condition holds,
 * so downloads, saves and loads can finish, and fails after ten seconds. setUp clears the static
 * cache for audio_cache.dat and tearDown destroys every instance, so each test begins empty.
 */
package com.talranix.gigi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AudioCacheService's jobs through its intents, with the files served on 127.0.0.1. Each service
 * intent that the code starts is handed to one real instance of its service, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * This prefix builds the extra keys the service reads, for example EXTRA + "FROM_URI".
   */
  private static final String EXTRA = "com.talranix.gigi.extra.";
  /**
   * setUp fills it from Random(1), so the content is the same on every run and the byte comparison
   * after a download catches truncation or corruption.
   */
  private static final byte[] TRACK = new byte[50000];

  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<Class<?>, Service> services = new LinkedHashMap<>();
  /**
   * Intents in dispatch order, so index i was started with id i + 1.
   */
  private final List<Intent> started = new ArrayList<>();
  /**
   * Holds action suffixes in arrival order; tests check membership, not order.
   */
  private final List<String> broadcasts = new CopyOnWriteArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Strips the prefix, so the SAVED action is stored as "SAVED".
      broadcasts.add(intent.getAction().replace("com.talranix.gigi.AudioCache.broadcast.", ""));
    }
  };
  /**
   * A cached pool keeps the slow handler from blocking track requests, and shutdownNow in tearDown
   * interrupts its loop.
   */
  private final ExecutorService serverThreads = Executors.newCachedThreadPool();
  private HttpServer server;
  private int startId;

  @Before
  public void setUp() throws IOException {
    new Random(1).nextBytes(TRACK);
    // Port 0 lets the system pick a free port, which url reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(serverThreads);
    server.createContext("/track.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // The declared length equals the body, so the client can tell when the download is complete.
      exchange.sendResponseHeaders(200, TRACK.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(TRACK);
      }
    });
    // 1 KiB every 20 ms until the client goes
    server.createContext("/slow.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // The declared size is 1 MiB, 1024 × 1024 bytes, which at 1 KiB per 20 ms takes about 20 s.
      // That is longer than any await's 10 s, so the download is still running when a test cancels
      // it.
      exchange.sendResponseHeaders(200, 1 << 20);
      try (OutputStream out = exchange.getResponseBody()) {
        for (int i = 0; i < 1024; i++) {
          out.write(new byte[1024]);
          out.flush();
          Thread.sleep(20);
        }
      } catch (IOException | InterruptedException e) {
        // the download was cancelled
      }
    });
    server.start();
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // These are the five outcome actions the tests wait for.
    for (String action : new String[] {"ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
      filter.addAction("com.talranix.gigi.AudioCache.broadcast." + action);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // Clears the static cache entry so that a map from an earlier test is not reused.
    AudioCacheService.putCache("audio_cache.dat", null);
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    // Destroying each instance ends its work before the server stops.
    for (Service service : services.values()) {
      service.onDestroy();
    }
    server.stop(0);
    serverThreads.shutdownNow();
  }

  @Test
  public void downloadIsCachedSavedLoadedBackAndDeleted() throws Exception {
    String uri = url("/track.mp3");
    app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    drain();
    AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class);
    // While the download runs, the service is in the foreground with a notification, and the
    // foreground is stopped once isCached turns true.
    assertNotNull(shadowOf(cache).getLastForegroundNotification());
    assertFalse(shadowOf(cache).isForegroundStopped());

    await(() -> cache.isCached(uri));
    String path = cache.getFilePath(uri);
    // Downloads land in the app's external Music folder.
    assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), new File(path).getParentFile());
    assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
    assertTrue(shadowOf(cache).isForegroundStopped());

    app.startService(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
    await(() -> broadcasts.contains("SAVED"));
    // The instance is destroyed and the static map cleared, so the next START builds a fresh
    // service whose only source for the entry is the saved file.
    services.remove(AudioCacheService.class).onDestroy();
    AudioCacheService.putCache("audio_cache.dat", null);
    app.startService(cacheIntent("START"));
    drain();
    AudioCacheService reloaded = (AudioCacheService) services.get(AudioCacheService.class);
    // Getting the same path back from the reloaded file shows that the entry survived the save and
    // load.
    reloaded.switchFile("audio_cache.dat");
    await(() -> reloaded.isCached(uri));
    assertEquals(path, reloaded.getFilePath(uri));

    app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", uri));
    await(() -> broadcasts.contains("DELETED"));
    assertFalse(new File(path).exists());
    assertFalse(reloaded.isCached(uri));
  }

  @Test
  public void refusedDownloadsStartNothingAndLeaveNoNotification() throws Exception {
    app.startService(cacheIntent("START"));
    drain();
    AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class);
    String cachedUri = url("/track.mp3");
    // Seeds the map directly with a downloaded entry whose file exists, so the DOWNLOAD for the
    // same uri is answered with ALREADY_IN_CACHE.
    File file = new File(cache.cacheMap.newFilePath(cachedUri));
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), TRACK);
    cache.cacheMap.setPath(cachedUri, file.getPath());
    cache.cacheMap.setDownloaded(cachedUri, true);
    app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", cachedUri));
    await(() -> broadcasts.contains("ALREADY_IN_CACHE"));

    // With no active network, a DOWNLOAD adds no item, starts no FileDownloader and posts no
    // notification.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    String uri = url("/slow.mp3");
    app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    drain();
    assertFalse(cache.containsItem(uri));
    assertFalse(services.containsKey(FileDownloader.class));
    assertNull(shadowOf(cache).getLastForegroundNotification());
  }

  @Test
  public void cancelStopsARunningDownloadAndDropsItsFile() throws Exception {
    String uri = url("/slow.mp3");
    app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    drain();
    AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class);
    File file = new File(cache.getFilePath(uri));
    // The test waits for bytes on disk and the DOWNLOADING state, so the cancel hits a running
    // transfer.
    await(() -> file.length() > 0 && cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
    cache.cancelDownload(uri);
    await(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
    assertFalse(file.exists());
    assertFalse(cache.isCached(uri));
    assertTrue(shadowOf(cache).isForegroundStopped());
    // the downloader stops itself with the id of its last start, the cancel's
    int cancelId = 0;
    // startId rises once per recorded intent across all services, so the FileDownloader intent at
    // index i had id i + 1, and the last such index gives the cancel's id.
    for (int i = 0; i < started.size(); i++) {
      if (started.get(i).getComponent().getClassName().equals(FileDownloader.class.getName())) {
        cancelId = i + 1;
      }
    }
    // The value is copied into a local because the lambda needs an effectively final variable.
    int lastStart = cancelId;
    await(() -> shadowOf(services.get(FileDownloader.class)).getStopSelfId() == lastStart);
  }

  @Test
  public void missingCacheFileIsAnErrorOrIsMarkedNotFoundForMerging() throws Exception {
    app.startService(cacheIntent("START"));
    drain();
    AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class);
    // No audio_cache.dat exists in this test, so loading it ends in ERROR.
    cache.switchFile("audio_cache.dat");
    await(() -> broadcasts.contains("ERROR"));

    cache.mergeCache("Audio488291_cache.dat");
    // A missing merge file is remembered as a notfound_ flag in the "AudioCacheService"
    // preferences. The second merge therefore starts no intent, which leaves started unchanged.
    await(() -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio488291_cache.dat", false));
    int loads = started.size();
    cache.mergeCache("Audio488291_cache.dat");
    drain();
    assertEquals(loads, started.size());
  }

  @Test
  public void mergedFileAddsItsItemsKeepsTheCurrentOnesAndIsDeleted() throws Exception {
    // Writes a second cache file holding two downloaded entries, to be merged.
    AudioCacheMap old = new AudioCacheMap(null);
    old.setPath("http://a/1.mp3", "/old/1.mp3");
    old.setDownloaded("http://a/1.mp3", true);
    old.setPath("http://a/2.mp3", "/old/2.mp3");
    old.setDownloaded("http://a/2.mp3", true);
    AudioCacheSaver.write(app, "Audio488291_cache.dat", old);
    app.startService(cacheIntent("START"));
    drain();
    AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class);
    cache.switchFile("audio_cache.dat");
    await(() -> broadcasts.contains("ERROR"));
    // Entry 1.mp3 is queued in the current map before the merge. The merge must keep that state,
    // while 2.mp3, absent until now, is added with its path.
    cache.setItemStatus("http://a/1.mp3", CacheItem.CacheState.QUEUED);

    cache.mergeCache("Audio488291_cache.dat");
    // The merged file is deleted once it has been loaded.
    await(() -> broadcasts.contains("LOADED") && !app.getFileStreamPath("Audio488291_cache.dat").exists());
    assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("http://a/1.mp3").state);
    assertFalse(cache.isCached("http://a/1.mp3"));
    assertEquals("/old/2.mp3", cache.getFilePath("http://a/2.mp3"));
    assertTrue(cache.isCached("http://a/2.mp3"));
    // The static cache for audio_cache.dat must be the map the service works on.
    assertEquals(cache.cacheMap, AudioCacheService.getCache("audio_cache.dat"));
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private Intent cacheIntent(String action) {
    return new Intent("com.talranix.gigi.AudioCache.action." + action, null, app, AudioCacheService.class);
  }

  /** Hands each started service intent to the one instance of its service. */
  private void drain() throws ClassNotFoundException {
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      // The service class is taken from the intent's component, as Android resolves it.
      Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      Service service = services.get(type);
      if (service == null) {
        // The instance is built and created only once, and later intents reuse it.
        service = Robolectric.buildService(type, intent).create().get();
        services.put(type, service);
      }
      started.add(intent);
      service.onStartCommand(intent, 0, ++startId);
    }
  }

  /** Runs the started services and the main looper until done holds. */
  private void await(BooleanSupplier done) throws Exception {
    // Times out with a failed assertion instead of hanging, and sleeps 10 ms between rounds so the
    // server and download threads can progress.
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      drain();
      // Idling the main looper delivers broadcasts and any callbacks posted to it.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
