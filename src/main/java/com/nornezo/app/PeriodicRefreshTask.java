/*
 * Each run first reposts itself on the activity's handler for 999 ms later and then calls
 * markStarted, so once started it keeps repeating.
 */
package com.nornezo.app;

final class PeriodicRefreshTask implements Runnable {
    private MainActivity activity;

    PeriodicRefreshTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        this.activity.handler.postDelayed(this, 999L);
        this.activity.markStarted();
    }
}
