/*
 * Listener of the ShoutcastInfoTask for a stream; both outcomes end in Audio488374.showTrackInfo.
 */
package com.talranix.gigi;

final class Audio488374ShoutcastHandler implements ShoutcastInfoTask.DownloadListener
{
  final Audio488374 owner;
  final AudioItem item;

  Audio488374ShoutcastHandler(Audio488374 audio, AudioItem item2)
  {
    owner = audio;
    item = item2;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Any other code leaves lastBadHtml unchanged.
    switch (errorCode)
    {
      // Keep the HTML for these error codes
      case -3:
      case -1:
        // isNewBadHtml compares this value with the stream URI; on a match, later lookups of that
        // stream skip the status page.
        owner.lastBadHtml = html;
        break;
    }
    owner.showTrackInfo(item, ShoutcastInfo.empty());
  }
}
