/*
 * Implements the effect-switch listener by logging both values and passing them unchanged to
 * NativeEngine.callbackMagicVoiceEffectSwitch.
 */
package com.FF.voiceengine;

import android.util.Log;

import com.FF.magicvoicemgr.IFFVoiceMagicVoiceEffectCallback;

public class FFMagicVoiceEffectCallback implements IFFVoiceMagicVoiceEffectCallback {

    @Override
    public void onMagicVoiceEffectSwitched(int effectIdx, int effectId) {
        Log.i("FFMagicVoiceEffectCallback", "prev:" + effectIdx + ", cur:" + effectId);
        NativeEngine.callbackMagicVoiceEffectSwitch(effectIdx, effectId);
    }
}
