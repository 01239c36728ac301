/*
 * Launches the app for inspection rather than assertion. HomeActivity is built from the package's
 * launch intent. If the screen property names a class, its row in HomeActivity's list is clicked
 * and the screen is built from the intent that click started. After host.run() settles queued
 * work, print walks the view tree, then the decor view is laid out at 1080 by 1920 and drawn into
 * a PNG. NATIVE graphics mode makes Robolectric render real pixels.
 */
package com.talranix.gigi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, through the launcher's MAIN/LAUNCHER intent, and opens the
 * screen named by -Dscreen (a class name) if given. Prints the texts the screen shows and writes
 * target/screen.png. Run it with: mvn test -Dtest=StartApp [-Dscreen=Audio488291]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    try (AppHost host = new AppHost()) {
      Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
      HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
      Activity shown = home;
      String screen = System.getProperty("screen", "");
      if (!screen.isEmpty()) {
        // A bare name such as "Audio488291" becomes "com.talranix.gigi.Audio488291"; a name
        // containing a dot is used as it is.
        Class<?> type = Class.forName(screen.contains(".") ? screen : "com.talranix.gigi." + screen);
        ListView list = home.findViewById(R.id.screens);
        int position = Arrays.asList(HomeActivity.SCREENS).indexOf(type);
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        shown = Robolectric.buildActivity(type.asSubclass(Activity.class), opened).setup().get();
      }
      host.run();
      System.out.println("== " + shown.getTitle());
      View root = shown.getWindow().getDecorView();
      print(root);
      // EXACTLY specs force the view tree to the same 1080 by 1920 size as the bitmap it is drawn
      // into.
      root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, 1080, 1920);
      Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
        // The quality argument is ignored for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("== written target/screen.png");
    }
  }

  private static void print(View view) {
    // Only VISIBLE passes, so INVISIBLE and GONE views and everything under them are skipped.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Texts print in depth-first tree order, and empty TextViews are left out.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
