/*
 * Callback that takes a tag lookup's result for one item, copies its artist, album and year onto
 * the screen along with the item's title and description, and shows dialog 2 after removing dialog
 * 3.
 */
package com.talranix.gigi;

final class Audio488291TrackInfoHandler implements TrackInfoCallback {
    final Audio488291 outer;
    final AudioItem item;

    Audio488291TrackInfoHandler(Audio488291 screen, AudioItem track) {
        super();
        outer = screen;
        item = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequestTimeout();
        outer.trackInfoTitle = item.title;
        // A null result, such as AssetInfoTask returns when the data source cannot be set, gives
        // empty strings instead.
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
        outer.showingTrackInfo = true;
        outer.clearTrackInfoCallbacks();
        outer.showDialog(2);
    }
}
