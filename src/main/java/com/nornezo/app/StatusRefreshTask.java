package com.nornezo.app;

/**
 * Runnable that calls MainActivity.checkOverlayAndStart for the bound activity.
 */
final class StatusRefreshTask implements Runnable {
    private MainActivity activity;

    StatusRefreshTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity.checkOverlayAndStart(this.activity);
    }
}
