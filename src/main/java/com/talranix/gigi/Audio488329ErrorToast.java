/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class Audio488329ErrorToast
	implements Runnable
{

	final Audio488329 owner;
	
	Audio488329ErrorToast(Audio488329 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
