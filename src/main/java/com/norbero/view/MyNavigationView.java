/*
 * Wraps the main screen's drawer so callers work with menu positions and a header that is set up
 * once. init inflates the header, fills in the app name, the user name and the online or offline
 * text, and keeps the user and connection views. The listener setters attach to those kept views,
 * so init must run before them. Each item method looks up the menu item at the given position and
 * changes or reads one of its properties.
 */
package com.norbero.view;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.norbero.cloud.R;

/**
 * The main screen's drawer. Its items are addressed by position, in menu order; its header shows
 * the app, the user, and the connection, which can be tapped.
 */
public class MyNavigationView extends NavigationView {

    private TextView user;
    private TextView connection;

    public MyNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call inflates and adds another header, and the fields then point at the newest one.
     */
    public void init(int headerLayout, String appName, String username, boolean offline) {
        View header = inflateHeaderView(headerLayout);
        ((TextView) header.findViewById(R.id.drawerHeaderAppName)).setText(appName);
        user = (TextView) header.findViewById(R.id.drawerHeaderUser);
        user.setText(username);
        connection = (TextView) header.findViewById(R.id.drawerHeaderConnection);
        connection.setText(offline ? R.string.drawer_offline : R.string.drawer_online);
    }

    public void setOnConnectionClickListener(View.OnClickListener listener) {
        connection.setOnClickListener(listener);
    }

    public void setOnUserClickListener(View.OnClickListener listener) {
        user.setOnClickListener(listener);
    }

    public void setEnabled(int position, boolean enabled) {
        getMenu().getItem(position).setEnabled(enabled);
    }

    public void setVisible(int position, boolean visible) {
        getMenu().getItem(position).setVisible(visible);
    }

    public void changeTitle(int position, String title) {
        getMenu().getItem(position).setTitle(title);
    }

    public String getTitle(int position) {
        CharSequence title = getMenu().getItem(position).getTitle();
        // Returns null when the item has no title, rather than calling toString on null.
        return title != null ? title.toString() : null;
    }

    public void setChecked(int position) {
        getMenu().getItem(position).setChecked(true);
    }
}
