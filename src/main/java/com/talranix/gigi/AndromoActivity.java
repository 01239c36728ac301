package com.talranix.gigi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the setContentView() hook, shows the
 * toolbar (the action bar) and navigates Up to the first class that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null && isToolbarEnabled() && isParentReachable()) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  protected abstract void setContentView();

  public void setToolbarTitle(int resId) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(resId);
    }
  }

  /**
   * -1 for either colour means the swatch gave none.
   */
  protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
  }

  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems) {
    return super.onCreateOptionsMenu(menu);
  }

  public void onDelayedAdLoad() {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      try {
        Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        return true;
      } catch (ClassNotFoundException e) {
        return false;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  protected String getActivityTitleForAnalytics() {
    return getTitle().toString();
  }

  protected String getActivityTypeForAnalytics() {
    return "";
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Checks whether an activity's first parent in the ActionBar is reachable: it names a class
   * that this app holds.
   */
  public static class ParentReachabilityChecker {

    public boolean isReachable(Activity activity, String theme) {
      String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
      try {
        return parents.length > 0 && Activity.class.isAssignableFrom(Class.forName(parents[0]));
      } catch (ClassNotFoundException e) {
        return false;
      }
    }
  }
}
