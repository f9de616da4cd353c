package com.veltato.foodlog;

import android.content.ContentProvider;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import java.io.IOException;
import java.io.Reader;

public class FoodLogProvider extends ContentProvider {

	public static final String TAG = "FoodLogProvider";

	public static final String CSV_ID = "csv_id";
	public static final String FOOD_ENTRY = "food_entry";
	public static final Integer SCHEMA_VERSION = 3;

	public static Uri contentUri;

	public DatabaseHelper dbHelper;
	public MatrixCursor cachedCursor = null;
	public String cachedQuery = null;

	public static class ImportState {
		public int columnIndex;
		public int index;
		public boolean isString;

		public ImportState(int columnIndex, int index, boolean s) {
			this.columnIndex = columnIndex;
			this.index = index;
			this.isString = s;
		}
	}

	public class CsvImporter {

		/**
		 * Wraps the reader so every call to e() is counted, letting format errors report a line
		 * number.
		 */
		public class CsvLineReader extends d.f.d_2 {
			public int lineCount = 0;

			public CsvLineReader(Reader requestBody) {
				super(requestBody, ',', '\"', '\0');
			}

			@Override
			public String[] e() throws IOException {
				// The count is raised before delegating, so it also advances when the read throws;
				// after the first call it is 1.
				lineCount++;
				return super.e();
			}

			public int getLineCount() {
				return lineCount;
			}

		}

		public class InvalidFormatException extends RuntimeException {

			public int lineNum;

			public InvalidFormatException(int lineNum) {
				super("Invalid format at line " + lineNum);
				this.lineNum = lineNum;
			}

			public int getLineNumber() {
				return lineNum;
			}

			public InvalidFormatException(int lineNum, String s) {
				super("Invalid format at line " + lineNum + ":  " + s);
				this.lineNum = lineNum;
			}
		}

		public class ImportError extends RuntimeException {

			public int line;

			public ImportError(int line) {
				super("Import error " + line);
				this.line = line;
			}

			public int getCode() {
				return line;
			}
		}

		public class DuplicateFoodException extends RuntimeException {

			public int line;

			public DuplicateFoodException(int line) {
				super("Duplicate food at line " + line);
				this.line = line;
			}

			public int getLine() {
				return line;
			}

			public DuplicateFoodException(int line, String duplicateFood) {
				super("Duplicate food at line " + line + ":  " + duplicateFood);
				this.line = line;
			}
		}

		public class DumpException extends RuntimeException {
			public DumpException(String s) {
				super(s);
			}
		}

		/**
		 * Builds "5." plus VERSION_3, giving "5.3" while VERSION_3 is 3.
		 */
		public final String formatVersion = new StringBuilder().append("5.").append(Integer.toString(DatabaseHelper.VERSION_3)).toString();

		public final String timeZoneHeader;
		public final String caloriesHeader;
		public final String ingrdMapHeader;
		public final String entryTable;
		public final String autoAddLabel;

		public class ImportFailure extends RuntimeException {
			public ImportFailure() {
			}
		}

		/**
		 * Reads one record and throws InvalidFormatException, carrying the current count, unless
		 * it is blank.
		 */
		private void expectBlankLine(CsvLineReader reader, String context)
				throws IOException {
			String[] fields = reader.e();
			if (!isBlankLine(fields)) {
				throw new InvalidFormatException(reader.getLineCount(), "Expected blank line " + context);
			}
		}

		/**
		 * A blank line is exactly one empty field; a line holding only commas has several fields
		 * and is not blank. fields and its first element must be non-null.
		 */
		private boolean isBlankLine(String[] fields) {
			return fields.length == 1 && fields[0].length() == 0;
		}

		/**
		 * Binds parameter 1 only, so the statement needs exactly one placeholder. A null value is
		 * stored as SQL NULL rather than rejected.
		 */
		private long insertNullableString(SQLiteStatement statement, String value) {
			if (value != null) {
				statement.bindString(1, value);
			} else {
				statement.bindNull(1);
			}
			// Returns the new row id, or -1 if the insert failed.
			return statement.executeInsert();
		}

		/**
		 * value must be non-null, since bindString rejects null. The argument order is the reverse
		 * of insertNullableString.
		 */
		private long insertString(String value, SQLiteStatement statement) {
			statement.bindString(1, value);
			return statement.executeInsert();
		}

		/**
		 * csvEntry holds one row per food of an entry, rows of the same entry adjacent and sorted
		 * by food name: 0 id, 2 time, 3 display zone, 4 food, 5 servings, 6 notes. importedEntry
		 * uses the same positions 0, 2 and 3. On a full match csvEntry ends on the first row after
		 * this entry; on a food mismatch it stops at the row that differed; otherwise it is left
		 * where it started.
		 */
		private boolean entriesMatch(Cursor csvEntry, Cursor importedEntry, SQLiteDatabase db) {
			boolean matches = false;

			// entries match when time, display zone and all their food rows agree
			String csvDisplayTz = csvEntry.getString(3);
			String csvTime = csvEntry.getString(2);
			long csvId = csvEntry.getLong(0);

			String exportedDisplayTz = importedEntry.getString(3);
			String exportedTime = importedEntry.getString(2);
			long exportedId = importedEntry.getLong(0);

			if (csvTime.equals(exportedTime) &&
				sameText(exportedDisplayTz, csvDisplayTz)) {
				// Inner joins with food and notes, ordered by food name so rows pair up with the
				// csv rows. An entryfood row lacking its food or notes row is not returned.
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
				// A null food in column 4 marks an entry with no foods, so rowCount stays 0 and
				// matches only when the stored entry has no food rows either.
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
					// Counting moved the cursor ahead; going back puts the comparison on the
					// entry's first food row.
					csvEntry.moveToPosition(csvPosition);
				}

				// Differing counts mean no match, and no row is compared.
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

						// Servings must be exactly equal; 1.0 and 1.0000001 differ.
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
		 * unchecked and erased, so no cast happens at run time. Callers write "throw rethrow$(t)"
		 * so the compiler sees the statement end.
		 */
		private <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
			throw (T) t;
		}
	}

	// database constants
	public static final String ENTRY_NOTES = "entry_notes";

	public static class DatabaseHelper extends SQLiteOpenHelper {
		// database file name
		public static final String DATABASE_NAME = "foodlog.db";

		// database versions
		public static final int DATABASE_VERSION = 2;
		public static final int VERSION_3 = 3;
		/**
		 * Both names give 3; formatVersion is built from VERSION_3.
		 */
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

		public static void createSchema(DatabaseHelper databaseHelper, SQLiteDatabase db) {
			databaseHelper.createTempTables(db);
		}

		public static void upgradeSchema(DatabaseHelper databaseHelper, SQLiteDatabase db) {
			databaseHelper.dropTempTables(db);
		}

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
			// Runs before the entry row goes, while OLD still names its notes row.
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
			// Deleting a food also removes its ingredient mappings, which in turn fires
			// ifm_food_del_trg for each one.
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
			// After an entryfood row is deleted, its food goes too if it was auto-added and no
			// entryfood row still uses it. That delete fires food_del_trg, then ifm_food_del_trg,
			// so removing the last use can cascade down to unused ingredients. Foods not
			// auto-added are always kept.
			db.execSQL("create trigger entryfood_del_trg after delete on entryfood for each row begin delete from food where "
					+ FoodLogProvider.mapColumnName("food__id") + " = OLD."
					+ FoodLogProvider.mapColumnName("entryfood_food_id") + " and "
					+ FoodLogProvider.mapColumnName("food_autoadd") + " = 1 and (select count(*) from entryfood where "
					+ FoodLogProvider.mapColumnName("entryfood_food_id") + " = OLD."
					+ FoodLogProvider.mapColumnName("entryfood_food_id") + " limit 1) = 0; delete from notes where "
					+ FoodLogProvider.mapColumnName("notes_rowid") + " = OLD."
					+ FoodLogProvider.mapColumnName("entryfood_notesrow") + "; end;");
			// Runs only when a row's food id changes. It drops the old food under the same rule as
			// the delete trigger but leaves the row's notes in place, since the row still exists.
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
			// The composite primary key lets a food list a given ingredient at most once.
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
			// Unlike foods, an ingredient is deleted once no mapping uses it, with no auto-add
			// flag involved.
			db.execSQL("create trigger ifm_food_del_trg after delete on ingrd_food_map for each row begin delete from ingredient where _id = OLD."
					+ FoodLogProvider.mapColumnName("ifm_ingrd_id") + " and (select count(*) from ingrd_food_map where "
					+ FoodLogProvider.mapColumnName("ifm_ingrd_id") + " = OLD."
					+ FoodLogProvider.mapColumnName("ifm_ingrd_id") + " limit 1) = 0; delete from notes where "
					+ FoodLogProvider.mapColumnName("notes_rowid") + " = OLD."
					+ FoodLogProvider.mapColumnName("ifm_notesrow") + "; end;");
			// Runs only when a mapping's ingredient id changes; the mapping's notes row is kept.
			db.execSQL("create trigger ifm_food_upd_trg after update of "
					+ FoodLogProvider.mapColumnName("ifm_ingrd_id")
					+ " on ingrd_food_map for each row begin delete from ingredient where _id = OLD."
					+ FoodLogProvider.mapColumnName("ifm_ingrd_id") + " and (select count(*) from ingrd_food_map where "
					+ FoodLogProvider.mapColumnName("ifm_ingrd_id") + " = OLD."
					+ FoodLogProvider.mapColumnName("ifm_ingrd_id") + " limit 1) = 0; end;");
			// Notes live in a full-text table, whose implicit rowid is what the notesrow columns
			// hold.
			db.execSQL("create virtual table notes using fts3();");
		}
	}

}
