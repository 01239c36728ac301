package com.talranix.gigi;

final class Audio488293TrackInfoHandler implements TrackInfoCallback {
    final Audio488293 outer;
    final AudioItem item;

    Audio488293TrackInfoHandler(Audio488293 audio488293, AudioItem audioitem) {
        super();
        outer = audio488293;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequestTimeout();
        outer.trackInfoTitle = item.title;
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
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
