/*
 * Runnable that fills the activity's track-info fields from the item alone, leaving artist, album,
 * year and shoutcast blank, then replaces dialog 3 with dialog 2.
 */
package com.talranix.gigi;

/**
 * Shows the info dialog for an item without track details.
 *
 * @see Audio488368
 */
final class AudioActivityShowDialogTask implements Runnable {
	final Audio488368 activity;
	final AudioItem item;
	
	AudioActivityShowDialogTask(Audio488368 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.displayInfo();
		activity.generateInfo();
		activity.trackInfoTitle = item.title;
		// Fields the item cannot supply are cleared to empty strings rather than left holding
		// earlier values.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fillInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
