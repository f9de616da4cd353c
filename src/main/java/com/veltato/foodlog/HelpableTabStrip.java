/*
 * Pager tab strip that, while help mode is on, consumes every touch and shows its single help text
 * on each press instead of handling tabs.
 */
package com.veltato.foodlog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.foodlog.data.HelpDialog;
import app.foodlog.data.HelpModeListener;

/**
 * A tab strip that shows its help when touched in help mode.
 */
public class HelpableTabStrip extends androidx.viewpager.widget.PagerTabStrip implements HelpModeListener {
    public boolean helpMode = false;
    /**
     * Passed to HelpDialog as set by setHelpTexts; both stay null until it is called.
     */
    public String helpText, helpKey;

    public HelpableTabStrip(Context context) {
        super(context);
    }

    public HelpableTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHelpTexts(String key, String txt1) {
        helpKey = key;
        helpText = txt1;
    }
    @Override
    public boolean isHelpModeOn() {
        return helpMode;
    }

    /**
     * On touch, display the corresponding help.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isHelpModeOn())
            return super.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            HelpDialog.showHelpFor(R.xml.helptext, helpKey, helpText);
        }
        // Returning true for every event in help mode keeps the base strip from handling the
        // gesture.
        return true;
    }

    @Override
    public void setHelpMode(boolean on) {
        this.helpMode = on;
    }

}
