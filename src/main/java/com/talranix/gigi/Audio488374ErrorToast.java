package com.talranix.gigi;

import android.widget.Toast;

// Shown when the track info could not be fetched
final class Audio488374ErrorToast implements Runnable
{
  final Audio488374 owner;

  Audio488374ErrorToast(Audio488374 audio)
  {
    owner = audio;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is closed before the toast is shown.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
