package com.talranix.gigi;

/**
 * One entry of an AudioCacheMap: what is known of a track's offline copy.
 */
public class CacheItem {

  public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  /** True once the file at fileName holds the whole download. */
  public boolean downloaded;
  public CacheState state = CacheState.NONE;
  /** Full path of the local file. */
  public String fileName = "";
  /** The stored playback position. */
  public int progress;

  public static CacheItem empty() {
    return new CacheItem();
  }
}
