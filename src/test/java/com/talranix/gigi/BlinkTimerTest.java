/*
 * Checks that a BlinkTimer whose tick calls stop() ticks only once per start(), and that a stopped
 * timer can be started again; each start is followed by a 3 s looper idle, so any extra tick would
 * show in the count.
 */
package com.talranix.gigi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

  private BlinkTimer timer;
  private int ticks;

  @Test
  public void aStopFromItsOwnTickEndsTheBlink() {
    timer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
        ticks++;
        // Stopping from inside its own tick is the case under test; a second tick in the 3 s
        // window would leave ticks at 2 after the first start.
        timer.stop();
      }
    });
    timer.start();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(1, ticks);
    timer.start();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(2, ticks);
  }
}
