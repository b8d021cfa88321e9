package com.FF.magicvoicemgr;

import com.FF.voiceengine.FFVoiceMagicVoiceAudioType;

public interface IFFMagicVoiceMgrCallback {

    /**
     * Interface definition of a callback to be invoked to communicate some
     * info and/or warning about the manager.
     */
    void onEvent(int event, int errorCode, String msg, int extra, String extraMsg);

    /**
     * errno reports whether the lookup worked; read vipInfo only after checking it.
     */
    void onGetVipInfo(int errno, FFMagicVoiceVipInfo vipInfo);

    /**
     * Delivers the result of gender and pitch detection together with an error code.
     */
    void onAudioTypeDetected(int errorCode, FFVoiceMagicVoiceAudioType type);
}
