/*
 * Runnable that fills the screen's track info fields for an item with only its title and
 * description, the other fields emptied, after closing dialog 3, then opens dialog 2.
 */
package com.talranix.gigi;

final class Audio488339EmptyInfoTask implements Runnable {
    final Audio488339 activity;
    final AudioItem item;

    Audio488339EmptyInfoTask(Audio488339 screen, AudioItem ai) {
        this.activity = screen;
        this.item = ai;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.disableWhenShowingDialog();
        this.activity.infoTitle = this.item.title;
        // Emptied so values left from an earlier item are not shown.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.showTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
