/*
 * Plain data record for one sound-effect bag: pricing, a limited-sale end time, a timed-charge
 * window, VIP and free flags, and the category IDs it belongs to. The constructor sets every
 * scalar field to zero, false or an empty string. Whether the bag can be used is not worked out
 * from these fields but asked of FFMagicVoiceMgrApi by bag ID.
 */
package com.FF.magicvoicemgr;

public class FFSoundEffectBagInfo {

	/**
	 * Fixed length of m_belongTypeIDs; the constructor allocates all 99 slots zero-filled, so
	 * unused entries read as type ID 0.
	 */
	public static final int MAX_BELONG_TYPE_COUNT = 99;

	public int m_bagId;                                    //  包ID
	public String m_name;                                //  包名
	public String m_desc;                                //  包描述
	public String m_icon;                                //  图标url地址
	public int m_oriPrice;                                //  打折前价格
	public int m_price;                                   //  价格
	public long m_buyEndTime;                           //  限购结束时间, 若为0表示非限购礼包，其他为限购结束时间（unix时间戳）
	public boolean m_isFreeForVip;                           //  是否对vip免费
	public String m_suitGame;                            //  适用游戏，各游戏用逗号分隔
	public boolean m_isFree;                                 //  非定时收费、非月卡月费用户是否免费
	public boolean m_isFreeForLimit;                         //  非定时收费、非月卡月费且非VIP用户是否免费
	public int m_beginTime;                               //  定时收费开始的时间戳
	public int m_endTime;                                 //  定时收费结束时间戳, 对应两个属性值都为0是，表示一直免费，都大于0时为限时免费，其他特殊处理
	public int m_heatLevel;                               //  热度
	public int[] m_belongTypeIDs;                         //  保存类型ID
	public String m_label;
	public int m_sortSerialNum;                           //  排序显示优先级，数字越大显示越靠前
	public String m_extraStrData;
	public int m_extraIntData;
	public boolean m_extraBoolData;

	FFSoundEffectBagInfo(){
		m_bagId					= 0;
		m_name					= "";
		m_desc					= "";
		m_icon					= "";
		m_oriPrice				= 0;
		m_price					= 0;
		m_buyEndTime			= 0;
		m_isFreeForVip			= false;
		m_suitGame				= "";
		m_isFree				= false;
		m_isFreeForLimit		= false;
		m_beginTime				= 0;
		m_endTime				= 0;
		m_heatLevel				= 0;
		m_belongTypeIDs			= new int[MAX_BELONG_TYPE_COUNT];
		m_label					= "";
		m_sortSerialNum			= 0;
		m_extraStrData			= "";
		m_extraIntData			= 0;
		m_extraBoolData			= false;
	}

	/**
	 * Passes only m_bagId to FFMagicVoiceMgrApi, so the answer reflects that manager's state, not
	 * the price or free flags held here.
	 */
	public boolean isBagUseable() {
		return FFMagicVoiceMgrApi.isSoundEffectBagUseable(m_bagId);
	}
}
