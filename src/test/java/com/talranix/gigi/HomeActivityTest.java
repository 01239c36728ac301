/*
 * Opens HomeActivity through the launcher intent of the package, so the manifest's launcher entry
 * is exercised, and checks that the screen list has one row for each entry in
 * HomeActivity.SCREENS.
 */
package com.talranix.gigi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

  @Test
  public void launcherIntentOpensTheScreenList() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.talranix.gigi");
    // getLaunchIntentForPackage returns null when no launcher activity is declared, so this fails
    // before any activity is built.
    assertNotNull(launch);
    HomeActivity home = (HomeActivity) Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
    ListView list = home.findViewById(R.id.screens);
    assertEquals(HomeActivity.SCREENS.length, list.getAdapter().getCount());
  }
}
