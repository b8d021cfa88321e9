/*
 * Carries one user's VIP period and payment flags; the status and VIP checks also consult
 * FFMagicVoiceMgrApi.isVip().
 */
package com.FF.magicvoicemgr;

public class FFMagicVoiceVipInfo {
	public long m_startTime;        /// vip开始时间 时间戳,秒 例如：1512953130
	public long m_duration;         /// vip时长 秒 例如：86400
	public boolean m_bPayed;    /// 是否付费
	public boolean m_bIsAlwaysVip; /// 是否永久vip

	FFMagicVoiceVipInfo(){
		m_startTime = 0;
		m_duration = 0;
		m_bPayed = false;
		m_bIsAlwaysVip = false;
	}

	/**
	 * Permanent VIP yields -1; otherwise start plus duration, e.g. 1512953130 + 86400 =
	 * 1513039530.
	 */
	public long getVipEndTime() {
		if (m_bIsAlwaysVip) {
			return -1;
		} else {
			return m_startTime + m_duration;
		}
	}

	/**
	 * Permanent VIP wins over the live check, and a zero start with a zero duration separates
	 * never-VIP (0) from lapsed (2).
	 */
	public int getVipStatus() {
		if (m_bIsAlwaysVip) {
			// 永久vip
			return 3;
		} else {
			if (FFMagicVoiceMgrApi.isVip()) {
				// 已是vip
				return 1;
			} else {
				if(0 == m_startTime && 0 == m_duration){
					// 非vip
					return 0;
				}else{
					// vip过期
					return 2;
				}
			}
		}
	}

	public boolean isPayed() {
		return m_bPayed;
	}

	public boolean isVip() {
		return FFMagicVoiceMgrApi.isVip();
	}
}
