/*
 * Home screen: eight buttons that each start another activity, plus a welcome dialog shown until
 * the user dismisses it or asks not to see it again. The dialog's buttons do not call the activity
 * directly. They post events through EventSignaller, and welcomeListener receives them under
 * listenerId. It is registered in onResume, paused in onPause and removed only once the activity
 * finishes. listenerId and welcomeDone are saved across recreation, so the same id is passed back
 * and a dismissed dialog does not return. onCreate also prepares the shared state directories and
 * clears stale edit locks on a fresh start.
 */
package com.veltato.foodlog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.foodlog.data.EditorLock;
import app.foodlog.data.EventSignaller;
import app.foodlog.data.StateHelper;
import app.messagedialog.MessageDialogFragment;

/**
 * The launcher activity: the app's home screen.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
  public static final String LOG_TAG = "MainActivity";
  public static final String WELCOME_TAG = "welcome";
  /**
   * Preference key; once it is true, onCreate never builds the welcome dialog.
   */
  public static final String WELCOME_DONT_SHOW_PREF = "welcome_dont_show";
  public static final String KEY_LISTENER_ID = "listenerId";
  public static final String KEY_WELCOME_DONE = "welcomeDone";

  /**
   * The id EventSignaller returned for welcomeListener; null until the first onResume of a fresh
   * start.
   */
  public String listenerId = null;
  /**
   * Set by either callback. It keeps onCreate from showing the dialog again after recreation in
   * this run, even without "don't show again".
   */
  public boolean welcomeDone = false;

  /**
   * Receives the welcome dialog's events (EventSignaller registers events 1 and 2 with it).
   */
  public interface WelcomeDlgListener {
    void onDontShowAgainClicked(Boolean dontShowAgain);

    void onWelcomeDismissed();
  }

  public final WelcomeDlgListener welcomeListener = new WelcomeDlgListener() {
    @Override
    public void onDontShowAgainClicked(Boolean dontShowAgain) {
      // Stored so the welcome dialog stays hidden on later starts.
      PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
          .putBoolean(WELCOME_DONT_SHOW_PREF, dontShowAgain).apply();
      // The dialog counts as done for this run whichever value was sent.
      welcomeDone = true;
    }

    @Override
    public void onWelcomeDismissed() {
      welcomeDone = true;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // Every activity saves its state under files/state/<pid>: make sure that directory exists.
    StateHelper stateHelper = StateHelper.getInstance(this);
    // When recoverState returns true, the directories are taken as present and are not created
    // again.
    if (!stateHelper.recoverState()) {
      stateHelper.createStateDirs();
    }
    // Makes sure the signaller instance exists before any listener is added or any dialog button
    // is pressed.
    EventSignaller.getInstance(this);
    if (savedInstanceState == null) {
      // A fresh start: edit locks left by an editor of an earlier run no longer count.
      EditorLock.getInstance(this).reset();
    } else {
      // Restored so onResume passes the same id back to EventSignaller rather than starting with
      // null.
      listenerId = savedInstanceState.getString(KEY_LISTENER_ID);
      welcomeDone = savedInstanceState.getBoolean(KEY_WELCOME_DONE, false);
    }

    // All eight buttons share onClick, which picks the activity by view id.
    int[] buttons = {R.id.new_entry_button, R.id.calendar_button, R.id.main_search_button,
        R.id.foods_button, R.id.export_button, R.id.import_button, R.id.merge_button,
        R.id.settings_button};
    for (int id : buttons)
      findViewById(id).setOnClickListener(this);

    // Looked up by tag first. After a rotation the fragment manager has already restored the
    // dialog, and showing a new one would stack a second copy.
    MessageDialogFragment welcome =
        (MessageDialogFragment) getSupportFragmentManager().findFragmentByTag(WELCOME_TAG);
    if (welcome != null) {
      // The retained dialog lost its listeners with the old activity.
      setWelcomeButtons(welcome);
    } else if (!welcomeDone && !PreferenceManager.getDefaultSharedPreferences(this)
        .getBoolean(WELCOME_DONT_SHOW_PREF, false)) {
      setWelcomeButtons(new MessageDialogFragment().setTitleRes(R.string.welcome_title)
          .setMessageRes(R.string.welcome_msg))
          .show(getSupportFragmentManager(), WELCOME_TAG);
    }
  }

  /**
   * The buttons only send events 1 and 2, which reach welcomeListener once this activity resumes.
   */
  private MessageDialogFragment setWelcomeButtons(MessageDialogFragment dialog) {
    // Returns the same dialog so a call can be chained to show(). OK and cancel both send the
    // dismiss event; "don't show again" sends the don't-show event with TRUE.
    return dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface d, int which) {
        EventSignaller.getInstance(MainActivity.this)
            .notifyListeners(EventSignaller.EVENT_WELCOME_DISMISS, null);
      }
    }).setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface d, int which) {
        EventSignaller.getInstance(MainActivity.this)
            .notifyListeners(EventSignaller.EVENT_WELCOME_DONT_SHOW, Boolean.TRUE);
      }
    }).setCancelListener(new DialogInterface.OnCancelListener() {
      // Cancelling with Back or a touch outside counts as a dismissal.
      @Override
      public void onCancel(DialogInterface d) {
        EventSignaller.getInstance(MainActivity.this)
            .notifyListeners(EventSignaller.EVENT_WELCOME_DISMISS, null);
      }
    });
  }

  @Override
  public void onClick(View v) {
    Intent intent;
    int id = v.getId();
    if (id == R.id.new_entry_button) {
      intent = new Intent(this, EditActivity.class);
    } else if (id == R.id.calendar_button) {
      intent = new Intent(this, DateSelectActivity.class);
    } else if (id == R.id.main_search_button) {
      intent = new Intent(this, SearchActivity.class);
    } else if (id == R.id.foods_button) {
      intent = new Intent(this, FoodsActivity.class);
    } else if (id == R.id.export_button) {
      // Export, import and merge open the same activity; the OPFLAG_KEY extra picks the operation.
      intent = new Intent(this, ExportImportMergeActivity.class)
          .putExtra(ExportImportMergeActivity.OPFLAG_KEY, ExportImportMergeActivity.OP_EXPORT);
    } else if (id == R.id.import_button) {
      intent = new Intent(this, ExportImportMergeActivity.class)
          .putExtra(ExportImportMergeActivity.OPFLAG_KEY, ExportImportMergeActivity.OP_IMPORT);
    } else if (id == R.id.merge_button) {
      intent = new Intent(this, ExportImportMergeActivity.class)
          .putExtra(ExportImportMergeActivity.OPFLAG_KEY, ExportImportMergeActivity.OP_MERGE);
    } else {
      // Any id not matched above falls through to here; of the eight registered buttons that is
      // only settings_button.
      intent = new Intent(this, SettingsActivity.class);
    }
    startActivity(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    EventSignaller signaller = EventSignaller.getInstance(this);
    // Both events are registered against one id. The first call may create it, since listenerId is
    // null on a fresh start, and the second reuses what the first returned. A null return is
    // logged and leaves listenerId unchanged.
    String newId = signaller.addListenerWithId(EventSignaller.EVENT_WELCOME_DONT_SHOW, listenerId,
        welcomeListener);
    if (newId == null)
      Log.e(LOG_TAG, "Cannot set welcome don't-show listener");
    else
      listenerId = newId;
    newId = signaller.addListenerWithId(EventSignaller.EVENT_WELCOME_DISMISS, listenerId,
        welcomeListener);
    if (newId == null)
      Log.e(LOG_TAG, "Cannot set welcome dismissed listener");
    else
      listenerId = newId;
  }

  @Override
  public void onPause() {
    // Only paused: the registration and its id stay for the next onResume and for a recreated
    // instance.
    EventSignaller.getInstance(this).pauseListener(listenerId);
    super.onPause();
  }

  @Override
  public void onDestroy() {
    // Removed only when the activity is really finishing; on a configuration change the id is
    // saved and reused by the new instance.
    if (isFinishing())
      EventSignaller.getInstance(this).removeListener(listenerId);
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Both values are read back in onCreate's else branch.
    outState.putString(KEY_LISTENER_ID, listenerId);
    outState.putBoolean(KEY_WELCOME_DONE, welcomeDone);
    StateHelper.getInstance(this).saveAll();
    super.onSaveInstanceState(outState);
  }
}
