/*
 * Robolectric tests that start the app's main screen and go into the entry editor, the calendar
 * and the settings screen. They check that help mode swaps a control's action for a help dialog,
 * that the settings save the calorie goal and limit and refuse a limit below the goal, and that
 * the ads checkbox follows the consent state only while its screen is alive. startApp prepares
 * every test so the main screen opens with no welcome dialog. open() turns a main-screen button
 * into a running target screen by replaying the intent that the click recorded.
 */
package com.veltato.foodlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.PersonalInfoManager;

import app.foodlog.data.AppUtil;
import app.foodlog.data.HelpDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpAndSettingsTest {
  private MainActivity main;

  @Before
  public void startApp() throws Exception {
    AppHost.installProviders();
    // The don't-show flag is written before MainActivity is built, so the welcome dialog is never
    // added and cannot sit in front of the buttons and dialogs the tests look up.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .edit().putBoolean(MainActivity.WELCOME_DONT_SHOW_PREF, true).commit();
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Robolectric records startActivity instead of launching the screen, so the recorded intent is
   * checked against cls and then fed to a new controller, which gives the target the same extras.
   * Idling the looper runs posted work such as fragment transactions before the caller asserts
   * anything.
   */
  private <T extends android.app.Activity> ActivityController<T> open(int button, Class<T> cls) {
    main.findViewById(button).performClick();
    Intent started = shadowOf(main).getNextStartedActivity();
    assertEquals(cls.getName(), started.getComponent().getClassName());
    ActivityController<T> screen = Robolectric.buildActivity(cls, started).setup();
    ShadowLooper.idleMainLooper();
    return screen;
  }

  /**
   * Returns null when no fragment has the tag, so assertNotNull can tell a dialog that never
   * opened from one that did.
   */
  private static Dialog dialog(FragmentActivity activity, String tag) {
    DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    return f == null ? null : f.getDialog();
  }

  /**
   * Throws NullPointerException when the dialog is null or has no standard message view, which
   * makes a missing help dialog fail the test.
   */
  private static String message(Dialog dialog) {
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  @Test
  public void helpModeInEntryEditorShowsHelpInsteadOfActing() {
    ActivityController<EditActivity> screen = open(R.id.new_entry_button, EditActivity.class);
    EditActivity edit = screen.get();
    TableLayout foods = edit.findViewById(R.id.foodTable);
    // Row count before any click; later clicks are measured against it to show whether the add
    // action really ran.
    int rows = foods.getChildCount();

    shadowOf(edit).clickMenuItem(R.id.action_help);
    ShadowLooper.idleMainLooper();
    assertEquals(edit.getString(R.string.title_activity_edit_help), edit.getSupportActionBar().getTitle());
    assertNotNull(dialog(edit, "generalHelpDialog"));

    // In help mode this click only shows the button's help, so the row count below must stay
    // unchanged.
    edit.findViewById(R.id.add_btn).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("Adds a row for another food to the entry.",
        message(dialog(edit, HelpDialog.HELP_FRAGMENT_TAG)));
    assertEquals(rows, foods.getChildCount());

    // Help mode and the open help dialog survive re-creation; "More help" still opens the manual
    // at the control's anchor.
    screen.recreate();
    ShadowLooper.idleMainLooper();
    edit = screen.get();
    // The old views belong to the destroyed instance, so the table is fetched again from the
    // re-created activity.
    foods = edit.findViewById(R.id.foodTable);
    assertEquals(edit.getString(R.string.title_activity_edit_help), edit.getSupportActionBar().getTitle());
    ((AlertDialog) dialog(edit, HelpDialog.HELP_FRAGMENT_TAG))
        .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    Intent manual = shadowOf(edit).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, manual.getAction());
    // The data string is also the assertion message, so a failure prints the URL that was actually
    // built.
    assertTrue(manual.getDataString(), manual.getDataString().endsWith("/manual.html#entry-editor"));
    // After re-creation the click still adds no row, which shows that help mode was restored and
    // not only the title.
    edit.findViewById(R.id.add_btn).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(rows, foods.getChildCount());

    // The menu item turns help mode off: the button acts again.
    shadowOf(edit).clickMenuItem(R.id.action_help);
    ShadowLooper.idleMainLooper();
    assertEquals(edit.getString(R.string.title_activity_edit), edit.getSupportActionBar().getTitle());
    edit.findViewById(R.id.add_btn).performClick();
    ShadowLooper.idleMainLooper();
    // Help mode is off now, so the same click adds one row, for example 3 rows before and 4 after.
    assertEquals(rows + 1, foods.getChildCount());
  }

  @Test
  @Config(qualifiers = "small")
  public void calendarTabsShowTheirHelpAndDoNotPage() {
    DateSelectActivity calendar = open(R.id.calendar_button, DateSelectActivity.class).get();
    shadowOf(calendar).clickMenuItem(R.id.action_help);
    ShadowLooper.idleMainLooper();
    // A tap on the "Entries" tab label: in help mode the pager takes it and shows the tabs' help.
    long t = SystemClock.uptimeMillis();
    calendar.viewPager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 5, 0));
    calendar.viewPager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 5, 0));
    ShadowLooper.idleMainLooper();
    assertEquals("Touch Calendar or Entries, or swipe, to switch between the month view and the list of entries.",
        message(dialog(calendar, HelpDialog.HELP_FRAGMENT_TAG)));
    // Still on the first page: in help mode the tap does not switch tabs.
    assertEquals(0, calendar.viewPager.getCurrentItem());
  }


  /**
   * Can return null before the fragment is attached; open() idles the looper first, so the
   * fragment is in place here.
   */
  private static PreferenceFragmentCompat settingsFragment(SettingsActivity settings) {
    return (PreferenceFragmentCompat) settings.getSupportFragmentManager()
        .findFragmentById(R.id.settings_container);
  }

  /** Types a value into the preference's own dialog and presses OK, as a user does. */
  private static void enter(SettingsActivity settings, EditTextPreference pref, String value) {
    pref.performClick();
    ShadowLooper.idleMainLooper();
    // This is the tag under which the preference library adds its edit dialog fragment.
    androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog)
        dialog(settings, "androidx.preference.PreferenceFragment.DIALOG");
    ((EditText) d.findViewById(android.R.id.edit)).setText(value);
    // The positive button stores the value through the preference, which runs any change checks
    // the screen sets up.
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void settingsSavesGoalAndLimitAndRefusesALimitBelowTheGoal() {
    SettingsActivity settings = open(R.id.settings_button, SettingsActivity.class).get();
    PreferenceFragmentCompat f = settingsFragment(settings);
    EditTextPreference goal = f.findPreference(settings.getString(R.string.normal_cal_pref_key));
    EditTextPreference high = f.findPreference(settings.getString(R.string.high_cal_pref_key));

    enter(settings, goal, "2000");
    enter(settings, high, "2500");
    Context context = RuntimeEnvironment.getApplication();
    // Filled in place by loadCalorieLimits: slot 0 holds the goal and slot 1 the high limit.
    int[] limits = new int[2];
    AppUtil.loadCalorieLimits(context, limits);
    assertEquals(2000, limits[0]);
    assertEquals(2500, limits[1]);
    assertTrue(goal.getSummary().toString().endsWith("2000"));
    assertTrue(high.getSummary().toString().endsWith("2500"));

    // 1500 is below the stored goal of 2000, so an error dialog tagged "preferror" appears and the
    // stored limit stays 2500.
    enter(settings, high, "1500");
    assertEquals(settings.getString(R.string.high_cal_too_low), message(dialog(settings, "preferror")));
    AppUtil.loadCalorieLimits(context, limits);
    assertEquals(2500, limits[1]);

    // The menu's help item opens the online manual at the settings section.
    shadowOf(settings).clickMenuItem(R.id.action_help);
    Intent manual = shadowOf(settings).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, manual.getAction());
    assertTrue(manual.getDataString(), manual.getDataString().endsWith("/manual.html#settings"));
  }

  @Test
  public void adsCheckboxFollowsTheConsent() {
    // The consent manager is shared across the process, so every screen below reads and changes
    // the same state.
    PersonalInfoManager consent = MoPub.getPersonalInformationManager();
    ActivityController<SettingsActivity> first = open(R.id.settings_button, SettingsActivity.class);
    SettingsActivity settings = first.get();
    CheckBoxPreference ads = settingsFragment(settings)
        .findPreference(settings.getString(R.string.pers_ads_pref_key));
    // The checkbox can only be used once the consent status is known, whatever that status is.
    assertEquals(consent.getPersonalInfoConsentStatus() != ConsentStatus.UNKNOWN, ads.isEnabled());

    // No looper idling happens between these calls, so the checkbox must be updated at the moment
    // the consent changes.
    consent.grantConsent();
    assertTrue(ads.isChecked());
    consent.revokeConsent();
    assertFalse(ads.isChecked());

    // A closed screen no longer follows the consent.
    settings.finish();
    // Going through to destroy lets the screen stop listening; after that, granting consent leaves
    // the old checkbox unchecked.
    first.pause().stop().destroy();
    consent.grantConsent();
    assertFalse(ads.isChecked());
    // A new screen reads the current status, which is granted, so its checkbox starts enabled and
    // checked.
    SettingsActivity next = open(R.id.settings_button, SettingsActivity.class).get();
    CheckBoxPreference reopened = settingsFragment(next)
        .findPreference(next.getString(R.string.pers_ads_pref_key));
    assertTrue(reopened.isEnabled());
    assertTrue(reopened.isChecked());
    // A tap asks for the consent dialog (which the stand-in cannot load); the box does not change.
    reopened.performClick();
    assertTrue(reopened.isChecked());
    consent.revokeConsent();
    // The new screen follows the consent while it lives, just as the first one did.
    assertFalse(reopened.isChecked());
  }
}
