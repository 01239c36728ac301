/*
 * Runs the fallback path for track info: it removes dialog 3, resets and refreshes the track info
 * views, fills only the item's title and description with the other fields blank, then shows
 * dialog 2.
 */
package com.talranix.gigi;

/**
 * Display the track info dialog with only the item's title and description.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Audio488372 audio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio488372 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfoDialog();
		audio.refreshTrackInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
