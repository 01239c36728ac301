/*
 * Handles the case where no track details arrived: removes dialog 3, clears and hides the owner's
 * track info, fills in only the item's title and description, leaving the other fields empty, then
 * shows dialog 2.
 */
package com.talranix.gigi;

final class TrackInfoFailureRunnable
    implements Runnable
{

    TrackInfoFailureRunnable(Audio488371 screen, AudioItem track)
    {
        owner = screen;
        item = track;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.hideTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio488371 owner;
}
