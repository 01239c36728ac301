package com.talranix.gigi;

import android.app.Service;

/**
 * The LocalBinder of one kind of service, as AudioService and AudioCacheService create it.
 */
public class ServiceBinder<T extends Service> extends LocalBinder {

  public ServiceBinder(T service) {
    super(service);
  }
}
