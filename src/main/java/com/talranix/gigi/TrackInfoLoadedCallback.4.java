package com.talranix.gigi;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio488372 audio;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio488372 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.resetTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// With null info the dialog still opens, showing artist, album and year blank.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always blank here.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoViews();
		audio.showDialog(2);
	}
	
}
