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
  };

  @Override
  protected void setContentView() {
    ListView list = new ListView(this);
    list.setId(R.id.screens);
    String[] titles = new String[TITLES.length];
    for (int i = 0; i < TITLES.length; i++) {
      titles[i] = getString(TITLES[i]);
    }
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(this);
    setContentView(list);
    setToolbarTitle(R.string.app_name);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    startActivity(new Intent(this, SCREENS[position]));
  }
}
