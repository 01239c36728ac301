package com.talranix.gigi;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by track URI. AudioCacheLoader and AudioCacheSaver read
 * and write it; every state set is told to the statusListener.
 */
public class AudioCacheMap {

  public interface DeleteListener {
    void onDeleteResult(String fromURI, String toPath, boolean success);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  StatusListener statusListener;
  DeleteListener deleteListener;
  final Map<String, CacheItem> items = new ConcurrentHashMap<>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /** Takes in the items of another map; where both hold a URI, the other map's item wins. */
  public void mergeFrom(AudioCacheMap other) {
    items.putAll(other.items);
  }

  /** The item of the URI, or an empty item when the URI is not in the map. */
  public CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  public boolean containsItem(String key) {
    return items.containsKey(key);
  }

  /** True when the URI's file has been downloaded. */
  public boolean isCached(String key) {
    return getItem(key).downloaded;
  }

  /** The path of the URI's local file, "" when there is none. */
  public String getFilePath(String key) {
    return getItem(key).fileName;
  }

  public CacheItem.CacheState getState(String key) {
    return getItem(key).state;
  }

  public void setState(String key, CacheItem.CacheState state) {
    item(key).state = state;
    if (statusListener != null) {
      statusListener.onStatusChanged(key, state);
    }
  }

  public void setDownloaded(String key, boolean downloaded) {
    item(key).downloaded = downloaded;
  }

  public void setPath(String key, String path) {
    item(key).fileName = path;
  }

  /** Stores the playback position of the URI. */
  public void setProgress(String key, int progress) {
    item(key).progress = progress;
  }

  /** The folder of the downloaded files, in the app's external files, else its internal files. */
  public String getDirectory() {
    File dir = NetworkState.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
    return dir != null ? dir.getPath() : NetworkState.context.getFilesDir().getPath();
  }

  /** The path to download the URI to: a name made of the URI's hash and its last segment. */
  public String newFilePath(String uri) {
    String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
    return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
  }

  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }
}
