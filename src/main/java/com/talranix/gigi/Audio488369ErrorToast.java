/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class Audio488369ErrorToast implements Runnable {
	final Audio488369 audio;

	Audio488369ErrorToast(final Audio488369 audio) {
		this.audio = audio;
	} // constructor
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	} // run
} // class Audio488369ErrorToast
