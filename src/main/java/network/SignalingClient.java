/*
 * The signalling link to the voice server: TCP to the address the login gave, each frame one
 * Signalingservice.SignalingMessage written length-delimited. start() connects, authenticates
 * with the login token and joins the channel; the join answer, member updates, the server's SDP
 * and ICE candidates, mute answers and the leave answer come back through SignalingCallback. A heartbeat goes out every TCP_HEARTBEAT_INTERNAL
 * and a link silent for TCP_TIMEOUT is lost; a lost link is reported and, once startReconnect is
 * called, retried TCP_RETRIES times with doubling delays.
 */
package network;

import android.os.SystemClock;

import com.ixtefen.android.vodka.model.ChannelState;
import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.MemberInfo;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;
import prototcp.Signalingservice;
import prototcp.Signalingservice.SignalingMessage;
import util.ThreadHops;

/**
 * Three kinds of threads meet here: the blocking reader in connectAndJoin, the single writer
 * thread, and scheduled tasks for heartbeats, retries and the leave timeout. The socket field
 * names the current link, and any loss report for another link is ignored.
 */
public class SignalingClient {
    private static final String TAG = "SignalingClient";

    public interface SignalingCallback {
        void onMemberListChanged(List<MemberInfo> memberList);

        void onJoinRejected(BaseResult result, String channelId);

        void onJoinResponse(Signalingservice.JoinChannelResp resp);

        void onJoinFailed(ErrorCode code, String message);

        boolean onTcpSignalingChannelError(ErrorCode code, String message, boolean shouldReconnect);

        void onJoinStateObservation(int state, boolean success, long durationMs);

        /**
         * Runs at most once per client, because leftNotified guards it.
         */
        void onLeft(SignalingClient client);

        /** An SDP from the server: type "answer" to the client's offer, or "offer" of its own. */
        void onRemoteSdp(String type, String sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onMuteUsersResult(int code, String message);
    }

    private final String ip;
    private final int port;
    private final String token;
    private final VodkaNetConfigs netConfigs;
    private final SignalingCallback callback;
    private final String channelId;
    private final ReportSink reportSink;
    /**
     * A single thread writes frames in the order send was called, so auth always goes out before
     * join.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Set once onLeft has run, which makes every later path to onLeft a no-op.
     */
    private final AtomicBoolean leftNotified = new AtomicBoolean(false);
    /**
     * Null while there is no link. closeSocket clears it before closing, so readers and writers of
     * a closed link can tell that it is no longer current.
     */
    private volatile Socket socket;
    private volatile boolean reconnecting;
    /**
     * Set by leave, so a link that ends afterwards counts as the leave finishing rather than as an
     * error.
     */
    private volatile boolean leaving;
    /**
     * Once this is set, no link is published, no frame is sent and no retry is scheduled. Nothing
     * in the class clears it.
     */
    private volatile boolean shutdown;
    /**
     * Counts the retries of the current reconnect under the lock, and is sent as the retry count
     * in the signalling-login report.
     */
    private int attempt;
    private ScheduledFuture<?> pendingConnect;
    private ScheduledFuture<?> heartbeat;

    public SignalingClient(String ip, int port, String token, VodkaNetConfigs netConfigs,
                           SignalingCallback callback, String channelId, ReportSink reportSink) {
        this.ip = ip;
        this.port = port;
        this.token = token;
        this.netConfigs = netConfigs;
        this.callback = callback;
        this.channelId = channelId;
        this.reportSink = reportSink;
    }

    /** The channel's members, with platforms where the server gave them. */
    public static List<MemberInfo> toMemberInfoList(Signalingservice.ChannelInfo channelInfo) {
        List<MemberInfo> members = new ArrayList<>();
        for (Signalingservice.MemberInfo member : channelInfo.getMembersList()) {
            members.add(new MemberInfo(member.getAccountId(), member.getPlatform()));
        }
        // The plain account-id list is used only when the server sent no member entries, and those
        // members get a null platform.
        if (members.isEmpty()) {
            for (String accountId : channelInfo.getAccountIdsList()) {
                members.add(new MemberInfo(accountId, null));
            }
        }
        return members;
    }

    /** Connects, authenticates and joins, then reads until the link ends; blocks its thread. */
    public void start() {
        // Runs on the caller's thread until the link ends. Retries started later run
        // connectAndJoin on a background thread instead.
        connectAndJoin(false);
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public synchronized void startReconnect() {
        if (shutdown) {
            return;
        }
        // Resetting attempt restores the full retry budget. Closing the current link first makes
        // its reader's loss report stale, so that report starts no second retry chain.
        reconnecting = true;
        attempt = 0;
        closeSocket();
        scheduleRetry();
    }

    /** The current attempt failed: drops its link and tries the next one. */
    public synchronized void reconnectSignaling() {
        // Outside a reconnect, this starts one with a fresh budget.
        if (!reconnecting) {
            startReconnect();
            return;
        }
        closeSocket();
        scheduleRetry();
    }

    public synchronized void cancelPendingConnect() {
        if (pendingConnect != null) {
            pendingConnect.cancel(false);
            pendingConnect = null;
        }
        // With reconnecting cleared, a later loss goes to onTcpSignalingChannelError instead of
        // being retried.
        reconnecting = false;
    }

    public synchronized void onJoinComplete() {
        // The retry budget is restored for the next loss.
        reconnecting = false;
        attempt = 0;
    }

    /** Asks the server to leave; onLeft follows its answer, a closed link or TCP_TIMEOUT. */
    public void leave() {
        leaving = true;
        // With no link there is nothing to ask, so the client shuts down and reports left at once.
        if (socket == null) {
            shutdown("leave without a link");
            notifyLeft();
            return;
        }
        if (!send(SignalingMessage.newBuilder().setLeaveReq(
                Signalingservice.LeaveChannelReq.newBuilder().setChannelId(channelId)).build())) {
            // send returns false when the link vanished or the client shut down after the check
            // above, and that surfaces as this exception.
            throw new IllegalStateException("Leave request not sent");
        }
        // If neither an answer nor a lost link has reported left within TCP_TIMEOUT, the client
        // shuts down and reports left itself. leftNotified keeps onLeft from running twice.
        ThreadHops.schedule(() -> {
            if (!leftNotified.get()) {
                shutdown("leave answer timed out");
                notifyLeft();
            }
        }, netConfigs.getTcpTimeout(), TimeUnit.MILLISECONDS);
    }

    public synchronized void shutdown(String reason) {
        Logger.tag(TAG).info("shutdown: %s", reason);
        shutdown = true;
        if (pendingConnect != null) {
            pendingConnect.cancel(false);
            pendingConnect = null;
        }
        closeSocket();
        // The writer takes no new tasks after this. Frames already queued fail against the closed
        // socket, and their loss reports are ignored as stale.
        writer.shutdown();
    }

    public void sendJoinRoom(String channelId, SessionDescription sdp, boolean isOffer, ChannelType channelType) {
        // sdp must be non-null. Null strings are replaced because protobuf setters reject null.
        // The channelId parameter, not the field, goes into the request.
        send(SignalingMessage.newBuilder().setJoinReq(Signalingservice.JoinChannelReq.newBuilder()
                .setChannelId(channelId == null ? "" : channelId)
                .setSdp(sdp.description)
                .setIsOffer(isOffer)
                .setChannelType(channelType == null ? 0 : channelType.getValue())).build());
    }

    public void sendIceCandidate(IceCandidate candidate) {
        // sdpMid may be null on a candidate, so it is sent empty; the line index is sent as is.
        send(SignalingMessage.newBuilder().setIceCandidate(Signalingservice.IceCandidate.newBuilder()
                .setSdpMid(candidate.sdpMid == null ? "" : candidate.sdpMid)
                .setSdpMLineIndex(candidate.sdpMLineIndex)
                .setSdp(candidate.sdp)).build());
    }

    public void sendIceRestartSdp(SessionDescription sdp) {
        send(SignalingMessage.newBuilder().setIceRestartReq(
                Signalingservice.IceRestartReq.newBuilder().setSdp(sdp.description)).build());
    }

    public void sendVoiceReceivers(List<String> accountIds, boolean isAll) {
        // A null list is sent as an empty list of named receivers.
        send(SignalingMessage.newBuilder().setVoiceReceivers(Signalingservice.VoiceReceivers.newBuilder()
                .addAllAccountIds(accountIds == null ? new ArrayList<>() : accountIds).setIsAll(isAll)).build());
    }

    public void sendSpeaking(boolean speaking, List<String> accountIds) {
        // Here, in reportUsers and in sendMute, the list must be non-null, because protobuf's
        // addAll rejects null.
        send(SignalingMessage.newBuilder().setSpeaking(Signalingservice.Speaking.newBuilder()
                .setSpeaking(speaking).addAllAccountIds(accountIds)).build());
    }

    public void setMicState(boolean enabled) {
        send(SignalingMessage.newBuilder().setMicState(Signalingservice.MicState.newBuilder().setEnabled(enabled)).build());
    }

    public void setSpeakerMuteState(boolean muted) {
        send(SignalingMessage.newBuilder().setSpeakerMuteState(
                Signalingservice.SpeakerMuteState.newBuilder().setMuted(muted)).build());
    }

    public void reportUsers(List<String> accountIds) {
        send(SignalingMessage.newBuilder().setReportUsers(
                Signalingservice.ReportUsersReq.newBuilder().addAllAccountIds(accountIds)).build());
    }

    public void reportMetrics(float penTouchDurationSec, float statDurationSec, float finishedDurationSec,
                              float waitPenTouchDurationSec) {
        send(SignalingMessage.newBuilder().setReportMetrics(Signalingservice.ReportMetricsReq.newBuilder()
                .setPenTouchDurationSec(penTouchDurationSec).setStatDurationSec(statDurationSec)
                .setFinishedDurationSec(finishedDurationSec).setWaitPenTouchDurationSec(waitPenTouchDurationSec)).build());
    }

    public boolean muteUsers(List<String> accountIds) {
        // true only means the request was queued; the server's answer arrives through
        // onMuteUsersResult.
        return sendMute(accountIds, true);
    }

    public boolean unmuteUsers(List<String> accountIds) {
        return sendMute(accountIds, false);
    }

    private boolean sendMute(List<String> accountIds, boolean mute) {
        return send(SignalingMessage.newBuilder().setMuteReq(Signalingservice.MuteUsersReq.newBuilder()
                .addAllAccountIds(accountIds).setMute(mute)).build());
    }

    /** Queues the frame on the writer; false when there is no link to write to. */
    private boolean send(SignalingMessage message) {
        // Capturing the socket once ties the queued write, and any loss report from it, to this
        // link even if a reconnect replaces the link meanwhile.
        Socket current = socket;
        if (current == null || shutdown) {
            Logger.tag(TAG).warn("No signalling link, drop %s", message.getBodyCase());
            return false;
        }
        writer.execute(() -> {
            try {
                OutputStream out = current.getOutputStream();
                message.writeDelimitedTo(out);
                out.flush();
            } catch (IOException e) {
                Logger.tag(TAG).warn("Send %s failed: %s", message.getBodyCase(), e.getMessage());
                // A write error loses the link just as a read error does. The reader then fails on
                // the closed socket, and its own report is ignored.
                onLinkLost(current, ErrorCode.TCP_MESSAGE_SEND_FAILED, "Send failed: " + e.getMessage());
            }
        });
        return true;
    }

    private void connectAndJoin(boolean reconnect) {
        // elapsedRealtime is monotonic, so the join time reported later is not affected by clock
        // changes.
        long start = SystemClock.elapsedRealtime();
        // JOINING is reported before connecting, on the first join and on every retry, with
        // duration 0.
        callback.onJoinStateObservation(ChannelState.CHANNEL_STATE_JOINING.getValue(), true, 0);
        Socket link = new Socket();
        try {
            // The connect and each blocking read are limited to TCP_TIMEOUT. A read that waits
            // longer throws SocketTimeoutException, which ends the link as lost, so some frame
            // must arrive within that time.
            link.connect(new InetSocketAddress(ip, port), netConfigs.getTcpTimeout());
            link.setSoTimeout(netConfigs.getTcpTimeout());
            link.setTcpNoDelay(true);
            // Checking shutdown under the same lock that shutdown holds keeps a client that was
            // shut down mid-connect from publishing a new link.
            synchronized (this) {
                if (shutdown) {
                    link.close();
                    return;
                }
                socket = link;
            }
            // Each connection authenticates and joins again, and isReconnect tells the server
            // whether it is a retry. This join carries only the channel id, unlike sendJoinRoom.
            send(SignalingMessage.newBuilder().setAuthReq(Signalingservice.AuthReq.newBuilder()
                    .setToken(token == null ? "" : token).setIsReconnect(reconnect)).build());
            send(SignalingMessage.newBuilder().setJoinReq(
                    Signalingservice.JoinChannelReq.newBuilder().setChannelId(channelId)).build());
            startHeartbeat(link);
            InputStream in = link.getInputStream();
            SignalingMessage message;
            // parseDelimitedFrom returns null at a clean end of stream, which is how the loop ends
            // when the server closes the link.
            while ((message = SignalingMessage.parseDelimitedFrom(in)) != null) {
                handle(message, start, reconnect);
            }
            onLinkLost(link, ErrorCode.INTERNAL_ERROR, "Signalling link closed by server");
        } catch (IOException e) {
            onLinkLost(link, ErrorCode.INTERNAL_ERROR, "Signalling link failed: " + e.getMessage());
        }
    }

    private void handle(SignalingMessage message, long start, boolean reconnect) {
        switch (message.getBodyCase()) {
            case AUTH_RESP:
                if (message.getAuthResp().getCode() != ErrorCode.SUCCESS.getCode()) {
                    callback.onJoinRejected(new BaseResult(message.getAuthResp().getCode(), message.getAuthResp().getMsg()), channelId);
                    // Shutting down closes the link, so the reader's loss report that follows
                    // finds no current link and adds no error callback.
                    shutdown("auth rejected");
                }
                break;
            case JOIN_RESP:
                Signalingservice.JoinChannelResp resp = message.getJoinResp();
                boolean joined = resp.getCode() == ErrorCode.SUCCESS.getCode();
                // Measured from the start of connectAndJoin, so the time includes connect and
                // auth.
                long elapsed = SystemClock.elapsedRealtime() - start;
                callback.onJoinStateObservation(ChannelState.CHANNEL_STATE_JOINED.getValue(), joined, elapsed);
                if (reportSink != null) {
                    // attempt is 0 on the first join and n on the nth retry of the current
                    // reconnect.
                    reportSink.reportSignalingLogin(channelId, ip, port, reconnect, attempt, elapsed,
                            joined ? "success" : resp.getMsg());
                }
                if (!joined) {
                    callback.onJoinRejected(new BaseResult(resp.getCode(), resp.getMsg()), channelId);
                    // A rejected join neither closes the link nor calls onJoinResponse.
                    return;
                }
                callback.onJoinResponse(resp);
                break;
            case MEMBER_UPDATE:
                callback.onMemberListChanged(toMemberInfoList(message.getMemberUpdate().getChannelInfo()));
                break;
            case SDP:
                callback.onRemoteSdp(message.getSdp().getType(), message.getSdp().getSdp());
                break;
            case ICE_CANDIDATE:
                Signalingservice.IceCandidate candidate = message.getIceCandidate();
                callback.onRemoteIceCandidate(new IceCandidate(candidate.getSdpMid(), candidate.getSdpMLineIndex(), candidate.getSdp()));
                break;
            case MUTE_RESP:
                callback.onMuteUsersResult(message.getMuteResp().getCode(), message.getMuteResp().getMsg());
                break;
            case LEAVE_RESP:
                // The leave answer ends the client. The reader then fails on the closed socket,
                // and its report is ignored as stale.
                shutdown("left");
                notifyLeft();
                break;
            // Only their arrival matters, because each completed read restarts the TCP_TIMEOUT
            // wait.
            case HEARTBEAT:
                break;
            default:
                Logger.tag(TAG).debug("Received %s", message.getBodyCase());
                break;
        }
    }

    private void onLinkLost(Socket link, ErrorCode code, String message) {
        synchronized (this) {
            // Stale reports stop here, whether from an older link or from a second report for the
            // same link by its reader or writer. Only the first report for the current link goes
            // on.
            if (link != socket) {
                return;
            }
            closeSocket();
        }
        // Order matters: a leave in progress wins over shutdown, so a leave that lost its link
        // still reports left.
        if (leaving) {
            notifyLeft();
        } else if (shutdown) {
            return;
        } else if (reconnecting) {
            reconnectSignaling();
        } else {
            // Outside a reconnect, the loss goes to the callback with shouldReconnect true, and
            // nothing retries until startReconnect is called.
            callback.onTcpSignalingChannelError(code, message, true);
        }
    }

    private synchronized void scheduleRetry() {
        attempt++;
        // Example with TCP_RETRIES 3: attempts 1 to 3 are scheduled, and the fourth call reports
        // JOIN_CHANNEL_FAILED "after 3 attempts".
        if (attempt > netConfigs.getTcpRetries()) {
            reconnecting = false;
            callback.onJoinFailed(ErrorCode.JOIN_CHANNEL_FAILED, "Signalling reconnect failed after " + (attempt - 1) + " attempts");
            return;
        }
        // The delay doubles per attempt up to the maximum, e.g. a 1000 ms base with an 8000 ms
        // maximum gives 1000, 2000, 4000, 8000, 8000. Capping the shift at 16 on a long keeps even
        // Integer.MAX_VALUE << 16 below 2^47, so the value cannot overflow.
        long delay = Math.min(netConfigs.getTcpMaxRetryDelayMs(),
                (long) netConfigs.getTcpRetryDelayMs() << Math.min(attempt - 1, 16));
        // The scheduler thread only hands off, so the blocking connectAndJoin runs on a background
        // thread.
        pendingConnect = ThreadHops.schedule(() -> ThreadHops.runOnBackground(() -> connectAndJoin(true)),
                delay, TimeUnit.MILLISECONDS);
    }

    private synchronized void startHeartbeat(Socket link) {
        if (heartbeat != null) {
            heartbeat.cancel(false);
        }
        heartbeat = ThreadHops.schedule(() -> {
            // The chain stops by itself once the link is replaced or the send is refused;
            // otherwise each heartbeat schedules the next.
            if (link == socket && send(SignalingMessage.newBuilder().setHeartbeat(
                    Signalingservice.Heartbeat.newBuilder().setTimeMs(System.currentTimeMillis())).build())) {
                startHeartbeat(link);
            }
        }, netConfigs.getTcpHeartbeatInternal(), TimeUnit.MILLISECONDS);
    }

    private synchronized void closeSocket() {
        if (heartbeat != null) {
            heartbeat.cancel(false);
            heartbeat = null;
        }
        Socket link = socket;
        // Clearing the field before closing makes the loss reports that the close triggers stale.
        socket = null;
        if (link != null) {
            try {
                link.close();
            } catch (IOException ignored) {
                // closed either way
            }
        }
    }

    private void notifyLeft() {
        // compareAndSet lets only the first of the leave answer, the lost link and the timeout
        // call onLeft.
        if (leftNotified.compareAndSet(false, true)) {
            callback.onLeft(this);
        }
    }
}
