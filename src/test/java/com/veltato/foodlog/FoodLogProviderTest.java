/*
 * Exercises FoodLogProvider directly: setUp registers it with Robolectric under the app's
 * authority and keeps the instance so a test can read its dbHelper database. Records are made
 * through FoodEntry.save on the same ContentResolver, and the special URIs for bulk delete, dump,
 * import date and the two-pass merge get their inputs in selectionArgs. entries() renders every
 * entry with its foods as text, so a whole database state is compared in one assertion, and code()
 * reads the single value those special URIs return.
 */
package com.veltato.foodlog;

import static com.veltato.foodlog.AppHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.foodlog.data.FoodEntry;
import app.foodlog.data.RecordStore;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's jobs, driven through ContentResolver and the data model as the app drives them. */
@RunWith(RobolectricTestRunner.class)
public class FoodLogProviderTest {
  /**
   * Four entry times in increasing order; entries sorts by time, so lines appear from T1 to T4.
   */
  private static final long T1 = 1700000040L, T2 = 1700003640L, T3 = 1700007240L, T4 = 1700010840L;
  private Context context;
  private ContentResolver cr;
  private FoodLogProvider provider;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    provider = Robolectric.setupContentProvider(FoodLogProvider.class,
        context.getString(R.string.provider_authority));
    cr = context.getContentResolver();
  }

  /** foods: name, servings, notes, ... */
  private FoodEntry entry(long time, String notes, Object... foods) {
    // foods is read in triples of name, servings and notes, so servings must be a Double and a
    // length not a multiple of three throws; the constructor takes notes before servings.
    FoodEntry e = new FoodEntry();
    e.setTimeZone("UTC");
    e.setTime(time);
    e.setNotes(notes);
    for (int i = 0; i < foods.length; i += 3) {
      e.addFood(new FoodEntry.Food(0, (String) foods[i], (String) foods[i + 2], (Double) foods[i + 1]));
    }
    assertTrue(e.save(cr));
    return e;
  }

  /** Every entry with its foods. */
  private String entries() {
    // Each line is time|zone|notes: followed by rows() of that entry's foods sorted by name;
    // entries sort by time, then id, so two T4 entries keep their save order.
    StringBuilder sb = new StringBuilder();
    Cursor c = cr.query(FoodLogProvider.ENTRY_URI, new String[] {"entry__id", "entry_time", "display_tz", "entry_notes"},
        null, null, "entry_time, entry__id");
    while (c.moveToNext()) {
      sb.append(c.getString(1)).append('|').append(c.getString(2)).append('|').append(c.getString(3)).append(':')
          .append(rows(cr.query(FoodLogProvider.ENTRYFOOD_URI,
              new String[] {"entryfood_food", "entryfood_servings", "entryfood_notes"},
              "entryfood_entry_id = ?", new String[] {c.getString(0)}, "entryfood_food"))).append('\n');
    }
    c.close();
    return sb.toString();
  }

  private void clearEntries() {
    // entry_time > 0 matches every entry these tests save.
    cr.delete(FoodLogProvider.BULKENTRYDEL_URI, "entry_time > ?", new String[] {"0"});
  }

  /**
   * Reads the first column of the first row, failing if the cursor is empty; the special URIs
   * return their status or value this way.
   */
  private long code(Cursor c) {
    assertTrue(c.moveToFirst());
    long v = c.getLong(0);
    c.close();
    return v;
  }

  @Test
  public void autoAddedFoodAndItsNotesGoWithTheLastEntryUsingIt() {
    FoodEntry first = entry(T1, "one", "jam", 1.0, "a");
    FoodEntry second = entry(T2, "two", "jam", 1.0, "b");

    // Deleting the first entry keeps jam, which the second still uses; deleting the second removes
    // jam and leaves the notes table empty.
    assertTrue(first.delete(cr));
    assertEquals("jam;", rows(cr.query(FoodLogProvider.FOOD_URI, new String[] {"food_food"}, null, null, null)));
    assertTrue(second.delete(cr));
    assertEquals("", rows(cr.query(FoodLogProvider.FOOD_URI, new String[] {"food_food"}, null, null, null)));
    assertEquals("0;", rows(provider.dbHelper.getReadableDatabase().rawQuery("select count(*) from notes", null)));
  }

  @Test
  public void createdTimeOfADumpFileAndItsErrorCodes() throws Exception {
    // Formatted below with SHORT date and FULL time; the query answers 1700000000, the
    // milliseconds divided by 1000.
    Date created = new Date(1700000000000L);
    File csv = new File(context.getFilesDir(), "created.csv");
    try (FileWriter w = new FileWriter(csv)) {
      // The file holds only the format-version row and the created row.
      w.write("\"FormatVersion\",\"6.3\"\n\"" + context.getString(R.string.created_header) + "\",\""
          + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL).format(created) + "\"\n");
    }
    File bad = new File(context.getFilesDir(), "bad.csv");
    try (FileWriter w = new FileWriter(bad)) {
      w.write("not a food log\n");
    }

    // The file path goes in selectionArgs; a missing file answers -6 and a file without the header
    // answers -2, the values these assertions pin.
    assertEquals(1700000000L, code(cr.query(FoodLogProvider.IMPORTDB_CREATED_URI, null, null, new String[] {csv.getPath()}, null)));
    assertEquals(-6L, code(cr.query(FoodLogProvider.IMPORTDB_CREATED_URI, null, null,
        new String[] {new File(context.getFilesDir(), "none.csv").getPath()}, null)));
    assertEquals(-2L, code(cr.query(FoodLogProvider.IMPORTDB_CREATED_URI, null, null, new String[] {bad.getPath()}, null)));
  }

  @Test
  public void mergeReportsOnlyTheConflictAndAppliesTheDecisions() throws Exception {
    // These three entries are exported to merge.csv, then replaced by the main database described
    // below.
    entry(T1, "", "toast", 1.0, "");
    entry(T3, "", "egg", 1.0, "");
    entry(T4, "", "apple", 1.0, "", "banana", 1.0, "");
    File csv = new File(context.getFilesDir(), "merge.csv");
    // With the path and overwrite "true" as args, DUMPDB answers 0 when the file is written.
    assertEquals(0, code(cr.query(FoodLogProvider.DUMPDB_URI, null, null, new String[] {csv.getPath(), "true"}, null)));
    clearEntries();
    // main: T1 differs from the file, T3 is missing, and of two T4 entries the second equals the file's
    FoodEntry conflicting = entry(T1, "", "toast", 2.0, "");
    entry(T4, "", "apple", 1.0, "", "cherry", 1.0, "");
    entry(T4, "", "apple", 1.0, "", "banana", 1.0, "");

    // Pass 1 gets the file, "1" and "a"; the missing T3 and the equal T4 entry give no row, so the
    // two rows are the T1 conflict and a trailing row.
    Cursor pass1 = cr.query(FoodLogProvider.MERGEDB_URI, null, null, new String[] {csv.getPath(), "1", "a"}, null);
    assertEquals(2, pass1.getCount());
    assertTrue(pass1.moveToFirst());
    // The first row carries a temporary id for the file's record, the value 2 and the database
    // entry it conflicts with.
    long tempId = pass1.getLong(0);
    assertEquals(2, pass1.getInt(1));
    assertEquals(conflicting.getEntryId(), pass1.getLong(2));
    assertEquals("0|null|null;", rows(pass1)); // the rows after the first

    // Records the pass-1 value 2 and tempId with true, and the database entry with false; with
    // these flags the result keeps the file's T1 entry and drops the database's.
    RecordStore decisions = new RecordStore();
    decisions.addRecord(2, tempId, true, new long[] {conflicting.getEntryId()}, new boolean[] {false});
    File records = new File(context.getFilesDir(), "records");
    decisions.saveToFile(records.getPath());
    // Pass 2 gets the decisions file in place of the CSV, "2" and "b", and answers 0.
    assertEquals(0, code(cr.query(FoodLogProvider.MERGEDB_URI, null, null, new String[] {records.getPath(), "2", "b"}, null)));
    // T1 now holds the file's 1 serving of toast, T3 egg came in from the file, and both T4
    // entries remain: the cherry one untouched and the banana one matched, so not doubled.
    assertEquals(T1 + "|UTC|:toast|1|;\n" + T3 + "|UTC|:egg|1|;\n" + T4 + "|UTC|:apple|1|;cherry|1|;\n"
        + T4 + "|UTC|:apple|1|;banana|1|;\n", entries());
  }

  @Test
  public void entryNotesAloneAreSaved() {
    FoodEntry e = entry(T1, "old", "jam", 1.0, "");
    ContentValues notes = new ContentValues();
    notes.put("entry_notes", "new");
    // An update on the entry's id URI with only entry_notes changes one row and leaves its time,
    // zone and foods as they were.
    assertEquals(1, cr.update(ContentUris.withAppendedId(FoodLogProvider.ENTRY_URI, e.getEntryId()), notes, null, null));
    assertEquals(T1 + "|UTC|new:jam|1|;\n", entries());
  }

  @Test
  public void aNullProjectionGivesAllColumns() {
    entry(T1, "", "jam", 1.0, "");
    // With a null projection every column comes back, the food name being the last.
    assertTrue(rows(cr.query(FoodLogProvider.FOOD_URI, null, null, null, null)).endsWith("|jam;"));
  }

  @Test
  public void aRepeatedMergeRequestGetsTheSameRowsAgain() {
    entry(T1, "", "toast", 1.0, "");
    File csv = new File(context.getFilesDir(), "merge.csv");
    assertEquals(0, code(cr.query(FoodLogProvider.DUMPDB_URI, null, null, new String[] {csv.getPath(), "true"}, null)));
    String[] args = {csv.getPath(), "1", "a"};
    // The same arguments twice give the same rows: only the trailing row, since nothing conflicts.
    String first = rows(cr.query(FoodLogProvider.MERGEDB_URI, null, null, args, null));
    assertEquals("0|null|null;", first);
    assertEquals(first, rows(cr.query(FoodLogProvider.MERGEDB_URI, null, null, args, null)));
  }
}
