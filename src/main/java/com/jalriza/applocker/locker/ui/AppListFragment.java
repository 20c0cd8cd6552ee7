/*
 * Shows the installed apps as a list that an authorized user can lock and unlock, one app per row
 * tap or all at once from the options menu, and filters the list from a search view. The
 * AppListAdapter holds the app data and lock states. This fragment answers its callbacks (load
 * complete, dirty state) by switching which menu items are visible. Each new toast replaces the
 * one before it. A banner ad is created in onCreateView when LockConfig enables it and released in
 * onDestroyView, and onCreateView must run before the menu and click handlers, which all use
 * listAdapter.
 */
package com.jalriza.applocker.locker.ui;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.jalriza.applocker.R;
import com.jalriza.applocker.ads.AdBanner;
import com.jalriza.applocker.locker.applist.AppItem;
import com.jalriza.applocker.locker.applist.AppListAdapter;
import com.jalriza.applocker.locker.lock.LockConfig;

public class AppListFragment extends Fragment
        implements AdapterView.OnItemClickListener,
        AppListAdapter.AppListAdapterListener {

    public static final String TAG = AppListFragment.class.getSimpleName();
    private AdBanner adBanner = null;
    /**
     * Options menu stored by onCreateOptionsMenu and null until then; updateMenuLayout checks for
     * null, while handleLockAllOption and onDirtyStateChanged expect it to be set already.
     */
    private Menu menu;
    private AppListAdapter listAdapter;
    /**
     * Last toast shown, kept so that showToast can cancel it.
     */
    private Toast toast;
    /**
     * Last query passed to the adapter; it starts empty, so an empty query that arrives before any
     * search is skipped.
     */
    private String searchQuery = "";
    private LockConfig lockConfig;
    private FrameLayout bannerContainer;

    private String getBannerTitle(Context context) {
        return context.getResources().getString(R.string.banner_apps_list);
    }

    /**
     * Chooses the locked or unlocked single-app message and formats the app name into it.
     */
    private void showAppLockToast(boolean applicationIsLocked, String appName) {
        showToast(getString(applicationIsLocked ? R.string.apps_toast_locked_single : R.string.apps_toast_unlocked_single, appName));
    }

    /**
     * Shows exactly one of lock-all and unlock-all: when every app is locked only unlock-all is
     * offered, otherwise only lock-all. It does nothing until the menu exists and the adapter has
     * finished loading, which is why onLoadComplete calls it again.
     */
    private void updateMenuLayout() {
        Log.d(TAG, "updateMenuLayout: ");
        boolean isAllApplicationsLocked = listAdapter.areAllAppsLocked();
        if (menu != null && listAdapter.isLoadComplete()) {
            menu.findItem(R.id.apps_menu_lock_all).setVisible(!isAllApplicationsLocked);
            menu.findItem(R.id.apps_menu_unlock_all).setVisible(isAllApplicationsLocked);
        }
    }

    private void showToast(String text) {
        Log.d(TAG, "showToast: text: " + text);
        // Cancelling the previous toast first lets the newest message replace it at once instead
        // of waiting behind it.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void showLockAllToast(boolean lock) {
        showToast(getString(lock ? R.string.apps_toast_locked_all : R.string.apps_toast_unlocked_all));
    }

    /**
     * Acts only when the host is a MainActivity that reports the user as authorized; otherwise the
     * menu tap is ignored without a message. The menu items are flipped here directly, so lockall
     * true hides lock-all and shows unlock-all.
     */
    private void handleLockAllOption(boolean lockall) {
        Log.d(TAG, "onLockAllOptions: lockall: " + lockall);
        if (getActivity() != null && getActivity() instanceof MainActivity && isAdded()) {
            if (((MainActivity) getActivity()).isAuthorized()) {
                menu.findItem(R.id.apps_menu_lock_all).setVisible(!lockall);
                menu.findItem(R.id.apps_menu_unlock_all).setVisible(lockall);
                // The adapter is prepared before the bulk lock state is applied.
                listAdapter.prepareForLockAll();
                listAdapter.setAllLocked(lockall);
                showLockAllToast(lockall);
            }
        }
    }

    @Override
    public void onLoadComplete() {
        Log.d(TAG, "onLoadComplete: ");
        updateMenuLayout();
    }

    public void onSearch(String query) {
        Log.d(TAG, "onSearch: query: " + query);
        // Skips filtering only when both the stored and the new query are empty. Clearing a
        // non-empty query still passes the empty query to the adapter.
        if (searchQuery.isEmpty() && query.isEmpty()) {
            Log.d(TAG, "onSearch: Search query was empty, previous search query ");
            return;
        }
        searchQuery = query;
        listAdapter.filter(searchQuery);
    }

    @Override
    public void onDirtyStateChanged(boolean newDirtyState) {
        Log.d(TAG, "onDirtyStateChanged: dirty: " + newDirtyState);
        // The sort item is visible only while the adapter reports a dirty state.
        menu.findItem(R.id.apps_menu_sort).setVisible(newDirtyState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu: ");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.apps, menu);
        this.menu = menu;

        updateMenuLayout();

        SearchManager searchManager = (SearchManager)
                getActivity().getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.apps_menu_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getActivity().getComponentName()));
        // Text changes and submits both go to onSearch, so the list is filtered on every
        // keystroke; returning false leaves the search view's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(TAG, "onQueryTextChange: newText: " + newText);
                onSearch(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d(TAG, "onQueryTextSubmit: query: " + query);
                onSearch(query);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        Log.d(TAG, "onCreateView: ");
        View view = inflater.inflate(R.layout.fragment_applist, container, false);

        // The lock configuration is read again each time the view is created.
        lockConfig = new LockConfig(getActivity());

        ListView list = view.findViewById(R.id.lvAppList);
        listAdapter = new AppListAdapter(getActivity());
        listAdapter.setListener(this);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(this);
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.fragment_title_apps);

        // setup layout
        bannerContainer = view.findViewById(R.id.appsFragmentBannerAdContainer);
        if (lockConfig.showBannerAds) {
            // release a previously created banner
            if (adBanner != null)
                adBanner.destroy();

            adBanner = new AdBanner(getActivity(), bannerContainer, getBannerTitle(getActivity()));
            adBanner.load();
        } else {
            // With banner ads disabled the container is removed from the layout, so it takes no
            // space.
            bannerContainer.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The banner goes with the view; onCreateView makes a new one.
        if (adBanner != null) {
            adBanner.destroy();
            // Clearing the field means a later onCreateView does not destroy the same banner a
            // second time.
            adBanner = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick: position: " + position);
        if (getActivity() != null && getActivity() instanceof MainActivity && isAdded()) {
            if (((MainActivity) getActivity()).isAuthorized()) {
                AppItem item = (AppItem) listAdapter.getItem(position);
                if (item.isLockable()) {
                    listAdapter.toggleLock(item);
                    // item.locked is read after toggleLock, so the toast reports the new state.
                    showAppLockToast(item.locked, item.appName);
                    // show or hide the lock symbol
                    view.findViewById(R.id.applist_item_image).setVisibility(item.locked ? View.VISIBLE : View.GONE);
                    updateMenuLayout();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected: ");
        // Each case still returns the superclass result. The search item needs nothing here
        // because its action view handles the queries.
        switch (item.getItemId()) {
            case R.id.apps_menu_lock_all:
                Log.i(TAG, "onOptionsItemSelected: apps_menu_lock_all");
                handleLockAllOption(true);
                break;
            case R.id.apps_menu_unlock_all:
                Log.i(TAG, "onOptionsItemSelected: apps_menu_unlock_all");
                handleLockAllOption(false);
                break;
            case R.id.apps_menu_sort:
                Log.i(TAG, "onOptionsItemSelected: apps_menu_sort");
                listAdapter.sort();
                break;
            case R.id.apps_menu_search:
                Log.i(TAG, "onOptionsItemSelected: apps_menu_search");
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
