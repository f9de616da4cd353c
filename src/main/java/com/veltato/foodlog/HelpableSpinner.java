/*
 * Spinner that, while help mode is on, turns touches and non-navigation key presses into a help
 * popup instead of opening its list. setHelpTexts supplies a key and two texts. lockForHelp
 * switches to the second text and disables the spinner; setHelpMode then enables it only while
 * help is on, so it reacts only to give help. Navigation keys pass through even in help mode, so
 * focus can still move over it.
 */
package com.veltato.foodlog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import app.foodlog.data.HelpDialog;
import app.foodlog.data.HelpModeListener;

public class HelpableSpinner extends Spinner implements HelpModeListener {
  public Context context;
  public String helpKey, firstHelpText, secondHelpText;
  /**
   * Set only by lockForHelp; it selects secondHelpText and makes setHelpMode control the enabled
   * state.
   */
  public boolean useSecondHelp = false;
  public boolean helpMode = false;

  public HelpableSpinner(Context context) {
    super(context);
    this.context = context;
  }

  public void setHelpTexts(String key, String txt1, String txt2) {
    helpKey = key;
    firstHelpText = txt1;
    secondHelpText = txt2;
  }

  @Override
  public boolean isHelpModeOn() {
    return helpMode;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // In help mode every key except the directional and navigate keys shows the help and is
    // consumed.
    if(isHelpModeOn() && !isNavigationKey(keyCode)) {
      FragmentActivity act = (FragmentActivity)context;
      if(useSecondHelp)
        HelpDialog.showHelpFor(R.xml.helptext, helpKey, secondHelpText);
      else
        HelpDialog.showHelpFor(R.xml.helptext, helpKey, firstHelpText);
      return true;
    } else
      return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isHelpModeOn())
      return super.onTouchEvent(event);
    int action = event.getAction();
    // Only ACTION_DOWN shows help. Every event in help mode returns true, so moves and lifts are
    // consumed and the list never opens.
    if (action == MotionEvent.ACTION_DOWN) {
      FragmentActivity act = (FragmentActivity)context;
      if(useSecondHelp)
        HelpDialog.showHelpFor(R.xml.helptext, helpKey, secondHelpText);
      else
        HelpDialog.showHelpFor(R.xml.helptext, helpKey, firstHelpText);
    }
    return true;
  }

  @Override
  public void setHelpMode(boolean on) {
    this.helpMode = on;
    // For a locked spinner, the enabled state follows help mode: on enables it, off disables it
    // again.
    if (useSecondHelp)
      setEnabled(on);
  }

  public void lockForHelp() {
    useSecondHelp = true;
    // A locked spinner stays disabled until help mode is turned on.
    setEnabled(false);
  }

  public HelpableSpinner(Context context, int mode) {
    super(context, mode);
    this.context = context;
  }

  public HelpableSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public HelpableSpinner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  public HelpableSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
    super(context, attrs, defStyle, mode);
    this.context = context;
  }

  private boolean isNavigationKey(int keyCode) {
    // Twelve keys count: four D-pad directions, four navigate keys and four diagonals. D-pad
    // center is not among them, so in help mode it shows help.
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_DOWN:
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_DPAD_UP:
        return true;
      case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:
      case KeyEvent.KEYCODE_NAVIGATE_NEXT:
      case KeyEvent.KEYCODE_NAVIGATE_IN:
      case KeyEvent.KEYCODE_NAVIGATE_OUT:
        return true;
      case KeyEvent.KEYCODE_DPAD_UP_LEFT:
      case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
      case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
      case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
        return true;
      default:
        return false;
    }
  }

}
