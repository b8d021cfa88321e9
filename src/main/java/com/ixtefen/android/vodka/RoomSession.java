/*
 * VodkaSDK's session: the login (account, token, signalling address, net configs) that lasts
 * until the next login, and the channel part (id, type, env, state, members, join response,
 * voice receivers, the app's callback) that clear() drops on leave.
 */
package com.ixtefen.android.vodka;

import android.text.TextUtils;

import com.ixtefen.android.vodka.model.ChannelState;
import com.ixtefen.android.vodka.model.LoginResponseResult;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.MemberInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import network.SignalingClient;
import prototcp.Signalingservice;

class RoomSession {
    /**
     * Set together with login by bindLogin. Both survive clear.
     */
    private volatile String bindAccountId;
    private volatile LoginResponseResult.Data login;
    private volatile String channelId;
    private volatile ChannelType channelType;
    private volatile ChannelEnvType channelEnvType = ChannelEnvType.SIMPLE;
    /**
     * No setter or clear resets this; only setChannelState moves it.
     */
    private volatile ChannelState channelState = ChannelState.CHANNEL_STATE_IDLE;
    private volatile List<MemberInfo> memberList = Collections.emptyList();
    private volatile Signalingservice.JoinChannelResp joinResponse;
    /**
     * Reset to false by clear, like joinStartTime.
     */
    private volatile boolean tcpJoinFlag;
    private volatile long joinStartTime;
    private volatile ChannelCallback channelCallback;
    private volatile List<String> voiceReceiverIds = Collections.emptyList();
    /**
     * When true, the speaking targets are every other member and voiceReceiverIds is ignored.
     */
    private volatile boolean voiceReceiverAll = true;

    void bindLogin(String accountId, LoginResponseResult.Data data) {
        bindAccountId = accountId;
        login = data;
    }

    /**
     * A join needs both a token and a signalling address; the port is not checked.
     */
    boolean hasSignalingParams() {
        LoginResponseResult.Data data = login;
        return data != null && !TextUtils.isEmpty(data.token) && !TextUtils.isEmpty(data.signalingIP);
    }

    String getBindAccountId() {
        return bindAccountId;
    }

    String getToken() {
        // Null before any login. The port getter gives 0 in that case, and the net configs getter
        // gives null.
        return login != null ? login.token : null;
    }

    String getSignalingIp() {
        return login != null ? login.signalingIP : null;
    }

    int getSignalingPort() {
        return login != null ? login.signalingPort : 0;
    }

    VodkaNetConfigs getNetConfigs() {
        return login != null ? login.netConfigs : null;
    }

    /** The first report address of the net configs, or "". */
    String getReportUrl() {
        VodkaNetConfigs configs = getNetConfigs();
        // Empty when there are no net configs or no report addresses.
        return configs == null || configs.getReportAddresses().isEmpty() ? "" : configs.getReportAddresses().get(0);
    }

    boolean isReportEnabled() {
        VodkaNetConfigs configs = getNetConfigs();
        // Reporting needs the flag and at least one address, the same list getReportUrl reads
        // from.
        return configs != null && configs.isReportEnable() && !configs.getReportAddresses().isEmpty();
    }

    boolean isEventReportEnabled() {
        VodkaNetConfigs configs = getNetConfigs();
        // Event reporting checks its own flag and its own address list, separate from plain
        // reporting.
        return configs != null && configs.isEventReportEnable() && !configs.getEventReportAddresses().isEmpty();
    }

    String getChannelId() {
        return channelId;
    }

    void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    ChannelType getChannelType() {
        return channelType;
    }

    void setChannelType(ChannelType channelType) {
        this.channelType = channelType;
    }

    ChannelEnvType getChannelEnvType() {
        return channelEnvType;
    }

    void setChannelEnvType(ChannelEnvType channelEnvType) {
        this.channelEnvType = channelEnvType;
    }

    ChannelState getChannelState() {
        return channelState;
    }

    void setChannelState(ChannelState channelState) {
        this.channelState = channelState;
    }

    ChannelCallback getChannelCallback() {
        return channelCallback;
    }

    void setChannelCallback(ChannelCallback channelCallback) {
        this.channelCallback = channelCallback;
    }

    Signalingservice.JoinChannelResp getJoinResponse() {
        return joinResponse;
    }

    void setJoinResponse(Signalingservice.JoinChannelResp joinResponse) {
        this.joinResponse = joinResponse;
    }

    boolean isTcpJoinFlag() {
        return tcpJoinFlag;
    }

    void setTcpJoinFlag(boolean tcpJoinFlag) {
        this.tcpJoinFlag = tcpJoinFlag;
    }

    void setJoinStartTime(long joinStartTime) {
        this.joinStartTime = joinStartTime;
    }

    long elapsedSinceJoinStart(long now) {
        // Gives 0 when no start time is recorded, as after clear. For example, start 1000 and now
        // 1750 give 750, in the units of the caller's clock.
        return joinStartTime > 0 ? now - joinStartTime : 0;
    }

    List<MemberInfo> getMemberList() {
        return memberList;
    }

    void setMemberList(List<MemberInfo> memberList) {
        // Stores a copy, so later changes to the caller's list do not reach the session; null
        // becomes an empty list. The field is replaced whole, so a reader still iterating the old
        // list is not disturbed.
        this.memberList = memberList == null ? Collections.emptyList() : new ArrayList<>(memberList);
    }

    List<String> getMemberIds() {
        // A fresh list in memberList order, which the caller may change.
        List<String> ids = new ArrayList<>();
        for (MemberInfo member : memberList) {
            ids.add(member.getAccountId());
        }
        return ids;
    }

    /** The channel's members, with platforms where the server gave them. */
    List<MemberInfo> toMemberInfoList(Signalingservice.ChannelInfo channelInfo) {
        // The conversion itself is in SignalingClient; this only delegates.
        return SignalingClient.toMemberInfoList(channelInfo);
    }

    void setVoiceReceivers(List<String> accountIds, boolean isAll) {
        // Copies the ids and turns null into an empty list, like setMemberList.
        voiceReceiverIds = accountIds == null ? Collections.emptyList() : new ArrayList<>(accountIds);
        voiceReceiverAll = isAll;
    }

    List<String> getVoiceReceiverIds() {
        return voiceReceiverIds;
    }

    boolean isVoiceReceiverAll() {
        return voiceReceiverAll;
    }

    /** Who hears the user speak: every other member, or the chosen receivers. */
    List<String> getSpeakingTargetIds() {
        if (!voiceReceiverAll) {
            // A copy, so the caller cannot change the stored receivers.
            return new ArrayList<>(voiceReceiverIds);
        }
        // For example, members A, B and C with B bound gives A and C. Only the first matching
        // entry is removed.
        List<String> targets = getMemberIds();
        targets.remove(bindAccountId);
        return targets;
    }

    /** Drops the channel part; the login stays for the next join. */
    void clear() {
        // The login fields and channelState are left alone, so the caller sets the state itself.
        channelId = null;
        channelType = null;
        channelEnvType = ChannelEnvType.SIMPLE;
        memberList = Collections.emptyList();
        joinResponse = null;
        tcpJoinFlag = false;
        joinStartTime = 0;
        channelCallback = null;
        voiceReceiverIds = Collections.emptyList();
        voiceReceiverAll = true;
    }
}
