package com.talranix.gigi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks of the storage and the network that the offline cache depends on, for callers
 * that have no Context at hand.
 */
public class NetworkState {

  /** The application context; AudioCacheService.onCreate sets it. */
  static Context context;

  /** True when external storage, where the downloaded files are kept, is mounted. */
  public static boolean isStorageAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /** True when a network is connected, so that a download can run. */
  public static boolean isDownloadAllowed() {
    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    return network != null && network.isConnected();
  }
}
