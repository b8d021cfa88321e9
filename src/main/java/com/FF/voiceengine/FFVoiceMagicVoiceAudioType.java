/*
 * Result record of audio-type detection: final, client-set and detected gender, pitch level and
 * average pitch, all zero until filled; zero is the unknown code in FFVoiceMVCConst.
 */
package com.FF.voiceengine;

public class FFVoiceMagicVoiceAudioType {
    public int m_gender;      // 最终返回的性别，是服务端判断的结果，当还没发送请求时，返回客户端设置的性别
    public int m_pitchLevel;  // 基音识别结果, 分低、中、高3档
    public int m_setGender;   // 客户端设置的性别，客户端设置值与服务端判断值同时有效时，优先使用客户端设置的值
    public int m_detectGender;    // 服务端判断的性别
    public double m_avgPitch;     // 平均基音频率
    FFVoiceMagicVoiceAudioType(){
        m_gender		= 0;
        m_pitchLevel	= 0;
        m_setGender		= 0;
        m_detectGender	= 0;
        m_avgPitch		= 0.0;
    }

}
