package com.veltato.foodlog;

import android.content.ContentProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import app.foodlog.data.AppUtil;
import app.foodlog.data.EntryTemplate;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class FoodLogProvider extends ContentProvider
{
    public static final String NOTES_CONTENT = "notes_content";
    public static final String FOOD_ENTRY = "food_entry";
    public static final String DB_ID = "db_id";
    public static final String TAG = "FoodLogProvider";
    public static Uri foodUri;
    public static Uri entryUri;
    public static final String OUTFILE = "outfile";
    public static Uri ingredientUri;
    public static Uri notesUri;
    public static Uri entryFoodUri;
    public static PreferenceMapping[] PREFERENCE_MAPPINGS;
    public static final int VERSION = 1;
    public static final Integer BOXED_THREE = 3;
    public static final Integer BOXED_FOUR = 4;
    public DatabaseHelper helper;
    public MatrixCursor cursor = null;
    public String cursorName = null;
    public CsvImporter importer = null;

    // links the label string resource used in dumps to a preference key
    // string resource
    public static class PreferenceMapping
    {
        /**
         * columnIndex is the string resource id of the label used in the settings section, and
         * index is the resource id of the preference key. isString chooses between putString and
         * putBoolean.
         */
        public int columnIndex;
        public int index;
        public boolean isString;

        public PreferenceMapping(int columnIndex, int index, boolean isString)
        {
            this.columnIndex = columnIndex;
            this.index = index;
            this.isString = isString;
        }
    }

    /**
     * Rebuilds the food log from a CSV dump. As an inner class, it reaches the provider's database
     * helper through FoodLogProvider.this.
     */
    public class CsvImporter
    {
        public Context context;
        public final String foodHeader;
        public final String ingrdMapHeader;
        public final String caloriesHeader;
        public final String autoAddHeader;
        public final String entryTableHeader;
        public final String timeZoneHeader;
        public final String datetimeHeader;
        public final String autoAddLabel;
        public final String createdHeader;
        public final String foodIngredientTable;
        public final String prefLabel;
        public final String prefValueLabel;

        /**
         * Thrown when an entry template cannot be written. Its handler also removes the temporary
         * template directory.
         */
        public class DumpException extends RuntimeException
        {
            public DumpException(String msg)
            {
                super(msg);
            }
        }

        public class DuplicateFoodException extends RuntimeException
        {
            public int line;

            public DuplicateFoodException(int line)
            {
                super("Duplicate food at line " + line);
                this.line = line;
            }

            public DuplicateFoodException(int line, String food)
            {
                super("Duplicate food at line " + line + ":  " + food);
                this.line = line;
            }

            public int getLine()
            {
                return line;
            }
        }

        public class InvalidFormatException extends RuntimeException
        {
            public int lineNumber;

            public InvalidFormatException(int line)
            {
                super("Invalid format at line " + line);
                lineNumber = line;
            }

            public InvalidFormatException(int line, String msg)
            {
                super("Invalid format at line " + line + ":  " + msg);
                lineNumber = line;
            }

            public int getLineNumber()
            {
                return lineNumber;
            }
        }

        // csv reader that counts the lines it has read
        public class CsvLineReader extends d.f.d_2
        {
            public int lineCount = 0;

            public CsvLineReader(Reader r)
            {
                super(r, ',', '"', '\0');
            }

            @Override
            public String[] e()
                throws IOException
            {
                // The count goes up on every call, including one that returns null at end of
                // input, so it is the number of the row just read. Every format error reports this
                // number.
                ++lineCount;
                return super.e();
            }

            public int getLineCount()
            {
                return lineCount;
            }
        }

        /**
         * Returns 0 on success, -7 when external storage is unreadable, -6 when the file does not
         * exist, -2 on a format error, -8 on a duplicate food name, -3 on an SQLite error, and -4
         * on any other failure, a template error included. With preview set, rows go into the
         * temp_ tables and settings into the temp_prefs file, leaving the live data untouched.
         * fileName must not be empty, because its first character is read outside the try block.
         */
        private int importFile(String fileName, boolean preview)
        {
            File dumpDir;

            // A leading separator marks an absolute path. Any other name is resolved against the
            // external storage root, e.g. "dump.csv" becomes that root plus "/dump.csv".
            if(fileName.charAt(0) == File.separatorChar)
            {
                dumpDir = new File(fileName);
            }
            else
            {
                if(!AppUtil.isExternalStorageReadable())
                {
                    Log.e(TAG, "External storage is not readable.");
                    return -7;
                }

                dumpDir = new File(Environment.getExternalStorageDirectory(),
                                   fileName);
            }

            if(!dumpDir.exists())
            {
                return -6;
            }

            String notesTable, foodTable, ingredientTable, ingrdFoodMapTable;
            String entryTable, entryFoodTable;

            if(preview)
            {
                notesTable = "temp_notes";
                foodTable = "temp_food";
                ingredientTable = "temp_ingredient";
                ingrdFoodMapTable = "temp_ingrd_food_map";
                entryTable = "temp_entry";
                entryFoodTable = "temp_entryfood";
            }
            else
            {
                notesTable = "notes";
                foodTable = "food";
                ingredientTable = "ingredient";
                ingrdFoodMapTable = "ingrd_food_map";
                entryTable = "entry";
                entryFoodTable = "entryfood";
            }

            CsvLineReader csvReader = null;
            DatabaseHelper dbHelper = getHelper(FoodLogProvider.this);
            SQLiteDatabase dbase = dbHelper.getWritableDatabase();

            try
            {
                csvReader = new CsvLineReader(new FileReader(dumpDir));

                // statements
                SQLiteStatement notesStmt = dbase.compileStatement(
                    "INSERT INTO " + notesTable + " VALUES(?)");

                SQLiteStatement foodStmt = dbase.compileStatement(
                    "INSERT INTO " + foodTable + " (" +
                    mapColumnName("food_food") + "," +
                    mapColumnName("food_calories") + "," +
                    mapColumnName("food_autoadd") + "," +
                    mapColumnName("food_notesrow") +
                    ") VALUES (?,?,?,?)");

                SQLiteStatement ingredientStmt = dbase.compileStatement(
                    "INSERT INTO " + ingredientTable + " (" +
                    mapColumnName("ingrd_ingrd") +
                    ") VALUES (?)");

                SQLiteStatement ingrdFoodStmt = dbase.compileStatement(
                    "INSERT INTO " + ingrdFoodMapTable + " (" +
                    mapColumnName("ifm_food_id") + ", " +
                    mapColumnName("ifm_ingrd_id") + ", " +
                    mapColumnName("ifm_notesrow") +
                    ") VALUES (?,?,?)");

                SQLiteStatement entryStmt = dbase.compileStatement(
                    "INSERT INTO " + entryTable + " (" +
                    mapColumnName("entry_time") + ", " +
                    mapColumnName("display_tz") + ", " +
                    mapColumnName("entry_notesrow") +
                    ") VALUES (?,?,?)");

                SQLiteStatement entryFoodStmt = dbase.compileStatement(
                    "INSERT INTO " + entryFoodTable + " (" +
                    mapColumnName("entryfood_entry_id") + ", " +
                    mapColumnName("entryfood_food_id") + ", " +
                    mapColumnName("entryfood_notesrow") + ", " +
                    mapColumnName("entryfood_servings") +
                    ") VALUES (?,?,?,?)");

                // delete it all
                dbase.beginTransaction();
                // Every delete and insert below runs in one transaction, so any exception before
                // setTransactionSuccessful rolls the tables back to what they held. Link tables
                // are emptied before the food, entry, ingredient and notes tables their rows point
                // at. Each table's sqlite_sequence row is removed so AUTOINCREMENT ids restart at
                // 1 for the rebuilt data.
                dbase.execSQL("delete from " + entryFoodTable);
                dbase.execSQL("delete from sqlite_sequence where name = '" +
                              entryFoodTable + "'");
                dbase.execSQL("delete from " + ingrdFoodMapTable);
                dbase.execSQL("delete from sqlite_sequence where name = '" +
                              ingrdFoodMapTable + "'");
                dbase.execSQL("delete from " + foodTable);
                dbase.execSQL("delete from sqlite_sequence where name = '" +
                              foodTable + "'");
                dbase.execSQL("delete from " + entryTable);
                dbase.execSQL("delete from sqlite_sequence where name = '" +
                              entryTable + "'");
                dbase.execSQL("delete from " + ingredientTable);
                dbase.execSQL("delete from sqlite_sequence where name = '" +
                              ingredientTable + "'");
                dbase.execSQL("delete from " + notesTable);
                dbase.execSQL("delete from sqlite_sequence where name = '" +
                              notesTable + "'");

                // check the format version
                String line[] = csvReader.e();
                int dumpFmtVer = parseFormatVersion(line,
                                                    csvReader.getLineCount());

                TimeZone timeZone = null;
                // Version 3 puts the time zone on its own header row right after the version row,
                // with the zone ID in the second cell. TimeZone.getTimeZone yields GMT for an ID
                // it does not recognise rather than failing.
                if(dumpFmtVer == 3)
                {
                    line = csvReader.e();
                    if(line.length != 2 ||
                       !line[0].equals(timeZoneHeader))
                    {
                        throw new InvalidFormatException(
                            csvReader.getLineCount(),
                            "Expected time zone header");
                    }

                    // line[1] is the time zone from this dump
                    timeZone = TimeZone.getTimeZone(line[1]);
                }

                // Every version except 2 carries a created row here. Only its shape is checked;
                // its value is not read.
                if(dumpFmtVer != 2)
                {
                    line = csvReader.e();
                    if(line.length != 2 ||
                       !line[0].equals(createdHeader))
                    {
                        throw new InvalidFormatException(
                            csvReader.getLineCount(),
                            "Expected created header");
                    }
                }

                // skip the blank line
                expectBlankLine(csvReader, "after file header(s)");

                // food header row
                line = csvReader.e();
                // The food header row has six cells, though food rows have four.
                if(line.length != 6 ||
                   !line[0].equals(foodHeader))
                {
                    throw new InvalidFormatException(csvReader.getLineCount(),
                                                     "No Food Headers");
                }

                HashMap<String, Long> importedFoodIdMap =
                    new HashMap<String, Long>();
                HashMap<String, Long> importedIngredientIdMap =
                    new HashMap<String, Long>();

                // Each food row is followed by its ingredient rows and a blank line, and a second
                // blank line closes the food section. A food without ingredients is therefore a
                // food row followed directly by one blank line.
                while((line = csvReader.e()) != null)
                {
                    if(isBlankLine(line))
                    {
                        // a blank line where a food is expected ends the foods
                        break;
                    }

                    if(line.length != 4)
                    {
                        throw new InvalidFormatException(
                            csvReader.getLineCount(), "Expected food info");
                    }

                    // Any value other than exactly "no" turns auto-add on. An empty calories cell
                    // stores NULL, and so does a quantity of 0 on an auto-add food. For example
                    // "Toast,0,yes," stores NULL calories and NULL notes, while "Toast,0,no,"
                    // stores 0 and an empty note.
                    boolean autoAdd = !line[2].equals("no");
                    boolean calories;
                    int quantity;

                    if(line[1].length() == 0)
                    {
                        calories = true;
                        quantity = 0;
                    }
                    else
                    {
                        calories = false;
                        quantity = Integer.parseInt(line[1]);
                    }

                    String notesText;

                    if(!autoAdd || line[3].length() != 0)
                    {
                        notesText = line[3];
                    }
                    else
                    {
                        notesText = null;
                    }
                    long notesId = insertNullableString(notesStmt, notesText);

                    foodStmt.bindString(1, line[0]);
                    if(calories || (autoAdd && quantity == 0))
                    {
                        foodStmt.bindNull(2);
                    }
                    else
                    {
                        foodStmt.bindLong(2, quantity);
                    }
                    foodStmt.bindLong(3, autoAdd ? 1 : 0);
                    foodStmt.bindLong(4, notesId);

                    long newFoodId = foodStmt.executeInsert();

                    // A repeated name aborts the import with -8. The exception reaches the catch
                    // below, so the food just inserted is rolled back with everything else.
                    if(importedFoodIdMap.containsKey(line[0]))
                    {
                        // we already have a food with this name
                        throw new DuplicateFoodException(csvReader.getLineCount());
                    }

                    importedFoodIdMap.put(line[0], newFoodId);

                    Long ingredientId;

                    while((line = csvReader.e()) != null)
                    {
                        if(isBlankLine(line))
                        {
                            break;  // break out of 'ingredient' while
                        }

                        if(line.length != 6)
                        {
                            throw new InvalidFormatException(
                                csvReader.getLineCount(), "Expected ingredient info");
                        }

                        notesId = insertNullableString(notesStmt, line[5]);

                        // see if this ingredient exists already; if so,
                        // associate it with this food
                        ingredientId = importedIngredientIdMap.get(line[4]);
                        if(ingredientId == null)
                        {
                            // new ingredient
                            ingredientId = insertString(line[4],
                                                        ingredientStmt);
                            importedIngredientIdMap.put(line[4],
                                                        ingredientId);
                        }

                        ingrdFoodStmt.bindLong(1, newFoodId);
                        ingrdFoodStmt.bindLong(2, ingredientId);
                        ingrdFoodStmt.bindLong(3, notesId);

                        if(ingrdFoodStmt.executeInsert() == -1)
                        {
                            throw new RuntimeException(
                                "Cannot insert ingredient " +
                                    line[4] +
                                    " for food " + newFoodId);
                        }
                    }
                }

                // Version 2 keeps the time zone in its own section after the foods: a one-cell
                // header row, a one-cell zone row, then a blank line.
                if(dumpFmtVer == 2)
                {
                    // we have a time zone string
                    line = csvReader.e();
                    if(line == null || line.length != 1 ||
                       !line[0].equals(timeZoneHeader))
                    {
                        throw new InvalidFormatException(
                            csvReader.getLineCount(), "Expected time zone header");
                    }
                    line = csvReader.e();
                    if(line == null || line.length != 1)
                    {
                        throw new InvalidFormatException(
                            csvReader.getLineCount(), "Expected time zone");
                    }

                    timeZone = TimeZone.getTimeZone(line[0]);

                    // skip the blank line
                    expectBlankLine(csvReader, "after time zone (dump fmt v2)");
                }

                // new db entries header row
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                               DateFormat.SHORT);
                // The format uses the device's default locale short date and time pattern, so an
                // entry parses only if it was written in that same pattern. A mismatch throws a
                // ParseException and the import returns -4. Versions 2 and 3 use one zone for
                // every entry; later versions set it per row below.
                if(dumpFmtVer == 2 || dumpFmtVer == 3)
                {
                    df.setTimeZone(timeZone);
                }

                Calendar dumpEntryDate = Calendar.getInstance();

                line = csvReader.e();
                if(dumpFmtVer == 2 || dumpFmtVer == 3)
                {
                    if(line.length != 6 ||
                       !line[0].equals(datetimeHeader))
                    {
                        throw new InvalidFormatException(csvReader.getLineCount(),
                                                         "No Entry Headers");
                    }
                }
                else
                {
                    if(line.length != 7 ||
                       !line[0].equals(datetimeHeader))
                    {
                        throw new InvalidFormatException(csvReader.getLineCount(),
                                                         "No Entry Headers");
                    }
                }

                int dumpColEntryCount;
                int dumpColTimeZone;
                int dumpColEntryNotes;
                int dumpColFoodCount;
                int dumpColDTFood;
                int dumpColDTServings;
                int dumpColDTNotes;

                // From version 4 on, each entry row carries its own zone in cell 1, which shifts
                // the later cells by one. Entry rows then have 4 cells with notes in cell 2, and
                // entry food rows have 7 cells with food, servings and notes in cells 4, 5 and 6.
                // Versions 2 and 3 have 3 and 6 cells, with notes in cell 1 and food, servings and
                // notes in cells 3, 4 and 5. The -1 marks the absent zone column and is only read
                // when the version is at least 4.
                if(dumpFmtVer != 2 && dumpFmtVer != 3)
                {
                    dumpColEntryCount = 4;
                    dumpColTimeZone = 1;
                    dumpColEntryNotes = 2;
                    dumpColFoodCount = 7;
                    dumpColDTFood = 4;
                    dumpColDTServings = 5;
                    dumpColDTNotes = 6;
                }
                else
                {
                    dumpColEntryCount = 3;
                    dumpColTimeZone = -1;
                    dumpColEntryNotes = 1;
                    dumpColFoodCount = 6;
                    dumpColDTFood = 3;
                    dumpColDTServings = 4;
                    dumpColDTNotes = 5;
                }

                // Entries use the same layout as foods: an entry row, its food rows, a blank line,
                // and a second blank line to end the section.
                while((line = csvReader.e()) != null)
                {
                    if(isBlankLine(line))
                    {
                        // a blank line where an entry is expected ends the entries
                        break;
                    }

                    if(line.length != dumpColEntryCount)
                    {
                        throw new InvalidFormatException(
                            csvReader.getLineCount(),
                            "Expected entry info");
                    }

                    if(dumpFmtVer >= 4)
                    {
                        // each row has its own time zone
                        timeZone = TimeZone.getTimeZone(line[dumpColTimeZone]);
                        df.setTimeZone(timeZone);
                    }

                    dumpEntryDate.setTime(df.parse(line[0]));

                    long notesId = insertNullableString(notesStmt,
                                                        line[dumpColEntryNotes]);

                    // Stored as whole seconds since the epoch, and the division drops the
                    // milliseconds, e.g. 12345678 ms becomes 12345.
                    entryStmt.bindLong(1, dumpEntryDate.getTimeInMillis() / 1000);
                    entryStmt.bindString(2, timeZone.getID());
                    entryStmt.bindLong(3, notesId);

                    long entryId = entryStmt.executeInsert();

                    while((line = csvReader.e()) != null)
                    {
                        if(isBlankLine(line))
                        {
                            break;  // break out of 'food' while
                        }

                        if(line.length != dumpColFoodCount)
                        {
                            throw new InvalidFormatException(csvReader.getLineCount(),
                                                             "Expected entry foods");
                        }

                        notesId = insertNullableString(notesStmt,
                                                       line[dumpColDTNotes]);
                        entryFoodStmt.bindLong(1, entryId);
                        // The food is looked up by name among the foods imported above. A name
                        // missing from the food section gives null, which fails on unboxing and
                        // ends the import with -4.
                        entryFoodStmt.bindLong(2,
                                               importedFoodIdMap.get(line[dumpColDTFood]));
                        entryFoodStmt.bindLong(3, notesId);
                        entryFoodStmt.bindDouble(
                            4,
                            Double.parseDouble(line[dumpColDTServings]));

                        if(entryFoodStmt.executeInsert() == -1)
                        {
                            throw new RuntimeException(
                                "Cannot insert food " + line[dumpColDTFood] +
                                    " for entry " + entryId);
                        }
                    }
                }

                // Version 5 adds the entry template section, whose header row has five cells. Each
                // template is a two-cell row of name and notes, followed by five-cell food rows
                // and a blank line. Only cells 2, 3 and 4 of each food row are used.
                if(dumpFmtVer >= 5)
                {
                    line = csvReader.e();
                    if(line.length != 5 ||
                       !line[0].equals(foodIngredientTable))
                    {
                        throw new InvalidFormatException(csvReader.getLineCount(),
                                                         "No Entry Template Headers");
                    }

                    ArrayList<EntryTemplate> templates =
                        new ArrayList<EntryTemplate>();

                    while((line = csvReader.e()) != null)
                    {
                        if(isBlankLine(line))
                        {
                            break;
                        }

                        if(line.length != 2)
                        {
                            throw new InvalidFormatException(csvReader.getLineCount(),
                                                             "Expected " +
                                                             "entry template info");
                        }

                        EntryTemplate newTemplate = new EntryTemplate(line[0]);
                        newTemplate.setNotes(line[1]);

                        while((line = csvReader.e()) != null)
                        {
                            if(isBlankLine(line))
                            {
                                break;
                            }

                            if(line.length != 5)
                            {
                                throw new InvalidFormatException(csvReader.getLineCount(),
                                                                 "Expected " +
                                                                 "entry template " +
                                                                 "foods");
                            }

                            newTemplate.addItem(line[2], Double.parseDouble(line[3]),
                                                line[4]);
                        }

                        templates.add(newTemplate);
                    }

                    // Templates are written to the temporary directory first, after clearing it,
                    // so a failure part way leaves the stored templates as they were. Only a real
                    // import with at least one template replaces the stored directory, by renaming
                    // the temporary one over it. A dump with no templates leaves the existing ones
                    // in place.
                    File toDirectory =
                        EntryTemplate.getDirectory(context, true);
                    if(!AppUtil.deleteRecursively(toDirectory))
                    {
                        throw new RuntimeException("Error preparing temporary " +
                                                   "template directory.");
                    }

                    for(EntryTemplate t : templates)
                    {
                        if(!t.save(context, true))
                        {
                            throw new DumpException(
                                "Error saving template in temporary directory");
                        }
                    }

                    if(!preview && templates.size() > 0)
                    {
                        File fromDirectory =
                            EntryTemplate.getDirectory(context, false);
                        if(!AppUtil.deleteRecursively(fromDirectory))
                        {
                            throw new RuntimeException("Error preparing " +
                                                       "template storage " +
                                                       "directory.");
                        }
                        if(!toDirectory.renameTo(fromDirectory))
                        {
                            throw new RuntimeException("Error moving " +
                                                       "temporary template " +
                                                       "dir to real " +
                                                       "one.");
                        }
                    }
                }

                // Version 6 adds settings: a header row with the settings and value labels, then
                // two-cell rows of label and value.
                if(dumpFmtVer >= 6)
                {
                    // import settings
                    line = csvReader.e();
                    if(line.length != 2 ||
                       !line[0].equals(prefLabel) || !line[1].equals(prefValueLabel))
                    {
                        throw new InvalidFormatException(csvReader.getLineCount(),
                                                         "No Settings Headers");
                    }

                    SharedPreferences.Editor prefEditor;
                    if(preview)
                    {
                        prefEditor =
                            context.getSharedPreferences("temp_prefs", 0).
                            edit();
                    }
                    else
                    {
                        prefEditor =
                            PreferenceManager.getDefaultSharedPreferences(context).
                            edit();
                    }

                    Resources res = context.getResources();
                    String[] labels = new String[PREFERENCE_MAPPINGS.length];

                    while((line = csvReader.e()) != null)
                    {
                        if(isBlankLine(line))
                        {
                            break;
                        }

                        if(line.length != 2)
                        {
                            throw new InvalidFormatException(csvReader.getLineCount(),
                                                             "Expected settings " +
                                                             "values");
                        }

                        // Labels are read from resources lazily and cached, so each resource
                        // string is fetched at most once per import. A label that matches no
                        // mapping aborts with -2.
                        int foundSetting;
                        for(foundSetting = 0;
                            foundSetting < PREFERENCE_MAPPINGS.length;
                            ++foundSetting)
                        {
                            if(labels[foundSetting] == null)
                            {
                                labels[foundSetting] = res.getString(
                                    PREFERENCE_MAPPINGS[foundSetting].columnIndex);
                            }

                            if(line[0].equals(labels[foundSetting]))
                            {
                                String prefName = res.getString(PREFERENCE_MAPPINGS[foundSetting].index);
                                if(PREFERENCE_MAPPINGS[foundSetting].isString)
                                {
                                    prefEditor.putString(prefName,
                                                         line[1]);
                                }
                                else
                                {
                                    // Boolean.parseBoolean gives true only for "true", ignoring
                                    // case; any other text stores false.
                                    prefEditor.putBoolean(prefName,
                                                          Boolean.parseBoolean(line[1]));
                                }

                                break;
                            }
                        }

                        if(foundSetting >= PREFERENCE_MAPPINGS.length)
                        {
                            throw new InvalidFormatException(csvReader.getLineCount(),
                                                             "Unknown setting name");
                        }
                    }

                    // Nothing reaches the preferences until this commit, so a format error in the
                    // settings rows leaves them unchanged.
                    prefEditor.commit();
                }

                dbase.setTransactionSuccessful();
                dbase.endTransaction();

                // compact the database after a real import
                if(!preview)
                {
                    // VACUUM cannot run inside a transaction, so it comes after endTransaction.
                    // Preview imports skip it.
                    dbase.execSQL("vacuum");
                }
            }
            catch(InvalidFormatException e)
            {
                Log.e(TAG, "exception importing db: ", e);
                return -2;
            }
            catch(DuplicateFoodException e)
            {
                Log.e(TAG, "exception importing db: ", e);
                return -8;
            }
            catch(DumpException e)
            {
                Log.e(TAG, "exception importing entry templates: ", e);
                AppUtil.deleteRecursively(
                    EntryTemplate.getDirectory(context, true));
                return -4;
            }
            catch(SQLiteException e)
            {
                Log.e(TAG, "exception importing db at csv line " +
                      Integer.toString(csvReader != null ? csvReader.getLineCount() : 0) +
                      ": ", e);
                return -3;
            }
            catch(Exception e)
            {
                Log.e(TAG, "exception importing db at csv line " +
                      Integer.toString(csvReader != null ? csvReader.getLineCount() : 0) +
                      ": ", e);
                return -4;
            }
            finally
            {
                // The database is still in a transaction here only when an exception skipped
                // setTransactionSuccessful, so this end rolls back every delete and insert.
                if(dbase.inTransaction())
                {
                    dbase.endTransaction();
                }
                if(csvReader != null)
                {
                    try
                    {
                        csvReader.close();
                    }
                    catch(IOException e)
                    {
                    }
                }
            }

            return 0;
        }
    }
}
