/*
 * Receives the tag lookup result for one item. It removes dialog 3, clears the task, and copies
 * the item's title and description plus any artist, album and year into the activity's track info
 * fields. It then clears the pending item and shows dialog 2.
 */
package com.talranix.gigi;

final class Audio488300TrackInfoHandler implements TrackInfoCallback {
    final Audio488300 audio;
    final AudioItem item;

    Audio488300TrackInfoHandler(Audio488300 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();

        audio.trackInfoTitle = item.title;

        // A null result keeps only the title and description; the three tag fields become empty
        // strings.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearPendingTrackItem();
        audio.showDialog(2);
    }
}
