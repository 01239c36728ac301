/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description.
 */
package com.talranix.gigi;

final class Audio488315EmptyInfoTask implements Runnable {
    final Audio488315 audio;
    final AudioItem item;

	Audio488315EmptyInfoTask(Audio488315 a, AudioItem item) {
        audio = a;
        this.item = item;
	}
	
	@Override
    public final void run() {
		audio.removeDialog(3);
		audio.cancelTrackInfoRetrievalLogic();
		audio.dataChanged();
		audio.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast are blanked so values set for an earlier item do not
		// remain.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoShoutcast();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
    }
}
