/*
 * Pushes every checked-state change of the toggle into App.setMuteMic, so checked passes true.
 */
package com.nornezo.app;

import android.widget.CompoundButton;

import com.nornezo.App;

final class MicToggleListener implements CompoundButton.OnCheckedChangeListener {
    MicToggleListener(GoliveActivity activity) {
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean b) {
        App.setMuteMic(b);
    }
}
