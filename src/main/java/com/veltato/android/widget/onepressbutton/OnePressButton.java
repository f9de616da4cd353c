package com.veltato.android.widget.onepressbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import app.foodlog.widget.button.res.R;

/**
 * Provides a button that can be pressed only once to prevent inadvertent multiple clicks or long clicks.
 * Such double presses could cause duplicate user actions (dialogs, save data, etc.).
 * A one-press button ignores all clicks and long clicks while it is in the "busy" state.
 *
 * This class can optionally automatically reset the busy state a short time after an action
 * (the click or long click, not a long-running process triggered as a result) occurs.
 *
 * The auto-reset and the reset time can also be set from the layout with the
 * {@code autoReset} and {@code resetTime} attributes.
 */
public class OnePressButton extends AppCompatButton implements View.OnClickListener, View.OnLongClickListener {
    public static final String TAG = "OnePressBtn";
    public static final long DEFAULT_RESET_TIME_MS = 1000;

    /**
     * Should only be modified by {@link #onClick(View)}, {@link #onLongClick(View)},
     * and by the reset posted from {@link #scheduleReset()}.
     */
    public boolean busy;
    public long resetTimeMs;
    public boolean autoReset;
    // No initializer: it would run after the super constructor and drop the handler that an
    // android:onClick attribute registers there through setOnClickListener.
    public View.OnClickListener clickListener;
    public View.OnLongClickListener longClickListener = null;

    public OnePressButton(Context context) {
        super(context);
        busy = false;
        resetTimeMs = DEFAULT_RESET_TIME_MS;
        autoReset = false;
        // Defaults are set before init so the layout attributes read there can override them.
        init(context, null);
    }

    public OnePressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        busy = false;
        resetTimeMs = DEFAULT_RESET_TIME_MS;
        autoReset = false;
        init(context, attrs);
    }

    public OnePressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        busy = false;
        resetTimeMs = DEFAULT_RESET_TIME_MS;
        autoReset = false;
        init(context, attrs);
    }

    @Override
    public boolean hasOnClickListeners () {
        // The button always registers itself with super as its listener, so this reports only
        // whether an outside click listener was set.
        return clickListener != null;
    }

    /**
     * {@inheritDoc}
     * Ignored and changes nothing if already busy.   Otherwise the button becomes busy and then
     * calls what ever <I>real</I> listener has been set.
     */
    @Override
    public void onClick(View v) {
        if (busy) {
            return;
        }
        // Busy is set before the outside listener runs, so a second click delivered during or
        // after that call is ignored. Without auto-reset the button stays busy until busy is
        // cleared from outside.
        busy = true;
        if (clickListener != null) clickListener.onClick(v);
        if (autoReset) scheduleReset();
    }

    /**
     * {@inheritDoc}
     * Ignored and changes nothing if already busy.   Otherwise the button becomes busy and then
     * calls what ever <I>real</I> listener has been set.
     * With no real listener set it is ignored too, so the press goes on as a click.
     * @return The result from the real listener or if none is set, then {@code false}.
     */
    @Override
    public boolean onLongClick(View v) {
        if (busy || longClickListener == null) {
            // A long click while busy is not consumed. Without an outside listener it is not
            // consumed either and leaves the button free, so View still performs the click.
            return false;
        }
        busy = true;
        boolean result = longClickListener != null && longClickListener.onLongClick(v);
        if (autoReset) scheduleReset();
        return result;
    }

    /**
     * Controls whether the {@code #busy} signal should be automatically reset.  The default setting is
     * not reset.   In general, the presenter will want to manage this.   Automatically resetting the
     * {@code #busy} signal should generally be done for non-critical click or long click actions.  Consider
     * for example an Hello World application with a <I>Say Hello</i> button.
     * @param automaticReset If {@code true} the one-press button should reset its busy state some amount
     *                               of time after the click or long click method is called. The default is
     *                      {@code false}.
     * @see #scheduleReset()
     */
    public void setAutoReset(boolean automaticReset) {
        autoReset = automaticReset;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Sets the automatic reset time.
     * @param resetTime The time to automatically reset the {@link #busy} signal, if the optional
     *                  automatic reset has been set.
     */
    public void setResetTime(long resetTime) {
        resetTimeMs = resetTime;
    }

    private void init(Context context, AttributeSet attrs) {
        // Attach only the internal click listeners
        super.setOnClickListener(this);
        super.setOnLongClickListener(this);

        // Read the auto-reset flag and the reset time from the custom attributes, if any
        if (attrs == null) return;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.OnePressButton, 0, 0);
        try {
            autoReset = a.getBoolean(R.styleable.OnePressButton_autoReset, false);
            // The reset time is read as an integer, so the long default is cast to int.
            resetTimeMs = a.getInteger(R.styleable.OnePressButton_resetTime, (int)DEFAULT_RESET_TIME_MS);
        } finally {
            a.recycle();
        }
    }

    public void scheduleReset() {
        // Clears busy through the view's message queue after resetTimeMs; with the default that is
        // 1000 ms after the press. A view off its window (the click closed it) has no handler, so
        // View.postDelayed holds the reset until it is attached again.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                busy = false;
            }
        }, resetTimeMs);
    }
}
