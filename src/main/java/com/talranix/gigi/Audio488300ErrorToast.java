/*
 * Runnable that removes dialog 3 and shows a long toast with unable_to_get_track_info, using the
 * activity as its context.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class Audio488300ErrorToast implements Runnable {
    final Audio488300 audio;

    Audio488300ErrorToast(Audio488300 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
