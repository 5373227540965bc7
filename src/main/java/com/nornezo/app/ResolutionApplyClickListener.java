/*
 * Click handler that applies the chosen group and the typed description to the FacebookManager
 * singleton, then asks it to fetch the group stream.
 */
package com.nornezo.app;

import android.view.View;

import com.nornezo.billing.FacebookManager;

import java.util.ArrayList;

final class ResolutionApplyClickListener implements View.OnClickListener {
    private MainActivity activity;

    ResolutionApplyClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        int index = this.activity.groupSpinner.getSelectedItemPosition();
        ArrayList<String> groupNames = FacebookManager.getInstance().getGroupNames();
        // The spinner position indexes the group-name list; past its end, as with an empty list,
        // the stored group name stays unchanged but the fetch still runs.
        if (index < groupNames.size()) {
            String groupName = groupNames.get(index);
            FacebookManager.setGroupName(groupName);
        }
        FacebookManager.getInstance().setDescription(this.activity.descriptionEdit.getText().toString());
        FacebookManager.getInstance().fetchGroupStream();
    }
}
