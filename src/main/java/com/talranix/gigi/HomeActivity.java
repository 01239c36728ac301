/*
 * Builds the home screen in code as a ListView whose rows are the strings of TITLES; tapping row n
 * starts the activity SCREENS[n]. The two arrays are matched by position, so they must keep the
 * same length and order.
 */
package com.talranix.gigi;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home screen (the item of R.array.activity_000_classes): lists the audio screens and
 * opens the one tapped.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

  /**
   * onItemClick indexes this array directly by row, so reordering it without TITLES opens the
   * wrong screen.
   */
  static final Class<?>[] SCREENS = {
    Audio488291.class,
    Audio488369.class,
    Audio488371.class,
    Audio488372.class,
    Audio488368.class,
    Audio488313.class,
    Audio488314.class,
    Audio488297.class,
    Audio488298.class,
    Audio488329.class,
    Audio488332.class,
    Audio488315.class,
    Audio488323.class,
    Audio488299.class,
    Audio488300.class,
    Audio488293.class,
    Audio488317.class,
    Audio488326.class,
    Audio488339.class,
    Audio488374.class,
    Audio488335.class,
    Audio488336.class,
  };

  static final int[] TITLES = {
    R.string.Audio488291_activity_title,
    R.string.Audio488369_activity_title,
    R.string.Audio488371_activity_title,
    R.string.Audio488372_activity_title,
    R.string.Audio488368_activity_title,
    R.string.Audio488313_activity_title,
    R.string.Audio488314_activity_title,
    R.string.Audio488297_activity_title,
    R.string.Audio488298_activity_title,
    R.string.Audio488329_activity_title,
    R.string.Audio488332_activity_title,
    R.string.Audio488315_activity_title,
    R.string.Audio488323_activity_title,
    R.string.Audio488299_activity_title,
    R.string.Audio488300_activity_title,
    R.string.Audio488293_activity_title,
    R.string.Audio488317_activity_title,
    R.string.Audio488326_activity_title,
    R.string.Audio488339_activity_title,
    R.string.Audio488374_activity_title,
    R.string.Audio488335_activity_title,
    R.string.Audio488336_activity_title,
  };

  @Override
  protected void setContentView() {
    ListView list = new ListView(this);
    // A ListView with an id has its scroll state saved and restored by the framework.
    list.setId(R.id.screens);
    String[] titles = new String[TITLES.length];
    for (int i = 0; i < TITLES.length; i++) {
      titles[i] = getString(TITLES[i]);
    }
    // The adapter keeps the titles in array order, so a row's position equals its index in both
    // arrays.
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(this);
    setContentView(list);
    setToolbarTitle(R.string.app_name);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // A row beyond the end of SCREENS would throw ArrayIndexOutOfBoundsException here.
    startActivity(new Intent(this, SCREENS[position]));
  }
}
