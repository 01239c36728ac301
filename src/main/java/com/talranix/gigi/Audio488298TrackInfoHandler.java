/*
 * Callback for a tag lookup on one item: it closes the getting track info dialog, copies the
 * result's artist, album and year, or empty strings for a null result, plus the item's title and
 * description, then opens the track info dialog.
 */
package com.talranix.gigi;

final class Audio488298TrackInfoHandler implements TrackInfoCallback {
	final Audio488298 activity;
	final AudioItem item;
	
	Audio488298TrackInfoHandler(Audio488298 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3); // getting track info dialog
		activity.cancelTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showMediaStream();
		// Set before showDialog, which prepares the dialog at once.
		activity.trackInfoShowing = true;
		activity.removeDownloadListener();
		activity.showDialog(2); // track info dialog
	}
}
