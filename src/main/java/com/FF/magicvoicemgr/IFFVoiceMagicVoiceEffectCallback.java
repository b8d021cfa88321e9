/*
 * Single-method listener told the effect index and ID on each switch.
 */
package com.FF.magicvoicemgr;

public interface IFFVoiceMagicVoiceEffectCallback {

    void onMagicVoiceEffectSwitched(int effectIdx, int effectId);
}
