/*
 * Resets the activity's track-info fields to the item's title and description with the other
 * fields cleared, refreshes the views, and swaps dialog 3 for dialog 2.
 */
package com.talranix.gigi;

final class TrackInfoResetRunnable implements Runnable {
    final Audio488317 outer;
    final AudioItem item;

    TrackInfoResetRunnable(Audio488317 activity, AudioItem track) {
        outer = activity;
        item = track;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.onTrackInfoReceived();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
