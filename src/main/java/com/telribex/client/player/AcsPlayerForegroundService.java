/*
 * Keeps the player process in the foreground. On Android O and later, each create and each start
 * command shows a low-importance notification and sets a static flag that isRunning reports;
 * onDestroy clears the flag. The service cannot be bound, and START_STICKY asks the system to
 * restart it after it is killed.
 */
package com.telribex.client.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.cylara.acsdk.android.R;
import com.cylara.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class AcsPlayerForegroundService extends Service {

    /**
     * Static so callers can query the state without a service instance; it is set on create and on
     * every start command, and cleared in onDestroy.
     */
    private static volatile AtomicBoolean running = new AtomicBoolean(false);
    private static final String TAG = "AcsPlayerForegroundService";

    public static boolean isRunning() {
        return running.get();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.info(TAG, "onCreate");
        super.onCreate();
        startForegroundNotification();
        running.set(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.info(TAG, "onStartCommand");
        startForegroundNotification();
        running.set(true);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.info(TAG, "onDestroy");
        running.set(false);
    }

    private void startForegroundNotification() {
        // Below Android O no channel or foreground notification is set up. A failure here is only
        // printed, so the caller still sets the running flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
                Notification notification = new Notification.Builder(getApplicationContext(), TAG).setSmallIcon(R.drawable.ic_bell_white).build();
                startForeground(65280, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
