package com.talranix.gigi;

final class ShoutcastDownloadListener implements ShoutcastInfoTask.DownloadListener {
	final Audio488372 audio;
	final AudioItem item;

	ShoutcastDownloadListener(Audio488372 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String badHtml, int error) {
		// Only errors -3 and -1 keep the returned HTML. Other codes are ignored.
		if (error == -3 || error == -1) {
			audio.lastBadHtml = badHtml;
		}
	}
	
}
