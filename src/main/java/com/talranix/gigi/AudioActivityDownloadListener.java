package com.talranix.gigi;

/**
 * A download listener for this activity.
 *
 * @see Audio488368
 */
final class AudioActivityDownloadListener implements ShoutcastInfoTask.DownloadListener {
	final Audio488368 activity;
	final AudioItem item;
	
	AudioActivityDownloadListener(Audio488368 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String shoutcast, int status) {
		// Only status -3 and -1 keep the returned text in activity.lastBadHtml. Other errors do not
		// store it.
		if (status == -3
				|| status == -1) {
			// Remember the response text for these error codes.
			activity.lastBadHtml = shoutcast;
		}
		activity.showTrackInfo(item, ShoutcastInfo.empty());
	}
}
