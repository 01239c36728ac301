/*
 * Shows track-info dialog 2 for an item with no fetched metadata. The title and description come
 * from the item, and artist, album, year and shoutcast are left blank.
 */
package com.talranix.gigi;

final class Audio488297EmptyInfoTask implements Runnable {
	final Audio488297 audio;
	final AudioItem   item;
	Audio488297EmptyInfoTask(Audio488297 a, AudioItem i) {
		audio = a;
		item  = i;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.dismissProgress();
		audio.trackInfoTitle       = item.title;
		audio.trackInfoArtist      = "";
		audio.trackInfoAlbum       = "";
		audio.trackInfoYear        = "";
		audio.trackInfoShoutcast   = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
