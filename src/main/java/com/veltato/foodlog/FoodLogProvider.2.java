package com.veltato.foodlog;

import android.content.ContentProvider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import app.foodlog.data.ReturnCodeCursor;
import java.util.HashMap;

/**
 * Implements a content provider for the food log data that exports the data as a set of tables 
 * that combine the fields of the underlying tables into one set of fields.
 * 
 * This class also implements an internal command set for dumping, importing and merging the database.
 */
public class FoodLogProvider extends ContentProvider {
	
	public static final String TAG = "FoodLogProvider";
	
	public DatabaseHelper dbHelper;
	
	public static UriMatcher uriMatcher;
	
	public static Uri ENTRY_URI;
	public static Uri TEMPENTRY_URI;
	public static Uri ENTRYFOOD_URI;
	public static Uri ENTRYFOOD_COUNT_URI;
	public static Uri FOOD_URI;
	public static Uri TEMPFOOD_URI;
	public static Uri INGREDIENT_URI;
	public static Uri FOODINGRD_URI;
	public static Uri DUMPDB_URI;
	public static Uri IMPORTDB_URI;
	public static Uri IMPORTDB_CREATED_URI;
	public static Uri BULKENTRYDEL_URI;
	public static Uri MERGEDB_URI;
	
	public CsvImporter importer = null;
	public MatrixCursor cursor = null;
	public String lastSelection = null;
	
	public static final String ENTRYFOOD_ID_COLUMN = "entryfood__id";
	public static final String DB_ID_COLUMN = "db_id";
	public static final String DISPLAY_TZ_COLUMN = "display_tz";

	public static ImportState[] PREFERENCE_MAPPINGS;
	
	public static final String DEV_NULL_PATH = "/dev/null";
	
	public static final Integer BOXED_THREE = Integer.valueOf(3);
	
	/** Map for resolving column names from the query-table names to the underlying database names. */
	public static final HashMap<String, String> COLUMN_MAP = new HashMap<String, String>();
	
	public static class ImportState {
		public int columnIndex;
		public int index;
		public boolean isString;
		
		public ImportState(final int columnIndex, final int index, final boolean isString) {
			this.columnIndex = columnIndex;
			this.index = index;
			this.isString = isString;
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onCreate() {
		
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
		
		// Setup the URI matcher.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(author, "entry", 2);
		uriMatcher.addURI(author, "entry/#", 1);
		uriMatcher.addURI(author, "tempentry/#", 16);
		uriMatcher.addURI(author, "entryfood", 4);
		uriMatcher.addURI(author, "entryfood/#", 3);
		uriMatcher.addURI(author, "entryfood/count", 5);
		uriMatcher.addURI(author, "food", 7);
		uriMatcher.addURI(author, "food/#", 6);
		uriMatcher.addURI(author, "tempfood/#", 17);
		uriMatcher.addURI(author, "ingredient", 9);
		uriMatcher.addURI(author, "ingredient/#", 8);
		uriMatcher.addURI(author, "foodingrd", 10);
		uriMatcher.addURI(author, "importdb/created", 18);
		uriMatcher.addURI(author, "importdb", 19);
		uriMatcher.addURI(author, "dumpdb", 20);
		uriMatcher.addURI(author, "bulkentrydel", 21);
		uriMatcher.addURI(author, "mergedb", 25);
		
		// Setup the preference mappings.
		PREFERENCE_MAPPINGS = new ImportState[3];
		PREFERENCE_MAPPINGS[0] = new ImportState(R.string.normal_cal_pref_title, R.string.normal_cal_pref_key, true);
		PREFERENCE_MAPPINGS[1] = new ImportState(R.string.high_cal_pref_title, R.string.high_cal_pref_key, true);
		PREFERENCE_MAPPINGS[2] = new ImportState(R.string.hide_tz_pref_title, R.string.hide_tz_pref_key, false);
		
		// Setup the database and import support.
		dbHelper = new DatabaseHelper(getContext(), "foodlog.db", null, 3);

		importer = new CsvImporter();
		
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
		SQLiteDatabase db = null;
		
		SQLiteQueryBuilder queryBuilder = null;
		
		String resolvedColumnName;
		
		String[] columns = projection;
		
		Cursor cursor = null;
		
		
		// Match the URI and set up the SQLite query builder object for the specific type of query detected.
		// The dump and import commands (dumpdb, importdb) don't use the database here.
		if (uriMatcher.match(uri) != 20 && uriMatcher.match(uri) != 19) {
			db = dbHelper.getReadableDatabase();
			queryBuilder = new SQLiteQueryBuilder();
		}
		String grouping = null;
		switch (uriMatcher.match(uri)) {
		case 1: // entry/#
		case 2: // entry
			// Query the entry table.  When calorie or food-count columns are requested, join
			// the entryfood (and food) tables and group by entry.
			boolean needCalorie = false, needNotes = false, needNumfoods = false;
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
			if (needNotes) { queryBuilder.setTables(queryBuilder.getTables() + ", notes"); queryBuilder.appendWhere(entry_notes_ref_col + " = " + base_rowid_col); }
			if (uriMatcher.match(uri) == 1) {
				if (needNotes) queryBuilder.appendWhere(" AND ");
				queryBuilder.appendWhere(COLUMN_MAP.get("entry__id") + " = " + uri.getPathSegments().get(1));
			}
			break;
			
		case 16: // tempentry/#
			String temp_entry_notes = COLUMN_MAP.get("temp_entry_notes"), temp_entryfood_notes = COLUMN_MAP.get("temp_entryfood_notes");
			String temp_entry_notes_name = temp_entry_notes.substring(0, temp_entry_notes.indexOf("."));
			String temp_entryfood_notes_name = temp_entryfood_notes.substring(0, temp_entryfood_notes.indexOf("."));
			String temp_entry_id = COLUMN_MAP.get("temp_entry__id"), temp_foodref_entry_id = COLUMN_MAP.get("temp_entryfood_entry_id"), 
				   temp_entryfood_ref_food_id = COLUMN_MAP.get("temp_entryfood_food_id"), 
				   temp_food_id = COLUMN_MAP.get("temp_food__id"), 
				   temp_entry_notes_ref = COLUMN_MAP.get("temp_entry_notesrow");
			String temp_entryfood_notes_ref = COLUMN_MAP.get("temp_entryfood_notesrow");
			String temp_entry_notes_rowid = temp_entry_notes_name + "." + columnName("temp_notes_rowid");
			String base_table = "temp_entry left outer join temp_entryfood on " + temp_entry_id + " = " + temp_foodref_entry_id +
			                    " left outer join temp_food on " + temp_entryfood_ref_food_id + " = " + temp_food_id +
			                    " left outer join temp_notes " + temp_entryfood_notes_name + " on " + temp_entryfood_notes_ref + " = " + temp_entryfood_notes_name + "." + columnName("temp_notes_rowid");
			queryBuilder.setTables(base_table);
			queryBuilder.setTables(queryBuilder.getTables() + ", temp_notes " + temp_entry_notes_name); queryBuilder.appendWhere(temp_entry_notes_ref + " = " + temp_entry_notes_rowid);
			queryBuilder.appendWhere(" AND "); queryBuilder.appendWhere(temp_entry_id + " = " + uri.getPathSegments().get(1));
			break;
			
		case 4: // entryfood
		case 3: // entryfood/#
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
			if (needFood) { 
				queryBuilder.setTables("entryfood, food");
				queryBuilder.appendWhere(entryfood_foodref_col + " = " + food_id_col);
			}
			else queryBuilder.setTables("entryfood");
			if (needNotes) { queryBuilder.setTables(queryBuilder.getTables() + ", notes"); if (needFood) queryBuilder.appendWhere(" AND "); 
			queryBuilder.appendWhere(entry_notes_ref_col + " = " + base_rowid_col); }
			if (uriMatcher.match(uri) == 3) { 
				if (needFood || needNotes) queryBuilder.appendWhere(" AND ");
				queryBuilder.appendWhere(entry_id_col + " = " + uri.getPathSegments().get(1));
			}
			break;
			
		case 5: // entryfood/count
			queryBuilder.setTables("entryfood");
			if ((projection != null) && (projection.length == 1) && (projection[0].equals("count"))) columns = projection;
			else columns = new String[] { "count" };
			break;
			
		case 6: // food/#
		case 7: // food
			needNotes = false;
			for (String column : projection) {
				if (column.equals("food_notes")) needNotes = true;
			}
			if (needNotes) {
				queryBuilder.setTables("food, notes");
				queryBuilder.appendWhere(COLUMN_MAP.get("food_notesrow") + " = " + COLUMN_MAP.get("notes_rowid"));
			}
			else queryBuilder.setTables("food");
			if (uriMatcher.match(uri) == 6) {
				  if (needNotes) queryBuilder.appendWhere(" AND ");
				  queryBuilder.appendWhere(COLUMN_MAP.get("food__id") + " = " + uri.getPathSegments().get(1));
			}
			break;

		case 17: // tempfood/#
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

		case 10: // foodingrd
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

		case 8: // ingredient/#
		case 9: // ingredient
			needFood = false;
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
				queryBuilder.appendWhere(" AND " + COLUMN_MAP.get("ifm_notesrow") + " = " +
						COLUMN_MAP.get("notes_rowid"));
			}
			if (uriMatcher.match(uri) == 8) {
				  if (needFood || ingrd_food_id || needNotes) queryBuilder.appendWhere(" AND ");
				  queryBuilder.appendWhere(ingrd_table_id + " = " + uri.getPathSegments().get(1));
			}
			break;

		case 18: // importdb/created
			if ((selectionArgs != null) && (selectionArgs.length != 0)) {
				if (selectionArgs.length == 1)
					return new ReturnCodeCursor(importer.parseId(selectionArgs[0]));
				else
					return new ReturnCodeCursor(-5L);
			}
			else
				return new ReturnCodeCursor(-1L);
			
		case 19: // importdb
			int returnValue;
			if ((selectionArgs != null) && (selectionArgs.length != 0)) {
				if (selectionArgs.length == 1)
					returnValue = importer.resolveFlag(selectionArgs[0], false);
				else
					returnValue = -5;
			}
			else {
				returnValue = -1;
			}
			return new ReturnCodeCursor(returnValue);
			
		case 20: // dumpdb
			if ((selectionArgs != null) && (selectionArgs.length != 0)) {
				if (selectionArgs.length > 2) returnValue = 6;
				else if (selectionArgs.length == 2) returnValue = importer.indexOfColumn(selectionArgs[0], selectionArgs[1]);
				else returnValue = importer.indexOfColumn(selectionArgs[0], null);
			} else
				returnValue = 1;
			return new ReturnCodeCursor(returnValue);
			
		case 25: // mergedb
		    MatrixCursor outputCursor;
		    if ((selectionArgs != null) && (selectionArgs.length != 0)) {
		        if (selectionArgs.length == 3) {
		            // Reuse the cached cursor when the same selection is requested again.
		            if ((lastSelection != null) && (selectionArgs[2] != null) &&
		                lastSelection.equals(selectionArgs[2]) &&
		                (this.cursor != null) && !(selectionArgs[0].equals(DEV_NULL_PATH)))
		                outputCursor = this.cursor;
		            else {
		                outputCursor = new MatrixCursor(new String[] { "csv_id", "food_entry", DB_ID_COLUMN });
		                boolean returnFields = Integer.valueOf(selectionArgs[1]) == 1;
		                if (returnFields)
		                    importer.fillCursor(selectionArgs[0], outputCursor);
		                else
		                    importer.appendRow(selectionArgs[0], outputCursor);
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
			
		default:
			Log.w(TAG, "invalid URI: " + uri);
			return null;
		}	
		
		// Expand aliased columns for SQLite.
		String[] newTableColumns = new String[columns.length];
		int elementCount = 0;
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
		cursor = queryBuilder.query(db, newTableColumns, selection, selectionArgs, grouping, null, sortOrder);

		// Make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}
	
}
