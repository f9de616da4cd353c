/*
 * Runs a single CSV export, import or merge, chosen by an intent extra or by an incoming file URI,
 * then finishes with a result code. onResume registers one shared EventSignaller listener id for
 * start events, permission-check events and permission-outcome events, and on a fresh start asks
 * PermissionHandler for storage access. onResult turns the answer into granted or denied events,
 * and these lead to exportCsv, importCsv or chooseMergeFile. Loader work runs through the
 * InfoFragment's EntryDataLoader and comes back through onExportDone and onImportDone, which post
 * a result dialog. listenerId, permRequestCode, operation, newRun and mergeFilePath carry the run
 * across restarts through the saved-state bundle, and every dialog that ends the run calls
 * finishWithResult.
 */
package com.veltato.foodlog;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import app.foodlog.data.AppUtil;
import app.foodlog.data.EditorLock;
import app.foodlog.data.EventSignaller;
import app.foodlog.data.EntryDataLoader;
import app.foodlog.data.InfoFragment;
import app.foodlog.data.PermissionHandler;
import app.foodlog.data.StateHelper;
import app.messagedialog.MessageDialogFragment;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.veltato.util.app.filechooser.FileChooserActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * Hosts one export, import or merge run and then finishes with a result. Steps are chained through
 * EventSignaller events rather than direct calls. Every dialog the user can leave must end in
 * finishWithResult.
 */
public class ExportImportMergeActivity extends AppCompatActivity
        implements EntryDataLoader.ExportListener, EntryDataLoader.ImportListener, PermissionHandler.PermissionCallback {
    /**
     * Intent extra that selects the operation. The same string is also the saved-state key for the
     * operation field.
     */
    public final static String OPFLAG_KEY = "opflag";
    /**
     * Operation codes are read from OPFLAG_KEY in onResume and kept in operation, so onResult
     * knows which events to raise. A value of 0 means no operation has been chosen yet.
     */
    public final static int OP_EXPORT = 1;
    public final static int OP_IMPORT = 2;
    public final static int OP_MERGE = 3;

    /**
     * Result codes passed to setResult. -1 and 0 equal Activity.RESULT_OK and
     * Activity.RESULT_CANCELED, and 1 equals Activity.RESULT_FIRST_USER, so a caller can tell a
     * failure from a cancel.
     */
    public final static int RESULT_SUCCESS = -1;
    public final static int RESULT_FAILED = 1;
    public final static int RESULT_CANCELED = 0;
    public static final String LOG_TAG = "ExpImpMerge";
    /**
     * Fragment tags for the dialogs. After a restart onCreate looks up most of them to rebind
     * their buttons. The two busy tags are not rebound, because their dialogs have no buttons and
     * showOperationResult dismisses them.
     */
    public static final String IMPORT_OR_MERGE_TAG = "import-or-merge";
    public static final String IMPORT_MERGE_ERROR_TAG = "import-merge-error";
    public static final String LOCKS_EXIST_TAG = "locks-exist";
    public static final String EXPORT_PERM_DENIED_TAG = "export-perm-denied";
    public static final String EXPORT_FILE_EXISTS_TAG = "export-file-exists";
    public static final String EXPORT_BUSY_TAG = "export-busy";
    public static final String IMPORT_BUSY_TAG = "import-busy";
    public static final String IMPORT_PERM_DENIED_TAG = "import-perm-denied";
    public static final String IMPORT_ERROR_TAG = "import-error";
    public static final String IMPORT_OVERWRITE_TAG = "import-overwrite";
    public static final String FINISHED_ERR_TAG = "finished-err";
    public static final String FINISHED_OK_TAG = "finished-ok";
    /**
     * Keys for the bundle written in onSaveInstanceState and read back in onCreate.
     */
    public static final String LISTENER_ID_KEY = "listenerId";
    public static final String NEW_RUN_KEY = "newRun";
    public static final String PERM_REQ_ID_KEY = "permReqId";
    public static final String MERGE_FILE_PATH_KEY = "mergeFilePath";
    /**
     * Name of the copy made in the cache directory when a content URI is opened. finishWithResult
     * deletes it through deleteTempFile.
     */
    public static final String TEMP_IMPORT_FILENAME = "importtmp.csv";
    /**
     * Fragment that onCreate finds or adds under the tag infoloader. Its EntryDataLoader runs the
     * export and import work.
     */
    public InfoFragment infoLoader;
    /**
     * One id shared by every listener this activity registers. Each registration may return a new
     * id, which replaces this value, and onPause and onDestroy act on it as one.
     */
    public String listenerId;
    /**
     * True only until the first onPause or a restore from a bundle, so onResume starts the
     * operation once per run.
     */
    public boolean firstRun;
    /**
     * Path of the file to import or merge, set by an incoming intent or by the file chooser. When
     * null, import uses the default CSV name and merge shows the chooser first.
     */
    public String mergeFilePath;
    /**
     * True when StateHelper found no state to recover and created fresh state dirs. A finishing
     * onDestroy then clears that state.
     */
    public boolean newRun;
    /**
     * Code returned by the latest requestPermission call. onResult drops any result that carries a
     * different code.
     */
    public int permRequestCode;
    /**
     * Operation whose permission is being requested. It is set before each request so onResult can
     * route the answer.
     */
    public int operation;
    /**
     * Registered in onResume for the permission-check events and the permission-outcome events.
     * Each method forwards to the matching step of this activity.
     */
    public PermissionsListener permissionsListener = new PermissionsListener() {
        @Override
        public void checkExportPerms() {
            // A check raised by an event always includes the rationale text.
            requestExportPermission(true);
        }

        @Override
        public void checkImportPerms() {
            startImportPermissionCheck(true);
        }

        @Override
        public void checkMergePerms() {
            startMerge(true);
        }

        @Override
        public void onExportDenied() {
            showExportPermDenied();
        }

        @Override
        public void onExportGranted() {
            startExport();
        }

        // The Boolean is true for an import and false for a merge, as sent by onResult, and it
        // picks the denial message.
        @Override
        public void onImportDenied(Boolean fromImportMenu) {
            showPermissionDenied(fromImportMenu);
        }

        @Override
        public void onImportGranted(Boolean fromImportMenu) {
            // The same flag picks the overwrite check for an import or the file choice for a
            // merge.
            dispatchImportChoice(fromImportMenu);
        }
    };
    /**
     * The framework constructs the activity on the main thread, so this handler posts to the main
     * looper and runs the posted work after the current callback returns.
     */
    public Handler handler = new Handler();

    /**
     * Defaults for a fresh start. onCreate overwrites them from the bundle when restoring.
     */
    public ExportImportMergeActivity() {
        super();

        firstRun = true;
        newRun = false;
        permRequestCode = 0;
        operation = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_merge);

        // A bundle means the activity was recreated, so the run's fields are restored instead of
        // asking StateHelper to recover state.
        if (savedInstanceState != null) {
            firstRun = false;
            listenerId = savedInstanceState.getString(LISTENER_ID_KEY);
            newRun = savedInstanceState.getBoolean(NEW_RUN_KEY);
            permRequestCode = savedInstanceState.getInt(PERM_REQ_ID_KEY);
            operation = savedInstanceState.getInt(OPFLAG_KEY);
            mergeFilePath = savedInstanceState.getString(MERGE_FILE_PATH_KEY);
            // Rebinds PermissionHandler's dialog listener to the new fragment manager, in case its
            // dialog was recreated too.
            PermissionHandler.getInstance(this).reattachDialogListener(getSupportFragmentManager());

            // Dialogs recreated by the FragmentManager are found by tag and given new listeners
            // bound to this instance. Their buttons then still raise the next event or reach
            // finishWithResult.
            FragmentManager fm = getSupportFragmentManager();
            MessageDialogFragment dlg;
            // Import-or-merge question from handleIncomingIntent. Its buttons raise the
            // permission-check events that onResume registers.
            dlg = ((MessageDialogFragment) fm.findFragmentByTag(IMPORT_OR_MERGE_TAG));
            if (dlg != null) {
                dlg.setPositiveButton(R.string.merge, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventSignaller.getInstance(ExportImportMergeActivity.this).notifyListeners(EventSignaller.EVENT_CHECK_MERGE_PERMS, null);
                    }
                });
                dlg.setNegativeButton(R.string.import_str_cap, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventSignaller.getInstance(ExportImportMergeActivity.this).notifyListeners(EventSignaller.EVENT_CHECK_IMPORT_PERMS, null);
                    }
                });
                dlg.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_CANCELED);
                    }
                });
            }
            // The incoming-file error dialog ends the run as failed from either its button or
            // cancel.
            dlg = ((MessageDialogFragment) fm.findFragmentByTag(IMPORT_MERGE_ERROR_TAG));
            if (dlg != null) {
                dlg.setPositiveButton(R.string.merge, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_FAILED);
                    }
                });
                dlg.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_FAILED);
                    }
                });
            }
            // Restored locks, permission-denied and import-error dialogs only end the run as
            // failed.
            dlg = ((MessageDialogFragment) fm.findFragmentByTag(LOCKS_EXIST_TAG));
            if (dlg != null) {
                dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_FAILED);
                    }
                });
                dlg.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_FAILED);
                    }
                });
            }
            dlg = ((MessageDialogFragment) fm.findFragmentByTag(EXPORT_PERM_DENIED_TAG));
            if (dlg != null) {
                dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_FAILED);
                    }
                });
                dlg.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_FAILED);
                    }
                });
            }
            // File-exists prompt from exportCsv. Yes restarts the export with force through
            // EVENT_EXPORT_START.
            dlg = ((MessageDialogFragment) fm.findFragmentByTag(EXPORT_FILE_EXISTS_TAG));
            if (dlg != null) {
                dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventSignaller.getInstance(ExportImportMergeActivity.this).notifyListeners(EventSignaller.EVENT_EXPORT_START, null);
                    }
                });
                dlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_CANCELED);
                    }
                });
                dlg.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_CANCELED);
                    }
                });
            }
            dlg = ((MessageDialogFragment) fm.findFragmentByTag(IMPORT_PERM_DENIED_TAG));
            if (dlg != null) {
                dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_FAILED);
                    }
                });
                dlg.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_FAILED);
                    }
                });
            }
            dlg = ((MessageDialogFragment) fm.findFragmentByTag(IMPORT_ERROR_TAG));
            if (dlg != null) {
                dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_FAILED);
                    }
                });
                dlg.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_FAILED);
                    }
                });
            }
            // Overwrite prompt from importCsv. OK raises EVENT_IMPORT_START, which runs importCsv
            // with force.
            dlg = ((MessageDialogFragment) fm.findFragmentByTag(IMPORT_OVERWRITE_TAG));
            if (dlg != null) {
                dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventSignaller.getInstance(ExportImportMergeActivity.this).notifyListeners(EventSignaller.EVENT_IMPORT_START, null);
                    }
                });
                dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_CANCELED);
                    }
                });
                dlg.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_CANCELED);
                    }
                });
            }
            // Result dialogs from showOperationResult keep their success or failure outcome across
            // the restart.
            dlg = ((MessageDialogFragment) fm.findFragmentByTag(FINISHED_OK_TAG));
            if (dlg != null) {
                dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_SUCCESS);
                    }
                });
                dlg.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_SUCCESS);
                    }
                });
            }
            dlg = ((MessageDialogFragment) fm.findFragmentByTag(FINISHED_ERR_TAG));
            if (dlg != null) {
                dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_FAILED);
                    }
                });
                dlg.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_FAILED);
                    }
                });
            }
        } else {
            // Fresh start: reuse saved state if StateHelper can recover it. Otherwise create new
            // state dirs and mark the run as new, so onDestroy cleans up after it.
            StateHelper stateHelper = StateHelper.getInstance(this);

            if (!stateHelper.recoverState()) {
                stateHelper.createStateDirs();
                newRun = true;
            }
        }

        // Looked up first because the FragmentManager restores a fragment already added before a
        // restart. Adding another would leave two under the same tag.
        infoLoader = (InfoFragment) getSupportFragmentManager().findFragmentByTag("infoloader");
        if (infoLoader == null) {
            infoLoader = new InfoFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(infoLoader, "infoloader")
                    .commit();
        }

        // Binds the loader fragment to this instance on every create, including after a restart.
        infoLoader.attachLoader(this);
    }

    @Override
    public void onDestroy() {
        // Only a real finish drops the listener and the new state. On a configuration change the
        // recreated instance reads listenerId and newRun back from the bundle and keeps using
        // them.
        if (isFinishing()) {
            // clean up
            EventSignaller.getInstance(this).removeListener(listenerId);

            if (newRun) {
                StateHelper.getInstance(this).clearStaleState();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pauses the shared listener id while the activity is not in the foreground.
        EventSignaller.getInstance(this).pauseListener(listenerId);

        // Keeps a later resume of this same instance from starting the operation again.
        firstRun = false;

        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // PermissionHandler takes the system answer. The activity receives the outcome through
        // onResult, which onResume registers for EVENT_PERM_RESULT.
        PermissionHandler.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        String newId;
        // Listeners are registered on every resume, before any operation starts, so the first
        // events of the run find a receiver.
        final EntryDataLoader loader = infoLoader.getLoader();

        // Each call gets the current id and returns the one to use next. On null the error is
        // logged and the old id is kept, so later registrations still share one id.
        newId = loader.registerExportListener(listenerId, this);
        if (newId == null) Log.e(LOG_TAG, "Cannot set export listener");
        else listenerId = newId;
        newId = loader.registerImportListener(listenerId, this);
        if (newId == null) Log.e(LOG_TAG, "Cannot set import listener");
        else listenerId = newId;

        // uiEvents
        EventSignaller signaller = EventSignaller.getInstance(this);
        // EVENT_EXPORT_START and EVENT_IMPORT_START come from the confirm buttons and rerun
        // exportCsv or importCsv with force set.
        newId = signaller.addListenerWithId(
                EventSignaller.EVENT_EXPORT_START,
                listenerId,
                new ExportCallback() {
                    @Override
                    public void onEvent() {
                        exportCsv(true);
                    }
                });
        if (newId == null) Log.e(LOG_TAG, "Cannot set export listener");
        else listenerId = newId;
        newId = signaller.addListenerWithId(
                EventSignaller.EVENT_IMPORT_START,
                listenerId,
                new ImportCallback() {
                    @Override
                    public void onEvent() {
                        importCsv(true);
                    }
                });
        if (newId == null) Log.e(LOG_TAG, "Cannot set import listener");
        else listenerId = newId;

        // The same permissionsListener object receives every permission-check and
        // permission-outcome event.
        newId = signaller.addListenerWithId(EventSignaller.EVENT_CHECK_EXPORT_PERMS, listenerId, permissionsListener);
        if (newId == null) Log.e(LOG_TAG, "Cannot set check export perms listener");
        else listenerId = newId;
        newId = signaller.addListenerWithId(EventSignaller.EVENT_CHECK_IMPORT_PERMS, listenerId, permissionsListener);
        if (newId == null) Log.e(LOG_TAG, "Cannot set check import perms listener");
        else listenerId = newId;
        newId = signaller.addListenerWithId(EventSignaller.EVENT_CHECK_MERGE_PERMS, listenerId, permissionsListener);
        if (newId == null) Log.e(LOG_TAG, "Cannot set check merge perms listener");
        else listenerId = newId;

        newId = signaller.addListenerWithId(EventSignaller.EVENT_IMPORT_GRANTED, listenerId, permissionsListener);
        if (newId == null) Log.e(LOG_TAG, "Cannot set import granted listener");
        else listenerId = newId;
        newId = signaller.addListenerWithId(EventSignaller.EVENT_IMPORT_DENIED, listenerId, permissionsListener);
        if (newId == null) Log.e(LOG_TAG, "Cannot set import denied listener");
        else listenerId = newId;

        newId = signaller.addListenerWithId(EventSignaller.EVENT_EXPORT_GRANTED, listenerId, permissionsListener);
        if (newId == null) Log.e(LOG_TAG, "Cannot set export granted listener");
        else listenerId = newId;

        newId = signaller.addListenerWithId(EventSignaller.EVENT_EXPORT_DENIED, listenerId, permissionsListener);
        if (newId == null) Log.e(LOG_TAG, "Cannot set export denied listener");
        else listenerId = newId;

        // As a PermissionCallback, the activity itself receives EVENT_PERM_RESULT, which it
        // handles in onResult.
        newId = signaller.addListenerWithId(EventSignaller.EVENT_PERM_RESULT, listenerId, this);
        if (newId == null) Log.e(LOG_TAG, "Cannot set permission result listener");
        else listenerId = newId;

        // Only a fresh start dispatches the operation. A restored or re-resumed instance waits for
        // its dialogs or the permission flow to raise the next event.
        if (firstRun) {
            Intent intent = getIntent();
            // A data URI means a file was opened with this app, and the user is asked whether to
            // import or merge it. Without one, OPFLAG_KEY picks the operation.
            if (intent != null && intent.getDataString() != null) {
                handleIncomingIntent(intent);
            } else {
                int opflag = intent.getIntExtra(OPFLAG_KEY, 0);
                switch (opflag) {
                    case OP_EXPORT:
                        requestExportPermission(true);
                        break;
                    case OP_IMPORT:
                        startImportPermissionCheck(true);
                        break;
                    case OP_MERGE:
                        startMerge(true);
                        break;
                    // An unknown or missing flag, such as the default 0, ends the run at once as a
                    // failure.
                    default:
                        Log.e(LOG_TAG, "Unknown operation flag, not export, import or merge: " + opflag);
                        finishWithResult(RESULT_FAILED);
                        break;
                }
            }
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(LISTENER_ID_KEY, listenerId);
        outState.putBoolean(NEW_RUN_KEY, newRun);
        outState.putInt(PERM_REQ_ID_KEY, permRequestCode);
        outState.putInt(OPFLAG_KEY, operation);
        outState.putString(MERGE_FILE_PATH_KEY, mergeFilePath);

        // Saves StateHelper's state together with the bundle, so a later start can recover it.
        StateHelper.getInstance(this).saveAll();

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 5 is MergeActivity, started by chooseMergeFile once a path is set. Request
        // code 6 is the file chooser, started while no path is set.
        if (requestCode == 5) {
            // The merge outcome becomes this activity's result.
            if (resultCode == MergeActivity.RESULT_OK) {
                finishWithResult(RESULT_SUCCESS);
            } else {
                finishWithResult(RESULT_FAILED);
            }
        } else if (requestCode == 6) {
            if (resultCode == FileChooserActivity.RESULT_OK) {
                // The chosen path is stored and chooseMergeFile runs again. Because mergeFilePath
                // is now set, it takes the MergeActivity branch.
                mergeFilePath = data.getStringExtra("selected");
                chooseMergeFile();
            } else {
                finishWithResult(RESULT_CANCELED);
            }
        }
    }

    /**
     * Removes the cached copy made by copyStreamToTempFile. A missing file is simply skipped.
     */
    private void deleteTempFile() {
        File tmp = new File(getCacheDir(), TEMP_IMPORT_FILENAME);
        if (tmp.exists()) {
            tmp.delete();
        }
    }

    /**
     * Starts a merge in two steps. Without a path it opens the file chooser with code 6, whose
     * result comes back through onActivityResult and calls this method again. With a path it hands
     * the file to MergeActivity with code 5.
     */
    private void chooseMergeFile() {
        if (mergeFilePath == null) {
            Intent fileChooseIntent = new Intent(this, FileChooserActivity.class);

            // set the intial directory
            fileChooseIntent.putExtra("dir", Environment.getExternalStorageDirectory().getPath());
            // set the value to show when there are no files in the directory
            fileChooseIntent.putExtra("noFilesMsg", getString(R.string.no_files_mesg));
            // show parent link
            fileChooseIntent.putExtra("showParent", true);
            // show subdirectories
            fileChooseIntent.putExtra("showSubdirs", true);
            fileChooseIntent.putExtra("prompt", getString(R.string.choose_merge_file));
            startActivityForResult(
                    fileChooseIntent,
                    6);
        } else {
            Intent mergeIntent = new Intent(this, MergeActivity.class);
            mergeIntent.putExtra("file", mergeFilePath);
            // Keeps the merge screen out of the recent-tasks list.
            mergeIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(
                    mergeIntent,
                    5);
        }
    }

    /**
     * Called with the outcome of a permission request.
     *
     * @param prq The request code and its result
     */
    @Override
    public void onResult(PermissionHandler.PermissionCallback.PermissionRequest prq) {
        // Drops answers to other requests, and to a request that a newer one has replaced.
        if (prq.requestCode != permRequestCode) {
            return;
        }

        // operation picks the event. Export answers raise export events. Import and merge answers
        // both raise import events, with a Boolean that is true for import and false for merge.
        if (operation == OP_EXPORT) {
            // NOT_SET asks again, this time without the rationale text.
            if (prq.result == PermissionHandler.NOT_SET) {
                requestExportPermission(false);
            } else if (prq.result == PermissionHandler.GRANTED) {
                EventSignaller.getInstance(this).notifyListeners(EventSignaller.EVENT_EXPORT_GRANTED, null);
            } else if (prq.result == PermissionHandler.DENIED) {
                EventSignaller.getInstance(this).notifyListeners(EventSignaller.EVENT_EXPORT_DENIED, null);
            } else {
                // An unknown result is only logged, and the run stays open.
                Log.e(LOG_TAG, "Invalid value for result code: " + prq.result);
            }
        } else if (operation == OP_IMPORT) {
            if (prq.result == PermissionHandler.NOT_SET) {
                startImportPermissionCheck(false);
            } else if (prq.result == PermissionHandler.GRANTED) {
                EventSignaller.getInstance(this).notifyListeners(EventSignaller.EVENT_IMPORT_GRANTED, true);
            } else if (prq.result == PermissionHandler.DENIED) {
                EventSignaller.getInstance(this).notifyListeners(EventSignaller.EVENT_IMPORT_DENIED, true);
            } else {
                Log.e(LOG_TAG, "Invalid value for result code: " + prq.result);
            }
        } else if (operation == OP_MERGE) {
            if (prq.result == PermissionHandler.NOT_SET) {
                startMerge(false);
            } else if (prq.result == PermissionHandler.GRANTED) {
                EventSignaller.getInstance(this).notifyListeners(EventSignaller.EVENT_IMPORT_GRANTED, false);
            } else if (prq.result == PermissionHandler.DENIED) {
                EventSignaller.getInstance(this).notifyListeners(EventSignaller.EVENT_IMPORT_DENIED, false);
            } else {
                Log.e(LOG_TAG, "Invalid value for result code: " + prq.result);
            }
        } else {
            Log.e(LOG_TAG, "Invalid value for operation: " + operation);
        }
    }

    /**
     * Called by the Loader when an import run is completed.
     * @param resultCode One of the EntryDataLoader result codes.
     */
    @Override
    public void onImportDone(Integer resultCode) {
        // Import results use the import variant of the result dialog. Export uses the same method
        // with false.
        showOperationResult(true, resultCode);
    }

    /**
     * Called by the Loader when an export run is completed.
     * @param resultCode One of the EntryDataLoader result codes.
     */
    @Override
    public void onExportDone(Integer resultCode) {
        showOperationResult(false, resultCode);
    }

    /**
     * Turns an incoming URI into a local path in mergeFilePath, then asks whether to import or
     * merge. Any failure shows an error dialog and returns without setting the path.
     */
    private void handleIncomingIntent(Intent intent) {
        String scheme = intent.getScheme();
        String filename = null;
        boolean failed = false;

        if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            filename = intent.getDataString().substring(7);

            try {
                filename = URLDecoder.decode(filename, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // can't happen, since UTF-8 is built-in
            }
        } else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            // A content URI gives a stream rather than a path, so the data is copied to the cache
            // file and that copy's path is used.
            ContentResolver cr = getContentResolver();
            InputStream stream;

            try {
                stream = cr.openInputStream(intent.getData());
                filename = copyStreamToTempFile(stream);
                // copyStreamToTempFile returns null when the copy failed.
                if (filename == null) {
                    failed = true;
                }
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "Cannot read CSV data from URI.", e);
                failed = true;
            }
        } else {
            Log.w(LOG_TAG, "Unknown scheme " + scheme);
            failed = true;
        }

        // Its button ends the run as failed, and cancelling ends it as canceled.
        if (failed) {
            MessageDialogFragment dlg;

            dlg = new MessageDialogFragment();
            dlg.setTitleRes(R.string.import_merge_title)
                    .setMessageRes(R.string.import_merge_error)
                    .setPositiveButton(R.string.merge, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWithResult(RESULT_FAILED);
                        }
                    })
                    .setCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishWithResult(RESULT_CANCELED);
                        }
                    })
                    .show(getSupportFragmentManager(), IMPORT_MERGE_ERROR_TAG);
            return;
        }

        // The path is stored before asking. An import then reads it in importCsv, and a merge
        // skips the file chooser.
        mergeFilePath = filename;
        MessageDialogFragment dlg = new MessageDialogFragment();
        // The merge and import buttons raise the permission-check events. The flow then goes on
        // like a merge or import started from a menu, with the rationale shown.
        dlg.setTitleRes(R.string.import_merge_title)
                .setMessageRes(R.string.import_merge_text)
                .setPositiveButton(R.string.merge, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventSignaller.getInstance(ExportImportMergeActivity.this).notifyListeners(EventSignaller.EVENT_CHECK_MERGE_PERMS, null);
                    }
                })
                .setNegativeButton(R.string.import_str_cap, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventSignaller.getInstance(ExportImportMergeActivity.this).notifyListeners(EventSignaller.EVENT_CHECK_IMPORT_PERMS, null);
                    }
                })
                .setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_CANCELED);
                    }
                })
                .show(getSupportFragmentManager(), IMPORT_OR_MERGE_TAG);
    }

    /**
     * Marks the run as an export and asks for write access. reason adds the explanation text: the
     * first request includes it and the NOT_SET retry from onResult leaves it out.
     */
    private void requestExportPermission(boolean reason) {
        operation = OP_EXPORT;

        String rationale = null;
        if (reason) {
            rationale = getString(R.string.export_perm_reason);
        }

        // The returned code is kept so onResult can match the answer to this request.
        permRequestCode = PermissionHandler.getInstance(this).requestPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                rationale);
    }

    /**
     * Called once export permission is granted. This first pass checks for an existing file.
     */
    private void startExport() {
        exportCsv(false);
    }

    /**
     * Initiate the export task and show the progress modal, or ask first
     * whether an existing file should be overwritten.
     *
     * @param force True if the check for existing file has been done
     *              and it is not present or the user said to overwrite.
     */
    private void exportCsv(boolean force) {
        // The file goes in the root of external storage, named by the csv_filename string.
        String filename = getString(R.string.csv_filename);
        MessageDialogFragment dlg;
        File sd, dataFile;

        sd = Environment.getExternalStorageDirectory();
        dataFile = new File(sd, filename);
        // The export runs at once when no file exists yet or force is true. Otherwise the user is
        // asked, and yes comes back here with force through EVENT_EXPORT_START.
        if (!dataFile.exists() || force) {
            dlg = new MessageDialogFragment();
            dlg.setTitle(AppUtil.capitalize(getString(R.string.export_str)))
                    .setBusyMessage(getString(R.string.busy_exporting))
                    .show(getSupportFragmentManager(), EXPORT_BUSY_TAG);

            // The loader reports completion through onExportDone, which swaps the busy dialog for
            // the result dialog.
            infoLoader.getLoader().loadExportFile(filename);
        } else {
            String message;

            message = String.format(getString(R.string.export_failed_file_exists_msg), filename);

            dlg = new MessageDialogFragment();
            dlg.setTitleRes(R.string.copy_error)
                    .setMessage(message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            EventSignaller.getInstance(ExportImportMergeActivity.this).notifyListeners(EventSignaller.EVENT_EXPORT_START, null);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finishWithResult(RESULT_CANCELED);
                        }
                    })
                    .setCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishWithResult(RESULT_CANCELED);
                        }
                    })
                    .show(getSupportFragmentManager(), EXPORT_FILE_EXISTS_TAG);
        }
    }

    /**
     * An active editor lock blocks the import. The locks dialog ends the run before any permission
     * is requested.
     */
    private void startImportPermissionCheck(boolean reason) {
        operation = OP_IMPORT;

        if (EditorLock.getInstance(this).hasActiveLock()) {
            showLocksExistDialog(getString(R.string.import_str_cap));
            return;
        }

        String rationale = null;
        if (reason) {
            rationale = getString(R.string.import_perm_reason);
        }

        permRequestCode = PermissionHandler.getInstance(this).requestPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                rationale);
    }

    /**
     * Same as the import check but for merge. With operation set to OP_MERGE, onResult sends false
     * with the import events, so dispatchImportChoice goes to file choice.
     */
    private void startMerge(boolean reason) {
        operation = OP_MERGE;

        if (EditorLock.getInstance(this).hasActiveLock()) {
            showLocksExistDialog(getString(R.string.merge));
            return;
        }

        String rationale = null;
        if (reason) {
            rationale = getString(R.string.merge_perm_reason);
        }

        permRequestCode = PermissionHandler.getInstance(this).requestPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                rationale);
    }

    /**
     * Shows the denial text for import (true) or merge (false). In both cases OK or cancel ends
     * the run as failed, and both variants use IMPORT_PERM_DENIED_TAG.
     */
    private void showPermissionDenied(Boolean fromImportMenu) {
        MessageDialogFragment dlg;

        dlg = new MessageDialogFragment();
        dlg.setTitleRes(R.string.permission_denied);
        if (fromImportMenu) {
            dlg.setMessageRes(R.string.import_perm_denied)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWithResult(RESULT_FAILED);
                        }
                    });
        } else {
            dlg.setMessageRes(R.string.merge_perm_denied)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWithResult(RESULT_FAILED);
                        }
                    });
        }
        dlg.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishWithResult(RESULT_FAILED);
            }
        });
        dlg.show(getSupportFragmentManager(), IMPORT_PERM_DENIED_TAG);
    }

    /**
     * Shown for a denied export. OK or cancel ends the run as failed.
     */
    private void showExportPermDenied() {
        MessageDialogFragment dlg;

        dlg = new MessageDialogFragment();
        dlg.setTitleRes(R.string.permission_denied)
                .setMessageRes(R.string.export_perm_denied)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_FAILED);
                    }
                })
                .setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_FAILED);
                    }
                })
                .show(getSupportFragmentManager(), EXPORT_PERM_DENIED_TAG);
    }

    /**
     * text names the blocked operation and is inserted into the editor_locks_msg format.
     */
    private void showLocksExistDialog(String text) {
        MessageDialogFragment dlg;
        String message = String.format(getString(R.string.editor_locks_msg), text);

        dlg = new MessageDialogFragment();
        dlg.setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_FAILED);
                    }
                })
                .setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_FAILED);
                    }
                })
                .show(getSupportFragmentManager(), LOCKS_EXIST_TAG);
    }

    /**
     * Without force, looks up the import file's recorded status in the provider and warns before
     * overwriting. With force, shows the busy dialog and starts the loader import.
     */
    private void importCsv(boolean force) {
        ContentResolver cr;
        Cursor result;
        // Reads mergeFilePath if it is set, otherwise the default CSV name.
        String filename = mergeFilePath;
        if (filename == null) {
            filename = getString(R.string.csv_filename);
        }
        String inputFile = filename;
        String[] args = new String[1];
        MessageDialogFragment dlg;

        // only a chosen file is reduced to its name
        if (mergeFilePath != null && filename.lastIndexOf(File.separator) > -1) {
            filename = filename.substring(filename.lastIndexOf(File.separator) + 1);
        }

        if (!force) {
            String message;

            // This generic warning is used when the query gives a null cursor, no row or a value
            // of 0.
            message = String.format(getString(R.string.overwrite_warning_generic_mesg), filename);

            cr = getContentResolver();
            args[0] = inputFile;
            // Queries IMPORTDB_CREATED_URI for the given infile. Column 0 of the first row holds
            // either a time in seconds or a negative status.
            result = cr.query(
                    FoodLogProvider.IMPORTDB_CREATED_URI,
                    null,
                    "infile = ?",
                    args,
                    null);

            if (result != null) {
                if (result.moveToNext()) {
                    long fileDate = result.getLong(0);
                    result.close();

                    // A positive value is in seconds and is multiplied by 1000 for Calendar, so 90
                    // becomes 90000 ms. The warning shows that time in short date and time form.
                    if (fileDate > 0) {
                        Calendar fileModified = Calendar.getInstance();
                        fileModified.setTimeInMillis(fileDate * 1000);
                        DateFormat sdf = DateFormat.getDateTimeInstance(
                                DateFormat.SHORT,
                                DateFormat.SHORT);
                        message = String.format(getString(R.string.overwrite_warning_mesg), filename,
                                sdf.format(fileModified.getTime()));
                    } else {
                        // -6 and -7 are the same codes the import result switch uses for a missing
                        // or unreadable file. This dialog ends the run without importing.
                        if (fileDate == -6L || fileDate == -7L) {
                            new MessageDialogFragment()
                                    .setTitleRes(R.string.copy_error)
                                    .setMessage(String.format(
                                            getString(R.string.copy_file_not_found),
                                            filename))
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finishWithResult(RESULT_FAILED);
                                        }
                                    })
                                    .setCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            finishWithResult(RESULT_FAILED);
                                        }
                                    })
                                    .show(getSupportFragmentManager(), IMPORT_ERROR_TAG);
                            return;
                        } else if (fileDate == -2L) {
                            new MessageDialogFragment()
                                    .setTitleRes(R.string.copy_error)
                                    .setMessageRes(R.string.import_failed_unknown_format_msg)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finishWithResult(RESULT_FAILED);
                                        }
                                    })
                                    .setCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            finishWithResult(RESULT_FAILED);
                                        }
                                    })
                                    .show(getSupportFragmentManager(), IMPORT_ERROR_TAG);
                            return;
                        } else if (fileDate != 0) {
                            new MessageDialogFragment()
                                    .setTitleRes(R.string.copy_error)
                                    .setMessage(String.format(
                                            getString(R.string.impex_failed_unknown_msg),
                                            getString(R.string.import_str_cap)))
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finishWithResult(RESULT_FAILED);
                                        }
                                    })
                                    .setCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            finishWithResult(RESULT_FAILED);
                                        }
                                    })
                                    .show(getSupportFragmentManager(), IMPORT_ERROR_TAG);
                            return;
                        }
                    }
                } else {
                    result.close();
                }
            }
            // OK raises EVENT_IMPORT_START, which calls importCsv(true). Cancel or back ends the
            // run as canceled.
            new MessageDialogFragment()
                    .setTitleRes(R.string.overwrite_warning_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventSignaller.getInstance(ExportImportMergeActivity.this).notifyListeners(EventSignaller.EVENT_IMPORT_START, null);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWithResult(RESULT_CANCELED);
                        }
                    })
                    .setCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishWithResult(RESULT_CANCELED);
                        }
                    })
                    .show(getSupportFragmentManager(), IMPORT_OVERWRITE_TAG);
        } else {
            dlg = new MessageDialogFragment();
            dlg.setTitle(AppUtil.capitalize(getString(R.string.import_str)))
                    .setBusyMessage(getString(R.string.busy_importing))
                    .show(getSupportFragmentManager(), IMPORT_BUSY_TAG);

            // inputFile is the full chosen path or the default name. onImportDone reports the
            // outcome.
            infoLoader.getLoader().loadImportFile(inputFile);
        }
    }

    /**
     * true (import path) leads to the overwrite check, and false (merge path) leads to file choice
     * or MergeActivity.
     */
    private void dispatchImportChoice(Boolean fromImportMenu) {
        if (fromImportMenu) {
            importCsv(false);
        } else {
            chooseMergeFile();
        }
    }

    /**
     * Copies the stream in 10 KB chunks into importtmp.csv in the cache dir, replacing any earlier
     * copy. Returns the copy's path, or null if reading or writing threw.
     */
    private String copyStreamToTempFile(InputStream stream) {
        File temp = new File(getCacheDir(), TEMP_IMPORT_FILENAME);
        FileOutputStream out = null;
        boolean err = false;
        byte[] buffer = new byte[10 * 1024];
        int count;

        try {
            out = new FileOutputStream(temp);
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            err = true;

            Log.e(LOG_TAG, "Error copying content into temp file.", e);
        } finally {
            // The output is closed even after a failed write. A failure to close is ignored and
            // does not change the return value.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // can't close it, nothing we can do
                }
            }
        }

        if (err) {
            return null;
        } else {
            return temp.toString();
        }
    }

    /**
     * Every exit of the run goes through here: it removes the temp copy, sets the result code and
     * finishes, after which onDestroy drops the listeners.
     */
    private void finishWithResult(int res) {
        deleteTempFile();
        setResult(res);
        finish();
    }

    /**
     * Schedule the operation result dialog to be shown.
     *
     * @param isImport True if this was the result of an import task, false otherwise.
     * @param result The result code of the task, 0 on success.
     */
    public void showOperationResult(final boolean isImport, final int result) {
        // the progress dialog, dismissed once the result is shown
        final String tag = isImport ? IMPORT_BUSY_TAG : EXPORT_BUSY_TAG;
        // Found now but dismissed inside the posted runnable, just before the result dialog
        // appears.
        final MessageDialogFragment existingDlg = ((MessageDialogFragment) getSupportFragmentManager().findFragmentByTag(tag));
        final MessageDialogFragment dlg;
        final String finishedTag;

        dlg = new MessageDialogFragment();

        if (isImport) {
            dlg.setTitle(AppUtil.capitalize(getString(R.string.import_str)));

            // Result 0 is success. The name shown is the last segment of mergeFilePath, or the
            // default name when no path was set.
            if (result == 0) {
                String filename = mergeFilePath;
                if (filename == null) {
                    filename = getString(R.string.csv_filename);
                } else if (filename.lastIndexOf(File.separator) > -1) {
                    filename = mergeFilePath;
                    filename = filename.substring(filename.lastIndexOf(File.separator) + 1);
                }

                dlg.setMessage(String.format(getString(R.string.imported), filename));
                dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_SUCCESS);
                    }
                });
                dlg.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_SUCCESS);
                    }
                });

                // purgeEvents is called only after a successful import.
                infoLoader.getLoader().purgeEvents();
                finishedTag = FINISHED_OK_TAG;
            } else {
                finishedTag = FINISHED_ERR_TAG;
                String importError;
                String importStr;
                String message;
                importStr = AppUtil.capitalize(getString(R.string.import_str));

                // Import codes are negative. -1 and -5 log their own line and fall through into
                // default, so -1 logs three lines and still shows the generic failure text.
                switch (result) {
                    case -8:
                        importError = getString(R.string.import_failed_dup_food_msg);
                        break;
                    case -7:
                        importError = getString(R.string.import_failed_no_read_msg);
                        break;
                    case -6:
                        importError = String.format(
                                getString(R.string.import_failed_file_not_exist_msg),
                                mergeFilePath != null ? mergeFilePath : getString(R.string.csv_filename));
                        break;
                    case -1:
                        Log.e(LOG_TAG, "importCSV - no filename given");
                    case -5:
                        Log.e(LOG_TAG, "importCSV - invalid arguments");
                    default:
                        Log.e(LOG_TAG, "importCSV - err code " + result);
                        importError = String.format(
                                getString(R.string.impex_failed_unknown_msg),
                                importStr);
                        break;
                    case -4:
                        importError = String.format(
                                getString(R.string.impex_failed_ioexception_msg),
                                importStr);
                        break;
                    case -3:
                        importError = String.format(
                                getString(R.string.impex_failed_sqlexception_msg),
                                importStr);
                        break;
                    case -2:
                        importError = getString(R.string.import_failed_unknown_format_msg);
                        break;
                }

                // Every import failure message gets a second line from import_db_unchanged.
                message = importError;
                message += "\n";
                message += getString(R.string.import_db_unchanged);

                dlg.setMessage(message);
                dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_FAILED);
                    }
                });
                dlg.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_FAILED);
                    }
                });
            }
        } else {
            dlg.setTitle(AppUtil.capitalize(getString(R.string.export_str)));

            if (result == 0) {
                dlg.setMessage(String.format(
                        getString(R.string.exported),
                        getString(R.string.csv_filename)));
                dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_SUCCESS);
                    }
                });
                dlg.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_SUCCESS);
                    }
                });
                finishedTag = FINISHED_OK_TAG;
            } else {
                finishedTag = FINISHED_ERR_TAG;
                String message;
                String exportStr;
                exportStr = getString(R.string.export_str);

                // Export codes are positive. As in the import switch, 1 and 6 fall through to
                // default, so 1 logs three lines before the generic message is built.
                switch (result) {
                    case 1:
                        Log.e(LOG_TAG, "exportCSV - no filename given");
                    case 6:
                        Log.e(LOG_TAG, "exportCSV - invalid arguments");
                    default:
                        Log.e(LOG_TAG, "exportCSV - error code " + result);
                        message = String.format(
                                getString(R.string.impex_failed_unknown_msg),
                                exportStr);
                        break;
                    case 2:
                        message = String.format(
                                getString(R.string.export_failed_file_exists_msg),
                                getString(R.string.csv_filename));
                        dlg.setMessage(message);
                        break;
                    case 3:
                        message = String.format(
                                getString(R.string.impex_failed_sqlexception_msg),
                                exportStr);
                        break;
                    case 4:
                        message = getString(R.string.export_failed_no_write_msg);
                        break;
                    case 5:
                        message = String.format(
                                getString(R.string.impex_failed_ioexception_msg),
                                exportStr);
                        break;
                }
                dlg.setMessage(message);
                dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_FAILED);
                    }
                });
                dlg.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(RESULT_FAILED);
                    }
                });
            }
        }

        // Posted so the dialog swap runs on the main thread after the current callback returns.
        // The busy dialog is dismissed first, and the result dialog takes a finished tag that
        // onCreate can rebind.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (existingDlg != null) {
                    existingDlg.dismiss();
                }
                dlg.show(getSupportFragmentManager(), finishedTag);
            }
        });
    }

    /**
     * Methods for the permission-check and permission-outcome events. The Boolean is true for
     * import and false for merge.
     */
    public interface PermissionsListener {
        void checkExportPerms();

        void checkImportPerms();

        void checkMergePerms();

        void onExportDenied();

        void onExportGranted();

        void onImportDenied(Boolean importMenu);

        void onImportGranted(Boolean importMenu);
    }

    /**
     * Callback for EVENT_EXPORT_START, which the file-exists prompt raises.
     */
    public interface ExportCallback {
        void onEvent();
    }

    /**
     * Callback for EVENT_IMPORT_START, which the overwrite prompt raises.
     */
    public interface ImportCallback {
        void onEvent();
    }
}
