/*
 * Receives the tag lookup of an asset or remote file, fills Audio488374's trackInfo fields and
 * opens the track info dialog.
 */
package com.talranix.gigi;

final class Audio488374TrackInfoHandler implements TrackInfoCallback
{
  final Audio488374 owner;
  final AudioItem item;

  Audio488374TrackInfoHandler(Audio488374 audio, AudioItem item2)
  {
    owner = audio;
    item = item2;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    // This helper clears infoTask and hideTrackInfoProgress clears gettingTrackInfo, so a later
    // cancel of the progress dialog finds no task.
    owner.resetTrackInfoState();
    owner.trackInfoTitle = item.title;
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.hideTrackInfoProgress();
    owner.showDialog(2);
  }
}
