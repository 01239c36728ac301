package com.talranix.gigi;

final class Audio488315EmptyInfoTask implements Runnable {
    final Audio488315 audio;
    final AudioItem val$item;

	Audio488315EmptyInfoTask(Audio488315 a, AudioItem item) {
        audio = a;
        val$item = item;
	}
	
	@Override
    public final void run() {
		audio.removeDialog(3);
		audio.cancelTrackInfoRetrievalLogic();
		audio.dataChanged();
		audio.trackInfoTitle = val$item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = val$item.description;
		audio.updateTrackInfoShoutcast();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
    }
}
