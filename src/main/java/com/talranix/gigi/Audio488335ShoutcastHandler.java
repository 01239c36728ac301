package com.talranix.gigi;

final class Audio488335ShoutcastHandler implements ShoutcastInfoTask.DownloadListener
{
  final Audio488335 outer;
  final AudioItem item;
  
  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    outer.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the text in lastBadHtml. Other errors do not store it.
    if (-3 == code || -1 == code)
    {
      outer.lastBadHtml = url;
    }
    outer.showTrackInfo(item, ShoutcastInfo.empty());
  }

  Audio488335ShoutcastHandler(Audio488335 screen, AudioItem track)
  {
    outer = screen;
    item = track;
  }
}
