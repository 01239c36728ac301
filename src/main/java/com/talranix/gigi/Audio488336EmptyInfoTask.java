/*
 * Runnable that clears outer's task and pending item, then shows dialog 2 with item's title and
 * description and every other track info field empty.
 */
package com.talranix.gigi;

final class Audio488336EmptyInfoTask implements Runnable {
    final com.talranix.gigi.Audio488336 outer;
    final com.talranix.gigi.AudioItem item;
    
    Audio488336EmptyInfoTask(com.talranix.gigi.Audio488336 activity, com.talranix.gigi.AudioItem item )
    {
        super();
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.clearPendingTrackInfoItem();
        // Only title and description come from item. The four other fields are overwritten with
        // empty strings, so no earlier values remain in them.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
