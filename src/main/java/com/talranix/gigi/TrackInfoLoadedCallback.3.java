package com.talranix.gigi;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio488317 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio488317 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.onTrackInfoReceived();
        outer.trackInfoTitle = item.title;
        // A null result still opens the info dialog, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackinfo != null) {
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
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
