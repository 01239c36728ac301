package com.talranix.gigi;

/**
 * Forwards Shoutcast info for one item to the activity.
 */
final class Audio488299ShoutcastHandler implements ShoutcastInfoTask.DownloadListener {
	final Audio488299	outer;
	final AudioItem		item;

	Audio488299ShoutcastHandler(Audio488299 audio488299, AudioItem audioitem) {
		outer = audio488299;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		outer.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 are recorded; any other error leaves the last recorded message
		// unchanged.
		if (i != -3 && i != -1) {
			outer.showTrackInfo(item, ShoutcastInfo.empty());
			return;
		}
		outer.lastBadHtml = s;
		outer.showTrackInfo(item, ShoutcastInfo.empty());
	}
}
