/*
 * Runnable that removes dialog 3, calls the screen's two clear helpers and opens dialog 2 for an
 * item with only its title and description, every tag and Shoutcast field set empty.
 */
package com.talranix.gigi;

final class Audio488369EmptyInfoTask implements Runnable {
	final Audio488369 audio;
	final AudioItem item;

	Audio488369EmptyInfoTask(final Audio488369 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	} // constructor
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.clearTrackInfoItem();
	
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	} // run
} // class Audio488369EmptyInfoTask
