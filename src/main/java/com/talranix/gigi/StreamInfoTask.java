package com.talranix.gigi;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given as its URL, and hands them to its callback.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
  private final TrackInfoCallback callback;

  StreamInfoTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... urls) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(urls[0], new HashMap<String, String>());
    } catch (RuntimeException e) {
      e.printStackTrace();
      release(retriever);
      return null;
    }
    return readTags(retriever);
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
