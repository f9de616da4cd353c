/*
 * Shows a month calendar of food-log entries, colours each day by its calorie total, and lists the
 * chosen day's entries; from the same screen it shows search results, deletes entries before a
 * day, averages calories over a range and writes an HTML report. Entries reach onEntriesLoaded
 * from the loader held by the view-less InfoFragment. That method groups them by local midnight
 * into entriesByDate, which refreshCalendar and CalendarSelectionListener read to paint the
 * Caldroid cells and fill EntryListFragment. Steps that need a confirmation or background work are
 * sent as EventSignaller notifications on five per-instance event ids and come back through the
 * callback interfaces this class implements, under the listener id registered in onResume.
 * Selection, display month, loaded range, report state and event ids are saved in
 * onSaveInstanceState and rebuilt in onCreate.
 */
package com.veltato.foodlog;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import app.messagedialog.MessageDialogFragment;
import app.foodlog.data.AppUtil;
import app.foodlog.data.DateRangeCallback;
import app.foodlog.data.EditorLock;
import app.foodlog.data.EntryListFragment;
import app.foodlog.data.EventSignaller;
import app.foodlog.data.FoodEntry;
import app.foodlog.data.HelpModeListener;
import app.foodlog.data.HelpDialog;
import app.foodlog.data.InfoFragment;
import app.foodlog.data.EntryDataLoader;
import app.foodlog.data.IntegerCallback;
import app.foodlog.data.RangeCallback;
import app.foodlog.data.StateHelper;
import app.foodlog.data.StringListener;
import app.foodlog.data.Stoppable;
import app.foodlog.data.Callbacks;
import com.roomorama.caldroid.CaldroidListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateSelectActivity extends AppCompatActivity 
                            implements EntryListFragment.RefreshListener,
                                       HelpModeListener,
                                       EntryDataLoader.EntriesListener,
                                       Stoppable,
                                       IntegerCallback,
                                       DateRangeCallback,
                                       RangeCallback,
                                       EntryDataLoader.CalorieCountListener,
                                       StringListener,
                                       Callbacks.StringCallback {

    public static final String LOG_TAG = "DateSelAct";

    /**
     * Fragment tags used to find dialogs and fragments again after re-creation; restore code and
     * the busy-dialog checks look them up by these exact strings.
     */
    public static final String CALENDAR_TAG = "calendar";
    public static final String ENTRY_LIST_FRAGMENT_TAG = "entryListFrag";
    public static final String CALDROID_FRAGMENT_TAG = "caldroidFrag";
    public static final String BUSY_TAG = "busy";
    public static final String CHOOSE_DATE_TAG = "choose-date";
    public static final String AVERAGE_TAG = "average";
    public static final String MON_YEAR_DIALOG_TAG = "choose-mon-year-dialog";
    public static final String BULK_DELETE_CONFIRM_TAG = "bulk-del-confirm";
    public static final String TZ_CHANGED_TAG = "tz-changed";

    /**
     * writeReport writes this file into the app's external files directory, and viewReport opens
     * the same path, so a report stays viewable until the next report overwrites it.
     */
    public static final String REPORT_FILE_NAME = "report.html";

    /**
     * Bundle keys for onSaveInstanceState; each value written there is read back in the restore
     * branch of onCreate under the same key.
     */
    public static final String INSTANCE_KEY = "instance";
    public static final String CALDROID_STATE_KEY = "caldroid_state";
    public static final String CAL_MONTH_KEY = "cal_month";
    public static final String CAL_YEAR_KEY = "cal_year";
    public static final String START_MILLIS_KEY = "start_ms";
    public static final String END_MILLIS_KEY = "end_ms";
    public static final String SELECTED_DATE_KEY = "sel_date_ms";
    public static final String SECOND_SELECTED_DATE_KEY = "2nd_sel_date_ms";
    public static final String SEARCH_ARGS_KEY = "srch_args";
    public static final String HELP_MODE_KEY = "helpmode";
    public static final String LISTENER_ID_KEY = "listenerId";
    public static final String BASE_EVENT_ID_KEY = "base_event_id";
    public static final String REPORTING_KEY = "reporting";
    public static final String REPORT_START_MILLIS_KEY = "rept_start_date_millis";
    public static final String REPORT_END_MILLIS_KEY = " rept_end_date_millis";

    /**
     * Background drawable resource for a highlighted day; onSelectDate also uses it as the list
     * colour for an empty day.
     */
    public static final int CALDROID_SKY_BLUE_COLOR = R.color.caldroid_sky_blue;

    /**
     * Request type handed to the loader and returned as res.position; onEntriesLoaded branches on
     * it to tell calendar loads, single-day refreshes, report loads and the bulk-delete lock check
     * apart.
     */
    public static final int LOAD_ENTRIES_TYPE = 1;
    public static final int LOAD_REFRESH_TYPE = 2;
    public static final int LOAD_REPORT_TYPE = 3;
    public static final int LOAD_BULK_COUNT_TYPE = 4;


    /*
     * Count of created instances; it is part of the event names that
     * this instance registers, keeping them apart from those of other
     * instances.  It is restored from the saved state on re-creation.
     */
    public static int instanceCount = 0;

    // Base of the event ids allocated for this instance
    public int baseEventId;
    /**
     * Derived from baseEventId at offsets 0 to 4 on both the new and the restored path, so the
     * offsets must stay identical in the two places.
     */
    public int bulkDeleteEventId;
    public int bulkDeleteDoneEventId;
    public int generateReportEventId;
    public int goToMonthYearEventId;
    public int dialogDismissedEventId;

    /**
     * Divisor used by numSelectedDays to turn a span of seconds between two midnights into a day
     * count.
     */
    public static final int SECONDS_PER_DAY = 24 * 60 * 60;

    /**
     * Both fragments are served by CalendarPagerAdapter when a pager exists, or placed in the two
     * containers otherwise; comparing fragments against these fields is how onCreate tells the
     * current ones from stale restored copies.
     */
    public com.roomorama.caldroid.CaldroidFragment calendarFragment;
    public EntryListFragment entryListFragment;
    public InfoFragment infoLoaderFragment;

    // used for displayed month and year
    public int calMonth;
    /**
     * calMonth is zero-based like Calendar.MONTH, while Caldroid's month arguments and
     * onChangeMonth are 1-based, which is why every hand-off adds or subtracts 1.
     */
    public int calYear;

    /**
     * Holds the twelve month names in Calendar.MONTH order, so a spinner position equals a
     * zero-based month index.
     */
    public ArrayAdapter<String> monthAdapter = null;

    /**
     * Loaded by loadCalorieLimits; a goal of 0 turns off calorie colouring and totals, and a limit
     * of 0 means no upper band, so every day over the goal is yellow.
     */
    public int dailyCalorieGoal;
    public int calorieLimit;

    public CalendarSelectionListener calendarListener = new CalendarSelectionListener();

    /**
     * Set when stored entries may have changed; onResume, or writeReport while a report is
     * running, performs the reload and clears the flag.
     */
    public boolean pendingRefresh = false;

    /**
     * Keys are local-midnight Dates built in onEntriesLoaded; null until the first load, and
     * several methods return early or skip work while it is null.
     */
    public HashMap<Date, ArrayList<FoodEntry>> entriesByDate = null;

    /**
     * selectedDate is the tapped day at local midnight; secondSelectedDate is set by a long press
     * and together with it forms the range used by average, report and range highlighting.
     */
    public Date selectedDate = null;
    public Date secondSelectedDate = null;

    /**
     * Bounds in milliseconds of the window last requested by reloadEntries; -1 means nothing has
     * been requested yet and counts as an extension.
     */
    public long rangeStartMillis = -1;
    public long rangeEndMillis = -1;

    /**
     * Non-null means the activity shows search results: dates are coloured as matches, the editor
     * is not opened on empty days, and bulk delete and average are hidden.
     */
    public Bundle searchArgs = null;

    /**
     * True between onResume and onPause; onChangeMonth ignores month changes outside that span.
     */
    public boolean resumed = false;

    public boolean helpMode = false;

    /**
     * One id shared by every loader and EventSignaller registration of this activity, threaded
     * through each registration in onResume and saved across re-creation.
     */
    public String listenerId = null;

    /**
     * True from onDateRangeSelected until writeReport finishes; while set, onResume skips its
     * reload and onChangeMonth ignores month changes.
     */
    public boolean reporting = false;

    public ArrayList<FoodEntry> reportEntries = null;
    public DateRange reportRange = null;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    public Handler handler = new Handler();
    /**
     * Null in a layout without R.id.pager, where calendar and list are shown side by side.
     */
    public HelpableViewPager viewPager = null;
    public androidx.viewpager.widget.PagerAdapter pagerAdapter = null;

    /**
     * Read once when the activity object is created; formatDate reads dates in this zone, and a
     * re-created activity picks up the current default again.
     */
    public String timeZoneId = TimeZone.getDefault().getID();

    /**
     * Matches the "year-month-day" strings written by formatDate; the month group is zero-based.
     */
    public static final Pattern DATE_PATTERN = Pattern.compile("(\\d+)-(\\d+)-(\\d+)");

    @Override
    public void onCreate(Bundle savedInstanceState) {

        new StringBuilder().append(this)
                .append(" onCreate(").append((savedInstanceState == null) ? "no state" : "with state")
                .append(")").toString();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_date_select);

        // A layout with R.id.pager shows calendar and entries as two pager tabs with help texts;
        // without it both fragments go into calcontainer and listcontainer further down.
        viewPager = (HelpableViewPager) findViewById(R.id.pager);
        if (viewPager != null) {
            ((HelpableTabStrip)findViewById(R.id.caltabstrip)).setHelpTexts("calendar", "pager_tabs");
            viewPager.setHelpTexts("calendar", "pager_tabs");
        }

        // A new CalendarFragment is made on every onCreate, including re-creation; its saved
        // Caldroid state is applied below, and any restored Caldroid fragment other than this one
        // is removed by the cleanup loop.
        calendarFragment = new CalendarFragment();

        // Limits are loaded before any date is coloured, since getDateColor reads them.
        loadCalorieLimits();

        monthAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);

      /* 
       * Yes, this is a very silly way to a generate the month names in a locale sensitive manner,
       * but it works...
       */
        Calendar cal = Calendar.getInstance();
        // Day 1 is set first so that stepping through the months never leaves a day the month
        // lacks, such as the 31st in a 30-day month, which would roll the Calendar into the next
        // month and repeat a name.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
        for (int mon = Calendar.JANUARY; mon <= Calendar.DECEMBER; mon++) {

            cal.set(Calendar.MONTH, mon);
            // After formatting, the FieldPosition holds the begin and end index of the month field
            // in the full date text, so the substring between them is the month name in the
            // default locale.
            FieldPosition fp = new FieldPosition(DateFormat.MONTH_FIELD);
            StringBuffer monDate = new StringBuffer();

            df.format(cal.getTime(), monDate, fp);
            monthAdapter.add(monDate.substring(fp.getBeginIndex(), fp.getEndIndex()));
        }


        // First creation: events are allocated and registered here and nowhere else; the restore
        // branch only recomputes the ids from the saved base.
        if (savedInstanceState == null) {

            instanceCount++;

            EventSignaller sig = EventSignaller.getInstance(this);
            // Five ids are taken from one allocation starting at baseEventId; onDestroy deletes
            // each of them and passes baseEventId to removeEntryById when the activity finishes.
            baseEventId = sig.allocateId(5);
            bulkDeleteEventId     = baseEventId + 0;
            bulkDeleteDoneEventId = baseEventId + 1;
            generateReportEventId = baseEventId + 2;
            goToMonthYearEventId  = baseEventId + 3;
            dialogDismissedEventId= baseEventId + 4;
            // Each event name includes the instance counter and each event is tied to the
            // interface whose callback receives it: stop(), onValue(Integer), onDateRangeSelected,
            // onRangeSelected and the StringListener callback respectively.
            sig.registerMethodListener("BulkDelete<" + instanceCount + ">", bulkDeleteEventId, Stoppable.class);
            sig.registerMethodListener("BulkDeleteDone<" + instanceCount + ">", bulkDeleteDoneEventId, IntegerCallback.class);
            sig.registerMethodListener("GenerateReport<" + instanceCount + ">", generateReportEventId, DateRangeCallback.class);
            sig.registerMethodListener("GoToMonthYear<" + instanceCount + ">", goToMonthYearEventId, RangeCallback.class);
            sig.registerMethodListener("DialogDismissed<" + instanceCount + ">", dialogDismissedEventId, StringListener.class);

            Bundle args = new Bundle();

            // Opens on the current month; Caldroid takes a 1-based month, hence calMonth + 1.
            Calendar now = Calendar.getInstance();
            calMonth = now.get(Calendar.MONTH);
            calYear = now.get(Calendar.YEAR);
            args.putInt("month", calMonth + 1);
            args.putInt("year", calYear);
            args.putBoolean("enableSwipe", true);
            args.putBoolean("squareTextViewCell", true);
            calendarFragment.setArguments(args);

            Bundle listArgs = new Bundle();
            listArgs.putInt("role", EntryListFragment.ROLE_CALENDAR);
            entryListFragment = new EntryListFragment();
            entryListFragment.setArguments(listArgs);

            infoLoaderFragment = new InfoFragment();
            // Added without a view under tag infoloader; on re-creation the fragment manager
            // restores it and the restore branch finds it by that tag instead of making a new one.
            getSupportFragmentManager().beginTransaction().add(infoLoaderFragment, "infoloader").commit();

            // Extras on the launching intent are taken as the search query; a launch without
            // extras yields null here and leaves the activity in calendar mode.
            searchArgs = getIntent().getExtras();
        }
        else {
            // No events are registered on this path: the ids rebuilt from the saved base refer to
            // events from the first creation, which onDestroy deletes only when the activity
            // finishes.
            instanceCount = savedInstanceState.getInt(INSTANCE_KEY);
            baseEventId = savedInstanceState.getInt(BASE_EVENT_ID_KEY);
            bulkDeleteEventId     = baseEventId + 0;
            bulkDeleteDoneEventId = baseEventId + 1;
            generateReportEventId = baseEventId + 2;
            goToMonthYearEventId  = baseEventId + 3;
            dialogDismissedEventId= baseEventId + 4;

            calMonth = savedInstanceState.getInt(CAL_MONTH_KEY);
            calYear = savedInstanceState.getInt(CAL_YEAR_KEY);
            searchArgs = savedInstanceState.getBundle(SEARCH_ARGS_KEY);
            rangeStartMillis = savedInstanceState.getLong(START_MILLIS_KEY);
            rangeEndMillis = savedInstanceState.getLong(END_MILLIS_KEY);
            // A report in progress when the activity was re-created is rebuilt from its saved
            // range and restarted by the onDateRangeSelected call at the end of onCreate.
            reporting = savedInstanceState.getBoolean(REPORTING_KEY);
            if (reporting) {
                reportRange = new DateRange();
                reportRange.startDate = new Date(savedInstanceState.getLong(REPORT_START_MILLIS_KEY));
                reportRange.endDate = new Date(savedInstanceState.getLong(REPORT_END_MILLIS_KEY));
            }

            // Restores Caldroid's own state, then overrides its month and year arguments with the
            // saved display month so the calendar reopens where the user left it.
            calendarFragment.restoreStatesFromKey(savedInstanceState, CALDROID_STATE_KEY);
            Bundle caldroidArgs = calendarFragment.getSavedStates();
            caldroidArgs.putBoolean("squareTextViewCell", true);
            caldroidArgs.putInt("month", calMonth+1);
            caldroidArgs.putInt("year", calYear);
            calendarFragment.setArguments(caldroidArgs);

            // Selected days are stored as strings from formatDate and parsed back to local
            // midnight, the same form as the entriesByDate keys they are looked up with.
            String selDateStr = savedInstanceState.getString(SELECTED_DATE_KEY, null);
            if (selDateStr != null) selectedDate = parseDate(selDateStr);

            selDateStr = savedInstanceState.getString(SECOND_SELECTED_DATE_KEY, null);
            if (selDateStr != null) secondSelectedDate = parseDate(selDateStr);


            FragmentManager fm = getSupportFragmentManager();

            infoLoaderFragment = (InfoFragment) fm.findFragmentByTag("infoloader");
            // With no pager the list fragment is found under its tag; with a pager a new one is
            // always built, and the restored copy is then removed by the cleanup loop below.
            if (viewPager == null) entryListFragment = (EntryListFragment) fm.findFragmentByTag(ENTRY_LIST_FRAGMENT_TAG);
            if (entryListFragment == null) {
                Bundle listArgs = new Bundle();
                listArgs.putInt("role", EntryListFragment.ROLE_CALENDAR);
                entryListFragment = new EntryListFragment();
                entryListFragment.setArguments(listArgs);
            }

            // Re-enters or leaves help mode to match the saved flag, which in turn calls
            // setHelpMode on this activity.
            if (savedInstanceState.getBoolean(HELP_MODE_KEY, false))
                HelpDialog.forActivity(this).showHelp(true);
            else
                HelpDialog.forActivity(this).exitHelpMode();

            // Reused in onResume so the new registrations share the id the earlier ones were made
            // under.
            listenerId = savedInstanceState.getString(LISTENER_ID_KEY);

            // Must run after selectedDate and secondSelectedDate are restored above, since it
            // re-applies a range selection to the calendar from those two fields.
            calendarListener.restoreState(savedInstanceState);

            // The month/year dialog is removed and built again so that its OK listener reads a
            // spinner and picker created by this instance.
            MessageDialogFragment frag = (MessageDialogFragment) fm.findFragmentByTag(MON_YEAR_DIALOG_TAG);
            if (frag != null) {
                // Zap dialog fragment
                fm.beginTransaction().remove(frag).commit();
                showMonthYearDialog();
            }

            // The average dialog's OK listener is set again so a press still notifies this
            // instance's dialog-dismissed event, which clears the range selection.
            frag = (MessageDialogFragment) fm.findFragmentByTag("average");
            if (frag != null) {
                frag.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                                            EventSignaller.getInstance(DateSelectActivity.this)
                                                .notifyListeners(dialogDismissedEventId, AVERAGE_TAG);
                                        }
                });
            }
            // A pending bulk-delete confirmation gets its Yes listener back, so confirming still
            // reaches stop() through the bulk-delete event.
            frag = (MessageDialogFragment) fm.findFragmentByTag(BULK_DELETE_CONFIRM_TAG);
            if (frag != null) {
                frag.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                                            EventSignaller.getInstance(DateSelectActivity.this)
                                                .notifyListeners(bulkDeleteEventId,
                                                    null);
                                        }
                });
            }

            // Unlike the other dialogs, a pending time-zone dialog gets no listener back and is
            // closed.
            frag = (MessageDialogFragment) fm.findFragmentByTag(TZ_CHANGED_TAG);
            if (frag != null)
                frag.dismiss(); // dismiss it
        }

        // Runs on both paths so the loader is attached to the current activity object.
        infoLoaderFragment.attachLoader(this);

        FragmentManager fm = getSupportFragmentManager();
        /*
         * Remove calendar and entry list fragments other than the ones
         * this instance uses, to avoid duplicates.
         */
        if (fm.getFragments() != null) {
            // Fragments are collected first and removed in one transaction afterwards, which keeps
            // the list returned by getFragments unchanged while it is iterated.
            ArrayList<Fragment> removeList = new ArrayList<Fragment>();
            for (Fragment child : fm.getFragments()) {
                new StringBuilder().append("Fragment ").append(child).append(" tag ")
                        .append((child == null) ? "null" : child.getTag()).toString();
                // Any Caldroid or entry-list fragment that is not one of the two held in fields is
                // a leftover from the previous instance and would otherwise show twice.
                if (((child instanceof com.roomorama.caldroid.CaldroidFragment) && (child != calendarFragment))
                    ||
                    ((child instanceof EntryListFragment) && (child != entryListFragment))) {
                    removeList.add(child);
                }
            }

            FragmentTransaction trans = fm.beginTransaction();
            for (Fragment child : removeList) {
                trans.remove(child);
            }
            trans.commit();
        }
                                
        // replace places this instance's fragments under their tags, which is how the restore
        // branch finds the list fragment next time.
        if (viewPager == null) {
            FragmentTransaction transaction = fm.beginTransaction();

            transaction.replace(R.id.calcontainer, calendarFragment, CALDROID_FRAGMENT_TAG);
            transaction.replace(R.id.listcontainer, entryListFragment, ENTRY_LIST_FRAGMENT_TAG);
            transaction.commit();
        }
        else {
            // The adapter returns the two fragment fields as its pages.
            pagerAdapter = new CalendarPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
        }

        // The selection listener is attached to the new calendar fragment on every creation.
        calendarFragment.setCaldroidListener(calendarListener);

        // The results header is hidden in calendar mode and shows the described query in search
        // mode.
        if (searchArgs == null) {
            LinearLayout llayout = (LinearLayout) findViewById(R.id.resultsLayout);
            llayout.setVisibility(View.GONE);
        }
        else {
            TextView searchTerms = (TextView) findViewById(R.id.searchTermsTV);
            searchTerms.setText(
                String.format(getString(R.string.search_terms), 
                              EntryDataLoader.describeQuery(this, searchArgs)));
        }

        // Forces a reload in onResume; if a report was running, its load is restarted instead, and
        // onResume leaves the reload to writeReport.
        pendingRefresh = true;
        if (reporting)
            onDateRangeSelected(reportRange);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.date_select, menu);
        // Bulk delete and average work on the calendar's own day selection, so they are hidden for
        // search results.
        if (searchArgs != null) {
            MenuItem item = menu.findItem(R.id.action_bulkdel);
            if (item != null) item.setVisible(false);
            item = menu.findItem(R.id.action_average);
            if (item != null) item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // In help mode every item shows its help text instead of acting.
        switch (item.getItemId()) {

            case R.id.action_help:
                HelpDialog.forActivity(this).toggleHelp();
                return true;

            case R.id.action_bulkdel:
                if (isHelpModeOn())
                    HelpDialog.showHelpFor(R.xml.helptext, "calendar", "bulkdel_menu_item");
                else
                    requestBulkDelete();
                return true;

            case R.id.action_average:
                if (isHelpModeOn())
                    HelpDialog.showHelpFor(R.xml.helptext, "calendar", "average_menu_item");
                else
                    requestAverage();
                return true;

            case R.id.action_cal_limits:
                if (isHelpModeOn())
                    HelpDialog.showHelpFor(R.xml.helptext, "calendar", "settings_menu_item");
                else
                    startActivityForResult(new Intent(this, SettingsActivity.class), 4);
                return true;

            case R.id.action_gen_report:
                if (isHelpModeOn())
                    HelpDialog.showHelpFor(R.xml.helptext, "calendar", "report");
                else
                    requestReport();
                return true;

            case R.id.action_view_report:
                if (isHelpModeOn())
                    HelpDialog.showHelpFor(R.xml.helptext, "calendar", "view_report_menu_item");
                else
                    viewReport();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 1 is the editor opened from onSelectDate; only the flag is set here, and the reload
        // happens in onResume, which runs after this result is delivered.
        if (requestCode == 2 || requestCode == 1) {
            if (resultCode == android.app.Activity.RESULT_OK && data.getBooleanExtra("saved", false)) {
                pendingRefresh = true;
            }
        }
        else if (requestCode == 4) {
            loadCalorieLimits();
            if (entriesByDate != null && calendarFragment != null) { 
                refreshCalendar();
                calendarFragment.refreshView();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With a pager, Back first returns to the calendar tab and leaves the activity only from
        // there.
        if (viewPager != null) {
            if (viewPager.getCurrentItem() != CalendarPagerAdapter.CALENDAR_PAGE)
                viewPager.setCurrentItem(CalendarPagerAdapter.CALENDAR_PAGE);
            else
                super.onBackPressed();
        }
        else
            super.onBackPressed();

        return;
    }

    @Override
    public void setHelpMode(boolean on) {

        // In help mode the results and search-term texts show help on tap; leaving help mode
        // removes those listeners.
        TextView resultsTV = (TextView) findViewById(R.id.resultsTV);
        TextView termsTV = (TextView) findViewById(R.id.searchTermsTV);

        if (on) {
            getSupportActionBar().setTitle(R.string.title_activity_date_select_help);
            resultsTV.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        HelpDialog.showHelpFor(R.xml.helptext, "calendar", "results_text");
                        }
                    });
            termsTV.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        HelpDialog.showHelpFor(R.xml.helptext, "calendar", "search_terms_text");
                        }
                    });
        }
        else {
            getSupportActionBar().setTitle(R.string.title_activity_date_select);
            resultsTV.setOnClickListener(null);
            termsTV.setOnClickListener(null);
        }

        // The pager and its tab strip switch their own help behaviour.
        if (viewPager != null) {
            ((HelpableTabStrip)findViewById(R.id.caltabstrip)).setHelpMode(on);
            viewPager.setHelpMode(on);
        }

        helpMode = on;

        // Each fragment is updated only while visible; the calendar's arrows are rebound again by
        // onCaldroidViewCreated when its view is created.
        if (entryListFragment != null && entryListFragment.isVisible())
            entryListFragment.setHelpMode(on);
        if (calendarFragment != null && calendarFragment.isVisible())
            updateHelpListeners();
    }

    @Override
    public void onRefresh() {

        // A pull-to-refresh from the list forces a reload of the current window or query.
        reloadEntries(true);
    }

    @Override
    public boolean isHelpModeOn() {
        return helpMode;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Each registration below gets the current id and returns the id to keep; on a null return
        // the failure is logged and the previous id restored, so one failed registration does not
        // discard the others.
        String listenerIdSave = listenerId;

        listenerId = infoLoaderFragment.getLoader().registerEntryListener(listenerId, this);
        if (listenerId == null) {
            Log.e(LOG_TAG, "Cannot set entry loader listener.");
            listenerId = listenerIdSave;
        }

        listenerIdSave = listenerId;

        listenerId = infoLoaderFragment.getLoader().registerCalorieListener(listenerId, this);
        if (listenerId == null) {
            Log.e(LOG_TAG, "Cannot set calorie count listener.");
            listenerId = listenerIdSave;
        }

        listenerIdSave = listenerId;
        // A purge only marks the data stale; the reload waits for the next onResume or the end of
        // a report.
        listenerId = infoLoaderFragment.getLoader().registerPurgeListener(listenerId,
                                                      new EntryDataLoader.PurgeListener() {
                                                            @Override
                                                            public void onPurge() {
                                                                pendingRefresh = true;
                                                            }
                                                        });
        if (listenerId == null) {
            Log.e(LOG_TAG, "Cannot set db reloaded listener.");
            listenerId = listenerIdSave;
        }

        listenerIdSave = listenerId;

        EventSignaller sig = EventSignaller.getInstance(this);

        // The five per-instance events and the two app-wide events are all added under the same
        // id, which onPause pauses and onDestroy removes in one call each.
        listenerId = sig.addListenerWithId(bulkDeleteEventId, listenerId, this);
        if (listenerId == null) {
            Log.e(LOG_TAG, "Cannot set bulk delete listener.");
            listenerId = listenerIdSave;
        }

        listenerIdSave = listenerId;

        listenerId = sig.addListenerWithId(bulkDeleteDoneEventId, listenerId, this);
        if (listenerId == null) {
            Log.e(LOG_TAG, "Cannot set bulk delete done listener.");
            listenerId = listenerIdSave;
        }

        listenerIdSave = listenerId;
        listenerId = sig.addListenerWithId(generateReportEventId, listenerId, this);
        if (listenerId == null) {
            Log.e(LOG_TAG, "Cannot set generate report listener.");
            listenerId = listenerIdSave;
        }

        listenerIdSave = listenerId;
        listenerId = sig.addListenerWithId(goToMonthYearEventId, listenerId, this);
        if (listenerId == null) {
            Log.e(LOG_TAG, "Cannot set go to month year listener.");
            listenerId = listenerIdSave;
        }

        listenerIdSave = listenerId;
        listenerId = sig.addListenerWithId(dialogDismissedEventId, listenerId, this);
        if (listenerId == null) {
            Log.e(LOG_TAG, "Cannot set dialog dismissed listener.");
            listenerId = listenerIdSave;
        }

        listenerIdSave = listenerId;
        listenerId = sig.addListenerWithId(EventSignaller.EVENT_ENTRY_LIST_CHANGED,
                                           listenerId, this);
        if (listenerId == null) {
            Log.e(LOG_TAG, "Cannot set entry list changed listener.");
            listenerId = listenerIdSave;
        }

        listenerIdSave = listenerId;
        listenerId = sig.addListenerWithId(EventSignaller.EVENT_TZ_CHANGED,
                                           listenerId, this);
        if (listenerId == null) {
            Log.e(LOG_TAG, "Cannot set time zone changed listener.");
            listenerId = listenerIdSave;
        }

        // While a report is loading pendingRefresh stays set, and writeReport's final block does
        // the reload once the report is written.
        if (pendingRefresh && !reporting) {
            reloadEntries(true);
            pendingRefresh = false;
        }

        // Set last so onChangeMonth starts reacting only after the listeners are in place.
        resumed = true;
    }

    @Override
    public void onPause() {

        resumed = false;

        // Listeners are paused, not removed, so the same id resumes them in onResume.
        EventSignaller.getInstance(this).pauseListener(listenerId);

        super.onPause();
    }

    @Override
    public void onStart() {

        super.onStart();
    }
        
    @Override
    public void onDestroy() {
    
        // Only a final exit releases the events; on re-creation they remain, so the ids restored
        // from the bundle still refer to live events.
        if (isFinishing()) {
            EventSignaller sig = EventSignaller.getInstance(this);
            sig.removeListener(listenerId);
            sig.deleteEvent(bulkDeleteEventId);
            sig.deleteEvent(bulkDeleteDoneEventId);
            sig.deleteEvent(generateReportEventId);
            sig.deleteEvent(goToMonthYearEventId);
            sig.deleteEvent(dialogDismissedEventId);
            sig.removeEntryById(baseEventId);
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putInt(INSTANCE_KEY, instanceCount);
            outState.putInt(CAL_MONTH_KEY, calMonth);
            outState.putInt(CAL_YEAR_KEY, calYear);
            outState.putBundle(SEARCH_ARGS_KEY, searchArgs);
            outState.putLong(START_MILLIS_KEY, rangeStartMillis);
            outState.putLong(END_MILLIS_KEY, rangeEndMillis);
            outState.putBoolean(REPORTING_KEY, reporting);
            // The report range is saved only while a report is running; the restore branch reads
            // it only when reporting was saved as true.
            if (reporting && reportRange != null) {
                outState.putLong(REPORT_START_MILLIS_KEY, reportRange.startDate.getTime());
                outState.putLong(REPORT_END_MILLIS_KEY, reportRange.endDate.getTime());
            }
            // Dates are saved as formatDate strings and parsed back with parseDate in onCreate.
            if (selectedDate != null)
                    outState.putString(SELECTED_DATE_KEY, formatDate(selectedDate));
            if (secondSelectedDate != null)
                    outState.putString(SECOND_SELECTED_DATE_KEY, formatDate(secondSelectedDate));

        outState.putBoolean(HELP_MODE_KEY, isHelpModeOn());

        // Saves Caldroid's own state under one key so onCreate can restore it with
        // restoreStatesFromKey.
        calendarFragment.saveStatesToKey(outState, CALDROID_STATE_KEY);

        outState.putString(LISTENER_ID_KEY, listenerId);

        // Only the base is saved; the five event ids are recomputed from it at fixed offsets.
        outState.putInt(BASE_EVENT_ID_KEY, baseEventId);

        // Saves the selection mode; selected dates are saved above, and restoreState needs both.
        calendarListener.saveState(outState);

        StateHelper.getInstance(this).saveAll();
    }

    @Override
    public void onEntriesLoaded(EntryDataLoader.EntriesListener.EntriesResult res) {

        // Report and bulk-count results are handed off and return early; every other result type
        // falls through to rebuild entriesByDate and repaint the calendar.
        ArrayList<FoodEntry> entries = res.entries;
        if (res.position == LOAD_REPORT_TYPE ||
            res.position == LOAD_BULK_COUNT_TYPE) {
            int lockedCount = 0;

            // Deletion is refused if any entry before the selected day is currently locked for
            // editing, counted over every returned entry.
            if (res.position == LOAD_BULK_COUNT_TYPE) {
                EditorLock editorLock = EditorLock.getInstance(this);
                for (FoodEntry entry : entries)
                    if (editorLock.isEditLocked(entry.getEntryId()))
                        lockedCount += 1;

                final boolean locked = (lockedCount != 0);
                if (locked)
                    handler.post(new Runnable() {
                                     public void run() {
                                         showBulkDeleteDenied();
                                     }
                                 });
                else
                    handler.post(new Runnable() {
                                     public void run() {
                                         showBulkDeleteConfirm();
                                     }
                                 });
                return;
            }
            else {
                // The list is kept in a field because writeReport runs later from the handler; an
                // existing list is cleared and refilled.
                if (reportEntries == null)
                    reportEntries = new ArrayList<FoodEntry>(entries.size());
                else
                    reportEntries.clear();

                reportEntries.addAll(entries);

                // Write the report from a runnable posted to the UI thread.
                handler.post(new Runnable() {
                                 public void run() {
                                    writeReport();
                                 }
                              });
                return;
            }
        }
        // Calendar fills every remaining step: day grouping, the selected-day window and the
        // search bounds.
        Calendar cal = Calendar.getInstance();

        // A refresh result adds to the existing map; any other result replaces its contents and
        // clears all Caldroid date backgrounds.
        if (entriesByDate == null) {
            entriesByDate =  new HashMap<Date, ArrayList<FoodEntry>>();
        }
        else
        if (res.position != LOAD_REFRESH_TYPE) {
            entriesByDate.clear();
            calendarFragment.getBackgroundForDateTimeMap().clear();
        }

        for (FoodEntry entry : entries) {

            // Group the entries by local calendar day.
            cal.setTimeInMillis(entry.getTime() * 1000L);
            // Entry times are seconds since the epoch, hence the factor 1000; zeroing the time
            // fields gives every entry of one local day the same midnight Date, so a day shares
            // one map key.
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
                
            Date day = cal.getTime();

            ArrayList<FoodEntry> dayList = entriesByDate.get(day);
            if (dayList == null) {
                dayList = new ArrayList<FoodEntry>();
                entriesByDate.put(day, dayList);
            }
            dayList.add(entry);
        }

        // Done only in calendar mode and never for a refresh result, so an empty selected day
        // triggers one extra load rather than a loop of them.
        if (searchArgs == null && res.position != LOAD_REFRESH_TYPE &&
            selectedDate != null && entriesByDate.get(selectedDate) == null) {
            // No entries loaded for the selected day: load that day.
            cal.setTimeInMillis(selectedDate.getTime());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            final long startMillis = cal.getTimeInMillis();

            // One day minus one second: the window runs from 00:00:00 to 23:59:59 of the selected
            // day.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.SECOND, -1);
            final long endMillis = cal.getTimeInMillis();

            // Posted so the new load is requested after this callback returns.
            handler.post(new Runnable() {
                             public void run() {
                             infoLoaderFragment.getLoader().reloadEntries(
                                             LOAD_REFRESH_TYPE,
                                             startMillis,
                                             endMillis);
                             }
                         });
        }

        // While the selected day's extra load is pending the repaint waits for it, so the calendar
        // is drawn once that day's entries are in the map.
        if (selectedDate == null || res.position == LOAD_REFRESH_TYPE ||
            (entriesByDate.get(selectedDate) != null))
            refreshCalendar();

        if (searchArgs != null) {

            final TextView resultsTV = (TextView) findViewById(R.id.resultsTV);
            // The plural form is chosen by the result count, which is also the formatted number.
            resultsTV.setText(
                String.format(getResources().getQuantityString(R.plurals.found, entries.size()),
                              entries.size()));

            long firstDateMillis, lastDateMillis;
            Date firstDate, lastDate;
            // The first and last list elements are treated as the earliest and latest matches, and
            // the calendar is limited to their days.
            if (entries.size() > 0) {
                
                cal.setTimeInMillis(entries.get(0).getTime() * 1000L);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                firstDateMillis = cal.getTimeInMillis();
                firstDate = cal.getTime();

                calendarFragment.setMinDate(firstDate);

                cal.setTimeInMillis(entries.get(entries.size() - 1).getTime() * 1000L);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                lastDateMillis = cal.getTimeInMillis();
                lastDate = cal.getTime();

                calendarFragment.setMaxDate(lastDate);

                DateFormat sdf = DateFormat.getDateInstance(DateFormat.SHORT);
                resultsTV.setText(resultsTV.getText() + "  " +
                                  sdf.format(firstDate) + " - " +
                                  sdf.format(lastDate));

                // A selected day before the first match moves to the first match's day, one after
                // the last moves to the last, and one inside the span stays; the calendar then
                // moves to it.
                if (selectedDate != null) {
                    cal.setTime(selectedDate);
                    if (cal.getTimeInMillis() < firstDateMillis)
                        selectedDate = firstDate;
                    else
                    if (cal.getTimeInMillis() > lastDateMillis)
                        selectedDate = lastDate;

                    calendarFragment.moveToDate(selectedDate);
                }
                else
                    calendarFragment.moveToDate(firstDate);
            }
            else {
                // With no matches cal still holds the current time, since nothing above changed it
                // in search mode, so the calendar is pinned to now and a selected date moves
                // there.
                calendarFragment.setMinDate(cal.getTime());
                calendarFragment.setMaxDate(cal.getTime());
                if (selectedDate != null)
                    selectedDate = cal.getTime();
                calendarFragment.moveToDate(cal.getTime());
            }
        }

        // Redraws once after all background, selection and bound changes above.
        calendarFragment.refreshView();
    }

    /**
     * @return Color resource to use for displaying the date
     */
    private int getDateColor(Date day) {

        // Example with a goal of 2000 and a limit of 2500: a day totalling 1800 is green, 2200
        // yellow and 2600 red; with limit 0 the 2600 day is yellow, and a day missing from the map
        // totals 0 and is green.
        if (searchArgs != null) return R.color.search_match_color;
        if (dailyCalorieGoal == 0) return R.color.green_date_color;

        int total = 0;
        ArrayList<FoodEntry> dayList = entriesByDate.get(day);
        if (dayList != null) {
            for (FoodEntry entry : dayList) {
                total += entry.getTotalCalories();
            }
        }

        if (total <= dailyCalorieGoal) return R.color.green_date_color;
        else
        if (total > dailyCalorieGoal &&
                (calorieLimit == 0 || total <= calorieLimit))
                                   return R.color.yellow_date_color;
        else
             return R.color.red_date_color;
    }

    /**
     * Load the daily calorie goal and the calorie limit.
     */
    private void loadCalorieLimits() {

        // AppUtil fills index 0 with the daily goal and index 1 with the limit.
        final int[] limits = new int[2];
        AppUtil.loadCalorieLimits(this, limits);
        dailyCalorieGoal = limits[0];
        calorieLimit = limits[1];
    }

    /**
     * Returns null when the string is not three dash-separated numbers; the month group is taken
     * as zero-based, so "Y-2-5" yields the fifth day of March of year Y at local midnight.
     */
    private Date parseDate(String dateStr) {
        Matcher m = DATE_PATTERN.matcher(dateStr);
        if (!m.matches()) return null;

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
        cal.set(Calendar.MONTH, Integer.parseInt(m.group(2)));
        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    /**
     * setTimeZone after setTime keeps the instant and reads the fields in timeZoneId; the month is
     * zero-based, so the fifth of March of year Y gives "Y-2-5".
     */
    private String formatDate(Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return "" + cal.get(Calendar.YEAR) + "-" +
               cal.get(Calendar.MONTH) + "-" +
               cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * In search mode the query is run when forced or when nothing is loaded yet; in calendar mode
     * a date window around the displayed month is loaded.
     */
    private void reloadEntries(boolean alwaysLoad) {

        EntryDataLoader loader = infoLoaderFragment.getLoader();

        if (searchArgs != null) {
            if (alwaysLoad || entriesByDate == null)
                loader.loadEntryList(LOAD_ENTRIES_TYPE, searchArgs);
        }
        else {
            boolean extended = false;

            // The window starts 7 days before the first of the displayed month at midnight; for a
            // displayed March it starts on the 22nd of February (the 23rd in a leap year).
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MONTH, calMonth);
            cal.set(Calendar.YEAR, calYear);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DAY_OF_YEAR, -7);
            final long startMillis = cal.getTimeInMillis();

            // The window counts as extended when it starts earlier than the previous one; the
            // stored bounds are then replaced even when the new window is narrower.
            if (rangeStartMillis == -1 || startMillis < rangeStartMillis)
                extended = true;

            rangeStartMillis = startMillis;

            // cal still holds midnight from above, so the end is the 15th of the following month
            // at 00:00: for a displayed March, midnight at the start of the 15th of April.
            cal.set(Calendar.MONTH, calMonth);
            cal.set(Calendar.YEAR, calYear);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, 1);
            cal.add(Calendar.DAY_OF_YEAR, 14);

            final long endMillis = cal.getTimeInMillis();

            if (rangeEndMillis == -1 || endMillis > rangeEndMillis)
                extended = true;

            rangeEndMillis = endMillis;

            // Without forcing, a load is made only when the window reaches beyond the stored
            // bounds or nothing has been loaded.
            if (alwaysLoad || extended || entriesByDate == null)
                loader.reloadEntries(LOAD_ENTRIES_TYPE,
                                     rangeStartMillis,
                                     rangeEndMillis);
        }
    }

    /*
     * Refresh the colors on the calendar dates.
     */
    private void refreshCalendar() {

        // Rebuilds every coloured background from entriesByDate, which must be non-null; callers
        // check it first.
        calendarFragment.clearSelectedDates();

        Date endDate = null, startDate = null;
        // A range is painted only in range mode with both dates set; the two dates are ordered so
        // the range runs forward.
        if (calendarListener.getMode() ==
            CalendarSelectionListener.MODE_RANGE_START &&
            selectedDate != null && secondSelectedDate != null) {

            if (selectedDate.before(secondSelectedDate)) {
                startDate = selectedDate;
                endDate = secondSelectedDate;
            }
            else {
                startDate = secondSelectedDate;
                endDate = selectedDate;
            }

            calendarFragment.clearSelectedDates();

        }
            
        calendarFragment.getBackgroundForDateTimeMap().clear();

        for (Date date : entriesByDate.keySet()) {

            // Days inside the selected range get no background so Caldroid's selection highlight
            // shows through.
            if (startDate != null && !date.before(startDate) && !date.after(endDate))
                continue;

            calendarFragment.setBackgroundDrawableForDate(ContextCompat.getDrawable(DateSelectActivity.this, getDateColor(date)), date);
        }

        if (startDate != null) {
            // The range highlight is applied after the backgrounds so the two do not overlap.
            calendarFragment.setSelectedDates(startDate, endDate);
        }

        // Re-applies the selection with a null view. onSelectDate then neither shows help nor
        // opens the editor.
        if (selectedDate != null)
            calendarListener.onSelectDate(selectedDate, null);
    }

    @Override
    public void onValue(Integer val) {

        // A negative count is the -1 BulkDeleteTask returns on failure; otherwise the window is
        // reloaded to drop the deleted days.
        if (val < 0) {
            MessageDialogFragment errDialog = new MessageDialogFragment();
            errDialog.setMessageRes(R.string.bulk_del_error);
            errDialog.setPositiveButton(R.string.ok, null);

            errDialog.show(getSupportFragmentManager(), "bulk-del-error");
        }
        else {
            Toast t = Toast.makeText(this, R.string.entries_deleted, Toast.LENGTH_SHORT);
            t.show();
            reloadEntries(true);
        }
    }

    /**
     * Runs when the bulk-delete event fires after confirmation; selectedDate is a local midnight,
     * so the cutoff is the start of that day in seconds and entries before the selected day are
     * deleted.
     */
    @Override
    public void stop() {

        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedDate);
        final String arg = Long.toString(cal.getTimeInMillis() / 1000L);

        new BulkDeleteTask().execute(new String[] { arg } );
    }

    /**
     * Widens the range to whole days: from 00:00:00.000 on the start day to 23:59:59.999 on the
     * end day.
     */
    @Override
    public void onDateRangeSelected(final DateRange range) {

        new StringBuilder()
                .append("generateReport start date = ")
                .append(range.startDate.toString())
                .append(" end date = ")
                .append(range.endDate).toString();
        Calendar cal = Calendar.getInstance();
        cal.setTime(range.startDate);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startMillis = cal.getTimeInMillis();

        cal.setTime(range.endDate);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MILLISECOND, 999);
        long endMillis = cal.getTimeInMillis();

        // Set before the load is requested so onResume and onChangeMonth hold back until
        // writeReport clears them.
        reporting = true;
        reportRange = range;

        EntryDataLoader loader = infoLoaderFragment.getLoader();
        // In search mode the range is added to a copy of the query, leaving searchArgs itself
        // unchanged.
        if (searchArgs != null) {
            Bundle bundleWithDateRange = new Bundle();
            bundleWithDateRange.putAll(searchArgs);
            bundleWithDateRange.putLong("start_millis", startMillis);
            bundleWithDateRange.putLong("end_millis", endMillis);
            loader.loadEntriesFromBundle(LOAD_REPORT_TYPE, bundleWithDateRange);
        }
        else
            loader.loadEntries(LOAD_REPORT_TYPE, startMillis, endMillis);

        // If the range is longer than a week, put up a busy dialog.
        if (endMillis - startMillis > 7 * 24 * 60 * 60 * 1000L && 
                getSupportFragmentManager().findFragmentByTag(BUSY_TAG) == null) {
            // Example: a seven-day range spans 7 × 86,400,000 − 1 ms, which is not over the limit,
            // so the busy dialog appears from eight days on when no daylight-saving change falls
            // inside; the tag check prevents a second one after re-creation.
            MessageDialogFragment busyDialog = new MessageDialogFragment();
            busyDialog.setBusyMessage(getString(R.string.busy_reporting));
            busyDialog.show(getSupportFragmentManager(), BUSY_TAG);
        }
    }

    @Override
    public void onMessage(String messageTag) {

        // Called when a dialog is dismissed and after a report; either way the range selection
        // ends. After a re-creation during a report nothing is loaded yet: writeReport() reloads.
        calendarListener.clearSelection();
        // refreshCalendar walks entriesByDate, so it is skipped until a load has filled the map.
        if (entriesByDate != null)
            refreshCalendar();
    }

    @Override
    public void onCalorieCount(final EntryDataLoader.CalorieCountListener.CalorieCount count) {

        // Integer division over the inclusive day count: 7000 calories over 4 selected days gives
        // 1750.
        final int average = count.total / numSelectedDays();
        final boolean valid = count.valid;

        // Posted so the dialog is shown from the UI thread's queue.
        handler.post(new Runnable() { public void run() {
                            showAverageDialog(average, valid); 
                           }
                    });

    }

    /**
     * Bulk delete needs exactly one selected day; no day or a two-day range each get their own
     * message.
     */
    private void requestBulkDelete() {

        if (selectedDate == null) {
            final MessageDialogFragment nodateAlert = new MessageDialogFragment();
            nodateAlert.setMessageRes(R.string.no_date);
            nodateAlert.setPositiveButton(R.string.ok, null);

            nodateAlert.show(getSupportFragmentManager(), "no-date-dialog");
            return;
        }
        else
        if (selectedDate != null && secondSelectedDate != null) {
            final MessageDialogFragment nodateAlert = new MessageDialogFragment();
            nodateAlert.setMessageRes(R.string.no_range_allowed);
            nodateAlert.setPositiveButton(R.string.ok, null);

            nodateAlert.show(getSupportFragmentManager(), "no-range-alwd-dialog");
            return;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedDate);

        // The confirmation comes later: onEntriesLoaded first counts edit-locked entries under
        // LOAD_BULK_COUNT_TYPE and then shows either the confirmation or the refusal.
        infoLoaderFragment.getLoader().
            loadEntryIdsBefore(LOAD_BULK_COUNT_TYPE, cal.getTimeInMillis());
    }

    private void showBulkDeleteConfirm() {

        // Yes sends the bulk-delete event, which reaches stop() and starts BulkDeleteTask.
        final DateFormat df = DateFormat.getDateInstance();
        final String message = String.format(getString(R.string.delete_entries_before_msg),
                                             df.format(selectedDate));

        MessageDialogFragment frag = new MessageDialogFragment();
        frag.setTitleRes(R.string.delete_entries_before_title);
        frag.setMessage(message);
        frag.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    EventSignaller.getInstance(DateSelectActivity.this).
                                        notifyListeners(bulkDeleteEventId, null);
                                }
                            });
        frag.setNegativeButton(R.string.no, null);

        frag.show(getSupportFragmentManager(), BULK_DELETE_CONFIRM_TAG);
    }

    private void showBulkDeleteDenied() {
        MessageDialogFragment frag = new MessageDialogFragment();
        frag.setTitleRes(R.string.delete_entries_before_title);
        frag.setMessageRes(R.string.delete_entries_denied_msg);
        frag.setPositiveButton(R.string.ok, null);

        frag.show(getSupportFragmentManager(), "bulk-del-denied");
    }

    private void requestAverage() {

        // An average needs two selected days; otherwise a message asks for a range.
        if (selectedDate != null && secondSelectedDate != null) {
            computeAverage();
            return;
        }

       final MessageDialogFragment nodateAlert = new MessageDialogFragment();
       nodateAlert.setMessageRes(R.string.no_date_range);
       nodateAlert.setPositiveButton(R.string.ok, null);

       nodateAlert.show(getSupportFragmentManager(), "no-date-dialog");
    }

    private void showAverageDialog(int average, boolean valid) {
        // The star marks an average that includes foods of unknown calories.
        String star = valid ? "" : getString(R.string.star);
        String message = String.format(getString(R.string.average_calories), average, star);
        MessageDialogFragment frag = new MessageDialogFragment();
        frag.setMessage(message);
        frag.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    EventSignaller.getInstance(DateSelectActivity.this).
                                        notifyListeners(dialogDismissedEventId, AVERAGE_TAG);
                                }
                            });
        // Not cancelable, so OK is the only way out, and it sends the dismissal event that clears
        // the range selection.
        frag.setCancelable(false);

        frag.show(getSupportFragmentManager(), AVERAGE_TAG);
    }


    /**
     * Counts both ends: two midnights three days apart give 259200 / 86400 = 3, plus 1 = 4 days;
     * with an hour lost to daylight saving, 255600 / 86400 ≈ 2.96 still rounds to 3.
     */
    private int numSelectedDays() {

        if (selectedDate == null || secondSelectedDate == null) {
            Log.e(LOG_TAG, "numSelectedDays() called without two selected days.");
            return 0;
        }

        long start, end;

        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedDate);
        start = cal.getTimeInMillis() / 1000L;
        cal.setTime(secondSelectedDate);
        end = cal.getTimeInMillis() / 1000L;

        // Rounded: across a daylight-saving change two midnights are an hour more or less apart.
        if (end > start)
            return Math.round((end - start) / (float) SECONDS_PER_DAY) + 1;
        else
            return Math.round((start - end) / (float) SECONDS_PER_DAY) + 1;
    }

    private void computeAverage() {
        Date start, end;

        // A second request while the average dialog is up does nothing.
        if (getSupportFragmentManager().findFragmentByTag(AVERAGE_TAG) != null)
            return;     // average dialog already shown

        // The two dates are ordered, since a long press may pick a day before the first one.
        if (selectedDate.before(secondSelectedDate)) {
            start = selectedDate;
            end = secondSelectedDate;
        }
        else {
            start = secondSelectedDate;
            end = selectedDate;
        }

        long begin, finish;

        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        // Bounds are in seconds: from midnight of the first day to 23:59:59 of the last day.
        begin = cal.getTimeInMillis() / 1000L;
        cal.setTime(end);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.SECOND, -1);
        finish = cal.getTimeInMillis() / 1000L;
        EntryDataLoader loader = infoLoaderFragment.getLoader();
        loader.loadEntriesBetween(LOAD_ENTRIES_TYPE, begin, finish); 
    }

    /**
     * The month spinner shares monthAdapter, so its position is the zero-based month; the year
     * picker runs from 1900 to 50 years past the current year.
     */
    private void showMonthYearDialog() {

        MessageDialogFragment frag = new MessageDialogFragment();
        View widget = getLayoutInflater().inflate(R.layout.dialog_month_year, null);
        
        final Spinner monthSpinner = (Spinner) widget.findViewById(R.id.monthSpinner);
        monthSpinner.setAdapter(monthAdapter);
        monthSpinner.setSelection(calMonth);

        final int FUTURE_YEARS = 50;
        final int nowYear = Calendar.getInstance().get(Calendar.YEAR);

        final NumberPicker yearPicker = (NumberPicker) widget.findViewById(R.id.yearNumPicker);
        yearPicker.setMinValue(1900);
        yearPicker.setMaxValue(nowYear + FUTURE_YEARS);
        yearPicker.setValue(calYear);

        frag.setCustomView(widget);
        frag.setTitleRes(R.string.select_mon_year_title);
        frag.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    /*
                                     * Send the chosen month and year to the
                                     * go-to-month/year listener.
                                     */
                                    EventSignaller sig = EventSignaller.getInstance(DateSelectActivity.this);
                                    // IntRange carries a month/year pair here: minValue is the
                                    // zero-based month and maxValue the year.
                                    RangeCallback.IntRange range = new RangeCallback.IntRange();
                                    range.minValue = monthSpinner.getSelectedItemPosition();
                                    range.maxValue = yearPicker.getValue();

                                    sig.notifyListeners(goToMonthYearEventId, range);
                                }
                            });
        frag.show(getSupportFragmentManager(), MON_YEAR_DIALOG_TAG);
    }
        
    /**
     * Day 1 is set before month and year so the target month cannot overflow from the current day,
     * e.g. the 31st into a 30-day month; the calendar then moves to that month.
     */
    @Override
    public void onRangeSelected(final IntRange range) {

        int m = range.minValue;

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, range.minValue);
        cal.set(Calendar.YEAR, range.maxValue);

        calendarFragment.moveToDate(cal.getTime());
    }

    @Override
    public void onValue(String val) {

        // Shown when the time-zone-changed event arrives; the dialog cannot be cancelled, so the
        // user must accept.
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitleRes(R.string.tz_changed_title);
        dialog.setMessageRes(R.string.tz_changed_mesg);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Re-creating re-reads the default zone into timeZoneId
                                        // and, through pendingRefresh in onCreate, reloads and
                                        // regroups the entries.
                                        recreate();
                                    }
                                });

        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "tz-changed");
    }

    /**
     * Orders the two selected days and sends the range through the report event, which reaches
     * onDateRangeSelected on this instance.
     */
    private void generateReport() {

        DateRange range = new DateRange();
        if (secondSelectedDate.after(selectedDate)) {
            range.startDate = selectedDate;
            range.endDate = secondSelectedDate;
        }
        else {
            range.startDate = secondSelectedDate;
            range.endDate = selectedDate;
        }

        EventSignaller.getInstance(this).notifyListeners(generateReportEventId, range);
    }
        
    private void requestReport() {

        // A report needs two selected days; otherwise a message asks for a range.
        if (selectedDate != null && secondSelectedDate != null) {
            generateReport();
            return;
        }

       final MessageDialogFragment nodateAlert = new MessageDialogFragment();
       nodateAlert.setMessageRes(R.string.no_date_range);
       nodateAlert.setPositiveButton(R.string.ok, null);

       nodateAlert.show(getSupportFragmentManager(), "no-date-dialog");
    }

    /**
     * A missing file means no report has been written yet, and a message says so.
     */
    private void openReport(File file) {

        if (!file.exists()) {
            final MessageDialogFragment nofileAlert = new MessageDialogFragment();
            nofileAlert.setMessageRes(R.string.no_entries_html);
            nofileAlert.setPositiveButton(R.string.ok, null);

            nofileAlert.show(getSupportFragmentManager(), "report-show-error");
            return;
        }

        // The file is shared through a FileProvider content URI with read permission granted to
        // the viewer.
        Uri contentUri = FileProvider.getUriForFile(this, getString(R.string.uri_authority), file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "text/html");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // When no installed app handles HTML, the message shows the file path instead.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
        else {
            String filePath = file.toString();
            String errMsg = String.format(getString(R.string.report_no_html_viewer), filePath);

            MessageDialogFragment noRenderAlert = new MessageDialogFragment();
            noRenderAlert.setTitleRes(R.string.report_error_title);
            noRenderAlert.setMessage(errMsg);
            noRenderAlert.setPositiveButton(R.string.ok, null);

            noRenderAlert.show(getSupportFragmentManager(), "report-show-error");
        }
    }

    private void viewReport() {
        openReport(new File(getExternalFilesDir(null), REPORT_FILE_NAME));
    }

    /**
     * The outer try/finally runs the deferred reload even when the report is skipped or fails.
     */
    private void writeReport() {

        try {
            // The busy dialog from onDateRangeSelected, if one was shown, is dismissed first.
            MessageDialogFragment busyDialog = (MessageDialogFragment)
                                          getSupportFragmentManager().findFragmentByTag(BUSY_TAG);
            if (busyDialog != null)
                busyDialog.dismiss();

            if (reportEntries == null) {
                Log.e(LOG_TAG, "writeReport called with null entries");
                return;
            }
            if (reportRange == null) {
                Log.e(LOG_TAG, "writeReport called with null args");
                return;
            }

            File outputFile = new File(getExternalFilesDir(null), REPORT_FILE_NAME);
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                                           DateFormat.SHORT);
            InputStream inputStream = null;
            PrintStream printStream = null;
            boolean writeError = false;

            try {
                // PrintStream does not throw on write errors; they are checked with checkError
                // before closing.
                printStream = new PrintStream(new FileOutputStream(outputFile));

                int len;
                // The fixed HTML head is copied from a raw resource in 8 KB chunks.
                inputStream = getResources().openRawResource(R.raw.report_head);
                byte[] bytes = new byte[8192];

                while ((len = inputStream.read(bytes)) > 0)
                    printStream.write(bytes, 0, len);
                inputStream.close();
                inputStream = null;

                String startDate = DateFormat.getDateInstance().format(reportRange.startDate);
                String endDate = DateFormat.getDateInstance().format(reportRange.endDate);

                printStream.println("<p>");
                // The count only picks the plural form: 1 for a single-day report, 2 for any
                // longer range.
                int days = reportRange.startDate.equals(reportRange.endDate) ? 1 : 2;
                String datesMessage = String.format(getResources().getQuantityString(R.plurals.report_for_days, days),
                                                    startDate, endDate);
                printStream.println(datesMessage);

                if (searchArgs != null) {
                    printStream.println("<br/>" +
                        String.format(getString(R.string.search_terms), 
                                      EntryDataLoader.describeQuery(this, searchArgs))
                        + ".");
                }
                printStream.println("</p>");

                // The time-zone abbreviation is printed after each entry's time unless hidden by
                // the setting.
                boolean timezoneHidden = AppUtil.isTimezoneHidden(this);
                Calendar cal = Calendar.getInstance();

                // The last day's fields track the day being printed; total and the two flags
                // accumulate that day's calories until the day changes.
                int lastDay = -1, lastMonth = -1, lastYear = -1, total = 0;
                // firstEntry is true until the first entry has been seen
                boolean firstEntry = true, allCaloriesKnown = true, counted = false;

                for (FoodEntry entry : reportEntries) {

                    // Entry times are seconds, so they are scaled to milliseconds; the day
                    // comparison below uses the default zone.
                    cal.setTimeInMillis(entry.getTime() * 1000L);

                        if (!firstEntry) {
                            // A change in day, month or year closes the previous day: its total if
                            // any entry was counted, then a rule.
                            if (cal.get(Calendar.DAY_OF_MONTH) != lastDay ||
                                cal.get(Calendar.MONTH) != lastMonth ||
                                cal.get(Calendar.YEAR) != lastYear) {

                                    // A total is printed only when some entry was counted, which
                                    // needs a goal above 0 and no search. The star marks a total
                                    // containing foods of unknown calories.
                                    if (counted) {
                                        String star = allCaloriesKnown ?
                                                       "" :
                                                       getString(R.string.star);
                                        printStream.println("<p>" +
                                            String.format(getString(R.string.days_calories), total, star) +
                                            "</p>");
                                    }

                                    printStream.println("<hr/>");

                                    lastDay = cal.get(Calendar.DAY_OF_MONTH);
                                    lastMonth = cal.get(Calendar.MONTH);
                                    lastYear = cal.get(Calendar.YEAR);
                                    // The new day starts with an empty total.
                                    allCaloriesKnown = true;
                                    counted = false;
                                    total = 0;
                                }
                        }
                        else {
                            // The first entry opens its day without a separator or total before
                            // it.
                            firstEntry = false;

                            lastDay = cal.get(Calendar.DAY_OF_MONTH);
                            lastMonth = cal.get(Calendar.MONTH);
                            lastYear = cal.get(Calendar.YEAR);
                        }

                        Date date = cal.getTime();

                        /* Entry timezone */
                        TimeZone timeZone = TimeZone.getTimeZone(entry.getDisplayTimeZone());
                        // Each entry's time is formatted in its own display zone, while day
                        // grouping uses the default zone.
                        df.setTimeZone(timeZone);

                        if (!timezoneHidden) {
                            String timeZoneAbbrev;

                            // The short name depends on whether daylight time is in effect at that
                            // entry's time.
                            timeZoneAbbrev = timeZone.getDisplayName(timeZone.inDaylightTime(date), TimeZone.SHORT);

                            printStream.println("<p>" + df.format(date) + " " +
                                                timeZoneAbbrev + "</p>");
                        }
                        else
                            printStream.println("<p>" + df.format(date) + "</p>");

                    printStream.println("<div class=\"entry-indent\">");

                    // Line breaks in notes become HTML breaks so multi-line notes keep their
                    // layout.
                    String notes = entry.getNotesOrEmpty();
                    notes = notes.replaceAll("\n", "<br/>");
                    printStream.println("<p class=\"notes\">" + notes + "</p>");

                    if (entry.getFoodCount() > 0) {

                        // Entry calories are printed only when a daily goal is set.
                        if (dailyCalorieGoal > 0) {
                            String star = entry.isAllCaloriesKnown() ? "" :
                                             getString(R.string.star);
                            printStream.println("<p>" + getString(R.string.calories) + "  " +
                                                entry.getTotalCalories() + star +
                                                "</p>");

                            // Only total calories if not searching
                            if (searchArgs == null) {
                                total += entry.getTotalCalories();
                                allCaloriesKnown &= entry.isAllCaloriesKnown();
                                counted = true;
                            }
                        }

                        // One table row per food: name, servings, notes.
                        printStream.println("<table>");

                        printStream.println("<tr>");
                        printStream.println("<th>" + getString(R.string.report_table_food_header) + "</th>");
                        printStream.println("<th>" + getString(R.string.report_table_servings_header) + "</th>");
                        printStream.println("<th>" + getString(R.string.report_table_notes_header) + "</th>");
                        printStream.println("</tr>");

                        for (int i = 0; i < entry.getFoodCount(); i++) {
                            FoodEntry.Food item = entry.getFood(i);

                            printStream.println("<tr>");
                            // With a goal set, foods of unknown calories are shown in bold italics.
                            if (dailyCalorieGoal <= 0 || item.isCaloriesKnown())
                                printStream.println("<td>" + item.getName() + "</td>");
                            else
                                printStream.println("<td>" +
                                                    "<b><i>" + item.getName() + "</i></b>" +
                                                    "</td>");
                            
                            printStream.println("<td>" + item.getServings() + "</td>");
                            notes = item.getNotesOrEmpty();
                            notes = notes.replaceAll("\n", "<br/>"); 
                            printStream.println("<td class=\"notes\">" + notes + "</td>");

                            printStream.println("</tr>");
                        }

                        printStream.println("</table>");

                    }

                    printStream.println("</div>");       // entry-indent
                }

                // The last day has no following day change, so its total is printed after the
                // loop.
                if (counted) {
                    String star = allCaloriesKnown ? "" : getString(R.string.star);

                    printStream.println("<p>" +
                        String.format(getString(R.string.days_calories), total, star) +
                        "</p>");
                }

                // The fixed HTML tail closes the document.
                inputStream = getResources().openRawResource(R.raw.report_tail);
                while ((len = inputStream.read(bytes)) > 0)
                    printStream.write(bytes, 0, len);
                inputStream.close();
                inputStream = null;

                // Turns a write error swallowed by PrintStream into an exception so writeError is
                // set and the error dialog is shown.
                if (printStream.checkError())
                    throw new IOException("PrintStream error writing to output file");
                printStream.close();
                printStream = null;
            } 
            catch (Exception ex) {
                Log.e(LOG_TAG, "writeOutput - cannot write to report file", ex);
                writeError = true;
            }
            finally {
                // Report state is reset whatever happened; reportEntries is non-null here, because
                // the null case returned before this try.
                try {
                    if (printStream != null)
                        printStream.close();
                    if (inputStream != null)
                        inputStream.close();
                    reportRange = null;
                    reporting = false;
                    reportEntries.clear();
                    reportEntries = null;
                }
                catch (IOException ex) {
                    // ignored
                }
            }
            // Ends the range selection and repaints the calendar, as the dismissal of the average
            // dialog does.
            onMessage(null);

            // On success the file just written is opened in a viewer.
            if (writeError) {
                MessageDialogFragment noRenderAlert = new MessageDialogFragment();
                noRenderAlert.setTitleRes(R.string.report_error_title);
                noRenderAlert.setMessageRes(R.string.report_write_error);
                noRenderAlert.setPositiveButton(R.string.ok, null);

                noRenderAlert.show(getSupportFragmentManager(), "report-error");
            }
            else {
                openReport(outputFile);
            }
        }
        finally {
            // Performs the reload onResume deferred while reporting.
            if (pendingRefresh) {
            reloadEntries(true);
                pendingRefresh = false;
            }
        } 
    }

    /**
     * In help mode swipe is turned off and both arrows show help; otherwise the arrows step the
     * month again.
     */
    public void updateHelpListeners() {

        if (isHelpModeOn()) {
            calendarFragment.setEnableSwipe(false);

            calendarFragment.getLeftArrowButton().setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                            HelpDialog.showHelpFor(
                                                            R.xml.helptext, 
                                                            "calendar", "next_prev_month");
                                                     }
                                                 });
            calendarFragment.getRightArrowButton().setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                            HelpDialog.showHelpFor(
                                                            R.xml.helptext, 
                                                            "calendar", "next_prev_month");
                                                     }
                                                 });

        }
        else {
            calendarFragment.setEnableSwipe(true);

            calendarFragment.getLeftArrowButton().setOnClickListener(new View.OnClickListener() {
                                                 public void onClick(View v) {
                                                         calendarFragment.prevMonth();
                                                     }
                                                 });
            calendarFragment.getRightArrowButton().setOnClickListener(new View.OnClickListener() {
                                                 public void onClick(View v) {
                                                        calendarFragment.nextMonth();
                                                     }
                                                 });
        }
    }

    /**
     * Turns Caldroid taps into selection changes: a tap selects one day and opens its list or an
     * editor, and a long press with a day selected starts a two-day range.
     */
    public class CalendarSelectionListener extends CaldroidListener {

        public static final int MODE_NONE = 0;
        public static final int MODE_RANGE_START = 1;
        
        public static final String MODE_KEY = "dateselmode";

        /**
         * MODE_RANGE_START means two days are selected as a range; MODE_NONE means at most one.
         */
        public int mode = MODE_NONE;

        public CalendarSelectionListener() {
            super();
        }

        @Override
        public void onCaldroidViewCreated() {
            // Called whenever Caldroid builds its view, so the arrow and month-title listeners are
            // bound to the new buttons.
            updateHelpListeners();
            calendarFragment.getMonthTitleTextView().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (isHelpModeOn()) 
                        HelpDialog.showHelpFor(R.xml.helptext,
                            "calendar", "month_year");
                     else
                        showMonthYearDialog();
                }
            });
        }

        /**
         * View is null when the selection is re-applied from refreshCalendar().
         */
        @Override
        public void onSelectDate(Date date, View view) {

            // Taps before the first load are ignored, since nothing can be shown for them.
            if (entriesByDate == null)
                return;

            // A tap in help mode shows help matching the day's state; the null view from
            // refreshCalendar skips this branch.
            if (isHelpModeOn() && view != null) {
                String section = "day_no_entries";

                if (selectedDate != null && selectedDate.equals(date))
                    section = searchArgs == null ? 
                             "selected_day" : "search_selected_day";
                else
                if (searchArgs == null)
                    section = entriesByDate.containsKey(date) ?
                                "day_has_entries" : "day_no_entries";
                else
                    section = entriesByDate.containsKey(date) ?
                                "search_day_has_entries" : "search_day_no_entries";

                HelpDialog.showHelpFor(R.xml.helptext, "calendar", section);
                return;
            }

            // The previously selected day gets its calorie colour back when another day is chosen.
            if (selectedDate != null && !date.equals(selectedDate) &&
                entriesByDate.containsKey(selectedDate))
                    calendarFragment.setBackgroundDrawableForDate(ContextCompat.getDrawable(DateSelectActivity.this, getDateColor(selectedDate)), selectedDate);
 
            // A tap during a range ends the range and makes the tapped day the only selection;
            // refreshCalendar then calls back here with a null view to finish the selection.
            if (view != null && mode == CalendarSelectionListener.MODE_RANGE_START) {

                clearSelection();
                selectedDate = date;

                refreshCalendar();
                return;
            }
            else
            if (mode != CalendarSelectionListener.MODE_RANGE_START) {
                calendarFragment.clearSelectedDates();
            }

            // The selected day is marked sky blue only if it has entries; an empty day keeps its
            // plain cell.
            if (entriesByDate.containsKey(date))
                calendarFragment.setBackgroundDrawableForDate(ContextCompat.getDrawable(DateSelectActivity.this, CALDROID_SKY_BLUE_COLOR), date);

            if (mode == MODE_NONE)
                calendarFragment.setSelectedDates(date, date);
            
            calendarFragment.refreshView();
            // Set after the old day's colour was restored above, which needed the previous value.
            selectedDate = date;
                
            ArrayList<FoodEntry> dayEntries = entriesByDate.get(date);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            
            int color;
            // Empty days use sky blue and others their calorie colour; search mode or a zero goal
            // uses the neutral results colour.
            if (searchArgs != null || dailyCalorieGoal == 0)
                color = R.color.results_bg;
            else
                if (dayEntries == null || dayEntries.size() == 0)
                    color = CALDROID_SKY_BLUE_COLOR; 
                else
                    color = getDateColor(date);

            // On a real tap of a day with entries the pager moves to the entries tab; a null view
            // only updates the list.
            if (dayEntries != null && dayEntries.size() != 0) {
                entryListFragment.updateEntries(year, month, dayOfMonth, dayEntries, 
                                                    searchArgs != null, color);
                if (view != null) {
                    if (viewPager != null) viewPager.setCurrentItem(CalendarPagerAdapter.ENTRIES_PAGE);
                }
            }
            else {
                entryListFragment.updateEntries(year, month, dayOfMonth, null,
                                                    searchArgs != null, color);
                // A real tap on an empty day in calendar mode opens the editor for that day with a
                // 1-based month; its result is handled as request code 1.
                if (view != null && searchArgs == null) {
                    
                    Intent intent = new Intent(DateSelectActivity.this, EditActivity.class);
                    intent.putExtra("date_year", cal.get(Calendar.YEAR));
                    intent.putExtra("date_mon", cal.get(Calendar.MONTH) + 1);
                    intent.putExtra("date_dom", cal.get(Calendar.DAY_OF_MONTH));
                    startActivityForResult(intent, 1);
                    if (viewPager != null) viewPager.setCurrentItem(CalendarPagerAdapter.ENTRIES_PAGE);
                }
            }
        }

        @Override
        public void onLongClickDate(Date date, View view) {

            // A long press in help mode shows help instead of selecting.
            if (isHelpModeOn() && view != null) {

                HelpDialog.showHelpFor(R.xml.helptext, 
                                        "calendar", "date_long_press");
                return;
            }

            // With a day already selected, the pressed day becomes the second end of a range;
            // without one, the press acts like a tap.
            if (selectedDate != null) {
                secondSelectedDate = date;
                setMode(MODE_RANGE_START);
                refreshCalendar();
            }
            else
                onSelectDate(date, view);
        }

       @Override
       public void onChangeMonth(int month, int year) {

            super.onChangeMonth(month, year);

            // Month changes are ignored before the activity resumes and while a report is loading.
            if (!resumed || reporting)
                return;

            // Caldroid reports a 1-based month and calMonth is zero-based.
            calMonth = month - 1;
            calYear = year;
            // Not forced: the window is loaded again only when the new month reaches beyond the
            // stored range.
            reloadEntries(false);
        }

        public void restoreState(Bundle inState) {
            // Uses the selected dates already restored in onCreate and applies the range in
            // forward order.
            mode = inState.getInt(MODE_KEY, MODE_NONE);

            if (secondSelectedDate != null &&
                mode != MODE_NONE) {
                if (secondSelectedDate.after(selectedDate))
                     calendarFragment.setSelectedDates(selectedDate, 
                                                       secondSelectedDate);
                else
                    calendarFragment.setSelectedDates(
                                             secondSelectedDate,
                                             selectedDate);
            }
        }

        public void saveState(Bundle outBundle) {
            outBundle.putInt(MODE_KEY, mode);
        }

        private void setMode(int mode) {
            this.mode = mode;
        }

        private int getMode() {
            return this.mode;
        }

        /**
         * Returns to single-day mode and drops the second day; selectedDate stays.
         */
        private void clearSelection() {
            mode = MODE_NONE;
            secondSelectedDate = null;
            calendarFragment.clearSelectedDates();
        }

    }

    /**
     * Deletes every entry before the cutoff off the UI thread, showing a busy dialog during the
     * delete and reporting the count through the bulk-delete-done event.
     */
    public class BulkDeleteTask extends AsyncTask<String, Void, Integer> {

        @Override
        public Integer doInBackground(String... strings) {

            ContentResolver cr = getContentResolver();
            // Cutoff in seconds since the epoch, as built by stop().
            final String cutoff = strings[0];

            try {
                // The return value is the number of deleted rows as reported by the content
                // provider.
                return cr.delete(FoodLogProvider.BULKENTRYDEL_URI, "entry_time < ?", 
                                 new String[] { cutoff });
            }
            catch (Exception ex) {
                Log.e(LOG_TAG, "performBulkDelete: exception: ", ex);
                // -1 marks failure; onValue(Integer) shows an error for any negative count.
                return -1;
            }
        }

        @Override
        public void onPreExecute() {

            MessageDialogFragment frag = new MessageDialogFragment();
            frag.setBusyMessage(getString(R.string.busy_deleting));

            frag.show(getSupportFragmentManager(), BUSY_TAG);
        }

        @Override
        public void onPostExecute(Integer deleteCount) {

            // The dialog is looked up by tag because the one shown in onPreExecute may belong to a
            // previous instance of the activity.
            MessageDialogFragment dialog = (MessageDialogFragment)
                                              getSupportFragmentManager().findFragmentByTag(BUSY_TAG);
            if (dialog != null)
                dialog.dismiss();

            EventSignaller.getInstance(DateSelectActivity.this).
                notifyListeners(bulkDeleteDoneEventId, deleteCount);
        }
    }

    /**
     * Two pages: the calendar and the entry list, served from the activity's fragment fields.
     */
    public class CalendarPagerAdapter extends FragmentPagerAdapter {

        public String[] titles = new String[2];

        public static final int PAGE_COUNT = 2; // We have two tabs
        public static final int CALENDAR_PAGE = 0;  // calendar tab page number
        public static final int ENTRIES_PAGE = 1;   // entries tab page number

        public CalendarPagerAdapter(FragmentManager fm) {
            // Only the visible page is resumed; the other is held in the started state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

            Resources resources = DateSelectActivity.this.getResources();
            titles[CALENDAR_PAGE] = resources.getString(R.string.calendar_tab_title);
            titles[ENTRIES_PAGE] = resources.getString(R.string.entries_tab_title);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Out-of-range positions fall back to the superclass title.
            if (position >= 0 && position < PAGE_COUNT)
                return titles[position];
            else
                return super.getPageTitle(position);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the activity's existing fragments rather than new ones, so the pager shows
            // the same objects the activity updates.
            if (position == CALENDAR_PAGE)
                return calendarFragment;
            else
            if (position == ENTRIES_PAGE)
                return entryListFragment;
            else
                return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

        // Defers to FragmentPagerAdapter.
        return super.instantiateItem(container, position);

            }

        @Override
        public int getItemPosition(Object object) {

            // The current fragments keep their positions; any other object gets POSITION_NONE, so
            // the pager drops it when the data set changes.
            int position = POSITION_NONE;

            if (object == calendarFragment)
                return CALENDAR_PAGE;
            else
            if (object == entryListFragment) 
                return ENTRIES_PAGE;

            return position;

            }

    }

    /**
     * The calendar library clears Fragment's child fragment manager in onDetach, which androidx's
     * Fragment.performDetach reads right after: this keeps it, so leaving the calendar works.
     */
    public static class CalendarFragment extends com.roomorama.caldroid.CaldroidFragment {
        @Override
        public void onDetach() {
            // The child fragment manager is read by reflection before super.onDetach clears it and
            // written back afterwards.
            try {
                java.lang.reflect.Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
                field.setAccessible(true);
                Object childManager = field.get(this);
                super.onDetach();
                field.set(this, childManager);
            } catch (ReflectiveOperationException e) {
                // A reflection failure is rethrown unchecked instead of being ignored.
                throw new RuntimeException(e);
            }
        }
    }
}
