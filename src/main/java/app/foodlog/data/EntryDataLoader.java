/*
 * Lets screens ask for diary entries, foods, food and ingredient names, calorie totals, and
 * import, export or merge runs through one LoaderManager. Each public load method fills an
 * argument Bundle and passes it to startLoader under a fixed loader id. onCreateLoader turns those
 * arguments into a provider URI, projection and selection. onLoadFinished parses the cursor into
 * the shared cache fields, sometimes chains a follow-up loader (entry details after entries,
 * ingredients after foods by id), and then calls notifyLoaderDone to post the cached result
 * through EventSignaller at baseEventId plus an offset. pendingArgs and saveState let a recreated
 * activity reattach to requests still in flight.
 */
package app.foodlog.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.veltato.foodlog.FoodLogProvider;
import com.veltato.foodlog.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * Runs the content provider queries through a LoaderManager, one loader per id below, and caches
 * the latest result of each kind. Results are posted to listeners as EventSignaller events at
 * baseEventId plus an offset. Only one request per loader id is tracked at a time, in pendingArgs.
 */
public class EntryDataLoader implements LoaderManager
    .LoaderCallbacks<Cursor> {
    /**
     * Loader ids also index pendingArgs, shifted down by one: id 1 uses slot 0 and id 18 uses slot
     * 17. Every id must therefore stay between 1 and LOADER_COUNT.
     */
    public static final int ENTRIES_LOADER = 1;
    public static final int ENTRY_DETAILS_LOADER = 2;
    public static final int ENTRIES_RELOAD_LOADER = 3;
    public static final int FOOD_NAMES_LOADER = 4;
    public static final int FOODS_LOADER = 5;
    public static final int FOOD_COUNT_LOADER = 6;
    public static final int FOODS_BY_ID_LOADER = 7;
    public static final int INGREDIENTS_LOADER = 8;
    public static final int INGREDIENT_NAMES_LOADER = 9;
    public static final int ENTRY_LIST_LOADER = 10;
    public static final int EXPORT_LOADER = 11;
    public static final int IMPORT_LOADER = 12;
    public static final int IMPORT_STAGE_LOADER = 13;
    public static final int IMPORT_COUNT_LOADER = 14;
    public static final int ENTRY_LOADER = 15;
    public static final int FOOD_INGREDIENTS_LOADER = 16;
    public static final int CALORIE_COUNT_LOADER = 17;
    public static final int ENTRY_HEADERS_LOADER = 18;
    /**
     * Equals the largest loader id and sizes pendingArgs. A new id above this value would make
     * pendingArgs[id - 1] run past the end of the array.
     */
    public static final int LOADER_COUNT = 18;
    /**
     * These keys are read back out of loader arguments by onCreateLoader, buildEntryFilter and
     * describeQuery. Callers of loadEntriesFromBundle and loadEntryList fill the START, END, NOTES
     * and FILIST keys themselves.
     */
    public static final String REQ_ID_KEY = "req_id";
    public static final String ENTRY_ID_KEY = "entry_id";
    /**
     * Holds milliseconds. buildEntryFilter divides by 1000 because entry_time is compared in
     * seconds, so 86400000 becomes the bound "86400". A value of 0 or less adds no bound.
     */
    public static final String START_MILLIS_KEY = "start_millis";
    /**
     * The year, month and day keys work only as a complete triple; a bound is added only when all
     * three are present. The month goes straight into Calendar.set, so it follows Calendar's
     * zero-based month numbering.
     */
    public static final String START_MONTH_KEY = "start_month";
    public static final String START_YEAR_KEY = "start_year";
    public static final String START_DAY_KEY = "start_day";
    public static final String END_MILLIS_KEY = "end_millis";
    public static final String END_MONTH_KEY = "end_month";
    public static final String END_YEAR_KEY = "end_year";
    public static final String END_DAY_KEY = "end_day";
    public static final String FOODS_QUERY_KEY = "foods";
    public static final String FOOD_KEY = "food";
    public static final String NOTES_KEY = "notes";
    public static final String FILIST_KEY = "filist";
    public static final String FOOD_ID_KEY = "food_id";
    public static final String INGRD_LIST_KEY = "ingrd_list";
    public static final String INGRD_KEY = "ingrd";
    public static final String FILENAME_KEY = "filename";
    public static final String TRANS_ID_KEY = "transId";
    /**
     * Offsets added to baseEventId to form this instance's event ids. The ten values 0 to 9 match
     * the ten ids reserved by allocateId(10), the ten registrations in the constructor and the ten
     * deleteEvent calls in finalize.
     */
    public static final long EXPORT_DONE_OFFSET = 0;
    public static final long IMPORT_DONE_OFFSET = 1;
    public static final long ENTRY_LOADED_OFFSET = 2;
    public static final long NAMES_LOADED_OFFSET = 3;
    public static final long FOOD_LOADED_OFFSET = 4;
    public static final long FOOD_COUNT_OFFSET = 5;
    public static final long RESET_OFFSET = 6;
    public static final long MERGE1_OFFSET = 7;
    public static final long MERGE2_OFFSET = 8;
    public static final long CALORIE_OFFSET = 9;
    /**
     * Keys for the Bundle written by saveState and read by the constructor. FOODS_STATE_KEY reuses
     * the text of FOODS_QUERY_KEY, but the two never meet because one goes into saved state and
     * the other into loader arguments.
     */
    public static final String BASE_EVENT_ID_KEY = "baseEventId";
    /**
     * Prefix for the saved pendingArgs slots; the slot index is appended, so ENTRIES_LOADER's
     * arguments are stored under "loading0".
     */
    public static final String LOADING_KEY = "loading";
    public static final String ENTRIES_KEY = "entries";
    public static final String FOODS_STATE_KEY = "foods";
    public static final String NAMES_KEY = "names";
    public static final String MERGE1_KEY = "merge1Data";
    public static final String DETAILS_IDX_KEY = "detailsIdx";
    public static final String FOOD_COUNT_KEY = "foodCount";
    public static final String CAL_COUNT_KEY = "calCount";
    public static final String ERR_CODE_KEY = "errCode";
    public static final int PAGE_SIZE = 10;
    /**
     * Caps how many entries one ENTRY_DETAILS query covers. With 23 entries the details arrive in
     * three queries of 10, 10 and 3 entries.
     */
    public static final int DETAIL_PAGE_SIZE = 10;
    public static final String LOG_TAG = "InfoLoader";
    /**
     * Written into the app's files directory by exportMergeData, and its full path is then passed
     * to the merge query.
     */
    public static final String MERGE_FILE_NAME = "merge.dat";

    /**
     * Receives the ENTRY_LOADED event, which six loader ids post after filling the entries cache.
     */
    public interface EntriesListener {
        void onEntriesLoaded(EntriesResult entries);

        class EntriesResult implements Serializable {
            /**
             * Carries the request id the caller passed in, read back from the pending arguments (0
             * if none was set).
             */
            public int position;
            /**
             * A new list copied from the cache at post time, so a later clear of the cached
             * entries does not empty it. The FoodEntry objects inside are the same ones the cache
             * holds.
             */
            public ArrayList<FoodEntry> entries;
        }
    }
    /**
     * First of the ten event ids this instance posts on. It is allocated on first construction and
     * carried across recreation through saved state.
     */
    public int baseEventId;
    /**
     * Set when the saved state hands this instance's events to the instance that restores it, so
     * that finalize leaves them in place.
     */
    public boolean keepEvents;
    /**
     * Must be a FragmentActivity, because the constructor and setContext cast it to get the
     * support LoaderManager.
     */
    public Context context;
    public LoaderManager loaderManager;
    /**
     * Arguments of the outstanding request for each loader id, at slot id - 1, or null when that
     * loader is idle. notifyLoaderDone reads the request id from here, and saveState persists the
     * slots so the constructor can restart them.
     */
    public Bundle pendingArgs[] = new Bundle[LOADER_COUNT];

    /**
     * Event id is baseEventId + ENTRY_LOADED_OFFSET. The returned String is whatever
     * EventSignaller.addListenerWithId returns for this registration.
     */
    public String registerEntryListener(String key, EntriesListener listener) {
        return EventSignaller.getInstance(context).addListenerWithId(
                baseEventId + ENTRY_LOADED_OFFSET, key, listener);
    }

    public interface NamesListener {
        void onNamesLoaded(NamesResult names);

        class NamesResult implements Serializable {
            public int position;
            /**
             * True when the names came from FOOD_NAMES_LOADER and false when they came from
             * INGREDIENT_NAMES_LOADER. This is how one listener tells the two kinds of name list
             * apart.
             */
            public boolean valid;
            public ArrayList<String> names;
        }
    }

    public String registerNamesListener(String key, NamesListener listener) {
        return EventSignaller.getInstance(context).addListenerWithId(
                baseEventId + NAMES_LOADED_OFFSET, key, listener);
    }

    public interface FoodListener {
        /**
         * Called with a FoodResult posted by FOODS_LOADER, by INGREDIENTS_LOADER at the end of a
         * by-id chain, or by FOOD_INGREDIENTS_LOADER.
         */
        void onEntriesLoaded(FoodResult foods);

        class FoodResult implements Serializable {
            public int position;
            public ArrayList<Food> foods;
        }
    }

    public String registerFoodListener(String key, FoodListener listener) {
        return EventSignaller.getInstance(context).addListenerWithId(
                baseEventId + FOOD_LOADED_OFFSET, key, listener);
    }

    public interface FoodCountListener {
        void onEntriesLoaded(FoodCountResult count);

        class FoodCountResult implements Serializable {
            /**
             * postFoodCount puts the request id in count and the number of matching rows in total.
             */
            public int count;
            public int total;
        }
    }

    public String registerFoodCountListener(String key, FoodCountListener listener) {
        return EventSignaller.getInstance(context).addListenerWithId(
                baseEventId + FOOD_COUNT_OFFSET, key, listener);
    }

    public interface LoaderResetListener {
        /**
         * Posted with a null payload whenever the loader framework resets an entry, name, food or
         * staging loader.
         */
        void onLoaderReset();
    }
    public String registerResetListener(String key, LoaderResetListener listener) {
        return EventSignaller.getInstance(context).addListenerWithId(
                baseEventId + RESET_OFFSET, key, listener);
    }

    public interface Merge1Listener {
        void onMerge1Done(ArrayList<Merge1Entry> data);

        class Merge1Entry implements Serializable {
            /**
             * Filled from the csv_id, db_id and food_entry columns of the phase-1 merge query. A
             * single entry with all three fields set to -1 stands for a null cursor.
             */
            public long csvId;
            public long dbId;
            public int foodEntry;
        }
    }

    public String registerMerge1Listener(String key, Merge1Listener listener) {
        return EventSignaller.getInstance(context).addListenerWithId(
                baseEventId + MERGE1_OFFSET, key, listener);
    }

    public interface Merge2Listener {
        /**
         * Receives errCode from the phase-2 merge query: the first column of its first row, or -1
         * when there is no row.
         */
        void onMerge2Done(Integer status);
    }

    public String registerMerge2Listener(String key, Merge2Listener listener) {
        return EventSignaller.getInstance(context).addListenerWithId(
                baseEventId + MERGE2_OFFSET, key, listener);
    }

    public interface CalorieCountListener {
        void onCalorieCount(CalorieCount count);

        class CalorieCount implements Serializable {
            /**
             * count carries the request id and total the summed entry_calories. valid is false as
             * soon as any summed row has entry_calories_valid equal to 0.
             */
            public int count;
            public int total;
            public boolean valid;
        }
    }

    public String registerCalorieListener(String key, CalorieCountListener listener) {
        return EventSignaller.getInstance(context).addListenerWithId(
                baseEventId + CALORIE_OFFSET, key, listener);
    }

    public interface ExportListener {
        /**
         * Receives the first column of the dump query's first row, or -1 when the cursor is null
         * or empty.
         */
        void onExportDone(Integer status);
    }
    public String registerExportListener(String key, ExportListener listener) {
        return EventSignaller.getInstance(context).addListenerWithId(
                baseEventId + EXPORT_DONE_OFFSET, key, listener);
    }

    public interface ImportListener {
        /**
         * Receives the first column of the import query's first row, or -1 when the cursor is null
         * or empty.
         */
        void onImportDone(Integer status);
    }
    public String registerImportListener(String key, ImportListener listener) {
        return EventSignaller.getInstance(context).addListenerWithId(
                baseEventId + IMPORT_DONE_OFFSET, key, listener);
    }

    public interface PurgeListener {
        void onPurge();
    }

    /**
     * Registers on the fixed EVENT_DB_RELOADED id rather than on baseEventId plus an offset.
     * finalize therefore never deletes it, and purgeEvents posts on it.
     */
    public String registerPurgeListener(String key, PurgeListener listener) {
        return EventSignaller.getInstance(context).addListenerWithId(
                EventSignaller.EVENT_DB_RELOADED, key, listener);
    }

    /**
     * Entry cache shared by the entry-list, reload, header, single-entry and detail loaders. Each
     * new list load clears it in place, and ENTRY_DETAILS adds foods to the FoodEntry objects
     * already in it.
     */
    public ArrayList<FoodEntry> entries;
    public ArrayList<String> names;
    public ArrayList<Food> foods;
    public ArrayList<Merge1Listener.Merge1Entry> merge1Data;
    /**
     * Position of the next page start in entries during detail paging. During ingredient loading
     * it is instead the index of the current food in foods. Both sequences reset it to 0 before
     * they start.
     */
    public int detailsIdx = 0;
    /**
     * Last value read from the count column; set to 0 when the cursor is null.
     */
    public int foodCount = 0;
    public int calCount = 0;
    /**
     * Status from the last import, export or merge query, -1 when no row came back. All three
     * share this one field.
     */
    public int errCode = -1;
    /**
     * Set by the calorie loader and posted as CalorieCount.valid.
     */
    public boolean caloriesValid;

    /**
     * With no saved state, reserves a new block of events and registers one method listener per
     * offset. With saved state, restores the caches and baseEventId and reattaches every loader
     * that still had pending arguments.
     */
    public EntryDataLoader(Context context, Bundle inState) {
        this.context = context;

        loaderManager = ((FragmentActivity)context).getSupportLoaderManager();

        if (inState == null) {
            EventSignaller notifier = EventSignaller.getInstance(context);
            String key;
            // Ten ids are reserved, starting at baseEventId. The event keys are prefixed with that
            // id so that each instance's event names stay distinct.
            baseEventId = notifier.allocateId(10);
            key = "InfoLoader<" + baseEventId + ">.";
            // A registration that returns nonzero is only logged; construction goes on with the
            // remaining events.
            if (notifier.registerMethodListener(key + "ExportDone",
                    baseEventId + EXPORT_DONE_OFFSET, ExportListener.class) != 0) {
                Log.e(LOG_TAG, "Cannot create event for InfoLoader.ExportDone");
            }
            if (notifier.registerMethodListener(key + "ImportDone",
                    baseEventId + IMPORT_DONE_OFFSET, ImportListener.class) != 0) {
                Log.e(LOG_TAG, "Cannot create event for InfoLoader.ImportDone");
            }
            if (notifier.registerMethodListener(key + "EntryLoaderFinished",
                    baseEventId + ENTRY_LOADED_OFFSET, EntriesListener.class) != 0) {
                Log.e(LOG_TAG, "Cannot create event for InfoLoader.EntryLoaderFinished");
            }
            if (notifier.registerMethodListener(key + "NamesLoaderFinished",
                    baseEventId + NAMES_LOADED_OFFSET, NamesListener.class) != 0) {
                Log.e(LOG_TAG, "Cannot create event for InfoLoader.NamesLoaderFinished");
            }
            if (notifier.registerMethodListener(key + "FoodLoaderFinished",
                    baseEventId + FOOD_LOADED_OFFSET, FoodListener.class) != 0) {
                Log.e(LOG_TAG, "Cannot create event for InfoLoader.FoodLoaderFinished");
            }
            if (notifier.registerMethodListener(key + "FoodCountFinished",
                    baseEventId + FOOD_COUNT_OFFSET, FoodCountListener.class) != 0) {
                Log.e(LOG_TAG, "Cannot create event for InfoLoader.FoodCountFinished");
            }
            if (notifier.registerMethodListener(key + "LoaderReset",
                    baseEventId + RESET_OFFSET, LoaderResetListener.class) != 0) {
                Log.e(LOG_TAG, "Cannot create event for InfoLoader.LoaderReset");
            }
            if (notifier.registerMethodListener(key + "Merge1Done",
                    baseEventId + MERGE1_OFFSET, Merge1Listener.class) != 0) {
                Log.e(LOG_TAG, "Cannot create event for InfoLoader.Merge1Done");
            }
            if (notifier.registerMethodListener(key + "Merge2Done",
                    baseEventId + MERGE2_OFFSET, Merge2Listener.class) != 0) {
                Log.e(LOG_TAG, "Cannot create event for InfoLoader.Merge2Done");
            }
            if (notifier.registerMethodListener(key + "CalorieCountFinished",
                    baseEventId + CALORIE_OFFSET, CalorieCountListener.class) != 0) {
                Log.e(LOG_TAG, "Cannot create event for InfoLoader.CalorieCountFinished");
            }
            for (Bundle bundle : pendingArgs) {
                assert (bundle == null);
            }
        }
        else {
            // The restore path registers no events. It posts on the ids recorded by the instance
            // that saved the state, so those events must not have been deleted.
            entries = (ArrayList<FoodEntry>) inState.getSerializable(ENTRIES_KEY);
            foods = (ArrayList<Food>) inState.getSerializable(FOODS_STATE_KEY);
            names = inState.getStringArrayList(NAMES_KEY);
            merge1Data = (ArrayList<Merge1Listener.Merge1Entry>) inState.getSerializable(MERGE1_KEY);
            detailsIdx = inState.getInt(DETAILS_IDX_KEY);
            foodCount = inState.getInt(FOOD_COUNT_KEY);
            calCount = inState.getInt(CAL_COUNT_KEY);
            errCode = inState.getInt(ERR_CODE_KEY);
            baseEventId = inState.getInt(BASE_EVENT_ID_KEY);
            // Slot i belongs to loader id i + 1. initLoader reattaches to a loader with that id if
            // the LoaderManager still holds one; otherwise it starts a new one with the saved
            // arguments.
            for (int i = 0; i < pendingArgs.length; i++) {
                pendingArgs[i] = inState.getBundle(LOADING_KEY + "" + i);
                if (pendingArgs[i] != null) {
                    loaderManager.initLoader(i + 1, pendingArgs[i], this);
                }
            }
        }
    }

    /**
     * Times are in milliseconds. Because this uses ENTRIES_LOADER, a non-empty result is followed
     * by the detail pages before listeners hear anything.
     */
    public void loadEntries(int requestId, long startTime, long endTime) {
        Bundle args = new Bundle();
        args.putInt(REQ_ID_KEY, requestId);
        args.putLong(START_MILLIS_KEY, startTime);
        args.putLong(END_MILLIS_KEY, endTime);
        startLoader(ENTRIES_LOADER, args);
    }

    /**
     * startTime is in seconds, and the day ends 86399 seconds later. A start of 0 gives the range
     * 0 to 86399, which loadEntriesBetween then converts to milliseconds.
     */
    public void loadEntriesForDay(int requestId, long startTime) {
        loadEntriesBetween(requestId, startTime, startTime + 24*3600L - 1);
    }

    /**
     * Takes seconds and multiplies by 1000 because buildEntryFilter divides the millisecond keys
     * back down. It runs CALORIE_COUNT_LOADER, so the answer arrives as a CalorieCount event, not
     * as entries.
     */
    public void loadEntriesBetween(int requestId, long start, long end) {
        Bundle args = new Bundle();
        args.putInt(REQ_ID_KEY, requestId);
        args.putLong(START_MILLIS_KEY, start*1000);
        args.putLong(END_MILLIS_KEY, end*1000);
        startLoader(CALORIE_COUNT_LOADER, args);
    }

    /**
     * The caller's Bundle is changed (the request id is added) and then kept as the pending
     * arguments, so it should not be reused for another request while this one runs.
     */
    public void loadEntriesFromBundle(int requestId, Bundle args) {
        args.putInt(REQ_ID_KEY, requestId);
        startLoader(ENTRIES_LOADER, args);
    }

    /**
     * Filters on entry__id alone. Because it goes through ENTRIES_LOADER, the matching entry also
     * gets its foods from the detail loader.
     */
    public void loadEntryById(int requestId, long entryId) {
        Bundle args = new Bundle();
        args.putInt(REQ_ID_KEY, requestId);
        args.putLong(ENTRY_ID_KEY, entryId);
        startLoader(ENTRIES_LOADER, args);
    }

    /**
     * A start of 0 adds no lower bound, because buildEntryFilter ignores start values of 0 or
     * less. The headers loader projects only entry__id, so the posted entries carry ids and
     * nothing else.
     */
    public void loadEntryIdsBefore(int requestId, long endTime) {
        Bundle args = new Bundle();
        args.putInt(REQ_ID_KEY, requestId);
        args.putLong(START_MILLIS_KEY, 0L);
        args.putLong(END_MILLIS_KEY, endTime);
        startLoader(ENTRY_HEADERS_LOADER, args);
    }

    /**
     * Replaces the cache with bare entries that hold only the given ids, then pages their foods in
     * through ENTRY_DETAILS. If an id appears twice, its detail rows attach to the first matching
     * entry in the page.
     */
    public void setEntryIds(int requestId, ArrayList<Long> ids) {
        entries = new ArrayList<>(ids.size());
        for (long id : ids) {
            FoodEntry entry = new FoodEntry();
            entry.setEntryId(id);
            entries.add(entry);
        }
        detailsIdx = 0;
        Bundle args = new Bundle();
        args.putInt(REQ_ID_KEY, requestId);
        startLoader(ENTRY_DETAILS_LOADER, args);
    }

    /**
     * Same filter as loadEntries, but ENTRIES_RELOAD_LOADER posts straight away without loading
     * details.
     */
    public void reloadEntries(int requestId, long startTime, long endTime) {
        Bundle args = new Bundle();
        args.putInt(REQ_ID_KEY, requestId);
        args.putLong(START_MILLIS_KEY, startTime);
        args.putLong(END_MILLIS_KEY, endTime);
        startLoader(ENTRIES_RELOAD_LOADER, args);
    }

    /**
     * The query text is bound to both placeholders of FOOD_IDS_WITH_NOTES.
     */
    public void loadFoodsByNotes(int requestId, String query) {
        Bundle args = new Bundle();
        args.putInt(REQ_ID_KEY, requestId);
        args.putString(NOTES_KEY, query);
        startLoader(FOODS_LOADER, args);
    }

    /**
     * queryData may hold any mix of the filter keys that buildEntryFilter understands. The result
     * is entries without details.
     */
    public void loadEntryList(int requestId, Bundle queryData) {
        queryData.putInt(REQ_ID_KEY, requestId);
        startLoader(ENTRY_LIST_LOADER, queryData);
    }

    /**
     * Matches names that start with or contain partialName. The result arrives on the names event
     * with valid set to true.
     */
    public void loadFoodNames(int requestId, String partialName) {
        Bundle args = new Bundle();
        args.putInt(REQ_ID_KEY, requestId);
        args.putString(FOODS_QUERY_KEY, partialName);
        startLoader(FOOD_NAMES_LOADER, args);
    }

    /**
     * Same partial match as loadFoodNames, but it returns whole Food rows. FOODS_LOADER does not
     * go on to load ingredients.
     */
    public void loadFoodsByName(int requestId, String partialName) {
        Bundle args = new Bundle();
        args.putInt(REQ_ID_KEY, requestId);
        args.putString(FOODS_QUERY_KEY, partialName);
        startLoader(FOODS_LOADER, args);
    }

    public void loadIngredientNames(int requestId, String partialName) {
        Bundle args = new Bundle();
        args.putInt(REQ_ID_KEY, requestId);
        args.putString(INGRD_KEY, partialName);
        startLoader(INGREDIENT_NAMES_LOADER, args);
    }

    /**
     * Exact match on the food name against LOWER of the query. Runs on FOODS_LOADER, so no
     * ingredients are loaded.
     */
    public void loadFoodByName(int requestId, String query) {
        Bundle args = new Bundle();
        args.putInt(REQ_ID_KEY, requestId);
        args.putString(FOOD_KEY, query);
        startLoader(FOODS_LOADER, args);
    }

    /**
     * Reads the entry and its foods from the temp-entry URI in one query. An entryId of 0 or less
     * makes onCreateLoader throw.
     */
    public void loadEntryDetails(int requestId, long entryId) {
        Bundle args = new Bundle();
        args.putInt(REQ_ID_KEY, requestId);
        args.putLong(ENTRY_ID_KEY, entryId);
        startLoader(ENTRY_LOADER, args);
    }

    /**
     * The result is posted with the request id in count and the row count in total.
     */
    public void loadFoodCount(int requestId, int foodId) {
        Bundle args = new Bundle();
        args.putInt(REQ_ID_KEY, requestId);
        args.putInt(FOOD_ID_KEY, foodId);
        startLoader(FOOD_COUNT_LOADER, args);
    }

    /**
     * Runs FOODS_BY_ID_LOADER, so each matching food then gets its ingredients through
     * INGREDIENTS_LOADER before the food event fires.
     */
    public void loadFoodsById(int requestId, int foodId) {
        Bundle args = new Bundle();
        args.putInt(REQ_ID_KEY, requestId);
        args.putInt(FOOD_ID_KEY, foodId);
        startLoader(FOODS_BY_ID_LOADER, args);
    }

    /**
     * FOODS_LOADER puts one placeholder in the selection for each ingredient name in the list.
     */
    public void loadFoodsByIngredients(int requestId, ArrayList<String> ingrdList) {
        Bundle args = new Bundle();
        args.putInt(REQ_ID_KEY, requestId);
        args.putStringArrayList(INGRD_LIST_KEY, ingrdList);
        startLoader(FOODS_LOADER, args);
    }

    /**
     * An exact-name search on FOODS_BY_ID_LOADER, so unlike loadFoodByName the matching foods come
     * back with their ingredients.
     */
    public void requestFoodDetailByName(int requestId, String query) {
        Bundle args = new Bundle();
        args.putInt(REQ_ID_KEY, requestId);
        args.putString(FOOD_KEY, query);
        startLoader(FOODS_BY_ID_LOADER, args);
    }

    /**
     * Reads the food and its ingredients in one joined query against the temp-food URI. A foodId
     * of 0 or less makes onCreateLoader throw.
     */
    public void loadFoodIngredients(int requestId, int foodId) {
        Bundle args = new Bundle();
        args.putInt(REQ_ID_KEY, requestId);
        args.putInt(FOOD_ID_KEY, foodId);
        startLoader(FOOD_INGREDIENTS_LOADER, args);
    }

    /**
     * First merge step: queries the merge URI with phase "1" and a new transaction id. The rows
     * become merge1Data and are posted on the Merge1 event.
     */
    public void stageImport(String filename) {
        Bundle args = new Bundle();
        args.putString(FILENAME_KEY, filename);
        args.putString(TRANS_ID_KEY, newTransactionId());
        startLoader(IMPORT_STAGE_LOADER, args);
    }

    /**
     * Posts the import status on the ImportDone event.
     */
    public void loadImportFile(String filename) {
        Bundle args = new Bundle();
        args.putString(FILENAME_KEY, filename);
        startLoader(IMPORT_LOADER, args);
    }

    /**
     * Asks the dump URI to write filename with overwrite set to "true". The status is posted on
     * the ExportDone event.
     */
    public void loadExportFile(String filename) {
        Bundle args = new Bundle();
        args.putString(FILENAME_KEY, filename);
        startLoader(EXPORT_LOADER, args);
    }

    /**
     * Writes the records to merge.dat first, then queries phase "2" for that path under a new
     * transaction id. An IOException from saveToFile leaves the method before any loader starts.
     */
    public void exportMergeData(RecordStore records) throws IOException {
        String path = context.getFilesDir().toString();
        String filename = path + "/" + MERGE_FILE_NAME;

        records.saveToFile(filename);

        Bundle args = new Bundle();
        args.putString(FILENAME_KEY, filename);
        args.putString(TRANS_ID_KEY, newTransactionId());
        startLoader(IMPORT_COUNT_LOADER, args);
    }

    /**
     * Formats two random ints as eight hex digits each. A negative int prints as its 32-bit
     * two's-complement hex, so the id is always 16 characters long.
     */
    private String newTransactionId() {
        Random rand = new Random();
        return String.format("%08x%08x", rand.nextInt(), rand.nextInt());
    }

    /**
     * Records the request and starts or restarts the loader with that id. Null arguments are
     * refused because notifyLoaderDone and saveState rely on the slot holding a Bundle while the
     * request is pending.
     */
    private void startLoader(int id, Bundle args) {
        if (args == null) {
            throw new IllegalArgumentException("Args cannot be null");
        }

        // A newer request for the same id overwrites the older one's arguments, so only the latest
        // request id is reported.
        pendingArgs[id - 1] = args;
        if (loaderManager.getLoader(id) == null) {
            loaderManager.initLoader(id, args, this);
        }
        else {
            // restartLoader drops the running query and builds a new one from these arguments.
            // initLoader on an existing loader would keep the old query.
            loaderManager.restartLoader(id, args, this);
        }
    }

    /**
     * Deletes the ten offset events and the reserved entry, unless keepEvents hands them to a
     * restored instance. The purge event with id 19 is left alone.
     */
    @Override
    public void finalize() {
        if (keepEvents) {
            return;
        }
        EventSignaller notifier = EventSignaller.getInstance(context);

        notifier.deleteEvent(baseEventId + EXPORT_DONE_OFFSET);
        notifier.deleteEvent(baseEventId + IMPORT_DONE_OFFSET);
        notifier.deleteEvent(baseEventId + ENTRY_LOADED_OFFSET);
        notifier.deleteEvent(baseEventId + NAMES_LOADED_OFFSET);
        notifier.deleteEvent(baseEventId + FOOD_LOADED_OFFSET);
        notifier.deleteEvent(baseEventId + FOOD_COUNT_OFFSET);
        notifier.deleteEvent(baseEventId + RESET_OFFSET);
        notifier.deleteEvent(baseEventId + MERGE1_OFFSET);
        notifier.deleteEvent(baseEventId + MERGE2_OFFSET);
        notifier.deleteEvent(baseEventId + CALORIE_OFFSET);

        // Releases the block reserved by allocateId, after its ten events have been deleted.
        notifier.removeEntryById(baseEventId);
    }

    private void postEntryResult(int requestId, ArrayList<FoodEntry> entries) {
        EntriesListener.EntriesResult result = new EntriesListener.EntriesResult();

        result.position = requestId;
        result.entries = new ArrayList<>(entries);
        EventSignaller.getInstance(context).notifyListeners(
                baseEventId + ENTRY_LOADED_OFFSET, result
        );
    }

    private void postNamesResult(int requestId, boolean valid, ArrayList<String> names) {
        NamesListener.NamesResult result = new NamesListener.NamesResult();

        result.position = requestId;
        result.valid = valid;
        result.names = new ArrayList<>(names);
        EventSignaller.getInstance(context).notifyListeners(
                baseEventId + NAMES_LOADED_OFFSET, result
        );
    }

    private void postFoodResult(int requestId, ArrayList<Food> foods) {
        FoodListener.FoodResult result = new FoodListener.FoodResult();

        result.position = requestId;
        result.foods = new ArrayList<>(foods);
        EventSignaller.getInstance(context).notifyListeners(
                baseEventId + FOOD_LOADED_OFFSET, result
        );
    }

    private void postFoodCount(int requestId, int foodCount) {
        FoodCountListener.FoodCountResult result = new FoodCountListener.FoodCountResult();

        // The request id goes into count and the number into total; FoodCountListener users read
        // them that way.
        result.count = requestId;
        result.total = foodCount;
        EventSignaller.getInstance(context).notifyListeners(
                baseEventId + FOOD_COUNT_OFFSET, result
        );
    }

    private void postLoaderReset() {
        EventSignaller.getInstance(context).notifyListeners(
                baseEventId + RESET_OFFSET, null
        );
    }

    /**
     * Posts the cached merge1Data list itself, whereas entries, names and foods are copied before
     * posting.
     */
    private void postMerge1Result(ArrayList<Merge1Listener.Merge1Entry> merge1Data) {
        EventSignaller.getInstance(context).notifyListeners(
                baseEventId + MERGE1_OFFSET, merge1Data
        );
    }

    private void postMerge2Done(Integer errCode) {
        EventSignaller.getInstance(context).notifyListeners(
                baseEventId + MERGE2_OFFSET, errCode
        );
    }

    private void postExportDone(Integer retCode) {
        EventSignaller.getInstance(context).notifyListeners(
                baseEventId + EXPORT_DONE_OFFSET, retCode
        );
    }

    private void postImportDone(Integer retCode) {
        EventSignaller.getInstance(context).notifyListeners(
                baseEventId + IMPORT_DONE_OFFSET, retCode
        );
    }

    private void postCalorieCount(int count, int total, boolean valid) {
        // count takes the request id here too; the calorie sum goes into total.
        CalorieCountListener.CalorieCount calorieCount = new CalorieCountListener.CalorieCount();
        calorieCount.count = count;
        calorieCount.total = total;
        calorieCount.valid = valid;
        EventSignaller.getInstance(context).notifyListeners(
                baseEventId + CALORIE_OFFSET, calorieCount
        );
    }

    /**
     * Notifies every listener registered on EVENT_DB_RELOADED, with a null payload.
     */
    public void purgeEvents() {
        EventSignaller.getInstance(context).notifyListeners(
                EventSignaller.EVENT_DB_RELOADED, null
        );
    }

    /**
     * Called when the activity changes. It switches to the new activity's LoaderManager and
     * re-inits each pending loader so that callbacks reach this object again. Passing the same
     * Context object does nothing.
     */
    public void setContext(Context context) {
        if (context != this.context) {
            this.context = context;

            loaderManager = ((FragmentActivity)context).getSupportLoaderManager();
            for (int i = 0; i < pendingArgs.length; i++) {
                if (pendingArgs[i] != null) {
                    loaderManager.initLoader(i + 1, pendingArgs[i], this);
                }
            }
        }
    }

    /**
     * Empty slots are stored as null Bundles, which getBundle in the constructor reads back as
     * null. caloriesValid and context are not saved.
     */
    public void saveState(Bundle outState) {
        outState.putSerializable(ENTRIES_KEY, entries);
        outState.putSerializable(FOODS_STATE_KEY, foods);
        outState.putStringArrayList(NAMES_KEY, names);
        outState.putSerializable(MERGE1_KEY, merge1Data);
        outState.putInt(DETAILS_IDX_KEY, detailsIdx);
        outState.putInt(FOOD_COUNT_KEY, foodCount);
        outState.putInt(CAL_COUNT_KEY, calCount);
        outState.putInt(ERR_CODE_KEY, errCode);
        outState.putInt(BASE_EVENT_ID_KEY, baseEventId);
        for (int i = 0; i < pendingArgs.length; i++) {
            outState.putBundle(LOADING_KEY + "" + i, pendingArgs[i]);
        }
    }

    /**
     * Must run before the caller clears pendingArgs[id - 1], because the request id is read from
     * that slot. Requests that never set REQ_ID_KEY, such as import and export, report 0.
     */
    private void notifyLoaderDone(int id) {
        Bundle args = pendingArgs[id - 1];
        int requestId = args.getInt(REQ_ID_KEY, 0);
        switch (id) {
            // ENTRY_DETAILS_LOADER only finishes a chain started by ENTRIES_LOADER or setEntryIds.
            // Its slot holds that chain's original Bundle, so the first request id is the one
            // posted.
            case ENTRIES_LOADER:
            case ENTRY_DETAILS_LOADER:
            case ENTRIES_RELOAD_LOADER:
            case ENTRY_HEADERS_LOADER:
            case ENTRY_LOADER:
            case ENTRY_LIST_LOADER:
                postEntryResult(requestId, entries);
                break;

            case FOOD_COUNT_LOADER:
                postFoodCount(requestId, foodCount);
                break;

            case FOOD_NAMES_LOADER:
            case INGREDIENT_NAMES_LOADER:
                // The boolean marks which loader produced the names: food names true, ingredient
                // names false.
                postNamesResult(requestId, id == FOOD_NAMES_LOADER, names);
                break;

            // INGREDIENTS_LOADER posts the foods that FOODS_BY_ID_LOADER found, now with their
            // ingredients attached.
            case FOODS_BY_ID_LOADER:
            case FOODS_LOADER:
            case INGREDIENTS_LOADER:
            case FOOD_INGREDIENTS_LOADER:
                postFoodResult(requestId, foods);
                break;

            case IMPORT_LOADER:
                postImportDone(errCode);
                break;

            case IMPORT_STAGE_LOADER:
                postMerge1Result(merge1Data);
                break;

            case IMPORT_COUNT_LOADER:
                postMerge2Done(errCode);
                break;

            case EXPORT_LOADER:
                postExportDone(errCode);
                break;

            case CALORIE_COUNT_LOADER:
                postCalorieCount(requestId, calCount, caloriesValid);
                break;
        }
    }

    /**
     * Gives count comma-separated question marks: 3 gives "?, ?, ?" and 0 gives an empty string.
     */
    private String buildPlaceholders(int count) {
        String result = "";
        boolean needComma = false;

        for (int i = 0; i < count; i++) {
            if (needComma) {
                result = result + ", ?";
            }
            else {
                result = result + "?";
                needComma = true;
            }
        }

        return result;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for an id that none of the branches handles.
        Loader<Cursor> loader = null;
        String selection = "";
        String[] selectionArgs = null;

        // All four list loaders share the entry filter and sort by entry_time.
        // ENTRY_HEADERS_LOADER asks only for the id column.
        if (id == ENTRY_LIST_LOADER || id == ENTRIES_LOADER
         || id == ENTRIES_RELOAD_LOADER || id == ENTRY_HEADERS_LOADER) {
            String[] PROJECTION = {
                    "entry__id",
                    "entry_time",
                    "display_tz",
                    "entry_notes",
                    "entry_calories",
                    "entry_calories_valid",
                    "entry_numfoods"
            };
            String[] PROJECTION_IDONLY = {
                    "entry__id",
            };

            // With null arguments the selection stays empty and selectionArgs stays null, so
            // nothing is filtered.
            ArrayList<String> argsList = new ArrayList<>();
            if (args != null) {
                selection = buildEntryFilter(args, argsList);
                selectionArgs = new String[argsList.size()];
                argsList.toArray(selectionArgs);
            }
            loader = new FoodCursorLoader(
                    context, FoodLogProvider.ENTRY_URI,
                    id == ENTRY_HEADERS_LOADER ? PROJECTION_IDONLY : PROJECTION,
                    selection, selectionArgs, "entry_time");
        }
        else if (id == ENTRY_LOADER) {
            String[] PROJECTION = {
                "temp_entry__id",
                "temp_entry_time",
                "temp_display_tz",
                "temp_entry_notes",
                "temp_entryfood__id",
                "temp_entryfood_food",
                "temp_entryfood_servings",
                "temp_entryfood_notes",
            };

            Uri uri;
            // A missing id reads as 0 and is refused like any other id that is not positive.
            if (args != null && args.getLong(ENTRY_ID_KEY, 0) > 0) {
                uri = ContentUris.withAppendedId(FoodLogProvider.TEMPENTRY_URI,
                        args.getLong(ENTRY_ID_KEY, 0));
            } else {
                throw new IllegalArgumentException("expected entry id argument");
            }
            // Rows are ordered by food, not by entry. onLoadFinished groups rows by entry id only
            // while they are adjacent.
            loader = new FoodCursorLoader(context, uri, PROJECTION, "",
                    null, "temp_entryfood_food");
        }
        else if (id == FOOD_NAMES_LOADER || id == INGREDIENT_NAMES_LOADER) {
            String column = id == FOOD_NAMES_LOADER ? "food_food" : "ingrd_ingrd";
            String[] PROJECTION = {column};

            // Reads a different argument key for each loader, matching what loadFoodNames and
            // loadIngredientNames store.
            String query = id == FOOD_NAMES_LOADER
                    ? args.getString(FOODS_QUERY_KEY) : args.getString(INGRD_KEY);
            // Only the pattern is lowered, not the column. For the query "egg" the patterns are
            // "egg%" and "%egg%".
            selection = column + " LIKE LOWER(?)" +
                        " OR " + column + " LIKE LOWER(?)";
            selectionArgs = new String[] {
                    query + "%",
                    "%" + query + "%"
            };

            loader = new FoodCursorLoader(context,
                    id == FOOD_NAMES_LOADER
                            ? FoodLogProvider.FOOD_URI : FoodLogProvider.INGREDIENT_URI,
                    PROJECTION,
                    selection,
                    selectionArgs, null);
        }
        else if (id == CALORIE_COUNT_LOADER) {
            String[] PROJECTION = {
                "entry_calories",
                "entry_calories_valid"
            };
            ArrayList<String> argsList = new ArrayList<>();
            // Unlike the list loaders there is no null check, so the CALORIE_COUNT request must
            // always carry arguments. loadEntriesBetween always provides them.
            selection = buildEntryFilter(args, argsList);
            selectionArgs = new String[argsList.size()];
            argsList.toArray(selectionArgs);

            loader = new FoodCursorLoader(context,
                    FoodLogProvider.ENTRY_URI, PROJECTION, selection, selectionArgs, null
            );
        }
        else if (id == FOODS_LOADER || id == FOODS_BY_ID_LOADER) {
            String[] PROJECTION = {
                "food__id",
                "food_food",
                "food_calories",
                "food_notes",
                "food_autoadd",
            };

            // Tries the keys in a fixed order (partial name, exact name, food id, ingredient list,
            // notes) and uses the first one present; the rest are ignored. With none present,
            // every food is returned.
            String query = args.getString(FOODS_QUERY_KEY);
            if (query != null) {
                // The selection is built in two pieces, but together they make "food_food LIKE
                // LOWER(?) OR food_food LIKE LOWER(?)", matching the two patterns.
                selection = "food_food LIKE LOWER(?) OR ";
                selectionArgs = new String[]{
                        query + "%",
                        "%" + query + "%"
                };
                selection += "food_food LIKE LOWER(?)";
            } else if ((query = args.getString(FOOD_KEY)) != null) {
                selection = "food_food = LOWER(?)";
                selectionArgs = new String[]{query};
            } else if (args.containsKey(FOOD_ID_KEY)) {
                selection = "food__id = ?";
                selectionArgs = new String[]{
                        Integer.toString(args.getInt(FOOD_ID_KEY)),
                };
            } else if (args.containsKey(INGRD_LIST_KEY)) {
                ArrayList<String> ingrdList = args.getStringArrayList(INGRD_LIST_KEY);

                // For the list ["salt", "egg"] this gives "food__id in ( FOOD_IDS_WITH_INGREDIENTS
                // (?, ?))", with the names bound in list order.
                selection = "food__id in ( FOOD_IDS_WITH_INGREDIENTS ("
                        + buildPlaceholders(ingrdList.size()) + "))";
                selectionArgs = new String[ingrdList.size()];
                ingrdList.toArray(selectionArgs);
            } else if ((query = args.getString(NOTES_KEY)) != null) {
                selection = "food__id in ( FOOD_IDS_WITH_NOTES(?,?))";
                selectionArgs = new String[]{
                        query, query
                };
            } else {
                // A null selection puts no WHERE condition on the provider query.
                selection = null;
                selectionArgs = null;
            }

            loader = new FoodCursorLoader(context, FoodLogProvider.FOOD_URI,
                    PROJECTION, selection, selectionArgs, null);
        }
        else if (id == FOOD_INGREDIENTS_LOADER) {
            String[] PROJECTION_INGR = {
                "temp_food__id",
                "temp_food_food",
                "temp_food_calories",
                "temp_food_autoadd",
                "temp_food_notes",
                "temp_ifm_ingrd_id",
                "temp_ifm_ingrd",
                "temp_ifm_notes",
            };
            // Null arguments and a missing key both give 0, which is refused.
            int food_id = args != null ? args.getInt(FOOD_ID_KEY, 0) : 0;
            if (food_id <= 0) {
                throw new IllegalArgumentException("expected food id argument");
            }
            loader = new FoodCursorLoader(context,
                    ContentUris.withAppendedId(FoodLogProvider.TEMPFOOD_URI, food_id),
                    PROJECTION_INGR, "", null,
                    "temp_ifm_ingrd");
        }
        else if (id == ENTRY_DETAILS_LOADER) {
            String[] PROJECTION = {
                "entryfood__id",
                "entryfood_entry_id",
                "entryfood_food",
                "entryfood_calories",
                "entryfood_servings",
                "entryfood_notes"
            };
            // Covers the remaining entries, capped at DETAIL_PAGE_SIZE. With 23 entries and
            // detailsIdx 20, pageSize is 3 and the selection is "entryfood_entry_id in (?, ?, ?)".
            int pageSize = entries.size() - detailsIdx;

            pageSize = pageSize > DETAIL_PAGE_SIZE ? DETAIL_PAGE_SIZE : pageSize;
            selection = "entryfood_entry_id in (";

            selectionArgs = new String[pageSize];

            // Builds the same "?, ?, ?" text as buildPlaceholders, while filling selectionArgs
            // with the ids of entries detailsIdx onward in the same loop.
            StringBuilder paramListBuilder = new StringBuilder();
            for (int i = 0; i < pageSize; i++) {
                if (i > 0) {
                    paramListBuilder.append(", ");
                    paramListBuilder.append("?");
                }
                else {
                    paramListBuilder.append("?");
                }
                selectionArgs[i] = Long.toString(entries.get(detailsIdx + i).getEntryId());
            }
            selection += paramListBuilder + ")";

            // Sorting by entry id first keeps each entry's rows adjacent, which the page matching
            // in onLoadFinished depends on.
            loader = new FoodCursorLoader(context, FoodLogProvider.ENTRY_FOOD_URI, PROJECTION,
                selection, selectionArgs,
                "entryfood_entry_id, entryfood_food"
            );
        }
        else if (id == FOOD_COUNT_LOADER) {
            String[] PROJECTION = {
                "count"
            };
            // Counts entry-food rows that refer to the given food id, through the count URI's
            // single count column.
            selectionArgs = new String[] {
                Integer.toString(args.getInt(FOOD_ID_KEY))
            };
            loader = new FoodCursorLoader(context,
                FoodLogProvider.ENTRYFOOD_COUNT_URI, PROJECTION, "entryfood_food_id = ?",
                selectionArgs, null);
        }
        else if (id == INGREDIENTS_LOADER) {
            String[] PROJECTION = {
                "ingrd__id",
                "ingrd_ingrd",
                "ingrd_notes",
            };
            // Takes the food from foods at detailsIdx, not from the arguments. This lets
            // onLoadFinished restart this loader with null arguments for each food in turn.
            selection = "ingrd_food_id = ?";
            selectionArgs = new String[] {
                    Integer.toString(foods.get(detailsIdx).getId())
            };
            loader = new FoodCursorLoader(context,
                    FoodLogProvider.INGREDIENT_URI, PROJECTION, selection,
                    selectionArgs, "ingrd_ingrd");
        }
        else if (id == IMPORT_STAGE_LOADER) {
            // Phase "1" with the filename and transaction id from stageImport. A null projection
            // leaves the choice of columns to the provider.
            selection = "infile = ? AND phase = ? AND transId = ?";
            selectionArgs = new String[] {
                args.getString(FILENAME_KEY),
                "1",
                args.getString(TRANS_ID_KEY)
            };
            loader = new FoodCursorLoader(context,
                FoodLogProvider.MERGEDB_URI, null, selection, selectionArgs, null);
        }
        else if (id == IMPORT_COUNT_LOADER) {
            // Phase "2" of the same merge URI, with the path and transaction id from
            // exportMergeData.
            selection = "infile = ? AND phase = ? AND transId = ?";
            selectionArgs = new String[] {
                args.getString(FILENAME_KEY),
                "2",
                args.getString(TRANS_ID_KEY)
            };
            loader = new FoodCursorLoader(context,
                FoodLogProvider.MERGEDB_URI, null, selection, selectionArgs, null);
        }
        else if (id == IMPORT_LOADER) {
            selection = "infile = ?";
            selectionArgs = new String[] {
                args.getString(FILENAME_KEY)
            };
            loader = new FoodCursorLoader(context,
                FoodLogProvider.IMPORTDB_URI, null, selection, selectionArgs, null);
        }
        else if (id == EXPORT_LOADER) {
            selection = "outfile = ? AND overwrite = ?";
            selectionArgs = new String[] {
                args.getString(FILENAME_KEY),
                "true"
            };
            loader = new FoodCursorLoader(context,
                FoodLogProvider.DUMPDB_URI, null, selection, selectionArgs, null);
        }

        return loader;
    }

    /**
     * Adds one condition per key present, joined with " AND ", and appends each bound value to
     * argsList in placeholder order. Arguments with none of the keys give an empty selection.
     * Despite its name, needComma only decides whether " AND " goes before the next condition.
     */
    private String buildEntryFilter(Bundle args, ArrayList<String> argsList) {
        boolean needComma = false;
        String selection = "";
        long start_time = args.getLong(START_MILLIS_KEY, 0);
        long end_time = args.getLong(END_MILLIS_KEY, 0);
        long entry_id = args.getLong(ENTRY_ID_KEY, 0);

        if (entry_id > 0) {
            selection = "entry__id = ?";
            argsList.add(Long.toString(entry_id));
            needComma = true;
        }
        // Both the millisecond key and the date triple can add lower bounds; both are kept and
        // joined with AND.
        if (start_time > 0) {
            if (needComma) {
                selection += " AND ";
            }
            selection += "entry_time >= ?";
            needComma = true;
            argsList.add(Long.toString(start_time/1000));
        }
        // Converts the date triple to local midnight of that day in seconds.
        if (args.containsKey(START_YEAR_KEY) && args.containsKey(START_MONTH_KEY) &&
                args.containsKey(START_DAY_KEY)) {
            int start_year = args.getInt(START_YEAR_KEY);
            int start_month = args.getInt(START_MONTH_KEY);
            int start_day = args.getInt(START_DAY_KEY);

            if (needComma) {
                selection += " AND ";
            }
            selection += "entry_time >= ?";
            needComma = true;
            argsList.add(Long.toString(toEpochSeconds(start_year, start_month, start_day, true)));
        }
        if (end_time > 0) {
            if (needComma) {
                selection += " AND ";
            }
            selection += "entry_time <= ?";
            needComma = true;
            argsList.add(Long.toString(end_time/1000));
        }
        // The end date becomes 23:59:59 of that day, so entries at any time on the end day are
        // included.
        if (args.containsKey(END_YEAR_KEY) && args.containsKey(END_MONTH_KEY) &&
                args.containsKey(END_DAY_KEY)) {
            int end_year = args.getInt(END_YEAR_KEY);
            int end_month = args.getInt(END_MONTH_KEY);
            int end_day = args.getInt(END_DAY_KEY);

            if (needComma) {
                selection += " AND ";
            }
            selection += "entry_time <= ?";
            needComma = true;
            argsList.add(Long.toString(toEpochSeconds(end_year, end_month, end_day, false)));
        }
        if (args.containsKey(NOTES_KEY)) {
            if (needComma) {
                selection += " AND ";
            }
            // The notes text is appended once for each of the four placeholders of
            // ENTRY_IDS_WITH_NOTES.
            selection += "entry__id in ( ENTRY_IDS_WITH_NOTES(?,?,?,?))";
            needComma = true;
            argsList.add(args.getString(NOTES_KEY));
            argsList.add(args.getString(NOTES_KEY));
            argsList.add(args.getString(NOTES_KEY));
            argsList.add(args.getString(NOTES_KEY));
        }
        // Each food or ingredient name gives one set of entry ids (entries with that food UNION
        // entries with that ingredient), and the sets are INTERSECTed, so an entry must match
        // every name. With notes also set and the list ["egg", "toast"], the selection ends "AND
        // (entry__id in (select … INTERSECT select …))" with the values egg, egg, toast, toast.
        if (args.containsKey(FILIST_KEY)) {
            ArrayList<String> filist = args.getStringArrayList(FILIST_KEY);
            // one for "entry__id in (", one more for the opening " AND ("
            int openParens = 1;

            if (needComma) {
                selection += " AND (";
                openParens++;
            }
            selection += "entry__id in (";
            for (int i = 0; i < filist.size(); i++) {
                if (i > 0) {
                    selection += " INTERSECT ";
                }
                selection += "select * from ( ENTRY_IDS_WITH_FOODS(?) UNION " +
                             " ENTRY_IDS_WITH_INGREDIENTS(?))";
                argsList.add(filist.get(i));
                argsList.add(filist.get(i));
            }
            // Closes the subquery list, and also the extra group when one was opened.
            for (; openParens > 0; openParens--) {
                selection += ")";
            }
        }

        return selection;
    }

    /**
     * Uses the default time zone and Calendar's zero-based month. Calendar.set(year, month, day)
     * keeps the current time of day, which the branches then overwrite. For an end bound,
     * 23:59:59.999 truncates to the 59th second when divided by 1000.
     */
    public static long toEpochSeconds(int year, int month, int day, boolean isStart) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        if (isStart) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }
        else {
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
        }
        return cal.getTimeInMillis()/1000;
    }

    @Override
    public void onLoadFinished(
            Loader<Cursor> loader, Cursor data) {
        // Each branch parses the cursor into a cache field. The branch then either posts through
        // notifyLoaderDone or starts the next loader of a chain. It clears the pending slot and
        // destroys the loader, so the next request creates a new one through initLoader.
        int id = loader.getId();

        if (id == ENTRY_LIST_LOADER || id == ENTRIES_LOADER
         || id == ENTRIES_RELOAD_LOADER || id == ENTRY_HEADERS_LOADER) {
            // Cleared in place, not replaced, so anyone holding the cached list sees it emptied.
            if (entries == null) {
                entries = new ArrayList<>();
            }
            else {
                entries.clear();
            }
            if (data != null) {
                // For the headers loader every column except entry__id is missing from the
                // projection. Those indices are -1 and are never read.
                int entryIdIdx = data.getColumnIndex("entry__id");
                int timeIdx = data.getColumnIndex("entry_time");
                int tzIdx = data.getColumnIndex("display_tz");
                int notesIdx = data.getColumnIndex("entry_notes");
                int entryCaloriesIdx = data.getColumnIndex("entry_calories");
                int caloriesValidIdx = data.getColumnIndex("entry_calories_valid");
                int foodCountIdx = data.getColumnIndex("entry_numfoods");

                while (data.moveToNext()) {
                    FoodEntry entry = new FoodEntry();

                    entry.setEntryId(data.getLong(entryIdIdx));
                    if (id != ENTRY_HEADERS_LOADER) {
                        entry.setTime(data.getLong(timeIdx));
                        entry.setTimeZone(data.getString(tzIdx));
                        entry.setNotes(data.getString(notesIdx));
                        entry.setStoredCalories(data.getInt(entryCaloriesIdx));
                        entry.setStoredFoodCount(data.getInt(foodCountIdx));
                        entry.setStoredCaloriesKnown(data.getInt(caloriesValidIdx) == 1);
                        // Rows that have just been read are marked as not saved; the header loader
                        // skips this and leaves FoodEntry's own default.
                        entry.markSaved(false);
                    }
                    entries.add(entry);
                }
            }
            // Only ENTRIES_LOADER goes on to load details, and only when it found rows. The other
            // list loaders, and an empty result, post right away.
            if (entries.isEmpty() || id != ENTRIES_LOADER) {
                notifyLoaderDone(id);
            }
            else {
                detailsIdx = 0;
                // The same argument Bundle moves to the detail slot so the request id survives. It
                // is stored there before the entries slot is cleared on the next line.
                startLoader(ENTRY_DETAILS_LOADER, pendingArgs[id - 1]);
            }
            pendingArgs[id - 1] = null;
            loaderManager.destroyLoader(id);
        }
        else if (id == FOOD_NAMES_LOADER || id == INGREDIENT_NAMES_LOADER) {
            if (names == null) {
                names = new ArrayList<>();
            }
            else {
                names.clear();
            }
            if (data != null) {
                // The column index depends on the loader, matching the single projected column
                // chosen in onCreateLoader.
                int foodIdx = id == FOOD_NAMES_LOADER
                        ? data.getColumnIndex("food_food")
                        : data.getColumnIndex("ingrd_ingrd");

                while (data.moveToNext()) {
                    names.add(data.getString(foodIdx));
                }
            }
            notifyLoaderDone(id);
            pendingArgs[id - 1] = null;
            loaderManager.destroyLoader(id);
        }
        else if (id == ENTRY_DETAILS_LOADER) {
            if (data != null) {
                int foodIdIdx = data.getColumnIndex("entryfood__id");
                int entryIdIdx = data.getColumnIndex("entryfood_entry_id");
                int nameIdx = data.getColumnIndex("entryfood_food");
                int caloriesIdx = data.getColumnIndex("entryfood_calories");
                int noteIdx = data.getColumnIndex("entryfood_notes");
                int qtyIdx = data.getColumnIndex("entryfood_servings");
                // start_idx tracks the entry of the current row. It only moves when the row's
                // entry id differs from the entry start_idx points to.
                int start_idx = detailsIdx;
                int end_idx = start_idx + DETAIL_PAGE_SIZE - 1;

                // Clamps the page end to the last entry. With 23 entries and detailsIdx 20,
                // end_idx goes from 29 down to 22.
                end_idx = end_idx < entries.size() ? end_idx : entries.size() - 1;
                while (data.moveToNext()) {
                    long entry_id = data.getLong(entryIdIdx);

                    if (entries.get(start_idx).getEntryId() != entry_id) {
                        // search the current page for the entry this row belongs to
                        for (start_idx = detailsIdx;
                             start_idx <= end_idx && entries.get(start_idx).getEntryId() != entry_id;
                             start_idx++) {}
                    }
                    // A row whose entry id is not in the page stops parsing of this page.
                    // detailsIdx still moves on to the next page.
                    if (start_idx > end_idx) {
                        Log.e(LOG_TAG, "Cannot find entry to populate details");
                        break;
                    } else {
                        FoodEntry entry = entries.get(start_idx);

                        entry.addFood(new FoodEntry.Food(
                                data.getLong(foodIdIdx),
                                data.getString(nameIdx),
                                data.getString(noteIdx),
                                data.getDouble(qtyIdx),
                                data.getInt(caloriesIdx),
                                !data.isNull(caloriesIdx)
                        ));
                        entry.markSaved(false);
                    }
                }
                detailsIdx = end_idx + 1;
            }
            else {
                // A null cursor ends paging at once and posts whatever details have been gathered.
                detailsIdx = entries.size();
            }
            // With 23 entries this runs three times: detailsIdx becomes 10, then 20, then 23, and
            // only then are the entries posted.
            if (detailsIdx >= entries.size()) {
                notifyLoaderDone(id);
                pendingArgs[id - 1] = null;
                loaderManager.destroyLoader(ENTRY_DETAILS_LOADER);
            }
            else {
                // Goes around startLoader on purpose. Null arguments would throw there, and would
                // also replace the slot that holds the chain's request id; onCreateLoader builds
                // the next page from entries and detailsIdx instead.
                loaderManager.restartLoader(ENTRY_DETAILS_LOADER, null, this);
            }
        }
        else if (id == FOODS_LOADER || id == FOODS_BY_ID_LOADER) {
            if (foods == null) {
                foods = new ArrayList<>();
            }
            else {
                foods.clear();
            }
            if (data != null) {
                int foodIdx = data.getColumnIndex("food__id");
                int foodNameIdx = data.getColumnIndex("food_food");
                int foodCaloriesIdx = data.getColumnIndex("food_calories");
                int foodNotesIdx = data.getColumnIndex("food_notes");
                int foodAutoaddIdx = data.getColumnIndex("food_autoadd");

                while (data.moveToNext()) {
                    Food food = new Food();

                    food.setId(data.getInt(foodIdx));
                    food.setName(data.getString(foodNameIdx));
                    food.setCalories(data.getInt(foodCaloriesIdx));
                    // Calories count as enabled only when food_calories is not NULL.
                    food.setCaloriesEnabled(!data.isNull(foodCaloriesIdx));
                    food.setNotes(data.getString(foodNotesIdx));
                    food.setAutoAdd(data.getInt(foodAutoaddIdx) == 1);

                    foods.add(food);
                }
            }
            // A by-id search that found foods goes on to load ingredients one food at a time.
            // FOODS_LOADER, and any empty result, posts right away.
            if (id != FOODS_LOADER && !foods.isEmpty()) {
                detailsIdx = 0;
                // The argument Bundle moves to the INGREDIENTS slot so the original request id
                // reaches notifyLoaderDone.
                startLoader(INGREDIENTS_LOADER, pendingArgs[id - 1]);
            }
            else {
                notifyLoaderDone(id);
            }
            pendingArgs[id - 1] = null;
            loaderManager.destroyLoader(id);
        }
        else if (id == FOOD_INGREDIENTS_LOADER) {
            if (foods == null) {
                foods = new ArrayList<>();
            }
            else {
                foods.clear();
            }
            if (data != null) {
                int foodIdx = data.getColumnIndex("temp_food__id");
                int foodNameIdx = data.getColumnIndex("temp_food_food");
                int foodCaloriesIdx = data.getColumnIndex("temp_food_calories");
                int foodNotesIdx = data.getColumnIndex("temp_food_notes");
                int foodAutoaddIdx = data.getColumnIndex("temp_food_autoadd");
                int ingredientIdx = data.getColumnIndex("temp_ifm_ingrd_id");
                int ingredientNameIdx = data.getColumnIndex("temp_ifm_ingrd");
                int ingredientNotesIdx = data.getColumnIndex("temp_ifm_notes");

                while (data.moveToNext()) {
                    Food food = new Food();
                    int food_id = data.getInt(foodIdx);

                    food.setId(food_id);
                    food.setName(data.getString(foodNameIdx));
                    food.setCalories(data.getInt(foodCaloriesIdx));
                    food.setCaloriesEnabled(!data.isNull(foodCaloriesIdx));
                    food.setNotes(data.getString(foodNotesIdx));
                    food.setAutoAdd(data.getInt(foodAutoaddIdx) == 1);

                    // A row with a NULL ingredient id stands for a food with no ingredients. It
                    // adds the food without entering the grouping loop.
                    if (!data.isNull(ingredientIdx)) {
                        // collect the consecutive rows of this food as its ingredients
                        while (!data.isAfterLast() && data.getInt(foodIdx) == food_id) {
                            HelpEntry ingredient = new HelpEntry();

                            ingredient.setId(data.getInt(ingredientIdx));
                            ingredient.setName(data.getString(ingredientNameIdx));
                            ingredient.setNotes(data.getString(ingredientNotesIdx));
                            food.addIngredient(ingredient);
                            data.moveToNext();
                        }
                        // The inner loop has already stepped onto the next food's first row, or
                        // past the end. Stepping back lets the outer moveToNext land on that row,
                        // or finish.
                        data.moveToPrevious();
                    }
                    // A freshly loaded ingredient list is marked as unchanged.
                    food.setIngredientsChanged(false);

                    foods.add(food);
                }
            }
            notifyLoaderDone(id);
            pendingArgs[id - 1] = null;
            loaderManager.destroyLoader(id);
        }
        else if (id == FOOD_COUNT_LOADER) {
            if (data != null) {
                int countIdx = data.getColumnIndex("count");

                // A cursor with no row leaves foodCount at its previous value.
                if (data.moveToNext()) {
                    foodCount = data.getInt(countIdx);
                }
            }
            else {
                foodCount = 0;
            }
            notifyLoaderDone(id);
            pendingArgs[id - 1] = null;
            loaderManager.destroyLoader(id);
        }
        else if (id == INGREDIENTS_LOADER) {
            if (data != null) {
                // Ingredients are added to foods[detailsIdx], the food whose id onCreateLoader
                // queried. A null cursor adds nothing to that food but still moves on.
                Food food = foods.get(detailsIdx);
                int ingredientIdx = data.getColumnIndex("ingrd__id");
                int ingredientNameIdx = data.getColumnIndex("ingrd_ingrd");
                int ingredientNotesIdx = data.getColumnIndex("ingrd_notes");

                while (data.moveToNext()) {
                    HelpEntry ingredient = new HelpEntry();

                    ingredient.setId(data.getInt(ingredientIdx));
                    ingredient.setName(data.getString(ingredientNameIdx));
                    ingredient.setNotes(data.getString(ingredientNotesIdx));
                    food.addIngredient(ingredient);
                }
                food.setIngredientsChanged(false);
            }

            // With 3 foods found, this loader runs for indices 0, 1 and 2, and the foods are
            // posted after the third run.
            detailsIdx++;
            if (detailsIdx >= foods.size()) {
                notifyLoaderDone(id);
                pendingArgs[id - 1] = null;
                loaderManager.destroyLoader(INGREDIENTS_LOADER);
            }
            else {
                // Restarted with null arguments for the same reasons as the detail pages.
                // onCreateLoader reads the next food from foods at detailsIdx.
                loaderManager.restartLoader(INGREDIENTS_LOADER, null, this);
            }
        }
        else if (id == ENTRY_LOADER) {
            if (entries == null) {
                entries = new ArrayList<>();
            } else {
                entries.clear();
            }
            if (data != null) {
                int entryIdIdx = data.getColumnIndex("temp_entry__id");
                int timeIdx = data.getColumnIndex("temp_entry_time");
                int tzIdx = data.getColumnIndex("temp_display_tz");
                int notesIdx = data.getColumnIndex("temp_entry_notes");
                int foodIdx = data.getColumnIndex("temp_entryfood__id");
                int foodNameIdx = data.getColumnIndex("temp_entryfood_food");
                int foodQtyIdx = data.getColumnIndex("temp_entryfood_servings");
                int foodNotesIdx = data.getColumnIndex("temp_entryfood_notes");

                while (data.moveToNext()) {
                    FoodEntry entry = new FoodEntry();
                    long entry_id = data.getLong(entryIdIdx);

                    entry.setEntryId(entry_id);
                    entry.setTime(data.getLong(timeIdx));
                    entry.setTimeZone(data.getString(tzIdx));
                    entry.setNotes(data.getString(notesIdx));

                    // A NULL food id means the entry has no foods; it is added without entering
                    // the grouping loop.
                    if (!data.isNull(foodIdx)) {
                        // collect the consecutive rows of this entry as its foods
                        while (!data.isAfterLast() &&
                                data.getLong(entryIdIdx) == entry_id) {
                            entry.addFood(new FoodEntry.Food(
                                data.getLong(foodIdx),
                                data.getString(foodNameIdx),
                                data.getString(foodNotesIdx),
                                data.getDouble(foodQtyIdx),
                                0,false
                            ));
                            data.moveToNext();
                        }
                        data.moveToPrevious();
                    }
                    entry.markSaved(false);

                    entries.add(entry);
                }
            }

            notifyLoaderDone(id);
            pendingArgs[id - 1] = null;
            loaderManager.destroyLoader(id);
        }
        else if (id == IMPORT_STAGE_LOADER) {
            if (merge1Data == null) {
                merge1Data = new ArrayList<>();
            }else {
                merge1Data.clear();
            }
            if (data != null) {
                int csvIdIdx = data.getColumnIndex("csv_id");
                int dbIdIdx = data.getColumnIndex("db_id");
                int foodIdx = data.getColumnIndex("food_entry");

                while (data.moveToNext()) {
                    Merge1Listener.Merge1Entry entry = new Merge1Listener.Merge1Entry();
                    entry.csvId = data.getLong(csvIdIdx);
                    entry.dbId = data.getLong(dbIdIdx);
                    entry.foodEntry = data.getInt(foodIdx);
                    merge1Data.add(entry);
                }
            }
            else {
                // A null cursor leaves a single entry with every field set to -1, so listeners
                // always receive a non-empty list.
                Merge1Listener.Merge1Entry entry = new Merge1Listener.Merge1Entry();
                entry.csvId = -1;
                entry.dbId = -1;
                entry.foodEntry = -1;
                merge1Data.add(entry);
            }

            notifyLoaderDone(id);
            pendingArgs[id - 1] = null;
            loaderManager.destroyLoader(id);
        }
        else if (id == IMPORT_COUNT_LOADER) {
            // -1 stays as the status when the cursor is null or has no row; otherwise the first
            // column of the first row is used. The export and import branches below work the same
            // way.
            errCode = -1;
            if (data != null && data.moveToNext()) {
                errCode = data.getInt(0);
            }
            notifyLoaderDone(id);
            pendingArgs[id - 1] = null;
            loaderManager.destroyLoader(id);
        }
        else if (id == EXPORT_LOADER) {
            errCode = -1;
            if (data != null && data.moveToNext()) {
                errCode = data.getInt(0);
            }
            notifyLoaderDone(id);
            pendingArgs[id - 1] = null;
            loaderManager.destroyLoader(id);
        }
        else if (id == IMPORT_LOADER) {
            errCode = -1;
            if (data != null && data.moveToNext()) {
                errCode = data.getInt(0);
            }
            notifyLoaderDone(id);
            pendingArgs[id - 1] = null;
            loaderManager.destroyLoader(id);
        }
        else if (id == CALORIE_COUNT_LOADER) {
            // Sums entry_calories over every matching row. With rows (300, valid) and (450, not
            // valid), calCount is 750 and caloriesValid is false.
            calCount = 0;
            if (data != null) {
                int caloriesIdx = data.getColumnIndex("entry_calories");
                int caloriesValidIdx = data.getColumnIndex("entry_calories_valid");

                // Reset to true only when a cursor arrived. A null cursor posts a sum of 0 with
                // the caloriesValid value left from before.
                caloriesValid = true;
                while (data.moveToNext()) {
                    calCount += data.getInt(caloriesIdx);
                    if (data.getInt(caloriesValidIdx) == 0) {
                        caloriesValid = false;
                    }
                }
            }
            notifyLoaderDone(id);
            pendingArgs[id - 1] = null;
            loaderManager.destroyLoader(id);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        loader.getId();

        // Only the entry, name, food and staging loaders clear a cache and post the reset event.
        // Resets of other loaders are ignored.
        if (loader.getId() == ENTRIES_LOADER
                || loader.getId() == ENTRIES_RELOAD_LOADER
                || loader.getId() == ENTRY_HEADERS_LOADER) {
            entries.clear();
            postLoaderReset();
        }
        else if (loader.getId() == FOOD_NAMES_LOADER
                || loader.getId() == INGREDIENT_NAMES_LOADER) {
            names.clear();
            postLoaderReset();
        }
        else if (loader.getId() == FOODS_LOADER || loader.getId() == FOODS_BY_ID_LOADER) {
            foods.clear();
            postLoaderReset();
        }
        else if (loader.getId() == IMPORT_STAGE_LOADER) {
            merge1Data.clear();
            postLoaderReset();
        }
    }

    /**
     * Builds a readable summary of query arguments in a fixed order: entry id, date range, notes,
     * then foods. Terms are joined with the terms_separator string.
     */
    public static String describeQuery(Context context, Bundle args) {
        boolean need_comma = false;
        String termsSeparator = context.getString(R.string.terms_separator);
        String desc = "";
        long start_time = 0;
        long end_time = 0;
        long entry_id = args.getLong(ENTRY_ID_KEY, 0);

        if (entry_id > 0) {
            desc = desc + context.getString(R.string.entry) + " " + entry_id;
            need_comma = true;
        }
        boolean hasStartDate = args.containsKey(START_YEAR_KEY) && args.containsKey(START_MONTH_KEY) &&
                args.containsKey(START_DAY_KEY);
        boolean hasEndDate = args.containsKey(END_YEAR_KEY) && args.containsKey(END_MONTH_KEY) &&
                args.containsKey(END_DAY_KEY);
        // Gives a single date or a range when both millisecond bounds or both date triples are
        // present. The date fields are used whenever a start date is present.
        if ((args.containsKey(START_MILLIS_KEY) && args.containsKey(END_MILLIS_KEY)) ||
                (hasStartDate && hasEndDate)) {
            if (hasStartDate) {
                start_time = EntryDataLoader.toEpochSeconds(args.getInt(START_YEAR_KEY), args.getInt(START_MONTH_KEY),
                        args.getInt(START_DAY_KEY), true)*1000;
                end_time = EntryDataLoader.toEpochSeconds(args.getInt(END_YEAR_KEY), args.getInt(END_MONTH_KEY),
                        args.getInt(END_DAY_KEY), false)*1000;
            }
            else {
                start_time = args.getLong(START_MILLIS_KEY, 0);
                end_time = args.getLong(END_MILLIS_KEY, 0);
            }

            // A span of at most one day plus one second prints as a single date. A start and end
            // date on the same day span 86399000 ms, under the 86401000 limit, so they print as
            // "on" that date.
            if (end_time - start_time <= DateUtils.DAY_IN_MILLIS + 1000) {
                desc = desc + (need_comma ? termsSeparator : "")
                    + context.getString(R.string.on) + " "
                    + DateUtils.formatDateTime(context, start_time,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
            else {
                desc = desc + (need_comma ? termsSeparator : "")
                    + context.getString(R.string.between) + " "
                    + DateUtils.formatDateRange(context, start_time, end_time,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
            need_comma = true;
        }
        else {
            // When only one bound exists, a start bound wins and prints as "after". An end bound
            // prints as "before" only when there is no start bound.
            start_time = args.getLong(START_MILLIS_KEY, 0);
            if (start_time > 0 || hasStartDate) {
                if (hasStartDate) {
                    start_time = EntryDataLoader.toEpochSeconds(args.getInt(START_YEAR_KEY), args.getInt(START_MONTH_KEY),
                            args.getInt(START_DAY_KEY), true)*1000;
                }
                desc = desc + (need_comma ? termsSeparator : "")
                    + context.getString(R.string.after) + " "
                    + DateUtils.formatDateTime(context, start_time,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                need_comma = true;
            }
            else {
                end_time = args.getLong(END_MILLIS_KEY, 0);
                if (end_time > 0 || hasEndDate) {
                    if (hasEndDate) {
                        end_time = EntryDataLoader.toEpochSeconds(args.getInt(END_YEAR_KEY), args.getInt(END_MONTH_KEY),
                                args.getInt(END_DAY_KEY), false)*1000;
                    }
                    desc = desc + (need_comma ? termsSeparator : "")
                        + context.getString(R.string.before) + " "
                        + DateUtils.formatDateTime(context, end_time,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    need_comma = true;
                }
            }
        }

        if (args.containsKey(NOTES_KEY)) {
            desc = desc + (need_comma ? termsSeparator : "")
                + context.getString(R.string.notes_with) + " "
                + args.getString(NOTES_KEY);
            need_comma = true;
        }

        // The names follow the food_or_ingrd label, the first after a space and the rest after
        // commas: "egg, toast" for a two-item list.
        if (args.containsKey(FILIST_KEY)) {
            ArrayList<String> foodList = args.getStringArrayList(FILIST_KEY);
            String prefix = " ";

            desc = desc + (need_comma ? termsSeparator : "")
                + context.getString(R.string.food_or_ingrd);
            for (String food : foodList) {
                desc = desc + prefix + food;
                prefix = ", ";
            }
        }
        return desc;
    }
}
/* vim: set filetype=java: */
