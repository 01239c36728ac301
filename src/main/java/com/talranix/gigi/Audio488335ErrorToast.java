package com.talranix.gigi;

import android.widget.Toast;

final class Audio488335ErrorToast implements Runnable
{
  final Audio488335 this$0;

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Length 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }

  Audio488335ErrorToast(Audio488335 audio488335)
  {
    this$0 = audio488335;
  }
}
