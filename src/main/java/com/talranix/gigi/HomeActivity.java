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
      Audio488335.class,
      Audio488336.class,
  };

  static final int[] TITLES = {
      R.string.Audio488335_activity_title,
      R.string.Audio488336_activity_title,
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
