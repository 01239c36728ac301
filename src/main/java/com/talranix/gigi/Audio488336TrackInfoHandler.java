package com.talranix.gigi;

final class Audio488336TrackInfoHandler implements com.talranix.gigi.TrackInfoCallback {
    final com.talranix.gigi.Audio488336 this$0;
    final com.talranix.gigi.AudioItem val$item;
    
    Audio488336TrackInfoHandler(com.talranix.gigi.Audio488336 activity, com.talranix.gigi.AudioItem item )
    {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(com.talranix.gigi.TrackInfo info)
    {
        // Null info blanks artist, album and year, so values from an earlier track are not shown.
        // The views are refreshed before dialog 2 opens.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared here, whether or not info was found.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearPendingTrackInfoItem();
        this.this$0.showDialog(2);
    }
}
