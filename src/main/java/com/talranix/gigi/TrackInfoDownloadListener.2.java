package com.talranix.gigi;

final class TrackInfoDownloadListener
implements ShoutcastInfoTask.DownloadListener {
  final Audio488314 outer;
  final AudioItem item;

  TrackInfoDownloadListener(
    Audio488314 host,
    AudioItem track) {
    outer = host;
    item = track;
  }

  public final void onShoutcastInfo(
    ShoutcastInfo info) {
    outer.onShoutcastInfo(
      item, info);
  }

  public final void onError(
    String html,
    int httpResult) {
    // Only result codes -3 and -1 store the page. Every other code leaves the previous lastBadHtml
    // unchanged.
    switch (httpResult) {
    case -3:
    case -1:
      break;
    default:
      return;
    }

    outer.lastBadHtml = html;
  }

} // TrackInfoDownloadListener
