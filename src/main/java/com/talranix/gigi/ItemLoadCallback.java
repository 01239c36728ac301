/*
 * Passes a ShoutcastInfoTask result for one item to showTrackInfo; an error passes
 * ShoutcastInfo.empty(), so the track info is still shown.
 */
package com.talranix.gigi;

final class ItemLoadCallback implements ShoutcastInfoTask.DownloadListener {
	final Audio488326 audio;
	final AudioItem item;
	
	ItemLoadCallback(final Audio488326 newAudio, final AudioItem newItem) {
		audio = newAudio;
		item = newItem;
	}
	
	@Override
	public final void onShoutcastInfo(final ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(final String data, final int loadResult) {
		// Only these two results keep the returned data in lastBadHtml.
		if ((loadResult == -3)
			|| (loadResult == -1)) {
			audio.lastBadHtml = data;
		}
		audio.showTrackInfo(item, ShoutcastInfo.empty());
	}
}
