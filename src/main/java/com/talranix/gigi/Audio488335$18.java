package com.talranix.gigi;

final class Audio488335$18 implements Runnable
{
  final Audio488335 this$0;
  final AudioItem val$item;
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio488335.access$5300(this$0);
    Audio488335.access$5500(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio488335.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  Audio488335$18(Audio488335 audio488335, AudioItem audioitem)
  {
    this$0 = audio488335;
    val$item = audioitem;
  }
}
