/*
 * Callback that removes dialog 3 when track details arrive, copies the item's title and
 * description plus any artist, album and year into the activity, and then shows dialog 2.
 */
package com.talranix.gigi;

/**
 * A track info listener for this activity.
 *
 * @see Audio488368
 */
final class AudioActivityTrackInfoListener implements TrackInfoCallback {
	final Audio488368 activity;
	final AudioItem item;
	
	AudioActivityTrackInfoListener(Audio488368 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.displayInfo();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog; artist, album and year are then cleared to empty
		// strings instead.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fillInfo();
		activity.showingTrackInfo = true;
		activity.generateInfo();
		activity.showDialog(2);
	}

}
