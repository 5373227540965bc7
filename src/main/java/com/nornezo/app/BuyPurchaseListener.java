/*
 * Forwards a tap on the purchase view to BuyActivity's static startPurchase, passing the activity
 * it was built with.
 */
package com.nornezo.app;

import android.view.View;

final class BuyPurchaseListener implements View.OnClickListener {
    private BuyActivity activity;

    BuyPurchaseListener(BuyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        BuyActivity.startPurchase(activity);
    }
}
