/*
 * Exercises the track info tasks outside any screen. The station task runs against the local
 * station and against a server that returns a bad page, the status-line parser is checked on its
 * own, and the tag tasks run on the bundled asset and on a remote URL. Result records whatever a
 * task hands its listener. run executes a task, blocks up to ten seconds on its future, then idles
 * the main looper so callbacks made on the main thread have fired before the result is read.
 */
package com.talranix.gigi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpServer;
import com.talranix.gigi.station.Station;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

  /** What a task handed to its listener. */
  static final class Result implements ShoutcastInfoTask.DownloadListener, TrackInfoCallback {
    ShoutcastInfo shoutcast;
    TrackInfo tags;
    String errorUrl;
    int code;

    @Override
    public void onShoutcastInfo(ShoutcastInfo info) {
      shoutcast = info;
    }

    @Override
    public void onError(String url, int code) {
      errorUrl = url;
      this.code = code;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
      tags = info;
    }
  }

  @SafeVarargs
  private static <P> Result run(TrackInfoTask<P, ?> task, Result result, P... params) throws Exception {
    // The bounded get makes a hung network call fail the test after 10 seconds instead of blocking
    // the run.
    task.execute(params).get(10, TimeUnit.SECONDS);
    ShadowLooper.idleMainLooper();
    return result;
  }

  private static Result shoutcast(String url) throws Exception {
    Result result = new Result();
    return run(new ShoutcastInfoTask(result), result, url);
  }

  @Test
  public void shoutcastInfoTaskReturnsTheFiguresTheStationComputed() throws Exception {
    try (Station station = AppHost.startStation()) {
      // A listener connects and reads a byte first, so the station counts one listener when the
      // status is fetched; it disconnects only after the lookup.
      HttpURLConnection listener =
          (HttpURLConnection) new URL("http://127.0.0.1:8765/stream").openConnection();
      assertTrue(listener.getInputStream().read() >= 0);
      ShoutcastInfo info = shoutcast("http://127.0.0.1:8765/stream").shoutcast;
      listener.disconnect();
      // One listener from one address gives current, peak and unique counts of 1; the two 32
      // figures match the values the default station is started with.
      assertEquals(1, info.currentListeners);
      assertEquals(1, info.status);
      assertEquals(1, info.peakListeners);
      assertEquals(32, info.maxListeners);
      assertEquals(1, info.uniqueListeners);
      assertEquals(32, info.bitrate);
      assertEquals("Gigi Station - Loopback Tone, Take 1", info.getSongTitle());
    }
  }

  @Test
  public void shoutcastInfoTaskReportsABadPageThenNoStation() throws Exception {
    // Port 0 lets the system pick a free loopback port, which is read back below to build the URL.
    HttpServer station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    station.createContext("/", exchange -> {
      byte[] page = "<html><body>Server is down</body></html>".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    station.start();
    String url = "http://127.0.0.1:" + station.getAddress().getPort() + "/stream";
    // The 200 page has no status line in its body, so the task reports -1. After stop, the same
    // URL cannot connect and the task reports -3.
    Result bad = shoutcast(url);
    station.stop(0);
    Result none = shoutcast(url);
    assertNull(bad.shoutcast);
    assertEquals(url, bad.errorUrl);
    assertEquals(-1, bad.code);
    assertNull(none.shoutcast);
    assertEquals(url, none.errorUrl);
    assertEquals(-3, none.code);
  }

  @Test
  public void parserRejectsAShortLineANonNumericFieldAndAMissingBody() {
    // Six fields instead of seven, a non-numeric third field, and a line outside a body element
    // each parse to null.
    assertNull(ShoutcastInfoTask.parse("<html><body>1,1,1,32,1,32</body></html>"));
    assertNull(ShoutcastInfoTask.parse("<html><body>1,1,one,32,1,32,Song</body></html>"));
    assertNull(ShoutcastInfoTask.parse("<html>1,1,1,32,1,32,Song</html>"));
  }

  @Test
  public void assetInfoTaskReturnsTheAssetsTags() throws Exception {
    AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("audio/sample.mp3");
    // The shadow retriever matches tags by data source, so the source is built from the same file,
    // offset and length the task is given.
    DataSource source =
        DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Gigi Test Band");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Loopback Sessions");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    Result result = new Result();
    TrackInfo tags = run(new AssetInfoTask(result), result, file).tags;
    assertEquals("Gigi Test Band", tags.artist);
    assertEquals("Loopback Sessions", tags.album);
    assertEquals("2024", tags.year);
  }

  @Test
  public void streamInfoTaskReturnsARemoteFilesTagsOrNullWithoutTags() throws Exception {
    // Tags are registered only for the first URL; the second has none, so that task hands its
    // listener null tags.
    ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8765/remote.mp3",
        MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Tone");
    Result tagged = new Result();
    Result untagged = new Result();
    assertEquals("Remote Tone",
        run(new StreamInfoTask(tagged), tagged, "http://127.0.0.1:8765/remote.mp3").tags.title);
    assertNull(run(new StreamInfoTask(untagged), untagged, "http://127.0.0.1:8765/remote2.mp3").tags);
  }
}
