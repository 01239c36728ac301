/*
 * Callback that writes a received TrackInfo, plus item's title and description, into outer's track
 * info fields. It clears outer's task and pending item, resets the scroll and shows dialog 2.
 */
package com.talranix.gigi;

final class Audio488335TrackInfoHandler implements TrackInfoCallback
{
  final Audio488335 outer;
  final AudioItem item;
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    outer.removeDialog(3);
    outer.clearTrackInfoTask();
    outer.trackInfoTitle = item.title;
    // A null info makes artist, album and year empty strings. The shoutcast field is always empty
    // here.
    if (null != info)
    {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.resetTrackInfoScroll();
    outer.showingTrackInfo = true;
    outer.clearPendingTrackInfoItem();
    outer.showDialog(2);
  }

  Audio488335TrackInfoHandler(Audio488335 screen, AudioItem track)
  {
    outer = screen;
    item = track;
  }
}
