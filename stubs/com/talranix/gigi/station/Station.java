/*
 * STAND-IN for a Shoutcast (v1) radio station, which can't be had here. Plain JDK, our own code.
 * On one loopback port it
 *  - streams an audio file of its folder in a loop, paced at its bitrate, to each listener that
 *    connects to /stream;
 *  - serves /7.html, the station's status line: listeners connected now, status (1 while it has
 *    its audio file), their peak, the maximum, distinct listener addresses, bitrate, current song;
 *  - serves the other files of its folder as they are (remote audio files, .m3u and .pls playlists).
 * The screens' data names it at 127.0.0.1:8765 (folder stubs/station). Start it with
 * Station.startDefault() (the start and the tests do) or, after a build, with
 * java -cp target/classes com.talranix.gigi.station.Station
 */
package com.talranix.gigi.station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Station implements Closeable {
  public static final int PORT = 8765;

  private final File folder;
  private final String streamFile;
  private final String song;
  private final int maxListeners;
  private final int bitrate;
  private final Map<HttpExchange, String> listeners = new HashMap<>();
  private int peakListeners;
  private HttpServer server;
  private ExecutorService executor;

  /** @param bitrate in kbit/s, the pace of the stream */
  public Station(File folder, String streamFile, String song, int maxListeners, int bitrate) {
    this.folder = folder;
    this.streamFile = streamFile;
    this.song = song;
    this.maxListeners = maxListeners;
    this.bitrate = bitrate;
  }

  /** Starts the station that the screens' data names, on 127.0.0.1:8765. */
  public static Station startDefault() throws IOException {
    return new Station(new File("stubs/station"), "remote.mp3", "Gigi Station - Loopback Tone, Take 1", 32, 32)
        .start(PORT);
  }

  public Station start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.start();
    return this;
  }

  @Override
  public void close() {
    server.stop(0);
    executor.shutdownNow();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    try {
      if (path.equals("/stream")) {
        stream(exchange);
      } else if (path.equals("/7.html")) {
        status(exchange);
      } else {
        file(exchange, path);
      }
    } finally {
      exchange.close();
    }
  }

  private void stream(HttpExchange exchange) throws IOException {
    byte[] audio = Files.readAllBytes(new File(folder, streamFile).toPath());
    synchronized (this) {
      listeners.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
      peakListeners = Math.max(peakListeners, listeners.size());
    }
    try (OutputStream out = exchange.getResponseBody()) {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
      exchange.sendResponseHeaders(200, 0);
      int tenth = bitrate * 1000 / 8 / 10;
      for (int at = 0; ; at = (at + tenth) % audio.length) {
        out.write(audio, at, Math.min(tenth, audio.length - at));
        out.flush();
        Thread.sleep(100);
      }
    } catch (IOException | InterruptedException e) {
      // the listener left or the station stops
    } finally {
      synchronized (this) {
        listeners.remove(exchange);
      }
    }
  }

  private void status(HttpExchange exchange) throws IOException {
    String line;
    synchronized (this) {
      line = listeners.size() + "," + (new File(folder, streamFile).isFile() ? 1 : 0) + ","
          + peakListeners + "," + maxListeners + "," + new HashSet<>(listeners.values()).size() + ","
          + bitrate + "," + song;
    }
    byte[] page = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
        + "</body></html>").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    exchange.sendResponseHeaders(200, page.length);
    exchange.getResponseBody().write(page);
  }

  private void file(HttpExchange exchange, String path) throws IOException {
    File file = new File(folder, path);
    if (path.contains("..") || !file.isFile()) {
      exchange.sendResponseHeaders(404, -1);
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg"
        : path.endsWith(".m3u") ? "audio/x-mpegurl"
        : path.endsWith(".pls") ? "audio/x-scpls" : "application/octet-stream");
    exchange.sendResponseHeaders(200, file.length());
    Files.copy(file.toPath(), exchange.getResponseBody());
  }

  public static void main(String[] args) throws IOException {
    startDefault();
    System.out.println("Station on http://127.0.0.1:" + PORT + "/stream (Ctrl-C stops it)");
  }
}
