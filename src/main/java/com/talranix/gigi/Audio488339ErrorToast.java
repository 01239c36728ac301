package com.talranix.gigi;

import android.widget.Toast;

final class Audio488339ErrorToast implements Runnable {
    final Audio488339 activity;

    Audio488339ErrorToast(Audio488339 audio488339) {
        this.activity = audio488339;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
