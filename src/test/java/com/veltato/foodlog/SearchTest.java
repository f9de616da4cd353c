/*
 * Robolectric tests that drive SearchActivity's form by clicking its widgets, then build whichever
 * activity its search starts (ResultsListActivity, DateSelectActivity) from the captured intent
 * and check what that activity finds. setUp saves two foods and four entries through the
 * ContentResolver, so every test begins with the same data. The helpers click a widget, call
 * idle(), then read back the next started intent or the adapter's rows. Assertions come only after
 * idle(), because search results appear only once queued looper work has run. Later steps of a
 * test depend on the state left by earlier ones.
 */
package com.veltato.foodlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.foodlog.data.Food;
import app.foodlog.data.FoodEntry;
import app.messagedialog.MessageDialogFragment;

import hirondelle.date4j.DateTime;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
  ContentResolver cr;

  @Before
  public void setUp() throws Exception {
    AppHost.installProviders();
    // commit() rather than apply(), so the flag is already written when MainActivity is built in a
    // test.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .edit().putBoolean(MainActivity.WELCOME_DONT_SHOW_PREF, true).commit();
    // Taken after installProviders(), so the saves below go through the providers it registers.
    cr = RuntimeEnvironment.getApplication().getContentResolver();
    for (String name : new String[] {"Apple", "Bread"}) {
      Food f = new Food();
      f.setName(name);
      f.setNotes("");
      // A failed save stops setUp, so no test runs against partial data.
      assertTrue(f.save(cr));
    }
    // March 2026: 10 apple, 11 apple+bread, 11 bread, 12 apple (outside the range 10..11).
    entry(10, "apple morning", "Apple");
    entry(11, "lunch", "Apple", "Bread");
    entry(11, "toast", "Bread");
    entry(12, "late apple", "Apple");
  }

  /**
   * Gives noon of the day in the default time zone, in epoch seconds.
   */
  static long at(int day) {
    Calendar c = Calendar.getInstance();
    c.set(2026, Calendar.MARCH, day, 12, 0, 0);
    // Calendar.set keeps the current milliseconds, and dividing by 1000 drops them, so at(10)
    // gives the same whole second on every call.
    return c.getTimeInMillis() / 1000L;
  }

  void entry(int day, String notes, String... foods) {
    FoodEntry e = new FoodEntry();
    e.setTime(at(day));
    e.setNotes(notes);
    for (String food : foods) e.addFood(new FoodEntry.Food(0, food, "", 1));
    assertTrue(e.save(cr));
  }

  /**
   * Drains the main looper ten times with 50 ms sleeps between, about half a second in all, so
   * work that posts back to it late is still run. The last drain runs whatever arrived during the
   * final sleep. An interrupt returns at once and skips that drain.
   */
  static void idle() {
    for (int i = 0; i < 10; i++) {
      ShadowLooper.idleMainLooper();
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        return;
      }
    }
    ShadowLooper.idleMainLooper();
  }

  SearchActivity openSearch(Intent intent) {
    SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    idle();
    return search;
  }

  /**
   * Starts the search through MainActivity's button and replays the intent it sends, so the extras
   * MainActivity adds are part of the test.
   */
  SearchActivity searchFromMain() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.main_search_button).performClick();
    return openSearch(shadowOf(main).getNextStartedActivity());
  }

  /** Picks a March 2026 day with the start or end date button's picker. */
  static void pickDate(SearchActivity s, int buttonId, int day) {
    s.findViewById(buttonId).performClick();
    // Reads the picker back as the newest dialog, so the click above must be what opened it.
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateDate(2026, Calendar.MARCH, day);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  /** Date range March 10 to 11. */
  static void pickRange(SearchActivity s) {
    // The box is checked before any date is picked. Start is picked before end because an end
    // earlier than the start moves the start (see formRefusesIncompleteSearches); 10 then 11
    // leaves both as picked.
    s.findViewById(R.id.dateRangeChkBox).performClick();
    pickDate(s, R.id.startDateBtn, 10);
    pickDate(s, R.id.endDateBtn, 11);
  }

  static void fillDatesAndFood(SearchActivity s) {
    pickRange(s);
    s.findViewById(R.id.foodsChkBox).performClick();
    // addBtn adds row 0, whose first cell is the food EditText filled below.
    s.findViewById(R.id.addBtn).performClick();
    TableLayout table = s.findViewById(R.id.foodTable);
    ((EditText) ((TableRow) table.getChildAt(0)).getChildAt(0)).setText("Apple");
  }

  static Intent search(SearchActivity s, int outputId) {
    // An outputId of 0 leaves the output choice untouched, which lets a test reach the "choose
    // results method" refusal.
    if (outputId != 0) s.findViewById(outputId).performClick();
    s.findViewById(R.id.searchBtn).performClick();
    idle();
    // Null when the form refuses. getNextStartedActivity also consumes the intent, so each search
    // is read once.
    return shadowOf(s).getNextStartedActivity();
  }

  static TreeSet<String> listed(ResultsListActivity results) {
    // Rows are built from the adapter, so every item is counted, not only rows that are laid out.
    ListView list = results.listFragment.getView().findViewById(R.id.listView1);
    // A TreeSet ignores order but merges equal notes, so two matches with the same notes count
    // once.
    TreeSet<String> notes = new TreeSet<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      notes.add(((TextView) row.findViewById(R.id.notesTV)).getText().toString());
    }
    return notes;
  }

  @Test
  public void listSearchFromMainShowsExactlyTheMatches() {
    SearchActivity s = searchFromMain();
    fillDatesAndFood(s);
    Intent sent = search(s, R.id.showListRdBtn);
    assertEquals(ResultsListActivity.class.getName(), sent.getComponent().getClassName());

    ActivityController<ResultsListActivity> ctl =
        Robolectric.buildActivity(ResultsListActivity.class, sent).setup();
    idle();
    ResultsListActivity results = ctl.get();
    assertTrue(((TextView) results.findViewById(R.id.searchTermsTV)).getText().toString()
        .contains("Apple"));
    // Range 10..11 with Apple: "apple morning" (10) and "lunch" (11). "toast" has only Bread, and
    // "late apple" falls on the 12th.
    assertEquals(set("apple morning", "lunch"), listed(results));

    // A match opened in the editor and saved: the results run the search again.
    ListView list = results.listFragment.getView().findViewById(R.id.listView1);
    int pos = rowOf(list, "apple morning");
    list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    Intent edit = shadowOf(results).getNextStartedActivity();
    assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
    // Results is paused and stopped before the editor is built, as it would be when the editor
    // covers it.
    ctl.pause().stop();
    EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
    idle();
    ((EditText) editor.findViewById(R.id.notes_et)).setText("apple brunch");
    editor.findViewById(R.id.save_btn).performClick();
    idle();
    assertTrue(editor.isFinishing());
    // Hands the editor's result code and intent back to results before it restarts.
    shadowOf(results).receiveResult(edit, shadowOf(editor).getResultCode(),
        shadowOf(editor).getResultIntent());
    ctl.restart().resume();
    idle();
    assertEquals(set("apple brunch", "lunch"), listed(results));

    // A match deleted from the list: the search runs again and finds what the DB now holds.
    entry(10, "apple snack", "Apple");
    pos = rowOf(list, "lunch");
    list.getAdapter().getView(pos, null, list).findViewById(R.id.delEntryBtn).performClick();
    idle();
    MessageDialogFragment confirm = (MessageDialogFragment) results.getSupportFragmentManager()
        .findFragmentByTag("delete-confirm");
    ((android.app.AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    idle();
    // "lunch" is gone and "apple snack" (10th, Apple) has joined "apple brunch".
    assertEquals(set("apple brunch", "apple snack"), listed(results));
  }

  static TreeSet<String> set(String... notes) {
    return new TreeSet<>(Arrays.asList(notes));
  }

  static int rowOf(ListView list, String notes) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      if (notes.equals(((TextView) row.findViewById(R.id.notesTV)).getText().toString())) return i;
    }
    // The message is the missing notes text.
    throw new AssertionError(notes);
  }

  @Test
  public void calendarSearchFromAFoodColoursOnlyMatchingDays() {
    // The food list's "search entries" button on the Apple row.
    Intent foodSearch = new Intent(RuntimeEnvironment.getApplication(), FoodsActivity.class)
        .putExtra(FoodsActivity.KEY_SEARCH_TYPE, 1).putExtra(FoodsActivity.KEY_SEARCH_VAL, "Apple");
    FoodsActivity foods = Robolectric.buildActivity(FoodsActivity.class, foodSearch).setup().get();
    idle();
    ListView foodList = foods.findViewById(R.id.foodResultsList);
    // Row 0 is taken to be Apple, the only food matching the search value.
    foodList.getAdapter().getView(0, null, foodList).findViewById(R.id.srchFoodBtn).performClick();
    SearchActivity s = openSearch(shadowOf(foods).getNextStartedActivity());
    TableLayout table = s.findViewById(R.id.foodTable);
    // Typed as "Apple", it reaches the form as "apple".
    assertEquals("apple",
        ((EditText) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());
    pickRange(s);
    Intent sent = search(s, R.id.showCalendarRdBtn);
    assertEquals(DateSelectActivity.class.getName(), sent.getComponent().getClassName());

    DateSelectActivity cal = Robolectric.buildActivity(DateSelectActivity.class, sent).setup().get();
    idle();
    // Only coloured days appear as keys, so the 12th, Apple but outside the range, must be absent.
    Map<DateTime, Drawable> bg = cal.calendarFragment.getBackgroundForDateTimeMap();
    TreeSet<Integer> days = new TreeSet<>();
    for (DateTime d : bg.keySet()) days.add(d.getDay());
    assertEquals(new TreeSet<>(Arrays.asList(10, 11)), days);
    // The 2 here counts both the two matching entries and the two days, so this check does not
    // tell those apart.
    assertTrue(((TextView) cal.findViewById(R.id.resultsTV)).getText().toString()
        .startsWith(cal.getResources().getQuantityString(R.plurals.found, 2, 2)));
  }

  static String refusal(SearchActivity s) {
    MessageDialogFragment dlg = (MessageDialogFragment) s.getSupportFragmentManager()
        .findFragmentByTag("search_error");
    assertNotNull(dlg);
    String msg = ((TextView) dlg.getDialog().findViewById(android.R.id.message)).getText().toString();
    // Dismissing and idling removes the fragment, so the next refusal is not read from this stale
    // dialog.
    dlg.dismiss();
    idle();
    return msg;
  }

  @Test
  public void formRefusesIncompleteSearches() {
    SearchActivity s = searchFromMain();
    // No output chosen.
    assertNull(search(s, 0));
    assertEquals(s.getString(R.string.choose_results_method), refusal(s));
    // Output chosen, no criteria.
    assertNull(search(s, R.id.showListRdBtn));
    assertEquals(s.getString(R.string.no_criteria), refusal(s));
    // Date range checked but no dates picked.
    s.findViewById(R.id.dateRangeChkBox).performClick();
    assertNull(search(s, R.id.showListRdBtn));
    assertEquals(s.getString(R.string.search_dates_error), refusal(s));
    // An end before the start moves the start back to it.
    pickDate(s, R.id.startDateBtn, 12);
    // The end, 9, is before the start, 12, so the start becomes 9 as well.
    pickDate(s, R.id.endDateBtn, 9);
    assertEquals(((Button) s.findViewById(R.id.endDateBtn)).getText(),
        ((Button) s.findViewById(R.id.startDateBtn)).getText());
    Intent sent = search(s, R.id.showListRdBtn);
    assertEquals(9, sent.getIntExtra("start_day", 0));
    assertEquals(9, sent.getIntExtra("end_day", 0));
  }

  @Test
  public void notesSearchFindsEntriesByNotes() {
    SearchActivity s = searchFromMain();
    s.findViewById(R.id.notesChkBox).performClick();
    ((EditText) s.findViewById(R.id.entryNotes)).setText("  apple ");
    Intent sent = search(s, R.id.showListRdBtn);
    assertEquals("apple", sent.getStringExtra("notes"));
    ResultsListActivity results =
        Robolectric.buildActivity(ResultsListActivity.class, sent).setup().get();
    idle();
    assertEquals(set("apple morning", "late apple"), listed(results));

    // A time-zone change (the system broadcast, event 21) runs the search again.
    entry(12, "apple tea", "Apple");
    results.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED)
        .putExtra(FLBroadcastReceiver.TIME_ZONE_KEY, "Europe/Paris"));
    idle();
    assertEquals(set("apple morning", "apple tea", "late apple"), listed(results));
  }
}
