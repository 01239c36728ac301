/*
 * Handles one intent at a time on IntentService's worker thread. onHandleIntent reads the item,
 * asset folder and sound-type extras and opens the track. copy stores it through the media store
 * and returns the uri that becomes the default for that type. Any IO or runtime failure becomes an
 * ERROR broadcast carrying the exception's text.
 */
package com.talranix.gigi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset or a remote
 * file) to the shared storage folder for that sound type, and hands the copy to RingtoneManager.
 * Sends RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

  static final String EXTRA_AUDIO_ITEM = "com.talranix.gigi.SetRingtoneService.AUDIO_ITEM";
  static final String EXTRA_AUDIO_FOLDER = "com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER";
  static final String EXTRA_RINGTONE_TYPE = "com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE";
  static final String ACTION_RINGTONE_SET = "com.talranix.gigi.SetRingtoneService.RINGTONE_SET";
  static final String ACTION_ERROR = "com.talranix.gigi.SetRingtoneService.ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // If the extra is absent, the type falls back to the ringtone.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    Intent result;
    // Asset paths get the folder prefix only when it is non-empty, so folder "tones" and uri
    // "a.mp3" opens "tones/a.mp3". Any other item is read from its URL, and the stream is closed
    // after copy.
    try (InputStream in = item.isAsset()
        ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
        : new URL(item.uri).openStream()) {
      // copy runs inside the try so that the stream is still open while it reads.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(in, item, type));
      result = new Intent(ACTION_RINGTONE_SET);
    }
    catch (IOException | RuntimeException e) {
      // Catching RuntimeException as well means failures from the media store or settings calls,
      // such as a SecurityException, also end in ERROR.
      result = new Intent(ACTION_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, e.toString());
    }
    // Exactly one broadcast is sent per intent, whatever the outcome.
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /** Copies the track into the folder of its sound type and returns the media store's uri of the copy. */
  private Uri copy(InputStream in, AudioItem item, int type) throws IOException {
    // TYPE_ALARM maps to Alarms and TYPE_NOTIFICATION to Notifications; every other type,
    // including TYPE_ALL, maps to Ringtones.
    String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : Environment.DIRECTORY_RINGTONES;
    // The file name is the last segment of the item's uri, so ".../x/bell.mp3" gives "bell.mp3".
    String name = Uri.parse(item.uri).getLastPathSegment();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    // The flag column follows the same type choice as the directory.
    values.put(type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
        : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
        : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
    ContentResolver resolver = getContentResolver();
    // From Android 10 the row is inserted first with RELATIVE_PATH and the bytes are written
    // through the resolver. Older versions write the file directly and then register it by its
    // DATA path.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
      Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      try (OutputStream out = resolver.openOutputStream(uri)) {
        copy(in, out);
      }
      return uri;
    }
    File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
    // mkdirs returns false when the folder already exists, and its result is not checked.
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      copy(in, out);
    }
    values.put(MediaStore.MediaColumns.DATA, file.getPath());
    return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    // read returns -1 at end of stream, which ends the loop.
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
  }
}
