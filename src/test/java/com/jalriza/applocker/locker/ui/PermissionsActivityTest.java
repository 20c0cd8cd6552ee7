/*
 * Drives PermissionsActivity through its pager pages: 0 for overlay, 1 for usage access, 2 for
 * storage and 3 for success. Before each test, all three permissions are withdrawn, MainActivity
 * is started, and it must launch PermissionsActivity with a comma-separated "permission_required"
 * extra naming the three missing ones. That same intent then builds the activity under test.
 * Helpers simulate the round trip to the system screens and feed back the storage permission
 * answer, advancing the main looper's virtual time so that delayed page moves run.
 */
package com.jalriza.applocker.locker.ui;

import static com.jalriza.applocker.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.jalriza.applocker.R;
import com.jalriza.applocker.TestSupport;
import com.jalriza.applocker.locker.util.PermissionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    private ActivityController<PermissionsActivity> controller;
    private PermissionsActivity activity;
    private CustomViewPager pager;

    @Before
    public void startFromMainActivityWithAllPermissionsMissing() {
        // Overlay drawing is refused and usage access set to ignored; the storage permission
        // counts as missing too, as the expected extra shows.
        ShadowSettings.setCanDrawOverlays(false);
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("overlay_permission_required,usage_access_settings_permission_required,"
                + "external_storage_permission_required", intent.getStringExtra("permission_required"));
        controller = Robolectric.buildActivity(PermissionsActivity.class, intent).setup();
        activity = controller.get();
        pager = (CustomViewPager) activity.findViewById(R.id.viewpager);
    }

    private static void setUsageAccess(int mode) {
        // Sets the usage-stats app-op for this app's own uid and package.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(), mode);
    }

    private void wait(int millis) {
        // Advances the main looper's virtual clock, running any tasks posted with a delay of up to
        // `millis`.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the grant button of the page in front. */
    private void tapGrant(int buttonId) {
        activity.findViewById(buttonId).performClick();
    }

    /** The system screen that the page opened comes back. */
    private void returnFromSettings(String action) {
        // Takes the next activity started for result, checks its action, and returns result code 0
        // with no data. Whether the page moves on therefore depends on the permission state the
        // test set, not on this result code.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, 0, null);
        wait(600);
    }

    private void answerStorageRequest(int result) {
        // The request must name READ_EXTERNAL_STORAGE first. On a grant, the permission is given
        // to the app before the callback, so any re-check inside the callback already sees it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        wait(600);
    }

    @Test
    public void grantingEachPageWalksToTheSuccessPageAndFinishes() throws Exception {
        // Returning without the grant keeps page 0 and shows a dialog, which is dismissed before
        // the retry.
        tapGrant(R.id.btnGiveOverlayPermission);
        returnFromSettings(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        assertEquals("a page without the grant stays", 0, pager.getCurrentItem());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        tapGrant(R.id.btnGiveOverlayPermission);
        // The grant is set between the tap and the return, just as a user would change it on the
        // system screen.
        ShadowSettings.setCanDrawOverlays(true);
        returnFromSettings(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        assertEquals(1, pager.getCurrentItem());

        tapGrant(R.id.btnGiveUsageStatsPermission);
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        returnFromSettings(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        assertEquals(2, pager.getCurrentItem());

        tapGrant(R.id.btnGiveExternalStoragePermission);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(3, pager.getCurrentItem());
        // The success page is reached, but the activity only finishes after the animation, so the
        // loop below waits in both real and virtual time, up to 100 rounds.
        assertFalse(activity.isFinishing());
        // Lottie loads the animation on its own thread.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            wait(200);
        }
        assertTrue(activity.isFinishing());
        assertTrue(PermissionUtils.checkAllPermissions(activity));
    }

    @Test
    public void refusedStorageShowsThePermissionRevokedDialogAndStays() {
        // Jumps straight to the storage page; a denied answer keeps it there and shows a dialog,
        // whose title is read through the AppCompat alert title view.
        pager.setCurrentItem(2);
        tapGrant(R.id.btnGiveExternalStoragePermission);
        answerStorageRequest(PackageManager.PERMISSION_DENIED);

        assertEquals(2, pager.getCurrentItem());
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(
                android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Permission Revoked", title.getText().toString());
    }

    @Test
    public void pagesRecreatedByTheSystemReportToTheNewActivity() {
        pager.setCurrentItem(2);
        // After recreation, the pager is fetched again from the new activity. With every
        // permission already granted, each tap alone moves the pager one page on within 600 ms.
        activity = controller.recreate().get();
        pager = (CustomViewPager) activity.findViewById(R.id.viewpager);
        TestSupport.grantAllPermissions();
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        pager.setCurrentItem(0);
        int[] buttons = {R.id.btnGiveOverlayPermission, R.id.btnGiveUsageStatsPermission,
                R.id.btnGiveExternalStoragePermission};
        for (int page = 0; page < buttons.length; page++) {
            tapGrant(buttons[page]);
            wait(600);
            assertEquals(page + 1, pager.getCurrentItem());
        }
    }
}
