package com.talranix.gigi;

final class Audio488293ShoutcastHandler implements ShoutcastInfoTask.DownloadListener {
    final Audio488293 outer;
    final AudioItem item;

    Audio488293ShoutcastHandler(Audio488293 audio488293, AudioItem audioitem) {
        super();
        outer = audio488293;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        outer.showShoutcastInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
        outer.showShoutcastInfo(item, ShoutcastInfo.empty());
    }
}
