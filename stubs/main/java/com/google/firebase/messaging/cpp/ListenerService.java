/*
 * Stand-in for the Firebase C++ SDK's messaging service (com.google.firebase.messaging.cpp
 * .ListenerService): Android starts it with each push message; it turns the intent into a
 * RemoteMessage for onMessageReceived, which would hand it to the engine's Firebase library (not
 * rebuilt here), so here it logs it.
 */
package com.google.firebase.messaging.cpp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

public class ListenerService extends Service {
    private static final String TAG = "FIREBASE_LISTENER";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
    }

    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "message " + message.getMessageId());
    }

    public void onNewToken(String token) {
        Log.d(TAG, "new token");
    }
}
