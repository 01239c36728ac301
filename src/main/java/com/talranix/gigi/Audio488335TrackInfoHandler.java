package com.talranix.gigi;

final class Audio488335TrackInfoHandler implements TrackInfoCallback
{
  final Audio488335 this$0;
  final AudioItem val$item;
  
  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfoTask();
    this$0.trackInfoTitle = val$item.title;
    // A null result still shows the dialog, with artist, album and year empty instead of values
    // from an earlier item.
    if (null != trackinfo)
    {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Cleared on every call, so no earlier value is shown.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.resetTrackInfoScroll();
    this$0.showingTrackInfo = true;
    this$0.clearPendingTrackInfoItem();
    this$0.showDialog(2);
  }

  Audio488335TrackInfoHandler(Audio488335 audio488335, AudioItem audioitem)
  {
    this$0 = audio488335;
    val$item = audioitem;
  }
}
