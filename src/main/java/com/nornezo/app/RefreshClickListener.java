/*
 * Click handler that, for any view, asks the bound activity to request permissions and then log
 * in.
 */
package com.nornezo.app;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
    private MainActivity activity;

    RefreshClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.requestPermissionsAndLogIn();
    }
}
