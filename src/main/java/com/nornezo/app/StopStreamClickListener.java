/*
 * Click handler that logs the user out of FacebookManager and then refreshes the activity's UI so
 * it shows the logged-out state.
 */
package com.nornezo.app;

import android.view.View;

import com.nornezo.billing.FacebookManager;

final class StopStreamClickListener implements View.OnClickListener {
    private MainActivity activity;

    StopStreamClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        FacebookManager.getInstance().logOut();
        this.activity.updateUi();
    }
}
