package com.talranix.gigi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the cache file FILENAME from the app's files directory, registers its map with
 * AudioCacheService.putCache and answers with an AudioCacheLoader broadcast (LOADED,
 * FILE_NOT_FOUND or ERROR) that carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.talranix.gigi.extra.FILENAME");
    String result = "LOADED";
    try {
      AudioCacheService.putCache(fileName, read(this, fileName));
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException | JSONException | IllegalArgumentException e) {
      result = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("com.talranix.gigi.AudioCacheLoader.broadcast." + result).putExtras(intent));
  }

  /** The map stored in the cache file (the JSON that AudioCacheSaver.write writes). */
  static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = context.openFileInput(fileName)) {
      byte[] buffer = new byte[8192];
      for (int count; (count = in.read(buffer)) > 0; ) {
        bytes.write(buffer, 0, count);
      }
    }
    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
    AudioCacheMap map = new AudioCacheMap(null);
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      JSONObject entry = json.getJSONObject(key);
      CacheItem item = new CacheItem();
      item.downloaded = entry.getBoolean("downloaded");
      item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
      item.fileName = entry.getString("fileName");
      item.progress = entry.getInt("progress");
      map.items.put(key, item);
    }
    return map;
  }
}
