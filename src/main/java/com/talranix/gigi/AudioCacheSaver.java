package com.talranix.gigi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files directory, as JSON, and answers with an AudioCacheSaver broadcast carrying FILENAME:
 * SAVED, CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Started with startForegroundService.
    startForeground(R.id.audio_cache_notification, notification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.talranix.gigi.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCache(fileName);
    String result = "SAVED";
    try {
      if (map == null) {
        result = "CANCELLED";
      } else {
        write(this, fileName, map);
      }
    } catch (IOException | JSONException e) {
      result = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("com.talranix.gigi.AudioCacheSaver.broadcast." + result).putExtras(intent));
  }

  static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
      CacheItem item = entry.getValue();
      json.put(entry.getKey(), new JSONObject().put("downloaded", item.downloaded)
          .put("state", item.state.name()).put("fileName", item.fileName).put("progress", item.progress));
    }
    try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE)) {
      out.write(json.toString().getBytes("UTF-8"));
    }
  }

  /** The notification of the cache services that run in the foreground. */
  static Notification notification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_notify_sync).build();
  }
}
