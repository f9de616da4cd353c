package com.veltato.foodlog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FoodLogProvider extends ContentProvider {

    public static final HashMap<String, String> COLUMN_MAP = new HashMap<>();

    public static final String NOTES_CONTENT_COLUMN = "notes_content"; 
    public static final int VERSION_ONE = 1;
    
    public static final String TEMP_NOTES_ROWID_COLUMN = "temp_notes_rowid";
    public static final String TEMP_NOTES_CONTENT_COLUMN = "temp_notes_content";
    public static final String FOOD_ENTRY_COLUMN = "food_entry";
    
    public DatabaseHelper dbHelper;
    public static UriMatcher uriMatcher;
    
    public MatrixCursor cursor = null;
    public String lastSelection = null;
    
    public static String columnName(String uriColumnKey) {        
        return stripTablePrefix(COLUMN_MAP.get(uriColumnKey));
    }
    
    private long insertNote(SQLiteDatabase db, String notesContent) {
        ContentValues values = new ContentValues();
        long notesRowID = -1;
        
        values.put(columnName(NOTES_CONTENT_COLUMN), notesContent); 
        notesRowID = db.insert("notes", null, values);
        
        if (notesRowID == -1)
            Log.e("FoodLogProvider", "Could not insert into notes table");
        
        return notesRowID;
    }
    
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
        String[] selectionArgs = { food.toLowerCase(Locale.getDefault()) };
        long foodID = -1;

        // lookup id by food name
        Cursor cursor = db.query("food", 
                new String[] { COLUMN_MAP.get("food__id") + " as food__id" }, 
                COLUMN_MAP.get("food_food") + " = ?", 
                selectionArgs,
                null, null, null);
      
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
            cursor.moveToFirst();
            foodID = cursor.getLong(foodIdColIndex);
            
        }
    
        cursor.close();
        return foodID;
    }
    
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
        
        String resolvedString = new String(partialCol);
        
        Set<String> mapKeys = COLUMN_MAP.keySet();
        Iterator<String> iter = mapKeys.iterator();
        while (iter.hasNext()) {
            col = (String) iter.next();
            resolvedString = resolvedString.replaceAll("\\b" + col + "\\b", COLUMN_MAP.get(col));
        }
        
        return resolvedString;
    }
    
    // ids of foods whose notes, or whose ingredient mappings' notes, match; takes two arguments
    public static String buildFoodIdsWithNotesQuery(int numArgs) {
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
        String query = new StringBuilder("select ").append(columnName("ifm_food_id")).append(" from ").append("ingrd_food_map")
                .append(", ").append("ingredient").append(" where ").append(columnName("ifm_ingrd_id")).append(" = ")
                .append(columnName("ingrd__id")).append(" and ").append(columnName("ingrd_ingrd")).append(" like lower(?) ").toString();
        return numIngredients > 1
                ? new StringBuilder().append(query).append(" and ").append(columnName("ifm_food_id")).append(" in (")
                .append(buildFoodIdsForIngredientsSubquery(numIngredients - 1)).append(" )").toString() : query;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[]selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int numRowsUpdated = 0;
        int match = uriMatcher.match(uri);
        
        // foreign key constraints on
        db.execSQL("pragma foreign_keys = on");
        
        ContentValues strippedValues = convertValues(values, true);
        
        
        switch(match) {
            case 1: // entry by id
                List<String> entryPath = uri.getPathSegments();
                String entryId = entryPath.get(1);
                db.beginTransaction();
                try {
                    numRowsUpdated = updateEntry(db, Long.valueOf(entryId).longValue(), strippedValues, where, selectionArgs);
                    if (numRowsUpdated >= 0)
                        db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case 4:
                db.beginTransaction();
                try {
                    numRowsUpdated = updateEntryFood(db, strippedValues, !TextUtils.isEmpty(where) ? resolveColumns(where) : "", selectionArgs);
                    if (numRowsUpdated >= 0)
                        db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;          
            case 9: // ingredients
                numRowsUpdated = db.update("ingredient", strippedValues, !TextUtils.isEmpty(where) ? resolveColumns(where) : null, selectionArgs);
                break;
            case 8: // ingredient by id
                List<String> ingrdPath = uri.getPathSegments();
                String ingrdId = ingrdPath.get(1);
                String ingrdIdExpr = columnName("ingrd__id") + " = " + Long.valueOf(ingrdId).longValue();
                String ingrdExtraExpr = !TextUtils.isEmpty(where) ? ingrdIdExpr + " AND " + resolveColumns(where) : ingrdIdExpr;
                numRowsUpdated = db.update("ingredient", strippedValues, ingrdExtraExpr, selectionArgs);
                break;
            case 10: // ingredient food map
                db.beginTransaction();
                try {
                    numRowsUpdated = updateIngredientFoodMap(db, strippedValues, !TextUtils.isEmpty(where) ? resolveColumns(where) : "", selectionArgs);
                    if (numRowsUpdated >= 0)
                        db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case 2: // entries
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
                    numRowsUpdated = db.update("entry", strippedValues, resolvedCols, selectionArgs);
                    if (entryNotesContent != null) {
                        numRowsUpdated = setNoteContent(db, entryNotesContent, "entry", columnName("entry_notesrow"), resolvedCols, selectionArgs);
                    } 
                    db.setTransactionSuccessful();
                } finally {
                   db.endTransaction();
                }
                break;
            case 3: // entryfood by id
                String entryFoodNotesContent = strippedValues.getAsString(columnName("entryfood_notes"));
                if (entryFoodNotesContent != null) {
                    strippedValues.remove(columnName("entryfood_notes"));
                }
                db.beginTransaction();
                try {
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
            case 6: // food by id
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
            case 7: // foods
                String foodNotesContent = strippedValues.getAsString(columnName("food_notes"));
                if (foodNotesContent != null) {
                    strippedValues.remove(columnName("food_notes"));
                }
                db.beginTransaction();
                try {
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

    public static String setLastSelection(FoodLogProvider provider, String selection) {
        provider.lastSelection = selection;
        return selection;
    }

    public static MatrixCursor setCursor(FoodLogProvider provider, MatrixCursor matrixCursor) {
        provider.cursor = matrixCursor;
        return matrixCursor;
    }

    public static HashMap getColumnMap() {
        return COLUMN_MAP;
    }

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


    
}
