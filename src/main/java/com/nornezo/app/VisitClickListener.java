/*
 * Click handler that builds the store listing address from the running package's name and hands it
 * to whatever app handles ACTION_VIEW for it.
 */
package com.nornezo.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the app's store page in the browser from the AboutActivity passed in.
 */
final class VisitClickListener implements View.OnClickListener {
    private AboutActivity activity;

    VisitClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
