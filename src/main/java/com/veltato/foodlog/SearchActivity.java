/*
 * Runs a search form and launches the matching results screen. The activity hosts one fragment
 * whose form holds three optional filters: a start and end date, a notes text, and a table of food
 * or ingredient rows. It also holds a calendar-or-list output choice. The fragment's search button
 * checks these and starts `DateSelectActivity` or `ResultsListActivity` with the criteria as
 * intent extras. The date fields hold -1 until a `DateListener` callback fills them. `saveState`
 * and `restoreState` round-trip the whole form through a `Bundle` with shared keys, both for
 * recreation and for help mode. Help mode snapshots the form on entry, turns clicks into help
 * popups, and restores the snapshot on exit.
 */
package com.veltato.foodlog;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.veltato.util.widget.ClearableEditText;

import app.foodlog.data.AppUtil;
import app.foodlog.data.HelpDialog;
import app.foodlog.data.HelpModeListener;
import app.foodlog.data.StateHelper;
import app.messagedialog.MessageDialogFragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Activity part: owns the help flag, the options menu with its help item and the action bar title,
 * and forwards help-mode changes to the fragment in `R.id.container`.
 */
public class SearchActivity extends androidx.appcompat.app.AppCompatActivity implements HelpModeListener
{
    public final static String TAG = "SearchActivity";

    /**
     * The activity's saved state and the fragment's saved state both use this key for the help
     * flag, each in its own bundle.
     */
    public final static String HELP_MODE_KEY = "helpmode";
    /**
     * Read from the fragment's arguments, which are the launching intent's extras. A non-null
     * string here seeds the form with one food row and switches the foods filter on.
     */
    public final static String FOOD_INGRD_KEY = "foodingrd";

    /**
     * Written only by `setHelpMode` and read through `isHelpModeOn`. `onSaveInstanceState` copies
     * it into the bundle.
     */
    public boolean _helpMode = false;

    @Override
    public boolean isHelpModeOn()
    {
        return _helpMode;
    }

    /**
     * On first creation this adds a new `SearchFragment`. On recreation the fragment manager
     * brings back the existing fragment by itself, so only help mode is re-applied from the saved
     * flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Skipping this check on recreation would add a second fragment on top of the restored one
        // in the same container.
        if (savedInstanceState == null)
        {
            Fragment fragment = new SearchFragment();
            // Passing the intent extras as arguments is what lets `onActivityCreated` see
            // `FOOD_INGRD_KEY`.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container,
                            fragment).commit();
        }
        else
        {
            // The flag written by `onSaveInstanceState` below.
            if (savedInstanceState.getBoolean(HELP_MODE_KEY, false))
            {
                HelpDialog.forActivity(this).showHelp(true);
            }
            else
            {
                HelpDialog.forActivity(this).exitHelpMode();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_help)
        {
            // Returning true marks the menu event as handled, so the superclass never sees the
            // help item.
            HelpDialog.forActivity(this).toggleHelp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stored so that `onCreate`, after recreation, can decide whether to re-enter or leave
        // help mode through `HelpDialog`.
        outState.putBoolean(HELP_MODE_KEY, isHelpModeOn());
        StateHelper.getInstance(this).saveAll();

        super.onSaveInstanceState(outState);
    }

    @Override
    public void setHelpMode(boolean isOn)
    {
        // Requires the activity's theme to supply an action bar. Both branches below call a method
        // on it.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (isOn)
        {
            actionBar.setTitle(R.string.title_activity_search_help);
        }
        else
        {
            actionBar.setTitle(R.string.title_activity_search);
        }

        // The flag is updated before the fragment is told, so `isHelpModeOn` already reports the
        // new mode while the fragment switches.
        _helpMode = isOn;

        // Tell the SearchFragment to switch help mode.
        SearchFragment fragment = (SearchFragment) getSupportFragmentManager()
                .findFragmentById(R.id.container);

        // The fragment is only told when it exists and is visible. Otherwise the fragment
        // re-enters help mode itself from its own saved `HELP_MODE_KEY` in `onActivityCreated`.
        if (fragment != null && fragment.isVisible())
        {
            fragment.setHelpMode(isOn);
        }
    }

    /**
     * Fragment part: the search form. A single `onClick` serves all checkboxes and buttons,
     * dispatching on view id. Rows built by `addFoodRow` have a `FoodTextView` in column 0 and a
     * delete `ImageButton` in column 1; the loops below rely on that layout.
     */
    public static class SearchFragment extends Fragment implements View.OnClickListener, HelpModeListener
    {
        /**
         * Keys for the `Bundle` that `saveState` writes and `restoreState` reads. They must stay
         * identical in both methods for the form to survive recreation and help mode.
         */
        public final static String DATE_RANGE_CB_KEY = "daterangecb";
        public final static String START_YEAR_KEY = "startyear";
        public final static String START_MONTH_KEY = "startmon";
        public final static String START_DAY_KEY = "startday";
        public final static String END_YEAR_KEY = "endyear";
        public final static String END_MONTH_KEY = "endmon";
        public final static String END_DAY_KEY = "endday";
        public final static String NOTES_CB_KEY = "notescb";
        public final static String NOTES_STR_KEY = "notesstr";
        public final static String FOODS_CB_KEY = "foodscb";
        public final static String FOODS_KEY = "foods";
        public final static String OUTPUT_KEY = "output";
        public final static String HELP_SECTION = "search";

        /**
         * Values stored under `OUTPUT_KEY`. `saveState` writes 0 when neither radio button is
         * checked, and `restoreState` then unchecks both.
         */
        public final static int OUTPUT_CALENDAR = 1;
        public final static int OUTPUT_LIST = 2;

        /**
         * Assigned in `onCreateView`. Every other method finds its views through it, so none of
         * them may run before the view is created.
         */
        public View rootView;

        // Start calendar fields
        public int startYear = -1;
        /**
         * -1 in these fields means no start date has been picked. The month is zero-based, as
         * `DatePickerDialog` and `Calendar` use it; for example, March is 2.
         */
        public int startMonth = -1;
        public int startDay = -1;

        // End calendar fields
        public int endYear = -1;
        /**
         * Same rules as the start fields. `DateListener` always sets year, month and day together,
         * so checking the year alone tells whether a date is set.
         */
        public int endMonth = -1;
        public int endDay = -1;

        /**
         * Set only at the very end of `setHelpMode`, after the forced checkbox clicks have run
         * their normal actions.
         */
        public boolean _helpMode = false;
        /**
         * Snapshot of the form taken when help mode turns on. It is non-null only between
         * `setHelpMode(true)` and `setHelpMode(false)`.
         */
        public Bundle _helpModeSavedState = null;

        /**
         * One listener serves both date buttons. Its `startSelected` flag, set by `showDatePicker`
         * just before the dialog opens, decides which date `onDateSet` writes.
         */
        public DateListener dateListener = new DateListener();

        @Override
        public boolean isHelpModeOn()
        {
            return _helpMode;
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState)
        {
            // `attachToRoot` is false because the fragment manager attaches the returned view to
            // the container itself.
            rootView = inflater.inflate(R.layout.fragment_search,
                    container,
                    false);

            return rootView;
        }

        /**
         * Wires the click handlers, then fills the form. A recreated fragment restores its saved
         * bundle and, if flagged, re-enters help mode. A fresh fragment may instead be seeded with
         * a food row from its arguments.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            // Set up the event handlers
            ((CheckBox) rootView.findViewById(R.id.dateRangeChkBox)).setOnClickListener(this);
            ((CheckBox) rootView.findViewById(R.id.notesChkBox)).setOnClickListener(this);
            ((CheckBox) rootView.findViewById(R.id.foodsChkBox)).setOnClickListener(this);
            ((Button) rootView.findViewById(R.id.startDateBtn)).setOnClickListener(this);
            ((Button) rootView.findViewById(R.id.endDateBtn)).setOnClickListener(this);
            ((Button) rootView.findViewById(R.id.addBtn)).setOnClickListener(this);
            ((Button) rootView.findViewById(R.id.searchBtn)).setOnClickListener(this);

            // Restore our last state if we've been restored
            if (savedInstanceState != null)
            {
                // Restoring first matters: `setHelpMode(true)` then snapshots the restored values
                // rather than the empty layout defaults.
                restoreState(savedInstanceState);

                if (savedInstanceState.getBoolean(HELP_MODE_KEY, false))
                {
                    // `_helpMode` is still false here, so the forced checkbox clicks inside
                    // `setHelpMode` run their normal enabling actions.
                    setHelpMode(true);
                }
            }
            else
            {
                Bundle args = getArguments();

                // Only on first creation. `addFoodRow` with `nextFocus` false creates the row
                // disabled, and the click below enables it.
                if (args != null && args.getString(FOOD_INGRD_KEY) != null)
                {
                    addFoodRow(args.getString(FOOD_INGRD_KEY), false);

                    CheckBox foodsChkBox = (CheckBox) rootView.findViewById(R.id.foodsChkBox);

                    // Force activate the foods collection row
                    if (!foodsChkBox.isChecked())
                    {
                        // `performClick` toggles the box to checked and then runs `onClick`, whose
                        // foods branch calls `setFoodsEnabled(true)`. That enables the seeded row
                        // and the add button; `setChecked` alone would leave them disabled.
                        foodsChkBox.performClick();
                    }
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            if (isHelpModeOn())
            {
                // In help mode the fields show help values, so save the state from before help
                // mode was turned on, together with a flag to go back into help mode.
                outState.putBoolean(HELP_MODE_KEY, true);
                // Copies the pre-help snapshot keys into `outState`. `_helpModeSavedState` is set
                // before `_helpMode` becomes true, so it is non-null on this path.
                outState.putAll(_helpModeSavedState);
            }
            else
            {
                saveState(outState);
            }

            super.onSaveInstanceState(outState);
        }

        @Override
        public void onClick(View view)
        {
            // In help mode each case shows the help topic named by its third argument from section
            // "search" and skips the normal action. A checkbox has already toggled its checked
            // state before this listener runs; leaving help mode restores the snapshot, which
            // undoes such toggles.
            switch (view.getId())
            {
                case R.id.startDateBtn:
                {
                    if (isHelpModeOn())
                    {
                        HelpDialog.showHelpFor(R.xml.helptext,
                                "search",
                                "start_date_button");
                        break;
                    }

                    // Put up a date dialog to select a new year, month and day.  When a new date is
                    // selected, onDateSet will be called and we'll update UI accordingly.  Default
                    // to the current saved values, if they're set, of the selected start date.  If
                    // they're not set, default them to the current date, i.e. today.
                    showDatePicker(true /*start*/);
                    break;
                }

                case R.id.endDateBtn:
                {
                    if (isHelpModeOn())
                    {
                        HelpDialog.showHelpFor(R.xml.helptext,
                                "search",
                                "end_date_button");
                        break;
                    }

                    // Put up a date dialog to select a new year, month and day.  When a new date is
                    // selected, onDateSet will be called and we'll update UI accordingly.  Default
                    // to the current saved values, if they're set, of the selected end date.  If
                    // they're not set, default them to the current date, i.e. today.
                    showDatePicker(false /*end*/);
                    break;
                }

                case R.id.addBtn:
                {
                    if (isHelpModeOn())
                    {
                        HelpDialog.showHelpFor(R.xml.helptext,
                                "search",
                                "add_foodingrd_button");
                    }
                    else
                    {
                        addFoodRow("", true /*nextFocus*/);
                    }
                    break;
                }

                case R.id.dateRangeChkBox:
                {
                    if (isHelpModeOn())
                    {
                        HelpDialog.showHelpFor(R.xml.helptext,
                                "search",
                                "date_range_checkbox");
                        break;
                    }

                    // The click has already toggled the box, so `isChecked` here is the new state,
                    // and both date buttons follow it.
                    CheckBox checkBox = (CheckBox) view;
                    Button startDate = (Button) rootView.findViewById(R.id.startDateBtn);
                    Button endDate = (Button) rootView.findViewById(R.id.endDateBtn);

                    startDate.setEnabled(checkBox.isChecked());
                    endDate.setEnabled(checkBox.isChecked());
                    break;
                }

                case R.id.foodsChkBox:
                {
                    if (isHelpModeOn())
                    {
                        HelpDialog.showHelpFor(R.xml.helptext,
                                "search",
                                "foods_checkbox");
                        break;
                    }

                    CheckBox checkBox = (CheckBox) view;
                    // Enables or disables the add button and every existing food row together.
                    setFoodsEnabled(checkBox.isChecked());
                    break;
                }

                case R.id.notesChkBox:
                {
                    if (isHelpModeOn())
                    {
                        HelpDialog.showHelpFor(R.xml.helptext,
                                "search",
                                "notes_checkbox");
                        break;
                    }

                    CheckBox checkBox = (CheckBox) view;
                    // Enabling also focuses the notes field and shows the keyboard; disabling
                    // keeps the text.
                    setNotesEnabled(checkBox.isChecked());
                    break;
                }

                case R.id.searchBtn:
                {
                    if (isHelpModeOn())
                    {
                        HelpDialog.showHelpFor(R.xml.helptext,
                                "search",
                                "search_button");
                        break;
                    }

                    // Perform the search. Invoke the correct activity with the search criteria,
                    // which will execute the search.  Show an error message if there's invalid
                    // search criteria or no search requested.
                    performSearch();
                    break;
                }

                default:
                {
                    // Only the seven views registered in `onActivityCreated` are expected here.
                    // Delete buttons and the help overrides use their own listeners.
                    Log.w(TAG, "Unknown id in onClick()");
                    break;
                }
            }
        }

        /**
         * Validates in a fixed order: output choice, then date completeness, then gathers notes
         * and foods, then requires at least one criterion. The first failure shows a dialog and
         * returns without starting anything. Extras use the keys `start_year` through `end_day`,
         * `notes` and `filist`. For example: date box on with both dates set, notes box on but
         * blank, foods box off. The result carries only the six date ints, and `hasCriteria` is
         * true.
         */
        private void performSearch()
        {
            RadioButton showCalBtn = (RadioButton) rootView.findViewById(R.id.showCalendarRdBtn);
            RadioButton showListBtn = (RadioButton) rootView.findViewById(R.id.showListRdBtn);
            Intent intent;

            // Decide the activity based on output type selection.
            if (!showCalBtn.isChecked() && !showListBtn.isChecked())
            {
                // Reached when neither radio button is checked, for instance after restoring a
                // saved `OUTPUT_KEY` of 0.
                MessageDialogFragment errDlg = new MessageDialogFragment();
                errDlg.setTitleRes(R.string.invalid_search)
                        .setMessageRes(R.string.choose_results_method)
                        .setPositiveButton(R.string.ok,
                                null)
                        .show(getFragmentManager(),
                                "search_error");

                return;
            }

            // The calendar choice is tested first, so the list activity is used only when the
            // calendar button is unchecked.
            if (showCalBtn.isChecked())
            {
                intent = new Intent(getActivity(),
                        DateSelectActivity.class);
            }
            else
            {
                intent = new Intent(getActivity(),
                        ResultsListActivity.class);
            }

            // Set only by a filter that actually adds extras. A checked box with blank input adds
            // nothing and does not count.
            boolean hasCriteria = false;
            String notes;
            String foodIngrd;
            TableLayout foodTable;
            Bundle output = new Bundle();

            // Retrieve date range, if requested.
            CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.dateRangeChkBox);
            if (checkBox.isChecked())
            {
                // `onDateSet` copies a picked date into the other end when that end is still
                // unset, so one pick fills both. This error therefore shows only when the box is
                // on but no date was ever picked.
                if (startYear == -1 || endYear == -1)
                {
                    // Incomplete date range.
                    MessageDialogFragment errDlg = new MessageDialogFragment();
                    errDlg.setTitleRes(R.string.invalid_search)
                            .setMessageRes(R.string.search_dates_error)
                            .setPositiveButton(R.string.ok,
                                    null)
                            .show(getFragmentManager(),
                                    "search_error");

                    return;
                }

                hasCriteria = true;

                // The month values go out zero-based, exactly as stored from the date picker.
                output.putInt("start_year",
                        startYear);
                output.putInt("start_month",
                        startMonth);
                output.putInt("start_day",
                        startDay);
                output.putInt("end_year",
                        endYear);
                output.putInt("end_month",
                        endMonth);
                output.putInt("end_day",
                        endDay);
            }

            // Retrieve notes, if requested.
            checkBox = (CheckBox) rootView.findViewById(R.id.notesChkBox);
            if (checkBox.isChecked())
            {
                EditText editText = (ClearableEditText) rootView.findViewById(R.id.entryNotes);
                // Trimmed, so notes made only of spaces are treated as empty and ignored rather
                // than reported.
                notes = editText.getText().toString().trim();

                if (notes.length() > 0)
                {
                    hasCriteria = true;
                    output.putString("notes",
                            notes);
                }
            }

            // Retrieve food names, if requested.
            checkBox = (CheckBox) rootView.findViewById(R.id.foodsChkBox);
            if (checkBox.isChecked())
            {
                ArrayList<String> foodIngrds = new ArrayList<String>();
                foodTable = (TableLayout) rootView.findViewById(R.id.foodTable);

                // Reads column 0 of each row, the `FoodTextView` built by `addFoodRow`. Rows that
                // are blank after trimming are dropped; for example, rows "egg", "  " and "milk "
                // give ["egg", "milk"].
                for (int rowNum = 0; rowNum < foodTable.getChildCount(); rowNum++)
                {
                    TableRow row = (TableRow) foodTable.getChildAt(rowNum);

                    // Get the food ingredient text view in this row.
                    foodIngrd = ((FoodTextView) row.getChildAt(0)).getText().toString().trim();

                    if (foodIngrd.length() > 0)
                    {
                        foodIngrds.add(foodIngrd);
                    }
                }

                // If every row is blank, the foods filter contributes nothing, just like the notes
                // case above.
                if (foodIngrds.size() > 0)
                {
                    hasCriteria = true;
                    output.putStringArrayList("filist",
                            foodIngrds);
                }
            }

            // Validate at least one filter search criteria
            if (!hasCriteria)
            {
                // Shown when every checked filter turned out empty, or when no filter is checked
                // at all.
                MessageDialogFragment errDlg = new MessageDialogFragment();
                errDlg.setTitleRes(R.string.invalid_search)
                        .setMessageRes(R.string.no_criteria)
                        .setPositiveButton(R.string.ok,
                                null)
                        .show(getFragmentManager(),
                                "search_error");

                return;
            }

            // Hide the keyboard before transitioning.
            AppUtil.hideKeyboard(getActivity());

            // Put the search criteria and start the appropriate activity.
            intent.putExtras(output);
            // The criteria are passed only as extras; the started activity is left to run the
            // search.
            startActivity(intent);
        }

        /**
         * Removes the row that holds the pressed delete button, then relinks focus. Neighbouring
         * rows still point at the removed row's views until `setupFocusOrder` runs again.
         */
        private void removeFoodRow(View deleteBtn)
        {
            // Delete buttons have their own listener rather than going through `onClick`, so the
            // help-mode check is repeated here.
            if (isHelpModeOn())
            {
                HelpDialog.showHelpFor(R.xml.helptext,
                        "search",
                        "del_food_button");

                return;
            }

            TableLayout foodTable = (TableLayout) rootView.findViewById(R.id.foodTable);
            // The button's parent is the `TableRow` that `addFoodRow` added it to.
            TableRow row = (TableRow) deleteBtn.getParent();
            foodTable.removeView(row);

            setupFocusOrder();
        }

        /**
         * Disabling only greys out the field and keeps its text. `performSearch` ignores that text
         * while the notes box is unchecked.
         */
        private void setNotesEnabled(boolean enabled)
        {
            EditText editText = (ClearableEditText) rootView.findViewById(R.id.entryNotes);
            editText.setEnabled(enabled);

            if (enabled)
            {
                // Help mode and `restoreState` can leave the field non-focusable, so it is made
                // focusable again first; `requestFocus` does not move focus to a view that cannot
                // take it.
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();

                AppUtil.showKeyboard(getActivity());
            }
        }

        /**
         * Disabling only greys out the rows and the add button. Enabling also makes each text
         * field focusable again and re-applies `MODE_MERGE`, undoing the focus removal done by
         * help mode or `restoreState`.
         */
        private void setFoodsEnabled(boolean enabled)
        {
            // Process the add button and the foods table.
            ((Button) rootView.findViewById(R.id.addBtn)).setEnabled(enabled);

            TableLayout foodTable = (TableLayout) rootView.findViewById(R.id.foodTable);

            for (int rowNum = 0; rowNum < foodTable.getChildCount(); rowNum++)
            {
                TableRow row = (TableRow) foodTable.getChildAt(rowNum);

                // Enable/disable all the children of this row.
                for (int childNum = 0; childNum < row.getChildCount(); childNum++)
                {
                    View child = row.getChildAt(childNum);
                    FoodTextView foodTextView = null;

                    // Get the FoodTextView element, set focusable and add auto completer suggestions.
                    if (childNum == 0)
                    {
                        // Column 0 is the text field; column 1, the delete button, only gets its
                        // enabled state changed.
                        foodTextView = (FoodTextView) child;
                    }

                    child.setEnabled(enabled);

                    if (enabled && foodTextView != null)
                    {
                        foodTextView.setFocusableInTouchMode(true);
                        foodTextView.applyMode(FoodTextView.MODE_MERGE,
                                false);
                        // Clearing focus keeps any of the re-enabled rows from ending up focused.
                        foodTextView.clearFocus();
                    }
                }
            }
        }

        /**
         * Entering help mode snapshots the form, forces all three filters on so every control is
         * reachable, then replaces the text and radio listeners with help popups. Leaving removes
         * the notes and radio overrides and restores the snapshot. `_helpMode` is written last on
         * purpose: the forced `performClick` calls run through `onClick` while it is still false,
         * so they enable controls instead of opening help dialogs.
         */
        @Override
        public void setHelpMode(boolean isOn)
        {
            CheckBox dateChkBox = (CheckBox) rootView.findViewById(R.id.dateRangeChkBox);
            CheckBox notesChkBox = (CheckBox) rootView.findViewById(R.id.notesChkBox);
            CheckBox foodsChkBox = (CheckBox) rootView.findViewById(R.id.foodsChkBox);
            EditText notesEditText = (ClearableEditText) rootView.findViewById(R.id.entryNotes);

            if (isOn)
            {
                // Put the UI in help mode.  Override the listeners for all the views that
                // we want to provide help for.  For some text-based views (notes and food
                // ingredient) we also need to disable focus processing (so the keyboard
                // doesn't show).
                _helpModeSavedState = new Bundle();
                // The snapshot is taken before the forced clicks below change any checkbox.
                saveState(_helpModeSavedState);

                if (!dateChkBox.isChecked())
                {
                    // Runs the normal date branch of `onClick`, enabling both date buttons.
                    dateChkBox.performClick();
                }

                if (!notesChkBox.isChecked())
                {
                    notesChkBox.performClick();
                }

                // The field is made non-focusable below, so a tap no longer opens the keyboard and
                // reaches this listener instead.
                notesEditText.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        HelpDialog.showHelpFor(R.xml.helptext,
                                "search",
                                "notes_text");
                    }
                });
                // Must follow the forced notes click, which calls `setNotesEnabled(true)` and
                // would otherwise leave the field focused and editable.
                notesEditText.setFocusable(false);

                if (!foodsChkBox.isChecked())
                {
                    foodsChkBox.performClick();
                }

                TableLayout foodTable = (TableLayout) rootView.findViewById(R.id.foodTable);

                for (int rowNum = 0; rowNum < foodTable.getChildCount(); rowNum++)
                {
                    TableRow row = (TableRow) foodTable.getChildAt(rowNum);
                    FoodTextView foodIngrdEditText = (FoodTextView) row.getChildAt(0);

                    // Applied only to rows that exist now. While help mode is on, the add button
                    // shows help rather than adding a row, so no unhandled rows appear.
                    foodIngrdEditText.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            HelpDialog
                                    .showHelpFor(R.xml.helptext,
                                            "search",
                                            "food_ingrd_text");
                        }
                    });
                    foodIngrdEditText.setFocusable(false);
                }

                RadioButton showCalButton = (RadioButton) rootView
                        .findViewById(R.id.showCalendarRdBtn);
                // A tap still checks the radio button as well as showing help. The snapshot
                // restored on exit resets the output choice.
                showCalButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        HelpDialog.showHelpFor(R.xml.helptext,
                                "search",
                                "show_calendar_radiobutton");
                    }
                });

                RadioButton showListButton = (RadioButton) rootView.findViewById(R.id.showListRdBtn);
                showListButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        HelpDialog.showHelpFor(R.xml.helptext,
                                "search",
                                "show_list_radiobutton");
                    }
                });
            }
            else
            {
                // Food rows need no cleanup here: `restoreState` removes every row and rebuilds
                // them, discarding their help listeners.
                notesEditText.setOnClickListener(null);
                notesEditText.setFocusableInTouchMode(true);

                ((RadioButton) rootView.findViewById(R.id.showCalendarRdBtn))
                        .setOnClickListener(null);
                ((RadioButton) rootView.findViewById(R.id.showListRdBtn)).setOnClickListener(null);

                // Must come after the radio listeners are cleared above. `restoreState` uses
                // `performClick` on the radio buttons, which would otherwise open help popups.
                restoreState(_helpModeSavedState);
                _helpModeSavedState = null;
            }

            // Setting the flag after the forced clicks is what lets them take their normal branch
            // in `onClick`.
            _helpMode = isOn;
        }

        /**
         * Writes every key `restoreState` reads: the three checkbox states, six date ints with -1
         * meaning unset, the notes text, all food row texts, and the output choice.
         */
        private void saveState(Bundle stateBundle)
        {
            // Save the date range checkbox
            CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.dateRangeChkBox);
            stateBundle.putBoolean(DATE_RANGE_CB_KEY,
                    checkBox.isChecked());

            // Save the start date (-1 if not set)
            stateBundle.putInt(START_YEAR_KEY,
                    startYear);
            stateBundle.putInt(START_MONTH_KEY,
                    startMonth);
            stateBundle.putInt(START_DAY_KEY,
                    startDay);

            // Save the end date (-1 if not set)
            stateBundle.putInt(END_YEAR_KEY,
                    endYear);
            stateBundle.putInt(END_MONTH_KEY,
                    endMonth);
            stateBundle.putInt(END_DAY_KEY,
                    endDay);

            // Save the notes checkbox and text
            checkBox = (CheckBox) rootView.findViewById(R.id.notesChkBox);
            EditText notesTextView = (ClearableEditText) rootView.findViewById(R.id.entryNotes);

            stateBundle.putBoolean(NOTES_CB_KEY,
                    checkBox.isChecked());
            stateBundle.putCharSequence(NOTES_STR_KEY,
                    notesTextView.getText());

            // Save the foods checkbox and ingredients table
            checkBox = (CheckBox) rootView.findViewById(R.id.foodsChkBox);
            TableLayout foodTable = (TableLayout) rootView.findViewById(R.id.foodTable);
            TableRow row;
            String foodIngrdStr;

            ArrayList<String> foodIngrds = new ArrayList<String>();

            for (int rowNum = 0; rowNum < foodTable.getChildCount(); rowNum++)
            {
                row = (TableRow) foodTable.getChildAt(rowNum);

                // Get the food ingredient text view, which is the first column of each row
                foodIngrdStr = ((FoodTextView) row.getChildAt(0)).getText().toString();

                // Stored untrimmed and including blank rows, so a restore rebuilds the same number
                // of rows with the same text.
                foodIngrds.add(foodIngrdStr);
            }

            stateBundle.putBoolean(FOODS_CB_KEY,
                    checkBox.isChecked());
            stateBundle.putStringArrayList(FOODS_KEY,
                    foodIngrds);

            // Save the output method indicator (calendar or list)
            RadioButton calBtn = (RadioButton) rootView.findViewById(R.id.showCalendarRdBtn);
            RadioButton listBtn = (RadioButton) rootView.findViewById(R.id.showListRdBtn);

            if (calBtn.isChecked())
            {
                stateBundle.putInt(OUTPUT_KEY,
                        OUTPUT_CALENDAR);
            }
            else if (listBtn.isChecked())
            {
                stateBundle.putInt(OUTPUT_KEY,
                        OUTPUT_LIST);
            }
            else
            {
                // Neither button checked; `restoreState` then unchecks both.
                stateBundle.putInt(OUTPUT_KEY,
                        0);
            }
        }

        /**
         * Applies a bundle written by `saveState`. It sets each control and then reproduces the
         * enabled and focus state that the matching checkbox would have produced. It relies on
         * `getStringArrayList(FOODS_KEY)` being present, which `saveState` always writes.
         */
        private void restoreState(Bundle stateBundle)
        {
            // Restore the date range checkbox and start/end date state, if set.
            CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.dateRangeChkBox);
            // `setChecked` does not fire the click listener, so the dependent date buttons are
            // enabled by hand just below.
            checkBox.setChecked(stateBundle.getBoolean(DATE_RANGE_CB_KEY));

            if (checkBox.isChecked())
            {
                ((Button) rootView.findViewById(R.id.startDateBtn)).setEnabled(true);
                ((Button) rootView.findViewById(R.id.endDateBtn)).setEnabled(true);
            }
            else
            {
                ((Button) rootView.findViewById(R.id.startDateBtn)).setEnabled(false);
                ((Button) rootView.findViewById(R.id.endDateBtn)).setEnabled(false);
            }

            // An invalid day means the start date wasn't set.
            int savedStartDay = stateBundle.getInt(START_DAY_KEY);

            // A saved day of -1 leaves the current fields and button text unchanged. For example,
            // a snapshot taken with no start date keeps whatever start value the fields already
            // hold.
            if (savedStartDay != -1)
            {
                startDay = savedStartDay;
                startMonth = stateBundle.getInt(START_MONTH_KEY);
                startYear = stateBundle.getInt(START_YEAR_KEY);

                // Update the UI with the start date
                setDateButtonText(R.id.startDateBtn,
                        startYear,
                        startMonth,
                        startDay);
            }

            // An invalid day means the end date wasn't set.
            int savedEndDay = stateBundle.getInt(END_DAY_KEY);

            if (savedEndDay != -1)
            {
                endDay = savedEndDay;
                endMonth = stateBundle.getInt(END_MONTH_KEY);
                endYear = stateBundle.getInt(END_YEAR_KEY);

                // Update the UI with the end date
                setDateButtonText(R.id.endDateBtn,
                        endYear,
                        endMonth,
                        endDay);
            }

            // Restore the notes checkbox and text
            checkBox = (CheckBox) rootView.findViewById(R.id.notesChkBox);
            EditText notesTextView = (ClearableEditText) rootView.findViewById(R.id.entryNotes);

            checkBox.setChecked(stateBundle.getBoolean(NOTES_CB_KEY));
            notesTextView.setText(stateBundle.getCharSequence(NOTES_STR_KEY));

            // Enable the notes edit control based on the checkbox
            notesTextView.setEnabled(checkBox.isChecked());
            notesTextView.setFocusableInTouchMode(checkBox.isChecked());

            // Restore the foods checkbox and ingredients table
            TableLayout foodTable = (TableLayout) rootView.findViewById(R.id.foodTable);
            TableRow row;

            // First remove the current table rows, then populate with the saved ones.
            foodTable.removeAllViews();

            // Add one row per food ingredient, but don't set next focus as we'll be setting that
            // once the rows are added.
            for (String foodIngrdStr : stateBundle.getStringArrayList(FOODS_KEY))
            {
                // Each added row starts disabled, and each call re-runs `setupFocusOrder`, so the
                // links are correct once the last row is in.
                addFoodRow(foodIngrdStr, false /*nextFocus*/);
            }

            // Set up each row's enabled state
            checkBox = (CheckBox) rootView.findViewById(R.id.foodsChkBox);
            // As with the date box, `setChecked` does not run `onClick`, so the loop below enables
            // or disables each row to match.
            checkBox.setChecked(stateBundle.getBoolean(FOODS_CB_KEY));

            Button button;
            FoodTextView foodIngrdTextView;
            ImageButton imageButton;

            // The enabling path mirrors `addFoodRow` with `nextFocus` true, except that no row
            // requests focus.
            for (int rowNum = 0; rowNum < foodTable.getChildCount(); rowNum++)
            {
                row = (TableRow) foodTable.getChildAt(rowNum);

                // Enable row based on the foods checkbox state.
                foodIngrdTextView = (FoodTextView) row.getChildAt(0);
                foodIngrdTextView.setEnabled(checkBox.isChecked());

                if (checkBox.isChecked())
                {
                    foodIngrdTextView.setOnEditorActionListener(editorActionListener);
                    foodIngrdTextView.setFocusableInTouchMode(true);
                    foodIngrdTextView.applyMode(FoodTextView.MODE_MERGE,
                            false);
                }
                else
                {
                    // A disabled row is also made non-focusable, so it cannot take focus.
                    foodIngrdTextView.setFocusable(false);
                }

                // Enable the 'remove' button based on the checkbox.
                imageButton = (ImageButton) row.getChildAt(1);
                // Column 1 is the delete button created by `addFoodRow`.
                imageButton.setEnabled(checkBox.isChecked());
            }

            // Turn off the 'add' button if checkbox disabled.
            button = (Button) rootView.findViewById(R.id.addBtn);
            button.setEnabled(checkBox.isChecked());

            // Restore the output method indicator (calendar or list).
            int outputType = stateBundle.getInt(OUTPUT_KEY);
            RadioButton calBtn = (RadioButton) rootView.findViewById(R.id.showCalendarRdBtn);

            // `performClick` checks this button, and through its group unchecks the other. The
            // radio buttons carry no help listeners at this point: both callers reach here before
            // help mode is set or after those listeners are cleared.
            if (outputType == OUTPUT_CALENDAR)
            {
                // Performing the click sets other radio button to unchecked, just what we want.
                calBtn.performClick();
            }
            else
            {
                calBtn.setChecked(false);
            }

            RadioButton listBtn = (RadioButton) rootView.findViewById(R.id.showListRdBtn);

            if (outputType == OUTPUT_LIST)
            {
                // For a saved value of 0, both branches take `setChecked(false)`, leaving no
                // output chosen.
                listBtn.performClick();
            }
            else
            {
                listBtn.setChecked(false);
            }
        }

        /**
         * Links focus among the food rows by view id. Within a row, the text field's "right"
         * points to its delete button and the button's "left" points back. Each text field's down
         * and forward point to the next row's text field, or to the add button on the last row; up
         * points to the previous row's text field. For example, with rows A and B: A goes down to
         * B, B goes down to the add button, and B goes up to A.
         */
        private void setupFocusOrder()
        {
            // We'll set up the focus order in this context of a food row first child,
            // then a second child.  This is assuming that a row's first child is the
            // UI element which needs to be associated with the next row (i.e. get
            // focus when focus moves down to the next row).
            Method nextFocusLeftMethod;
            Method nextFocusRightMethod;
            TableLayout foodTable = (TableLayout) rootView.findViewById(R.id.foodTable);

            try
            {
                // For RTL layouts the screen order is mirrored, so the left and right setters are
                // swapped while the linking code below stays the same.
                if (getResources().getBoolean(R.bool.is_rtl))
                {
                    // RTL locales:  reverse the focus left/right methods (because the actual
                    // layout is laid out from right to left).
                    nextFocusRightMethod = View.class.getMethod("setNextFocusLeftId",
                            int.class);
                    nextFocusLeftMethod = View.class.getMethod("setNextFocusRightId",
                            int.class);
                }
                else
                {
                    // LTR locales:  use the methods as named.
                    nextFocusLeftMethod = View.class.getMethod("setNextFocusLeftId",
                            int.class);
                    nextFocusRightMethod = View.class.getMethod("setNextFocusRightId",
                            int.class);
                }
            } catch (NoSuchMethodException e)
            {
                Log.e(TAG,
                        "Cannot get View focus methods.",
                        e);

                // A missing method is turned into an unchecked exception, which ends the current
                // call instead of leaving partial focus links.
                throw new RuntimeException("Cannot get View focus methods.");
            }

            try
            {
                TableRow prevRow = null;

                // The whole table is relinked on every call, so the result depends only on the
                // current rows, whatever was added or removed before.
                for (int myRowIndex = 0; myRowIndex < foodTable.getChildCount(); myRowIndex += 1)
                {
                    TableRow myRow = (TableRow) foodTable.getChildAt(myRowIndex);
                    // Null when this is the last row.
                    TableRow nextRow = (TableRow) foodTable.getChildAt(myRowIndex + 1);

                    // Match up the next/previous links in cells in a row.
                    View firstColumn = myRow.getChildAt(0);
                    View secondColumn = myRow.getChildAt(1);

                    // In LTR this amounts to
                    // `firstColumn.setNextFocusRightId(secondColumn.getId())`; in RTL it calls
                    // `setNextFocusLeftId` instead.
                    nextFocusRightMethod.invoke(firstColumn,
                            secondColumn.getId());
                    nextFocusLeftMethod.invoke(secondColumn,
                            firstColumn.getId());

                    // Match up the bottom/top linkage in the first column.
                    if (nextRow != null)
                    {
                        View nextRowFirstColumn = nextRow.getChildAt(0);
                        // Forward and down both go to the next row's text field, so keyboard
                        // "next" and D-pad down move the same way.
                        firstColumn.setNextFocusForwardId(nextRowFirstColumn.getId());
                        firstColumn.setNextFocusDownId(nextRowFirstColumn.getId());
                    }
                    else
                    {
                        // No next row, so set focus on the add button.
                        Button addBtn = (Button) rootView.findViewById(R.id.addBtn);
                        // The last row hands focus on to the add button below the table.
                        firstColumn.setNextFocusForwardId(addBtn.getId());
                        firstColumn.setNextFocusDownId(addBtn.getId());
                    }

                    if (prevRow != null)
                    {
                        View prevRowFirstColumn = prevRow.getChildAt(0);
                        // The first row never gets an up link, so its default focus search is
                        // kept.
                        firstColumn.setNextFocusUpId(prevRowFirstColumn.getId());
                    }

                    prevRow = myRow;
                }
            } catch (IllegalAccessException e)
            {
                Log.e(TAG,
                        "Cannot invoke method:",
                        e);
                throw new RuntimeException("IllegalAccessError setting focus pointers");
            } catch (InvocationTargetException e)
            {
                Log.e(TAG,
                        "Cannot invoke method:",
                        e);
                throw new RuntimeException("InvocationTargetException setting focus pointers");
            }
        }

        /**
         * Builds one row: a weighted `FoodTextView` holding `foodIngrdText`, plus a delete button.
         * With `nextFocus` true, meaning a user-added row, the row is editable and takes focus.
         * With false, meaning seeded or restored rows, the text field and delete button start
         * disabled, and the caller enables them through `setFoodsEnabled` or the loop in
         * `restoreState`.
         */
        private void addFoodRow(String foodIngrdText, boolean nextFocus)
        {
            TableLayout foodTable = (TableLayout) rootView.findViewById(R.id.foodTable);
            TableRow tableRow = new TableRow(getActivity());

            // Code-built views need explicit ids, because `setupFocusOrder` links views by id.
            tableRow.setId(AppUtil.nextRequestId());

            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);

            // Give more weight to the food ingredient text view.
            layoutParams.weight = 0.8f;

            // The text is set before `applyMode` runs, so the mode is applied with the given text
            // already in place.
            FoodTextView foodIngrdTextView = new FoodTextView(getActivity());
            foodIngrdTextView.setText(foodIngrdText);
            foodIngrdTextView.setId(AppUtil.nextRequestId());
            // `MODE_MERGE` is applied again wherever a row is re-enabled: in `setFoodsEnabled` and
            // in `restoreState`.
            foodIngrdTextView.applyMode(FoodTextView.MODE_MERGE,
                    false);

            // Only this path attaches `editorActionListener` and requests focus. The add button
            // reaches here only with foods enabled, because `setFoodsEnabled` controls that
            // button.
            if (nextFocus)
            {
                foodIngrdTextView.setOnEditorActionListener(editorActionListener);
                foodIngrdTextView.setFocusableInTouchMode(true);
                foodIngrdTextView.requestFocus();
            }
            else
            {
                // The delete button is disabled in the matching branch further down, so a seeded
                // row stays fully inactive until enabled.
                foodIngrdTextView.setEnabled(false);
            }

            // Let the dropdown size itself to its content
            foodIngrdTextView.setDropDownWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            tableRow.addView(foodIngrdTextView,
                    layoutParams);

            ImageButton delRowBtn = new ImageButton(getActivity());
            // Gets its own id so that `setupFocusOrder` can point the text field's right (or, in
            // RTL, left) link at it.
            delRowBtn.setId(AppUtil.nextRequestId());
            delRowBtn.setImageResource(R.drawable.ic_action_remove);
            delRowBtn.setBackgroundColor(getResources().getColor(R.color.transparent));
            // Deletion goes through `removeFoodRow`, which does its own help-mode check, because
            // this listener bypasses `onClick`.
            delRowBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    removeFoodRow(view);
                }
            });
            delRowBtn.setFocusable(true);

            if (!nextFocus)
            {
                delRowBtn.setEnabled(false);
            }

            tableRow.addView(delRowBtn);
            // New rows are always appended at the bottom. Relinking then points the previous last
            // row at this one and this row at the add button.
            foodTable.addView(tableRow);

            // Set up next focus pointers for the food rows.
            setupFocusOrder();
        }

        /**
         * An inner class, so `onDateSet` writes the enclosing fragment's date fields directly. It
         * also keeps the range ordered: if the picked date would put start after end, the other
         * date is moved onto it. For example, with end at (Y, month 2, day 10) and a start pick of
         * (Y, 2, 15), end becomes (Y, 2, 15).
         */
        public class DateListener implements DatePickerDialog.OnDateSetListener
        {
            /**
             * Defaults to the start date until `showDatePicker` sets it for each dialog.
             */
            public boolean startSelected = true;

            public DateListener()
            {
            }

            public void setStartSelected(boolean sel)
            {
                startSelected = sel;
            }

            /**
             * This is called when the user accepts the date selected in the new date dialog.
             * Sets the date values in the appropriate location (start or end date) in the UI and,
             * if necessary, adjust the other date (start or end) for a proper range.
             * If start date is after end date, we'll reset end date to match start date.
             */
            public void onDateSet(DatePicker datePicker,
                                  int year,
                                  int month,
                                  int day)
            {
                if (startSelected)
                {
                    startYear = year;
                    startMonth = month;
                    startDay = day;

                    setDateButtonText(R.id.startDateBtn,
                            startYear,
                            startMonth,
                            startDay);

                    // The comparison goes year, then month, then day; equal dates need no change.
                    // An unset end (year -1) also gets the start date, so one pick completes the
                    // range.
                    boolean updateEndDate = false;

                    if (endYear == -1)
                    {
                        updateEndDate = true;
                    }
                    else if (endYear < startYear)
                    {
                        updateEndDate = true;
                    }
                    else if (endYear == startYear)
                    {
                        if (endMonth < startMonth)
                        {
                            updateEndDate = true;
                        }
                        else if (endMonth == startMonth)
                        {
                            if (endDay < startDay)
                            {
                                updateEndDate = true;
                            }
                        }
                    }

                    // Only the end button's text changes; the start button already shows the
                    // picked date.
                    if (updateEndDate)
                    {
                        endYear = startYear;
                        endMonth = startMonth;
                        endDay = startDay;

                        setDateButtonText(R.id.endDateBtn,
                                endYear,
                                endMonth,
                                endDay);
                    }
                }
                else
                {
                    // The mirror of the start case: an end pick earlier than the start, or with no
                    // start set, moves the start onto the end date.
                    endYear = year;
                    endMonth = month;
                    endDay = day;

                    setDateButtonText(R.id.endDateBtn,
                            endYear,
                            endMonth,
                            endDay);

                    boolean updateStartDate = false;

                    if (startYear == -1)
                    {
                        updateStartDate = true;
                    }
                    else if (endYear < startYear)
                    {
                        updateStartDate = true;
                    }
                    else if (endYear == startYear)
                    {
                        if (endMonth < startMonth)
                        {
                            updateStartDate = true;
                        }
                        else if (endMonth == startMonth)
                        {
                            if (endDay < startDay)
                            {
                                updateStartDate = true;
                            }
                        }
                    }

                    // After this, start is never later than end. `performSearch` relies only on
                    // both years being set, not on this ordering.
                    if (updateStartDate)
                    {
                        startYear = endYear;
                        startMonth = endMonth;
                        startDay = endDay;

                        setDateButtonText(R.id.startDateBtn,
                                startYear,
                                startMonth,
                                startDay);
                    }
                }
            }
        }

        /**
         * Shows a date selection popup for the selected start/end date (based on a boolean).
         *
         * @param startDate True to show date picker for start date button, otherwise end date button.
         */
        private void showDatePicker(boolean startDate)
        {
            // Set before the dialog opens, because the shared listener checks this flag when the
            // user accepts a date.
            dateListener.setStartSelected(startDate);
            // The dialog opens on the stored date for the chosen end if one is set, otherwise on
            // today.
            int showYear, showMonth, showDay;

            // Default to the current saved date values, if set.
            if (startDate && startYear != -1)
            {
                showYear = startYear;
                showMonth = startMonth;
                showDay = startDay;
            }
            else if (!startDate && endYear != -1)
            {
                showYear = endYear;
                showMonth = endMonth;
                showDay = endDay;
            }
            else
            {
                // Today is taken from the device's default time zone and locale calendar.
                // `Calendar.MONTH` is zero-based, matching the stored fields.
                Calendar calendar = Calendar.getInstance();
                showYear = calendar.get(Calendar.YEAR);
                showMonth = calendar.get(Calendar.MONTH);
                showDay = calendar.get(Calendar.DAY_OF_MONTH);
            }

            // Non-modal to the code: `show` returns at once, and the chosen date arrives later
            // through `dateListener.onDateSet`.
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                    dateListener,
                    showYear,
                    showMonth,
                    showDay);

            datePickerDialog.show();
        }

        /**
         * Sets the text to show in the given button.
         */
        private void setDateButtonText(int id, int year, int month, int day)
        {
            // Formats a stored date for a date button.
            Calendar calendar = Calendar.getInstance();
            // Only year, month and day are replaced; the time of day stays at the current time,
            // and it is not shown. Month is zero-based, so month 0 prints as January.
            calendar.set(year,
                    month,
                    day);

            // Uses the default style for the default locale, so the button text follows the
            // device's date settings.
            DateFormat df = DateFormat.getDateInstance();
            ((Button) rootView.findViewById(id)).setText(df.format(calendar.getTime()));
        }

        // Editor action listener for the food rows; leaves all actions to the default handling.
        public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView,
                                          int i,
                                          KeyEvent keyEvent)
            {
                return false;  // Default implementation of onEditorAction is to return false.
            }
        };
    }
}
