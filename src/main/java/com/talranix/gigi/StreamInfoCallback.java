/*
 * Receives track details for an audio item, fills the owner's track info fields from them, then
 * removes dialog 3 and shows dialog 2. A null result leaves artist, album and year empty, while
 * title and description always come from the item and the Shoutcast field is always cleared.
 */
package com.talranix.gigi;

final class StreamInfoCallback implements TrackInfoCallback {
    final Audio488371 owner;

    StreamInfoCallback(Audio488371 owner, AudioItem track) {
        this.owner = owner;
        item = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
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
        owner.hideTrackInfoViews();
        owner.showDialog(2);
    }

    final AudioItem item;
 
}
