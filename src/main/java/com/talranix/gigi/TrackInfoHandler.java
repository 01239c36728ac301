/*
 * Fills the host's track fields when track info arrives. Title and description come from the item,
 * and artist, album and year come from the info, or are empty when it is null. The handler then
 * binds the fields, hides progress and swaps dialog 3 for dialog 2.
 */
package com.talranix.gigi;

final class TrackInfoHandler implements TrackInfoCallback
{
	final Audio488332 host;
	final AudioItem item;

	TrackInfoHandler(Audio488332 activity, AudioItem containing)
	{
		host = activity;
		item = containing;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		host.removeDialog(3);
		host.clearTrackInfoCache();

		host.trackTitle = item.title;
		if (info != null)
		{
			host.trackArtist = info.artist;
			host.trackAlbum = info.album;
			host.trackYear = info.year;
		}
		else
		{
			host.trackArtist = "";
			host.trackAlbum = "";
			host.trackYear = "";
		}
		host.trackShoutcast = "";
		host.trackDescription = item.description;
		host.bindTrackInfo();
		host.showingTrackInfo = true;
		host.hideProgress();
		host.showDialog(2);
	}
}
