package app.foodlog.data;

import java.io.Serializable;
import java.util.Locale;

public class HelpEntry implements Serializable {

    public int position = 0;
    public String query = null;
    public String title = null;

    public void setPosition(int i)
    { this.position = i; }

    public String getQuery()
    {return this.query; }

    public String getTitle()
    { return this.title; }

    /**
     * Never returns null, unlike getTitle.
     */
    public String getTitleOrEmpty()
    { return (this.title == null) ? "" : this.title; }

    public int getPosition()
    { return this.position; }

    public void setTitle(String s)
    {
        this.title = s;
    }

    public void setQuery(String s)
    {
        // Lowercased with the device default locale, e.g. "Apple" becomes "apple". Match against
        // lowercased text.
        if(s != null)
            this.query = s.toLowerCase(Locale.getDefault());
        else
            this.query = null;
    }
}
