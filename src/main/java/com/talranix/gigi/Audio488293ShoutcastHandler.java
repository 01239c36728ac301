/*
 * Passes one item's station lookup result to showShoutcastInfo; on error the info is shown without
 * stream details.
 */
package com.talranix.gigi;

final class Audio488293ShoutcastHandler implements ShoutcastInfoTask.DownloadListener {
    final Audio488293 outer;
    final AudioItem item;

    Audio488293ShoutcastHandler(Audio488293 screen, AudioItem track) {
        super();
        outer = screen;
        item = track;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        outer.showShoutcastInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Storing the URL makes isNewBadHtml false for it, so later lookups of that stream are
        // skipped.
        if(code == -3 || code == -1)
            outer.lastBadHtml = url;
        outer.showShoutcastInfo(item, ShoutcastInfo.empty());
    }
}
