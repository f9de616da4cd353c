package com.veltato.foodlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.foodlog.data.FoodListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
    org.robolectric.shadows.ShadowLog.stream = System.out;
    cr = RuntimeEnvironment.getApplication().getContentResolver();
  }

  /** MainActivity's "foods" button → FoodsActivity. */
  private FoodsActivity openFoods() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.foods_button).performClick();
    Intent started = shadowOf(main).getNextStartedActivity();
    FoodsActivity foods = Robolectric.buildActivity(FoodsActivity.class, started).setup().get();
    ShadowLooper.idleMainLooper();
    return foods;
  }

  /** Runs posted work until the loaders' background queries have answered and cond holds. */
  private static void settle(java.util.function.BooleanSupplier cond) throws InterruptedException {
    for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    assertTrue(cond.getAsBoolean());
  }

  private static String rows(Cursor c) {
    StringBuilder sb = new StringBuilder();
    while (c.moveToNext()) {
      for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : "|").append(c.getString(i));
      sb.append(';');
    }
    c.close();
    return sb.toString();
  }

  private static TableRow ingredientRow(FoodEditActivity editor, int index) {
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
    editor.findViewById(R.id.addIngrdBtn).performClick();
    editor.findViewById(R.id.addIngrdBtn).performClick();
    ((TextView) ingredientRow(editor, 1).getChildAt(0)).setText("flour");
    ((TextView) ingredientRow(editor, 2).getChildAt(0)).setText("egg");
    ((TextView) ingredientRow(editor, 2).getChildAt(1)).setText("two");
    editor.findViewById(R.id.saveFoodBtn).performClick();
    settle(editor::isFinishing);
    ctl.pause().stop().destroy();

    assertEquals("pancake|250;", rows(cr.query(FoodLogProvider.FOOD_URI,
        new String[] {"food_food", "food_calories"}, null, null, null)));
    assertEquals("egg|two;flour|;", rows(cr.query(FoodLogProvider.FOODINGRD_URI,
        new String[] {"ifm_ingrd", "ifm_notes"}, null, null, "ifm_ingrd")));

    foods.findViewById(R.id.searchFoodsBtn).performClick();
    ShadowLooper.idleMainLooper();
    foods.findViewById(R.id.nameRdBtn).performClick();
    ((TextView) foods.findViewById(R.id.foodSrchText)).setText("pan");
    foods.findViewById(R.id.srchFoodsBtn).performClick();
    ListView list = foods.findViewById(R.id.foodResultsList);
    settle(() -> list.getAdapter().getCount() > 0);
    assertEquals(1, list.getAdapter().getCount());
    assertEquals("pancake", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
  }
}
