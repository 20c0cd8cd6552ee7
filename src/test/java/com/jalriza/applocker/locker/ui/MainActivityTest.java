/*
 * Tests MainActivity's own lock: the lock-type chooser on first start, the password overlay with
 * recovery-code generation and re-locking after time away, and the navigation drawer rows. setUp
 * clears earlier unlocks and grants every permission, so each test starts locked and with
 * permissions in place. Helpers read drawer rows from fresh adapter views, so they show the
 * current state rather than a cached view.
 */
package com.jalriza.applocker.locker.ui;

import static com.jalriza.applocker.TestSupport.app;
import static com.jalriza.applocker.TestSupport.enterPassword;
import static com.jalriza.applocker.TestSupport.overlay;
import static com.jalriza.applocker.TestSupport.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.jalriza.applocker.R;
import com.jalriza.applocker.TestSupport;
import com.jalriza.applocker.locker.lock.AppLockService;
import com.jalriza.applocker.locker.lock.LockService;
import com.jalriza.applocker.locker.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final AppPreferences preferences = new AppPreferences(app());

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetUnlocks();
        TestSupport.grantAllPermissions();
    }

    private static void tapDrawerRow(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.navigation_list);
        // Builds row `position` fresh and clicks it with id 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    private static boolean statusSwitchChecked(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.navigation_list);
        // Row 0 carries the switch that mirrors whether the lock service is running.
        return ((CompoundButton) list.getAdapter().getView(0, null, list).findViewById(R.id.navFlag)).isChecked();
    }

    /** Chooses an entry of the lock-type chooser; returns the lock creation it started. */
    private static Intent choose(int which) {
        // The chooser must already be showing. The started LockService intent is only peeked, so
        // it stays queued for runStartedService to run later.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());
        shadowOf(chooser).clickOnItem(which);
        Intent intent = shadowOf(app()).peekNextStartedService();
        assertEquals(LockService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void firstStartAsksForALockTypeAndCreatesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Chooser entry 0 asks LockService to create type 1; entry 1, used from the drawer, asks
        // for type 2.
        assertEquals(1, choose(0).getIntExtra("create_type", 0));
        assertFalse(activity.isAuthorized());

        runStartedService(LockService.class);
        // The password is entered twice: once to create it and once to confirm it.
        enterPassword("1234");
        enterPassword("1234");
        assertTrue("the user has just created the lock", activity.isAuthorized());
    }

    @Test
    public void selfLockAuthorizesAfterTheRightPasswordAsksAgainWhenLeftAndTheRecoveryCodeShowsOnce() {
        TestSupport.storeLock(1, "1234");
        // With no recovery code stored, starting the activity generates one, stores it and shows
        // it in a dialog.
        preferences.putString(R.string.pref_key_recovery_code, null).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        String code = preferences.getString(R.string.pref_key_recovery_code);
        assertNotNull(code);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(code));
        assertFalse(activity.isAuthorized());

        runStartedService(LockService.class);
        enterPassword("0000");
        assertFalse(activity.isAuthorized());
        enterPassword("1234");
        assertTrue(activity.isAuthorized());
        assertNull(overlay());

        // Robolectric's SystemClock.sleep moves virtual time on by 180 000 ms, or 3 minutes. After
        // that, leaving and coming back brings the overlay up again.
        SystemClock.sleep(180_000);
        controller.pause().stop().restart().resume();
        runStartedService(LockService.class);
        assertNotNull("coming back asks for the lock again", overlay());
        assertFalse(activity.isAuthorized());
        enterPassword("1234");
        assertTrue(activity.isAuthorized());

        // A second start with the code already stored shows no dialog and keeps the same code, so
        // the code is shown only once.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(code, preferences.getString(R.string.pref_key_recovery_code));
    }

    @Test
    public void drawerRowsSwitchTheServiceCreateANewLockAndShowTheAppList() throws Exception {
        MainActivity activity = TestSupport.authorizedMainActivity();

        tapDrawerRow(activity, 0);
        // Runs the AppLockService that the tap started; the switch and the stored running flag
        // must then both be on.
        AppLockService service = runStartedService(AppLockService.class);
        assertTrue(AppLockService.isRunning(activity));
        assertTrue(statusSwitchChecked(activity));
        assertTrue(preferences.getBoolean(R.string.pref_key_app_lock_service_running_status,
                R.bool.pref_def_app_lock_service_running_status));

        tapDrawerRow(activity, 0);
        assertEquals(AppLockService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop request, so onDestroy is called here to apply it;
        // afterwards the switch and the stored flag are both off.
        service.onDestroy();
        assertFalse(statusSwitchChecked(activity));
        assertFalse(preferences.getBoolean(R.string.pref_key_app_lock_service_running_status,
                R.bool.pref_def_app_lock_service_running_status));

        // Row 2 opens the lock-type chooser again, row 3 opens settings, and row 1 returns to the
        // app list after idling.
        tapDrawerRow(activity, 2);
        assertEquals(2, choose(1).getIntExtra("create_type", 0));

        tapDrawerRow(activity, 3);
        tapDrawerRow(activity, 1);
        TestSupport.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof AppListFragment);
    }
}
