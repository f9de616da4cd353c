package app.foodlog.data;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.foodlog.data.FoodEntry.Food;
import app.messagedialog.MessageDialogFragment;

import com.veltato.foodlog.EditActivity;
import com.veltato.foodlog.FoodLogProvider;
import com.veltato.foodlog.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Fragment used to display a list of food entries, either for a calendar day
 * or for search results, depending on the role passed in its arguments. The
 * entries themselves are supplied by the hosting Activity through
 * updateEntries(), which updates the display.
 */
public class EntryListFragment extends Fragment implements
                         AdapterView.OnItemClickListener,
                         Button.OnClickListener, Button.OnLongClickListener,
                         HelpModeListener,
                         EntryDataLoader.EntriesListener {
    /**
     * Tag used only to label this class's log messages.
     */
    private static final String LOG_TAG = "EntryListFrag";

    /**
     * These tags also serve as the help screen names; onAttach assigns one of them to helpScreen
     * according to the role.
     */
    public static final String CAL_FRAGMENT_TAG = "cal_entry_list_fragment";

    public static final String SEARCH_FRAGMENT_TAG = "search_entry_list_fragment";

    private static final String INSTANCE_KEY = "instance";

    /** Bundle key for the base event ID. */
    private static final String BASE_EVENT_ID_KEY = "baseEventId";

    /** Bundle key for listener ID used for entry change events. */
    private static final String LISTENER_ID_KEY = "listenerId";

    /** Bundle key for currently selected entry ID when a delete is pending. */
    private static final String DEL_ENTRY_ID_KEY = "delEntryId";

    /** Bundle key for the help screen name. */
    private static final String HELP_SCREEN_KEY = "helpscreen";

    /** Base event ID for registering notifications. */
    private int baseEventId;

    /** Event ID for delete confirmation. */
    private int deleteEventId;

    /** Instance counter used to give each fragment's delete event a unique name. */
    private static int instanceId = 0;

    /** Number of event IDs allocated per instance. */
    private final static int NUM_IDS_PER_INSTANCE = 1;

    /** ID used to register, pause and remove the entry change listener. */
    private String listenerId;

    /** Tag for the delete confirmation dialog. */
    private static final String DELETE_CONFIRM_TAG = "delete-confirm";

    /** Bundle key for role when this fragment is first created. */
    private static final String ROLE_KEY = "role";

    /** Role key used to indicate this fragment is part of the Calendar view. */
    public static final int ROLE_CALENDAR = 1;

    /** Role key used to indicate this fragment is part of search results. */
    public static final int ROLE_SEARCH = 2;

    /** Root view of the fragment returned in onCreateView(). */
    private View rootView;

    /** Adapter class that handles list view display. */
    private EntryAdapter adapter = null;

    /** Row maps (HashMaps of key/value pairs) for the adapter. */
    private ArrayList<HashMap<String, String>> rowMaps = null;

    /**
     * Map for entry ID key, entry's food item list as value. It is filled by
     * the data loader for entries that don't carry their own food items and
     * is cleared after each refresh.
     */
    private HashMap<Long, ArrayList<Food>> foodsByEntryId = new HashMap<Long, ArrayList<Food>>();

    /** Keys used for the adapter. */
    private static final String [] ENTRY_FIELD_KEYS = { "datetime", "notes", "id", "details" };

    /** Indexes into the adapter keys. */
    public static final int DATETIME_KEY_INDEX = 0;
    public static final int NOTES_KEY_INDEX = 1;
    public static final int ID_KEY_INDEX = 2;
    public static final int DETAILS_KEY_INDEX = 3;

    private int year;
    private int month;
    private int dayOfMonth;
    private boolean searchMode = false;
    private boolean helpMode = false;
    private int colorRes;
    private String helpScreen;
    /**
     * -1 means no entry is selected for deletion.
     */
    private long selectedEntryId = -1;

    /** Set of entries to be displayed. */
    private ArrayList<FoodEntry> entries;

    /** Data loader to get food item information. */
    private EntryDataLoader entryLoader;

    public interface RefreshListener {
        public void onRefresh();
    }

    /**
     * Interface used to ask an EntryListFragment to delete the entry with
     * the given ID.
     */
    public interface DeleteEventListener {
        /** Delete the entry with the given ID. */
        public void onDeleteEvent(Long entryId);
    }

    /*
     * Android needs a public no-argument constructor to create instances of
     * this fragment itself.
     */
    public EntryListFragment() {
    }

    /*
     * Manage the custom adapter to display past food entries.
     */
    private class EntryAdapter extends SimpleAdapter implements Button.OnClickListener {
        /*
         * Default constructor.
         */
        public EntryAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            // The row maps passed in stay the adapter's backing list. Callers change that list in
            // place and then call notifyDataSetChanged.
            super(context, data, resource, from, to);
        }

        /*
         * Hook up the table row's delete button.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the delete button's listener is set again every time a row
            // view is handed out.
            View vi = super.getView(position, convertView, parent);

            ImageButton delButton = (ImageButton) vi.findViewById(R.id.delEntryBtn);

            if (delButton != null) {
                delButton.setOnClickListener(this);
            }

            return vi;
        }

        @Override
        public void onClick(View vi) {
            onDeleteButtonClick(vi);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The static counter is saved with each fragment's state so a restored process carries on
        // from the same number.
        outState.putInt(INSTANCE_KEY, instanceId);

        outState.putString(HELP_SCREEN_KEY, helpScreen);
        outState.putString(LISTENER_ID_KEY, listenerId);
        outState.putInt(BASE_EVENT_ID_KEY, baseEventId);
        outState.putLong(DEL_ENTRY_ID_KEY, selectedEntryId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        //  Remove listeners when done.
        if (getActivity().isFinishing() && listenerId != null) {
            EventSignaller.getInstance(getActivity()).removeListener(listenerId);

            EventSignaller.getInstance(getActivity()).deleteEvent(deleteEventId);
            EventSignaller.getInstance(getActivity()).removeEntryById(baseEventId);
        }

        entryLoader = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stop listening for changes.
        EventSignaller.getInstance(getActivity()).pauseListener(listenerId);
        super.onPause();
    }

    @Override
    public void onResume() {
        DeleteEventListener listener;
        String result;

        // Listen for entry changes.
        listener = new DeleteEventListener() {
            @Override
            public void onDeleteEvent(Long entryId) {
                EntryListFragment.this.removeEntry(entryId);
            }
        };

        // The current listenerId is passed in and the returned ID replaces it. If registration
        // fails, the previous ID is kept.
        result = EventSignaller.getInstance(getActivity()).addListenerWithId(deleteEventId, listenerId, listener);
        if (result == null) {
            Log.e(LOG_TAG, "Cannot set delete event listener");
        } else {
            listenerId = result;
        }

        // The loader registration reuses the ID just obtained from the notifier, so one ID covers
        // both listeners.
        result = entryLoader.registerEntryListener(listenerId, this);
        if (result == null) {
            Log.e(LOG_TAG, "Cannot set entry loader listener");
        } else {
            listenerId = result;
        }

        super.onResume();
    }

    /*
     * Return true if help mode is on.
     */
    @Override
    public boolean isHelpModeOn() {
        return helpMode;
    }

    /*
     * Add entry.
     */
    @Override
    public void onClick(View vi) {
        if (isHelpModeOn()) {
            HelpDialog.showHelpFor(R.xml.helptext, helpScreen, "add_entry_button");
        } else {
            Intent intent = new Intent(getActivity(), EditActivity.class);
            intent.putExtra("date_year", year);
            intent.putExtra("date_mon", month + 1);   //  Calendar months start at zero.
            intent.putExtra("date_dom", dayOfMonth);

            // Started from the activity, so the result, with request code 1 for a new entry, goes
            // to the activity rather than to this fragment.
            getActivity().startActivityForResult(intent, 1);
        }
    }

    /*
     * Edit selected entry.
     */
    @Override
    public void onItemClick(AdapterView<?> av, View vi, int pos, long id) {
        if (isHelpModeOn()) {
            if (searchMode) {
                HelpDialog.showHelpFor(R.xml.helptext, helpScreen, "search_entry_item");
            } else {
                HelpDialog.showHelpFor(R.xml.helptext, helpScreen, "entry_item");
            }
        } else {
            long entryId;
            RelativeLayout rl;
            TextView tv;
            Intent myIntent = null;

            rl = (RelativeLayout) vi;
            tv = (TextView) rl.findViewById(R.id.idTV);

            String entryIdStr = tv.getText().toString();
            // The hidden idTV holds Long.toString of the entry ID, written by refreshEntries. Text
            // that isn't a number makes parseLong throw NumberFormatException.
            entryId = Long.parseLong(entryIdStr);
            myIntent = new Intent(getActivity(), EditActivity.class);
            myIntent.putExtra("entry_id", entryId);

            // Request code 2 marks an edit of an existing entry.
            getActivity().startActivityForResult(myIntent, 2);
        }
    }

    /*
     * Add new entry when button is held down for a while.
     */
    @Override
    public boolean onLongClick(View vi) {
        if (isHelpModeOn()) {
            HelpDialog.showHelpFor(R.xml.helptext, helpScreen, "add_entry_button_longclick");
        } else {
            // A long press opens the editor without the selected day's date extras.
            Intent intent = new Intent(getActivity(), EditActivity.class);
            getActivity().startActivityForResult(intent, 1);
        }

        return true;
    }

    /*
     * Turn help mode on or off; in help mode the entry count text shows help when tapped.
     */
    @Override
    public void setHelpMode(boolean helpModeToSet) {
        // Needs rootView, so this can only run after onCreateView.
        TextView clickableTV = (TextView) rootView.findViewById(R.id.numEntriesTV);

        if (helpModeToSet) {
            clickableTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vi) {
                    if (searchMode) {
                        HelpDialog.showHelpFor(R.xml.helptext, helpScreen, "search_num_entries_text");
                    } else {
                        HelpDialog.showHelpFor(R.xml.helptext, helpScreen, "num_entries_text");
                    }
                }
            });
        } else {
            clickableTV.setOnClickListener(null);
        }

        helpMode = helpModeToSet;
    }

    private void removeEntry(long entryId) {
        ContentResolver contentRes;
        int rowsDeleted = -1;
        Uri uri = null;

        // The pending selection is cleared before the delete, even if the delete then fails.
        selectedEntryId = -1;

        contentRes = getActivity().getContentResolver();

        try {
            //  Delete all rows in the entry food table that refer to our entry ID first,
            //  then the entry itself.
            String selectArgs[] = { Long.toString(entryId) };
            uri = FoodLogProvider.ENTRYFOOD_URI;
            // The count from this delete is ignored. Only the entry-table delete decides success.
            contentRes.delete(uri, "entryfood_entry_id = ?", selectArgs);

            //  Then delete from the entry table. No deleted entry row counts as a failure.
            uri = ContentUris.withAppendedId(FoodLogProvider.ENTRY_URI, entryId);
            // rowsDeleted stays -1 when no entry row is deleted or when either delete throws.
            int entryRowsDeleted = contentRes.delete(uri, null, null);
            if (entryRowsDeleted != 0) {
                rowsDeleted = entryRowsDeleted;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, new StringBuilder().append("Exception deleting from ").append(uri.toString()).append(": ").append(ex).toString());
        }

        if (rowsDeleted < 0) {
            Log.e(LOG_TAG, new StringBuilder().append("Failed to delete rows from ").append(uri.toString()).toString());
        } else {
            //  Remove the map for the entry we're deleting.
            int i;

            for (i = 0; i < rowMaps.size(); i++) {
                // Only the first row whose ID matches is removed.
                if (entryId == Long.parseLong(rowMaps.get(i).get(ENTRY_FIELD_KEYS[ID_KEY_INDEX]))) {
                    //  Goner.
                    rowMaps.remove(i);
                    break;
                }
            }

            adapter.notifyDataSetChanged();

            //  Tell entry change listeners about the change.
            EventSignaller.getInstance(getActivity()).notifyListeners(EventSignaller.EVENT_ENTRY_LIST_CHANGED, null);
            Toast msg = Toast.makeText(getActivity(),  getString(R.string.deleted_msg), Toast.LENGTH_SHORT);
            msg.show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This list object backs the adapter for the fragment's whole life. refreshEntries clears
        // and refills it; it never replaces it.
        rowMaps = new ArrayList<HashMap<String, String>>();
        ListView lv = (ListView) rootView.findViewById(R.id.listView1);
        // View IDs must stay in the same order as ENTRY_FIELD_KEYS, because SimpleAdapter pairs
        // them by position.
        int[] labelIDs = { R.id.dateTimeTV, R.id.notesTV, R.id.idTV, R.id.detailsTV };
        adapter = new EntryAdapter(getActivity(), rowMaps, R.layout.entry_list_layout, ENTRY_FIELD_KEYS, labelIDs);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        Button newEntryBTB = (Button) rootView.findViewById(R.id.newEntryBtn);
        newEntryBTB.setOnClickListener(this);
        newEntryBTB.setOnLongClickListener(this);

        if (savedInstanceState != null) {
            // Get the help string back.
            helpScreen = savedInstanceState.getString(HELP_SCREEN_KEY);
            listenerId = savedInstanceState.getString(LISTENER_ID_KEY);
        }

        // Is help mode toggled?
        try {
            // The host activity must implement HelpModeListener. Otherwise the cast fails, and the
            // exception is logged and rethrown.
            setHelpMode(((HelpModeListener) getActivity()).isHelpModeOn());
        } catch (ClassCastException ex) {
            Log.e(LOG_TAG, new StringBuilder().append("EntryListFragment being used in non-Helpable activity ").append(getActivity().getClass()).toString());
            throw ex;
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedState) {
        if (savedState != null) {
            instanceId = savedState.getInt(INSTANCE_KEY);
            baseEventId = savedState.getInt(BASE_EVENT_ID_KEY);
            // The event ID is restored, not allocated again, so it matches the method listener
            // registered by the first instance.
            deleteEventId = baseEventId + 0;
            listenerId = savedState.getString(LISTENER_ID_KEY);
            selectedEntryId = savedState.getLong(DEL_ENTRY_ID_KEY);
            // Dialog click listeners are not restored when the fragment is recreated. The OK
            // button of a still-open confirm dialog is wired again to send the delete event for
            // the restored selection.
            MessageDialogFragment delConfirmDialog = (MessageDialogFragment) getFragmentManager().findFragmentByTag(DELETE_CONFIRM_TAG);
            if (delConfirmDialog != null) {
                delConfirmDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventSignaller.getInstance(getActivity()).notifyListeners(deleteEventId, selectedEntryId);
                    }
                });
            }

        } else {
            //  New instance: take the next instance number.
            instanceId++;

            //  Request a base event ID so any notifications we send out can be registered.
            baseEventId = EventSignaller.getInstance(getActivity()).allocateId(NUM_IDS_PER_INSTANCE);
            deleteEventId = baseEventId + 0;
            // Registered under "EntryList.DeleteEntry<n>", where n is this instance's number, so
            // each fragment's delete event has its own name.
            EventSignaller.getInstance(getActivity()).registerMethodListener(new StringBuilder().append("EntryList.DeleteEntry<").append(instanceId).append(">").toString(),
                    deleteEventId, DeleteEventListener.class);
        }

        entryLoader = new EntryDataLoader(getActivity(), null);

        super.onCreate(savedState);
    }

    /*
     * Delete button was hit for a given entry.  Get the entry off the
     * button's parent RelativeLayout's ID field.
     */
    public void onDeleteButtonClick(View vi) {
        if (isHelpModeOn()) {
            if (searchMode) {
                HelpDialog.showHelpFor(R.xml.helptext, helpScreen, "search_del_entry_button");
            } else {
                HelpDialog.showHelpFor(R.xml.helptext, helpScreen, "del_entry_button");
            }
        } else {
            RelativeLayout rl;
            TextView tv;

            // Expects the delete button to be a direct child of the row's RelativeLayout, which
            // also holds idTV and dateTimeTV.
            rl = (RelativeLayout) vi.getParent();
            tv = (TextView) rl.findViewById(R.id.idTV);
            
            String entryIdStr = tv.getText().toString();
            selectedEntryId = Long.parseLong(entryIdStr);

            tv = (TextView) rl.findViewById(R.id.dateTimeTV);
            confirmDelete(tv.getText().toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //  Remember the fragment's root container view.
        rootView = inflater.inflate(R.layout.fragment_entry_list, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Context activityContext) {
        super.onAttach(activityContext);

        //  The arguments say whether this fragment represents calendar selection or search results.
        Bundle args = getArguments();

        // The role argument is required. If it is missing or is neither ROLE_CALENDAR nor
        // ROLE_SEARCH, attaching throws IllegalArgumentException.
        if (args != null && args.containsKey(ROLE_KEY)) {
            int requestedRole = args.getInt(ROLE_KEY);

            //  Set the help screen based on which fragment we are, both fragments share
            //  the same code but need help text unique to each role.
            if (requestedRole == ROLE_CALENDAR) {
                helpScreen = CAL_FRAGMENT_TAG;
            } else if (requestedRole == ROLE_SEARCH) {
                helpScreen = SEARCH_FRAGMENT_TAG;
            } else {
                throw new IllegalArgumentException ("Unknown role passed to EntryListFragment");
            }
        } else {
            throw new IllegalArgumentException ("Unknown role passed to EntryListFragment");
        }
    }

    /*
     * Update this fragment's contents with the supplied entries and year/month/day
     * used to identify this set of entries.
     *
     * @param year Full year, or 0 if the entries are not tied to a date.
     *
     * @param month Month from 0-11.
     *
     * @param dayOfMonth Day of the month.
     *
     * @param entryArray ArrayList of FoodEntry objects holding entries to be
     *                   displayed in the list view.
     *
     * @param inSearchMode Boolean that indicates whether list is in search mode
     *                     or not, i.e. calendar mode.
     *
     * @param colorResId Color ID allocated for this set of entries.
     */
    public void updateEntries(int year, int month, int dayOfMonth, ArrayList<FoodEntry> entryArray, boolean inSearchMode, int colorResId) {
        // A null entry list is treated as empty.
        int numEntries = (entryArray == null ? 0 : entryArray.size());
        ArrayList<Long> idsNeedingFoodItems = null;

        this.year = year;
        this.month = month;
        this.dayOfMonth = dayOfMonth;
        searchMode = inSearchMode;
        colorRes = colorResId;
        entries = entryArray;


        idsNeedingFoodItems = new ArrayList<Long>(numEntries);

        if (entryArray != null) {
            for (FoodEntry entry : entryArray) {
                // Only entries that report foods but don't carry them need loading. Entries with a
                // food count of zero are shown without any.
                if (!entry.hasFoods() && entry.getFoodCount() > 0) {
                    idsNeedingFoodItems.add(Long.valueOf(entry.getEntryId()));
                }
            }
        }

        //  Load missing food items first, the loader callback refreshes the list.
        //  Otherwise we can just refresh now.
        if (idsNeedingFoodItems.size() > 0) {
            // When foods must be loaded, the refresh is left to onEntriesLoaded, so the list is
            // drawn only once the map is filled.
            entryLoader.setEntryIds(0, idsNeedingFoodItems);
        } else {
            refreshEntries();
        }
    }

    /*
     * Verify with the user that they really want to delete this entry.
     */
    public void confirmDelete(String entryDateTime) {
        //  If item is being edited, don't allow delete.
        if (EditorLock.getInstance(getActivity()).isEditLocked(selectedEntryId)) {
            MessageDialogFragment editLockedDialog = null;

            editLockedDialog = new MessageDialogFragment();
            editLockedDialog.setTitleRes(R.string.del_denied_title);
            editLockedDialog.setMessageRes(R.string.del_entry_locked);
            editLockedDialog.setPositiveButton(R.string.ok, null);
            editLockedDialog.show(getFragmentManager(), "delete-denied");
        } else {
            // The entry's displayed date and time fill the confirmation message's format string.
            String msgText = String.format(getString(R.string.del_entry_confirm), entryDateTime);
            MessageDialogFragment deleteDialog = null;

            deleteDialog = new MessageDialogFragment();
            deleteDialog.setMessage(msgText).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The delete is not done here. The event goes through the notifier with the
                    // selected ID and reaches the DeleteEventListener registered in onResume,
                    // which calls removeEntry.
                    EventSignaller.getInstance(getActivity()).notifyListeners(deleteEventId, selectedEntryId);
                }
            }).setNegativeButton(R.string.cancel, null).show(getActivity().getSupportFragmentManager(), DELETE_CONFIRM_TAG);
        }
    }

    /*
     * Update the entries in the list view. Sets details as well such as number of entries, total servings,
     * and other details.
     */
    private void refreshEntries() {
        String strBuf;
        boolean showCalories = false;
        int numEntries = (entries == null ? 0 : entries.size());
        Resources rsrc = null;
        StringBuilder sbld = new StringBuilder();
        Calendar calendar = Calendar.getInstance();
        TextView tv;

        int[] limits = new int[2];

        AppUtil.loadCalorieLimits(getActivity(), limits);

        // A positive first limit turns on calorie display; zero or less hides it.
        if (limits[0] > 0) {
            showCalories = true;
        }

        boolean hideTimeZone = AppUtil.isTimezoneHidden(getActivity());

        // Cleared in place, since rowMaps is the adapter's backing list.
        rowMaps.clear();

        ListView lv = (ListView) rootView.findViewById(R.id.listView1);
        LinearLayout numEntriesLayout = (LinearLayout) rootView.findViewById(R.id.numEntriesLayout);

        //  Make the entry count and the list visible if they are hidden.
        if (numEntriesLayout.getVisibility() != View.VISIBLE) {
            numEntriesLayout.setVisibility(View.VISIBLE);
            lv.setVisibility(View.VISIBLE);
        }

        rsrc = getResources();

        // colorRes must already hold a valid color resource from updateEntries; getColor throws
        // for an unknown ID.
        int bgColor = rsrc.getColor(colorRes);
        int textColor = rsrc.getColor(AppUtil.toDateTextColor(colorRes));

        //  Animate the color update transition.
        numEntriesLayout.setBackgroundColor(bgColor);
        ObjectAnimator colorFade = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.search_update_anim);
        colorFade.setTarget(numEntriesLayout);
        colorFade.start();

        //  Set the number of entries details string for this year/month/day.
        tv = (TextView) rootView.findViewById(R.id.numEntriesTV);
        tv.setTextColor(textColor);

        // Only the date fields are set; the time of day stays at the current time. month is 0-11.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        Date date = calendar.getTime();
        //  Short date format.
        java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
        String dateStr = df.format(date);
        if (searchMode || !showCalories) {
            // Year 0 means the entries have no date, so the count is shown without one.
            if (year == 0) {
                strBuf = getResources().getQuantityString(R.plurals.found, numEntries);
                strBuf = String.format(strBuf, numEntries);
            } else {
                strBuf = getResources().getQuantityString(R.plurals.found_date, numEntries);
                strBuf = String.format(strBuf, numEntries, dateStr);
            }
        } else {
            strBuf = getResources().getQuantityString(R.plurals.found_date_cal, numEntries);
            double totalCalories;
            String starText;
            boolean allCaloriesKnown = true;
            totalCalories = 0.0;

            if (numEntries > 0) {
                for (FoodEntry entry : entries) {
                    totalCalories += entry.getTotalCalories();
                    // A star is shown if any entry has a food of unknown calories.
                    allCaloriesKnown &= entry.isAllCaloriesKnown();
                }
            }

            if (allCaloriesKnown) {
                starText = "";
            } else {
                starText = getString(R.string.star);
            }

            // Total servings are truncated for display, for example 12.7 becomes 12.
            strBuf = String.format(strBuf, numEntries, dateStr, (int) totalCalories, starText);
        }
        tv.setText(strBuf);

        if (entries != null && entries.size() > 0) {
            Calendar cal;
            java.text.DateFormat bigDayFormat;
            Food foodItem;

            cal = Calendar.getInstance();
            bigDayFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);

            String comma = getString(R.string.commaspace);
            String period = getString(R.string.period);

            for (FoodEntry entry : entries) {
                HashMap<String, String> dataMap = new HashMap<String, String>();
                // Entry time is in seconds, and Calendar wants milliseconds: 1,700,000 s becomes
                // 1,700,000,000 ms.
                cal.setTimeInMillis(entry.getTime() * 1000);
                // Each entry is formatted in its own display time zone. An unknown zone ID gives
                // GMT.
                TimeZone tz = TimeZone.getTimeZone(entry.getDisplayTimeZone());
                bigDayFormat.setTimeZone(tz);

                String dateTimeStr;

                if (hideTimeZone) {
                    dateTimeStr = bigDayFormat.format(cal.getTime());
                } else {
                    // The daylight flag is taken for the entry's own instant, so the abbreviation
                    // matches the season of that entry.
                    String tzStr = tz.getDisplayName(tz.inDaylightTime(cal.getTime()), TimeZone.SHORT);
                    dateTimeStr = bigDayFormat.format(cal.getTime()) + " " + tzStr;
                }

                dataMap.put(ENTRY_FIELD_KEYS[DATETIME_KEY_INDEX], dateTimeStr);

                dataMap.put(ENTRY_FIELD_KEYS[NOTES_KEY_INDEX], entry.getNotes());

                dataMap.put(ENTRY_FIELD_KEYS[ID_KEY_INDEX], Long.toString(entry.getEntryId()));

                boolean allCaloriesKnown = true;

                if (entry.getFoodCount() > 0) {
                    for (int i = 0; i < entry.getFoodCount(); i++) {
                        //  Foods come either from the entry itself or from the map
                        //  filled by the data loader.
                        if (entry.hasFoods()) {
                            foodItem = entry.getFood(i);
                        } else {
                            // Relies on onEntriesLoaded having filled the map for this entry. The
                            // map is cleared at the end of every refresh. Foods the loader did not
                            // return (the entry or its foods deleted meanwhile) are not listed.
                            ArrayList<Food> loaded = foodsByEntryId.get(entry.getEntryId());
                            if (loaded == null || i >= loaded.size()) {
                                break;
                            }
                            foodItem = loaded.get(i);
                        }

                        // For example, two foods give "Eggs, Toast." with the period added after
                        // the loop.
                        if (i > 0) {
                            //  Add a comma before each item in the list except
                            //  for the first one.
                            sbld.append(comma);
                        }
                        sbld.append(foodItem.getName());
                        allCaloriesKnown &= foodItem.isCaloriesKnown();
                    }

                    sbld.append(period);
                    // Two spaces separate the food list from the calorie text.
                    if (showCalories) sbld.append("  ");
                }

                if (showCalories) {
                    sbld.append(entry.getTotalCalories());

                    if (!allCaloriesKnown) sbld.append(getString(R.string.star));

                    sbld.append(" ");
                    sbld.append(getString(R.string.calories_lc));
                    sbld.append(period);
                }

                dataMap.put(ENTRY_FIELD_KEYS[DETAILS_KEY_INDEX], sbld.toString());
                // The builder is shared across rows and emptied after each one.
                sbld.setLength(0);

                rowMaps.add(dataMap);
             }
        }

        View entryFrame = rootView.findViewById(R.id.newEntryLayout);

        if (searchMode) {
            entryFrame.setVisibility(View.GONE);
        } else {
            entryFrame.setVisibility(View.VISIBLE);

            //  Color the new entry area to match the entry count.
            entryFrame.setBackgroundColor(bgColor);
            Button newEntry = (Button) entryFrame.findViewById(R.id.newEntryBtn);
            newEntry.setTextColor(textColor);
            newEntry.setBackgroundColor(darkenColor(bgColor));
        }

        adapter.notifyDataSetChanged();

        //  Clean up
        foodsByEntryId.clear();
    }

    /*
     * Callback that gets executed when food items have loaded from the database. Load them
     * into the map of food items by entry ID, then refresh the list.
     */
    @Override
    public void onEntriesLoaded(EntryDataLoader.EntriesListener.EntriesResult entriesResult) {
        ArrayList<FoodEntry> entries;
        // Emptied first so foods from an earlier load are not mixed with this result.
        foodsByEntryId.clear();

        entries = entriesResult.entries;

        if (entries == null) {
            Log.e(LOG_TAG, "No entries' food info from database.");
        } else {
            //  For each entry, load the food items into the tmp map.
            for (FoodEntry entry : entries) {
                // Keyed by entry ID, the key refreshEntries uses to find an entry's foods.
                foodsByEntryId.put(Long.valueOf(entry.getEntryId()), entry.getFoods());
            }
        }

        refreshEntries();
    }

    /**
     * Method to darken the provided color by the hardcoded amount (32).
     */
    private int darkenColor(int baseColor) {
        int red, green, blue, destColor, retColor;
        // Alpha is always forced to fully opaque, whatever the input's alpha.
        retColor = 0xff000000;

        blue = baseColor & 0x000000ff;
        green = (baseColor >> 8) & 0x000000ff;
        red = (baseColor >> 16) & 0x000000ff;

        // Each channel drops by 32 and is clamped at 0. For example, 0x80FF1010 becomes
        // 0xFFDF0000.
        red -= 32;
        if (red < 0) red = 0;
        green -= 32;
        if (green < 0) green = 0;
        blue -= 32;
        if (blue < 0) blue = 0;

        destColor = (red << 16) | (green << 8) | blue;
        retColor |= destColor;

        return retColor;
    }
}
