package com.veltato.foodlog;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithTheAppName() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    TextView title = activity.findViewById(R.id.main_title);
    assertEquals(activity.getString(R.string.app_name), title.getText().toString());
  }
}
