package com.veltato.foodlog;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.foodlog.data.FoodEditorFragment;
import app.foodlog.data.FragmentVisibilityListener;
import app.foodlog.data.HelpDialog;
import app.foodlog.data.HelpModeListener;
import app.foodlog.data.InfoFragment;
import app.foodlog.data.StateHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Hosts FoodEditorFragment for one food. Callers send the int extra "foodId" (an existing food),
 * the extra "foodName" (a food looked up, or created, by name) or neither (a new food); they are
 * handed on as the fragment's arguments. The result is what the fragment sets ("saved",
 * "ingrd_renamed"). The menu's report writes foods.html in the external files directory.
 */
public class FoodEditActivity extends AppCompatActivity
    implements FragmentVisibilityListener, HelpModeListener {

  public static final String LOG_TAG = "FoodEditActivity";
  public static final String KEY_FOOD_ID = "foodId";
  public static final String KEY_FOOD_NAME = "foodName";
  public static final String KEY_HELP_MODE = "helpmode";
  public static final String EDITOR_TAG = "food_editor";
  public static final String REPORT_FILE = "foods.html";

  public InfoFragment infoLoader = null;
  public FoodEditorFragment editor = null;
  public boolean helpMode = false;
  public boolean readOnly = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_food_edit);
    FragmentManager fm = getSupportFragmentManager();
    if (savedInstanceState == null) {
      infoLoader = new InfoFragment();
      editor = new FoodEditorFragment();
      Intent intent = getIntent();
      Bundle args = new Bundle();
      if (intent.hasExtra(KEY_FOOD_ID)) {
        args.putInt(FoodEditorFragment.ARG_FOOD_ID, intent.getIntExtra(KEY_FOOD_ID, 0));
      } else if (intent.getStringExtra(KEY_FOOD_NAME) != null) {
        args.putString(FoodEditorFragment.ARG_FOOD_NAME, intent.getStringExtra(KEY_FOOD_NAME));
      }
      editor.setArguments(args);
      fm.beginTransaction()
          .add(infoLoader, "infoloader")
          .add(R.id.container, editor, EDITOR_TAG)
          .commit();
    } else {
      infoLoader = (InfoFragment) fm.findFragmentByTag("infoloader");
      editor = (FoodEditorFragment) fm.findFragmentByTag(EDITOR_TAG);
      if (savedInstanceState.getBoolean(KEY_HELP_MODE, false))
        HelpDialog.forActivity(this).showHelp(true);
      else
        HelpDialog.forActivity(this).exitHelpMode();
    }
    // The editor needs its loader before its onActivityCreated runs.
    infoLoader.attachLoader(this);
    editor.setFoodLoader(infoLoader.getLoader());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.food_edit, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_report:
        writeReport();
        return true;
      case R.id.action_help:
        HelpDialog.forActivity(this).toggleHelp();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed() {
    if (isHelpModeOn())
      setHelpMode(false);
    // A renamed ingredient is already in the database, so the caller hears of it unsaved too.
    if (editor.isRenamed())
      editor.setSavedResult(false);
    super.onBackPressed();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putBoolean(KEY_HELP_MODE, isHelpModeOn());
    StateHelper.getInstance(this).resetAll();
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onFragmentVisibility(Fragment fragment, boolean readOnly) {
    this.readOnly = readOnly;
  }

  @Override
  public boolean isHelpModeOn() {
    return helpMode;
  }

  @Override
  public void setHelpMode(boolean mode) {
    if (mode)
      getSupportActionBar().setTitle(R.string.title_activity_food_edit_help);
    else
      getSupportActionBar().setTitle(R.string.title_activity_food_edit);
    helpMode = mode;
    if (editor != null && editor.isVisible())
      editor.setHelpMode(mode);
  }

  /**
   * Writes foods.html, the page FoodActionFragment's "view report" opens, around the editor's
   * exportReport fragments.
   */
  private void writeReport() {
    File report = new File(getExternalFilesDir(null), REPORT_FILE);
    try (PrintStream out = new PrintStream(new FileOutputStream(report), false, "UTF-8")) {
      out.println("<!DOCTYPE html>");
      out.println("<html><head><meta charset=\"utf-8\"/><title>"
          + getString(R.string.foods_report_title) + "</title></head><body>");
      editor.exportReport(out);
      out.println("</body></html>");
      if (out.checkError())
        throw new IOException("Error writing " + report);
      Toast.makeText(this, String.format(getString(R.string.report_written), report.toString()),
          Toast.LENGTH_SHORT).show();
    } catch (IOException e) {
      Log.e(LOG_TAG, "Cannot write the food report", e);
      Toast.makeText(this, String.format(getString(R.string.report_write_failed), report.toString()),
          Toast.LENGTH_LONG).show();
    }
  }
}
