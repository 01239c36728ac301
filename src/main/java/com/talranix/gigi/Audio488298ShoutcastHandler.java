package com.talranix.gigi;

/**
 * Each listener is bound to the one item whose stream info was requested.
 */
final class Audio488298ShoutcastHandler implements ShoutcastInfoTask.DownloadListener {
	final Audio488298 activity;
	final AudioItem item;
	
	Audio488298ShoutcastHandler(Audio488298 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo scInfo) {
		activity.showTrackInfo(item, scInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -1 and -3 keep the returned html on the activity. Other codes do not
		// store it.
		switch (errorCode) {
		case -1:
		case -3:
			activity.lastBadHtml = html;
			break;
		}
		activity.showTrackInfo(item, ShoutcastInfo.empty());
	}
}
