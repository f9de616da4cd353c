/*
 * Hosts the food editor. On a first start it builds a headless InfoFragment and the
 * FoodEditorFragment, passing the caller's food id or name as arguments; after recreation it finds
 * both again by tag. In both cases the info fragment's loader is attached and handed to the
 * editor. Help mode lives in a field, is mirrored in the action-bar title and the visible editor,
 * and is saved across recreation. The options menu toggles help or writes an HTML report: raw head
 * and tail resources around the editor's export.
 */
package com.veltato.foodlog;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.foodlog.data.FoodEditorFragment;
import app.foodlog.data.FragmentVisibilityListener;
import app.foodlog.data.HelpDialog;
import app.foodlog.data.HelpModeListener;
import app.foodlog.data.InfoFragment;
import app.foodlog.data.StateHelper;
import app.messagedialog.MessageDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

  /**
   * A headless fragment added under the tag "infoloader"; its loader is what the editor reads food
   * data through.
   */
  public InfoFragment infoLoader = null;
  public FoodEditorFragment editor = null;
  /**
   * Starts false in every new instance and changes only through setHelpMode.
   */
  public boolean helpMode = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_food_edit);
    FragmentManager fm = getSupportFragmentManager();
    // savedInstanceState is null only on a first start. After recreation the fragment manager
    // restores both fragments itself, so adding them again would create duplicates.
    if (savedInstanceState == null) {
      infoLoader = new InfoFragment();
      editor = new FoodEditorFragment();
      Intent intent = getIntent();
      Bundle args = new Bundle();
      // An id wins when both extras are sent. With neither, the bundle stays empty and the editor
      // gets no food to open. An id extra of another type reads as 0.
      if (intent.hasExtra(KEY_FOOD_ID)) {
        args.putInt(FoodEditorFragment.ARG_FOOD_ID, intent.getIntExtra(KEY_FOOD_ID, 0));
      } else if (intent.getStringExtra(KEY_FOOD_NAME) != null) {
        args.putString(FoodEditorFragment.ARG_FOOD_NAME, intent.getStringExtra(KEY_FOOD_NAME));
      }
      editor.setArguments(args);
      // infoLoader is added without a container because it has no view. The editor goes into
      // R.id.container under EDITOR_TAG, the tag the else branch uses to find it again.
      fm.beginTransaction()
          .add(infoLoader, "infoloader")
          .add(R.id.container, editor, EDITOR_TAG)
          .commit();
    } else {
      infoLoader = (InfoFragment) fm.findFragmentByTag("infoloader");
      editor = (FoodEditorFragment) fm.findFragmentByTag(EDITOR_TAG);
      // The field is not restored here. The flag saved in onSaveInstanceState is handed to
      // HelpDialog, which shows help or leaves help mode.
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
    // Report and help consume the event here; any other item, such as Up, goes to the superclass.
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
    // Leaving help mode first resets the title and the editor's help state before the activity
    // finishes.
    if (isHelpModeOn())
      setHelpMode(false);
    // A renamed ingredient is already in the database, so the caller hears of it unsaved too.
    if (editor.isRenamed())
      editor.setSavedResult(false);
    super.onBackPressed();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Read back in onCreate after recreation. StateHelper.saveAll runs on every save, before the
    // superclass saves the fragments.
    outState.putBoolean(KEY_HELP_MODE, isHelpModeOn());
    StateHelper.getInstance(this).saveAll();
    super.onSaveInstanceState(outState);
  }

  /**
   * Empty: the method only satisfies FragmentVisibilityListener.
   */
  @Override
  public void onFragmentVisibility(Fragment fragment, boolean readOnly) {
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
    // editor is null before onCreate assigns it, and a hidden editor is not told. The field still
    // changes, so isHelpModeOn reports the new mode.
    if (editor != null && editor.isVisible())
      editor.setHelpMode(mode);
  }

  /**
   * Writes foods.html, the page FoodActionFragment's "view report" opens: the report head, the
   * editor's exportReport fragments and the report tail, as DateSelectActivity writes its report.
   */
  private void writeReport() {
    // Each report replaces the previous foods.html, since FileOutputStream truncates an existing
    // file.
    File report = new File(getExternalFilesDir(null), REPORT_FILE);
    // PrintStream swallows write errors, so checkError after all three parts is the only way a
    // failed write shows. It becomes an IOException so it reaches the same dialog as a failed
    // open.
    try (PrintStream out = new PrintStream(new FileOutputStream(report))) {
      copyRaw(R.raw.report_head, out);
      editor.exportReport(out);
      copyRaw(R.raw.report_tail, out);
      if (out.checkError())
        throw new IOException("PrintStream error writing to output file");
    } catch (IOException e) {
      // Both a file that cannot be opened and a failed write end here: the error is logged, then
      // shown in a dialog tagged "report-error".
      Log.e(LOG_TAG, "writeReport - cannot write to report file", e);
      MessageDialogFragment alert = new MessageDialogFragment();
      alert.setTitleRes(R.string.report_error_title);
      alert.setMessageRes(R.string.report_write_error);
      alert.setPositiveButton(R.string.ok, null);
      alert.show(getSupportFragmentManager(), "report-error");
    }
  }

  /**
   * Copies a raw resource into out in 8 KB chunks, byte for byte and without decoding.
   */
  private void copyRaw(int resId, PrintStream out) throws IOException {
    try (InputStream in = getResources().openRawResource(resId)) {
      byte[] bytes = new byte[8192];
      int len;
      // read returns -1 at the end of the stream, which the > 0 test stops on.
      while ((len = in.read(bytes)) > 0)
        out.write(bytes, 0, len);
    }
  }
}
