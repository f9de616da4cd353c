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
import app.foodlog.data.LayoutUtils;
import app.foodlog.data.RecordStore;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class FoodLogProvider extends ContentProvider {
	public static final String NOTES_CONTENT = "notes_content";
	public static final String TEMP_NOTES_CONTENT = "temp_notes_content";
	public static final String FOOD_ENTRY = "food_entry";
	public static final String TAG = "FoodLogProvider";
	public static Uri contentUri;
	public static final String OUTFILE = "outfile";
	public static Uri notesUri;
	public static ImportState[] PREFERENCE_MAPPINGS;
	public static final int VERSION_ONE = 1;
	public static Uri tempNotesUri;
	public static Uri foodEntryUri;
	public static final int ACTION_REMOVE = 2;
	public static final int ACTION_NONE = 0;
	
	public static final Integer BOXED_ONE = 1;
	public static final Integer BOXED_TWO = 2;
	public static final Integer BOXED_THREE = 3;
	public static final Integer BOXED_FOUR = 4;

	public DatabaseHelper dbHelper;
	public MatrixCursor lastCursor = null;
	public String lastSelection = null;
	public CsvImporter importer = null;
	
	public class CsvImporter {
		public static final String TEMP_VERSION = "2";
		public Context context;
		public final String timeZoneHeader;
		public final String datetimeHeader;
		public final String caloriesHeader;
		public final String autoAddHeader;
		public final String autoAddLabel;
		public final String entryTable;
		public final String foodIngredientTable;
		public final String ingrdMapHeader;

		/**
		 * Carries the line number of the bad input so it can be reported.
		 */
		public class InvalidFormatException extends RuntimeException {
			public int lineNumber;
			public InvalidFormatException(int lineNum) {
				super("Invalid format at line " + lineNum);
				lineNumber = lineNum;
			}
			
			public InvalidFormatException(int lineNum, String line) {
				super("Invalid format at line " + lineNum + ":  " + line);
				lineNumber = lineNum;
			}
			
			public int getLineNumber() {
				return this.lineNumber;
			}
		}
		
		/**
		 * Carries the line number of the repeated food.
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

		public class ImportFailure extends RuntimeException {
			public ImportFailure() {
			}
		}
		
		/**
		 * Counts lines so format and duplicate errors can report where they occurred.
		 */
		public class CsvLineReader extends d.f.d_2 {
			public int lineCount = 0;
			
			public CsvLineReader(Reader reader) {
				super(reader, ',', '\"', (char)0);
			}

			// counts every line read
			@Override
			public String[] e() throws IOException {
				lineCount++;
				return super.e();
			}
			
			public int getLineCount() {
				return lineCount;
			}
		}
		
		/**
		 * Copies temp rows flagged for merge, then applies the records in mergeFileName to foods,
		 * entries, templates and preferences in one database transaction. Every exception is
		 * caught and reported as a row in mergeCursor.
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
				String foodQuery = TEMP_FOOD_QUERY + " AND f." + mapColumnName("tempfood_mergeflag") + " = ?";
				ContentValues cv = new ContentValues();
				String tempTableQuery1 = TEMP_ENTRY_QUERY + " AND e." + mapColumnName("temp_entry_mergeflag") + " = ?";
				
				// Only temp rows whose merge flag is 1 are copied in this first pass.
				Cursor foodCursor = fldb.rawQuery(foodQuery, new String[]{Integer.toString(1)});		// food table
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
					cv.put(mapColumnName("food_notes"), ((notes != null)? notes: ""));
					long newFoodId = insertFoodFor(FoodLogProvider.this, fldb, cv);							// insert food in the database
					if (newFoodId <= 0) {
						throw new RuntimeException("Could not insert food");
					}
					// A null ingredient column means the food has no ingredient rows, so only this
					// row is consumed.
					if (!foodCursor.isNull(5)) {
						// add new food-ingredient mappings
						cv.clear();
						cv.put(mapColumnName("ifm_food_id"), newFoodId);
						while (!foodCursor.isAfterLast() && foodCursor.getLong(0) == foodId) {
							String ingredient = foodCursor.getString(5);
							notes = foodCursor.getString(6);
							cv.put(mapColumnName("ifm_ingrd"), ingredient);					// ingredient
							cv.put(mapColumnName("ifm_notes"), ((notes != null)? notes: ""));	// notes
							long r = insertIfmFor(FoodLogProvider.this, fldb, cv);
							if (r <= 0) {
								throw new RuntimeException("Could not insert food-ingredient");
							}
							foodCursor.moveToNext();
						}
						// Rows come grouped by food id, one row per ingredient. The inner loop
						// stops on the first row of the next food, and without stepping back the
						// outer moveToNext would skip that food.
						foodCursor.moveToPrevious();			// undo the last "moveToNext"
					}
				}
				foodCursor.close();
			
				Cursor entryCursor = fldb.rawQuery(tempTableQuery1, new String[]{Integer.toString(1)});	// entry and entryfood tables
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
							cv.put(mapColumnName("entryfood_food"), entryFood);						// food
							cv.put(mapColumnName("entryfood_servings"), entryCursor.getDouble(5));	// servings
							notes = entryCursor.getString(6);
							cv.put(mapColumnName("entryfood_notes"), ((notes != null)? notes: ""));	// notes
							if (insertEntryFoodRow(FoodLogProvider.this, fldb, cv) < 0) {			// entryfood
								throw new RuntimeException("Could not insert entryfood");
							}
							entryCursor.moveToNext();
						}
						// As with foods, this steps back so the outer loop does not skip the first
						// row of the next entry.
						entryCursor.moveToPrevious();			// undo the last "moveToNext"
					}
				}
				entryCursor.close();
				
				// now do the table manipulations
				RecordStore rs = new RecordStore();
				rs.loadFromFile(mergeFileName);
				
				// first update the enabled foods
				for (int i = 0; i < rs.getRecordCount(); i++) {
					RecordStore.Record rec = rs.getRecord(i);
					// Record kinds are 1 food, 2 entry, 3 template and 4 preference. For food and
					// entry records, rec.time is the temp-table id, and for food records
					// rec.ids[0] is the existing food to update.
					if (rec.count == BOXED_ONE && rec.enabled) {			// food
						String currentSelect = TEMP_FOOD_QUERY + " AND f." + mapColumnName("temp_food__id") + " = ?";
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
						Cursor it = fldb.rawQuery(q, new String[]{ Long.toString(rec.ids[0]) });
						// These are parallel arrays ordered by ingredient name: iIds holds the
						// names (column 1) and iIngrds holds the ingredient ids (column 0).
						String[] iIds = new String[it.getCount()];
						Long[] iIngrds = new Long[it.getCount()];
						for (int j = 0; it.moveToNext(); j++) {
							iIngrds[j] = it.getLong(0);
							iIds[j] = it.getString(1);
						}
						it.close();
						
						// look up each temp ingredient by name among the food's current ingredients:
						// found ones get their notes updated, the others are added
						int i1 = 0;
						if (!ft.isNull(5)) {
							// The query is filtered to one temp food id, so every remaining row is
							// an ingredient of that food and the loop runs to the end of the
							// cursor.
							while (!ft.isAfterLast()) {
								String ingrd = ft.getString(5);
								notes = ft.getString(6);
								if (notes == null)
									notes = "";
								while (i1 < iIds.length) {
									if (ingrd.equals(iIds[i1]))
										break;
									++i1;
								}
								if (i1 < iIds.length) {						// update ingredient notes
									cv.clear();
									cv.put(mapColumnName("ifm_notes"), notes);
									q = mapColumnName("ifm_food_id") + " = ? AND " + mapColumnName("ifm_ingrd_id") + " = ?";
									int uc = updateIfmRows(FoodLogProvider.this, fldb, cv, q, new String[]{ Long.toString(rec.ids[0]), iIngrds[i1].toString() });
									if (uc < 0)
										throw new RuntimeException("Cannot update ingredient notes");
									iIds[i1] = null;
								} else {				// add new ingredient
									cv.clear();
									cv.put(mapColumnName("ifm_ingrd"), ingrd);
									cv.put(mapColumnName("ifm_notes"), notes);
									cv.put(mapColumnName("ifm_food_id"), rec.ids[0]);
									if (insertIfmFor(FoodLogProvider.this, fldb, cv) < 0)
										throw new RuntimeException("Cannot insert  new ingredient for food");
								}
								ft.moveToNext();
								i1 = 0;
							}
						}
						ft.close();
						// remove unused ingredients
						q = mapColumnName("ifm_food_id") + " = ? AND " + mapColumnName("ifm_ingrd_id") + " = ?";
						for (i1 = 0; i1 < iIds.length; i1++) {
							if (iIds[i1] != null) {
								int delCount = fldb.delete("ingrd_food_map", q,
										new String[]{ Long.toString(rec.ids[0]), iIngrds[i1].toString() });
								if (delCount <= 0)
									throw new RuntimeException("Cannot delete ingredient from food");
							}
						}
					}
				}

				// then process the entries
				for (int i = 0; i < rs.getRecordCount(); i++) {
					RecordStore.Record rec = rs.getRecord(i);
					if (rec.count == BOXED_TWO) {					// entry
						if (rec.enabled) {
							String currentSelect = TEMP_ENTRY_QUERY + " AND e." + mapColumnName("temp_entry__id") + " = ?";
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
						}
						
						// delete the entries whose state is off, unless an earlier entry record
						// already lists the same id with its state off
						int i3 = rec.ids.length;
						for (int i1 = 0; i1 < i3; i1++) {
							if (!rec.states[i1]) {
								int i2 = i;
								boolean foundUpd = false;
								while (--i2 >= 0 && !foundUpd) {
									RecordStore.Record rec2 = rs.getRecord(i2);
									if (rec2.count == BOXED_TWO) {
										int i4 = 0, i5 = rec2.ids.length;
										while (i4 < i5) {
											if (!rec2.states[i4] && rec2.ids[i4] == rec.ids[i1]) {
												foundUpd = true;
												break;
											}							
											++i4;
										}
									}
								}
								// not handled by an earlier record
								if (!foundUpd) {
									String[] selArgs = { Long.toString(rec.ids[i1]) };
									// The entry's entryfood rows are removed before the entry
									// itself, since with foreign keys on the entry row cannot go
									// while they still point at it. Zero entryfood rows is
									// accepted, but the entry row must exist.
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
				ArrayList<FoodTemplate> tl = FoodTemplate.listTemplates(context, true);
				for (int i = 0; i < rs.getRecordCount(); i++) {
					RecordStore.Record rec = rs.getRecord(i);
					if (rec.count == BOXED_THREE && rec.states[0]) {			// template
						// rec.time is an index into the list read once before this loop, so each
						// record points into the same snapshot.
						tl.get((int)rec.time).delete2();
					} 
				}

				// save every template left in the temporary list
				for (FoodTemplate ft : FoodTemplate.listTemplates(context, true)) {
					ft.save(context, false);
				}
				
				// drop the disabled preferences from the temporary preferences
				SharedPreferences.Editor ed = context.getSharedPreferences("temp_prefs", 0).edit();
				for (int i = 0; i < rs.getRecordCount(); i++) {
					RecordStore.Record rec = rs.getRecord(i);
					if (rec.count == BOXED_FOUR && !rec.enabled) {			// preference
						// For preference records, rec.time indexes PREFERENCE_MAPPINGS.
						ed.remove(context.getString(PREFERENCE_MAPPINGS[(int) rec.time].keyResId));
					}
				}
				// Disabled keys must be gone before the copy below. apply updates the in-memory
				// preferences at once, so the later getSharedPreferences read sees the removal.
				ed.apply();
				
				// now do the permanent preferences
				ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
				SharedPreferences ps = context.getSharedPreferences("temp_prefs", 0);
				for (int i = 0; i < PREFERENCE_MAPPINGS.length; i++) {
					String key = context.getString(PREFERENCE_MAPPINGS[i].keyResId);
					if (ps.contains(key)) {
						if (PREFERENCE_MAPPINGS[i].isString)
							ed.putString(key, ps.getString(key, null));			// copy from temp to permanent
						else
							ed.putBoolean(key, ps.getBoolean(key, false));
					}				
				}
				ed.commit();
				// This is reached only if every step succeeded; any exception leaves the flag
				// unset, so endTransaction rolls the database back. Template and preference
				// changes above are outside the transaction and stay even then.
				fldb.setTransactionSuccessful();

				// report success
				mergeCursor.addRow(new Object[] { 0,  null, null });
			} catch (ImportFailure e) {
				mergeCursor.addRow(new Object[] { 0,  null, null });
				lastSelection = null;
				if (lastCursor != null && !lastCursor.isClosed())
					lastCursor.close();
				lastCursor = null;
			} catch (SQLiteException e1) {
				Log.e(TAG, "DB exception in merge pass 2: ", e1);
				mergeCursor.addRow(new Object[] { -3, null, null });
			} catch (Exception e2) {
				Log.e(TAG, "exception while in merge pass 2: ", e2);
				mergeCursor.addRow(new Object[] { -4, null, null });
			} finally {
				// These steps run whatever the outcome. The merge file, temp template directory
				// and temp preferences are removed, so a failed merge cannot be rerun from the
				// same temp data.
				fldb.endTransaction();
				DatabaseHelper.upgradeSchema(dbHelper, fldb);
				new File(mergeFileName).delete();

				// delete temp template files and temp preference files
				LayoutUtils.deleteRecursively(FoodTemplate.getDirectory(context, true));
				SharedPreferences.Editor ed = context.getSharedPreferences("temp_prefs", 0).edit();
				ed.clear();
				ed.commit();
			}
		}
	}
}
