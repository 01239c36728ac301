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
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
