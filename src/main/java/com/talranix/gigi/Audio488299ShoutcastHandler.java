/*
 * Listener for a station lookup on one item; both outcomes end in the screen's showTrackInfo, and
 * an error passes ShoutcastInfo.empty().
 */
package com.talranix.gigi;

final class Audio488299ShoutcastHandler implements ShoutcastInfoTask.DownloadListener {
	final Audio488299	outer;
	final AudioItem		item;

	Audio488299ShoutcastHandler(Audio488299 screen, AudioItem track) {
		outer = screen;
		item = track;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the text in lastBadHtml.
		if (code != -3 && code != -1) {
			outer.showTrackInfo(item, ShoutcastInfo.empty());
			return;
		}
		outer.lastBadHtml = url;
		outer.showTrackInfo(item, ShoutcastInfo.empty());
	}
}
