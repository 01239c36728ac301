/*
 * Runnable that removes dialog 3 and calls the activity's reset and layout refresh. It then sets
 * the track info fields to the item's title and description, leaving artist, album, year and
 * shoutcast empty, and shows dialog 2.
 */
package com.talranix.gigi;

final class Audio488323EmptyInfoTask
    implements Runnable
{

    final Audio488323 audio;
    final AudioItem item;

    Audio488323EmptyInfoTask(Audio488323 screen, AudioItem track)
    {
        audio = screen;
        item = track;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.refreshTrackInfoLayout();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
