/*
 * Shows one modal OK dialog at a time, with a title and message, through the support fragment
 * manager. show stores the texts in static fields that onCreateView reads later. The static shown
 * flag blocks further show calls until onDismiss clears it.
 */
package com.nornezo.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nornezo.live.screen.stream.social.R;

public final class OkDialogFragment extends DialogFragment {

  /**
   * Set by show and when the view is created, and cleared on dismiss. show does nothing while it is
   * true.
   */
  private static boolean shown = false;

  private static String title;
  private static String message;

  private static OkDialogFragment instance;

  public static void show(FragmentActivity activity, String title, String message) {

    if (!shown) {
      shown = true;
      // A later show call overwrites these only after the current dialog is dismissed.
      OkDialogFragment.title = title;
      OkDialogFragment.message = message;

      OkDialogFragment i = new OkDialogFragment();
      instance = i;
      FragmentManager fm = activity.getSupportFragmentManager();
      i.show(fm, "OkDialog");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    shown = true;

    View view = inflater.inflate(R.layout.ok_dialog, container, false);
    Dialog dialog = getDialog();
    // Tapping outside does not close the dialog; the OK button does.
    dialog.setCanceledOnTouchOutside(false);

    TextView titleView = view.findViewById(R.id.ok_dialog_title);
    titleView.setText(title);

    TextView messageView = view.findViewById(R.id.ok_dialog_message);
    messageView.setText(message);

    Button okButton = view.findViewById(R.id.ok_dialog_ok);

    // Dismissing the Dialog directly still reaches this fragment's onDismiss, which resets shown.
    okButton.setOnClickListener(new DismissClickListener(this, dialog));

    return view;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Clearing the flag lets the next show call open a new dialog.
    shown = false;
  }
}
