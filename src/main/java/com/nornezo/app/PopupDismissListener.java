/*
 * Click handler that hides the activity's sliding panel, whichever view was clicked.
 */
package com.nornezo.app;

import android.view.View;

final class PopupDismissListener implements View.OnClickListener {
    private MainActivity activity;

    PopupDismissListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.slidingPanel.hide();
    }
}
