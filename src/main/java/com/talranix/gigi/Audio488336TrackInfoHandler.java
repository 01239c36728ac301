/*
 * Callback that writes the TrackInfo found for item into outer's track info fields, along with
 * item's title and description. It clears outer's task and pending item, resets the scroll and
 * shows dialog 2.
 */
package com.talranix.gigi;

final class Audio488336TrackInfoHandler implements com.talranix.gigi.TrackInfoCallback {
    final com.talranix.gigi.Audio488336 outer;
    final com.talranix.gigi.AudioItem item;
    
    Audio488336TrackInfoHandler(com.talranix.gigi.Audio488336 activity, com.talranix.gigi.AudioItem item )
    {
        super();
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(com.talranix.gigi.TrackInfo info)
    {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.trackInfoTitle = this.item.title;
        // A null info gives empty artist, album and year instead of reading fields through null.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast text is blanked in both branches, since TrackInfo supplies only artist,
        // album and year here.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.clearPendingTrackInfoItem();
        this.outer.showDialog(2);
    }
}
