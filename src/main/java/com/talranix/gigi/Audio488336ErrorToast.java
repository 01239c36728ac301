/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast,
 * with outer as the toast's Context.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class Audio488336ErrorToast implements Runnable {
    final com.talranix.gigi.Audio488336 outer;
    
    Audio488336ErrorToast(com.talranix.gigi.Audio488336 activity )
    {
        super();
        this.outer = activity;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
