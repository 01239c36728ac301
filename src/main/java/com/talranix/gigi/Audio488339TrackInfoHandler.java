/*
 * Takes the result of a tag lookup for one item of the Audio488339 screen, copies the item's title
 * and description and the found tags into the screen's info fields, and opens dialog 2 after
 * removing dialog 3.
 */
package com.talranix.gigi;

final class Audio488339TrackInfoHandler implements TrackInfoCallback {
    final Audio488339 activity;
    final AudioItem item;

    Audio488339TrackInfoHandler(Audio488339 screen, AudioItem ai) {
        this.activity = screen;
        this.item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.infoTitle = this.item.title;
        // A null result still opens the dialog: artist, album and year become empty strings, so
        // only the title and description are left.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // Tag lookups carry no station figures, so the Shoutcast field is cleared here.
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.showTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.disableWhenShowingDialog();
        this.activity.showDialog(2);
    }
}
