/*
 * Runnable that closes the getting track info dialog and shows a long toast saying the track info
 * could not be got.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class Audio488298ErrorToast implements Runnable {
	final Audio488298 activity;
	
	Audio488298ErrorToast(Audio488298 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3); // getting track info dialog
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
