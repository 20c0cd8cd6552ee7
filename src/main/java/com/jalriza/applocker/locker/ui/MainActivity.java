/*
 * Builds the navigation drawer once in onCreate and shows the app list only on a first start,
 * because after recreation the restored fragment is kept. Each onResume then runs a chain of gates
 * in order: the permission screen, the lock-type chooser when no lock is stored, the recovery-code
 * dialog, and finally this app's own lock. Each of the first two gates returns early, so a later
 * gate waits for the next resume. The self lock rests on lockedSince, which onCreate and onStop
 * set and isAuthorized compares with the unlock time LockService keeps for this package. Dialogs
 * passed to addDialog replace the previous one instead of piling up.
 */
package com.jalriza.applocker.locker.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalriza.applocker.R;
import com.jalriza.applocker.common.DialogCallback;
import com.jalriza.applocker.locker.lock.AppLockService;
import com.jalriza.applocker.locker.lock.LockService;
import com.jalriza.applocker.locker.util.AppPreferences;
import com.jalriza.applocker.locker.util.PermissionUtils;

/**
 * The app's start: a navigation drawer over the app list and the settings. On every resume it
 * leads through the missing permissions and the first lock, then guards itself with the lock.
 */
public class MainActivity extends AppCompatActivity implements DialogCallback,
        AdapterView.OnItemClickListener {

    public static final String TAG = "MainActivity";

    private DrawerLayout drawerLayout;
    private ListView navigationList;
    private NavigationAdapter navigationAdapter;
    private ActionBarDrawerToggle drawerToggle;
    private AlertDialog shownDialog;
    /** A lock passed after this time authorizes this activity: taken when it starts and each time it is left. */
    private long lockedSince;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Setting this at creation means an unlock recorded before this instance existed does not
        // open it.
        lockedSince = SystemClock.elapsedRealtime();

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationList = findViewById(R.id.navigation_list);
        navigationAdapter = new NavigationAdapter(this);
        navigationList.setAdapter(navigationAdapter);
        navigationList.setOnItemClickListener(this);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.nav_open, R.string.nav_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Brings the drawer indicator in line with the drawer's current open or closed state.
        drawerToggle.syncState();

        // On recreation the fragment manager brings back the fragment that was shown, and
        // replacing it would reset the screen to the app list.
        if (savedInstanceState == null) {
            showFragment(new AppListFragment());
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
        // The service may have been started or stopped while this screen was hidden, so the drawer
        // entry is refreshed on every resume.
        navigationAdapter.setLockServiceRunning(AppLockService.isRunning(this));

        // Each failed check appends a key to one extra. For example, when
        // checkDrawOverlayPermission and checkPermissionReadExternalStorage both return false and
        // needPermissionForBlocking returns true, the extra is
        // "overlay_permission_required,external_storage_permission_required".
        if (!PermissionUtils.checkAllPermissions(this)) {
            StringBuilder required = new StringBuilder();
            if (!PermissionUtils.checkDrawOverlayPermission(this)) {
                required.append("overlay_permission_required,");
            }
            if (!PermissionUtils.needPermissionForBlocking(this)) {
                required.append("usage_access_settings_permission_required,");
            }
            if (!PermissionUtils.checkPermissionReadExternalStorage(this)) {
                required.append("external_storage_permission_required");
            }
            startActivity(new Intent(this, PermissionsActivity.class)
                    .putExtra("permission_required", required.toString()));
            // Nothing below runs until every permission check passes, and returning from
            // PermissionsActivity resumes this activity and repeats the checks.
            return;
        }
        // No lock stored yet: the lock-type chooser.
        if (DialogFactory.addEmptyPasswordDialog(this, this)) {
            // With no lock stored there is nothing to unlock, so the recovery code and the self
            // lock are skipped.
            return;
        }
        // A null result means no dialog is shown; otherwise it replaces any dialog open through
        // addDialog.
        AlertDialog recoveryCodeDialog = DialogFactory.createRecoveryCodeDialog(this);
        if (recoveryCodeDialog != null) {
            addDialog(recoveryCodeDialog);
        }
        // Passing this lock records an unlock time for this package, which makes isAuthorized true
        // on the next check.
        if (!isAuthorized()) {
            LockService.showLock(this, getPackageName());
        }
    }

    /**
     * @return true once this app's lock was passed, or created, since this activity started or was last left
     */
    public boolean isAuthorized() {
        long unlockTime = LockService.getUnlockTime(getPackageName());
        // Zero means no unlock is recorded. For example, started at 1000 and unlocked at 1500
        // makes this true; leaving at 2000 moves lockedSince to 2000, so 1500 fails and the next
        // resume shows the lock.
        return unlockTime != 0 && unlockTime >= lockedSince;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any time the activity is fully hidden, including behind PermissionsActivity, an earlier
        // unlock stops counting.
        lockedSince = SystemClock.elapsedRealtime();
    }

    @Override
    public void addDialog(AlertDialog dialog) {
        // Dismissing the previous dialog keeps shownDialog pointing at the single one still open.
        if (shownDialog != null && shownDialog.isShowing()) {
            shownDialog.dismiss();
        }
        shownDialog = dialog;
        dialog.show();
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatch uses the item's navId, not its list position, so reordering the drawer items
        // does not change the actions.
        int navId = ((NavItem) navigationAdapter.getItem(position)).navId;
        Log.d(TAG, "onItemClick: navId: " + navId);
        switch (navId) {
            case 0:
                // Holds the new state, the opposite of the current one; the stored flag decides at
                // boot whether the turn-on notification is posted.
                boolean running = !AppLockService.isRunning(this);
                if (running) {
                    AppLockService.start(this);
                } else {
                    AppLockService.stop(this);
                }
                new AppPreferences(this).put(R.string.pref_key_app_lock_service_running_status, running).apply();
                navigationAdapter.setLockServiceRunning(running);
                break;
            case 1:
                showFragment(new AppListFragment());
                break;
            case 2:
                addDialog(DialogFactory.createChangePasswordDialog(this));
                break;
            case 3:
                showFragment(new SettingsFragment());
                break;
        }
        // Runs after every choice, including an unknown navId.
        drawerLayout.closeDrawer(navigationList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer; any other item goes to
        // the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
