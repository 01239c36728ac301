/*
 * Runnable that removes dialog 3 from its screen and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class Audio488299ErrorToast implements Runnable {
	final Audio488299	outer;

	Audio488299ErrorToast(Audio488299 screen) {
		outer = screen;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
