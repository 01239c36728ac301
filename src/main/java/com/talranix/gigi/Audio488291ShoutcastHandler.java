package com.talranix.gigi;

/**
 * Listener bound to one item.
 */
final class Audio488291ShoutcastHandler implements ShoutcastInfoTask.DownloadListener {
    final Audio488291 outer;
    final AudioItem item;

    Audio488291ShoutcastHandler(Audio488291 screen, AudioItem track) {
        super();
        outer = screen;
        item = track;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the text in lastBadHtml, and other errors do not store it.
        if(code == -3 || code == -1)
            outer.lastBadHtml = url;
        outer.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
