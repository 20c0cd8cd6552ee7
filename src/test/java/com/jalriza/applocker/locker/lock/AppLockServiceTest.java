/*
 * Tests the background AppLockService against Robolectric's usage-stats shadow. Each test stores
 * the password lock "1234" and marks com.example.mail as locked, and bringToFront fakes a move to
 * the foreground. It then reports which package the service asked LockService to lock. Further
 * tests cover the unlock delay, the hidden notification icon, restart and the boot notification.
 */
package com.jalriza.applocker.locker.lock;

import static com.jalriza.applocker.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalriza.applocker.R;
import com.jalriza.applocker.TestSupport;
import com.jalriza.applocker.locker.applist.AppListAdapter;
import com.jalriza.applocker.locker.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLockServiceTest {

    private final AppPreferences preferences = new AppPreferences(app());
    private ServiceController<AppLockService> controller;

    @Before
    public void setUp() throws Exception {
        // LockService keeps unlock times in a static map that outlives each test, so earlier
        // unlocks are cleared first.
        TestSupport.forgetUnlocks();
        TestSupport.storeLock(1, "1234");
        // commit writes synchronously, so the service sees the locked app as soon as it is
        // created.
        app().getSharedPreferences(AppListAdapter.LOCKED_APPS_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("com.example.mail", true).commit();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Destroying the service stops it from reacting to the next test's usage events.
            controller.destroy();
        }
    }

    private AppLockService startService() {
        controller = Robolectric.buildService(AppLockService.class).create();
        return controller.get();
    }

    private static void wait(int millis) {
        // Advances the main looper's clock and runs what is due; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The package comes to the front; returns the package whose lock was asked for, or null. */
    private static String bringToFront(String packageName) throws InterruptedException {
        // Usage events carry the wall clock, as on a device.
        shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Lets the wall clock move past the event's timestamp before the service looks.
        Thread.sleep(5);
        // Gives the service half a second of looper time to run whatever it has scheduled.
        wait(500);
        // Peeking first means a start of some other service is not consumed. Taking the
        // LockService start afterwards means each call sees only new requests.
        Intent started = shadowOf(app()).peekNextStartedService();
        if (started == null || !started.getComponent().getClassName().equals(LockService.class.getName())) {
            return null;
        }
        return shadowOf(app()).getNextStartedService().getStringExtra("package");
    }

    @Test
    public void aLockedAppInFrontGetsTheLockAndAnUnlockedOneDoesNot() throws Exception {
        startService();
        // The service runs in the foreground under this notification id.
        assertEquals(11259186, shadowOf(controller.get()).getLastForegroundNotificationId());
        // com.example.notes is not marked locked, so no lock is requested.
        assertNull(bringToFront("com.example.notes"));
        assertEquals("com.example.mail", bringToFront("com.example.mail"));
    }

    @Test
    public void withinTheDelayAfterUnlockingTheAppIsNotLockedAgain() throws Exception {
        preferences.put(R.string.pref_key_delay_status, true).commit();
        // Stored as a string, as AppPreferences stores every non-Boolean. The test treats it as
        // seconds, since 61000 ms later the delay is over.
        preferences.put(R.string.pref_key_delay_time, "60").commit();
        startService();
        // Opens the lock the service asked for and passes it, which records the unlock time that
        // the delay is measured from.
        LockService.showLock(app(), bringToFront("com.example.mail"));
        TestSupport.runStartedService(LockService.class);
        TestSupport.enterPassword("1234");

        assertNull(bringToFront("com.example.notes"));
        // Switching away and back within the 60 seconds asks for no lock.
        assertNull(bringToFront("com.example.mail"));

        // 61 seconds exceeds the 60-second delay, so the next return of com.example.mail is locked
        // again.
        wait(61000);
        assertNull(bringToFront("com.example.notes"));
        assertEquals("com.example.mail", bringToFront("com.example.mail"));
    }

    @Test
    public void hiddenNotificationIconStartsHelperService() {
        // With the icon hidden, creating the service requests a HelperService start.
        preferences.put(R.string.pref_key_hide_notification_icon, true).commit();
        startService();
        assertEquals(HelperService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void restartStopsAndStartsOnlyARunningService() {
        AppLockService.restart(app());
        // With no service running, restart stops nothing.
        assertNull(shadowOf(app()).getNextStoppedService());

        startService();
        AppLockService.restart(app());
        // Once the service runs, restart both stops it and requests a new start.
        assertEquals(AppLockService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(AppLockService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootPostsTheTurnOnNotificationOnlyWhenTheServiceWasSwitchedOn() {
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idle();
        // Without the stored running flag, boot posts nothing.
        assertEquals(0, shadowOf(notifications).size());

        // This is the flag that MainActivity's drawer toggle writes.
        preferences.put(R.string.pref_key_app_lock_service_running_status, true).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idle();
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Turn on App Locker", shadowOf(notification).getContentTitle().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppLockService.class.getName(), tap.getComponent().getClassName());
        // Either a plain or a foreground service PendingIntent is accepted for the tap.
        assertTrue(shadowOf(notification.contentIntent).isServiceIntent()
                || shadowOf(notification.contentIntent).isForegroundServiceIntent());
    }
}
