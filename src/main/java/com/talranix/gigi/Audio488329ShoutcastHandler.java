package com.talranix.gigi;

/**
 * Forwards Shoutcast info for one item to the owner.
 */
final class Audio488329ShoutcastHandler
	implements ShoutcastInfoTask.DownloadListener
{

	final Audio488329 owner;
	final AudioItem item;
	
	Audio488329ShoutcastHandler(Audio488329 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only these two codes keep the returned html; other failures do not store it.
		if (statusCode == -3 || statusCode == -1) {
			owner.lastBadHtml = html;
		}
		owner.showTrackInfo(item, ShoutcastInfo.empty());
		
	}
}
