/*
 * Sends audio to another app's bound service over Messenger IPC. start binds by action to one of
 * two fixed packages; on connection the service's Messenger is kept and an init message is sent
 * with replyTo set, so replies reach the static ClientHandler, which passes mic state to the
 * callback of the newest sender. Mic requests and audio sends are skipped while no messenger is
 * held. A disconnect clears the messenger and rebinds unless stop has run.
 */
package com.obriren.gamesdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;

public class VoiceDataSender {

    /**
     * Source codes sent in arg1 of voice messages; sendUnityAudioData always uses
     * VOICE_SOURCE_GAME.
     */
    public static final int VOICE_SOURCE_MIC = 0;
    public static final int VOICE_SOURCE_REMOTE = 1;
    public static final int VOICE_SOURCE_MIXED = 2;
    public static final int VOICE_SOURCE_GAME = 3;

    private static final String MTV_PACKAGE_NAME = "com.mambet.tv";
    private static final String MTV_TEST_PACKAGE_NAME = "com.mambet.tv.test";

    /**
     * Short Bundle keys shared with the receiving service.
     */
    private static final String KEY_VOICE_CHANNEL_NUM = "c";
    private static final String KEY_VOICE_BYTES_PER_SAMPLE = "b";
    private static final String KEY_VOICE_SAMPLE_RATE = "s";
    private static final String KEY_VOICE_DATA = "d";
    private static final String KEY_VOICE_TIMESTAMP = "t";

    /**
     * what codes of the service protocol; MSG_MIC_STATE is the only one handled on receipt.
     */
    private static final int MSG_SDK_INIT = 7;
    private static final int MSG_SDK_UNINIT = 8;
    private static final int MSG_MIC_STATE = 9;
    private static final int MSG_ON_VOICE_DATA = 10;
    private static final int MSG_REQUEST_MIC = 11;
    private static final int MSG_RELEASE_MIC = 12;

    /**
     * arg1 values of MSG_MIC_STATE.
     */
    private static final int MTV_MIC_OFF = 0;
    private static final int MTV_MIC_OPEN = 1;

    /**
     * Set only after a successful bind; non-null means the sender should stay bound, which stop
     * and the rebind on disconnect check.
     */
    private Context context = null;
    /**
     * The no-argument Handler constructor uses the looper of the thread that loads this class, so
     * service replies are handled there.
     */
    private static Handler clientHandler = new ClientHandler();
    private Messenger messenger = null;
    /**
     * Sent as replyTo in the init message.
     */
    private Messenger client = new Messenger(clientHandler);
    /**
     * Weak, so the static handler does not keep a sender alive; each new instance replaces the
     * previous target.
     */
    private static WeakReference<VoiceDataSender> senderRef;

    private OnStatusCallback callback;
    private final boolean isTest;

    /**
     * Only MSG_MIC_STATE reaches the callback; other codes are just logged.
     */
    private static class ClientHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "received message: " + msg.what);
            switch (msg.what) {
                case MSG_MIC_STATE: {
                    Log.d(TAG, "MTV mic is " + (msg.arg1 == MTV_MIC_OPEN ? "on" : "off"));
                    // Null once the newest sender has been collected.
                    VoiceDataSender sender = senderRef.get();
                    if (sender != null && sender.callback != null) {
                        sender.callback.onMicFocusChanged(msg.arg1 == MTV_MIC_OPEN);
                    }
                    break;
                }
            }
        }
    }

    public VoiceDataSender(OnStatusCallback callback, boolean isTest) {
        senderRef = new WeakReference<>(this);
        this.callback = callback;
        this.isTest = isTest;
    }

    /**
     * Does nothing while unconnected; a RemoteException treats the connection as dead and clears
     * the messenger, so later sends are skipped until the service connects again.
     */
    private void safeSendMessage(Message msg) {
        try {
            if (messenger != null) {
                messenger.send(msg);
            }
        } catch (RemoteException re) {
            Log.e(TAG, "messenger broken", re);
            messenger = null;
        }
    }

    public void releaseMic() {
        if (messenger != null) {
            Message msg = Message.obtain();
            msg.what = MSG_RELEASE_MIC;
            safeSendMessage(msg);
        }
    }

    public void requestMic() {
        if (messenger != null) {
            Message msg = Message.obtain();
            msg.what = MSG_REQUEST_MIC;
            safeSendMessage(msg);
        }
    }

    /**
     * The audioFormat argument is stored under the bytes-per-sample key, the buffer goes in the
     * Bundle, and the timestamp is wall-clock ms at send time.
     */
    public void sendAudioData(int channelConfig, int sampleRateInHz, int audioFormat, byte[] buffer, int source) {
        if (messenger != null) {
            long now = System.currentTimeMillis();
            Message message = Message.obtain();
            Bundle data = new Bundle();
            data.putInt(KEY_VOICE_CHANNEL_NUM, channelConfig);
            data.putInt(KEY_VOICE_SAMPLE_RATE, sampleRateInHz);
            data.putInt(KEY_VOICE_BYTES_PER_SAMPLE, audioFormat);
            data.putByteArray(KEY_VOICE_DATA, buffer);
            data.putLong(KEY_VOICE_TIMESTAMP, now);
            message.what = MSG_ON_VOICE_DATA;
            message.arg1 = source;
            message.setData(data);
            safeSendMessage(message);
        }
    }

    /**
     * Send audio data for unity
     */
    public void sendUnityAudioData(int channels, int sampleRateInHz, float[] buffer) {
        // Float samples, so no bytes-per-sample field is sent.
        if (messenger != null) {
            long now = System.currentTimeMillis();
            Message message = Message.obtain();
            Bundle data = new Bundle();
            data.putInt(KEY_VOICE_CHANNEL_NUM, channels);
            data.putInt(KEY_VOICE_SAMPLE_RATE, sampleRateInHz);
            data.putFloatArray(KEY_VOICE_DATA, buffer);
            data.putLong(KEY_VOICE_TIMESTAMP, now);
            message.what = MSG_ON_VOICE_DATA;
            message.arg1 = VOICE_SOURCE_GAME;
            message.setData(data);
            safeSendMessage(message);
        }
    }

    /**
     * Binding is asynchronous; a true result only means the request was accepted, and the
     * messenger arrives later in onServiceConnected. A SecurityException is caught and yields
     * false.
     */
    public boolean start(Context context) {
        Intent intent = new Intent("com.obriren.spark.action.SEND_VOICE");
        intent.setPackage(isTest ? MTV_TEST_PACKAGE_NAME : MTV_PACKAGE_NAME);
        boolean result = false;
        try {
            result = context.bindService(intent, serviceConnection,
                    Context.BIND_ABOVE_CLIENT);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "bind result: " + result);
        // The context is kept only on success, so stop after a failed start does nothing.
        if (result) {
            this.context = context;
        }
        return result;
    }

    /**
     * Sends the uninit message before unbinding while the messenger may still work; clearing the
     * context stops the disconnect handler from rebinding, and clearing the messenger stops later
     * sends to the unbound service.
     */
    public void stop() {
        if (context != null) {
            Message message = Message.obtain();
            message.what = MSG_SDK_UNINIT;
            safeSendMessage(message);
            context.unbindService(serviceConnection);
            context = null;
            messenger = null;
        }
    }

    private static final String TAG = "VoiceDataSender";

    /**
     * Callbacks arrive on the main thread of the binding app.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "stream service connected");
            messenger = new Messenger(iBinder);
            Message message = Message.obtain();
            message.what = MSG_SDK_INIT;
            // Lets the service send MSG_MIC_STATE back to clientHandler.
            message.replyTo = client;
            safeSendMessage(message);

            if (callback != null) {
                callback.onConnectChanged(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "stream service disconnected");
            messenger = null;
            if (callback != null) {
                callback.onConnectChanged(false);
            }
            // Rebinds with the same context; after stop the context is null, so no rebind happens.
            if (context != null) {
                start(context);
            }
        }
    };

    public interface OnStatusCallback {

        void onMicFocusChanged(boolean hasFocus);

        void onConnectChanged(boolean connected);

    }

}
