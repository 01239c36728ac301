/*
 * Writes a looked-up TrackInfo's artist, album and year into the owner's track-info fields along
 * with the item's title and description, then refreshes and shows dialog 2 after removing dialog
 * 3.
 */
package com.talranix.gigi;

final class TrackInfoLoadedCallback
implements TrackInfoCallback
{
	Audio488313 owner;
	AudioItem item;
	TrackInfoLoadedCallback(final Audio488313 owner, final AudioItem item)
	{
		this.owner=owner;
		this.item=item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoTextViews();
		owner.trackInfoTitle = item.title;
		
		// A null info still shows the dialog, with artist, album and year blanked.
		if (info!=null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoTextViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);
	}
}
