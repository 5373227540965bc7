/*
 * Starts screen capture from the go-live screen. It parses the recorder's wanted resolution and
 * refuses premium ones with an upgrade dialog. Otherwise it launches the recorder's capture intent
 * for a result.
 */
package com.nornezo.app;

import android.content.Intent;
import android.view.View;

import com.nornezo.App;
import com.nornezo.capture.ScreenRecorder;
import com.nornezo.media.Resolution;

final class GoliveStartListener implements View.OnClickListener {
    private GoliveActivity activity;

    GoliveStartListener(GoliveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Resolution res = Resolution.parse(ScreenRecorder.getInstance().getWantedResolution());
        if (res.premium) {
            App.showDialog(activity, "Sorry", "This resolution is premium only, please upgrade!");
        } else {
            Intent intent = ScreenRecorder.getInstance().createCaptureIntent(activity);
            // The result comes back through the activity's onActivityResult under request code 13.
            activity.startActivityForResult(intent, 13);
        }
    }
}
