package com.talranix.gigi;

import android.widget.Toast;

final class Audio488336ErrorToast implements Runnable {
    final com.talranix.gigi.Audio488336 this$0;
    
    Audio488336ErrorToast(com.talranix.gigi.Audio488336 activity )
    {
        super();
        this.this$0 = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed and a toast is shown. The stored track info fields are left
        // untouched.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
