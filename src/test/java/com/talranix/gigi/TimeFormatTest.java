/*
 * Checks that TimeFormat.format drops leftover milliseconds to whole seconds and shows minutes
 * with no hour field.
 */
package com.talranix.gigi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

  @Test
  public void formatsMillisecondsAsMinutesAndSeconds() {
    assertEquals("0:00", TimeFormat.format(0));
    assertEquals("0:00", TimeFormat.format(999));
    assertEquals("0:59", TimeFormat.format(59999));
    assertEquals("1:00", TimeFormat.format(60000));
    // 3661000 ms is 3661 s, or 61 minutes and 1 second, so it prints as "61:01" rather than
    // rolling over into hours.
    assertEquals("61:01", TimeFormat.format(3661000));
  }
}
