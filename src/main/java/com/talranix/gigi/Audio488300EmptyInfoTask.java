/*
 * Runs on the activity to show track info with no tag lookup. It removes dialog 3, clears the
 * activity's task and pending item, keeps only the item's title and description, and shows dialog
 * 2.
 */
package com.talranix.gigi;

final class Audio488300EmptyInfoTask implements Runnable {
    final Audio488300 audio;
    final AudioItem item;

    Audio488300EmptyInfoTask(Audio488300 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.clearPendingTrackItem();

        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast text are set to empty strings rather than null.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
