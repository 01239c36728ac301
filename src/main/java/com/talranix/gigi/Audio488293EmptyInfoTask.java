/*
 * Posted when a track's asset cannot be opened; it ends the lookup and opens the track info dialog
 * with only the item's title and description.
 */
package com.talranix.gigi;

final class Audio488293EmptyInfoTask implements Runnable {
    final Audio488293 outer;
    final AudioItem item;

    Audio488293EmptyInfoTask(Audio488293 screen, AudioItem track) {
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
        // Set before showDialog(2), since onPrepareDialog leaves the dialog unfilled while this is
        // false.
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
