package com.talranix.gigi;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's client, which can't be had here: it loads no ad and leaves the
 * container empty. The screens call it as they would call the real client.
 */
public final class AdHelper {

  private AdHelper() {
  }

  /** Loads an ad into the container, which may be null. The stand-in loads none. */
  public static void loadAd(Context context, LinearLayout container) {
  }

  /** Asks for a new ad when a screen comes back. The stand-in has none to ask for. */
  public static void refresh() {
  }
}
