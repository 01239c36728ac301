package com.talranix.gigi;

final class Audio488339ShoutcastHandler implements ShoutcastInfoTask.DownloadListener {
    final Audio488339 activity;
    final AudioItem item;

    Audio488339ShoutcastHandler(Audio488339 screen, AudioItem ai) {
        this.activity = screen;
        this.item = ai;
    }

    @Override
    public final void onError(String fileName, int resultCode) {
        // Only result codes -3 and -1 record the file name. All other codes do not record it.
        if (resultCode == -3 || resultCode == -1) {
            this.activity.lastHtml = fileName;
        }
        this.activity.showTrackInfo(this.item, ShoutcastInfo.empty());
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo information) {
        this.activity.showTrackInfo(this.item, information);
    }
}
