/*
 * Posted from onPrepareDialog when an asset file cannot be opened.
 */
package com.talranix.gigi;

// Shows the track info dialog with only the item's title and description
final class Audio488374EmptyInfoTask implements Runnable
{
  final Audio488374 owner;
  final AudioItem item;

  Audio488374EmptyInfoTask(Audio488374 audio, AudioItem item2)
  {
    owner = audio;
    item = item2;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.resetTrackInfoState();
    owner.hideTrackInfoProgress();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // This helper only sets trackInfoScrollY to 0, so the dialog opens scrolled to the top.
    owner.refreshTrackInfoViews();
    // Must be set before showDialog(2): onPrepareDialog leaves the views untouched while
    // showingTrackInfo is false.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
