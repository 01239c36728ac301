package com.talranix.gigi;

final class ShoutcastDownloadListener implements ShoutcastInfoTask.DownloadListener
{
	final Audio488332 host;
	final AudioItem item;

	ShoutcastDownloadListener(Audio488332 activity, AudioItem containing)
	{
		host = activity;
		item = containing;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		host.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String text, int code)
	{
		// Only codes -3 and -1 record the text in lastBadHtml; every other code does not record it.
		switch (code)
		{
			case -3:
			case -1:
				host.lastBadHtml = text;
				break;
		}
		host.showTrackInfo(item, ShoutcastInfo.empty());
	}
}
