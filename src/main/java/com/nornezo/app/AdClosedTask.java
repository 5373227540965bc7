/*
 * When run, reopens the activity's panel through its openPanelClickListener with a null view, but
 * only while SlidePanel's shared static state is FROM_LEFT.
 */
package com.nornezo.app;

import com.nornezo.widgets.PanelState;
import com.nornezo.widgets.SlidePanel;

final class AdClosedTask implements Runnable {
    private MainActivity activity;

    AdClosedTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        if (SlidePanel.state == PanelState.FROM_LEFT) {
            mainActivity.openPanelClickListener.onClick(null);
        }
    }
}
