/*
 * Supplies the navigation drawer's four fixed entries to a list and draws each row. The status
 * entry (navId 0) also shows a checked or unchecked switch that tells whether the lock service is
 * running. That value is read from preferences in the constructor and later changed through
 * setLockServiceRunning, which redraws the rows only when the value actually changes.
 */
package com.jalriza.applocker.locker.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriza.applocker.R;
import com.jalriza.applocker.locker.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class NavigationAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<NavItem> mItems;
    /**
     * Starts from the stored preference and afterwards changes only through setLockServiceRunning.
     */
    private boolean mLockServiceRunning = false;

    public NavigationAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AppPreferences prefs = new AppPreferences(context);
        mLockServiceRunning = prefs.getBoolean(R.string.pref_key_app_lock_service_running_status,
                R.bool.pref_def_app_lock_service_running_status);
        mItems = new ArrayList<NavItem>();
        this.initItems();
    }

    private void initItems() {
        // The entries are added in drawer order; positionOfId maps an id back to its row, so
        // lookups do not depend on this order.
        addItem(R.string.nav_status, 0, R.drawable.ic_lock);
        addItem(R.string.nav_apps, 1, R.drawable.ic_app_list);
        addItem(R.string.nav_change, 2, R.drawable.ic_change_lock);
        addItem(R.string.nav_settings, 3, R.drawable.ic_settings);
    }

    private void addItem(int titleResId, int id, int image) {
        NavItem nav = new NavItem();
        nav.titleRes = titleResId;
        nav.navId = id;
        nav.iconRes = image;
        mItems.add(nav);
    }

    /**
     * Linear search by navId that returns -1 when no entry has the id; with the entries above,
     * positionOfId(3) is 3 and positionOfId(7) is -1.
     */
    public int positionOfId(int navId) {
        for (int i = 0; i < mItems.size(); i++)
            if (mItems.get(i).navId == navId)
                return i;
        return -1;
    }

    public void setLockServiceRunning(boolean running) {
        // Equal values are skipped, so the list is redrawn only on a real change.
        if (mLockServiceRunning != running) {
            mLockServiceRunning = running;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        ViewGroup v;
        // Each call inflates a new row, so no state carries over from a recycled view, and rows
        // other than status keep the switch as the layout defines it.
        v = (ViewGroup) mInflater
                .inflate(R.layout.navigation_drawer_list_item, null);

        // Only the status entry shows the switch, checked to match the stored running state.
        if (mItems.get(position).navId == 0) {
            // handling status navigation
            CompoundButton cb = v.findViewById(R.id.navFlag);
            cb.setChecked(mLockServiceRunning);
            cb.setVisibility(View.VISIBLE);
        }

        TextView txtTitle = v.findViewById(R.id.navTitle);
        txtTitle.setText(mItems.get(position).titleRes);

        ((ImageView) v.findViewById(R.id.nav_list_item_image)).setImageResource(mItems.get(position).iconRes);
        return v;
    }

}
