/*
 * Holds one voice effect's data and answers two filters: whether the effect belongs to a type ID
 * and whether it suits a pitch level. Its constructor is package-private, so other packages cannot
 * create instances directly.
 */
package com.FF.magicvoicemgr;

public class FFMagicVoiceEffectInfo {
    public static final int MAX_BELONG_TYPE_COUNT = 5;

    public int     m_effectId        = 0;
    public String  m_name            = "";
    public String  m_desc            = "";
    public String  m_icon            = "";
    public String  m_previewUrl      = "";
    public String  m_originalUrl     = "";
    public int     m_heatLevel       = 0;
    public int     m_suitSexType     = 0;
    public String  m_extraData       = "";
    public int     m_weight          = 0;
    public boolean m_isFree          = false;
    public int     m_allowTrialTime  = 0;
    public boolean m_isFreeForLimit  = false;
    public int     m_beginTime	     = 0;
    public int	   m_endTime	     = 0;
    public int     m_suitPitchLevel  = 0;
    /**
     * Unused slots are 0. A lookup with type ID 0 matches every effect anyway.
     */
    public int[]   m_belongTypeIDs   = new int[MAX_BELONG_TYPE_COUNT];

    FFMagicVoiceEffectInfo() {

    }

    /**
     * Scans all MAX_BELONG_TYPE_COUNT slots; a type ID listed in several slots still just returns
     * true.
     */
    boolean isInType(int typeId) {
        if(typeId==0)return true;
        for(int i=0;i<MAX_BELONG_TYPE_COUNT;i++) {
            if(typeId==m_belongTypeIDs[i])return true;
        }
        return false;
    }

    /**
     * A 0 on either side matches anything. Example: a stored 4 (low-middle) accepts pitch 1 or 2
     * but not 3, a stored 2 accepts only 2, and a stored value outside 0..5 accepts every level.
     */
    boolean isPitchLevelSuit(int pitchLevel){
        if (pitchLevel == 0||m_suitPitchLevel==0)
            return true;

        if (m_suitPitchLevel >= FFMagicVoiceConst.FFMagicVoicePitchLevel.FFMV_PITCH_LOW &&
                m_suitPitchLevel <= FFMagicVoiceConst.FFMagicVoicePitchLevel.FFMV_PITCH_HIGH){
            return (m_suitPitchLevel == pitchLevel);
        }else if (m_suitPitchLevel == FFMagicVoiceConst.FFMagicVoicePitchLevel.FFMV_PITCH_LOW_MIDDLE){
            return (pitchLevel == FFMagicVoiceConst.FFMagicVoicePitchLevel.FFMV_PITCH_LOW ||
                    pitchLevel == FFMagicVoiceConst.FFMagicVoicePitchLevel.FFMV_PITCH_MIDDLE);
        }else if (m_suitPitchLevel == FFMagicVoiceConst.FFMagicVoicePitchLevel.FFMV_PITCH_HIGH_MIDDLE){
            return (pitchLevel == FFMagicVoiceConst.FFMagicVoicePitchLevel.FFMV_PITCH_MIDDLE ||
                    pitchLevel == FFMagicVoiceConst.FFMagicVoicePitchLevel.FFMV_PITCH_HIGH);
        }else {
            return true;
        }
    }
};
