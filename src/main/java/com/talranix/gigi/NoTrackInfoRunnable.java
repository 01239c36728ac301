/*
 * When run, removes dialog 3 from the Audio488371 screen and shows unable_to_get_track_info as a
 * long toast.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class NoTrackInfoRunnable
    implements Runnable
{

    NoTrackInfoRunnable(Audio488371 screen)
    {
        owner = screen;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio488371 owner;
}
