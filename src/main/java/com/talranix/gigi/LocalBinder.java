package com.talranix.gigi;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services return from onBind. It holds the service weakly, so the
 * reference taken from it can be null once the service is gone.
 */
public class LocalBinder extends Binder {

  public final WeakReference<Service> serviceRef;

  public LocalBinder(Service service) {
    serviceRef = new WeakReference<>(service);
  }
}
