/*
 * Closes the purchase screen when the view it listens on is tapped, by finishing the held
 * BuyActivity.
 */
package com.nornezo.app;

import android.view.View;

final class BuyCloseListener implements View.OnClickListener {
    private BuyActivity activity;

    BuyCloseListener(BuyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
