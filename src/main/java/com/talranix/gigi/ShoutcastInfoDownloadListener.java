package com.talranix.gigi;

final class ShoutcastInfoDownloadListener implements ShoutcastInfoTask.DownloadListener {
    final Audio488317 outer;
    final AudioItem item;

    ShoutcastInfoDownloadListener(Audio488317 activity, AudioItem track) {
        outer = activity;
        item = track;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the response text in lastBadHtml; other errors do not
        // store it.
        if (code == -3 || code == -1)
            outer.lastBadHtml = url;
        outer.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
