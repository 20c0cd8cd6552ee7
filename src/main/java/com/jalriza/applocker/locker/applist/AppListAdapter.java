/*
 * Lists the launchable apps with their lock state. The constructor loads the apps on a worker
 * thread and swaps them in on the main thread, which then sorts, filters and tells the listener.
 * allItems holds every app in ORDER, and shownItems holds the ones that pass the current query.
 * Toggling one app writes the preference right away but does not re-sort, so the adapter marks
 * itself dirty until sort or a lock-all or unlock-all runs and reports each dirty change to the
 * listener. Listener calls, list swaps and sorting all run on the thread that calls the adapter,
 * apart from the load itself.
 */
package com.jalriza.applocker.locker.applist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriza.applocker.R;
import com.jalriza.applocker.locker.util.PermissionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Launchable apps with their lock state. The apps are loaded off the main thread; the locked set
 * is kept in the LOCKED_APPS_PREFS file (package name to true), where AppLockService reads it.
 */
public class AppListAdapter extends BaseAdapter {

    public static final String TAG = "AppListAdapter";
    /**
     * Each key is a package name and each value is its locked flag; an absent key reads as
     * unlocked.
     */
    public static final String LOCKED_APPS_PREFS = "com.jalriza.applocker.locker.prefs.locked_apps";

    /**
     * onLoadComplete fires once, after the first sort; onDirtyStateChanged fires only when the
     * flag actually flips.
     */
    public interface AppListAdapterListener {
        void onLoadComplete();

        void onDirtyStateChanged(boolean newDirtyState);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final SharedPreferences lockedApps;
    private AppListAdapterListener listener;
    /**
     * Stays empty until the load posts its result, so areAllAppsLocked, filter and sort see no
     * apps before that.
     */
    private List<AppItem> allItems = new ArrayList<>();
    private List<AppItem> shownItems = new ArrayList<>();
    /**
     * Stored already lower-cased, so sort can re-apply the same filter after reordering.
     */
    private String query = "";
    private boolean loadComplete;
    /**
     * True when some lock state changed since the last sort, so locked apps may no longer sit at
     * the top.
     */
    private boolean dirty;

    /** Locked apps first, then by name. */
    private static final Comparator<AppItem> ORDER = new Comparator<AppItem>() {
        @Override
        public int compare(AppItem a, AppItem b) {
            // A locked app always comes first, so a locked "Zed" precedes an unlocked "Abc"; names
            // are compared only between apps with the same state.
            if (a.locked != b.locked) {
                return a.locked ? -1 : 1;
            }
            return a.appName.compareToIgnoreCase(b.appName);
        }
    };

    public AppListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.lockedApps = context.getSharedPreferences(LOCKED_APPS_PREFS, Context.MODE_PRIVATE);
        // Created here on the calling thread, so the worker below can hand its result back to the
        // main looper.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<AppItem> items = loadApps();
                // Fields and the listener are touched only from the main thread; the worker never
                // writes allItems itself.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        allItems = items;
                        loadComplete = true;
                        sort();
                        if (listener != null) {
                            listener.onLoadComplete();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the worker thread and reads the lock state once, as the preferences stood at load
     * time.
     */
    private List<AppItem> loadApps() {
        PackageManager packageManager = context.getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppItem> items = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // A package with several launcher activities appears once per activity in this result, so
        // duplicates are removed below.
        for (ResolveInfo info : packageManager.queryIntentActivities(launcherIntent, 0)) {
            String packageName = info.activityInfo.packageName;
            ApplicationInfo applicationInfo = PermissionUtils.getApplicationInfo(packageName, context);
            // Because the null check comes first, a package whose info cannot be read is skipped
            // without being marked as seen.
            if (applicationInfo == null || !seen.add(packageName)) {
                continue;
            }
            // This app is listed but never locked here, even if the preferences hold true for it.
            boolean lockable = !packageName.equals(context.getPackageName());
            items.add(new AppItem(packageName, String.valueOf(packageManager.getApplicationLabel(applicationInfo)),
                    packageManager.getApplicationIcon(applicationInfo),
                    lockable && lockedApps.getBoolean(packageName, false), lockable));
        }
        Log.d(TAG, "loadApps: " + items.size() + " apps");
        return items;
    }

    public void setListener(AppListAdapterListener listener) {
        this.listener = listener;
    }

    public boolean isLoadComplete() {
        return loadComplete;
    }

    /**
     * Returns true when no lockable app is unlocked, which includes an empty list before loading
     * finishes.
     */
    public boolean areAllAppsLocked() {
        for (AppItem item : allItems) {
            if (item.isLockable() && !item.locked) {
                return false;
            }
        }
        return true;
    }

    /**
     * The listener is told only on a real change, so repeated toggles do not repeat the callback.
     */
    private void setDirty(boolean newDirtyState) {
        if (dirty != newDirtyState) {
            dirty = newDirtyState;
            if (listener != null) {
                listener.onDirtyStateChanged(dirty);
            }
        }
    }

    /**
     * Lock all and unlock all give every app one state and re-sort, so the order is no longer out
     * of date.
     */
    public void prepareForLockAll() {
        setDirty(false);
    }

    /**
     * Writes every lockable app in one editor batch, then re-sorts, which also clears the dirty
     * flag and refreshes the filter.
     */
    public void setAllLocked(boolean locked) {
        SharedPreferences.Editor editor = lockedApps.edit();
        for (AppItem item : allItems) {
            if (item.isLockable()) {
                item.locked = locked;
                editor.putBoolean(item.packageName, locked);
            }
        }
        editor.apply();
        // Sorting after the loop puts the list in order again, since every lockable app now shares
        // one state.
        sort();
    }

    /**
     * The item is changed in place and saved at once, but the list is not reordered here.
     */
    public void toggleLock(AppItem item) {
        item.locked = !item.locked;
        lockedApps.edit().putBoolean(item.packageName, item.locked).apply();
        // Toggles before the load finishes do not mark the list dirty.
        if (loadComplete) {
            setDirty(true);
        }
    }

    /**
     * Shows the apps whose names contain the query, ignoring case; "" shows all.
     */
    public void filter(String query) {
        // The default locale lower-cases both sides, so "MAPS" matches an app named "Maps"; an
        // empty query matches every name.
        this.query = query.toLowerCase(Locale.getDefault());
        shownItems = new ArrayList<>();
        for (AppItem item : allItems) {
            if (item.appName.toLowerCase(Locale.getDefault()).contains(this.query)) {
                shownItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Sorts the full list, clears the dirty flag and rebuilds shownItems from the stored query;
     * filter then notifies the view.
     */
    public void sort() {
        Collections.sort(allItems, ORDER);
        setDirty(false);
        filter(query);
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public Object getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position in the filtered list, so the same app gets another id after
        // a new query.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so every field below is set again for the new item.
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.applist_item, parent, false);
        AppItem item = shownItems.get(position);
        ((ImageView) view.findViewById(R.id.applist_item_icon)).setImageDrawable(item.icon);
        ((TextView) view.findViewById(R.id.applist_item_name)).setText(item.appName);
        // The lock image is hidden for unlocked rows rather than left as the recycled row showed
        // it.
        view.findViewById(R.id.applist_item_image).setVisibility(item.locked ? View.VISIBLE : View.GONE);
        return view;
    }
}
