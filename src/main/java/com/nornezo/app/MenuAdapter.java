/*
 * Supplies rows for the side menu list: each row inflates menu_row and fills its icon and title
 * from the MenuItem at that position.
 */
package com.nornezo.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import nornezo.live.screen.stream.social.R;

public final class MenuAdapter extends ArrayAdapter<MenuItem> {
    private Context context;
    private int rowLayout = R.layout.menu_row;
    private ArrayList<MenuItem> items = null;

    /**
     * The same list is handed to the superclass and kept in items, so the row count and the row
     * contents come from one list.
     */
    public MenuAdapter(MainActivity activity, Context context, int textViewResourceId, ArrayList<MenuItem> objects) {
        super(context, R.layout.menu_row, objects);
        this.context = context;
        items = objects;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The context must be an Activity, or this cast throws ClassCastException; a new row view
        // is inflated on every call.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(rowLayout, parent, false);

        ImageView icon = view.findViewById(R.id.menu_row_icon);
        TextView title = view.findViewById(R.id.menu_row_name);

        MenuItem menuItem = items.get(position);
        icon.setImageResource(menuItem.iconRes);
        title.setText(menuItem.title);

        return view;
    }
}
