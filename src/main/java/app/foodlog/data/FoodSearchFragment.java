package app.foodlog.data;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.veltato.foodlog.FoodTextView;
import com.veltato.foodlog.R;

import app.messagedialog.MessageDialogFragment;

/**
 * Fragment to allow user enter food name, food ingredient
 * or notes to search for food items.
 *
 */
public class FoodSearchFragment extends Fragment implements View.OnClickListener, HelpModeListener{
    public static final String TAG = "FoodSrchFrag";
    public static final String FRAGMENT_KEY = "food_search_fragment";
    public static final String HELP_MODE_KEY = "helpmode";
    public static final String LOOKUP_MODE_KEY = "lookupmode";
    public static final String SEARCH_TYPE_KEY = "srchType";
    public static final String SEARCH_STRING_KEY = "srchStr";
    public static final String FTV_MODE_KEY = "ftv_mode";
    public FoodSearchOperations listener = null;
    public View rootView;
    public boolean helpMode = false;
    /**
     * 0 means no criterion is chosen, and performSearch refuses to search. Otherwise it holds one
     * of the FoodSearchOperations MODE_ values.
     */
    public int searchType = 0;
    /**
     * True when the arguments fixed the criterion and text, which locks the radio buttons and the
     * text field.
     */
    public boolean restoredFromArgs = false;


    /**
     * Interface that requests an activity to search on behalf of the user
     * for entries that match a search criterion
     */
    public interface  FoodSearchOperations {
        /** Option to search for foods by name */
        final int MODE_NAME = 1;
        /** Option to search for all foods containing text as one of their ingredients */
        final int MODE_INGREDIENT = 2;
        /** Option to search for all foods containing text in their notes */
        final int MODE_NOTES = 3;
        /**
         * Search for any foods matching the supplied text exactly
         * @param text Text to perform the search with
         */
        void searchByName(String text);

        /**
         * Search for any foods having the supplied text as an ingredient
         * @param text Text to perform the search with
         */
        void searchByIngredient(String text);

        /**
         * Search for all foods having the supplied text in their notes field
         * @param text Text to perform the search with
         */
        void searchByNotes(String text);
    }

    /**
     * In help mode, each control shows its help topic instead of changing the criterion or
     * searching.
     */
    @Override
    public void onClick(View view) {
        //Determine the criteria and update the edit text appropriately
        switch (view.getId()) {
            case R.id.ingrdRdBtn:
                if (isHelpModeOn()) {
                    HelpDialog.showHelpFor(R.xml.helptext, FRAGMENT_KEY, "ingrd_name_radiobutton");
                    break;
                }
                ((FoodTextView) rootView.findViewById(R.id.foodSrchText))
                        .setMode(FoodTextView.MODE_SEARCH);
                searchType = FoodSearchOperations.MODE_INGREDIENT;
                break;
            case R.id.nameRdBtn:
                if (isHelpModeOn()) {
                    HelpDialog.showHelpFor(R.xml.helptext, FRAGMENT_KEY, "food_name_radiobutton");
                    break;
                }
                ((FoodTextView) rootView.findViewById(R.id.foodSrchText))
                        .setMode(FoodTextView.MODE_DEFAULT);
                searchType = FoodSearchOperations.MODE_NAME;
                break;
            case R.id.notesRdBtn:
                if (isHelpModeOn()) {
                    HelpDialog.showHelpFor(R.xml.helptext, FRAGMENT_KEY, "notes_radiobutton");
                    break;
                }
                ((FoodTextView) rootView.findViewById(R.id.foodSrchText)).setMode(FoodTextView.MODE_OFF);
                searchType = FoodSearchOperations.MODE_NOTES;
                break;
            case R.id.srchFoodsBtn:
                if (isHelpModeOn()) {
                    HelpDialog.showHelpFor(R.xml.helptext, FRAGMENT_KEY, "search_button");
                    break;
                }
                performSearch();

        }
    }

    private void performSearch() {
        //Get the search text, check it is not empty and
        //inform the listener of the search request, if valid
        FoodTextView srchText = (FoodTextView) rootView.findViewById(R.id.foodSrchText);
        // Surrounding whitespace is dropped: "  egg " becomes "egg", and whitespace-only input
        // becomes "" and is rejected.
        String srchStr = srchText.getText().toString().trim();
        // The keyboard is hidden even when the search is rejected.
        AppUtil.hideKeyboard(getActivity());
        // A missing criterion is reported before empty text.
        if (searchType == 0) {
            //Inform user when no search criterion has been specified
            MessageDialogFragment af = new MessageDialogFragment();
            af.setTitleRes(R.string.invalid_search);
            af.setMessageRes(R.string.choose_food_srch_crit);
            af.setPositiveButton(R.string.ok, null);
            af.show(getFragmentManager(), "food-search-error");
        } else if (srchStr.equals("")) {
            MessageDialogFragment af = new MessageDialogFragment();
            af.setTitleRes(R.string.invalid_search);
            af.setMessageRes(R.string.no_criteria);
            af.setPositiveButton(R.string.ok, null);
            af.show(getFragmentManager(), "food-search-error");
        } else if (searchType == FoodSearchOperations.MODE_NAME) {
            //Tell activity to invoke food list fragment and request search by name
            listener.searchByName(srchStr);
        } else if (searchType == FoodSearchOperations.MODE_INGREDIENT) {
            //Tell activity to invoke food list fragment and request search by ingredient
            listener.searchByIngredient(srchStr);
        } else {
            //Tell activity to invoke food list fragment and request search by text
            listener.searchByNotes(srchStr);
        }
    }

    /**
     * This applies only when the arguments hold both a type other than -1 and non-null text.
     * Otherwise nothing changes and false is returned.
     */
    private boolean restoreSearchArgs() {
        Bundle args = getArguments();
        if (args != null) {
            int srchType = args.getInt(SEARCH_TYPE_KEY, -1);
            String srchText = args.getString(SEARCH_STRING_KEY, null);
            if (srchType != -1 && srchText != null) {
                RadioButton nameRdBtn = (RadioButton) rootView.findViewById(R.id.nameRdBtn);
                // The listeners are set here because this also runs from setHelpMode. performClick
                // needs them to reach onClick.
                nameRdBtn.setOnClickListener(this);
                RadioButton ingrdRdBtn = (RadioButton) rootView.findViewById(R.id.ingrdRdBtn);
                ingrdRdBtn.setOnClickListener(this);
                RadioButton notesRdBtn = (RadioButton) rootView.findViewById(R.id.notesRdBtn);
                notesRdBtn.setOnClickListener(this);

                FoodTextView srchView = (FoodTextView) rootView.findViewById(R.id.foodSrchText);
                //Select criterion type and disable other criterion
                if (srchType == FoodSearchOperations.MODE_NAME) {
                    // performClick runs onClick, which sets searchType and the text view mode the
                    // same way a user tap does. Any type other than 1 or 2 selects notes.
                    nameRdBtn.performClick();
                    ingrdRdBtn.setEnabled(false);
                    notesRdBtn.setEnabled(false);
                } else if (srchType == FoodSearchOperations.MODE_INGREDIENT) {
                    ingrdRdBtn.performClick();
                    nameRdBtn.setEnabled(false);
                    notesRdBtn.setEnabled(false);
                } else {
                    notesRdBtn.performClick();
                    nameRdBtn.setEnabled(false);
                    ingrdRdBtn.setEnabled(false);
                }
                //Set the search value to search for
                srchView.setText(srchText);
                // The text stays read-only while the fragment is locked to its arguments.
                srchView.setEnabled(false);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The text view mode and criterion are saved separately because their values differ for
        // notes, where mode 0 goes with type 3.
        outState.putInt(FTV_MODE_KEY, ((FoodTextView) rootView.findViewById(R.id.foodSrchText)).getMode());
        outState.putBoolean(HELP_MODE_KEY, isHelpModeOn());
        outState.putInt(LOOKUP_MODE_KEY, searchType);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean isHelpModeOn() {
        return helpMode;
    }

    /**
     * The help flag is stored first. Turning help on unlocks controls locked by the arguments, so
     * taps on them can reach their help.
     */
    @Override
    public void setHelpMode(boolean m) {
        helpMode = m;
        FoodTextView tv = (FoodTextView) rootView.findViewById(R.id.foodSrchText);
        RadioButton nameRdBtn, ingdRdBtn, notesRdBtn;
        if (m) {
            if (restoredFromArgs) {
                nameRdBtn = (RadioButton) rootView.findViewById(R.id.nameRdBtn);
                nameRdBtn.setEnabled(true);
                ingdRdBtn = (RadioButton) rootView.findViewById(R.id.ingrdRdBtn);
                ingdRdBtn.setEnabled(true);
                notesRdBtn = (RadioButton) rootView.findViewById(R.id.notesRdBtn);
                notesRdBtn.setEnabled(true);
                tv.setEnabled(true);
            }
            // With focus disabled, a tap fires the click listener and shows help instead of
            // starting text entry.
            tv.setFocusable(false);
            tv.setMode(FoodTextView.MODE_OFF);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HelpDialog.showHelpFor(R.xml.helptext, FRAGMENT_KEY, "food_name_text");
                }
            });
        } else {
            // Leaving help mode reapplies the arguments, which relocks the controls and reselects
            // the criterion.
            if (restoredFromArgs) {
                restoreSearchArgs();
            } else {
                //Assign appropriate properties to text field
                tv.setOnClickListener(null);
                tv.setFocusableInTouchMode(true);
                if (searchType > 0) {
                    if (searchType == FoodSearchOperations.MODE_NAME) {
                        // The applyMode values 1, 2 and 0 match the modes set by onClick for name,
                        // ingredient and notes.
                        tv.applyMode(FoodTextView.MODE_DEFAULT, false);
                        RadioButton rb = (RadioButton) rootView.findViewById(R.id.nameRdBtn);
                        rb.setChecked(true);
                    } else if (searchType == FoodSearchOperations.MODE_INGREDIENT) {
                        tv.applyMode(FoodTextView.MODE_SEARCH, false);
                        RadioButton ingd = (RadioButton) rootView.findViewById(R.id.ingrdRdBtn);
                        ingd.setChecked(true);
                    } else if (searchType == FoodSearchOperations.MODE_NOTES) {
                        tv.applyMode(FoodTextView.MODE_OFF, false);
                        RadioButton rb = (RadioButton) rootView.findViewById(R.id.notesRdBtn);
                        rb.setChecked(true);
                    }
                } else {
                    // When no criterion is chosen, the first checked radio button found is
                    // cleared.
                    RadioButton rb = (RadioButton) rootView.findViewById(R.id.nameRdBtn);
                    if (rb.isChecked()) {
                        rb.setChecked(false);
                    } else {
                        rb = (RadioButton) rootView.findViewById(R.id.ingrdRdBtn);
                        if (rb.isChecked()) {
                            rb.setChecked(false);
                        } else {
                            rb = (RadioButton) rootView.findViewById(R.id.notesRdBtn);
                            if (rb.isChecked()) {
                                rb.setChecked(false);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement FoodSearchOperations. The original
            // ClassCastException is logged and rethrown.
            listener = (FoodSearchOperations) context;
        } catch (ClassCastException cce) {
            Log.e(TAG, "Activity does not implement FoodSearchOperations");
            throw cce;
        }
    }

    /**
     * Creates a view for this fragment. The layout for this fragment
     * will be give as the view at the root of the created view.
     * @param inflater Inflater to use to inflate layout
     * @param container Container view to place this fragment in

     * @param savedInstanceState In case of re-creating a view, restore
     *           last settings for this fragment
     * @return View containing this fragment's layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.fragment_foodsearch, container, false);

        final ImageButton srchBtn = (ImageButton) rootView.findViewById(R.id.srchFoodsBtn);
        srchBtn.setOnClickListener(this);
        RadioButton rb = (RadioButton) rootView.findViewById(R.id.nameRdBtn);
        rb.setOnClickListener(this);
        rb = (RadioButton) rootView.findViewById(R.id.ingrdRdBtn);
        rb.setOnClickListener(this);
        rb = (RadioButton) rootView.findViewById(R.id.notesRdBtn);
        rb.setOnClickListener(this);
        final FoodTextView srchText = (FoodTextView) rootView.findViewById(R.id.foodSrchText);
        srchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        srchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ((ImageButton) rootView.findViewById(R.id.srchFoodsBtn)).performClick();
                    return true;
                }
                return false;
            }
        });
        //Set initial properties for the search text view
        restoredFromArgs = restoreSearchArgs();
        if (!restoredFromArgs) {
            if (savedInstanceState != null) {
                srchText.setMode(savedInstanceState.getInt(FTV_MODE_KEY, FoodTextView.MODE_OFF));
                searchType = savedInstanceState.getInt(LOOKUP_MODE_KEY, 0);
                setHelpMode(savedInstanceState.getBoolean(HELP_MODE_KEY, false));
            } else {
                srchText.setMode(FoodTextView.MODE_OFF);
            }
        } else {
            if (savedInstanceState != null && savedInstanceState.getBoolean(HELP_MODE_KEY, false)) {
                setHelpMode(true);
            } else {
                // A fragment restored from arguments searches at once, including on recreation,
                // unless it was saved in help mode.
                performSearch();
            }
        }
        return rootView;
    }

}
