/*
 * Saves the privacy spinner's selected position into FacebookManager as the privacy index;
 * clearing the selection changes nothing.
 */
package com.nornezo.app;

import android.view.View;
import android.widget.AdapterView;

import com.nornezo.billing.FacebookManager;

final class PrivacySelectedListener implements AdapterView.OnItemSelectedListener {
    PrivacySelectedListener(MainActivity activity) {
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        FacebookManager.getInstance().setPrivacyIndex(position);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
