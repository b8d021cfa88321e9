/*
 * Stand-in for Firebase Cloud Messaging's client (com.google.firebase.messaging.FirebaseMessaging),
 * whose server can't be had here. It answers each subscription change through a Task a moment
 * later, as the server's reply would come, on the main thread. A topic name outside
 * [a-zA-Z0-9_.~%-] (1 to 900 characters) fails the task.
 */
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseMessaging {
    private static final long REPLY_MS = 100;
    private static FirebaseMessaging instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return change(topic);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return change(topic);
    }

    private Task<Void> change(final String topic) {
        final TaskCompletionSource<Void> reply = new TaskCompletionSource<>();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (topic == null || !topic.matches("[a-zA-Z0-9_.~%-]{1,900}")) {
                    reply.setException(new IllegalArgumentException("Invalid topic name: " + topic));
                    return;
                }
                reply.setResult(null);
            }
        }, REPLY_MS);
        return reply.getTask();
    }
}
