/*
 * Shows context help for an activity that implements HelpModeListener, through one shared instance
 * built by forActivity. forActivity must run first: it creates the instance, restores the last
 * help url from a state file, and binds the activity that showHelp, loadHelpText and exitHelpMode
 * all use. loadHelpText walks an XML resource to find the text and url for one screen and control,
 * then shows them in a dialog whose More help button opens the manual at that url. saveState
 * writes the url back to the same file for the next restore.
 */
package app.foodlog.data;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.Html;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.messagedialog.MessageDialogFragment;
import com.veltato.foodlog.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.xmlpull.v1.XmlPullParser;

public class HelpDialog {
    public static final String HELP_FRAGMENT_TAG = "help";
    public static final String FILE_NAME = "HelpSys.dat";
    public static final String TAG = "HelpSystem";
    public androidx.fragment.app.FragmentActivity activity = null;
    /**
     * Manual location for the help last shown; persisted by saveState, restored by forActivity and
     * opened by More help.
     */
    public String   url      = null;
    /**
     * Stays null until forActivity first runs.
     */
    public static HelpDialog instance = null;

    public static HelpDialog getInstance()
    { return instance; }

    public void toggleHelp()
    {
        // Help mode is read from the activity, which owns that flag.
        if(((HelpModeListener)this.activity).isHelpModeOn())
        {
            this.exitHelpMode();
        }
        else
        {
            this.showHelp(false);
        }
    }

    public static HelpDialog forActivity(androidx.fragment.app.FragmentActivity activity)
    {
        // Built lazily once; later calls only rebind the activity.
        if(HelpDialog.instance == null)
        {
            HelpDialog.instance = new HelpDialog();

            StateHelper s = StateHelper.getInstance(activity);
            FileInputStream f = s.openForRead(HelpDialog.FILE_NAME);

            // A null stream leaves the new instance with no url.
            if(f != null)
            {
                if(!HelpDialog.instance.restoreState(f))
                {
                    // A state file that cannot be read falls back to an empty instance.
                    HelpDialog.instance = new HelpDialog();
                }
            }
        }

        // Rebinding on every call keeps the instance pointed at the current activity after a
        // restart.
        HelpDialog.instance.setActivity(activity);
        return HelpDialog.instance;
    }

    public void setActivity(androidx.fragment.app.FragmentActivity activity)
    {
        try {
            // The cast only checks the interface up front, so a wrong activity fails here rather
            // than later in toggleHelp or showHelp.
            HelpModeListener ha = (HelpModeListener)activity;
            this.activity = activity;
        }
        catch (ClassCastException ex)
        {
            Log.e(HelpDialog.TAG, "Activity " + activity.getClass() + " does not implement Helpable");
            // Rethrown so the caller cannot go on with an activity that lacks help mode.
            throw ex;
        }
    }

    public void showHelp(boolean showMoreButton)
    {
        ((HelpModeListener)this.activity).setHelpMode(true);
        AppUtil.hideKeyboard(this.activity);

        // False shows the general help dialog; true adds More help to a control help dialog
        // already shown under HELP_FRAGMENT_TAG, if one is found.
        if(!showMoreButton)
        {
            new MessageDialogFragment().setTitleRes(R.string.general_help_title).
                    setMessageRes(R.string.general_help_msg)
                    .setPositiveButton(R.string.ok,null)
                    .show(this.activity.getSupportFragmentManager(),"generalHelpDialog");
        }
        else
        {
            Fragment f = this.activity.getSupportFragmentManager().findFragmentByTag(HELP_FRAGMENT_TAG);
            if(f != null && this.activity != null)
            {
               ((MessageDialogFragment)f).setNegativeButton(R.string.more_help,
                      new DialogInterface.OnClickListener() {

                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              AppUtil.openManual(HelpDialog.this.activity, HelpDialog.this.url);
                          }
                      });
            }
        }
    }

    public static void showHelpFor(int helpResId,String screenName,String elementName)
    {
        // Needs forActivity to have run, because instance is null until then.
        instance.loadHelpText(helpResId, screenName, elementName);
    }

    public void exitHelpMode()
    {
        // Clearing the activity unbinds the instance, so forActivity must bind one again before
        // more help is shown.
        if(this.activity != null)
        {
            ((HelpModeListener) this.activity).setHelpMode(false);
            this.activity = null;
            this.url      = null;
        }
    }

    /**
     * Finds the text and url under helptext, then the screen named screenName, then the control
     * named elementName, in the XML resource helpResId, and shows them, or an error dialog if
     * either is missing.
     */
    public void loadHelpText(int helpResId,String screenName,String elementName)
    {
        // Bit flags of the parse state; all five set means text and url were found
        final int IN_HELPTEXT = 1;
        final int IN_SCREEN   = 2;
        final int IN_CONTROL  = 4;
        final int HAVE_TEXT   = 8;
        final int HAVE_URL    = 16;

        int  state    = 0;
        String text   = null;
        String _url   = null;

        int eventType;
        XmlResourceParser parser = null;

        try {
            parser = this.activity.getResources().getXml(helpResId);
            eventType = parser.getEventType();

            // Stops as soon as all five flags are set: state climbs 1, 3, 7, then 15 after text
            // and 31 after url, so later elements are never read.
            while (eventType != XmlPullParser.END_DOCUMENT && state != (IN_HELPTEXT | IN_SCREEN | IN_CONTROL | HAVE_TEXT | HAVE_URL)) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Each level matches only when state equals exactly the level above it, so a
                    // screen is tried only directly inside helptext with nothing else matched.
                    if (state == 0 && parser.getName().equals("helptext"))
                        state |= IN_HELPTEXT;
                    else if (state == IN_HELPTEXT && parser.getName().equals("screen")) {
                        // Only the first name attribute is compared; the loop breaks after it
                        // whether or not it matched, and a screen with no name never matches.
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (parser.getAttributeName(i).equals("name")) {
                                if (parser.getAttributeValue(i).equals(screenName))
                                    state |= IN_SCREEN;
                                break;
                            }
                        }
                    } else if (state == (IN_HELPTEXT | IN_SCREEN) && parser.getName().equals("control")) {
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (parser.getAttributeName(i).equals("name")) {
                                if (parser.getAttributeValue(i).equals(elementName))
                                    state |= IN_CONTROL;
                                break;
                            }
                        }
                    }
                    else if((state & (IN_HELPTEXT | IN_SCREEN | IN_CONTROL)) == (IN_HELPTEXT | IN_SCREEN | IN_CONTROL)) {
                        if (parser.getName().equals("text")) {
                            state |= HAVE_TEXT;
                            // nextText reads through the closing tag, so the next parser.next()
                            // skips it and the END_TAG branch never clears HAVE_TEXT.
                            text = parser.nextText();
                        }
                        if((state & (IN_HELPTEXT | IN_SCREEN | IN_CONTROL)) == (IN_HELPTEXT | IN_SCREEN | IN_CONTROL))
                        {
                            if(parser.getName().equals("url")) {
                                state |= HAVE_URL;
                                _url = parser.nextText();
                            }
                        }
                    }
                }
                else if(eventType == XmlPullParser.END_TAG)
                {
                    // Closing an element clears its flag, so state falls back to the enclosing
                    // level.
                    if(parser.getName().equals("helptext"))
                    {
                        state &= ~IN_HELPTEXT;
                    }
                    else if (parser.getName().equals("screen"))
                    {
                        state &= ~IN_SCREEN;
                    }
                    else if(parser.getName().equals("control"))
                    {
                        state &= ~IN_CONTROL;
                    }
                    else if(parser.getName().equals("text"))
                    {
                        state &= ~HAVE_TEXT;
                    }
                    else if(parser.getName().equals("url"))
                    {
                        state &= ~HAVE_URL;
                    }
                }

                eventType = parser.next();
            }
        } catch (Resources.NotFoundException ex) {
            Log.e(TAG, "Cannot open help resource.", ex);
        } catch (java.io.IOException ex) {
            Log.e(TAG, "IOException reading help xml.", ex);
        } catch (org.xmlpull.v1.XmlPullParserException ex) {
            Log.e(TAG, "XML parser error.", ex);
        }
        finally
        {
            // Null when getXml threw before a parser existed.
            if(parser != null)
            {
                parser.close();
            }
        }

        // Any missing flag counts as failure, for example a control with text but no url leaves
        // state at 15.
        if(state != (IN_HELPTEXT | IN_SCREEN | IN_CONTROL | HAVE_TEXT | HAVE_URL))
        {
            (new MessageDialogFragment()).setTitle("Help")
                    .setMessage("Error getting help text.")
                    .show(this.activity.getSupportFragmentManager(),"help-error");
        }
        else
        {
            // Stored in the field so More help and saveState use this url; Html.fromHtml renders
            // markup in the text, and the dialog goes under HELP_FRAGMENT_TAG so showHelp(true)
            // can find it.
            this.url = _url;

            (new MessageDialogFragment()).setTitle("Help")
                    .setMessage(Html.fromHtml(text))
                    .setPositiveButton(R.string.ok,null)
                    .setNegativeButton(R.string.more_help,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtil.openManual(HelpDialog.this.activity, HelpDialog.this.url);
                                }
                            })
                    .show(this.activity.getSupportFragmentManager(),HelpDialog.HELP_FRAGMENT_TAG);
        }
    }

    /**
     * Reads exactly one object, the url written by saveState, and returns false after logging any
     * I/O or class error.
     */
    private boolean restoreState(FileInputStream f)
    {
        boolean result;

        try {
            ObjectInputStream i = new ObjectInputStream(f);
            // The first object in the file must be a String or null, matching saveState's single
            // writeObject.
            this.url = (String)i.readObject();
            i.close();
            result = true;
        }
        catch (IOException ex)
        {
            result = false;
            Log.e(HelpDialog.TAG,"Exception restoring state:",ex);
        }
        catch (ClassNotFoundException ex)
        {
            result = false;
            Log.e(HelpDialog.TAG,"Exception restoring state:",ex);
        }
        finally
        {
            // Closed on the error paths too; a second close after i's is harmless.
            try { f.close(); } catch (IOException ex) { }
        }

        return result;
    }

    public boolean saveState()
    {
        boolean result;
        // Needs the bound activity, which exitHelpMode clears, so save before exiting help mode.
        StateHelper sh = StateHelper.getInstance(this.activity);
        FileOutputStream f = sh.openForWrite(HelpDialog.FILE_NAME);

        try {
            ObjectOutputStream o = new ObjectOutputStream(f);
            // A null url is written as null and restores as null.
            o.writeObject(this.url);
            o.close();
            result = true;
        }
        catch (IOException ex)
        {
            result = false;
            Log.e(HelpDialog.TAG, "Exception saving state:", ex);
        }

        return result;
    }
}
