/*
 * Starts a page broadcast from the main screen. It records the page chosen in the spinner; then,
 * if the user is logged in and online, it stores the description text, shows a progress indicator
 * and asks the manager to fetch the page stream. The result returns through
 * LoginCallback.onStreamFetched.
 */
package com.nornezo.app;

import android.view.View;

import com.nornezo.billing.FacebookManager;
import com.nornezo.widgets.OkDialogFragment;

import java.util.ArrayList;

import util.NetworkUtil;

final class PageStreamClickListener implements View.OnClickListener {
    private MainActivity activity;

    PageStreamClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // find which page was selected
        int pagePos = activity.pageSpinner.getSelectedItemPosition();
        ArrayList<String> pages = FacebookManager.getInstance().getPageNames();
        // A position at or past the end of the name list leaves the manager's previous page name
        // in place.
        if (pagePos < pages.size()) {
            String selectedPageName = pages.get(pagePos);
            FacebookManager.getInstance().setPageName(selectedPageName);
        }

        // When the user is not logged in, the click records the page and does nothing else.
        if (FacebookManager.getInstance().isLoggedIn()) {
            // check connection
            if (!NetworkUtil.isOnline(activity)) {
                OkDialogFragment.show(activity, "Error", "You are offline!");
            } else {
                // KICK OFF THE BROADCAST
                FacebookManager.getInstance().setDescription(activity.descriptionEdit.getText().toString());
                NetworkUtil.showProgress(activity, "Fetching page broadcast url");
                FacebookManager.getInstance().fetchPageStream();
            }
        }
    }
}
