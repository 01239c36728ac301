/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast over the screen.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class Audio488315ErrorToast implements Runnable {
	final Audio488315 audio;

	Audio488315ErrorToast(Audio488315 audio) {
        this.audio = audio;
	}

    @Override
    public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
