package com.FF.voiceengine;

public interface IFFVoiceMagicVoiceCallback {
    /**
     * Interface definition of a callback to be invoked to communicate some
     * info and/or warning about the manager.
     */
    void onEvent(int event, int info1, String msg);
}
