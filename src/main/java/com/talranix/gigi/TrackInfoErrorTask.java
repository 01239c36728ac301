/*
 * Closes dialog 3 on the host and shows a long toast saying track info could not be fetched.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio488332 host;

	TrackInfoErrorTask(Audio488332 activity)
	{
		host = activity;
	}

	@Override
	public final void run()
	{
		host.removeDialog(3);
		Toast.makeText(host, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
