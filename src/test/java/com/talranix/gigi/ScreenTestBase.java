/*
 * Drives one screen the way a user reaches it. open() builds HomeActivity from the launch intent,
 * clicks the screen's row in its list, checks the intent that click fires and builds the screen
 * from it, then waits on the host until the adapter holds items. The helpers act on the shared
 * activity, and click, menu and contextItem each end with host.run() so queued work settles before
 * a test asserts anything. Subclasses pass the screen class to the constructor, and close() tears
 * the controller down before the host.
 */
package com.talranix.gigi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of every screen, as a person does them, through the launcher and the app's own
 * services: the list, a tapped track playing, and track info. The data of every screen holds a
 * live stream, the asset, a remote file and, on some screens, a playlist file that the manager
 * expands.
 */
abstract class ScreenTestBase {

  /**
   * The screen class under test; its index in HomeActivity.SCREENS is the list position that
   * open() clicks.
   */
  final Class<? extends Activity> screen;
  AppHost host;
  ActivityController<? extends Activity> controller;
  Activity activity;

  ScreenTestBase(Class<? extends Activity> screen) {
    this.screen = screen;
  }

  @Before
  public void open() throws Exception {
    host = new AppHost();
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
        host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())).setup().get();
    // The clicked position is the class's index in SCREENS, so this relies on the list rows
    // following SCREENS order; the assertEquals below catches a mismatch.
    int position = Arrays.asList(HomeActivity.SCREENS).indexOf(screen);
    home.<ListView>findViewById(R.id.screens).performItemClick(null, position, position);
    // Robolectric records the started intent instead of launching it, so the screen is built by
    // hand from that same intent, keeping whatever extras HomeActivity put on it.
    Intent opened = shadowOf(home).getNextStartedActivity();
    assertEquals(screen.getName(), opened.getComponent().getClassName());
    controller = Robolectric.buildActivity(screen, opened).setup();
    activity = controller.get();
    // Items load asynchronously; waiting for a non-empty adapter means every test starts with rows
    // to index.
    host.await(() -> items() != null && items().getItemCount() > 0);
  }

  @After
  public void close() {
    // The activity goes through pause, stop and destroy while the host is still open; the host
    // closes only afterwards.
    controller.pause().stop().destroy();
    host.close();
  }

  PlaylistAdapter items() {
    return (PlaylistAdapter) activity.<RecyclerView>findViewById(R.id.recycler).getAdapter();
  }

  /**
   * Linear scan that returns the first row of the type; a screen without that type fails the test
   * with an AssertionError naming it.
   */
  int indexOf(AudioItem.TrackType type) {
    for (int i = 0; i < items().getItemCount(); i++) {
      if (items().getItem(i).type == type) {
        return i;
      }
    }
    throw new AssertionError("no " + type);
  }

  /** Lays the list out and returns the row at the position. */
  View row(int position) {
    RecyclerView list = activity.findViewById(R.id.recycler);
    // RecyclerView creates child rows only on layout. A fixed 1080 by 1920 layout gives it room,
    // and getChildAt counts only attached children, so the position holds only while that row is
    // on screen.
    list.measure(0, 0);
    list.layout(0, 0, 1080, 1920);
    return list.getChildAt(position);
  }

  String text(int id) {
    return activity.<TextView>findViewById(id).getText().toString();
  }

  void click(int id) {
    activity.findViewById(id).performClick();
    // Running the host afterwards lets work the click queued finish before the test reads state.
    host.run();
  }

  void menu(int id) {
    shadowOf(activity).clickMenuItem(id);
    host.run();
  }

  void contextItem(int group, int position) {
    // A fake menu item whose id is the list position and whose group picks the action is handed
    // straight to onContextItemSelected, with no long press.
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
    host.run();
  }

  @Test
  public void theListShowsTheTracksAndATappedTrackPlays() {
    // Row 0 must show the first item's title in its text1 view.
    assertEquals(items().getItem(0).title, row(0).<TextView>findViewById(android.R.id.text1).getText().toString());
    row(indexOf(AudioItem.TrackType.ASSET)).performClick();
    host.run();
    // Tapping the asset row must leave the audio service playing with the playlist cursor on that
    // row.
    assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
    assertEquals(indexOf(AudioItem.TrackType.ASSET), host.audio.getPlaylist().getCurrentIndex());
  }

  /** Opens track info from the context menu and returns the text of the dialog's view. */
  String trackInfo(int position, int view) throws InterruptedException {
    // Clearing the dialog record means getLatestDialog below can only return a dialog this lookup
    // opened.
    ShadowDialog.reset();
    contextItem(6, position);
    // Polls because the dialog appears after asynchronous work; it is ready once it is showing and
    // its layout has a title_text view.
    host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog.<TextView>findViewById(view).getText().toString();
  }

  // Robolectric prepares a managed dialog only when it creates it, so each lookup gets its own screen.
  @Test
  public void trackInfoShowsTheStationFigures() throws Exception {
    String figures = trackInfo(indexOf(AudioItem.TrackType.STREAM), R.id.shoutcast_text);
    // The message argument is the full text, so a failure prints what the dialog actually showed.
    assertTrue(figures, figures.contains(activity.getString(R.string.metadata_status_online)));
    assertTrue(figures, figures.contains(activity.getString(R.string.metadata_bitrate, 32)));
  }

  @Test
  public void aFailedStationLookupStillShowsTheTrack() throws Exception {
    AudioItem stream = items().getItem(indexOf(AudioItem.TrackType.STREAM));
    // nothing listens on port 1
    stream.uri = "http://127.0.0.1:1/stream";
    assertEquals(stream.title, trackInfo(indexOf(AudioItem.TrackType.STREAM), R.id.title_text));
  }

  @Test
  public void trackInfoShowsTheTags() throws Exception {
    try (AssetFileDescriptor afd = host.app.getAssets().openFd("audio/sample.mp3")) {
      // The shadow retriever matches tags by data source, so they reach the dialog only if the
      // screen opens the asset with this same descriptor, offset and length.
      DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Gigi Test Band");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Loopback Sessions");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }
    assertEquals("Gigi Test Band", trackInfo(indexOf(AudioItem.TrackType.ASSET), R.id.artist_text));
    // Album and year are read from the same dialog that the artist lookup opened.
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Loopback Sessions", dialog.<TextView>findViewById(R.id.album_text).getText().toString());
    assertEquals("2024", dialog.<TextView>findViewById(R.id.year_text).getText().toString());
  }

}
