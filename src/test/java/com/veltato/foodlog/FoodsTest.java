/*
 * Runs the foods screens as a user would: FoodsActivity from MainActivity's foods button, and
 * FoodEditActivity from its add button, a result row or a long press in the entry editor, driven
 * by clicks, long presses and dialog buttons. Results come from loaders on background threads, so
 * settle polls the main looper until a condition holds, and the database is then checked through
 * FoodLogProvider queries rendered by rows. Helpers find dialogs by fragment tag, press
 * context-menu items by title and read the editor's ingredient table, whose row 0 is not an
 * ingredient and whose rows hold name then notes.
 */
package com.veltato.foodlog;

import static com.veltato.foodlog.AppHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.foodlog.data.EntryDataLoader;
import app.foodlog.data.Food;
import app.foodlog.data.FoodEditorFragment;
import app.foodlog.data.FoodEntry;
import app.foodlog.data.FoodListFragment;
import app.foodlog.data.HelpEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Foods and ingredients, from MainActivity's "foods" button as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class FoodsTest {
  private ContentResolver cr;

  @Before
  public void setUp() throws Exception {
    AppHost.installProviders();
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .edit().putBoolean(MainActivity.WELCOME_DONT_SHOW_PREF, true).commit();
    cr = RuntimeEnvironment.getApplication().getContentResolver();
  }

  /**
   * Controller of the screen openFoods built last; tests use it to pause, save state or destroy
   * that screen.
   */
  private ActivityController<FoodsActivity> foodsCtl;

  /** MainActivity's "foods" button → FoodsActivity (its controller in foodsCtl). */
  private FoodsActivity openFoods() {
    // Main is never destroyed here; only the intent its foods button started is used.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.foods_button).performClick();
    Intent started = shadowOf(main).getNextStartedActivity();
    foodsCtl = Robolectric.buildActivity(FoodsActivity.class, started).setup();
    ShadowLooper.idleMainLooper();
    return foodsCtl.get();
  }

  /** Runs posted work until the loaders' background queries have answered and cond holds. */
  private static void settle(java.util.function.BooleanSupplier cond) throws InterruptedException {
    // Up to 200 rounds of a 10 ms sleep and a looper run, about 2 seconds, before the assertion
    // fails the test.
    for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    assertTrue(cond.getAsBoolean());
  }

  /**
   * Saves a food with one HelpEntry per ingredient name; the save must return true.
   */
  private void food(String name, String... ingredients) {
    Food f = new Food();
    f.setName(name);
    for (String ingredient : ingredients) {
      HelpEntry h = new HelpEntry();
      h.setName(ingredient);
      f.addIngredient(h);
    }
    assertTrue(f.save(cr));
  }

  /** FoodsActivity's "search foods", by name. */
  private static ListView searchByName(FoodsActivity foods, String name) throws Exception {
    // The looper runs after the search panel opens, before the name option is picked and the text
    // set.
    foods.findViewById(R.id.searchFoodsBtn).performClick();
    ShadowLooper.idleMainLooper();
    foods.findViewById(R.id.nameRdBtn).performClick();
    ((TextView) foods.findViewById(R.id.foodSrchText)).setText(name);
    foods.findViewById(R.id.srchFoodsBtn).performClick();
    ListView list = foods.findViewById(R.id.foodResultsList);
    // Waits for at least one result, so a search that matches nothing fails the test.
    settle(() -> list.getAdapter().getCount() > 0);
    return list;
  }

  private static View rowButton(ListView list, int position, int id) {
    // Builds a fresh row view from the adapter and finds the button in it, rather than taking it
    // from the ListView's children.
    return list.getAdapter().getView(position, null, list).findViewById(id);
  }

  private static AlertDialog dialog(FragmentActivity activity, String tag) {
    DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    // Returns null when no fragment has tag, which lets settle poll for a dialog to appear.
    return f == null ? null : (AlertDialog) f.getDialog();
  }

  private static String message(FragmentActivity activity, String tag) {
    return ((TextView) dialog(activity, tag).findViewById(android.R.id.message)).getText().toString();
  }

  /** Long press on view, then the context menu item titled title. */
  private static void contextMenu(View view, String title) {
    assertTrue(view.performLongClick());
    // The long press shows the context menu as an AlertDialog; items are matched by their string
    // titles.
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
      if (menu.getListView().getAdapter().getItem(i).toString().equals(title)) {
        shadowOf(menu).clickOnItem(i);
        ShadowLooper.idleMainLooper();
        return;
      }
    }
    // No item matched title.
    throw new AssertionError("no menu item " + title);
  }

  private static TableRow ingredientRow(FoodEditActivity editor, int index) {
    // Child index in ingrdTable; after two add presses, the new rows are 1 and 2.
    return (TableRow) ((TableLayout) editor.findViewById(R.id.ingrdTable)).getChildAt(index);
  }

  @Test
  public void addsFoodWithTwoIngredientsAndFindsItByName() throws Exception {
    FoodsActivity foods = openFoods();
    foods.findViewById(R.id.addNewFoodBtn).performClick();
    Intent started = shadowOf(foods).getNextStartedActivity();
    ActivityController<FoodEditActivity> ctl =
        Robolectric.buildActivity(FoodEditActivity.class, started).setup();
    FoodEditActivity editor = ctl.get();
    ShadowLooper.idleMainLooper();
    ((EditText) editor.findViewById(R.id.nameET)).setText("Pancake");
    ((EditText) editor.findViewById(R.id.calET)).setText("250");
    // Two presses add ingredient rows 1 and 2.
    editor.findViewById(R.id.addIngrdBtn).performClick();
    editor.findViewById(R.id.addIngrdBtn).performClick();
    ((TextView) ingredientRow(editor, 1).getChildAt(0)).setText("flour");
    ((ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText("", "egg"));
    // egg reaches row 2's name field through the clipboard and the Paste menu item rather than by
    // typing.
    contextMenu(ingredientRow(editor, 2).getChildAt(0), "Paste");
    ((TextView) ingredientRow(editor, 2).getChildAt(1)).setText("two");
    editor.findViewById(R.id.saveFoodBtn).performClick();
    // Saving finishes the editor once the save is done, which settle waits for.
    settle(editor::isFinishing);
    ctl.pause().stop().destroy();

    // The name typed as Pancake is stored as pancake.
    assertEquals("pancake|250;", rows(cr.query(FoodLogProvider.FOOD_URI,
        new String[] {"food_food", "food_calories"}, null, null, null)));
    // Ingredients sorted by name: egg with notes two, and flour with empty notes.
    assertEquals("egg|two;flour|;", rows(cr.query(FoodLogProvider.FOODINGRD_URI,
        new String[] {"ifm_ingrd", "ifm_notes"}, null, null, "ifm_ingrd")));

    // pan matches pancake by part of its name.
    ListView list = searchByName(foods, "pan");
    assertEquals(1, list.getAdapter().getCount());
    // The search field's focus listener hears each focus change once.
    View field = foods.findViewById(R.id.foodSrchText);
    int[] heard = new int[1];
    field.setOnFocusChangeListener((v, hasFocus) -> heard[0]++);
    field.clearFocus();
    assertTrue(field.requestFocus());
    assertEquals(1, heard[0]);
    // Adapter items are maps, with the food name under the key name.
    assertEquals("pancake", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
    // The row's search button searches the entries that use the food.
    rowButton(list, 0, R.id.srchFoodBtn).performClick();
    Intent search = shadowOf(foods).getNextStartedActivity();
    // The intent is checked, then SearchActivity is built from it to show it starts with the food
    // key.
    assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
    assertEquals("pancake", search.getStringExtra(SearchActivity.FOOD_INGRD_KEY));
    Robolectric.buildActivity(SearchActivity.class, search).setup();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void aSaveAfterARefusedOneStoresWhatTheFieldsShow() throws Exception {
    FoodsActivity foods = openFoods();
    foods.findViewById(R.id.addNewFoodBtn).performClick();
    ActivityController<FoodEditActivity> ctl =
        Robolectric.buildActivity(FoodEditActivity.class, shadowOf(foods).getNextStartedActivity()).setup();
    FoodEditActivity editor = ctl.get();
    ((EditText) editor.findViewById(R.id.nameET)).setText("toast");
    ((EditText) editor.findViewById(R.id.calET)).setText(" 120 ");
    editor.findViewById(R.id.addIngrdBtn).performClick();
    editor.findViewById(R.id.addIngrdBtn).performClick();
    ((TextView) ingredientRow(editor, 1).getChildAt(0)).setText("bred");
    ((TextView) ingredientRow(editor, 2).getChildAt(1)).setText("butter");
    // First save: row 1 holds bred with no notes and row 2 holds notes butter with no name, so the
    // note-error dialog refuses it.
    editor.findViewById(R.id.saveFoodBtn).performClick();
    settle(() -> dialog(editor, "note-error") != null);
    // Notes without an ingredient are refused; the user corrects the typo too and saves again.
    ((TextView) ingredientRow(editor, 1).getChildAt(0)).setText("bread");
    ((TextView) ingredientRow(editor, 2).getChildAt(0)).setText("butter");
    ((TextView) ingredientRow(editor, 2).getChildAt(1)).setText("");
    editor.findViewById(R.id.saveFoodBtn).performClick();
    settle(editor::isFinishing);
    ctl.pause().stop().destroy();
    // Calories typed as " 120 " are stored as 120, and the names stored are those in the fields at
    // the second save.
    assertEquals("toast|120;", rows(cr.query(FoodLogProvider.FOOD_URI,
        new String[] {"food_food", "food_calories"}, null, null, null)));
    assertEquals("bread;butter;", rows(cr.query(FoodLogProvider.FOODINGRD_URI,
        new String[] {"ifm_ingrd"}, null, null, "ifm_ingrd")));
    // finish marks the foods screen finishing before its controller destroys it.
    foods.finish();
    foodsCtl.pause().stop().destroy();
  }

  @Test
  public void deleteIsRefusedForAFoodInUseOrBeingEditedAndAnUnusedOneGoes() throws Exception {
    food("apple");
    food("pear");
    // apple is used by one entry, pear by none.
    FoodEntry entry = new FoodEntry();
    entry.setTimeZone("UTC");
    entry.setTime(1700000040L);
    entry.addFood(new FoodEntry.Food(0, "apple", "", 1.0));
    assertTrue(entry.save(cr));
    FoodsActivity foods = openFoods();
    // p matches both foods; apple is row 0 and pear row 1.
    ListView list = searchByName(foods, "p");
    assertEquals(2, list.getAdapter().getCount());

    // apple (row 0) is in use: refused with its use count.
    rowButton(list, 0, R.id.delFoodBtn).performClick();
    settle(() -> dialog(foods, FoodListFragment.DELETE_DENIED_USED_TAG) != null);
    assertTrue(message(foods, FoodListFragment.DELETE_DENIED_USED_TAG).contains("apple"));

    // pear (row 1) open in an editor: refused; a second editor of it is read-only.
    list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
    Intent edit = shadowOf(foods).getNextStartedActivity();
    ActivityController<FoodEditActivity> ctl = Robolectric.buildActivity(FoodEditActivity.class, edit).setup();
    // The first editor has loaded pear once its name field shows it.
    settle(() -> "pear".equals(((EditText) ctl.get().findViewById(R.id.nameET)).getText().toString()));
    ActivityController<FoodEditActivity> second = Robolectric.buildActivity(FoodEditActivity.class, edit).setup();
    settle(() -> dialog(second.get(), FoodEditorFragment.DIALOG_READ_ONLY) != null);
    // The second editor closes at once, so only the first keeps pear open.
    second.get().finish();
    second.pause().stop().destroy();
    // While the first editor is open, delete shows delete-denied-editing after one looper run.
    rowButton(list, 1, R.id.delFoodBtn).performClick();
    ShadowLooper.idleMainLooper();
    assertNotNull(dialog(foods, "delete-denied-editing"));
    // Closing the editor lets the next delete through.
    ctl.get().finish();
    ctl.pause().stop().destroy();

    // Closed, pear goes after the confirmation.
    rowButton(list, 1, R.id.delFoodBtn).performClick();
    // The row goes only after the confirmation's positive button.
    settle(() -> dialog(foods, FoodListFragment.DELETE_CONFIRM_TAG) != null);
    dialog(foods, FoodListFragment.DELETE_CONFIRM_TAG).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("apple;", rows(cr.query(FoodLogProvider.FOOD_URI, new String[] {"food_food"}, null, null, null)));
    // The list drops pear as well, without a new search.
    assertEquals(1, list.getAdapter().getCount());
  }

  @Test
  public void aFoodsScreenDestroyedInTheBackgroundGetsItsResultsOnceRestored() throws Exception {
    food("pear");
    food("peach");
    FoodsActivity foods = openFoods();
    searchByName(foods, "pear");
    // The loader of the screen about to be destroyed, kept so finalize can be called on it once
    // the new screen exists.
    EntryDataLoader old = foods.infoLoader.getLoader();
    Bundle state = new Bundle();
    // Destroyed with saved state, as Android destroys a background screen, then rebuilt from the
    // same intent and that state.
    foodsCtl.pause().saveInstanceState(state).stop().destroy();
    ActivityController<FoodsActivity> back =
        Robolectric.buildActivity(FoodsActivity.class, foods.getIntent()).setup(state);
    old.finalize();  // the collector's call on the loader the destroyed screen left
    ((TextView) back.get().findViewById(R.id.foodSrchText)).setText("pe");
    // pe matches pear and peach; both must reach the rebuilt screen's list after the old loader
    // was finalized.
    back.get().findViewById(R.id.srchFoodsBtn).performClick();
    ListView list = back.get().findViewById(R.id.foodResultsList);
    settle(() -> list.getAdapter().getCount() == 2);
    back.get().finish();
    back.pause().stop().destroy();
  }

  @Test
  public void aUseCountAnsweredAfterANewSearchNamesTheFoodAsked() throws Exception {
    food("apple");
    food("pear");
    FoodsActivity foods = openFoods();
    ListView list = searchByName(foods, "p");
    // pear's delete, then a search that lists pear alone, both answered while in the background.
    rowButton(list, 1, R.id.delFoodBtn).performClick();
    ((TextView) foods.findViewById(R.id.foodSrchText)).setText("pear");
    foods.findViewById(R.id.srchFoodsBtn).performClick();
    // Paused, so the answers arrive while the screen is in the background.
    foodsCtl.pause();
    EntryDataLoader loader = foods.infoLoader.getLoader();
    // pendingArgs is indexed by loader id minus 1; null in both slots means the count and the
    // search have both answered.
    settle(() -> loader.pendingArgs[EntryDataLoader.FOOD_COUNT_LOADER - 1] == null
        && loader.pendingArgs[EntryDataLoader.FOODS_LOADER - 1] == null);
    // After resume the held count answer opens the delete confirmation, which must name pear, the
    // food asked about, though pear is now row 0 of a one-row list.
    foodsCtl.resume();
    settle(() -> dialog(foods, FoodListFragment.DELETE_CONFIRM_TAG) != null);
    assertTrue(message(foods, FoodListFragment.DELETE_CONFIRM_TAG).contains("pear"));
    // Closed, so its list hears no later test's delete event.
    foods.finish();
    foodsCtl.pause().stop().destroy();
  }

  @Test
  public void renamingAnIngredientOntoAnExistingOnePointsItsFoodsThere() throws Exception {
    // cake holds the misspelled suger, cookie the existing sugar.
    food("cake", "suger");
    food("cookie", "sugar");
    // The entry editor: a long press on a food name opens it in FoodEditActivity.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // A new entry opens EditActivity; add_btn adds a food row at the end of foodTable, whose name
    // is set to cake.
    main.findViewById(R.id.new_entry_button).performClick();
    EditActivity entryEditor =
        Robolectric.buildActivity(EditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    ShadowLooper.idleMainLooper();
    entryEditor.findViewById(R.id.add_btn).performClick();
    TableLayout entryFoods = entryEditor.findViewById(R.id.foodTable);
    TextView foodName = (TextView) ((TableRow) entryFoods.getChildAt(entryFoods.getChildCount() - 1)).getChildAt(0);
    foodName.setText("cake");
    // The long press on the food name starts FoodEditActivity for cake.
    assertTrue(foodName.performLongClick());
    Intent edit = shadowOf(entryEditor).getNextStartedActivity();
    ActivityController<FoodEditActivity> ctl = Robolectric.buildActivity(FoodEditActivity.class, edit).setup();
    FoodEditActivity editor = ctl.get();
    // Two rows: row 0 and cake's one ingredient.
    settle(() -> ((TableLayout) editor.findViewById(R.id.ingrdTable)).getChildCount() == 2);
    TextView ingredient = (TextView) ingredientRow(editor, 1).getChildAt(0);
    assertEquals("suger", ingredient.getText().toString());

    // Renamed to Sugar, the field then shows sugar, the lower-case name cookie already uses.
    contextMenu(ingredient, "Rename");
    AlertDialog rename = dialog(editor, FoodEditorFragment.DIALOG_RENAME);
    ((EditText) rename.findViewById(R.id.newNameET)).setText("Sugar");
    rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("sugar", ingredient.getText().toString());
    // Both foods now hold the one ingredient "sugar" (same name, same id).
    String[] both = rows(cr.query(FoodLogProvider.FOODINGRD_URI,
        new String[] {"ifm_ingrd", "ifm_ingrd_id"}, null, null, null)).split(";");
    assertEquals(2, both.length);
    assertEquals(both[0], both[1]);
    assertTrue(both[0].startsWith("sugar|"));

    // Search entries sends the new name under FOOD_INGRD_KEY.
    contextMenu(ingredient, "Search entries");
    assertEquals("sugar", shadowOf(editor).getNextStartedActivity().getStringExtra(SearchActivity.FOOD_INGRD_KEY));
    // "search foods" from the ingredient's menu lists both foods at once, the search locked.
    contextMenu(ingredient, "Search foods");
    // The foods screen built from that intent lists cake and cookie, and its search text is
    // disabled.
    FoodsActivity foods =
        Robolectric.buildActivity(FoodsActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
    ListView list = foods.findViewById(R.id.foodResultsList);
    settle(() -> list.getAdapter().getCount() == 2);
    assertFalse(foods.findViewById(R.id.foodSrchText).isEnabled());

    // Back without saving still tells the entry editor an ingredient was renamed.
    editor.onBackPressed();
    assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("ingrd_renamed", false));
    ctl.pause().stop().destroy();
  }

  @Test
  public void aNameConflictRestoresTheNameOrSwitchesToTheExistingFood() throws Exception {
    food("apple", "peel");
    FoodsActivity foods = openFoods();
    foods.findViewById(R.id.addNewFoodBtn).performClick();
    ActivityController<FoodEditActivity> ctl =
        Robolectric.buildActivity(FoodEditActivity.class, shadowOf(foods).getNextStartedActivity()).setup();
    FoodEditActivity editor = ctl.get();
    EditText name = editor.findViewById(R.id.nameET);
    // Apple differs from the stored apple only in case, and still conflicts.
    name.setText("Apple");
    editor.findViewById(R.id.saveFoodBtn).performClick();
    settle(() -> dialog(editor, FoodEditorFragment.DIALOG_NAME_CONFLICT) != null);
    // The negative answer clears the name field instead of saving.
    dialog(editor, FoodEditorFragment.DIALOG_NAME_CONFLICT).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("", name.getText().toString());

    name.setText("apple");
    editor.findViewById(R.id.saveFoodBtn).performClick();
    settle(() -> dialog(editor, FoodEditorFragment.DIALOG_NAME_CONFLICT) != null);
    // The positive answer switches the editor to the stored apple: its peel ingredient loads, the
    // editor stays open, and no second food is saved.
    dialog(editor, FoodEditorFragment.DIALOG_NAME_CONFLICT).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    settle(() -> ((TableLayout) editor.findViewById(R.id.ingrdTable)).getChildCount() == 2);
    assertEquals("peel", ((TextView) ingredientRow(editor, 1).getChildAt(0)).getText().toString());
    assertFalse(editor.isFinishing());
    assertEquals("apple;", rows(cr.query(FoodLogProvider.FOOD_URI, new String[] {"food_food"}, null, null, null)));
    editor.finish();
    ctl.pause().stop().destroy();
  }

  @Test
  public void theReportHoldsTheFoodsNameAndIngredientsAndViewReportOpensIt() throws Exception {
    // The report is written under the external files directory, so storage is reported mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    food("soup", "leek", "potato");
    FoodsActivity foods = openFoods();
    // Before any report has been written, the button shows no-foods-report.
    foods.findViewById(R.id.viewReportBtn).performClick();
    ShadowLooper.idleMainLooper();
    assertNotNull(dialog(foods, "no-foods-report"));

    ListView list = searchByName(foods, "soup");
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    ActivityController<FoodEditActivity> ctl =
        Robolectric.buildActivity(FoodEditActivity.class, shadowOf(foods).getNextStartedActivity()).setup();
    FoodEditActivity editor = ctl.get();
    settle(() -> ((TableLayout) editor.findViewById(R.id.ingrdTable)).getChildCount() == 3);
    // The editor's report menu item writes foods.html in the external files directory.
    assertTrue(shadowOf(editor).clickMenuItem(R.id.action_report));
    File report = new File(editor.getExternalFilesDir(null), "foods.html");
    String html = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
    // The page holds the name as an h2 heading and each ingredient as a table cell; the whole page
    // is the failure message.
    assertTrue(html, html.contains("<h2>soup</h2>") && html.contains("<td>leek</td>")
        && html.contains("<td>potato</td>"));
    editor.finish();
    ctl.pause().stop().destroy();

    // Back on the foods screen's buttons: no viewer gives a dialog, a viewer gets the page.
    foods.onBackPressed();
    ShadowLooper.idleMainLooper();
    foods.findViewById(R.id.viewReportBtn).performClick();
    ShadowLooper.idleMainLooper();
    // With no activity handling text/html, the report-error dialog names the report's path.
    assertTrue(message(foods, "report-error").contains(report.toString()));
    // A viewer activity with an ACTION_VIEW filter for text/html in the default category, so the
    // next click's intent resolves to it.
    ComponentName viewer = new ComponentName("some.browser", "some.browser.View");
    shadowOf(foods.getPackageManager()).addActivityIfNotPresent(viewer);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "text/html");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(foods.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    foods.findViewById(R.id.viewReportBtn).performClick();
    // The started intent carries the html type and a URI under the app's authority whose last
    // segment is foods.html.
    Intent opened = shadowOf(foods).getNextStartedActivity();
    assertEquals("text/html", opened.getType());
    assertEquals(foods.getString(R.string.uri_authority), opened.getData().getAuthority());
    assertEquals("foods.html", opened.getData().getLastPathSegment());
  }
}
