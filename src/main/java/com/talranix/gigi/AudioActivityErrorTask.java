/*
 * Runnable that, when run, removes the activity's dialog 3 and shows a long toast saying that
 * track info could not be obtained.
 */
package com.talranix.gigi;

import android.widget.Toast;

/**
 * The error handler for this activity.
 *
 * @see Audio488368
 */
final class AudioActivityErrorTask implements Runnable {
	final Audio488368 activity;
	
	AudioActivityErrorTask(Audio488368 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
