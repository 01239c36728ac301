/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
	Audio488313 owner;
	TrackInfoErrorRunnable(final Audio488313 owner)
	{
		this.owner=owner;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
