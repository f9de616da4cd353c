package com.veltato.foodlog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import app.foodlog.data.AppUtil;

/**
 * An EditText that keeps its previous value when it is left empty.
 * On focus, the current text becomes the hint and the field is cleared.
 * Upon losing focus, if nothing is entered, the previous text is restored.
 * getTextValue() returns the previous text while the field is empty.
 */
public class NonEmptyEditText extends EditText {
  public Editable savedText = null;
  public CharSequence initialText = null;
  public boolean hasValue() {
    // Without an initial text, any non-empty value counts. With one, only a value that differs
    // from it counts. Focusing on "1" and leaving the field empty still yields "1", so this
    // returns false.
    return initialText == null ?
        getTextValue().length() > 0 : (!initialText.toString().equals(getTextValue().toString()));
  }
  public Editable getTextValue() {
    return super.getText().length() != 0 || savedText == null ? super.getText() : savedText;
  }
  public NonEmptyEditText(Context context) {
    super(context);
  }
  public NonEmptyEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public NonEmptyEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  public void onFocusChanged(boolean focused, int direction, Rect prevRect) {
    super.onFocusChanged(focused, direction, prevRect);
    if(focused) {
      savedText = super.getText();
      setHint(savedText);
      setText("");
      // The context must be an Activity, or this cast throws ClassCastException.
      AppUtil.showKeyboard((Activity)getContext());
    } else {
      // Text typed before leaving is kept; an empty field gets the previous text back.
      if(super.getText().length() == 0) {
        if(savedText != null)
          setText(savedText);
      }
    }
  }

  public void setInitialText(CharSequence text) {
    initialText = text;
    setText(text);
  }
}
