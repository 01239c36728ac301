/*
 * Shows track info built only from the item: title and description come from it, while artist,
 * album, year and shoutcast are blanked. The task then binds the fields, closes dialog 3 and opens
 * dialog 2.
 */
package com.talranix.gigi;

final class DefaultTrackInfoTask implements Runnable
{
	final Audio488332 host;
	final AudioItem item;

	DefaultTrackInfoTask(Audio488332 activity, AudioItem containing)
	{
		host = activity;
		item = containing;
	}

	@Override
	public final void run()
	{
		host.removeDialog(3);
		host.clearTrackInfoCache();

		host.hideProgress();
		host.trackTitle = item.title;
		host.trackArtist = "";
		host.trackAlbum = "";
		host.trackYear = "";
		host.trackShoutcast = "";
		host.trackDescription = item.description;
		host.bindTrackInfo();
		host.showingTrackInfo = true;
		host.showDialog(2);
	}
}
