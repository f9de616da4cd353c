package com.veltato.foodlog;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.preference.PreferenceManager;
import app.foodlog.data.AppUtil;
import app.foodlog.data.EntryTemplate;
import app.foodlog.data.RecordStore;
import app.foodlog.data.ReturnCodeCursor;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.opencsv.ICSVParser;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Content provider for the food log tables. Each request is dispatched on its uriMatcher code, and
 * caller selections go through resolveColumns before they reach SQL. Public column keys such as
 * "entry__id" stand for the qualified names held in COLUMN_MAP, such as "entry._id".
 *
 * This class also implements an internal command set for dumping, importing and merging the database.
 */
public class FoodLogProvider extends ContentProvider {
  public static final String TAG = "FoodLogProvider";

  /**
   * When this value is given as the merge path, runMerge changes nothing and only clears the
   * cached pass 1 cursor and the temp data. query never serves the cached cursor for it, and
   * runMerge does not try to delete it afterwards.
   */
  public static final String DEV_NULL_PATH = "/dev/null";

  /**
   * This key and OVERWRITE_PARAM are mapped to themselves in COLUMN_MAP, so resolveColumns and
   * convertValues pass them through unchanged.
   */
  public static final String OUTFILE_PARAM = "outfile";
  public static final String OVERWRITE_PARAM = "overwrite";

  public static final String INFILE_PARAM = "infile";

  // URI match codes
  public static final int ENTRY_ITEM_CODE = 1;
  /**
   * Match codes are registered with uriMatcher in onCreate. Item codes pair with paths that end in
   * a numeric id, and the handlers read that id as path segment 1.
   */
  public static final int ENTRY_DIR_CODE = 2;
  public static final int ENTRYFOOD_ITEM_CODE = 3;
  public static final int ENTRYFOOD_DIR_CODE = 4;
  public static final int ENTRYFOOD_COUNT_CODE = 5;
  public static final int FOOD_ITEM_CODE = 6;
  public static final int FOOD_DIR_CODE = 7;
  public static final int INGREDIENT_ITEM_CODE = 8;
  public static final int INGREDIENT_DIR_CODE = 9;
  public static final int FOODINGRD_DIR_CODE = 10;
  /**
   * The SPECIAL_CODE values are never added to uriMatcher. Several equal match codes above
   * (SPECIAL_CODE_2 equals ENTRY_DIR_CODE), and SPECIAL_CODE_0 equals SPECIAL_CODE_7, so a matched
   * code never identifies one of them alone.
   */
  public static final int SPECIAL_CODE_0 = 0;
  public static final int SPECIAL_CODE_2 = 2;
  public static final int SPECIAL_CODE_3 = 3;
  public static final int SPECIAL_CODE_4 = 4;
  public static final int SPECIAL_CODE_5 = 5;
  public static final int SPECIAL_CODE_6 = 6;
  public static final int SPECIAL_CODE_7 = 0;
  /**
   * SPECIAL_CODE_8 to SPECIAL_CODE_15 run from -1 down to -8, the same range as the negative
   * result codes that the import, create-time and merge paths put into their return cursors.
   */
  public static final int SPECIAL_CODE_8 = -1;
  public static final int SPECIAL_CODE_9 = -2;
  public static final int SPECIAL_CODE_10 = -3;
  public static final int SPECIAL_CODE_11 = -4;
  public static final int SPECIAL_CODE_12 = -5;
  public static final int SPECIAL_CODE_13 = -6;
  public static final int SPECIAL_CODE_14 = -7;
  public static final int SPECIAL_CODE_15 = -8;
    
  // temp_* tables
  public static final int TEMPENTRY_CODE = 16;
  /**
   * tempentry/# and tempfood/# read one row of the temp_* tables. Those tables exist only from a
   * successful merge pass 1 until the end of pass 2.
   */
  public static final int TEMPFOOD_CODE = 17;
  /**
   * importdb/created only reads the dump's header rows. It returns the creation time in seconds,
   * or a negative code, in a ReturnCodeCursor.
   */
  public static final int IMPORTDB_CREATED_CODE = 18;
  public static final int IMPORTDB_CODE = 19;
  /**
   * query never opens a database for dumpdb or importdb; CsvImporter opens its own through the
   * helper.
   */
  public static final int DUMPDB_CODE = 20;
  /**
   * Registered for the bulkentrydel path and handled only by delete, which removes the selected
   * entries together with their entryfood rows in one transaction.
   */
  public static final int ENTRY_BULK_CODE = 21;

  /**
   * Registered for the mergedb path and handled only by query. The value leaves a gap after
   * ENTRY_BULK_CODE.
   */
  public static final int MERGEDB_CODE = 25;

  /**
   * Compared with oldVersion in onUpgrade to accept the step from schema 1 to 2.
   */
  public static final int VERSION_ONE = 1;

  public static final Integer INTEGER_ONE = 1;
  public static final Integer INTEGER_TWO = 2;
  public static final Integer INTEGER_THREE = 3;
  public static final Integer INTEGER_FOUR = 4;

  /**
   * Static and null until onCreate builds it. Every provider instance therefore shares the matcher
   * built last, and any call before onCreate throws NullPointerException.
   */
  public static UriMatcher uriMatcher = null;

  /**
   * Each URI below is set in onCreate from the provider_authority string. Those that onCreate
   * never assigns stay null.
   */
  public static Uri ENTRY_URI = null;
  public static Uri ENTRY_BULK_URI = null;
  public static Uri ENTRY_FOOD_URI = null;
  public static Uri ENTRYFOOD_COUNT_URI = null;
  public static Uri FOOD_URI = null;
  public static Uri FOOD_ITEM_URI = null;
  public static Uri INGREDIENT_URI = null;
  public static Uri INGREDIENT_FOOD_URI = null;
  public static Uri TEMPENTRY_URI = null;
  public static Uri TEMPFOOD_URI = null;
  public static Uri IMPORTDB_CREATED_URI = null;
  public static Uri IMPORTDB_URI = null;
  public static Uri DUMPDB_URI = null;
  /**
   * onCreate makes ENTRY_FOOD_URI and INGREDIENT_FOOD_URI refer to the same objects as
   * ENTRYFOOD_URI and FOODINGRD_URI.
   */
  public static Uri ENTRYFOOD_URI;
  public static Uri FOODINGRD_URI;
  public static Uri BULKENTRYDEL_URI;
  public static Uri MERGEDB_URI;
  public static Uri NOTES_URI;
  public static Uri ENTRIES_URI;
  public static Uri contentUri;
  public static Uri notesUri;
  public static Uri tempNotesUri;
  public static Uri foodEntryUri;
  public static Uri TEMPLATE_URI;
  public static Uri foodUri;
  public static Uri entryUri;
  public static Uri ingredientUri;
  public static Uri entryFoodUri;

  public static final String FK_ON_PRAGMA  = "pragma foreign_keys = on";
  public static final String FK_OFF_PRAGMA = "pragma foreign_keys = off";

  // entry table
  public static final String ENTRY_ID_COLUMN       = "entry__id";
  /**
   * Public keys join the table name and the column with an underscore. A column that begins with
   * an underscore therefore yields a double underscore, as entry__id does for entry._id.
   */
  public static final String ENTRY_TIME_COLUMN     = "entry_time";
  public static final String DISPLAY_TZ_COLUMN     = "display_tz";
  public static final String ENTRY_NOTESROW_COLUMN = "entry_notesrow";

  /**
   * Entry notes live in the notes table. This key maps to notes.content and needs the notes join
   * that the entry query adds when the key appears in the projection.
   */
  public static final String ENTRY_NOTES           = "entry_notes";

  /**
   * This is an aggregate key. It only means something in the entry query, which joins entryfood
   * and food and groups by entry id when the key is in the projection.
   */
  public static final String ENTRY_CALORIES_COLUMN = "entry_calories";
  // false if any food of the entry has no calories
  public static final String ENTRY_CALORIES_VALID_COLUMN = "entry_calories_valid";

  /**
   * Counting entryfood.entry_id instead of rows gives 0 for an entry without foods, because the
   * left outer join leaves that column null.
   */
  public static final String ENTRY_NUMFOODS_COLUMN = "entry_numfoods"; // the number of foods in the entry

  // entryfood table
  public static final String ENTRYFOOD_ID_COLUMN         = "entryfood__id";
  /**
   * Entryfood keys resolve to the entryfood columns, except that the food name and calories come
   * from the joined food table.
   */
  public static final String ENTRYFOOD_ENTRY_ID_COLUMN   = "entryfood_entry_id";
  public static final String ENTRYFOOD_FOOD_ID_COLUMN    = "entryfood_food_id";
  /**
   * Maps to food.food, so reading it needs the food join. insert and update instead take a food
   * name under this key and replace it with the id from lookupFoodId.
   */
  public static final String ENTRYFOOD_FOOD_COLUMN    = "entryfood_food";

  /**
   * These are the calories of the food itself, read from the food table; they are not multiplied
   * by servings.
   */
  public static final String ENTRYFOOD_CALORIES_COLUMN    = "entryfood_calories";

  public static final String ENTRYFOOD_NOTESROW_COLUMN = "entryfood_notesrow";
  public static final String ENTRYFOOD_SERVINGS_COLUMN   = "entryfood_servings";

  public static final String ENTRYFOOD_NOTES_COLUMN      = "entryfood_notes";

  /**
   * Maps to count(*). The entryfood/count URI forces its projection down to this single key.
   */
  public static final String COUNT_COLUMN                = "count";

  /**
   * csv_id, food_entry and db_id name the merge cursor's columns. A row carries the imported-side
   * id or index, a kind code, and the main-side id or index. The last row instead holds the result
   * code in csv_id, with nulls in the other two columns.
   */
  public static final String DB_ID_COLUMN                = "db_id";
  public static final String CSV_ID                      = "csv_id";

  public static final String FOOD_ENTRY                  = "food_entry";

  // food table
  public static final String FOOD_ID_COLUMN       = "food__id";
  /**
   * Food keys also serve joins elsewhere, since ingredient, map and entryfood keys map to
   * food.food and food._id as well.
   */
  public static final String FOOD_FOOD_COLUMN     = "food_food";
  public static final String FOOD_CALORIES_COLUMN = "food_calories";
  /**
   * lookupFoodId sets this to 1 for foods it creates. The entryfood triggers delete such a food
   * once no entryfood row refers to it.
   */
  public static final String FOOD_AUTOADD_COLUMN  = "food_autoadd";

  public static final String FOOD_NOTESROW_COLUMN = "food_notesrow";
  public static final String FOOD_NOTES_COLUMN    = "food_notes";

  // ingredient table
  public static final String INGRD_ID_COLUMN   = "ingrd__id";
  /**
   * ingrd_food and ingrd_food_id reach the food through ingrd_food_map, so requesting either makes
   * the ingredient query join that table.
   */
  public static final String INGRD_FOOD_COLUMN = "ingrd_food";

  public static final String INGRD_FOOD_ID_COLUMN = "ingrd_food_id";
  /**
   * Ingredient notes belong to the mapping row, so the ingredient query joins notes through
   * ingrd_food_map.notesrow.
   */
  public static final String INGRD_NOTES_COLUMN   = "ingrd_notes";
  public static final String INGRD_INGRD_COLUMN   = "ingrd_ingrd";

  // table relating ingredients and foods
  public static final String IFM_FOOD_ID_COLUMN    = "ifm_food_id";
  /**
   * The map's primary key is the pair of food id and ingredient id, so a food can list a given
   * ingredient only once.
   */
  public static final String IFM_FOOD_COLUMN       = "ifm_food";
  public static final String IFM_INGRD_ID_COLUMN   = "ifm_ingrd_id";
  public static final String IFM_INGRD_COLUMN      = "ifm_ingrd";
  public static final String IFM_NOTESROW_COLUMN   = "ifm_notesrow";
  public static final String IFM_NOTES_COLUMN      = "ifm_notes";

  //
  // Temp Entry
  //
  public static final String TEMP_ENTRY_ID_COLUMN = "temp_entry__id";
  /**
   * Temp keys mirror the main ones for the temp_* tables that merge pass 1 fills. The temp notes
   * keys map to aliases of temp_notes that the tempentry and tempfood queries declare.
   */
  public static final String TEMP_ENTRY_TIME_COLUMN = "temp_entry_time";
  public static final String TEMP_ENTRY_DISPLAY_TZ_COLUMN = "temp_display_tz";
  public static final String TEMP_ENTRY_NOTES_COLUMN = "temp_entry_notes";
  public static final String TEMP_ENTRY_NOTESROW_COLUMN = "temp_entry_notesrow";
  /**
   * Merge pass 1 sets this to 1 for temp entries that have no main entry at the same time.
   * runMerge copies every flagged entry into the main tables.
   */
  public static final String TEMP_ENTRY_MERGEFLAG_COLUMN = "temp_entry_mergeflag";

  //
  // Temp Entryfood
  //
  public static final String TEMP_ENTRYFOOD_ID_COLUMN = "temp_entryfood__id";
  public static final String TEMP_ENTRYFOOD_ENTRY_ID_COLUMN = "temp_entryfood_entry_id";
  public static final String TEMP_ENTRYFOOD_FOOD_ID_COLUMN = "temp_entryfood_food_id";
  public static final String TEMP_ENTRYFOOD_FOOD_COLUMN = "temp_entryfood_food";
  public static final String TEMP_ENTRYFOOD_CALORIES_COLUMN = "temp_entryfood_calories";
  public static final String TEMP_ENTRYFOOD_NOTESROW_COLUMN = "temp_entryfood_notesrow";
  public static final String TEMP_ENTRYFOOD_NOTES_COLUMN = "temp_entryfood_notes";
  public static final String TEMP_ENTRYFOOD_SERVINGS_COLUMN = "temp_entryfood_servings";

  //
  // Temp Food
  //
  public static final String TEMP_FOOD_ID_COLUMN = "temp_food__id";
  public static final String TEMP_FOOD_FOOD_COLUMN = "temp_food_food";
  public static final String TEMP_FOOD_CALORIES_COLUMN = "temp_food_calories";
  /**
   * Spelled tempfood_mergeflag, without the underscore the other temp food keys have, and every
   * caller uses this exact spelling. Pass 1 sets it to 1 for temp foods whose name is missing from
   * the main food table.
   */
  public static final String TEMP_FOOD_MERGEFLAG_COLUMN = "tempfood_mergeflag";
  public static final String TEMP_FOOD_NOTESROW_COLUMN = "temp_food_notesrow";
  public static final String TEMP_FOOD_NOTES_COLUMN = "temp_food_notes";
  public static final String TEMP_FOOD_AUTOADD_COLUMN = "temp_food_autoadd";

  //
  // Temp Ingredient
  //
  public static final String TEMP_INGRD_ID_COLUMN = "temp_ingrd__id";
  public static final String TEMP_INGRD_INGRD_COLUMN = "temp_ingrd_ingrd";

  //
  // Temp Ingredient Food Mapping
  //
  public static final String TEMP_IFM_FOOD_ID_COLUMN = "temp_ifm_food_id";
  public static final String TEMP_IFM_FOOD_COLUMN = "temp_ifm_food";
  public static final String TEMP_IFM_INGRD_ID_COLUMN = "temp_ifm_ingrd_id";
  public static final String TEMP_IFM_INGRD_COLUMN = "temp_ifm_ingrd";
  public static final String TEMP_IFM_NOTESROW_COLUMN = "temp_ifm_notesrow";
  public static final String TEMP_IFM_NOTES_COLUMN = "temp_ifm_notes";

  /**
   * notes is an FTS3 table created without a column list, so its only column is content and its
   * rows are addressed by rowid.
   */
  public static final String NOTES_ROWID_COLUMN = "notes_rowid";
  public static final String NOTES_CONTENT_COLUMN = "notes_content";

  // temp notes table columns
  public static final String TEMP_NOTES_ROWID_COLUMN   = "temp_notes_rowid";
  /**
   * Keys for temp_notes, which createTempTables drops and recreates each time it runs.
   */
  public static final String TEMP_NOTES_CONTENT_COLUMN = "temp_notes_content";

  /**
   * Name of the SharedPreferences file that holds imported settings during a merge. The merge code
   * writes the same name as a literal.
   */
  public static final String TEMP_PREFS_NAME = "temp_prefs";

  /**
   * This is null until onCreate fills it.
   */
  public static ImportState[] PREFERENCE_MAPPINGS;

  // map of basic column names (those without a table name) (eg "entry__id")
  // to the appropriate select clause column name (eg "entry._id")
  public static final HashMap<String, String> COLUMN_MAP = new HashMap<String, String>();
  /**
   * Runs once at class load, before onCreate, so mapColumnName and columnName already work in
   * static contexts such as DatabaseHelper. Keys must be whole words for resolveColumns. Values
   * may be expressions, and several keys share a value, as all the main notes keys share
   * notes.content.
   */
  static
  {
    // The entry table aliases
    COLUMN_MAP.put(ENTRY_ID_COLUMN,       "entry._id");
    // Entry keys resolve to the entry table, except the notes key, which needs the notes join, and
    // the three aggregates, which need the food joins and grouping.
    COLUMN_MAP.put(ENTRY_TIME_COLUMN,     "entry.time");
    COLUMN_MAP.put(DISPLAY_TZ_COLUMN,     "entry.display_tz");
    COLUMN_MAP.put(ENTRY_NOTESROW_COLUMN, "entry.notesrow");
    COLUMN_MAP.put(ENTRY_NOTES,           "notes.content");
    // Example: foods of 100 calories and of null calories, each at 2 servings, give 100*2 + 0*2 =
    // 200, because ifnull turns a missing value into 0.
    COLUMN_MAP.put(ENTRY_CALORIES_COLUMN, 
                   "sum(ifnull(food.calories,0)*entryfood.servings)");
    // For that same entry, count(food.calories) is 1 and count(entryfood.entry_id) is 2, so the
    // column is 0, marking the calorie total as incomplete.
    COLUMN_MAP.put(ENTRY_CALORIES_VALID_COLUMN, 
                   "count(food.calories) == count(entryfood.entry_id)");
    COLUMN_MAP.put(ENTRY_NUMFOODS_COLUMN, "count(entryfood.entry_id)");
    // entryfood aliases
    COLUMN_MAP.put(ENTRYFOOD_ID_COLUMN,         "entryfood._id");
    COLUMN_MAP.put(ENTRYFOOD_ENTRY_ID_COLUMN,   "entryfood.entry_id");
    COLUMN_MAP.put(ENTRYFOOD_FOOD_ID_COLUMN,    "entryfood.food_id");
    COLUMN_MAP.put(ENTRYFOOD_FOOD_COLUMN,       "food.food");
    COLUMN_MAP.put(ENTRYFOOD_CALORIES_COLUMN,   "food.calories");
    COLUMN_MAP.put(ENTRYFOOD_NOTESROW_COLUMN,   "entryfood.notesrow");
    COLUMN_MAP.put(ENTRYFOOD_NOTES_COLUMN,      "notes.content");
    COLUMN_MAP.put(ENTRYFOOD_SERVINGS_COLUMN,   "entryfood.servings");

    // count aliases
    COLUMN_MAP.put(COUNT_COLUMN,                "count(*)");

    // food aliases
    COLUMN_MAP.put( FOOD_ID_COLUMN,        "food._id");
    COLUMN_MAP.put( FOOD_FOOD_COLUMN,      "food.food");
    COLUMN_MAP.put( FOOD_CALORIES_COLUMN,  "food.calories");
    COLUMN_MAP.put( FOOD_NOTESROW_COLUMN,  "food.notesrow");
    COLUMN_MAP.put( FOOD_NOTES_COLUMN,     "notes.content");
    COLUMN_MAP.put( FOOD_AUTOADD_COLUMN,   "food.autoadd");

    // ingredient aliases
    COLUMN_MAP.put( INGRD_ID_COLUMN,    "ingredient._id");
    COLUMN_MAP.put( INGRD_FOOD_COLUMN,  "food.food");
    COLUMN_MAP.put( INGRD_FOOD_ID_COLUMN, "ingrd_food_map.food_id");
    COLUMN_MAP.put( INGRD_NOTES_COLUMN,   "notes.content");
    COLUMN_MAP.put( INGRD_INGRD_COLUMN, "ingredient.ingredient");

    // ingredient-food map aliases
    COLUMN_MAP.put(IFM_FOOD_ID_COLUMN,    "ingrd_food_map.food_id");
    COLUMN_MAP.put(IFM_FOOD_COLUMN,       "food.food");
    COLUMN_MAP.put(IFM_INGRD_ID_COLUMN,   "ingrd_food_map.ingrd_id");
    COLUMN_MAP.put(IFM_INGRD_COLUMN,      "ingredient.ingredient");
    COLUMN_MAP.put(IFM_NOTESROW_COLUMN,   "ingrd_food_map.notesrow");
    COLUMN_MAP.put(IFM_NOTES_COLUMN,      "notes.content");

    // notes table aliases
    COLUMN_MAP.put( NOTES_ROWID_COLUMN,   "notes.rowid" );
    COLUMN_MAP.put( NOTES_CONTENT_COLUMN, "notes.content" );

    // other
    COLUMN_MAP.put(OUTFILE_PARAM, OUTFILE_PARAM);
    COLUMN_MAP.put(OVERWRITE_PARAM, OVERWRITE_PARAM);

    // temp entry columns
    COLUMN_MAP.put(TEMP_ENTRY_ID_COLUMN,        "temp_entry._id");
    COLUMN_MAP.put(TEMP_ENTRY_TIME_COLUMN,      "temp_entry.time");
    COLUMN_MAP.put(TEMP_ENTRY_DISPLAY_TZ_COLUMN, "temp_entry.display_tz");
    // The text before the period, temp_entry_notes, is the alias under which the tempentry query
    // joins temp_notes for the entry's own notes.
    COLUMN_MAP.put(TEMP_ENTRY_NOTES_COLUMN,     "temp_entry_notes.content");
    COLUMN_MAP.put(TEMP_ENTRY_NOTESROW_COLUMN,  "temp_entry.notesrow");
    COLUMN_MAP.put(TEMP_ENTRY_MERGEFLAG_COLUMN, "temp_entry.mergeflag");

    // temp entryfood columns
    COLUMN_MAP.put(TEMP_ENTRYFOOD_ID_COLUMN,         "temp_entryfood._id");
    COLUMN_MAP.put(TEMP_ENTRYFOOD_ENTRY_ID_COLUMN,   "temp_entryfood.entry_id");
    COLUMN_MAP.put(TEMP_ENTRYFOOD_FOOD_ID_COLUMN,    "temp_entryfood.food_id");
    COLUMN_MAP.put(TEMP_ENTRYFOOD_FOOD_COLUMN,       "temp_food.food");
    COLUMN_MAP.put(TEMP_ENTRYFOOD_CALORIES_COLUMN,   "temp_food.calories");
    // temp_entryfood_notes likewise names the tempentry query's second temp_notes alias, used for
    // each food's notes.
    COLUMN_MAP.put(TEMP_ENTRYFOOD_NOTES_COLUMN,      "temp_entryfood_notes.content");
    COLUMN_MAP.put(TEMP_ENTRYFOOD_NOTESROW_COLUMN,   "temp_entryfood.notesrow");
    COLUMN_MAP.put(TEMP_ENTRYFOOD_SERVINGS_COLUMN,   "temp_entryfood.servings");

    // temp food columns
    COLUMN_MAP.put(TEMP_FOOD_ID_COLUMN,        "temp_food._id");
    COLUMN_MAP.put(TEMP_FOOD_FOOD_COLUMN,      "temp_food.food");
    COLUMN_MAP.put(TEMP_FOOD_CALORIES_COLUMN,  "temp_food.calories");
    COLUMN_MAP.put(TEMP_FOOD_NOTESROW_COLUMN,  "temp_food.notesrow");
    // temp_food_notes is the alias the tempfood query gives temp_notes for the food's own notes.
    COLUMN_MAP.put(TEMP_FOOD_NOTES_COLUMN,     "temp_food_notes.content");
    COLUMN_MAP.put(TEMP_FOOD_AUTOADD_COLUMN,   "temp_food.autoadd");
    COLUMN_MAP.put(TEMP_FOOD_MERGEFLAG_COLUMN,   "temp_food.mergeflag");

    // temp ingredient-food-map columns
    COLUMN_MAP.put(TEMP_IFM_FOOD_ID_COLUMN,  "temp_ingrd_food_map.food_id");
    COLUMN_MAP.put(TEMP_IFM_FOOD_COLUMN,     "temp_food.food");
    COLUMN_MAP.put(TEMP_IFM_INGRD_ID_COLUMN, "temp_ingrd_food_map.ingrd_id");
    COLUMN_MAP.put(TEMP_IFM_INGRD_COLUMN,    "temp_ingredient.ingredient");
    COLUMN_MAP.put(TEMP_IFM_NOTESROW_COLUMN, "temp_ingrd_food_map.notesrow");
    // temp_ifm_notes is the tempfood query's alias for the notes of each ingredient mapping.
    COLUMN_MAP.put(TEMP_IFM_NOTES_COLUMN,    "temp_ifm_notes.content");

    // temp ingredient columns
    COLUMN_MAP.put(TEMP_INGRD_ID_COLUMN, "temp_ingredient._id");
    COLUMN_MAP.put(TEMP_INGRD_INGRD_COLUMN, "temp_ingredient.ingredient");

    // temp import notes
    COLUMN_MAP.put(TEMP_NOTES_ROWID_COLUMN, "temp_notes.rowid");
    COLUMN_MAP.put(TEMP_NOTES_CONTENT_COLUMN, "temp_notes.content");
  };

  public static final String FOOD_ENTRY_COLUMN = "food_entry";
  public static final String NOTES_CONTENT = "notes_content";
  public static final String TEMP_NOTES_CONTENT = "temp_notes_content";
  public static final String OUTFILE = "outfile";
  public static final String OUTFILE_KEY = "outfile";
  public static final String DB_ID = "db_id";
  public static final int VERSION = 1;
  public static final int ACTION_REMOVE = 2;
  public static final int ACTION_NONE = 0;
  /**
   * Kind codes written to the merge cursor's second column and compared with the RecordStore
   * record counts in runMerge: 1 food, 2 entry, 3 template, 4 preference.
   */
  public static final Integer FOOD_KIND = 1;
  public static final Integer ENTRY_KIND = 2;
  public static final Integer TEMPLATE_KIND = 3;
  public static final Integer PREFERENCE_KIND = 4;
  public static final Integer DB_VERSION = 3;
  public static final Integer DEFAULT_CODE = 4;
  public static final Integer SCHEMA_VERSION = 3;

  /**
   * Created in onCreate. Every read and write, including CsvImporter's, goes through this helper.
   */
  public DatabaseHelper dbHelper;

  /**
   * The cached result of the last merge query that ran a pass. It is returned again as a copy when
   * the next merge query repeats the same selection token, and runMerge closes and clears it on
   * the null-device path.
   */
  public MatrixCursor cursor = null;

  /**
   * The selection token, the third merge argument, that produced cursor.
   */
  public String lastSelection = null;

  /**
   * Built in onCreate after dbHelper, because the CsvImporter constructor reads resources through
   * getContext.
   */
  public CsvImporter importer = null;
  public MatrixCursor cachedCursor = null;
  public String cachedPath = null;
  public CsvImporter csvImporter = null;
  public MatrixCursor lastCursor = null;
  public DatabaseHelper helper;
  public String cursorName = null;
  public String cachedQuery = null;

  /**
   * Gives the bare column name for a public key, such as time for entry_time. An unknown key makes
   * COLUMN_MAP return null, and stripTablePrefix then throws NullPointerException.
   */
  public static String mapColumnName(String columnName) {
    return FoodLogProvider.columnName(columnName);
  }

  /**
   * Static bridges let the inner CsvImporter reach provider state and private helpers. The insert
   * helpers change the values passed to them in place, replacing the name and notes keys with id
   * and notesrow keys.
   */
  public static MatrixCursor getLastCursor(FoodLogProvider provider) {
    return provider.cursor;
  }

  public static long insertEntryRow(FoodLogProvider provider, SQLiteDatabase db, ContentValues values) {
    return provider.insertEntry(db, values);
  }

  public static long insertEntryFoodRow(FoodLogProvider provider, SQLiteDatabase db, ContentValues values) {
    return provider.insertEntryFood(db, values);
  }

  /**
   * Builds the argument array for an item URI, whose id marker comes before the caller's selection
   * in the where clause. Example: first 7 and rest {3} give {7, 3}; a null rest gives {7}.
   */
  private static String[] prependArg(String first, String[] rest) {
    int restLength = (rest == null) ? 0 : rest.length;
    String[] args = new String[restLength + 1];
    args[0] = first;
    if (restLength > 0) {
      System.arraycopy(rest, 0, args, 1, restLength);
    }
    return args;
  }

  /**
   * indexOf gives -1 when there is no period, so substring(0) keeps the whole name. For entry._id
   * it gives 5, which leaves _id.
   */
  public static String stripTablePrefix(String columnName) {
    // everything after the first period, or the whole name if there is none
    return columnName.substring(columnName.indexOf('.')+1);
  }

  /**
   * Deletes by URI after switching foreign keys on. Item URIs put the id test before any caller
   * selection, whose keys are resolved first. The URI is notified even when nothing was deleted,
   * and an unmatched URI throws IllegalArgumentException.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int code = uriMatcher.match(uri);
    db.execSQL(FK_ON_PRAGMA);

    int count = 0;
    switch (code) {

      case ENTRY_ITEM_CODE:
        // Segment 0 is the table path and segment 1 the numeric id that the # pattern matched.
        String rowId = uri.getPathSegments().get(1);
        String whereClause = COLUMN_MAP.get(ENTRY_ID_COLUMN) + " = ?";
        if (!TextUtils.isEmpty(selection)) {
          whereClause = whereClause + " AND " + resolveColumns(selection);
        }
        // entry_del_trg removes each deleted entry's note. With foreign keys on, SQLite refuses to
        // delete an entry that entryfood rows still reference, so those rows must go first, as the
        // bulk case does.
        count = db.delete("entry", whereClause, prependArg(rowId, selectionArgs));
        break;

      case ENTRY_DIR_CODE:
        // The caller's selection decides which entries go; its public keys are resolved, and the
        // bound arguments are passed as given.
        count = db.delete("entry", resolveColumns(selection), selectionArgs);
        break;

      case ENTRYFOOD_ITEM_CODE:
        rowId = uri.getPathSegments().get(1);
        whereClause = COLUMN_MAP.get(ENTRYFOOD_ID_COLUMN) + " = ?";
        if (!TextUtils.isEmpty(selection)) {
          whereClause = whereClause + " AND " + resolveColumns(selection);
        }
        count = db.delete("entryfood", whereClause, prependArg(rowId, selectionArgs));
        break;

      case ENTRYFOOD_DIR_CODE:
        // entryfood_del_trg also deletes the row's note and, when no other row still uses it, an
        // auto-added food.
        count = db.delete("entryfood", resolveColumns(selection), selectionArgs);
        break;

      case FOOD_ITEM_CODE:
        rowId = uri.getPathSegments().get(1);
        whereClause = COLUMN_MAP.get(FOOD_ID_COLUMN) + " = ?";
        if (!TextUtils.isEmpty(selection)) {
          whereClause = whereClause + " AND " + resolveColumns(selection);
        }
        // food_del_trg removes the food's ingredient mappings and note first. A food still used by
        // entryfood rows is refused by the foreign key.
        count = db.delete("food", whereClause, prependArg(rowId, selectionArgs));
        break;

      case FOODINGRD_DIR_CODE:
        // Without a selection this case throws instead of emptying the whole map.
        if (TextUtils.isEmpty(selection)) {
          throw new IllegalArgumentException("No criteria to delete from URI " + uri);
        }
        count = db.delete("ingrd_food_map", resolveColumns(selection), selectionArgs);
        break;

      case ENTRY_BULK_CODE:
        // An empty selection deletes nothing and returns 0, yet the URI is still notified.
        if (TextUtils.isEmpty(selection)) {
          break;
        }
        // delete the selected entries together with their entryfood rows
        db.beginTransaction();

        try {
          String resolvedSelection = resolveColumns(selection);
          // entryfood rows go first so the foreign key allows the entry delete. The same resolved
          // selection appears once in each statement, so selectionArgs binds the same way both
          // times. Example: two entries with three foods between them give 3 + 2 = 5.
          count = db.delete("entryfood",
                            columnName(ENTRYFOOD_ENTRY_ID_COLUMN) + " in (SELECT " +
                             columnName(ENTRY_ID_COLUMN) + " FROM entry WHERE " +
                             resolvedSelection + ")",
                            selectionArgs);
          count += db.delete("entry", resolvedSelection, selectionArgs);
          db.setTransactionSuccessful();
        } catch (Exception e) {
          Log.e(TAG, "exception in entry bulk delete:", e);
        } finally {
          db.endTransaction();
        }
        break;

      default: throw new IllegalArgumentException("Invalid URI " + uri);
    }

    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  /**
   * Returns a vendor MIME type built from the authority: cursor.item for one-row results and
   * cursor.dir for whole tables. bulkentrydel, mergedb and unknown URIs throw
   * IllegalArgumentException.
   */
  @Override
  public String getType(Uri uri) {
    String authority = getContext().getResources().getString(R.string.provider_authority);
    String codedType;
    switch (uriMatcher.match(uri)) {
      case ENTRY_ITEM_CODE  : // id into the Entry table 
        codedType = "vnd.android.cursor.item/vnd." + authority + ".entry";
        break;
      case ENTRY_DIR_CODE  : // entire Entry table
        codedType = "vnd.android.cursor.dir/vnd." + authority + ".entry";
        break;
      case ENTRYFOOD_ITEM_CODE  : // id into the EntryFood table 
        codedType = "vnd.android.cursor.item/vnd." + authority + ".entryfood";
        break;
      case ENTRYFOOD_DIR_CODE  : // entire EntryFood table
        codedType = "vnd.android.cursor.dir/vnd." + authority + ".entryfood";
        break;
      case ENTRYFOOD_COUNT_CODE  : // count of the EntryFood table
        codedType = "vnd.android.cursor.item/vnd." + authority + ".entryfood.count";
        break;

      case FOOD_ITEM_CODE  : // id into the Food table
        codedType = "vnd.android.cursor.item/vnd." + authority + ".food"; 
        break;
      case FOOD_DIR_CODE  : // entire Food table
        codedType = "vnd.android.cursor.dir/vnd." + authority + ".food";
        break;
      case INGREDIENT_ITEM_CODE  : // id into the Ingredient table
        codedType = "vnd.android.cursor.item/vnd." + authority + ".ingredient";
        break;
      case INGREDIENT_DIR_CODE  : // entire Ingredient table
        codedType = "vnd.android.cursor.dir/vnd." + authority + ".ingredient";
        break;
      case FOODINGRD_DIR_CODE  : // entire ingredient-food map table
        codedType = "vnd.android.cursor.dir/vnd." + authority + ".foodingrd";
        break;

      case TEMPENTRY_CODE  : // temp entry table row
        codedType = "vnd.android.cursor.item/vnd." + authority + ".tempentry";
        break;
      case TEMPFOOD_CODE  : // temp food table row
        codedType = "vnd.android.cursor.item/vnd." + authority + ".tempfood";
        break;
      case IMPORTDB_CODE  :
        codedType = "vnd.android.cursor.item/vnd." + authority + ".importdb";
        break;
      case IMPORTDB_CREATED_CODE  :
        codedType = "vnd.android.cursor.item/vnd." + authority + ".importdb.created";
        break;
      case DUMPDB_CODE  :
        codedType = "vnd.android.cursor.item/vnd." + authority + ".dumpdb";
        break;


      default: 
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    return codedType;
  }

  /**
   * Inserts through a dir URI and returns the new row's item URI. Keys are first turned into bare
   * column names. Entry, entryfood, food and map inserts run in a transaction, so an added note,
   * food or ingredient row commits only with the main row. Any other code, and any failed insert,
   * ends in SQLException.
   */
  @Override
  public Uri insert(Uri uri, ContentValues initialValues) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int code = uriMatcher.match(uri);
    // Stripping gives names such as time and content. These are both the real column names and the
    // keys the helpers look for through columnName.
    ContentValues values = convertValues(initialValues, true);

    Uri itemUri = null;
    db.execSQL(FK_ON_PRAGMA);

    if (code == ENTRY_DIR_CODE) {
      db.beginTransaction();
      try {
        long rowId = insertEntry(db, values);
        // The helpers return -1 on failure. Without setTransactionSuccessful, endTransaction
        // undoes any note row they had already added.
        if (rowId > 0) {
          itemUri = ContentUris.withAppendedId(ENTRY_URI, rowId);
          db.setTransactionSuccessful();
        } else {
          Log.e(TAG, "Could not insert into entry table");
        }

      } finally {
        db.endTransaction();
      }
    } else if (code == ENTRYFOOD_DIR_CODE) {
      db.beginTransaction();
      try {
        long rowId = insertEntryFood(db, values);
        if (rowId > 0) {
          itemUri = ContentUris.withAppendedId(ENTRY_FOOD_URI, rowId);
          db.setTransactionSuccessful();
        } else {
          Log.e(TAG, "Could not insert into entryfood table");
        }

      } finally {
        db.endTransaction();
      }
    } else if (code == FOOD_DIR_CODE) {
      db.beginTransaction();
      try {
        long rowId = insertFood(db, values);
        if (rowId > 0) {
          itemUri = ContentUris.withAppendedId(FOOD_URI, rowId);
          db.setTransactionSuccessful();
        } else {
          Log.e(TAG, "Could not insert into food table");
        }

      } finally {
        db.endTransaction();
      }
    } else if (code == INGREDIENT_DIR_CODE) {
      // Ingredient rows are inserted as given, without the lowercasing that lookupIngredientId
      // applies, and outside a transaction.
      long rowId = db.insert("ingredient", null, values);
      if (rowId > 0) {
        itemUri = ContentUris.withAppendedId(INGREDIENT_URI, rowId);
      } else {
        Log.e(TAG, "Could not insert into ingredients table");
      }
    } else if (code == FOODINGRD_DIR_CODE) {
      db.beginTransaction();
      try {
        long rowId = insertIngredientFoodMap(db, values);
        if (rowId > 0) {
          db.setTransactionSuccessful();
          itemUri = ContentUris.withAppendedId(INGREDIENT_FOOD_URI, rowId);
        } else {
          Log.e(TAG, "Could not insert into ifm table");
        }

      } finally {
        db.endTransaction();
      }
    }


    if (itemUri == null) {
      throw new SQLException("Error inserting data for uri " + uri);
    }
    return itemUri;
  }

    /**
     * Maps a preference label resource to a preference key resource.
     */
    public static class ImportState {
        /**
         * nameRes is the string resource for the label written in the export, keyRes is the
         * resource holding the preference key, and isString chooses between string and boolean
         * lookup.
         */
        public int nameRes;
        public int keyRes;
        public boolean isString;
        /**
         * inCode, columnCode and treatAsCallStatement copy nameRes, keyRes and isString. The code
         * in this provider reads only the latter three.
         */
        public int inCode;
        public int columnCode;
        public boolean treatAsCallStatement;
        public ImportState(final int nameRes, final int keyRes, final boolean isString) {
            this.nameRes = nameRes;
            this.keyRes = keyRes;
            this.isString = isString;
            this.inCode = nameRes;
            this.columnCode = keyRes;
            this.treatAsCallStatement = isString;
        }
    }

    // links the label string resource used in dumps to a preference key
    // string resource
    public static class PreferenceMapping extends ImportState
    {
        /**
         * nameRes is the string resource id of the label used in the settings section, and
         * keyRes is the resource id of the preference key. isString chooses between putString and
         * putBoolean.
         */

        public PreferenceMapping(int nameRes, int keyRes, boolean isString)
        {
            // This subclass adds no state of its own; onCreate builds plain ImportState objects.
            super(nameRes, keyRes, isString);
        }
    }

	/** {@inheritDoc} */
	@Override
	public boolean onCreate() {
		
		// Every static URI, the matcher and the preference table are rebuilt on each call, so a
		// second provider instance replaces what the first one set.
		String author = getContext().getResources().getString(R.string.provider_authority);
		
		// Setup the URIs.
		ENTRY_URI = Uri.parse("content://" + author + "/entry");
		TEMPENTRY_URI = Uri.parse("content://" + author + "/tempentry");
		ENTRYFOOD_URI = Uri.parse("content://" + author + "/entryfood");
		ENTRYFOOD_COUNT_URI = Uri.parse("content://" + author + "/entryfood/count");
		FOOD_URI = Uri.parse("content://" + author + "/food");
		TEMPFOOD_URI = Uri.parse("content://" + author + "/tempfood");
		INGREDIENT_URI = Uri.parse("content://" + author + "/ingredient");
		FOODINGRD_URI = Uri.parse("content://" + author + "/foodingrd");
		DUMPDB_URI = Uri.parse("content://" + author + "/dumpdb");
		IMPORTDB_URI = Uri.parse("content://" + author + "/importdb");
		IMPORTDB_CREATED_URI = Uri.parse("content://" + author + "/importdb/created");
		BULKENTRYDEL_URI = Uri.parse("content://" + author + "/bulkentrydel");
		MERGEDB_URI = Uri.parse("content://" + author + "/mergedb");
		
		// The other names of the same URIs.
		ENTRY_FOOD_URI = ENTRYFOOD_URI;
		// The two alias names refer to the same Uri objects, so the item URIs that insert returns
		// use the entryfood and foodingrd paths.
		INGREDIENT_FOOD_URI = FOODINGRD_URI;
		
		// Setup the URI matcher.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Patterns are matched segment by segment, and # accepts only digits, so entryfood/count
		// reaches ENTRYFOOD_COUNT_CODE rather than the item code.
		uriMatcher.addURI(author, "entry", ENTRY_DIR_CODE);
		uriMatcher.addURI(author, "entry/#", ENTRY_ITEM_CODE);
		uriMatcher.addURI(author, "tempentry/#", TEMPENTRY_CODE);
		uriMatcher.addURI(author, "entryfood", ENTRYFOOD_DIR_CODE);
		uriMatcher.addURI(author, "entryfood/#", ENTRYFOOD_ITEM_CODE);
		uriMatcher.addURI(author, "entryfood/count", ENTRYFOOD_COUNT_CODE);
		uriMatcher.addURI(author, "food", FOOD_DIR_CODE);
		uriMatcher.addURI(author, "food/#", FOOD_ITEM_CODE);
		uriMatcher.addURI(author, "tempfood/#", TEMPFOOD_CODE);
		uriMatcher.addURI(author, "ingredient", INGREDIENT_DIR_CODE);
		uriMatcher.addURI(author, "ingredient/#", INGREDIENT_ITEM_CODE);
		uriMatcher.addURI(author, "foodingrd", FOODINGRD_DIR_CODE);
		uriMatcher.addURI(author, "importdb/created", IMPORTDB_CREATED_CODE);
		uriMatcher.addURI(author, "importdb", IMPORTDB_CODE);
		uriMatcher.addURI(author, "dumpdb", DUMPDB_CODE);
		uriMatcher.addURI(author, "bulkentrydel", ENTRY_BULK_CODE);
		uriMatcher.addURI(author, "mergedb", MERGEDB_CODE);
		
		// Setup the preference mappings.
		PREFERENCE_MAPPINGS = new ImportState[3];
		// Index 0 and 1 are string settings and index 2 a boolean one. Merge cursor rows and
		// record-file records name a setting by this index, and dump, import and merge all walk
		// the array in index order.
		PREFERENCE_MAPPINGS[0] = new ImportState(R.string.normal_cal_pref_title, R.string.normal_cal_pref_key, true);
		PREFERENCE_MAPPINGS[1] = new ImportState(R.string.high_cal_pref_title, R.string.high_cal_pref_key, true);
		PREFERENCE_MAPPINGS[2] = new ImportState(R.string.hide_tz_pref_title, R.string.hide_tz_pref_key, false);
		
		// Setup the database and import support.
		dbHelper = new DatabaseHelper(getContext(), DatabaseHelper.DATABASE_NAME, null, DatabaseHelper.VERSION_3);

		// The importer must come after dbHelper, because its constructor reads the header strings
		// and its methods open databases through this helper.
		importer = new CsvImporter();
		
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
		// Matches the URI, sets the tables and fixed where terms on the builder, then maps
		// projection, selection and sort keys to SQL and runs the query, grouping for the entry
		// aggregates. The import, dump and merge URIs return early with their own cursors, and an
		// unknown URI returns null.
		SQLiteDatabase db = null;
		
		SQLiteQueryBuilder queryBuilder = null;
		
		String resolvedColumnName;
		
		// A null projection asks for all columns. An empty one reads no column names below and
		// gives "select *".
		if (projection == null) projection = new String[0];
		String[] columns = projection;
		
		Cursor cursor = null;
		
		
		// Match the URI and set up the SQLite query builder object for the specific type of query detected.
		// The dump and import commands (dumpdb, importdb) don't use the database here.
		if (uriMatcher.match(uri) != DUMPDB_CODE && uriMatcher.match(uri) != IMPORTDB_CODE) {
			// importdb/created and mergedb also open the database here, although they return
			// before using the builder.
			db = dbHelper.getReadableDatabase();
			queryBuilder = new SQLiteQueryBuilder();
		}
		// Stays null except for entry queries with aggregate columns, which group by entry id.
		String grouping = null;
		switch (uriMatcher.match(uri)) {
		case ENTRY_ITEM_CODE: // entry/#
		case ENTRY_DIR_CODE: // entry
			// Query the entry table.  When calorie or food-count columns are requested, join
			// the entryfood (and food) tables and group by entry.
			boolean needCalorie = false, needNotes = false, needNumfoods = false;
			// Only exact keys in the projection switch joins on. A key inside an expression still
			// resolves but adds no join, so its table may be missing from the query.
			for (String column : projection) {
				if ((column.equals("entry_calories")) || (column.equals("entry_calories_valid")))
					needCalorie = true;
				else if (column.equals("entry_notes"))
					needNotes = true;
				else if (column.equals("entry_numfoods"))
					needNumfoods = true;
			}
			String entry_id_col = COLUMN_MAP.get("entry__id");
			String entry_foodref_col = COLUMN_MAP.get("entryfood_entry_id");
			String food_id_col = COLUMN_MAP.get("food__id");
			String food_ref_col = COLUMN_MAP.get("entryfood_food_id");
			String entry_notes_ref_col = COLUMN_MAP.get("entry_notesrow");
			String base_rowid_col = COLUMN_MAP.get("notes_rowid");
			// Left outer joins keep entries that have no foods, and grouping by entry id makes the
			// aggregates per entry.
			if (needCalorie) {
				queryBuilder.setTables("entry left outer join entryfood on " + entry_id_col + " = " + entry_foodref_col + 
									   " left outer join food on " + food_ref_col + " = " + food_id_col);
				grouping = entry_id_col;
			}
			else if (needNumfoods) {
				queryBuilder.setTables("entry left outer join entryfood on " + entry_id_col + " = " + entry_foodref_col);
				grouping = entry_id_col;
			}
			else {
				queryBuilder.setTables("entry");
			}
			// notes is added as a comma join with an equality term, so the query then returns only
			// entries whose notes row exists.
			if (needNotes) { queryBuilder.setTables(queryBuilder.getTables() + ", notes"); queryBuilder.appendWhere(entry_notes_ref_col + " = " + base_rowid_col); }
			if (uriMatcher.match(uri) == ENTRY_ITEM_CODE) {
				// appendWhere adds raw text, so each later term needs its own AND. The item id is
				// inlined from the path, which the # pattern limits to digits.
				if (needNotes) queryBuilder.appendWhere(" AND ");
				queryBuilder.appendWhere(COLUMN_MAP.get("entry__id") + " = " + uri.getPathSegments().get(1));
			}
			break;
			
		// Reads one temp entry with its foods. Left joins keep an entry without foods, each food's
		// notes come from temp_notes under one alias, and the entry's own notes come from
		// temp_notes under a second alias, joined by a where term.
		case TEMPENTRY_CODE: // tempentry/#
			String temp_entry_notes = COLUMN_MAP.get("temp_entry_notes"), temp_entryfood_notes = COLUMN_MAP.get("temp_entryfood_notes");
			// The aliases are the table parts of the mapped names, temp_entry_notes and
			// temp_entryfood_notes, so the temp notes keys resolve to those aliases.
			String temp_entry_notes_name = temp_entry_notes.substring(0, temp_entry_notes.indexOf("."));
			String temp_entryfood_notes_name = temp_entryfood_notes.substring(0, temp_entryfood_notes.indexOf("."));
			String temp_entry_id = COLUMN_MAP.get("temp_entry__id"), temp_foodref_entry_id = COLUMN_MAP.get("temp_entryfood_entry_id"), 
				   temp_entryfood_ref_food_id = COLUMN_MAP.get("temp_entryfood_food_id"), 
				   temp_food_id = COLUMN_MAP.get("temp_food__id"), 
				   temp_entry_notes_ref = COLUMN_MAP.get("temp_entry_notesrow");
			String temp_entryfood_notes_ref = COLUMN_MAP.get("temp_entryfood_notesrow");
			// columnName for temp_notes_rowid is rowid, so this reads temp_entry_notes.rowid.
			String temp_entry_notes_rowid = temp_entry_notes_name + "." + columnName("temp_notes_rowid");
			String base_table = "temp_entry left outer join temp_entryfood on " + temp_entry_id + " = " + temp_foodref_entry_id +
			                    " left outer join temp_food on " + temp_entryfood_ref_food_id + " = " + temp_food_id +
			                    " left outer join temp_notes " + temp_entryfood_notes_name + " on " + temp_entryfood_notes_ref + " = " + temp_entryfood_notes_name + "." + columnName("temp_notes_rowid");
			queryBuilder.setTables(base_table);
			queryBuilder.setTables(queryBuilder.getTables() + ", temp_notes " + temp_entry_notes_name); queryBuilder.appendWhere(temp_entry_notes_ref + " = " + temp_entry_notes_rowid);
			// The entry-notes term always comes first, so the id term always needs AND.
			queryBuilder.appendWhere(" AND "); queryBuilder.appendWhere(temp_entry_id + " = " + uri.getPathSegments().get(1));
			break;
			
		case ENTRYFOOD_DIR_CODE: // entryfood
		case ENTRYFOOD_ITEM_CODE: // entryfood/#
			boolean needFood = false; needNotes = false;
			for (String column : projection) {
				if ((column.equals("entryfood_food")) || (column.equals("entryfood_calories"))) needFood = true;
				else if (column.equals("entryfood_notes")) needNotes = true;
			}
			food_id_col = COLUMN_MAP.get("food__id");
			String entryfood_foodref_col = COLUMN_MAP.get("entryfood_food_id");
			entry_notes_ref_col = COLUMN_MAP.get("entryfood_notesrow");
			base_rowid_col = COLUMN_MAP.get("notes_rowid");
			entry_id_col = COLUMN_MAP.get("entryfood__id");
			// Food name or calories need the food table, joined by a where term on the food id.
			if (needFood) { 
				queryBuilder.setTables("entryfood, food");
				queryBuilder.appendWhere(entryfood_foodref_col + " = " + food_id_col);
			}
			else queryBuilder.setTables("entryfood");
			// AND is added only when the food term already exists.
			if (needNotes) { queryBuilder.setTables(queryBuilder.getTables() + ", notes"); if (needFood) queryBuilder.appendWhere(" AND "); 
			queryBuilder.appendWhere(entry_notes_ref_col + " = " + base_rowid_col); }
			if (uriMatcher.match(uri) == ENTRYFOOD_ITEM_CODE) { 
				if (needFood || needNotes) queryBuilder.appendWhere(" AND ");
				queryBuilder.appendWhere(entry_id_col + " = " + uri.getPathSegments().get(1));
			}
			break;
			
		// The projection is ignored unless it is exactly {count}; any other projection is
		// replaced. The result is always one count(*) column named count, filtered by the
		// selection.
		case ENTRYFOOD_COUNT_CODE: // entryfood/count
			queryBuilder.setTables("entryfood");
			if ((projection != null) && (projection.length == 1) && (projection[0].equals("count"))) columns = projection;
			else columns = new String[] { "count" };
			break;
			
		case FOOD_ITEM_CODE: // food/#
		case FOOD_DIR_CODE: // food
			needNotes = false;
			for (String column : projection) {
				if (column.equals("food_notes")) needNotes = true;
			}
			// When food_notes is requested, only foods whose notes row exists come back.
			if (needNotes) {
				queryBuilder.setTables("food, notes");
				queryBuilder.appendWhere(COLUMN_MAP.get("food_notesrow") + " = " + COLUMN_MAP.get("notes_rowid"));
			}
			else queryBuilder.setTables("food");
			if (uriMatcher.match(uri) == FOOD_ITEM_CODE) {
				  if (needNotes) queryBuilder.appendWhere(" AND ");
				  queryBuilder.appendWhere(COLUMN_MAP.get("food__id") + " = " + uri.getPathSegments().get(1));
			}
			break;

		// Reads one temp food with its ingredients. Left joins keep a food without ingredients,
		// mapping notes come from temp_notes aliased temp_ifm_notes, and the food's own notes from
		// temp_notes aliased temp_food_notes, joined by a where term.
		case TEMPFOOD_CODE: // tempfood/#
			// The entry variable names are reused here to hold temp_food_notes and its alias.
			temp_entry_notes = COLUMN_MAP.get("temp_food_notes");
			temp_entry_notes_name = temp_entry_notes.substring(0, temp_entry_notes.indexOf("."));
			String temp_ingrd_id = COLUMN_MAP.get("temp_ingrd__id"),
			   temp_class = "temp_ingredient";
			temp_food_id = COLUMN_MAP.get("temp_food__id");
			String temp_ifm_food_id = COLUMN_MAP.get("temp_ifm_food_id"),
				   temp_ifm_ingrd_id = COLUMN_MAP.get("temp_ifm_ingrd_id");
			String temp_ifm_notes = COLUMN_MAP.get("temp_ifm_notes");
			String temp_ifm_notes_name = temp_ifm_notes.substring(0, temp_ifm_notes.indexOf("."));
			String temp_ifm_notes_ref = COLUMN_MAP.get("temp_ifm_notesrow");
			String temp_food_notes_ref = COLUMN_MAP.get("temp_food_notesrow");
			String temp_food_notes_rowid = temp_entry_notes_name + "." + columnName("temp_notes_rowid");
			base_table = "temp_food left outer join temp_ingrd_food_map on " + temp_food_id + " = " + temp_ifm_food_id +
								" left outer join " + temp_class + " on " + temp_ifm_ingrd_id + " = " + temp_ingrd_id + 
								" left outer join temp_notes " + temp_ifm_notes_name + " on " + temp_ifm_notes_ref + " = " +
								temp_ifm_notes_name + "." + columnName("temp_notes_rowid");
			queryBuilder.setTables(base_table);
			queryBuilder.setTables(queryBuilder.getTables() + ", temp_notes " + temp_entry_notes_name); queryBuilder.appendWhere(temp_food_notes_ref + " = " + temp_food_notes_rowid);
			queryBuilder.appendWhere(" AND "); queryBuilder.appendWhere(temp_food_id + " = " + uri.getPathSegments().get(1));
			break;

		case FOODINGRD_DIR_CODE: // foodingrd
			boolean needIngrd = false;
			needFood = false;
			needNotes = false;
			for (String column : projection) {
				if (column.equals("ifm_food")) needFood = true;
				else if (column.equals("ifm_ingrd")) needIngrd = true;
				else if (column.equals("ifm_notes")) needNotes = true;
			}
			if (needFood && needIngrd) { 
				queryBuilder.setTables("ingredient, ingrd_food_map, food");
				queryBuilder.appendWhere(COLUMN_MAP.get("ingrd__id") + " = " + COLUMN_MAP.get("ifm_ingrd_id") + " and " +
						COLUMN_MAP.get("ifm_food_id") + " = " + COLUMN_MAP.get("food__id"));
			}
			else if (needFood) {
				queryBuilder.setTables("ingrd_food_map, food");
				queryBuilder.appendWhere(COLUMN_MAP.get("ifm_food_id") + " = " + COLUMN_MAP.get("food__id"));
			}
			else if (needIngrd) {
				queryBuilder.setTables("ingrd_food_map, ingredient");
				queryBuilder.appendWhere(COLUMN_MAP.get("ifm_ingrd_id") + " = " + COLUMN_MAP.get("ingrd__id"));
			}
			else
				queryBuilder.setTables("ingrd_food_map");
			if (needNotes) {
				queryBuilder.setTables(queryBuilder.getTables() + ", notes");
				if (needFood || needIngrd) queryBuilder.appendWhere(" AND ");
				queryBuilder.appendWhere(COLUMN_MAP.get("ifm_notesrow") + " = " + COLUMN_MAP.get("notes_rowid"));
			}
			break;

		case INGREDIENT_ITEM_CODE: // ingredient/#
		case INGREDIENT_DIR_CODE: // ingredient
			needFood = false;
			// Reading ingrd_food_id or ingrd_notes joins ingrd_food_map. An ingredient used by
			// several foods then yields one row per food, and one used by none yields no row.
			boolean ingrd_food_id = false;
			needNotes = false;
			for (String column : projection) {
				if (column.equals("ingrd_food")) needFood = true;
				else if (column.equals("ingrd_food_id")) ingrd_food_id = true;
				else if (column.equals("ingrd_notes")) needNotes = true;
			}
			String ingrd_food_map_ingrd = COLUMN_MAP.get("ifm_ingrd_id");
			String ingrd_table_id = COLUMN_MAP.get("ingrd__id");
			String ingrd_food_map_food_id = COLUMN_MAP.get("ifm_food_id");
			String food_table_id = COLUMN_MAP.get("food__id");
			if (needFood) {
				queryBuilder.setTables("ingredient, food, ingrd_food_map");
				queryBuilder.appendWhere(ingrd_table_id + " = " + ingrd_food_map_ingrd + " and " + ingrd_food_map_food_id + " = " + food_table_id);
			} else if (ingrd_food_id || needNotes)
			{
				queryBuilder.setTables("ingredient, ingrd_food_map");
				queryBuilder.appendWhere(ingrd_table_id + " = " + ingrd_food_map_ingrd);
			} else
				queryBuilder.setTables("ingredient");
			if (needNotes)
			{
				queryBuilder.setTables(queryBuilder.getTables() + ", notes");
				// When needNotes holds, one of the branches above has already added a where term,
				// so the AND prefix always follows one.
				queryBuilder.appendWhere(" AND " + COLUMN_MAP.get("ifm_notesrow") + " = " +
						COLUMN_MAP.get("notes_rowid"));
			}
			if (uriMatcher.match(uri) == INGREDIENT_ITEM_CODE) {
				  if (needFood || ingrd_food_id || needNotes) queryBuilder.appendWhere(" AND ");
				  queryBuilder.appendWhere(ingrd_table_id + " = " + uri.getPathSegments().get(1));
			}
			break;

		// One path gives the file's creation time, more than one argument gives -5, and none gives
		// -1.
		case IMPORTDB_CREATED_CODE: // importdb/created
			if ((selectionArgs != null) && (selectionArgs.length != 0)) {
				if (selectionArgs.length == 1)
					return new ReturnCodeCursor(importer.getDataFileCreateTime(selectionArgs[0]));
				else
					return new ReturnCodeCursor(-5L);
			}
			else
				return new ReturnCodeCursor(-1L);
			
		// A real import that replaces the main tables. Extra arguments give -5 and none gives -1;
		// otherwise the cursor carries importFile's code.
		case IMPORTDB_CODE: // importdb
			int returnValue;
			if ((selectionArgs != null) && (selectionArgs.length != 0)) {
				if (selectionArgs.length == 1)
					returnValue = importer.importFile(selectionArgs[0], false);
				else
					returnValue = -5;
			}
			else {
				returnValue = -1;
			}
			return new ReturnCodeCursor(returnValue);
			
		// Argument 0 is the path and argument 1, if given, the overwrite flag. More than two
		// arguments give 6 and none give 1; otherwise the cursor carries dumpToFile's code.
		case DUMPDB_CODE: // dumpdb
			if ((selectionArgs != null) && (selectionArgs.length != 0)) {
				if (selectionArgs.length > 2) returnValue = 6;
				else if (selectionArgs.length == 2) returnValue = importer.dumpToFile(selectionArgs[0], selectionArgs[1]);
				else returnValue = importer.dumpToFile(selectionArgs[0], null);
			} else
				returnValue = 1;
			return new ReturnCodeCursor(returnValue);
			
		// The arguments are the merge file path, the pass (1 for pass 1, anything else for pass 2)
		// and a selection token. The result cursor has the csv_id, food_entry and db_id columns; a
		// wrong argument count gives a single row with -5, and none a row with -1.
		case MERGEDB_CODE: // mergedb
		    MatrixCursor outputCursor;
		    if ((selectionArgs != null) && (selectionArgs.length != 0)) {
		        if (selectionArgs.length == 3) {
		            // Reuse the cached rows when the same selection is requested again. The caller
		            // has read and may have closed the cached cursor, so the rows go out in a new one.
		            if ((lastSelection != null) && (selectionArgs[2] != null) &&
		                lastSelection.equals(selectionArgs[2]) &&
		                (this.cursor != null) && !(selectionArgs[0].equals(DEV_NULL_PATH))) {
		                // Every cached value is copied back as a long or a null, so integer
		                // columns come back as longs.
		                outputCursor = new MatrixCursor(this.cursor.getColumnNames());
		                for (this.cursor.moveToPosition(-1); this.cursor.moveToNext(); ) {
		                    MatrixCursor.RowBuilder row = outputCursor.newRow();
		                    for (int i = 0; i < this.cursor.getColumnCount(); i++) row.add(this.cursor.isNull(i) ? null : this.cursor.getLong(i));
		                }
		            }
		            else {
		                outputCursor = new MatrixCursor(new String[] { "csv_id", "food_entry", DB_ID_COLUMN });
		                // The Integer from valueOf is unboxed for ==, so this compares values. A
		                // non-numeric pass argument throws NumberFormatException.
		                boolean firstPass = Integer.valueOf(selectionArgs[1]) == 1;
		                if (firstPass)
		                    importer.mergePass1(selectionArgs[0], outputCursor);
		                else
		                    importer.runMerge(selectionArgs[0], outputCursor);
		                // The returned cursor is also kept, together with its token, for the next
		                // identical request.
		                this.cursor = outputCursor;
		                lastSelection = selectionArgs[2];
		            }
		        } else {
	                outputCursor = new MatrixCursor(new String[] { "csv_id", "food_entry", DB_ID_COLUMN });
		            outputCursor.addRow(new Object[] { Integer.valueOf(-5), null, null });
		        }
		    } else {
                outputCursor = new MatrixCursor(new String[] { "csv_id", "food_entry", DB_ID_COLUMN });
		        outputCursor.addRow(new Object[] { Integer.valueOf(-1), null, null });
		    }
		    return outputCursor;
			
		// Unlike insert, update and delete, an unknown URI here returns null after a warning
		// instead of throwing.
		default:
			Log.w(TAG, "invalid URI: " + uri);
			return null;
		}	
		
		// Expand aliased columns for SQLite.
		String[] newTableColumns = new String[columns.length];
		int elementCount = 0;
		// Each public key becomes expression as key, so the cursor columns keep the caller's
		// names. Any other entry is treated as an expression and only has its keys replaced.
		// Example: entry_calories becomes sum(ifnull(food.calories,0)*entryfood.servings) as
		// entry_calories.
		for (String resultColumn : columns) {
			if ((resolvedColumnName = COLUMN_MAP.get(resultColumn)) != null)
				newTableColumns[elementCount] = new String(resolvedColumnName + " as " + resultColumn);
			else
				newTableColumns[elementCount] = resolveColumns(resultColumn); 
			elementCount++;
		}
				
		// Alias selection terms for the given restrictions.
		if (selection != null) selection = expandPlaceholders(resolveColumns(selection));
		
		// Resolve the column names in the ordering, if one is given.
		if (sortOrder != null) sortOrder = resolveColumns(sortOrder);
		else
			sortOrder = null;
		queryBuilder.buildQuery(newTableColumns, selection, grouping, null, sortOrder, null);
		if (selectionArgs != null) for (elementCount = 0; elementCount < selectionArgs.length; elementCount++) selectionArgs[elementCount] = selectionArgs[elementCount];
		// Placeholders in the selection were expanded after its keys were resolved, so the
		// subqueries they inserted are not rewritten again. The same selectionArgs bind, in order,
		// to the caller's markers and to those inside the expanded placeholders.
		cursor = queryBuilder.query(db, newTableColumns, selection, selectionArgs, grouping, null, sortOrder);

		// Make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

    /**
     * Example: entry_notesrow maps to entry.notesrow, and the result is notesrow.
     */
    public static String columnName(String uriColumnKey) {        
        return stripTablePrefix(COLUMN_MAP.get(uriColumnKey));
    }
    
    /**
     * Adds one notes row and returns its rowid, or -1 on failure. Null content is allowed, and
     * lookupFoodId relies on that for new foods.
     */
    private long insertNote(SQLiteDatabase db, String notesContent) {
        ContentValues values = new ContentValues();
        long notesRowID = -1;
        
        values.put(columnName(NOTES_CONTENT_COLUMN), notesContent); 
        notesRowID = db.insert("notes", null, values);
        
        if (notesRowID == -1)
            Log.e("FoodLogProvider", "Could not insert into notes table");
        
        return notesRowID;
    }
    
    /**
     * Inserts an entry from bare-named values, first moving the notes text found under content
     * into a new notes row and putting that rowid under notesrow. Example: time, display_tz and
     * content x become time, display_tz and notesrow 12. Without a notes value the insert fails on
     * the not-null notesrow column. Any failure returns -1, possibly after the notes row was
     * added, which the caller's transaction undoes.
     */
    private long insertEntry(SQLiteDatabase db, ContentValues values) {
        long notesRowID = 0;  
        long entryRowID = -1;
        
        try {
            if (values.containsKey(columnName("entry_notes"))) {
                notesRowID = insertNote(db, values.getAsString(columnName("entry_notes")));
                if (notesRowID > 0) {
                    values.remove(columnName("entry_notes"));
                    values.put(columnName("entry_notesrow"), notesRowID);
                } else {
                    throw new RuntimeException("Could not insert entry notes.");
                }
            }
            
            entryRowID = db.insert("entry", null, values);
            if (entryRowID < 0)
                throw new RuntimeException("Could not insert entry");
        } catch (RuntimeException ex) {
            entryRowID = -1;
            Log.e( "FoodLogProvider", "Error inserting entry", ex);
        }
        
        return entryRowID;
    }

    
    /**
     * Inserts an entryfood row. Notes text becomes a notes row, and a food name under food becomes
     * its food id, creating an auto-added food when the lowercased name is new. The values object
     * is changed in place, and callers that reuse it rely on the next put overwriting those keys.
     * Returns -1 on any failure.
     */
    private long insertEntryFood(SQLiteDatabase db, ContentValues values) {
        long entryfoodID = -1;
        long foodID = 0;
        String food = null;
        long notesRowID = 0;        
        
        try {
            if (values.containsKey(columnName("entryfood_notes"))) {
                notesRowID = insertNote(db, values.getAsString(columnName("entryfood_notes")));
                if (notesRowID > 0) {
                    values.remove(columnName("entryfood_notes"));
                    values.put(columnName("entryfood_notesrow"), notesRowID);
                } else {
                    throw new RuntimeException("Could not insert entryfood notes");
                }
            }
            if (values.containsKey(columnName("entryfood_food"))) {
                food = values.getAsString(columnName("entryfood_food"));
                if ((foodID = lookupFoodId(db, food)) > 0) {
                    values.remove(columnName("entryfood_food"));
                    values.put(columnName("entryfood_food_id"), foodID);
                } else {
                    throw new RuntimeException("Could not insert food");
                }
            }
            entryfoodID = db.insert("entryfood", null, values);
            if (entryfoodID < 0)
                throw new RuntimeException("Could not insert into entryfood table");
            
        } catch (RuntimeException ex) {
            entryfoodID = -1;
            Log.e("FoodLogProvider", "Error inserting into entryfoods table", ex);
        }
        
        return entryfoodID;
    }
    
    /**
     * insert food into database
     * @param db SQLiteDatabase for writeable database
     * @param values Food column values for insert
     * @return id of inserted row or -1 if error
     */
    private long insertFood(SQLiteDatabase db, ContentValues values) {
        long foodID = -1;
   
        try {
            // The food table's notesrow is not null, so a food inserted without a notes value
            // fails and returns -1.
            if (values.containsKey(columnName("food_notes"))) {
                long notesRow = insertNote(db, values.getAsString(columnName("food_notes")));
                if (notesRow > 0) {
                    values.remove(columnName("food_notes"));
                    values.put(columnName("food_notesrow"), notesRow);
                } else {
                    throw new RuntimeException("Cannot insert food notes");
                }
            }
            if ((foodID = db.insert("food", null, values)) < 0) {
                throw new RuntimeException("Cannot insert into food table");
            }
        } catch (RuntimeException ex) {
            Log.e("FoodLogProvider", "Error inserting food", ex);
            foodID = -1;
        }
        return foodID;
    }
    
    /**
     * Inserts an ingredient-food mapping after turning notes text, a food name and an ingredient
     * name into row ids; their bare keys are content, food and ingredient. Returns -1 on any
     * failure, including a null ingredient name, which throws inside lookupIngredientId.
     */
    private long insertIngredientFoodMap(SQLiteDatabase db, ContentValues values) {
        long ifmID = -1;
        long foodID = 0;
        long ingrdID = 0;
        long notesRowID = 0;
        String food;
        String ingrd;
        
        try {
            if (values.containsKey(columnName("ifm_notes"))) {
                notesRowID = insertNote(db, values.getAsString(columnName("ifm_notes")));
                if (notesRowID > 0) {
                    values.remove(columnName("ifm_notes"));
                    values.put(columnName("ifm_notesrow"), notesRowID);
                } else {
                    throw new RuntimeException("Could not insert ingredient notes");
                }
            }
            
            if (values.containsKey(columnName("ifm_food"))) {
                food = values.getAsString(columnName("ifm_food"));
                // A null food name is skipped and its key is left in the values.
                if (food != null) {
                    foodID = lookupFoodId(db, food);
                    if (foodID > 0) {
                        values.remove(columnName("ifm_food"));
                        values.put(columnName("ifm_food_id"), foodID);
                    } else {
                        throw new RuntimeException("Could not get/insert food " + food);
                    }
                }
            }
            
            if (values.containsKey(columnName("ifm_ingrd"))) {
                ingrd = values.getAsString(columnName("ifm_ingrd"));
                if ((ingrdID = lookupIngredientId(db, ingrd)) > 0) {
                    values.remove(columnName("ifm_ingrd"));
                    values.put(columnName("ifm_ingrd_id"), ingrdID);
                } else {
                    throw new RuntimeException("Could not get/insert ingredient " + ingrd);
                }
            }
            
            if ((ifmID = db.insert("ingrd_food_map", null, values)) < 0) {
                throw new RuntimeException("Could not insert into ifm table");
            }
            
        } catch (RuntimeException ex) {
            ifmID = -1;
            Log.e("FoodLogProvider", "Error inserting into IFM table", ex);
        }
        
        return ifmID;
    }
    
    /**
     * look up foodID by name, automatically insert food if not found
     * 
     * @param db SQLiteDatabase for read/write access
     * @param food Name of food to lookup
     * @return foodID of food row or -1 on error
     */
    private long lookupFoodId(SQLiteDatabase db, String food) {
        // The name is lowercased in the default locale both for the lookup and for a new row, so a
        // stored name that has capitals is never matched here.
        String[] selectionArgs = { food.toLowerCase(Locale.getDefault()) };
        long foodID = -1;

        // lookup id by food name
        Cursor cursor = db.query("food", 
                new String[] { COLUMN_MAP.get("food__id") + " as food__id" }, 
                COLUMN_MAP.get("food_food") + " = ?", 
                selectionArgs,
                null, null, null);
      
        // A new food gets an empty notes row, to satisfy the not-null notesrow column, and autoadd
        // 1, so the entryfood triggers may delete it later. If the notes insert fails, -1 is
        // returned.
        if (cursor.getCount() == 0) {
            // food not in database, insert it
            ContentValues foodValues = new ContentValues();
            long notesRowID = insertNote(db, null);

            if (notesRowID > 0) {
                foodValues.put(columnName("food_food"), selectionArgs[0]);
                foodValues.put(columnName("food_autoadd"), "1");
                foodValues.put(columnName("food_notesrow"), notesRowID);
                foodID = db.insert("food", null, foodValues);
            }
        } else {
            // get food id
            int foodIdColIndex = cursor.getColumnIndex("food__id");
            // When several rows match, the first one is used.
            cursor.moveToFirst();
            foodID = cursor.getLong(foodIdColIndex);
            
        }
    
        cursor.close();
        return foodID;
    }
    
    /**
     * Works like lookupFoodId, but ingredients have no notes row. The inserted name is lowercased
     * too.
     */
    private long lookupIngredientId(SQLiteDatabase db, String ingrd) {
        String[] selectionArgs = { ingrd.toLowerCase(Locale.getDefault())};
        Cursor cursor = db.query("ingredient", new String[] { COLUMN_MAP.get("ingrd__id") + " as ingrd__id" }, COLUMN_MAP.get("ingrd_ingrd") + " = ?", selectionArgs, null, null, null);
        long ingrdId = -1;
        
        if (cursor.getCount() == 0) {
            ContentValues ingrdValues = new ContentValues();
            ingrdValues.put(columnName("ingrd_ingrd"), selectionArgs[0]);
            ingrdId  = db.insert("ingredient", null, ingrdValues);
        } else {
            int idIndex = cursor.getColumnIndex("ingrd__id");
            cursor.moveToFirst();
            ingrdId = cursor.getLong(idIndex);
        }
        
        cursor.close();
        return ingrdId;
    }
    
    /**
     * replace every whole-word column key in the expression with its mapped column name
     * 
     * @param partialCol partially resolved column
     * @return expression with the mapped column names
     */
    public static String resolveColumns(String partialCol) {
        String col;
        
        // Each key is matched between word boundaries, and underscore counts as a word character,
        // so the key entry_time leaves temp_entry_time alone. Example: entry_time > ? becomes
        // entry.time > ?. Keys are applied in HashMap order, and the values are inserted literally
        // because none contains a dollar sign or a backslash.
        String resolvedString = new String(partialCol);
        
        Set<String> mapKeys = COLUMN_MAP.keySet();
        Iterator<String> iter = mapKeys.iterator();
        while (iter.hasNext()) {
            col = iter.next();
            resolvedString = resolvedString.replaceAll("\\b" + col + "\\b", COLUMN_MAP.get(col));
        }
        
        return resolvedString;
    }
    
    // ids of foods whose notes, or whose ingredient mappings' notes, match; takes two arguments
    public static String buildFoodIdsWithNotesQuery(int numArgs) {
        // Both arguments are the same FTS match text. One part matches the food's notes, the other
        // the notes of its ingredient mappings, renamed to the food id column. The count comes
        // from expandPlaceholders, so FOOD_IDS_WITH_NOTES(?, ?) is the only accepted form.
        if (numArgs != 2) {
            throw new SQLException("Invalid number of arguments to FOOD_IDS_WITH_NOTES");
        }
        return new StringBuilder("select ").append(COLUMN_MAP.get("food__id")).append(" from ").append("food").append(", ")
                .append("notes").append(" where ").append(COLUMN_MAP.get("notes_content")).append(" match ?  and ")
                .append(COLUMN_MAP.get("food_notesrow")).append(" = ").append(COLUMN_MAP.get("notes_rowid"))
                .append(" union select distinct ").append(COLUMN_MAP.get("ifm_food_id")).append(" as ").append(columnName("food__id"))
                .append(" from ").append("notes").append(", ").append("ingrd_food_map").append(" where ")
                .append(COLUMN_MAP.get("notes_content")).append(" match ? and ").append(COLUMN_MAP.get("ifm_notesrow")).append(" = ")
                .append(COLUMN_MAP.get("notes_rowid")).toString();
    }
    
    // ids of entries whose own, entryfood, food or ingredient mapping notes match; takes four arguments
    public static String buildEntryIdsWithNotesQuery(int numArgs) {
        // The four arguments match, in order, an entry's own notes, its entryfood notes, the notes
        // of its foods and the notes of its foods' ingredient mappings. Any other count throws
        // SQLException.
        if (numArgs != 4) {
            throw new SQLException("Invalid number of arguments to ENTRY_IDS_WITH_NOTES");
        }
        return new StringBuilder("select ").append(COLUMN_MAP.get("entry__id")).append(" from ").append("entry").append(", ")
                .append("notes").append(" where ").append(COLUMN_MAP.get("notes_content")).append(" match ?  and ")
                .append(COLUMN_MAP.get("entry_notesrow")).append(" = ").append(COLUMN_MAP.get("notes_rowid"))
                .append(" union select distinct ").append(COLUMN_MAP.get("entryfood_entry_id")).append(" as ")
                .append(columnName("entry__id")).append(" from ").append("notes").append(", ").append("entryfood")
                .append(" where ").append(COLUMN_MAP.get("notes_content")).append(" match ?  and ")
                .append(COLUMN_MAP.get("entryfood_notesrow")).append(" = ").append(COLUMN_MAP.get("notes_rowid"))
                .append(" union select distinct ").append(COLUMN_MAP.get("entryfood_entry_id")).append(" as ")
                .append(columnName("entry__id")).append(" from ").append("notes").append(", ").append("entryfood").append(", ")
                .append("food").append(" where ").append(COLUMN_MAP.get("notes_content")).append(" match ?  and ")
                .append(COLUMN_MAP.get("food_notesrow")).append(" = ").append(COLUMN_MAP.get("notes_rowid")).append(" and ")
                .append(COLUMN_MAP.get("entryfood_food_id")).append(" = ").append(COLUMN_MAP.get("food__id"))
                .append(" union select distinct ").append(COLUMN_MAP.get("entryfood_entry_id")).append(" as ")
                .append(columnName("entry__id")).append(" from ").append("notes").append(", ").append("entryfood").append(", ")
                .append("ingrd_food_map").append(" where ").append(COLUMN_MAP.get("notes_content")).append(" match ? and ")
                .append(COLUMN_MAP.get("ifm_notesrow")).append(" = ").append(COLUMN_MAP.get("notes_rowid")).append(" and ")
                .append(COLUMN_MAP.get("ifm_food_id")).append(" = ").append(COLUMN_MAP.get("entryfood_food_id")).toString();
    }
    
    // ids of foods containing ingredients like the given ones, one argument per ingredient
    public static String buildFoodIdsForIngredientsQuery(int numIngredients) {
        // Each level adds one argument and keeps only foods that the next level also finds, so the
        // result is the foods having every ingredient. Example: 2 gives select food_id ... like
        // lower(?) and food_id in (select food_id ... like lower(?) ). LIKE lets arguments use %
        // wildcards, and a count of one or less builds the single-level query.
        String query = new StringBuilder("select ").append(columnName("ifm_food_id")).append(" from ").append("ingrd_food_map")
                .append(", ").append("ingredient").append(" where ").append(columnName("ifm_ingrd_id")).append(" = ")
                .append(columnName("ingrd__id")).append(" and ").append(columnName("ingrd_ingrd")).append(" like lower(?) ").toString();
        return numIngredients > 1
                ? new StringBuilder().append(query).append(" and ").append(columnName("ifm_food_id")).append(" in (")
                .append(buildFoodIdsForIngredientsQuery(numIngredients - 1)).append(" )").toString() : query;
    }

    /**
     * Updates by URI with foreign keys on, then notifies the URI. Notes text is split off and
     * written to the notes rows of the matched rows, and on some paths the returned count is then
     * the notes count. Transactions commit only when the helper reports no error, and an unmatched
     * URI throws IllegalArgumentException.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[]selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int numRowsUpdated = 0;
        int match = uriMatcher.match(uri);
        
        // foreign key constraints on
        db.execSQL("pragma foreign_keys = on");
        
        // Stripped values use bare names, so the notes text sits under content whichever table the
        // URI names.
        ContentValues strippedValues = convertValues(values, true);
        
        
        switch(match) {
            case ENTRY_ITEM_CODE: // entry by id
                List<String> entryPath = uri.getPathSegments();
                String entryId = entryPath.get(1);
                db.beginTransaction();
                try {
                    // Long.valueOf parses the path id. updateEntry returns -1 on an error, which
                    // leaves the transaction unmarked and so rolled back.
                    numRowsUpdated = updateEntry(db, Long.valueOf(entryId).longValue(), strippedValues, where, selectionArgs);
                    if (numRowsUpdated >= 0)
                        db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case ENTRYFOOD_DIR_CODE:
                db.beginTransaction();
                try {
                    // An empty where reaches updateEntryFood as an empty string rather than null.
                    numRowsUpdated = updateEntryFood(db, strippedValues, !TextUtils.isEmpty(where) ? resolveColumns(where) : "", selectionArgs);
                    if (numRowsUpdated >= 0)
                        db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;          
            case INGREDIENT_DIR_CODE: // ingredients
                numRowsUpdated = db.update("ingredient", strippedValues, !TextUtils.isEmpty(where) ? resolveColumns(where) : null, selectionArgs);
                break;
            case INGREDIENT_ITEM_CODE: // ingredient by id
                List<String> ingrdPath = uri.getPathSegments();
                String ingrdId = ingrdPath.get(1);
                // The id is inlined as a parsed long, so the caller's selectionArgs bind only to
                // the markers in where.
                String ingrdIdExpr = columnName("ingrd__id") + " = " + Long.valueOf(ingrdId).longValue();
                String ingrdExtraExpr = !TextUtils.isEmpty(where) ? ingrdIdExpr + " AND " + resolveColumns(where) : ingrdIdExpr;
                numRowsUpdated = db.update("ingredient", strippedValues, ingrdExtraExpr, selectionArgs);
                break;
            case FOODINGRD_DIR_CODE: // ingredient food map
                db.beginTransaction();
                try {
                    numRowsUpdated = updateIngredientFoodMap(db, strippedValues, !TextUtils.isEmpty(where) ? resolveColumns(where) : "", selectionArgs);
                    if (numRowsUpdated >= 0)
                        db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case ENTRY_DIR_CODE: // entries
                // The notes text is taken out first because entry has no content column. When it
                // is present, the notes rows of every entry matched by where receive it.
                String entryNotesContent = strippedValues.getAsString(columnName("entry_notes"));
                if (entryNotesContent != null) {
                    strippedValues.remove(columnName("entry_notes"));
                }
                db.beginTransaction();
                try {
                    String resolvedCols = null;
                    if (!TextUtils.isEmpty(where)) {
                        resolvedCols = resolveColumns(where);
                    }
                    // SQLiteDatabase.update rejects empty values, so a notes-only update skips it.
                    // The transaction commits whatever the counts are, unless something throws.
                    numRowsUpdated = strippedValues.size() > 0 ? db.update("entry", strippedValues, resolvedCols, selectionArgs) : 0;
                    if (entryNotesContent != null) {
                        numRowsUpdated = setNoteContent(db, entryNotesContent, "entry", columnName("entry_notesrow"), resolvedCols, selectionArgs);
                    } 
                    db.setTransactionSuccessful();
                } finally {
                   db.endTransaction();
                }
                break;
            case ENTRYFOOD_ITEM_CODE: // entryfood by id
                String entryFoodNotesContent = strippedValues.getAsString(columnName("entryfood_notes"));
                if (entryFoodNotesContent != null) {
                    strippedValues.remove(columnName("entryfood_notes"));
                }
                db.beginTransaction();
                try {
                    // The food name is read under the caller's public key, while the replacement
                    // works on the stripped key food.
                    String entryFoodStr = values.getAsString("entryfood_food");
                    if (entryFoodStr != null) {
                        long foodID = lookupFoodId(db, entryFoodStr);
                        if (foodID > 0) {
                            strippedValues.remove(columnName("entryfood_food"));
                            strippedValues.put(columnName("entryfood_food_id"), foodID);
                        } else {
                            throw new SQLException("Error getting food id for " + entryFoodStr);
                        }
                    }
                    List<String> selectionPath = uri.getPathSegments();
                    String selectionID = selectionPath.get(1);
                    String selectionEntryFoodID_expr = columnName("entryfood__id") + " = " + Long.valueOf(selectionID).longValue();
                    String selectionWhereExps = !TextUtils.isEmpty(where) ? selectionEntryFoodID_expr + " AND " + resolveColumns(where) : selectionEntryFoodID_expr;
                    numRowsUpdated = db.update("entryfood", strippedValues, selectionWhereExps, selectionArgs);
                    // The transaction commits only when exactly one entryfood row changed and,
                    // with notes, exactly one notes row changed. Otherwise everything rolls back,
                    // though the count is still returned.
                    if (numRowsUpdated == 1) {
                        if (entryFoodNotesContent != null) {
                            if (setNoteContent(db, entryFoodNotesContent, "entryfood", columnName("entryfood_notesrow"), selectionWhereExps, selectionArgs) == 1) {
                                db.setTransactionSuccessful();
                            }
                        } else {
                            db.setTransactionSuccessful();
                        }
                    }
                } finally {
                    db.endTransaction();
                }
                break;
            case FOOD_ITEM_CODE: // food by id
                List<String> foodSelectionPath = uri.getPathSegments();
                String foodSelectionID = foodSelectionPath.get(1);

                db.beginTransaction();
                try {
                    numRowsUpdated = updateFoodRow(db, Long.valueOf(foodSelectionID).longValue(), strippedValues, where, selectionArgs);
                    if (numRowsUpdated >= 0)
                        db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case FOOD_DIR_CODE: // foods
                String foodNotesContent = strippedValues.getAsString(columnName("food_notes"));
                if (foodNotesContent != null) {
                    strippedValues.remove(columnName("food_notes"));
                }
                db.beginTransaction();
                try {
                    // The food rows are updated first, then the notes rows of the matched foods.
                    // The commit needs both steps to report no error.
                    numRowsUpdated = db.update("food", strippedValues, !TextUtils.isEmpty(where) ? resolveColumns(where) : null, selectionArgs);
                    if (numRowsUpdated >= 0) {
                        if (foodNotesContent != null) {
                            if (setNoteContent(db, foodNotesContent, "food", columnName("food_notesrow"), !TextUtils.isEmpty(where) ? resolveColumns(where) : null, selectionArgs) >= 0) {
                                db.setTransactionSuccessful();
                            }   
                        } else {
                            db.setTransactionSuccessful();
                        }
                    }
                } finally {
                    db.endTransaction();
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid URI " + uri);
        }
        
        getContext().getContentResolver().notifyChange(uri, null);
        
        return numRowsUpdated;
    }

    /**
     * Static accessors used by the inner classes; each reads or writes the given provider's field
     * or calls its private helper.
     */
    public static DatabaseHelper getDbHelper(FoodLogProvider provider) {
        return provider.dbHelper;
    }

    public static long insertIngredientFoodMapRow(FoodLogProvider provider, SQLiteDatabase db, ContentValues values) {
        return provider.insertIngredientFoodMap(db, values);
    }

    public static long insertFoodRow(FoodLogProvider provider, SQLiteDatabase db, ContentValues values) {
        return provider.insertFood(db, values);
    }

    public static int updateFoodById(FoodLogProvider provider, SQLiteDatabase db, long foodId,
            ContentValues values, String where, String[] whereArgs) {
        return provider.updateFoodRow(db, foodId, values, where, whereArgs);
    }

    public static int updateIngredientFoodMapRows(FoodLogProvider provider, SQLiteDatabase db, ContentValues values,
            String where, String[] args) {
        return provider.updateIngredientFoodMap(db, values, where, args);
    }

    /**
     * Sets the token that pairs with the cached merge cursor and returns it unchanged.
     */
    public static String setLastSelection(FoodLogProvider provider, String selection) {
        provider.lastSelection = selection;
        return selection;
    }

    public static MatrixCursor setCursor(FoodLogProvider provider, MatrixCursor matrixCursor) {
        provider.cursor = matrixCursor;
        return matrixCursor;
    }

    /**
     * Returns the live static map, not a copy, so any change to it affects every later resolution.
     */
    public static HashMap getColumnMap() {
        return COLUMN_MAP;
    }

    /**
     * Updates one food by id, plus an optional where on public keys, and writes any notes text to
     * that food's notes row. The food row count is returned, the notes count is ignored, and any
     * exception gives -1.
     */
    private int updateFoodRow(SQLiteDatabase db, long id, ContentValues values, String where,
            String[] whereArgs) {
        int updatedRows = 0;
        String idSelection;

         try {
            String foodNotes = values.getAsString(columnName("food_notes"));
            if (foodNotes != null) {
                values.remove(columnName("food_notes"));
            }
            
            idSelection = columnName("food__id") + " = " + id;
            String idAndWhereSelection = !TextUtils.isEmpty(where) ? idSelection + " AND " + resolveColumns(where) : idSelection;
            
            updatedRows = db.update("food", values, idAndWhereSelection, whereArgs);
            if (updatedRows >= 0 && foodNotes != null) {
                setNoteContent(db, foodNotes, "food", columnName("food_notesrow"), idAndWhereSelection, whereArgs);
            }
         } catch (Exception ex) {
           updatedRows = -1;
           Log.e("FoodLogProvider", "Error updating food", ex);
        }
        
        return updatedRows;
    }
    
    /**
     * Updates the mappings matched by an already resolved where. Notes text, a food name and an
     * ingredient name become a notes write, a food id and an ingredient id. With notes, the notes
     * count replaces the map count. Example: runMerge passes only notes, so no map update runs and
     * the note of the one mapping matched by food_id = ? AND ingrd_id = ? is rewritten.
     */
    private int updateIngredientFoodMap(SQLiteDatabase db, ContentValues values, String where, String[] args) {
        int numRowsUpdated = 0;
        long foodID = 0;
        long ingrdID = 0;
        
        try {
            String ifmNotes = values.getAsString(columnName("ifm_notes"));
            if (ifmNotes != null) {
                values.remove(columnName("ifm_notes"));
            }
            
            String ifmFood = values.getAsString(columnName("ifm_food"));
            if (ifmFood != null) { 
                foodID = lookupFoodId(db, ifmFood);
                if (foodID > 0) {
                    values.remove(columnName("ifm_food"));
                    values.put(columnName("ifm_food_id"), foodID);
                } else {
                    throw new SQLException("Error getting food id for " + ifmFood);
                }
            }            
            
            String ifmIngredient = values.getAsString(columnName("ifm_ingrd"));
            if (ifmIngredient != null) {
                ingrdID = lookupIngredientId(db, ifmIngredient);
                if (ingrdID > 0) {
                    values.remove(columnName("ifm_ingrd"));
                    values.put(columnName("ifm_ingrd_id"), ingrdID);
                } else {
                    throw new SQLException("Error getting ingredient id for " + ifmIngredient);
                }
            }
            // update rejects empty values, so a notes-only change skips the map update.
            if (values.size() > 0) {

                numRowsUpdated = db.update("ingrd_food_map", values, where, args);
                if (numRowsUpdated < 0) {
                    throw new RuntimeException("Could not update IFM table.");
                }
            }
            if (ifmNotes != null) {
                numRowsUpdated = setNoteContent(db, ifmNotes, "ingrd_food_map",
                        columnName("ifm_notesrow"),
                        where, 
                        args);
            }
            
            
        } catch (Exception ex) {
            numRowsUpdated = -1;
            Log.e("FoodLogProvider", "Error updating ifm table", ex);
        }
        
        return numRowsUpdated;
    }

    /**
     * Writes newNotes to every notes row that a matched row of table points to, through rowid in
     * (select notesRowColumn from table where where). Example: entry, notesrow and _id = 5 rewrite
     * that entry's note. where must not be empty, args bind to its markers, and the return is the
     * number of notes rows changed.
     */
    private int setNoteContent(SQLiteDatabase db, String newNotes, String table, String notesRowColumn, String where, String[] args) {
        int updatedRows;
        ContentValues notesContent = new ContentValues();
        
        notesContent.put(columnName(NOTES_CONTENT_COLUMN), newNotes);
        updatedRows = db.update("notes", 
                notesContent, 
                "rowid in ( select " +  notesRowColumn + " from " + table + " where " + where + ")", 
                args);
        return updatedRows;
    }


	/**
	 * Updates one entry by id, plus an optional where on public keys, and writes any notes text to
	 * the notes rows of the matched entries. With notes the notes count is returned, and any
	 * exception gives -1.
	 */
	private int updateEntry(final SQLiteDatabase db, long rowId, final ContentValues values, String selection, final String[] selectionArgs) {
		final String entryNotes;
		String whereClause;
		int retval;
		try {
			entryNotes = values.getAsString(columnName("entry_notes"));
			if (entryNotes != null)
				values.remove(columnName("entry_notes"));
			// The row id is inlined, so selectionArgs bind only to the '?' marks in selection. The
			// same whereClause is reused for the notes so that both writes target the same rows.
			// The entry update is skipped when only notes were passed, because
			// SQLiteDatabase.update rejects empty values.
			String idClause = columnName("entry__id") + " = " + rowId;
			whereClause = !TextUtils.isEmpty(selection) ? idClause + " AND " + resolveColumns(selection) : idClause;
			retval = values.size() > 0 ? db.update("entry", values, whereClause, selectionArgs) : 0;
			if (entryNotes != null)
				retval = setNoteContent(db, entryNotes, "entry", columnName("entry_notesrow"), whereClause, selectionArgs);
		} catch (Exception e) {
			Log.e(TAG, "Error updating entry", e);
			retval = -1;
		}
		return retval;
	}

	/* Replaces each placeholder such as ENTRY_IDS_WITH_FOODS(?, ?) with a subquery taking one argument per '?' */
	public static String expandPlaceholders(String strQuery) {
		int nStart;
		String strBefore, strAfter;

		// 20 is the length of ENTRY_IDS_WITH_FOODS, so nOpenParen is the index just past the name,
		// and markers are counted up to the first closing parenthesis. Example:
		// ENTRY_IDS_WITH_FOODS(?, ?) counts 2. A missing parenthesis ends only this loop.
		while ((nStart = strQuery.indexOf("ENTRY_IDS_WITH_FOODS")) >= 0) {
			int nOpenParen = nStart + 20, nCloseParen = strQuery.indexOf(')', nOpenParen);
			if (nCloseParen == -1)
				break;
			int nArguments = 0;
			for (int i = nOpenParen; i < nCloseParen; i++)
				if (strQuery.charAt(i) == '?')
					nArguments++;
			// The kept prefix stops one character before the name, so that character goes as well;
			// the kept suffix starts after the closing parenthesis.
			strBefore = strQuery.substring(0, nStart - 1);
			strAfter = strQuery.substring(nCloseParen + 1);
			strQuery = strBefore + buildFoodEntryIdsQuery(nArguments) + strAfter;
		}
		// The other placeholders are handled the same way; 25, 26, 20 and 19 are the lengths of
		// their names. The inserted subqueries contain none of the names, so each loop ends.
		while ((nStart = strQuery.indexOf("FOOD_IDS_WITH_INGREDIENTS")) >= 0) {
			int nOpenParen = nStart + 25, nCloseParen = strQuery.indexOf(')', nOpenParen);
			if (nCloseParen == -1)
				break;
			int nArguments = 0;
			for (int i = nOpenParen; i < nCloseParen; i++)
				if (strQuery.charAt(i) == '?')
					nArguments++;
			strBefore = strQuery.substring(0, nStart - 1);
			strAfter = strQuery.substring(nCloseParen + 1);
			strQuery = strBefore + buildFoodIdsForIngredientsQuery(nArguments) + strAfter;
		}
		while ((nStart = strQuery.indexOf("ENTRY_IDS_WITH_INGREDIENTS")) >= 0) {
			int nOpenParen = nStart + 26, nCloseParen = strQuery.indexOf(')', nOpenParen);
			if (nCloseParen == -1)
				break;
			int nArguments = 0;
			for (int i = nOpenParen; i < nCloseParen; i++)
				if (strQuery.charAt(i) == '?')
					nArguments++;
			strBefore = strQuery.substring(0, nStart - 1);
			strAfter = strQuery.substring(nCloseParen + 1);
			strQuery = strBefore + buildIngredientEntryIdsQuery(nArguments) + strAfter;
		}
		while ((nStart = strQuery.indexOf("ENTRY_IDS_WITH_NOTES")) >= 0) {
			int nOpenParen = nStart + 20, nCloseParen = strQuery.indexOf(')', nOpenParen);
			if (nCloseParen == -1)
				break;
			int nArguments = 0;
			for (int i = nOpenParen; i < nCloseParen; i++)
				if (strQuery.charAt(i) == '?')
					nArguments++;
			strBefore = strQuery.substring(0, nStart - 1);
			strAfter = strQuery.substring(nCloseParen + 1);
			strQuery = strBefore + buildEntryIdsWithNotesQuery(nArguments) + strAfter;
		}
		while ((nStart = strQuery.indexOf("FOOD_IDS_WITH_NOTES")) >= 0) {
			int nOpenParen = nStart + 19, nCloseParen = strQuery.indexOf(')', nOpenParen);
			if (nCloseParen == -1)
				break;
			int nArguments = 0;
			for (int i = nOpenParen; i < nCloseParen; i++)
				if (strQuery.charAt(i) == '?')
					nArguments++;
			strBefore = strQuery.substring(0, nStart - 1);
			strAfter = strQuery.substring(nCloseParen + 1);
			strQuery = strBefore + buildFoodIdsWithNotesQuery(nArguments) + strAfter;
		}
		return strQuery;
	}

	/**
	 * Updates the entryfood rows matched by an already resolved selection. The notes text is read
	 * with the entry_notes key, whose bare name content is the same as that of entryfood_notes. A
	 * food name becomes its id. With notes the notes count is returned, and any exception gives
	 * -1.
	 */
	private int updateEntryFood(SQLiteDatabase db, final ContentValues values
			, final String selection, final String[] selectionArgs) {
		try {
			String entryFoodNotes = values.getAsString(columnName("entry_notes"));
			String strFood = values.getAsString(columnName("entryfood_food"));
			int nUpdated = 0;
			if (entryFoodNotes != null)
				values.remove(columnName("entry_notes"));
			if (strFood != null) {
				long foodId = lookupFoodId(db, strFood);
				if (foodId <= 0L)
					throw new SQLException("Error getting food id for " + strFood);
				values.remove(columnName("entryfood_food"));
				values.put(columnName("entryfood_food_id"), Long.valueOf(foodId));
			}
			if (values.size() > 0 && (nUpdated = db.update("entryfood", values, selection, selectionArgs)) < 0)
				throw new RuntimeException("Could not update ENTRYFOOD table");
			if (entryFoodNotes != null)
				nUpdated = setNoteContent(db, entryFoodNotes, "entryfood", columnName("entryfood_notesrow")
						, selection, selectionArgs);
			return nUpdated;
		} catch (Exception e) {
			Log.e(TAG, "Error updating entryfoods", e);
			return -1;
		}
	}

	/**
	 * Copies values under mapped names, or bare names when strip is set. Example: entry_time with
	 * 1000L becomes time with 1000L. Each supported type is copied with its own put, null becomes
	 * putNull, and any other type throws SQLException.
	 */
	public static ContentValues convertValues(ContentValues fromValues, boolean strip) {
		ContentValues toValues = new ContentValues();

		for (String key : fromValues.keySet()) {
			String columnName = COLUMN_MAP.get(key);
			if (strip)
				columnName = stripTablePrefix(columnName);
			Object value = fromValues.get(key);
			if (value instanceof Byte)
				toValues.put(columnName, (Byte) value);
			else if (value instanceof byte[])
				toValues.put(columnName, (byte[]) value);
			else if (value instanceof Integer)
				toValues.put(columnName, (Integer) value);
			else if (value instanceof Float)
				toValues.put(columnName, (Float) value);
			else if (value instanceof Short)
				toValues.put(columnName, (Short) value);
			else if (value instanceof String)
				toValues.put(columnName, (String) value);
			else if (value instanceof Double)
				toValues.put(columnName, (Double) value);
			else if (value instanceof Long)
				toValues.put(columnName, (Long) value);
			else if (value instanceof Boolean)
				toValues.put(columnName, (Boolean) value);
			else if (value == null)
				toValues.putNull(columnName);
			else
				throw new SQLException("Unknown type in values");
		}
		return toValues;
	}

	/**
	 * Each level matches one ingredient name exactly against lower(?) and keeps only entries that
	 * the next level also finds. The result is the entries that have, for every named ingredient,
	 * a food using it.
	 */
	public static String buildIngredientEntryIdsQuery(int nArguments) {
		String strSql;
		strSql = new StringBuilder("select ").append(COLUMN_MAP.get("entryfood_entry_id")).append(" from ")
		.append("entryfood").append(",").append("ingrd_food_map").append(",")
		.append("ingredient").append(" where ").append(COLUMN_MAP.get("ingrd_ingrd"))
		.append(" = lower(?) and ").append(COLUMN_MAP.get("ingrd__id")).append(" = ")
		.append(COLUMN_MAP.get("ifm_ingrd_id")).append(" and ")
		.append(COLUMN_MAP.get("ifm_food_id")).append(" = ")
		.append(COLUMN_MAP.get("entryfood_food_id")).toString();
		if (nArguments > 1)
			strSql = new StringBuilder().append(strSql).append(" and ").append(columnName("entryfood_entry_id")).append(" in (")
			.append(buildIngredientEntryIdsQuery(nArguments - 1)).append(" )").toString();
		return strSql;
	}

	/**
	 * The same nesting for foods: each argument is a food name compared with lower(?), and the
	 * result is the entries containing every named food. Example: 2 arguments give select ... and
	 * entryfood.entry_id in (select ... ).
	 */
	public static String buildFoodEntryIdsQuery(int nArguments) {
		String strSql;
		strSql = new StringBuilder("select ").append(COLUMN_MAP.get("entryfood_entry_id")).append(" from ")
		.append("entryfood").append(", ").append("food").append(" where ")
		.append(COLUMN_MAP.get("food_food")).append(" = lower(?) and ")
		.append(COLUMN_MAP.get("food__id")).append(" = ")
		.append(COLUMN_MAP.get("entryfood_food_id")).toString();
		if (nArguments > 1)
			strSql = new StringBuilder().append(strSql).append(" and ").append(COLUMN_MAP.get("entryfood_entry_id")).append(" in (")
			.append(buildFoodEntryIdsQuery(nArguments - 1)).append(" )").toString();
		return strSql;
	}

	/**
	 * Reads and writes CSV dumps and runs both merge passes. As an inner class it shares the
	 * provider's dbHelper, cached merge cursor and token, and context, so it must be built after
	 * onCreate has set dbHelper. Header texts come from resources, so a dump reads back only under
	 * the same resource strings.
	 */
	public class CsvImporter {

		public static final String FORMAT_VERSION_KEY = "FormatVersion";
		public static final String VERSION_3_TAG = "3";
		public static final String VERSION_4_TAG = "4";
		public static final String VERSION_5_TAG = "5";
		public static final String VERSION_6_TAG = "6";
		public static final String TEMP_VERSION = "2";
		public static final int FORMAT_VERSION_CODE = 1;
		/**
		 * These evaluate to 2.2, 3.2, 4.3 and 6.3, and formatVersion below to 5.3.
		 * parseFormatVersion maps each to its format number, and dumpToFile writes 6.3.
		 */
		public final String version2Text	= new StringBuilder("2.").append(Integer.toString(2)).toString();
		public final String version3Text	= new StringBuilder("3.").append(Integer.toString(2)).toString();
		public final String version4Text	= new StringBuilder("4.").append(Integer.toString(3)).toString();
		public final String version6Text	= new StringBuilder("6.").append(Integer.toString(3)).toString();
		/**
		 * One row per food and ingredient pair: 0 id, 1 name, 2 autoadd, 3 calories, 4 food notes,
		 * 5 ingredient, 6 ingredient notes. A food without ingredients gives one row with 5 and 6
		 * null. The query ends in a where term, so callers append AND conditions.
		 */
		public final String foodExportQuery = new StringBuilder("select f.").append(FoodLogProvider.columnName("temp_food__id")).append(", f.")
				.append(FoodLogProvider.columnName("temp_food_food")).append(", f.")
				.append(FoodLogProvider.columnName("temp_food_autoadd")).append(", f.")
				.append(FoodLogProvider.columnName("temp_food_calories")).append(", fn.")
				.append(FoodLogProvider.columnName("temp_notes_content")).append(", i.")
				.append(FoodLogProvider.columnName("temp_ingrd_ingrd")).append(", inotes.")
				.append(FoodLogProvider.columnName("temp_notes_content")).append(" from ").append("temp_food")
				.append(" f left outer join ").append("temp_ingrd_food_map").append(" ifm on f.")
				.append(FoodLogProvider.columnName("temp_food__id")).append(" = ifm.")
				.append(FoodLogProvider.columnName("temp_ifm_food_id")).append(" left outer join ").append("temp_ingredient")
				.append(" i on ifm.").append(FoodLogProvider.columnName("temp_ifm_ingrd_id")).append(" = i.")
				.append(FoodLogProvider.columnName("temp_ingrd__id")).append(" left outer join ").append("temp_notes")
				.append(" inotes on ifm.").append(FoodLogProvider.columnName("temp_ifm_notesrow")).append(" = inotes.")
				.append(FoodLogProvider.columnName("temp_notes_rowid")).append(", ").append("temp_notes").append(" fn where f.")
				.append(FoodLogProvider.columnName("temp_food_notesrow")).append(" = fn.")
				.append(FoodLogProvider.columnName("temp_notes_rowid")).toString();
		/**
		 * One row per entry and food pair: 0 id, 1 time, 2 display zone, 3 entry notes, 4 food, 5
		 * servings, 6 food notes. An entry without foods gives one row with 4 to 6 null, and
		 * callers append AND conditions here too.
		 */
		public final String entryExportQuery = new StringBuilder("select e.").append(FoodLogProvider.columnName("temp_entry__id")).append(", e.")
				.append(FoodLogProvider.columnName("temp_entry_time")).append(", e.")
				.append(FoodLogProvider.columnName("temp_display_tz")).append(", enotes.")
				.append(FoodLogProvider.columnName("temp_notes_content")).append(",").append(FoodLogProvider.columnName("temp_food_food"))
				.append(",").append(FoodLogProvider.columnName("temp_entryfood_servings")).append(", efnotes.")
				.append(FoodLogProvider.columnName("temp_notes_content")).append(" from ").append("temp_entry")
				.append(" e left outer join ").append("temp_entryfood").append(" ef on e.")
				.append(FoodLogProvider.columnName("temp_entry__id")).append(" = ef.")
				.append(FoodLogProvider.columnName("temp_entryfood_entry_id")).append(" left outer join ").append("temp_food")
				.append(" f on ef.").append(FoodLogProvider.columnName("temp_entryfood_food_id")).append(" = f.")
				.append(FoodLogProvider.columnName("temp_food__id")).append(" left outer join ").append("temp_notes")
				.append(" efnotes on ef.").append(FoodLogProvider.columnName("temp_entryfood_notesrow")).append(" = efnotes.")
				.append(FoodLogProvider.columnName("temp_notes_rowid")).append(", ").append("temp_notes")
				.append(" enotes where e.").append(FoodLogProvider.columnName("temp_entry_notesrow")).append(" = enotes.")
				.append(FoodLogProvider.columnName("temp_notes_rowid")).toString();

		/**
		 * Header and label texts from resources, used both to write a dump and to check it on
		 * import.
		 */
		public final String foodHeader, caloriesHeader, autoAddHeader, notesHeader, ingredientLabel, ingredientNotesLabel
		, timeZoneHeader, datetimeHeader, servingsLabel, foodNotesHeader, createdHeader, nameLabel
		, prefLabel, prefValueLabel;
		public final String ingredientHeader;
		public final String ingredientNotesHeader;
		public final String servingsHeader;
		public final String itemNotesHeader;
		public final String dumpDateHeader;
		public final String entryTemplatesHdr;
		public final String entryTableHeader;

		public Context context;

		/**
		 * Reads with comma separators, double quotes and no escape character, so backslashes are
		 * kept as data.
		 */
		public class CsvLineReader extends CSVReader {

			public int lineCount = 0;

			public int lineNum = 0;
			public CsvLineReader(Reader f) {
				super(f, ',', '"', ICSVParser.NULL_CHARACTER);
			}

			/**
			 * lineNum moves with lineCount. Both count records rather than physical lines, so a
			 * quoted field that spans lines counts once.
			 */
			@Override
			public String[] readNext() throws IOException {
				// The count rises before super.readNext(), so it equals the number of calls made,
				// including a call that throws.
				lineCount++;
				lineNum++;
				return super.readNext();
			}

			public int getLineCount() { return lineCount; }
		}

		/**
		 * getContext must already return the provider's context, which holds once the provider is
		 * attached, as it is in onCreate.
		 */
		public CsvImporter() {
			context = getContext();
			Resources res = context.getResources();
			foodHeader = res.getString(R.string.food_header);
			caloriesHeader = res.getString(R.string.calories_header);
			autoAddHeader = res.getString(R.string.autoadd_header);
			notesHeader = res.getString(R.string.notes_header);
			ingredientLabel = res.getString(R.string.ingredient_header);
			ingredientNotesLabel	= res.getString(R.string.ingrdnotes_header);
			timeZoneHeader = res.getString(R.string.timezone_header);
			datetimeHeader = res.getString(R.string.datetime_header);
			servingsLabel = res.getString(R.string.servings_header);
			foodNotesHeader = res.getString(R.string.foodnotes_header);
			createdHeader = res.getString(R.string.created_header);
			nameLabel = res.getString(R.string.name_header);
			prefLabel = res.getString(R.string.setting_name_hdr);
			prefValueLabel = res.getString(R.string.setting_value_hdr);
			// the export header names hold the texts import reads back
			ingredientHeader = ingredientLabel;
			ingredientNotesHeader = ingredientNotesLabel;
			servingsHeader = servingsLabel;
			itemNotesHeader = foodNotesHeader;
			dumpDateHeader = createdHeader;
			entryTemplatesHdr = nameLabel;
			entryTableHeader = ingredientNotesLabel;
		}

		/**
		 * Holds the reader's record count at the failure. importFile and getDataFileCreateTime
		 * turn this exception into -2.
		 */
		public class InvalidFormatException extends RuntimeException {

			public int lineNumber;
			public int lineNum;

			public int getLineNumber() {
				return lineNumber;
			}

			public InvalidFormatException(int lineNumber) {
				super("Invalid format at line " + lineNumber);
				this.lineNumber = lineNumber;
				this.lineNum = lineNumber;
			}

			public InvalidFormatException(int lineNumber, String message) {
				super("Invalid format at line " + lineNumber + ":  " + message);
				this.lineNumber = lineNumber;
				this.lineNum = lineNumber;
			}
		}

		/* Treats null and the empty string as equal */
		private boolean sameText(String destData, String srcData) {
			// So sameText(null, "") is true, while sameText("a", "A") is false.
			if (destData == null && srcData == null
					|| destData == null && srcData.equals("")
					|| destData != null && destData.equals("") && srcData == null)
				return true;
			return TextUtils.equals(destData, srcData);
		}

		/**
		 * Thrown when a food name repeats in a dump; import turns it into -8.
		 */
		public class DuplicateFoodException extends RuntimeException {
			public int line;
			public DuplicateFoodException(int lineNumber) {
				super("Duplicate food at line " + lineNumber);
				this.line = lineNumber;
			}
			
			public DuplicateFoodException(int lineNumber, String name) {
				super("Duplicate food at line " + lineNumber + ":  " + name);
				this.line = lineNumber;
			}

			public int getLine() {
				return this.line;
			}
		}

		/**
		 * runMerge throws this on the null-device path, so the transaction stays unmarked and the
		 * cached merge state is reset.
		 */
		public class ImportFailure extends RuntimeException {
			public ImportFailure() {
			}
		}
		
		
		/**
		 * Merge pass 2, inside one database transaction. It copies every temp food and entry that
		 * pass 1 flagged, then applies the record file's choices for conflicting foods, entries,
		 * templates and settings. The result is one row in mergeCursor: 0 on success or for the
		 * null device, -3 on SQLite errors, -4 otherwise. Afterwards the temp tables, the record
		 * file, the temporary template directory and temp_prefs are always removed.
		 */
		private void runMerge(String mergeFileName, MatrixCursor mergeCursor) {
			SQLiteDatabase fldb = dbHelper.getWritableDatabase();

			try {
				// the foreign key pragma must be outside a transaction
				fldb.execSQL("pragma foreign_keys = on");

				// do the merge operation
				fldb.beginTransaction();
				// the null device skips the merge and only resets the cached query state
				if (mergeFileName.equals("/dev/null")) {
					throw new ImportFailure();
				}

				// go through new food, entries and ingredients and add as required
				String foodQuery = foodExportQuery + " AND f." + mapColumnName("tempfood_mergeflag") + " = ?";
				ContentValues cv = new ContentValues();
				String entryQuery = entryExportQuery + " AND e." + mapColumnName("temp_entry_mergeflag") + " = ?";
				
				Cursor foodCursor = fldb.rawQuery(foodQuery, new String[]{Integer.toString(1)});		// food table
				// The rows of one food are expected to be adjacent. The inner loop consumes the
				// food's ingredient rows, and moveToPrevious steps back so the outer moveToNext
				// lands on the next food.
				while (foodCursor.moveToNext()) {
					long foodId = foodCursor.getLong(0);
					// add the new food
					cv.clear();
					cv.put(mapColumnName("food_food"), foodCursor.getString(1));
					cv.put(mapColumnName("food_autoadd"), foodCursor.getInt(2));
					if (!foodCursor.isNull(3))
						cv.put(mapColumnName("food_calories"), foodCursor.getInt(3));
					else
						cv.putNull(mapColumnName("food_calories"));
					String notes = foodCursor.getString(4);		// notes, if not null
					// An empty string instead of null still makes insertFood create the notes row
					// that the not-null notesrow column needs.
					cv.put(mapColumnName("food_notes"), ((notes != null)? notes: ""));
					long newFoodId = insertFoodRow(FoodLogProvider.this, fldb, cv);							// insert food in the database
					if (newFoodId <= 0) {
						throw new RuntimeException("Could not insert food");
					}
					if (!foodCursor.isNull(5)) {
						// add new food-ingredient mappings
						cv.clear();
						// cv keeps the new food id across ingredients. insertIngredientFoodMap
						// replaces content and ingredient with notesrow and ingrd_id, and the next
						// put and insert overwrite those keys.
						cv.put(mapColumnName("ifm_food_id"), newFoodId);
						while (!foodCursor.isAfterLast() && foodCursor.getLong(0) == foodId) {
							String ingredient = foodCursor.getString(5);
							notes = foodCursor.getString(6);
							cv.put(mapColumnName("ifm_ingrd"), ingredient);					// ingredient
							cv.put(mapColumnName("ifm_notes"), ((notes != null)? notes: ""));	// notes
							long r = insertIngredientFoodMapRow(FoodLogProvider.this, fldb, cv);
							if (r <= 0) {
								throw new RuntimeException("Could not insert food-ingredient");
							}
							foodCursor.moveToNext();
						}
						foodCursor.moveToPrevious();			// undo the last "moveToNext"
					}
				}
				foodCursor.close();
			
				// The entry loop works like the food loop and reuses cv for each food row of an
				// entry.
				Cursor entryCursor = fldb.rawQuery(entryQuery, new String[]{Integer.toString(1)});	// entry and entryfood tables
				while (entryCursor.moveToNext()) {
					long entryId = entryCursor.getLong(0);

					// add new entries
					cv.clear();
					cv.put(mapColumnName("entry_time"), entryCursor.getLong(1));
					cv.put(mapColumnName("display_tz"), entryCursor.getString(2));
					String notes = entryCursor.getString(3);				// entry notes, if not null
					cv.put(mapColumnName("entry_notes"), ((notes != null)? notes: ""));
					long newEntryId = insertEntryRow(FoodLogProvider.this, fldb, cv);	// insert entry in the database
					if (newEntryId < 0) {
						throw new RuntimeException("Could not insert entry");
					}
					if (!entryCursor.isNull(4)) {
						// add new entryfood entries
						cv.clear();
						cv.put(mapColumnName("entryfood_entry_id"), newEntryId);
						while (!entryCursor.isAfterLast() && entryCursor.getLong(0) == entryId) {
							String entryFood = entryCursor.getString(4);
							// insertEntryFood turns this name into a food id, reusing a food
							// copied above or creating an auto-added one.
							cv.put(mapColumnName("entryfood_food"), entryFood);						// food
							cv.put(mapColumnName("entryfood_servings"), entryCursor.getDouble(5));	// servings
							notes = entryCursor.getString(6);
							cv.put(mapColumnName("entryfood_notes"), ((notes != null)? notes: ""));	// notes
							if (insertEntryFoodRow(FoodLogProvider.this, fldb, cv) < 0) {			// entryfood
								throw new RuntimeException("Could not insert entryfood");
							}
							entryCursor.moveToNext();
						}
						entryCursor.moveToPrevious();			// undo the last "moveToNext"
					}
				}
				entryCursor.close();
				
				// now do the table manipulations
				RecordStore rs = new RecordStore();
				// As used below, a record's count holds a kind code, time a temp id or list index,
				// ids the main ids, and states and enabled the choices made.
				rs.loadFromFile(mergeFileName);
				
				// first update the enabled foods
				for (int i = 0; i < rs.getRecordCount(); i++) {
					RecordStore.Record rec = rs.getRecord(i);
					// An enabled food record overwrites the main food rec.ids[0] with the values
					// of the temp food whose id is rec.time; the name itself is not changed.
					if (rec.count == FOOD_KIND && rec.enabled) {			// food
						String currentSelect = foodExportQuery + " AND f." + mapColumnName("temp_food__id") + " = ?";
						Cursor ft = fldb.rawQuery(currentSelect, new String[]{Long.toString(rec.time)});
						if (!ft.moveToFirst()) {
							throw new RuntimeException("Could not get food from temp tables");
						}

						// update the food
						cv.clear();
						cv.put(mapColumnName("food_autoadd"), ft.getInt(2));
						if (!ft.isNull(3))
							cv.put(mapColumnName("food_calories"), ft.getInt(3));
						else
							cv.putNull(mapColumnName("food_calories"));
						String notes = ft.getString(4);		// notes, if not null
						cv.put(mapColumnName("food_notes"), ((notes != null)? notes: ""));
						int updCount = updateFoodById(FoodLogProvider.this, fldb, rec.ids[0], cv, null, null);		// update food in the database
						if (updCount < 0) {
							throw new RuntimeException("Could not update food");
						}

						// now deal with adding new ingredients and updating notes for old ingredients
						String q = "SELECT " + mapColumnName("ingrd__id") + "," + mapColumnName("ingrd_ingrd")
							+ " from ingrd_food_map, ingredient where "
							+ mapColumnName("ifm_food_id") + " = ?"
							+ " and " + mapColumnName("ifm_ingrd_id") + " = ingredient." + mapColumnName("ingrd__id")
							+ " order by " + mapColumnName("ingrd_ingrd");
						// The main food's ingredients, ordered by name, as parallel id and name
						// arrays.
						Cursor it = fldb.rawQuery(q, new String[]{ Long.toString(rec.ids[0]) });
						// These are parallel arrays ordered by ingredient name: ingrdNames holds the
						// names (column 1) and ingrdIds holds the ingredient ids (column 0).
						String[] ingrdNames = new String[it.getCount()];
						Long[] ingrdIds = new Long[it.getCount()];
						for (int j = 0; it.moveToNext(); j++) {
							ingrdIds[j] = it.getLong(0);
							ingrdNames[j] = it.getString(1);
						}
						it.close();
						
						// look up each temp ingredient by name among the food's current ingredients:
						// found ones get their notes updated, the others are added
						int i1 = 0;
						// Each temp ingredient is searched from the start of the names, and
						// matched names are nulled so the leftovers can be removed. Example: main
						// egg and milk with temp egg and flour update egg's notes, add flour and
						// remove milk.
						if (!ft.isNull(5)) {
							while (!ft.isAfterLast()) {
								String ingrd = ft.getString(5);
								notes = ft.getString(6);
								if (notes == null)
									notes = "";
								while (i1 < ingrdNames.length) {
									if (ingrd.equals(ingrdNames[i1]))
										break;
									++i1;
								}
								if (i1 < ingrdNames.length) {						// update ingredient notes
									cv.clear();
									cv.put(mapColumnName("ifm_notes"), notes);
									q = mapColumnName("ifm_food_id") + " = ? AND " + mapColumnName("ifm_ingrd_id") + " = ?";
									int uc = updateIngredientFoodMapRows(FoodLogProvider.this, fldb, cv, q, new String[]{ Long.toString(rec.ids[0]), ingrdIds[i1].toString() });
									if (uc < 0)
										throw new RuntimeException("Cannot update ingredient notes");
									ingrdNames[i1] = null;
								} else {				// add new ingredient
									cv.clear();
									cv.put(mapColumnName("ifm_ingrd"), ingrd);
									cv.put(mapColumnName("ifm_notes"), notes);
									cv.put(mapColumnName("ifm_food_id"), rec.ids[0]);
									if (insertIngredientFoodMapRow(FoodLogProvider.this, fldb, cv) < 0)
										throw new RuntimeException("Cannot insert  new ingredient for food");
								}
								ft.moveToNext();
								i1 = 0;
							}
						}
						ft.close();
						// remove unused ingredients
						q = mapColumnName("ifm_food_id") + " = ? AND " + mapColumnName("ifm_ingrd_id") + " = ?";
						// Every name still present was not in the temp food, so its mapping is
						// deleted; a delete that removes nothing aborts the merge.
						for (i1 = 0; i1 < ingrdNames.length; i1++) {
							if (ingrdNames[i1] != null) {
								int delCount = fldb.delete("ingrd_food_map", q,
										new String[]{ Long.toString(rec.ids[0]), ingrdIds[i1].toString() });
								if (delCount <= 0)
									throw new RuntimeException("Cannot delete ingredient from food");
							}
						}
					}
				}

				// then process the entries
				for (int i = 0; i < rs.getRecordCount(); i++) {
					RecordStore.Record rec = rs.getRecord(i);
					// An enabled entry record copies temp entry rec.time into a new main entry.
					// Then every main id whose state is false is deleted, unless an earlier entry
					// record already listed that id as false, which keeps one entry from being
					// deleted twice.
					if (rec.count == ENTRY_KIND) {					// entry
						if (rec.enabled) {
							String currentSelect = entryExportQuery + " AND e." + mapColumnName("temp_entry__id") + " = ?";
							Cursor et = fldb.rawQuery(currentSelect, new String[]{Long.toString(rec.time)});
							if (!et.moveToFirst()) {
								throw new RuntimeException("Could not get entry from temp tables");
							}

							// add the new entry
							cv.clear();
							cv.put(mapColumnName("entry_time"), et.getLong(1));
							cv.put(mapColumnName("display_tz"), et.getString(2));
							String notes = et.getString(3);				// entry notes, if not null
							cv.put(mapColumnName("entry_notes"), ((notes != null)? notes: ""));
							long entryId = insertEntryRow(FoodLogProvider.this, fldb, cv);		// insert entry in the database
							if (entryId <= 0) {
								throw new RuntimeException("Could not insert new entry");
							}
							if (!et.isNull(4)) {
								// add new entry-food entries
								while (!et.isAfterLast()) {
									cv.clear();
									cv.put(mapColumnName("entryfood_entry_id"), entryId);
									cv.put(mapColumnName("entryfood_food"), et.getString(4));			// food
									cv.put(mapColumnName("entryfood_servings"), et.getDouble(5));			// servings
									notes = et.getString(6);
									cv.put(mapColumnName("entryfood_notes"), ((notes != null)? notes: ""));	// entry food notes
									if (insertEntryFoodRow(FoodLogProvider.this, fldb, cv) <= 0) {		// entryfood
										throw new RuntimeException("Could not insert new entryfood");
									}
									et.moveToNext();
								}
							}
							et.close();
						}
						
						// delete the entries whose state is off, unless an earlier entry record
						// already lists the same id with its state off
						int numIds = rec.ids.length;
						for (int j = 0; j < numIds; j++) {
							if (!rec.states[j]) {
								int prevIdx = i;
								boolean foundUpd = false;
								while (--prevIdx >= 0 && !foundUpd) {
									RecordStore.Record rec2 = rs.getRecord(prevIdx);
									if (rec2.count == ENTRY_KIND) {
										int k = 0, numPrevIds = rec2.ids.length;
										while (k < numPrevIds) {
											if (!rec2.states[k] && rec2.ids[k] == rec.ids[j]) {
												foundUpd = true;
												break;
											}							
											++k;
										}
									}
								}
								// not handled by an earlier record
								if (!foundUpd) {
									String[] selArgs = { Long.toString(rec.ids[j]) };
									// entryfood rows go first so the foreign key permits deleting
									// the entry. Removing no entryfood rows is fine, but the entry
									// delete must remove at least one row.
									int delCount = fldb.delete("entryfood", mapColumnName("entryfood_entry_id") + " = ?", selArgs);
									if (delCount < 0)
										throw new RuntimeException("Cannot delete from entryfood table");
									
									delCount = fldb.delete("entry", mapColumnName("entry__id") + " = ?", selArgs);
									if (delCount <= 0)
										throw new RuntimeException("Cannot delete from entry table");
								}
							}
						}
					}
				}

				// delete the templates marked for removal
				ArrayList<EntryTemplate> tl = EntryTemplate.listTemplates(context, true);
				// Template files and preferences are outside the database transaction, so a
				// failure from here on rolls back the database but not their changes. tl is the
				// list from listTemplates(context, true), in the order pass 1 indexed, with the
				// equal templates already deleted.
				for (int i = 0; i < rs.getRecordCount(); i++) {
					RecordStore.Record rec = rs.getRecord(i);
					if (rec.count == TEMPLATE_KIND && rec.states[0]) {			// template
						// rec.time indexes that list, and delete does not shift it, so later
						// indexes stay valid. Example: after pass 1 deleted A from A, B, C, the
						// list is B, C, and a record for index 1 deletes C.
						tl.get((int)rec.time).delete();
					} 
				}

				// save every template left in the temporary list
				for (EntryTemplate ft : EntryTemplate.listTemplates(context, true)) {
					// The list is read again after the deletions, and each remaining template is
					// saved with false, the flag dumpToFile lists templates from.
					ft.save(context, false);
				}
				
				// drop the disabled preferences from the temporary preferences
				SharedPreferences.Editor ed = context.getSharedPreferences("temp_prefs", Context.MODE_PRIVATE).edit();
				// Disabled setting records drop the imported value, so the copy below keeps the
				// current one. rec.time indexes PREFERENCE_MAPPINGS.
				for (int i = 0; i < rs.getRecordCount(); i++) {
					RecordStore.Record rec = rs.getRecord(i);
					if (rec.count == PREFERENCE_KIND && !rec.enabled) {			// preference
						ed.remove(context.getString(PREFERENCE_MAPPINGS[(int) rec.time].keyRes));
					}
				}
				ed.apply();
				
				// now do the permanent preferences
				ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
				// Copies every setting still in temp_prefs to the default preferences; settings
				// that pass 1 found equal were already removed there.
				SharedPreferences ps = context.getSharedPreferences("temp_prefs", Context.MODE_PRIVATE);
				for (int i = 0; i < PREFERENCE_MAPPINGS.length; i++) {
					String key = context.getString(PREFERENCE_MAPPINGS[i].keyRes);
					if (ps.contains(key)) {
						if (PREFERENCE_MAPPINGS[i].isString)
							ed.putString(key, ps.getString(key, null));			// copy from temp to permanent
						else
							ed.putBoolean(key, ps.getBoolean(key, false));
					}				
				}
				ed.commit();
				fldb.setTransactionSuccessful();

				// report success
				mergeCursor.addRow(new Object[] { 0,  null, null });
			} catch (ImportFailure e) {
				// The null device reports 0 but changes nothing: the transaction ends unmarked,
				// and the cached cursor and token are cleared so the next merge query runs a pass
				// again.
				mergeCursor.addRow(new Object[] { 0,  null, null });
				lastSelection = null;
				if (cursor != null && !cursor.isClosed())
					cursor.close();
				cursor = null;
			} catch (SQLiteException e1) {
				Log.e(TAG, "DB exception in merge pass 2: ", e1);
				mergeCursor.addRow(new Object[] { -3, null, null });
			} catch (Exception e2) {
				Log.e(TAG, "exception while in merge pass 2: ", e2);
				mergeCursor.addRow(new Object[] { -4, null, null });
			} finally {
				// endTransaction commits or rolls back before the temp tables are dropped. The
				// record file is removed unless it is the null device.
				fldb.endTransaction();
				DatabaseHelper.dropTempTables(dbHelper, fldb);
				// The null device only resets the merge; it is no merge file to remove.
				if (!mergeFileName.equals(DEV_NULL_PATH))
					new File(mergeFileName).delete();

				// delete temp template files and temp preference files
				AppUtil.deleteRecursively(EntryTemplate.getDirectory(context, true));
				SharedPreferences.Editor ed = context.getSharedPreferences("temp_prefs", Context.MODE_PRIVATE).edit();
				ed.clear();
				ed.commit();
			}
		}


        /**
         * importFile throws this when a template cannot be saved to the temporary directory, and
         * returns -4 after deleting that directory.
         */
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
            // A path starting with the separator is used as is; any other is taken relative to the
            // external storage root, which must then be mounted.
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
            // An existing file is replaced only when overwrite equals true, ignoring case.
            if (file.exists()) {
                if (overwrite == null || !overwrite.equalsIgnoreCase("true")) {
                    return 2;
                }
            }

            SQLiteDatabase db = getDbHelper(FoodLogProvider.this).getReadableDatabase();

            CSVWriter csv = null;
            Cursor c;
            try {
                // Closing the CSVWriter in the finally block also closes this FileWriter.
                FileWriter writer = new FileWriter(file);
                csv = new CSVWriter(writer);
                String blankRow[] = new String[1];
                blankRow[0] = "";

            	/* First row:  version. */
            	String[] row = new String[2];
            	// This two-field array is reused for every two-column row below: version, date,
            	// template headers and settings.
            	row[0] = "FormatVersion";
            	// Gives 6.3, which parseFormatVersion reads back as format 6.
            	row[1] = "6." + Integer.toString(3);
            	csv.writeNext(row);

                /* Second row:  date/time when dumped. */
            	Calendar cal = Calendar.getInstance();
            	// Short date with full time, the style getDataFileCreateTime parses for every
            	// format except 2 and 3; both sides use the default locale.
            	DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL);
                row[0] = dumpDateHeader;
                row[1] = dateFormat.format(cal.getTime());
            	csv.writeNext(row);
            	csv.writeNext(blankRow);

                // Food headers
                String[] foodHeaders = new String[] {
                        foodHeader,
                        caloriesHeader,
                        autoAddHeader,
                        notesHeader,
                        ingredientHeader,
                        ingredientNotesHeader
                };
                // Six columns, matching the length and first label that importFile checks for the
                // food header.
                csv.writeNext(foodHeaders);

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
                // Food rows have four fields: name, calories or empty for null, yes or no for
                // autoadd, and notes, the exact count importFile expects. Foods without a notes
                // row are left out by the join.
                c = db.rawQuery(foodQuery, null);
                while (c.moveToNext()) {
                    String foodID = Integer.toString(c.getInt(0));
                    String[] foodRow = new String[4];
                    foodRow[0] = c.getString(1);
                    if (!c.isNull(2)) {
                        foodRow[1] = Integer.toString(c.getInt(2));
                    } else {
                        foodRow[1] = "";
                    }
                    if (c.getInt(3) != 0) {
                        foodRow[2] = "yes";
                    } else {
                        foodRow[2] = "no";
                    }
                    foodRow[3] = c.getString(4);
                    csv.writeNext(foodRow);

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
                    // Ingredient rows have six fields: the food name, three empties, the
                    // ingredient and its notes; import reads only the last two.
                    Cursor c2 = db.rawQuery(IDQuery, new String[] {foodID});
                    while (c2.moveToNext()) {
                        String[] ingrdRow = new String[6];
                        ingrdRow[0] = foodRow[0];
                        ingrdRow[1] = "";
                        ingrdRow[2] = "";
                        ingrdRow[3] = "";
                        ingrdRow[4] = c2.getString(0);
                        ingrdRow[5] = c2.getString(1);
                        csv.writeNext(ingrdRow);
                    }
                    c2.close();

                    /* Insert blank row between foods. */
                    csv.writeNext(blankRow);
                }
                // The last food's ingredients end with a blank row, and the second blank row
                // written next ends import's food loop. The entry and template sections end the
                // same way.
                c.close();

                /* Blank row before entries. */
                csv.writeNext(blankRow);

                // Entry times use short date and short time in each entry's own zone, which import
                // restores from the zone column before parsing.
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

                /* Entry headers. */
                String[] entryHeaderRow = new String[7];
                // Seven headers, the length import expects for formats 4 and up.
                entryHeaderRow[0] = datetimeHeader;
                entryHeaderRow[1] = timeZoneHeader;
                entryHeaderRow[2] = notesHeader;
                entryHeaderRow[3] = caloriesHeader;
                entryHeaderRow[4] = foodHeader;
                entryHeaderRow[5] = servingsHeader;
                entryHeaderRow[6] = itemNotesHeader;
                csv.writeNext(entryHeaderRow);

                // Grouping by entry id gives one row per entry with its calorie total, and entries
                // without foods still appear through the left joins.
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
                    // getInt truncates the real sum, so 150.5 calories are written as 150; import
                    // ignores this column.
                    String totalCals = Integer.toString(c.getInt(3));

                    String timeZone = c.getString(4);
                    // Entry times are stored in seconds, so they are scaled to milliseconds here.
                    cal.setTimeInMillis(c.getLong(1)*1000);
                    df.setTimeZone(TimeZone.getTimeZone(timeZone));
                    String dateStr = df.format(cal.getTime());
                    // Entry rows have four fields (date, zone, notes, calories), matching
                    // dumpColEntryCount for formats 4 and up.
                    String[] entryRow = new String[4];
                    entryRow[0] = dateStr;
                    entryRow[1] = timeZone;
                    entryRow[2] = entryNotes;
                    entryRow[3] = totalCals;
                    csv.writeNext(entryRow);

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
                        // Item rows have seven fields; import reads the food at 4, servings at 5
                        // and notes at 6. Each item's food must appear in the food section,
                        // because import looks it up there by name.
                        String[] itemRow = new String[7];
                        itemRow[0] = dateStr;
                        itemRow[1] = "";
                        itemRow[2] = "";
                        itemRow[3] = "";
                        itemRow[4] = c2.getString(0);
                        itemRow[5] = Double.toString(c2.getDouble(1));
                        itemRow[6] = c2.getString(2);
                        csv.writeNext(itemRow);
                    }
                    c2.close();
                    csv.writeNext(blankRow);
                }
                c.close();

                /* Blank row before templates. */
                csv.writeNext(blankRow);
                // Five template headers, which import checks for formats 5 and up through
                // nameLabel, the text entryTemplatesHdr copies.
                String[] entryItemHeaders = new String[] {
                        entryTemplatesHdr,
                        notesHeader,
                        foodHeader,
                        servingsHeader,
                        itemNotesHeader
                };
                csv.writeNext(entryItemHeaders);
                ArrayList<EntryTemplate> templates = EntryTemplate.listTemplates(context, false);
                // A null template list becomes an IOException and so result 5.
                if (templates == null) {
                    throw new IOException("Error getting entry templates.");
                }

                for (EntryTemplate ed : templates) {
                    // Each template starts with a two-field row of name and notes, followed by one
                    // five-field row per item and a blank row.
                    row[0] = ed.getName();
                    row[1] = ed.getNotes();
                    csv.writeNext(row);    // header for each template

                    for (int i = 0; i < ed.getItemCount(); i++) {
                        String[] templateItemRow = new String[5];
                        templateItemRow[0] = ed.getName();
                        templateItemRow[1] = "";
                        templateItemRow[2] = ed.getItemName(i);
                        templateItemRow[3] = Double.toString(ed.getItemServings(i));
                        templateItemRow[4] = ed.getItemNotes(i);
                        csv.writeNext(templateItemRow);
                    }
                    csv.writeNext(blankRow);
                }

                /* Write preferences. */
                csv.writeNext(blankRow);
                row[0] = prefLabel;
                row[1] = prefValueLabel;
                csv.writeNext(row);

                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                Resources res = context.getResources();
                // Settings are written by label, not by key: string settings only when set,
                // boolean ones only when present.
                for (int i = 0; i < PREFERENCE_MAPPINGS.length; i++) {
                    String value;
                    String key = null;
                    try {
                        key = res.getString(PREFERENCE_MAPPINGS[i].nameRes);
                        String preferenceKey = res.getString(PREFERENCE_MAPPINGS[i].keyRes);
                        value = null;
                        if (PREFERENCE_MAPPINGS[i].isString) {
                            value = preferences.getString(preferenceKey, null);
                        } else if (preferences.contains(preferenceKey)) {
                            value = Boolean.toString(
                                    preferences.getBoolean(preferenceKey, false));
                        }
                        if (value != null) {
                            row[0] = key;
                            row[1] = value;
                            csv.writeNext(row);
                        }
                    } catch (NullPointerException e) {
                        Log.e(TAG, "Cannot get preference key for " + key);
                    }
                }

                blankRow[0] = "";
                csv.writeNext(blankRow);

            } catch (SQLiteException e) {
                // Runtime exceptions other than SQLiteException are not caught here and reach the
                // query caller.
                Log.e(TAG, "exception dumping db: ", e);
                return 3;
            } catch (IOException e) {
                Log.e(TAG, "exception dumping db: ", e);
                return 5;
            } finally {
                if (csv != null) {
                    try {
                        csv.close();
                    } catch (IOException e) {
                    }
                }
            }

        	return 0;
        }


        // Maps the FormatVersion header row to its format number.
        private int parseFormatVersion(String[] versionArray, int lineNumber) {
            // Example: FormatVersion and 6.3 give 6. Any other first field, length or version text
            // throws InvalidFormatException with the given line count.
            int version = 2;
            if (versionArray.length != 2 || !versionArray[0].equals("FormatVersion"))
                throw new InvalidFormatException(lineNumber);
            if (!versionArray[1].equals(version2Text)) {
                if (versionArray[1].equals(version3Text)) version = 3;
                else if (versionArray[1].equals(version4Text)) version = 4;
                else if (versionArray[1].equals(formatVersion)) version = 5;
                else if (versionArray[1].equals(version6Text)) version = 6;
                else throw new InvalidFormatException(lineNumber);
            }
            return version;
        }

        // Returns the creation time in seconds, or a negative error code.
        private long getDataFileCreateTime(final String fileName) {
            // Reads only the header. Format 2 files carry no date and give 0. Format 3 has a time
            // zone row, and its created row is parsed with short date and time in that zone; later
            // formats parse the created row with short date and full time. Errors: -7 unreadable
            // storage, -6 missing file, -2 bad format, -3 SQLite, -4 anything else.
            File dataFile;

            if (fileName.charAt(0) == File.separatorChar) dataFile = new File(fileName);
            else {
                if (!AppUtil.isExternalStorageReadable()) {
                    Log.e(TAG, "External storage is not readable.");
                    return -7;
                }
                File sdcard = Environment.getExternalStorageDirectory();
                dataFile = new File (sdcard, fileName);
            }
            if (!dataFile.exists()) return -6;

            long createTime = -1;
            CsvLineReader inputFile = null;
            try {
                inputFile = new CsvLineReader(new FileReader(dataFile));
                int formatVersion = parseFormatVersion(inputFile.readNext(), inputFile.getLineCount());
                Calendar createCal = Calendar.getInstance();

                if (formatVersion == 2) createCal.setTimeInMillis(0);
                else {
                    DateFormat dateFormat;

                    if (formatVersion == 3) {
                        String[] timeZoneArray = inputFile.readNext();
                        if (timeZoneArray.length != 2 || !timeZoneArray[0].equals(timeZoneHeader))
                            throw new InvalidFormatException(inputFile.getLineCount(), "Expected time zone header");
                        dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneArray[1]));
                    } else dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL);
                    String[] createdArray = inputFile.readNext();
                    if (createdArray.length != 2 || !createdArray[0].equals(createdHeader))
                        throw new InvalidFormatException(inputFile.getLineCount(), "Expected created header");
                    createCal.setTime(dateFormat.parse(createdArray[1]));

                }

                // Milliseconds become seconds, the unit entry times use.
                createTime = createCal.getTimeInMillis()/1000;
            } catch (InvalidFormatException e) {
                Log.e(TAG, "exception getting data file create time: ", e);
                createTime = -2;
            } catch (DuplicateFoodException e) {
                Log.e(TAG, "exception getting data file create time: ", e);
                createTime = -8;
            } catch (SQLiteException e) {
                Log.e(TAG, "exception getting data file create time at csv line "+
                        Integer.toString(inputFile != null ? inputFile.getLineCount() : 0)+": ", e);
                createTime = -3;
            } catch (Exception e) {
                Log.e(TAG, "exception getting data file create time at csv line "+
                        Integer.toString(inputFile != null ? inputFile.getLineCount() : 0)+": ", e);
                createTime = -4;
            } finally {
                if (inputFile != null) {
                    try {
                        inputFile.close();
                    } catch (IOException ignored) { }
                }
            }
            return createTime;
        }


        /**
         * Replaces the contents of either the main tables or, with preview set, the temp_* tables
         * with a dump, in one transaction, and returns 0 or a negative code. Sections are read in
         * order: header, foods with ingredients, entries with their foods, then templates from
         * format 5 and settings from format 6. A preview writes settings to temp_prefs and leaves
         * templates in the temporary directory; a real import writes the default preferences and
         * moves the templates into place.
         */
        private int importFile(String fileName, boolean preview)
        {
            File dumpFile;

            if(fileName.charAt(0) == File.separatorChar)
            {
                dumpFile = new File(fileName);
            }
            else
            {
                if(!AppUtil.isExternalStorageReadable())
                {
                    Log.e(TAG, "External storage is not readable.");
                    return -7;
                }

                dumpFile = new File(Environment.getExternalStorageDirectory(),
                                   fileName);
            }

            if(!dumpFile.exists())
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
            DatabaseHelper dbHelper = getDbHelper(FoodLogProvider.this);
            SQLiteDatabase dbase = dbHelper.getWritableDatabase();

            try
            {
                csvReader = new CsvLineReader(new FileReader(dumpFile));

                // statements
                SQLiteStatement notesStmt = dbase.compileStatement(
                    "INSERT INTO " + notesTable + " VALUES(?)");

                // The notes statement above uses a positional VALUES(?) because notes has the
                // single FTS3 column, and executeInsert returns the new rowid.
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
                // Children are cleared before parents, and each table's sqlite_sequence row is
                // removed so autoincrement ids restart at 1. Nothing of this remains if the
                // transaction later rolls back.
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
                String line[] = csvReader.readNext();
                int dumpFmtVer = parseFormatVersion(line,
                                                    csvReader.getLineCount());

                TimeZone timeZone = null;
                // Format 3 names one time zone for all entries, right after the version row.
                if(dumpFmtVer == 3)
                {
                    line = csvReader.readNext();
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

                // Every format after 2 has a created row. It is checked here, but its value is
                // only read by getDataFileCreateTime.
                if(dumpFmtVer != 2)
                {
                    line = csvReader.readNext();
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
                line = csvReader.readNext();
                if(line.length != 6 ||
                   !line[0].equals(foodHeader))
                {
                    throw new InvalidFormatException(csvReader.getLineCount(),
                                                     "No Food Headers");
                }

                // Name-to-new-id maps: entries find their foods by name through the first, and the
                // second makes ingredients shared across foods.
                HashMap<String, Long> importedFoodIdMap =
                    new HashMap<String, Long>();
                HashMap<String, Long> importedIngredientIdMap =
                    new HashMap<String, Long>();

                while((line = csvReader.readNext()) != null)
                {
                    // An empty CSV line parses as one empty field; here it ends the food section.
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

                    // Any text but no counts as yes, including yes and an empty field.
                    boolean autoAdd = !line[2].equals("no");
                    boolean noCalories;
                    int quantity;

                    if(line[1].length() == 0)
                    {
                        noCalories = true;
                        quantity = 0;
                    }
                    else
                    {
                        noCalories = false;
                        quantity = Integer.parseInt(line[1]);
                    }

                    String notesText;

                    // Only an auto-added food with empty notes gets a null notes value; every
                    // other food keeps its text, even an empty one.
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
                    // Calories are null when the field is empty, and also for an auto-added food
                    // with 0. Example: 0 for a manual food stores 0.
                    if(noCalories || (autoAdd && quantity == 0))
                    {
                        foodStmt.bindNull(2);
                    }
                    else
                    {
                        foodStmt.bindLong(2, quantity);
                    }
                    foodStmt.bindLong(3, autoAdd ? 1 : 0);
                    foodStmt.bindLong(4, notesId);

                    // The row exists before the duplicate check, but the exception ends the import
                    // without a commit, so it is undone.
                    long newFoodId = foodStmt.executeInsert();

                    // Names are compared exactly, so Apple and apple are both accepted.
                    if(importedFoodIdMap.containsKey(line[0]))
                    {
                        // we already have a food with this name
                        throw new DuplicateFoodException(csvReader.getLineCount());
                    }

                    importedFoodIdMap.put(line[0], newFoodId);

                    Long ingredientId;

                    while((line = csvReader.readNext()) != null)
                    {
                        if(isBlankLine(line))
                        {
                            break;  // break out of 'ingredient' while
                        }

                        // Six fields are required; the food name in field 0 is not checked against
                        // the current food.
                        if(line.length != 6)
                        {
                            throw new InvalidFormatException(
                                csvReader.getLineCount(), "Expected ingredient info");
                        }

                        notesId = insertNullableString(notesStmt, line[5]);

                        // see if this ingredient exists already; if so,
                        // associate it with this food
                        ingredientId = importedIngredientIdMap.get(line[4]);
                        // Ingredients are shared by exact name across all foods of the file.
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

                // Format 2 puts the time zone after the foods, as a one-field header row, a
                // one-field zone row and a blank row.
                if(dumpFmtVer == 2)
                {
                    // we have a time zone string
                    line = csvReader.readNext();
                    if(line == null || line.length != 1 ||
                       !line[0].equals(timeZoneHeader))
                    {
                        throw new InvalidFormatException(
                            csvReader.getLineCount(), "Expected time zone header");
                    }
                    line = csvReader.readNext();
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
                // Formats 2 and 3 parse every entry in the one file zone; later formats set the
                // zone for each row below.
                if(dumpFmtVer == 2 || dumpFmtVer == 3)
                {
                    df.setTimeZone(timeZone);
                }

                Calendar dumpEntryDate = Calendar.getInstance();

                line = csvReader.readNext();
                // The entry header has six fields for formats 2 and 3 and seven for later ones.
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

                // Field positions for formats 4 and up: the entry row is date, zone, notes,
                // calories, and the item row is date, three empties, food, servings, notes.
                // Formats 2 and 3 lack the zone column, so every field after the date moves left
                // by one.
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

                while((line = csvReader.readNext()) != null)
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
                        // TimeZone.getTimeZone returns GMT for an ID it does not know, so an
                        // unknown zone is stored as GMT.
                        df.setTimeZone(timeZone);
                    }

                    // A date the formatter cannot parse throws ParseException, which ends the
                    // import with -4.
                    dumpEntryDate.setTime(df.parse(line[0]));

                    long notesId = insertNullableString(notesStmt,
                                                        line[dumpColEntryNotes]);

                    entryStmt.bindLong(1, dumpEntryDate.getTimeInMillis() / 1000);
                    entryStmt.bindString(2, timeZone.getID());
                    entryStmt.bindLong(3, notesId);

                    long entryId = entryStmt.executeInsert();

                    while((line = csvReader.readNext()) != null)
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
                        // A food name missing from the food section gives null here, and unboxing
                        // it throws, which ends the import with -4.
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

                ArrayList<EntryTemplate> templates =
                    new ArrayList<EntryTemplate>();
                File tempDirectory = null;
                if(dumpFmtVer >= 5)
                {
                    line = csvReader.readNext();
                    // Formats 5 and up follow the entries with a five-field template header.
                    if(line.length != 5 ||
                       !line[0].equals(nameLabel))
                    {
                        throw new InvalidFormatException(csvReader.getLineCount(),
                                                         "No Entry Template Headers");
                    }

                    while((line = csvReader.readNext()) != null)
                    {
                        if(isBlankLine(line))
                        {
                            break;
                        }

                        // Template header rows have two fields, name and notes; their item rows
                        // have five, of which food, servings and notes are read.
                        if(line.length != 2)
                        {
                            throw new InvalidFormatException(csvReader.getLineCount(),
                                                             "Expected " +
                                                             "entry template info");
                        }

                        EntryTemplate newTemplate = new EntryTemplate(line[0]);
                        newTemplate.setNotes(line[1]);

                        while((line = csvReader.readNext()) != null)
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
                    // the temporary one over it once the settings below have been read too. A dump
                    // with no templates leaves the existing ones in place.
                    tempDirectory =
                        EntryTemplate.getDirectory(context, true);
                    if(!AppUtil.deleteRecursively(tempDirectory))
                    {
                        throw new RuntimeException("Error preparing temporary " +
                                                   "template directory.");
                    }

                    for(EntryTemplate t : templates)
                    {
                        // Templates are saved into the temporary directory first; a failed save
                        // becomes DumpException.
                        if(!t.save(context, true))
                        {
                            throw new DumpException(
                                "Error saving template in temporary directory");
                        }
                    }
                }

                if(dumpFmtVer >= 6)
                {
                    // import settings
                    line = csvReader.readNext();
                    if(line.length != 2 ||
                       !line[0].equals(prefLabel) || !line[1].equals(prefValueLabel))
                    {
                        throw new InvalidFormatException(csvReader.getLineCount(),
                                                         "No Settings Headers");
                    }

                    SharedPreferences.Editor prefEditor;
                    // A preview writes settings to temp_prefs for merge pass 1 to compare; a real
                    // import writes the default preferences.
                    if(preview)
                    {
                        prefEditor =
                            context.getSharedPreferences("temp_prefs", Context.MODE_PRIVATE).
                            edit();
                    }
                    else
                    {
                        prefEditor =
                            PreferenceManager.getDefaultSharedPreferences(context).
                            edit();
                    }

                    Resources res = context.getResources();
                    // Labels are read from resources lazily, once per mapping, and kept for later
                    // rows.
                    String[] labels = new String[PREFERENCE_MAPPINGS.length];

                    while((line = csvReader.readNext()) != null)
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

                        int foundSetting;
                        for(foundSetting = 0;
                            foundSetting < PREFERENCE_MAPPINGS.length;
                            ++foundSetting)
                        {
                            if(labels[foundSetting] == null)
                            {
                                labels[foundSetting] = res.getString(
                                    PREFERENCE_MAPPINGS[foundSetting].nameRes);
                            }

                            if(line[0].equals(labels[foundSetting]))
                            {
                                String prefName = res.getString(PREFERENCE_MAPPINGS[foundSetting].keyRes);
                                if(PREFERENCE_MAPPINGS[foundSetting].isString)
                                {
                                    prefEditor.putString(prefName,
                                                         line[1]);
                                }
                                else
                                {
                                    prefEditor.putBoolean(prefName,
                                                          Boolean.parseBoolean(line[1]));
                                }

                                break;
                            }
                        }

                        // A label that matches no mapping ends the import with -2.
                        if(foundSetting >= PREFERENCE_MAPPINGS.length)
                        {
                            throw new InvalidFormatException(csvReader.getLineCount(),
                                                             "Unknown setting name");
                        }
                    }

                    prefEditor.commit();
                }

                if(!preview && templates.size() > 0)
                {
                    File templateDirectory =
                        EntryTemplate.getDirectory(context, false);
                    if(!AppUtil.deleteRecursively(templateDirectory))
                    {
                        throw new RuntimeException("Error preparing " +
                                                   "template storage " +
                                                   "directory.");
                    }
                    if(!tempDirectory.renameTo(templateDirectory))
                    {
                        throw new RuntimeException("Error moving " +
                                                   "temporary template " +
                                                   "dir to real " +
                                                   "one.");
                    }
                }

                // The commit comes first, and vacuum then runs only for a real import, because
                // SQLite cannot vacuum inside a transaction.
                dbase.setTransactionSuccessful();
                dbase.endTransaction();

                // compact the database after a real import
                if(!preview)
                {
                    dbase.execSQL("vacuum");
                }
            }
            catch(InvalidFormatException e)
            {
                // Result codes: -2 bad format, -8 duplicate food, -4 failed template save (after
                // removing the temporary templates), -3 SQLite errors, -4 anything else.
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
                // The database is still in a transaction only after a failure, so this end rolls
                // back the whole import.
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

        /* carries the error code reported to the caller */
        public class ImportError extends RuntimeException {
            /**
             * Carries a result code out of mergePass1 into the last cursor row; line holds the
             * same value.
             */
            public int code;
            public int line;

            public ImportError(int msgId) {
                super("Import error " + msgId);
                code = msgId;
                line = msgId;
            }

            public int getCode() {
                return code;
            }
        }


        /**
         * Merge pass 1: creates the temp tables, imports the file into them as a preview, then
         * compares entries by time, foods by name, templates by name and settings by key. Missing
         * entries and foods are flagged for copying, equal templates and settings are dropped from
         * the imported side, and each conflict becomes a row in returnCursor. The last row holds 0
         * or the error code; on error the temp tables are dropped, and on success they stay for
         * pass 2.
         */
        private void mergePass1(String csv, MatrixCursor returnCursor) {
            SQLiteDatabase db = getDbHelper(FoodLogProvider.this).getWritableDatabase();

            /* merge pass 1: import the csv into the temp tables, flag temp entries and foods
             * missing from the main db so that they get copied, and report conflicts
             * (entries, foods, templates, preferences) as rows of returnCursor;
             * the last row holds the result code */

            try {
                DatabaseHelper.createTempTables(getDbHelper(FoodLogProvider.this), db);

                // A failed import throws ImportError with importFile's code, which becomes the
                // last row.
                int result = importFile(csv, true);
                if (result != 0) throw new ImportError(result);

                // Both handles come from the same helper as db; the names only mark which side
                // each query reads.
                SQLiteDatabase csvDb = getDbHelper(FoodLogProvider.this).getReadableDatabase();
                SQLiteDatabase entryDb = getDbHelper(FoodLogProvider.this).getReadableDatabase();

                /* match all temp entries by time against the main db entries */

                Cursor cur = csvDb.rawQuery(entryExportQuery + " order by "
                                + mapColumnName("temp_entry_time") + ", e." +
                                mapColumnName("temp_entry__id") + ", "
                                + mapColumnName("temp_food_food"),
                        null);
                // Rows are sorted by time, entry id and food name, so an entry's rows are adjacent
                // and its foods are in the order entriesMatch compares against. On an empty result
                // moveToFirst leaves the cursor after the last row and the loop is skipped.
                cur.moveToFirst();

                while (!cur.isAfterLast()) {
                    long entryId = cur.getLong(0);
                    long entryTime = cur.getLong(1);

                    // Main entries with exactly the same time in seconds are the candidates; the
                    // notes join drops entries without a notes row.
                    Cursor mainEntryCursor = entryDb.rawQuery("select "
                            + mapColumnName("entry__id") + ", "
                            + mapColumnName("entry_time") + ","
                            + mapColumnName("display_tz") + ","
                            + mapColumnName("notes_content") + " from entry,notes n where "
                            + mapColumnName("entry_time") + " = ? and "
                            + mapColumnName("entry_notesrow") + " = n." +
                            mapColumnName("notes_rowid"),
                            new String[]{Long.toString(entryTime)});

                    // With no main entry at this time, the temp entry is flagged for pass 2 to
                    // copy.
                    if (mainEntryCursor.getCount() == 0) {
                        /* set mergeflag to indicate temp_entry should be copied to main db */
                        ContentValues flagValues = new ContentValues();

                        flagValues.put(mapColumnName("temp_entry_mergeflag"), 1);

                        db.update("temp_entry", flagValues, mapColumnName("temp_entry__id") + " = ?",
                                new String[]{Long.toString(entryId)});

                    } else if (mainEntryCursor.getCount() > 1) {
                        /* no conflict if any of the main entries matches */
                        int entryPos = cur.getPosition();
                        boolean matched = false;
                        while (mainEntryCursor.moveToNext()) {
                            // entriesMatch can leave cur part-way through the entry, so every
                            // main entry is compared from the entry's first row
                            cur.moveToPosition(entryPos);
                            if (entriesMatch(cur, mainEntryCursor, entryDb)) {
                                matched = true;
                                break;
                            }
                        }

                        // With several candidates and none equal, each candidate gets its own
                        // conflict row.
                        if (!matched) {
                            /* otherwise report a conflict with each of them */
                            mainEntryCursor.moveToFirst();
                            while (!mainEntryCursor.isAfterLast()) {
                                Long mainEntryId = mainEntryCursor.getLong(0);
                                returnCursor.addRow(new Object[]{entryId, ENTRY_KIND, mainEntryId});
                                mainEntryCursor.moveToNext();
                            }
                        }

                    } else {
                        /* count == 1 */
                        mainEntryCursor.moveToFirst();
                        Long mainEntryId = mainEntryCursor.getLong(0);
                        // A single candidate that differs gives one conflict row: temp entry id,
                        // ENTRY_KIND, main entry id.
                        if (!entriesMatch(cur, mainEntryCursor, entryDb)) {
                            returnCursor.addRow(new Object[]{entryId, ENTRY_KIND, mainEntryId});
                        }
                    }

                    mainEntryCursor.close();

                    /* skip the other rows of the same entry */
                    while (!cur.isAfterLast() && cur.getLong(0) == entryId) {
                        // entriesMatch may leave cur anywhere within this entry or just past it,
                        // so this loop always stops on the next entry's first row.
                        cur.moveToNext();
                    }

                }

                cur.close();

                // Sorted by food name then ingredient name, so a food's ingredient rows are
                // adjacent and in the same order as the main ingredient query below.
                cur = csvDb.rawQuery(foodExportQuery + " order by f."
                                + mapColumnName("food_food") + ", i." +
                                mapColumnName("ingrd_ingrd"),
                        null);
                cur.moveToFirst();

                while (!cur.isAfterLast()) {
                    long rowid = cur.getLong(0);
                    String foodname = cur.getString(1);
                    int autoadd = cur.getInt(2);
                    // Null calories read as 0 here, so the separate null flag keeps null and 0
                    // apart.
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
                        // More than one main food with this name stops pass 1 with -8.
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

                        // Any difference in autoadd, calories, their nullness or notes gives a
                        // conflict row: temp food id, FOOD_KIND, main food id.
                        if (mainAutoadd != autoadd || (mainCalories != calories)
                                || (mainCalFieldNull != calFieldNull) ||
                                !sameText(mainNotesContent, notesContent)) {

                            returnCursor.addRow(new Object[]{rowid, FOOD_KIND, mainRowid});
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

                            // A null ingredient column means the temp food has no ingredients, so
                            // the count stays 0; otherwise the following rows with the same id are
                            // counted and cur is put back.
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

                            if (numberOfIngredients != maincsv_mismatch_ingrdcursor.getCount()) {
                                returnCursor.addRow(new Object[]{rowid, FOOD_KIND, mainRowid});

                            } else {
                                maincsv_mismatch_ingrdcursor.moveToFirst();

                                int ingrdNum = 0;
                                // Ingredients are compared pair by pair in name order. The first
                                // difference gives one conflict row, and cur advances through the
                                // food's rows as the loop goes.
                                while (ingrdNum++ < numberOfIngredients) {
                                    String mainIngName = maincsv_mismatch_ingrdcursor.getString(0);
                                    String mainIngNote = maincsv_mismatch_ingrdcursor.getString(1);

                                    String tempIngName = cur.getString(5);
                                    String tempIngNote = cur.getString(6);

                                    if (!mainIngName.equals(tempIngName)
                                            || !sameText(mainIngNote, tempIngNote)) {
                                        returnCursor.addRow(new Object[]{rowid, FOOD_KIND, mainRowid});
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

                        flagValues.put(mapColumnName("tempfood_mergeflag"), 1);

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
                ArrayList<EntryTemplate> mainTemplates = EntryTemplate.listTemplates(context, true);
                // The walk pairs every same-named template only if both lists are in ascending
                // name order. An equal template is deleted from the list of listTemplates(context,
                // true); a different one gives a row with its index in that list minus earlier
                // deletions, TEMPLATE_KIND, and its index in the other list, matching the list
                // pass 2 reads again.
                ArrayList<EntryTemplate> tempTemplates = EntryTemplate.listTemplates(context, false);

                int mainIdx = 0, tempIdx = 0;
                int deletedTemplates = 0;

                while (mainIdx < mainTemplates.size() && tempIdx < tempTemplates.size()) {
                    EntryTemplate mainTemplate = mainTemplates.get(mainIdx);
                    EntryTemplate tempTemplate = tempTemplates.get(tempIdx);

                    int cmp = mainTemplate.getName().compareTo(tempTemplate.getName());

                    if (cmp == 0) {
                        if (mainTemplate.equals(tempTemplate)) {
                            if (!mainTemplate.delete()) throw new ImportError(-4);
                            ++deletedTemplates;
                        } else {
                            returnCursor.addRow(new Object[]{mainIdx - deletedTemplates,
                                    TEMPLATE_KIND, tempIdx});
                        }
                        mainIdx++;
                    }
                    else if (cmp < 0) {
                        mainIdx++;    /* advance to next main db template */
                        continue;
                    }

                    tempIdx++;    /* advance to next csv db template */
                }

                /* drop imported preferences equal to the current ones; report the others */

                SharedPreferences defaultPrefs
                        = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences tempPrefs = context.getSharedPreferences("temp_prefs",
                        Context.MODE_PRIVATE);

                ArrayList<String> rmPrefs = new ArrayList<String>();

                // Settings missing on either side are skipped, so a setting present only in
                // temp_prefs is neither reported nor removed, and pass 2 copies it. Equal ones are
                // removed from temp_prefs; different ones give a row of mapping index,
                // PREFERENCE_KIND and 0.
                for (int i = 0; i < PREFERENCE_MAPPINGS.length; i++) {

                    int id = PREFERENCE_MAPPINGS[i].keyRes;
                    boolean isString = PREFERENCE_MAPPINGS[i].isString;
                    String prefName = context.getString(id);

                    if (isString) {
                        String value = tempPrefs.getString(prefName, null);
                        String defaultValue = defaultPrefs.getString(prefName, null);

                        if (defaultValue == null || value == null)
                            continue;

                        if (value.equals(defaultValue)) {
                            rmPrefs.add(prefName);
                        } else {
                            returnCursor.addRow(new Object[]{i, PREFERENCE_KIND, 0});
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

                        // Autoboxed booleans are the shared Boolean.TRUE and Boolean.FALSE
                        // objects, so == compares values here.
                        if (value == defaultValue) {
                            rmPrefs.add(prefName);
                        } else {
                            returnCursor.addRow(new Object[]{i, PREFERENCE_KIND, 0});
                        }

                    }

                }   // for i of PREFERENCE_MAPPINGS

                SharedPreferences.Editor editor = tempPrefs.edit();

                for (String key : rmPrefs) {
                    editor.remove(key);
                }

                editor.commit();

                // The success row, written after all conflict rows.
                returnCursor.addRow(new Object[]{0, null, null});

            } catch (ImportError e) {
                // Each failure drops the temp tables, so tempentry and tempfood queries then find
                // nothing. ImportError carries its own code, SQLite errors give -3 and other
                // exceptions -4.
                Log.e(TAG, "exception importing db in merge pass 1: ", e);
                DatabaseHelper.dropTempTables(getDbHelper(FoodLogProvider.this), db);
                returnCursor.addRow(new Object[]{e.getCode(), null, null});
                return;

            } catch (SQLiteException e) {
                Log.e(TAG, "DB exception in merge pass 1: ", e);
                DatabaseHelper.dropTempTables(getDbHelper(FoodLogProvider.this), db);
                returnCursor.addRow(new Object[]{-3, null, null});
                return;

            } catch (Exception e) {
                Log.e(TAG, "exception while in merge pass 1: ", e);
                DatabaseHelper.dropTempTables(getDbHelper(FoodLogProvider.this), db);
                returnCursor.addRow(new Object[]{-4, null, null});
                return;
            }

        }
		/**
		 * Evaluates to 5.3, the format 5 version text; it is set when the importer is built,
		 * before parseFormatVersion can run.
		 */
		public final String formatVersion = new StringBuilder().append("5.").append(Integer.toString(DatabaseHelper.VERSION_3)).toString();

		/**
		 * The context parameter is only message text and hides the context field inside this
		 * method. A missing line at end of file fails inside isBlankLine with NullPointerException
		 * rather than with InvalidFormatException.
		 */
		private void expectBlankLine(CsvLineReader reader, String context)
				throws IOException {
			String[] fields = reader.readNext();
			if (!isBlankLine(fields)) {
				throw new InvalidFormatException(reader.getLineCount(), "Expected blank line " + context);
			}
		}

		/**
		 * opencsv returns a single empty field for an empty line; a line holding only a comma has
		 * two fields and is not blank.
		 */
		private boolean isBlankLine(String[] fields) {
			return fields.length == 1 && fields[0].length() == 0;
		}

		/**
		 * Binds only parameter 1, so it suits the one-column notes statement; it returns the new
		 * rowid, or -1.
		 */
		private long insertNullableString(SQLiteStatement statement, String value) {
			if (value != null) {
				statement.bindString(1, value);
			} else {
				statement.bindNull(1);
			}
			return statement.executeInsert();
		}

		private long insertString(String value, SQLiteStatement statement) {
			statement.bindString(1, value);
			return statement.executeInsert();
		}

		/**
		 * csvEntry holds one row per food of an entry, rows of the same entry adjacent and sorted
		 * by food name: 0 id, 1 time, 2 display zone, 3 notes, 4 food, 5 servings, 6 food notes.
		 * importedEntry uses the same positions 0, 2 and 3. On a full match csvEntry ends on the
		 * first row after this entry; on a food mismatch it stops at the row that differed;
		 * otherwise it is left where it started.
		 */
		private boolean entriesMatch(Cursor csvEntry, Cursor importedEntry, SQLiteDatabase db) {
			boolean matches = false;

			// entries match when display zone, notes and all their food rows agree
			String csvEntryNotes = csvEntry.getString(3);
			String csvDisplayTz = csvEntry.getString(2);
			long csvId = csvEntry.getLong(0);

			String exportedEntryNotes = importedEntry.getString(3);
			String exportedDisplayTz = importedEntry.getString(2);
			long exportedId = importedEntry.getLong(0);

			// The display zone and the entry notes must agree before any food rows are compared.
			if (csvDisplayTz.equals(exportedDisplayTz) &&
				sameText(exportedEntryNotes, csvEntryNotes)) {
				// The main entry's foods, sorted by name to match the food-name order the caller
				// sorted csvEntry in.
				String entriesForCsv =
					new StringBuilder()
						   .append("select ")
						   .append(FoodLogProvider.mapColumnName("food_food")).append(",")
						   .append(FoodLogProvider.mapColumnName("entryfood_servings")).append(",")
						   .append(FoodLogProvider.mapColumnName("notes_content"))
						   .append(" from ")   .append(DatabaseHelper.ENTRYFOOD_TABLE)
						   .append(" ef, ")    .append(DatabaseHelper.FOOD_TABLE)
						   .append(" f, ")    .append(DatabaseHelper.NOTES_TABLE)
						   .append(" n where ef.")
						   .append(FoodLogProvider.mapColumnName("entryfood_entry_id"))
						   .append(" = ? and ef.")
						   .append(FoodLogProvider.mapColumnName("entryfood_food_id"))
						   .append(" = f.")
						   .append(FoodLogProvider.mapColumnName("food__id"))
						   .append(" and ef.")
						   .append(FoodLogProvider.mapColumnName("entryfood_notesrow"))
						   .append(" = n.")
						   .append(FoodLogProvider.mapColumnName("notes_rowid"))
						   .append(" order by ")
						   .append(FoodLogProvider.mapColumnName("food_food")).toString();

				Cursor entries = db.rawQuery(entriesForCsv,
											 new String[] {Long.toString(exportedId)});

				// count the csv rows that belong to this entry
				int rowCount = 0;
				// A null food column means the csv entry has no foods; it then matches only a main
				// entry with no entryfood rows.
				if (!csvEntry.isNull(4)) {
					rowCount = 1;
					int csvPosition = csvEntry.getPosition();
					while (csvEntry.moveToNext()) {
						if (csvEntry.getLong(0) == csvId) {
							rowCount++;
						} else {
							break;
						}
					}
					csvEntry.moveToPosition(csvPosition);
				}

				// Row counts must agree; then food name, servings and notes are compared pair by
				// pair, with servings compared for exact double equality. Example: 1.5 against 1.5
				// matches, and 1.5 against 2.0 does not.
				if (rowCount == entries.getCount()) {
					entries.moveToFirst();
					boolean allRowsMatch = true;
					for (int i = 0; i < rowCount; i++) {
						String csvFood = csvEntry.getString(4);
						String exportedFood = entries.getString(0);

						double csvServings = csvEntry.getDouble(5);
						double exportedServings = entries.getDouble(1);

						String csvNotes = csvEntry.getString(6);
						String exportedNotes = entries.getString(2);

						if (csvFood.equals(exportedFood) &&
							csvServings == exportedServings &&
							sameText(csvNotes, exportedNotes)) {
							csvEntry.moveToNext();
							entries.moveToNext();
						} else {
							allRowsMatch = false;
							break;
						}
					}
					matches = allRowsMatch;
				}

				entries.close();
			} else {
				matches = false;
			}

			return matches;
		}

		/**
		 * Throws any Throwable, checked ones included, without declaring it. The cast to T is
		 * unchecked and erased, so no cast happens at run time. Callers write "throw rethrow(t)"
		 * so the compiler sees the statement end.
		 */
		private <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
			throw (T) t;
		}
	}

	/**
	 * Opens foodlog.db at the version onCreate passes, 3. Creating builds the full version 3
	 * schema, and upgrading accepts only 1 to 2 and 2 to 3. The static helpers let the importer
	 * create and drop the temp tables.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		// database file name
		public static final String DATABASE_NAME = "foodlog.db";

		// database versions
		public static final int DATABASE_VERSION = 2;
		/**
		 * DATABASE_VERSION holds 2, and onUpgrade tests newVersion against it and against it plus
		 * one.
		 */
		public static final int VERSION_3 = 3;
		public static final int DATABASE_VERSION2 = VERSION_3;

		// the database tables
		public static final String ENTRY_TABLE = "entry";
		public static final String FOOD_TABLE = "food";
		public static final String INGREDIENT_TABLE = "ingredient";
		public static final String INGRD_FOOD_MAP_TABLE = "ingrd_food_map";
		public static final String ENTRYFOOD_TABLE = "entryfood";
		public static final String SEARCH_TABLE = "search";
		public static final String NOTES_TABLE = "notes";
		public static final String TEMP_ENTRY_TABLE = "temp_entry";
		public static final String TEMP_ENTRYFOOD_TABLE = "temp_entryfood";
		public static final String TEMP_FOOD_TABLE = "temp_food";
		public static final String TEMP_INGRD_FOOD_MAP_TABLE = "temp_ingrd_food_map";
		public static final String TEMP_INGREDIENT_TABLE = "temp_ingredient";
		public static final String TEMP_NOTES_TABLE = "temp_notes";

		// indices
		public static final String ENTRY_TIME_INDEX = "entry_time_idx";
		public static final String ENTRY_NOTESROW_INDEX = "entry_notesrow_idx";
		public static final String FOOD_FOOD_INDEX = "food_food_idx";
		public static final String FOOD_NOTESROW_INDEX = "food_notesrow_idx";
		public static final String ENTRYFOOD_FOOD_INDEX = "entryfood_food_idx";
		public static final String ENTRYFOOD_ENTRY_INDEX = "entryfood_entry_idx";
		public static final String ENTRYFOOD_NOTESROW_INDEX = "entryfood_notesrow_idx";
		public static final String INGRD_INGRD_INDEX = "ingrd_ingrd_idx";
		public static final String IFM_INGRD_INDEX = "ifm_ingrd_idx";
		public static final String IFM_NOTESROW_INDEX = "ifm_notesrow_idx";
		public static final String TEMP_ENTRY_TIME_INDEX = "temp_entry_time_idx";
		public static final String TEMP_ENTRYFOOD_ENTRY_INDEX = "temp_entryfood_entry_idx";

		// triggers
		public static final String ENTRY_DELETE_TRIGGER = "entry_del_trg";
		public static final String FOOD_DELETE_TRIGGER = "food_del_trg";
		public static final String ENTRYFOOD_DELETE_TRIGGER = "entryfood_del_trg";
		public static final String ENTRYFOOD_UPDATE_TRIGGER = "entryfood_upd_trg";
		public static final String IFM_FOOD_DELETE_TRIGGER = "ifm_food_del_trg";
		public static final String IFM_FOOD_UPDATE_TRIGGER = "ifm_food_upd_trg";

		public DatabaseHelper(Context context,
							  String name,
							  SQLiteDatabase.CursorFactory cursorFactory,
							  int version) {
			super(context, name, cursorFactory, version);
		}

		public static void createTempTables(DatabaseHelper databaseHelper, SQLiteDatabase db) {
			databaseHelper.createTempTables(db);
		}

		public static void dropTempTables(DatabaseHelper databaseHelper, SQLiteDatabase db) {
			databaseHelper.dropTempTables(db);
		}

		/**
		 * Builds the tables, indexes and triggers. Deleting an entry, an entryfood row or a
		 * mapping deletes its note, and deleting a food first deletes its mappings and note. When
		 * the last entryfood row of an auto-added food is deleted or repointed, that food is
		 * deleted too, and likewise an ingredient when its last mapping goes.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// create the schema
			db.execSQL("create table entry (" + FoodLogProvider.mapColumnName("entry__id")
					+ " integer primary key autoincrement, " + FoodLogProvider.mapColumnName("entry_time")
					+ " integer not null," + FoodLogProvider.mapColumnName("display_tz") + " text not null,"
					+ FoodLogProvider.mapColumnName("entry_notesrow") + " integer not null );");
			db.execSQL("create index entry_time_idx on entry(" + FoodLogProvider.mapColumnName("entry_time") + ");");
			db.execSQL("create index entry_notesrow_idx on entry(" + FoodLogProvider.mapColumnName("entry_notesrow")
					+ ");");
			db.execSQL("create trigger entry_del_trg before delete on entry for each row begin delete from notes where "
					+ FoodLogProvider.mapColumnName("notes_rowid") + " = OLD."
					+ FoodLogProvider.mapColumnName("entry_notesrow") + "; end;");
			db.execSQL("create table food (" + FoodLogProvider.mapColumnName("food__id")
					+ " integer primary key autoincrement, " + FoodLogProvider.mapColumnName("food_calories")
					+ " integer," + FoodLogProvider.mapColumnName("food_notesrow") + " integer not null,"
					+ FoodLogProvider.mapColumnName("food_autoadd") + " boolean not null, "
					+ FoodLogProvider.mapColumnName("food_food") + " text not null);");
			db.execSQL("create index food_food_idx on food(" + FoodLogProvider.mapColumnName("food_food") + ");");
			db.execSQL("create index food_notesrow_idx on food(" + FoodLogProvider.mapColumnName("food_notesrow")
					+ ");");
			// Deleting the mappings here fires ifm_food_del_trg, which removes ingredients left
			// without any mapping.
			db.execSQL("create trigger food_del_trg before delete on food for each row begin delete from ingrd_food_map where "
					+ FoodLogProvider.mapColumnName("ifm_food_id") + " = OLD." + FoodLogProvider.mapColumnName("food__id")
					+ "; delete from notes where " + FoodLogProvider.mapColumnName("notes_rowid") + " = OLD."
					+ FoodLogProvider.mapColumnName("food_notesrow") + "; end;");
			db.execSQL("create table entryfood (" + FoodLogProvider.mapColumnName("entryfood__id")
					+ " integer primary key autoincrement, " + FoodLogProvider.mapColumnName("entryfood_entry_id")
					+ " integer not null, " + FoodLogProvider.mapColumnName("entryfood_food_id") + " integer not null, "
					+ FoodLogProvider.mapColumnName("entryfood_notesrow") + " integer not null,"
					+ FoodLogProvider.mapColumnName("entryfood_servings") + " real default 1,foreign key ("
					+ FoodLogProvider.mapColumnName("entryfood_entry_id") + ") references entry("
					+ FoodLogProvider.mapColumnName("entry__id") + "),foreign key ("
					+ FoodLogProvider.mapColumnName("entryfood_food_id") + ") references food("
					+ FoodLogProvider.mapColumnName("food__id") + "));");
			db.execSQL("create index entryfood_entry_idx on entryfood("
					+ FoodLogProvider.mapColumnName("entryfood_entry_id") + ");");
			db.execSQL("create index entryfood_food_idx on entryfood("
					+ FoodLogProvider.mapColumnName("entryfood_food_id") + ");");
			db.execSQL("create index entryfood_notesrow_idx on entryfood("
					+ FoodLogProvider.mapColumnName("entryfood_notesrow") + ");");
			// Example: deleting the only entryfood row for an auto-added food deletes the food,
			// which fires food_del_trg and then the mapping triggers.
			db.execSQL("create trigger entryfood_del_trg after delete on entryfood for each row begin delete from food where "
					+ FoodLogProvider.mapColumnName("food__id") + " = OLD."
					+ FoodLogProvider.mapColumnName("entryfood_food_id") + " and "
					+ FoodLogProvider.mapColumnName("food_autoadd") + " = 1 and (select count(*) from entryfood where "
					+ FoodLogProvider.mapColumnName("entryfood_food_id") + " = OLD."
					+ FoodLogProvider.mapColumnName("entryfood_food_id") + " limit 1) = 0; delete from notes where "
					+ FoodLogProvider.mapColumnName("notes_rowid") + " = OLD."
					+ FoodLogProvider.mapColumnName("entryfood_notesrow") + "; end;");
			db.execSQL("create trigger entryfood_upd_trg after update of "
					+ FoodLogProvider.mapColumnName("entryfood_food_id")
					+ " on entryfood for each row begin delete from food where _id = OLD."
					+ FoodLogProvider.mapColumnName("entryfood_food_id") + " and "
					+ FoodLogProvider.mapColumnName("food_autoadd") + " = 1 and (select count(*) from entryfood where "
					+ FoodLogProvider.mapColumnName("entryfood_food_id") + " = OLD."
					+ FoodLogProvider.mapColumnName("entryfood_food_id") + " limit 1) = 0; end;");
			db.execSQL("create table ingredient (" + FoodLogProvider.mapColumnName("ingrd__id")
					+ " integer primary key autoincrement, " + FoodLogProvider.mapColumnName("ingrd_ingrd")
					+ " text not null);");
			db.execSQL("create index ingrd_ingrd_idx on ingredient(" + FoodLogProvider.mapColumnName("ingrd_ingrd")
					+ ");");
			db.execSQL("create table ingrd_food_map (" + FoodLogProvider.mapColumnName("ifm_food_id")
					+ " integer not null," + FoodLogProvider.mapColumnName("ifm_ingrd_id") + " integer not null,"
					+ FoodLogProvider.mapColumnName("ifm_notesrow") + " integer not null,primary key ("
					+ FoodLogProvider.mapColumnName("ifm_food_id") + "," + FoodLogProvider.mapColumnName("ifm_ingrd_id")
					+ "),foreign key (" + FoodLogProvider.mapColumnName("ifm_food_id") + ") references food("
					+ FoodLogProvider.mapColumnName("food__id") + "),foreign key ("
					+ FoodLogProvider.mapColumnName("ifm_ingrd_id") + ") references ingredient("
					+ FoodLogProvider.mapColumnName("ingrd__id") + "));");
			db.execSQL("create index ifm_ingrd_idx on ingrd_food_map(" + FoodLogProvider.mapColumnName("ifm_ingrd_id")
					+ ");");
			db.execSQL("create index ifm_notesrow_idx on ingrd_food_map("
					+ FoodLogProvider.mapColumnName("ifm_notesrow") + ");");
			db.execSQL("create trigger ifm_food_del_trg after delete on ingrd_food_map for each row begin delete from ingredient where _id = OLD."
					+ FoodLogProvider.mapColumnName("ifm_ingrd_id") + " and (select count(*) from ingrd_food_map where "
					+ FoodLogProvider.mapColumnName("ifm_ingrd_id") + " = OLD."
					+ FoodLogProvider.mapColumnName("ifm_ingrd_id") + " limit 1) = 0; delete from notes where "
					+ FoodLogProvider.mapColumnName("notes_rowid") + " = OLD."
					+ FoodLogProvider.mapColumnName("ifm_notesrow") + "; end;");
			db.execSQL("create trigger ifm_food_upd_trg after update of "
					+ FoodLogProvider.mapColumnName("ifm_ingrd_id")
					+ " on ingrd_food_map for each row begin delete from ingredient where _id = OLD."
					+ FoodLogProvider.mapColumnName("ifm_ingrd_id") + " and (select count(*) from ingrd_food_map where "
					+ FoodLogProvider.mapColumnName("ifm_ingrd_id") + " = OLD."
					+ FoodLogProvider.mapColumnName("ifm_ingrd_id") + " limit 1) = 0; end;");
			// notes has no declared columns, so FTS3 gives it the single column content.
			db.execSQL("create virtual table notes using fts3();");
		}


        /**
         * For 1 to 2, moves the notes columns of the version 1 tables into the FTS3 notes table;
         * for 2 to 3, adds the display zone column. Each table is renamed, recreated and filled
         * with notesrow -1, then every old row's note is inserted and its rowid written back
         * before the old table is dropped.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if (!((oldVersion == VERSION_ONE && newVersion == DATABASE_VERSION) ||
                    (oldVersion == 2 && newVersion == DATABASE_VERSION + 1))) {
                // Only upgrades from v1 to v2 and from v2 to v3 are supported
                Log.e("FoodLogProvider", "Don't know how to upgrade DB v" + oldVersion + " to DB v" + newVersion);
                throw new UnsupportedOperationException("Don't know how to upgrade database");
            }

            String table_name;

            if(newVersion == DATABASE_VERSION) {

                db.execSQL("pragma foreign_keys = off");
                // first create the notes table, then migrate all the notes from other tables into it
                db.execSQL("create virtual table notes using fts3();");

                //create entry table
                ContentValues cv = new ContentValues();

                table_name = "entry_v" + oldVersion;

                db.execSQL("alter table entry rename to " + table_name + ";");
                db.execSQL("create table entry (" + mapColumnName("entry__id") +
                        " integer primary key autoincrement, " +
                        mapColumnName("entry_time") + " integer not null," +
                        mapColumnName("entry_notesrow") + " integer not null );");
                // -1 is a placeholder that the loop below replaces with the new notes rowid.
                db.execSQL("insert into entry (" + mapColumnName("entry__id") + ", " + mapColumnName("entry_time") +
                        ", " + mapColumnName("entry_notesrow") + ") SELECT " + mapColumnName("entry__id") + ", " +
                        mapColumnName("entry_time") + ", -1 from " + table_name + ";");

                //Migrate the entry notes to new table
                Cursor c = db.rawQuery("select " + mapColumnName("entry__id") + ", notes from " + table_name, null);
                long id;
                while (c.moveToNext()) {
                    cv.clear();
                    cv.put(mapColumnName(NOTES_CONTENT_COLUMN), c.getString(1));
                    id = db.insert("notes", null, cv);
                    if(id == -1) {
                        Log.e("FoodLogProvider", "Error inserting entry note");
                        throw new SQLException("Error upgrading database - could not insert entry note");
                    }

                    cv.clear();
                    cv.put(mapColumnName("entry_notesrow"), id);

                    if (db.update(ENTRY_TABLE, cv, mapColumnName("entry__id") + " = " + Long.toString(c.getLong(0)), null) <= 0) {
                        Log.e("FoodLogProvider", "Error inserting entry note");
                        throw new SQLException("Error upgrading database - could not insert entry note");
                    }
                }
                c.close();

                //Create appropriate indexes for newly created entry table
                db.execSQL("drop index if exists entry_time_idx;");
                db.execSQL("create index entry_time_idx on entry(" + mapColumnName("entry_time") + ");");

                db.execSQL("drop index if exists entry_notesrow_idx;");
                db.execSQL("create index entry_notesrow_idx on entry(" + mapColumnName("entry_notesrow") + ");");

                //Create foreign key constraints for newly created entry table
                db.execSQL("drop trigger if exists entry_del_trg;");
                db.execSQL("create trigger entry_del_trg before delete on entry for each row begin " +
                        "delete from notes where " + mapColumnName("notes_rowid") + " = OLD." + mapColumnName("entry_notesrow") +
                        "; end;");

                db.execSQL("drop table " + table_name + ";");

                //create foods table

                table_name = "food_v" + oldVersion;

                db.execSQL("alter table food rename to " + table_name + ";");
                db.execSQL("create table food (" + mapColumnName("food__id") +
                        " integer primary key autoincrement, " + mapColumnName("food_calories") +
                        " integer," + mapColumnName("food_notesrow") + " integer not null," +
                        mapColumnName("food_autoadd") + " boolean not null, " +
                        mapColumnName("food_food") + " text not null);");
                db.execSQL("insert into food(" + mapColumnName("food__id") + ", " + mapColumnName("food_calories") +
                        ", " + mapColumnName("food_autoadd") + ", " + mapColumnName("food_food") +
                        ", " + mapColumnName("food_notesrow") + ") select " + mapColumnName("food__id") + ", " +
                        mapColumnName("food_calories") + ", " + mapColumnName("food_autoadd") + ", " +
                        mapColumnName("food_food") + ", -1 from " + table_name + ";");

                //Migrate the food notes to new table
                c = db.rawQuery("select " + mapColumnName("food__id") + ", notes from " + table_name, null);
                while (c.moveToNext()) {
                    cv.clear();
                    cv.put(mapColumnName(NOTES_CONTENT_COLUMN), c.getString(1));
                    id = db.insert("notes", null, cv);
                    if(id == -1) {
                        Log.e("FoodLogProvider", "Error inserting food note");
                        throw new SQLException("Error upgrading database - could not insert food note");
                    }

                    cv.clear();
                    cv.put(mapColumnName("food_notesrow"), id);

                    if (db.update("food", cv, mapColumnName("food__id") + " = " + Long.toString(c.getLong(0)), null) <= 0) {
                        Log.e("FoodLogProvider", "Error inserting food note");
                        throw new SQLException("Error upgrading database - could not insert food note");
                    }
                }
                c.close();

                //Create appropriate indexes for newly created food table
                db.execSQL("drop index if exists food_food_idx;");
                db.execSQL("create index food_food_idx on food(" + mapColumnName("food_food") + ");");

                db.execSQL("drop index if exists food_notesrow_idx;");
                db.execSQL("create index food_notesrow_idx on food(" + mapColumnName("food_notesrow") + ");");

                //Create foreign key constraints for newly created food table
                db.execSQL("drop trigger if exists food_del_trg;");
                db.execSQL("create trigger food_del_trg before delete on food for each row" +
                        " begin delete from ingrd_food_map where " + mapColumnName("ifm_food_id") + " = OLD." + mapColumnName("food__id") + "; " +
                        "delete from notes where " + mapColumnName("notes_rowid") + " = OLD." + mapColumnName("food_notesrow") +
                        "; end;");

                db.execSQL("drop table " + table_name + ";");

                //create entryfood table

                table_name = "entryfood_v" + oldVersion;

                db.execSQL("alter table entryfood rename to " + table_name + ";");
                db.execSQL("create table entryfood (" + mapColumnName("entryfood__id") +
                        " integer primary key autoincrement, " + mapColumnName("entryfood_entry_id") +
                        " integer not null, " + mapColumnName("entryfood_food_id") + " integer not null, " +
                        mapColumnName("entryfood_notesrow") + " integer not null," +
                        mapColumnName("entryfood_servings") + " real default 1," +
                        "foreign key (" + mapColumnName("entryfood_entry_id") + ") references " +
                        ENTRY_TABLE + "(" + mapColumnName("entry__id") + ")," +
                        "foreign key (" + mapColumnName("entryfood_food_id") + ") references " +
                        "food(" + mapColumnName("food__id") + "));");
                db.execSQL("insert into entryfood (" + mapColumnName("entryfood__id") + ", " +
                        mapColumnName("entryfood_entry_id") + ", " + mapColumnName("entryfood_food_id") +
                        ", " + mapColumnName("entryfood_servings") + ", " + mapColumnName("entryfood_notesrow") +
                        ") select " + mapColumnName("entryfood__id") + ", " + mapColumnName("entryfood_entry_id") +
                        ", " + mapColumnName("entryfood_food_id") + ", " + mapColumnName("entryfood_servings") +
                        ", -1 from " + table_name + ";");

                //Migrate the entryfood notes to new table
                c = db.rawQuery("select " + mapColumnName("entryfood__id") + ", notes from " + table_name, null);
                while (c.moveToNext()) {
                    cv.clear();
                    cv.put(mapColumnName(NOTES_CONTENT_COLUMN), c.getString(1));
                    id = db.insert("notes", null, cv);
                    if(id == -1) {
                        Log.e("FoodLogProvider", "Error inserting entryfood note");
                        throw new SQLException("Error upgrading database - could not insert entryfood note");
                    }

                    cv.clear();
                    cv.put(mapColumnName("entryfood_notesrow"), id);

                    if (db.update("entryfood", cv, mapColumnName("entryfood__id") + " = " + Long.toString(c.getLong(0)), null) <= 0) {
                        Log.e("FoodLogProvider", "Error inserting entryfood note");
                        throw new SQLException("Error upgrading database - could not insert entryfood note");
                    }
                }
                c.close();

                //Create appropriate indexes for newly created entryfood table
                db.execSQL("drop index if exists entryfood_entry_idx;");
                db.execSQL("create index entryfood_entry_idx on entryfood(" + mapColumnName("entryfood_entry_id") + ");");

                db.execSQL("drop index if exists entryfood_food_idx;");
                db.execSQL("create index entryfood_food_idx on entryfood(" + mapColumnName("entryfood_food_id") + ");");

                db.execSQL("drop index if exists entryfood_notesrow_idx;");
                db.execSQL("create index entryfood_notesrow_idx on entryfood(" + mapColumnName("entryfood_notesrow") + ");");

                //Create foreign key constraints for newly created entryfood table
                db.execSQL("drop trigger if exists entryfood_del_trg;");
                db.execSQL("create trigger entryfood_del_trg after delete on entryfood " +
                        "for each row begin delete from food where " + mapColumnName("food__id") +
                        " = OLD." + mapColumnName("entryfood_food_id") + " and " +
                        mapColumnName("food_autoadd") + " = 1 and (select count(*) from entryfood where " +
                        mapColumnName("entryfood_food_id") + " = OLD." + mapColumnName("entryfood_food_id") +
                        " limit 1) = 0; delete from notes where " + mapColumnName("notes_rowid") + " = OLD." +
                        mapColumnName("entryfood_notesrow") + "; end;");

                db.execSQL("drop trigger if exists entryfood_upd_trg;");
                db.execSQL("create trigger entryfood_upd_trg after update of " +
                        mapColumnName("entryfood_food_id") + " on entryfood for each row begin " +
                        "delete from food where _id = OLD." + mapColumnName("entryfood_food_id") +
                        " and " + mapColumnName("food_autoadd") + " = 1 and (select count(*) from entryfood where " +
                        mapColumnName("entryfood_food_id") + " = OLD." + mapColumnName("entryfood_food_id") +
                        " limit 1) = 0; " +
                        "end;");

                db.execSQL("drop table " + table_name + ";");

                //create ingredient-food map table

                table_name = "ingrd_food_map_v" + oldVersion;

                db.execSQL("alter table ingrd_food_map rename to " + table_name + ";");
                db.execSQL("create table ingrd_food_map (" + mapColumnName("ifm_food_id") +
                        " integer not null," + mapColumnName("ifm_ingrd_id") + " integer not null," +
                        mapColumnName("ifm_notesrow") + " integer not null," +
                        "primary key (" + mapColumnName("ifm_food_id") + "," + mapColumnName("ifm_ingrd_id") + ")," +
                        "foreign key (" + mapColumnName("ifm_food_id") + ") references " +
                        "food(" + mapColumnName("food__id") + ")," +
                        "foreign key (" + mapColumnName("ifm_ingrd_id") + ") references " +
                        "ingredient(" + mapColumnName("ingrd__id") + "));");
                db.execSQL("insert into ingrd_food_map (" + mapColumnName("ifm_food_id") +
                        ", " + mapColumnName("ifm_ingrd_id") + ", " + mapColumnName("ifm_notesrow") +
                        ") select " + mapColumnName("ifm_food_id") + ", " + mapColumnName("ifm_ingrd_id") + ", -1 from " + table_name + ";");

                //Migrate the ingrd_food_map notes to new table
                c = db.rawQuery("select " + mapColumnName("ifm_food_id") + ", " + mapColumnName("ifm_ingrd_id") + ", notes" +
                            " from " + table_name, null);
                while (c.moveToNext()) {
                    cv.clear();
                    cv.put(mapColumnName(NOTES_CONTENT_COLUMN), c.getString(2));
                    id = db.insert("notes", null, cv);
                    if(id == -1) {
                        Log.e("FoodLogProvider", "Error inserting food note");
                        throw new SQLException("Error upgrading database - could not insert food note");
                    }

                    cv.clear();
                    // food_notesrow and ifm_notesrow both strip to notesrow, so this sets the
                    // mapping's notesrow column.
                    cv.put(mapColumnName("food_notesrow"), id);

                    if (db.update("ingrd_food_map", cv, mapColumnName("ifm_food_id") + " = " + Long.toString(c.getLong(0))+ " and " +
                                   mapColumnName("ifm_ingrd_id") + " = " + Long.toString(c.getLong(1)), null) <= 0) {
                        Log.e("FoodLogProvider", "Error inserting food-ingredient note");
                        throw new SQLException("Error upgrading database - could not insert food-ingredient note");
                    }
                }
                c.close();


                //Create appropriate indexes for newly created ingrd_food_map table
                db.execSQL("drop index if exists ifm_ingrd_idx;");
                db.execSQL("create index ifm_ingrd_idx on ingrd_food_map(" + mapColumnName("ifm_ingrd_id") + ");");

                db.execSQL("drop index if exists ifm_notesrow_idx;");
                db.execSQL("create index ifm_notesrow_idx on ingrd_food_map(" + mapColumnName("ifm_notesrow") + ");");

                //Create foreign key constraints for newly created ingrd_food_map table
                db.execSQL("drop trigger if exists ifm_food_del_trg;");
                db.execSQL("create trigger ifm_food_del_trg after delete on ingrd_food_map " +
                        "for each row begin delete from ingredient where _id" +
                        " = OLD." + mapColumnName("ifm_ingrd_id") + " and " +
                        "(select count(*) from ingrd_food_map where " +
                        mapColumnName("ifm_ingrd_id") + " = OLD." + mapColumnName("ifm_ingrd_id") +
                        " limit 1) = 0; delete from notes where " + mapColumnName("notes_rowid") + " = OLD." +
                        mapColumnName("ifm_notesrow") + "; end;");

                db.execSQL("drop trigger if exists ifm_food_upd_trg;");
                db.execSQL("create trigger ifm_food_upd_trg after update of " +
                        mapColumnName("ifm_ingrd_id") + " on ingrd_food_map for each row begin " +
                        "delete from ingredient where _id = OLD." + mapColumnName("ifm_ingrd_id") +
                        " and (select count(*) from ingrd_food_map where " +
                        mapColumnName("ifm_ingrd_id") + " = OLD." + mapColumnName("ifm_ingrd_id") +
                        " limit 1) = 0; " +
                        "end;");

                db.execSQL("drop table " + table_name + ";");

                db.execSQL("drop view if exists search;");

            }
            else if(newVersion == DATABASE_VERSION + 1)
            {
                // Add detected time zone column without computing values for it
                StringBuilder sb = new StringBuilder();
                sb.append("alter table ").append(ENTRY_TABLE).append(" add column ")
                  .append(mapColumnName("display_tz")).append(" text not null default '")
                  .append(TimeZone.getDefault().getID()).append("';");
                // Existing entries receive the device's zone at upgrade time as their display
                // zone.
                db.execSQL(sb.toString());
            }

        }

        /**
         * Tables are created only if missing, so their rows persist until importFile's preview
         * clears them, while temp_notes is always dropped and recreated. Unlike the main schema,
         * there are no triggers and only one index.
         */
        private void createTempTables(SQLiteDatabase db)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("create table if not exists temp_entry (").append(mapColumnName("temp_entry__id")).append(" integer primary key autoincrement, ")
              .append(mapColumnName("temp_entry_time")).append(" integer not null,")
              .append(mapColumnName("temp_display_tz")).append(" text not null,")
              .append(mapColumnName("temp_entry_notesrow")).append(" integer not null, ")
              .append(mapColumnName("temp_entry_mergeflag")).append(" integer );");
            db.execSQL(sb.toString());

            db.execSQL("create table if not exists temp_food (" + mapColumnName("temp_food__id") +
                    " integer primary key autoincrement, " + mapColumnName("temp_food_calories") +
                    " integer," + mapColumnName("temp_food_notesrow") + " integer not null," +
                    mapColumnName("temp_food_autoadd") + " boolean not null, " +
                    mapColumnName("temp_food_food") + " text not null, " +
                    mapColumnName("tempfood_mergeflag") + " integer );");

            db.execSQL("create table if not exists temp_entryfood (" + mapColumnName("temp_entryfood__id") +
                    " integer primary key autoincrement, " + mapColumnName("temp_entryfood_entry_id") +
                    " integer not null, " + mapColumnName("temp_entryfood_food_id") + " integer not null, " +
                    mapColumnName("temp_entryfood_notesrow") + " integer not null," +
                    mapColumnName("temp_entryfood_servings") + " real default 1," +
                    "foreign key (" + mapColumnName("temp_entryfood_entry_id") + ") references " +
                    "temp_entry(" + mapColumnName("temp_entry__id") + ")," +
                    "foreign key (" + mapColumnName("temp_entryfood_food_id") + ") references " +
                    "temp_food(" + mapColumnName("temp_food__id") + "));");

            db.execSQL("create index if not exists temp_entryfood_entry_idx on temp_entryfood(" + mapColumnName("temp_entryfood_entry_id") + ");");

            db.execSQL("create table if not exists temp_ingredient (" + mapColumnName("temp_ingrd__id") +
                    " integer primary key autoincrement, " + mapColumnName("temp_ingrd_ingrd") +
                    " text not null);");

            db.execSQL("create table if not exists temp_ingrd_food_map (" + mapColumnName("temp_ifm_food_id") +
                    " integer not null," + mapColumnName("temp_ifm_ingrd_id") + " integer not null," +
                    mapColumnName("temp_ifm_notesrow") + " integer not null," +
                    "primary key (" + mapColumnName("temp_ifm_food_id") + "," + mapColumnName("temp_ifm_ingrd_id") + ")," +
                    "foreign key (" + mapColumnName("temp_ifm_food_id") + ") references temp_food(" + mapColumnName("temp_food__id") + ")," +
                    "foreign key (" + mapColumnName("temp_ifm_ingrd_id") + ") references temp_ingredient(" + mapColumnName("temp_ingrd__id") + "));");

            // create temporary notes table
            db.execSQL("drop table if exists temp_notes");
            db.execSQL("create virtual table temp_notes using fts3();");

        }

        /**
         * temp_entryfood goes before the tables it references, and each drop ignores a table that
         * is already gone.
         */
        private void dropTempTables(SQLiteDatabase db)
        {
            db.execSQL("drop index if exists temp_entryfood_entry_idx");
            db.execSQL("drop table if exists temp_entryfood");

            db.execSQL("drop table if exists temp_entry");
            db.execSQL("drop table if exists temp_ingrd_food_map");
            db.execSQL("drop table if exists temp_food");
            db.execSQL("drop table if exists temp_ingredient");
            db.execSQL("drop table if exists temp_notes");
        }
    }
}
