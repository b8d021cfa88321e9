/*
 * Plain data holder for one voice type's ID, name, description, icon URL and weight, with a
 * package-private constructor.
 */
package com.FF.magicvoicemgr;

public class FFMagicVoiceTypeInfo {
    public int     m_voiceTypeID      = 0;
    public String  m_name             = "";
    public String  m_desc             = "";
    public String  m_iconUrl          = "";
    public int     m_weight           = 0;

    FFMagicVoiceTypeInfo() {

    }
};
