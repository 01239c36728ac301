/*
 * A Runnable that swaps the host's dialog 3 for dialog 2. It refreshes the status display, copies
 * the item's title and description into the host, clears the artist, album, year and shoutcast
 * fields, then loads album art and sets showingTrackInfo.
 */
package com.talranix.gigi;

final class TrackInfoLoadedTask
implements Runnable {
  final Audio488314 outer;
  final AudioItem item;

  TrackInfoLoadedTask(
    Audio488314 host,
    AudioItem track) {
    outer = host;
    item = track;
  }

  @Override public void run() {
    outer.removeDialog(3);

    outer.prepareStatusDialog();
    outer.setStatusDisplay();

    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = 
      item.description;

    outer.loadAndSetAlbumArt();
    outer.showingTrackInfo = true;
    
    outer.showDialog(2);  
  }
}
