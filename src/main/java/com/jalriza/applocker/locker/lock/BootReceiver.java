/*
 * Reacts to any broadcast it receives by checking the stored service switch; if that switch is on,
 * it posts a notification instead of starting the lock service directly, and tapping it starts
 * AppLockService.
 */
package com.jalriza.applocker.locker.lock;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalriza.applocker.R;
import com.jalriza.applocker.locker.util.AppPreferences;
import com.jalriza.applocker.locker.util.PermissionUtils;

/**
 * After a reboot or an update, when the lock service was switched on, posts a notification whose
 * tap starts it again.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is posted when the user had the service switched off.
        if (!new AppPreferences(context).getBoolean(R.string.pref_key_app_lock_service_running_status,
                R.bool.pref_def_app_lock_service_running_status)) {
            return;
        }
        Intent serviceIntent = new Intent(context, AppLockService.class);
        // From Android O on, the tap must start a foreground service, which AppLockService becomes
        // in its onCreate; older versions use a plain service start.
        PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(context, 0, serviceIntent, 0)
                : PendingIntent.getService(context, 0, serviceIntent, 0);
        // The title is a format string filled with the application name.
        PermissionUtils.createNotificationToStartLockService(context,
                String.format(context.getString(R.string.turn_on_app_locker),
                        context.getString(R.string.application_name)),
                context.getString(R.string.app_needs_to_restart_after_phone_reboot_or_package_update),
                pendingIntent);
    }
}
