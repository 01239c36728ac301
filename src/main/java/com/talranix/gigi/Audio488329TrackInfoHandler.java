/*
 * Callback that receives a TrackInfo for item and copies it, with item's title and description,
 * into owner's track info fields, then marks showingTrackInfo and shows dialog 2.
 */
package com.talranix.gigi;

final class Audio488329TrackInfoHandler
	implements TrackInfoCallback
{

	final Audio488329 owner;
	final AudioItem item;
	
	Audio488329TrackInfoHandler(Audio488329 owner, AudioItem track)
	{
		this.owner = owner;
		item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result gives empty artist, album and year rather than nulls. The shoutcast field
		// is empty in both cases.
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
