/*
 * Receives the tag lookup result for one item. It removes dialog 3, resets, and fills the
 * activity's track info fields from the item and the returned tags. It refreshes the views and
 * layout before showing dialog 2.
 */
package com.talranix.gigi;

final class Audio488323TrackInfoHandler
    implements TrackInfoCallback
{

    final Audio488323 audio;
    final AudioItem item;

    Audio488323TrackInfoHandler(Audio488323 screen, AudioItem track)
    {
        audio = screen;
        item = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year to empty strings; the title and description
        // still come from the item.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoLayout();
        audio.showDialog(2);
    }
}
