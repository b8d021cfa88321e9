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
     * @param [out] lMsg : 事件类型
     * @param [out] wParam : 错误码
     * @param [out] sbJson : json字符串
     * @param [out] iResult: 结果
     * @param [out] extra: 保留字
     */
    public static void onEvent(int lMsg, int wParam,  String  sbJson, int iResult, String  extra) {
        if (callback != null) {
            callback.onEvent(lMsg,wParam,sbJson,iResult,extra);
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
    public static void onMagicVoiceEffectSwitched(int effectId, int lResult) {
        if (magicVoiceEffectCallback != null) {
            magicVoiceEffectCallback.onMagicVoiceEffectSwitched(effectId, lResult);
        }
    }
}
