/*
 * Receives the tags that AssetInfoTask or StreamInfoTask read for one item and opens the track
 * info dialog with them, after closing the progress dialog and clearing the pending task and item.
 */
package com.talranix.gigi;

final class Audio488293TrackInfoHandler implements TrackInfoCallback {
    final Audio488293 outer;
    final AudioItem item;

    Audio488293TrackInfoHandler(Audio488293 screen, AudioItem track) {
        super();
        outer = screen;
        item = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequestTimeout();
        outer.trackInfoTitle = item.title;
        if(info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.trackInfoShowing = true;
        outer.clearTrackInfoCallbacks();
        outer.showDialog(2);
    }
}
