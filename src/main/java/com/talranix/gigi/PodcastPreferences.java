/*
 * Reads the chosen player type from the default shared preferences.
 */
package com.talranix.gigi;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player preferences the screens read in onStart.
 */
public final class PodcastPreferences {

  private PodcastPreferences() {
  }

  /**
   * If "playerType" is unset, the result is STREAM; valueOf throws if the stored name matches no
   * constant.
   */
  public static PlayerType getPlayerType(Context context) {
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("playerType", PlayerType.STREAM.name()));
  }
}
