/*
 * Fills the owner's track-info fields from the item's title and description only, blanks artist,
 * album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.talranix.gigi;

final class ShowTrackInfoRunnable
implements Runnable
{
	Audio488313 owner;
	AudioItem item;
	ShowTrackInfoRunnable(final Audio488313 owner, final AudioItem item)
	{
		this.owner=owner;
		this.item=item;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoTextViews();
		// Refresh runs before the fields are set, unlike TrackInfoLoadedCallback, which refreshes
		// after them.
		owner.refreshTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoTextViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
