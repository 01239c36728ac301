/*
 * Runs the same checks against each of 17 screen activities, with every class run as its own
 * parameterized instance. The base class supplies the activity, its controller, the host with the
 * audio service, and helpers to click rows, buttons, options and context items. Each step drives
 * the screen as a user would, then calls host.run() so the service and the main looper catch up.
 * Only then do the tests assert views, playback state, preferences, toasts, dialogs or started
 * intents.
 */
package com.talranix.gigi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The other jobs of the screens that offer them all: the controls, the modes, the sounds, share,
 * refresh and Up.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest extends ScreenTestBase {

  /**
   * "{0}" names each run after its screen class.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        {Audio488291.class},
        {Audio488368.class},
        {Audio488313.class},
        {Audio488314.class},
        {Audio488297.class},
        {Audio488298.class},
        {Audio488329.class},
        {Audio488332.class},
        {Audio488315.class},
        {Audio488323.class},
        {Audio488299.class},
        {Audio488300.class},
        {Audio488335.class},
        {Audio488336.class},
        {Audio488369.class},
        {Audio488371.class},
        {Audio488372.class},
    });
  }

  public ScreenTest(Class<? extends Activity> screen) {
    super(screen);
  }

  @Test
  public void theControlsShowAndStepThePlayback() {
    // The controls need a playable asset row; the step to asset + 1 below also needs the row after
    // it.
    int asset = indexOf(AudioItem.TrackType.ASSET);
    row(asset).performClick();
    // Without this run the service has not yet reported playing, so the pause button would not be
    // visible yet.
    host.run();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    assertEquals(items().getItem(asset).title, text(R.id.track_title));
    assertEquals(TimeFormat.format(AppHost.DURATION), text(R.id.time_total));

    click(R.id.pause);
    assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());

    click(R.id.next);
    assertEquals(asset + 1, host.audio.getPlaylist().getCurrentIndex());
    assertEquals(items().getItem(asset + 1).title, text(R.id.track_title));
    click(R.id.prev);
    assertEquals(asset, host.audio.getPlaylist().getCurrentIndex());

    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    // The true flag makes this a user drag to 30000 ms. Playback continues during host.run(), so
    // the position is checked as falling in the following second, while the time label still reads
    // 0:30.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    host.run();
    assertTrue(host.audio.getPosition() >= 30000 && host.audio.getPosition() < 31000);
    assertEquals("0:30", text(R.id.time_current));

    menu(R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
  }

  @Test
  public void shuffleAndRepeatChangeTheModesAndPersist() {
    SharedPreferences preferences = activity.getSharedPreferences("com.talranix.gigi.AudioActivity", 0);
    // A first tap on the repeat indicator stores ONE_TRACK and shows a toast. The menu then sets
    // ALL_TRACKS, the shuffle indicator and the menu toggle SHUFFLE and SEQUENTIAL, and a last tap
    // leaves SHUFFLE.
    click(R.id.indicator_repeat);
    assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
    assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    menu(R.id.repeat_mode_all);
    assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
    click(R.id.indicator_shuffle);
    assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
    menu(R.id.shuffle_mode_off);
    assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));
    click(R.id.indicator_shuffle);

    // Rebuilding the screen from scratch means the modes can only come from the stored
    // preferences, which the next playback must apply to the service's playlist.
    controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(screen, new Intent(host.app, screen)).setup();
    activity = controller.get();
    host.run();
    row(0).performClick();
    host.run();
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
  }

  @Test
  public void setsSoundsThroughThePermissionFlow() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Denying WRITE_SETTINGS makes setting a sound first send the user to the system settings
    // screen.
    shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(
        AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
        AppOpsManager.MODE_ERRORED);
    int asset = indexOf(AudioItem.TrackType.ASSET);
    // Context item 1 on an asset row targets the sound that the end of this flow checks as the
    // ringtone; its confirming dialog's positive button starts the flow.
    contextItem(1, asset);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.run();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(
        AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
        AppOpsManager.MODE_ALLOWED);
    // Returning from settings with the permission now allowed makes the screen ask for storage
    // access, with request code 1.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    host.run();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

    // With both permissions now held, item 3 sets the alarm sound with no further steps.
    contextItem(3, asset);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

    // A live stream is no sound: the screen says so and starts nothing.
    contextItem(2, indexOf(AudioItem.TrackType.STREAM));
    // The toast names the notification sound as the one refused for a live stream.
    assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
        ShadowToast.getTextOfLatestToast());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void shareSendsTheNowPlayingText() {
    int asset = indexOf(AudioItem.TrackType.ASSET);
    // Playing a track first gives the share text a title to quote.
    row(asset).performClick();
    host.run();
    menu(R.id.share);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals(activity.getString(R.string.listening_to, items().getItem(asset).title),
        sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refreshExpandsAnExpandablePlaylistAgain() {
    // Only screens whose playlist can be expanded offer the refresh item, so the refresh step runs
    // just for them.
    boolean expandable = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh) != null;
    int count = items().getItemCount();
    for (int i = 0; i < count; i++) {
      // By the time the screen shows its list, expansion has replaced every playlist entry with
      // its tracks.
      assertTrue(items().getItem(i).type != AudioItem.TrackType.PLAYLIST);
    }
    if (expandable) {
      menu(R.id.refresh);
      assertEquals(count, items().getItemCount());
      // Refreshing expands again without duplicating rows, and the last row is still the remote
      // track from the expansion.
      assertEquals("http://127.0.0.1:8765/remote2.mp3", items().getItem(count - 1).uri);
    }
  }

  @Test
  public void aLookupUnderWayWhenTheScreenTurnsEndsInTheTrackInfo() throws Exception {
    // Reset so getLatestDialog sees only dialogs opened in this test.
    ShadowDialog.reset();
    RoboMenuItem item = new RoboMenuItem(indexOf(AudioItem.TrackType.ASSET));
    // Group 6, with the row index as the item id, starts the lookup that the test name describes.
    item.setGroupId(6);
    activity.onContextItemSelected(item);
    Bundle state = new Bundle();
    // Saving state and destroying the screen mid-lookup, then rebuilding it from that state,
    // mirrors a screen rotation.
    controller.saveInstanceState(state).pause().stop().destroy();
    controller = Robolectric.buildActivity(screen, activity.getIntent()).setup(state);
    activity = controller.get();
    // as Android brings back the progress dialog, before the manager hands the playlist over
    activity.showDialog(3);
    // host.await waits until the latest dialog is showing a title_text view in the rebuilt screen,
    // so the lookup result still reaches the new activity.
    host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
  }

  @Test
  public void upReturnsToTheLauncher() {
    menu(android.R.id.home);
    Intent up = shadowOf(activity).getNextStartedActivity();
    // Up starts HomeActivity explicitly, not just any parent activity.
    assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
  }

  @Test
  public void anEmptySelectionIsRefused() {
    // An index equal to the item count is one past the last row, so no item is selected and the
    // screen shows its error toast.
    contextItem(4, items().getItemCount());
    assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
  }
}
