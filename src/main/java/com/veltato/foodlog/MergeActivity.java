/*
 * Runs an interactive merge of an imported data file into the app's food log. onResume starts a
 * staging pass through the loader fragment, and onMerge1Done groups the returned records into
 * conflicts. The user then steps through the conflicts with Prev and Next: entries and foods are
 * loaded one record at a time through loader callbacks, while templates and settings are read
 * directly. The user's keep or discard choices live in keepFlags, which is copied from the list
 * adapter on every button press. After the last conflict, applyMerge packs the choices into a
 * RecordStore for the loader, and onMerge2Done reports the outcome. The merge state, records,
 * conflict positions and flags are saved across recreation so the walk resumes at the same
 * conflict.
 */
package com.veltato.foodlog;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.foodlog.data.EventSignaller;
import app.foodlog.data.Food;
import app.foodlog.data.EntryTemplate;
import app.foodlog.data.HelpDialog;
import app.foodlog.data.HelpModeListener;
import app.foodlog.data.InfoFragment;
import app.foodlog.data.EntryDataLoader;
import app.foodlog.data.HelpEntry;
import app.foodlog.data.FoodEntry;
import app.foodlog.data.RecordStore;
import app.foodlog.data.StateHelper;

import app.messagedialog.MessageDialogFragment;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the loader's two merge callbacks, its entry and food callbacks, the button click
 * handler and the help-mode hooks, so every merge event arrives at this one object; onResume
 * registers it for the four loader callbacks.
 */
public class MergeActivity extends AppCompatActivity implements EntryDataLoader.Merge1Listener, EntryDataLoader.Merge2Listener,
                        View.OnClickListener, EntryDataLoader.EntriesListener, EntryDataLoader.FoodListener, HelpModeListener {

    /**
     * Intent extra holding the path of the file to merge; onCreate reads it and treats null or
     * blank as an invalid path while the state is still STATE_INITIAL.
     */
    public static final String EXTRA_FILE = "file";
    /**
     * Result codes passed to setResult in finish(). Declaring RESULT_OK here hides the inherited
     * Activity constant of the same name, so inside this class, and for callers that name it
     * through MergeActivity, it means 0.
     */
    public static final int RESULT_OK = 0, RESULT_FAILED = 1;

    public static final String HELP_SCOPE = "merge";
    /**
     * Bundle keys written in onSaveInstanceState and read back under the same names in onCreate;
     * the help-mode key is read with a default of false.
     */
    public static final String KEY_LISTENER_ID = "listenerId";
    public static final String KEY_MERGE_STATE = "mergeState";
    public static final String KEY_MERGE1_DATA = "merge1Data";
    public static final String KEY_CONFLICT_IDX = "conflictIdx";
    public static final String KEY_CONFLICTS = "conflicts";
    public static final String KEY_LOAD_IDX = "loadIdx";
    public static final String KEY_LOADING_TEMP = "loadingTemp";
    public static final String KEY_ENTRIES = "entries";
    public static final String KEY_FOODS = "foods";
    public static final String KEY_KEEP_LIST = "keepList";
    public static final String KEY_STATUS_TEXT = "statusText";
    public static final String KEY_HELP_MODE = "helpmode";
    public static final String LOG_TAG = "MergeActivity";
    /**
     * Tag shared by both busy dialogs, the checking one shown from onResume and the updating one
     * from applyMerge; the merge callbacks look the dialog up by this tag to dismiss it.
     */
    public static final String PROGRESS_DIALOG_TAG = "progdlg";
    /**
     * Tag of the invalid-path error dialog; onCreate searches for it after recreation to attach
     * the button listener that closes the activity again.
     */
    public static final String ERROR_DIALOG_TAG = "merge-error-bad-path";

    // state in the merge process
    public static final int STATE_INITIAL = 0;
    /**
     * Merge stages in their usual order: STATE_INITIAL, then STATE_CHECKING once onResume starts
     * staging, STATE_RESOLVING after onMerge1Done groups the conflicts, STATE_APPLYING after
     * applyMerge hands off the decisions, and STATE_DONE when onMerge2Done reports success.
     * STATE_ERROR is set from onCreate, onMerge1Done or onMerge2Done.
     */
    public static final int STATE_CHECKING = 1;
    public static final int STATE_RESOLVING = 2;
    public static final int STATE_APPLYING = 3;
    public static final int STATE_DONE = 4;
    public static final int STATE_ERROR = -1;

    /**
     * Fragment found or added under the tag infoloader in onCreate; its getLoader() supplies the
     * EntryDataLoader used for every query, so attachLoader must run before any method that calls
     * getLoader().
     */
    public InfoFragment loader;
    /**
     * Id under which the loader listeners are registered; it is null until onResume gets one back,
     * and it is saved and restored so the same id is passed again after recreation.
     */
    public String listenerId = null;
    /**
     * Created during construction on the main thread; loader callbacks post dialog dismissal and
     * the next load step through it instead of running them inline.
     */
    public Handler handler = new Handler();
    /**
     * Records the state set through setHelpMode; it decides the help branches in onClick and in
     * ConflictItemClickListener and is saved with the instance state.
     */
    public boolean helpMode = false;

    // The current stage of the merge process
    public int mergeState = STATE_INITIAL;

    // The data returned from Merge1
    public ArrayList<EntryDataLoader.Merge1Listener.Merge1Entry> merge1Records;

    // The indeces into the data returned from Merge1 that are the beginnings of conflicts
    public ArrayList<Integer> conflictPositions;

    // The decisions made by the user about conflicts
    public ArrayList<Boolean> keepFlags = new ArrayList<>();

    // The current conflict being shown
    public int conflictIndex;

    // Xtra data gathered about the conflict from additional queries
    public ArrayList<FoodEntry> entryRecords = new ArrayList<>();
    /**
     * Food rows of the current food conflict in load order: index 0 is the imported food and the
     * rest are the group's database foods.
     */
    public ArrayList<Food> foodRecords = new ArrayList<>();
    /**
     * Only selectedTemplates is initialised here; csvTemplates and dbTemplates start null, and
     * null means not loaded, which showEntryTemplateConflict checks before indexing them.
     * selectedTemplates holds the imported template at index 0 and the database one at index 1.
     */
    public ArrayList<EntryTemplate> csvTemplates, dbTemplates, selectedTemplates = new ArrayList<>();
    /**
     * Values of the current setting conflict as strings, with the imported value first and the
     * existing value second.
     */
    public ArrayList<String> settingValues = new ArrayList<>();
    /**
     * Offset within the current conflict group of the next database record to load; it advances
     * only after a database record arrives.
     */
    public int loadIndex;
    /**
     * True while the imported copy of the current conflict's item is still to be loaded; the first
     * load callback clears it without advancing loadIndex.
     */
    public boolean loadingTemp;

    /**
     * They stay invisible until a conflict is shown and are hidden again by applyMerge; the Next
     * button's text changes to Done on the last conflict.
     */
    public Button prevButton, nextButton;

    // initialized in onCreate()
    public String filePath;

    // **************** Methods ****************

    /**
     * Shows the current conflict, or applies the merge once all conflicts have been shown
     */
    private void showCurrentConflict() {

        final TextView statusText = this.findViewById(R.id.status_text);
        this.nextButton.setVisibility(View.VISIBLE);
        this.prevButton.setVisibility(View.VISIBLE);
        ListView listView = this.findViewById(R.id.list);
        listView.setVisibility(View.VISIBLE);

        // An index one past the last conflict means every conflict has been reviewed, so the merge
        // is applied. This also covers a file with no conflicts: conflictPositions is empty, index
        // 0 is not less than size 0, and applyMerge runs straight away.
        if (conflictIndex >= conflictPositions.size()) {
            applyMerge();
        } else {
            // Prev is disabled only on the first conflict. The Done label set on the last conflict
            // is changed back to Next in onClick when the user steps back.
            if (conflictIndex==0) {
                this.prevButton.setEnabled(false);
            } else {
                this.prevButton.setEnabled(true);
            }
            if (conflictIndex==conflictPositions.size()-1) {
                nextButton.setText(R.string.done);
            }

            // The counter is one-based: with three conflicts and conflictIndex 0, the format
            // receives 1 and 3.
            statusText.setText(String.format(getString(R.string.conflict_num), conflictIndex+1,
                    conflictPositions.size()));

            // load additional records for conflicting items
            int idx = conflictPositions.get(conflictIndex);
            int itemType = merge1Records.get(idx).foodEntry;
            // Every load starts with the imported copy: loadIndex 0 with loadingTemp true makes
            // the first request use the imported id, and the callbacks then walk the database
            // records of the group.
            loadIndex = 0;
            loadingTemp = true;
            // foodEntry holds the record kind. Entries and foods are loaded asynchronously one
            // record at a time, while templates and settings are read synchronously and drawn at
            // once.
            if (itemType == FoodLogProvider.ENTRY_KIND) {
                entryRecords.clear();
                loadEntryRecord();
            } else if (itemType == FoodLogProvider.TEMPLATE_KIND) {
                entryRecords.clear();
                showEntryTemplateConflict();
            } else if (itemType == FoodLogProvider.FOOD_KIND) {
                foodRecords.clear();
                loadFoodRecord();
            } else if (itemType == FoodLogProvider.PREFERENCE_KIND) {
                showSettingConflict();
            } else {
                // For an unrecognised kind only the status text changes; no new list is built.
                statusText.setText("Unknown record type");
            }
        }
    }

    /**
     * Loads the entry from the imported data and from existing data if applicable
     */
    private void loadEntryRecord() {

        EntryDataLoader dataLoader = this.loader.getLoader();
        int idx = conflictPositions.get(conflictIndex);
        // idx is the merge1Records position of the next database record: the conflict start plus
        // loadIndex.
        idx += loadIndex;

        // The group ends at the next conflict's start or at the end of merge1Records. Example: a
        // conflict starting at 4, with the next one at 6, takes four calls. They load the imported
        // entry of record 4, then the database entries of records 4 and 5, and then idx 6 stops
        // the walk and shows three rows.
        if (idx >= merge1Records.size() ||
            (conflictIndex < conflictPositions.size()-1 && idx==conflictPositions.get(conflictIndex+1)))
        {
            // no more records to load; call for display
            showEntryConflictList();
        }
        else if (loadIndex == 0 && loadingTemp) {
            // The imported entry is fetched by csvId through loadEntryDetails, and database
            // entries by dbId through loadEntryById. Each reply returns through onEntriesLoaded,
            // which posts the next call to this method.
            dataLoader.loadEntryDetails(0, merge1Records.get(idx).csvId);
        }
        else {
            // must create new loader
            dataLoader.loadEntryById(0, merge1Records.get(idx).dbId);
        }
    }

    /**
     * Special case called from showCurrentConflict to show an entry and template conflict
     */
    private void showEntryTemplateConflict() {

        // Only the first record of the group is used, because loadIndex is 0 here, so a template
        // conflict shows exactly two rows.
        selectedTemplates.clear();

        int idx = conflictPositions.get(conflictIndex);
        idx += loadIndex;

        // For templates, csvId and dbId are positions in the template lists rather than record
        // ids, so they are narrowed to int and passed to get(); a position outside a list throws.
        int csvTemplIdx = (int)merge1Records.get(idx).csvId, dbTemplIdx = (int)merge1Records.get(idx).dbId;
        if (csvTemplates == null) { // not saved across recreation
            // The list loaded with true supplies the imported side and the one loaded with false
            // supplies the existing side; after recreation both are null and are rebuilt here
            // before use.
            dbTemplates = EntryTemplate.listTemplates(this, false);
            csvTemplates = EntryTemplate.listTemplates(this, true);
        }
        selectedTemplates.add(csvTemplates.get(csvTemplIdx));
        selectedTemplates.add(dbTemplates.get(dbTemplIdx));

        showTemplateConflictList();
    }

    /**
     * Loads the food from the imported data and from existing data if applicable
     */
    private void loadFoodRecord() {

        // Same walk as loadEntryRecord, but for foods. The imported food comes from
        // loadFoodIngredients by csvId and database foods come from loadFoodsById by dbId, with
        // both ids narrowed to int.
        EntryDataLoader dataLoader = this.loader.getLoader();
        int idx = conflictPositions.get(conflictIndex);
        idx += loadIndex;

        // Stops at the next conflict's start or at the end of the records, then draws the
        // collected foods; each reply arrives in the FoodListener onEntriesLoaded, which posts the
        // next call back here.
        if (idx >= merge1Records.size() ||
                (conflictIndex < conflictPositions.size()-1 && idx==conflictPositions.get(conflictIndex+1)))
        {
            // no more records to load; call for display
            showFoodConflictList();
        }
        else if (loadIndex == 0 && loadingTemp) {
            dataLoader.loadFoodIngredients(0, (int)merge1Records.get(idx).csvId);
        }
        else {
            // must create new loader
            dataLoader.loadFoodsById(0, (int)merge1Records.get(idx).dbId);
        }
    }

    /**
     * Gets setting values from memory and displays the comparison
     */
    private void showSettingConflict() {

        settingValues.clear();

        int idx = conflictPositions.get(conflictIndex);
        idx += loadIndex;
        // For a setting, csvId is an index into PREFERENCE_MAPPINGS, whose keyRes names the
        // preference key to read.
        int settingIdx = (int)merge1Records.get(idx).csvId;
        String prefName = getString(FoodLogProvider.PREFERENCE_MAPPINGS[settingIdx].keyRes);

        // load preferences
        SharedPreferences csvPrefs = getSharedPreferences("temp_prefs", MODE_PRIVATE);
        SharedPreferences dbPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (FoodLogProvider.PREFERENCE_MAPPINGS[settingIdx].isString) {
            settingValues.add(csvPrefs.getString(prefName, ""));
            settingValues.add(dbPrefs.getString(prefName, ""));
        } else {
            // Boolean settings are stored as true or false strings, so both kinds of setting fit
            // the same list and the same row layout.
            settingValues.add(Boolean.toString(csvPrefs.getBoolean(prefName, false)));
            settingValues.add(Boolean.toString(dbPrefs.getBoolean(prefName, false)));
        }

        showSettingConflictList();
    }

    /**
     * Called from loadEntryRecord() when all entries of the conflict are loaded
     */
    private void showEntryConflictList() {

        DateFormat dateFmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        Calendar cal = Calendar.getInstance();
        // Index 0 is the imported entry, so it must already be loaded. getTime() is treated as
        // seconds and multiplied by 1000L into milliseconds in long arithmetic; 90 seconds become
        // 90000 ms.
        cal.setTimeInMillis(entryRecords.get(0).getTime()*1000L);
        String text = dateFmt.format(cal.getTime());
        TextView typeTV = findViewById(R.id.conflict_type);
        typeTV.setText(String.format(getString(R.string.entry_at), text));

        // fill the table
        ListView conflictListView = findViewById(R.id.list);
        int idx = 0;
        // keys[i] is bound to the view fields[i] in each row, so both arrays must keep the same
        // length and order.
        String keys[] = { "ident", "source", "time_zone", "entry_notes", "entry_foods"  };
        int fields[] = { R.id.ident, R.id.source_tv, R.id.timezone_tv, R.id.entry_notes_tv, R.id.entry_foods_tv };
        idx = conflictPositions.get(conflictIndex);
        // Adding conflictIndex turns a record position into a keepFlags position, because each
        // earlier conflict added one extra flag for its imported item. Conflict 1 starting at
        // record 2 reads its flags from index 3.
        idx += conflictIndex;
        List<HashMap<String, String>> dataList = new ArrayList<>(entryRecords.size());
        ConflictListAdapter adapter = new ConflictListAdapter(this, entryRecords.size(), dataList,
                R.layout.merge_entry_list_layout, keys, fields);
        // SimpleAdapter keeps a reference to dataList, so the rows appended below appear once
        // notifyDataSetChanged is called.
        conflictListView.setAdapter(adapter);
        for (int k=0; k<entryRecords.size(); k++) {
            FoodEntry entry = entryRecords.get(k);
            HashMap<String, String> item = new HashMap<>();
            // Row 0 is the imported item and the remaining rows are database records, matching the
            // order in which entryRecords was filled.
            if (k == 0) {
                item.put(keys[0], new StringBuilder("cvs").append(entry.getEntryId()).toString());
                item.put(keys[1], getString(R.string.csv_file));
            } else {
                item.put(keys[0], new StringBuilder("dba").append(entry.getEntryId()).toString());
                item.put(keys[1], getString(R.string.database));
            }
            item.put(keys[2], entry.getDisplayTimeZone());
            item.put(keys[3], new StringBuilder("\"").append(entry.getNotes()).append("\"").toString());
            int numFoods = entry.getFoodCount();
            if (numFoods > 0) {
                StringBuilder foodList = new StringBuilder();
                for (int j = 0; j < numFoods; j++) {
                    FoodEntry.Food food = entry.getFood(j);
                    // Each food becomes a line of the form 1. name (servings).  "notes" ending in
                    // a newline.
                    foodList.append(j+1).append(". ").append(food.getName()).append(" (").append(food.getServings()).
                            append(").  \"").append(food.getNotes()).append("\"\n");
                }
                item.put(keys[4], foodList.toString());
            } else {
                item.put(keys[4], getString(R.string.no_foods));
            }
            dataList.add(item);
            // The checkbox state comes from keepFlags, so choices made earlier for this conflict
            // reappear when the user returns to it.
            adapter.setItemChecked(k, keepFlags.get(k+idx));
        }
        adapter.notifyDataSetChanged();

        // The listener is built with ENTRY_KIND, so rows in an entry list toggle independently.
        conflictListView.setOnItemClickListener(new ConflictItemClickListener(adapter, FoodLogProvider.ENTRY_KIND));
    }

    /**
     * Called from showEntryTemplateConflict() when both templates have been loaded
     */
    private void showTemplateConflictList() {

        // The imported template's name titles the conflict.
        String templateName = selectedTemplates.get(0).getName();
        TextView typeTV = findViewById(R.id.conflict_type);
        typeTV.setText(String.format(getString(R.string.templ_name), templateName));

        // fill the table
        ListView conflictListView = findViewById(R.id.list);
        int idx = 0;
        String keys[] = { "ident", "source", "entry_notes", "entry_foods"  };
        int fields[] = { R.id.ident, R.id.source_tv, R.id.entry_notes_tv, R.id.entry_foods_tv };
        idx = conflictPositions.get(conflictIndex);
        // Same keepFlags offset as in showEntryConflictList: the record position plus
        // conflictIndex.
        idx += conflictIndex;
        List<HashMap<String, String>> dataList = new ArrayList<>(entryRecords.size());
        // The row count is selectedTemplates.size(), which is two. Row 0 reads the imported flag
        // and row 1 reads the flag of the group's first database record.
        ConflictListAdapter adapter = new ConflictListAdapter(this, selectedTemplates.size(), dataList,
                R.layout.merge_entry_template_list_layout, keys, fields);
        conflictListView.setAdapter(adapter);
        for (int k=0; k<selectedTemplates.size(); k++) {
            EntryTemplate template = selectedTemplates.get(k);
            HashMap<String, String> item = new HashMap<>();
            if (k == 0) {
                item.put(keys[0], new StringBuilder("cvs").append(template.getName()).toString());
                item.put(keys[1], getString(R.string.csv_file));
            } else {
                item.put(keys[0], new StringBuilder("dba").append(template.getName()).toString());
                item.put(keys[1], getString(R.string.database));
            }
            item.put(keys[2], new StringBuilder("\"").append(template.getNotes()).append("\"").toString());
            int numFoods = template.getItemCount();
            if (numFoods > 0) {
                StringBuilder foodList = new StringBuilder();
                for (int j = 0; j < numFoods; j++) {
                    foodList.append(j+1).append(". ").append(template.getItemName(j)).append(" (")
                            .append(template.getItemServings(j)).append(").  \"").append(template.getItemNotes(j))
                            .append("\"\n");
                }
                item.put(keys[3], foodList.toString());
            } else {
                item.put(keys[3], getString(R.string.no_foods));
            }
            dataList.add(item);
            adapter.setItemChecked(k, keepFlags.get(k+idx));
        }
        adapter.notifyDataSetChanged();

        // TEMPLATE_KIND makes a click select one side and clear the other.
        conflictListView.setOnItemClickListener(new ConflictItemClickListener(adapter, FoodLogProvider.TEMPLATE_KIND));
    }

    /**
     * Called from loadFoodRecord() when all foods of the conflict are loaded
     */
    private void showFoodConflictList() {

        TextView type_tv = findViewById(R.id.conflict_type);
        // foodRecords must hold the imported food at index 0; its name titles the conflict.
        Food firstFood = foodRecords.get(0);
        String food_name = firstFood.getName();
        type_tv.setText(String.format(getString(R.string.food_name), food_name));

        // fill the table
        ListView conflictListView = findViewById(R.id.list);
        int idx = 0;
        String keys[] = { "ident", "source", "food_notes", "autoadd", "calories", "ingrd_notes"  };
        int fields[] = { R.id.ident, R.id.source_tv, R.id.food_notes_tv, R.id.autoadd_tv,
                R.id.calories_tv, R.id.ingrd_notes_tv };
        idx = conflictPositions.get(conflictIndex);
        idx += conflictIndex;
        List<HashMap<String, String>> dataList = new ArrayList<>(foodRecords.size());
        ConflictListAdapter adapter = new ConflictListAdapter(this, foodRecords.size(), dataList,
                R.layout.merge_food_list_layout, keys, fields);
        // Every row gets its state from keepFlags: the imported food, then each database record.
        for (int k=0; k<foodRecords.size(); k++)
            adapter.setItemChecked(k, keepFlags.get(k+idx));
        // Here the checked states are seeded before setAdapter; the rows are added afterwards and
        // show up after notifyDataSetChanged.
        conflictListView.setAdapter(adapter);

        for (int k=0; k<foodRecords.size(); k++) {
            Food food = foodRecords.get(k);
            HashMap<String, String> item = new HashMap<>();
            if (k == 0) {
                item.put(keys[0], new StringBuilder("cvs").append(food.getId()).toString());
                item.put(keys[1], getString(R.string.csv_file));
            } else {
                item.put(keys[0], new StringBuilder("dba").append(food.getId()).toString());
                item.put(keys[1], getString(R.string.database));
            }
            item.put(keys[2], new StringBuilder("\"").append(food.getNotes()).append("\"").toString());
            // The auto-add flag is shown as the localised yes or no string.
            int autoadd_num = (food.isAutoAdd()) ? R.string.yes : R.string.no;
            item.put(keys[3], getString(autoadd_num));
            // Calories appear only when they are enabled for the food; otherwise the unspecified
            // string is shown.
            if (food.isCaloriesEnabled()) {
                int calories = food.getCalories();
                item.put(keys[4], Integer.toString(calories));
            } else {
                item.put(keys[4], getString(R.string.unspecified));
            }

            ArrayList<HelpEntry> ingrds = food.getIngredients();
            int numIngrds = 0;
            // A null ingredient list counts as zero ingredients and shows the no-ingredients text.
            if (ingrds != null) {
                numIngrds = ingrds.size();
            }
            if (numIngrds > 0) {
                StringBuilder ingrdList = new StringBuilder();
                for (int j = 0; j < numIngrds; j++) {
                    HelpEntry ingrd = ingrds.get(j);
                    ingrdList.append(j+1).append(". ").append(ingrd.getName()).append(".  \"").append(ingrd.getNotes())
                            .append("\"\n");
                }
                item.put(keys[5], ingrdList.toString());
            } else {
                item.put(keys[5], getString(R.string.no_ingrds));
            }
            dataList.add(item);
        }
        adapter.notifyDataSetChanged();

        conflictListView.setOnItemClickListener(new ConflictItemClickListener(adapter, FoodLogProvider.FOOD_KIND));
    }

    /**
     * Displays the comparison of the loaded setting values
     */
    private void showSettingConflictList() {

        int idx = conflictPositions.get(conflictIndex);
        idx += loadIndex;
        // Same index as in showSettingConflict, but nameRes gives the display name rather than the
        // key, so the title and the ident use the readable name.
        int settingIdx = (int)merge1Records.get(idx).csvId;
        String prefName = getString(FoodLogProvider.PREFERENCE_MAPPINGS[settingIdx].nameRes);

        // show the preferences
        TextView typeTV = findViewById(R.id.conflict_type);
        typeTV.setText(String.format(getString(R.string.setting_name), prefName));

        ListView conflictListView = findViewById(R.id.list);
        String keys[] = { "ident", "source", "value"  };
        int fields[] = { R.id.ident, R.id.source_tv, R.id.value_tv };
        idx = conflictPositions.get(conflictIndex);
        // keepFlags offset as in the other list builders: the conflict start plus conflictIndex.
        idx += conflictIndex;
        List<HashMap<String, String>> dataList = new ArrayList<>(settingValues.size());
        ConflictListAdapter adapter = new ConflictListAdapter(this, settingValues.size(), dataList,
                R.layout.merge_setting_list_layout, keys, fields);
        conflictListView.setAdapter(adapter);
        for (int k=0; k<settingValues.size(); k++) {
            String value = settingValues.get(k);
            HashMap<String, String> item = new HashMap<>();
            if (k == 0) {
                item.put(keys[0], "cvs"+prefName);
                item.put(keys[1], getString(R.string.csv_file));
            } else {
                item.put(keys[0], "dba"+prefName);
                item.put(keys[1], getString(R.string.database));
            }
            item.put(keys[2], value);
            dataList.add(item);
            adapter.setItemChecked(k, keepFlags.get(k+idx));
        }
        adapter.notifyDataSetChanged();

        conflictListView.setOnItemClickListener(new ConflictItemClickListener(adapter, FoodLogProvider.PREFERENCE_KIND));
    }

    /**
     * Once all the conflicts are resolved, hands the user's decisions to the loader to apply the merge
     */
    private void applyMerge() {
        // write info
        Button button = this.findViewById(R.id.next_button);
        // The conflict views are hidden first, so they stay hidden even when exporting fails
        // below, and only the status text is left to report the failure.
        button.setVisibility(View.INVISIBLE);
        button = this.findViewById(R.id.prev_button);
        button.setVisibility(View.INVISIBLE);
        ListView listView = this.findViewById(R.id.list);
        listView.setVisibility(View.INVISIBLE);
        TextView textView = this.findViewById(R.id.conflict_type);
        textView.setVisibility(View.INVISIBLE);
        textView = this.findViewById(R.id.status_text);

        // Rebuilds each conflict from conflictPositions and keepFlags, which onMerge1Done laid out
        // as one imported flag followed by one flag per record in the group.
        RecordStore store = new RecordStore();
        for (int i=0; i<conflictPositions.size(); i++)
        {
            int idx = conflictPositions.get(i);
            // each conflict has one keep flag for the new item plus one per record in its group
            int flagIdx = idx + i;
            // Group size is the distance to the next conflict start, or to the end of the records
            // for the last conflict. Example: positions [0, 2] over 5 records give sizes 2 and 3.
            // Conflict 0 reads flags 0, 1 and 2, and conflict 1 reads flags 3 to 6, for 7 flags in
            // all.
            int numCsvRecords = (i+1<conflictPositions.size() ? conflictPositions.get(i+1) : merge1Records.size())
                    - idx;
            int itemType = merge1Records.get(idx).foodEntry;
            long csvId = merge1Records.get(idx).csvId;
            // keepItem is the decision for the imported item; dbIdList and keepList pair each
            // database id of the group with its own decision, in record order.
            boolean keepItem = keepFlags.get(flagIdx);
            // get the keep flags for the old items with the same csvId
            long [] dbIdList = new long[numCsvRecords];
            boolean [] keepList = new boolean[numCsvRecords];
            flagIdx++;
            for (int j=0; j<numCsvRecords; j++, idx++, flagIdx++) {
                dbIdList[j] = merge1Records.get(idx).dbId;
                keepList[j] = keepFlags.get(flagIdx);
            }
            store.addRecord(itemType, csvId, keepItem, dbIdList, keepList);
        }

        // On IOException the state stays STATE_RESOLVING, the data is kept and the update error is
        // shown. Otherwise the state becomes STATE_APPLYING and onMerge2Done later reports the
        // outcome.
        try {
            this.loader.getLoader().exportMergeData(store);
            this.mergeState = STATE_APPLYING;
        } catch (IOException ex) {
            Log.e(LOG_TAG, "Error in merge2()", ex);
            textView.setText(getString(R.string.updating_err));
            return;
        }

        // clear all the data structures to free memory
        merge1Records.clear();
        merge1Records.trimToSize();
        conflictPositions.clear();
        conflictPositions.trimToSize();
        keepFlags.clear();
        keepFlags.trimToSize();
        entryRecords.clear();
        entryRecords.trimToSize();
        foodRecords.clear();
        foodRecords.trimToSize();
        csvTemplates = dbTemplates = null;
        selectedTemplates.clear();
        selectedTemplates.trimToSize();
        settingValues.clear();
        settingValues.trimToSize();

        // show progress dialog
        MessageDialogFragment progDlgFrag = new MessageDialogFragment();
        // The busy dialog uses PROGRESS_DIALOG_TAG so that onMerge2Done can find and dismiss it.
        progDlgFrag.setBusyMessage(getString(R.string.updating_db));
        //noinspection ConstantConditions
        progDlgFrag.show(this.getSupportFragmentManager(), PROGRESS_DIALOG_TAG);
    }

    /**
     * Maps a negative merge error code to a localised message and always appends the line saying
     * the database is unchanged. Codes -1 and -5 have no message of their own: they fall through
     * to the generic message, logging on the way, as does any unlisted code. Code -1 logs three
     * lines and -5 logs two. Code -6 inserts filePath, while -4 and -3 insert the word for merge.
     */
    private String getErrorMessage(int errCode) {

        String errMsg, whatMergeMsg = getString(R.string.merge);

        switch (errCode) {
            case -8:
                errMsg = getString(R.string.import_failed_dup_food_msg);
                break;
            case -7:
                errMsg = getString(R.string.import_failed_no_read_msg);
                break;
            case -6:
                // file to merge does not exist
                errMsg = String.format(getString(R.string.import_failed_file_not_exist_msg), this.filePath);
                break;
            case -4:
                errMsg = String.format(getString(R.string.impex_failed_ioexception_msg), whatMergeMsg);
                break;
            case -3:
                errMsg = String.format(getString(R.string.impex_failed_sqlexception_msg), whatMergeMsg);
                break;
            case -2:
                errMsg = getString(R.string.import_failed_unknown_format_msg);
                break;
            case -1:
                Log.e(LOG_TAG, "merge - no filename given");
                // fall through
            case -5:
                Log.e(LOG_TAG, "merge - invalid arguments");
                // fall through
            default:
                Log.e(LOG_TAG, "merge - err code " + errCode);
                errMsg = String.format(getString(R.string.impex_failed_unknown_msg), whatMergeMsg);
                break;
        }

        errMsg = new StringBuilder(errMsg).append("\n").append(this.getString(R.string.import_db_unchanged)).
                toString();
        return errMsg;
    }

    // **************** Callbacks ****************

    public static ArrayList getConflictPositions(MergeActivity activity) {
        //noinspection ConstantConditions
        return activity.conflictPositions;
    }

    /**
     * These static entry points are called from Runnables posted in the loader callbacks; each one
     * forwards to the matching private step on the given activity.
     */
    public static void refreshConflictView(MergeActivity activity) {
        activity.showCurrentConflict();
    }

    public static void loadNextEntry(MergeActivity activity) {
        activity.loadEntryRecord();
    }

    public static void loadNextFood(MergeActivity activity) {
        activity.loadFoodRecord();
    }

    /**
     * Implementation of HelpModeListener interface
     */
    @Override
    public boolean isHelpModeOn() { return this.helpMode; }

    /**
     * Switches the action bar title between the help and normal titles and stores the flag
     * returned by isHelpModeOn; it relies on getSupportActionBar() returning a bar.
     */
    @Override
    public void setHelpMode(boolean on) {
        //noinspection ConstantConditions
        if (on) {
            this.getSupportActionBar().setTitle(R.string.title_activity_merge_help);
        } else {
            this.getSupportActionBar().setTitle(R.string.title_activity_merge);
        }
        this.helpMode = on;
    }

    /**
     * Both buttons first copy the visible check states into keepFlags, starting at the conflict's
     * flag offset. This stores the current choices even in help mode, and before any navigation
     * redraws the list.
     */
    @Override
    public void onClick(View view) {

        // get the conflict decisions from the conflict list view
        ListView listView = this.findViewById(R.id.list);
        ConflictListAdapter listAdapter = (ConflictListAdapter) listView.getAdapter();
        int startDataIdx = conflictPositions.get(conflictIndex) + conflictIndex;
        for (int i=0; i<listAdapter.getCount(); i++) {
            keepFlags.set(startDataIdx+i, listAdapter.isItemChecked(i));
        }

        if (view.getId() == R.id.prev_button) {

            if (this.isHelpModeOn()) {
                HelpDialog.showHelpFor(R.xml.helptext, HELP_SCOPE, "previous_btn");
                return;
            }

            if (this.conflictIndex > 0) {
                // Stepping back from the last conflict restores the Next label that
                // showCurrentConflict replaced with Done.
                if (this.conflictPositions!=null && this.conflictIndex==this.conflictPositions.size()-1) {
                    this.nextButton.setText(R.string.next);
                }
                this.conflictIndex--;
                this.showCurrentConflict();
            }
        } else if (view.getId() == R.id.next_button) {

            if (this.isHelpModeOn()) {
                // The same button acts as Next or Done, so its current label picks the help topic.
                if (this.nextButton.getText().equals(getString(R.string.done))) {
                    HelpDialog.showHelpFor(R.xml.helptext, HELP_SCOPE, "done_btn");
                } else {
                    HelpDialog.showHelpFor(R.xml.helptext, HELP_SCOPE, "next_btn");
                }
                return;
            }

            // The bound is size rather than size minus one, so Next on the last conflict moves the
            // index one past the end and showCurrentConflict applies the merge.
            if (this.conflictPositions != null && this.conflictIndex < this.conflictPositions.size()) {
                this.conflictIndex++;
                this.showCurrentConflict();
            }
        }
    }

    /**
     * Restores the merge progress, attaches the loader fragment, checks the file path and hides
     * the conflict views until there is something to show.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge);

        String statusText = null;

        if (savedInstanceState != null) {
            this.listenerId = savedInstanceState.getString(KEY_LISTENER_ID);
            this.mergeState = savedInstanceState.getInt(KEY_MERGE_STATE);
            // merge1Records and conflictPositions are saved as null before staging finishes, and
            // come back null. The template lists and setting values are not saved and are rebuilt
            // when needed.
            this.merge1Records = (ArrayList<EntryDataLoader.Merge1Listener.Merge1Entry>)
                    savedInstanceState.getSerializable(KEY_MERGE1_DATA);
            this.conflictIndex = savedInstanceState.getInt(KEY_CONFLICT_IDX, 0);
            this.conflictPositions = (ArrayList)savedInstanceState.getSerializable(KEY_CONFLICTS);
            this.loadIndex = savedInstanceState.getInt(KEY_LOAD_IDX, 0);
            this.loadingTemp = savedInstanceState.getBoolean(KEY_LOADING_TEMP);
            this.entryRecords = (ArrayList<FoodEntry>)savedInstanceState.getSerializable(KEY_ENTRIES);
            this.foodRecords = (ArrayList<Food>)savedInstanceState.getSerializable(KEY_FOODS);
            this.keepFlags = (ArrayList)savedInstanceState.getSerializable(KEY_KEEP_LIST);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Help mode is restored through HelpDialog rather than by assigning helpMode directly.
            if (savedInstanceState.getBoolean(KEY_HELP_MODE, false)) {
                HelpDialog.forActivity(this).showHelp(true);
            } else {
                HelpDialog.forActivity(this).exitHelpMode();
            }

            // The error dialog can survive recreation; its OK button gets a listener here that
            // closes this new activity instance.
            MessageDialogFragment msgDlgFrag = (MessageDialogFragment) getSupportFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG);
            if (msgDlgFrag != null) {
                msgDlgFrag.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // close the activity once the error is acknowledged
                        finish();
                    }
                });
            }
        }

        // The loader fragment is reused when the fragment manager still holds it, so a recreated
        // activity keeps working with the same loader; attachLoader binds it to this instance.
        this.loader = (InfoFragment)getSupportFragmentManager().findFragmentByTag("infoloader");
        if (this.loader == null) {
            this.loader = new InfoFragment();
            getSupportFragmentManager().beginTransaction().add(this.loader, "infoloader").commit();
        }
        this.loader.attachLoader(this);

        // get the file name from the Intent
        this.filePath = this.getIntent().getExtras().getString(EXTRA_FILE);

        // if didn't get valid file name, can't continue
        if (this.mergeState == STATE_INITIAL && (this.filePath == null || this.filePath.trim().equals(""))) {
            // Only a fresh merge checks the path, so a recreated activity in a later state does
            // not show the dialog again. STATE_ERROR also keeps onResume from starting staging and
            // makes finish() return RESULT_FAILED.
            MessageDialogFragment msgFrag = new MessageDialogFragment();
            msgFrag.setTitle(getString(R.string.merge_error));
            msgFrag.setMessage(getString(R.string.merge_err_invalid_path));
            msgFrag.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // close the activity once the error is acknowledged
                    MergeActivity.this.finish();
                }
            });
            msgFrag.show(this.getSupportFragmentManager(), ERROR_DIALOG_TAG);
            this.mergeState = STATE_ERROR;
        }

        // Both buttons route to onClick and start invisible until showCurrentConflict shows them.
        this.prevButton = this.findViewById(R.id.prev_button);
        this.prevButton.setVisibility(View.INVISIBLE);
        this.prevButton.setOnClickListener(this);

        this.nextButton = this.findViewById(R.id.next_button);
        this.nextButton.setVisibility(View.INVISIBLE);
        this.nextButton.setOnClickListener(this);

        ListView listView = this.findViewById(R.id.list);
        listView.setVisibility(View.INVISIBLE);

        // A saved status text, such as an error message, is put back after recreation; an empty
        // one is skipped.
        if (statusText != null && !statusText.equals("")) {
            TextView textView = this.findViewById(R.id.status_text);
            textView.setText(statusText);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.merge, menu);
        return true;
    }

    @Override
    public void finish() {
        // The result is set before finish() hands it to the caller. It depends only on whether
        // mergeState ended at STATE_ERROR.
        if (this.mergeState == STATE_ERROR) {
            this.setResult(RESULT_FAILED);
        } else {
            this.setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    public void onDestroy() {

        // Cleanup runs only when the activity is finishing, not when it is destroyed for
        // recreation.
        if (this.isFinishing()) {
            // Deregister the event signalling system
            EventSignaller.getInstance(this).removeListener(this.listenerId);

            // final query to the import provider
            ContentResolver cr = this.getContentResolver();
            String selectionArgs[] = { "/dev/null", "2", "0" };
            cr.query(FoodLogProvider.MERGEDB_URI, null,
                    "infile = ? AND phase = ? AND transId = ?", selectionArgs, null);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The help item toggles help mode through HelpDialog; any other item goes to the default
        // handling.
        if (id == R.id.action_help) {
            HelpDialog.forActivity(this).toggleHelp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pauses delivery to this listener id while the activity is in the background; onResume
        // registers the listeners again.
        EventSignaller.getInstance(this).pauseListener(this.listenerId);
        super.onPause();
    }

    @Override
    public void onResume() {

        // Depends on the loader attached in onCreate.
        EntryDataLoader dataLoader = this.loader.getLoader();

        // register listeners
        String returnId = dataLoader.registerMerge1Listener(this.listenerId, this);
        if (returnId == null) {
            Log.e(LOG_TAG, "Cannot set merge1 listener");
        } else {
            this.listenerId = returnId;
        }
        returnId = dataLoader.registerMerge2Listener(this.listenerId, this);
        if (returnId == null) {
            Log.e(LOG_TAG, "Cannot set merge2 listener");
        } else {
            this.listenerId = returnId;
        }
        returnId = dataLoader.registerEntryListener(this.listenerId, this);
        if (returnId == null) {
            Log.e(LOG_TAG, "Cannot set entry loader listener");
        } else {
            this.listenerId = returnId;
        }
        returnId = dataLoader.registerFoodListener(this.listenerId, this);
        if (returnId == null) {
            Log.e(LOG_TAG, "Cannot set food loader listener");
        } else {
            this.listenerId = returnId;
        }

        super.onResume();

        // Staging starts only from STATE_INITIAL, so a later resume or recreation does not restart
        // it, and its result arrives in onMerge1Done. In STATE_RESOLVING the current conflict is
        // redrawn, which reloads its records because onCreate left the views hidden.
        if (this.mergeState == STATE_INITIAL) {
            // kick off checking the file and gathering merge data
            this.loader.getLoader().stageImport(this.filePath);
            this.mergeState = STATE_CHECKING;
            MessageDialogFragment msgDlgFrag = new MessageDialogFragment();
            msgDlgFrag.setBusyMessage(getString(R.string.merge_checking));
            //noinspection ConstantConditions
            msgDlgFrag.show(this.getSupportFragmentManager(), PROGRESS_DIALOG_TAG);
        } else if (this.mergeState == STATE_RESOLVING) {
            // display conflicts
            this.showCurrentConflict();
        }
    }

    /**
     * Saves what is needed to resume at the same conflict; the template lists and setting values
     * are left out and rebuilt on demand.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // save the unique listener ID
        outState.putString(KEY_LISTENER_ID, this.listenerId);
        outState.putInt(KEY_MERGE_STATE, this.mergeState);
        outState.putSerializable(KEY_MERGE1_DATA, this.merge1Records);
        outState.putInt(KEY_CONFLICT_IDX, conflictIndex);
        outState.putSerializable(KEY_CONFLICTS, this.conflictPositions);
        outState.putInt(KEY_LOAD_IDX, this.loadIndex);
        outState.putBoolean(KEY_LOADING_TEMP, this.loadingTemp);
        outState.putSerializable(KEY_ENTRIES, this.entryRecords);
        outState.putSerializable(KEY_FOODS, this.foodRecords);
        outState.putSerializable(KEY_KEEP_LIST, this.keepFlags);
        outState.putBoolean(KEY_HELP_MODE, helpMode);
        TextView textView = this.findViewById(R.id.status_text);
        // The status text is saved so an error or success message survives recreation.
        outState.putString(KEY_STATUS_TEXT, textView.getText().toString());
        StateHelper.getInstance(this).saveAll();

        super.onSaveInstanceState(outState);
    }

    /**
     * Called by EntryDataLoader when the staging is finished
     */
    @Override
    public void onMerge1Done(ArrayList<EntryDataLoader.Merge1Listener.Merge1Entry> results) {

        // The busy dialog is dismissed through a Runnable posted to handler rather than inline.
        @SuppressWarnings("ConstantConditions")
        final MessageDialogFragment progressDlg = (MessageDialogFragment) this.getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (progressDlg != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDlg.dismiss();
                }
            });
        }
        // The template lists are reset so a new result set never uses lists from an earlier load.
        csvTemplates = dbTemplates = null;

        TextView status_text = MergeActivity.this.findViewById(R.id.status_text);

        if (results != null && results.size() > 0) {

            int lastIdx = results.size()-1;
            // The last result is a trailer whose csvId carries the error code, with 0 meaning
            // success; it is not itself a merge record.
            long errCode = results.get(lastIdx).csvId;
            if (errCode != 0L) {
                String errMsg = this.getErrorMessage((int)errCode);
                status_text.setText(errMsg);
                this.mergeState = STATE_ERROR;
            } else {
                // Keeps every result except the trailer.
                this.merge1Records = new ArrayList<>(lastIdx);
                this.merge1Records.addAll(results.subList(0, lastIdx));

                // setup the data structures for resolving the conflicts
                this.conflictPositions = new ArrayList<>(lastIdx);
                this.conflictIndex = 0;
                this.keepFlags.clear();
                boolean includesTemplate = false;
                // Groups consecutive records with the same csvId and kind into one conflict; equal
                // ids that are not adjacent form separate conflicts. Example: records (entry 5),
                // (entry 5), (food 9) give positions [0, 2] and flags [true, true, true, true,
                // false]. Entries default to keeping everything, while other kinds keep only the
                // imported item.
                for (int i = 0; i < this.merge1Records.size();) {
                    this.conflictPositions.add(i);
                    long csvId = this.merge1Records.get(i).csvId;
                    int conflictType = this.merge1Records.get(i).foodEntry;
                    // skip past all entries of the same conflict type with same csv ID
                    int j = i+1;
                    while (j<this.merge1Records.size() && csvId == this.merge1Records.get(j).csvId &&
                            conflictType == this.merge1Records.get(j).foodEntry) {
                        j++;
                    }
                    if (conflictType == FoodLogProvider.TEMPLATE_KIND) {
                        includesTemplate = true;
                    }
                    // add a keep flag for this item
                    this.keepFlags.add(true);
                    // add a keep flag for all of the old items in the same group
                    for (int k=i; k<j; k++) {
                        if (conflictType == FoodLogProvider.ENTRY_KIND) {
                            // entries are kept by default
                            this.keepFlags.add(true);
                        } else {
                            this.keepFlags.add(false);
                        }
                    }
                    i = j;
                }
                // The template lists are loaded only when a template conflict exists.
                if (includesTemplate) {
                    this.dbTemplates = EntryTemplate.listTemplates(this, false);
                    this.csvTemplates = EntryTemplate.listTemplates(this, true);
                }

                // Switch back to the UI thread and show the conflicts
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // With no conflicts the notice is skipped, and refreshConflictView goes
                        // straight to applyMerge.
                        if (MergeActivity.getConflictPositions(MergeActivity.this).size() > 0) {
                            // show a message box about conflicts, if any
                            MessageDialogFragment msgFrag = new MessageDialogFragment();
                            msgFrag.setMessageRes(R.string.merge_conflicts);
                            msgFrag.setPositiveButton(R.string.ok, null);
                            msgFrag.show(MergeActivity.this.getSupportFragmentManager(), "resolve-conflicts");
                        }

                        MergeActivity.refreshConflictView(MergeActivity.this);
                    }
                });

                // When this callback runs on the main thread, the posted Runnable runs after it
                // returns, so the state is already STATE_RESOLVING by the time applyMerge can move
                // it to STATE_APPLYING.
                this.mergeState = STATE_RESOLVING;
            }
        }
        else {
            // A null or empty result, without even the trailer, is reported as bad data.
            status_text.setText(getString(R.string.bad_data));
            this.mergeState = STATE_ERROR;
        }
    }

    /**
     * Called by EntryDataLoader when the import command is finished
     */
    @Override
    public void onMerge2Done(final Integer mergeResult) {

        @SuppressWarnings("ConstantConditions")
        final MessageDialogFragment progressDlg = (MessageDialogFragment) this.getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (progressDlg != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDlg.dismiss();
                }
            });
        }

        TextView status_text = MergeActivity.this.findViewById(R.id.status_text);

        // Any nonzero result is an error code passed to getErrorMessage; zero means success, after
        // which the loader's pending events are purged.
        if (mergeResult.intValue() != 0) {
            status_text.setText(getErrorMessage(mergeResult.intValue()));
            this.mergeState = STATE_ERROR;
        }
        else {
            status_text.setText(getString(R.string.update_success));
            this.mergeState = STATE_DONE;
            //noinspection ConstantConditions
            this.loader.getLoader().purgeEvents();
        }
    }

    /**
     * Implementation of EntryDataLoader.EntriesListener
     */
    @Override
    public void onEntriesLoaded(EntryDataLoader.EntriesListener.EntriesResult result) {

        // get the loaded data
        ArrayList<FoodEntry> result_entries = result.entries;

        // An empty lookup throws, which ends the walk for this conflict.
        if (result_entries == null || result_entries.size() == 0) {
            Log.e(LOG_TAG, "onEntryLoaderFinished: null or empty entries array.");
            throw new RuntimeException("Invalid result from looking up entry.");
        }

        // Only the first returned entry is kept; entryRecords grows in load order, with the
        // imported entry first.
        this.entryRecords.add(result_entries.get(0));

        // The first reply is the imported copy, so loadingTemp is cleared without advancing
        // loadIndex, and the database record at the same position loads next. Each later reply
        // advances loadIndex by one.
        if (this.loadingTemp) {
            this.loadingTemp = false;
        } else {
            this.loadIndex++;
        }

        // The next step is posted to handler rather than called inside this callback.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MergeActivity.loadNextEntry(MergeActivity.this);
            }
        });
    }

    /**
     * Implementation of EntryDataLoader.FoodListener
     */
    @Override
    public void onEntriesLoaded(EntryDataLoader.FoodListener.FoodResult result) {

        // get the loaded data
        ArrayList<Food> result_foods = result.foods;

        // As with entries, an empty lookup throws.
        if (result_foods == null || result_foods.size() == 0) {
            Log.e(LOG_TAG, "onFoodLoaderFinished: null or empty foods array.");
            throw new RuntimeException("Invalid result from looking up food.");
        }

        // Only the first returned food is kept, appended in load order with the imported food
        // first.
        this.foodRecords.add(result_foods.get(0));

        // Same ordering rule as for entries: the imported reply clears loadingTemp, and each
        // database reply advances loadIndex.
        if (this.loadingTemp) {
            this.loadingTemp = false;
        } else {
            this.loadIndex++;
        }

        // The next food load is posted to handler rather than started inside this callback.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MergeActivity.loadNextFood(MergeActivity.this);
            }
        });
    }

    //******************* Inner Classes ********************

    /**
     * A <code>OnItemClickListener</code> for the list view.
     */
    public class ConflictItemClickListener implements AdapterView.OnItemClickListener {

        public int itemType;
        /**
         * checkAll gives one-of-many behaviour: true for foods, templates and settings, and false
         * for entries, whose rows toggle alone.
         */
        public boolean checkAll;
        public ConflictListAdapter conflictListAdapter;

        public ConflictItemClickListener(ConflictListAdapter adapter, int itemType) {
            this.itemType = itemType;
            if (itemType == FoodLogProvider.ENTRY_KIND)
                this.checkAll = false;
            else if (itemType == FoodLogProvider.FOOD_KIND || itemType == FoodLogProvider.TEMPLATE_KIND ||
                    itemType == FoodLogProvider.PREFERENCE_KIND)
                // when a food, template or setting item is clicked, the other items get the opposite state
                this.checkAll = true;
            else {
                // Any other kind is rejected when the listener is built, before it can be attached
                // to a list.
                throw new IllegalArgumentException("MyItemClickListener - invalid item type");
            }
            this.conflictListAdapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // In help mode a click shows the help topic for the list kind and changes no check
            // state.
            if (MergeActivity.this.isHelpModeOn()) {
                if (this.itemType == FoodLogProvider.ENTRY_KIND) {
                    HelpDialog.showHelpFor(R.xml.helptext, HELP_SCOPE, "entry_conflict_list_item");
                } else if (this.itemType == FoodLogProvider.FOOD_KIND) {
                    HelpDialog.showHelpFor(R.xml.helptext, HELP_SCOPE, "food_conflict_list_item");
                } else if (this.itemType == FoodLogProvider.TEMPLATE_KIND) {
                    HelpDialog.showHelpFor(R.xml.helptext, HELP_SCOPE, "entry_template_conflict_list_item");
                } else if (this.itemType == FoodLogProvider.PREFERENCE_KIND) {
                    HelpDialog.showHelpFor(R.xml.helptext, HELP_SCOPE, "settings_conflict_list_item");
                }
                return;
            }

            // get the current checkbox status of the clicked item
            ListAdapter adapt = (ListAdapter) adapterView.getAdapter();
            // The row is rebuilt with a null convertView to read its checkbox. getView sets that
            // checkbox from checkedStates, so alreadyChecked equals the stored state for the
            // position.
            ViewGroup itemView = (ViewGroup) adapt.getView(position, null, adapterView);
            CheckBox checkBox = itemView.findViewById(R.id.checkBox);
            boolean alreadyChecked = checkBox.isChecked();

            // In one-of-many lists every other row takes the clicked row's old state and the
            // clicked row flips. Two rows [true, false] with row 1 clicked become [false, true],
            // and clicking row 1 again gives [true, false]. With more rows, either only the
            // clicked row ends up checked or every row except it.
            if (this.checkAll) {
                int listLength = adapterView.getCount();
                for (int i=0; i<listLength; i++) {
                    if (i != position) {
                        this.conflictListAdapter.setItemChecked(i, alreadyChecked);
                    }
                }
            }

            this.conflictListAdapter.setItemChecked(position, !alreadyChecked);

            // update the UI
            this.conflictListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A <code>SimpleAdapter</code> with a <code>boolean</code> array maintaining the status of check boxes.
     */
    public class ConflictListAdapter extends SimpleAdapter {

        /**
         * One flag per row, sized by listLength at construction and initialised to false; the
         * activity seeds the flags from keepFlags and reads them back in onClick.
         */
        public boolean [] checkedStates = null;

        public ConflictListAdapter(Context context, int listLength, List<? extends Map<String, ?>> data,
                                   int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            // listLength must match the number of rows the activity adds, because getView and the
            // setters index this array directly.
            boolean data_init[] = new boolean[listLength];
            this.checkedStates = data_init;

            // this loop has no effect
            for (boolean val : data_init);
        }

        /**
         * Sets the check state of an item at a specified position.
         * Utility method that can be called in the activity code.
         */
        private void setItemChecked(int position, boolean isChecked) {
            // Private, but reachable from MergeActivity because this is a nested class; the new
            // state shows after notifyDataSetChanged or the next getView.
            this.checkedStates[position] = isChecked;
        }

        /**
         * Returns the check state of an item at a specified position.
         * Utility method that can be called in the activity code.
         */
        private boolean isItemChecked(int position) {
            return this.checkedStates[position];
        }

        /**
         * Overrides parent to select the checkbox of the item if it is already selected/checked.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows can be recycled through convertView, so the checkbox is set from checkedStates
            // on every call. The checkbox is not among the bound fields, so SimpleAdapter itself
            // never sets it.
            View item_view = super.getView(position, convertView, parent);

            // change the checked state of the row according to the state
            CheckBox check_box = item_view.findViewById(R.id.checkBox);
            check_box.setChecked(this.checkedStates[position]);

            return item_view;
        }
    }
}
