/*
 * Keeps a foreground service with an ongoing notification and polls usage events every 250 ms
 * through a self-reposting runnable. Each poll reads the events since the previous one, takes the
 * last other app that moved to the front, and when that app differs from the previous one and is
 * marked locked in AppListAdapter's preferences, asks LockService to show its lock, unless
 * LockService's recorded unlock time still falls within the optional delay. The static running
 * flag and authCancelled are shared across the process, the latter with the fingerprint flow.
 */
package com.jalriza.applocker.locker.lock;

import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.jalriza.applocker.R;
import com.jalriza.applocker.locker.applist.AppListAdapter;
import com.jalriza.applocker.locker.ui.MainActivity;
import com.jalriza.applocker.locker.util.AppPreferences;
import com.jalriza.applocker.locker.util.PermissionUtils;

/**
 * Foreground service that watches which app comes to the front and shows LockService's lock over
 * each locked one.
 */
public class AppLockService extends Service {

    public static final String TAG = "AppLockService";
    /** HelperService posts and removes a notification under this same id. */
    static final int NOTIFICATION_ID = 11259186;
    /**
     * Delay between polls; each poll asks for usage events only since the previous poll.
     */
    private static final long CHECK_INTERVAL_MILLIS = 250;

    /**
     * Set when the user cancels the fingerprint prompt, so it does not reopen for the same app;
     * cleared when another app comes to the front.
     */
    public static boolean authCancelled = false;
    /**
     * Set in onCreate and cleared in onDestroy, so it tracks this process's instance only.
     */
    private static boolean running = false;

    /**
     * Bound to the looper of the thread that creates the service, so every check runs there.
     */
    private final Handler handler = new Handler();
    /**
     * End of the last queried time window; the next query starts exactly here, so no event is read
     * twice.
     */
    private long lastQueryTime;
    /**
     * The package last seen at the front, so an app is locked once each time it comes to the front
     * rather than on every poll.
     */
    private String frontPackage;

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkFrontApp();
            handler.postDelayed(this, CHECK_INTERVAL_MILLIS);
        }
    };

    /**
     * Answers from the static flag alone and does not use the context.
     */
    public static boolean isRunning(Context context) {
        return running;
    }

    /**
     * Starts as a foreground service; onCreate calls startForeground, which the platform requires
     * after this kind of start.
     */
    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, AppLockService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, AppLockService.class));
    }

    /**
     * Stops and starts the service so that it reads the settings again; nothing when it is off.
     */
    public static void restart(Context context) {
        if (isRunning(context)) {
            stop(context);
            start(context);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so restart sees the service as running while it is still being created.
        running = true;
        PermissionUtils.createNotificationChannel(this);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        // The channel id must match the channel created just above, or the notification has
        // nowhere to go.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this,
                "com.jalriza.applocker.locker.CHANNEL_ID")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_state_locked))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build());
        // When the icon is to be hidden, HelperService runs as well, and it shares this
        // notification's id.
        if (new AppPreferences(this).getBoolean(R.string.pref_key_hide_notification_icon,
                R.bool.pref_def_hide_notification_icon)) {
            HelperService.start(this);
        }
        // Events from before the service started are never queried, so an app already open when
        // the service starts is not locked until it comes to the front again.
        lastQueryTime = System.currentTimeMillis();
        handler.post(checkRunnable);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the platform to recreate the service after it is killed, which runs onCreate and
        // polling again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable stops the polling loop, since each run reposts itself.
        handler.removeCallbacks(checkRunnable);
        running = false;
    }

    /**
     * Reads the apps that came to the front since the last check; this app's own windows (the
     * lock, the fingerprint prompt, MainActivity) are not counted.
     */
    private void checkFrontApp() {
        long now = System.currentTimeMillis();
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        // The null check in the loop below covers a query that returns no event list.
        UsageEvents events = usageStatsManager.queryEvents(lastQueryTime, now);
        lastQueryTime = now;
        UsageEvents.Event event = new UsageEvents.Event();
        String newFront = null;
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            // Later events overwrite earlier ones, so the last app to move to the front in the
            // window wins; this app's own windows never replace it, so returning from the lock
            // does not re-trigger it.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND
                    && !getPackageName().equals(event.getPackageName())) {
                newFront = event.getPackageName();
            }
        }
        // Polls with no foreground change, or with the same app again, leave the state as it was.
        if (newFront == null || newFront.equals(frontPackage)) {
            return;
        }
        frontPackage = newFront;
        // A new front app resets the cancelled prompt, so the fingerprint prompt may open for it.
        authCancelled = false;
        // The lock state is read fresh from the preferences on each change, so toggles in the list
        // take effect without restarting.
        if (getSharedPreferences(AppListAdapter.LOCKED_APPS_PREFS, MODE_PRIVATE).getBoolean(newFront, false)
                && !unlockedWithinDelay(newFront)) {
            Log.i(TAG, "checkFrontApp: locking " + newFront);
            LockService.showLock(this, newFront);
        }
    }

    /**
     * True only when the delay option is on, the package was unlocked before, and less than the
     * delay in seconds has passed.
     */
    private boolean unlockedWithinDelay(String packageName) {
        AppPreferences preferences = new AppPreferences(this);
        long unlockTime = LockService.getUnlockTime(packageName);
        // For example, with a delay of 30 and an unlock 10 000 ms ago: 10 000 < 30 000, so the app
        // opens without the lock.
        return preferences.getBoolean(R.string.pref_key_delay_status, R.bool.pref_def_delay_status)
                && unlockTime != 0
                && SystemClock.elapsedRealtime() - unlockTime
                < preferences.getInt(R.string.pref_key_delay_time, R.string.pref_def_delay_time) * 1000L;
    }
}
