/*
 * Runnable that closes dialog 3 on the screen, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class Audio488323ErrorToast
    implements Runnable
{

    final Audio488323 audio;

    Audio488323ErrorToast(Audio488323 screen)
    {
        audio = screen;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
