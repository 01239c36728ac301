/*
 * Passes a shoutcast download outcome to the owner's showTrackInfo for the same item; on error it
 * passes ShoutcastInfo.empty(), so both callbacks end in showTrackInfo.
 */
package com.talranix.gigi;

final class TrackInfoDownloadListener implements ShoutcastInfoTask.DownloadListener
{
	final Audio488313 owner;
	final AudioItem item;
	TrackInfoDownloadListener(final Audio488313 owner, final AudioItem item)
	{
		this.owner=owner;
		this.item=item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int result)
	{
		// for the failure results -3 and -1, keep the html in the parent
		if(result == -3
				|| result == -1)
		{
			// Any other result code leaves the previous lastBadHtml in place.
			this.owner.lastBadHtml = html;
		}
		this.owner.showTrackInfo(this.item, ShoutcastInfo.empty());
	}

}
