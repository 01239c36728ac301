package com.talranix.gigi;

final class Audio488293EmptyInfoTask implements Runnable {
    final Audio488293 outer;
    final AudioItem item;

    Audio488293EmptyInfoTask(Audio488293 audio488293, AudioItem audioitem) {
        super();
        outer = audio488293;
        item = audioitem;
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
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
