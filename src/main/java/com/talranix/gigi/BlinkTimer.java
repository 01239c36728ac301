package com.talranix.gigi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread again and again, every half second, from start() until
 * stop(). Both may be called any number of times.
 */
public class BlinkTimer {

  private static final long INTERVAL = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;

  public BlinkTimer(final Runnable runnable) {
    tick = new Runnable() {
      @Override
      public void run() {
        runnable.run();
        if (running) {
          handler.postDelayed(this, INTERVAL);
        }
      }
    };
  }

  public void start() {
    if (!running) {
      running = true;
      handler.postDelayed(tick, INTERVAL);
    }
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }
}
