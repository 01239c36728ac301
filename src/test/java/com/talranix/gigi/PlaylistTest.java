/*
 * Checks the rules Playlist keeps for next and previous under each repeat mode, shuffling,
 * identity by key, and expandability, plus the rows PlaylistAdapter shows. Every playlist is built
 * as the screens build one: a PlaylistExpander reads string arrays 1 to 4 through a context whose
 * resources answer from PlaylistManagerTest.ARRAYS. list() overwrites those shared arrays before
 * each build, so each playlist reflects the arrays at its own call.
 */
package com.talranix.gigi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlist jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * Wrapping the application context keeps its other services, while string arrays come from the
   * test map.
   */
  private final Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
    @Override
    public Resources getResources() {
      return PlaylistManagerTest.arrays(super.getResources());
    }
  };

  /** A list of n asset tracks "0.mp3".. built as the screens build it. */
  private Playlist list(String key, int n) {
    String[] files = new String[n];
    String[] titles = new String[n];
    String[] descriptions = new String[n];
    String[] types = new String[n];
    for (int i = 0; i < n; i++) {
      files[i] = i + ".mp3";
      titles[i] = "T" + i;
      descriptions[i] = "D" + i;
      types[i] = "asset";
    }
    PlaylistManagerTest.ARRAYS.put(1, files);
    PlaylistManagerTest.ARRAYS.put(2, titles);
    PlaylistManagerTest.ARRAYS.put(3, descriptions);
    PlaylistManagerTest.ARRAYS.put(4, types);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
    builder.key = key;
    // The four ids are, in order, files, titles, descriptions and track types.
    return builder.fromResources(context, 1, 2, 3, 4).build();
  }

  @Test
  public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
    Playlist p = list("k", 3);
    // On a fresh playlist a manual advance succeeds and lands on index 0.
    assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, p.getCurrentIndex());

    p.repeatMode = Playlist.RepeatMode.OFF;
    // With repeat off, neither end wraps: previous fails at index 0, and both a manual advance and
    // a track end fail at index 2 and keep the index there.
    assertFalse(p.previous());
    p.setCurrentIndex(2);
    assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
    assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
    assertEquals(2, p.getCurrentIndex());

    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // With all tracks repeating, both directions wrap: advancing from 2 goes to 0, and previous
    // from 0 goes back to 2.
    assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
    assertEquals(0, p.getCurrentIndex());
    assertTrue(p.previous());
    assertEquals(2, p.getCurrentIndex());

    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // Repeating one track replays index 2 only when the track ends; a manual advance still moves
    // on, wrapping to 0.
    assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
    assertEquals(2, p.getCurrentIndex());
    assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, p.getCurrentIndex());
    assertTrue(p.previous());
    assertEquals(2, p.getCurrentIndex());
  }

  @Test
  public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
    Playlist p = list("k", 10);
    // Built before the shuffle from the same arrays, so it keeps the unshuffled order for the
    // comparisons below.
    Playlist copy = list("k", 10);
    p.setCurrentIndex(4);
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    p.shuffle();
    assertTrue(p.hasSameOrder(p));
    Set<Integer> played = new HashSet<>();
    List<Integer> order = new ArrayList<>();
    // Ten manual advances over ten tracks must visit every index once starting at 4, and with all
    // tracks repeating the tenth advance comes back to 4.
    for (int i = 0; i < 10; i++) {
      order.add(p.getCurrentIndex());
      played.add(p.getCurrentIndex());
      p.advance(Playlist.AdvanceReason.MANUAL);
    }
    assertEquals(10, played.size());
    assertEquals(4, (int) order.get(0));
    assertEquals(4, p.getCurrentIndex());
    // Two unshuffled lists of equal size share an order even under different keys, while a list of
    // nine does not match one of ten.
    assertTrue(copy.hasSameOrder(list("other", 10)));
    assertFalse(copy.hasSameOrder(list("k", 9)));
    // The tracks stay where they are in the list.
    assertEquals("4.mp3", p.getUri(4));
    assertEquals("T4", p.getItem(4).title);
  }

  @Test
  public void theSamePlaylistIsTheSameKeyNotTheSameObject() {
    Playlist p = list("Audio488291/playlist", 2);
    Playlist reloaded = list("Audio488291/playlist", 2);
    // Lists built twice under one key count as the same playlist, yet isEqualTo is false for the
    // two distinct objects and true only for the object itself.
    assertTrue(p.isSameAs(reloaded));
    assertFalse(p.isSameAs(list("Audio488297/playlist", 2)));
    assertFalse(p.isSameAs(null));
    assertFalse(p.isEqualTo(reloaded));
    assertTrue(p.isEqualTo(p));
    assertEquals(1, reloaded.indexOfUri("1.mp3"));
    assertTrue(AudioItem.areSame(p.getItem(1), reloaded.getItem(1)));
    assertFalse(AudioItem.areSame(AudioItem.empty(), p.getItem(0)));
  }

  @Test
  public void aListWithAPlaylistEntryIsExpandable() {
    // isExpandable takes the types array id first and the files id second; a "PLAYLIST" type marks
    // the list expandable, while a "stream" type does not.
    PlaylistManagerTest.ARRAYS.put(1, new String[] {"a.mp3", "http://example.invalid/a.pls"});
    PlaylistManagerTest.ARRAYS.put(4, new String[] {"asset", "PLAYLIST"});
    assertTrue(Playlist.isExpandable(context, 4, 1));
    PlaylistManagerTest.ARRAYS.put(4, new String[] {"asset", "stream"});
    assertFalse(Playlist.isExpandable(context, 4, 1));
  }

  @Test
  public void rowsShowTitleAndDescriptionAndReportTheirPosition() {
    List<Integer> clicks = new ArrayList<>();
    List<Integer> menus = new ArrayList<>();
    // Both listeners record the row position they receive. simple_list_item_2 supplies the text1
    // and text2 views that the title and description go into.
    PlaylistAdapter adapter = new PlaylistAdapter(context, clicks::add,
        (menu, position) -> menus.add(position), list("k", 2), android.R.layout.simple_list_item_2);
    RecyclerView view = new RecyclerView(context);
    view.setLayoutManager(new LinearLayoutManager(context));
    view.setAdapter(adapter);
    // Without an exact measure and layout the RecyclerView creates no rows, and getChildAt would
    // return null.
    view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                 View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 480, 800);
    View row = view.getChildAt(1);
    assertEquals("T1", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    assertEquals("D1", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    row.performClick();
    row.createContextMenu(new ContextMenuBuilder(context));
    // A click and a context menu on the second row each report position 1.
    assertEquals(List.of(1), clicks);
    assertEquals(List.of(1), menus);
  }
}
