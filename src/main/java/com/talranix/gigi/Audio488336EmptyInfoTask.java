package com.talranix.gigi;

final class Audio488336EmptyInfoTask implements Runnable {
    final com.talranix.gigi.Audio488336 this$0;
    final com.talranix.gigi.AudioItem val$item;
    
    Audio488336EmptyInfoTask(com.talranix.gigi.Audio488336 activity, com.talranix.gigi.AudioItem item )
    {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run()
    {
        // Same display as a track-info result but with no metadata: only title and description are
        // set, and the rest is blanked.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.clearPendingTrackInfoItem();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
