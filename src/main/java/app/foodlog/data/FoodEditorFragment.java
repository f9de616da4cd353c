/*
 * Edits one food record: its name, notes, optional calorie count and a table of ingredient rows,
 * each with its own notes. onAttach reads an id or a name argument, and onActivityCreated calls
 * loadFoodFromState, which either asks the EntryDataLoader for the food (results arrive in
 * onEntriesLoaded) or builds an empty Food; refreshEditor then takes the EditorLock for stored
 * foods, decides read-only mode and fills the views. Saving runs requestSave, then
 * checkNameAndSave, which queries foods by name; the EVENT_NAME_CHECK branch of onEntriesLoaded
 * either shows a name-conflict dialog or calls saveFood. Events from dialogs (edit another food,
 * revert the name, rename an ingredient) come back through EventSignaller listeners that onResume
 * registers under one shared listenerId. Row contents, flags and the context-menu row survive
 * recreation through onSaveInstanceState and restoreUIState.
 */
package app.foodlog.data;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.messagedialog.MessageDialogFragment;

import com.veltato.foodlog.FoodLogProvider;
import com.veltato.foodlog.FoodTextView;
import com.veltato.foodlog.FoodsActivity;
import com.veltato.foodlog.R;
import com.veltato.foodlog.SearchActivity;

import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Receives loader results as a FoodListener, button clicks as a click listener, and help-mode
 * switches as a HelpModeListener, which turn taps into help pages.
 */
public class FoodEditorFragment extends Fragment
    implements EntryDataLoader.FoodListener, View.OnClickListener, HelpModeListener {
  /**
   * onAttach reads this id argument first and looks at ARG_FOOD_NAME only when no id is given; a
   * name argument also keeps the name field locked in refreshEditor and setHelpMode.
   */
  public static final String ARG_FOOD_ID = "food_id";
  public static final String ARG_FOOD_NAME = "food_name";
  public static final String TAG = "FoodEditorFrag";
  /**
   * Request codes passed to the loader as the result position and switched on in onEntriesLoaded:
   * the two load codes rebuild the editor, and EVENT_NAME_CHECK decides whether a save may go
   * ahead.
   */
  public static final int EVENT_FOOD_SELECTED = 1;
  public static final int EVENT_FOOD_NEW = 2;
  public static final int EVENT_NAME_CHECK = 3;
  /**
   * Bundle keys written by onSaveInstanceState and read back by onCreate, loadFoodFromState,
   * refreshEditor and restoreUIState.
   */
  public static final String KEY_CTX_INGRD_INDEX = "ctxIngrdIdx";
  public static final String KEY_ENABLED = "enabled";
  public static final String KEY_FOOD_ID = "foodId";
  public static final String KEY_FOOD_NAME = "foodName";
  public static final String KEY_HELP_MODE = "helpmode";
  public static final String KEY_INGRD_LIST = "ingrdList";
  public static final String KEY_INGRD_NOTES = "ingrdNotes";
  public static final String KEY_LISTENER_ID = "listenerId";
  public static final String KEY_MODIFIED = "modified";
  public static final String KEY_READ_ONLY = "readonly";
  public static final String KEY_RENAMED = "renamed";
  public static final String HELP_PAGE = "food_editor";
  public static final String HELP_KEY_READ_ONLY_MODE = "read_only_mode";
  /**
   * Dialog tags, so that refreshEditor can find a dialog that is still showing after recreation
   * and either keep it or rebuild it.
   */
  public static final String DIALOG_RENAME = "rename";
  public static final String DIALOG_NAME_CONFLICT = "name-conflict-error";
  public static final String DIALOG_READ_ONLY = "read-only";
  /**
   * Set in onCreateView; every view lookup in this class goes through it, so none of the view
   * methods may run before onCreateView.
   */
  public View rootView;
  /**
   * Zero means a new food that is not yet in the database, and loadFoodFromState then skips the
   * query; it is updated from each loaded food.
   */
  public int foodId;
  /**
   * Name from ARG_FOOD_NAME; onEntriesLoaded applies it to a new Food when no stored food matches
   * and then clears it, so it affects only the first load.
   */
  public String pendingFoodName;
  /**
   * Must be supplied through setFoodLoader before onActivityCreated, which registers with it and
   * starts the first query.
   */
  public EntryDataLoader foodLoader;
  /**
   * One watcher is shared by the name, notes, calorie and new-ingredient fields. The isResumed
   * check ignores text set before the fragment resumes, such as the fills done by refreshEditor
   * during onActivityCreated.
   */
  public TextWatcher changeWatcher = new TextWatcher() {
    public void afterTextChanged(Editable s) {
      if (!modified && isResumed()) {
        modified = true;
      }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
  };
  /**
   * Null until loadFoodFromState or onEntriesLoaded assigns a loaded or new Food.
   */
  public Food food = null;
  /**
   * True from requestSave until the name check saves, or until a save failure, a name revert or
   * applyFood clears it; a focus-loss name check with this false never saves.
   */
  public boolean savePending = false;
  /**
   * Held from onActivityCreated until refreshEditor has used it, then set back to null so later
   * reloads start fresh.
   */
  public Bundle savedState = null;
  /**
   * Dialogs are posted through this handler so that they are shown after the current callback
   * returns.
   */
  public Handler handler = new Handler();
  public boolean modified = false;
  public boolean renamed = false;
  public boolean helpMode = false;
  /**
   * Non-null only while help mode is on; it is indexed by table child index (0 unused) and records
   * which ingredient views were not editable before help mode changed their mode.
   */
  public boolean[] ingrdNotEditable = null;
  /**
   * Null until the first registration; after that each listener registration reuses it and stores
   * the id returned.
   */
  public String listenerId = null;
  /**
   * Ingredient view whose context menu was opened last; paste, rename and the two searches act on
   * it, and onSaveInstanceState stores its row index.
   */
  public View contextView = null;
  // Read-only state is unknown until the food is loaded.
  public TriState readOnlyState = TriState.UNSET;
  /**
   * Returning false leaves the default handling of the keyboard action in place for ingredient
   * notes.
   */
  public TextView.OnEditorActionListener editorActionListener =
      new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          return false;
        }
      };

  /**
   * Compares every pair of ingredient rows (index 0 is skipped), ignoring case and surrounding
   * spaces, and returns the trimmed text of the earlier row. For example, rows "Salt", "sugar", "
   * salt " return "Salt". Empty rows are skipped as the first of a pair, and an empty row can
   * never equal a non-empty one, so blank rows never count as duplicates.
   */
  private String findDuplicateIngredient() {
    TableLayout table = (TableLayout) rootView.findViewById(R.id.ingrdTable);
    for (int current = 1; current < table.getChildCount(); current++) {
      TableRow currentRow = (TableRow) table.getChildAt(current);
      FoodTextView currentTxt = (FoodTextView) currentRow.getChildAt(0);
      String currentIngred = currentTxt.getText().toString().trim();
      if (currentIngred.length() == 0) {
        continue;
      }
      for (int check = current + 1; check < table.getChildCount(); check++) {
        TableRow checkRow = (TableRow) table.getChildAt(check);
        FoodTextView checkTxt = (FoodTextView) checkRow.getChildAt(0);
        String checkIngred = checkTxt.getText().toString().trim();
        if (checkIngred.equalsIgnoreCase(currentIngred)) {
          return currentIngred;
        }
      }
    }
    return null;
  }

  /**
   * Called by requestSave and whenever the name field loses focus. A non-empty name starts an
   * asynchronous query whose answer reaches onEntriesLoaded as EVENT_NAME_CHECK. An empty name
   * reports an error only when a save was requested, so losing focus on an empty name stays
   * silent.
   */
  private void checkNameAndSave() {
    if (isResumed() == false) {
      // Fragment no longer attached; nothing to check.
      return;
    }
    EditText nameET = (EditText) rootView.findViewById(R.id.nameET);
    String foodName = nameET.getText().toString().trim();
    if (foodName.length() > 0) {
      foodLoader.loadFoodsByName(EVENT_NAME_CHECK, foodName);
    } else {
      // We can't save food with no name.
      if (savePending) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitleRes(R.string.save_failed_title)
            .setMessageRes(R.string.save_error_no_name)
            .setPositiveButton(R.string.ok, null)
            .show(getFragmentManager(), "no-title-error");
        savePending = false;
      }
    }
  }

  /**
   * True when the fragment was created with a non-null name argument; the name field is then kept
   * read-only.
   */
  private boolean hasFoodNameArgument() {
    final Bundle argBundle = getArguments();
    return (argBundle != null && argBundle.getString(ARG_FOOD_NAME) != null);
  }

  /**
   * A foodId saved in the state takes precedence over the one from the arguments. Then a pending
   * name wins over an id, an id above zero starts an id query, and anything else builds an empty
   * Food and refreshes at once. applyFood also calls this after it sets foodId to another food.
   */
  private void loadFoodFromState() {
    if (savedState != null) {
      foodId = savedState.getInt(KEY_FOOD_ID, 0);
    }
    if (pendingFoodName != null) {
      // Search for food by name.
      foodLoader.requestFoodDetailByName(EVENT_FOOD_NEW, pendingFoodName);
    } else {
      if (foodId > 0) {
        // Asynch query for a food.  Call to onEntriesLoaded will set up
        // the editor.
        foodLoader.loadFoodsById(EVENT_FOOD_SELECTED, foodId);
      } else {
        // New food; no query needed.
        food = new Food();
        refreshEditor();
      }
    }
  }

  /**
   * Runs on EVENT_RENAME_FOOD, which is sent when the name-conflict dialog is cancelled; it puts
   * the loaded food's name back so the conflicting text is gone.
   */
  private void restoreNameField() {
    EditText nameET = (EditText) rootView.findViewById(R.id.nameET);
    nameET.setText(food.getName());
    nameET.requestFocus();
    // Cancel any pending save.
    savePending = false;
  }

  /**
   * Returning false for an empty name leaves the long press unconsumed, so the field's default
   * long-press handling still runs; a non-empty name opens SearchActivity with it.
   */
  private boolean handleNameLongPress() {
    if (isHelpModeOn()) {
      HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "name_long_press");
      return true;
    }
    EditText nameEditText = (EditText) rootView.findViewById(R.id.nameET);
    String foodName = nameEditText.getText().toString().trim();
    if (foodName.equals("")) {
      return false;
    }
    Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
    searchIntent.putExtra("foodingrd", foodName);
    getActivity().startActivity(searchIntent);
    return true;
  }

  /**
   * Only the first clip item is used, and only text. With no selection the text goes in at the
   * cursor; otherwise it replaces the selection. For example, "apple" with characters 1 to 3
   * selected and "XY" on the clipboard becomes "aXYle".
   */
  private void pasteFromClipboard() {
    ClipboardManager clipboard =
        (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    int selectionStart;
    int selectionEnd;
    Editable editable;
    try {
      ClipData clip = clipboard.getPrimaryClip();
      if (clip != null) {
        ClipData.Item item = clip.getItemAt(0);
        CharSequence clipText = item.getText();
        if ((clipText != null) && (contextView != null)) {
          // Clipboard data is text.  See if there's a selection in
          // the contextView.
          AutoCompleteTextView target = (FoodTextView) contextView;
          selectionStart = target.getSelectionStart();
          selectionEnd = target.getSelectionEnd();
          editable = target.getEditableText();
          if (selectionStart == selectionEnd) {
            // Just paste at the current location.
            editable.insert(selectionStart, clipText);
          } else {
            // Replace the selected text with the clipboard text.
            editable.replace(selectionStart, selectionEnd, clipText);
          }
        }
      }
    } catch (NullPointerException e) {
      // Any of the clipboard or view lookups above may throw.
      Log.w(TAG, "Null pointer caught while trying to paste.");
    }
  }

  /**
   * In help mode this shows help instead of renaming, and in read-only mode it does nothing. The
   * dialog shows the contextView text as the old name, with input turned off, and a field for the
   * new name. The Rename button does not change anything itself: it sends EVENT_RENAME_INGREDIENT,
   * and the listener from onResume hands the rename to onIngredientRenamed.
   */
  private void showRenameDialog() {
    if (isHelpModeOn()) {
      if (readOnlyState.isTrue()) {
        HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE,
            HELP_KEY_READ_ONLY_MODE);
      } else {
        HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE,
            "ingrd_rename");
      }
      return;
    }
    // Can't rename ingredients when in read-only mode.
    if (readOnlyState.isTrue()) {
      return;
    }
    LayoutInflater inflater = getLayoutInflater();
    View dialogLayout = inflater.inflate(R.layout.dialog_rename, null);
    final EditText oldETV = (EditText) dialogLayout.findViewById(R.id.oldNameET);
    // contextView must already be set, either by onCreateContextMenu or by restoreUIState.
    oldETV.setText(((FoodTextView)contextView).getText());
    oldETV.setInputType(InputType.TYPE_NULL);
    final EditText newETV = (EditText) dialogLayout.findViewById(R.id.newNameET);
    newETV.requestFocus();
    MessageDialogFragment dialog = new MessageDialogFragment();
    dialog.setTitleRes(R.string.rename_title)
        .setCustomView(dialogLayout)
        .setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            IngredientRenameListener.IngredientRename rename =
                new IngredientRenameListener.IngredientRename();
            rename.oldName = oldETV.getText().toString();
            rename.newName = newETV.getText().toString();
            // The rename itself is done by the rename-ingredient
            // event listener.
            EventSignaller signaller =
                EventSignaller.getInstance(getActivity());
            // Event 17 matches the listener registered in onResume, which passes the rename to
            // onIngredientRenamed.
            signaller.notifyListeners(EventSignaller.EVENT_RENAME_INGREDIENT, rename);
          }
        })
        .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
        .show(getFragmentManager(), DIALOG_RENAME);
  }

  /**
   * Called by refreshEditor after the rows have been rebuilt from food, so that the table matches
   * the saved state.
   */
  private void restoreUIState() {
    TableLayout table = (TableLayout) rootView.findViewById(R.id.ingrdTable);
    ArrayList<String> ingrdList = savedState.getStringArrayList(KEY_INGRD_LIST);
    ArrayList<String> ingrdNotes = savedState.getStringArrayList(KEY_INGRD_NOTES);
    boolean[] enabled = savedState.getBooleanArray(KEY_ENABLED);
    // First pass, walking backward so that removeViewAt does not shift rows not yet visited: a
    // loaded row whose text is missing from the saved list was deleted before recreation, so it
    // leaves both the table and food.
    for (int current = table.getChildCount() - 1; current > 0; current--) {
      TableRow currentRow = (TableRow) table.getChildAt(current);
      FoodTextView currentTxt = (FoodTextView) currentRow.getChildAt(0);
      String current_ingrd = currentTxt.getText().toString().trim();
      boolean found = false;
      for (String check_ingrd : ingrdList) {
        if (current_ingrd.equalsIgnoreCase(check_ingrd)) {
          found = true;
          break;
        }
      }
      if (found == false) {
        table.removeViewAt(current);
        food.removeIngredient(current_ingrd);
      }
    }
    // Second pass: saved rows flagged enabled were unsaved new rows and are appended again.
    // Disabled ones are expected at table index current + 1, which holds while new rows come after
    // the loaded ones as addIngredientRow appends them; if the text does not match, the notes are
    // not restored. Example: loaded A and B, saved [A, X] with enabled [false, true]: B is
    // removed, A gets its notes, X is appended.
    for (int current = 0; current < ingrdList.size(); current++) {
      if (enabled[current]) {
        addIngredientRow(0, ingrdList.get(current), ingrdNotes.get(current));
      } else {
        TableRow curRow = (TableRow) table.getChildAt(current + 1);
        FoodTextView curTxt = (FoodTextView) curRow.getChildAt(0);
        if (!curTxt.getText().toString().equals(ingrdList.get(current))) {
          Log.e(TAG, "restoreUIState - ingredient table mismatch");
        } else {
          EditText curNotes = (EditText) curRow.getChildAt(1);
          curNotes.setText(ingrdNotes.get(current));
        }
      }
    }
    // Index 0 is never an ingredient row, so 0 (also the default) means no context row was saved.
    int contextIndex = savedState.getInt(KEY_CTX_INGRD_INDEX, 0);
    if (contextIndex > 0) {
      contextView = ((TableRow) table.getChildAt(contextIndex)).getChildAt(0);
    } else {
      contextView = null;
    }
    // Restored last because the addIngredientRow calls above set modified to true; this puts back
    // the value from before recreation.
    modified = savedState.getBoolean(KEY_MODIFIED);
    renamed = savedState.getBoolean(KEY_RENAMED);
  }

  /**
   * Copies the fields into food and saves it, then finishes getActivity() whether or not the save succeeded.
   * Only a successful save reports a result through setSavedResult.
   */
  private void saveFood() {
    // Cleared first so that a failed or aborted save does not leave a save waiting for the next
    // name check.
    savePending = false;
    // Set up main food fields.
    EditText nameText = (EditText) rootView.findViewById(R.id.nameET);
    food.setName(nameText.getText().toString().trim());
    EditText notes = (EditText) rootView.findViewById(R.id.notesET);
    food.setNotes(notes.getText().toString().trim());
    // Calories count only when the trimmed text parses as an int. For example, "250" stores 250
    // and enables it, while "" or "abc" leaves the stored value alone and marks calories disabled.
    boolean caloriesEnabled = false;
    EditText calorieET = (EditText) rootView.findViewById(R.id.calET);
    String calString = calorieET.getText().toString().trim();
    if (calString.length() != 0) {
      try {
        int calories = Integer.parseInt(calString);
        food.setCalories(calories);
        caloriesEnabled = true;
      } catch (NumberFormatException e) {
        // Calories stay disabled.
      }
    }
    food.setCaloriesEnabled(caloriesEnabled);
    // Pick up ingredients and notes.
    TableLayout ingrdTable = (TableLayout) rootView.findViewById(R.id.ingrdTable);
    // Rows with an empty ingredient and empty notes are skipped; a row with notes but no
    // ingredient stops the save. Every non-empty row is added to food as a new HelpEntry built
    // from the row's text and notes.
    for (int currentRow = 1; currentRow < ingrdTable.getChildCount(); currentRow++) {
      TableRow row = (TableRow) ingrdTable.getChildAt(currentRow);
      FoodTextView ftv = (FoodTextView) row.getChildAt(0);
      String ingredName = ftv.getText().toString().trim();
      EditText ingrdNotesET = (EditText) row.getChildAt(1);
      String notesText = ingrdNotesET.getText().toString().trim();
      if (ingredName.length() == 0) {
        // An ingredient is required; don't allow notes to be saved
        // unless the ingredient specified is non-empty.
        if (notesText.length() != 0) {
          // The table index is the 1-based ingredient position because of the header row, so the
          // third ingredient reports 3. Returning here saves nothing and does not finish. The new
          // ingredients already added leave the food again, so a row deleted or renamed before
          // the next save is not stored.
          if (food.getIngredients() != null) {
            for (Iterator<HelpEntry> it = food.getIngredients().iterator(); it.hasNext(); ) {
              if (it.next().getId() == 0) it.remove();
            }
          }
          // Copied into a final local so that the posted Runnable can show which row was rejected.
          final int ingredientIndex = currentRow;
          handler.post(new Runnable() {
            @Override
            public void run() {
              MessageDialogFragment dialog = new MessageDialogFragment();
              dialog.setTitle(getString(R.string.invalid_note_title))
                  .setMessage(String.format(getString(R.string.invalid_note_msg), ingredientIndex,
                      getString(R.string.ingredient_lc)))
                  .setPositiveButton(R.string.ok, null)
                  .show(getFragmentManager(),
                      "note-error");
            }
          });
          return;
        }
      } else {
        HelpEntry ingrdEntry = new HelpEntry();
        ingrdEntry.setName(ingredName);
        ingrdEntry.setNotes(notesText);
        food.addIngredient(ingrdEntry);
      }
    }
    // Save the food to the database.
    if (food.save(getActivity().getContentResolver())) {
      Toast.makeText(getActivity(), getString(R.string.saved_food_msg), Toast.LENGTH_SHORT).show();
      setSavedResult(true);
    } else {
      handler.post(new Runnable() {
        @Override
        public void run() {
          new MessageDialogFragment().setTitleRes(R.string.save_food_failed_title)
              .setMessageRes(R.string.save_food_failed_msg)
              .setPositiveButton(R.string.ok, null)
              .show(getFragmentManager(), "error");
        }
      });
    }
    getActivity().finish();
  }

  /**
   * Opens SearchActivity with the context ingredient under the same "foodingrd" extra that the
   * name long-press uses, then forgets the context view.
   */
  private void searchEntriesForIngredient() {
    if (isHelpModeOn()) {
      HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "ingrd_search_entries");
      return;
    }
    Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
    searchIntent.putExtra("foodingrd", ((FoodTextView)contextView).getText().toString());
    getActivity().startActivity(searchIntent);
    contextView = null;
  }

  /**
   * Opens FoodsActivity in ingredient search mode with the context ingredient as the search value.
   */
  private void searchFoodsForIngredient() {
    if (isHelpModeOn()) {
      HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "ingrd_search_foods");
      return;
    }
    Intent searchIntent = new Intent(getActivity(), FoodsActivity.class);
    searchIntent.putExtra("searchType", FoodSearchFragment.FoodSearchOperations.MODE_INGREDIENT);
    searchIntent.putExtra("searchVal", ((FoodTextView)contextView).getText().toString());
    getActivity().startActivity(searchIntent);
    contextView = null;
  }

  /**
   * Rebuilds every keyboard and D-pad focus link; onCreateView runs it, and so does each row add
   * or delete, because those change which cells exist.
   */
  private void updateFocusOrder() {
    View name = rootView.findViewById(R.id.nameET);
    View notes = rootView.findViewById(R.id.notesET);
    View calories = rootView.findViewById(R.id.calET);
    View addIngBut = rootView.findViewById(R.id.addIngrdBtn);
    View saveBut = rootView.findViewById(R.id.saveFoodBtn);
    View scroller = rootView.findViewById(R.id.scrollView2);
    TableLayout ingrdLayout = (TableLayout) rootView.findViewById(R.id.ingrdTable);
    Method setNextLeft;
    Method setNextRight;

    // setNextLeft always ends up as the setter for the direction that leads to the next field in
    // reading order (left in right-to-left layouts, right otherwise), and setNextRight leads back.
    // The setters are looked up by reflection and invoked through Method.
    try {
      // In left-to-right layouts the two setters are swapped.
      if (getResources().getBoolean(R.bool.is_rtl)) {
        setNextLeft = View.class.getMethod("setNextFocusLeftId", Integer.TYPE);
        setNextRight = View.class.getMethod("setNextFocusRightId", Integer.TYPE);
      } else {
        setNextRight = View.class.getMethod("setNextFocusLeftId", Integer.TYPE);
        setNextLeft = View.class.getMethod("setNextFocusRightId", Integer.TYPE);
      }
    } catch (NoSuchMethodException e) {
      Log.e(TAG, "Cannot get View focus methods.", e);
      throw new RuntimeException("Cannot get View focus methods.");
    }

    try {
      // Link the scroll view to the name field and the save button.
      setNextLeft.invoke(scroller, name.getId());
      setNextRight.invoke(scroller, saveBut.getId());
      // The three EditText views: name, notes, calories.
      setNextLeft.invoke(name, notes.getId());
      setNextRight.invoke(name, scroller.getId());
      setNextRight.invoke(notes, name.getId());
      setNextLeft.invoke(notes, calories.getId());
      setNextRight.invoke(calories, notes.getId());
      // Set up movement within ingredient table.
      View ingrdListHead = null;
      View ingrdListTail = null;
      // getChildAt returns null past the last child, so nextRow is null on the last row, and the
      // cell-3 lookup is null for the delete button.
      for (int current = 1; current < ingrdLayout.getChildCount(); current++) {
        TableRow currentRow = (TableRow) ingrdLayout.getChildAt(current);
        TableRow nextRow = (TableRow) ingrdLayout.getChildAt(current + 1);
        for (int element = 0; element < 3; element++) {
          View currentCell = currentRow.getChildAt(element);
          View nextCell = currentRow.getChildAt(element + 1);
          if (nextCell != null) {
            setNextLeft.invoke(currentCell, nextCell.getId());
            setNextRight.invoke(nextCell, currentCell.getId());
          }
          // The ingredient cell moves forward to its notes. The notes and the delete button move
          // forward to the next row's ingredient if that row is editable, to the next row's notes
          // if not, or to the add button on the last row.
          if (element < 1) {
            // Within a row, move forward to the next cell.
            currentCell.setNextFocusForwardId(nextCell.getId());
          } else {
            // Moving past the end of a row, go to the next ingredient.
            if (nextRow != null) {
              FoodTextView nextIngrd = (FoodTextView) nextRow.getChildAt(0);
              if (nextIngrd.isEditable()) {
                currentCell.setNextFocusForwardId(nextIngrd.getId());
              } else {
                currentCell.setNextFocusForwardId(nextRow.getChildAt(1).getId());
              }
            } else {
              currentCell.setNextFocusForwardId(addIngBut.getId());
            }
          }
          // Every cell of the first row moves up to calories. The list head is the first cell of
          // that row that can take input: the ingredient if editable, otherwise the notes.
          if (current == 1) {
            // From the first row, focus up goes to the calories field.
            currentCell.setNextFocusUpId(calories.getId());
            if ((ingrdListHead == null) &&
                ((element != 0) ||
                    (((FoodTextView) currentCell).isEditable()))) {
              ingrdListHead = currentCell;
            }
          }
          // The last row moves down to the add button, and its delete button is the list tail that
          // the add button moves back to; other rows clear any down link so the default search
          // decides.
          if (current == (ingrdLayout.getChildCount() - 1)) {
            currentCell.setNextFocusDownId(addIngBut.getId());
            if (element == 2) {
              currentCell.setNextFocusForwardId(addIngBut.getId());
              ingrdListTail = currentCell;
            }
          } else {
            currentCell.setNextFocusDownId(View.NO_ID);
          }
        }
      }
      // More than one child means at least one ingredient row. Row 1 always provides a head (its
      // notes qualify) and the last row always provides a tail, so both are non-null here.
      if (ingrdLayout.getChildCount() > 1) {
        // Link the calories field and the first editable cell of the
        // ingredient list.

        // Forward and down lead to the first editable cell.
        calories.setNextFocusForwardId(ingrdListHead.getId());
        calories.setNextFocusDownId(ingrdListHead.getId());
        // Sideways as well.
        setNextLeft.invoke(calories, ingrdListHead.getId());
        // Wrap the ingredient list.
        ingrdLayout.setNextFocusForwardId(addIngBut.getId());
        ingrdLayout.setNextFocusDownId(addIngBut.getId());
        ingrdLayout.setNextFocusUpId(calories.getId());
        // Link the add ingredient button with the last cell of the
        // ingredient list when moving backward.
        addIngBut.setNextFocusUpId(ingrdListTail.getId());
        setNextRight.invoke(addIngBut, ingrdListTail.getId());
      } else {
        // There's no ingredient list.
        calories.setNextFocusForwardId(addIngBut.getId());
        calories.setNextFocusDownId(addIngBut.getId());
        setNextLeft.invoke(calories, addIngBut.getId());
        addIngBut.setNextFocusUpId(calories.getId());
        setNextRight.invoke(addIngBut, calories.getId());
      }
      setNextLeft.invoke(addIngBut, saveBut.getId());
      setNextRight.invoke(saveBut, addIngBut.getId());
      setNextLeft.invoke(saveBut, scroller.getId());
    } catch (IllegalAccessException e) {
      Log.e(TAG, "Cannot invoke method:", e);
      throw new RuntimeException("IllegalAccessError setting focus pointers");
    } catch (InvocationTargetException e) {
      Log.e(TAG, "Cannot invoke method:", e);
      throw new RuntimeException("InvocationTargetException setting focus pointers");
    }
  }

  /**
   * Every registration reuses listenerId and stores the id returned, so all listeners share one
   * id, which onDestroy removes and onPause pauses.
   */
  private void listenForFoodLoader() {
    String retval = foodLoader.registerFoodListener(listenerId, this);
    // A null result keeps the previous listenerId, so later registrations still use the old id.
    if (retval == null) {
      Log.e(TAG, "Cannot listen for food loader");
    } else {
      listenerId = retval;
    }
  }

  /**
   * Central setup after food is assigned: decide read-only mode, fill or keep the field text,
   * rebuild the ingredient rows, apply any saved state, and reopen dialogs that were showing
   * before recreation.
   */
  private void refreshEditor() {
    // See if we're trying to lock a pre-existing food.
    if (food.getId() > 0) {
      // Existing food.  See if we can lock it.
      EditorLock editorLock = EditorLock.getInstance(getActivity());
      // When restoring an editable state, lock the food again if it
      // isn't locked.
      if (savedState != null) {
        // On restore the saved mode is reused. If it was editable but this session no longer holds
        // the lock, the lock is tried again, and the editor falls back to read-only when someone
        // else holds it.
        readOnlyState = TriState.fromValue(savedState.getInt(KEY_READ_ONLY));
        if (readOnlyState == TriState.FALSE) {
          if (!editorLock.isSessionLocked(food.getId())) {
            // We need to acquire the lock.
            if (editorLock.tryLockSession(food.getId())) {
              readOnlyState = TriState.FALSE;
            } else {
              readOnlyState = TriState.TRUE;
            }
          }
        }
      }
      // If the state is still unknown, try to lock the food; the
      // editor is read-only if that fails.
      if (readOnlyState == TriState.UNSET) {
        readOnlyState = (EditorLock.getInstance(getActivity()).tryLockSession(food.getId()) ?
            TriState.FALSE : TriState.TRUE);
      }
    } else {
      // For new foods, we want the editor to be enabled.
      readOnlyState = TriState.FALSE;
    }
    ((FragmentVisibilityListener)getActivity()).onFragmentVisibility(this,
        readOnlyState.resolve(false));

    // Set up main text fields.
    EditText nameET = (EditText) rootView.findViewById(R.id.nameET);
    // If this editor was given a name to be assigned to the food
    // that's either not yet in the database or not yet loaded into
    // it, we don't want a TextWatcher to check if the name's been
    // modified.
    //
    // We also want to set up the name field appropriately.
    boolean checkName = false;
    // On restore the framework has already restored the name text, so it is not overwritten. A
    // restored name that differs from the loaded food's name marks a name check to redo below.
    if (savedState == null) {
      nameET.setText(food.getName());
    } else {
      String fullName = food.getNameOrEmpty();
      String nameSnapshot = nameET.getText().toString();
      if (!fullName.equals(nameSnapshot)) {
        checkName = true;
      }
    }
    // The name stays fixed in read-only mode and when it came from the arguments; only an editable
    // name gets the change watcher.
    if (readOnlyState.isTrue() || hasFoodNameArgument()) {
      nameET.setTextColor(getResources().getColor(R.color.food_name_disabled));
      nameET.setInputType(InputType.TYPE_NULL);
      nameET.setFocusable(false);
    } else {
      nameET.addTextChangedListener(changeWatcher);
    }
    EditText notesET = (EditText) rootView.findViewById(R.id.notesET);
    if (savedState == null) {
      notesET.setText(food.getNotes());
    }
    if (readOnlyState.isTrue()) {
      notesET.setEnabled(false);
    } else {
      notesET.addTextChangedListener(changeWatcher);
    }
    EditText calET = (EditText) rootView.findViewById(R.id.calET);
    if (savedState == null) {
      // If this is not a restore, set the calories field.
      if (food.isCaloriesEnabled()) {
        calET.setText(Integer.toString(food.getCalories()));
      }
    }
    if (readOnlyState.isTrue()) {
      calET.setEnabled(false);
    } else {
      calET.addTextChangedListener(changeWatcher);
    }

    // Set up the ingredient list.
    TableLayout ingrdLayout = (TableLayout) rootView.findViewById(R.id.ingrdTable);
    // Removes every ingredient row but index 0 before rebuilding from food, so repeated refreshes
    // do not duplicate rows.
    for (int current = ingrdLayout.getChildCount() - 1; current > 0; current--) {
      ingrdLayout.removeViewAt(current);
    }
    if (food.getIngredients() != null) {
      for (HelpEntry ingrd : food.getIngredients()) {
        addIngredientRow(ingrd.getId(), ingrd.getName(), ingrd.getNotes());
      }
    }
    // Restore the state if appropriate.
    if (savedState != null) {
      restoreUIState();
      if (savedState.getBoolean(KEY_HELP_MODE, false)) {
        setHelpMode(true);
      }
      savedState = null;
    } else {
      // Reset modified and renamed state here.
      modified = false;
      renamed = false;
    }
    // Show the read-only notice, or reopen a name-conflict or rename
    // dialog left over from before a restore.
    if (readOnlyState.isTrue() && (getFragmentManager().findFragmentByTag(DIALOG_READ_ONLY) == null)) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          MessageDialogFragment dialog = new MessageDialogFragment();
          dialog.setTitleRes(R.string.read_only_title)
              .setMessage(String.format(getString(R.string.read_only_msg), getString(R.string.food_lc)))
              .setPositiveButton(R.string.ok, null)
              .show(getFragmentManager(),
                  DIALOG_READ_ONLY);
        }
      });
    } else if (checkName) {
      if (getFragmentManager().findFragmentByTag(DIALOG_NAME_CONFLICT) != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            MessageDialogFragment dialog =
                (MessageDialogFragment) getFragmentManager().findFragmentByTag(
                    DIALOG_NAME_CONFLICT);
            dialog.dismiss();
            checkNameAndSave();
          }
        });
      }
    } else if (contextView != null) {
      if (getFragmentManager().findFragmentByTag(DIALOG_RENAME) != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            MessageDialogFragment dialog =
                (MessageDialogFragment) getFragmentManager().findFragmentByTag(DIALOG_RENAME);
            dialog.dismiss();
            showRenameDialog();
          }
        });
      }
    }
  }

  public boolean isRenamed() {
    return renamed;
  }

  /**
   * Reports only the modified flag, which the change watcher, addIngredientRow,
   * deleteIngredientRow and restores maintain.
   */
  public boolean hasUnsavedChanges() {
    return modified;
  }

  /**
   * Public save entry. A duplicate ingredient stops the save with a dialog. Otherwise the save
   * waits for the asynchronous name check, and onEntriesLoaded calls saveFood only if no other
   * food has the same name.
   */
  public void requestSave() {
    String dupIngred = findDuplicateIngredient();
    if (dupIngred != null) {
      MessageDialogFragment dialog = new MessageDialogFragment();
      String ingredientString = getString(R.string.ingredient);
      dialog.setTitle(String.format(getString(R.string.duplicate_title), ingredientString))
          .setMessage(String.format(getString(R.string.duplicate_msg), dupIngred, ingredientString))
          .setPositiveButton(R.string.ok, null)
          .show(getFragmentManager(),
              "dup-error");
      return;
    }
    savePending = true;
    checkNameAndSave();
  }

  /*
   * Lifecycle methods
   */

  @Override
  public void onDestroy() {
    // Listeners are removed only when getActivity() is finishing. Otherwise listenerId is kept for
    // registering again after recreation.
    if (getActivity().isFinishing()) {
      // Removes every listener registered under the shared listenerId.
      EventSignaller eventSignaller = EventSignaller.getInstance(getActivity());
      eventSignaller.removeListener(listenerId);
    }
    // The lock is released only when this editor holds it, that is, when the food was opened
    // editable.
    if (readOnlyState.isFalse()) {
      if (food != null) {
        EditorLock editorLock = EditorLock.getInstance(getActivity());
        editorLock.unlockSession(food.getId());
      }
    }
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pauses all listeners under the shared id; onResume registers them again under the same id.
    EventSignaller es = EventSignaller.getInstance(getActivity());
    es.pauseListener(listenerId);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registers the loader listener again before the three event listeners, each reusing and then
    // storing the shared id.
    listenForFoodLoader();
    EventSignaller eventSignaller = EventSignaller.getInstance(getActivity());
    // EVENT_EDIT_FOOD is sent by the name-conflict dialog's edit button, with the conflicting
    // food; applyFood switches the editor to it.
    String retval = eventSignaller.addListenerWithId(EventSignaller.EVENT_EDIT_FOOD, listenerId,
        new FoodEditListener() {
          public void onFoodEdited(Food editFood) {
            applyFood(editFood);
          }
        });
    if (retval == null) {
      Log.e(TAG, "Cannot set edit food event listener");
    } else {
      listenerId = retval;
    }
    // EVENT_RENAME_FOOD is sent when the name-conflict dialog is cancelled; restoreNameField puts
    // back the food's name.
    retval = eventSignaller.addListenerWithId(EventSignaller.EVENT_RENAME_FOOD,
        listenerId,
        new NameRevertListener() {
          public void onNameReverted() {
            restoreNameField();
          }
        });
    if (retval == null) {
      Log.e(TAG, "Cannot set rename food event listener");
    } else {
      listenerId = retval;
    }
    retval =
        eventSignaller.addListenerWithId(EventSignaller.EVENT_RENAME_INGREDIENT,
            listenerId,
            new IngredientRenameListener() {
              public void onRename(IngredientRename rename) {
                onIngredientRenamed(rename);
              }
            });
    if (retval == null) {
      Log.e(TAG, "Cannot set rename ingredient event listener");
    } else {
      listenerId = retval;
    }
  }

  @Override
  public boolean isHelpModeOn() {
    return helpMode;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Losing focus on the name field starts a name query even when no save is pending, so a
    // conflict dialog can appear early; with no conflict and no pending save, nothing else
    // happens.
    EditText editText = (EditText) rootView.findViewById(R.id.nameET);
    editText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          checkNameAndSave();
        }
      }
    });
  }

  /*
   * Public methods
   */

  public void setSavedResult(boolean saved) {
    Intent resultData = new Intent();
    resultData.putExtra("saved", saved);
    resultData.putExtra("ingrd_renamed", renamed);
    getActivity().setResult(Activity.RESULT_OK, resultData);
  }

  /**
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View v) {
    // In help mode both buttons open help pages. Otherwise they act only when the state is FALSE,
    // so they do nothing while the lock state is still UNSET or read-only.
    switch (v.getId()) {
      case R.id.addIngrdBtn:
        if (isHelpModeOn()) {
          if (readOnlyState.isTrue()) {
            HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE,
                HELP_KEY_READ_ONLY_MODE);
          } else {
            HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE,
                "add_ingrd_button");
          }
        } else {
          if (readOnlyState.isFalse()) {
            addIngredientRow(0, "", "");
          }
        }
        break;
      case R.id.saveFoodBtn:
        if (isHelpModeOn()) {
          if (readOnlyState.isTrue()) {
            HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE,
                HELP_KEY_READ_ONLY_MODE);
          } else {
            HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE,
                "save_exit_button");
          }
        } else {
          if (readOnlyState.isFalse()) {
            requestSave();
          }
        }
        break;
    }
  }

  /**
   * @see View.OnCreateContextMenuListener#onCreateContextMenu(ContextMenu,
   *      View, ContextMenu.ContextMenuInfo)
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // The menu target is recorded before the menu is shown, because paste, rename and search act
    // on contextView later.
    contextView = v;
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater menuInflater = getActivity().getMenuInflater();
    menuInflater.inflate(R.menu.ingrd_context, menu);

    // Disable the paste button if there's no text in the clipboard.
    ClipboardManager clipboard =
        (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    // Paste starts hidden and is shown and enabled only when the clipboard holds plain text whose
    // first item is non-empty; a NullPointerException during the checks leaves it disabled.
    MenuItem pasteItem = menu.findItem(R.id.paste);
    pasteItem.setVisible(false);
    try {
      if (!clipboard.hasPrimaryClip()) {
        pasteItem.setEnabled(false);
      } else {
        ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
        if (!clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
          pasteItem.setEnabled(false);
        } else {
          ClipData clipData = clipboard.getPrimaryClip();
          ClipData.Item firstItem = clipData.getItemAt(0);
          CharSequence clipText = firstItem.getText();
          if (clipText.length() == 0) {
            pasteItem.setEnabled(false);
          } else {
            pasteItem.setEnabled(true);
            pasteItem.setVisible(true);
          }
        }
      }
    } catch (NullPointerException e) {
      // The clipboard data couldn't be examined; just disable the item.
      Log.w(TAG, "NullPointerException examining clipboard data.");
      pasteItem.setEnabled(false);
    }
  }

  /**
   * Turning help on makes fields non-focusable so that taps reach click listeners that open help
   * pages. Read-only fields are re-enabled so they can receive those taps. Turning help off
   * removes the listeners and restores focus and enabled state, using ingrdNotEditable to know
   * which rows return to search mode.
   */
  @Override
  public void setHelpMode(boolean helping) {
    EditText name = (EditText) rootView.findViewById(R.id.nameET);
    EditText notes = (EditText) rootView.findViewById(R.id.notesET);
    EditText cals = (EditText) rootView.findViewById(R.id.calET);
    TableLayout table = (TableLayout) rootView.findViewById(R.id.ingrdTable);
    if (helping) {
      name.setFocusable(false);
      notes.setFocusable(false);
      cals.setFocusable(false);
      if (readOnlyState.isTrue()) {
        name.setEnabled(true);
        name.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, HELP_KEY_READ_ONLY_MODE);
          }
        });
        notes.setEnabled(true);
        notes.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, HELP_KEY_READ_ONLY_MODE);
          }
        });
        cals.setEnabled(true);
        cals.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, HELP_KEY_READ_ONLY_MODE);
          }
        });
      } else {
        name.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "name_text");
          }
        });
        notes.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "notes_text");
          }
        });
        cals.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "calories_text");
          }
        });
      }
      // Sized to the full child count so that it is indexed by table index like the loops; slot 0
      // stays unused.
      ingrdNotEditable = new boolean[table.getChildCount()];
      for (int current = 1; current < table.getChildCount(); current++) {
        TableRow row = (TableRow) table.getChildAt(current);
        final FoodTextView ingrd = (FoodTextView) row.getChildAt(0);
        final String helpKey;
        if (readOnlyState.isTrue()) {
          ingrdNotEditable[current] = true;
          helpKey = HELP_KEY_READ_ONLY_MODE;
        } else if (ingrd.isEditable()) {
          ingrdNotEditable[current] = false;
          ingrd.setMode(FoodTextView.MODE_OFF);
          helpKey = "ingrd_name_text";
        } else {
          ingrdNotEditable[current] = true;
          helpKey = "ingrd_name_noedit_text";
        }
        ingrd.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, helpKey);
          }
        });
        ingrd.setFocusable(false);
        EditText notesED = (EditText) row.getChildAt(1);
        if (readOnlyState.isTrue()) {
          notesED.setEnabled(true);
          notesED.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, HELP_KEY_READ_ONLY_MODE);
            }
          });
        } else {
          notesED.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "ingrd_notes_text");
            }
          });
        }
        notesED.setFocusable(false);
      }
      // Set focus to the main layout and hide the keyboard.
      RelativeLayout mainLayout = (RelativeLayout) rootView.findViewById(R.id.foodEditorLayout);
      mainLayout.requestFocus();
      AppUtil.hideKeyboard(getActivity());
    } else {
      name.setOnClickListener(null);
      // The name field is made touch-focusable again only when it was editable before help mode.
      if (readOnlyState.isFalse() && !hasFoodNameArgument()) {
        name.setFocusableInTouchMode(true);
      }
      notes.setOnClickListener(null);
      if (readOnlyState.isTrue()) {
        notes.setEnabled(false);
      } else {
        notes.setFocusableInTouchMode(true);
      }
      cals.setOnClickListener(null);
      if (readOnlyState.isTrue()) {
        cals.setEnabled(false);
      } else {
        cals.setFocusableInTouchMode(true);
      }
      for (int current = 1; current < table.getChildCount(); current++) {
        TableRow row = (TableRow) table.getChildAt(current);
        FoodTextView ingrd = (FoodTextView) row.getChildAt(0);
        ingrd.setOnClickListener(null);
        if (readOnlyState.isTrue()) {
          // Read-only rows come out of help mode as non-editable ingredient views with the
          // disabled colour.
          ingrd.setEditable(false);
          ingrd.setTextColor(getResources().getColorStateList(R.color.ftv_foodlink_disabled));
        } else {
          ingrd.setFocusableInTouchMode(true);
          if (!ingrdNotEditable[current]) {
            ingrd.setMode(FoodTextView.MODE_SEARCH);
          }
        }
        EditText notesED = (EditText) row.getChildAt(1);
        notesED.setOnClickListener(null);
        if (readOnlyState.isTrue()) {
          notesED.setEnabled(false);
        } else {
          notesED.setFocusableInTouchMode(true);
        }
      }
      // Dropped so that onSaveInstanceState reads editability from the views again once help mode
      // is off.
      ingrdNotEditable = null;
    }
    helpMode = helping;
  }

  /*
   * Private methods
   */

  private void deleteIngredientRow(View deleteBtn) {
    if (isHelpModeOn()) {
      if (readOnlyState.isTrue()) {
        HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, HELP_KEY_READ_ONLY_MODE);
      } else {
        HelpDialog.showHelpFor(R.xml.helptext, HELP_PAGE, "ingrd_del_button");
      }
      return;
    }
    if (readOnlyState.isTrue()) {
      return;
    }
    TableLayout table = (TableLayout) rootView.findViewById(R.id.ingrdTable);
    TableRow row = (TableRow) deleteBtn.getParent();
    FoodTextView ftv = (FoodTextView) row.getChildAt(0);
    if (!ftv.isEditable()) {
      String ingred = ftv.getText().toString().trim();
      if (!ingred.equals("")) {
        food.removeIngredient(ingred);
      }
    }
    modified = true;
    table.removeView(row);
    updateFocusOrder();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // The loader listener is registered before loadFoodFromState starts a query, so the result can
    // be delivered, and savedState is captured first because loadFoodFromState reads foodId from
    // it.
    super.onActivityCreated(savedInstanceState);
    listenForFoodLoader();
    Button addIngrBtn = (Button) rootView.findViewById(R.id.addIngrdBtn);
    addIngrBtn.setOnClickListener(this);
    Button saveFoodBtn = (Button) rootView.findViewById(R.id.saveFoodBtn);
    saveFoodBtn.setOnClickListener(this);
    if (savedInstanceState != null) {
      savedState = savedInstanceState;
    }
    loadFoodFromState();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restore the listener id so the listeners can be registered again.
    if (savedInstanceState != null) {
      // Restoring the id lets the registrations in onActivityCreated and onResume reuse it, and
      // lets onDestroy remove the same listeners.
      listenerId = savedInstanceState.getString(KEY_LISTENER_ID);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Store the food object's id.
    outState.putInt(KEY_FOOD_ID, foodId);
    // Store the ingredient list.
    TableLayout table = (TableLayout) rootView.findViewById(R.id.ingrdTable);
    ArrayList<String> ingrdList = new ArrayList<String>();
    ArrayList<String> notesList = new ArrayList<String>();
    // One slot per ingredient row, shifted by one from the table index. For example, a header plus
    // 3 rows gives length 3, and child 2 is stored at enabled[1].
    boolean[] enabled = new boolean[table.getChildCount() - 1];
    for (int current = 1; current < table.getChildCount(); current++) {
      TableRow row = (TableRow) table.getChildAt(current);
      FoodTextView ingrdView = (FoodTextView) row.getChildAt(0);
      String ingrd = ingrdView.getText().toString();
      ingrdList.add(ingrd);
      boolean val;
      // In help mode the ingredient views have been switched by setMode(0), so the editability
      // before help mode is taken from ingrdNotEditable instead.
      if (isHelpModeOn()) {
        if (ingrdNotEditable[current]) {
          val = false;
        } else {
          val = true;
        }
      } else {
        val = ingrdView.isEditable();
      }
      enabled[current - 1] = val;
      EditText notesET = (EditText) row.getChildAt(1);
      String note = notesET.getText().toString();
      notesList.add(note);
      // The context row is saved by table index; restoreUIState reads 0 as none.
      if (ingrdView == contextView) {
        outState.putInt(KEY_CTX_INGRD_INDEX, current);
      }
    }
    outState.putStringArrayList(KEY_INGRD_LIST, ingrdList);
    outState.putStringArrayList(KEY_INGRD_NOTES, notesList);
    outState.putBooleanArray(KEY_ENABLED, enabled);
    outState.putBoolean(KEY_MODIFIED, modified);
    outState.putBoolean(KEY_RENAMED, renamed);
    outState.putBoolean(KEY_HELP_MODE, isHelpModeOn());
    outState.putString(KEY_LISTENER_ID, listenerId);
    outState.putInt(KEY_READ_ONLY, TriState.toValue(readOnlyState));
  }

  public void setFoodLoader(EntryDataLoader entryLoader) {
    foodLoader = entryLoader;
  }

  @Override
  public void onAttach(Context parentActivity) {
    // Make sure the parent activity implements FragmentVisibilityListener.
    try {
      // The cast fails here rather than later in refreshEditor, which casts getActivity() to
      // FragmentVisibilityListener.
      FragmentVisibilityListener listener = (FragmentVisibilityListener) parentActivity;
    } catch (ClassCastException e) {
      Log.e(TAG, "Activity does not implement Readonlyable", e);
      throw e;
    }
    // Reset on each attach so that an instance without an id argument starts as a new food.
    foodId = 0;
    Bundle args = getArguments();
    if (args != null) {
      if (args.containsKey(ARG_FOOD_ID)) {
        foodId = args.getInt(ARG_FOOD_ID);
      } else {
        if (args.containsKey(ARG_FOOD_NAME)) {
          pendingFoodName = args.getString(ARG_FOOD_NAME);
        }
      }
    }
    super.onAttach(parentActivity);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Focus links are first built here for the table as inflated, before any ingredient rows are
    // added.
    rootView = inflater.inflate(R.layout.fragment_food_editor, container, false);
    EditText nameET = (EditText) rootView.findViewById(R.id.nameET);
    nameET.setOnLongClickListener(new EditText.OnLongClickListener() {
      public boolean onLongClick(View v) {
        return handleNameLongPress();
      }
    });
    updateFocusOrder();
    return rootView;
  }

  @Override
  public void onEntriesLoaded(EntryDataLoader.FoodListener.FoodResult foodResult) {
    ArrayList<Food> foods = foodResult.foods;
    int position = foodResult.position;
    switch (position) {
      case EVENT_FOOD_SELECTED:
      case EVENT_FOOD_NEW:
        // The first result becomes the food. No result means a new food that takes the pending
        // name, if any. The flags and the lock state are reset so that refreshEditor takes the
        // lock for this food.
        if (foods.size() > 0) {
          food = foods.get(0);
        } else {
          food = new Food();
          if (pendingFoodName != null) {
            food.setName(pendingFoodName);
          }
        }
        // The pending name has now been applied.
        pendingFoodName = null;
        foodId = food.getId();
        modified = false;
        renamed = false;
        readOnlyState = TriState.UNSET;
        refreshEditor();
        break;
      // Looks for a food whose name equals the field text, ignoring case. It conflicts if this
      // food is new or has a different id. For example, editing id 7 "Toast" and finding id 7
      // "toast" is no conflict, but a new food named "Toast" conflicts. A conflict returns with
      // savePending still set until the dialog's edit or cancel path clears it.
      case EVENT_NAME_CHECK:
        EditText nameET = (EditText) rootView.findViewById(R.id.nameET);
        String foodName = nameET.getText().toString().trim();
        for (final Food ent : foods) {
          if (!foodName.equalsIgnoreCase(ent.getName())) {
            continue;
          }
          if ((food.getId() == 0) || (food.getId() != ent.getId())) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                MessageDialogFragment dialog = new MessageDialogFragment();
                dialog.setTitleRes(R.string.name_conflict_title)
                    .setMessage(String.format(getString(R.string.name_conflict_msg), ent.getName()))
                    .setPositiveButton(R.string.edit_food,
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                            EventSignaller eventSignaller =
                                EventSignaller.getInstance(
                                    getActivity());
                            eventSignaller.notifyListeners(EventSignaller.EVENT_EDIT_FOOD, ent);
                          }
                        })
                    .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                            EventSignaller eventSignaller =
                                EventSignaller.getInstance(
                                    getActivity());
                            eventSignaller.notifyListeners(EventSignaller.EVENT_RENAME_FOOD, null);
                          }
                        })
                    .enableLinks()
                    .setCancelListener(new DialogInterface.OnCancelListener() {
                      public void onCancel(DialogInterface dialog) {
                        EventSignaller eventSignaller =
                            EventSignaller.getInstance(
                                getActivity());
                        eventSignaller.notifyListeners(EventSignaller.EVENT_RENAME_FOOD, null);
                      }
                    })
                    .show(getFragmentManager(),
                        DIALOG_NAME_CONFLICT);
              }
            });
            return;
          } else {
            break;
          }
        }
        // Reached when no other food has the name; the save goes ahead only if requestSave asked
        // for it.
        if (savePending) {
          saveFood();
        }
        break;
    }
  }

  /*
   * Inner classes for callback handling events within this fragment.
   */
  public interface FoodEditListener {
    void onFoodEdited(Food food);
  }

  public interface NameRevertListener {
    void onNameReverted();
  }

  public interface IngredientRenameListener {
    void onRename(IngredientRename rename);

    /**
     * Payload of EVENT_RENAME_INGREDIENT, built by showRenameDialog and read by
     * onIngredientRenamed.
     */
    class IngredientRename implements Serializable {
      public String oldName;
      public String newName;
    }
  }

  /**
   * Releases this editor's lock on the current food before reloading, so the switch does not leave
   * the old food locked.
   */
  private void applyFood(Food editFood) {
    savePending = false;
    if (readOnlyState.isFalse()) {
      if (food != null) {
        EditorLock editorLock = EditorLock.getInstance(getActivity());
        editorLock.unlockSession(food.getId());
      }
    }
    foodId = editFood.getId();
    loadFoodFromState();
  }

  /**
   * Every row and cell gets a fresh id, because rows inflated from one layout share ids, and the
   * focus links set by updateFocusOrder refer to cells by id. An ingredient id of 0 makes an
   * editable, focused row in search mode and marks the editor modified; any other id gives a
   * fixed, stored ingredient.
   */
  private void addIngredientRow(int ingredientId, String ingrdText, String notesText) {
    LayoutInflater inflater = getLayoutInflater();
    TableRow ingrdRow =
        (TableRow) inflater.inflate(R.layout.food_ingrd_row, null);
    ingrdRow.setId(AppUtil.nextRequestId());
    FoodTextView ingrdED = (FoodTextView) ingrdRow.getChildAt(0);
    ingrdED.setId(AppUtil.nextRequestId());
    ingrdED.setText(ingrdText);
    if (ingredientId == 0) {
      ingrdED.setMode(FoodTextView.MODE_SEARCH);
      ingrdED.requestFocus();
      ingrdED.addTextChangedListener(changeWatcher);
      ingrdED.setTextColor(getResources().getColorStateList(R.color.ftv_foodlink));
      modified = true;
    } else {
      ingrdED.setEditable(false);
      ingrdED.setTextColor(getResources().getColor(R.color.ftv_foodlink_disabled));
    }
    ingrdED.setDropDownAnchor(ingrdRow.getId());
    // Registering the context menu lets a long press on the ingredient set contextView through
    // onCreateContextMenu.
    registerForContextMenu(ingrdED);
    final EditText notesED = (EditText) ingrdRow.getChildAt(1);
    notesED.setId(AppUtil.nextRequestId());
    notesED.setText(notesText);
    if (readOnlyState.isTrue()) {
      notesED.setEnabled(false);
    } else {
      notesED.addTextChangedListener(changeWatcher);
      notesED.setOnEditorActionListener(editorActionListener);
    }
    ImageButton delBtn = (ImageButton) ingrdRow.getChildAt(2);
    delBtn.setId(AppUtil.nextRequestId());
    delBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        deleteIngredientRow(v);
      }
    });
    ingrdRow.setGravity(Gravity.BOTTOM);
    TableLayout ingrdTable = (TableLayout) rootView.findViewById(R.id.ingrdTable);
    ingrdTable.addView(ingrdRow);
    updateFocusOrder();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info;
    info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // Each item acts on the contextView that onCreateContextMenu recorded; other items go to the
    // superclass.
    switch (item.getItemId()) {
      case R.id.paste:
        pasteFromClipboard();
        return true;
      case R.id.ingrd_rename:
        showRenameDialog();
        return true;
      case R.id.ingrd_search_entries:
        searchEntriesForIngredient();
        return true;
      case R.id.ingrd_search_foods:
        searchFoodsForIngredient();
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Renames in the database first, then in the table and in food. Both names are queried. If both
   * exist, the food-ingredient map rows of the old id are pointed at the new id, merging the two.
   * If only the old one exists, its name is changed. If the old one is not stored, the database is
   * left alone. Any failure shows an error and returns before the views change.
   */
  private void onIngredientRenamed(IngredientRenameListener.IngredientRename rename) {
    String oldName = rename.oldName.trim();
    contextView = null;
    // Ingredient names are stored lowercased (HelpEntry.setName), so a new name that differs
    // only in case from an existing ingredient still merges into it.
    String newName = rename.newName.trim().toLowerCase(Locale.getDefault());
    // An empty old or new name after trimming rejects the rename with a dialog.
    if (oldName.equals("") || newName.equals("")) {
      new MessageDialogFragment().setMessageRes(R.string.invalid_rename)
          .show(getFragmentManager(), "invalid-rename");
    } else {
      // Do the database rename.
      long oldIngrdId = -1;
      long newIngrdId = -1;
      ContentResolver cr = getActivity().getContentResolver();
      String[] ingrdProjection = {
          "ingrd_ingrd",
          "ingrd__id"
      };
      String[] ingrdVals = {
          oldName, newName
      };
      try {
        // Fetch the old and new ids.  Check if either oldName or
        // newName names an ingredient table entry with an id.
        Cursor cursor = cr.query(FoodLogProvider.INGREDIENT_URI, ingrdProjection,
            "ingrd_ingrd in (?, ?)", ingrdVals, null);
        if (cursor == null) {
          throw new RuntimeException("Cannot get ingredient ids from database.");
        }
        // At most two rows can match two distinct names, so more than two is treated as an error.
        if (cursor.getCount() > 2) {
          throw new RuntimeException("Rename: too many rows returned." +
              "  Duplicate ingredient names?");
        }
        int nameIndex = cursor.getColumnIndex("ingrd_ingrd");
        int idIndex = cursor.getColumnIndex("ingrd__id");
        while (cursor.moveToNext()) {
          String ingredient = cursor.getString(nameIndex);
          // A row whose name equals the old name exactly gives the old id; any other row gives the
          // new id.
          if (ingredient.equals(oldName)) {
            oldIngrdId = cursor.getLong(idIndex);
          } else {
            newIngrdId = cursor.getLong(idIndex);
          }
        }
        cursor.close();
        // Update the database.
        // - If the new name already has an id, point the food-ingredient
        // map rows of the old id at it.
        // - Else, just change the name of the ingredient with the old id.
        if (oldIngrdId != -1) {
          if (newIngrdId != -1) {
            ContentValues cv = new ContentValues();
            cv.put("ifm_ingrd_id", newIngrdId);
            String[] selectArgs = {
                Long.toString(oldIngrdId)
            };
            int rowsChanged =
                cr.update(FoodLogProvider.FOODINGRD_URI, cv, "ifm_ingrd_id = ?", selectArgs);
            if (rowsChanged <= 0) {
              throw new RuntimeException("Unexpected number of rows updated on rename.");
            }
          } else {
            ContentValues cv = new ContentValues();
            cv.put("ingrd_ingrd", newName);
            Uri ingredUri =
                ContentUris.withAppendedId(FoodLogProvider.INGREDIENT_URI, oldIngrdId);
            int rowsChanged = cr.update(ingredUri, cv, null, null);
            if (rowsChanged <= 0) {
              throw new RuntimeException("Unexpected number of rows updated on rename.");
            }
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "Error trying to rename ingredient:", e);
        new MessageDialogFragment().setMessageRes(R.string.rename_error)
            .show(getFragmentManager(), "rename-error");
        return;
      }
      // Replace instances of the ingredient text view on the table.
      TableLayout table = (TableLayout) rootView.findViewById(R.id.ingrdTable);
      // Matching is exact on trimmed text, so only rows showing the old name are relabelled, even
      // when the database was not changed.
      for (int current = 1; current < table.getChildCount(); current++) {
        TableRow currentRow = (TableRow) table.getChildAt(current);
        FoodTextView currentTxt = (FoodTextView) currentRow.getChildAt(0);
        String text = currentTxt.getText().toString().trim();
        if (text.equals(oldName)) {
          currentTxt.setText(newName);
        }
      }
      // Replace instances of the ingredient in the food object.
      if (oldIngrdId != -1) {
        for (HelpEntry ingrd : food.getIngredients()) {
          if (ingrd.getId() == oldIngrdId) {
            ingrd.setName(newName);
          }
        }
      }
      // Record that an ingredient was renamed.
      renamed = true;
      Toast.makeText(getActivity(), R.string.rename_success, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Writes the current view contents as an HTML fragment, which may differ from what is saved: the
   * name heading, notes with newlines turned into line breaks, calories (or the "unspecified"
   * string when blank) and an ingredient table only when at least one row exists.
   */
  public void exportReport(PrintStream out) {
    // Food name and notes.
    EditText nameText = (EditText) rootView.findViewById(R.id.nameET);
    out.println(new StringBuilder("<h2>")
        .append(nameText.getText().toString().trim())
        .append("</h2>")
        .toString());
    EditText notes = (EditText) rootView.findViewById(R.id.notesET);
    out.println(new StringBuilder("<h3>")
        .append(getString(R.string.notes_no_colon))
        .append("</h3>")
        .toString());
    out.println("<p class=\"notes\">" +
        notes.getText().toString().replaceAll("\n", "<br/>") +
        "</p>");
    EditText calET = (EditText) rootView.findViewById(R.id.calET);
    String calories = calET.getText().toString();
    if (calories.trim().length() == 0) {
      calories = getString(R.string.unspecified);
    }
    out.println(new StringBuilder("<h3>")
        .append(getString(R.string.calories))
        .append(' ')
        .append(' ')
        .append(calories)
        .append("</h3>")
        .toString());
    TableLayout ingrdTable = (TableLayout) rootView.findViewById(R.id.ingrdTable);
    if (ingrdTable.getChildCount() > 1) {
      out.println("<table>");
      out.println("<tr>");
      out.println("<th>" + getString(R.string.report_table_ingredient_header) + "</th>");
      out.println("<th>" + getString(R.string.report_table_notes_header) + "</th>");
      out.println("</tr>");
      for (int idx = 1; idx < ingrdTable.getChildCount(); idx++) {
        TableRow row = (TableRow) ingrdTable.getChildAt(idx);
        FoodTextView ingrdTxt = (FoodTextView) row.getChildAt(0);
        String ingred = ingrdTxt.getText().toString().trim();
        out.println("<tr>");
        out.println("<td>" + ingred + "</td>");
        EditText notesET = (EditText) row.getChildAt(1);
        out.println(new StringBuilder("<td class=\"notes\">")
            .append(notesET.getText().toString().replaceAll("\n", "<br/>"))
            .append("</td>")
            .toString());
        out.println("</tr>");
      }
      out.println("</table>");
    }
  }
}
