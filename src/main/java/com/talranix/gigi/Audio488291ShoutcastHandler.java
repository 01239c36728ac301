package com.talranix.gigi;

/**
 * Listener bound to one item.
 */
final class Audio488291ShoutcastHandler implements ShoutcastInfoTask.DownloadListener {
    final Audio488291 outer;
    final AudioItem item;

    Audio488291ShoutcastHandler(Audio488291 audio488291, AudioItem audioitem) {
        super();
        outer = audio488291;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml, and other errors do not store it.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
        outer.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
