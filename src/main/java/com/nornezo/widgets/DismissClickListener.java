/*
 * Closes the given dialog when its view is clicked; OkDialogFragment sets it on the OK button.
 */
package com.nornezo.widgets;

import android.app.Dialog;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {

  private Dialog dialog;

  DismissClickListener(OkDialogFragment okDialogFragment, Dialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v) {
    dialog.dismiss();
  }
}
