/*
 * Holds a named list of food items, each with a servings count and notes, plus notes for the whole
 * template, and stores it as one text file per template in the app's private files directory,
 * either the regular directory or the temp one. save() writes, one per line: the format version,
 * the name, the notes length, the notes, the item count, then for each item its name, servings,
 * notes length and notes. load() reads back in exactly that order and returns null if any step
 * does not match. Both set filePath, which delete() later uses. listTemplates() loads every file
 * in a directory and sorts the results by name.
 */
package app.foodlog.data;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** Represents a saved template of an entry. */
public class EntryTemplate {

    /**
     * load() compares the first line of a file against this exact string and rejects the file if
     * it differs.
     */
    public static final String FORMAT_VERSION = "1.0";
    public static final String DIR_NAME = "entryTemplates";
    public static final String TEMP_DIR_NAME = "tempEntryTemplates";
    public static final String TAG = "EntryTempl";

    /**
     * One food line of a template; the static getters take the item as an argument rather than
     * acting on this.
     */
    public static class TemplateItem {
        public String name;
        public double servings;
        public String notes;

        public TemplateItem(String name, double servings, String notes) {
            this.name = name;
            this.servings = servings;
            this.notes = notes;
        }

        public static String getName(TemplateItem i) {
            return i.name;
        }

        public static double getServings(TemplateItem i) {
            return i.servings;
        }

        public static String getNotes(TemplateItem i) {
            return i.notes;
        }
    }

    /**
     * Also used as the file name in save(), so saving two templates with the same name into the
     * same directory leaves only the last one written.
     */
    public String name;
    public ArrayList<TemplateItem> items = new ArrayList<>();
    public String notes;
    /**
     * Absolute path from the last successful save(), or the path passed to load(); null before
     * either, and set back to null after a successful delete().
     */
    public String filePath;

    //////////////////////////////////////////////////////////////////////
    //                              STATIC
    //////////////////////////////////////////////////////////////////////

    /** Checks if an entry template with the given name exists. */
    public static boolean hasTemplate(Context context, String name) {
        // Looks only in the regular directory, never the temp one, and does not create the
        // directory the way getDirectory() does.
        File templateDir = new File(context.getFilesDir(), DIR_NAME);
        File templateFile = new File(templateDir, name);
        return templateFile.exists() && templateFile.isFile();
    }

    /**
     * Returns null when the directory cannot be got or created. Files that load() rejects are
     * skipped. The sort uses String.compareTo, so it is case sensitive: "Zucchini" sorts before
     * "apple".
     */
    public static ArrayList<EntryTemplate> listTemplates(Context context,
                                                         boolean tempDir) {
        ArrayList<EntryTemplate> templates = new ArrayList<>();
        File templateDir = getDirectory(context, tempDir);
        if (templateDir == null) {
            return null;
        }
        File[] templateFiles = templateDir.listFiles();
        for (File f : templateFiles) {
            EntryTemplate t = EntryTemplate.load(f.getPath());
            if (t != null) {
                templates.add(t);
            }
        }
        Collections.sort(templates, new Comparator<EntryTemplate>() {
            @Override
            public int compare(EntryTemplate a, EntryTemplate b) {
                return a.getName().compareTo(b.getName());
            }
        });

        return templates;
    }

    /** Returns the template directory object. If tempDir is true, gets the
     * temp directory. If it doesn't exist, it will be created.
     *
     * @return the directory or null if there was an error creating it.
     */
    public static File getDirectory(Context context, boolean tempDir) {
        File templateDir;
        if (tempDir) {
            templateDir = new File(context.getFilesDir(), TEMP_DIR_NAME);
        } else {
            templateDir = new File(context.getFilesDir(), DIR_NAME);
        }
        // mkdir() creates only this last level; it relies on the files directory already existing.
        // A plain file already holding the name makes the method return null.
        if (!templateDir.exists()) {
            if (!templateDir.mkdir()) {
                return null;
            }
        } else if (templateDir.isFile()) {
            return null;
        }

        return templateDir;
    }

    //////////////////////////////////////////////////////////////////////
    //                        NON STATIC METHODS
    //////////////////////////////////////////////////////////////////////

    public EntryTemplate(String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * An index outside the list gives null here, null from getItemNotes() and 0 from
     * getItemServings().
     */
    public final String getItemName(int index) {
        if ((index < 0) || (index >= this.items.size())) {
            return null;
        }

        return TemplateItem.getName(this.items.get(index));
    }

    public void addItem(String name, double servings, String notes) {
        TemplateItem item = new TemplateItem(name, servings, notes);
        this.items.add(item);
    }

    public int getItemCount() {
        return this.items.size();
    }

    public double getItemServings(int index) {
        if ((index < 0) || (index >= this.items.size())) {
            return 0;
        }

        return TemplateItem.getServings(this.items.get(index));
    }

    public final String getItemNotes(int index) {
        if ((index < 0) || (index >= this.items.size())) {
            return null;
        }

        return TemplateItem.getNotes(this.items.get(index));
    }

    public final String getNotes() {
        return this.notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /** Two templates are equal when name, notes and all items match. */
    @Override
    public boolean equals(Object o) {
        // Items are compared position by position, so the same items in a different order are not
        // equal. Servings are compared with ==.
        if (o instanceof EntryTemplate) {
            EntryTemplate other = (EntryTemplate) o;
            if (getName().equals(other.getName())
                    && getNotes().equals(other.getNotes())
                    && getItemCount() == other.getItemCount()) {
                int i;
                // The loop body is empty; the condition stops at the first item that differs. i
                // reaches the item count only if every item matched, and two templates with no
                // items match at once.
                for (i = 0; i < getItemCount()
                        && getItemName(i).equals(other.getItemName(i))
                        && getItemServings(i) == other.getItemServings(i)
                        && getItemNotes(i).equals(other.getItemNotes(i)); i++) {
                }
                if (i == getItemCount()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Deletes the file for the template used in a previous call to save().
     * @return true if it was successfully deleted, false otherwise.
     */
    public boolean delete() {
        if (this.filePath == null) {
            return false;
        }

        File f = new File(this.filePath);
        boolean deleted = f.delete();
        // On a failed delete filePath is kept, so a later call tries the same path again.
        if (deleted) {
            this.filePath = null;
        }

        return deleted;
    }

    /** Saves the template to a file. If tempDir is true, it saves the file in
     * the temp template directory. Returns false on error getting the
     * directory.
     *
     * @return true if the file was successfully written. False on error.
     * After success, delete() can be called to remove the file.
     */
    public boolean save(Context context, boolean tempDir) {
        File templateDir = getDirectory(context, tempDir);
        if (templateDir == null) {
            return false;
        }
        File templateFile = new File(templateDir, this.name);
        String version = EntryTemplate.FORMAT_VERSION;
        FileWriter writer;
        try {
            writer = new FileWriter(templateFile);
            writer.write(version + '\n');
            writer.write(this.name + '\n');
            // Notes are written with their length in front so they may contain newlines. For
            // example, notes "a\nb" are written as the line "3", then the three chars "a\nb", then
            // a newline; load() reads exactly three chars, which a line reader would have split.
            int notesLen = this.notes.length();
            char[] notesBuf = new char[notesLen];
            this.notes.getChars(0, this.notes.length(), notesBuf, 0);
            writer.write(Integer.toString(notesLen));
            writer.write('\n');
            writer.write(notesBuf);
            writer.write('\n');
            writer.write(Integer.toString(this.items.size()));
            writer.write('\n');
            for (TemplateItem item : this.items) {
                writer.write(TemplateItem.getName(item) + '\n');
                // Double.toString writes 1.5 as "1.5" and 2 as "2.0"; load() reads it back with
                // Double.parseDouble.
                writer.write(Double.toString(TemplateItem.getServings(item)));
                writer.write('\n');
                notesLen = TemplateItem.getNotes(item).length();
                notesBuf = new char[notesLen];
                TemplateItem.getNotes(item).getChars(0,
                        TemplateItem.getNotes(item).length(), notesBuf, 0);
                writer.write(Integer.toString(notesLen));
                writer.write('\n');
                writer.write(notesBuf);
                writer.write('\n');
            }
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "Error saving template", e);
            return false;
        }

        // Only set once the whole file has been written and closed, so a failed save leaves
        // filePath as it was.
        this.filePath = templateFile.getAbsolutePath();

        return true;
    }

    /** Loads a template from a file.
     * @return null if there was an error loading the file.
     */
    public static EntryTemplate load(String filePath) {
        BufferedReader reader = null;
        EntryTemplate entryTemplate;
        String line;
        String name;
        int items;

        try {
            reader = new BufferedReader(new FileReader(filePath));
            // A missing first line or any version other than FORMAT_VERSION is treated as an
            // unreadable file.
            if (((line = reader.readLine()) == null)
                    || !line.equals(EntryTemplate.FORMAT_VERSION)) {
                throw new RuntimeException("Cannot verify format version");
            }
            name = reader.readLine();
            if (name == null) {
                throw new RuntimeException(
                        "Invalid format - cannot read name");
            }
            entryTemplate = new EntryTemplate(name);
            if ((line = reader.readLine()) == null) {
                throw new RuntimeException(
                        "Invalid format - notes length");
            }
            // A length that is not a number throws NumberFormatException, a RuntimeException,
            // which the catch below turns into a null result.
            int len = Integer.parseInt(line);
            char[] notesBuf = new char[len];
            // The notes are read as a fixed count of chars rather than a line. If fewer chars come
            // back than the stored length, the file is rejected.
            if (reader.read(notesBuf) != len) {
                throw new RuntimeException(
                        "Could not read all of entry's notes.");
            }
            entryTemplate.setNotes(new String(notesBuf));
            // The next char must be the newline save() writes after the notes, which keeps the
            // reader aligned on the following line.
            if (reader.read() != '\n') {
                throw new RuntimeException("Invalid format - no newline after"
                        + " entry notes");
            }
            if ((line = reader.readLine()) == null) {
                throw new RuntimeException("Invalid format - foods length");
            }
            // The stored item count decides how many groups of four fields are read; any extra
            // lines after them are ignored.
            items = Integer.parseInt(line);
            for (int i = 0; i < items; i++) {
                String itemName;
                double itemServings;
                String itemNotes;

                itemName = reader.readLine();
                if (itemName == null) {
                    throw new RuntimeException("Invalid format - no food name");
                }
                line = reader.readLine();
                if (line == null) {
                    throw new RuntimeException("Invalid format - no number of servings");
                }
                // Servings are stored as text, so a malformed value throws and the load returns
                // null.
                itemServings = Double.parseDouble(line);
                line = reader.readLine();
                if (line == null) {
                    throw new RuntimeException("Invalid format - food's notes length");
                }
                len = Integer.parseInt(line);
                notesBuf = new char[len];
                if (reader.read(notesBuf) != len) {
                    throw new RuntimeException(
                            "Could not read all of food's notes.");
                }
                itemNotes = new String(notesBuf);
                if (reader.read() != '\n') {
                    throw new RuntimeException("Invalid format - no newline"
                            + " after food notes");
                }

                // Items are added in file order, the same order save() wrote them.
                entryTemplate.addItem(itemName, itemServings, itemNotes);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "load: file " + filePath + " not found");
            return null;
        } catch (IOException e) {
            Log.e(TAG, "load: i/o exception reading " + filePath);
            return null;
        } catch (RuntimeException e) {
            // Format errors thrown above and number parse errors all end here; the template is
            // discarded and logged.
            Log.e(TAG, "load: exception reading " + filePath, e);
            return null;
        } finally {
            // The file is closed on every path, whether the load succeeded or not.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // The file was only read, so a failed close loses nothing.
                }
            }
        }

        // Reached only when every read succeeded, since each error path has already returned null.
        entryTemplate.filePath = filePath;

        return entryTemplate;
    }
}
