/*
 * Plain data record for one sound-bag category: server-assigned type ID, display texts, icon URL,
 * sort priority and spare extra fields, each defaulting to zero, false or an empty string.
 */
package com.FF.magicvoicemgr;

public class FFSoundBagTypeInfo {
	public int m_soundTypeID;            // 保存类型ID，服务器分配
	public String m_name;                // 显示名称（汉字描述）
	public String m_desc;                // 描述
	public String m_iconUrl;             // 小图标 URL
	public int m_weight;                 // 权重，不用，默认为0
	public int m_sortSerialNum;          // 排序显示优先级，数字越大显示越靠前
	public String m_extraStrData;
	public int m_extraIntData;
	public boolean m_extraBoolData;

	FFSoundBagTypeInfo(){
		m_soundTypeID		= 0;
		m_name				= "";
		m_desc				= "";
		m_iconUrl			= "";
		m_weight			= 0;
		m_sortSerialNum		= 0;
		m_extraStrData		= "";
		m_extraIntData		= 0;
		m_extraBoolData		= false;
	}

}
