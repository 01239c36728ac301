/*
 * Posted when the progress dialog is prepared with no pending item; it closes that dialog and
 * shows a long toast instead.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class Audio488293ErrorToast implements Runnable {
    final Audio488293 outer;

    Audio488293ErrorToast(Audio488293 screen) {
        super();
        outer = screen;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
