/*
 * Receives the tag lookup result for one item. It removes dialog 3 and calls
 * cancelTrackInfoRetrievalLogic. It fills the activity's track info fields from the item and the
 * returned tags, then calls updateTrackInfoShoutcast and dataChanged before showing dialog 2.
 */
package com.talranix.gigi;

final class Audio488315TrackInfoHandler implements TrackInfoCallback {
    final Audio488315 audio;
    final AudioItem item;

	Audio488315TrackInfoHandler(Audio488315 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.cancelTrackInfoRetrievalLogic();
		audio.trackInfoTitle = item.title;
		// Without tags, artist, album and year become empty strings.
		if (trackInfo!=null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoShoutcast();
		audio.showingTrackInfo = true;
		audio.dataChanged();
		audio.showDialog(2);
	}
}
