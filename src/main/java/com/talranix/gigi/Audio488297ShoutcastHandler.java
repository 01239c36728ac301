package com.talranix.gigi;

final class Audio488297ShoutcastHandler implements ShoutcastInfoTask.DownloadListener {
	final Audio488297 audio;
	final AudioItem   item;
	Audio488297ShoutcastHandler(Audio488297 a, AudioItem i) {
		audio = a;
		item  = i;
	}
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String html, int response) {
		// Only response codes -3 and -1 keep the HTML; all other errors do not store it.
		switch (response) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
		audio.showTrackInfo(item, ShoutcastInfo.empty());
	}
}
