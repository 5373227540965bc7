/*
 * Click handler that saves the privacy choice and then, only if the user is logged in and online,
 * saves the description and asks FacebookManager to fetch the user's stream URL.
 */
package com.nornezo.app;

import android.view.View;

import com.nornezo.billing.FacebookManager;
import com.nornezo.widgets.OkDialogFragment;

import util.NetworkUtil;

final class StartStreamClickListener implements View.OnClickListener {
    private MainActivity activity;

    StartStreamClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        int index = this.activity.privacySpinner.getSelectedItemPosition();
        // The privacy index is stored before the login check, so it is kept even when nothing is
        // fetched.
        FacebookManager.setPrivacyIndex(index);
        // When not logged in, the click ends here with no message.
        if (FacebookManager.getInstance().isLoggedIn()) {
            if (!NetworkUtil.isOnline(this.activity)) {
                OkDialogFragment.show(this.activity, "Error", "You are offline!");
                return;
            }
            FacebookManager.getInstance().setDescription(this.activity.descriptionEdit.getText().toString());
            NetworkUtil.showToast(this.activity, "Fetching user broadcast url");
            FacebookManager.getInstance().fetchUserStream();
        }
    }
}
