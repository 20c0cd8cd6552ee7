package com.jalriza.applocker.locker.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jalriza.applocker.R;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class PermissionUtils {

    /** LogTag */
    public static final String logTag = PermissionUtils.class.getSimpleName();

    /** To generate multiple Notification ids for multiple Notification */
    private static final AtomicInteger notificationIdCounter = new AtomicInteger(0);

    /**
     * Generate new Notification Id for multiple Notification
     * @return  next new Notification Id
     */
    private static int nextNotificationId() {
        return notificationIdCounter.incrementAndGet();
    }

    /**
     * Returns null for a null argument or a package that is not installed, so callers must check
     * for null.
     */
    public static ApplicationInfo getApplicationInfo(String packageName, Context context) {
        if (packageName == null || context == null) {
            return null;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // Flags 0 asks for no extra metadata.
            return packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void changeStatusBarColor(Context context, int color) {
        Log.d(logTag, "changeStatusBarColor: color: " + color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context != null) {
            // The context must be an Activity, or this cast throws ClassCastException. A null
            // context, or API below 21, leaves the status bar unchanged.
            Window window = ((Activity) context).getWindow();

            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(color);
            }
        }
    }

    /**
     * Launch new Intent and ask permission for "can_draw_overlay"
     */
    public static void askDrawOverlayPermission(final Context context, final Fragment fragment) {
        Log.d(logTag, "askDrawOverlayPermission(): ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Does nothing below API 23. The result comes back to the fragment's onActivityResult
            // with request code 10123, and it should be read with checkDrawOverlayPermission,
            // because the settings screen gives no grant result.
            fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName())), 10123);
        }
    }


    /**
     * Create Notification to Start Locker Service
     * @param context           context
     * @param contentTitle      Content Title text
     * @param contentText       Content Text
     * @param resultPendingIntent   Pending Intent
     */
    public static void createNotificationToStartLockService(
            Context context,
            String contentTitle,
            String contentText,
            PendingIntent resultPendingIntent) {

        Log.d(logTag, "createNotificationToStartLockService: ");

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // This channel id must match the one in createNotificationChannel; on API 26+ a
        // notification on an unregistered channel is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                "com.jalriza.applocker.locker.CHANNEL_ID")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(resultPendingIntent)
                .setSound(alarmSound);


        // Since android Oreo notification channel is needed.
        createNotificationChannel(context);

        // The counter starts at 0, so the first id is 1. Each call gets a new id and adds a
        // notification instead of replacing the last one. Ids restart when the process restarts.
        int notificationId = nextNotificationId();
        Log.i(logTag, "createNotificationToStartLockService: notificationId: " + notificationId);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * This will set view background depending on API version
     * @param view      View which background to set
     * @param drawable  Drawable
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static void setViewBackground(View view, Drawable drawable) {
        if (view == null) return;
        // setBackground exists only from API 16. setBackgroundDrawable is used below that. A null
        // view is ignored; a null drawable is passed on and clears the background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Show Dialog
     *
     * @param permissionName    Permission's name e.g. Write External Storage
     * @param permission        Permission Type e.g. Manifest.Permission.WRITE_EXTERNAL_STORAGE
     */
    public static void showDialog(String permissionName, final String permission,
                                  final Fragment fragment) {
        Log.d(logTag, "showDialog: msg: " + permissionName);

        // Nothing is shown when the fragment is detached or null. Cancelling the dialog requests
        // nothing, so only the positive button asks again.
        if (fragment != null && fragment.getContext() != null) {
            android.support.v7.app.AlertDialog.Builder alertDialog
                    = new android.support.v7.app.AlertDialog.Builder(fragment.getContext());
            alertDialog.setCancelable(true);
            alertDialog.setTitle("Permission necessary");
            alertDialog.setMessage(permissionName + " permission is necessary");
            alertDialog.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the same request code 10125 as
                            // askReadExternalStoragePermission, so both paths are handled by one
                            // onRequestPermissionsResult branch.
                            fragment.requestPermissions(new String[]{permission}, 10125);
                        }
                    });
            alertDialog.create().show();
        }
    }


    /**
     * Check if DrawOverlay, Usage Access and ReadExternalStorage permissions are granted or not.
     * @param context       Context
     * @return  <code>true</code> if all permissions are granted, <code>false</code> otherwise.
     */
    public static boolean checkAllPermissions(Context context) {
        Log.d(logTag, "checkAllPermissions: ");

        // Short-circuits in this order, so a missing overlay permission skips the usage and
        // storage checks. Below API 23 the overlay and storage checks always pass.
        return checkDrawOverlayPermission(context)
                && needPermissionForBlocking(context)
                && checkPermissionReadExternalStorage(context);
    }

    /**
     * Launch new Intent and ask permission for "can_usage_stats"
     */
    public static void askUsageAccessPermission(final Context context, final Fragment fragment) {
        Log.d(logTag, "askUsageAccessPermission(): ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Does nothing below API 21. The result returns as request code 10124, and
            // isUsageStatsPermissionGranted tells whether access was granted.
            fragment.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 10124);
        }
    }


    /**
     * Check if Read External Storage Permission is granted or not.
     *
     * @return  <code>true</code> if permission is granted, <code>false</code> otherwise.
     */
    public static boolean checkPermissionReadExternalStorage(Context context) {
        Log.d(logTag, "checkPermissionReadExternalStorage: ");
        boolean readExternalStoragePermission = true;
        // Below API 23 the permission is granted at install, so this stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            readExternalStoragePermission = false;
        }
        Log.v(logTag, "checkPermissionReadExternalStorage: readExternalStoragePermission: "
                + readExternalStoragePermission);
        return readExternalStoragePermission;
    }

    /**
     * Ask Read External Storage Permission.
     */
    public static void askReadExternalStoragePermission(Context context, Fragment fragment) {
        Log.d(logTag, "askReadExternalStoragePermission(): ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showDialog("Read External storage", Manifest.permission.READ_EXTERNAL_STORAGE, fragment);
            } else {
                fragment.requestPermissions(
                        new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 10125);
            }
        }
    }


    /**
     * Check if Draw Over Apps' Permission is granted or not.
     *
     * @return  <code>true</code> if permission is granted, <code>false</code> otherwise.
     */
    public static boolean checkDrawOverlayPermission(Context context) {
        boolean drawOverlayPermission = true; // for older versions, return true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // use >= for forward compatibility
            if (!Settings.canDrawOverlays(context)) {
                Log.v(logTag, "checkDrawOverlayPermission(): drawOverlayPermission not granted and it's API Level >= 23, so ask user to grant it first.");
                drawOverlayPermission = false;
            }
        }
        Log.d(logTag, "checkDrawOverlayPermission(): drawOverlayPermission: "
                + drawOverlayPermission);
        return drawOverlayPermission;
    }


    /**
     * For blocking.
     *
     * @param   context  Context
     * @return  <code>true</code> if permission is already granted and <code>false</code> otherwise.
     */
    public static boolean needPermissionForBlocking(Context context) {
        boolean isUsageStatsPermissionGranted = true;
        // Returns true when usage access is granted or not needed (API below 21), and false only
        // when it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isUsageStatsPermissionGranted(context)) {
            isUsageStatsPermissionGranted = false;
            try {
                Log.v(logTag, "needPermissionForBlocking(): ACTION_USAGE_ACCESS_SETTINGS not granted and it's API Level >= 21, so ask user to grant it first.");
            } catch (Exception e) {
                Log.e(logTag, "needPermissionForBlocking(): Exception occurred while asking for permission: Error => "
                        + e.getMessage());
            }
        }

        Log.d(logTag, "needPermissionForBlocking(): isUsageStatsPermissionGranted: " + isUsageStatsPermissionGranted);
        return isUsageStatsPermissionGranted;
    }


    /**
     * Check if Usage Access permission is granted or not.
     * @param   context  Context
     * @return  <code>true</code> if permission is already granted and <code>false</code> otherwise.
     */
    public static boolean isUsageStatsPermissionGranted(Context context) {
        // True if Usage Access permission is unnecessary, i.e. < LOLLIPOP, or
        // if it has already been granted for this application.

        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
            // With the default mode, the decision falls back to the runtime permission
            if (mode == AppOpsManager.MODE_DEFAULT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                granted = context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                granted = mode == AppOpsManager.MODE_ALLOWED;
            }
        }

        Log.d(logTag, "isUsageStatsPermissionGranted(): granted: " + granted);
        return granted;
    }

    /**
     * Check if FingerPrint Sensor is detected or not.
     *
     * @param   context  Context
     */
    public static boolean detectFingerPrintHardware(Context context) {
        Log.d(logTag, "detectFingerPrintHardware: ");

        boolean isFingerPrintHardwareAvailable = false;
        // True only on API 23+ with USE_FINGERPRINT granted, hardware present and at least one
        // fingerprint enrolled. Hardware with no enrolled finger gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(context,
                Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            FingerprintManager fingerprintManager = (FingerprintManager) context.
                    getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()
                    && fingerprintManager.hasEnrolledFingerprints()) {
                isFingerPrintHardwareAvailable = true;
            }
        }

        Log.i(logTag, "detectFingerPrintHardware: isFingerPrintHardwareAvailable: "
                + isFingerPrintHardwareAvailable);

        return isFingerPrintHardwareAvailable;

    }

    /**
     * From Android Oreo, notification channel is needed. This method check if it's
     * Oreo or not and then create notification channel if its Oreo or above
     */
    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(logTag, "createNotificationChannel: SDK_INT >= OREO(26), Create Notification Channel");
            // The turn_on_app_locker string is a format that takes the application name as its
            // argument.
            CharSequence name = String.format(
                    context.getString(R.string.turn_on_app_locker),
                    context.getString(R.string.application_name));
            String description = context.getString(
                    R.string.app_needs_to_restart_after_phone_reboot_or_package_update);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id must match the builder's channel id in createNotificationToStartLockService.
            NotificationChannel channel = new NotificationChannel(
                    "com.jalriza.applocker.locker.CHANNEL_ID", name, importance);
            channel.setDescription(description);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(
                    NotificationManager.class);
            // Nothing is registered if the service lookup returns null. The notification posted
            // after this call is then not shown on API 26+.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

}
