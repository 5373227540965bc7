/*
 * Spinner listener that saves the chosen entry of the activity's resolutions array as the
 * wanted_resol preference, which ScreenRecorder.getWantedResolution reads when a stream starts.
 */
package com.nornezo.app;

import android.view.View;
import android.widget.AdapterView;

import com.nornezo.App;

final class ResolutionSpinnerListener implements AdapterView.OnItemSelectedListener {
    private GoliveActivity activity;

    ResolutionSpinnerListener(GoliveActivity goliveActivity) {
        this.activity = goliveActivity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        // The spinner position indexes resolutions directly, so the spinner's entries must follow
        // the array's order.
        String item = this.activity.resolutions[pos];
        App.setStringPref("wanted_resol", item);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
