/*
 * Calls SetRingtoneService directly on a ringtone request, then checks both its local broadcasts
 * and the system default it sets. setAs registers a receiver for the service's two result actions,
 * builds the intent with the item, folder and type extras, and runs onHandleIntent on the test
 * thread. It then idles the main looper so queued broadcasts reach the receiver. The tests compare
 * the stored copy byte for byte with the asset, check its MediaStore relative path for each type,
 * and check that an unreadable asset leaves the default unset.
 */
package com.talranix.gigi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Runs the service on the intent the screens send and returns the broadcasts it made. */
  private List<String> setAs(String asset, int type) {
    List<String> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter("com.talranix.gigi.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.talranix.gigi.SetRingtoneService.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Only the text after the last dot is kept, so the success action is recorded as
        // "RINGTONE_SET" and the failure as "ERROR".
        received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
    }, filter);
    Intent intent = new Intent(app, SetRingtoneService.class)
        .putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM",
                  new AudioItem(asset, "Sample", "", AudioItem.TrackType.ASSET))
        .putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER", "audio")
        .putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", type);
    // onHandleIntent runs synchronously here, so the work is done when it returns; broadcasts
    // still pass through the main looper, hence the idle below.
    Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    ShadowLooper.idleMainLooper();
    return received;
  }

  private byte[] read(Uri uri) throws Exception {
    try (InputStream in = app.getContentResolver().openInputStream(uri)) {
      return in.readAllBytes();
    }
  }

  @Test
  public void anAssetBecomesTheRingtoneAndTheAlarmSound() throws Exception {
    byte[] asset;
    try (InputStream in = app.getAssets().open("audio/sample.mp3")) {
      asset = in.readAllBytes();
    }
    // Each setAs call collects into a fresh list, so earlier receivers left registered do not add
    // to this call's result.
    for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM}) {
      // Exactly one broadcast, the success action, is expected for each request.
      assertEquals(List.of("RINGTONE_SET"), setAs("sample.mp3", type));
      Uri copy = RingtoneManager.getActualDefaultRingtoneUri(app, type);
      assertArrayEquals(asset, read(copy));
      try (Cursor c = app.getContentResolver().query(copy, new String[] {MediaStore.MediaColumns.RELATIVE_PATH},
                                                     null, null, null)) {
        c.moveToFirst();
        // The alarm copy must sit under "Alarms/", and the ringtone copy under "Ringtones/".
        assertEquals(type == RingtoneManager.TYPE_ALARM ? "Alarms/" : "Ringtones/", c.getString(0));
      }
    }
  }

  @Test
  public void aTrackThatCannotBeReadGivesError() {
    // An asset missing from the folder gives exactly one ERROR broadcast, and no notification
    // default is set.
    assertEquals(List.of("ERROR"), setAs("missing.mp3", RingtoneManager.TYPE_NOTIFICATION));
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
  }
}
