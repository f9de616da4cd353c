package com.veltato.foodlog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import java.util.TimeZone;

public class FoodLogProvider extends ContentProvider {

    public static final String NOTES_CONTENT_COLUMN = "notes_content";
    public static final String TEMP_NOTES_ROWID_COLUMN = "temp_notes_rowid";
    public static final String TEMP_NOTES_CONTENT_COLUMN = "temp_notes_content";

    // Database version constants
    public static final int VERSION_ONE = 1;


    public MatrixCursor cursor = null;

    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Database version
         */
        public static final int DATABASE_VERSION = 2;

        public static final String ENTRY_TABLE = "entry";


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Only two version pairs pass, and both are tied to DATABASE_VERSION. With
            // DATABASE_VERSION at 2 they are 1→2 and 2→3. If it were raised to 3, the pairs would
            // become 1→3 and 2→4, and 2→3 would be rejected here.
            if (!((oldVersion == VERSION_ONE && newVersion == DATABASE_VERSION) ||
                    (oldVersion == 2 && newVersion == DATABASE_VERSION + 1))) {
                // Only upgrades from v1 to v2 and from v2 to v3 are supported
                final String LOG_MSG = "Don't know how to upgrade DB v" + oldVersion + " to DB v" + newVersion;
                Log.e("FoodLogProvider", LOG_MSG);
                // SQLiteOpenHelper runs onUpgrade inside a transaction, so throwing rolls back
                // every step taken so far and the stored version keeps its old value.
                throw new UnsupportedOperationException("Don't know how to upgrade database");
            }

            final String LOG_MSG = "Upgrading database from version " + oldVersion + " to " + newVersion;
            String table_name;

            // The 1→2 upgrade rebuilds each table with the same pattern: rename it to
            // "<name>_v<old>", create the new schema, copy rows with -1 as a placeholder notes
            // row, give every row its own notes row, rebuild indexes and triggers, then drop the
            // renamed table.
            if(newVersion == DATABASE_VERSION) {

                db.execSQL("pragma foreign_keys = off");
                // first create the notes table, then migrate all the notes from other tables into it
                db.execSQL("create virtual table notes using fts3();");

                //create entry table
                ContentValues cv = new ContentValues();

                table_name = "entry_v" + oldVersion;

                // SQLite cannot add a NOT NULL column without a default by ALTER, so the table is
                // rebuilt under its old name instead.
                db.execSQL("alter table entry rename to " + table_name + ";");
                db.execSQL("create table entry (" + mapColumnName("entry__id") +
                        " integer primary key autoincrement, " +
                        mapColumnName("entry_time") + " integer not null," +
                        mapColumnName("entry_notesrow") + " integer not null );");
                // Old ids are copied unchanged so entryfood rows that point at these entries stay
                // valid. The -1 only satisfies NOT NULL until the loop below replaces it.
                db.execSQL("insert into entry (" + mapColumnName("entry__id") + ", " + mapColumnName("entry_time") +
                        ", " + mapColumnName("entry_notesrow") + ") SELECT " + mapColumnName("entry__id") + ", " +
                        mapColumnName("entry_time") + ", -1 from " + table_name + ";");

                //Migrate the entry notes to new table
                Cursor c = db.rawQuery("select " + mapColumnName("entry__id") + ", notes from " + table_name, null);
                long id;
                // Every old row gets its own notes row, even when its old notes value is empty or
                // null.
                while (c.moveToNext()) {
                    cv.clear();
                    cv.put(mapColumnName(NOTES_CONTENT_COLUMN), c.getString(1));
                    // insert returns the new rowid, or -1 on failure. That rowid is what the
                    // *_notesrow column stores.
                    id = db.insert("notes", null, cv);
                    if(id == -1) {
                        final String LOG_MSG1 = "Error inserting entry note";
                        Log.e("FoodLogProvider", LOG_MSG1);
                        throw new SQLException("Error upgrading database - could not insert entry note");
                    }

                    cv.clear();
                    cv.put(mapColumnName("entry_notesrow"), id);

                    // The id came from the copied row, so exactly one row should match. Zero means
                    // the copy lost it, and the upgrade is aborted.
                    if (db.update(ENTRY_TABLE, cv, mapColumnName("entry__id") + " = " + Long.toString(c.getLong(0)), null) <= 0) {
                        final String LOG_MSG1 = "Error inserting entry note";
                        Log.e("FoodLogProvider", LOG_MSG1);
                        throw new SQLException("Error upgrading database - could not insert entry note");
                    }
                }
                c.close();

                //Create appropriate indexes for newly created entry table
                db.execSQL("drop index if exists entry_time_idx;");
                // A renamed table keeps its indexes under their old names. The drop frees the name
                // before the index is created on the new table.
                db.execSQL("create index entry_time_idx on entry(" + mapColumnName("entry_time") + ");");

                db.execSQL("drop index if exists entry_notesrow_idx;");
                db.execSQL("create index entry_notesrow_idx on entry(" + mapColumnName("entry_notesrow") + ");");

                //Create foreign key constraints for newly created entry table
                db.execSQL("drop trigger if exists entry_del_trg;");
                // Runs before the entry row goes, and removes the notes row it points to, so
                // deleting an entry never leaves its note behind.
                db.execSQL("create trigger entry_del_trg before delete on entry for each row begin " +
                        "delete from notes where " + mapColumnName("notes_rowid") + " = OLD." + mapColumnName("entry_notesrow") +
                        "; end;");

                // The cursor over this table is closed above before the table is dropped.
                db.execSQL("drop table " + table_name + ";");

                //create foods table

                table_name = "food_v" + oldVersion;

                db.execSQL("alter table food rename to " + table_name + ";");
                db.execSQL("create table food (" + mapColumnName("food__id") +
                        " integer primary key autoincrement, " + mapColumnName("food_calories") +
                        " integer," + mapColumnName("food_notesrow") + " integer not null," +
                        mapColumnName("food_autoadd") + " boolean not null, " +
                        mapColumnName("food_food") + " text not null);");
                // Nullable calories are copied as they are. A null stays null.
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
                        final String LOG_MSG1 = "Error inserting food note";
                        Log.e("FoodLogProvider", LOG_MSG1);
                        throw new SQLException("Error upgrading database - could not insert food note");
                    }

                    cv.clear();
                    cv.put(mapColumnName("food_notesrow"), id);

                    if (db.update("food", cv, mapColumnName("food__id") + " = " + Long.toString(c.getLong(0)), null) <= 0) {
                        final String LOG_MSG1 = "Error inserting food note";
                        Log.e("FoodLogProvider", LOG_MSG1);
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
                // Deleting a food also deletes its ingredient map rows, which in turn fires
                // ifm_food_del_trg for each of them, and then deletes the food's note.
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
                // A null servings value in the old table stays null. The default of 1 applies only
                // when the column is left out of an insert.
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
                        final String LOG_MSG1 = "Error inserting entryfood note";
                        Log.e("FoodLogProvider", LOG_MSG1);
                        throw new SQLException("Error upgrading database - could not insert entryfood note");
                    }

                    cv.clear();
                    cv.put(mapColumnName("entryfood_notesrow"), id);

                    if (db.update("entryfood", cv, mapColumnName("entryfood__id") + " = " + Long.toString(c.getLong(0)), null) <= 0) {
                        final String LOG_MSG1 = "Error inserting entryfood note";
                        Log.e("FoodLogProvider", LOG_MSG1);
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
                // This is an AFTER trigger so the deleted row no longer counts. The food is
                // removed only if it was auto-added and no other entryfood row still uses it.
                // Removing it fires food_del_trg in turn.
                db.execSQL("create trigger entryfood_del_trg after delete on entryfood " +
                        "for each row begin delete from food where " + mapColumnName("food__id") +
                        " = OLD." + mapColumnName("entryfood_food_id") + " and " +
                        mapColumnName("food_autoadd") + " = 1 and (select count(*) from entryfood where " +
                        mapColumnName("entryfood_food_id") + " = OLD." + mapColumnName("entryfood_food_id") +
                        " limit 1) = 0; delete from notes where " + mapColumnName("notes_rowid") + " = OLD." +
                        mapColumnName("entryfood_notesrow") + "; end;");

                db.execSQL("drop trigger if exists entryfood_upd_trg;");
                // When an entryfood row is pointed at another food, the old food is cleaned up
                // under the same rule as on delete. No note is removed, because the row still
                // exists.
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
                        final String LOG_MSG1 = "Error inserting food note";
                        Log.e("FoodLogProvider", LOG_MSG1);
                        throw new SQLException("Error upgrading database - could not insert food note");
                    }

                    cv.clear();
                    cv.put(mapColumnName("food_notesrow"), id);

                    // The map has a composite key, so both ids are needed to match exactly one
                    // row.
                    if (db.update("ingrd_food_map", cv, mapColumnName("ifm_food_id") + " = " + Long.toString(c.getLong(0))+ " and " +
                                   mapColumnName("ifm_ingrd_id") + " = " + Long.toString(c.getLong(1)), null) <= 0) {
                        final String LOG_MSG1 = "Error inserting food-ingredient note";
                        Log.e("FoodLogProvider", LOG_MSG1);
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
                // Removes an ingredient once no map row references it any more, and removes the
                // map row's note.
                db.execSQL("create trigger ifm_food_del_trg after delete on ingrd_food_map " +
                        "for each row begin delete from ingredient where _id" +
                        " = OLD." + mapColumnName("ifm_ingrd_id") + " and " +
                        "(select count(*) from ingrd_food_map where " +
                        mapColumnName("ifm_ingrd_id") + " = OLD." + mapColumnName("ifm_ingrd_id") +
                        " limit 1) = 0; delete from notes where " + mapColumnName("notes_rowid") + " = OLD." +
                        mapColumnName("ifm_notesrow") + "; end;");

                db.execSQL("drop trigger if exists ifm_food_upd_trg;");
                // Same orphan cleanup as on delete, but for when a map row is switched to a
                // different ingredient.
                db.execSQL("create trigger ifm_food_upd_trg after update of " +
                        mapColumnName("ifm_ingrd_id") + " on ingrd_food_map for each row begin " +
                        "delete from ingredient where _id = OLD." + mapColumnName("ifm_ingrd_id") +
                        " and (select count(*) from ingrd_food_map where " +
                        mapColumnName("ifm_ingrd_id") + " = OLD." + mapColumnName("ifm_ingrd_id") +
                        " limit 1) = 0; " +
                        "end;");

                db.execSQL("drop table " + table_name + ";");

                // The search view is dropped, not rebuilt, here.
                db.execSQL("drop view if exists search;");

            }
            else if(newVersion == DATABASE_VERSION + 1)
            {
                // Add detected time zone column without computing values for it
                StringBuilder sb = new StringBuilder();
                // SQLite only allows adding a NOT NULL column if it has a non-null default. Every
                // existing entry gets the device's current zone at upgrade time, for example
                // 'Europe/Paris'.
                sb.append("alter table ").append(ENTRY_TABLE).append(" add column ")
                  .append(mapColumnName("display_tz")).append(" text not null default '")
                  .append(TimeZone.getDefault().getID()).append("';");
                db.execSQL(sb.toString());
            }

        }

        /**
         * Creates the temp_* tables. They mirror the main tables, with extra mergeflag columns on
         * temp_entry and temp_food, and foreign keys that point at other temp tables rather than
         * the main ones. Apart from temp_notes they are created only if missing, so rows left by
         * an earlier call survive.
         */
        private void createTempTables(SQLiteDatabase db)
        {
            StringBuilder sb = new StringBuilder();
            // temp_display_tz is NOT NULL with no default, so every insert into temp_entry must
            // supply it.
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
            // temp_notes is always dropped and recreated, so it starts empty on every call, even
            // when the other temp tables kept their rows.
            db.execSQL("create virtual table temp_notes using fts3();");

        }

        /**
         * Drops child tables before the tables they reference, so that with foreign keys on, no
         * parent is dropped while rows still point at it. Every statement uses "if exists", so
         * this can run when some or all temp tables are absent.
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

    public static class ImportState {
        public int columnIndex;
        public int index;
        public boolean isString;

        public ImportState(int ci, int i, boolean b)
        { columnIndex = ci; index = i; isString = b;}
    }
}
