package com.talranix.gigi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each screen's jobs, as a person does them, through the launcher and the app's own services.
 * The data of every screen holds a live stream, the asset, a remote file and, on some screens, a
 * playlist file that the manager expands.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        {Audio488368.class},
        {Audio488297.class},
        {Audio488298.class},
    });
  }

  private final Class<? extends Activity> screen;
  private AppHost host;
  private ActivityController<? extends Activity> controller;
  private Activity activity;

  public ScreenTest(Class<? extends Activity> screen) {
    this.screen = screen;
  }

  @Before
  public void open() throws Exception {
    host = new AppHost();
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
        host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())).setup().get();
    int position = Arrays.asList(HomeActivity.SCREENS).indexOf(screen);
    home.<ListView>findViewById(R.id.screens).performItemClick(null, position, position);
    Intent opened = shadowOf(home).getNextStartedActivity();
    assertEquals(screen.getName(), opened.getComponent().getClassName());
    controller = Robolectric.buildActivity(screen, opened).setup();
    activity = controller.get();
    host.await(() -> items() != null && items().getItemCount() > 0);
  }

  @After
  public void close() {
    controller.pause().stop().destroy();
    host.close();
  }

  private PlaylistAdapter items() {
    return (PlaylistAdapter) activity.<RecyclerView>findViewById(R.id.recycler).getAdapter();
  }

  private int indexOf(AudioItem.TrackType type) {
    for (int i = 0; i < items().getItemCount(); i++) {
      if (items().getItem(i).type == type) {
        return i;
      }
    }
    throw new AssertionError("no " + type);
  }

  /** Lays the list out and returns the row at the position. */
  private View row(int position) {
    RecyclerView list = activity.findViewById(R.id.recycler);
    list.measure(0, 0);
    list.layout(0, 0, 1080, 1920);
    return list.getChildAt(position);
  }

  private String text(int id) {
    return activity.<TextView>findViewById(id).getText().toString();
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
    host.run();
  }

  private void menu(int id) {
    shadowOf(activity).clickMenuItem(id);
    host.run();
  }

  private void contextItem(int group, int position) {
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
    host.run();
  }

  @Test
  public void listShowsTracksAndControlsPlayThem() {
    String[] titles = new String[items().getItemCount()];
    for (int i = 0; i < titles.length; i++) {
      titles[i] = items().getItem(i).title;
    }
    assertEquals(titles[0], row(0).<TextView>findViewById(android.R.id.text1).getText().toString());

    int asset = indexOf(AudioItem.TrackType.ASSET);
    row(asset).performClick();
    host.run();
    assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    assertEquals(titles[asset], text(R.id.track_title));
    assertEquals(TimeFormat.format(AppHost.DURATION), text(R.id.time_total));

    click(R.id.pause);
    assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());

    click(R.id.next);
    assertEquals(asset + 1, host.audio.getPlaylist().getCurrentIndex());
    assertEquals(titles[asset + 1], text(R.id.track_title));
    click(R.id.prev);
    assertEquals(asset, host.audio.getPlaylist().getCurrentIndex());

    SeekBar seekBar = activity.findViewById(R.id.seekbar);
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

    controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(screen, new Intent(host.app, screen)).setup();
    activity = controller.get();
    host.run();
    row(0).performClick();
    host.run();
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
  }

  /** Opens track info from the context menu and returns the text of the dialog's view. */
  private String trackInfo(int position, int view) throws InterruptedException {
    ShadowDialog.reset();
    contextItem(6, position);
    host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog.<TextView>findViewById(view).getText().toString();
  }

  // Robolectric prepares a managed dialog only when it creates it, so each lookup gets its own screen.
  @Test
  public void trackInfoShowsTheStationFigures() throws Exception {
    String figures = trackInfo(indexOf(AudioItem.TrackType.STREAM), R.id.shoutcast_text);
    assertTrue(figures, figures.contains(activity.getString(R.string.metadata_status_online)));
    assertTrue(figures, figures.contains(activity.getString(R.string.metadata_bitrate, 32)));
  }

  @Test
  public void trackInfoShowsTheTags() throws Exception {
    AssetFileDescriptor afd = host.app.getAssets().openFd("audio/sample.mp3");
    DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Gigi Test Band");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Loopback Sessions");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    assertEquals("Gigi Test Band", trackInfo(indexOf(AudioItem.TrackType.ASSET), R.id.artist_text));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Loopback Sessions", dialog.<TextView>findViewById(R.id.album_text).getText().toString());
    assertEquals("2024", dialog.<TextView>findViewById(R.id.year_text).getText().toString());
  }

  @Test
  public void setsSoundsThroughThePermissionFlow() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(
        AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
        AppOpsManager.MODE_ERRORED);
    int asset = indexOf(AudioItem.TrackType.ASSET);
    contextItem(1, asset);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.run();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(
        AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
        AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    host.run();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

    contextItem(3, asset);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

    // A live stream is no sound: the screen says so and starts nothing.
    contextItem(2, indexOf(AudioItem.TrackType.STREAM));
    assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
        ShadowToast.getTextOfLatestToast());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void shareSendsTheNowPlayingText() {
    int asset = indexOf(AudioItem.TrackType.ASSET);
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
    boolean expandable = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh) != null;
    int count = items().getItemCount();
    for (int i = 0; i < count; i++) {
      assertTrue(items().getItem(i).type != AudioItem.TrackType.PLAYLIST);
    }
    if (expandable) {
      menu(R.id.refresh);
      assertEquals(count, items().getItemCount());
      assertEquals("http://127.0.0.1:8765/remote2.mp3", items().getItem(count - 1).uri);
    }
  }

  @Test
  public void upReturnsToTheLauncher() {
    menu(android.R.id.home);
    Intent up = shadowOf(activity).getNextStartedActivity();
    assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
  }

  @Test
  public void anEmptySelectionIsRefused() {
    contextItem(4, items().getItemCount());
    assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
  }
}
