package com.nornezo.app;

import android.view.View;

/**
 * Forwards any click to MainActivity.checkOverlayAndStart for the bound activity.
 */
final class LaunchClickListener implements View.OnClickListener {
    private MainActivity activity;

    LaunchClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.checkOverlayAndStart(this.activity);
    }
}
