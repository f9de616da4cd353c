/*
 * Keeps each process's saved state in a folder named after its process id, inside a state
 * directory under the app's files directory. Opening a file for reading or writing first runs
 * recoverState, which accepts the current folder or renames a single leftover folder to it; when
 * neither works, the open yields null. The TriState fields record how each step of the last
 * recoverState or openForWrite call went. saveAll asks the event, lock, permission and help
 * components to write their state, and clearStaleState deletes the whole directory tree.
 */
package app.foodlog.data;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class StateHelper {
    /**
     * Unchecked, so the directory methods can fail without declaring throws.
     */
    public static class StateException extends RuntimeException {
        public StateException() {
            super("StateHelper Exception");
        }

        public StateException(String details) {
            super(details);
        }
    }

    public final static String TAG = "StateHelper";

    public static final String STATE_DIR = "state";

    public static StateHelper instance = null;

    public Context context;

    /**
     * dirMissing through renameFailed, together with entryCount, describe the last recoverState
     * call and are reset at its start; the last three fields describe the last openForWrite call.
     */
    public TriState dirMissing;
    public TriState listFailed;
    /**
     * Number of entries in the state directory, or -1 when it could not be listed or the current
     * folder already existed.
     */
    public int entryCount;
    public TriState entryNotFolder;
    public TriState renameFailed;
    public TriState recoverFailed;
    public TriState fileMissing;
    public TriState securityDenied;

    /**
     * Only the first call's context is kept.
     */
    public static StateHelper getInstance(Context context) {
        if (instance == null) {
            instance = new StateHelper();
            instance.setContext(context);
        }
        return instance;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    /**
     * Writes each component's state out. HelpDialog is skipped when it has no instance.
     */
    public void saveAll() {
        EventSignaller.getInstance(context).saveState();
        EditorLock.getInstance(context).save();
        PermissionHandler.getInstance(context).saveState();
        // This getInstance takes no context and may return null.
        HelpDialog hm = HelpDialog.getInstance();
        if (hm != null) {
            hm.saveState();
        }
    }

    /**
     * Removes the state directory and its contents.
     */
    public void clearStaleState() {
        // Deletes the current process folder too, so createStateDirs must run again before state
        // can be opened.
        File stateDir = new File(context.getFilesDir(), STATE_DIR);
        if (stateDir.exists()) {
            deleteRecursive(stateDir);
        }
    }

    /**
     * Works depth first, removing children before their parent. The first failed delete throws
     * StateException and leaves the remaining entries in place.
     */
    private void deleteRecursive(File dir) {
        if (dir.isDirectory()) {
            for (String child : dir.list()) {
                File file = new File(dir, child);
                if (file.isDirectory()) {
                    deleteRecursive(file);
                } else if (!file.delete()) {
                    throw new StateException("Cannot delete " + file);
                }
            }
        }
        if (!dir.delete()) {
            throw new StateException("Cannot delete " + dir);
        }
    }

    /**
     * Existing folders are kept; a failed mkdir throws StateException.
     */
    public void createStateDirs() {
        String pid = Integer.toString(Process.myPid());
        File stateDir = new File(context.getFilesDir(), STATE_DIR);
        if (!stateDir.exists()) {
            if (!stateDir.mkdir()) {
                throw new StateException("Cannot create " + stateDir);
            }
        }
        File curSubDir = new File(stateDir, pid);
        if (!curSubDir.exists()) {
            if (!curSubDir.mkdir()) {
                throw new StateException("Cannot create " + curSubDir);
            }
        }
    }

    /**
     * Makes sure the directory of the current process exists, taking over
     * a single directory left from another process if there is one.
     */
    public boolean recoverState() {
        dirMissing = TriState.UNSET;
        listFailed = TriState.UNSET;
        entryCount = -1;
        entryNotFolder = TriState.UNSET;
        renameFailed = TriState.UNSET;
        File stateDir = new File(context.getFilesDir(), STATE_DIR);
        File curSubDir = new File(stateDir, Integer.toString(Process.myPid()));
        if (curSubDir.exists() && curSubDir.isDirectory()) {
            dirMissing = TriState.FALSE;
            return true;
        }

        dirMissing = TriState.TRUE;
        // list gives null when the state directory is missing or unreadable.
        String files[] = stateDir.list();

        if (files != null) {
            entryCount = files.length;
        }
        boolean rc = false;
        // For example, with state holding only folder 4321 and current pid 5678, state/4321 is
        // renamed to state/5678 and its files are reused. With zero or several entries, no folder
        // is chosen and false is returned.
        if (files != null && files.length == 1) {
            listFailed = TriState.FALSE;
            File dir = new File(stateDir, files[0]);
            if (dir.isDirectory()) {
                entryNotFolder = TriState.FALSE;
                rc = dir.renameTo(curSubDir);
                if (rc) {
                    renameFailed = TriState.FALSE;
                    return true;
                } else {
                    renameFailed = TriState.TRUE;
                }
            } else {
                entryNotFolder = TriState.TRUE;
            }
        } else if (files != null) {
            listFailed = TriState.FALSE;
        } else {
            listFailed = TriState.TRUE;
        }
        // Every path that reaches here has rc false.
        return rc;
    }

    /**
     * The caller must close the returned stream; FileOutputStream truncates an existing file.
     */
    public FileOutputStream openForWrite(String stateFile) {
        recoverFailed = TriState.UNSET;
        fileMissing = TriState.UNSET;
        securityDenied = TriState.UNSET;
        if (!recoverState()) {
            recoverFailed = TriState.TRUE;
            return null;
        }
        recoverFailed = TriState.FALSE;

        String pid = Integer.toString(Process.myPid());

        File stateDir = new File(context.getFilesDir(), STATE_DIR);
        File curSubDir = new File(stateDir, pid);
        File file = new File(curSubDir, stateFile);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileMissing = TriState.FALSE;
            securityDenied = TriState.FALSE;
            return fileOutputStream;
        } catch (FileNotFoundException e) {
            securityDenied = TriState.FALSE;
            fileMissing = TriState.TRUE;
            Log.e(TAG, "File " + file + " not found");
            // file existiert nicht öffnen nicht möglich
        } catch (SecurityException e) {
            securityDenied = TriState.TRUE;
            fileMissing = TriState.FALSE;
            Log.e(TAG, "Security error", e);
        }
        return null;
    }

    /**
     * Sets no diagnostic fields beyond those recoverState sets. Returns null when recovery fails
     * or the file cannot be opened.
     */
    public FileInputStream openForRead(String stateFile) {
        if (!recoverState()) {
            return null;
        }
        String pid = Integer.toString(Process.myPid());
        File stateDir = new File(context.getFilesDir(), STATE_DIR);
        File curSubDir = new File(stateDir, pid);
        File file = new File(curSubDir, stateFile);
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // file existiert nicht öffnen nicht möglich
        }

        return null;
    }
}
