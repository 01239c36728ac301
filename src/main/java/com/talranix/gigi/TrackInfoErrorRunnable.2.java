package com.talranix.gigi;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio488326 audio;
	
	TrackInfoErrorRunnable(final Audio488326 newAudio) {
		audio = newAudio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
			audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
		).show();
	}
}
