package com.veltato.foodlog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import app.foodlog.data.FoodTemplate;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class FoodLogProvider extends ContentProvider {

    public static final String TAG = "FoodLogProvider";

    public static final String FOOD_ENTRY_COLUMN = "food_entry";

    public static Uri FOOD_URI;
    public static Uri ENTRIES_URI;

    public static Uri DUMPDB_URI;
    public static Uri IMPORTDB_CREATED_URI;

    public static final String OUTFILE_PARAM = "outfile";

    public static PreferenceMapping[] PREFERENCE_MAPPINGS;

    public static final int VERSION_ONE = 1;

    public static final String NOTES_CONTENT_COLUMN = "notes_content";

    public static final String TEMP_NOTES_ROWID_COLUMN = "temp_notes_rowid";

    public static final String TEMP_NOTES_CONTENT_COLUMN = "temp_notes_content";

    /**
     * These are the kind values in the second column of the result rows.
     */
    public static final Integer BOXED_ONE = 1;

    public static final Integer BOXED_TWO = 2;

    public static final Integer BOXED_THREE = 3;

    public static final Integer BOXED_FOUR = 4;

    public MatrixCursor cursor = null;


    public class CsvImporter {

        public final String ingrdMapHeader, foodIngredientTable, autoAddLabel,
                autoAddHeader, caloriesHeader;
        public Context context = null;

        /* carries the error code reported to the caller */
        public class ImportError extends RuntimeException {
            public int code;

            public ImportError(int msgId) {
                super("Import error " + msgId);
                code = msgId;
            }

            public int getCode() {
                return code;
            }
        }

        public class DuplicateFoodException extends RuntimeException {
            public int line;

            public DuplicateFoodException(int line, String foodName) {
                super("Duplicate food at line " + line + ":  " + foodName);
                this.line = line;
            }

            public DuplicateFoodException(int line) {
                super("Duplicate food at line " + line);
                this.line = line;
            }

            public int getLine() {
                return line;
            }
        }

        /* counts the records read, so that errors can name the line */
        public class CsvLineReader extends d.f.d_2 {
            public int lineCount = 0;

            public CsvLineReader(Reader reader) {
                super(reader, ',', '"', '\0');
            }

            @Override
            public String[] e()
                    throws IOException {
                // The count is incremented before delegating, so it counts read calls, including
                // one that fails.
                lineCount++;
                return super.e();
            }

            public int getLineCount() {
                return lineCount;
            }
        }

        /**
         * Result rows are {id, kind, other}: kind 2 is an entry conflict (temp entry id, main
         * entry id), kind 1 a food conflict (temp food rowid, main food rowid), kind 3 a template
         * conflict (main index, temp index) and kind 4 a preference conflict (mapping index, 0).
         * The last row is always {code, null, null}, with 0 for success, -8 for two main foods
         * sharing a name, -3 for a database error, -4 for any other failure, or the nonzero result
         * of importFile.
         */
        private void mergePass1(String csv, MatrixCursor returnCursor) {
            SQLiteDatabase db = getHelper(FoodLogProvider.this).getWritableDatabase();

            /* merge pass 1: import the csv into the temp tables, flag temp entries and foods
             * missing from the main db so that they get copied, and report conflicts
             * (entries, foods, templates, preferences) as rows of returnCursor;
             * the last row holds the result code */

            try {
                // The schema is created before importFile fills the temp tables. A nonzero import
                // result aborts with that value as the code.
                DatabaseHelper.createSchema(getHelper(FoodLogProvider.this), db);

                int result = importFile(csv, true);
                if (result != 0) throw new ImportError(result);

                SQLiteDatabase csvDb = getHelper(FoodLogProvider.this).getReadableDatabase();
                SQLiteDatabase entryDb = getHelper(FoodLogProvider.this).getReadableDatabase();

                /* match all temp entries by time against the main db entries */

                Cursor cur = csvDb.rawQuery(tempEntryQuery + " order by "
                                + mapColumnName("temp_entry_time") + ", e." +
                                mapColumnName("temp_entry__id") + ", "
                                + mapColumnName("temp_food_food"),
                        null);
                // On an empty result isAfterLast is true at once and the loop is skipped.
                cur.moveToFirst();

                while (!cur.isAfterLast()) {
                    long entryId = cur.getLong(0);
                    long entryTime = cur.getLong(1);

                    Cursor mainEntryCursor = entryDb.rawQuery("select "
                            + mapColumnName("entry__id") + ", "
                            + mapColumnName("entry_time") + ","
                            + mapColumnName("display_tz") + ","
                            + mapColumnName("notes_content") + " from entry,notes n where "
                            + mapColumnName("entry_time") + " = ? and "
                            + mapColumnName("entry_notesrow") + " = n." +
                            mapColumnName("notes_rowid"),
                            new String[]{Long.toString(entryTime)});

                    // If no main entry has this time, the temp entry is flagged to be copied and
                    // no conflict is reported.
                    if (mainEntryCursor.getCount() == 0) {
                        /* set mergeflag to indicate temp_entry should be copied to main db */
                        ContentValues flagValues = new ContentValues();

                        flagValues.put(mapColumnName("temp_entry_mergeflag"), BOXED_ONE);

                        db.update("temp_entry", flagValues, mapColumnName("temp_entry__id") + " = ?",
                                new String[]{Long.toString(entryId)});

                    } else if (mainEntryCursor.getCount() > 1) {
                        /* no conflict if any of the main entries matches */
                        boolean matched = false;
                        // The cursor starts before the first row, so moveToNext visits every main
                        // entry with this time.
                        while (mainEntryCursor.moveToNext()) {
                            if (entriesMatch(cur, mainEntryCursor, entryDb)) {
                                matched = true;
                                break;
                            }
                        }

                        if (!matched) {
                            /* otherwise report a conflict with each of them */
                            mainEntryCursor.moveToFirst();
                            while (!mainEntryCursor.isAfterLast()) {
                                Long mainEntryId = mainEntryCursor.getLong(0);
                                // If none of the main entries with this time match, one conflict
                                // row is added for each of them.
                                returnCursor.addRow(new Object[]{entryId, BOXED_TWO, mainEntryId});
                                mainEntryCursor.moveToNext();
                            }
                        }

                    } else {
                        /* count == 1 */
                        mainEntryCursor.moveToFirst();
                        Long mainEntryId = mainEntryCursor.getLong(0);
                        if (!entriesMatch(cur, mainEntryCursor, entryDb)) {
                            returnCursor.addRow(new Object[]{entryId, BOXED_TWO, mainEntryId});
                        }
                    }

                    mainEntryCursor.close();

                    /* skip the other rows of the same entry */
                    while (!cur.isAfterLast() && cur.getLong(0) == entryId) {
                        cur.moveToNext();
                    }

                }

                cur.close();

                cur = csvDb.rawQuery(tempFoodQuery + " order by f."
                                + mapColumnName("food_food") + ", i." +
                                mapColumnName("ingrd_ingrd"),
                        null);
                cur.moveToFirst();

                while (!cur.isAfterLast()) {
                    long rowid = cur.getLong(0);
                    String foodname = cur.getString(1);
                    int autoadd = cur.getInt(2);
                    // A null calorie value is read as 0 but tracked separately, so null and 0
                    // still count as a mismatch.
                    int calories = cur.isNull(3) ? 0 : cur.getInt(3);
                    boolean calFieldNull = cur.isNull(3);
                    String notesContent = cur.getString(4);

                    Cursor maincsv_mismatch_cursor = entryDb.rawQuery("select "
                                    + mapColumnName("food__id") + ", "
                                    + mapColumnName("food_food") + ", " +
                                    mapColumnName("food_autoadd") + ", "
                                    + mapColumnName("food_calories") + ", "
                                    + mapColumnName("notes_content") +
                                    " from food, notes n where "
                                    + mapColumnName("food_food") + " = ? and "
                                    + mapColumnName("food_notesrow") + " = n." +
                                    mapColumnName("notes_rowid"),
                            new String[]{foodname});

                    if (maincsv_mismatch_cursor.getCount() != 0) {
                        // More than one main food with this name aborts the whole pass, because a
                        // conflict row can name only one main rowid.
                        if (maincsv_mismatch_cursor.getCount() > 1) {
                            Log.e(TAG, "merge1: there are multiple foods named " + foodname);
                            throw new ImportError(-8);
                        }

                        long mainRowid;
                        int mainAutoadd;
                        int mainCalories;
                        boolean mainCalFieldNull;
                        String mainNotesContent;

                        maincsv_mismatch_cursor.moveToFirst();
                        mainRowid = maincsv_mismatch_cursor.getLong(0);
                        mainAutoadd = maincsv_mismatch_cursor.getInt(2);
                        mainCalories = maincsv_mismatch_cursor.isNull(3) ? 0 :
                                maincsv_mismatch_cursor.getInt(3);
                        mainCalFieldNull = maincsv_mismatch_cursor.isNull(3);
                        mainNotesContent = maincsv_mismatch_cursor.getString(4);

                        // A difference in autoadd, calories, null calories or notes is enough to
                        // report a conflict, without comparing ingredients.
                        if (mainAutoadd != autoadd || (mainCalories != calories)
                                || (mainCalFieldNull != calFieldNull) ||
                                !sameText(mainNotesContent, notesContent)) {

                            returnCursor.addRow(new Object[]{rowid, BOXED_ONE, mainRowid});
                        } else {
                            /* the food fields match; compare the ingredients as well */
                            final String mainIngrdsQuery = "select "
                                    + mapColumnName("ingrd_ingrd") + ", "
                                    + mapColumnName("notes_content")
                                    + " from ingrd_food_map, ingredient i , notes n where "
                                    + mapColumnName("ifm_food_id") + " = ? and "
                                    + mapColumnName("ifm_ingrd_id") + " = i." +
                                    mapColumnName("ingrd__id")
                                    + " and " + mapColumnName("ifm_notesrow") + " = n." +
                                    mapColumnName("notes_rowid")
                                    + " order by " + mapColumnName("ingrd_ingrd");

                            Cursor maincsv_mismatch_ingrdcursor =
                                    entryDb.rawQuery(mainIngrdsQuery,
                                            new String[]{Long.toString(mainRowid)});

                            int numberOfIngredients = 0;

                            // A null ingredient column means the food has no ingredients and
                            // counts as zero. Otherwise the rows sharing this rowid are counted,
                            // and the position is restored so the comparison starts at the first
                            // ingredient row.
                            if (!cur.isNull(5)) {
                                /* has ingredients */
                                int currPos = cur.getPosition();

                                numberOfIngredients = 1;

                                /* each ingredient of the food is one more row with the same rowid */
                                while (cur.moveToNext() && cur.getLong(0) == rowid) {
                                    numberOfIngredients++;
                                }

                                cur.moveToPosition(currPos);
                            }

                            // A different ingredient count is a conflict, and no names are
                            // compared.
                            if (numberOfIngredients != maincsv_mismatch_ingrdcursor.getCount()) {
                                returnCursor.addRow(new Object[]{rowid, BOXED_ONE, mainRowid});

                            } else {
                                maincsv_mismatch_ingrdcursor.moveToFirst();

                                int ingrdNum = 0;
                                // Main ingredients are ordered by name and the temp rows of this
                                // food by ingredient name, so comparing the two cursors in step
                                // pairs up the same positions. On the first difference the loop
                                // breaks with cur left inside the food, and the skip loop below
                                // moves it past the rest.
                                while (ingrdNum++ < numberOfIngredients) {
                                    String mainIngName = maincsv_mismatch_ingrdcursor.getString(0);
                                    String mainIngNote = maincsv_mismatch_ingrdcursor.getString(1);

                                    String tempIngName = cur.getString(5);
                                    String tempIngNote = cur.getString(6);

                                    if (!mainIngName.equals(tempIngName)
                                            || !sameText(mainIngNote, tempIngNote)) {
                                        returnCursor.addRow(new Object[]{rowid, BOXED_ONE, mainRowid});
                                        break;
                                    }

                                    maincsv_mismatch_ingrdcursor.moveToNext();
                                    cur.moveToNext();
                                }
                            }
                            maincsv_mismatch_ingrdcursor.close();
                        }
                    } else {
                        /* food is missing from the main db: flag the temp food to be copied */
                        ContentValues flagValues = new ContentValues();

                        flagValues.put(mapColumnName("tempfood_mergeflag"), BOXED_ONE);

                        db.update("temp_food", flagValues, mapColumnName("temp_food__id") + " = ?",
                                new String[]{Long.toString(rowid)});
                    }

                    maincsv_mismatch_cursor.close();

                    /* skip the other rows (ingredients) of the same food */
                    while (!cur.isAfterLast() && cur.getLong(0) == rowid) {
                        cur.moveToNext();
                    }
                }

                cur.close();

                /* templates with the same name: delete the main copy when equal,
                 * otherwise report a conflict */
                ArrayList<FoodTemplate> mainTemplates = FoodTemplate.listTemplates(context, true);
                ArrayList<FoodTemplate> tempTemplates = FoodTemplate.listTemplates(context, false);

                int mainIdx = 0, tempIdx = 0;
                int deletedTemplates = 0;

                // This is a merge walk that only pairs templates correctly if both lists come
                // sorted ascending by name in String.compareTo order. Equal names advance both
                // indexes, a smaller main name advances only main, and a smaller temp name
                // advances only temp.
                while (mainIdx < mainTemplates.size() && tempIdx < tempTemplates.size()) {
                    FoodTemplate mainTemplate = mainTemplates.get(mainIdx);
                    FoodTemplate tempTemplate = tempTemplates.get(tempIdx);

                    int cmp = mainTemplate.getName().compareTo(tempTemplate.getName());

                    if (cmp == 0) {
                        if (mainTemplate.equals(tempTemplate)) {
                            // An equal main template is deleted. A failed delete aborts the pass
                            // with -4.
                            if (!mainTemplate.delete()) throw new ImportError(-4);
                            ++deletedTemplates;
                        } else {
                            // The main index is shifted back by the templates already deleted in
                            // this walk, so it points into the list as it stands after those
                            // deletions. For example, if main templates 0 and 1 were equal and
                            // deleted, a conflict at mainIdx 3 is reported as 1.
                            returnCursor.addRow(new Object[]{mainIdx - deletedTemplates,
                                    BOXED_THREE, tempIdx});
                        }
                        mainIdx++;
                    }
                    else if (cmp < 0) {
                        // continue skips the temp advance below, so only the main index moves.
                        mainIdx++;    /* advance to next main db template */
                        continue;
                    }

                    // This is reached both after equal names and when the temp name sorts first.
                    tempIdx++;    /* advance to next csv db template */
                }

                /* drop imported preferences equal to the current ones; report the others */

                SharedPreferences defaultPrefs
                        = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences tempPrefs = context.getSharedPreferences("temp_prefs",
                        Context.MODE_PRIVATE);

                ArrayList<String> rmPrefs = new ArrayList<String>();

                for (int i = 0; i < PREFERENCE_MAPPINGS.length; i++) {

                    int id = PREFERENCE_MAPPINGS[i].index;
                    boolean isString = PREFERENCE_MAPPINGS[i].isString;
                    String prefName = context.getString(id);

                    if (isString) {
                        String value = tempPrefs.getString(prefName, null);
                        String defaultValue = defaultPrefs.getString(prefName, null);

                        // A preference missing on either side is neither removed from the temp
                        // prefs nor reported.
                        if (defaultValue == null || value == null)
                            continue;

                        if (value.equals(defaultValue)) {
                            rmPrefs.add(prefName);
                        } else {
                            returnCursor.addRow(new Object[]{i, BOXED_FOUR, 0});
                        }

                    } else {
                        // boolean pref
                        Boolean value = tempPrefs.contains(prefName) ? tempPrefs.getBoolean
                                (prefName, false)
                                : null;
                        Boolean defaultValue =
                                defaultPrefs.contains(prefName) ? defaultPrefs.getBoolean(prefName,
                                        false) :
                                        null;

                        if (defaultValue == null || value == null)
                            continue;

                        if (value == defaultValue) {
                            rmPrefs.add(prefName);
                        } else {
                            returnCursor.addRow(new Object[]{i, BOXED_FOUR, 0});
                        }

                    }

                }   // for i of PREFERENCE_MAPPINGS

                // Only the differing temp preferences are kept, and these are the ones reported as
                // kind 4 rows.
                SharedPreferences.Editor editor = tempPrefs.edit();

                for (String key : rmPrefs) {
                    editor.remove(key);
                }

                // commit writes synchronously, so the temp prefs are already trimmed when the
                // success row is added.
                editor.commit();

                returnCursor.addRow(new Object[]{0, null, null});

            } catch (ImportError e) {
                Log.e(TAG, "exception importing db in merge pass 1: ", e);
                // Every failure path does this, adds one code row and returns, so the code row is
                // always last and no success row follows it.
                DatabaseHelper.upgradeSchema(getHelper(FoodLogProvider.this), db);
                returnCursor.addRow(new Object[]{e.getCode(), null, null});
                return;

            } catch (SQLiteException e) {
                Log.e(TAG, "DB exception in merge pass 1: ", e);
                DatabaseHelper.upgradeSchema(getHelper(FoodLogProvider.this), db);
                returnCursor.addRow(new Object[]{-3, null, null});
                return;

            } catch (Exception e) {
                Log.e(TAG, "exception while in merge pass 1: ", e);
                DatabaseHelper.upgradeSchema(getHelper(FoodLogProvider.this), db);
                returnCursor.addRow(new Object[]{-4, null, null});
                return;
            }

        }
    }

}
