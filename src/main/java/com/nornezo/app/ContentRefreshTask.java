/*
 * When run, asks the bound activity to request permissions and then log in.
 */
package com.nornezo.app;

final class ContentRefreshTask implements Runnable {
    private MainActivity activity;

    ContentRefreshTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        this.activity.requestPermissionsAndLogIn();
    }
}
