/*
 * Receives login and stream-fetch notifications as a ResultListener and hops each onto
 * MainActivity's UI thread as a runnable that reads back FacebookManager state.
 */
package com.nornezo.app;

import com.nornezo.billing.ResultListener;

public final class LoginCallback implements ResultListener {
    /**
     * Package-visible so the posted runnables can reach the activity.
     */
    final MainActivity activity;

    public LoginCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLoginChanged() {
        activity.runOnUiThread(new LoginResultRunnable(this));
    }

    @Override
    public final void onStreamFetched() {
        activity.runOnUiThread(new BroadcastUrlResultRunnable(this));
    }
}
