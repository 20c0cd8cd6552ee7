/*
 * Builds an ongoing notification that opens MainActivity, holds foreground state only for a
 * moment, then removes that notification and stops itself. start is the entry point, and
 * onStartCommand does all the work on each start request.
 */
package com.jalriza.applocker.locker.lock;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalriza.applocker.R;
import com.jalriza.applocker.locker.ui.MainActivity;

public class HelperService extends Service
{

    public static void start(Context ctx)
    {
        Intent intent = new Intent(ctx, HelperService.class);
        ctx.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With request code 0 and flags 0, repeated starts reuse a matching existing
        // PendingIntent.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

        String title = getString(R.string.notification_title);
        String text = getString(R.string.notification_state_locked);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(true);

        Notification notification = builder.build();

        // Briefly enters the foreground, then removes the notification and stops
        Log.d("", "Starting fg");
        // Posts under the same notification ID as AppLockService. stopForeground(true) on the next
        // line then removes the notification again.
        startForeground(AppLockService.NOTIFICATION_ID, notification);
        stopForeground(true);
        stopSelf();

        // The system will not restart the service if it is killed, since it has already stopped
        // itself.
        return START_NOT_STICKY;
    }
}
