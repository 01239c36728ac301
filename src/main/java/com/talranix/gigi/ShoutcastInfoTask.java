package com.talranix.gigi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page (/7.html) of the station that serves a live stream, given as the
 * stream's URL, and hands the parsed {@link ShoutcastInfo} to its listener.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

  /** Receives the station's status, or the stream URL and an error code, on the main thread. */
  interface DownloadListener {
    void onShoutcastInfo(ShoutcastInfo info);

    /** @param code -1 for a bad status page, -3 when it can't be fetched */
    void onError(String url, int code);
  }

  private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private final DownloadListener listener;
  private String url;
  private int error;

  ShoutcastInfoTask(DownloadListener listener) {
    this.listener = listener;
  }

  @Override
  protected ShoutcastInfo doInBackground(String... urls) {
    url = urls[0];
    StringBuilder page = new StringBuilder();
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
      // Shoutcast servers send the stream instead of the page to clients that aren't browsers.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
        for (String line; (line = in.readLine()) != null; ) {
          page.append(line).append('\n');
        }
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      error = -3;
      return null;
    }
    ShoutcastInfo info = parse(page.toString());
    error = -1;
    return info;
  }

  @Override
  protected void onPostExecute(ShoutcastInfo info) {
    if (info != null) {
      listener.onShoutcastInfo(info);
    } else {
      listener.onError(url, error);
    }
  }

  /**
   * Parses the body of a /7.html page: current listeners, status, peak, max, unique listeners,
   * bitrate and the song title (which may hold commas). Returns null for a bad page.
   */
  static ShoutcastInfo parse(String page) {
    Matcher body = BODY.matcher(page);
    if (!body.find()) {
      return null;
    }
    String[] fields = body.group(1).trim().split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    ShoutcastInfo info = new ShoutcastInfo();
    try {
      info.currentListeners = Integer.parseInt(fields[0].trim());
      info.status = Integer.parseInt(fields[1].trim());
      info.peakListeners = Integer.parseInt(fields[2].trim());
      info.maxListeners = Integer.parseInt(fields[3].trim());
      info.uniqueListeners = Integer.parseInt(fields[4].trim());
      info.bitrate = Integer.parseInt(fields[5].trim());
    } catch (NumberFormatException e) {
      return null;
    }
    info.songTitle = fields[6];
    return info;
  }
}
