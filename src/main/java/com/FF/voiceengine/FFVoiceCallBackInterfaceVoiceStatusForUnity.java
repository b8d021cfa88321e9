package com.FF.voiceengine;

/**
 * Same callbacks as the voice status interface, but status arrives as a plain data object for
 * Unity.
 */
public interface FFVoiceCallBackInterfaceVoiceStatusForUnity {
	// gameId,streamId:远端语音流id,
	// whetherEcho(=1时有回声)
	// whetherHowl(=1时有啸叫)
	// volumeLevel:语音大小分为5个级别，
	// volumeLevel >= 4时声音正常，
	// volumeLevel = 3或2时声音较小，
	// volumeLevel <= 1时声音很小更容易出现啸叫和回声
	void onVoiceStatus(String gameId, String streamId,
					   FFVoiceStatusDataForUnity info);

	// roomId:房间id, volumeLevel:音量过低级别（分为0~4共5级）
	void onSelfLowVoice(String roomId, int volumeLevel);

	// 收到远端音量过大回调: gameId,streamId:远端语音流id,volumeLevel:音量过大级别（分为0~4共5级）
	void onFarendHighVoice(String gameId, String streamId,
						   int volumeLevel);

	// 收到远端音量过大投诉回调:
	//         gameId游戏ID,
	//         userId 被投诉的用户
	void onHighVoiceComplain(String gameId, String userId);

}
