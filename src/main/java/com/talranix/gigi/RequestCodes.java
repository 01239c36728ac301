package com.talranix.gigi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so that two PendingIntents for
 * equal intents don't share their extras.
 */
public final class RequestCodes {

  private static final AtomicInteger last = new AtomicInteger();

  private RequestCodes() {
  }

  public static int next() {
    return last.incrementAndGet();
  }
}
