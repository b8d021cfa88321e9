package com.FF.magicvoicemgr;

import com.FF.voiceengine.FFVoiceMagicVoiceAudioType;

/**
 * Static relay to the registered listeners. When no listener is set, every notification is
 * silently dropped.
 */
public class FFMagicVoiceMgrCallback {
    public static boolean m_useFlatEffect  = false;
    public static IFFMagicVoiceMgrCallback  callback = null;
    public static IFFVoiceMagicVoiceEffectCallback magicVoiceEffectCallback = null;

    /**
     * @brief 音频检测后结果通知
     *
     * @param [out] errorCode : 错误码
     * @param [out] audioType : 检测结果
     */
    public static void onAudioTypeDetected(int errorCode, FFVoiceMagicVoiceAudioType audioType) {
        if (callback != null) {
            callback.onAudioTypeDetected(errorCode, audioType);
        }
    }

    /**
     * @brief 事件通知
     *
     * @param [out] event : 事件类型
     * @param [out] errorCode : 错误码
     * @param [out] msg : json字符串
     * @param [out] extra: 结果
     * @param [out] extraMsg: 保留字
     */
    public static void onEvent(int event, int errorCode,  String  msg, int extra, String  extraMsg) {
        if (callback != null) {
            callback.onEvent(event,errorCode,msg,extra,extraMsg);
        }
    }

    /**
     * @brief VIP信息通知
     *
     * @param [out] lErrorCode : 错误码
     * @param [out] vipInfo : VIP结果
     */
    public static void onGetVipInfo(int lErrorCode, FFMagicVoiceVipInfo vipInfo) {
        if (callback != null) {
            callback.onGetVipInfo(lErrorCode, vipInfo);
        }
    }

    /**
     * @brief onMagicVoiceEffectSwitched
     */
    public static void onMagicVoiceEffectSwitched(int previousEffectId, int effectId) {
        if (magicVoiceEffectCallback != null) {
            magicVoiceEffectCallback.onMagicVoiceEffectSwitched(previousEffectId, effectId);
        }
    }
}
