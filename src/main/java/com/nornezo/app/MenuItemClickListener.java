/*
 * Handles taps in the side menu list: it finds the tapped item's action, hides the slide panel and
 * unchecks the row. It then dispatches to MainActivity's static helpers for about, store, share,
 * Facebook share or purchase.
 */
package com.nornezo.app;

import android.view.View;
import android.widget.AdapterView;

final  class MenuItemClickListener implements AdapterView.OnItemClickListener {
    private MainActivity activity;

    MenuItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position past the end of menuItems yields action 0, which matches no case, so the tap
        // only hides the panel.
        int action = position < activity.menuItems.size() ? activity.menuItems.get(position).action : 0;

        activity.slidingPanel.hide();
        activity.panelList.setItemChecked(position, false);

        switch (action) {
            case 2:
                MainActivity.showAbout(activity);
                break;
            case 3:
                MainActivity.openMarket(activity);
                break;
            case 4:
                MainActivity.shareApp(activity);
                break;
            case 5:
                MainActivity.shareOnFacebook(activity);
                break;
            case 6:
                MainActivity.startBuyActivity(activity);
                break;
        }
    }
}
