/*
 * Runnable that closes the owner's dialog 3, then shows a long toast saying track info could not
 * be fetched.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class Audio488335ErrorToast implements Runnable
{
  final Audio488335 outer;

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audio488335ErrorToast(Audio488335 screen)
  {
    outer = screen;
  }
}
