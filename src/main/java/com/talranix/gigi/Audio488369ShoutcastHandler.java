package com.talranix.gigi;

final class Audio488369ShoutcastHandler implements ShoutcastInfoTask.DownloadListener {
	final Audio488369 audio;
	final AudioItem item;

	Audio488369ShoutcastHandler(final Audio488369 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	} // constructor

	    // Success handler
	    
	@Override
	public final void onShoutcastInfo(final ShoutcastInfo si) {
		audio.showTrackInfo(item, si);
	} // onShoutcastInfo

	    // Error handler
	    
	@Override
	public final void onError(final String html, final int errorType) {
		// Only error types -3 and -1 keep the HTML. All other types do not store it.
		if (errorType != -3 && errorType != -1)
		{
			audio.showTrackInfo(item, ShoutcastInfo.empty());
			return;
		}
		
		// Overwrites earlier HTML, so only the most recent one is kept.
		this.audio.lastBadHtml = html;
		audio.showTrackInfo(item, ShoutcastInfo.empty());
	} // onError
} // class Audio488369ShoutcastHandler
