/*
 * Resolves the app's launcher activity from the package manager's launch intent, builds it through
 * its whole setup, and runs the main looper once. It then prints the visible texts of its window,
 * and those of a dialog if one is showing. Last, it draws the decor view into a bitmap of its
 * laid-out size and saves it as a PNG. NATIVE graphics mode is what makes that drawing produce
 * real pixels under Robolectric. AppHost.installProviders() runs before the launcher is built.
 */
package com.veltato.foodlog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a launcher would, under Robolectric: not a test (the test command does not
 * run it). It prints the texts on the launcher activity's screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    AppHost.installProviders();
    android.content.Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    ShadowLooper.idleMainLooper();
    View root = activity.getWindow().getDecorView();
    System.out.println("Screen of " + launcher.getSimpleName() + ":");
    printTexts(root);
    // Only the newest dialog is inspected, and isShowing() is checked because a dismissed dialog
    // can still be the newest.
    android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("Dialog over it:");
      printTexts(dialog.getWindow().getDecorView());
    }
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File png = new File("target/screen.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality argument of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Wrote " + png.getAbsolutePath());
  }

  private static void printTexts(View view) {
    // Any view not VISIBLE, whether INVISIBLE or GONE, hides its whole subtree, even children that
    // are themselves visible.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Any TextView subclass, such as a Button, is printed too. Empty texts are skipped.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}
