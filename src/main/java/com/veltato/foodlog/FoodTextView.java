/*
 * Adds two things to an autocomplete text field: suggestions that an asynchronous names loader
 * supplies, and, in a multi-line field, an Enter press that moves focus instead of staying in the
 * text. Gaining focus calls updateSuggestions, and typing reaches performFiltering; both ask the
 * loader for food or ingredient names according to the mode. The loader answers through
 * onNamesLoaded, which refills the shared suggestions list, sets a new adapter and opens or closes
 * the dropdown. The query and lastFilter fields carry state from each request to its reply.
 */
package com.veltato.foodlog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.foodlog.data.EntryDataLoader;
import app.foodlog.data.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/*
AutoCompleteTextView enhancements-
1. If an AutoCompleteTextView is multiline, a \n entered by the Enter key moves the focus
to the next view instead of being kept in the text.
2. Autosuggest names loaded by an EntryDataLoader.
*/

public class FoodTextView extends AppCompatAutoCompleteTextView
    implements EntryDataLoader.NamesListener {
  public static final String LOG_TAG = "FoodTV";

  /**
   * Suggestion modes: MODE_OFF shows none, MODE_DEFAULT and MODE_MERGE request food names, and
   * MODE_SEARCH requests ingredient names; onNamesLoaded treats each result differently by mode.
   */
  public static final int MODE_OFF = 0;
  public static final int MODE_DEFAULT = 1;
  public static final int MODE_SEARCH = 2;
  public static final int MODE_MERGE = 3;

  /**
   * onNamesLoaded cuts the sorted list to this size, so of 35 names only the first 20 after
   * sorting stay.
   */
  public static final int MAX_SUGGESTIONS = 20;
  public EntryDataLoader suggestionLoader;
  /**
   * Backing list of every adapter this view creates; it is cleared and refilled in place, so an
   * attached ArrayAdapter sees the same list object.
   */
  public ArrayList<String> suggestions = new ArrayList<>();
  /**
   * Query that last produced no suggestions; while later queries only extend it, performFiltering
   * skips the loader. With "xyz" stored, "xyza" is skipped but "xy" is loaded.
   */
  public String lastFilter = null;
  /**
   * Text of the latest request; PrefixComparator and the follow-up ingredient lookup in
   * onNamesLoaded both read it.
   */
  public String query;
  /**
   * Mirrors the focus state set in onFocusChanged; results that arrive while it is false are
   * dropped.
   */
  public boolean focused = false;
  /**
   * The context cast to Activity, or null; it is used for adapters, for the keyboard and for
   * finding the next view to focus.
   */
  public Activity activity = null;

  public int mode = MODE_DEFAULT;
  public boolean editable = true;

  public class PrefixComparator implements Comparator<String> {
    @Override
    public int compare(String s1, String s2) {
      // Names starting with the query sort first, and each group is in natural String order. With
      // query "app", the names "pineapple", "apple" and "applesauce" sort to "apple",
      // "applesauce", "pineapple".
      boolean s1IsPrefix = s1.length() >= query.length() && query.equals(s1.substring(0, query.length()));
      boolean s2IsPrefix = s2.length() >= query.length() && query.equals(s2.substring(0, query.length()));
      if(s1IsPrefix && s2IsPrefix || !(s1IsPrefix || s2IsPrefix))
        return s1.compareTo(s2);
      else if (s1IsPrefix && !s2IsPrefix)
        return -1;
      else //if(!s1IsPrefix && s2IsPrefix)
        return 1;
    }
  }

  /**
   * One shared instance; it reads the query field at sort time, not when it is created.
   */
  public PrefixComparator comparator = new PrefixComparator();

  /**
   * Namespace used by init to read android: XML attributes.
   */
  public static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

  public FoodTextView(Context context) {
    super(context);
    init(context, null);
  }

  public FoodTextView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    init(context, attributeSet);
  }
  public FoodTextView(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    init(context, attributeSet);
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    applyMode(mode, true);
  }

  /**
   * When the mode is off or the view is disabled, the dropdown is closed and the adapter detached.
   * Otherwise, refresh set to true requests fresh names through updateSuggestions.
   */
  public void applyMode(int mode, boolean refresh) {
    this.mode = mode;
    if(mode == MODE_OFF || !isEnabled()) {
      dismissDropDown();
      setAdapter((ArrayAdapter<?>)null);
    } else {
      if(refresh)
        updateSuggestions();
    }
  }

  public boolean isEditable() {
    return editable;
  }

  public void setEnabled(boolean enabled) {
    // Disabling switches suggestions off first. Enabling again does not restore the earlier mode,
    // which stays MODE_OFF until setMode is called.
    if(!enabled)
      setMode(MODE_OFF);
    super.setEnabled(enabled);
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
    // Read-only removes the input type, focus and suggestions and greys the text. The editable
    // branch restores text input and focus and requests names with the current mode, which an
    // earlier setEditable(false) left at MODE_OFF.
    if(!editable) {
      super.setRawInputType(InputType.TYPE_NULL);
      setFocusable(false);
      setMode(MODE_OFF);
      setTextColor(getResources().getColor(R.color.ftv_disabled));
    } else {
      super.setRawInputType(InputType.TYPE_CLASS_TEXT);
      setFocusable(true);
      updateSuggestions();
      setTextColor(getResources().getColor(R.color.ftv_default));
    }
  }

  @Override
  public void onFocusChanged(boolean focused, int direction, Rect rect) {
    super.onFocusChanged(focused, direction, rect);
    // Gaining focus shows the keyboard and refreshes suggestions; losing it detaches the adapter
    // so the dropdown cannot reopen with stale names.
    if(focused) {
      AppUtil.showKeyboard(activity);
      updateSuggestions();
    } else {
      dismissDropDown();
      setAdapter((ArrayAdapter<?>)null);
    }
    this.focused = focused;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Enter with no dropdown open is consumed on key down, and the newline is added on key up
    // instead. With the dropdown open, Enter goes to the base class.
    if(keyCode == KeyEvent.KEYCODE_ENTER && !isPopupShowing())
      return true;
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if(keyCode == KeyEvent.KEYCODE_ENTER && !isPopupShowing()) {
      // In a multi-line field, newlineWatcher then deletes this newline and moves focus on.
      setText(getText().append('\n'));
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * Receives the loaded names.
   * Unless the mode is MODE_DEFAULT, valid results start a search of ingredients by name.
   * Otherwise the names are sorted, trimmed and shown as suggestions.
   */

  @Override
  public void onNamesLoaded(EntryDataLoader.NamesListener.NamesResult r) {
    // Results are dropped, and the list emptied, when suggestions are off or the field is
    // unfocused or hidden.
    if(mode == MODE_OFF || !focused || !isShown()) {
      if (suggestions != null)
        suggestions.clear();
      return;
    }
    boolean valid = r.valid;
    ArrayList<String> names = r.names;
    // A valid result replaces the list. An invalid one also replaces it in MODE_SEARCH, is merged
    // into it in MODE_MERGE, and is appended to it in MODE_DEFAULT.
    if(valid || mode == MODE_SEARCH)
      suggestions.clear();
    if(!valid && mode == MODE_MERGE) {
      // The HashSet drops duplicates across the old and new names; it loses their order, but the
      // sort below sets one again.
      HashSet<String> merged = new HashSet<>();
      merged.addAll(suggestions);
      merged.addAll(names);
      suggestions.clear();
      suggestions.addAll(merged);
    } else {
      suggestions.addAll(names);
    }

    // Default-mode results and all invalid results are shown. A valid result in MODE_SEARCH or
    // MODE_MERGE instead starts an ingredient lookup with the same query.
    if(mode == MODE_DEFAULT || !valid) {
      Collections.sort(suggestions, comparator);
      if(suggestions.size() > MAX_SUGGESTIONS)
        suggestions.subList(MAX_SUGGESTIONS, suggestions.size()).clear();
      ArrayAdapter<String> adapter =
          new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, suggestions);
      setAdapter(adapter);
      // A non-empty list opens the dropdown and clears lastFilter. An empty one stores the query
      // in lastFilter unless one is already stored, so later queries that extend it skip the
      // loader.
      if(suggestions.size() > 0) {
        showDropDown();
        lastFilter = null;
      } else { //empty
        dismissDropDown();
        if(lastFilter == null)
          lastFilter = query;
      }
    } else {
      //Fire an async Ingredients search
      suggestionLoader.loadIngredientNames(0, query);
    }
  }

  /**
   * Skips filtering while the last filter that found no names is a prefix of the query.
   * Otherwise asks the loader for names according to the mode.
   */
  @Override
  public void performFiltering(CharSequence query, int keyCode) {
    if (mode == MODE_OFF)
      return;
    // With lastFilter "kiw", the query "kiwi" returns early. The query "ki" is shorter, so
    // lastFilter is cleared and the loader is asked.
    if (lastFilter != null) {
      if (lastFilter.length() > query.length()
          || !query.toString().startsWith(lastFilter))
        lastFilter = null;
      else
        return;
    }
    // The query is stored before the request so that the reply's sorting and any follow-up search
    // use it.
    this.query = query.toString();
    if (mode == MODE_DEFAULT || mode == MODE_MERGE)
      suggestionLoader.loadFoodNames(0, this.query);
    else if (mode == MODE_SEARCH)
      suggestionLoader.loadIngredientNames(0, this.query);

  }

  // --- private helper methods
  private void init(Context context, AttributeSet attributes) {
    // Edit mode is the layout preview; no loader is created there and suggestionLoader stays null.
    if(!isInEditMode()) {
      suggestionLoader = new EntryDataLoader(context, null);
      // A null id from registration means the listener was not added; this is only logged.
      if (suggestionLoader.registerNamesListener(null, this) == null)
        Log.e(LOG_TAG, "Cannot add names listener");
    }
    try {
      // For a context that is not an Activity, activity stays null, and the newline watcher then
      // always just clears focus.
      activity = (Activity) context;
    } catch (ClassCastException ex) {
      activity = null;
    }

    setThreshold(3);
    // A view that is not single line shows up to 3 lines unless its line counts are given,
    // and turns an entered newline into a move of the focus.
    String oneline = null, minlines = null, maxlines = null, dropdown = null;
    boolean singleLine = false, dropdownDefined = false;
    if(attributes != null) {
      oneline = attributes.getAttributeValue(ANDROID_NAMESPACE, "singleLine");
      // Any singleLine value other than the exact string "false" counts as single line.
      singleLine = (oneline != null && !oneline.equals("false"));

      if (!singleLine) {
        minlines = attributes.getAttributeValue(ANDROID_NAMESPACE, "minLines");
        if (minlines == null) {
          setMinLines(1);
          minlines = "1";
        }
        maxlines = attributes.getAttributeValue(ANDROID_NAMESPACE, "maxLines");
        // minLines "2" with no maxLines caps the field at 3 lines; minLines "5" leaves maxLines
        // unset.
        if (maxlines == null && Integer.parseInt(minlines) < 3)
          setMaxLines(3);
      }

      // Only whether dropDownWidth is present matters; without it the dropdown spans the parent's
      // width.
      dropdown = attributes.getAttributeValue(ANDROID_NAMESPACE, "dropDownWidth");
      if (dropdown != null)
        dropdownDefined = true;
    } else {
      // Without attributes the field is multi-line, showing 1 to 3 lines.
      setMinLines(1);
      setMaxLines(3);
    }

    if (!singleLine) {
      // Only multi-line fields get the watcher that turns an entered newline into a focus move.
      setTransformationMethod(new HideReturnsTransformationMethod());
      addTextChangedListener(newlineWatcher);
    }
    if(!dropdownDefined)
      setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);

    setTextAppearance(context, R.style.FoodTextView);
  }

  private void updateSuggestions() {
    query = getText().toString();
    // Below the threshold nothing is loaded, and an adapter over the current list is attached only
    // if none is set.
    if(query.length() >= getThreshold() && mode != MODE_OFF) {
      if (mode == MODE_DEFAULT || mode == MODE_MERGE) {
        suggestionLoader.loadFoodNames(0, query);
      } else if (mode == MODE_SEARCH) {
        suggestionLoader.loadIngredientNames(0, query);
      }
    } else if(getAdapter() == null && mode != MODE_OFF) {
      setAdapter(new ArrayAdapter<String>
          (activity, android.R.layout.simple_dropdown_item_1line, suggestions));
    }
  }

  /**
   * Watcher that removes a newline added to the field and moves the focus on.
   * Uses the getNextFocusForwardId() if defined, else the getNextFocusDownId().
   * If no such view is found in the hosting Activity, clears the focus of the field.
   */
  public TextWatcher newlineWatcher = new TextWatcher() {
    @Override
    public void afterTextChanged(Editable editable) {
      // One newline is removed per call; the deletion edits the Editable, which calls the watcher
      // again for any further newline.
      int found = editable.toString().indexOf('\n');
      if (found != -1) {
        editable.delete(found, found+1);
        Activity act = activity;
        View nextView = null;
        if (act != null) {
          // The forward-focus id wins over the down id, and the id is looked up across the whole
          // Activity.
          int nextId = getNextFocusForwardId();
          if (nextId != View.NO_ID) {
            nextView = act.findViewById(nextId);
          } else {
            nextId = getNextFocusDownId();
            if (nextId != View.NO_ID) {
              nextView = act.findViewById(nextId);
            }
          }
        }
        if (nextView != null) {
          nextView.requestFocus();
        } else {
          // With no target view found, the field just gives up focus.
          clearFocus();
        }
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
  };
}
