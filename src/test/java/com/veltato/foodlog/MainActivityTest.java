package com.veltato.foodlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.messagedialog.MessageDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithTheAppName() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    TextView title = activity.findViewById(R.id.main_title);
    assertEquals(activity.getString(R.string.app_name), title.getText().toString());
  }

  @Test
  public void welcomeDontShowAgainKeepsItHidden() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowLooper.idleMainLooper();
    MessageDialogFragment welcome = (MessageDialogFragment) activity.getSupportFragmentManager()
        .findFragmentByTag(MainActivity.WELCOME_TAG);
    assertNotNull(welcome);

    ((AlertDialog) welcome.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
        .getBoolean(MainActivity.WELCOME_DONT_SHOW_PREF, false));
    assertTrue(activity.welcomeDone);
    assertFalse(welcome.isAdded());

    MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowLooper.idleMainLooper();
    assertNull(next.getSupportFragmentManager().findFragmentByTag(MainActivity.WELCOME_TAG));
  }
}
