package com.talranix.gigi;

final class TrackInfoLoadedCallback
implements TrackInfoCallback {
  final Audio488314 outer;
  final AudioItem item;

  TrackInfoLoadedCallback(
    Audio488314 host,
    AudioItem track) {
    outer = host;
    item = track;
  }

  @Override public final void
  onTrackInfo(TrackInfo track) {
    // Dialog 3 is removed before dialog 2 is shown.
    outer.removeDialog(3);

    outer.prepareStatusDialog();

    outer.trackInfoTitle = item.title;
    // A null track clears the metadata fields, so values from an earlier track are never shown.
    // Title and description always come from item.
    if (track != null) {
      outer.trackInfoArtist = track.artist;
      outer.trackInfoAlbum = track.album;
      outer.trackInfoYear = track.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = 
      item.description;
    
    outer.loadAndSetAlbumArt();
    outer.showingTrackInfo = true;
    
    outer.setStatusDisplay();
    outer.showDialog(2);  
  } // trackInfoLoaded callback
}
