package com.talranix.gigi;

import android.widget.Toast;

/**
 * Display toast saying track info not available, after removing the 
 * Track Info progress dialog.
 */
final class TrackInfoToastRunnable implements Runnable {
	final Audio488372 audio;

	TrackInfoToastRunnable(Audio488372 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and only a toast is shown. No track info dialog opens.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	
}
