/*
 * Tracks edit and session locks per numeric id, each stored as the millisecond time it was taken.
 * A lock counts as held only while that time is not earlier than the last reset time. One shared
 * instance is built on the first getInstance call by reading a state file through StateHelper. It
 * falls back to empty maps if that file is absent or unreadable. save writes the reset time and
 * both maps in the order restoreState reads them back.
 */
package app.foodlog.data;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class EditorLock {
    public static final String LOG_TAG = "EditorLock";
    public static final String LOCK_FILE = "EditorLock.dat";

    public static EditorLock instance;

    /**
     * Maps an id to the time its lock was taken, in milliseconds; an entry older than timestamp no
     * longer blocks a lock.
     */
    public HashMap<Long, Long> editLocks = new HashMap<>();
    public HashMap<Long, Long> sessionLocks = new HashMap<>();
    /**
     * Time of the last reset; zero for a fresh instance, so every stored lock counts until reset
     * is called.
     */
    public long timestamp;

    public Context context;

    /**
     * Only the first call's context is kept; later calls return the existing instance unchanged. A
     * restore that fails partway is replaced by a new empty instance, so half-read maps are not
     * kept.
     */
    public static EditorLock getInstance(Context context) {
        if (instance == null) {
            FileInputStream in = StateHelper.getInstance(context).openForRead(LOCK_FILE);
            if (in != null) {
                instance = new EditorLock();
                if (!instance.restoreState(in)) {
                    instance = new EditorLock();
                }
            } else {
                instance = new EditorLock();
            }
            instance.setContext(context);
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean tryLockEdit(long id) {
        return tryLock(editLocks, id);
    }

    public boolean tryLockSession(long id) {
        return tryLock(sessionLocks, id);
    }

    /**
     * Taking an id that is already held fails; a stale entry is overwritten with the current time.
     */
    private boolean tryLock(HashMap<Long, Long> map, long id) {
        if (isLocked(map, id)) {
            return false;
        } else {
            map.put(id, System.currentTimeMillis());
            return true;
        }
    }

    // A lock counts only if it was taken after the last reset
    private boolean isLocked(HashMap<Long, Long> map, long id) {
        Long value = map.get(id);
        // With timestamp 1000, an entry of 1000 or 1500 is held and an entry of 900 is not.
        return value != null && timestamp <= value;
    }

    /**
     * Returns true at the first active entry in either map; stale entries are skipped.
     */
    public boolean hasActiveLock() {
        if (editLocks.size() > 0) {
            for (Long id : editLocks.keySet()) {
                if (isLocked(editLocks, id)) {
                    return true;
                }
            }
        }
        if (sessionLocks.size() > 0) {
            for (Long id : sessionLocks.keySet()) {
                if (isLocked(sessionLocks, id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isEditLocked(long id) {
        return isLocked(editLocks, id);
    }

    public boolean isSessionLocked(long id) {
        return isLocked(sessionLocks, id);
    }

    public void unlockEdit(long id) {
        removeLock(editLocks, id);
    }

    public void unlockSession(long id) {
        removeLock(sessionLocks, id);
    }

    private void removeLock(HashMap<Long, Long> map, long id) {
        map.remove(id);
    }

    public void reset() {
        timestamp = System.currentTimeMillis();
        editLocks.clear();
        sessionLocks.clear();
    }

    /**
     * Needs the context set by getInstance; returns false when StateHelper cannot open the file or
     * writing fails.
     */
    public boolean save() {
        FileOutputStream out = StateHelper.getInstance(context).openForWrite(LOCK_FILE);
        if (out == null) {
            return false;
        }
        try {
            ObjectOutputStream objStream = new ObjectOutputStream(out);
            // The write order must match restoreState: timestamp, edit map, session map.
            objStream.writeLong(timestamp);
            objStream.writeObject(editLocks);
            objStream.writeObject(sessionLocks);
            objStream.close();
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Exception saving state:", e);
            return false;
        }
    }

    public boolean restoreState(FileInputStream in) {
        try {
            ObjectInputStream objStream = new ObjectInputStream(in);
            timestamp = objStream.readLong();
            editLocks = (HashMap<Long, Long>) objStream.readObject();
            sessionLocks = (HashMap<Long, Long>) objStream.readObject();
            objStream.close();
            return true;

        } catch (IOException e) {
            Log.e(LOG_TAG, "Exception restoring state:", e);
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, "Exception restoring state:", e);
        } finally {
            // Closed on the error paths too; a second close after objStream's is harmless.
            try { in.close(); } catch (IOException e) { }
        }
        // Reached only after an exception was logged; getInstance then discards this instance.
        return false;
    }
}
