/*
 * Runs on the UI thread after a login change. It refreshes MainActivity's strips first, then shows
 * a failure dialog for state 3. For state 2 it resets the manager state, but only if the user is
 * logged in.
 */
package com.nornezo.app;

import com.nornezo.App;
import com.nornezo.billing.FacebookManager;

final class LoginResultRunnable implements Runnable {
    private LoginCallback callback;

    LoginResultRunnable(LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.activity.updateUi();

        if (FacebookManager.getInstance().state == 3) {
            // failed
            App.showDialog(callback.activity, "", "Login failed!");
        } else if (FacebookManager.getInstance().state == 2) {
            // success
            if (FacebookManager.getInstance().isLoggedIn()) {
                // A state-2 report without a logged-in user leaves the state as it is.
                FacebookManager.getInstance().resetState();
            }
        }
    }
}
