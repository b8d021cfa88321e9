/*
 * The messages VodkaUnity sends to Unity's VodkaHandler; each name is the Unity method called.
 */
package com.ixtefen.android.vodka.model.unity;

public enum MsgType {
    OnConfigResult,
    OnJoinResult,
    OnLeaveChannel,
    OnMemberChange,
    OnKickoff,
    OnChannelError,
    OnSpeakingStart,
    OnSpeakingStop,
    OnStartReconnect,
    OnReconnectResult,
    OnChannelPauseResult,
    OnChannelResumeResult,
    OnMuteUserResult
}
