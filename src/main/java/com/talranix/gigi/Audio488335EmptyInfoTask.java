package com.talranix.gigi;

final class Audio488335EmptyInfoTask implements Runnable
{
  final Audio488335 this$0;
  final AudioItem val$item;
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfoTask();
    this$0.clearPendingTrackInfoItem();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.resetTrackInfoScroll();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  Audio488335EmptyInfoTask(Audio488335 audio488335, AudioItem audioitem)
  {
    this$0 = audio488335;
    val$item = audioitem;
  }
}
