/*
 * A Runnable that removes the host activity's dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.talranix.gigi;

import android.widget.Toast;

final class TrackInfoFailedTask
implements Runnable {
  final Audio488314 outer;

  TrackInfoFailedTask(
    Audio488314 host) {
    outer = host;
  }

  @Override public void run() {
    outer.removeDialog(3);
    Toast.makeText(
      outer,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
