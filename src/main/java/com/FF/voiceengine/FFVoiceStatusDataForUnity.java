/*
 * Holds one voice-status sample for Unity callers: a volume level plus echo and howl flags, all
 * set by the constructor.
 */
package com.FF.voiceengine;

public class FFVoiceStatusDataForUnity {
	public FFVoiceStatusDataForUnity(int level, boolean echo,
									 boolean howl) {
		this.volumeLevel = level;
		this.hasEcho = echo;
		this.hasHowl = howl;
	}

	/*
	 * 音量级别, 分为0-4共5个等级
	 */
	public int volumeLevel;

	/*
	 * 是否有回声
	 */
	public boolean hasEcho;

	/*
	 * 是否有啸叫
	 */
	public boolean hasHowl;

}
