package com.veltato.foodlog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

public class FoodLogProvider extends ContentProvider {

	public static final String DISPLAY_TZ_COLUMN = "display_tz";
	public static final String NOTES_CONTENT_COLUMN = "notes_content";
	public static final String FOOD_ENTRY_COLUMN = "food_entry";
	public static final String TAG = "FoodLogProvider";
	public static Uri FOOD_URI;
	public static Uri ENTRY_URI;
	public static Uri ENTRY_FOOD_URI;
	public static Uri ENTRYFOOD_COUNT_URI;
	public static Uri NOTES_URI;
	public static Uri ENTRIES_URI;
	public static Uri INGREDIENT_FOOD_URI;
	public static final int VERSION_ONE = 1;
	public static final Integer DB_VERSION = 3;

	/* Maps column keys to their qualified column names */
	public static final HashMap<String, String> COLUMN_MAP = new HashMap<String, String>();

	public DatabaseHelper dbHelper;
	public MatrixCursor cachedCursor = null;
	public String cachedPath = null;
	public CsvImporter csvImporter = null;

	private int updateEntry(final SQLiteDatabase db, long rowId, final ContentValues values, String selection, final String[] selectionArgs) {
		final String entryNotes;
		String whereClause;
		int retval;
		try {
			// The caller's ContentValues is changed. The notes key is taken out before db.update
			// and written through setNoteContent instead.
			entryNotes = values.getAsString(columnName("entry_notes"));
			if (entryNotes != null)
				values.remove(columnName("entry_notes"));
			// The row id is inlined, so selectionArgs bind only to the '?' marks in selection. The
			// same whereClause is reused for the notes so that both writes target the same rows.
			String idClause = columnName("entry__id") + " = " + rowId;
			whereClause = !TextUtils.isEmpty(selection) ? idClause + " AND " + resolveColumns(selection) : idClause;
			retval = db.update("entry", values, whereClause, selectionArgs);
			if (entryNotes != null)
				retval = setNoteContent(db, entryNotes, "entry", columnName("entry_notesrow"), whereClause, selectionArgs);
		} catch (Exception e) {
			Log.e(TAG, "Error updating entry", e);
			// Any failure is reported as -1 rather than thrown.
			retval = -1;
		}
		return retval;
	}

	/* Replaces each placeholder such as ENTRY_IDS_WITH_FOODS(?, ?) with a subquery taking one argument per '?' */
	public static String expandPlaceholders(String strQuery) {
		int nStart;
		String strBefore, strAfter;

		while ((nStart = strQuery.indexOf("ENTRY_IDS_WITH_FOODS")) >= 0) {
			// The offset is the length of the placeholder name, so the scan for '?' starts right
			// after the name and ends at the first ')'. A nested parenthesis inside the argument
			// list ends the scan early. The later loops use 25, 26, 20 and 19 for the same reason.
			int nOpenParen = nStart + 20, nCloseParen = strQuery.indexOf(')', nOpenParen);
			// Without a closing parenthesis this loop stops, and this placeholder and any later
			// ones with the same name stay in the query unexpanded.
			if (nCloseParen == -1)
				break;
			int nArguments = 0;
			for (int i = nOpenParen; i < nCloseParen; i++)
				if (strQuery.charAt(i) == '?')
					nArguments++;
			// The one character just before the name is dropped along with the placeholder, so a
			// placeholder needs at least one character ahead of it.
			strBefore = strQuery.substring(0, nStart - 1);
			strAfter = strQuery.substring(nCloseParen + 1);
			strQuery = strBefore + buildFoodEntryIdsQuery(nArguments) + strAfter;
		}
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
			strQuery = strBefore + foodIdsForIngredients(nArguments) + strAfter;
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
			strQuery = strBefore + entryIdsWithNotes(nArguments) + strAfter;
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
			strQuery = strBefore + foodIdsWithNotes(nArguments) + strAfter;
		}
		return strQuery;
	}

	private int updateEntryFood(SQLiteDatabase db, final ContentValues values
			, final String selection, final String[] selectionArgs) {
		try {
			String entryFoodNotes = values.getAsString(columnName("entry_notes"));
			String strFood = values.getAsString(columnName("entryfood_food"));
			int nUpdated = 0;
			if (entryFoodNotes != null)
				values.remove(columnName("entry_notes"));
			if (strFood != null) {
				// The food arrives as a name and is stored by id. A non-positive id aborts the
				// whole call, which then returns -1.
				long foodId = lookupFoodId(db, strFood);
				if (foodId <= 0L)
					throw new SQLException("Error getting food id for " + strFood);
				values.remove(columnName("entryfood_food"));
				values.put(columnName("entryfood_food_id"), Long.valueOf(foodId));
			}
			// The update is skipped when only notes were passed, because SQLiteDatabase.update
			// rejects empty values.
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
	 * Returns a new ContentValues with each key renamed through COLUMN_MAP, with the table prefix
	 * removed when strip is set. Values are sorted by runtime type because ContentValues.put is
	 * overloaded per type. Any other type raises SQLException.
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
	 * Selects ids of entries that have a food mapped to the named ingredient, narrowed by one more
	 * ingredient per extra argument.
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
		// Each extra argument nests one more subquery with its own '?', so only entries matching
		// every argument remain. For 3 arguments there are three selects, one lower(?) each, bound
		// outermost first. Zero or one argument still yields one '?'.
		if (nArguments > 1)
			strSql = new StringBuilder().append(strSql).append(" and ").append(columnName("entryfood_entry_id")).append(" in (")
			.append(buildIngredientEntryIdsQuery(nArguments - 1)).append(" )").toString();
		return strSql;
	}

	/**
	 * Selects ids of entries that contain the named food, narrowed by one more food per extra
	 * argument.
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

	public class CsvImporter {

		public static final String FORMAT_VERSION_KEY = "FormatVersion";
		public static final String VERSION_3_TAG = "3";
		public static final String VERSION_4_TAG = "4";
		public static final String VERSION_5_TAG = "5";
		public static final String VERSION_6_TAG = "6";
		public static final String TEMP_VERSION = "2";
		public static final int FORMAT_VERSION_CODE = 1;
		/**
		 * These evaluate to "2.2", "3.2", "4.3", "5.3" and "6.3", with formatVersion being "5.3".
		 */
		public final String version2Text	= new StringBuilder("2.").append(Integer.toString(2)).toString();
		public final String version3Text	= new StringBuilder("3.").append(Integer.toString(2)).toString();
		public final String version4Text	= new StringBuilder("4.").append(Integer.toString(3)).toString();
		public final String formatVersion	= new StringBuilder("5.").append(Integer.toString(3)).toString();
		public final String version6Text	= new StringBuilder("6.").append(Integer.toString(3)).toString();
		/**
		 * The food notes are joined with a comma and a where condition, which acts as an inner
		 * join: a food is exported only when its notes row exists. Ingredients are left-joined,
		 * giving one row per food-ingredient pair and one row with null ingredient columns for a
		 * food that has none.
		 */
		public final String foodExportQuery = new StringBuilder("select f.").append(FoodLogProvider.tempColumnName("temp_food__id")).append(", f.")
				.append(FoodLogProvider.tempColumnName("temp_food_food")).append(", f.")
				.append(FoodLogProvider.tempColumnName("temp_food_autoadd")).append(", f.")
				.append(FoodLogProvider.tempColumnName("temp_food_calories")).append(", fn.")
				.append(FoodLogProvider.tempColumnName("temp_notes_content")).append(", i.")
				.append(FoodLogProvider.tempColumnName("temp_ingrd_ingrd")).append(", inotes.")
				.append(FoodLogProvider.tempColumnName("temp_notes_content")).append(" from ").append("temp_food")
				.append(" f left outer join ").append("temp_ingrd_food_map").append(" ifm on f.")
				.append(FoodLogProvider.tempColumnName("temp_food__id")).append(" = ifm.")
				.append(FoodLogProvider.tempColumnName("temp_ifm_food_id")).append(" left outer join ").append("temp_ingredient")
				.append(" i on ifm.").append(FoodLogProvider.tempColumnName("temp_ifm_ingrd_id")).append(" = i.")
				.append(FoodLogProvider.tempColumnName("temp_ingrd__id")).append(" left outer join ").append("temp_notes")
				.append(" inotes on ifm.").append(FoodLogProvider.tempColumnName("temp_ifm_notesrow")).append(" = inotes.")
				.append(FoodLogProvider.tempColumnName("temp_notes_rowid")).append(", ").append("temp_notes").append(" fn where f.")
				.append(FoodLogProvider.tempColumnName("temp_food_notesrow")).append(" = fn.")
				.append(FoodLogProvider.tempColumnName("temp_notes_rowid")).toString();
		/**
		 * This query has the same shape. There is one row per entry food, and one row with nulls
		 * for an entry without foods. Entries whose notes row is missing are left out.
		 */
		public final String entryExportQuery = new StringBuilder("select e.").append(FoodLogProvider.tempColumnName("temp_entry__id")).append(", e.")
				.append(FoodLogProvider.tempColumnName("temp_entry_time")).append(", e.")
				.append(FoodLogProvider.tempColumnName("temp_display_tz")).append(", enotes.")
				.append(FoodLogProvider.tempColumnName("temp_notes_content")).append(",").append(FoodLogProvider.tempColumnName("temp_food_food"))
				.append(",").append(FoodLogProvider.tempColumnName("temp_entryfood_servings")).append(", efnotes.")
				.append(FoodLogProvider.tempColumnName("temp_notes_content")).append(" from ").append("temp_entry")
				.append(" e left outer join ").append("temp_entryfood").append(" ef on e.")
				.append(FoodLogProvider.tempColumnName("temp_entry__id")).append(" = ef.")
				.append(FoodLogProvider.tempColumnName("temp_entryfood_entry_id")).append(" left outer join ").append("temp_food")
				.append(" f on ef.").append(FoodLogProvider.tempColumnName("temp_entryfood_food_id")).append(" = f.")
				.append(FoodLogProvider.tempColumnName("temp_food__id")).append(" left outer join ").append("temp_notes")
				.append(" efnotes on ef.").append(FoodLogProvider.tempColumnName("temp_entryfood_notesrow")).append(" = efnotes.")
				.append(FoodLogProvider.tempColumnName("temp_notes_rowid")).append(", ").append("temp_notes")
				.append(" enotes where e.").append(FoodLogProvider.tempColumnName("temp_entry_notesrow")).append(" = enotes.")
				.append(FoodLogProvider.tempColumnName("temp_notes_rowid")).toString();

		public final String foodHeader, caloriesHeader, autoAddHeader, notesHeader, autoAddLabel, entryTable
		, timeZoneHeader, datetimeHeader, ingrdMapHeader, foodNotesHeader, createdHeader, foodIngredientTable
		, prefLabel, prefValueLabel;

		public Context context;

		public class CsvLineReader extends d.f.d_2 {

			public int lineCount = 0;

			public CsvLineReader(Reader f) {
				super(f, ',', '"', (char) 0);
			}

			@Override
			public String[] e() throws IOException {
				// The count rises before super.e(), so it equals the number of calls made,
				// including a call that throws.
				lineCount++;
				return super.e();
			}

			public int getLineCount() { return lineCount; }
		}

		/**
		 * The enclosing provider's getContext() returns null until the provider is attached, so an
		 * importer can only be built after that.
		 */
		public CsvImporter() {
			context = getContext();
			Resources res = context.getResources();
			foodHeader = res.getString(R.string.food_header);
			caloriesHeader = res.getString(R.string.calories_header);
			autoAddHeader = res.getString(R.string.autoadd_header);
			notesHeader = res.getString(R.string.notes_header);
			// Field names do not always match the resources they hold. autoAddLabel holds the
			// ingredient header, entryTable the ingredient-notes header, ingrdMapHeader the
			// servings header and foodIngredientTable the name header.
			autoAddLabel = res.getString(R.string.ingredient_header);
			entryTable	= res.getString(R.string.ingrdnotes_header);
			timeZoneHeader = res.getString(R.string.timezone_header);
			datetimeHeader = res.getString(R.string.datetime_header);
			ingrdMapHeader = res.getString(R.string.servings_header);
			foodNotesHeader = res.getString(R.string.foodnotes_header);
			createdHeader = res.getString(R.string.created_header);
			foodIngredientTable = res.getString(R.string.name_header);
			prefLabel = res.getString(R.string.setting_name_hdr);
			prefValueLabel = res.getString(R.string.setting_value_hdr);
		}

		public class InvalidFormatException extends RuntimeException {

			public int lineNumber;

			public int getLineNumber() {
				return lineNumber;
			}

			public InvalidFormatException(int lineNumber) {
				super("Invalid format at line " + lineNumber);
				this.lineNumber = lineNumber;
			}

			public InvalidFormatException(int lineNumber, String message) {
				super("Invalid format at line " + lineNumber + ":  " + message);
				this.lineNumber = lineNumber;
			}
		}

		/* Treats null and the empty string as equal */
		private boolean sameText(String destData, String srcData) {
			// (null, "") and ("", null) count as equal, while (null, "a") does not. All other
			// pairs go to TextUtils.equals.
			if (destData == null && srcData == null
					|| destData == null && srcData.equals("")
					|| destData != null && destData.equals("") && srcData == null)
				return true;
			return TextUtils.equals(destData, srcData);
		}
	}
}
