/*
 * Robolectric tests for the app-list screen of MainActivity: three launcher apps are installed in
 * mixed order, an authorized activity is opened, and the tests check list order, tap-to-lock,
 * lock-all and unlock-all, search filtering and sorting. open() must run first in each test, since
 * it fills the activity, list, adapter and menu fields that name(), tap() and visible() read. Lock
 * state is checked through the shared lockedApps preferences, keyed by package name.
 */
package com.jalriza.applocker.locker.ui;

import static com.jalriza.applocker.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalriza.applocker.R;
import com.jalriza.applocker.TestSupport;
import com.jalriza.applocker.locker.applist.AppItem;
import com.jalriza.applocker.locker.applist.AppListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppListFragmentTest {

    /**
     * Locked state as the adapter stores it, one boolean per package name, for example
     * "com.example.beta".
     */
    private final SharedPreferences lockedApps =
            app().getSharedPreferences(AppListAdapter.LOCKED_APPS_PREFS, Context.MODE_PRIVATE);
    private MainActivity activity;
    private ListView list;
    private AppListAdapter adapter;
    private Menu menu;

    @Before
    public void installThreeApps() {
        // Each app gets both a package and a launcher ResolveInfo, so a query for ACTION_MAIN with
        // CATEGORY_LAUNCHER returns it. They are added as Gamma, Alpha, Beta, so a sorted list
        // proves the sorting; "Gamma" becomes package "com.example.gamma" with activity
        // "com.example.gamma.Main".
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String name : new String[]{"Gamma", "Alpha", "Beta"}) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = "com.example." + name.toLowerCase();
            packageInfo.applicationInfo = new ApplicationInfo();
            packageInfo.applicationInfo.packageName = packageInfo.packageName;
            packageInfo.applicationInfo.nonLocalizedLabel = name;
            shadowOf(app().getPackageManager()).installPackage(packageInfo);
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.activityInfo = new ActivityInfo();
            resolveInfo.activityInfo.packageName = packageInfo.packageName;
            resolveInfo.activityInfo.name = packageInfo.packageName + ".Main";
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo);
        }
    }

    private void open(MainActivity mainActivity) throws Exception {
        activity = mainActivity;
        list = (ListView) activity.findViewById(R.id.lvAppList);
        adapter = (AppListAdapter) list.getAdapter();
        // Polls up to 500 times, with 10 ms of real sleep plus a main-looper idle each time (about
        // 5 s in all), until the adapter reports its load complete. If it never completes, the
        // loop gives up silently and the later assertions fail instead.
        for (int i = 0; i < 500 && !adapter.isLoadComplete(); i++) {
            Thread.sleep(10);
            TestSupport.idle();
        }
        // A fresh MenuBuilder is filled by the fragment's own onCreateOptionsMenu, so visible()
        // reads the items as the fragment set them up.
        menu = new MenuBuilder(activity);
        activity.getSupportFragmentManager().findFragmentById(R.id.main_container)
                .onCreateOptionsMenu(menu, activity.getMenuInflater());
    }

    private String name(int position) {
        return ((AppItem) adapter.getItem(position)).appName;
    }

    /** Taps a row; returns the row's lock symbol. */
    private View tap(int position) {
        // The row is built fresh (null convertView) and clicked with id equal to its position. The
        // image is read after the click, so its visibility shows what the click handler left on
        // this row.
        View row = adapter.getView(position, null, list);
        list.performItemClick(row, position, position);
        return row.findViewById(R.id.applist_item_image);
    }

    private boolean visible(int itemId) {
        return menu.findItem(itemId).isVisible();
    }

    @Test
    public void listsTheAppsAndATapTogglesOneLock() throws Exception {
        open(TestSupport.authorizedMainActivity());
        // Three installed apps plus the app itself make 4. "Alpha" sorts before "App Locker"
        // because 'l' comes before 'p', which leaves Beta at 2 and Gamma at 3.
        assertEquals(4, adapter.getCount());
        assertEquals("Alpha", name(0));
        assertEquals("App Locker", name(1));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.appsFragmentBannerAdContainer)).getChildCount());

        // Tapping the app's own row leaves its lock symbol hidden.
        assertEquals("its own lock guards this app", View.GONE, tap(1).getVisibility());
        assertEquals(View.VISIBLE, tap(2).getVisibility());
        assertEquals("Beta locked", ShadowToast.getTextOfLatestToast());
        assertTrue(lockedApps.getBoolean("com.example.beta", false));
        // Locking Beta makes the sort item visible, because locked apps are no longer first.
        assertTrue("the order is out of date", visible(R.id.apps_menu_sort));

        assertEquals(View.GONE, tap(2).getVisibility());
        assertEquals("Beta unlocked", ShadowToast.getTextOfLatestToast());
        assertFalse(lockedApps.getBoolean("com.example.beta", true));
    }

    @Test
    public void lockAllAndUnlockAllFlipEveryAppAndSwapTheirMenuItems() throws Exception {
        open(TestSupport.authorizedMainActivity());
        assertTrue(visible(R.id.apps_menu_lock_all));
        assertFalse(visible(R.id.apps_menu_unlock_all));

        // After lock-all, the app's own row sits last at index 3 and stays unlocked, while the
        // other packages are stored as locked.
        shadowOf(activity).clickMenuItem(R.id.apps_menu_lock_all);
        assertTrue(adapter.areAllAppsLocked());
        assertEquals("App Locker", name(3));
        assertFalse(((AppItem) adapter.getItem(3)).locked);
        assertTrue(lockedApps.getBoolean("com.example.gamma", false));
        assertFalse(visible(R.id.apps_menu_lock_all));
        assertTrue(visible(R.id.apps_menu_unlock_all));

        shadowOf(activity).clickMenuItem(R.id.apps_menu_unlock_all);
        for (int i = 0; i < 4; i++) {
            assertFalse(((AppItem) adapter.getItem(i)).locked);
        }
        assertFalse(lockedApps.getBoolean("com.example.alpha", true));
        assertTrue(visible(R.id.apps_menu_lock_all));
    }

    @Test
    public void searchNarrowsTheListAndSortPutsLockedAppsFirst() throws Exception {
        open(TestSupport.authorizedMainActivity());
        AppListFragment fragment = (AppListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_container);
        // The uppercase query "MM" still matches only "Gamma", so the filter ignores case; an
        // empty query brings back all four rows.
        fragment.onSearch("MM");
        assertEquals(1, adapter.getCount());
        assertEquals("Gamma", name(0));
        fragment.onSearch("");
        assertEquals(4, adapter.getCount());

        // Locking Gamma does not reorder the list by itself: Alpha stays first until sort is
        // chosen, which moves Gamma ahead of it and hides the sort item again.
        tap(3);
        assertEquals("Alpha", name(0));
        shadowOf(activity).clickMenuItem(R.id.apps_menu_sort);
        assertEquals("Gamma", name(0));
        assertEquals("Alpha", name(1));
        assertFalse(visible(R.id.apps_menu_sort));
    }

    @Test
    public void withoutTheSelfLockATapChangesNothing() throws Exception {
        // Here a password lock "1234" is stored but the activity is not authorized, so a tap must
        // neither show a toast nor write any key.
        TestSupport.forgetUnlocks();
        TestSupport.grantAllPermissions();
        TestSupport.storeLock(1, "1234");
        open(Robolectric.buildActivity(MainActivity.class).setup().get());

        assertEquals(View.GONE, tap(0).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(lockedApps.contains("com.example.alpha"));
    }
}
