/*
 * Runnable that shows the track info dialog for an item without a lookup result: after the
 * screen's cancelTrackInfoRequest and removeDownloadListener calls, only the title and description
 * are filled and the other fields are emptied.
 */
package com.talranix.gigi;

final class Audio488298EmptyInfoTask implements Runnable {
	final Audio488298 activity;
	final AudioItem item;
	
	Audio488298EmptyInfoTask(Audio488298 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3); // getting track info dialog
		activity.cancelTrackInfoRequest();
		activity.removeDownloadListener();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showMediaStream();
		activity.trackInfoShowing = true;
		activity.showDialog(2); // track info dialog
	}
}
