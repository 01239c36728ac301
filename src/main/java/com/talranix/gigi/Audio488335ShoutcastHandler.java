package com.talranix.gigi;

final class Audio488335ShoutcastHandler implements ShoutcastInfoTask.DownloadListener
{
  final Audio488335 this$0;
  final AudioItem val$item;
  
  @Override
  public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
  {
    this$0.showTrackInfo(val$item, shoutcastinfo);
  }
  
  @Override
  public final void onError(String s, int i)
  {
    // Only codes -3 and -1 keep the text in lastBadHtml. Other errors do not store it.
    if (-3 == i || -1 == i)
    {
      this$0.lastBadHtml = s;
    }
    this$0.showTrackInfo(val$item, ShoutcastInfo.empty());
  }

  Audio488335ShoutcastHandler(Audio488335 audio488335, AudioItem audioitem)
  {
    this$0 = audio488335;
    val$item = audioitem;
  }
}
