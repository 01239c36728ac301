package com.talranix.gigi;

import android.app.Activity;
import java.util.Arrays;
import java.util.Collection;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * The jobs of the screens written for the helpers and managers that had no screen: the list, a
 * tapped track playing, and track info through the screen's own helpers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WrittenScreenTest extends ScreenTestBase {

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        {Audio488293.class},
        {Audio488317.class},
        {Audio488326.class},
        {Audio488339.class},
        {Audio488374.class},
    });
  }

  public WrittenScreenTest(Class<? extends Activity> screen) {
    super(screen);
  }
}
