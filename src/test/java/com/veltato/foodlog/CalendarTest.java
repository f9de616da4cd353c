/*
 * Robolectric tests of DateSelectActivity, driven through its UI. Each test opens it from
 * MainActivity's calendar button, then taps grid cells, menu items and dialog buttons. It checks
 * day colours, listed entries, started intents, database rows and the written report. setUp stores
 * calorie goals and an apple food, then logs entries on fixed days of the month and records their
 * ids by day. day() turns a day number into a time in the month field, which one test moves to
 * March 2026. idle drains background work after each step that starts some.
 */
package com.veltato.foodlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.foodlog.data.EditorLock;
import app.foodlog.data.Food;
import app.foodlog.data.FoodEntry;
import app.messagedialog.MessageDialogFragment;

import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CalendarHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
  Context context;
  ContentResolver cr;
  /**
   * Entry ids indexed by day of month, as entry stores them. A later entry on the same day
   * overwrites the id, so day 7 keeps "seven b".
   */
  long[] ids = new long[10];
  ActivityController<DateSelectActivity> controller;
  /** The month of the days given by number: the current one unless a test moves it. */
  Calendar month = Calendar.getInstance();

  /** Goal 2000, limit 3000; entries of 100-calorie apples on days 2, 5 (1000), 6 (2500), 7 (3500). */
  @Before
  public void setUp() throws Exception {
    AppHost.installProviders();
    context = RuntimeEnvironment.getApplication();
    cr = context.getContentResolver();
    // commit writes synchronously, so the values are stored before any activity is built. The
    // don't-show flag also keeps the welcome dialog from covering MainActivity.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean(MainActivity.WELCOME_DONT_SHOW_PREF, true)
        .putString(context.getString(R.string.normal_cal_pref_key), "2000")
        .putString(context.getString(R.string.high_cal_pref_key), "3000").commit();
    Food apple = new Food();
    apple.setName("Apple");
    apple.setNotes("");
    apple.setCaloriesEnabled(true);
    apple.setCalories(100);
    assertTrue(apple.save(cr));
    // Calories are servings times 100. Day 5: 10 servings make 1000. Day 6: 25 make 2500. Day 7:
    // 20 + 15 make 2000 + 1500 = 3500.
    entry(2, 9, "two", 1);
    entry(5, 12, "five", 10);
    entry(6, 12, "six", 25);
    entry(7, 9, "seven a", 20);
    entry(7, 18, "seven b", 15);
  }

  void entry(int dom, int hour, String notes, double servings) {
    FoodEntry e = new FoodEntry();
    // setTime is given seconds since the epoch, hence the division of the millisecond time.
    e.setTime(day(dom, hour).getTimeInMillis() / 1000L);
    e.setNotes(notes);
    e.addFood(new FoodEntry.Food(0, "Apple", "", servings));
    assertTrue(e.save(cr));
    ids[dom] = e.getEntryId();
  }

  Calendar day(int dom, int hour) {
    // Cloned so month keeps its own day. The fields are set in local time, in whatever zone is the
    // default at the call.
    Calendar c = (Calendar) month.clone();
    c.set(Calendar.DAY_OF_MONTH, dom);
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c;
  }

  /** Loaders and AsyncTasks run on threads and post back to the main looper. */
  static void idle() throws InterruptedException {
    // Ten rounds of a 50 ms sleep and a looper drain give background threads about half a second
    // to post their results.
    for (int i = 0; i < 10; i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
  }

  /** Opens the calendar as a user does: MainActivity's "calendar" button. */
  DateSelectActivity openCalendar() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.calendar_button).performClick();
    // The intent MainActivity started is replayed, so DateSelectActivity gets the same extras a
    // user's tap gives it.
    Intent started = shadowOf(main).getNextStartedActivity();
    controller = Robolectric.buildActivity(DateSelectActivity.class, started).setup();
    idle();
    return controller.get();
  }

  /** The shown month's grid and the position of day dom in it. */
  static GridView grid(DateSelectActivity a) {
    // Caldroid's pager reuses four month pages, so the current item modulo 4 picks the fragment
    // showing the month.
    int page = a.calendarFragment.getDateViewPager().getCurrentItem() % 4;
    return a.calendarFragment.getFragments().get(page).getGridView();
  }

  int position(GridView grid, int dom) {
    // Finds the cell by matching midnight of day dom in the adapter's date list; the result is -1
    // if that day is not in the grid.
    return ((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList()
        .indexOf(CalendarHelper.convertDateToDateTime(day(dom, 0).getTime()));
  }

  void tap(DateSelectActivity a, int dom, boolean longPress) throws Exception {
    GridView grid = grid(a);
    int pos = position(grid, dom);
    // The click listener is called directly with a fresh view from the adapter, so the grid need
    // not be laid out.
    View cell = grid.getAdapter().getView(pos, null, grid);
    if (longPress)
      grid.getOnItemLongClickListener().onItemLongClick(grid, cell, pos, 0);
    else
      grid.getOnItemClickListener().onItemClick(grid, cell, pos, 0);
    idle();
  }

  int dayColour(DateSelectActivity a, int dom) {
    GridView grid = grid(a);
    View cell = grid.getAdapter().getView(position(grid, dom), null, grid);
    // Each day cell's background is a plain ColorDrawable; the cast fails if it is not.
    return ((ColorDrawable) cell.getBackground()).getColor();
  }

  static void clickButton(DateSelectActivity a, String tag, int which) throws Exception {
    MessageDialogFragment dialog =
        (MessageDialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    assertNotNull(tag, dialog);
    ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
    idle();
  }

  static String message(DateSelectActivity a, String tag) {
    MessageDialogFragment dialog =
        (MessageDialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    assertNotNull(tag, dialog);
    return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
  }

  @Test
  public void calendarColoursDaysAndListsADaysEntries() throws Exception {
    DateSelectActivity a = openCalendar();
    // Day 5's 1000 is under the 2000 goal (green). Day 6's 2500 lies between goal and limit
    // (yellow). Day 7's 3500 is over the 3000 limit (red).
    assertEquals(context.getColor(R.color.green_date_color), dayColour(a, 5));
    assertEquals(context.getColor(R.color.yellow_date_color), dayColour(a, 6));
    assertEquals(context.getColor(R.color.red_date_color), dayColour(a, 7));

    tap(a, 7, false);
    ListView list = a.entryListFragment.getView().findViewById(R.id.listView1);
    // Both of day 7's entries. Row 1 is the 18:00 one, whose 15 apples make 1500 calories.
    assertEquals(2, list.getAdapter().getCount());
    View row = list.getAdapter().getView(1, null, list);
    assertEquals("seven b", ((TextView) row.findViewById(R.id.notesTV)).getText().toString());
    String details = ((TextView) row.findViewById(R.id.detailsTV)).getText().toString();
    assertTrue(details, details.contains("apple") && details.contains("1500"));
    list.performItemClick(row, 1, 0);
    Intent edit = shadowOf(a).getNextStartedActivity();
    assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
    // EditActivity receives the tapped entry's id under "entry_id".
    assertEquals(ids[7], edit.getLongExtra("entry_id", 0));

    // Day 9 has no entries, so the tap opens a new entry for that day rather than a list.
    tap(a, 9, false);
    edit = shadowOf(a).getNextStartedActivity();
    assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
    assertEquals(9, edit.getIntExtra("date_dom", 0));

    // The system's time-zone broadcast reaches the calendar through FLBroadcastReceiver.
    a.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED)
        .putExtra(Intent.EXTRA_TIMEZONE, "Europe/Paris"));
    idle();
    clickButton(a, DateSelectActivity.TZ_CHANGED_TAG, DialogInterface.BUTTON_POSITIVE);
    // Confirming the dialog recreates the activity, so the controller now holds a new instance.
    assertTrue(controller.get() != a);
  }

  @Test
  public void bulkDeleteRemovesEntriesBeforeTheDayUnlessOneIsOpen() throws Exception {
    DateSelectActivity a = openCalendar();
    // Day 6 becomes the selected day; bulk delete removes the entries before it, those of days 2
    // and 5.
    tap(a, 6, false);
    // An editor lock on day 5's entry blocks the first attempt, which only shows the
    // "bulk-del-denied" dialog.
    EditorLock.getInstance(a).tryLockEdit(ids[5]);
    a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_bulkdel));
    idle();
    clickButton(a, "bulk-del-denied", DialogInterface.BUTTON_POSITIVE);

    EditorLock.getInstance(a).unlockEdit(ids[5]);
    a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_bulkdel));
    idle();
    clickButton(a, DateSelectActivity.BULK_DELETE_CONFIRM_TAG, DialogInterface.BUTTON_POSITIVE);
    idle();
    Cursor c = cr.query(FoodLogProvider.ENTRY_URI, new String[] {"entry_notes"}, null, null,
        "entry_time");
    StringBuilder left = new StringBuilder();
    while (c.moveToNext())
      left.append(c.getString(0)).append(';');
    c.close();
    // Days 2 and 5 are gone, while day 6 itself and later days remain.
    assertEquals("six;seven a;seven b;", left.toString());
    // The activity's in-memory map drops day 5 as well.
    assertFalse(a.entriesByDate.containsKey(day(5, 0).getTime()));
  }

  /** Over 7-9 March 2026 in New York, across the switch to summer time on the 8th. */
  @Test
  public void averageAndReportCoverTheSelectedRange() throws Exception {
    // The report is written to external storage, so it must look mounted. A registered text/html
    // viewer gives the report's view intent an activity to resolve to.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Html");
    shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
    IntentFilter html = new IntentFilter(Intent.ACTION_VIEW);
    html.addCategory(Intent.CATEGORY_DEFAULT);
    html.addDataType("text/html");
    shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, html);
    TimeZone zone = TimeZone.getDefault();
    // Set before any Calendar is made and restored in finally, so later tests run in the usual
    // zone.
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    try {
      month = Calendar.getInstance();
      // Moves month to March 2026 so day() builds times in that month; day() then sets the hour
      // and clears the smaller fields.
      month.set(2026, Calendar.MARCH, 1);
      entry(7, 12, "seventh", 10);
      entry(8, 12, "eighth", 10);
      entry(9, 12, "ninth", 10);
      DateSelectActivity a = openCalendar();
      // Tapping the month title opens the month and year picker. Choosing March 2026 moves the
      // grid there from the current month.
      a.calendarFragment.getMonthTitleTextView().performClick();
      idle();
      Dialog pick = ((MessageDialogFragment) a.getSupportFragmentManager()
          .findFragmentByTag(DateSelectActivity.MON_YEAR_DIALOG_TAG)).getDialog();
      ((Spinner) pick.findViewById(R.id.monthSpinner)).setSelection(Calendar.MARCH);
      ((NumberPicker) pick.findViewById(R.id.yearNumPicker)).setValue(2026);
      clickButton(a, DateSelectActivity.MON_YEAR_DIALOG_TAG, DialogInterface.BUTTON_POSITIVE);

      // A tap followed by a long press selects days 7 to 9 as a range.
      tap(a, 7, false);
      tap(a, 9, true);
      a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_average));
      idle();
      // Each day has 10 apples, 1000 calories, so three calendar days average 1000 even though the
      // 8th is only 23 hours long.
      assertEquals("Average daily calories: 1000", message(a, DateSelectActivity.AVERAGE_TAG));
      clickButton(a, DateSelectActivity.AVERAGE_TAG, DialogInterface.BUTTON_POSITIVE);

      tap(a, 7, false);
      // The range is now 7 to 8 only, so the report must leave out the ninth.
      tap(a, 8, true);
      a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_gen_report));
      controller.recreate(); // turned while the report is made: the new screen finishes it
      a = controller.get();
      idle();
      File report = new File(a.getExternalFilesDir(null), DateSelectActivity.REPORT_FILE_NAME);
      String text = new String(Files.readAllBytes(report.toPath()));
      assertTrue(text, text.contains("seventh") && text.contains("eighth")
          && text.contains("<td>apple</td>"));
      assertFalse(text, text.contains("ninth"));
      Intent view = shadowOf(a).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals("text/html", view.getType());
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  /** Every day of the shown month's six-row grid can be seen and tapped, on a small and a phone screen. */
  @Test
  public void theWholeMonthIsInsideTheCalendarPane() throws Exception {
    // Qualifiers give the screen's width and height in dp: one small screen, one phone-sized.
    for (String screen : new String[] {"w320dp-h470dp", "w411dp-h731dp"}) {
      RuntimeEnvironment.setQualifiers(screen);
      DateSelectActivity a = openCalendar();
      GridView grid = grid(a);
      // Six rows of seven days make 42 cells whatever the month.
      assertEquals(42, grid.getCount());
      // The last day's cell: its number, at the cell's centre, shows and takes a tap.
      View last = grid.getChildAt(41);
      Rect seen = new Rect();
      int[] at = new int[2];
      last.getLocationInWindow(at);
      // The visible rectangle must contain the cell's centre, so a last row clipped off the pane
      // fails.
      assertTrue(screen, last.getGlobalVisibleRect(seen)
          && seen.contains(at[0] + last.getWidth() / 2, at[1] + last.getHeight() / 2));
      // Each pass finishes and destroys its activity before the next screen size is tried.
      a.finish();
      controller.pause().stop().destroy();
    }
  }
}
