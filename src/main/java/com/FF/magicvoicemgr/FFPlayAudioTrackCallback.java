package com.FF.magicvoicemgr;

/**
 * Interface definition of a callback to be invoked to communicate some
 * info and/or warning about the manager.
 */
public interface FFPlayAudioTrackCallback {

	/**
	 * Play states passed to onPlayComplete; the values 0 to 5 must stay stable for existing
	 * callers.
	 */
	@interface PlayState{
		int MPS_UNINIT		= 0;	// 未初始化
		int MPS_PREPARE		= 1;	// 准备播放
		int MPS_PLAYING		= 2;	// 播放中
		int MPS_PAUSE		= 3;	// 暂停播放
		int MPS_COMPLETE	= 4;	// 播放完成
		int MPS_STOP		= 5;	// 停止播放
	}

	/*
	 * @param state: 当前状态
	 *
	 */
	void onPlayComplete(@PlayState int state);
}
