/*
 * Closes the go-live screen when the view it listens on is clicked, by finishing the held
 * GoliveActivity.
 */
package com.nornezo.app;

import android.view.View;

final class GoliveCloseListener implements View.OnClickListener {
    private GoliveActivity activity;

    GoliveCloseListener(GoliveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
