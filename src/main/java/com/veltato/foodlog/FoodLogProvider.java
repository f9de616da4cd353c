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

import java.util.HashMap;

/**
 * Content provider for the food log tables. Each request is dispatched on its uriMatcher code, and
 * caller selections go through resolveColumns before they reach SQL. Public column keys such as
 * "entry__id" stand for the qualified names held in COLUMN_MAP, such as "entry._id".
 */
public class FoodLogProvider extends ContentProvider {
  public static final String TAG = "FoodLogProvider";

  public static final String DEV_NULL_PATH = "/dev/null";

  public static final String OUTFILE_PARAM = "outfile";
  public static final String OVERWRITE_PARAM = "overwrite";

  public static final String INFILE_PARAM = "infile";

  // URI match codes
  public static final int ENTRY_ITEM_CODE = 1;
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
   * These values repeat other numbers. SPECIAL_CODE_2 to _6 equal the match codes 2 to 6 above,
   * and SPECIAL_CODE_7 equals SPECIAL_CODE_0. Two equal constants cannot both be case labels in
   * one switch, and a matched int cannot tell them apart.
   */
  public static final int SPECIAL_CODE_0 = 0;
  public static final int SPECIAL_CODE_2 = 2;
  public static final int SPECIAL_CODE_3 = 3;
  public static final int SPECIAL_CODE_4 = 4;
  public static final int SPECIAL_CODE_5 = 5;
  public static final int SPECIAL_CODE_6 = 6;
  public static final int SPECIAL_CODE_7 = 0;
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
  public static final int TEMPFOOD_CODE = 17;
  public static final int IMPORTDB_CREATED_CODE = 18;
  public static final int IMPORTDB_CODE = 19;
  public static final int DUMPDB_CODE = 20;
  public static final int ENTRY_BULK_CODE = 21;

  public static final int MISC_CODE = 25;

  public static final int VERSION_ONE = 1;

  public static final Integer INTEGER_ONE = 1;
  public static final Integer INTEGER_TWO = 2;
  public static final Integer INTEGER_THREE = 3;
  public static final Integer INTEGER_FOUR = 4;

  /**
   * This stays null until it is assigned. Until then, delete, insert and getType throw
   * NullPointerException when they call match on it.
   */
  public static UriMatcher uriMatcher = null;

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

  public static final String FK_ON_PRAGMA  = "pragma foreign_keys = on";
  public static final String FK_OFF_PRAGMA = "pragma foreign_keys = off";

  // entry table
  public static final String ENTRY_ID_COLUMN       = "entry__id";
  public static final String ENTRY_TIME_COLUMN     = "entry_time";
  public static final String DISPLAY_TZ_COLUMN     = "display_tz";
  public static final String ENTRY_NOTESROW_COLUMN = "entry_notesrow";

  public static final String ENTRY_NOTES           = "entry_notes";

  public static final String ENTRY_CALORIES_COLUMN = "entry_calories";
  // false if any food of the entry has no calories
  public static final String ENTRY_CALORIES_VALID_COLUMN = "entry_calories_valid";

  public static final String ENTRY_NUMFOODS_COLUMN = "entry_numfoods"; // the number of foods in the entry

  // entryfood table
  public static final String ENTRYFOOD_ID_COLUMN         = "entryfood__id";
  public static final String ENTRYFOOD_ENTRY_ID_COLUMN   = "entryfood_entry_id";
  public static final String ENTRYFOOD_FOOD_ID_COLUMN    = "entryfood_food_id";
  public static final String ENTRYFOOD_FOOD_COLUMN    = "entryfood_food";

  public static final String ENTRYFOOD_CALORIES_COLUMN    = "entryfood_calories";

  public static final String ENTRYFOOD_NOTESROW_COLUMN = "entryfood_notesrow";
  public static final String ENTRYFOOD_SERVINGS_COLUMN   = "entryfood_servings";

  public static final String ENTRYFOOD_NOTES_COLUMN      = "entryfood_notes";

  public static final String COUNT_COLUMN                = "count";

  public static final String DB_ID_COLUMN                = "db_id";
  public static final String CSV_ID                      = "csv_id";

  public static final String FOOD_ENTRY                  = "food_entry";

  // food table
  public static final String FOOD_ID_COLUMN       = "food__id";
  public static final String FOOD_FOOD_COLUMN     = "food_food";
  public static final String FOOD_CALORIES_COLUMN = "food_calories";
  public static final String FOOD_AUTOADD_COLUMN  = "food_autoadd";

  public static final String FOOD_NOTESROW_COLUMN = "food_notesrow";
  public static final String FOOD_NOTES_COLUMN    = "food_notes";

  // ingredient table
  public static final String INGRD_ID_COLUMN   = "ingrd__id";
  public static final String INGRD_FOOD_COLUMN = "ingrd_food";

  public static final String INGRD_FOOD_ID_COLUMN = "ingrd_food_id";
  public static final String INGRD_NOTES_COLUMN   = "ingrd_notes";
  public static final String INGRD_INGRD_COLUMN   = "ingrd_ingrd";

  // table relating ingredients and foods
  public static final String IFM_FOOD_ID_COLUMN    = "ifm_food_id";
  public static final String IFM_FOOD_COLUMN       = "ifm_food";
  public static final String IFM_INGRD_ID_COLUMN   = "ifm_ingrd_id";
  public static final String IFM_INGRD_COLUMN      = "ifm_ingrd";
  public static final String IFM_NOTESROW_COLUMN   = "ifm_notesrow";
  public static final String IFM_NOTES_COLUMN      = "ifm_notes";

  //
  // Temp Entry
  //
  public static final String TEMP_ENTRY_ID_COLUMN = "temp_entry__id";
  public static final String TEMP_ENTRY_TIME_COLUMN = "temp_entry_time";
  public static final String TEMP_ENTRY_DISPLAY_TZ_COLUMN = "temp_display_tz";
  public static final String TEMP_ENTRY_NOTES_COLUMN = "temp_entry_notes";
  public static final String TEMP_ENTRY_NOTESROW_COLUMN = "temp_entry_notesrow";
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

  public static final String NOTES_ROWID_COLUMN = "notes_rowid";
  public static final String NOTES_CONTENT_COLUMN = "notes_content";

  // temp notes table columns
  public static final String TEMP_NOTES_ROWID_COLUMN   = "temp_notes_rowid";
  public static final String TEMP_NOTES_CONTENT_COLUMN = "temp_notes_content";

  public static final String TEMP_PREFS_NAME = "temp_prefs";

  /**
   * This is null until assigned; nothing in this class fills it.
   */
  public static ImportState[] PREFERENCE_MAPPINGS;

  // map of basic column names (those without a table name) (eg "entry__id")
  // to the appropriate select clause column name (eg "entry._id")
  public static final HashMap<String, String> COLUMN_MAP = new HashMap<String, String>();
  static
  {
    // The entry table aliases
    COLUMN_MAP.put(ENTRY_ID_COLUMN,       "entry._id");
    COLUMN_MAP.put(ENTRY_TIME_COLUMN,     "entry.time");
    COLUMN_MAP.put(DISPLAY_TZ_COLUMN,     "entry.display_tz");
    COLUMN_MAP.put(ENTRY_NOTESROW_COLUMN, "entry.notesrow");
    COLUMN_MAP.put(ENTRY_NOTES,           "notes.content");
    // This is an aggregate, so without grouping it collapses the result to one row. A food with no
    // calories adds 0. For example, 100 calories at 2 servings plus a food with null calories at 1
    // serving gives 200.
    COLUMN_MAP.put(ENTRY_CALORIES_COLUMN, 
                   "sum(ifnull(food.calories,0)*entryfood.servings)");
    // For the same two rows, count(food.calories) is 1 and count(entryfood.entry_id) is 2, so the
    // flag is false.
    COLUMN_MAP.put(ENTRY_CALORIES_VALID_COLUMN, 
                   "count(food.calories) == count(entryfood.entry_id)");
    COLUMN_MAP.put(ENTRY_NUMFOODS_COLUMN, "count(entryfood.entry_id)");
    // entryfood aliases
    COLUMN_MAP.put(ENTRYFOOD_ID_COLUMN,         "entryfood._id");
    COLUMN_MAP.put(ENTRYFOOD_ENTRY_ID_COLUMN,   "entryfood.entry_id");
    COLUMN_MAP.put(ENTRYFOOD_FOOD_ID_COLUMN,    "entryfood.food_id");
    // Several keys resolve to the same column, e.g. food.food or notes.content. Selecting two of
    // them in one join reads that one column twice.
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
    COLUMN_MAP.put(TEMP_ENTRY_NOTES_COLUMN,     "temp_entry_notes.content");
    COLUMN_MAP.put(TEMP_ENTRY_NOTESROW_COLUMN,  "temp_entry.notesrow");
    COLUMN_MAP.put(TEMP_ENTRY_MERGEFLAG_COLUMN, "temp_entry.mergeflag");

    // temp entryfood columns
    COLUMN_MAP.put(TEMP_ENTRYFOOD_ID_COLUMN,         "temp_entryfood._id");
    COLUMN_MAP.put(TEMP_ENTRYFOOD_ENTRY_ID_COLUMN,   "temp_entryfood.entry_id");
    COLUMN_MAP.put(TEMP_ENTRYFOOD_FOOD_ID_COLUMN,    "temp_entryfood.food_id");
    COLUMN_MAP.put(TEMP_ENTRYFOOD_FOOD_COLUMN,       "temp_food.food");
    COLUMN_MAP.put(TEMP_ENTRYFOOD_CALORIES_COLUMN,   "temp_food.calories");
    COLUMN_MAP.put(TEMP_ENTRYFOOD_NOTES_COLUMN,      "temp_entryfood_notes.content");
    COLUMN_MAP.put(TEMP_ENTRYFOOD_NOTESROW_COLUMN,   "temp_entryfood.notesrow");
    COLUMN_MAP.put(TEMP_ENTRYFOOD_SERVINGS_COLUMN,   "temp_entryfood.servings");

    // temp food columns
    COLUMN_MAP.put(TEMP_FOOD_ID_COLUMN,        "temp_food._id");
    COLUMN_MAP.put(TEMP_FOOD_FOOD_COLUMN,      "temp_food.food");
    COLUMN_MAP.put(TEMP_FOOD_CALORIES_COLUMN,  "temp_food.calories");
    COLUMN_MAP.put(TEMP_FOOD_NOTESROW_COLUMN,  "temp_food.notesrow");
    COLUMN_MAP.put(TEMP_FOOD_NOTES_COLUMN,     "temp_food_notes.content");
    COLUMN_MAP.put(TEMP_FOOD_AUTOADD_COLUMN,   "temp_food.autoadd");
    // This key is "tempfood_mergeflag", without the underscore the other temp_food keys have, so
    // look it up only through the constant.
    COLUMN_MAP.put(TEMP_FOOD_MERGEFLAG_COLUMN,   "temp_food.mergeflag");

    // temp ingredient-food-map columns
    COLUMN_MAP.put(TEMP_IFM_FOOD_ID_COLUMN,  "temp_ingrd_food_map.food_id");
    COLUMN_MAP.put(TEMP_IFM_FOOD_COLUMN,     "temp_food.food");
    COLUMN_MAP.put(TEMP_IFM_INGRD_ID_COLUMN, "temp_ingrd_food_map.ingrd_id");
    COLUMN_MAP.put(TEMP_IFM_INGRD_COLUMN,    "temp_ingredient.ingredient");
    COLUMN_MAP.put(TEMP_IFM_NOTESROW_COLUMN, "temp_ingrd_food_map.notesrow");
    COLUMN_MAP.put(TEMP_IFM_NOTES_COLUMN,    "temp_ifm_notes.content");

    // temp ingredient columns
    COLUMN_MAP.put(TEMP_INGRD_ID_COLUMN, "temp_ingredient._id");
    COLUMN_MAP.put(TEMP_INGRD_INGRD_COLUMN, "temp_ingredient.ingredient");

    // temp import notes
    COLUMN_MAP.put(TEMP_NOTES_ROWID_COLUMN, "temp_notes.rowid");
    COLUMN_MAP.put(TEMP_NOTES_CONTENT_COLUMN, "temp_notes.content");
  };

  public DatabaseHelper dbHelper;

  public MatrixCursor cursor = null;

  public String lastSelection = null;

  public CsvImporter importer = null;

  public static String mapColumnName(String columnName) {
    return FoodLogProvider.columnName(columnName);
  }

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
   * Builds a new array with first placed ahead of rest; a null or empty rest gives a one-element
   * array. For example, ("7", ["100"]) gives ["7", "100"].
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
   * For example, "entry._id" gives "_id", and "count(*)" has no period (indexOf returns -1), so it
   * comes back whole.
   */
  public static String stripTablePrefix(String columnName) {
    // everything after the first period, or the whole name if there is none
    return columnName.substring(columnName.indexOf('.')+1);
  }

  /**
   * Deletes by matched code and notifies observers of uri. Unknown codes throw before anything is
   * deleted.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int code = uriMatcher.match(uri);
    db.execSQL(FK_ON_PRAGMA);

    int count = 0;
    switch (code) {

      case ENTRY_ITEM_CODE:
        // For item URIs, path segment 1 holds the row id.
        String rowId = uri.getPathSegments().get(1);
        String whereClause = COLUMN_MAP.get(ENTRY_ID_COLUMN) + " = ?";
        if (!TextUtils.isEmpty(selection)) {
          whereClause = whereClause + " AND " + resolveColumns(selection);
        }
        // The id's "?" comes first in the clause, so the id must be first in the args. For
        // example, selection "entry_time > ?" with ["100"] on .../entry/7 binds ["7", "100"].
        count = db.delete("entry", whereClause, prependArg(rowId, selectionArgs));
        break;

      case ENTRY_DIR_CODE:
        // An empty selection reaches SQLiteDatabase.delete as an empty where clause, which deletes
        // every row.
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
        count = db.delete("entryfood", resolveColumns(selection), selectionArgs);
        break;

      case FOOD_ITEM_CODE:
        rowId = uri.getPathSegments().get(1);
        whereClause = COLUMN_MAP.get(FOOD_ID_COLUMN) + " = ?";
        if (!TextUtils.isEmpty(selection)) {
          whereClause = whereClause + " AND " + resolveColumns(selection);
        }
        count = db.delete("food", whereClause, prependArg(rowId, selectionArgs));
        break;

      case FOODINGRD_DIR_CODE:
        // Unlike the other directory codes, this one refuses to delete without criteria.
        if (TextUtils.isEmpty(selection)) {
          throw new IllegalArgumentException("No criteria to delete from URI " + uri);
        }
        count = db.delete("ingrd_food_map", resolveColumns(selection), selectionArgs);
        break;

      case ENTRY_BULK_CODE:
        // With no selection nothing is deleted and count stays 0, but observers are still
        // notified.
        if (TextUtils.isEmpty(selection)) {
          break;
        }
        // delete the selected entries together with their entryfood rows
        db.beginTransaction();

        try {
          String resolvedSelection = resolveColumns(selection);
          // The entryfood rows go first so that no child rows remain once their entry is deleted.
          // The same selection appears in both statements, so the same selectionArgs bind to each.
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

    // This is reached only by matched codes and always notifies the uri as given, even when count
    // is 0.
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  @Override
  public String getType(Uri uri) {
    // MIME types embed the authority read from resources, e.g.
    // "vnd.android.cursor.dir/vnd.<authority>.entry".
    String type = getContext().getResources().getString(R.string.provider_authority);
    String codedType;
    switch (uriMatcher.match(uri)) {
      case ENTRY_ITEM_CODE  : // id into the Entry table 
        codedType = "vnd.android.cursor.item/vnd." + type + ".entry";
        break;
      case ENTRY_DIR_CODE  : // entire Entry table
        codedType = "vnd.android.cursor.dir/vnd." + type + ".entry";
        break;
      case ENTRYFOOD_ITEM_CODE  : // id into the EntryFood table 
        codedType = "vnd.android.cursor.item/vnd." + type + ".entryfood";
        break;
      case ENTRYFOOD_DIR_CODE  : // entire EntryFood table
        codedType = "vnd.android.cursor.dir/vnd." + type + ".entryfood";
        break;
      // A count yields one row, so it gets an item type, not a dir type.
      case ENTRYFOOD_COUNT_CODE  : // count of the EntryFood table
        codedType = "vnd.android.cursor.item/vnd." + type + ".entryfood.count";
        break;

      case FOOD_ITEM_CODE  : // id into the Food table
        codedType = "vnd.android.cursor.item/vnd." + type + ".food"; 
        break;
      case FOOD_DIR_CODE  : // entire Food table
        codedType = "vnd.android.cursor.dir/vnd." + type + ".food";
        break;
      case INGREDIENT_ITEM_CODE  : // id into the Ingredient table
        codedType = "vnd.android.cursor.item/vnd." + type + ".ingredient";
        break;
      case INGREDIENT_DIR_CODE  : // entire Ingredient table
        codedType = "vnd.android.cursor.dir/vnd." + type + ".ingredient";
        break;
      case FOODINGRD_DIR_CODE  : // entire ingredient-food map table
        codedType = "vnd.android.cursor.dir/vnd." + type + ".foodingrd";
        break;

      case TEMPENTRY_CODE  : // temp entry table row
        codedType = "vnd.android.cursor.item/vnd." + type + ".tempentry";
        break;
      case TEMPFOOD_CODE  : // temp food table row
        codedType = "vnd.android.cursor.item/vnd." + type + ".tempfood";
        break;
      case IMPORTDB_CODE  :
        codedType = "vnd.android.cursor.item/vnd." + type + ".importdb";
        break;
      case IMPORTDB_CREATED_CODE  :
        codedType = "vnd.android.cursor.item/vnd." + type + ".importdb.created";
        break;
      case DUMPDB_CODE  :
        codedType = "vnd.android.cursor.item/vnd." + type + ".dumpdb";
        break;


      default: 
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    return codedType;
  }

  /**
   * Inserts for the directory codes only. Any other code, or an insert that fails, ends in
   * SQLException.
   */
  @Override
  public Uri insert(Uri uri, ContentValues initialValues) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int code = uriMatcher.match(uri);
    // The values are converted once here, and every branch uses the converted set, never
    // initialValues.
    ContentValues values = convertValues(initialValues, true);

    Uri itemUri = null;
    db.execSQL(FK_ON_PRAGMA);

    if (code == ENTRY_DIR_CODE) {
      db.beginTransaction();
      try {
        long rowId = insertEntry(db, values);
        // SQLiteDatabase.insert returns -1 on failure. The transaction commits only for a positive
        // id; otherwise endTransaction rolls it back.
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
      // This is a single insert with no explicit transaction, unlike the other branches.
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


    // itemUri is null here when the code matched no branch or its insert returned no positive id.
    if (itemUri == null) {
      throw new SQLException("Error inserting data for uri " + uri);
    }
    return itemUri;
  }

  public static class ImportState {
    public int inCode;
    public int columnCode;
    public boolean treatAsCallStatement;

    public ImportState(int inCode, int columnCode, boolean treatAsCallStatement) {
      this.inCode = inCode;
      this.columnCode = columnCode;
      this.treatAsCallStatement = treatAsCallStatement;
    }
  }
}
