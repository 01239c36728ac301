package com.talranix.gigi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an asset file, given as its AssetFileDescriptor (which it closes), and hands
 * them to its callback.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
  private final TrackInfoCallback callback;

  AssetInfoTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... files) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try (AssetFileDescriptor file = files[0]) {
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    } catch (IOException | RuntimeException e) {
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
