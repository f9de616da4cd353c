/*
 * Drives export, import and merge end to end through Robolectric activities, and checks the
 * database with a sorted text dump taken before and after. setUp installs the providers, reports
 * storage mounted with read and write permission, suppresses the welcome pref and stores one food,
 * apple, used by two entries. Each test starts ExportImportMergeActivity from a MainActivity
 * button or from an ACTION_VIEW intent, answers its tagged MessageDialogFragments by clicking
 * their buttons, and reads the result code once the activity is closed. Every started controller
 * is kept in controllers, so closed, startedBy and returnTo can drive its lifecycle, and tearDown
 * finishes whatever a test left open.
 */
package com.veltato.foodlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.foodlog.data.EditorLock;
import app.foodlog.data.EntryTemplate;
import app.foodlog.data.Food;
import app.foodlog.data.FoodEntry;
import app.messagedialog.MessageDialogFragment;

import com.veltato.util.app.filechooser.FileChooserActivity;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Export, import and merge of CSV files, run from MainActivity's buttons or a file opened from another app. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportMergeTest {
  /**
   * Entry times for the two entries setUp saves; T1 is the smaller, so its entry comes first in
   * dump, which sorts by entry_time.
   */
  private static final long T1 = 1700000040L, T2 = 1700003640L;
  private Context context;
  private ContentResolver cr;

  @Before
  public void setUp() throws Exception {
    // Called before anything below saves or queries through the ContentResolver.
    AppHost.installProviders();
    context = RuntimeEnvironment.getApplication();
    cr = context.getContentResolver();
    // The export file is looked up under Environment.getExternalStorageDirectory(), so storage is
    // reported mounted and both storage permissions are granted before any activity starts.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    // Stores true under MainActivity.WELCOME_DONT_SHOW_PREF before any MainActivity is built, so
    // fromMain can click its buttons directly.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean(MainActivity.WELCOME_DONT_SHOW_PREF, true).commit();
    Food apple = new Food();
    apple.setName("apple");
    apple.setCaloriesEnabled(true);
    apple.setCalories(50);
    apple.setNotes("fruit");
    // Being the first food saved, apple is row 1: the first test deletes FOOD_URI/1 and the merge
    // test saves a Food with setId(1) to change this same row.
    assertTrue(apple.save(cr));
    // Both entries use apple, with 2.0 and 1.0 servings; dump sorts entry foods by servings, so
    // they read "apple 1.0" then "apple 2.0".
    saveEntry(T1, "lunch", 2.0);
    saveEntry(T2, "snack", 1.0);
  }

  @Test
  public void exportThenImportIntoEmptiedDatabaseRestoresIt() throws Exception {
    // Snapshot of the starting data; the round trip passes only if the final dump equals it
    // exactly.
    String saved = dump();
    ExportImportMergeActivity export = fromMain(R.id.export_button);
    // The export runs in the background, so the test polls until the FINISHED_OK dialog exists,
    // and only then checks for the file.
    waitFor(() -> hasDialog(export, ExportImportMergeActivity.FINISHED_OK_TAG));
    assertTrue(new File(Environment.getExternalStorageDirectory(),
        context.getString(R.string.csv_filename)).exists());
    click(export, ExportImportMergeActivity.FINISHED_OK_TAG, DialogInterface.BUTTON_POSITIVE);
    // closed destroys the activity and returns the result code it set for its caller.
    assertEquals(ExportImportMergeActivity.RESULT_SUCCESS, closed(export));

    // Empties the database: entry_time > 0 matches both T1 and T2, and FOOD_URI/1 is apple.
    cr.delete(FoodLogProvider.BULKENTRYDEL_URI, "entry_time > ?", new String[] {"0"});
    cr.delete(Uri.withAppendedPath(FoodLogProvider.FOOD_URI, "1"), null, null);
    String emptied = dump();
    assertNotEquals(saved, emptied);

    // Foods, showing only its action buttons, waits in the back stack while the import runs
    MainActivity main = start(MainActivity.class, null).get();
    // The foods button's intent builds FoodsActivity, Main is destroyed, and Foods is paused and
    // stopped so it sits in the background while the import replaces the data.
    main.findViewById(R.id.foods_button).performClick();
    ActivityController<FoodsActivity> foods = start(FoodsActivity.class, shadowOf(main).getNextStartedActivity());
    closed(main);
    foods.pause().stop();
    ExportImportMergeActivity imp = fromMain(R.id.import_button);
    // the overwrite warning shows the file's date and has not imported anything yet
    assertTrue(message(imp, ExportImportMergeActivity.IMPORT_OVERWRITE_TAG).contains("saved"));
    assertEquals(emptied, dump());
    // Confirming the overwrite starts the import; waitFor then polls until the finished dialog
    // appears.
    click(imp, ExportImportMergeActivity.IMPORT_OVERWRITE_TAG, DialogInterface.BUTTON_POSITIVE);
    waitFor(() -> hasDialog(imp, ExportImportMergeActivity.FINISHED_OK_TAG));
    click(imp, ExportImportMergeActivity.FINISHED_OK_TAG, DialogInterface.BUTTON_POSITIVE);
    assertEquals(ExportImportMergeActivity.RESULT_SUCCESS, closed(imp));
    // Equal dumps mean the entries, their foods and apple's calories and notes all came back from
    // the CSV.
    assertEquals(saved, dump());
    // Foods returns to the front after the data under it changed; its search button is looked up
    // after the looper settles, to show the screen came back up.
    foods.restart().resume();
    settle();
    assertNotNull(foods.get().findViewById(R.id.searchFoodsBtn));
    closed(foods.get());

    // exporting again asks before it overwrites the file
    ExportImportMergeActivity again = fromMain(R.id.export_button);
    // The file from the first export still exists, so this export opens on the EXPORT_FILE_EXISTS
    // question; declining gives RESULT_CANCELED.
    click(again, ExportImportMergeActivity.EXPORT_FILE_EXISTS_TAG, DialogInterface.BUTTON_NEGATIVE);
    assertEquals(ExportImportMergeActivity.RESULT_CANCELED, closed(again));
  }

  @Test
  public void mergeKeepsTheChosenRecords() throws Exception {
    // Exports the starting records to merge.csv through the provider, overwriting any earlier
    // file; only the file matters, so the cursor is just closed.
    cr.query(FoodLogProvider.DUMPDB_URI, null, "outfile = ? AND overwrite = ?",
        new String[] {"merge.csv", "true"}, null).close();
    // after the export: T2 is gone (new in the file), T1 and apple differ (conflicts)
    cr.delete(FoodLogProvider.BULKENTRYDEL_URI, "entry_time > ?", new String[] {"0"});
    // A different entry at T1 (dinner, 3 servings) now conflicts with the file's lunch entry at
    // that time.
    saveEntry(T1, "dinner", 3.0);
    // Overwrites food row 1 with 60 calories and notes db, against the file's 50 and fruit.
    Food apple = new Food();
    apple.setId(1);
    apple.setName("apple");
    apple.setCaloriesEnabled(true);
    apple.setCalories(60);
    apple.setNotes("db");
    assertTrue(apple.save(cr));

    ExportImportMergeActivity eim = fromMain(R.id.merge_button);
    // Merge first opens FileChooserActivity for a result; startedBy stops eim and builds the
    // chooser from that request's intent.
    FileChooserActivity chooser = (FileChooserActivity) startedBy(eim);
    TableLayout files = chooser.findViewById(R.id.filesTbl);
    // The table is stepped by 2, so nameTV is read only from even children; the row named
    // merge.csv is clicked to choose it.
    for (int i = 0; i < files.getChildCount(); i += 2) {
      if (((TextView) files.getChildAt(i).findViewById(R.id.nameTV)).getText().toString().equals("merge.csv"))
        files.getChildAt(i).performClick();
    }
    // The chooser's result goes back to eim, which then starts MergeActivity for a result with the
    // chosen file.
    returnTo(eim, chooser);
    MergeActivity merge = (MergeActivity) startedBy(eim);
    ListView list = merge.findViewById(R.id.list);
    waitFor(() -> list.getCount() == 2);  // entry at T1: file's, then database's
    list.performItemClick(null, 1, 0);  // drop the database's entry, keep the file's
    merge.findViewById(R.id.next_button).performClick();
    // Next moves on to the food conflict; conflict_type names apple once that conflict is shown.
    waitFor(() -> ((TextView) merge.findViewById(R.id.conflict_type)).getText().toString().contains("apple"));
    list.performItemClick(null, 1, 0);  // keep the database's food
    merge.findViewById(R.id.next_button).performClick();
    // STATE_DONE is polled because the decisions are applied in the background.
    waitFor(() -> merge.mergeState == MergeActivity.STATE_DONE);
    assertEquals(context.getString(R.string.update_success),
        ((TextView) merge.findViewById(R.id.status_text)).getText().toString());
    merge.finish();  // Back
    returnTo(eim, merge);
    // The merge's result reaches eim through returnTo, and eim passes success on as its own
    // result.
    assertEquals(ExportImportMergeActivity.RESULT_SUCCESS, closed(eim));

    // Expected: T1 holds the file's lunch, T2 snack returns from the file as new, the servings 1.0
    // and 2.0 are those of the file's two entries (dinner's 3.0 is gone), and apple keeps the
    // database's 60 and db.
    assertEquals("entry " + T1 + " lunch\nentry " + T2 + " snack\n"
        + "apple 1.0\napple 2.0\nfood apple 60 db\n", dump());
  }

  @Test
  public void failedImportOrMergeReportsItAndChangesNothing() throws Exception {
    String saved = dump();
    // A malformed CSV in app-private storage; the ACTION_VIEW intent below opens it by file URI,
    // as another app would.
    File bad = new File(context.getFilesDir(), "bad file.csv");
    try (FileWriter w = new FileWriter(bad)) {
      w.write("not,a,food,log\n");
    }
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(bad));
    // an entry open in an editor blocks importing a file opened from another app
    assertTrue(EditorLock.getInstance(context).tryLockEdit(1));
    ExportImportMergeActivity locked = start(ExportImportMergeActivity.class, view).get();
    // A VIEW intent first asks import or merge; the negative button picks import, which meets the
    // lock and shows LOCKS_EXIST instead of importing.
    click(locked, ExportImportMergeActivity.IMPORT_OR_MERGE_TAG, DialogInterface.BUTTON_NEGATIVE);
    click(locked, ExportImportMergeActivity.LOCKS_EXIST_TAG, DialogInterface.BUTTON_POSITIVE);
    assertEquals(ExportImportMergeActivity.RESULT_FAILED, closed(locked));
    // Released right away so the later imports in this test are not stopped by the same lock.
    EditorLock.getInstance(context).unlockEdit(1);

    // missing file: the default export file was never written
    ExportImportMergeActivity imp = fromMain(R.id.import_button);
    // No file exists at the default export path, so the error message names that file.
    assertTrue(message(imp, ExportImportMergeActivity.IMPORT_ERROR_TAG)
        .contains(context.getString(R.string.csv_filename)));
    click(imp, ExportImportMergeActivity.IMPORT_ERROR_TAG, DialogInterface.BUTTON_POSITIVE);
    assertEquals(ExportImportMergeActivity.RESULT_FAILED, closed(imp));

    // malformed file opened from another app; the screen turns before the user picks import
    ActivityController<ExportImportMergeActivity> opened = start(ExportImportMergeActivity.class, view);
    // recreate destroys and rebuilds the activity from saved state; the IMPORT_OR_MERGE dialog
    // must survive it for the click below to work.
    opened.recreate();
    settle();
    imp = opened.get();
    click(imp, ExportImportMergeActivity.IMPORT_OR_MERGE_TAG, DialogInterface.BUTTON_NEGATIVE);
    // Unlike the missing-file case, the whole message is exactly the unknown-format text.
    assertEquals(context.getString(R.string.import_failed_unknown_format_msg),
        message(imp, ExportImportMergeActivity.IMPORT_ERROR_TAG));
    click(imp, ExportImportMergeActivity.IMPORT_ERROR_TAG, DialogInterface.BUTTON_POSITIVE);
    assertEquals(ExportImportMergeActivity.RESULT_FAILED, closed(imp));
    // The failed import left every entry and food as they were.
    assertEquals(saved, dump());

    // the same file merged: MergeActivity shows the error and the caller gets a failure
    ExportImportMergeActivity eim = start(ExportImportMergeActivity.class, view).get();
    // The positive button picks merge, so eim starts MergeActivity for a result with the file.
    click(eim, ExportImportMergeActivity.IMPORT_OR_MERGE_TAG, DialogInterface.BUTTON_POSITIVE);
    MergeActivity merge = (MergeActivity) startedBy(eim);
    waitFor(() -> merge.mergeState == MergeActivity.STATE_ERROR);
    // The status text joins the format error and the database-unchanged note with a newline.
    assertEquals(context.getString(R.string.import_failed_unknown_format_msg) + "\n"
        + context.getString(R.string.import_db_unchanged),
        ((TextView) merge.findViewById(R.id.status_text)).getText().toString());
    merge.finish();  // Back
    returnTo(eim, merge);
    assertEquals(ExportImportMergeActivity.RESULT_FAILED, closed(eim));
    assertEquals(saved, dump());
  }

  @Test
  public void importFailingInItsSettingsKeepsTheStoredTemplates() throws Exception {
    // Saved before the export, so it is in the file.
    saveTemplate("kept");
    File csv = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.csv_filename));
    // Writes the default import file in external storage, the one the import button reads.
    cr.query(FoodLogProvider.DUMPDB_URI, null, "outfile = ? AND overwrite = ?",
        new String[] {csv.getName(), "true"}, null).close();
    // the settings header's second cell is wrong
    Files.write(csv.toPath(), new String(Files.readAllBytes(csv.toPath())).replace("\"Value\"", "\"x\"").getBytes());
    // Saved after the export, so it is not in the file; if the failed import had replaced the
    // stored templates, this one would be gone.
    saveTemplate("added");

    ExportImportMergeActivity imp = fromMain(R.id.import_button);
    click(imp, ExportImportMergeActivity.IMPORT_OVERWRITE_TAG, DialogInterface.BUTTON_POSITIVE);
    waitFor(() -> hasDialog(imp, ExportImportMergeActivity.FINISHED_ERR_TAG));
    // The error message ends with the database-unchanged note.
    assertTrue(message(imp, ExportImportMergeActivity.FINISHED_ERR_TAG)
        .endsWith(context.getString(R.string.import_db_unchanged)));
    click(imp, ExportImportMergeActivity.FINISHED_ERR_TAG, DialogInterface.BUTTON_POSITIVE);
    assertEquals(ExportImportMergeActivity.RESULT_FAILED, closed(imp));
    // The template missing from the file is still stored, so the templates stayed as they were
    // before the import.
    assertTrue(EntryTemplate.hasTemplate(context, "added"));
  }

  /**
   * A template holding one serving of apple, the food setUp stores; the save must return true.
   */
  private void saveTemplate(String name) {
    EntryTemplate t = new EntryTemplate(name);
    t.setNotes("");
    t.addItem("apple", 1.0, "");
    assertTrue(t.save(context, false));
  }

  /**
   * Stores one UTC entry at time holding apple at the given servings, failing the test if the save
   * returns false.
   */
  private void saveEntry(long time, String notes, double servings) {
    FoodEntry entry = new FoodEntry();
    entry.setTimeZone("UTC");
    entry.setTime(time);
    entry.setNotes(notes);
    entry.addFood(new FoodEntry.Food(0, "apple", "", servings));
    assertTrue(entry.save(cr));
  }

  /**
   * Controllers of activities still alive, in start order; closed removes one as it destroys it,
   * and tearDown destroys the rest.
   */
  private final List<ActivityController<?>> controllers = new ArrayList<>();

  /**
   * setup takes the activity through create, start and resume; the looper then runs work it posted
   * before the controller is returned.
   */
  private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    controllers.add(controller);
    settle();
    return controller;
  }

  /**
   * Clicks button on a fresh MainActivity, destroys Main, and builds ExportImportMergeActivity
   * from the intent the click started.
   */
  private ExportImportMergeActivity fromMain(int button) {
    MainActivity main = start(MainActivity.class, null).get();
    main.findViewById(button).performClick();
    Intent started = shadowOf(main).getNextStartedActivity();
    closed(main);
    return start(ExportImportMergeActivity.class, started).get();
  }

  /** The activity that caller started for a result, now in front of it. */
  private Activity startedBy(Activity caller) throws Exception {
    // The caller goes to the background first, as it does when the started activity covers it.
    controllerOf(caller).pause().stop();
    // peek leaves the request queued; returnTo later takes the same intent with getNext to deliver
    // the result against it.
    Intent intent = shadowOf(caller).peekNextStartedActivityForResult().intent;
    return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).get();
  }

  /** started has finished: its caller gets the result and comes back to the front. */
  private void returnTo(Activity caller, Activity started) {
    // receiveResult hands the started activity's code and data to the caller's onActivityResult
    // for this request intent.
    Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
    // finish() has sent the result as it stood then
    shadowOf(caller).receiveResult(intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    closed(started);
    controllerOf(caller).restart().resume();
    settle();
  }

  /** Destroys the activity as Android does once it is gone; returns its result code. */
  private int closed(Activity activity) {
    ActivityController<?> controller = controllerOf(activity);
    // Removed before destroy, so tearDown never destroys it a second time.
    controllers.remove(controller);
    controller.pause().stop().destroy();
    // The shadow still holds the code set with setResult after destroy.
    return shadowOf(activity).getResultCode();
  }

  /**
   * Matches by identity; an activity not started through start fails the test.
   */
  private ActivityController<?> controllerOf(Activity activity) {
    for (ActivityController<?> controller : controllers) if (controller.get() == activity) return controller;
    throw new AssertionError(activity);
  }

  @After
  public void tearDown() {
    // an activity a failed test left open must not keep listening to the process-wide events
    for (ActivityController<?> controller : controllers) {
      // finish first, so the activity is finishing when it is destroyed.
      controller.get().finish();
      controller.destroy();
    }
  }

  private static void settle() {
    // Runs only what is already queued on the main looper; background loader work is left to
    // waitFor.
    ShadowLooper.idleMainLooper();
  }

  /** The loaders work on background threads: run the main looper until their results show. */
  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Up to 500 rounds of a 20 ms sleep and a looper run, about 10 seconds, before the final
    // assert fails the test.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      ShadowLooper.idleMainLooper();
    }
    assertTrue(done.getAsBoolean());
  }

  private static boolean hasDialog(Activity activity, String tag) {
    return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null;
  }

  private static MessageDialogFragment dialog(Activity activity, String tag) {
    MessageDialogFragment dlg = (MessageDialogFragment)
        ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    // Fails with the tag as the message when no fragment has that tag.
    assertNotNull(tag, dlg);
    return dlg;
  }

  private static String message(Activity activity, String tag) {
    // Reads the text of the alert's standard message view.
    return ((TextView) dialog(activity, tag).getDialog().findViewById(android.R.id.message))
        .getText().toString();
  }

  private static void click(Activity activity, String tag, int which) {
    ((AlertDialog) dialog(activity, tag).getDialog()).getButton(which).performClick();
    // The looper runs after the click so the dismissal and the activity's reaction to the button
    // have happened before the test goes on.
    settle();
  }

  /** Entries (time, notes), their foods (name, servings) and foods (name, calories, notes), sorted. */
  private String dump() {
    // Three queries appended in fixed order with fixed sort columns and no row ids, so equal
    // strings mean equal contents; setUp's data gives entry T1 lunch, entry T2 snack, apple 1.0,
    // apple 2.0, then food apple 50 fruit.
    StringBuilder out = new StringBuilder();
    Cursor c = cr.query(FoodLogProvider.ENTRY_URI, new String[] {"entry_time", "entry_notes"},
        null, null, "entry_time");
    while (c.moveToNext()) out.append("entry ").append(c.getLong(0)).append(' ').append(c.getString(1)).append('\n');
    c.close();
    c = cr.query(FoodLogProvider.ENTRYFOOD_URI, new String[] {"entryfood_food", "entryfood_servings"},
        null, null, "entryfood_servings");
    while (c.moveToNext()) out.append(c.getString(0)).append(' ').append(c.getDouble(1)).append('\n');
    c.close();
    c = cr.query(FoodLogProvider.FOOD_URI, new String[] {"food_food", "food_calories", "food_notes"},
        null, null, "food_food");
    while (c.moveToNext())
      out.append("food ").append(c.getString(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getString(2)).append('\n');
    c.close();
    return out.toString();
  }
}
