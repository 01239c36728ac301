/*
 * Takes a tag lookup's result for one item, fills the Audio488369 screen's trackInfo fields from
 * it and from the item, and opens dialog 2.
 */
package com.talranix.gigi;

final class Audio488369TrackInfoHandler implements TrackInfoCallback {
	final Audio488369 audio;
	final AudioItem item;

	Audio488369TrackInfoHandler(final Audio488369 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	} // constructor
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		
		audio.trackInfoTitle = item.title;
		// A null result gives empty artist, album and year, so the dialog still opens with the
		// title and description.
		if (trackInfo != null) {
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
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		
		audio.clearTrackInfoItem();
		audio.showDialog(2);
	} // onTrackInfo
} // class Audio488369TrackInfoHandler
