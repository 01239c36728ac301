package com.talranix.gigi;

import android.content.Context;

/**
 * The app's defaults for the share text: the string resource of the app's name, and that name.
 */
public final class AppDefaults {

  private AppDefaults() {
  }

  /** The string resource id of the app's name; the screens keep it and hand it to getAppName. */
  public static int getAppNameId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  public static String getAppName(Context context, int nameId) {
    return context.getString(nameId);
  }
}
