package com.veltato.util.app.filechooser;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.veltato.foodlog.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A file chooser with a filesystem hierarchy display and optional tabular display of file
 * size and last modification date and time with the ability to select multiple items, in which case
 * checkboxes are shown to the left of each item to allow multi-item selection. The application's
 * private file area is default.
 */
public class FileChooserActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "FileChsr";
    // Keys to this activity's intent extras.
    public static final String KEY_DIR = "dir";
    public static final String KEY_SHOW_SUBDIRS = "showSubdirs";
    public static final String KEY_SHOW_PARENT = "showParent";
    public static final String KEY_ALLOW_DIR_TYPE = "allowDir";
    public static final String KEY_ALLOW_MULTIPLE = "allowMultiple";
    public static final String KEY_PROMPT = "prompt";
    /**
     * Intent key for selecting how file size is displayed. If true, file size is displayed in
     * bytes; otherwise large sizes are approximated in KB, MB or GB.
     */
    public static final String KEY_EXACT_SIZES = "exactSizes";
    /**
     * Intent key for displaying the list without the directory. If true the directory path is not
     * shown.
     */
    public static final String KEY_HIDE_DIRECTORY = "noFolder";
    /**
     * Intent key for specifying the resource ID of a drawable (i.e. background) to display behind
     * the top group.
     */
    public static final String KEY_BACKGROUND_RES = "bgDrawableRes";
    /**
     * Message to show when the list has no items.
     */
    public static final String KEY_NO_FILES_MESSAGE = "noFilesMsg";
    /**
     * Intent key for showing names only, without size and date.
     */
    public static final String KEY_ONLY_FILE_NAMES = "onlyFileNames";
    /**
     * Set while a permission request is pending, so that a recreated activity does not request
     * the permission again.
     */
    public static final String KEY_ASKING_PERMS = "askingPerms";
    /**
     * Same string as KEY_SELECTED_NAMES. It is used for the single-selection result and for the
     * saved checked names.
     */
    public static final String KEY_SELECTED = "selected";

    /**
     * Only files may be chosen; tapping a folder navigates into it.
     */
    public static final int ALLOW_FILES = 0;
    /**
     * Files or folders may be chosen.
     */
    public static final int ALLOW_FILES_AND_FOLDERS = 1;
    /**
     * Allows a folder to be chosen. File items are not shown nor selectable.
     */
    public static final int ALLOW_FOLDERS = 2;

    /**
     * The activity result when the user chose something. With single selection the chosen path is
     * in the extra KEY_SELECTED_NAMES; with multiple selection the chosen paths are in the string
     * array extra KEY_SELECTED_PATHS.
     */
    public static final int RESULT_OK = 1;
    /**
     * The activity result when the user did not choose anything.
     */
    public static final int RESULT_CANCELED = 0;
    /**
     * The key for the path chosen with single selection. Retrieve this from the
     * Intent passed into your onActivityResult method.
     */
    public static final String KEY_SELECTED_NAMES = "selected";
    public static final String KEY_SELECTED_PATHS = "selectedPaths";
    /**
     * Request code for the storage permission request.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 1;
    // Size symbols.
    public static final String UNIT_KB = "KB";
    public static final String UNIT_MB = "MB";
    public static final String UNIT_GB = "GB";
    /**
     * Set when the user has accepted a displayed choice by tapping its name row.
     */
    public String selectedPath;
    /**
     * Absolute path of the current folder. This changes as the user navigates through the file
     * system.
     */
    public String currentDir;
    /**
     * Message shown when the list has no items.
     */
    public String noFilesMessage;
    /**
     * These flags are copied from the extras or saved state in onCreate and written back in
     * onSaveInstanceState, except showCurrent.
     */
    public boolean showSubdirs, showParent, showCurrent, exactSizes, hideDirectory,
            allowMultiple, onlyFileNames, askingPerms;
    public int allowDirType, backgroundRes;
    /**
     * The prompt shown in the header.
     */
    public String prompt;
    /**
     * Checked names from saved state, held until onResume applies them.
     */
    public ArrayList<String> restoredSelection;
    public DateFormat dateFormat, timeFormat;

    private String defaultPrompt() {
        switch (allowDirType) {
            case ALLOW_FILES:
                return getString(R.string.def_prompt_file);
            case ALLOW_FILES_AND_FOLDERS:
                return getString(R.string.def_prompt_filefolder);
            case ALLOW_FOLDERS:
                return getString(R.string.def_prompt_folder);
            // Any unknown allowDirType gets the files-only prompt.
            default:
                return getString(R.string.def_prompt_file);
        }
    }

    private ArrayList<String> getCheckedNames() {
        final ArrayList<String> selected = new ArrayList<String>();
        final TableLayout contents = findViewById(R.id.filesTbl);
        // Every row added by populateFiles is followed by a separator ImageView, so rows sit at
        // even indices only. The cast to TableRow depends on that pairing being kept.
        for (int i = 0; i < contents.getChildCount(); i += 2) {
            final TableRow row = (TableRow) contents.getChildAt(i);
            // Get the checked state.
            final CheckBox checkbox = row.findViewById(R.id.selectedCB);
            if (checkbox.isChecked()) { // Add the name to the selection list.
                final TextView nameView = row.findViewById(R.id.nameTV);
                selected.add(nameView.getText().toString());
            }
        }
        return selected;
    }

    private void returnResult() {
        // Single selection with nothing chosen falls through to RESULT_CANCELED.
        if (!allowMultiple && selectedPath != null) {
            final Intent resultIntent = new Intent();
            resultIntent.putExtra(KEY_SELECTED, selectedPath);
            setResult(RESULT_OK, resultIntent);
        } else if (allowMultiple) { // construct an array of full paths.
            final ArrayList<String> selectedNames = getCheckedNames();
            final String[] fullPathNames = new String[selectedNames.size()];
            for (int i = 0; i < fullPathNames.length; ++i) {
                // Replace the current folder item with the current directory's full path.
                String name = selectedNames.get(i);
                // The current-folder row's label stands for currentDir itself, not a child to
                // join.
                if (name.equals(getString(R.string.current))) {
                    fullPathNames[i] = currentDir;
                } else {
                    fullPathNames[i] = joinPath(currentDir, name);
                }
            }
            final Intent resultIntent = new Intent();
            resultIntent.putExtra(KEY_SELECTED_PATHS, fullPathNames);
            setResult(RESULT_OK, resultIntent);
        } else {  // Canceled
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    private void populateFiles() {
        File dir = new File(currentDir);
        File[] files = null;
        String filePrompt = prompt;

        // A file given as the directory is shown alone, and currentDir moves to its parent so
        // joinPath and navigation work from there.
        if (dir.isFile()) {
            currentDir = dir.getParent();
            files = new File[]{dir};
            dir = new File(currentDir);
        } else {
            files = dir.listFiles();
        }
        // A null listing gives an empty table and swaps the prompt for the error text.
        if (files == null) {
            files = new File[0];  // Not a folder or read error.
            filePrompt = getString(R.string.dir_error);
        }
        final TableLayout contents = findViewById(R.id.filesTbl);
        final LayoutInflater inflater = getLayoutInflater();
        contents.removeAllViews();

        // Arrays.asList is backed by the files array, so sorting the list also sorts files in
        // place, and the loop below sees the names in order. Upper-casing makes the order ignore
        // case, so "b.txt" sorts after "A.txt".
        List<File> aList = Arrays.asList(files);
        Collections.sort(aList, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                String filename1 = file1.getName().toUpperCase();
                String filename2 = file2.getName().toUpperCase();
                //ascending order
                return filename1.compareTo(filename2);
            }
        });

        if (showParent) {
            // At the file-system root there is no parent, so no parent row is shown.
            final File parent = dir.getParent() != null ? dir.getParentFile() : null;
            if (parent != null) {
                final String modified = formatModified(parent);
                final String type = getString(R.string.folder);
                final TableRow resultsRow = createRow(inflater, getString(R.string.parent),
                        modified, type);
                resultsRow.setOnClickListener(this);
                contents.addView(resultsRow);
                // Add a line separator.
                final ImageView imgView = (ImageView) inflater.inflate(R.layout.separator, null);
                contents.addView(imgView);
            }
        }
        if (showCurrent) {
            final String modified = formatModified(dir);
            final String type = getString(R.string.folder);
            final TableRow resultsRow = createRow(inflater, getString(R.string.current), modified, type);
            resultsRow.setOnClickListener(this);
            contents.addView(resultsRow);
            final ImageView imgView = (ImageView) inflater.inflate(R.layout.separator, null);
            contents.addView(imgView);
        }
        for (File file : files) {
            final String size;
            if (file.isDirectory()) {
                if (!showSubdirs) {
                    continue;
                }
                size = getString(R.string.folder);
            } else if (allowDirType == ALLOW_FOLDERS) {
                continue;
            } else {
                // With exactSizes the raw byte count is shown, for example "2500000" rather than
                // the MB form.
                size = exactSizes ? Long.toString(file.length()) : formatSize(file.length());
            }
            final String modified = formatModified(file);
            final TableRow resultsRow = createRow(inflater, file.getName(), modified, size);
            resultsRow.setOnClickListener(this);
            contents.addView(resultsRow);
            final ImageView imgView = (ImageView) inflater.inflate(R.layout.separator, null);
            contents.addView(imgView);
        }

        if (!hideDirectory) {
            final TextView dirView = findViewById(R.id.dirTV);
            dirView.setText(currentDir);
        }
        // The count includes separators, so it is zero only when no row was added. With
        // showCurrent set, the current row is always there, so the message never shows in folder
        // modes.
        if (noFilesMessage != null && contents.getChildCount() == 0) {
            final TextView noFilesTV = findViewById(R.id.noFilesTV);
            noFilesTV.setText(noFilesMessage);
            noFilesTV.setVisibility(View.VISIBLE);
        } else {
            final TextView noFilesTV = findViewById(R.id.noFilesTV);
            noFilesTV.setVisibility(View.GONE);
        }
        final TextView promptTV = findViewById(R.id.promptTV);
        promptTV.setText(filePrompt);

        final Button doneBtn = findViewById(R.id.doneBtn);
        // Single selection ends on the first tap of a row, so the Done button is only needed for
        // multiple selection.
        if (!allowMultiple) {
            doneBtn.setVisibility(View.GONE);
        } else {
            doneBtn.setOnClickListener(this);
        }
    }

    /**
     * Retries the permission request; used by the rationale dialog's button.
     *
     * @param self the activity
     * @param doRationale true to show the rationale dialog
     */
    public static void retryPermission(FileChooserActivity self, boolean doRationale) {
        self.checkStoragePermission(doRationale);
    }

    private void checkStoragePermission(boolean doRationale) {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Only PERMISSION_GRANTED fills the list here; any other value leads to the dialog or a
        // new request.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (doRationale && ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // The dialog's button retries with doRationale false, so the dialog is shown at
                // most once before the request itself.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.req_perm_title);
                builder.setMessage(R.string.req_perm_mesg);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        retryPermission(FileChooserActivity.this, false);
                    }
                });
                builder.create().show();
            } else {
                // Set before the request so that onSaveInstanceState stores it and a recreated
                // activity does not ask again.
                askingPerms = true;
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            }
        } else {
            askingPerms = false;
            populateFiles();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.doneBtn) {
            returnResult();
            return;
        }
        // So it must be a row in the files TableLayout.
        final File dir = new File(currentDir);
        final TableLayout contents = findViewById(R.id.filesTbl);
        final TableRow row = (TableRow) view;
        final int rowIndex = contents.indexOfChild(row);  // Get the name.
        final TextView nameView = row.findViewById(R.id.nameTV);
        final String fileName = nameView.getText().toString();
        // The parent row is always added first, so it can only be at index 0. The index test keeps
        // a listed file with the same name from being taken for it.
        if (rowIndex == 0 && showParent && fileName.equals(getString(R.string.parent))) {
            currentDir = dir.getParent();
            populateFiles();
        } else if ((rowIndex == 0 || rowIndex == 2) && showCurrent &&
                fileName.equals(getString(R.string.current))) {
            // Select the current folder.
            if (allowMultiple) { // Check or uncheck the file.
                final CheckBox checkbox = row.findViewById(R.id.selectedCB);
                checkbox.toggle();
            }
            else {
                selectedPath = currentDir;
                returnResult();
            }
        } else {
            // Get the filesize and/or eventual final selection.
            final TextView sizeView = row.findViewById(R.id.sizeTV);
            final CharSequence sizeStr = sizeView.getText();
            // Folders are told apart from files by the size text, which populateFiles sets to the
            // folder label for directories.
            if (sizeStr.equals(getString(R.string.folder))) {  // A folder: navigate into it or select it.

                // In files-only mode a tapped folder is always entered, never chosen.
                if (allowDirType == ALLOW_FILES) {
                    currentDir = joinPath(currentDir, fileName);
                    populateFiles();
                } else if (allowMultiple) { // Check or uncheck the file.
                    final CheckBox checkbox = row.findViewById(R.id.selectedCB);
                    checkbox.toggle();
                } else {
                    selectedPath = joinPath(currentDir, fileName);
                    returnResult();
                }
            } else if (allowMultiple) { // Check or uncheck the file.
                final CheckBox checkbox = row.findViewById(R.id.selectedCB);
                checkbox.toggle();
            } else {
                selectedPath = joinPath(currentDir, fileName);
                returnResult();
            }
        }
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.activity_file_chooser);
        // Set up from the intent extras or saved state, depending on whether the activity is being
        // recreated or newly created.
        final Bundle args = instance != null ? instance : getIntent().getExtras();
        final File baseDir;
        final File externalDir = getExternalFilesDir(null);
        // The external files folder can be null, so the internal files folder is the fallback.
        if (externalDir != null) {
            baseDir = externalDir;
        } else {
            baseDir = this.getFilesDir();
        }
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        if (args != null) {
            final String dir = args.getString(KEY_DIR);
            // If no starting directory is given, default to the application's files folder.
            currentDir = dir != null ? dir : baseDir.getAbsolutePath();
            noFilesMessage = args.getString(KEY_NO_FILES_MESSAGE, null);
            showSubdirs = args.getBoolean(KEY_SHOW_SUBDIRS, false);
            showParent = args.getBoolean(KEY_SHOW_PARENT, false);
            exactSizes = args.getBoolean(KEY_EXACT_SIZES, false);
            hideDirectory = args.getBoolean(KEY_HIDE_DIRECTORY, false);
            allowMultiple = args.getBoolean(KEY_ALLOW_MULTIPLE, false);
            onlyFileNames = args.getBoolean(KEY_ONLY_FILE_NAMES, false);
            askingPerms = args.getBoolean(KEY_ASKING_PERMS, false);
            allowDirType = args.getInt(KEY_ALLOW_DIR_TYPE, ALLOW_FILES);
            prompt = args.getString(KEY_PROMPT);
            if (prompt == null) {
                prompt = defaultPrompt();
            }
            restoredSelection = args.getStringArrayList(KEY_SELECTED);
            backgroundRes = args.getInt(KEY_BACKGROUND_RES, 0);
        } else {
            currentDir = baseDir.getAbsolutePath();
            noFilesMessage = null;
            showSubdirs = false;
            showParent = false;
            exactSizes = false;
            askingPerms = false;
            hideDirectory = false;
            allowMultiple = false;
            onlyFileNames = false;
            allowDirType = ALLOW_FILES;
            prompt = defaultPrompt();
            restoredSelection = null;
            backgroundRes = 0;
        }
        // showCurrent is not saved. It is derived again from allowDirType each time the activity
        // is created.
        showCurrent = allowDirType == ALLOW_FILES_AND_FOLDERS || allowDirType == ALLOW_FOLDERS;
        if (hideDirectory) {
            final LinearLayout dirLayout = findViewById(R.id.dirLayout);
            dirLayout.setVisibility(View.GONE);
        }
        if (backgroundRes != 0) {
            final ConstraintLayout topLayout = findViewById(R.id.topLayout);
            topLayout.setBackgroundResource(backgroundRes);
        }
        // While a request is pending from an earlier instance, the check is skipped so the request
        // is not repeated. Its result then fills the list.
        if (!askingPerms) {
            checkStoragePermission(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions,
                                           int[] grantResults) {
        askingPerms = false;
        // The list is filled whether or not permission was granted. If listing still fails, the
        // error prompt is shown.
        if (code == REQUEST_STORAGE_PERMISSION) { // Permission may have been granted.
            populateFiles();
        }
    }

    @Override
    public void onResume() {
        if (restoredSelection != null) {
            final TableLayout contents = findViewById(R.id.filesTbl);
            // Same even-index walk as getCheckedNames, since separators fill the odd slots. Names
            // are matched, not paths, so only entries with the same name in the restored folder
            // are re-checked.
            for (int i = 0; i < contents.getChildCount(); i += 2) {
                final TableRow row = (TableRow) contents.getChildAt(i);
                final CheckBox checkbox = row.findViewById(R.id.selectedCB);
                final TextView nameView = row.findViewById(R.id.nameTV);
                if (restoredSelection.contains(nameView.getText().toString())) {
                    checkbox.setChecked(true);
                }
            }
            // Cleared so the saved selection is applied once and later resumes keep the user's
            // current checks.
            restoredSelection = null;
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_DIR, currentDir);
        outState.putString(KEY_NO_FILES_MESSAGE, noFilesMessage);
        outState.putBoolean(KEY_SHOW_SUBDIRS, showSubdirs);
        outState.putBoolean(KEY_SHOW_PARENT, showParent);
        outState.putBoolean(KEY_EXACT_SIZES, exactSizes);
        outState.putBoolean(KEY_HIDE_DIRECTORY, hideDirectory);
        outState.putBoolean(KEY_ALLOW_MULTIPLE, allowMultiple);
        outState.putBoolean(KEY_ONLY_FILE_NAMES, onlyFileNames);
        outState.putBoolean(KEY_ASKING_PERMS, askingPerms);
        outState.putInt(KEY_ALLOW_DIR_TYPE, allowDirType);
        outState.putString(KEY_PROMPT, prompt);
        // Checked rows are saved as display names and restored by name in onResume.
        outState.putStringArrayList(KEY_SELECTED, getCheckedNames());
        outState.putInt(KEY_BACKGROUND_RES, backgroundRes);
        super.onSaveInstanceState(outState);
    }

    /**
     * Concatenates a file name or sub-directory to a path, inserting a separator unless the path
     * is the root.
     *
     * @param absPath the absolute path to contain the file.
     * @param file the file name.
     * @return the joined path.
     */
    private String joinPath(String absPath, String file) {
        // At the root no extra separator is added, so "/" and "sdcard" give "/sdcard", while
        // "/data/x" and "y" give "/data/x/y".
        if (absPath.equals(File.separator)) {
            return absPath + file;
        } else {
            return absPath + File.separator + file;
        }
    }

    /**
     * Creates a row for the table. The row can be used to navigate to parent, subdirectory, etc.
     *
     * @param inflater LayoutInflater a service for instantiating elements from XML descriptions.
     * @param name the name to display in the row.
     * @param modified the time and date modified.
     * @param size the size, or the folder marker for a folder.
     * @return the new row.
     */
    private TableRow createRow(LayoutInflater inflater, String name, String modified,
                               String size) {
        final TableRow resultsRow = (TableRow) inflater.inflate(R.layout.table_row, null);
        final CheckBox checkbox = resultsRow.findViewById(R.id.selectedCB);
        if (!allowMultiple) {
            checkbox.setVisibility(View.GONE);
        } else if (name.equals(getString(R.string.parent))) {// Don't allow parent to be chosen.
            checkbox.setVisibility(View.INVISIBLE);
        } else if (size.equals(getString(R.string.folder))
                && allowDirType == ALLOW_FILES) { // Folders can't be chosen when only files are allowed.
            checkbox.setVisibility(View.INVISIBLE);
        }
        final TextView nameView = resultsRow.findViewById(R.id.nameTV);
        nameView.setText(name);
        final TextView dateView = resultsRow.findViewById(R.id.dateTV);
        dateView.setText(modified);
        if (onlyFileNames) {
            dateView.setVisibility(View.GONE);
        }
        final TextView sizeView = resultsRow.findViewById(R.id.sizeTV);
        sizeView.setText(size);
        if (onlyFileNames) {
            sizeView.setVisibility(View.GONE);
        }
        return resultsRow;
    }

    /**
     * Returns the time and date modified.
     */
    private String formatModified(File file) {
        final String modified;
        try {
            final Date modDate = new Date(file.lastModified());
            // Date and time go on two lines within one cell.
            modified = dateFormat.format(modDate) + '\n' + timeFormat.format(modDate);
        } catch (SecurityException se) {
            return getString(R.string.perm_error);
        }
        return modified;
    }

    /**
     * Returns a human-readable size representation of file length.
     *
     * @param fileLength the number of bytes.
     * @return the length in KB, MB or GB, or in bytes below 10000 bytes.
     */
    private String formatSize(long fileLength) {
        final String sizeStr;
        // Units are decimal (1000-based). For example, 2,500,000 bytes is 2.5 MB, and 9,999 bytes
        // stays "9999" because KB starts at 10,000.
        if (fileLength >= 1000000000) {
            sizeStr = String.format(getString(R.string.size_fmt_str),
                    (double) fileLength / 1e9, UNIT_GB);
        } else if (fileLength >= 1000000) {
            sizeStr = String.format(getString(R.string.size_fmt_str),
                    (double) fileLength / 1.0e6, UNIT_MB);
        } else if (fileLength >= 10000) {
            sizeStr = String.format(getString(R.string.size_fmt_str),
                    fileLength / 1e3, UNIT_KB);
        } else {
            sizeStr = Long.toString(fileLength);
        }
        return sizeStr;
    }

}
