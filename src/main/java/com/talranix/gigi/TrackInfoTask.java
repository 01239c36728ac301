package com.talranix.gigi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * The base of the track info lookups. The screens hold it raw, execute it with String[] or
 * AssetFileDescriptor[] and cancel it. The listeners are called on the main thread; a cancelled
 * task calls none.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

  /**
   * Reads title, artist, album and year from the retriever's data source, then releases the
   * retriever. Returns null when none of them is there.
   */
  static TrackInfo readTags(MediaMetadataRetriever retriever) {
    try {
      TrackInfo info = new TrackInfo();
      info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      return info.title == null && info.artist == null && info.album == null && info.year == null
          ? null : info;
    } finally {
      release(retriever);
    }
  }

  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
