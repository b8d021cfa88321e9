/*
 * Static bridge between Unity code, MambetSdkLibrary and a VoiceDataSender. Callers set the
 * activity, messenger and target object name first; while the activity is null most entry points
 * return at once. Most SDK and sender calls are wrapped in a Runnable posted with runOnUiThread;
 * the two audio senders and handleintent instead run on the caller's thread. An intent handled
 * before init is parsed and parked in _info, and _init replays it once the SDK exists. Errors from
 * the SDK and sender are caught, mostly without logging, and status changes go back to Unity as
 * "true" or "false".
 */
package com.soldanor.freefireth.mambetwrapper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.obriren.gamesdk.MambetInfo;
import com.obriren.gamesdk.MambetSdkLibrary;
import com.obriren.gamesdk.VoiceDataSender;

import com.google.gson.Gson;

public class MambetWrapper {
    /**
     * Holds the info from the latest intent handled before init; _init passes it to the SDK and
     * then clears it.
     */
    private static MambetInfo _info;
    /**
     * Set only after MambetSdkLibrary.init returns without throwing. It decides whether events and
     * account ids are delivered and whether handleintent stores or forwards.
     */
    private static boolean _inited = false;

    /**
     * Supplies both the UI thread for runOnUiThread and the Application passed to init.
     */
    private static Activity _Activity = null;
    public static void setActivity(Activity activity) {
        _Activity = activity;
    }

    private static IUnityMessenger _Messenger = null;
    public static void setUnityMessenger(IUnityMessenger messenger) {
        _Messenger = messenger;
    }

    /**
     * Receiver name for every Send call made here; it stays null until set.
     */
    public static String UnitySendMessageGameObjectName;
    public static void setUnitySendMessageGameObjectName(String name) {
        UnitySendMessageGameObjectName = name;
    }

    private static VoiceDataSender _VoiceDataSender = null;
    private static FFStatusCallback _StatusCallback = null;
    /**
     * The callback and sender are created once on the first start and then reused, so debug_mode
     * only matters on that first call. Start failures are logged, not rethrown.
     */
    public static void VoiceDataSender_Start(boolean debug_mode) {
        if (_Activity == null) return;
        _Activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (_StatusCallback == null) _StatusCallback = new FFStatusCallback();
                if (_VoiceDataSender == null) _VoiceDataSender = new VoiceDataSender(_StatusCallback, debug_mode);
                try { _VoiceDataSender.start(_Activity); } catch (Throwable e) { Log.e("Mambet", "voice sender start throw", e); }
            }
        });
    }
    /**
     * Keeps the sender instance, so a later start reuses it.
     */
    public static void VoiceDataSender_Stop() {
        if (_Activity == null) return;
        _Activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try { if (_VoiceDataSender != null) _VoiceDataSender.stop(); } catch (Throwable e) { ; }
            }
        });
    }
    /**
     * Does nothing until a start has created the sender.
     */
    public static void VoiceDataSender_RequestMic() {
        if (_Activity == null) return;
        _Activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (_VoiceDataSender == null) return;
                try { _VoiceDataSender.requestMic(); } catch (Throwable e) { ; }
            }
        });
    }
    /**
     * Does nothing until a start has created the sender.
     */
    public static void VoiceDataSender_ReleaseMic() {
        if (_Activity == null) return;
        _Activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (_VoiceDataSender == null) return;
                try { _VoiceDataSender.releaseMic(); } catch (Throwable e) { ; }
            }
        });
    }
    /**
     * Both Gson instances are created lazily on the first audio send.
     */
    private static Gson gsonExternal;
    private static Gson gsonUnity;
    /**
     * These two objects are reused and overwritten on every call instead of being allocated per
     * send.
     */
    private static AudioDataSent unityAudioDataSent = new AudioDataSent();
    private static AudioDataSent externalAudioDataSent = new AudioDataSent();
    /**
     * Runs on the caller's thread. It forwards the audio, then reports the id and length to Unity,
     * e.g. id 7 with 320 bytes gives {"id":7,"length":320}.
     */
    public static void VoiceDataSender_SendAudioData(int channelConfig, int sampleRateInHz, int audioFormat, byte[] data, int source, int id) {
        // With no sender, returns before reporting, so Unity gets no ExternalAudioDataSent for
        // this id.
        if (_VoiceDataSender == null) return;
        // A failed send is swallowed, so the report below is still sent.
        try { _VoiceDataSender.sendAudioData(channelConfig, sampleRateInHz, audioFormat, data, source); } catch ( Throwable e) { ; }

        if (gsonExternal == null) gsonExternal = new Gson();

        externalAudioDataSent.id = id;
        // Reports data.length, the whole array size.
        externalAudioDataSent.length = data.length;
        String json = gsonExternal.toJson(externalAudioDataSent);
        if (_Messenger != null) _Messenger.Send(UnitySendMessageGameObjectName, "ExternalAudioDataSent", json);
    }
    // 传递从unity获取到的音频数据
    public static void VoiceDataSender_SendUnityAudioData(int channels, int sampleRateInHz, float[] data, int id) {
        // Float variant: the reported length counts samples, so 1024 floats report length 1024.
        if (_VoiceDataSender == null) return;
        try { _VoiceDataSender.sendUnityAudioData(channels, sampleRateInHz, data); } catch ( Throwable e) { ; }

        if (gsonUnity == null) gsonUnity = new Gson();

        unityAudioDataSent.id = id;
        unityAudioDataSent.length = data.length;
        String json = gsonUnity.toJson(unityAudioDataSent);
        if (_Messenger != null) _Messenger.Send(UnitySendMessageGameObjectName, "UnityAudioDataSent", json);
    }

    /**
     * Dereferences _Activity directly, so callers must set the activity first; init() checks that
     * before calling here.
     */
    public static void _init(final Application application, int gameId, boolean debug) {
        _Activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (application == null) return;
                // A second call does nothing, even with a different game id or debug flag.
                if (_inited == true) return; // init only once

                try {
                    MambetSdkLibrary.init(application, gameId, debug);
                    // Set before the resume and replay steps, so a throw in either still leaves
                    // the wrapper initialized.
                    _inited = true;
                    // the game's activity is already in front when the engine calls init
                    MambetSdkLibrary.getInstance().onActivityResumed(_Activity);
                    // _info is cleared only when the SDK instance exists; if getInstance returns
                    // null, it stays pending.
                    if (_info != null) {
                        if (MambetSdkLibrary.getInstance() != null) {
                            try { MambetSdkLibrary.getInstance().handleMambetInfo(_info); } catch (Throwable ex) { ; }
                            _info = null;
                        }
                    }
                } catch (Throwable ex) { Log.e("Mambet", "init throw", ex); }
            }
        });
    }
    /**
     * The _inited check runs when the Runnable executes on the UI thread, not when it is queued.
     * Events arriving before init are dropped, not buffered.
     */
    private static Runnable _pushEvent(final String type, final String json_event) {
        return new Runnable() {
            public void run() {
                if (_inited == false) return;
                if (MambetSdkLibrary.getInstance() != null) {
                    try { MambetSdkLibrary.getInstance().pushEvent(type, json_event); } catch ( Throwable ex) { ; }
                    return;
                }
            }
        };
    }
    /**
     * Same rule as _pushEvent: an account id set before init is dropped.
     */
    private static Runnable _setAccountID(final String accountid) {
        return new Runnable() {
            public void run() {
                if (_inited == false) return;
                if (MambetSdkLibrary.getInstance() != null) {
                    try { MambetSdkLibrary.getInstance().setCurrentAccountID(accountid); } catch ( Throwable ex) { ; }
                    return;
                }
            }
        };
    }
    public static boolean inited() {
        return _inited;
    }

    /**
     * The boolean reaches Unity as the string "true" or "false". Without an activity, it logs a
     * warning and drops the change.
     */
    public static void onConnectChanged(final boolean connected) {
        if (_Activity == null) {
            Log.w("FreeFire", "@FFStatusCallback.onConnectChanged(" + connected + "): MainActivity is null!");
            return;
        }
        _Activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (_Messenger == null) return;
                _Messenger.Send(UnitySendMessageGameObjectName, "onConnectChanged", ("" + connected).toLowerCase());
            }
        });
    }
    /**
     * Same path as onConnectChanged, reported under the method name onMicFocusChanged.
     */
    public static void onMicFocusChanged(final boolean hasFocus) {
        if (_Activity == null) {
            Log.w("FreeFire", "@FFStatusCallback.onMicFocusChanged(" + hasFocus + "): MainActivity is null!");
            return;
        }
        _Activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (_Messenger == null) return;
                _Messenger.Send(UnitySendMessageGameObjectName, "onMicFocusChanged", ("" + hasFocus).toLowerCase());
            }
        });
    }

    public static void setAccountID(final String accountid) {
        if (_Activity == null) return;
        _Activity.runOnUiThread(_setAccountID(accountid));
    }

    public static void init(final int gameId, final boolean debug) {
        if (_Activity == null) return;
        // Uses the activity's Application, so init needs only the game id and debug flag.
        _init(_Activity.getApplication(), gameId, debug);
    }
    public static void pushEvent(final String type, final String event) {
        if (_Activity == null) return;
        _Activity.runOnUiThread(_pushEvent(type, event));
    }

    /**
     * Not posted to the UI thread. Before init, it parses the intent and replaces any pending
     * info; after init, it hands the intent straight to the SDK.
     */
    public static void handleintent(Intent intent) {
        if (_inited == false) {
            _info = MambetSdkLibrary.parseIntent(intent);
            return;
        }
        if (MambetSdkLibrary.getInstance() == null) return;
        try { MambetSdkLibrary.getInstance().handleIntent(intent); } catch (Throwable e) { ; }
    }
}
