/*
 * Fills the track-info fields from a TrackInfo result and shows dialog 2. The title and
 * description come from the item, and a null info leaves artist, album and year empty.
 */
package com.talranix.gigi;

final class Audio488297TrackInfoHandler implements TrackInfoCallback {
	final Audio488297 audio;
	final AudioItem   item;
	Audio488297TrackInfoHandler(Audio488297 a, AudioItem i) {
		audio = a;
		item  = i;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle  = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum  = info.album;
			audio.trackInfoYear   = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum  = "";
			audio.trackInfoYear   = "";
		}
		audio.trackInfoShoutcast    = "";
		audio.trackInfoDescription  = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.dismissProgress();
		audio.showDialog(2);
	}
}
