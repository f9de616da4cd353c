/*
 * Robolectric tests of EditActivity, worked through its views: adding food rows, saving,
 * validation dialogs, the unsaved-changes prompt, read-only locking, saving the time zone, and
 * templates loaded and deleted through FileChooserActivity. Each test starts with freshly
 * installed providers and no EditorLock instance, and reads its results back from
 * FoodLogProvider's URIs. Helpers open the activity on a date or an entry id, fill table rows by
 * position and press dialog buttons. idle runs between steps so that loader results arrive.
 */
package com.veltato.foodlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.foodlog.data.EditorLock;
import app.foodlog.data.EntryDataLoader;
import app.foodlog.data.EntryEditorFragment;
import app.foodlog.data.EntryTemplate;
import app.foodlog.data.Food;
import app.messagedialog.MessageDialogFragment;
import com.veltato.util.app.filechooser.FileChooserActivity;

import java.io.File;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Logging a food entry in EditActivity, as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class EditEntryTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  @Before
  public void startApp() throws Exception {
    // A new process: no edit locks held by an earlier test's editors.
    EditorLock.instance = null;
    AppHost.installProviders();
  }

  /** The process ends: the editors left open here hold edit locks no later test may see. */
  @After
  public void endApp() {
    EditorLock.instance = null;
  }

  /** Loaders deliver through the main looper after a background query. */
  private static void idle() {
    // Five rounds of a drain then a 100 ms sleep, plus a final drain, so anything posted during
    // the last sleep still runs.
    for (int i = 0; i < 5; i++) {
      ShadowLooper.idleMainLooper();
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // Wrapped so callers need not declare InterruptedException.
        throw new RuntimeException(e);
      }
    }
    ShadowLooper.idleMainLooper();
  }

  private static EditActivity open(Intent intent) {
    EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
    idle();
    return activity;
  }

  private Intent onDate() {
    // A new entry on a fixed date, independent of the day the test runs.
    return new Intent(ctx, EditActivity.class).putExtra("date_year", 2024)
        .putExtra("date_mon", 3).putExtra("date_dom", 5);
  }

  private Intent byId(long id) {
    return new Intent(ctx, EditActivity.class).putExtra("entry_id", id);
  }

  private static void setRow(EditActivity a, int row, String name, String servings, String notes) {
    // Child 0 of foodTable is not a food row (foodRows subtracts it), so food rows count from 1.
    // Each holds name, servings and notes EditTexts in that order.
    TableRow r = (TableRow) ((TableLayout) a.findViewById(R.id.foodTable)).getChildAt(row);
    ((EditText) r.getChildAt(0)).setText(name);
    ((EditText) r.getChildAt(1)).setText(servings);
    ((EditText) r.getChildAt(2)).setText(notes);
  }

  private static void typeTwoFoods(EditActivity a) {
    // Two clicks add rows 1 and 2 for setRow to fill.
    a.findViewById(R.id.add_btn).performClick();
    a.findViewById(R.id.add_btn).performClick();
    setRow(a, 1, "apple", "2", "green");
    setRow(a, 2, "bread", "1.5", "");
    idle();
  }

  private static MessageDialogFragment dialog(EditActivity a, String tag) {
    return (MessageDialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
  }

  private static void yes(MessageDialogFragment d) {
    ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  private static int foodRows(EditActivity a) {
    return ((TableLayout) a.findViewById(R.id.foodTable)).getChildCount() - 1;
  }

  /** Android 13+ denies READ_EXTERNAL_STORAGE at once; the chooser then lists the folder anyway. */
  private static FileChooserActivity chooser(Intent intent) {
    FileChooserActivity chooser =
        Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
    ShadowActivity.PermissionsRequest asked = shadowOf(chooser).getLastRequestedPermission();
    // The chooser's own request code and permissions are echoed back, so it takes the answer as
    // its own.
    chooser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    return chooser;
  }

  private long saveTwoFoods() {
    EditActivity a = open(onDate());
    typeTwoFoods(a);
    a.findViewById(R.id.save_btn).performClick();
    idle();
    // A successful save finishes the editor. The new id is read from the fragment that did the
    // saving.
    assertTrue(a.isFinishing());
    return ((EntryEditorFragment) a.getSupportFragmentManager().findFragmentById(R.id.container))
        .entry.getEntryId();
  }

  @Test
  public void newEntryFromMainButtonIsSavedWithItsFoods() {
    PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        .putBoolean(MainActivity.WELCOME_DONT_SHOW_PREF, true).commit();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.new_entry_button).performClick();
    EditActivity a = open(shadowOf(main).getNextStartedActivity());
    typeTwoFoods(a);
    a.findViewById(R.id.save_btn).performClick();
    idle();

    // The toast, RESULT_OK and the "saved" extra are what a caller of EditActivity sees after a
    // save.
    assertEquals(ctx.getString(R.string.saved_msg), ShadowToast.getTextOfLatestToast());
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("saved", false));
    Cursor entries = ctx.getContentResolver().query(FoodLogProvider.ENTRY_URI,
        new String[] {"entry__id"}, null, null, null);
    assertEquals(1, entries.getCount());
    entries.moveToFirst();
    Cursor foods = ctx.getContentResolver().query(FoodLogProvider.ENTRYFOOD_URI,
        new String[] {"entryfood_entry_id", "entryfood_food", "entryfood_servings", "entryfood_notes"},
        null, null, "entryfood_food");
    assertEquals(2, foods.getCount());
    foods.moveToFirst();
    assertEquals(entries.getLong(0), foods.getLong(0));
    // getDouble turns the typed "2" into 2.0 in the joined string.
    assertEquals("apple 2.0 green", foods.getString(1) + " " + foods.getDouble(2) + " " + foods.getString(3));
    foods.moveToNext();
    assertEquals("bread 1.5", foods.getString(1) + " " + foods.getDouble(2));
  }

  @Test
  public void saveRefusesDuplicateFoodAndNotesWithoutName() {
    EditActivity a = open(onDate());
    typeTwoFoods(a);
    // "Apple " with a capital and a trailing space counts as the same food as apple, so the save
    // is refused with "dup-error".
    setRow(a, 2, "Apple ", "1", "");
    a.findViewById(R.id.save_btn).performClick();
    idle();
    assertNotNull(dialog(a, "dup-error"));
    assertFalse(a.isFinishing());

    // Notes with no food name are refused with "note-error".
    setRow(a, 2, "", "", "some notes");
    a.findViewById(R.id.save_btn).performClick();
    idle();
    assertNotNull(dialog(a, "note-error"));
    assertFalse(a.isFinishing());

    // The user renames apple and clears the notes: only the foods the rows show are stored.
    setRow(a, 1, "pear", "2", "");
    setRow(a, 2, "", "", "");
    a.findViewById(R.id.save_btn).performClick();
    idle();
    assertEquals("pear;", AppHost.rows(ctx.getContentResolver().query(FoodLogProvider.ENTRYFOOD_URI,
        new String[] {"entryfood_food"}, null, null, null)));
  }

  @Test
  public void aLookupAnsweredAsTheNextLetterIsTypedIsNotCountedForTheRow() throws Exception {
    Food apple = new Food();
    apple.setName("apple");
    apple.setCalories(95);
    apple.setCaloriesEnabled(true);
    assertTrue(apple.save(ctx.getContentResolver()));
    PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        .putString(ctx.getString(R.string.normal_cal_pref_key), "2000").commit();
    EditActivity a = open(onDate());
    a.findViewById(R.id.add_btn).performClick();
    EditText name = (EditText) ((TableRow) ((TableLayout) a.findViewById(R.id.foodTable)).getChildAt(1)).getChildAt(0);
    name.setText("appl");
    // "appl" is answered (no such food) just as the "e" is typed.
    EntryDataLoader loader = a.infoLoader.getLoader();
    // Runs the looper one task at a time until the loader has answered "appl", for at most 500 ×
    // 10 ms, so the next text change lands right after that answer.
    for (int i = 0; i < 500 && loader.foods == null; i++) {
      Thread.sleep(10);
      ShadowLooper.runMainLooperOneTask();
    }
    name.setText("apple");
    idle();
    // The total shows apple's 95, so the late answer for "appl" was not applied to the row.
    assertEquals("95", ((TextView) a.findViewById(R.id.caloriesTV)).getText().toString());
  }

  @Test
  public void backWithUnsavedChangesAsksToSave() {
    EditActivity a = open(onDate());
    typeTwoFoods(a);
    // Back with unsaved rows shows the save dialog instead of finishing; its positive button
    // saves, then finishes.
    a.onBackPressed();
    idle();
    assertFalse(a.isFinishing());
    yes(dialog(a, EditActivity.SAVE_DIALOG_TAG));
    assertTrue(a.isFinishing());
    assertEquals(ctx.getString(R.string.saved_msg), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void entryOpenInAnotherEditorIsReadOnly() {
    // The first editor keeps the entry's edit lock until @After clears EditorLock, so the second
    // finds the entry locked.
    long id = saveTwoFoods();
    EditActivity first = open(byId(id));
    assertEquals(2, foodRows(first));
    assertFalse(first.readOnly);
    assertTrue(first.findViewById(R.id.date_btn).isEnabled());

    EditActivity second = open(byId(id));
    assertEquals(2, foodRows(second));
    // The second editor shows the read-only dialog and disables controls such as the date button.
    assertTrue(second.readOnly);
    assertNotNull(dialog(second, EntryEditorFragment.READ_ONLY_DIALOG_TAG));
    assertFalse(second.findViewById(R.id.date_btn).isEnabled());
  }

  @Test
  public void switchingBackToTheDeviceZoneIsSaved() {
    ContentValues v = new ContentValues();
    v.put("entry_time", 1709640000L);
    v.put("display_tz", "America/New_York");
    v.put("entry_notes", "");
    // The URI the provider returns ends in the new row's id.
    long id = Long.parseLong(
        ctx.getContentResolver().insert(FoodLogProvider.ENTRY_URI, v).getLastPathSegment());
    EditActivity a = open(byId(id));
    Spinner zones = a.findViewById(R.id.timezone_spn);
    assertEquals("America/New_York", zones.getSelectedItem());
    String device = TimeZone.getDefault().getID();
    // The spinner is selected by position in TimeZone.getAvailableIDs, the order the test takes
    // the spinner to list zones in.
    zones.setSelection(Arrays.asList(TimeZone.getAvailableIDs()).indexOf(device));
    idle();
    a.findViewById(R.id.save_btn).performClick();
    idle();
    Cursor c = ctx.getContentResolver().query(FoodLogProvider.ENTRY_URI,
        new String[] {"display_tz"}, null, null, null);
    c.moveToFirst();
    // The device zone is stored by its id instead of staying America/New_York.
    assertEquals(device, c.getString(0));
  }

  @Test
  public void templateSavedAndLoadedIntoNewEntry() {
    EditActivity a = open(onDate());
    typeTwoFoods(a);
    shadowOf(a).clickMenuItem(R.id.action_save_template);
    idle();
    MessageDialogFragment name = dialog(a, EditActivity.SAVE_TEMPLATE_DIALOG_TAG);
    ((EditText) name.customView.findViewById(R.id.nameET)).setText("lunch");
    yes(name);
    File lunch = new File(EntryTemplate.getDirectory(a, false), "lunch");
    assertTrue(lunch.exists());
    shadowOf(a).clickMenuItem(R.id.action_save_template);
    idle();
    // A second save under an existing name asks before overwriting.
    yes(dialog(a, EditActivity.SAVE_TEMPLATE_DIALOG_TAG));
    assertNotNull(dialog(a, EditActivity.OVERWRITE_TEMPLATE_DIALOG_TAG));

    EditActivity b = open(onDate());
    shadowOf(b).clickMenuItem(R.id.action_load_template);
    ShadowActivity.IntentForResult load = shadowOf(b).getNextStartedActivityForResult();
    // The menu's chooser intent is run in a real FileChooserActivity, and its result is passed to
    // onActivityResult by hand.
    FileChooserActivity chooser = chooser(load.intent);
    ((TableLayout) chooser.findViewById(R.id.filesTbl)).getChildAt(0).performClick();
    b.onActivityResult(load.requestCode, shadowOf(chooser).getResultCode(),
        shadowOf(chooser).getResultIntent());
    idle();
    assertEquals(2, foodRows(b));
    // Loaded rows count as unsaved changes to the new entry.
    assertTrue(b.editorFragment.hasUnsavedChanges());

    shadowOf(b).clickMenuItem(R.id.action_del_template);
    ShadowActivity.IntentForResult del = shadowOf(b).getNextStartedActivityForResult();
    chooser = chooser(del.intent);
    ((TableLayout) chooser.findViewById(R.id.filesTbl)).getChildAt(0).performClick();
    chooser.findViewById(R.id.doneBtn).performClick();
    b.onActivityResult(del.requestCode, shadowOf(chooser).getResultCode(),
        shadowOf(chooser).getResultIntent());
    idle();
    // The file is removed only after the deletion is confirmed.
    yes(dialog(b, EditActivity.DEL_TEMPLATE_CONFIRM_DIALOG_TAG));
    assertFalse(lunch.exists());
  }
}
