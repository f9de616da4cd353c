package app.messagedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

/**
 * Builds either an indeterminate progress dialog or an alert dialog from the fields below. Most
 * setters return this so calls can be chained.
 */
public class MessageDialogFragment extends androidx.fragment.app.DialogFragment {
  public static final String TAG = "MesgDialog";
  public static final String KEY_TITLE_RES = "titleRes";
  public static final String KEY_MESSAGE_RES = "mesgRes";
  public static final String KEY_TITLE_TEXT = "titleStr";
  public static final String KEY_MESSAGE_TEXT = "mesgStr";
  public static final String KEY_POSITIVE_RES = "posRes";
  public static final String KEY_NEGATIVE_RES = "negRes";
  public static final String KEY_HAS_LINKS = "hasLinks";
  public static final String KEY_BUSY_MESSAGE = "busyMsg";
  public androidx.fragment.app.FragmentActivity context = null;
  /**
   * -1 means unset for every resource id field. When an id is set, it takes priority over the
   * matching text field.
   */
  public int titleRes = -1;
  public int messageRes = -1;
  public CharSequence messageText = null;
  public CharSequence titleText = null;
  public int positiveRes = -1 ;
  public int negativeRes = -1 ;
  public boolean hasLinks = false;
  public android.content.DialogInterface.OnClickListener positiveListener = null;
  public android.content.DialogInterface.OnClickListener negativeListener = null;
  public DialogInterface.OnCancelListener cancelListener = null;
  public View customView = null;
  public CharSequence busyMessage = null;

  public MessageDialogFragment() {
  }

  /**
   * Links take effect only when no busy message and no custom view are set.
   */
  public MessageDialogFragment enableLinks () {
    hasLinks = true;
    return this;
  }

  public MessageDialogFragment setNegativeButton (int negativeRes, android.content.DialogInterface.OnClickListener listener) {
    this.negativeRes = negativeRes;
    this.negativeListener = listener;
    return this;
  }

  public MessageDialogFragment setPositiveButton (int positiveRes, android.content.DialogInterface.OnClickListener listener) {
    this.positiveRes = positiveRes;
    this.positiveListener = listener;
    return this;
  }

  public MessageDialogFragment setMessage (CharSequence message) {
    this.messageText = message;
    return this;
  }

  public MessageDialogFragment setTitle (CharSequence title) {
    this.titleText = title;
    return this;
  }

  public MessageDialogFragment setMessageRes (int resId) {
    this.messageRes = resId;
    return this;
  }

  public MessageDialogFragment setTitleRes (int resId) {
    this.titleRes = resId;
    return this;
  }

  @Override
  public void onDestroyView() {
    // Clear the dismiss message of a retained dialog before its view goes away
    if (getDialog() != null && getRetainInstance())
      getDialog().setDismissMessage(null);
    super.onDestroyView();
  }

  /**
   * A non-null busyMessage wins over every alert setting. Otherwise the content is picked in
   * order: custom view, linkified text, then plain message.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    if (busyMessage != null) {
      // If a busy message is provided, setup a progress dialog that cannot be dismissed by the user
      CharSequence title = "";
      // With neither title set, the progress dialog gets an empty title.
      if (titleRes != -1)
        title = context.getString(titleRes);
      else if (titleText != null)
        title = titleText;

      ProgressDialog progressDialog = new ProgressDialog(context);
      progressDialog.setTitle(title);
      progressDialog.setMessage(busyMessage);
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(false);

      // Make the fragment itself non-cancelable as well
      setCancelable(false);

      return progressDialog;
    } else {
      // Else it is a regular alert dialog
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
      if (titleRes != -1)
        dialogBuilder.setTitle(titleRes);
      else if (titleText != null)
        dialogBuilder.setTitle(titleText);

      if (customView != null) {
        // On recreation the same view may still sit in the old dialog's hierarchy. Adding a view
        // that already has a parent throws, so it is detached first.
        if (savedInstanceState != null) {
          ViewParent parent = customView.getParent();
          if (parent != null)
            ((ViewGroup) parent).removeView(customView);
        }
        dialogBuilder.setView(customView);
      } else if (hasLinks) {
        final TextView message = new TextView(context);
        // Let the TextView generate links for all supported link types
        message.setAutoLinkMask(Linkify.ALL);
        // messageRes wins; otherwise messageText is passed to setText even when null.
        if (messageRes != -1)
          message.setText(context.getText(messageRes));
        else
          message.setText(messageText);
          /*
           * You still need to set the method used to deal with link movement to make the text clickable,
           * there is not xml equivalent for this:
           * */
        message.setMovementMethod(LinkMovementMethod.getInstance());
        dialogBuilder.setView(message);
      }
      else {
        if (messageRes != -1)
          dialogBuilder.setMessage(messageRes);
        else if (messageText != null)
          dialogBuilder.setMessage(messageText);
      }
      // A button is added only when its label id is set; its listener may be null.
      if (positiveRes != -1)
        dialogBuilder.setPositiveButton(positiveRes, positiveListener);
      if (negativeRes != -1)
        dialogBuilder.setNegativeButton(negativeRes, negativeListener);
      // Create the dialog; it is made cancelable when a cancel listener is set
      Dialog dialog = dialogBuilder.create();
      if (cancelListener != null)
        dialog.setCancelable(true);
      return dialog;
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    if (cancelListener != null)
      cancelListener.onCancel(dialog);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
    if (savedInstanceState != null) {
      // These keys match the ones written to outState in onSaveInstanceState, so an unset id comes back as -1 rather
      // than the getInt default of 0.
      titleRes = savedInstanceState.getInt(KEY_TITLE_RES);
      messageRes = savedInstanceState.getInt(KEY_MESSAGE_RES);
      titleText = savedInstanceState.getCharSequence(KEY_TITLE_TEXT);
      messageText = savedInstanceState.getCharSequence(KEY_MESSAGE_TEXT);
      positiveRes = savedInstanceState.getInt(KEY_POSITIVE_RES);
      negativeRes = savedInstanceState.getInt(KEY_NEGATIVE_RES);
      hasLinks = savedInstanceState.getBoolean(KEY_HAS_LINKS);
      busyMessage = savedInstanceState.getCharSequence(KEY_BUSY_MESSAGE);
    }
  }

  public MessageDialogFragment setCustomView(View customView) {
    this.customView = customView;
    return this;
  }

  /**
   * Listeners and customView are not written here, so after recreation they stay null until set
   * again.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putInt(KEY_TITLE_RES, titleRes);
    outState.putInt(KEY_MESSAGE_RES, messageRes);
    outState.putCharSequence(KEY_TITLE_TEXT, titleText);
    outState.putCharSequence(KEY_MESSAGE_TEXT, messageText);
    outState.putInt(KEY_POSITIVE_RES, positiveRes);
    outState.putInt(KEY_NEGATIVE_RES, negativeRes);
    outState.putBoolean(KEY_HAS_LINKS, hasLinks);
    outState.putCharSequence(KEY_BUSY_MESSAGE, busyMessage);
    super.onSaveInstanceState(outState);
  }

  public MessageDialogFragment setCancelListener(DialogInterface.OnCancelListener listener) {
    this.cancelListener = listener;
    return this;
  }

  /**
   * Any non-null value switches the fragment to the progress dialog.
   */
  public MessageDialogFragment setBusyMessage(CharSequence busyMsg) {
    busyMessage = busyMsg;
    return this;
  }

  /**
   * Keeps the activity this fragment is attached to as the context of the dialog.
   *
   * @param activity The activity to attach this fragment with.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Throws ClassCastException unless the activity is a FragmentActivity.
    context = (androidx.fragment.app.FragmentActivity)activity;
  }
}
