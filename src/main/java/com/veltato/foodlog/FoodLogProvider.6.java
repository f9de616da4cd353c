package com.veltato.foodlog;

import android.content.ContentProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import app.foodlog.data.AppUtil;
import app.foodlog.data.EntryTemplate;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * FoodLog content provider.
 */
public class FoodLogProvider extends ContentProvider {
    public static final String TAG = "FoodLogProvider";


    public static final String FOOD_ENTRY_COLUMN = "food_entry";

    public static final String DB_ID_COLUMN = "db_id";

    public static final String OUTFILE_KEY = "outfile";

    public static Uri FOOD_URI = null;

    public static Uri ENTRYFOOD_COUNT_URI = null;

    public static Uri ENTRY_URI;

    public static Uri INGREDIENT_URI;

    public static Uri NOTES_URI;

    public static Uri TEMPLATE_URI;

    public static final Integer DEFAULT_CODE = 4;


    /**
     * Maps a preference label resource to a preference key resource.
     */
    public static class ImportState {
        /**
         * columnIndex is the string resource for the label written in the export, index is the
         * resource holding the preference key, and isString chooses between string and boolean
         * lookup.
         */
        public int columnIndex;
        public int index;
        public boolean isString;
        public ImportState(int columnIndex, int index, boolean isString) {
            this.columnIndex = columnIndex;
            this.index = index;
            this.isString = isString;
        }
    }

    public class CsvImporter {

        /**
         * Carries the line number so callers can report where parsing stopped.
         */
        public class InvalidFormatException extends RuntimeException {
            public InvalidFormatException(int lineNum) {
                super("Invalid format at line " + lineNum);
                this.lineNum = lineNum;
            }

            public InvalidFormatException(int lineNum, String message) {
                super("Invalid format at line " + lineNum + ":  " + message);
                this.lineNum = lineNum;
            }

            public int getLineNumber() {
                return lineNum;
            }

            public int lineNum;
        }

        public class DumpException extends RuntimeException {
            public DumpException(String message) {
                super(message);
            }
        }

        /**
         * Writes foods, entries, entry templates and preferences to a CSV file.
         * @return 0 on success, 2 if the file exists and may not be overwritten,
         *         3 on a database error, 4 if external storage is not writable,
         *         5 on a file error.
         */
        private int dumpToFile(String outFile, String overwrite) {
            // A path that starts with the separator is used as given, with no storage check. Any
            // other path is resolved under the external storage root and needs mounted storage.
            // outFile must be non-empty, or charAt throws.
            File file;

            /*
             * Open or create the output file.
             */

            if (outFile.charAt(0) == File.separatorChar) {
                // absolute path
                file = new File(outFile);
            } else if (!AppUtil.isExternalStorageMounted()) {
                Log.e(TAG, "External storage is not writable.");
                return 4;
            } else {
                File cardRoot = Environment.getExternalStorageDirectory();
                file = new File(cardRoot, outFile);
            }
            // An existing file is replaced only when overwrite equals "true" in any letter case; a
            // null overwrite keeps the file and returns 2 before the database is opened.
            if (file.exists()) {
                if (overwrite == null || !overwrite.equalsIgnoreCase("true")) {
                    return 2;
                }
            }

            // CsvImporter is an inner class, so the enclosing provider instance is passed
            // explicitly.
            SQLiteDatabase db = getHelper(FoodLogProvider.this).getReadableDatabase();

            d.f.f csv = null;
            Cursor c;
            try {
                // FileWriter truncates the file, so overwriting replaces the previous dump
                // entirely.
                FileWriter writer = new FileWriter(file);
                csv = new d.f.f(writer);
                String blankRow[] = new String[1];
                blankRow[0] = "";

            	/* First row:  version. */
            	String[] row = new String[2];
            	row[0] = "FormatVersion";
            	// Produces "6.3".
            	row[1] = "6." + Integer.toString(3);
            	csv.a(row);

                /* Second row:  date/time when dumped. */
            	Calendar cal = Calendar.getInstance();
            	// Short date with full time, which differs from the short time used for entries.
            	DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL);
                row[0] = dumpDateHeader;
                row[1] = dateFormat.format(cal.getTime());
            	csv.a(row);
            	csv.a(blankRow);

                // Food headers
                String[] foodHeaders = new String[] {
                        foodHeader,
                        caloriesHeader,
                        autoAddHeader,
                        notesHeader,
                        ingredientHeader,
                        ingredientNotesHeader
                };
                csv.a(foodHeaders);

                String foodQuery = "SELECT " +
                        getColumnMap().get("food__id") + ", " +
                        getColumnMap().get("food_food") + ", " +
                        getColumnMap().get("food_calories") + ", " +
                        getColumnMap().get("food_autoadd") + ", " +
                        getColumnMap().get("notes_content") +
                        " FROM food, notes" +
                        " WHERE " + getColumnMap().get("food_notesrow") + " = " +
                        getColumnMap().get("notes_rowid") +
                        " ORDER BY " + getColumnMap().get("food_food");
                c = db.rawQuery(foodQuery, null);
                while (c.moveToNext()) {
                    String foodID = Integer.toString(c.getInt(0));
                    // The food row fills only the first four of the six food headers.
                    String[] foodRow = new String[4];
                    foodRow[0] = c.getString(1);
                    // A null calorie value is exported as an empty cell, not 0.
                    if (!c.isNull(2)) {
                        foodRow[1] = Integer.toString(c.getInt(2));
                    } else {
                        foodRow[1] = "";
                    }
                    // Any nonzero autoadd value is exported as "yes".
                    if (c.getInt(3) != 0) {
                        foodRow[2] = "yes";
                    } else {
                        foodRow[2] = "no";
                    }
                    foodRow[3] = c.getString(4);
                    csv.a(foodRow);

                    /* Insert ingredient mappings as lines after the food,
                     * ordered by ingredient name.
                     */
                    String IDQuery = "SELECT " +
                            getColumnMap().get("ingrd_ingrd") + ", " +
                            getColumnMap().get("notes_content") +
                            " FROM ingrd_food_map, ingredient, notes" +
                            " WHERE " + getColumnMap().get("ifm_food_id") + " = ? AND " +
                            getColumnMap().get("ifm_ingrd_id") + " = " + getColumnMap().get("ingrd__id") + " AND " +
                            getColumnMap().get("ifm_notesrow") + " = " + getColumnMap().get("notes_rowid") +
                            " ORDER BY " + getColumnMap().get("ingrd_ingrd");
                    // foodID is bound as a parameter instead of being joined into the SQL text.
                    Cursor c2 = db.rawQuery(IDQuery, new String[] {foodID});
                    while (c2.moveToNext()) {
                        String[] ingrdRow = new String[6];
                        // Ingredient rows repeat the food name and leave columns 1 to 3 blank so
                        // the ingredient and its notes line up under the last two food headers.
                        ingrdRow[0] = foodRow[0];
                        ingrdRow[1] = "";
                        ingrdRow[2] = "";
                        ingrdRow[3] = "";
                        ingrdRow[4] = c2.getString(0);
                        ingrdRow[5] = c2.getString(1);
                        csv.a(ingrdRow);
                    }
                    c2.close();

                    /* Insert blank row between foods. */
                    csv.a(blankRow);
                }
                c.close();

                /* Blank row before entries. */
                csv.a(blankRow);

                // Uses a short date and a short time.
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

                /* Entry headers. */
                String[] entryHeaderRow = new String[7];
                entryHeaderRow[0] = datetimeHeader;
                entryHeaderRow[1] = timeZoneHeader;
                entryHeaderRow[2] = notesHeader;
                entryHeaderRow[3] = caloriesHeader;
                entryHeaderRow[4] = foodHeader;
                entryHeaderRow[5] = servingsHeader;
                entryHeaderRow[6] = itemNotesHeader;
                csv.a(entryHeaderRow);

                String query = "SELECT " +
                        getColumnMap().get("entry__id") + ", " +
                        getColumnMap().get("entry_time") + ", " +
                        getColumnMap().get("notes_content") + ", " +
                        "sum(ifnull(" + getColumnMap().get("food_calories") + ",0)*" +
                        getColumnMap().get("entryfood_servings") + "), " +
                        getColumnMap().get("display_tz") +
                        " FROM entry LEFT OUTER JOIN entryfood ON " +
                        getColumnMap().get("entry__id") + " = " + getColumnMap().get("entryfood_entry_id") +
                        " LEFT OUTER JOIN food ON " + getColumnMap().get("entryfood_food_id") + " = " + getColumnMap().get("food__id") +
                        ", notes" +
                        " WHERE " + getColumnMap().get("entry_notesrow") + " = " + getColumnMap().get("notes_rowid") +
                        " GROUP BY " + getColumnMap().get("entry__id") + " ORDER BY " + getColumnMap().get("entry_time");
                c = db.rawQuery(query, null);

                while(c.moveToNext()) {
                    String entryID = c.getString(0);
                    String entryNotes = c.getString(2);
                    // Foods with no calorie value count as 0 through ifnull, so 250 calories times
                    // 1.5 servings plus a null-calorie food gives 375. An entry with no items has
                    // a NULL sum and is read as 0.
                    String totalCals = Integer.toString(c.getInt(3));

                    String timeZone = c.getString(4);
                    // entry_time holds seconds, so it is scaled to milliseconds; for example
                    // 1700000000 becomes 1700000000000. The Calendar from the dump header is
                    // reused here.
                    cal.setTimeInMillis(((long) c.getLong(1))*1000);
                    // df is shared across entries, so its zone must be set on every pass; each
                    // entry's date is then shown in its own display_tz rather than the device
                    // zone.
                    df.setTimeZone(TimeZone.getTimeZone(timeZone));
                    String dateStr = df.format(cal.getTime());
                    String[] entryRow = new String[4];
                    entryRow[0] = dateStr;
                    entryRow[1] = timeZone;
                    entryRow[2] = entryNotes;
                    entryRow[3] = totalCals;
                    csv.a(entryRow);

                    // Entry items.
                    String IDQuery = "SELECT " +
                            getColumnMap().get("food_food") + ", " +
                            getColumnMap().get("entryfood_servings") + ", " +
                            getColumnMap().get("notes_content") +
                            " FROM entryfood, food, notes" +
                            " WHERE " + getColumnMap().get("entryfood_entry_id") + " = ? AND " +
                            getColumnMap().get("entryfood_food_id") + " = " + getColumnMap().get("food__id") + " AND " +
                            getColumnMap().get("entryfood_notesrow") + " = " + getColumnMap().get("notes_rowid");
                    Cursor c2 = db.rawQuery(IDQuery, new String[]{entryID});
                    while(c2.moveToNext()) {
                        // Item rows repeat the entry's formatted date and fill only the food,
                        // servings and item notes columns, matching the seven entry headers.
                        String[] itemRow = new String[7];
                        itemRow[0] = dateStr;
                        itemRow[1] = "";
                        itemRow[2] = "";
                        itemRow[3] = "";
                        itemRow[4] = c2.getString(0);
                        itemRow[5] = Double.toString(c2.getDouble(1));
                        itemRow[6] = c2.getString(2);
                        csv.a(itemRow);
                    }
                    c2.close();
                    csv.a(blankRow);
                }
                c.close();

                /* Blank row before templates. */
                csv.a(blankRow);
                String[] entryItemHeaders = new String[] {
                        entryTemplatesHdr,
                        notesHeader,
                        foodHeader,
                        servingsHeader,
                        itemNotesHeader
                };
                csv.a(entryItemHeaders);
                // A null template list is turned into an IOException, so this case returns 5.
                ArrayList<EntryTemplate> templates = EntryTemplate.listTemplates(context, false);
                if (templates == null) {
                    throw new IOException("Error getting entry templates.");
                }

                for (EntryTemplate ed : templates) {
                    // row is reused from the header rows, and both cells are overwritten for each
                    // template.
                    row[0] = ed.getName();
                    row[1] = ed.getNotes();
                    csv.a(row);    // header for each template

                    for (int i = 0; i < ed.getItemCount(); i++) {
                        String[] templateItemRow = new String[5];
                        templateItemRow[0] = ed.getName();
                        templateItemRow[1] = "";
                        templateItemRow[2] = ed.getItemName(i);
                        templateItemRow[3] = Double.toString(ed.getItemServings(i));
                        templateItemRow[4] = ed.getItemNotes(i);
                        csv.a(templateItemRow);
                    }
                    csv.a(blankRow);
                }

                /* Write preferences. */
                csv.a(blankRow);
                row[0] = prefLabel;
                row[1] = prefValueLabel;
                csv.a(row);

                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                Resources res = context.getResources();
                for (int i = 0; i < PREFERENCE_MAPPINGS.length; i++) {
                    String value;
                    String key = null;
                    try {
                        key = res.getString(PREFERENCE_MAPPINGS[i].columnIndex);
                        String preferenceKey = res.getString(PREFERENCE_MAPPINGS[i].index);
                        value = null;
                        // String preferences are exported only when set. Boolean preferences are
                        // exported only when present, so an unset boolean is left out instead of
                        // being written as false.
                        if (PREFERENCE_MAPPINGS[i].isString) {
                            value = preferences.getString(preferenceKey, null);
                        } else if (preferences.contains(preferenceKey)) {
                            value = Boolean.toString(
                                    preferences.getBoolean(preferenceKey, false));
                        }
                        if (value != null) {
                            row[0] = key;
                            row[1] = value;
                            csv.a(row);
                        }
                    } catch (NullPointerException e) {
                        Log.e(TAG, "Cannot get preference key for " + key);
                    }
                }

                blankRow[0] = "";
                csv.a(blankRow);

            } catch (SQLiteException e) {
                Log.e(TAG, "exception dumping db: ", e);
                return 3;
            } catch (IOException e) {
                Log.e(TAG, "exception dumping db: ", e);
                return 5;
            } finally {
                if (csv != null) {
                    // A failure while closing is ignored, so the result reflects only errors
                    // raised before this point.
                    try {
                        csv.close();
                    } catch (IOException e) {
                    }
                }
            }

        	return 0;
        }

        /**
         * CSV reader that counts the lines it has read.
         */
        public class CsvLineReader extends d.f.d_2 {
    		public CsvLineReader(Reader reader) {
    				super(reader, ',', '\"', (char) 0);
    		}
    		@Override
    		public String[] e() throws IOException {
    			// The count is raised before the read, so a call that throws is counted too.
    			lineNum++;
    			return super.e();
    		}
    		public int getLineCount() {
    			return lineNum;
    		}
            public int lineNum = 0;
        }


        /* Column headers used in dumped data. */
        public Context context;
        public final String foodHeader;
        public final String caloriesHeader;
        public final String autoAddHeader;
        public final String notesHeader;
        public final String ingredientHeader;
        public final String ingredientNotesHeader;
        public final String timeZoneHeader;
        public final String datetimeHeader;
        public final String servingsHeader;
        public final String itemNotesHeader;
        public final String dumpDateHeader;
        public final String entryTemplatesHdr;
        public final String prefLabel;
        public final String prefValueLabel;
    }

    /**
     * The preferences exported at the end of the dump, in array order.
     */
    public static ImportState[] PREFERENCE_MAPPINGS;



    public MatrixCursor cursor = null;
    public String lastSelection = null;
    public CsvImporter importer = null;
    public DatabaseHelper dbHelper;
}
