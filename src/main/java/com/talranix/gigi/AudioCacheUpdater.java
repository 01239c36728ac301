package com.talranix.gigi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache of AUDIO_CACHE_FILENAME (the map in
 * memory, or else the one in its file) and saves that file. Answers with an AudioCacheUpdater
 * broadcast, SAVED or ERROR, carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Started with startForegroundService.
    startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.talranix.gigi.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.talranix.gigi.extra.KEY");
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getCache(fileName);
      if (map == null) {
        try {
          map = AudioCacheLoader.read(this, fileName);
        } catch (FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
      }
      map.setPath(key, intent.getStringExtra("com.talranix.gigi.extra.PATH"));
      map.setDownloaded(key, true);
      map.setState(key, CacheItem.CacheState.DOWNLOADED);
      AudioCacheSaver.write(this, fileName, map);
    } catch (IOException | JSONException | IllegalArgumentException e) {
      result = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("com.talranix.gigi.AudioCacheUpdater.broadcast." + result).putExtras(intent));
  }
}
