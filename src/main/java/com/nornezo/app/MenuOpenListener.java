/*
 * Click handler that rebuilds the activity's menu list, binds it to the panel list through a new
 * MenuAdapter and slides the left panel in. The list is replaced on every click, so entries never
 * pile up across clicks. A premium-upgrade entry is placed first only for non-premium users.
 */
package com.nornezo.app;

import android.view.View;

import com.nornezo.App;

import java.util.ArrayList;

import nornezo.live.screen.stream.social.R;

final class MenuOpenListener implements View.OnClickListener {
    private MainActivity activity;

    MenuOpenListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.menuItems = new ArrayList<>();
        if (!App.isPremium()) {
            this.activity.menuItems.add(new MenuItem(this.activity, 6, R.drawable.premium_upgrade_54, "Premium upgrade"));
        }
        this.activity.menuItems.add(new MenuItem(this.activity, 3, R.drawable.star_54, "Encourage Us"));
        this.activity.menuItems.add(new MenuItem(this.activity, 4, R.drawable.thumb_54, "Invite a friend"));
        this.activity.menuItems.add(new MenuItem(this.activity, 5, R.drawable.facebook_54, "Mention on Facebook"));
        this.activity.menuItems.add(new MenuItem(this.activity, 2, R.drawable.about_54, "About"));
        MenuAdapter adapter = new MenuAdapter(this.activity, this.activity, R.layout.menu_row, this.activity.menuItems);
        this.activity.panelList.setAdapter(adapter);
        // A null view, which AdClosedTask passes, makes the panel appear without animation.
        if (view == null) {
            this.activity.slidingPanel.skipAnimation = true;
        }
        this.activity.slidingPanel.show(this.activity.panelLeft);
    }
}
