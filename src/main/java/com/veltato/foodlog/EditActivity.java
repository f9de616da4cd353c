/*
 * Hosts the entry editor fragment and routes its actions through a shared event signaller.
 * onCreate reserves a block of four event ids for save, back-pressed, check-template-name and
 * save-template. onResume registers this activity's listeners for those ids under one listener id,
 * onPause pauses it, and onDestroy releases it when the activity is finishing. Back presses and
 * template saves, loads and deletes go through message dialogs whose buttons either fire those
 * events or open a file chooser on the template folder, and the chooser's answer comes back
 * through onActivityResult. Dialog fragments outlive a recreation but their button callbacks do
 * not, so onCreate reattaches them, and the ids, read-only flag and help mode are carried over in
 * the saved state.
 */
package com.veltato.foodlog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;

import app.messagedialog.MessageDialogFragment;

import app.foodlog.data.ActionListener;
import app.foodlog.data.EventSignaller;
import app.foodlog.data.EntryEditorFragment;
import app.foodlog.data.EntryTemplate;
import app.foodlog.data.FragmentVisibilityListener;
import app.foodlog.data.HelpDialog;
import app.foodlog.data.HelpModeListener;
import app.foodlog.data.InfoFragment;
import app.foodlog.data.Refreshable;
import app.foodlog.data.StateHelper;

import com.veltato.util.app.filechooser.FileChooserActivity;

import java.io.File;

/**
 * Allows user to edit an entry.   Notifier events map to {@link ActionListener}, {@link Refreshable}
 * and {@link SaveTemplateListener}.
 */
public class EditActivity extends AppCompatActivity implements HelpModeListener,
        Refreshable, SaveTemplateListener, FragmentVisibilityListener {
    public static final String TAG = "EditActivity";
    public static final String SAVE_DIALOG_TAG = "save-dialog";

    /**
     * These keys are written in onSaveInstanceState and read back in the restore branch of
     * onCreate, so the two methods must keep using the same set.
     */
    public static final String HELP_MODE_KEY = "helpmode";
    public static final String READ_ONLY_KEY = "readonly";
    public static final String LISTENER_ID_KEY = "listener_id";
    public static final String BASE_EVENT_ID_KEY = "base_event_id";
    public static final String INSTANCE_KEY = "instance";

    /**
     * ENTRY_EDITOR_TAG is the help section passed to HelpDialog.showHelpFor, while each dialog tag
     * lets onCreate find a dialog that survived recreation and lets onBackPressed avoid showing a
     * second save prompt.
     */
    public static final String ENTRY_EDITOR_TAG = "entry_editor";
    public static final String SAVE_TEMPLATE_DIALOG_TAG = "save-template-dialog";
    public static final String OVERWRITE_TEMPLATE_DIALOG_TAG = "overwrite-template-dialog";
    public static final String INVALID_NAME_DIALOG_TAG = "invalid-name-dialog";
    public static final String LOAD_TEMPLATE_CONFIRM_DIALOG_TAG = "load-template-confirm-dialog";
    public static final String DEL_TEMPLATE_CONFIRM_DIALOG_TAG = "del-template-confirm-dialog";

    /**
     * This is static, so it counts across instances in the process. Its value goes into each event
     * name so that two editors register distinct names, and a restored activity overwrites it with
     * the value it saved.
     */
    public static int instanceCount = 0;
    public boolean helpMode;
    public boolean readOnly;
    /**
     * Either created in onCreate or found again in R.id.container after recreation. Several
     * handlers, such as setHelpMode, onBackPressed and onRefresh, call it without a null check, so
     * it must be set before they run.
     */
    public EntryEditorFragment editorFragment;
    /**
     * Used to defer the delete confirmation out of onActivityResult.
     */
    public Handler handler;
    /**
     * Null until the first onResume. Each addListenerWithId call passes it in and takes back the
     * id the notifier returns, and onPause and onDestroy act on this id.
     */
    public String listenerId;
    /**
     * This is the first of four consecutive ids from allocateId(4), and the others are base plus 0
     * to 3. For example, a base of 40 gives save 40, back-pressed 41, check-name 42 and
     * save-template 43.
     */
    public int baseEventId;
    public int saveEventId;
    public int backPressedEventId;
    public int checkTemplateNameEventId;
    public int saveTemplateEventId;

    // Fragment added under the "infoloader" tag that supplies the loader to the editor fragment
    public InfoFragment infoLoader;


    /**
     * Handler() with no looper binds to the looper of the constructing thread, so the activity
     * must be built on a thread that has one, which is the main thread when the framework creates
     * it.
     */
    public EditActivity() {
        this.helpMode = false;
        this.readOnly = false;
        this.listenerId = null;
        this.handler = new Handler();
    }

    /**
     * The constant for the intent key for the entry id.
     */
    public static final String ENTRY_ID_KEY = "entry_id";

    /**
     * Together with DATE_MON_KEY and DATE_DOM_KEY, this gives the date the editor opens on when no
     * positive entry id is supplied.
     */
    public static final String DATE_YEAR_KEY = "date_year";

    public static final String DATE_MON_KEY = "date_mon";

    public static final String DATE_DOM_KEY = "date_dom";

    public static final String SAVED_KEY = "saved";


    @Override
    public boolean isHelpModeOn() {
        return helpMode;
    }

    /**
     * The title is updated first, so the action bar reflects help mode even while the editor
     * fragment is hidden and does not receive the flag.
     */
    @Override
    public void setHelpMode(boolean enable) {
        this.helpMode = enable;
        updateTitle();
        if (editorFragment.isVisible()) {
            editorFragment.setHelpMode(enable);
        }
    }

    /**
     * Request code 11 comes from showLoadTemplateChooser and 12 from showDeleteTemplateChooser.
     * Any other code is passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11) {
            if (resultCode != Activity.RESULT_CANCELED) {
                // The chooser returns the picked file under "selected". Note that data is
                // dereferenced for every result other than RESULT_CANCELED.
                final String templatePath = data.getStringExtra("selected");
                if (editorFragment != null) editorFragment.loadTemplate(templatePath);
            }
        } else if (requestCode == 12) {
            if (resultCode != Activity.RESULT_CANCELED) {
                final String[] selectedPaths = data.getStringArrayExtra("selectedPaths");
                // An empty selection shows nothing.
                if (selectedPaths.length > 0) {
                    // Deferred to the handler's queue, so the confirmation dialog is shown after
                    // this result callback has returned rather than inside it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            confirmDeleteTemplates(selectedPaths);
                        }
                    });
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Finding an existing dialog under SAVE_DIALOG_TAG stops a second save prompt from
        // stacking when back is pressed again while one is open.
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(SAVE_DIALOG_TAG);

        // Yes fires the save event, whose listener from onResume calls saveEntry. No, and the case
        // with nothing unsaved, fire the back-pressed event, which reaches onRefresh to complete
        // the back action.
        if (editorFragment.hasUnsavedChanges() && dialog == null) {
            MessageDialogFragment diag = new MessageDialogFragment();
            diag.setTitleRes(R.string.save_changes_title);
            diag.setMessageRes(R.string.save_changes_msg);
            diag.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EventSignaller.getInstance(EditActivity.this).notifyListeners(saveEventId, null);
                }
            });
            diag.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EventSignaller.getInstance(EditActivity.this).notifyListeners(backPressedEventId, null);
                }
            });
            diag.show(getSupportFragmentManager(), SAVE_DIALOG_TAG);
        } else {
            EventSignaller.getInstance(this).notifyListeners(backPressedEventId, null);
        }
    }

    @Override
    public void onCheckTemplateName(String name) {
        // Reached through checkTemplateNameEventId from the OK button of the save-template dialog.
        // A name containing the path-list separator or the file separator is rejected, so
        // "lunch/big" fails, and OK reopens the save dialog to try again.
        if (name.contains(File.pathSeparator) || name.contains(File.separator)) {
            MessageDialogFragment diag = new MessageDialogFragment();
            diag.setTitleRes(R.string.save_templ_title);
            diag.setMessageRes(R.string.invalid_filename);
            diag.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showSaveTemplateDialog();
                }
            });
            diag.show(getSupportFragmentManager(), INVALID_NAME_DIALOG_TAG);
        } else {
            // An existing template asks for confirmation before overwriting; a new name is saved
            // at once.
            if (EntryTemplate.hasTemplate(this, name)) {
                final OverwriteTemplateDialog diag = new OverwriteTemplateDialog();
                // The name is stored in the arguments so the dialog can recover it after
                // recreation. The Yes handler reads it back from the dialog rather than capturing
                // name, so the handler reattached in onCreate behaves the same.
                Bundle state = new Bundle();
                state.putString(OverwriteTemplateDialog.TEMPLATE_NAME_KEY, name);
                diag.setArguments(state);
                diag.setTitleRes(R.string.save_templ_title);
                diag.setMessageRes(R.string.templ_exists);
                diag.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventSignaller.getInstance(EditActivity.this).notifyListeners(saveTemplateEventId,
                                OverwriteTemplateDialog.getTemplateName(diag));
                    }
                });
                // No has no listener attached, so the name is dropped and the user must start the
                // save again.
                diag.setNegativeButton(R.string.no, null);
                diag.show(getSupportFragmentManager(), OVERWRITE_TEMPLATE_DIALOG_TAG);
            } else {
                onSaveTemplate(name);
            }
        }
    }

    /**
     * A fresh start allocates events and builds the fragments. A recreation restores the ids from
     * the bundle and finds the fragments the manager has already re-added, so allocation and
     * registration happen once per logical activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        if (savedInstanceState == null) {
            // Incremented before use, so the first editor's events carry the suffix <1>.
            ++instanceCount;
            // The offsets used here must match those in the restore branch, since only the base is
            // saved.
            baseEventId = EventSignaller.getInstance(this).allocateId(4);
            saveEventId = baseEventId + 0;
            backPressedEventId = baseEventId + 1;
            checkTemplateNameEventId = baseEventId + 2;
            saveTemplateEventId = baseEventId + 3;

            // Save and back-pressed are registered against the listener interfaces ActionListener
            // and Refreshable. The two template events name a SaveTemplateListener method with a
            // String parameter, matching the String that notifyListeners is given for them.
            EventSignaller.getInstance(this).registerMethodListener(
                    "EditActivity.Save<" + instanceCount + ">", saveEventId, ActionListener.class);
            EventSignaller.getInstance(this).registerMethodListener(
                    "EditActivity.BackPressed<" + instanceCount + ">", backPressedEventId, Refreshable.class);
            EventSignaller.getInstance(this).createEvent(
                    "EditActivity.CheckTemplateName<" + instanceCount + ">", checkTemplateNameEventId,
                    SaveTemplateListener.class, "onCheckTemplateName", String.class);
            EventSignaller.getInstance(this).createEvent(
                    "EditActivity.SaveTemplate<" + instanceCount + ">", saveTemplateEventId,
                    SaveTemplateListener.class, "onSaveTemplate", String.class);

            Intent intent = getIntent();
            // A value of 0 from any of these extras means it was not supplied.
            long entryId = intent.getLongExtra(ENTRY_ID_KEY, 0);
            int year = intent.getIntExtra(DATE_YEAR_KEY, 0);
            int mon = intent.getIntExtra(DATE_MON_KEY, 0);
            int dom = intent.getIntExtra(DATE_DOM_KEY, 0);
            editorFragment = new EntryEditorFragment();
            Bundle args = new Bundle();
            // A positive entry id edits that entry. With no id, a zero year also takes this branch
            // and passes id 0. Otherwise the year, month and day go under the fragment's own keys,
            // so id 0 with year 5, month 3 and dom 9 yields the three date keys.
            if (entryId > 0 || year == 0) {
                args.putLong(ENTRY_ID_KEY, entryId);
            } else {
                args.putInt("year", year);
                args.putInt("month", mon);
                args.putInt("dom", dom);
            }
            editorFragment.setArguments(args);
            infoLoader = new InfoFragment();
            // Both adds share one transaction, and the info fragment has no view and is found by
            // tag alone.
            getSupportFragmentManager().beginTransaction().add(R.id.container, editorFragment).add(infoLoader, "infoloader").commit();
        } else {
            // Looked up rather than re-created, so the fragments keep the state the manager
            // restored.
            editorFragment = (EntryEditorFragment)getSupportFragmentManager().findFragmentById(R.id.container);
            infoLoader = (InfoFragment)getSupportFragmentManager().findFragmentByTag("infoloader");
            instanceCount = savedInstanceState.getInt(INSTANCE_KEY);
            listenerId = savedInstanceState.getString(LISTENER_ID_KEY);
            readOnly = savedInstanceState.getBoolean(READ_ONLY_KEY, false);
            // The ids are not reallocated, so the same four ids registered before recreation are
            // reused.
            baseEventId = savedInstanceState.getInt(BASE_EVENT_ID_KEY);
            saveEventId = baseEventId + 0;
            backPressedEventId = baseEventId + 1;
            checkTemplateNameEventId = baseEventId + 2;
            saveTemplateEventId = baseEventId + 3;

            if (savedInstanceState.getBoolean(HELP_MODE_KEY, false))
                HelpDialog.forActivity(this).showHelp(true);
            else
                HelpDialog.forActivity(this).exitHelpMode();

            // Reattach the button listeners of dialogs that survived the recreation
            MessageDialogFragment diag = (MessageDialogFragment)getSupportFragmentManager().findFragmentByTag(SAVE_DIALOG_TAG);
            // These are the same handlers that onBackPressed attaches.
            if (diag != null) {
                diag.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventSignaller.getInstance(EditActivity.this).notifyListeners(saveEventId, null);
                    }
                });
                diag.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventSignaller.getInstance(EditActivity.this).notifyListeners(backPressedEventId, null);
                    }
                });
            }
            // The custom view and the EditText captured in the OK handler do not survive
            // recreation, so the dialog is dismissed and rebuilt with the editor's current
            // template name prefilled.
            diag = (MessageDialogFragment)getSupportFragmentManager().findFragmentByTag(SAVE_TEMPLATE_DIALOG_TAG);
            if (diag != null) {
                diag.dismiss();
                showSaveTemplateDialog();
            }
            diag = (MessageDialogFragment)getSupportFragmentManager().findFragmentByTag(INVALID_NAME_DIALOG_TAG);
            if (diag != null) {
                diag.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSaveTemplateDialog();
                    }
                });
            }
            diag = (MessageDialogFragment)getSupportFragmentManager().findFragmentByTag(OVERWRITE_TEMPLATE_DIALOG_TAG);
            if (diag != null) {
                // The cast holds because onCheckTemplateName shows only an OverwriteTemplateDialog
                // under this tag; likewise, confirmDeleteTemplates shows only a
                // DeleteTemplatesDialog under its tag.
                final OverwriteTemplateDialog overwriteDiag = (OverwriteTemplateDialog) diag;
                overwriteDiag.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventSignaller.getInstance(EditActivity.this).notifyListeners(
                                saveTemplateEventId, OverwriteTemplateDialog.getTemplateName(overwriteDiag));
                    }
                });
            }
            diag = (MessageDialogFragment)getSupportFragmentManager().findFragmentByTag(LOAD_TEMPLATE_CONFIRM_DIALOG_TAG);
            if (diag != null) {
                diag.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoadTemplateChooser();
                    }
                });
            }
            diag = (MessageDialogFragment)getSupportFragmentManager().findFragmentByTag(DEL_TEMPLATE_CONFIRM_DIALOG_TAG);
            if (diag != null) {
                final DeleteTemplatesDialog delDiag = (DeleteTemplatesDialog)diag;
                delDiag.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTemplates(DeleteTemplatesDialog.getPaths(delDiag));
                    }
                });
            }
        }
        // Runs on both paths. The loader fragment is attached to the current activity instance,
        // and its loader is handed to the editor again after every creation.
        infoLoader.attachLoader(this);
        editorFragment.setController(infoLoader.getLoader());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit, menu);
        // The load item is hidden when the editor reports that it cannot load a template.
        if (this.editorFragment != null && ! this.editorFragment.canLoadTemplate()) {
            menu.findItem(R.id.action_load_template).setVisible(false);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // During a configuration change the events and listener are kept because the recreated
        // activity reuses the same ids; only a finishing activity releases them.
        if (isFinishing()) {
            EventSignaller eventNotifier
                    = EventSignaller.getInstance(this);
            eventNotifier.removeListener(listenerId);
            eventNotifier.deleteEvent(saveEventId);
            eventNotifier.deleteEvent(backPressedEventId);
            eventNotifier.removeEntryById(baseEventId);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Help returns true at once, while the template items break to the super call. In help
        // mode, the template items show their help text instead of acting.
        switch (item.getItemId()) {
            case R.id.action_help:
                HelpDialog.forActivity(this).toggleHelp();
                return true;
            case R.id.action_load_template:
                if (isHelpModeOn()) {
                    HelpDialog.showHelpFor(R.xml.helptext, ENTRY_EDITOR_TAG, "load_template_menu_item");
                } else {
                    confirmLoadTemplate();
                }
                break;
            case R.id.action_save_template:
                if (isHelpModeOn()) {
                    HelpDialog.showHelpFor(R.xml.helptext, ENTRY_EDITOR_TAG, "save_template_menu_item");
                } else {
                    showSaveTemplateDialog();
                }
                break;
            case R.id.action_del_template:
                if (isHelpModeOn()) {
                    HelpDialog.showHelpFor(R.xml.helptext, ENTRY_EDITOR_TAG, "del_templates_menu_item");
                } else {
                    showDeleteTemplateChooser();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Paused rather than removed, so onResume can register again under the same listenerId.
        EventSignaller.getInstance(this).pauseListener(listenerId);
        super.onPause();
    }

    @Override
    public void onResume() {
        EventSignaller eventNotifier
                = EventSignaller.getInstance(this);
        // On the first resume listenerId is null. After the first successful call, the returned id
        // is passed to each later call, so all four events share one id. A null result is logged
        // and leaves listenerId unchanged.
        String result = eventNotifier.addListenerWithId(
                saveEventId, listenerId, new ActionListener() {
                    @Override
                    public void onAction() {
                        editorFragment.saveEntry();
                    }
                });
        if (result == null) {
            Log.e(TAG,
                    "Cannot set save listener.");
        } else {
            listenerId = result;
        }
        result = eventNotifier.addListenerWithId(
                backPressedEventId, listenerId, this);
        if (result == null) {
            Log.e(TAG,
                    "Cannot set back pressed listener.");
        } else {
            listenerId = result;
        }
        result = eventNotifier.addListenerWithId(
                checkTemplateNameEventId, listenerId, this);
        if (result == null) {
            Log.e(TAG,
                    "Cannot set check template name listener.");
        } else {
            listenerId = result;
        }
        result = eventNotifier.addListenerWithId(
                saveTemplateEventId, listenerId, this);
        if (result == null) {
            Log.e(TAG,
                    "Cannot set save template listener.");
        } else {
            listenerId = result;
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(INSTANCE_KEY, instanceCount);
        // The listener id is saved so the recreated instance registers under the same id in its
        // first onResume.
        outState.putString(LISTENER_ID_KEY, listenerId);
        outState.putBoolean(READ_ONLY_KEY, readOnly);
        outState.putBoolean(HELP_MODE_KEY, isHelpModeOn());
        outState.putInt(BASE_EVENT_ID_KEY, baseEventId);
        StateHelper.getInstance(this).saveAll();
        super.onSaveInstanceState(outState);
    }

    /**
     * Reached directly from onCheckTemplateName for a new name, or through saveTemplateEventId
     * after an overwrite is confirmed.
     */
    @Override
    public void onSaveTemplate(String name) {
        if (editorFragment != null) editorFragment.saveTemplate(name);
    }

    @Override
    public void onFragmentVisibility(Fragment fragment, boolean readOnly) {
        // A read-only fragment switches the title to the read-only form.
        this.readOnly = readOnly;
        // Help mode takes precedence over read-only in the title.
        updateTitle();
    }

    /**
     * Handles the back-pressed event: lets the editor fragment finish up, then performs
     * the default back action.
     */
    @Override
    public void onRefresh() {
        editorFragment.setResultIfSaved();
        // super.onBackPressed is called so the default back action runs without passing through
        // this class's onBackPressed, which would prompt to save again.
        super.onBackPressed();
    }

    /**
     * The paths go into the arguments so the dialog can recover them. The message is the confirm
     * text followed by each file name on its own line, so paths ending in a and b give the text,
     * then a, then b.
     */
    private void confirmDeleteTemplates(final String[] paths) {
        Bundle args = new Bundle();
        args.putStringArray(DeleteTemplatesDialog.PATHS_KEY, paths);
        final DeleteTemplatesDialog diag = new DeleteTemplatesDialog();
        diag.setArguments(args);
        diag.setTitleRes(R.string.del_templ_title);
        StringBuilder mesg = new StringBuilder();
        mesg.append(getString(R.string.del_templ_confirm));
        mesg.append('\n');
        for (String path : paths) {
            File file = new File(path);
            mesg.append(file.getName());
            mesg.append('\n');
        }
        diag.setMessage(mesg.toString());
        diag.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteTemplates(DeleteTemplatesDialog.getPaths(diag));
            }
        });
        diag.setNegativeButton(R.string.no, null);
        diag.show(getSupportFragmentManager(), DEL_TEMPLATE_CONFIRM_DIALOG_TAG);
    }

    private void confirmLoadTemplate() {
        // Prompts only when there are unsaved changes, since loading a template replaces them;
        // otherwise the chooser opens directly.
        if (this.editorFragment != null && this.editorFragment.hasUnsavedChanges()) {
            MessageDialogFragment diag = new MessageDialogFragment();
            diag.setTitleRes(R.string.load_templ_title);
            diag.setMessageRes(R.string.load_templ_confirm);
            diag.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLoadTemplateChooser();
                }
            });
            diag.setNegativeButton(R.string.no, null);
            diag.show(getSupportFragmentManager(), LOAD_TEMPLATE_CONFIRM_DIALOG_TAG);
        } else {
            showLoadTemplateChooser();
        }
    }

    /**
     * Each path is deleted independently and failures are counted. No failures shows
     * deleted_templ, all failed shows templ_delete_err, and some shows deleted_some_templ; for
     * example, three paths with one failure give the partial message.
     */
    private void deleteTemplates(String[] paths) {
        int failures = 0;
        for (String path : paths) {
            File file = new File(path);
            if (!file.delete()) {
                Log.e(TAG, "Cannot delete template " + file.getName());
                ++failures;
            }
        }
        String mesg = failures == 0 ? getString(R.string.deleted_templ) :
                (failures == paths.length ? getString(R.string.templ_delete_err)
                        : getString(R.string.deleted_some_templ));
        Toast.makeText(this, mesg, Toast.LENGTH_SHORT).show();
    }

    /**
     * These extras are shared by load and delete: the template directory, no folders and names
     * only. The answer comes back under "selected" or "selectedPaths", as read in
     * onActivityResult.
     */
    private Intent createTemplateChooserIntent() {
        Intent intent = new Intent(this, FileChooserActivity.class);
        File templateDir = EntryTemplate.getDirectory(this, false);
        intent.putExtra("dir", templateDir.getAbsolutePath());
        intent.putExtra("noFolder", true);
        intent.putExtra("onlyFileNames", true);
        intent.putExtra("noFilesMsg", getString(R.string.no_templ_mesg));
        return intent;
    }

    private void showDeleteTemplateChooser() {
        Intent intent = createTemplateChooserIntent();
        intent.putExtra("prompt", getString(R.string.del_templ_prompt));
        // Lets several templates be picked at once; the answer arrives with request code 12.
        intent.putExtra("allowMultiple", true);
        startActivityForResult(intent, 12);
    }

    private void showLoadTemplateChooser() {
        Intent intent = createTemplateChooserIntent();
        intent.putExtra("prompt", getString(R.string.load_templ_prompt));
        // Single selection; the answer arrives with request code 11.
        startActivityForResult(intent, 11);

    }

    private void showSaveTemplateDialog() {
        LayoutInflater inflater = getLayoutInflater();
        // A fresh view is inflated each time, which is why onCreate rebuilds a surviving save
        // dialog instead of reattaching it.
        View diagV = inflater.inflate(R.layout.dialog_save_template, null);
        final EditText nameET = diagV.findViewById(R.id.nameET);
        String oldName = editorFragment != null ? editorFragment.getTemplateName() : null;
        if (oldName == null) oldName = "";
        nameET.setText(oldName);
        // The old name is fully selected so typing replaces it, and a null name becomes empty.
        nameET.setSelection(0, oldName.length());
        MessageDialogFragment diag = new MessageDialogFragment();
        diag.setTitleRes(R.string.save_templ_title);
        diag.setCustomView(diagV);
        diag.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameET.getText().toString();
                // The name is checked before saving rather than saved directly; see
                // onCheckTemplateName.
                EventSignaller.getInstance(EditActivity.this).notifyListeners(checkTemplateNameEventId, name);
            }
        });
        diag.setNegativeButton(R.string.cancel, null);
        diag.show(getSupportFragmentManager(), SAVE_TEMPLATE_DIALOG_TAG);
    }

    private void updateTitle() {
        // Not null-checked, so the activity must have an action bar. Help mode wins over
        // read-only, which wins over the normal title.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (isHelpModeOn())
            actionBar.setTitle(R.string.title_activity_edit_help);
        else if (this.readOnly)
            actionBar.setTitle(R.string.title_activity_edit_ro);
        else
            actionBar.setTitle(R.string.title_activity_edit);
    }

    /**
     * Carries the template name to be overwritten across recreation, and the Yes handlers read it
     * through getTemplateName.
     */
    public static class OverwriteTemplateDialog extends MessageDialogFragment {
        public static final String TEMPLATE_NAME_KEY = "template_name";
        public String templateName;

        // Creation callback: restores the template name from the saved state or the arguments
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Saved state takes precedence over the arguments, and a missing name becomes an empty
            // string.
            if (savedInstanceState != null) {
                this.templateName = savedInstanceState.getString(TEMPLATE_NAME_KEY, "");
            } else {
                Bundle state = getArguments();
                if (state != null)
                    this.templateName = state.getString(TEMPLATE_NAME_KEY, "");
                else
                    this.templateName = "";
            }
        }

        // Save-state callback
        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putString(TEMPLATE_NAME_KEY, this.templateName);
            super.onSaveInstanceState(outState);
        }

        public static String getTemplateName(OverwriteTemplateDialog dialog) {
            return dialog.templateName;
        }
    }

    /**
     * Carries the paths to delete across recreation for the Yes handlers. With neither saved state
     * nor arguments, paths stays null.
     */
    public static class DeleteTemplatesDialog extends MessageDialogFragment {
        public static final String PATHS_KEY = "paths";
        public String[] paths;

        // Creation callback: restores the paths from the saved state or the arguments
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                this.paths = savedInstanceState.getStringArray(PATHS_KEY);
            } else {
                Bundle state = getArguments();
                if (state != null)
                    this.paths = state.getStringArray(PATHS_KEY);
                else
                    this.paths = null;
            }
        }

        // Save-state callback
        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putStringArray(PATHS_KEY, this.paths);
            super.onSaveInstanceState(outState);
        }

        public static String[] getPaths(DeleteTemplatesDialog dialog) {
            return dialog.paths;
        }
    }
}
