package com.veltato.foodlog;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import androidx.viewpager.widget.PagerTitleStrip;

import app.foodlog.data.HelpDialog;
import app.foodlog.data.HelpModeListener;

/**
 * A ViewPager that, in help mode, shows its help for touches that fall on none of
 * its page children, and blocks its own touch handling.
 */
public class HelpableViewPager extends ViewPager implements HelpModeListener {
    public boolean helpMode = false;
    public String helpText, helpKey;
    public static final String LOG_TAG = "HlpViewPager";
    public HelpableViewPager(Context context) {
        super(context);

    }

    public HelpableViewPager(Context context, AttributeSet attrs) {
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

    @Override
    public  boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isHelpModeOn())
            return super.onInterceptTouchEvent(event);
        // Find the children.
        // The pages lie side by side and the pager scrolls over them: the scroll offset takes the
        // touch into the children's coordinates.
        int touchX = (int)event.getX() + getScrollX(), touchY = (int)event.getY() + getScrollY();
        // Rectangle includes the left and top values, but not the right and bottom.
        // Intercept unless one of the children contains the touch point.
        boolean intercept = true;
        // Children of type PagerTitleStrip are never counted as hits, so touches over them are intercepted.
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof PagerTitleStrip)
                continue;
            int left = child.getLeft(), top = child.getTop();
            int right = child.getRight(), bottom = child.getBottom();
            Rect rect = new Rect(left, top, right, bottom);
            // For a child spanning (0, 0) to (100, 50), the touch (100, 10) is outside, so it is
            // intercepted.
            if (rect.contains(touchX, touchY)) {
                intercept = false;
                break;
            }
        }
        if(intercept && event.getAction() == MotionEvent.ACTION_DOWN) {
            HelpDialog.showHelpFor(R.xml.helptext, helpKey, helpText);
        }
        // Once a gesture is intercepted, its events go to onTouchEvent, which consumes them in
        // help mode, so paging is blocked.
        return intercept;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In help mode every event is consumed.
        if (isHelpModeOn())
            return true;
        return super.onTouchEvent(event);
    }


    @Override
    public void setHelpMode(boolean on) {
        helpMode = on;
    }
}
