/*
 * Pushes every checked-state change of the toggle into the app-wide setting through
 * App.setCameraRecording, so checked passes true.
 */
package com.nornezo.app;

import android.widget.CompoundButton;

import com.nornezo.App;

final class CameraToggleListener implements CompoundButton.OnCheckedChangeListener {
    CameraToggleListener(GoliveActivity activity) {
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean b) {
        App.setCameraRecording(b);
    }
}
