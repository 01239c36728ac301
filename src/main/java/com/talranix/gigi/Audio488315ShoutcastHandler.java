package com.talranix.gigi;

final class Audio488315ShoutcastHandler implements ShoutcastInfoTask.DownloadListener {
    final Audio488315 audio;
    final AudioItem item;

	Audio488315ShoutcastHandler(Audio488315 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String badHtml, int code) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml; other error codes do not
		// store it.
		if (code==-3 || code==-1) {
			audio.lastBadHtml = badHtml;
		}
		audio.showTrackInfo(item, ShoutcastInfo.empty());
	}

}
