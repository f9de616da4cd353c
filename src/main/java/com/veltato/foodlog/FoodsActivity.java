/*
 * Hosts the food screens: either a panel of food actions, or a search form with a results list.
 * Both sit beside an InfoFragment added without a container, which owns the data loader that the
 * results list shares. Every search call from the interfaces goes through search(), which stores
 * the mode and string and applies them to the results list if one is present. A purge signal from
 * the loader, or certain activity results, set needsReload, and onResume then re-runs the stored
 * search. The search state, help mode and listener id survive recreation through the saved-state
 * bundle.
 */
package com.veltato.foodlog;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.foodlog.data.EntryDataLoader;
import app.foodlog.data.EventSignaller;
import app.foodlog.data.FoodActionFragment;
import app.foodlog.data.FoodActions;
import app.foodlog.data.FoodListFragment;
import app.foodlog.data.FoodSearchFragment;
import app.foodlog.data.HelpDialog;
import app.foodlog.data.HelpModeListener;
import app.foodlog.data.InfoFragment;
import app.foodlog.data.StateHelper;

public class FoodsActivity extends AppCompatActivity implements
    FoodActions, FoodSearchFragment.FoodSearchOperations, FoodListFragment.FoodListChangeListener, HelpModeListener {

  public final static String LOG_TAG = "FoodsActivity";
  /**
   * Keys of the saved-state bundle written in onSaveInstanceState and read back in onCreate.
   */
  public final static String KEY_SEARCH_MODE = "srchmode";
  public final static String KEY_SEARCH_STRING = "srchstring";
  public final static String KEY_HELP_MODE = "helpmode";
  public final static String KEY_LISTENER_ID = "listenerId";
  /**
   * Set by the purge listener or by onActivityResult, and used up in onResume.
   */
  public boolean needsReload = false;
  /**
   * Stored search parameters; a search call with a null string keeps them and runs them again.
   */
  public int searchMode = 0;
  public String searchString = null;
  public boolean helpMode = false;
  public InfoFragment infoLoader = null;
  /**
   * Id returned by registerPurgeListener; it is passed back on the next registration and to
   * pauseListener, and is kept across recreation.
   */
  public String listenerId = null;

  /**
   * Intent extras that make onCreate open straight into a search.
   */
  public final static String KEY_SEARCH_TYPE = "searchType";
  public final static String KEY_SEARCH_VAL = "searchVal";

  // --- implementing the interfaces
  private static boolean setReloadNeeded(FoodsActivity that, boolean reload) {
    // Static helper used from the anonymous purge listener; it returns the value it stored.
    that.needsReload = reload;
    return reload;
}
  @Override
  public void searchByName(String searchVal) {
    search(MODE_NAME, searchVal);
  }
  @Override
  public void searchByIngredient(String searchVal) {
    search(MODE_INGREDIENT, searchVal);
  }
  @Override
  public void searchByNotes(String searchVal) {
    search(MODE_NOTES, searchVal);
  }
  @Override
  public void searchFoods() {
    // Puts the search form in place of the action panel and adds an empty results list. The back
    // stack entry lets Back restore the action panel.
    FragmentManager fm = getSupportFragmentManager();
    // Take the existing Fragment out and put the FoodSearchFragment with the search results in.
    FoodActionFragment foodActionFragment = (FoodActionFragment) fm.findFragmentById(R.id.container);
    FoodListFragment foodSearchResults = new FoodListFragment();
    // The results list gets the shared loader before the transaction adds it.
    foodSearchResults.setFoodLoader(infoLoader.getLoader());
    FragmentTransaction transaction = fm.beginTransaction();
    transaction.remove(foodActionFragment);
    transaction.add(R.id.container, new FoodSearchFragment());
    transaction.add(R.id.foodSrchResultsContainer, foodSearchResults);
    transaction.addToBackStack(null);
    transaction.commit();
  }
  @Override
  public void onFoodListChanged() {
    // The null string keeps the stored mode and string, so the 0 passed here is ignored.
    search(0, null);
  }
  @Override
  public void addFood() {
    // Launch the FoodEditActivity
    Intent foodEditIntent = new Intent(getApplicationContext(),
        FoodEditActivity.class);
    startActivity(foodEditIntent);
  }
  @Override
  public boolean isHelpModeOn() {
    return helpMode;
  }
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // If foods were saved or an ingredient renamed, or request code 7 returns,
    // the Food list needs to be reloaded.
    // Set this.needsReload for the same.
    if (requestCode == 3) {
      if (resultCode == RESULT_OK) {
        if (data.getBooleanExtra("saved", false)
            || data.getBooleanExtra("ingrd_renamed", false)) {
          // The reload itself waits for onResume, which runs after this result is delivered.
          this.needsReload = true;
        }
      }
    } else if (requestCode == 7) {
      this.needsReload = true;
    }
  }
  @Override
  public void onBackPressed() {
    // Back first leaves help mode and then still performs the normal back action.
    if (isHelpModeOn())
      setHelpMode(false);
    super.onBackPressed();
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_foods);
    FoodListFragment searchFragment = null;
    if(savedInstanceState == null) {
      infoLoader = new InfoFragment();
      Intent intent = getIntent();
      int searchType = intent.getIntExtra(KEY_SEARCH_TYPE, -1);
      String searchVal = intent.getStringExtra(KEY_SEARCH_VAL);
      // A search opens only when the type is not -1 and a value is given; the form receives them
      // as "srchType" and "srchStr" arguments.
      if (searchType != -1 && searchVal != null) {
        Bundle args = new Bundle();
        args.putInt("srchType", searchType);
        args.putString("srchStr", searchVal);
        FoodSearchFragment searchParamsFrag = new FoodSearchFragment();
        searchParamsFrag.setArguments(args);
        searchFragment = new FoodListFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.container, searchParamsFrag)
            .add(R.id.foodSrchResultsContainer, searchFragment)
            .add(infoLoader, "infoloader")
            .commit();
      } else {
        // Without search extras the action panel is shown.
        getSupportFragmentManager().beginTransaction()
            .add(R.id.container, new FoodActionFragment())
            .add(infoLoader, "infoloader")
            .commit();
      }
    } else {
      FragmentManager fm = getSupportFragmentManager();
      // On recreation the fragment manager has already restored the fragments, so they are found
      // by tag and container id rather than created.
      infoLoader = (InfoFragment)fm.findFragmentByTag("infoloader");
      searchFragment = (FoodListFragment) fm.findFragmentById(R.id.foodSrchResultsContainer);
      searchMode = savedInstanceState.getInt(KEY_SEARCH_MODE, 0);
      searchString = savedInstanceState.getString(KEY_SEARCH_STRING);
      listenerId = savedInstanceState.getString(KEY_LISTENER_ID);
      if (savedInstanceState.getBoolean(KEY_HELP_MODE, false))
        HelpDialog.forActivity(this).showHelp(true);
      else
        HelpDialog.forActivity(this).exitHelpMode();
    }
    // The loader is attached to this activity before it is handed to the results list.
    infoLoader.attachLoader(this);
    if (searchFragment != null)
      searchFragment.setFoodLoader(infoLoader.getLoader());
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.foods, menu);
    return true;
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch(item.getItemId()) {
      case R.id.action_help:
        HelpDialog.forActivity(this).toggleHelp();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
  @Override
  public void onPause() {
    // Pauses the purge listener by its id while the activity is in the background.
    EventSignaller.getInstance(this).pauseListener(listenerId);
    super.onPause();
  }
  @Override
  public void onResume() {
    // A DB reload marks the Food list for reloading.
    String newId = infoLoader.getLoader().registerPurgeListener(listenerId, new EntryDataLoader.PurgeListener() {
      @Override
      public void onPurge() {
        setReloadNeeded(FoodsActivity.this, true);
      }
    });
    // A null id leaves listenerId as it was; the failure is only logged.
    if(newId == null)
      Log.e(LOG_TAG, "Cannot set DB Reloaded listener");
    else
      listenerId = newId;
    // The reload runs after the listener is registered, and the flag is cleared so that the next
    // resume does not repeat it.
    if(needsReload) {
      search(0, null);
      needsReload = false;
    }
    super.onResume();
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putBoolean(KEY_HELP_MODE, isHelpModeOn());
    outState.putInt(KEY_SEARCH_MODE, searchMode);
    outState.putString(KEY_SEARCH_STRING, searchString);
    outState.putString(KEY_LISTENER_ID, listenerId);
    StateHelper.getInstance(this).saveAll();
    super.onSaveInstanceState(outState);
  }
  @Override
  public void setHelpMode(boolean mode) {
    FragmentManager fm = getSupportFragmentManager();
    Fragment foodActionFragment = fm.findFragmentById(R.id.container);
    FoodListFragment foodsForSearch = (FoodListFragment)fm.findFragmentById(R.id.foodSrchResultsContainer);
    if (mode)
      getSupportActionBar().setTitle(R.string.title_activity_foods_help);
    else
      getSupportActionBar().setTitle(R.string.title_activity_foods);

    helpMode = mode;
    // Only visible fragments are told. The container fragment is cast to HelpModeListener, so
    // whatever sits in R.id.container must implement it.
    if(foodActionFragment != null && foodActionFragment.isVisible()) {
      ((HelpModeListener)foodActionFragment).setHelpMode(mode);
    }
    if (foodsForSearch != null && foodsForSearch.isVisible())
        foodsForSearch.setHelpMode(mode);
  }
  // --- private utility methods
  private void search(int searchMode, String searchString) {
    // A null string keeps the stored mode and string. With no results list shown (the action
    // buttons), there is no search to re-run.
    if(searchString != null) {
      this.searchMode = searchMode;
      this.searchString = searchString;
    }
    FoodListFragment results =
        (FoodListFragment)getSupportFragmentManager().findFragmentById(R.id.foodSrchResultsContainer);
    if(results != null)
      results.applySearch(this.searchMode, this.searchString);
  }

}
