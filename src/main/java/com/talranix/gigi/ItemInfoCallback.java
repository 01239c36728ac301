/*
 * Receives a TrackInfo result for one AudioItem and copies it, together with the item's own title
 * and description, into the track-info fields of the Audio488326 screen.
 */
package com.talranix.gigi;

final class ItemInfoCallback implements TrackInfoCallback {
	final Audio488326 audio;
	final AudioItem item;
	
	ItemInfoCallback(final Audio488326 newAudio, final AudioItem newItem) {
		audio = newAudio;
		item = newItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);

		audio.stopBlinking();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.updateList();
		
		audio.showDialog(2);
	}
}
