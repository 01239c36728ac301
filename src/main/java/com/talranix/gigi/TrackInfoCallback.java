package com.talranix.gigi;

/**
 * Receives the tags that {@link AssetInfoTask} or {@link StreamInfoTask} read, on the main thread.
 */
interface TrackInfoCallback {
  /** @param info the tags, or null when the file has none or can't be read */
  void onTrackInfo(TrackInfo info);
}
