/*
 * Runs one voice-channel session through login, join, reconnect and leave, using a single shared
 * instance. It connects an HTTP login client, a TCP signaling client and a WebRTC engine. init
 * builds the HTTP client, loggers and engine, and login stores signaling parameters in
 * roomSession. joinRoom then starts the TCP join and the peer-connection/offer setup in parallel
 * on background threads; a join gate sends the local offer only once both the TCP join response
 * and the local SDP exist. ICE state drives recovery in stages: a grace-period watchdog, a bounded
 * number of ICE restarts, then a full signaling reconnect. Channel state changes under
 * joinLeaveLock, and app callbacks are posted to the main thread.
 */
package com.ixtefen.android.vodka;

import listener.LocalSdpListener;

import listener.ReportConfig;

import network.HttpClient;

import network.ReportSink;

import network.SignalingClient;

import logging.Logger;

import util.FileLogTree;

import util.LogSanitizer;

import util.ThreadHops;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.ixtefen.android.vodka.diagnostics.VodkaNativeDiagnostics;
import com.ixtefen.android.vodka.engine.WebRTCEngine;
import com.ixtefen.android.vodka.model.ChannelState;
import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.LoginResponseResult;
import com.ixtefen.android.vodka.model.TrafficStats;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VodkaLogLevel;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.MemberInfo;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import prototcp.Signalingservice;

/**
 * Serves as the engine's LocalSdpListener and ReportConfig source, so WebRTCEngine calls back into
 * this same instance for SDP, ICE, speaking and report settings.
 */
@Keep
public class VodkaSDK implements LocalSdpListener, ReportConfig {

    /**
     * Created lazily by getInstance and never replaced, so every caller shares one roomSession,
     * engine and signaling client.
     */
    private static VodkaSDK instance;

    private VodkaSDK() {
    }

    /**
     * Class-level synchronization keeps two threads from each creating an instance on first use.
     * The instance is still unusable until init has run.
     */
    public static synchronized VodkaSDK getInstance() {
        if (instance == null) {
            instance = new VodkaSDK();
        }
        return instance;
    }

    /**
     * Inclusive upper bound for playback gains. A gain of 10.0 is accepted and 10.01 is rejected
     * by isInvalidVolumeGain.
     */
    private static final float MAX_VOLUME_GAIN = 10f;

    private VodkaConfig vodkaConfig;

    private WebRTCEngine webRTCEngine;
    private FileLogTree.DebugLogTree debugLogTree;
    private FileLogTree fileLogTree;
    /**
     * Holds login data, channel id, type, env, state, member list, join response and the app's
     * ChannelCallback. It is cleared on leave only when the callback being cleared is still the
     * current one.
     */
    private final RoomSession roomSession = new RoomSession();
    private SignalingClient signalingClient;
    private HttpClient httpClient;
    /**
     * Serializes joinRoom, leaveRoom and the TCP onLeft handler so that swapping signalingClient
     * and moving channelState happen together.
     */
    private final Object joinLeaveLock = new Object();
    private final Object iceRecoveryLock = new Object();
    /**
     * The user's last requested mic state. It is recorded while joined or reconnecting, and read
     * after a reconnect to decide whether the engine must restore the microphone.
     */
    private volatile boolean userMicrophoneEnabled = false;
    /**
     * Set when pauseChannel turned the speaker off, so that resumeChannel turns it back on only in
     * that case.
     */
    private volatile boolean isSpeakerphonePaused = false;
    /**
     * Set when pauseChannel muted an active mic. resumeChannel re-enables the mic only when this
     * is true.
     */
    private volatile boolean isMicrophonePaused = false;
    /**
     * True while an ICE restart cycle is running. A leave during this window reports the
     * connection as failed.
     */
    private volatile boolean isIceRecoveryInProgress = false;
    /**
     * Replaced as a whole map on each join, so readers of the volatile field always see one
     * complete join's values.
     */
    private volatile Map<String, String> effectiveJoinRoomParams = Collections.emptyMap();

    /**
     * Join gate: parallel-join handshake state. Guards the window between
     * {@code onLocalSdpSetSuccess} and TCP {@code onJoinResponse}.
     */
    private final Object joinGateLock = new Object();
    /**
     * Set once the TCP join response arrives and cleared by resetJoinGate. onLocalSdpSetSuccess
     * checks it to choose between sending the offer now and caching it.
     */
    private volatile boolean isTcpReadyForJoin;
    /**
     * The local offer that was set before TCP was ready. It is consumed exactly once by
     * onJoinResponse, or dropped by resetJoinGate.
     */
    private volatile SessionDescription pendingLocalSdp;
    /**
     * At most one watchdog is pending. scheduleIceDisconnectedRecovery does nothing while this
     * future is still running.
     */
    private ScheduledFuture<?> iceDisconnectedRecoveryFuture;
    /**
     * ICE restarts made since ICE was last CONNECTED or COMPLETED. It is compared against the
     * configured maximum before each new restart.
     */
    private int iceRestartAttempts;
    /**
     * Latest state from onStatusChanged. The delayed watchdog re-reads it, so that recovery is
     * skipped if ICE has since recovered or closed.
     */
    private volatile PeerConnection.IceConnectionState latestIceConnectionState;
    /**
     * Callback of the most recent mute or unmute request. A newer request overwrites it, and it is
     * cleared when the send is refused or throws.
     */
    private MuteUserCallback pendingMuteUserCallback;

    /**
     * Receives events from the signaling client. Each handler updates roomSession first, then
     * posts app notifications to the main thread.
     */
    private final SignalingClient.SignalingCallback signalingCallback = new SignalingClient.SignalingCallback() {
        @Override
        public void onMemberListChanged(List<MemberInfo> memberList) {
            // The member list is stored before the stats sync so that the engine reads the new
            // list size.
            List<MemberInfo> before = roomSession.getMemberList();
            roomSession.setMemberList(memberList);
            syncStatsMemberCount();
            notifyMembersUpdated(before);
        }

        @Override
        public void onJoinRejected(BaseResult result, String channelId) {
            // A null result is reported as INTERNAL_ERROR with a generic message.
            int errorCode = result == null ? ErrorCode.INTERNAL_ERROR.getCode() : result.getResultCode();
            String errorMessage = result == null ? "Join rejected" : result.getMsg();
            Logger.warn("onJoinRejected - %s, code: %s, msg: %s", channelId, errorCode, errorMessage);
            // A retryable failure during the first join becomes a full reconnect, and the app
            // never sees onRejected for it.
            if (retryInitialJoinFailureIfNeeded(errorCode, errorMessage)) {
                return;
            }
            ChannelCallback callback = roomSession.getChannelCallback();
            // An early rejection outside any channel: its callback does not stay the channel's.
            if (channelId == null && roomSession.getChannelState() == ChannelState.CHANNEL_STATE_IDLE) {
                roomSession.setChannelCallback(null);
            }
            ThreadHops.runOnMain(() -> {
                if (callback != null) {
                    callback.onRejected(result);
                }
            });
        }

        @Override
        public void onJoinResponse(Signalingservice.JoinChannelResp resp) {
            Logger.debug("Join channel response received: %s", resp != null);
            // A missing response goes through onConnectFailed. During a reconnect this restarts
            // signaling; otherwise the app gets onConnectFailed.
            if (resp == null) {
                Logger.error("Received null JoinChannelResp in onJoinResponse.");
                onConnectFailed(ErrorCode.JOIN_CHANNEL_FAILED.getCode(), "Join channel response is null");
                return;
            }
            // The stored response and tcpJoinFlag are what onConnectSuccess requires before it
            // marks the channel JOINED.
            roomSession.setJoinResponse(resp);
            roomSession.setTcpJoinFlag(true);
            List<MemberInfo> before = roomSession.getMemberList();
            roomSession.setMemberList(roomSession.toMemberInfoList(resp.getChannelInfo()));
            // A reconnect closed the peer connection: its cached offer is dropped and a new
            // connection makes the offer that the open gate sends. The app hears only who came or
            // went during the outage.
            SignalingClient client = signalingClient;
            boolean rebuildPeerConnection = client != null && client.isReconnecting();
            if (rebuildPeerConnection) {
                resetJoinGate();
                notifyMembersUpdated(before);
            }

            // Open the join gate and send the offer if it was already set.
            SessionDescription localSdp;
            // Swapping under joinGateLock guarantees exactly one sender. Whichever of this handler
            // and onLocalSdpSetSuccess runs second sees the other's side of the gate.
            synchronized (joinGateLock) {
                isTcpReadyForJoin = true;
                localSdp = pendingLocalSdp;
                pendingLocalSdp = null;
            }
            if (localSdp != null) {
                dispatchJoinRoomMessage(localSdp);
            }
            if (rebuildPeerConnection) {
                ThreadHops.runOnBackground(() -> startParallelPeerConnectionInit(client));
            }
        }

        @Override
        public void onJoinFailed(ErrorCode code, String message) {
            notifyChannelError(code, message);
        }

        @Override
        public boolean onTcpSignalingChannelError(ErrorCode code, String message, boolean shouldReconnect) {
            return handleTcpSignalingError(code, message, shouldReconnect);
        }

        @Override
        public void onJoinStateObservation(int state, boolean success, long durationMs) {
            var reportSink = webRTCEngine != null ? webRTCEngine.getReportSink() : null;
            if (reportSink != null) {
                // JOINING maps to the ENTERING report state, and every other state maps to
                // ENTERED. A failed observation is reported as INTERNAL_ERROR.
                int reportState = state == ChannelState.CHANNEL_STATE_JOINING.getValue()
                    ? ReportSink.CHANNEL_STATE_ENTERING
                    : ReportSink.CHANNEL_STATE_ENTERED;
                int errorCode = success ? ErrorCode.SUCCESS.getCode() : ErrorCode.INTERNAL_ERROR.getCode();
                reportSink.reportChannelState(roomSession.getChannelId(), reportState, (int) durationMs, errorCode, -1);
            }
        }

        @Override
        public void onLeft(SignalingClient client) {
            boolean isRejoining;
            synchronized (joinLeaveLock) {
                // tcpJoinFlag is cleared before the stale-client check, so even an ignored
                // callback stops a pending onConnectSuccess from completing the join.
                roomSession.setTcpJoinFlag(false);
                // A leave from a client that has already been replaced, for example one shut down
                // by leaveRoomForRejoin, must not reset the new session.
                if (client != null && signalingClient != client) {
                    Logger.warn("Ignore stale TCP leave callback from old client");
                    return;
                }
                // TCP dropped while the current client is reconnecting and the state is IDLE. The
                // session is kept for the rejoin, and the app only gets onReconnecting.
                isRejoining = signalingClient != null
                    && signalingClient.isReconnecting()
                    && roomSession.getChannelState() == ChannelState.CHANNEL_STATE_IDLE;
                if (!isRejoining) {
                    roomSession.setChannelState(ChannelState.CHANNEL_STATE_IDLE);
                }
                // A null client comes from leaveRoom when no client existed, so there is nothing
                // to detach.
                if (client != null) {
                    signalingClient = null;
                }
            }
            Signalingservice.JoinChannelResp resp = roomSession.getJoinResponse();
            ChannelCallback callback = roomSession.getChannelCallback();
            ThreadHops.runOnMain(() -> {
                if (isRejoining) {
                    Logger.warn("Signaling TCP disconnected during reconnect window, keep room session for rejoin");
                    if (callback != null) {
                        callback.onReconnecting();
                    }
                    return;
                }
                // Notify the application with debug logs
                Logger.info("[LeaveJoinTiming] leave callback received");
                if (callback != null) {
                    callback.onLeft(resp != null ? resp.getChannelId() : null);
                }
                // The file log is closed and the session cleared only after the app has been told.
                // clearChannelCallback keeps the session if a newer join installed another
                // callback.
                closeFileLogTree();
                clearChannelCallback(callback);
            });
        }

        /**
         * The server's answer completes the offer (a failed ICE-restart answer retries the
         * restart); its own offer is answered through the join request.
         */
        @Override
        public void onRemoteSdp(String type, String sdp) {
            WebRTCEngine engine = webRTCEngine;
            if (engine == null) {
                return;
            }
            if ("offer".equals(type)) {
                engine.handleServerOffer(sdp, new WebRTCEngine.SdpCallback() {
                    @Override
                    public void onFailure(String errorMessage) {
                        notifyChannelError(ErrorCode.JOIN_CHANNEL_FAILED, errorMessage);
                    }

                    @Override
                    public void onSuccess(String answer) {
                        SignalingClient client = signalingClient;
                        if (client != null) {
                            client.sendJoinRoom(roomSession.getChannelId(), new SessionDescription(
                                SessionDescription.Type.ANSWER, answer), false, roomSession.getChannelType());
                        }
                    }
                });
                return;
            }
            engine.handleRemoteAnswer(sdp, new WebRTCEngine.SdpCallback() {
                @Override
                public void onFailure(String errorMessage) {
                    if (isIceRecoveryInProgress) {
                        handleIceRestartFailure(errorMessage);
                    } else {
                        onConnectFailed(ErrorCode.JOIN_CHANNEL_FAILED.getCode(), errorMessage);
                    }
                }

                @Override
                public void onSuccess(String ignored) {
                }
            });
        }

        @Override
        public void onRemoteIceCandidate(IceCandidate candidate) {
            WebRTCEngine engine = webRTCEngine;
            if (engine != null) {
                engine.addIceCandidate(candidate);
            }
        }

        @Override
        public void onMuteUsersResult(int code, String message) {
            notifyPendingMuteUserCallback(code == ErrorCode.SUCCESS.getCode(), message);
        }
    };

    /**
     * A null context aborts with only a log entry, and a null config falls back to defaults.
     * Repeated calls replace the config and HTTP client, but create the engine only once.
     */
    public void init(Context context, VodkaConfig config) {
        if (context == null) {
            Logger.error("init failed: context is null");
            return;
        }
        vodkaConfig = config == null ? new VodkaConfig.Builder().build() : config;
        httpClient = new HttpClient(vodkaConfig, getSdkVersion());
        // Falls back to the given context when no application context is available.
        var appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // Trees are planted only when none exist, so calling init again does not duplicate log
        // output.
        if (Logger.getTreeCount() == 0) {
            int nativeLogLevel = VodkaLogLevel.Companion.mapVodkaLogLevelToAndroid(vodkaConfig.getLogLevel());
            try {
                fileLogTree = new FileLogTree(appContext, nativeLogLevel);
                Logger.plant(fileLogTree);
                if (vodkaConfig.isDebug()) {
                    debugLogTree = new FileLogTree.DebugLogTree(nativeLogLevel);
                    Logger.plant(debugLogTree);
                }
            } catch (RuntimeException e) {
                Logger.warn(e, "Failed to initialize file logger");
            }
        }

        Logger.info("Init vodka(%s) with log level: %s", getSdkVersion(), vodkaConfig.getLogLevel());

        if (webRTCEngine == null) {
            try {
                webRTCEngine = new WebRTCEngine(appContext);
                webRTCEngine.setListener(this);
                webRTCEngine.setReportConfig(this);
            } catch (RuntimeException e) {
                Logger.error(e, "Failed to initialize WebRTCEngine");
                webRTCEngine = null;
            }
        }
        // The suppliers are re-set on every init so that the engine always reads the live channel
        // id and account id from this instance.
        if (webRTCEngine != null) {
            webRTCEngine.setChannelIdSupplier(this::getCurrentChannelId);
            webRTCEngine.setSessionIdSupplier(this::getBindAccountId);
        }
    }

    /**
     * Reports the account id and report switches from roomSession, so the engine sees whatever the
     * latest login stored there.
     */
    @Override
    public String getBindAccountId() {
        return roomSession.getBindAccountId();
    }

    @Override
    public boolean isEventReportEnabled() {
        return roomSession.isEventReportEnabled();
    }

    @Override
    public boolean isReportEnabled() {
        return roomSession.isReportEnabled();
    }

    /**
     * Log in with the given accountId and bind the accountId to the session.
     * This must be called before {@link #joinRoom(String, ChannelType, ChannelEnvType, ChannelCallback)}.
     */
    public void login(String accountId, InitCallback callback) {
        // Both checks reply through the main-thread callback, so the app gets no synchronous
        // error.
        if (httpClient == null) {
            Logger.warn("login failed: SDK not initialized");
            notifyInitCallback(callback, ErrorCode.ERROR_NOT_INIT.getCode(), "VodkaSDK not initialized");
            return;
        }
        if (TextUtils.isEmpty(accountId)) {
            Logger.warn("login failed: accountId is empty");
            notifyInitCallback(callback, ErrorCode.INVALID_PARAMETER.getCode(), "accountId is empty");
            return;
        }
        // The HTTP login runs off the main thread. An exception becomes a MAJOR_LOGIN_FAILED
        // result that carries the exception message.
        ThreadHops.runOnBackground(() -> {
            LoginResponseResult response;
            try {
                response = httpClient.login(accountId);
            } catch (RuntimeException e) {
                Logger.error(e, "Major login crashed");
                response = new LoginResponseResult(ErrorCode.MAJOR_LOGIN_FAILED, e.getMessage());
            }
            final LoginResponseResult finalResponse = response;
            // Session and report-sink updates are applied on the main thread. notifyInitCallback
            // then posts the result again to the main thread.
            ThreadHops.runOnMain(() -> {
                // Success needs a non-empty token and signaling IP, because joinRoom builds the
                // signaling client from them. A success code alone is not enough.
                if (finalResponse != null
                    && finalResponse.isSuccess()
                    && finalResponse.data != null
                    && !TextUtils.isEmpty(finalResponse.data.token)
                    && !TextUtils.isEmpty(finalResponse.data.signalingIP)) {
                    var data = finalResponse.data;
                    // Binding the login is what makes roomSession.hasSignalingParams true;
                    // joinRoom refuses to start until then.
                    roomSession.bindLogin(accountId, data);
                    if (webRTCEngine != null) {
                        webRTCEngine.setupReportSink(data.netConfigs, data.token, accountId,
                                vodkaConfig.getRegion(), vodkaConfig.getAppKey(), getSdkVersion(),
                                vodkaConfig.getServerUrl());
                        var sink = webRTCEngine.getReportSink();
                        if (sink != null) {
                            sink.reportLoginResult(finalResponse.responseCode, finalResponse.durationTime);
                        }
                    }
                    // Server net configs replace the log level, file name and size limit chosen at
                    // init.
                    updateFileLogConfig(data.netConfigs);
                    notifyInitCallback(callback, ErrorCode.SUCCESS.getCode(), "Init successful");
                    return;
                }

                // A missing code falls back to MAJOR_LOGIN_FAILED. Only the logged message is
                // sanitized; the app receives the raw message.
                ErrorCode errorCode = finalResponse != null && finalResponse.code != null
                    ? finalResponse.code
                    : ErrorCode.MAJOR_LOGIN_FAILED;
                String errorMessage = finalResponse == null
                    ? "Login response is null"
                    : finalResponse.msg;
                Logger.error("Init failed: %s", LogSanitizer.sanitize(errorMessage));
                notifyInitCallback(callback, errorCode.getCode(), "Init failed: " + errorMessage);
            });
        });
    }

    /**
     * Does nothing when no file logger was planted. Otherwise it applies the server's level, name
     * and size cap to the running tree.
     */
    private void updateFileLogConfig(VodkaNetConfigs configs) {
        if (fileLogTree == null) {
            return;
        }
        int nativeLogLevel = VodkaLogLevel.Companion.mapVodkaLogLevelToAndroid(configs.getLogLevel());
        fileLogTree.setLevel(nativeLogLevel);
        fileLogTree.setName(configs.getLogName());
        fileLogTree.setMaxFileMb(configs.getLogMaxFileMb());
        Logger.debug("File log config: name=%s, max MB=%d, logLevel=%d",
            configs.getLogName(), configs.getLogMaxFileMb(), configs.getLogLevel());
    }

    private void closeFileLogTree() {
        if (fileLogTree != null) {
            fileLogTree.close();
        }
    }

    /**
     * A null callback is skipped. Otherwise delivery is always posted to the main thread, whatever
     * thread called.
     */
    private void notifyInitCallback(InitCallback callback, int code, String message) {
        if (callback != null) {
            ThreadHops.runOnMain(() -> callback.onInitResult(code, message));
        }
    }

    /**
     * Unlike the notify helpers, runs the callback on the calling thread. Callers that need the
     * main thread post inside the callback.
     */
    private void runCompletion(ResultCallback callback, BaseResult result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * Validates its inputs, then swaps in a new signaling client under joinLeaveLock. It then
     * launches the TCP join and the peer-connection setup as two background tasks. All early
     * errors reach the app as onRejected.
     */
    public void joinRoom(String channelId, ChannelType channelType, ChannelEnvType channelEnvType, ChannelCallback callback) {
        // Default to SIMPLE when callers pass null.
        if (channelEnvType == null) {
            channelEnvType = ChannelEnvType.SIMPLE;
        }
        Logger.info("[LeaveJoinTiming] join begin, channelId=%s", channelId);
        Logger.info("Joining room: %s, channelType: %s, channelEnvType: %s", channelId, channelType, channelEnvType);

        // A first join's early rejections reach its own callback, as no other is installed yet.
        if (roomSession.getChannelCallback() == null) {
            roomSession.setChannelCallback(callback);
        }
        // Check if already initialized
        if (httpClient == null || webRTCEngine == null || !webRTCEngine.hasAudioRouteManager()) {
            Logger.error("VodkaSDK is not fully initialized, cannot join room.");
            BaseResult baseResult = new BaseResult(ErrorCode.ERROR_NOT_INIT.getCode(), "VodkaSDK not initialized.");
            // These rejections go through onJoinRejected with a null channel id. ERROR_NOT_INIT
            // and INVALID_PARAMETER are never retryable, so they always reach the app's current
            // callback.
            signalingCallback.onJoinRejected(baseResult, null);
            return;
        }

        // Check channel ID
        if (TextUtils.isEmpty(channelId)) {
            Logger.error("Room ID is empty, cannot join room.");
            BaseResult baseResult = new BaseResult(ErrorCode.INVALID_PARAMETER.getCode(), "Room ID is empty.");
            signalingCallback.onJoinRejected(baseResult, null);
            return;
        }
        // Check signaling params
        if (!roomSession.hasSignalingParams()) {
            Logger.error("Signaling parameters are not set. Please login first before joining a room.");
            BaseResult baseResult = new BaseResult(ErrorCode.ERROR_NOT_INIT.getCode(), "Signaling parameters are not set. Please login first.");
            signalingCallback.onJoinRejected(baseResult, null);
            return;
        }

        // Synchronize signaling start and state update.
        final SignalingClient startingClient;
        synchronized (joinLeaveLock) {
            ChannelState currentChannelState = roomSession.getChannelState();
            // Joining the same channel while JOINING or JOINED is a no-op. The new callback is not
            // installed in that case.
            if (currentChannelState == ChannelState.CHANNEL_STATE_JOINING
                || currentChannelState == ChannelState.CHANNEL_STATE_JOINED) {
                if (TextUtils.equals(channelId, roomSession.getChannelId())) {
                    Logger.info("[LeaveJoinTiming] duplicate join ignored, channelId=%s", channelId);
                    return;
                }
            }

            // A different channel, or a leftover client, is torn down while the lock is held. Both
            // the old session and its callback are cleared without an onLeft.
            if (currentChannelState == ChannelState.CHANNEL_STATE_JOINED
                || currentChannelState == ChannelState.CHANNEL_STATE_JOINING
                || signalingClient != null) {
                Logger.info("[LeaveJoinTiming] auto-leave before join, oldChannelId=%s", roomSession.getChannelId());
                leaveRoomForRejoin();
            }
            // JOINING and the start time are set before the client exists, so a join-state
            // observation or duplicate-join check already sees the new attempt.
            roomSession.setChannelState(ChannelState.CHANNEL_STATE_JOINING);
            // Record JOINING entry time.
            roomSession.setJoinStartTime(SystemClock.elapsedRealtime());
            roomSession.setChannelCallback(callback);
            // Resolve the effective net configs for this channel's env once, up-front,
            // so the signaling client and the WebRTC engine read the same per-env values.
            VodkaNetConfigs netConfigs = prepareNetConfigsForChannelEnv(channelEnvType);
            // Saved as a map for getEffectiveJoinRoomParams, built from the same configs passed to
            // the client below.
            effectiveJoinRoomParams = netConfigs.toConfigValueMap();
            this.signalingClient = new SignalingClient(
                roomSession.getSignalingIp(),
                roomSession.getSignalingPort(),
                roomSession.getToken(),
                netConfigs,
                signalingCallback,
                channelId,
                webRTCEngine.getReportSink()
            );
            roomSession.setChannelId(channelId);
            roomSession.setChannelType(channelType);
            roomSession.setChannelEnvType(channelEnvType);
            // Resets the gate after the new client is installed, so an offer or TCP-ready flag
            // left from the previous attempt cannot leak into this join.
            resetJoinGate();
            startingClient = this.signalingClient;
        }
        // Start signaling
        Objects.requireNonNull(startingClient);
        ThreadHops.runOnBackground(startingClient::start);

        // Parallel peer-connection init: build PC + DataChannel + createOffer while
        // the TCP join runs. The local SDP is cached until TCP is ready.
        ThreadHops.runOnBackground(() -> startParallelPeerConnectionInit(startingClient));
    }

    /**
     * Kicks off PC init + createOffer in parallel with the TCP join.
     */
    private void startParallelPeerConnectionInit(SignalingClient client) {
        // Aborts if a leave or another join replaced the client before this task ran. Otherwise a
        // stale join would build a peer connection.
        if (signalingClient != client) {
            Logger.warn("[JoinTiming] parallel-join: session changed before PC init ran, aborting");
            return;
        }
        var state = roomSession.getChannelState();
        // Goes ahead while JOINING, or while JOINED with the client reconnecting. For example,
        // JOINED without a reconnect aborts, and so does LEAVING.
        if (state != ChannelState.CHANNEL_STATE_JOINING
            && (!client.isReconnecting() || state != ChannelState.CHANNEL_STATE_JOINED)) {
            Logger.warn("[JoinTiming] parallel-join: channel no longer JOINING (state=%s), aborting", state);
            return;
        }
        if (webRTCEngine == null) {
            Logger.warn("[JoinTiming] parallel-join: webRTCEngine is null, skip parallel PC init");
            return;
        }
        Logger.info("[JoinTiming] parallel-join: starting PC init in parallel with TCP");
        // The engine is told whether this is a reconnect before the peer connection, data channel
        // and offer are created in that order.
        webRTCEngine.setReconnecting(client.isReconnecting());
        webRTCEngine.createPeerConnection();
        webRTCEngine.createDataChannel();
        webRTCEngine.createOffer();
    }

    /**
     * Clears the session only if the callback is still the installed one. A newer join's session
     * survives a late leave notification.
     */
    private void clearChannelCallback(ChannelCallback callback) {
        if (callback != null && roomSession.getChannelCallback() == callback) {
            roomSession.clear();
        }
    }

    /**
     * Leaving twice is ignored. Leaving while IDLE only replays onLeft to the stored callback.
     * Otherwise the state becomes LEAVING under the lock, and the client's onLeft detaches it.
     * Engine cleanup and the signaling leave run outside the lock.
     */
    public void leaveRoom() {
        final SignalingClient closingClient;
        final boolean shouldFireOnLeft;
        final ChannelCallback callbackToFire;
        final String channelIdToFire;
        synchronized (joinLeaveLock) {
            ChannelState currentChannelState = roomSession.getChannelState();
            if (currentChannelState == ChannelState.CHANNEL_STATE_LEAVING) {
                Logger.debug("leaveRoom called while leave is already in progress");
                return;
            }
            if (currentChannelState == ChannelState.CHANNEL_STATE_IDLE) {
                // No signaling session is running; only the old channel callback is notified.
                Logger.debug("leaveRoom called but channelState is IDLE, just callback onLeaveChannel");
                closingClient = null;
                shouldFireOnLeft = false;
                callbackToFire = roomSession.getChannelCallback();
                channelIdToFire = roomSession.getChannelId();
            } else {
                Logger.info("[LeaveJoinTiming] leave begin, channelId=%s", roomSession.getChannelId());
                // The client stays attached until its onLeft, which detaches it; a client
                // detached here would make that onLeft look stale and drop the leave.
                closingClient = signalingClient;
                shouldFireOnLeft = true;
                callbackToFire = null;
                channelIdToFire = null;
                roomSession.setChannelState(ChannelState.CHANNEL_STATE_LEAVING);
            }
        }
        if (shouldFireOnLeft) {
            // Must run before the engine cleanup, because it decides between cancelling a pending
            // reconnect and reporting a failed ICE recovery.
            reportPendingConnectFailureOnLeave(closingClient);
            if (webRTCEngine != null) {
                try {
                    webRTCEngine.onChannelLeft();
                } catch (RuntimeException e) {
                    Logger.warn(e, "leaveRoom WebRTC/audio cleanup failed");
                }
            }
            if (closingClient != null) {
                // A normal leave waits for the client's onLeft to reach the app. If the leave call
                // throws, the client is shut down and onLeft is invoked directly so the app is
                // still notified.
                try {
                    closingClient.leave();
                } catch (RuntimeException e) {
                    Logger.warn(e, "leaveRoom signaling failed");
                    closingClient.shutdown("leaveRoom signaling failed");
                    signalingCallback.onLeft(closingClient);
                }
            } else {
                // With no client, onLeft(null) sets the state to IDLE and notifies the app itself.
                signalingCallback.onLeft(null);
            }
            // The mic wish ends with the channel, so a reconnect in the next one does not restore it.
            userMicrophoneEnabled = false;
            isMicrophonePaused = false;
            isSpeakerphonePaused = false;
        } else if (callbackToFire != null) {
            ThreadHops.runOnMain(() -> {
                try {
                    callbackToFire.onLeft(channelIdToFire);
                } finally {
                    closeFileLogTree();
                    clearChannelCallback(callbackToFire);
                }
            });
        } else {
            closeFileLogTree();
        }
    }

    /**
     * Always called from joinRoom while joinLeaveLock is held. It tears the old session down
     * silently, with shutdown instead of leave and no app callback. The state ends as IDLE, ready
     * for the new join to set JOINING.
     */
    private void leaveRoomForRejoin() {
        final SignalingClient closingClient = signalingClient;
        signalingClient = null;
        reportPendingConnectFailureOnLeave(closingClient);
        // Cancels any pending ICE watchdog so that it cannot act on the new session.
        cancelIceDisconnectedRecovery();
        if (webRTCEngine != null) {
            try {
                webRTCEngine.onChannelLeft();
            } catch (RuntimeException e) {
                Logger.warn(e, "leaveRoomForRejoin WebRTC/audio cleanup failed");
            }
        }
        if (closingClient != null) {
            try {
                // If the old client later reports onLeft, that handler ignores it because
                // signalingClient no longer points to it.
                closingClient.shutdown("leaveRoomForRejoin");
            } catch (RuntimeException e) {
                Logger.warn(e, "leaveRoomForRejoin signaling shutdown failed");
            }
        }
        // The mic wish is reset as well, so the next channel does not inherit it.
        userMicrophoneEnabled = false;
        isMicrophonePaused = false;
        isSpeakerphonePaused = false;
        roomSession.clear();
        roomSession.setChannelState(ChannelState.CHANNEL_STATE_IDLE);
        closeFileLogTree();
    }

    /**
     * A reconnecting client only has its pending connect cancelled. Otherwise, if an ICE restart
     * is running, the engine records a failed connection.
     */
    private void reportPendingConnectFailureOnLeave(SignalingClient client) {
        if (client != null) {
            if (client.isReconnecting()) {
                client.cancelPendingConnect();
                return;
            }
            if (webRTCEngine != null && isIceRecoveryInProgress) {
                webRTCEngine.reportConnectFailed();
            }
        }
    }

    /**
     * Cancels the watchdog before closing, so the timeout cannot restart ICE on a peer connection
     * that is already closed.
     */
    private void closePeerConnection() {
        cancelIceDisconnectedRecovery();
        WebRTCEngine engine = webRTCEngine;
        if (engine == null) {
            return;
        }
        engine.closePeerConnectionOnly();
    }

    /**
     * Resets both gate fields in one locked step, so onLocalSdpSetSuccess never sees TCP-ready
     * without a matching cleared offer.
     */
    private void resetJoinGate() {
        synchronized (joinGateLock) {
            isTcpReadyForJoin = false;
            pendingLocalSdp = null;
        }
    }

    /**
     * Sends the local offer right away when TCP is ready for the join,
     * otherwise caches it until the join response arrives.
     */
    @Override
    public void onLocalSdpSetSuccess(SessionDescription localSdp) {
        // An empty offer is reported as a channel error through onJoinFailed, not as a rejection.
        if (localSdp == null || TextUtils.isEmpty(localSdp.description)) {
            signalingCallback.onJoinFailed(ErrorCode.JOIN_CHANNEL_LOCAL_SDP_SET_FAILED,
                "Local SDP is empty after set success");
            return;
        }
        boolean tcpReady;
        // The check and the caching happen together under the gate lock. If onJoinResponse runs
        // just after this, it finds the cached offer.
        synchronized (joinGateLock) {
            tcpReady = isTcpReadyForJoin;
            if (!tcpReady) {
                pendingLocalSdp = localSdp;
            }
        }
        if (tcpReady) {
            Logger.info("[JoinTiming] parallel-join: offer set, TCP was already ready — sending immediately");
            dispatchJoinRoomMessage(localSdp);
            return;
        }
        Logger.info("[JoinTiming] parallel-join: offer set, waiting for TCP");
    }

    /**
     * Reads signalingClient when the task runs, so an offer queued before a leave is dropped, not
     * sent on a closed session.
     */
    private void dispatchJoinRoomMessage(SessionDescription localSdp) {
        ThreadHops.runOnBackground(() -> {
            final SignalingClient startingClient = signalingClient;
            if (startingClient == null) {
                Logger.warn("Signaling client is null, cannot send local SDP");
                return;
            }
            startingClient.sendJoinRoom(
                roomSession.getChannelId(),
                localSdp,
                true,
                roomSession.getChannelType()
            );
        });
    }

    /**
     * SDP set and create failures reach the app as onError through onJoinFailed. They do not
     * trigger a reconnect.
     */
    @Override
    public void onLocalSdpSetFailure(String error) {
        signalingCallback.onJoinFailed(
            ErrorCode.JOIN_CHANNEL_LOCAL_SDP_SET_FAILED,
            "Failed to set local SDP: " + error
        );
    }

    @Override
    public void onLocalSdpCreateFailure(String error) {
        signalingCallback.onJoinFailed(
            ErrorCode.JOIN_CHANNEL_LOCAL_SDP_CREATE_FAILED,
            "Failed to create local SDP: " + error
        );
    }

    /**
     * Candidates go through whichever client is current. Candidates produced after a leave are
     * dropped with a warning.
     */
    @Override
    public void onIceCandidate(IceCandidate candidate) {
        if (candidate == null) {
            Logger.warn("Ignore null local ICE candidate");
            return;
        }
        SignalingClient signalingClient = this.signalingClient;
        if (signalingClient == null) {
            Logger.warn("Signaling client is null, cannot send ICE candidate");
            return;
        }
        signalingClient.sendIceCandidate(candidate);
    }

    /**
     * CONNECTED resets recovery and tries to finish the join, while COMPLETED only resets
     * recovery. FAILED tries an immediate ICE restart before falling back to the terminal
     * handling. DISCONNECTED starts the grace watchdog, and CLOSED is terminal. NEW and CHECKING
     * are only recorded.
     */
    @Override
    public void onStatusChanged(PeerConnection.IceConnectionState iceState) {
        Logger.info("WebRTC status changed: %s", iceState);
        latestIceConnectionState = iceState;
        if (iceState == PeerConnection.IceConnectionState.CONNECTED) {
            onIceConnected();
            onConnectSuccess();
        } else if (iceState == PeerConnection.IceConnectionState.COMPLETED) {
            onIceConnected();
        } else if (iceState == PeerConnection.IceConnectionState.FAILED) {
            if (!startIceRecoveryImmediately()) {
                cancelIceDisconnectedRecovery();
                handleIceTerminalState(iceState);
            }
        } else if (iceState == PeerConnection.IceConnectionState.DISCONNECTED) {
            Logger.debug("ICE DISCONNECTED is transient, schedule recovery watchdog.");
            scheduleIceDisconnectedRecovery(getCurrentIceNetConfigs().getAudioIceDisconnectedGracePeriodMs());
        } else if (iceState == PeerConnection.IceConnectionState.CLOSED) {
            cancelIceDisconnectedRecovery();
            handleIceTerminalState(iceState);
        }
    }

    /**
     * Completes the join once ICE is connected and the TCP join response was received.
     */
    private void onConnectSuccess() {
        // Returns with no effect until the TCP join response has set tcpJoinFlag. The flag is
        // cleared at the end, so a later CONNECTED (for example after an ICE restart) does not
        // repeat the join.
        Signalingservice.JoinChannelResp resp = roomSession.getJoinResponse();
        if (!roomSession.isTcpJoinFlag()) {
            return;
        }
        if (resp == null) {
            Logger.error("Join TCP flag is set but join response is null");
            roomSession.setTcpJoinFlag(false);
            signalingCallback.onJoinFailed(ErrorCode.JOIN_CHANNEL_FAILED, "Join response is null");
            return;
        }
        Logger.info("Joined room successfully, channelId: %s, members: %s", resp.getChannelId(),
            resp.getChannelInfo().getAccountIdsList());
        roomSession.setChannelState(ChannelState.CHANNEL_STATE_JOINED);
        ReportSink reportSink = webRTCEngine != null ? webRTCEngine.getReportSink() : null;
        if (reportSink != null) {
            // Reports the time since joinRoom recorded the JOINING start, using the same
            // elapsed-realtime clock.
            reportSink.reportChannelState(resp.getChannelId(), ReportSink.CHANNEL_STATE_ENTERED,
                roomSession.elapsedSinceJoinStart(SystemClock.elapsedRealtime()));
        }
        if (webRTCEngine != null) {
            boolean isReconnecting = signalingClient != null && signalingClient.isReconnecting();
            boolean microphoneEnabled = userMicrophoneEnabled;
            // On a reconnect the engine rejoins and, if the user wanted the mic on, restores it.
            // The result goes to onReconnectMicrophoneRestoreResult. A first join resets the
            // engine and applies configs instead.
            if (isReconnecting) {
                WebRTCEngine engine = webRTCEngine;
                SignalingClient client = signalingClient;
                VodkaNetConfigs netConfigs = resolveNetConfigsForCurrentChannel();
                WebRTCEngine.MicCallback restoreCallback = null;
                if (microphoneEnabled) {
                    restoreCallback = result -> onReconnectMicrophoneRestoreResult(engine, client, result);
                }
                engine.updateChannelConfig(netConfigs, microphoneEnabled, restoreCallback);
            } else {
                webRTCEngine.resetChannelConfig(resolveNetConfigsForCurrentChannel());
            }
            if (isReconnecting) {
                // After a reconnect, the speaker mute state and the voice receivers saved during
                // the outage are sent again to the new signaling session.
                notifySpeakerMuteStateToSignaling();
                signalingClient.sendVoiceReceivers(roomSession.getVoiceReceiverIds(), roomSession.isVoiceReceiverAll());
            }
        }
        roomSession.setTcpJoinFlag(false);
        SignalingClient client = signalingClient;
        // Only a reconnecting client is told the join completed, and the app that it reconnected.
        boolean reconnected = client != null && client.isReconnecting();
        if (reconnected) {
            signalingClient.onJoinComplete();
        }
        ChannelCallback callback = roomSession.getChannelCallback();
        // A first join's onJoined carries the member list built from the join response, so the
        // app gets the initial members without waiting for a member event.
        ThreadHops.runOnMain(() -> {
            if (callback != null) {
                Logger.info("[LeaveJoinTiming] join complete");
                if (reconnected) {
                    callback.onReconnectResult(new ReconnectResult(ErrorCode.SUCCESS.getCode(), "Reconnect success"));
                } else {
                    callback.onJoined(resp.getChannelId(), roomSession.toMemberInfoList(resp.getChannelInfo()));
                }
            }
        });
    }

    /**
     * Tells the current callback, on the main thread, how the member list changed from before.
     * The callback is captured before the hop, so a later join cannot change who is notified.
     */
    private void notifyMembersUpdated(List<MemberInfo> before) {
        List<MemberInfo> after = roomSession.getMemberList();
        ChannelCallback callback = roomSession.getChannelCallback();
        ThreadHops.runOnMain(() -> {
            if (callback != null) {
                callback.onMembersUpdated(before, after);
            }
        });
    }

    /**
     * During a reconnect, the failure closes the peer connection and restarts signaling without
     * telling the app. Otherwise the current callback gets onConnectFailed.
     */
    private void onConnectFailed(int code, String message) {
        SignalingClient client = signalingClient;
        if (client != null && client.isReconnecting()) {
            closePeerConnection();
            signalingClient.reconnectSignaling();
            return;
        }
        ThreadHops.runOnMain(() -> {
            ChannelCallback callback = roomSession.getChannelCallback();
            if (callback != null) {
                callback.onConnectFailed(code, message);
            }
        });
    }

    /**
     * Reaching CONNECTED or COMPLETED ends any recovery cycle. The restart budget is reset, so the
     * next outage gets the full number of attempts.
     */
    private void onIceConnected() {
        cancelIceDisconnectedRecovery();
        synchronized (iceRecoveryLock) {
            iceRestartAttempts = 0;
            isIceRecoveryInProgress = false;
        }
    }

    /**
     * Retries while a reconnect is already running. It ignores the event unless the state is
     * JOINED, and otherwise starts a full reconnect after moving the state back to JOINING.
     */
    private void handleIceTerminalState(PeerConnection.IceConnectionState iceConnectionState) {
        cancelIceDisconnectedRecovery();
        SignalingClient client = signalingClient;
        if (client == null) {
            Logger.warn("ICE %s unexpectedly but signalingClient is null, skip reconnect.",
                    iceConnectionState);
            return;
        }
        if (client.isReconnecting()) {
            Logger.warn("ICE %s while reconnecting, retrying reconnect.", iceConnectionState);
            closePeerConnection();
            signalingClient.reconnectSignaling();
            return;
        }
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Logger.debug("ICE %s while channel state is %s, skip reconnect.",
                iceConnectionState, roomSession.getChannelState());
            return;
        }
        Logger.warn("ICE %s unexpectedly while joined, triggering reconnect.", iceConnectionState);
        markChannelReconnecting("ICE " + iceConnectionState + " while joined");
        signalingClient.startReconnect();
    }

    /**
     * If a watchdog is still pending, a new request is dropped. Repeated DISCONNECTED events
     * therefore do not push the deadline back.
     */
    private void scheduleIceDisconnectedRecovery(long delayMs) {
        synchronized (iceRecoveryLock) {
            if (iceDisconnectedRecoveryFuture != null && !iceDisconnectedRecoveryFuture.isDone()) {
                return;
            }
            iceDisconnectedRecoveryFuture = ThreadHops.schedule(
                this::onIceDisconnectedRecoveryTimeout,
                delayMs,
                TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Also clears isIceRecoveryInProgress. Any path that cancels the watchdog ends the recovery
     * cycle, even when no future was pending.
     */
    private void cancelIceDisconnectedRecovery() {
        synchronized (iceRecoveryLock) {
            if (iceDisconnectedRecoveryFuture != null) {
                iceDisconnectedRecoveryFuture.cancel(false);
                iceDisconnectedRecoveryFuture = null;
            }
            isIceRecoveryInProgress = false;
        }
    }

    /**
     * Runs after the grace period or a restart timeout. With a maximum of 3, the first three
     * timeouts make restarts 1/3, 2/3 and 3/3, each scheduling a further check. The fourth timeout
     * finds the budget used up and starts a full reconnect.
     */
    private void onIceDisconnectedRecoveryTimeout() {
        synchronized (iceRecoveryLock) {
            // Cleared first so that the reschedule at the end is not blocked by this future, which
            // has already fired.
            iceDisconnectedRecoveryFuture = null;
        }
        if (!shouldRecoverDisconnectedIce()) {
            return;
        }

        // Mark the engine as reconnecting before restarting ICE.
        isIceRecoveryInProgress = true;
        webRTCEngine.onReconnectStart();

        VodkaNetConfigs netConfigs = getCurrentIceNetConfigs();
        int maxRestartAttempts = netConfigs.getAudioIceMaxRestartAttempts();
        int restartAttempt;
        boolean exhausted;
        synchronized (iceRecoveryLock) {
            if (iceRestartAttempts >= maxRestartAttempts) {
                exhausted = true;
                restartAttempt = iceRestartAttempts;
            } else {
                iceRestartAttempts++;
                restartAttempt = iceRestartAttempts;
                exhausted = false;
            }
        }
        if (exhausted) {
            triggerReconnectAfterIceRestartFailure("ICE restart attempts exhausted");
            return;
        }

        Logger.warn("ICE still not connected after grace period, state=%s, starting ICE restart attempt %d/%d",
            latestIceConnectionState, restartAttempt, maxRestartAttempts);
        webRTCEngine.restartIce();
        scheduleIceDisconnectedRecovery(netConfigs.getAudioIceRestartRecoveryTimeoutMs());
    }

    /**
     * Recovery goes ahead only if ICE is still DISCONNECTED, CHECKING or FAILED and the channel is
     * JOINED or has a TCP join response. A current, non-reconnecting client and an engine are also
     * required.
     */
    private boolean shouldRecoverDisconnectedIce() {
        PeerConnection.IceConnectionState iceConnectionState = latestIceConnectionState;
        if (iceConnectionState != PeerConnection.IceConnectionState.DISCONNECTED
                && iceConnectionState != PeerConnection.IceConnectionState.CHECKING
                && iceConnectionState != PeerConnection.IceConnectionState.FAILED) {
            Logger.debug("Skip ICE disconnected recovery, current ICE state is %s", iceConnectionState);
            return false;
        }
        ChannelState channelState = roomSession.getChannelState();
        if (channelState != ChannelState.CHANNEL_STATE_JOINED && !roomSession.isTcpJoinFlag()) {
            Logger.debug("Skip ICE disconnected recovery, channel state is %s, joinedTcpFlag=%s",
                    channelState, roomSession.isTcpJoinFlag());
            return false;
        }
        SignalingClient client = signalingClient;
        if (client == null) {
            Logger.warn("Skip ICE disconnected recovery, signaling client is null");
            return false;
        }
        if (client.isReconnecting()) {
            Logger.debug("Skip ICE disconnected recovery, reconnect is already running");
            return false;
        }
        if (webRTCEngine == null) {
            Logger.warn("Skip ICE disconnected recovery, WebRTCEngine is null");
            return false;
        }
        return true;
    }

    /**
     * A FAILED event skips the grace period and runs the timeout handler at once. It returns false
     * when recovery does not apply, and the caller then treats the state as terminal.
     */
    private boolean startIceRecoveryImmediately() {
        cancelIceDisconnectedRecovery();
        if (!shouldRecoverDisconnectedIce()) {
            return false;
        }
        onIceDisconnectedRecoveryTimeout();
        return true;
    }

    /**
     * Without a client nothing happens. Otherwise the ICE cycle is ended, the state moves from
     * JOINED to JOINING, and the peer connection is closed before the reconnect starts.
     */
    private void triggerReconnectAfterIceRestartFailure(String reason) {
        SignalingClient client = signalingClient;
        if (client == null) {
            Logger.warn("Cannot fallback to full reconnect because signaling client is null, reason=%s", reason);
            return;
        }
        Logger.warn("Triggering full reconnect, reason=%s", reason);
        isIceRecoveryInProgress = false;
        markChannelReconnecting(reason);
        closePeerConnection();
        client.startReconnect();
    }

    @Override
    public void onIceRestartSdpSetSuccess(SessionDescription localSdp) {
        if (localSdp == null || TextUtils.isEmpty(localSdp.description)) {
            handleIceRestartFailure("ICE restart SDP is empty after set success");
            return;
        }
        ThreadHops.runOnBackground(() -> {
            SignalingClient client = signalingClient;
            if (client == null) {
                handleIceRestartFailure("Signaling client is null when sending ICE restart SDP");
                return;
            }
            client.sendIceRestartSdp(localSdp);
        });
    }

    /**
     * The cycle stays marked in progress, and a retry is scheduled after the configured delay. The
     * watchdog checks again and uses up another restart attempt.
     */
    private void handleIceRestartFailure(String reason) {
        Logger.warn("ICE restart failed: %s", LogSanitizer.sanitize(reason));
        cancelIceDisconnectedRecovery();
        isIceRecoveryInProgress = true;
        scheduleIceDisconnectedRecovery(getCurrentIceNetConfigs().getAudioIceRestartFailureRetryDelayMs());
    }

    /**
     * A null code becomes INTERNAL_ERROR. Returns false only when there is no current client. If
     * no reconnect is requested, the error is just logged.
     */
    private boolean handleTcpSignalingError(ErrorCode code, String message, boolean shouldReconnect) {
        if (code == null) {
            code = ErrorCode.INTERNAL_ERROR;
        }
        String sanitizedMessage = LogSanitizer.sanitize(message);
        if (!shouldReconnect) {
            Logger.warn("TCP signaling failed without reconnect request: code=%s, message=%s",
                code, sanitizedMessage);
            return true;
        }
        cancelIceDisconnectedRecovery();
        SignalingClient client = signalingClient;
        if (client == null) {
            Logger.warn("TCP signaling failed but signaling client is null: code=%s, message=%s",
                code, sanitizedMessage);
            return false;
        }
        // A reconnect is already running and owns the peer connection, so it is not closed again
        // here.
        if (client.isReconnecting()) {
            Logger.warn("TCP signaling failed while reconnecting (reconnect already in flight, letting it own the peer connection): code=%s, message=%s",
                code, sanitizedMessage);
            markChannelReconnecting("TCP signaling failed during reconnect");
            return true;
        }
        Logger.warn("TCP signaling failed, triggering reconnect: code=%s, message=%s", code, sanitizedMessage);
        markChannelReconnecting("TCP signaling failed");
        closePeerConnection();
        client.startReconnect();
        return true;
    }

    /**
     * A JOINED channel goes back to JOINING and the app hears that a reconnect starts, so join-only
     * calls refuse to act and onConnectSuccess sets JOINED again once the reconnect is done.
     * Other states stay as they are.
     */
    private void markChannelReconnecting(String reason) {
        if (roomSession.getChannelState() == ChannelState.CHANNEL_STATE_JOINED) {
            Logger.warn("[JoinTiming] %s while channel state is JOINED, forcing JOINING", reason);
            roomSession.setChannelState(ChannelState.CHANNEL_STATE_JOINING);
            ChannelCallback callback = roomSession.getChannelCallback();
            ThreadHops.runOnMain(() -> {
                if (callback != null) {
                    callback.onReconnecting();
                }
            });
        }
    }

    /**
     * The engine factory is set up with the same per-env configs that the signaling client
     * receives in joinRoom.
     */
    private VodkaNetConfigs prepareNetConfigsForChannelEnv(ChannelEnvType channelEnvType) {
        VodkaNetConfigs netConfigs = resolveNetConfigsForChannelEnv(channelEnvType);
        if (webRTCEngine != null) {
            webRTCEngine.initializePeerConnectionFactory(netConfigs);
        }
        return netConfigs;
    }

    private VodkaNetConfigs resolveNetConfigsForCurrentChannel() {
        return resolveNetConfigsForChannelEnv(roomSession.getChannelEnvType());
    }

    /**
     * Copies the session's net configs and applies the per-env override.
     */
    private VodkaNetConfigs resolveNetConfigsForChannelEnv(ChannelEnvType channelEnvType) {
        // Copies the baseline, so the env override never changes the session's stored configs.
        // Joins in different envs each start from the login values.
        VodkaNetConfigs baseline = roomSession.getNetConfigs().copy();
        baseline.applyChannelEnvType(channelEnvType);
        return baseline;
    }

    /**
     * Uses the session's configs when login stored them, then the engine's, then defaults. ICE
     * timers therefore always get some value, even after the session is cleared.
     */
    private VodkaNetConfigs getCurrentIceNetConfigs() {
        if (roomSession.getNetConfigs() != null) {
            return resolveNetConfigsForCurrentChannel();
        }
        if (webRTCEngine != null && webRTCEngine.getNetConfigs() != null) {
            return webRTCEngine.getNetConfigs();
        }
        return new VodkaNetConfigs();
    }

    /**
     * Only a non-reconnecting client in a JOINING channel qualifies, and only with a retryable
     * code. When it does, the peer connection is closed and a full reconnect starts, replacing the
     * rejection.
     */
    private boolean retryInitialJoinFailureIfNeeded(int code, String message) {
        SignalingClient client = signalingClient;
        if (client == null
                || client.isReconnecting()
                || roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINING
                || !isRetryableInitialJoinFailure(code)) {
            return false;
        }
        Logger.warn("Initial join failed, triggering reconnect. resultCode=%d, message=%s",
            code, LogSanitizer.sanitize(message));
        closePeerConnection();
        signalingClient.startReconnect();
        return true;
    }

    /**
     * Every code is retryable except these four. For example, JOIN_CHANNEL_FULL goes to the app as
     * a rejection, and any other server code triggers a reconnect.
     */
    private boolean isRetryableInitialJoinFailure(int code) {
        return code != ErrorCode.INVALID_PARAMETER.getCode()
            && code != ErrorCode.ERROR_NOT_INIT.getCode()
            && code != ErrorCode.JOIN_CHANNEL_FULL.getCode()
            && code != ErrorCode.JOIN_CHANNEL_ALREADY_CONNECTED.getCode();
    }

    /**
     * Returns INVALID_STATE's code, or 0 once pausing has started. The real result arrives through
     * onPaused: after the engine confirms when the mic was active, or at once otherwise.
     */
    public int pauseChannel() {
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Logger.warn("Channel is not connected, cannot pauseChannel");
            BaseResult invalidStateResult = new BaseResult(
                ErrorCode.INVALID_STATE.getCode(),
                "Channel is not connected, cannot pauseChannel"
            );
            notifyPauseResumeResult(ResumeOrPause.PAUSE, invalidStateResult);
            return invalidStateResult.getResultCode();
        }

        boolean micActive = isMicrophoneEnabled();
        if (micActive) {
            isMicrophonePaused = true;
            // isMicrophonePaused is set before the async mute, so a resume issued before the
            // engine answers still knows to re-enable the mic.
            applyMicrophoneStateToPeerConnection(false, result -> notifyPauseResumeResult(ResumeOrPause.PAUSE, result));
        }
        if (isSpeakerphoneOn()) {
            setSpeakerphoneOn(false);
            isSpeakerphonePaused = true;
        }
        if (!micActive) {
            notifyPauseResumeResult(ResumeOrPause.PAUSE, new BaseResult());
        }

        return ErrorCode.SUCCESS.getCode();
    }

    /**
     * Returns INVALID_STATE's code or 0, like pauseChannel. When the mic was paused, the speaker
     * is restored only after the engine answers, so onResumed reflects both changes.
     */
    public int resumeChannel() {
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Logger.warn("Channel is not connected, cannot resumeChannel");
            BaseResult invalidStateResult = new BaseResult(
                ErrorCode.INVALID_STATE.getCode(),
                "Channel is not connected, cannot resumeChannel"
            );
            notifyPauseResumeResult(ResumeOrPause.RESUME, invalidStateResult);
            return invalidStateResult.getResultCode();
        }

        boolean resumeMic = isMicrophonePaused;
        if (resumeMic) {
            isMicrophonePaused = false;
            applyMicrophoneStateToPeerConnection(true, result -> {
                if (isSpeakerphonePaused) {
                    setSpeakerphoneOn(true);
                    isSpeakerphonePaused = false;
                }
                notifyPauseResumeResult(ResumeOrPause.RESUME, result);
            });
        }
        // With no mic to resume, the speaker is restored at once and success is reported right
        // away.
        if (!resumeMic && isSpeakerphonePaused) {
            setSpeakerphoneOn(true);
            isSpeakerphonePaused = false;
        }
        if (!resumeMic) {
            notifyPauseResumeResult(ResumeOrPause.RESUME, new BaseResult());
        }

        return ErrorCode.SUCCESS.getCode();
    }

    /**
     * The wish is recorded while JOINED or reconnecting, so a reconnect can restore it. It is
     * applied to the engine only while JOINED.
     */
    public void micControl(boolean isOn) {
        Logger.debug("VodkaSdk MicControl: microphone enable=%s", isOn);
        if (roomSession.getChannelState() == ChannelState.CHANNEL_STATE_JOINED || isReconnectInProgress()) {
            userMicrophoneEnabled = isOn;
        }
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Logger.warn("Channel is not connected, cannot micControl to %s", isOn);
            return;
        }

        Logger.debug("Set microphone enabled: %b", isOn);
        applyMicrophoneStateToPeerConnection(isOn, null);
    }

    /**
     * Drops results that belong to a replaced engine or client, or that arrive after the state
     * left JOINED. On failure, signaling is told the mic is off and the app gets onError.
     */
    private void onReconnectMicrophoneRestoreResult(WebRTCEngine sourceEngine,
                                                    SignalingClient sourceClient,
                                                    WebRTCEngine.EngineResult result) {
        if (webRTCEngine != sourceEngine
            || signalingClient != sourceClient
            || roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Logger.debug("Ignore stale microphone restore result after reconnect");
            return;
        }

        if (result != null && result.isSuccess()) {
            isMicrophonePaused = false;
            notifyMicrophoneStateToSignaling(true);
            return;
        }

        notifyMicrophoneStateToSignaling(false);
        notifyChannelError(
            result == null ? ErrorCode.INTERNAL_ERROR.getCode() : result.getCode(),
            "Failed to restore microphone after reconnect: "
                + (result == null ? "Unknown microphone restore failure" : result.getMessage())
        );
    }

    // SDK Info Functions
    public String getSdkVersion() {
        return "0.5.4";
    }

    public boolean isMicTouchDetectorSupported() {
        try {
            // UnsatisfiedLinkError is caught as well, so a missing native library counts as
            // unsupported instead of crashing.
            return PeerConnectionFactory.isMicTouchDetectorSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.warn(e, "Failed to query Mic Touch Detector support");
            return false;
        }
    }

    /**
     * Both getters ask the engine and return false when there is no engine.
     */
    public boolean isSpeakerphoneOn() {
        return webRTCEngine != null && !webRTCEngine.isSpeakerMuted();
    }

    public boolean isMicrophoneEnabled() {
        return webRTCEngine != null && webRTCEngine.isConnectedWithMic();
    }

    /**
     * Requires JOINED; otherwise the callback gets INVALID_STATE. Signaling is told the new mic
     * state before the engine switches, and the engine's result is turned into a BaseResult for
     * the callback.
     */
    private void applyMicrophoneStateToPeerConnection(boolean enable, ResultCallback callback) {
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Logger.warn("Channel is not connected, skip micControl to %s", enable);
            runCompletion(callback, new BaseResult(
                ErrorCode.INVALID_STATE.getCode(),
                "Channel is not connected, skip micControl"
            ));
            return;
        }

        notifyMicrophoneStateToSignaling(enable);

        if (webRTCEngine != null) {
            if (callback == null) {
                webRTCEngine.setMicEnabled(enable, null);
                return;
            }
            webRTCEngine.setMicEnabled(enable, result ->
                runCompletion(
                    callback,
                    new BaseResult(result.getCode(), result.getMessage())
                )
            );
            return;
        } else {
            Logger.warn("WebRTCEngine is null, cannot change microphone state");
            if (callback != null) {
                runCompletion(callback, new BaseResult(
                    ErrorCode.INTERNAL_ERROR.getCode(),
                    "WebRTCEngine is null, cannot change microphone state"
                ));
            }
        }
    }

    /**
     * The engine and signaling both get the inverse of enable as a mute flag. A signaling failure
     * is logged and does not undo the local change.
     */
    public void setSpeakerphoneOn(boolean enable) {
        Logger.debug("Set speakerphone on: %b", enable);
        if (webRTCEngine != null) {
            // 通过引擎设置SDK外放状态（本地静音）
            webRTCEngine.muteSpeaker(!enable);
        }
        SignalingClient signalingClient = this.signalingClient;
        if (signalingClient != null) {
            try {
                signalingClient.setSpeakerMuteState(!enable);
            } catch (RuntimeException e) {
                Logger.warn(e, "Failed to send speaker mute state");
            }
        }
    }

    /**
     * While reconnecting, the receivers are only stored, and onConnectSuccess sends them after the
     * rejoin. While JOINED, targets dropped from the list are first sent speaking=false. For
     * example, [a,b] changed to [b] sends false for a.
     */
    public void setVoiceReceivers(List<String> accountIds, boolean isAll) {
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            if (isReconnectInProgress()) {
                roomSession.setVoiceReceivers(accountIds, isAll);
                Logger.info("Channel is reconnecting, defer setVoiceReceivers until rejoining completes");
                return;
            }
            Logger.warn("Channel is not connected, cannot setVoiceReceivers");
            return;
        }

        Logger.debug("setVoiceReceivers() called with: userIds = [" + accountIds + "], isAll = [" + isAll + "]");

        SignalingClient signalingClient = this.signalingClient;
        if (signalingClient == null) {
            Logger.warn("Signaling client is null, cannot setVoiceReceivers");
            return;
        }
        List<String> previousActiveAccountIds = roomSession.getSpeakingTargetIds();
        roomSession.setVoiceReceivers(accountIds, isAll);
        if (webRTCEngine != null && webRTCEngine.isSpeakerActive()) {
            List<String> staleAccountIds = new ArrayList<>(previousActiveAccountIds);
            staleAccountIds.removeAll(roomSession.getSpeakingTargetIds());
            if (!staleAccountIds.isEmpty()) {
                signalingClient.sendSpeaking(false, staleAccountIds);
            }
        }
        signalingClient.sendVoiceReceivers(accountIds, isAll);
    }

    /**
     * Dropped with a warning unless JOINED with a client. Send failures are logged and not
     * reported to the caller.
     */
    public void reportUser(List<String> accountIds) {
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Logger.warn("Channel is not connected, cannot reportUser");
            return;
        }
        SignalingClient signalingClient = this.signalingClient;
        if (signalingClient == null) {
            Logger.warn("Signaling client is null, cannot reportUser");
            return;
        }
        try {
            signalingClient.reportUsers(accountIds);
        } catch (RuntimeException e) {
            Logger.warn(e, "Failed to report user");
        }
    }

    /**
     * Metrics from the engine are dropped without a client. Send failures are only logged.
     */
    @Override
    public void reportMetrics(float penTouchDurationSec, float statDurationSec, float finishedDurationSec, float waitPenTouchDurationSec) {
        SignalingClient signalingClient = this.signalingClient;
        if (signalingClient == null) {
            return;
        }
        try {
            signalingClient.reportMetrics(penTouchDurationSec, statDurationSec, finishedDurationSec, waitPenTouchDurationSec);
        } catch (RuntimeException e) {
            Logger.warn(e, "Failed to report metrics");
        }
    }

    public void setReleaseMicWhenMute(boolean enable) {
        // Only logs the call.
        Logger.debug("setReleaseMicWhenMute: %s", enable);
    }

    /**
     * Out-of-range gains are rejected before reaching the engine. Without an engine the call has
     * no effect.
     */
    public void setPlayVolume(float gain) {
        if (isInvalidVolumeGain(gain)) {
            Logger.warn("Invalid play volume: %s", gain);
            return;
        }
        if (webRTCEngine != null) {
            // 设置播放音量增益（控制远端播放音量）
            // value 范围：0.0 - MAX_VOLUME_GAIN
            webRTCEngine.setRemoteVolume(gain);
        }
    }

    public void setUserVolume(String accountId, float gain) {
        // An empty account id or an invalid gain is rejected with a warning, and nothing is
        // applied.
        if (TextUtils.isEmpty(accountId)) {
            Logger.warn("Invalid user volume target: userId is empty");
            return;
        }
        if (isInvalidVolumeGain(gain)) {
            Logger.warn("Invalid user volume for %s: %s", accountId, gain);
            return;
        }
        if (webRTCEngine != null) {
            // 设置指定用户的播放音量增益
            webRTCEngine.setUserVolume(accountId, gain);
        }
    }

    /**
     * Rejects NaN, infinities, negatives and values above MAX_VOLUME_GAIN. So 0.0 and 10.0 pass,
     * and -0.1 fails.
     */
    private static boolean isInvalidVolumeGain(float gain) {
        return Float.isNaN(gain)
            || Float.isInfinite(gain)
            || gain < 0f
            || gain > MAX_VOLUME_GAIN;
    }

    /**
     * Looks up the callback at call time, so a pause result goes to whatever callback is current
     * when the engine answers.
     */
    private void notifyPauseResumeResult(ResumeOrPause action, BaseResult result) {
        ChannelCallback callback = roomSession.getChannelCallback();
        if (callback != null) {
            ThreadHops.runOnMain(() -> {
                if (action == ResumeOrPause.PAUSE) {
                    callback.onPaused(result);
                } else {
                    callback.onResumed(result);
                }
            });
        }
    }

    /**
     * A null code is reported as INTERNAL_ERROR.
     */
    private void notifyChannelError(ErrorCode code, String message) {
        notifyChannelError((code == null ? ErrorCode.INTERNAL_ERROR : code).getCode(), message);
    }

    private void notifyChannelError(int code, String message) {
        ChannelCallback callback = roomSession.getChannelCallback();
        if (callback != null) {
            ThreadHops.runOnMain(() -> callback.onError(code, message));
        }
    }

    /**
     * Turning the mic off also sends speaking-stop to the app and to signaling, so listeners are
     * not left showing the user as speaking.
     */
    private void notifyMicrophoneStateToSignaling(boolean enable) {
        SignalingClient signalingClient = this.signalingClient;
        if (signalingClient != null) {
            try {
                signalingClient.setMicState(enable);
            } catch (RuntimeException e) {
                Logger.warn(e, "Failed to send microphone state");
            }
            if (!enable) {
                onSpeakingStop();
                onSignalingSpeakingStop();
            }
        }
    }

    /**
     * Sends the engine's actual speaker mute state, not a requested one. It is used after a
     * reconnect to resync the new signaling session.
     */
    private void notifySpeakerMuteStateToSignaling() {
        SignalingClient signalingClient = this.signalingClient;
        if (signalingClient == null || webRTCEngine == null) {
            return;
        }
        try {
            signalingClient.setSpeakerMuteState(webRTCEngine.isSpeakerMuted());
        } catch (RuntimeException e) {
            Logger.warn(e, "Failed to send speaker mute state");
        }
    }

    /**
     * Speaking start and stop are addressed to the current speaking targets held in roomSession.
     */
    @Override
    public void onSignalingSpeakingStart() {
        SignalingClient signalingClient = this.signalingClient;
        if (signalingClient != null) {
            signalingClient.sendSpeaking(true, roomSession.getSpeakingTargetIds());
        }
    }

    @Override
    public void onSignalingSpeakingStop() {
        SignalingClient signalingClient = this.signalingClient;
        if (signalingClient != null) {
            signalingClient.sendSpeaking(false, roomSession.getSpeakingTargetIds());
        }
    }

    /**
     * Engine speaking events are passed to the app's current callback on the main thread.
     */
    @Override
    public void onSpeakingStart() {
        ChannelCallback callback = roomSession.getChannelCallback();
        if (callback != null) {
            ThreadHops.runOnMain(() -> callback.onSpeakingStart());
        }
    }

    @Override
    public void onSpeakingStop() {
        ChannelCallback callback = roomSession.getChannelCallback();
        if (callback != null) {
            ThreadHops.runOnMain(() -> callback.onSpeakingStop());
        }
    }

    /**
     * Fails fast through the callback unless JOINED with a client. The callback is stored before
     * sending and cleared again if the client refuses the request or throws.
     */
    public void muteUser(List<String> accountIds, boolean mute, final MuteUserCallback callback) {
        // 检查当前频道是否已连接
        if (roomSession.getChannelState() != ChannelState.CHANNEL_STATE_JOINED) {
            Logger.warn("Channel is not connected, cannot mute/unmute users");
            notifyMuteUserCallback(callback, false, "Channel is not connected");
            return;
        }

        // 检查信令客户端是否存在
        SignalingClient signalingClient = this.signalingClient;
        if (signalingClient == null) {
            Logger.warn("Signaling client is null, cannot mute/unmute users");
            notifyMuteUserCallback(callback, false, "Signaling client is unavailable");
            return;
        }

        // 调用 signalingClient 发送 MuteUsers 消息到 Signaling Server
        try {
            pendingMuteUserCallback = callback;
            boolean accepted = mute
                ? signalingClient.muteUsers(accountIds)
                : signalingClient.unmuteUsers(accountIds);
            if (!accepted) {
                pendingMuteUserCallback = null;
                notifyMuteUserCallback(callback, false, "Failed to send mute request");
            }
        } catch (RuntimeException e) {
            pendingMuteUserCallback = null;
            Logger.warn(e, "Failed to send mute/unmute request");
            notifyMuteUserCallback(callback, false, "Failed to send mute request");
        }
    }

    /**
     * The boolean is passed through as the success flag of onResult, always on the main thread.
     */
    private void notifyMuteUserCallback(MuteUserCallback callback, boolean success, String msg) {
        if (callback != null) {
            ThreadHops.runOnMain(() -> callback.onResult(success, msg));
        }
    }

    /**
     * Takes and clears the stored callback in one step, so a mute result is delivered at most
     * once.
     */
    private void notifyPendingMuteUserCallback(boolean success, String msg) {
        MuteUserCallback callback = pendingMuteUserCallback;
        pendingMuteUserCallback = null;
        notifyMuteUserCallback(callback, success, msg);
    }

    /**
     * Both PCM dump queries return false when there is no engine.
     */
    public boolean isPcmDumpEnable() {
        return webRTCEngine != null && webRTCEngine.isDumpConfigured();
    }

    public boolean isPcmDumpFilesExist() {
        return webRTCEngine != null && webRTCEngine.hasPcmDumpFiles();
    }

    /**
     * Returns false without an engine; otherwise returns the engine's result.
     */
    public boolean deletePcmDumpFiles() {
        if (webRTCEngine == null) {
            Logger.warn("WebRTCEngine is null, cannot delete PCM dump files");
            return false;
        }
        return webRTCEngine.deletePcmDumpFiles();
    }

    public boolean cancelPcmDumpUploadFiles() {
        if (webRTCEngine == null) {
            Logger.warn("WebRTCEngine is null, cannot cancel PCM dump upload");
            return false;
        }
        return webRTCEngine.cancelDump();
    }

    /**
     * Upload PCM dump files to the configured report server.
     */
    public boolean uploadPcmDumpFiles(EngineCallback callback) {
        // The report URL is checked first, so an empty URL fails even with an engine. Failures are
        // also sent to the callback on the main thread. On success the engine's return value is
        // passed back.
        String reportUrl = roomSession.getReportUrl();
        if (TextUtils.isEmpty(reportUrl)) {
            Logger.warn("getReportUrls empty");
            notifyPcmDumpUploadStatus(callback, EngineCallback.UploadStatus.FAILED, "Report URL is empty");
            return false;
        }
        if (webRTCEngine == null) {
            Logger.warn("WebRTCEngine is null, cannot upload PCM dump files");
            notifyPcmDumpUploadStatus(callback, EngineCallback.UploadStatus.FAILED, "VodkaSDK not initialized");
            return false;
        }
        return webRTCEngine.startDump(
            roomSession.getToken(),
            reportUrl,
            roomSession.getBindAccountId(),
            callback
        );
    }

    /**
     * A null callback is ignored. Status updates are always posted to the main thread.
     */
    private void notifyPcmDumpUploadStatus(EngineCallback callback, EngineCallback.UploadStatus status, String message) {
        if (callback == null) {
            return;
        }
        ThreadHops.runOnMain(() -> callback.onUploadStatus(status, message));
    }

    public boolean dumpThreadStates(String reason) {
        return VodkaNativeDiagnostics.dumpThreads(reason);
    }

    /**
     * SDK runtime info comes first, then the engine's payload on a new line when the payload is
     * not empty.
     */
    public String getAlgorithmInfo() {
        if (webRTCEngine != null) {
            String sdkInfo = buildSdkRuntimeInfo();
            String enginePayloadInfo = webRTCEngine.getAlgorithmInfo();
            if (TextUtils.isEmpty(enginePayloadInfo)) {
                return sdkInfo;
            }
            return sdkInfo + "\n" + enginePayloadInfo;
        }
        return "VodkaSDK not initialized.";
    }

    private String buildSdkRuntimeInfo() {
        // Prefers the session's configs, then the engine's. With neither, only the log level from
        // VodkaConfig is shown.
        VodkaNetConfigs netConfigs = roomSession.getNetConfigs();
        if (netConfigs == null && webRTCEngine != null) {
            netConfigs = webRTCEngine.getNetConfigs();
        }
        // The server IP is passed through LogSanitizer before it is added, because this text may
        // be logged or shown.
        StringBuilder builder = new StringBuilder()
            .append("=== Vodka SDK Info ===\n")
            .append("Mic Enabled: ").append(isMicrophoneEnabled()).append('\n')
            .append("Speaker On: ").append(isSpeakerphoneOn()).append('\n')
            .append("Channel ID: ").append(valueOrEmpty(roomSession.getChannelId())).append('\n')
            .append("SDK Version: ").append(getSdkVersion()).append('\n')
            .append("PCM Dump Enabled: ").append(isPcmDumpEnable()).append('\n')
            .append("PCM Dump Exist: ").append(isPcmDumpFilesExist()).append('\n')
            .append("Voice Server IP: ").append(LogSanitizer.sanitize(valueOrEmpty(getVoiceServerIp()))).append('\n')
            .append("Voice Server Port: ").append(getVoiceServerPort()).append('\n')
            .append("Report Enabled: ").append(roomSession.isReportEnabled()).append('\n');
        if (netConfigs != null) {
            builder
                .append("Report Config Enabled: ").append(netConfigs.isReportEnable()).append('\n')
                .append("Report Address Configured: ").append(!netConfigs.getReportAddresses().isEmpty()).append('\n')
                .append("Event Report Enabled: ").append(netConfigs.isEventReportEnable()).append('\n')
                .append("Event Report Address Configured: ").append(!netConfigs.getEventReportAddresses().isEmpty()).append('\n')
                .append("Event Report Interval: ").append(netConfigs.getEventReportInternal()).append(" ms\n")
                .append("Log Level: ").append(formatVodkaLogLevel(netConfigs.getLogLevel()))
                .append(" (").append(netConfigs.getLogLevel()).append(")\n")
                .append("Log File: ").append(netConfigs.getLogName()).append(".log\n")
                .append("Log Max File MB: ").append(netConfigs.getLogMaxFileMb()).append('\n');
        } else {
            int logLevel = getConfig().getLogLevel();
            builder
                .append("Log Level: ")
                .append(formatVodkaLogLevel(logLevel))
                .append(" (")
                .append(VodkaLogLevel.Companion.normalize(logLevel))
                .append(")\n");
        }
        builder.append('\n');
        return builder.toString();
    }

    /**
     * Returns zeros without an engine. The constructor receives the received bytes first and the
     * sent bytes second.
     */
    public TrafficStats getAverageTrafficStats() {
        if (webRTCEngine == null) {
            return new TrafficStats(0, 0);
        }
        return new TrafficStats(webRTCEngine.getReceivedBytes(), webRTCEngine.getSentBytes());
    }

    public List<String> getCurrentMemberIds() {
        return roomSession.getMemberIds();
    }

    public List<MemberInfo> getCurrentMemberList() {
        return roomSession.getMemberList();
    }

    public String getCurrentChannelId() {
        return roomSession.getChannelId();
    }

    /**
     * Effective net configs that were applied on the most recent {@link #joinRoom} call,
     * after applying the per-channel-env override. Empty before the first {@code joinRoom}.
     */
    public Map<String, String> getEffectiveJoinRoomParams() {
        return effectiveJoinRoomParams;
    }

    public String getVoiceServerIp() {
        if (webRTCEngine != null) {
            return webRTCEngine.getRemoteIp();
        }
        return null;
    }

    public int getVoiceServerPort() {
        if (webRTCEngine != null) {
            return webRTCEngine.getRemotePort();
        }
        return 0;
    }

    /**
     * Builds and keeps default settings when init has not run, so callers such as
     * buildSdkRuntimeInfo never see null.
     */
    public VodkaConfig getConfig() {
        if (vodkaConfig == null) {
            vodkaConfig = new VodkaConfig.Builder().build();
        }
        return vodkaConfig;
    }

    /**
     * Reads signalingClient once, so a concurrent leave cannot turn the field null between the
     * check and the call.
     */
    private boolean isReconnectInProgress() {
        SignalingClient client = signalingClient;
        return client != null && client.isReconnecting();
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Normalizes the level first. Any value that matches none of the known levels is shown as
     * Warning.
     */
    private static String formatVodkaLogLevel(int logLevel) {
        int normalized = VodkaLogLevel.Companion.normalize(logLevel);
        if (normalized == VodkaLogLevel.Fatal.getValue()) {
            return "Fatal";
        }
        if (normalized == VodkaLogLevel.Error.getValue()) {
            return "Error";
        }
        if (normalized == VodkaLogLevel.Warning.getValue()) {
            return "Warning";
        }
        if (normalized == VodkaLogLevel.Info.getValue()) {
            return "Info";
        }
        if (normalized == VodkaLogLevel.Debug.getValue()) {
            return "Debug";
        }
        if (normalized == VodkaLogLevel.Verbose.getValue()) {
            return "Verbose";
        }
        return "Warning";
    }

    /**
     * Called after each member list update, passing the current member count to the engine.
     */
    private void syncStatsMemberCount() {
        if (webRTCEngine != null) {
            webRTCEngine.setStatsMemberCount(roomSession.getMemberList().size());
        }
    }

    @Override
    public void onAddRemoteStream(MediaStream stream) {
    }

    @Override
    public void onRemoveRemoteStream() {
    }

    /**
     * Completion hook for mic and pause/resume operations. runCompletion invokes it on the calling
     * thread.
     */
    private interface ResultCallback {
        void onResult(BaseResult result);
    }

    /**
     * Tells notifyPauseResumeResult whether to call onPaused or onResumed.
     */
    private enum ResumeOrPause {
        PAUSE,
        RESUME
    }
}
