package com.talranix.gigi;

final class ShoutcastInfoDownloadListener implements ShoutcastInfoTask.DownloadListener {
    final Audio488317 outer;
    final AudioItem item;

    ShoutcastInfoDownloadListener(Audio488317 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the response text in lastBadHtml; other errors do not
        // store it.
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
        outer.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
