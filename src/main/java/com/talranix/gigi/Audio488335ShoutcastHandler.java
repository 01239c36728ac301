package com.talranix.gigi;

final class Audio488335ShoutcastHandler implements ShoutcastInfoTask.DownloadListener
{
  final Audio488335 outer;
  final AudioItem item;
  
  @Override
  public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
  {
    outer.showTrackInfo(item, shoutcastinfo);
  }
  
  @Override
  public final void onError(String s, int i)
  {
    // Only codes -3 and -1 keep the text in lastBadHtml. Other errors do not store it.
    if (-3 == i || -1 == i)
    {
      outer.lastBadHtml = s;
    }
    outer.showTrackInfo(item, ShoutcastInfo.empty());
  }

  Audio488335ShoutcastHandler(Audio488335 audio488335, AudioItem audioitem)
  {
    outer = audio488335;
    item = audioitem;
  }
}
