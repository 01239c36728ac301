/*
 * Resets the track-info fields to the item's title and description with every other field blank,
 * then shows the same dialog as ItemInfoCallback, but without any lookup result.
 */
package com.talranix.gigi;

final class ResetTrackRunnable implements Runnable {
	final Audio488326 audio;
	final AudioItem item;
	
	ResetTrackRunnable(final Audio488326 newAudio, final AudioItem newItem) {
		audio = newAudio;
		item = newItem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.updateList();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
