/*
 * Static relay to the listener in callback; onEvent reads it once into a local, so a concurrent
 * reset to null cannot break the call.
 */
package com.FF.voiceengine;

public class FFVoiceMagicVoiceCallback {
    public static IFFVoiceMagicVoiceCallback callback;

    public static void onEvent(int errno, int extra1, String msg) {
        IFFVoiceMagicVoiceCallback cb = callback;
        if (cb != null) {
            cb.onEvent(errno, extra1, msg);
        }
    }
}
