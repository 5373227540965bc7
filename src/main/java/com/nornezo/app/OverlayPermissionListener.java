/*
 * Dialog button handler that sends the user to the system's draw-over-other-apps settings for this
 * package, started for a result so MainActivity learns when the user comes back.
 */
package com.nornezo.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the overlay permission screen for this package. Its result comes back to
 * MainActivity.onActivityResult with request code 113.
 */
final class OverlayPermissionListener implements DialogInterface.OnClickListener {
    private MainActivity activity;

    OverlayPermissionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The package URI opens the setting for this app alone. The button pressed is not checked,
        // so any button carrying this listener leads there.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 113);
    }
}
