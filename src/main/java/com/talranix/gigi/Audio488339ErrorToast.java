/*
 * Runnable that shows the unable_to_get_track_info message on the given screen as a long toast.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class Audio488339ErrorToast implements Runnable {
    final Audio488339 activity;

    Audio488339ErrorToast(Audio488339 screen) {
        this.activity = screen;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
