/*
 * The app's events for one joined channel. The app implements the abstract methods; VodkaSDK
 * reports under the names of the default methods, each of which hands on to the app's own.
 */
package com.ixtefen.android.vodka;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VoiceAccountInfo;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.MemberEventType;
import com.ixtefen.android.vodka.model.unity.MemberInfo;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;

import java.util.ArrayList;
import java.util.List;

public interface ChannelCallback {
    void onMemberEvent(String accountId, MemberEventType memberEventType);

    void onJoinSuccess(String channelId, List<String> memberIds);

    void onJoinSuccessDetail(String channelId, List<VoiceAccountInfo> voiceInfos);

    void onLeaveChannel(String channelId);

    void onJoinFailed(int code, String message);

    void onKickoff(int code, String message);

    void onError(int code, String message);

    void onSpeakingStart();

    void onSpeakingStop();

    void onReconnectResult(ReconnectResult result);

    void onStartReconnect();

    void onChannelResumeResult(BaseResult result);

    void onChannelPauseResult(BaseResult result);

    void onMemberJoin(String memberId, String platform);

    /** A join's answer: the channel's members, with their platforms. */
    default void onJoined(String channelId, List<MemberInfo> members) {
        onJoinSuccessDetail(channelId, new ArrayList<VoiceAccountInfo>(members));
    }

    /** The member list went from before to after: each member who came joins, each who went leaves. */
    default void onMembersUpdated(List<MemberInfo> before, List<MemberInfo> after) {
        List<String> had = new ArrayList<>();
        for (MemberInfo member : before) {
            had.add(member.getAccountId());
        }
        for (MemberInfo member : after) {
            if (!had.remove(member.getAccountId())) {
                onMemberJoin(member.getAccountId(), member.getPlatform());
            }
        }
        for (String accountId : had) {
            onMemberEvent(accountId, MemberEventType.LEAVE);
        }
    }

    default void onRejected(BaseResult result) {
        if (result == null) {
            onJoinFailed(ErrorCode.INTERNAL_ERROR.getCode(), "Join rejected");
        } else {
            onJoinFailed(result.getResultCode(), result.getMsg());
        }
    }

    default void onConnectFailed(int code, String message) {
        onJoinFailed(code, message);
    }

    default void onLeft(String channelId) {
        onLeaveChannel(channelId);
    }

    default void onReconnecting() {
        onStartReconnect();
    }

    default void onPaused(BaseResult result) {
        onChannelPauseResult(result);
    }

    default void onResumed(BaseResult result) {
        onChannelResumeResult(result);
    }
}
