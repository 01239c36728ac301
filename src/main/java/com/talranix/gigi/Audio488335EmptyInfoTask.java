/*
 * Runnable that shows dialog 2 for one item with only its title and description: it closes dialog
 * 3, clears the owner's task and pending item, blanks artist, album, year and shoutcast, then
 * resets the scroll.
 */
package com.talranix.gigi;

final class Audio488335EmptyInfoTask implements Runnable
{
  final Audio488335 outer;
  final AudioItem item;
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.clearTrackInfoTask();
    outer.clearPendingTrackInfoItem();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.resetTrackInfoScroll();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  Audio488335EmptyInfoTask(Audio488335 screen, AudioItem track)
  {
    outer = screen;
    item = track;
  }
}
