/*
 * Static relay that forwards voice-status events to one of two listeners held in public static
 * fields. Every method tries the general listener first and falls back to the Unity listener only
 * when the general one is null. At most one listener receives an event, and the event is dropped
 * when both are null. The fields are plain static references with no synchronization.
 */
package com.FF.voiceengine;

public class IFFVoiceStatusCallback {
    public static FFVoiceCallBackInterfaceVoiceStatus mCallbackVoiceStatus = null;
    public static FFVoiceCallBackInterfaceVoiceStatusForUnity mCallbackVoiceStatusForUntiy = null;
    
    /**
     * On the Unity path, status is read directly and copied into a new FFVoiceStatusDataForUnity
     * with its volume, echo and howl values, so status must be non-null there.
     */
    public static void onVoiceStatus(String gameId, String streamId, VoiceStatus status){
        if (null != mCallbackVoiceStatus) {
            mCallbackVoiceStatus.onVoiceStatus(gameId, streamId, status);
        } else if (null != mCallbackVoiceStatusForUntiy) {
            mCallbackVoiceStatusForUntiy.onVoiceStatus(gameId, streamId,
                    new FFVoiceStatusDataForUnity(status.volumeLevel, status.hasEcho, status.hasHowl));
        }
    }
    
    
    /**
     * The precedence is the same here: a non-null general listener hides the Unity one even when
     * both are set.
     */
    public static void onSelfLowVoice(String roomId, int volumeLevel){
        if (mCallbackVoiceStatus != null) {
            mCallbackVoiceStatus.onSelfLowVoice(roomId, volumeLevel);
        } else if (null != mCallbackVoiceStatusForUntiy) {
            mCallbackVoiceStatusForUntiy.onSelfLowVoice(roomId, volumeLevel);
        }

    }
    public static void onFarendHighVoice(String gameId, String streamId, int volumeLevel){
        if (mCallbackVoiceStatus != null) {
            mCallbackVoiceStatus.onFarendHighVoice(gameId, streamId, volumeLevel);
        } else if (mCallbackVoiceStatusForUntiy != null) {
            mCallbackVoiceStatusForUntiy.onFarendHighVoice(gameId, streamId, volumeLevel);
        }
    }
    
    public static void onHighVoiceComplain(String gameId, String userId){
        if (mCallbackVoiceStatus != null) {
            mCallbackVoiceStatus.onHighVoiceComplain(gameId, userId);
        } else if (mCallbackVoiceStatusForUntiy != null) {
            mCallbackVoiceStatusForUntiy.onHighVoiceComplain(gameId, userId);
        }
    }
}
