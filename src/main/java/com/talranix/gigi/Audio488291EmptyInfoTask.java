/*
 * Runnable that fills the screen's track info fields from the item alone, its title and
 * description with artist, album, year and shoutcast empty, then shows dialog 2 after removing
 * dialog 3.
 */
package com.talranix.gigi;

final class Audio488291EmptyInfoTask implements Runnable {
    final Audio488291 outer;
    final AudioItem item;

    Audio488291EmptyInfoTask(Audio488291 screen, AudioItem track) {
        super();
        outer = screen;
        item = track;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequestTimeout();
        outer.clearTrackInfoCallbacks();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        // Set before showDialog(2), which creates and prepares the dialog at once.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
