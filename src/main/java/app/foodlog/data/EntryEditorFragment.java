package app.foodlog.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.messagedialog.MessageDialogFragment;

import com.veltato.foodlog.FoodEditActivity;
import com.veltato.foodlog.FoodTextView;
import com.veltato.foodlog.HelpableSpinner;
import com.veltato.foodlog.NonEmptyEditText;
import com.veltato.foodlog.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class EntryEditorFragment extends Fragment
                                 implements View.OnClickListener,
                                            EntryDataLoader.EntriesListener,
                                            EntryDataLoader.CalorieCountListener,
                                            EntryDataLoader.FoodListener, DatePickerDialog.OnDateSetListener,
                                            TimePickerDialog.OnTimeSetListener,
                                            View.OnLongClickListener, HelpModeListener {
    public static final String TAG = "EntryEditorFragment";

    /**
     * Bundle arguments for one-step interaction.
     */
    public static final String ARG_ENTRY_ID = "entry_id";    ///< ID of entry to edit
    public static final String ARG_YEAR = "year";            ///< Entry year
    public static final String ARG_MONTH = "month";          ///< Entry month
    public static final String ARG_DOM = "dom";              ///< Entry day of month

    /**
     * Internally referenced UI components.
     */
    public View rootView;      ///< This fragment's content view

    /**
     * Internal state data.
     */
    public FragmentActivity activity;  ///< The Activity hosting this Fragment
    /**
     * 0 means a new entry (see isNewEntry). Positive values are loaded through the controller.
     */
    public long entryId = 0;             ///< The ID of the entry being edited (non-zero when editing an existing entry)
    public FoodEntry entry = null;  ///< The entry being edited, whether new or existing
    public Calendar pendingDate = null; ///< Entry date, if one specified, to use when populating non-loaded UI
    public Bundle savedState = null;  ///< Saved UI state (used by populateViews)
    public boolean saved = false;  ///< Whether a food was saved, so the parent activity should be told.
    /**
     * Slot i - 1 caches table row i, and slots may be null.
     */
    public ArrayList<FoodRow> foodRows = new ArrayList<FoodRow>();  ///< Cached calorie data, one per food row
    public            int calorieLimit;  ///< The calorie limit, or 0 if disabled
    public            int calorieWarnLimit;  ///< Max calorie warning level (showing red instead of yellow)
    public            int counterCalories = 0;  ///< Calories of other entries on this entry's day
    public Handler handler = new Handler(); ///< Handler for posting UI work.
    public boolean modified = false;  ///< Whether the UI contents were modified and not stored yet

    public boolean helpMode = false;  ///< Whether or not in help mode.

    /**
     * Saved UI state keys, for rotation
     */
    public static final String KEY_EDIT_ENTRY_ID = "edit_entry_id";  ///< The ID of the entry being edited per entryId
    public static final String KEY_ENTRY_TIME = "entry_time";  ///< Entry time
    public static final String KEY_ENTRY_TIMEZONE = "entry_timezone";  ///< Entry time zone
    public static final String KEY_ENTRY_NOTES = "entry_notes";  ///< Entry notes text
    public static final String KEY_ENTRY_SERVINGS = "entry_servings";  ///< Servings of each food row
    public static final String KEY_ENTRY_FOODS = "entry_foods";   ///< List of food names for entry
    public static final String KEY_ENTRY_FOODNOTES = "entry_foodnotes";  ///< List of food notes for entry
    public static final String KEY_ENTRY_ENABLED = "entry_enabled";  ///< Whether each food row is enabled
    public static final String KEY_MODIFIED = "modified";     ///< Whether the UI is modified.
    public static final String KEY_LOADED = "loaded";         ///< Whether an entry was loaded, so the UI state is restored.

    public static final String KEY_HELP_MODE = "helpmode";  ///< Key to current setting (on/off) of help mode.
    public static final String KEY_LISTENER_ID = "listener_id";  ///< Key to persist our listener registration.
    public static final String KEY_READ_ONLY = "readonly";    ///< Whether the entry should be read-only.
    public static final String KEY_TEMPLATE_NAME = "template_name";  ///< Name of template if one is loaded.

    public static final String READ_ONLY_DIALOG_TAG = "read-only";    ///< DialogFragment tag for lock-for-read notification.

    /**
     * Help system data.
     */
    public static final String HELP_PAGE = "entry_editor";    ///< Page name for this screen's help text.
    public static final String HELP_KEY_READ_ONLY = "read_only_mode"; ///< Help key for read-only mode.

    public TriState readOnlyState = TriState.UNSET;  ///< Whether the entry is read-only.

    public boolean timezoneHidden = false; ///< Whether to hide timezone chooser

    public EntryDataLoader controller;   ///< Controller used to submit data requests.
    public String listenerId = null;  ///< Listener ID returned by the controller when we registered.
    public String templateName = null;  ///< Name of entry template loaded, if one is.

    /**
     * Storage for calorie count in UI.
     *
     * The foodRows array caches the food names and associated calorie counts of the food rows.  Food names
     * that are not cached are looked up in the food table.  The calorieTotal field is the total of the
     * rows tallied so far, from food calories and serving counts.
     */
    public double calorieTotal;    ///< Current calorie total of the tallied rows.
    /**
     * Table row index of the tally. It is 0 when no row has been tallied, and row 0 is the header.
     */
    public int rowIndex;   ///< Food row index being tallied.
    public int tallyCount;   ///< Tallies started; a food lookup carries the count of its tally.
    public boolean allFoodsCounted;    ///< Whether every tallied food has counted calories

    /**************************************************************************************************************
     * UI population
     **************************************************************************************************************/

    /**
     * Add an empty food serving row.
     *
     * Callers must be in the UI thread (guaranteed if they get called by View.OnClickListener)
     *
     * Focus is moved to the new food name field.
     */
    private void addBlankFoodRow() {
     	   // foodId 0 gives an editable name and moves focus to it.
     	   addFoodRow(0, "", "", 1.0);
    }

    /**
     * Check for duplicate food items in the entry.
     *
     * @return Name of first duplicate food found, or null if none present in list.
     */
    private String findDuplicateFood() {
	   TableLayout foodTable = (TableLayout)rootView.findViewById(R.id.foodTable);

	   // Row 0 is the header. Names are trimmed and compared ignoring case, so "Apple" and "
	   // apple" are duplicates. Empty names never count.
	   for (int i = 1; i < foodTable.getChildCount(); ++i) {
	       int j;
	       TableRow row = (TableRow)foodTable.getChildAt(i);
	       FoodTextView foodTV = (FoodTextView)row.getChildAt(0);
	       String food = foodTV.getText().toString().trim();
	       if (food.length() == 0) {
	           continue;
            }
               // Check the following rows for the same name.
           for (j = i+1; j < foodTable.getChildCount(); ++j) {
               TableRow otherRow = (TableRow)foodTable.getChildAt(j);
               foodTV = (FoodTextView)otherRow.getChildAt(0);
               String otherFood = foodTV.getText().toString().trim();
               if (otherFood.equalsIgnoreCase(food)) {
                   return food;
               }
           }
        }

        return null;
    }

    /*******************************************************************************************************************
     * Calorie Counting
     *******************************************************************************************************************/

    /**
     * Clear previous tally and restart calculation process if calorie limits are enabled.
     *
     * Call this whenever the total needs to be recalculated, such as when food row
     * count and servings or entry date is changed.
     */
    private void recalculateCalories() {
           // Only process if limits are enabled.
        if (calorieLimit == 0) {
            // A calorieLimit of 0 disables counting, and the calories text is then left unchanged.
            return;
        }

        calorieTotal = 0.0;
        rowIndex = 0;
        allFoodsCounted = true;
        ++tallyCount;
        tallyFoodRow();
    }

    /**
     * Add the next food row to the calorie count, accounting for servings and the Counted flag.
     *
     * This method processes one row per call, because the food lookup is an asynchronous
     * request.  For each row:
     *
     *  1. if the food name is empty, go on to the next row;
     *  2. if foodRows[rowIndex] holds the same food name, add its calories times the servings
     *     and go on to the next row;
     *  3. else look up the food; applyFoodLookup() continues the tally.
     *
     * After the last row, the total is shown and colored according to the calorie limits.
     */
    private void tallyFoodRow() {
        TableLayout foodTable = (TableLayout)rootView.findViewById(R.id.foodTable);

        // Increment before the check, so the first call after recalculateCalories handles row 1
        // and skips the header.
        ++rowIndex;
        if (rowIndex >= foodTable.getChildCount()) {
               // All rows processed, update UI and done.
            TextView caloriesTV = (TextView)rootView.findViewById(R.id.caloriesTV);
            // A trailing star marks an incomplete total. The cast truncates, so 250.75 shows as
            // "250".
            caloriesTV.setText(allFoodsCounted ? Integer.toString((int)calorieTotal) : Integer.toString((int)calorieTotal) + getString(R.string.star));
            if (calorieLimit > 0) {
                // The limit applies to the whole day. For example, 300 here plus 1500 from other
                // entries is 1800, compared with the limit.
                int limitCalories = (int)calorieTotal + counterCalories;
                if (limitCalories > calorieLimit) {
                       // Over limit, change background.
                    int colorRes;
                    int textColor;

                    // A warn limit of 0 means only yellow is used. For example, with a limit of
                    // 2000 and a warn limit of 2500, 2200 is yellow and 2600 is red.
                    if (calorieWarnLimit > 0 && limitCalories > calorieWarnLimit) {
                        colorRes = R.color.red_date_color;
                        textColor = getResources().getColor(AppUtil.toDateTextColor(R.color.red_date_color));
                    }
                    else {
                        colorRes = R.color.yellow_date_color;
                        textColor = getResources().getColor(AppUtil.toDateTextColor(R.color.yellow_date_color));
                    }
                    caloriesTV.setTextColor(textColor);
                    caloriesTV.setBackgroundColor(getResources().getColor(colorRes));
                }
                else {
                       // Under limit, default colors
                    caloriesTV.setBackgroundResource(0);
                    caloriesTV.setTextColor(Color.BLACK);
                }
            }
            else {
                   // Limits disabled, revert to normal colors
                caloriesTV.setBackgroundResource(0);
                caloriesTV.setTextColor(Color.BLACK);
            }
        }
        else {
            TableRow row = (TableRow)foodTable.getChildAt(rowIndex);
            FoodTextView textName = (FoodTextView)row.getChildAt(0);
            String entryFoodName = textName.getText().toString().trim();

               // Skip empty rows, or if they aren't loaded yet.
            FoodRow foodRow = null;
            // foodRows can be shorter than the table. Slot rowIndex - 1 caches table row rowIndex.
            if (foodRows.size() >= rowIndex) {
                foodRow = foodRows.get(rowIndex - 1);
            }

            if (entryFoodName.length() == 0) {
                // Empty and cached rows continue the chain within the same call. Only a lookup
                // returns and waits.
                tallyFoodRow();         // Skip empty ones.
            }
            else if (foodRow != null && foodRow.foodName.equals(entryFoodName)) {
                   // Already populated, update calorie total
                NonEmptyEditText servingsTV = (NonEmptyEditText)row.getChildAt(1);
                // The cache is used only on an exact, case-sensitive name match. A renamed row
                // falls through to a lookup.
                try {
                    double servings = Double.parseDouble(servingsTV.getTextValue().toString());
                    // Unparseable servings (an empty field, for example) add nothing and mark the
                    // total incomplete. Once allFoodsCounted is false, it stays false for the rest
                    // of the tally.
                    calorieTotal += foodRow.calories * servings;
                       // If a food is not counted, don't count any in the total.
                    allFoodsCounted &= foodRow.counted;
                }
                catch (NumberFormatException e) {
                    allFoodsCounted = false;
                }

                tallyFoodRow();
            }
            else {
                // The tally stops here. onEntriesLoaded(FoodResult) posts applyFoodLookup, which calls
                // tallyFoodRow again.
                controller.loadFoodByName(tallyCount, entryFoodName);
            }
        }
    }

    /**
     * Request the calorie count of the entry's day, starting at the preceding midnight.
     */
    private void loadDayTotal() {
           // Find midnight preceding entry date
        Calendar cal = Calendar.getInstance();
        // Entry times are seconds since the epoch. Midnight is found in the device default zone,
        // not the display zone. For example, 13:30 gives 00:00 of the same day.
        cal.setTimeInMillis(entry.getTime() * 1000);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long dayStartTime = cal.getTimeInMillis() / 1000;

        // The answer arrives in onCalorieCount, which starts recalculateCalories.
        controller.loadEntriesForDay(0, dayStartTime);
    }

    /*******************************************************************************************************************
     * Entry Class Methods
     *******************************************************************************************************************/

    /**
     * Initialize the UI with the entry.
     *
     * An existing entry is loaded through the controller; otherwise a new FoodEntry is
     * created and the UI is updated using populateViews.
     */
    private void initEntry() {
        // A saved entry ID takes precedence over the one from the arguments.
        if (savedState != null) {
            entryId = savedState.getLong(KEY_EDIT_ENTRY_ID, 0);
        }

        // A stored entry loads asynchronously. populateViews then runs from onEntriesLoaded.
        if (entryId > 0) {
               // Need to load the entry asynchronously.
            controller.loadEntryById(ACTION_LOAD, entryId);
        }
        else {
            entry = new FoodEntry();
            if (pendingDate != null) {
                // pendingDate is used once. For example, noon local time on the given date becomes
                // seconds for setTime.
                entry.setTime(pendingDate.getTimeInMillis() / 1000);
                pendingDate = null;
            }
            populateViews();
        }
    }

    /**
     * Update the UI with saved instance state.
     *
     * Called by populateViews().
     *
     * Some of the saved instance state must be applied after the entry arrives, as
     * it itself must be applied after the UI is updated with the entry state.
     */
    private void restoreUIState() {
        // 0 means no time was saved, and the entry keeps its own time.
        long entryTime = savedState.getLong(KEY_ENTRY_TIME, 0);
        if (entryTime != 0) {
            entry.setTime(entryTime);
        }

        if (!timezoneHidden) {
            // A saved zone missing from the adapter leaves both the selection and the entry's zone
            // unchanged.
            String entryTZName = savedState.getString(KEY_ENTRY_TIMEZONE, TimeZone.getDefault().getID());
            HelpableSpinner spinner = (HelpableSpinner) rootView.findViewById(R.id.timezone_spn);
            ArrayAdapter adapter = (ArrayAdapter)spinner.getAdapter();
            String tempName;
            for (int i = 0; i < adapter.getCount(); ++i) {
                tempName = (String) adapter.getItem(i);
                if (tempName.equals(entryTZName)) {
                    spinner.setSelection(i);
                    entry.setDisplayTimeZone(entryTZName);
                    break;
                }
            }
        }
        // Runs after the zone is applied, so the buttons show the restored zone.
        updateDateTimeButtons();

        TableLayout foodTable = (TableLayout)rootView.findViewById(R.id.foodTable);
        ArrayList<String> foodList = savedState.getStringArrayList(KEY_ENTRY_FOODS);
        ArrayList<String> notesList = savedState.getStringArrayList(KEY_ENTRY_FOODNOTES);
        double []servings = savedState.getDoubleArray(KEY_ENTRY_SERVINGS);
        boolean []enabledRows = savedState.getBooleanArray(KEY_ENTRY_ENABLED);

           // Delete food rows not present in the saved state first.  Update remaining ones later.
        for (int tableRowIndex = foodTable.getChildCount() - 1; tableRowIndex > 0; --tableRowIndex) {
            // The loop runs from the last row down to index 1. removeViewAt therefore never shifts
            // rows still to be visited, and the header row 0 is kept.
            TableRow row = (TableRow)foodTable.getChildAt(tableRowIndex);
            FoodTextView foodTV = (FoodTextView)row.getChildAt(0);
            String rowFoodName = foodTV.getText().toString();

               // See if this name is in the restored data.
            boolean found = false;
            for (String thisFood : foodList) {
                if (thisFood.equals(rowFoodName)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                foodTable.removeViewAt(tableRowIndex);
                entry.removeFood(rowFoodName);
            }
        }

        for (int foodIndex = 0; foodIndex < foodList.size(); ++foodIndex) {
            // enabledRows, servings, foodList and notesList share one index, written together by
            // onSaveInstanceState. Enabled rows were editable and are added again as new rows. Disabled rows
            // are stored foods that populateViews already placed. They are updated in place at
            // table index foodIndex + 1.
            if (enabledRows[foodIndex]) {
                addFoodRow(0, foodList.get(foodIndex), notesList.get(foodIndex),
                        servings[foodIndex]);
            }
            else {
                   // Populate, but only if food name is the same, else its a bug.
                TableRow row = (TableRow)foodTable.getChildAt(foodIndex + 1);
                FoodTextView foodTV = (FoodTextView)row.getChildAt(0);
                // Rows are matched by position and exact name. A mismatch leaves that row as
                // populateViews set it.
                if (!foodTV.getText().toString().equals(foodList.get(foodIndex))) {
                    Log.e(TAG, "restoreUIState - food table row mismatch");
                    continue;
                }

                EditText servingsTV = (EditText)row.getChildAt(1);
                servingsTV.setText(Double.toString(servings[foodIndex]));
                EditText foodnotesTV = (EditText)row.getChildAt(2);
                foodnotesTV.setText(notesList.get(foodIndex));
            }
        }

        // This must come after the row additions above. addFoodRow with foodId 0 sets modified to
        // true, and this restores the saved value over it.
        modified = savedState.getBoolean(KEY_MODIFIED);

        boolean helpMode = savedState.getBoolean(KEY_HELP_MODE, false);
        setHelpMode(helpMode);

        // Cleared so the saved state is applied once. initEntry and populateViews also test
        // savedState, so later calls behave as for a fresh start.
        savedState = null;
    }

    /**
     * Update date and time buttons in UI.
     */
    private void updateDateTimeButtons() {
        Date entryDate = new Date(entry.getTime() * 1000);
        TimeZone entryTZ = TimeZone.getTimeZone(entry.getDisplayTimeZone());

        if (readOnlyState.isTrue()) {
            HelpableSpinner spinner = (HelpableSpinner)rootView.findViewById(R.id.timezone_spn);
            spinner.lockForHelp();
        }

        Button thisButton = (Button)rootView.findViewById(R.id.date_btn);
        DateFormat dateForm = DateFormat.getDateInstance();
        dateForm.setTimeZone(entryTZ);
        thisButton.setText(dateForm.format(entryDate));
        if (readOnlyState.isTrue()) {
            thisButton.setEnabled(false);
        }

        thisButton = (Button)rootView.findViewById(R.id.time_btn);
        DateFormat timeForm = DateFormat.getTimeInstance(DateFormat.SHORT);
        timeForm.setTimeZone(entryTZ);
        thisButton.setText(timeForm.format(entryDate));
        if (readOnlyState.isTrue()) {
            thisButton.setEnabled(false);
        }

    }

    /**
     * Set the keyboard focus chain, so next/back move through all the input areas in order.
     *
     * The right and left focus pointers serve as next and back; they are swapped for right-to-left
     * layouts.  The chain runs from the scroll view to the date button, time button, time zone
     * spinner (when shown), notes, the food rows, the "Add" button, the "Save" button and back
     * to the scroll view.
     *
     * Must be called again whenever food rows are added or removed.
     */
    private void setFocusOrder() {

	   View date_btn = rootView.findViewById(R.id.date_btn);
	   View time_btn = rootView.findViewById(R.id.time_btn);
	   View timezone = rootView.findViewById(R.id.timezone_spn);
	   View notes = rootView.findViewById(R.id.notes_et);
	   View add_btn = rootView.findViewById(R.id.add_btn);
	   View save_btn = rootView.findViewById(R.id.save_btn);

	   View scrollView = rootView.findViewById(R.id.scrollView1);
	   TableLayout foodTable = (TableLayout)rootView.findViewById(R.id.foodTable);

	   // The focus setters are called through reflection.

	   Method setNextFocusForward;
	   Method setNextFocusBack;

	   try {
               // is_rtl chooses which of the left/right pointers means "forward". Both setters are
               // looked up by reflection.
               if (getResources().getBoolean(R.bool.is_rtl)) {
                   setNextFocusForward = View.class.getMethod("setNextFocusLeftId", int.class);
                   setNextFocusBack = View.class.getMethod("setNextFocusRightId", int.class);
               } else {
                   setNextFocusForward = View.class.getMethod("setNextFocusRightId", int.class);
                   setNextFocusBack = View.class.getMethod("setNextFocusLeftId", int.class);
               }
           } catch (NoSuchMethodException e) {
               Log.e(TAG, "Cannot get View focus methods.", e);
               // Without the focus setters the screen cannot be built, so the failure is rethrown
               // unchecked.
               throw new RuntimeException("Cannot get View focus methods.");
           }

	   try {
		  setNextFocusForward.invoke(scrollView, date_btn.getId());
		  setNextFocusBack.invoke(scrollView, save_btn.getId());

		  setNextFocusForward.invoke(date_btn, time_btn.getId());
		  setNextFocusBack.invoke(date_btn, scrollView.getId());

		  setNextFocusBack.invoke(time_btn, date_btn.getId());
		  // The spinner is GONE when timezoneHidden, and then the time button links straight to
		  // notes.
		  if (timezone.getVisibility() == View.GONE)
			 {
				setNextFocusForward.invoke(time_btn, notes.getId());
				setNextFocusBack.invoke(notes, time_btn.getId());
			 }
		  else
			 {
				setNextFocusForward.invoke(timezone, notes.getId());
				setNextFocusBack.invoke(notes, timezone.getId());
			 }

		  View firstNameView = null;	// Need these to point notes and add back to, later.
		  View lastNameView = null;

		  /*
		   * Link the fields of each row to each other, and the last field of each row
		   * to the next row.
		   */

		  for (int tableRowIndex = 1; tableRowIndex < foodTable.getChildCount(); ++tableRowIndex)
			 {
				TableRow row = (TableRow)foodTable.getChildAt(tableRowIndex);
				// getChildAt returns null past the last child, which marks the last row.
				TableRow nextTableRow = (TableRow)foodTable.getChildAt(tableRowIndex + 1); // Null if last row

				   // Each row has four columns.
				for (int rowColumn = 0; rowColumn < 4; ++rowColumn)
				    {
					   View rowItem = row.getChildAt(rowColumn);
					   // Columns are name, servings, notes and delete. For column 3 this is null.
					   View nextRowItem = row.getChildAt(rowColumn + 1);

					   if (nextRowItem != null)
						  {
						     setNextFocusForward.invoke(rowItem, nextRowItem.getId());
						     setNextFocusBack.invoke(nextRowItem, rowItem.getId());
						  }

                           // Name and servings move forward to the next column. Notes and delete
                           // move on to the next row's name, or its servings if the name is fixed,
                           // or to the add button after the last row.
                           if (rowColumn < 2) {
                               rowItem.setNextFocusForwardId(nextRowItem.getId());
                           }
					   else if (nextTableRow != null)
						  {
						     FoodTextView foodName = (FoodTextView)nextTableRow.getChildAt(0);
						     if (foodName.isEditable())
						        rowItem.setNextFocusForwardId(foodName.getId());
						     else
						        rowItem.setNextFocusForwardId(nextTableRow.getChildAt(1).getId());
						  }
					   else
						  rowItem.setNextFocusForwardId(add_btn.getId()); // Back around to add button

					   // If we're in the first row, go up to the notes field
					   if (tableRowIndex == 1)
						  {
							 rowItem.setNextFocusUpId(notes.getId());

							 // Remember the first focusable item, skipping a non-editable name
							 if (firstNameView == null && (rowColumn != 0 || ((FoodTextView)rowItem).isEditable()))
							    firstNameView = rowItem;
						  }

					   // If you're in the last row, go down to the add button
					   if (tableRowIndex == (foodTable.getChildCount() - 1))
						  {
							 rowItem.setNextFocusDownId(add_btn.getId());

							 // The last column goes forward to the add button
							 if (rowColumn == 3)
								{
								   rowItem.setNextFocusForwardId(add_btn.getId());

								   lastNameView = rowItem;
								}
						  }
					   else
						  rowItem.setNextFocusDownId(View.NO_ID); // No pointer down within the table
				    }

			 }	// Each row

		  /*
		   * Now we have firstNameView (first focusable cell of the table) and lastNameView (last column
		   * of the last row).  Notes point forward to the first cell, and the add button points back
		   * to the last one.
		   */


		  if (foodTable.getChildCount() > 1)
			 {
				// More than one child means the loop visited at least one food row. firstNameView
				// is then set (column 1 at the latest) and lastNameView is the last row's column
				// 3.
				notes.setNextFocusForwardId(firstNameView.getId());		// Notes points to the first cell
				notes.setNextFocusDownId(firstNameView.getId());
				setNextFocusForward.invoke(notes, firstNameView.getId());

				foodTable.setNextFocusForwardId(add_btn.getId());
				foodTable.setNextFocusDownId(add_btn.getId());
				foodTable.setNextFocusUpId(notes.getId());					// Back to notes
				add_btn.setNextFocusUpId(lastNameView.getId());			// Add button goes up to the last row
				setNextFocusBack.invoke(add_btn, lastNameView.getId());
			 }
		  else
			 {
				// No food rows: notes and the add button point to each other.

				notes.setNextFocusForwardId(add_btn.getId());
				notes.setNextFocusDownId(add_btn.getId());
				setNextFocusForward.invoke(notes, add_btn.getId());

				add_btn.setNextFocusUpId(notes.getId());					// Add button goes back to notes if empty table
				setNextFocusBack.invoke(add_btn, notes.getId());		// Add button goes back to notes if empty table
			 }
		  setNextFocusForward.invoke(add_btn, save_btn.getId());
		  setNextFocusBack.invoke(save_btn, add_btn.getId());

		  // Forward from Save wraps around to the scroll view, closing the chain.
		  setNextFocusForward.invoke(save_btn, scrollView.getId());
		 }
	   catch (IllegalAccessException ex)
		  {
			 Log.e(TAG, "Cannot invoke method:", ex);
			 throw new RuntimeException("IllegalAccessError setting focus pointers");
		  }
	   catch (InvocationTargetException ex)
		  {
			 Log.e(TAG, "Cannot invoke method:", ex);
			 throw new RuntimeException("InvocationTargetException setting focus pointers");
		  }
    }

    /**
     * These codes are passed to loadEntry and come back as result.position in onEntriesLoaded.
     */
    public static final int ACTION_LOAD = 0;  ///< Request to load the entry
    public static final int ACTION_RELOAD = 1; ///< Request to reload the entry's foods after a food edit

    /**
     * Register for entry loads, food lookups and calorie counts.
     */
    private void registerListeners() {
	   // All three registrations share listenerId. A returned ID replaces it, and a null keeps the
	   // previous ID.
	   String newId = controller.registerEntryListener(listenerId, this);

        if (newId == null) {
            Log.e(TAG, "Cannot listen for entry loader");
        }
        else {
            listenerId = newId;
        }

        newId = controller.registerFoodListener(listenerId, this);

        if (newId == null) {
            Log.e(TAG, "Cannot listen for food loader");
        }
        else {
            listenerId = newId;
        }

        newId = controller.registerCalorieListener(listenerId, this);

        if (newId == null) {
            Log.e(TAG, "Cannot listen for calorie counter");
        }
        else {
            listenerId = newId;
        }

    }

    /**
     * Take the entry populated in the local field, and populate the UI with its contents.
     */
    private void populateViews() {
        if (activity.isFinishing()) {
               // Why bother.  Someone else already signaled "Finish"
            return;
        }

           // Determine read/write state.
        if (entry.getEntryId() > 0) {
            EditorLock editorLock = EditorLock.getInstance(getActivity());

              // When restoring state that was editable and the entry isn't edit-locked,
              // try to lock it again.
            if (savedState != null &&
                (readOnlyState = TriState.fromValue(savedState.getInt(KEY_READ_ONLY))) == TriState.FALSE &&
                !editorLock.isEditLocked(entry.getEntryId())) {

                // Reached only when the saved state says FALSE and no edit lock is held for the
                // entry. If the lock cannot be taken again, the editor becomes read-only. A saved
                // TRUE stays TRUE without a retry, and a saved FALSE with the lock still held is
                // kept.
                if (editorLock.tryLockEdit(entry.getEntryId())) {
                    readOnlyState = TriState.FALSE;
                }
                else {
                    readOnlyState = TriState.TRUE;
                }
            }

              // Try to lock edit state, if read-only state is unset.
              // If we can't, then it'll be view-only.
            if (readOnlyState == TriState.UNSET) {
                // UNSET here means no saved state, or a saved UNSET. Whoever gets the lock edits;
                // everyone else only views.
                if (editorLock.tryLockEdit(entry.getEntryId())) {
                    readOnlyState = TriState.FALSE;
                }

                else {
                    readOnlyState = TriState.TRUE;
                }
            }
        }

        // An entry that isn't stored yet is always editable.
        else {
            readOnlyState = TriState.FALSE;
        }
        ((FragmentVisibilityListener)activity).onFragmentVisibility(this, readOnlyState.resolve(false));


           // Update the time zone selection
        if (!timezoneHidden) {
            HelpableSpinner spinner = (HelpableSpinner) rootView.findViewById(R.id.timezone_spn);
            ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
            String tempName = null;
            for (int i = 0; i < adapter.getCount(); ++i) {
                tempName = (String) adapter.getItem(i);
                if (tempName.equals(entry.getDisplayTimeZone())) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }

        // Show entry time/date for display TZ.
        updateDateTimeButtons();
        EditText thisText = (EditText)rootView.findViewById(R.id.notes_et);
        if (savedState == null) {
              // Only set the notes when not restoring a saved state.
            if (entry.getNotes() == null) {
                thisText.setText("");
            }
            else {
                thisText.setText(entry.getNotes());
            }
        }
        if (readOnlyState.isTrue()) thisText.setEnabled(false);
        else thisText.addTextChangedListener(modifiedWatcher);

        TableLayout foodTable = (TableLayout)rootView.findViewById(R.id.foodTable);

        // Remove all rows except the first.
        while (foodTable.getChildCount() > 1) {
            // Always remove index 1, keeping the header row 0, until only the header is left.
            foodTable.removeView(foodTable.getChildAt(1));
        }

        for (int foodIndex = 0; foodIndex < entry.getFoodCount(); ++foodIndex) {
            FoodEntry.Food food = entry.getFood(foodIndex);
            String foodName = food.getName();
            if (foodName == null) {
                foodName = "";
            }

            String foodNotes = food.getNotes();
            if (foodNotes == null) {
                foodNotes = "";
            }
            addFoodRow(food.getFoodId(), foodName, foodNotes, food.getServings());
        }

        // Apply the saved UI state, if an entry was loaded when it was saved.
        if (savedState != null && savedState.getBoolean(KEY_LOADED, false)) {
            // KEY_LOADED is false when the state was saved before the entry arrived. In that case
            // only the entry ID (read in initEntry) is restored.
            restoreUIState();
        }

           // Start counting calories if limits are enabled
        if (calorieLimit > 0) {
            // A counterCalories of 0 means the day total has not been fetched. loadDayTotal asks
            // for it, and onCalorieCount then starts the tally. A day whose total really is 0 is
            // simply fetched again.
            if (counterCalories == 0) {
                loadDayTotal();
            }
            else {
                recalculateCalories();
            }
        }

        if (readOnlyState.isTrue()) {
                   // Only pop it up if it wasn't already there.
            if (getFragmentManager().findFragmentByTag(READ_ONLY_DIALOG_TAG) == null) {
                // The tag check keeps a second dialog from appearing when the one shown before a
                // rotation is restored. Posting shows it after populateViews returns.
                handler.post ( new Runnable(){

                    @Override
                    public void run() {
                        MessageDialogFragment dialog = new MessageDialogFragment();

                        dialog.setTitleRes(R.string.read_only_title);
                        dialog.setMessage(String.format(getString(R.string.read_only_msg), getString(R.string.entry_lc)));
                        dialog.setPositiveButton(R.string.ok, null);
                        dialog.show(getFragmentManager(), READ_ONLY_DIALOG_TAG);
                    }
                });
            }
        }
    }

    /*******************************************************************************************************************
     * Event Handlers
     *******************************************************************************************************************/

    /**
     * Called when notes or food names are modified, to set the modified flag.
     */
    public TextWatcher modifiedWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
                // If it's already modified, do nothing.
            if (!modified && isResumed()) { modified = true; }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    /**
     * Called when a food name or serving count changes, to recalculate the calorie count.
     */
    public TextWatcher calorieWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit restarts the tally from row 1 and drops the partial total. A lookup still
            // outstanding from the old tally is dropped when it answers.
            recalculateCalories();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }};

    /**
     * Editor action listener for the food notes fields.
     */
    public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Return false to let the default handling take place.
            return false;
        }};

    /**
     * Handle Click events for the Entry Editor fragment.
     *
     * Determines the calling view based on ID, and carries out the requested action.
     */
    @Override
    public void onClick(View source) {
        switch (source.getId()) {
            case R.id.date_btn:
                if (isHelpModeOn()) {
                    if (readOnlyState.isTrue()) HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, HELP_KEY_READ_ONLY);
                    else HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "date_button");
                }
                else {
                       // Prime the date picker with relevant info.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(entry.getTime() * 1000);
                    // Setting the zone after the instant keeps the instant, and the fields are
                    // recomputed in the entry's display zone. The picker therefore shows the date
                    // as the date button does.
                    cal.setTimeZone(TimeZone.getTimeZone(entry.getDisplayTimeZone()));
                    DatePickerDialog dpd = new DatePickerDialog(activity,
                            this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                            cal.get(Calendar.DAY_OF_MONTH));
                    dpd.show();
                }

                break;

            case R.id.time_btn:
                if (isHelpModeOn()) {
                    if (readOnlyState.isTrue()) HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, HELP_KEY_READ_ONLY);
                    else HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "time_button");
                }
                else {
                       // Prime the time picker
                    Calendar entryTime = Calendar.getInstance();
                    entryTime.setTimeInMillis(entry.getTime() * 1000);
                    entryTime.setTimeZone(TimeZone.getTimeZone(entry.getDisplayTimeZone()));
                    // The last argument, false, asks for a 12-hour picker.
                    TimePickerDialog tpd = new TimePickerDialog(activity,
                            this, entryTime.get(Calendar.HOUR_OF_DAY), entryTime.get(Calendar.MINUTE), false);
                    tpd.show();
                }
                
                break;
                
            case R.id.add_btn:
                if (isHelpModeOn()) {
                    if (readOnlyState.isTrue()) HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, HELP_KEY_READ_ONLY);
                    else HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "add_button");
                }
                else {
                    // The add button does nothing in read-only mode.
                    if (!readOnlyState.isTrue()) addBlankFoodRow();
                }
                
                break;

            case R.id.save_btn:
                if (isHelpModeOn()) {
                    if (readOnlyState.isTrue()) HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, HELP_KEY_READ_ONLY);
                    else HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "save_button");
                }
                else {
                    // Saving needs an explicit FALSE. An UNSET state does nothing.
                    if (readOnlyState.isFalse()) saveEntry();
                }

                break;

            case R.id.notes_et:
                   // Only gets clicks in help mode.
                if (readOnlyState.isTrue()) HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, HELP_KEY_READ_ONLY);
                else HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "notes_text");
                
                break;
                
            case R.id.caloriesTV:
                HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "calories_text");

                break;
                
            default: 
                break;
            
        }
        
    }
    
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {
        Calendar oldCal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone(entry.getDisplayTimeZone());
        oldCal.setTimeInMillis(entry.getTime() * 1000);
        oldCal.setTimeZone(tz);
        // Keep the time of day and replace only the date, in the display zone. For example, 2:15
        // pm on the 3rd, with the 10th picked, becomes 2:15 pm on the 10th. Calendar.HOUR is the
        // 12-hour field, and AM_PM is left as it was.
        int hour = oldCal.get(Calendar.HOUR);
        int minute = oldCal.get(Calendar.MINUTE);
        int second = oldCal.get(Calendar.SECOND);

        oldCal.set(year, monthOfYear, dayOfMonth);
        oldCal.set(Calendar.HOUR, hour);
        oldCal.set(Calendar.MINUTE, minute);
        oldCal.set(Calendar.SECOND, second);
        entry.setTime(oldCal.getTimeInMillis() / 1000);
        DateFormat form = DateFormat.getDateInstance();
        form.setTimeZone(tz);
        Button button = (Button)rootView.findViewById(R.id.date_btn);
        button.setText(form.format(oldCal.getTimeInMillis()));
        modified = true;

           // Refresh the calorie count day start if limits are enabled.
        if (calorieLimit > 0) {
            // A new date can mean a different day, so the day's total is fetched again.
            loadDayTotal();
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourValue, int minute) {
        Calendar oldCal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone(entry.getDisplayTimeZone());
        oldCal.setTimeInMillis(entry.getTime() * 1000);
        oldCal.setTimeZone(tz);
        int month = oldCal.get(Calendar.MONTH);
        int dayOf = oldCal.get(Calendar.DAY_OF_MONTH);

        oldCal.set(oldCal.get(Calendar.YEAR), month, dayOf);
        oldCal.set(Calendar.HOUR_OF_DAY, hourValue);
        oldCal.set(Calendar.MINUTE, minute);
        entry.setTime(oldCal.getTimeInMillis() / 1000);
        DateFormat form = DateFormat.getTimeInstance(DateFormat.SHORT);
        form.setTimeZone(tz);
        Button button = (Button)rootView.findViewById(R.id.time_btn);
        button.setText(form.format(oldCal.getTimeInMillis()));
        modified = true;
    }

    /**
     * Long click handler for food names.
     *
     * Opens the food in FoodEditActivity.  If we're in help mode, it shows help instead.
     */
    @Override
    public boolean onLongClick(View view) {
        if (isHelpModeOn()) {
            if (readOnlyState.isTrue()) HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, HELP_KEY_READ_ONLY);
            else HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "foodname_text");
            return true;

        }

        FoodTextView foodTV = (FoodTextView)view;
        String food = foodTV.getText().toString().trim();
        // An empty name does not consume the long click.
        if (food.length() == 0) {
            return false;
        }
        
        Intent intent = new Intent(getActivity(), FoodEditActivity.class);
        intent.putExtra("foodName", food);
        
        // Code 3 is matched in onActivityResult.
        startActivityForResult(intent, 3);
        return true;
    }

    /***************************************************************************************************************
     * Java property methods.
     ***************************************************************************************************************/

    /**
     * @return The name of the loaded template, or null if none is loaded.
     */
    public String getTemplateName() { return templateName; }

    /**
     * @return Whether or not the the UI has changes since the last save.
     */
    public boolean hasUnsavedChanges() {
        if (modified) {
            return true;
        }

           // Check for occupied food fields in the UI.
        TableLayout foodTable = (TableLayout)rootView.findViewById(R.id.foodTable);
        for (int i = 1; i < foodTable.getChildCount(); ++i) {
               // A servings field with a value means the UI has unsaved data.
            TableRow foodRow = (TableRow)foodTable.getChildAt(i);
            NonEmptyEditText foodET = (NonEmptyEditText)foodRow.getChildAt(1);

            if (foodET.hasValue()) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return Whether or the UI is configured to create a new entry.
     */
    public boolean isNewEntry() { return entryId == 0; }

    /**
     * @return Whether a template may be loaded into the UI: only into a new entry, as applying a
     * template replaces the food rows without removing stored foods from the entry.
     */
    public boolean canLoadTemplate() { return isNewEntry(); }

    /**
     * If a food was saved, set the result for the parent Activity to reflect it.
     */
    public void setResultIfSaved() {
        if (saved) {
            Intent intent = new Intent();
            intent.putExtra("saved", true);
            activity.setResult(Activity.RESULT_OK, intent);
        }
    }

    /**
     * Save entry and exit.
     *
     * All content is stored back to the entry, and the entry is saved.  In the event of
     * successful save, we signal the containing activity that a save occurred.  If there
     * are errors, they are reported in dialogs.
     */
    public void saveEntry() {
        // Check for duplicate food names, and tell the user what to do about it.
        String duplicate = findDuplicateFood();
        // A duplicate name stops the save before anything is written to the entry.
        if (duplicate != null) {
            MessageDialogFragment dialog = new MessageDialogFragment();
            String food = getString(R.string.food);

            dialog.setTitle(String.format(getString(R.string.duplicate_title), food));
            dialog.setMessage(String.format(getString(R.string.duplicate_msg), duplicate, food));
            dialog.setPositiveButton(R.string.ok, null);
            dialog.show(getFragmentManager(), "dup-error");
            return;
        }

        // Find all the fields.

        ContentResolver cr = activity.getContentResolver();

        // Notes
        TableLayout containerTable = (TableLayout)rootView.findViewById(R.id.tableLayout1);
        // The notes row is child 2 of tableLayout1, so this depends on the layout order.
        TableRow notesRow = (TableRow)containerTable.getChildAt(2);
        EditText notesET = (EditText)notesRow.findViewById(R.id.notes_et);
        entry.setNotes(notesET.getText().toString());

        // Find each food and stuff its table.
        TableLayout foodTable = (TableLayout)rootView.findViewById(R.id.foodTable);
        // This local rowIndex shadows the tally field of the same name. It is the table index, so
        // the first food row is 1, and that number is shown in the note error.
        for (int rowIndex = 1; rowIndex < foodTable.getChildCount(); ++rowIndex) {
            TableRow foodRow = (TableRow)foodTable.getChildAt(rowIndex);

            EditText foodNameET = (EditText)foodRow.getChildAt(0);
            String foodName = foodNameET.getText().toString().trim();

            NonEmptyEditText servingsET = (NonEmptyEditText)foodRow.getChildAt(1);
            // An empty or unparseable servings field is stored as 1.0.
            double servings = 1.0;
            try {
                servings = Double.parseDouble(servingsET.getTextValue().toString().trim());
            }
            catch (NumberFormatException e) {}

            EditText foodNotesET = (EditText)foodRow.getChildAt(2);
            String notes = foodNotesET.getText().toString().trim();

            // A row with no name and no notes is skipped. A row with notes but no name stops the
            // save, after the earlier rows were already passed to entry.addFood. The new foods
            // among them leave the entry again, so a row deleted or renamed before the next save
            // is not stored.
            if (foodName.length() == 0) {
                if (notes.length() != 0) {
                    if (entry.getFoods() != null) {
                        for (Iterator<FoodEntry.Food> it = entry.getFoods().iterator(); it.hasNext(); ) {
                            if (it.next().getFoodId() == 0) it.remove();
                        }
                    }
                    MessageDialogFragment dialog = new MessageDialogFragment();

                    dialog.setTitle(getString(R.string.invalid_note_title));
                    dialog.setMessage(String.format(getString(R.string.invalid_note_msg), rowIndex, getString(R.string.food_lc)));
                    dialog.setPositiveButton(R.string.ok, null);
                    dialog.show(getFragmentManager(), "note-error");
                    return;
                }
            }
            else {
                long foodId = entry.getFoodIdByName(foodName);

                FoodEntry.Food item = new FoodEntry.Food(foodId, foodName, notes, servings);
                entry.addFood(item);
            }
        }

        // On success, RESULT_OK with "saved" is set and the activity finishes. On failure, the
        // editor stays open with the entry holding the UI contents.
        if (entry.save(cr)) {
            Toast toast = Toast.makeText(activity, getString(R.string.saved_msg), Toast.LENGTH_SHORT);
            toast.show();

            // Note the change, back out.
            Intent intent = new Intent();
            intent.putExtra("saved", true);
            activity.setResult(Activity.RESULT_OK, intent);
            saved = false;

            activity.finish();
            return;
        }

        Log.e(TAG, "Failed to save entry");
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitleRes(R.string.save_failed_title).
                setMessageRes(R.string.save_failed_msg).
                setPositiveButton(R.string.ok, null).
                show(getFragmentManager(), "error");
    }

    /**
     * Set the ID of the entry being edited.
     *
     * @param id The ID of the entry being edited.
     */
    public void setEntryId(int id) { this.entryId = id; }

    /**
     * Set the controller used for data requests.
     *
     * @param controller The controller.
     */
    public void setController(EntryDataLoader controller) {
        this.controller = controller;
    }

    /**
     * Load an entry template and apply it to the UI.
     *
     * @param source Where the template is loaded from.
     */
    public void loadTemplate(String source) {
        // A null template leaves templateName and the UI unchanged.
        EntryTemplate template = EntryTemplate.load(source);
        if (template == null) {
            Log.e(TAG, "Template load from " + source + " FAILED!");
            Toast.makeText(activity, R.string.load_templ_failed, Toast.LENGTH_SHORT).show();
        }
        else {
            templateName = template.getName();
            applyTemplate(template);
        }
    }

    /**
     * Save the UI contents as an entry template.
     *
     * @param name Name of the template.
     */
    public void saveTemplate(String name) {
        EntryTemplate template = new EntryTemplate(name);

        TableLayout containerTable = (TableLayout)rootView.findViewById(R.id.tableLayout1);
        TableRow notesRow = (TableRow)containerTable.getChildAt(2);
        EditText notesET = (EditText)notesRow.findViewById(R.id.notes_et);
        template.setNotes(notesET.getText().toString());

        TableLayout foodTable = (TableLayout)rootView.findViewById(R.id.foodTable);
        for (int i = 1; i < foodTable.getChildCount(); ++i) {
            TableRow foodRow = (TableRow)foodTable.getChildAt(i);

            EditText foodNameET = (EditText)foodRow.getChildAt(0);
            String foodName = foodNameET.getText().toString().trim();

            NonEmptyEditText servingsET = (NonEmptyEditText)foodRow.getChildAt(1);
            double servings = 1.0;
            try {
                servings = Double.parseDouble(servingsET.getTextValue().toString().trim());
            }
            catch (NumberFormatException e) {}

            EditText foodNotesET = (EditText)foodRow.getChildAt(2);
            // Every row is added, including rows with empty names.
            template.addItem(foodName, servings, foodNotesET.getText().toString().trim());
        }

        if (!template.save(getActivity(), false)) {
            Log.e(TAG, "Template save FAILED!");
            MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.setTitleRes(R.string.save_templ_title);
            dialog.setMessageRes(R.string.save_templ_error);
            dialog.setPositiveButton(R.string.ok, null);
            dialog.show(getFragmentManager(), "save-templ-failed");
        }
        else {
            Toast.makeText(activity, R.string.save_templ_toast, Toast.LENGTH_SHORT).show();
        }

        templateName = template.getName();
    }

    /*******************************************************************************************************************
     * Fragment related methods.
     *******************************************************************************************************************/

    /**
     * Remember the host activity, and read the entry ID or date from the arguments.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            activity = (FragmentActivity) context;
               // The host must also implement FragmentVisibilityListener.
            FragmentVisibilityListener listener = (FragmentVisibilityListener) activity;
        }
        catch (ClassCastException e) {
            Log.e(TAG, "Parent activity must be FragmentActivity and implement Readonlyable.");
            throw e;
        }

        // Reset on every attach. The date arguments win over ARG_ENTRY_ID when both are given, and
        // all three date keys are required.
        entryId = 0;
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARG_DOM) && args.containsKey(ARG_MONTH) && args.containsKey(ARG_YEAR)) {
                pendingDate = Calendar.getInstance();
                pendingDate.set(Calendar.YEAR, args.getInt(ARG_YEAR));
                // ARG_MONTH is 1-based and Calendar months are 0-based. For example, 3 becomes
                // Calendar.MARCH (2).
                pendingDate.set(Calendar.MONTH, args.getInt(ARG_MONTH) - 1);
                pendingDate.set(Calendar.DAY_OF_MONTH, args.getInt(ARG_DOM));
                // The new entry's time is 12:00:00.000 in the device time zone on the given date.
                pendingDate.set(Calendar.HOUR_OF_DAY, 12);
                pendingDate.set(Calendar.MINUTE, 0);
                pendingDate.set(Calendar.SECOND, 0);
                pendingDate.set(Calendar.MILLISECOND, 0);
            }
            else if (args.containsKey(ARG_ENTRY_ID)) {
                entryId = args.getLong(ARG_ENTRY_ID);
            }
        }
    }

    /**
     * Restore the listener registration ID and template name.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The registration ID is restored so registerListeners passes back the same ID.
            listenerId = savedInstanceState.getString(KEY_LISTENER_ID);
            templateName = savedInstanceState.getString(KEY_TEMPLATE_NAME, null);
        }
    }

    /**
     * Inflate the view and set up the time zone chooser.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_entry_editor, container, false);
        HelpableSpinner spinner = (HelpableSpinner) rootView.findViewById(R.id.timezone_spn);

        // With the zone hidden, the spinner is GONE and has no adapter. Every use of the adapter
        // first checks timezoneHidden.
        timezoneHidden = AppUtil.isTimezoneHidden(activity);
        if (timezoneHidden) {
            spinner.setVisibility(View.GONE);
        }
        else {
            // Adapter items are time zone ID strings. populateViews and restoreUIState select them
            // by exact string match.
            String[] availableIDs = TimeZone.getAvailableIDs();
            spinner.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_spinner_item, availableIDs));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // entry is null until loaded, so selection events before then are ignored.
                    if (entry != null) {
                        ArrayAdapter adapter = (ArrayAdapter) parent.getAdapter();
                        entry.setDisplayTimeZone((String) adapter.getItem(position));
                        if (entry.isTimeZoneChanged()) {
                            modified = true;
                        }
                        updateDateTimeButtons();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            spinner.setHelpTexts(HELP_PAGE, "timezone", HELP_KEY_READ_ONLY);
        }

        // Run once with no food rows yet. addFoodRow and deleteFoodRow run it again.
        setFocusOrder();
        return rootView;
    }

    /**
     * Register listeners, hook up the buttons, read the calorie limits and start loading the entry.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are registered before initEntry, so the entry load and calorie results started
        // there have a receiver.
        registerListeners();

        ((Button)rootView.findViewById(R.id.date_btn)).setOnClickListener(this);
        ((Button)rootView.findViewById(R.id.time_btn)).setOnClickListener(this);
        ((Button)rootView.findViewById(R.id.add_btn)).setOnClickListener(this);
        ((Button)rootView.findViewById(R.id.save_btn)).setOnClickListener(this);

        if (savedInstanceState != null) {
            savedState = savedInstanceState;
        }

        int[] limits = new int[2];
        AppUtil.loadCalorieLimits(activity, limits);
        calorieLimit = limits[0];
        calorieWarnLimit = limits[1];
        if (calorieLimit == 0) {
            ((TableRow)rootView.findViewById(R.id.caloriesRow)).setVisibility(View.GONE);
        }

        initEntry();
    }

    /**
     * Save the UI state, for rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(KEY_EDIT_ENTRY_ID, entryId);
        if (entry != null) {
            outState.putBoolean(KEY_LOADED, true);
            outState.putLong(KEY_ENTRY_TIME, entry.getTime());
            outState.putString(KEY_ENTRY_TIMEZONE, entry.getDisplayTimeZone());

            TableLayout foodTable = (TableLayout)rootView.findViewById(R.id.foodTable);
            ArrayList<String> foodList = new ArrayList<String>();
            ArrayList<String> notesList = new ArrayList<String>();
            // Arrays skip the header row, so slot i - 1 holds table row i. For example, a table of
            // 4 children gives arrays of length 3.
            double []servings = new double[foodTable.getChildCount() - 1];
            boolean []enabledRows = new boolean[foodTable.getChildCount() - 1];

            for (int i = 1; i < foodTable.getChildCount(); ++i) {
                TableRow row = (TableRow)foodTable.getChildAt(i);
                FoodTextView foodTV = (FoodTextView)row.getChildAt(0);
                foodList.add(foodTV.getText().toString());
                // A row counts as enabled only when its name view is enabled and has a non-zero
                // input type. restoreUIState uses this to tell added rows from stored foods.
                enabledRows[i - 1] = foodTV.isEnabled() && foodTV.getInputType() != InputType.TYPE_NULL;

                NonEmptyEditText servingsET = (NonEmptyEditText)row.getChildAt(1);
                try {
                    servings[i - 1] = Double.parseDouble(servingsET.getTextValue().toString());
                }
                catch (NumberFormatException e) {
                    // An unparseable servings value is saved as 1.0, the same default saveEntry
                    // uses.
                    servings[i - 1] = 1.0;
                }

                EditText foodnotesTV = (EditText)row.getChildAt(2);
                notesList.add(foodnotesTV.getText().toString());
            }

            outState.putStringArrayList(KEY_ENTRY_FOODS, foodList);
            outState.putBooleanArray(KEY_ENTRY_ENABLED, enabledRows);
            outState.putDoubleArray(KEY_ENTRY_SERVINGS, servings);
            outState.putStringArrayList(KEY_ENTRY_FOODNOTES, notesList);
        }
        else {
            outState.putBoolean(KEY_LOADED, false);
        }

        outState.putBoolean(KEY_MODIFIED, modified);
        outState.putBoolean(KEY_HELP_MODE, isHelpModeOn());
        outState.putString(KEY_LISTENER_ID, listenerId);
        outState.putInt(KEY_READ_ONLY, TriState.toValue(readOnlyState));
        outState.putString(KEY_TEMPLATE_NAME, templateName);
    }

    /**
     * Remove the listener registration when finishing, and release the edit lock if held.
     */
    @Override
    public void onDestroy() {
        // The listener registration is removed only when the activity finishes. Otherwise the ID
        // is kept in the saved state and reused.
        if (activity.isFinishing()) {
               // Remove ourselves from the notification registry if we aren't
               // ever going to need it again.
            EventSignaller signaller = EventSignaller.getInstance(activity);
            signaller.removeListener(listenerId);
        }

        // The edit lock is released whenever this editor held it. After a restore, populateViews
        // tries to take it again.
        if (readOnlyState.isFalse() && entry != null) {
            EditorLock editorLock = EditorLock.getInstance(activity);
            editorLock.unlockEdit(entry.getEntryId());
        }

        super.onDestroy();
    }

    /**
     * Pause the listener registration.
     */
    @Override
    public void onPause() {
        super.onPause();

        EventSignaller signaller = EventSignaller.getInstance(activity);
        // Paused by ID. onResume() calls registerListeners with the same listenerId.
        signaller.pauseListener(listenerId);
    }

    /**
     * Register the listeners again.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerListeners();
    }


    /*******************************************************************************************************************
     * HelpModeListener methods.
     *******************************************************************************************************************/

    /**
     * @return Whether the current mode is help mode
     */
    @Override
    public boolean isHelpModeOn() { return helpMode; }

    /**
     * Turn help mode on or off.
     *
     * In help mode, clicks on the fields show help text instead of editing them, and fields
     * disabled for read-only mode are enabled so they can be clicked.  Leaving help mode
     * removes the click listeners and restores the fields.
     */
    @Override
    public void setHelpMode(boolean helpMode) {
        Button dateButton = (Button) rootView.findViewById(R.id.date_btn);
        Button timeButton = (Button) rootView.findViewById(R.id.time_btn);
        EditText notes = (EditText) rootView.findViewById(R.id.notes_et);
        TextView caloriesView = (TextView) rootView.findViewById(R.id.caloriesTV);
        HelpableSpinner timezone = (HelpableSpinner) rootView.findViewById(R.id.timezone_spn);

        timezone.setHelpMode(helpMode);
        if (helpMode) {
               // Turn on OnClickListeners.

               // Disabled fields only: Must re-enable fields that control disables.
            if (readOnlyState.isTrue()) {
                // Disabled views get no clicks, so read-only fields are enabled while help mode is
                // on. Leaving help mode disables them again.
                dateButton.setEnabled(true);
                timeButton.setEnabled(true);
                notes.setEnabled(true);
            }

            notes.setOnClickListener(this);
            // Not focusable, so a tap reaches the click listener instead of starting an edit.
            notes.setFocusable(false);

            caloriesView.setOnClickListener(this);

            TableLayout foodTable = (TableLayout) rootView.findViewById(R.id.foodTable);
            for (int i = 1; i < foodTable.getChildCount(); ++i) {
                TableRow foodRow = (TableRow) foodTable.getChildAt(i);
                FoodTextView foodName = (FoodTextView) foodRow.getChildAt(0);

                if (readOnlyState.isTrue()) {
                    foodName.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, HELP_KEY_READ_ONLY);
                        }
                    });
                } else {
                    foodName.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "foodname_text");
                        }
                    });
                }
                foodName.setMode(FoodTextView.MODE_OFF);
                foodName.setFocusable(false);

                EditText servings = (EditText) foodRow.getChildAt(1);
                if (readOnlyState.isTrue()) {
                    servings.setEnabled(true);
                    servings.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, HELP_KEY_READ_ONLY);
                        }
                    });
                } else {
                    servings.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "servings_text");
                        }
                    });
                }
                servings.setFocusable(false);

                EditText foodNotes = (EditText) foodRow.getChildAt(2);
                if (readOnlyState.isTrue()) {
                    foodNotes.setEnabled(true);
                    foodNotes.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, HELP_KEY_READ_ONLY);
                        }
                    });
                } else {
                    foodNotes.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "foodnotes_text");
                        }
                    });
                }
                foodNotes.setFocusable(false);
            }

            RelativeLayout masterLayout = (RelativeLayout) rootView.findViewById(R.id.RelativeLayout1);
            masterLayout.requestFocus();
        }
           // Turning off help mode, turn off OnClickListeners
        else {
              // Disable the fields again in read-only mode.
            if (readOnlyState.isTrue()) {
                timeButton.setEnabled(false);
                dateButton.setEnabled(false);
                notes.setEnabled(false);
            }

            notes.setOnClickListener(null);

            if (!readOnlyState.isTrue()) {
                // setFocusableInTouchMode(true) also makes the view focusable, which undoes
                // setFocusable(false) from help mode. Read-only notes stay disabled and
                // non-focusable.
                notes.setFocusableInTouchMode(true);
            }

            caloriesView.setOnClickListener(null);

            TableLayout foodTable = (TableLayout) rootView.findViewById(R.id.foodTable);
            for (int i = 1; i < foodTable.getChildCount(); ++i) {
                TableRow foodRow = (TableRow) foodTable.getChildAt(i);
                FoodTextView foodName = (FoodTextView) foodRow.getChildAt(0);

                foodName.setOnClickListener(null);
                // Only editable names in a writable entry get their mode and touch focus back.
                // Fixed names stay non-focusable.
                if (foodName.isEditable() && readOnlyState.isFalse()) {
                    foodName.setMode(FoodTextView.MODE_DEFAULT);
                    foodName.setFocusableInTouchMode(true);
                }

                EditText servings = (EditText) foodRow.getChildAt(1);
                servings.setOnClickListener(null);
                if (readOnlyState.isFalse()) {
                    servings.setFocusableInTouchMode(true);
                }
                else {
                    servings.setEnabled(false);
                }

                EditText foodNotes = (EditText) foodRow.getChildAt(2);
                foodNotes.setOnClickListener(null);
                if (readOnlyState.isFalse()) {
                    foodNotes.setFocusableInTouchMode(true);
                } else {
                    foodNotes.setEnabled(false);
                }
            }
        }

        // Set last, so isHelpModeOn still reports the previous mode while the views are switched.
        this.helpMode = helpMode;
    }

   /*******************************************************************************************************************
    * Utility methods/inner classes
    *******************************************************************************************************************/

    /**
     * Delete the food row of a delete button, or show help in help mode.
     *
     * @param view The delete button clicked.
     */
    private void deleteFoodRow(View view) {
        if (isHelpModeOn()) {
            if (readOnlyState.isTrue()) HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, HELP_KEY_READ_ONLY);
            else HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "delfood_button");
        }
        else if (readOnlyState.isFalse()) {
            TableLayout foodTable = (TableLayout)rootView.findViewById(R.id.foodTable);
            TableRow row = (TableRow)view.getParent();
            FoodTextView foodTV = (FoodTextView)row.getChildAt(0);

               // Foods stored with the entry are removed from it too.
            if (!foodTV.isEditable()) {
                // Only fixed (stored) names are removed from the entry, and only when the name is
                // not empty.
                String foodName = foodTV.getText().toString().trim();
                if (!foodName.equals("")) {
                    entry.removeFood(foodName);
                }
            }

            foodTable.removeView(row);
            // The removed row's IDs were in the focus chain, so the chain must be rebuilt.
            setFocusOrder();
            // Deleting a row shifts the rows below it, but foodRows keeps its old positions. The
            // name check in tallyFoodRow catches the mismatch and looks those foods up again.
            recalculateCalories();
            modified = true;
        }
    }

    /**
     * Add a food serving row.
     *
     * A row for a food not stored with the entry (foodId 0) gets an editable name and focus;
     * others get a fixed name.
     */
    @SuppressLint("InflateParams")
    private void addFoodRow(long foodId, String foodName, String foodNotes, double servings) {
        TableRow row = (TableRow)getLayoutInflater().inflate(R.layout.entry_food_row, null);
        // Every row comes from the same layout, so the row and its children get generated IDs.
        // Without unique IDs, the focus pointers in setFocusOrder and the dropdown anchor could
        // not tell the rows apart.
        row.setId(AppUtil.nextRequestId());

        FoodTextView foodTV = (FoodTextView)row.getChildAt(0);
        foodTV.setId(AppUtil.nextRequestId());
        foodTV.setText(foodName);
        foodTV.setOnLongClickListener(this);
        // foodId 0 marks a food not stored with the entry. It gets an editable name, focus and the
        // watchers, and marks the UI modified. Stored foods get a fixed name.
        if (foodId == 0) {
            modified = true;
            foodTV.requestFocus();
            foodTV.addTextChangedListener(calorieWatcher);
            foodTV.setTextColor(getResources().getColorStateList(R.color.ftv_foodlink));
            foodTV.addTextChangedListener(modifiedWatcher);
        }
        else {
            foodTV.setEditable(false);
            foodTV.setTextColor(getResources().getColor(R.color.ftv_foodlink_disabled));
        }
        foodTV.setDropDownAnchor(row.getId());

        NonEmptyEditText servingsET = (NonEmptyEditText)row.getChildAt(1);
        servingsET.setId(AppUtil.nextRequestId());
        servingsET.setInitialText(Double.toString(servings));
        if (readOnlyState.isTrue()) {
            servingsET.setEnabled(false);
        }
        else {
            servingsET.addTextChangedListener(calorieWatcher);
        }
        servingsET.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        EditText foodNotesET = (EditText)row.getChildAt(2);
        foodNotesET.setId(AppUtil.nextRequestId());
        foodNotesET.setText(foodNotes);
        if (readOnlyState.isTrue()) {
            foodNotesET.setEnabled(false);
        }
        else {
            foodNotesET.addTextChangedListener(modifiedWatcher);
            foodNotesET.setOnEditorActionListener(editorActionListener);
        }

        ImageButton deleteButton = (ImageButton)row.getChildAt(3);
        deleteButton.setId(AppUtil.nextRequestId());
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                deleteFoodRow(view);
            }
        });

        row.setGravity(Gravity.BOTTOM);
        TableLayout foodTable = (TableLayout)rootView.findViewById(R.id.foodTable);
        foodTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
        setFocusOrder();
    }

    /**
     * Replace the notes and food rows with the contents of a template.
     *
     * @param template The template to apply.
     */
    private void applyTemplate(EntryTemplate template) {
        EditText notesET = (EditText)rootView.findViewById(R.id.notes_et);
        notesET.setText(template.getNotes());

        TableLayout foodTable = (TableLayout)rootView.findViewById(R.id.foodTable);

        // Remove all rows except the first.
        while (foodTable.getChildCount() > 1) {
            foodTable.removeView(foodTable.getChildAt(1));
        }

        for (int i = 0; i < template.getItemCount(); ++i) {
            String foodName = template.getItemName(i);
            double servings = template.getItemServings(i);
            // Template rows all use foodId 0, so their names are editable and the UI is marked
            // modified.
            addFoodRow(0, foodName, template.getItemNotes(i), servings);
        }

        recalculateCalories();
    }

    /**
     * Handle a loaded entry: the initial load, or the reload of its foods after a food edit.
     */
    @Override
    public void onEntriesLoaded(EntriesResult result) {
        if (result.position == ACTION_LOAD) {
            if (result.entries.size() > 0) {
                entry = result.entries.get(0);
            }
            else {
                entry = new FoodEntry();
            }

            populateViews();
        }
        else if (result.position == ACTION_RELOAD) {
            if (result.entries.size() > 0) {
                // Foods from the reloaded entry are added to the current one. The cache is cleared
                // so every row is looked up again.
                for (FoodEntry.Food food : result.entries.get(0).getFoods()) {
                    entry.addFood(food);
                }

                   // Recount the calories from the food table.
                if (calorieLimit > 0) {
                    foodRows.clear();
                    loadDayTotal();
                }

            }
            else {
                // A reload that finds no entry throws.
                throw new RuntimeException("Could not load entry " + entryId);
            }
        }
    }

    /**
     * Stuff results from day total calorie tally and recalculate the total.
     *
     * Invoke recalculateCalories to kick off the counting.
     *
     * @param results  The results of the day calorie tally, if successful.
     */
    @Override
    public void onCalorieCount(CalorieCount results) {
        // Counts that arrive before any entry exists are dropped.
        if (entry == null) {
            return;
        }

        counterCalories = results.total;

           // For a stored entry on the same day, remove its own calories from the day total.
        if (entry.getEntryId() > 0 && !entry.isDifferentDay(TimeZone.getDefault())) {
            counterCalories -= entry.getTotalCalories();
        }

        recalculateCalories();
    }
    
    /**
     * Receive a food lookup result, and apply it to the calorie count on the UI thread.
     */
    @Override
    public void onEntriesLoaded(FoodResult results) {
        // A null or empty result gives a null food, and the row is cached as uncounted.
        final Food food = results.foods != null && results.foods.size() > 0 ? results.foods.get(0) : null;
        final int tally = results.position;

           // Tally calories
        handler.post (new Runnable () {

            @Override
            public void run() {
               // The handler belongs to the thread that created the fragment, so the tally runs
               // there. An answer to a tally restarted since is dropped; the current tally makes
               // its own lookups.
               if (tally == tallyCount) {
                   applyFoodLookup(food);
               }
            }});
    }

    /**
     * Handle return from the food editor.
     *
     * If a food was saved or an ingredient renamed, the parent activity is told on exit.  The
     * entry's foods are reloaded, or for a new entry the calorie count is recomputed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 3 from onLongClick with RESULT_OK is handled.
        if (requestCode != 3 || resultCode != Activity.RESULT_OK) {
               // Nothing interesting happened.  Eat it.
            return;
        }

        if (intent.getBooleanExtra("saved", false) ||
                intent.getBooleanExtra("ingrd_renamed", false)) {
            this.saved = true;
        }

        // A stored entry reloads its foods, and onEntriesLoaded then recounts. A new entry clears
        // the cache and refetches the day total directly.
        if (!isNewEntry()) {
               // Reload in case the food has changed.
            controller.loadEntryById(ACTION_RELOAD, entryId);
        }
        else if (calorieLimit > 0) {
               // Recompute the calorie count.  Blow away the foodRows so it has to go to the DB.
            foodRows.clear();
            loadDayTotal();
        }
    }

    /**
     * Apply a food lookup result to the row being tallied, and continue the tally.
     *
     * @param food   Food object reflecting name and calorie information, or null
     *               if the nothing was found.
     */
    private void applyFoodLookup(final Food food) {
        // A lookup result can arrive when no tally is in progress. A rowIndex of 0 can't name a
        // food row, because row 0 is the header.
        if (rowIndex == 0) {
            Log.w(TAG, "addFoodToCalorieCount: Invalid index.  Restarted while looking up food?");
            return;
        }

        TableLayout foodTable = (TableLayout)rootView.findViewById(R.id.foodTable);

           // This method gets called asynchronously, but the view may have been
           // reset and the row index reset to an unknown value.
        if (rowIndex >= foodTable.getChildCount()) {
            // Rows were removed after the lookup was requested. The result is dropped and this
            // tally ends here. A later recalculateCalories starts a new one.
            Log.w(TAG, "addFoodToCalorieCount: Invalid index.  Keystrokes too fast?");
            return;
        }

        TableRow tRow = (TableRow)foodTable.getChildAt(rowIndex);

        // addIt is false only when a non-null slot already exists for this row. That slot is then
        // overwritten in place.
        boolean addIt;
        FoodRow foodRow;

           // Either get the existing food row object and reuse it, or create one.
        if (foodRows.size() >= rowIndex) {
            foodRow = foodRows.get(rowIndex - 1);
            if (foodRow != null) {
                addIt = false;
            }
            else {
                foodRow = new FoodRow();
                addIt = true;
            }
        }
        else {
            foodRow = new FoodRow();
            addIt = true;
        }

        if (food != null) {
            NonEmptyEditText servingsTV = (NonEmptyEditText)tRow.getChildAt(1);
            try {
                // The cache keeps the name the lookup returned, not the typed text. If the two
                // differ at all (case, for example), the equals() check in tallyFoodRow fails on
                // the next tally and the food is looked up again.
                foodRow.foodName = food.getName();
                foodRow.calories = food.getCalories();
                foodRow.counted = food.isCaloriesEnabled();
                // Servings are parsed after the cache fields are filled, so an unparseable
                // servings value still caches the food. That row adds nothing and the total is
                // marked incomplete.
                double servings = Double.parseDouble(servingsTV.getTextValue().toString());

                calorieTotal += foodRow.calories * servings;
                if (!foodRow.counted) {
                    allFoodsCounted = false;
                }
            }
            catch (NumberFormatException e) {
                allFoodsCounted = false;
            }
        }
        else {
            FoodTextView foodTV = (FoodTextView)tRow.getChildAt(0);

            // When no food is found, the typed name is cached with 0 calories. The next tally then
            // matches the cache and skips the lookup. The row stays uncounted, so the total keeps
            // its star.
            foodRow.foodName = foodTV.getText().toString().trim();
            // No food found: no calories, and not counted.
            foodRow.calories = 0;
            foodRow.counted = false;
            allFoodsCounted = false;
        }

           // Show foods that aren't counted in bold italic.
        FoodTextView foodTV = (FoodTextView)tRow.getChildAt(0);
        if (!foodRow.counted) {
            foodTV.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC);
        } else {
            foodTV.setTypeface(Typeface.DEFAULT);
        }
           // All done with this entry.
        if (addIt) {
            // Pad the cache with nulls so set(rowIndex - 1) is in range. For example, with size 1
            // and rowIndex 3, two nulls are added (size 3) and slot 2 is set.
            while (foodRows.size() < rowIndex) {
                foodRows.add(null);
            }
            foodRows.set(rowIndex-1, foodRow);
        }

        // Continue the chain with the next row. Only a lookup breaks it, and that resumes here.
        tallyFoodRow();
    }

    /**
     * FoodRow -- keep track of food name and calorie state of a food row.
     *
     * The cached calories are used as long as the row's food name matches; otherwise
     * the food is looked up again when the calorie total is computed.
     */
    public class FoodRow {

        /**
         * Matched against the row's trimmed name with equals(). Any difference means a new lookup.
         */
        public String foodName;     ///< Name of the food item.
        public int calories;    ///< Calories cached for the item.
        public boolean counted; ///< Whether the food item is marked to count calories.
    }
}
