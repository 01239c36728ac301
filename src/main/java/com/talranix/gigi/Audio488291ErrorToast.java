/*
 * Runnable that removes dialog 3 from its screen and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class Audio488291ErrorToast implements Runnable {
    final Audio488291 outer;

    Audio488291ErrorToast(Audio488291 screen) {
        super();
        outer = screen;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
