/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio488317 outer;

    UnableToGetInfoRunnable(Audio488317 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
