/*
 * Runs on the UI thread once a broadcast URL fetch reports back. It hides the progress indicator,
 * then reads the shared FacebookManager state to either show a failure dialog or open
 * GoliveActivity for a result.
 */
package com.nornezo.app;

import android.content.Intent;

import com.nornezo.App;
import com.nornezo.billing.FacebookManager;

import util.NetworkUtil;

final class BroadcastUrlResultRunnable implements Runnable {
    private LoginCallback callback;

    BroadcastUrlResultRunnable(LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        NetworkUtil.hideProgress();

        // Any state other than 3 or 2 leaves the screen unchanged, with only the progress
        // indicator hidden.
        if (FacebookManager.getInstance().state == 3) {
            // failed
            App.showDialog(callback.activity, "", "Broadcast URL fetch failed!");
        } else if (FacebookManager.getInstance().state == 2) {
            // success
            Intent intent = new Intent(callback.activity, GoliveActivity.class);
            callback.activity.startActivityForResult(intent, 0);
        }
    }
}
