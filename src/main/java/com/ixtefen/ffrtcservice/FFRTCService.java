/*
 * start builds an intent from the application context that carries the channel and token, and
 * starts the service in the foreground; stop ends it through the same context. Each start command
 * reads only the channel back, posts the ongoing notification under one fixed id and promotes the
 * service to the foreground. On Android 8 and later the notification channel is created on every
 * start command, before the notification that uses it is built.
 */
package com.ixtefen.ffrtcservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.soldanor.freefireth.R;

import bootstrap.AppContextInitializer;

/**
 * Keeps the game's voice chat (RTC) running while the game is in the background: a foreground
 * service, launched with the RTC channel and token, that shows an ongoing notification naming
 * the channel until it is stopped.
 */
public class FFRTCService extends Service {
    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_TOKEN = "token";
    private static final String NOTIFICATION_CHANNEL_ID = "ffrtc";
    /**
     * A fixed id, so a second start command replaces the notification instead of adding another
     * one.
     */
    private static final int NOTIFICATION_ID = 0x52544300;

    public static void start(String channel, String token) {
        Context context = AppContextInitializer.getAppContext();
        Intent intent = new Intent(context, FFRTCService.class)
                .putExtra(EXTRA_CHANNEL, channel)
                .putExtra(EXTRA_TOKEN, token);
        // On Android 8 and later this obliges the service to call startForeground soon after it
        // starts, which onStartCommand does on every start.
        ContextCompat.startForegroundService(context, intent);
    }

    public static void stop() {
        Context context = AppContextInitializer.getAppContext();
        context.stopService(new Intent(context, FFRTCService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves the channel null, and the notification is then shown with no
        // content text.
        String channel = intent == null ? null : intent.getStringExtra(EXTRA_CHANNEL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_speakerphone)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(channel)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 a foreground type is passed; the phone-call type matches a live
            // voice connection.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // If the process is killed, the system does not recreate the service; it runs again only
        // after a new start call.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only through start and stop.
        return null;
    }
}
