/*
 * Holder for one side-menu row: an action code for the click handler, an icon resource and a
 * title.
 */
package com.nornezo.app;

public final class MenuItem {
    public int action;
    public int iconRes;
    public String title;

    public MenuItem(MainActivity activity, int action, int iconRes, String title) {
        this.action = action;
        this.iconRes = iconRes;
        this.title = title;
    }
}
