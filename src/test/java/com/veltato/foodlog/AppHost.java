/*
 * Test helpers for a Robolectric app process. installProviders clears FileProvider's path cache by
 * reflection and creates each manifest content provider whose class is in the app's package. rows
 * flattens a cursor into one string for assertions. Both test classes call installProviders in
 * their @Before, before any provider URI is used.
 */
package com.veltato.foodlog;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android does when the app's process starts and Robolectric leaves out: it creates the
 * manifest's content providers (FoodLogProvider sets its URIs in onCreate). A new process also
 * starts with FileProvider's cache of paths empty; Robolectric keeps it from an earlier test, whose
 * files directory is another one.
 */
public final class AppHost {
  private AppHost() {
  }

  public static void installProviders() throws Exception {
    // sCache is a private static field, which is why get(null) can read it.
    Field paths = FileProvider.class.getDeclaredField("sCache");
    paths.setAccessible(true);
    ((Map<?, ?>) paths.get(null)).clear();
    Context context = RuntimeEnvironment.getApplication();
    PackageInfo info = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
    for (ProviderInfo provider : info.providers) {
      // Only providers whose class names begin with the app's package name are created; providers
      // from other packages are skipped.
      if (provider.name.startsWith(context.getPackageName())) {
        Robolectric.setupContentProvider(
            Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
      }
    }
  }

  /** The cursor's rows, each "a|b|c;", for comparing what the database holds. */
  public static String rows(Cursor c) {
    StringBuilder sb = new StringBuilder();
    while (c.moveToNext()) {
      // A null column appends as "null": a row of 1, null and x gives "1|null|x;".
      for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : "|").append(c.getString(i));
      sb.append(';');
    }
    // The cursor is closed here, so callers pass a fresh query and do not use it afterwards.
    c.close();
    return sb.toString();
  }
}
