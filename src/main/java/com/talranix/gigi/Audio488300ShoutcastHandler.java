/*
 * Passes a ShoutcastInfoTask result for one item to the activity's showTrackInfo; on any error it
 * passes ShoutcastInfo.empty() instead.
 */
package com.talranix.gigi;

final class Audio488300ShoutcastHandler implements ShoutcastInfoTask.DownloadListener {
    final Audio488300 audio;
    final AudioItem item;

    Audio488300ShoutcastHandler(Audio488300 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML in lastHtml.
        if (code == -3 || code == -1) audio.lastHtml = html;
        audio.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
