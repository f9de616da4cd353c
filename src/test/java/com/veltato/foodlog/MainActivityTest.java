/*
 * Robolectric tests of the main screen. They check that choosing "don't show again" on the welcome
 * dialog closes it and keeps it away on the next launch. They check that each main button starts
 * the right screen, with the right operation flag where one is needed, and that the screen reaches
 * the resumed state. They also check that the event signaller skips a listener that another
 * listener removes while notifications are being delivered.
 */
package com.veltato.foodlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;

import androidx.preference.PreferenceManager;

import app.foodlog.data.EventSignaller;
import app.messagedialog.MessageDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void welcomeDontShowAgainKeepsItHidden() {
    // No don't-show flag has been written yet, so the welcome dialog is added on the first start.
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

    // The second activity reads the same stored flag, so it adds no welcome fragment.
    MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowLooper.idleMainLooper();
    assertNull(next.getSupportFragmentManager().findFragmentByTag(MainActivity.WELCOME_TAG));
  }

  @Test
  public void eachButtonOpensItsScreen() throws Exception {
    AppHost.installProviders();
    PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
        .edit().putBoolean(MainActivity.WELCOME_DONT_SHOW_PREF, true).commit();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Each row holds a button id and a view id that the started screen must contain; 0 skips the
    // view check. classes and ops line up with these rows by index.
    int[][] screens = {
        {R.id.new_entry_button, R.id.save_btn},
        {R.id.calendar_button, com.caldroid.R.id.calendar_month_year_textview},
        {R.id.main_search_button, R.id.searchBtn},
        {R.id.foods_button, R.id.addNewFoodBtn},
        {R.id.export_button, 0},
        {R.id.import_button, 0},
        {R.id.merge_button, 0},
        {R.id.settings_button, android.R.id.list_container},
    };
    Class<?>[] classes = {EditActivity.class, DateSelectActivity.class, SearchActivity.class,
        FoodsActivity.class, ExportImportMergeActivity.class, ExportImportMergeActivity.class,
        ExportImportMergeActivity.class, SettingsActivity.class};
    // Export, import and merge all start one activity and differ only by the OPFLAG_KEY extra; 0
    // means no extra is checked.
    int[] ops = {0, 0, 0, 0, ExportImportMergeActivity.OP_EXPORT, ExportImportMergeActivity.OP_IMPORT,
        ExportImportMergeActivity.OP_MERGE, 0};
    for (int i = 0; i < screens.length; i++) {
      main.findViewById(screens[i][0]).performClick();
      Intent started = shadowOf(main).getNextStartedActivity();
      assertEquals(classes[i].getName(), started.getComponent().getClassName());
      if (ops[i] != 0)
        assertEquals(ops[i], started.getIntExtra(ExportImportMergeActivity.OPFLAG_KEY, 0));
      ActivityController<? extends Activity> screen =
          Robolectric.buildActivity(classes[i].asSubclass(Activity.class), started).setup();
      ShadowLooper.idleMainLooper();
      // The class's simple name is the assertion message, so a failure names the screen that did
      // not resume.
      assertEquals(classes[i].getSimpleName(), androidx.lifecycle.Lifecycle.State.RESUMED,
          ((androidx.lifecycle.LifecycleOwner) screen.get()).getLifecycle().getCurrentState());
      if (screens[i][1] != 0)
        assertNotNull(classes[i].getSimpleName(), screen.get().findViewById(screens[i][1]));
      // Each screen is finished and destroyed before the next button is tried, so only one target
      // screen is alive at a time.
      screen.get().finish();
      screen.pause().stop().destroy();
    }
  }

  @Test
  public void listenerRemovedWhileNotifyingIsSkipped() {
    EventSignaller s = EventSignaller.getInstance(RuntimeEnvironment.getApplication());
    int id = s.allocateId(1);
    s.createEvent("Test.Dismiss", id, MainActivity.WelcomeDlgListener.class, "onWelcomeDismissed", null);
    int[] calls = {0};
    // Each of the two listeners removes the other when it is called. Whichever runs first removes
    // the second, so exactly one call is expected.
    for (String name : new String[] {"a", "b"}) {
      String other = name.equals("a") ? "b" : "a";
      s.addListenerWithId(id, name, new MainActivity.WelcomeDlgListener() {
        public void onDontShowAgainClicked(Boolean b) {}
        public void onWelcomeDismissed() { calls[0]++; s.removeListener(other); }
      });
    }
    s.notifyListeners(id, null);
    assertEquals(1, calls[0]);
    // The signaller is obtained through getInstance, so the event and its id are removed to keep
    // them from reaching other tests.
    s.deleteEvent(id);
    s.removeEntryById(id);
  }
}
