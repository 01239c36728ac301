package com.talranix.gigi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import com.talranix.gigi.station.Station;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of Android under Robolectric, for the start and the screen tests: the app's
 * services run as real instances (one per class, as Android keeps them), each service intent that
 * the app starts is handed to its instance, binding reaches AudioService's binder, the device's
 * decoder is Robolectric's ShadowMediaPlayer (every source lasts 90 s), and the station stand-in
 * runs on its loopback port.
 */
final class AppHost implements Closeable {

  static final int DURATION = 90000;

  final Application app = RuntimeEnvironment.getApplication();
  final AudioService audio;
  private final Map<Class<?>, Service> services = new LinkedHashMap<>();
  private final Station station;
  private int startId;

  AppHost() throws IOException {
    station = startStation();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    // An asset's descriptor is known by its place in its file, whoever opened it.
    DataSource.setFileDescriptorTransform((fd, offset) -> {
      try {
        return "fd:" + new FileInputStream(fd).getChannel().size() + ":" + offset;
      } catch (IOException e) {
        return fd + ":" + offset;
      }
    });
    audio = service(AudioService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
  }

  /** The station's port is fixed by the data: another run on this machine may hold it a while. */
  static Station startStation() throws IOException {
    for (long end = System.currentTimeMillis() + 120000; ; ) {
      try {
        return Station.startDefault();
      } catch (BindException e) {
        if (System.currentTimeMillis() > end) {
          throw e;
        }
        try {
          Thread.sleep(200);
        } catch (InterruptedException interrupted) {
          throw new IOException(interrupted);
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> type) {
    return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
  }

  /** Hands each service intent started so far to its service, until the app starts no more. */
  void run() {
    ShadowLooper.idleMainLooper();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      try {
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        if (service instanceof IntentService) {
          Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
          handle.setAccessible(true);
          handle.invoke(service, intent);
        } else {
          service.onStartCommand(intent, 0, ++startId);
        }
      } catch (ReflectiveOperationException e) {
        throw new AssertionError(e);
      }
      ShadowLooper.idleMainLooper();
    }
  }

  /** Runs the app's work until the condition holds, for at most ten seconds. */
  void await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      run();
    }
  }

  @Override
  public void close() {
    for (Service service : services.values()) {
      service.onDestroy();
    }
    station.close();
  }
}
