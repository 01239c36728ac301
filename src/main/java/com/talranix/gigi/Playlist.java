package com.talranix.gigi;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * An ordered list of AudioItems with a current index, the repeat and shuffle modes, and the key
 * (id) that tells whether two lists are the same playlist. Built by PlaylistExpander, loaded and
 * saved by PlaylistLoader.
 */
public class Playlist {

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum PlaylistSource { AUTOMATIC }

  /** TRACK_ENDED is the advance at the end of a track: ONE_TRACK then stays on the track. */
  public enum AdvanceReason { MANUAL, TRACK_ENDED }

  /** The key: a list built from resources and its expanded or reloaded copies share it. */
  public String id;
  /** The class name of the screen that owns the list. */
  public String name;
  /** The sub-folder of assets/ that holds the asset tracks. */
  public String folder = "audio";
  public String description;
  public String author;
  public String version;
  public String category;
  public PlaylistSource source;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

  private final List<AudioItem> items;
  private int currentIndex = -1;
  /** Play order in SHUFFLE mode: a permutation of the indexes, made by shuffle(). */
  private int[] order;

  Playlist(List<AudioItem> items) {
    this.items = items;
  }

  public int size() {
    return items.size();
  }

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public boolean isCurrentIndex(int index) {
    return isValidIndex(index) && index == currentIndex;
  }

  /** The uri of the item at index, or null. */
  public String getUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  /** The index of this very item, or -1. */
  public int indexOf(AudioItem item) {
    return items.indexOf(item);
  }

  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (uri != null && uri.equals(items.get(i).uri)) return i;
    }
    return -1;
  }

  /**
   * Moves to the next track in play order. At the end, ALL_TRACKS (and ONE_TRACK, when the user
   * asks) starts over; OFF stays and returns false. At the end of a track, ONE_TRACK stays on it.
   */
  public boolean advance(AdvanceReason reason) {
    if (items.isEmpty()) return false;
    if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED
        && isValidIndex(currentIndex)) {
      return true;
    }
    int position = positionOf(currentIndex) + 1;
    if (position >= items.size()) {
      if (repeatMode == RepeatMode.OFF) return false;
      position = 0;
    }
    currentIndex = indexAt(position);
    return true;
  }

  /** Moves to the previous track in play order; at the start only a repeating list goes round. */
  public boolean previous() {
    if (items.isEmpty()) return false;
    int position = positionOf(currentIndex) - 1;
    if (position < 0) {
      if (repeatMode == RepeatMode.OFF) return false;
      position = items.size() - 1;
    }
    currentIndex = indexAt(position);
    return true;
  }

  /** Makes a new random play order that starts with the current track. */
  public void shuffle() {
    List<Integer> indexes = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      if (i != currentIndex) indexes.add(i);
    }
    Collections.shuffle(indexes);
    if (isValidIndex(currentIndex)) indexes.add(0, currentIndex);
    order = new int[indexes.size()];
    for (int i = 0; i < order.length; i++) order[i] = indexes.get(i);
  }

  /** The same playlist: same key, whichever object holds it. */
  public boolean isSameAs(Playlist other) {
    return other != null && id != null && id.equals(other.id);
  }

  /** The very same object. */
  public boolean isEqualTo(Object other) {
    return this == other;
  }

  /** The same tracks in the same play order. */
  public boolean hasSameOrder(Playlist other) {
    if (other == null || other.size() != size()) return false;
    for (int p = 0; p < size(); p++) {
      String uri = getUri(indexAt(p));
      if (uri == null || !uri.equals(other.getUri(other.indexAt(p)))) return false;
    }
    return true;
  }

  /** Whether the list has an entry of type "playlist", which only the manager's EXPAND resolves. */
  public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
    Resources res = context.getResources();
    String[] types = res.getStringArray(trackTypesId);
    String[] files = res.getStringArray(trackFilesId);
    for (int i = 0; i < types.length && i < files.length; i++) {
      if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST) return true;
    }
    return false;
  }

  /**
   * Called by the screens before they compare their list with the service's. The lists keep no
   * shared state beside their own fields, so there is nothing to bring up to date.
   */
  public static void validate() {
  }

  private boolean shuffled() {
    if (shuffleMode != ShuffleMode.SHUFFLE) return false;
    if (order == null || order.length != items.size()) shuffle();
    return true;
  }

  private int indexAt(int position) {
    return shuffled() ? order[position] : position;
  }

  private int positionOf(int index) {
    if (!isValidIndex(index)) return -1;
    if (!shuffled()) return index;
    for (int p = 0; p < order.length; p++) {
      if (order[p] == index) return p;
    }
    return -1;
  }

  /**
   * Builds a Playlist. The screens use it with (Context), set key, ownerClassName, source and the
   * modes, and add the tracks of the four resource arrays with fromResources. The managers use it
   * with (id, name), copy the metadata, and expand the four arrays, fetching each playlist entry
   * (an .m3u or .pls file) and putting the tracks it lists in its place; build() then returns
   * null when the expansion was cancelled or a playlist file could not be fetched.
   */
  public static class PlaylistExpander {
    public String key;
    public String ownerClassName;
    public String description;
    public String author;
    public String version;
    public String category;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    private final List<AudioItem> items = new ArrayList<>();
    private volatile boolean started;
    private volatile boolean running;
    private volatile boolean cancelled;
    private volatile boolean failed;
    private volatile URLConnection connection;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String name) {
      key = id;
      ownerClassName = name;
    }

    /** Adds the entries of the four arrays as they are. */
    public PlaylistExpander fromResources(Context context, int filesId, int titlesId,
                                          int descriptionsId, int trackTypesId) {
      Resources res = context.getResources();
      String[] files = res.getStringArray(filesId);
      String[] titles = res.getStringArray(titlesId);
      String[] descriptions = res.getStringArray(descriptionsId);
      String[] types = res.getStringArray(trackTypesId);
      for (int i = 0; i < files.length; i++) {
        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.of(types[i])));
      }
      return this;
    }

    /** Adds the entries, replacing each playlist entry by the tracks its file lists. */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                   String[] trackTypes) {
      started = true;
      running = true;
      try {
        for (int i = 0; i < files.length && !cancelled; i++) {
          AudioItem.TrackType type = AudioItem.TrackType.of(trackTypes[i]);
          if (type == AudioItem.TrackType.PLAYLIST) {
            addListedTracks(files[i], titles[i], descriptions[i]);
          }
          else {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
          }
        }
      }
      catch (IOException e) {
        failed = true;
      }
      finally {
        running = false;
      }
      return this;
    }

    public Playlist build() {
      started = true;
      if (cancelled || failed) return null;
      Playlist p = new Playlist(new ArrayList<>(items));
      p.id = key;
      p.name = ownerClassName;
      p.description = description;
      p.author = author;
      p.version = version;
      p.category = category;
      p.source = source;
      p.repeatMode = repeatMode;
      p.shuffleMode = shuffleMode;
      return p;
    }

    public void cancel() {
      cancelled = true;
      URLConnection c = connection;
      if (c instanceof java.net.HttpURLConnection) ((java.net.HttpURLConnection) c).disconnect();
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isRunning() {
      return running;
    }

    /** Made but not yet expanded or built. */
    public boolean isPending() {
      return !started;
    }

    /**
     * Reads an .m3u (one URL per line, "#EXTINF:seconds,title" before it) or a .pls file
     * ("FileN=url", "TitleN=title"). A track without its own title takes the entry's.
     */
    private void addListedTracks(String url, String title, String description) throws IOException {
      URL base = new URL(url);
      connection = base.openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      Map<Integer, String[]> entries = new TreeMap<>();
      boolean pls = false;
      String extinf = null;
      try (InputStream in = connection.getInputStream()) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null && !cancelled; ) {
          line = line.trim();
          int eq = line.indexOf('=');
          String k = eq > 0 ? line.substring(0, eq).toLowerCase(Locale.ROOT) : "";
          if (line.equalsIgnoreCase("[playlist]")) {
            pls = true;
          }
          else if (pls) {
            if (k.matches("(file|title)\\d+")) {
              int n = Integer.parseInt(k.replaceAll("\\D", ""));
              String[] entry = entries.containsKey(n) ? entries.get(n) : new String[2];
              entry[k.startsWith("file") ? 0 : 1] = line.substring(eq + 1).trim();
              entries.put(n, entry);
            }
          }
          else if (line.startsWith("#EXTINF:")) {
            int comma = line.indexOf(',');
            extinf = comma >= 0 ? line.substring(comma + 1).trim() : null;
          }
          else if (line.length() > 0 && !line.startsWith("#")) {
            addTrack(new URL(base, line).toString(), extinf, title, description);
            extinf = null;
          }
        }
      }
      finally {
        connection = null;
      }
      for (String[] entry : entries.values()) {
        if (entry[0] != null) addTrack(new URL(base, entry[0]).toString(), entry[1], title, description);
      }
    }

    /** A URL that names an audio file is a remote file, any other a live stream. */
    private void addTrack(String url, String trackTitle, String title, String description) {
      boolean file = url.toLowerCase(Locale.ROOT).matches(".*\\.(mp3|ogg|oga|m4a|aac|wav|flac|opus)");
      items.add(new AudioItem(url,
                              trackTitle != null && trackTitle.length() > 0 ? trackTitle : title,
                              description,
                              file ? AudioItem.TrackType.FILE : AudioItem.TrackType.STREAM));
    }
  }

  /**
   * Saves a playlist to, and loads it from, a JSON file in the app's files directory. The file
   * holds the time it was saved (timestamp, in ms), which the managers compare with their
   * maximum age.
   */
  public static class PlaylistLoader {
    public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    public volatile LoaderState state = LoaderState.PENDING;
    public long timestamp;
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /** Reads the file; a missing one throws FileNotFoundException, an unreadable one IOException. */
    public void load(Context context, String filename) throws IOException {
      if (!start()) return;
      try (InputStream in = context.openFileInput(filename)) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        timestamp = json.getLong("timestamp");
        playlist = fromJson(json);
      }
      catch (IOException | JSONException | IllegalArgumentException e) {
        state = LoaderState.FAILED;
        if (e instanceof IOException) throw (IOException) e;
        throw new IOException(e);
      }
      finish();
    }

    /** The playlist that load read. */
    public Playlist createPlaylist(Context context) {
      return playlist;
    }

    public void save(Context context, String filename) throws IOException {
      if (!start()) return;
      try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
        timestamp = System.currentTimeMillis();
        out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException | JSONException e) {
        state = LoaderState.FAILED;
        if (e instanceof IOException) throw (IOException) e;
        throw new IOException(e);
      }
      finish();
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == LoaderState.FAILED;
    }

    public boolean isRunning() {
      return state == LoaderState.RUNNING;
    }

    public boolean isPending() {
      return state == LoaderState.PENDING;
    }

    private boolean start() {
      if (state == LoaderState.CANCELLED) return false;
      state = LoaderState.RUNNING;
      return true;
    }

    private void finish() {
      if (state == LoaderState.RUNNING) state = LoaderState.DONE;
    }

    private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
      JSONObject json = new JSONObject();
      json.put("timestamp", timestamp);
      json.put("id", p.id);
      json.put("name", p.name);
      json.put("folder", p.folder);
      json.put("description", p.description);
      json.put("author", p.author);
      json.put("version", p.version);
      json.put("category", p.category);
      json.put("source", p.source != null ? p.source.name() : null);
      json.put("repeatMode", p.repeatMode.name());
      json.put("shuffleMode", p.shuffleMode.name());
      json.put("currentIndex", p.currentIndex);
      JSONArray items = new JSONArray();
      for (AudioItem item : p.items) {
        JSONObject o = new JSONObject();
        o.put("uri", item.uri);
        o.put("title", item.title);
        o.put("description", item.description);
        o.put("type", item.type.name());
        o.put("artist", item.artist);
        o.put("album", item.album);
        o.put("year", item.year);
        items.put(o);
      }
      json.put("items", items);
      return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
      List<AudioItem> items = new ArrayList<>();
      JSONArray array = json.getJSONArray("items");
      for (int i = 0; i < array.length(); i++) {
        JSONObject o = array.getJSONObject(i);
        AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                                       o.optString("description", null),
                                       AudioItem.TrackType.valueOf(o.getString("type")));
        item.artist = o.optString("artist", null);
        item.album = o.optString("album", null);
        item.year = o.optString("year", null);
        items.add(item);
      }
      Playlist p = new Playlist(items);
      p.id = json.optString("id", null);
      p.name = json.optString("name", null);
      p.folder = json.optString("folder", p.folder);
      p.description = json.optString("description", null);
      p.author = json.optString("author", null);
      p.version = json.optString("version", null);
      p.category = json.optString("category", null);
      String source = json.optString("source", null);
      p.source = source != null ? PlaylistSource.valueOf(source) : null;
      p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      p.currentIndex = json.getInt("currentIndex");
      return p;
    }
  }
}
