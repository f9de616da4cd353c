package app.foodlog.data;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.veltato.foodlog.FoodEditActivity;
import com.veltato.foodlog.FoodLogProvider;
import com.veltato.foodlog.R;
import com.veltato.foodlog.SearchActivity;

import app.messagedialog.MessageDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment to display food items retrieved from the database based on
 * the search parameter specified.
 * The search parameter can be any one of notes text or entire food name
 * or food ingredient.
 *
 */
public class FoodListFragment extends Fragment
        implements EntryDataLoader.FoodListener, EntryDataLoader.FoodCountListener,
        ListView.OnItemClickListener, HelpModeListener {
    public static final String TAG = "FoodListFrag";
    public static final String FRAGMENT_KEY = "food_list_fragment";
    /**
     * Any mode other than MODE_EXACT or MODE_CONTAINS runs a notes search in applySearch, so
     * MODE_DEFAULT searches notes.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_EXACT = 1;
    public static final int MODE_CONTAINS = 2;
    public static final String HELP_MODE_KEY = "helpmode";
    public static final String LISTENER_ID_KEY = "listenerId";
    public static final String DELETE_CONFIRM_TAG = "delete-confirm";
    public static final String DELETE_DENIED_USED_TAG = "delete-denied-used";
    public static final String METHOD_KEY = "method";
    public static final String KEY_SEARCH_TEXT = "string";
    //Keys used by simple adapter to store items
    public static final String [] MAP_KEYS = {
            "name",
            "notes",
            "id"
    };
    //IDs of views in the list item which will be used as map keys
    public static final int [] VIEW_IDS = {
            R.id.nameTV,
            R.id.foodNotesTV,
            R.id.foodID
    };
    public EntryDataLoader loader;
    /**
     * Sorted by name and index-aligned with itemMaps: row i of the list shows foods.get(i).
     * Removals must hit both lists at the same index.
     */
    public ArrayList<Food> foods;
    public View rootView;
    //Adapter to hook foods list to item list
    public FoodListAdapter adapter;
    //Array of items to use in simple adapter
    public ArrayList<HashMap<String, String>> itemMaps;
    /**
     * Index into foods of the food pending deletion, or -1 when none is selected. It is set by
     * requestDelete and again by the count callback, and read by deleteSelectedFood.
     */
    public int selectedIndex;
    public FoodListChangeListener listener;
    //Search mode to indicate how selected text should be used
    public int searchMode;
    public String searchText;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this fragment.
     * Count results post their dialogs through it.
     */
    public Handler handler = new Handler();
    public boolean helpMode = false;
    /**
     * One id shared by the food, count and delete-event registrations. Each successful
     * registration may replace it, and it is saved across recreation so later registrations reuse
     * it.
     */
    public String listenerId = null;

    /**
     * Interface to perform tasks when a change in the list of foods occurs
     */
    public interface FoodListChangeListener {
        /**
         * In this fragment it is called only after a row has been deleted from the database.
         */
        void onFoodListChanged();
    }

    /**
     * Interface to request a deletion of a food item from the database
     */
    public interface FoodDeleteListener {
        /**
         * Requests deletion of the selected food.
         */
        void onDelete();
    }

    /**
     * Local custom adapter to display items in the list and support click events
     * on item controls without triggering list item click events
     */
    public class FoodListAdapter extends SimpleAdapter implements View.OnClickListener {
        /**
         * Constructor for a list view adapter for a food list
         * @param context Context to use for layout file
         * @param data List of items to add
         * @param listLayout Layout to user for each item in the list
         * @param fields Keys of items to use
         * @param viewIds IDs of views in the layout to use for the values corresponding to the keys
         * @see SimpleAdapter
         */
        public FoodListAdapter(Context context, List<? extends Map<String, ?>> data,
                                   int listLayout, String[] fields, int[] viewIds) {
            super(context, data, listLayout, fields, viewIds);
        }

        /**
         * This method is called whenever each list item is to be displayed in the list view,
         * so get from the parent class and proceed to specify button listeners
         * @see SimpleAdapter#getView(int, View, android.view.ViewGroup)
         */
        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            // The parent binds the map values to the views. Listeners and focus flags are set
            // again on every call because row views are recycled.
            View listElem = super.getView(pos, view, parent);
            ImageButton delBtn = (ImageButton) listElem.findViewById(R.id.delFoodBtn);
            if (delBtn != null) {
                delBtn.setOnClickListener(this);
                //Those item controls with a click listener specified should not
                //receive focus to avoid sending item click events to the list view
                delBtn.setFocusable(false);
            }
            ImageButton searchBtn = (ImageButton) listElem.findViewById(R.id.srchFoodBtn);
            if (searchBtn != null) {
                searchBtn.setOnClickListener(this);
                //Prevent the button receiving focus and sending
                //item click events to the list view
                searchBtn.setFocusable(false);
            }

            TextView notesTV = (TextView) listElem.findViewById(R.id.foodNotesTV);
            if (notesTV != null) {
                //Prevent the notes text view from receiving focus
                notesTV.setFocusable(false);
            }

            return listElem;
        }

        /**
         * Listens for click events on a delete button or a search button to perform
         * the appropriate action.
         * @param v View which has been clicked
         */
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.delFoodBtn) {
                requestDelete(v);
            } else if (id == R.id.srchFoodBtn) {
                requestSearch(v);
            } else {
                Log.e(TAG, "Unknown button pressed");
            }
        }
    }

    /**
     * Deletion has three steps. This method checks the lock and records the index. The count
     * result then picks the confirm or denied dialog. Confirming raises event 18, which calls
     * deleteSelectedFood.
     */
    private void requestDelete(View view) {
        if (isHelpModeOn()) {
            HelpDialog.showHelpFor(R.xml.helptext, FRAGMENT_KEY, "delete_food_button");
            return;
        }
        //Get the list item which initiated this request
        RelativeLayout layout = (RelativeLayout) view.getParent();
        //Get the ID for the selected food and check if it is being edited
        TextView idTV = (TextView) layout.findViewById(R.id.foodID);
        // The hidden id view holds the decimal string written in onEntriesLoaded. Any other text
        // makes parseInt throw NumberFormatException.
        int foodID = Integer.parseInt(idTV.getText().toString());
        // A food open in an editor session cannot be deleted. The request stops here and no count
        // is loaded.
        if (EditorLock.getInstance(getActivity()).isSessionLocked(foodID)) {
            MessageDialogFragment af = new MessageDialogFragment();
            af.setTitleRes(R.string.del_denied_title);
            af.setMessageRes(R.string.del_food_locked);
            af.setPositiveButton(R.string.ok, null);
            af.show(getFragmentManager(), "delete-denied-editing");
            return;
        }

        //Get the food being deleted
        selectedIndex = -1;
        // Search by id rather than row position. If no food matches, selectedIndex stays -1.
        for (int i = 0; i < foods.size(); i++) {
            if (foods.get(i).getId() == foodID) {
                selectedIndex = i;
                break;
            }
        }

        //Check if the food is in use; the food's id is the request id the count comes back with
        loader.loadFoodCount(foodID, foodID);
    }

    /**
     * The food name is sent as "foodingrd". Because the activity starts it, the result goes to the
     * activity's onActivityResult, not to this fragment.
     */
    private void requestSearch(View view) {
        if (isHelpModeOn()) {
            HelpDialog.showHelpFor(R.xml.helptext, FRAGMENT_KEY, "search_food_button");
            return;
        }
        //Get the list item which initiated this request
        RelativeLayout layout = (RelativeLayout) view.getParent();
        //Get the food name for the selected item
        TextView nameTV = (TextView) layout.findViewById(R.id.nameTV);
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("foodingrd", nameTV.getText().toString());
        getActivity().startActivityForResult(intent, 7);
    }

    @Override
    public boolean isHelpModeOn() {
        return helpMode;
    }

    @Override
    public void setHelpMode(boolean m) {
        // This needs rootView, so it may only be called after onCreateView has inflated the
        // layout.
        TextView tv = (TextView) rootView.findViewById(R.id.foodSrchResTV);
        //When help mode is on, show help ontolick
        if (m) {
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HelpDialog.showHelpFor(R.xml.helptext, FRAGMENT_KEY, "results_text");
                }
            });
        } else {
            tv.setOnClickListener(null);
        }
        helpMode = m;
    }

    /**
     * Called from onActivityCreated and again from every onResume. A null id from the loader
     * leaves the previous listenerId in place.
     */
    private void registerListeners() {
        //Ask the loader to invoke this fragment upon food list ready
        String foodListenerId = loader.registerFoodListener(listenerId, this);
        if (foodListenerId == null) {
            Log.e(TAG, "Cannot listen for food loader");
        } else {
            listenerId = foodListenerId;
        }
        String countListenerId = loader.registerFoodCountListener(listenerId, this);
        if (countListenerId == null) {
            Log.e(TAG, "Cannot listen for food count loader");
        } else {
            listenerId = countListenerId;
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // listenerId is restored before onResume runs, so registrations after recreation reuse the
        // saved id.
        if (state != null) {
            listenerId = state.getString(LISTENER_ID_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateView reads these back, and onActivityCreated then reruns the search with them.
        outState.putInt(METHOD_KEY, searchMode);
        outState.putString(KEY_SEARCH_TEXT, searchText);
        outState.putBoolean(HELP_MODE_KEY, isHelpModeOn());
        outState.putString(LISTENER_ID_KEY, listenerId);
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed only when the activity is finishing. On recreation they are kept
        // and reached again through the saved listenerId.
        if (getActivity().isFinishing()) {
            EventSignaller.getInstance(getActivity()).removeListener(listenerId);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewStateRestored(Bundle state) {
        super.onViewStateRestored(state);
        if (state != null) {
            MessageDialogFragment af = (MessageDialogFragment)
                    getFragmentManager().findFragmentByTag(DELETE_CONFIRM_TAG);
            if (af != null) {
                af.dismiss();
            }

        }
    }

    @Override
    public void onPause() {
        // The listener is paused, not removed, so onResume can pick it up again with the same id.
        EventSignaller.getInstance(getActivity()).pauseListener(listenerId);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs first so that listenerId is up to date before the delete listener is added under
        // it.
        registerListeners();
        //Register for food delete requests (event 18) to handle by this fragment
        String deleteListenerId = EventSignaller.getInstance(getActivity()).addListenerWithId(
                EventSignaller.EVENT_DELETE_FOOD, listenerId, new FoodDeleteListener() {
                    @Override
                    public void onDelete() {
                        deleteSelectedFood();
                    }
                });
        if (deleteListenerId == null) {
            Log.e(TAG, "Cannot set delete food event listener");
        } else {
            listenerId = deleteListenerId;
        }
        super.onResume();
    }

    /**
     * Shows help for the list item in help mode, else opens the
     * clicked food for editing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isHelpModeOn()) {
            HelpDialog.showHelpFor(R.xml.helptext, FRAGMENT_KEY, "food_item");
            return;
        }

        // The row's hidden id is parsed and passed as the int extra "foodId". The result goes to
        // the activity.
        TextView foodIDLbl = (TextView) view.findViewById(R.id.foodID);
        //Get the ID for the clicked item
        int foodId = Integer.parseInt(foodIDLbl.getText().toString());
        Intent intent = new Intent(getActivity(), FoodEditActivity.class);
        intent.putExtra("foodId", foodId);
        getActivity().startActivityForResult(intent, 3);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setFoodLoader must be called before this point, because registerListeners and
        // applySearch both use loader.
        registerListeners();
        // The adapter keeps this exact list. onEntriesLoaded clears and refills it in place, so it
        // must never be reassigned.
        itemMaps = new ArrayList<>();
        //Specify mapping between items in the list and this fragment
        adapter = new FoodListAdapter(getActivity(),  itemMaps,
                R.layout.food_list_layout, MAP_KEYS, VIEW_IDS);
        //Get the list view and hook it to the adapter
        ListView lv = (ListView) rootView.findViewById(R.id.foodResultsList);
        lv.setAdapter(adapter);
        //Set this fragment as listener for item events
        lv.setOnItemClickListener(this);
        // Reruns the saved search after recreation. It does nothing when searchText is null.
        applySearch(searchMode, searchText);
    }

    private void deleteSelectedFood() {
        //Get the selected item from the list and delete it
        ContentResolver res = getActivity().getContentResolver();
        // Relies on selectedIndex having been set by the count callback for the food the user
        // confirmed.
        Food food = foods.get(selectedIndex);
        Uri uri = FoodLogProvider.FOOD_URI;
        // For example, food id 42 gives FOOD_URI with "/42" appended.
        uri = ContentUris.withAppendedId(uri, food.getId());
        // The delete returns the number of rows removed. If it is 0, both lists stay unchanged and
        // an error dialog is shown.
        int rows = res.delete(uri, null, null);
        if (rows > 0) {
            //Remove the selected food and refresh
            foods.remove(selectedIndex);
            itemMaps.remove(selectedIndex);
            adapter.notifyDataSetChanged();
            selectedIndex = -1;
            Toast toast = Toast.makeText(getActivity(), getString(R.string.food_deleted_msg),
                    Toast.LENGTH_SHORT);
            toast.show();
            //Inform listeners of the change
            listener.onFoodListChanged();
        } else {
            Log.e(TAG, "Failed to delete rows from " + FoodLogProvider.FOOD_URI);
            new MessageDialogFragment().setMessageRes(R.string.food_del_failed_msg)
                    .setPositiveButton(R.string.ok, null).show(getFragmentManager(),
                    "food-del-failed");
        }
    }

    private void showDeleteDenied(String foodName, int count) {
        //Show a permanent message dialog notifying food is in use
        MessageDialogFragment af = new MessageDialogFragment();
        // The food name is the first format argument and the usage count is the second.
        af.setMessage(String.format(getString(R.string.cant_del_food), foodName, count))
                .setPositiveButton(R.string.ok, null);
        af.show(getFragmentManager(), DELETE_DENIED_USED_TAG);
    }

    private void showDeleteConfirm(String food) {
        MessageDialogFragment af = new MessageDialogFragment();
        //Show a permanent dialog message to double-confirm
        af.setMessage(String.format(getString(R.string.del_food_confirm), food))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Share with listeners a delete food request
                EventSignaller.getInstance(getActivity()).notifyListeners(
                        EventSignaller.EVENT_DELETE_FOOD, null);
            }
        }).setNegativeButton(R.string.cancel, null);
        af.show(getFragmentManager(), DELETE_CONFIRM_TAG);
    }


    /**
     * Sets the loader used to fetch foods and food counts for this fragment
     * @param loader Loader to use
     */
    public void setFoodLoader(EntryDataLoader loader) {
        this.loader = loader;
    }

    /**
     * Populate the foods list view with items provided in the array list.
     * @param result Loaded foods
     */
    @Override
    public void onEntriesLoaded(EntryDataLoader.FoodListener.FoodResult result) {
        // Sorted in place with case-sensitive compareTo, so "Zucchini" comes before "apple". Every
        // name must be non-null.
        foods = result.foods;
        //Sort food list based on display text
        Collections.sort(foods, new Comparator<Food>() {
            @Override
            public int compare(Food lhs, Food rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        //Make the results part visible if it is hidden
        LinearLayout srchResLayout = (LinearLayout) rootView.findViewById(R.id.resTVLayout);
        // The results panel is shown once, but the slide animation runs on every load.
        if (srchResLayout.getVisibility() != View.VISIBLE) {
            srchResLayout.setVisibility(View.VISIBLE);
        }

        //Animate the results part
        ObjectAnimator slideUpAnim = (ObjectAnimator) AnimatorInflater.loadAnimator(
                getActivity(), R.animator.search_update_anim);
        slideUpAnim.setTarget(srchResLayout);
        slideUpAnim.start();

        TextView srchTV = (TextView) rootView.findViewById(R.id.foodSrchResTV);
        //Display number of search results
        srchTV.setText(String.format(
                getResources().getQuantityString(R.plurals.foods_found, foods.size()),
                foods.size()));

        //Add the fetched data to the list
        itemMaps.clear();
        // The rows are rebuilt in sorted order, so itemMaps index i matches foods index i.
        for (Food food : foods) {
            HashMap<String, String> itemMap = new HashMap<>();
            //Add values to the list item that will correspond to the
            //key at the same index in the string array
            itemMap.put(MAP_KEYS[0], food.getName());
            itemMap.put(MAP_KEYS[1], food.getNotes());
            // Stored as a decimal string so the row can show it, then parsed back with parseInt on
            // click or delete.
            itemMap.put(MAP_KEYS[2], Integer.toString(food.getId()));
            itemMaps.add(itemMap);
        }

        //Refresh the list to display retrieved items
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_food_list, container, false);
        if (savedInstanceState != null) {
            // This state is restored before onActivityCreated calls applySearch with it.
            // setHelpMode needs the inflated rootView.
            searchMode = savedInstanceState.getInt(METHOD_KEY);
            searchText = savedInstanceState.getString(KEY_SEARCH_TEXT);
            setHelpMode(savedInstanceState.getBoolean(HELP_MODE_KEY, false));
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        //The hosting activity must listen for food list changes
        try {
            // The host activity must implement FoodListChangeListener. Otherwise attaching fails
            // with a ClassCastException.
            listener = (FoodListChangeListener) context;
        } catch (ClassCastException ce) {
            Log.e(TAG, "Activity does not implement OnFoodListChanged", ce);
            throw new ClassCastException("Activity must implement OnFoodListChanged");
        }
        super.onAttach(context);
    }

    public void applySearch(int property, String search) {
        // The mode and text are stored even when the text is null, so they are saved and rerun
        // later.
        searchMode = property;
        searchText = search;
        if (searchText != null) {
            if (property == MODE_EXACT) {
                loader.loadFoodsByName(0, search);
            } else if (property == MODE_CONTAINS) {
                ArrayList<String> ingredients = new ArrayList<>();
                // For example, "egg" becomes "%egg%" and is sent as the only ingredient.
                ingredients.add("%" + searchText + "%");
                loader.loadFoodsByIngredients(0, ingredients);
            } else {
                loader.loadFoodsByNotes(0, search);
            }
        }
    }


    @Override
    public void onEntriesLoaded(EntryDataLoader.FoodCountListener.FoodCountResult result) {
        final int total = result.total;
        // The food is found again by the id the count carries, since the list may have been
        // reloaded or this fragment re-created since requestDelete. A food no longer listed gets
        // no dialog. The name is read now, before posting.
        selectedIndex = -1;
        for (int i = 0; foods != null && i < foods.size(); i++) {
            if (foods.get(i).getId() == result.count) {
                selectedIndex = i;
            }
        }
        if (selectedIndex < 0) {
            return;
        }
        final String name = foods.get(selectedIndex).getNameOrEmpty();
        // A total of 0 means the food is unused and can be deleted after confirmation. Any other
        // total shows the usage count instead.
        if (total == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showDeleteConfirm(name);
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showDeleteDenied(name, total);
                }
            });
        }
    }
}
