package com.talranix.gigi;

/**
 * Told by an AudioCacheMap when the state of one of its items is set.
 */
public interface StatusListener {
  void onStatusChanged(String fromURI, CacheItem.CacheState newState);
}
