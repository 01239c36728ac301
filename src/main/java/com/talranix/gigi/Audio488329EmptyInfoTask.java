/*
 * Runnable that fills owner's track info fields for item from its title and description only, then
 * marks showingTrackInfo and shows dialog 2.
 */
package com.talranix.gigi;

final class Audio488329EmptyInfoTask
	implements Runnable
{

	final Audio488329 owner;
	final AudioItem item;
	
	Audio488329EmptyInfoTask(Audio488329 owner, AudioItem track)
	{
		this.owner = owner;
		item = track;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// Fields with no source are set to empty strings rather than null.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum= "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
