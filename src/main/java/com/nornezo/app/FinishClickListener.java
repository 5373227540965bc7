/*
 * Closes the About screen when the view it is attached to is clicked, by finishing the held
 * AboutActivity.
 */
package com.nornezo.app;

import android.view.View;

final  class FinishClickListener implements View.OnClickListener {
    private AboutActivity activity;

    FinishClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
