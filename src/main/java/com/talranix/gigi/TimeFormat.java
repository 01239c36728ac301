package com.talranix.gigi;

import java.util.Locale;

/**
 * Formats the service's times (milliseconds) as m:ss, the form of the screens' "0:00".
 */
public final class TimeFormat {

  private TimeFormat() {
  }

  public static String format(int millis) {
    int seconds = millis / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
