/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class Audio488297ErrorToast implements Runnable {
	final Audio488297 audio;
	Audio488297ErrorToast(Audio488297 a) {
		audio = a;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
			audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
