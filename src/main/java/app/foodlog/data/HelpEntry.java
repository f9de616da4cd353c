/*
 * Serializable record of a numbered entry with a name and notes, kept through plain getters and
 * setters.
 */
package app.foodlog.data;

import java.io.Serializable;
import java.util.Locale;

public class HelpEntry implements Serializable {

    public int id = 0;
    public String name = null;
    public String notes = null;

    public void setId(int id)
    { this.id = id; }

    public String getName()
    {return this.name; }

    public String getNotes()
    { return this.notes; }

    /**
     * Never returns null, unlike getNotes.
     */
    public String getNotesOrEmpty()
    { return (this.notes == null) ? "" : this.notes; }

    public int getId()
    { return this.id; }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public void setName(String name)
    {
        // Names are lowercased with the default locale, so stored names carry no upper case; null
        // stays null.
        if(name != null)
            this.name = name.toLowerCase(Locale.getDefault());
        else
            this.name = null;
    }
}
