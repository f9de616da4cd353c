package com.veltato.util.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import widget.WidgetResources;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * ClearableEditText.java
 * 
 * This class is a subclass of {@link android.widget.EditText} with a clear ("x") button.
 * <p/>
 * When using this class, you should change your "edittext.xml" file under /res/layout to
 * the code below:
 * 
 * <pre>
 * &lt;view class="com.veltato.util.widget.ClearableEditText"
 * android:id="@+id/plain_text_input"
 * android:layout_width="fill_parent"
 * android:layout_height="wrap_content"
 * android:inputType="text"
 * android:focusable="true"
 * android:singleLine="true" /&gt;
 * </pre>
 *
 */
public class ClearableEditText extends EditText {
    /**
     * Contains both current and older language codes ("he"/"iw", "yi"/"ji") because
     * java.util.Locale can report the older form.
     */
    public static final Set<String> rtlLanguages;
    public boolean   hasClickListener = false;

    public boolean   isRtl = false;

    static {
        Set<String> tempSet = new HashSet<String>();
        tempSet.add("ar");
        tempSet.add("dv");
        tempSet.add("fa");
        tempSet.add("ha");
        tempSet.add("he");
        tempSet.add("iw");
        tempSet.add("ji");
        tempSet.add("ps");
        tempSet.add("ur");
        tempSet.add("yi");
        rtlLanguages = Collections.unmodifiableSet(tempSet);
    }

    /**
     * Instantiates a new ClearableEditText object.
     *
     * @param context The application context in which this object is to be used.
     */
    public ClearableEditText(Context context) {
        super(context);
        // With no context or attributes, no style is read and the light icon is used.
        initAttributes(null, null, 0);
    }

    /**
     * Instantiates a new ClearableEditText object.
     *
     * @param context The application context in which this object is to be used.
     * @param attrs XML parameters for the object.
     */
    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    /**
     * Instantiates a new ClearableEditText object.
     *
     * @param context The application context in which this object is to be used.
     * @param attrs XML parameters for the object.
     * @param defStyleAttr The attribute value for the default style for this object. This value
     *          can be defined as an attribute in a theme, as a style defined in the theme, or as
     *          an application style.
     */
    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Reads the shade attribute and places the clear icon on the side
     * matching the text direction of the current locale.
     *
     * @param context The application context in which this object is to be used.
     * @param attrs XML parameters for the object.
     * @param defStyle The default style for the object.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        boolean shade = false;

        if ((context != null) && (attrs != null)) {
            Resources.Theme theme = context.getTheme();

            TypedArray a = theme.obtainStyledAttributes(attrs, WidgetResources.StyleableRes.ClearableEditText, defStyle, 0);

            try {
                // Any nonzero shade value selects the dark icon.
                int shadeValue = a.getInteger(WidgetResources.StyleableRes.ClearableEditText_shade, 0);

                if (shadeValue != 0) {
                    shade = true;
                } else {
                    shade = false;
                }
            } finally {
                // TypedArray is a pooled resource, so it is recycled even if the read throws.
                a.recycle();
            }
        }

        Drawable xd;

        if (shade) {
            xd = getResources().getDrawable(WidgetResources.DrawableRes.ic_action_remove_dark);
        } else {
            xd = getResources().getDrawable(WidgetResources.DrawableRes.ic_action_remove_light);
        }
        
        isRtl = isRtlLocale();
        
        // getCompoundDrawables returns left, top, right, bottom, so the icon goes at index 0 for
        // right-to-left text and index 2 otherwise. onTouchEvent relies on this placement.
        if (isRtl) {
            setCompoundDrawablesWithIntrinsicBounds(xd, null, null, null);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(null, null, xd, null);
        }
    }

    /**
     * Clears the text when the clear icon is touched.
     *
     * @param event The object describing the event.
     *
     * @return {@code true} if the event has been processed, otherwise {@code false}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Clearing is turned off while a click listener is set, and on disabled views; only
    	// ACTION_DOWN is checked, and every other event goes to EditText.
    	if (!hasClickListener && isEnabled()) {
    		switch (event.getActionMasked()) {
    		case MotionEvent.ACTION_DOWN:
    			float x = event.getX();
    			float y = event.getY();

				int topEdge = getPaddingTop();
				int leftEdge = getPaddingLeft();
				int rightEdge = getWidth() - getPaddingRight();
				int bottomEdge = getHeight() - getPaddingBottom();

				int iconIndex;
				if (isRtl) {
					iconIndex = 0;
				} else {
					iconIndex = 2;
				}
				Rect buttonRect = getCompoundDrawables()[iconIndex].getBounds();

				int buttonWidth = buttonRect.width();
				int buttonHeight = buttonRect.height();

				// Centres the hit box vertically inside the padding. For paddingTop 10, height
				// 100, paddingBottom 10 and a 48 px icon: (10 + 90) / 2 - 24 = 26, so y runs from
				// 26 to 74.
				int iconTop = (topEdge + bottomEdge) / 2 - buttonHeight / 2;

				// For left-to-right text the box ends at the right padding, where TextView draws
				// the icon; the drawable padding lies on the text side. With width 400,
				// paddingRight 10 and icon 48, x runs from 342 to 390.
				if (((!isRtl && (x >= rightEdge - buttonWidth) 
						&& (x <= rightEdge)) || (isRtl 
								&& (x >= leftEdge)
								&& (x <= leftEdge + buttonWidth)))
						&& (y >= iconTop) && (y <= (iconTop + buttonHeight))) {
					setText("");
					return true;
				}
    		}
		}

		return super.onTouchEvent(event);
    }

    /**
     * Sets the click listener associated with this view. We use the knowledge that
     * a click listener has been set to control handling of touch events.
     *
     * @param l The callback to be invoked when a user clicks on this view, pressing
     *          the ENTER key or a trackball while this view had the focus; may be
     *          {@code null} to disable the click listener.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Tracked so that onTouchEvent gives touches to the click listener instead of clearing the
        // text.
        hasClickListener = (l != null);
        super.setOnClickListener(l);
    }
    
    /**
     * Checks whether the current locale is a right-to-left locale.
     * 
     * @return {@code true} if the current locale is right-to-left, otherwise
     *          {@code false}.
     */
    public boolean isRtlLocale() {
        Configuration config  = this.getResources().getConfiguration();
        Locale        current = config.locale;

        // Without a locale the layout falls back to left-to-right.
        if (current == null) {
            return false;
        }
        
        String language = current.getLanguage();

        return rtlLanguages.contains(language);
    }
}
