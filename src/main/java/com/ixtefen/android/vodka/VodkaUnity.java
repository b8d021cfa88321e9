/*
 * Bridges a Unity game to the VodkaSDK voice singleton. Static entry points configure and log in,
 * join or leave a channel, control the microphone, speaker and volumes, report users and expose
 * diagnostics, and every asynchronous outcome is serialized to JSON and sent with UnitySendMessage
 * to the VodkaHandler object under a MsgType name. Configure must run first because it captures
 * the Unity activity that JoinChannel, MicControl and the log reader need, and it resets member
 * tracking for the logged-in account. After the first join success, a main-looper Handler polls
 * the SDK member list every second and diffs it against knownMemberIds to emit join and leave
 * events, while memberPlatforms remembers each member's uppercase platform. Leaving, a join
 * failure or a channel-left callback stops polling and clears that state, keeping only the
 * caller's own id.
 */
package com.ixtefen.android.vodka;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixtefen.android.vodka.EngineCallback.UploadStatus;
import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VoiceAccountInfo;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.MemberEventType;
import com.ixtefen.android.vodka.model.unity.MsgType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.unity3d.player.UnityPlayer;

import logging.Logger;
import util.MicrophoneUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@Keep
public class VodkaUnity {
    /**
     * Set only by Configure from UnityPlayer.currentActivity and null until then; methods that
     * need a Context check it and return early when it is null.
     */
    public static Activity gameActivity;
    private static final boolean LOG_UNITY_PAYLOADS = false;
    private static final boolean LOG_MEMBER_EVENTS = false;
    /**
     * Unity GameObject that receives every message; the method name is a MsgType constant name, or
     * the literal "OnPcmDumpUploadStatus".
     */
    private static final String SDK_UNITY_OBJECT_NAME = "VodkaHandler";
    /**
     * Prebuilt payload shared by the speaking start and stop events, so those frequent callbacks
     * skip Gson entirely.
     */
    private static final String EMPTY_SUCCESS_RESULT_JSON = "{\"message\":\"\",\"resultCode\":0}";
    /**
     * Starting size of each per-thread JSON builder; obtainJsonBuilder discards builders that have
     * grown past the retained maximum instead of keeping them alive.
     */
    private static final int JSON_BUILDER_INITIAL_CAPACITY = 256;
    private static final int MAX_RETAINED_JSON_BUILDER_CAPACITY = 4096;
    private static final Gson GSON = new Gson();

    /**
     * Logged-in account id, never null ("" when Configure gets null); it stays in knownMemberIds
     * so the poll never reports it joining or leaving, and join batches skip it.
     */
    private static String currentAccountId = "";
    /**
     * True between startMemberSync and stopMemberSync; it blocks a second poll loop and tells an
     * already queued run to exit.
     */
    private static boolean memberSyncRunning;
    /**
     * Bound to the main looper, so every poll and its Unity messages run on the main thread.
     */
    private static final Handler memberSyncHandler = new Handler(Looper.getMainLooper());
    /**
     * Ids already reported to Unity as present, plus the caller's own id, in insertion order; each
     * poll diffs the SDK list against this set.
     */
    private static final Set<String> knownMemberIds = new LinkedHashSet<String>();
    /**
     * Scratch set reused by each poll to hold the SDK's current ids; it is emptied again in a
     * finally block.
     */
    private static final Set<String> currentMemberIdBuffer = new LinkedHashSet<String>();
    /**
     * Maps a member id to its uppercase platform; it is filled from detail joins and onMemberJoin
     * and read by GetCurrentMemberInfos and by join events that carry no platform.
     */
    private static final Map<String, String> memberPlatforms = new LinkedHashMap<String, String>();
    /**
     * One reusable builder per thread; a builder from obtainJsonBuilder is valid only until the
     * next obtain on the same thread, so each send method turns it into a String before building
     * another payload.
     */
    private static final ThreadLocal<StringBuilder> jsonBuilder = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder(JSON_BUILDER_INITIAL_CAPACITY);
        }
    };

    /**
     * 检查权限并加入频道
     *
     * @param channelID 频道ID
     */
    public static void CheckAndJoinChannel(String channelID) {
        // Without Configure's activity there is no permission to check; JoinChannel reports it.
        if (gameActivity == null) {
            JoinChannel(channelID);
            return;
        }
        // 检查录音权限
        int permission = ContextCompat.checkSelfPermission(gameActivity, Manifest.permission.RECORD_AUDIO);
        // When permission is missing the request is shown and the method returns without joining;
        // it does not retry, so the join only happens on a later call once permission is granted.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // 如果没有权限，请求权限
            ActivityCompat.requestPermissions(
                    gameActivity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    VodkaUnity.PERMISSION_REQUEST_CODE);
            return;
        }
        // 有权限，直接加入频道
        JoinChannel(channelID);
    }

    /**
     * 配置并登录VodkaSDK
     * 初始化SDK并自动登录
     *
     * @param appKey     应用密钥
     * @param appId      应用ID
     * @param accountId  账号ID
     * @param vodkaConfig Vodka 配置
     */
    public static void Configure(
            String appKey,
            String appId,
            String accountId,
            VodkaConfig vodkaConfig) {
        // Captured here for later use by JoinChannel, MicControl and GetSdkLogContent.
        gameActivity = UnityPlayer.currentActivity;
        if (gameActivity == null) {
            Logger.error("VodkaUnity.init: gameActivity is null");
            // A missing activity is reported through the same OnConfigResult message the login
            // callback uses, so Unity waits on one message either way.
            sendToGame(MsgType.OnConfigResult, new BaseResult(ErrorCode.INTERNAL_ERROR.getCode(), "Game activity is null"));
            return;
        }

        // Cache AccountId; the app key is masked in the log
        Logger.info("VodkaUnity Configure: appKey=%s, accountId=%s", isNullOrEmpty(appKey) ? appKey : "***", accountId);
        // A null id is stored as ""; the reset then drops members from any earlier session and
        // re-adds only this id as known.
        currentAccountId = (accountId != null) ? accountId : "";
        resetKnownMembers();

        // Initialize Vodka SDK
        VodkaSDK.getInstance().init(gameActivity, vodkaConfig);

        // Auto login
        VodkaSDK.getInstance()
                .login(
                        accountId,
                        (resultCode, message) -> {
                            sendToGame(MsgType.OnConfigResult, new BaseResult(resultCode, message));
                        });
    }

    // Permission request code
    public static final int PERMISSION_REQUEST_CODE = 198;

    public static void LeaveChannel() {
        Logger.debug("VodkaUnity LeaveChannel");
        // Polling stops and member state is cleared before the leave request, so no later poll can
        // emit member events for this channel.
        stopMemberSync();
        VodkaSDK.getInstance().leaveRoom();
    }

    /**
     * 暂停频道
     */
    public static int pauseChannel() {
        Logger.debug("VodkaUnity pauseChannel");
        // Returns the SDK's code unchanged; the final outcome arrives later through
        // onChannelPauseResult as OnChannelPauseResult, and resumeChannel below works the same
        // way.
        return VodkaSDK.getInstance().pauseChannel();
    }

    /**
     * 恢复频道
     */
    public static int resumeChannel() {
        Logger.debug("VodkaUnity resumeChannel");
        return VodkaSDK.getInstance().resumeChannel();
    }

    public static void JoinChannel(String channelID) {
        // Env type 0 selects SIMPLE.
        JoinChannel(channelID, 0);
    }

    /**
     * channelEnvType 1 selects COMPLEX and any other value selects SIMPLE, for both the log text
     * and the SDK call; the room type is always SFU.
     */
    public static void JoinChannel(String channelID, int channelEnvType) {
        Activity activity = gameActivity;
        if (activity == null) {
            Logger.error("VodkaUnity JoinChannel: gameActivity is null, please call Configure first");
            sendToGame(MsgType.OnJoinResult, new BaseResult(ErrorCode.INTERNAL_ERROR.getCode(), "Game activity is null, please call Configure first"));
            return;
        }
        Logger.info(
                "VodkaUnity JoinChannel: microphone usable=%s, channelEnvType=%s",
                MicrophoneUtils.isMicrophoneUsable(activity),
                channelEnvTypeName(channelEnvType));

        // A new callback is built per join, so joinNotified separates the first success of this
        // join from later ones.
        ChannelCallback channelCallback =
                new ChannelCallback() {
                    private boolean joinNotified;

                    @Override
                    public void onMemberEvent(String accountId, MemberEventType memberEventType) {
                        // Joins are reported by onMemberJoin and by the poll instead, so
                        // forwarding JOIN here would report them twice.
                        if (memberEventType == null || memberEventType == MemberEventType.JOIN) {
                            return;
                        }
                        // Only LEAVE removes the id from the tracked set and map, so the next poll
                        // will not report it leaving again, and only LEAVE carries the current
                        // channel id; other event types go out with "" and leave state unchanged.
                        String channelId = "";
                        if (memberEventType == MemberEventType.LEAVE) {
                            getKnownMemberIds().remove(accountId);
                            getMemberPlatforms().remove(accountId);
                            channelId = getChannelId();
                        }
                        // Platform is null, so the member row omits it.
                        forwardMemberEvent(channelId, accountId, null, memberEventType.getValue());
                    }

                    @Override
                    public void onJoinSuccess(String channelId, List<String> memberIds) {
                        handleJoinSuccess(channelId, memberIds);
                    }

                    @Override
                    public void onJoinSuccessDetail(String channelId, List<VoiceAccountInfo> voiceInfos) {
                        handleJoinSuccessDetail(channelId, voiceInfos);
                    }

                    @Override
                    public void onLeaveChannel(String channelId) {
                        // Stops polling and resets member state before telling Unity the channel
                        // was left.
                        endMemberSync();
                        forwardToGame(MsgType.OnLeaveChannel, channelId);
                    }

                    @Override
                    public void onJoinFailed(int code, String message) {
                        // A failed join also stops polling and resets member state before the
                        // failure is forwarded as OnJoinResult.
                        endMemberSync();
                        forwardToGame(MsgType.OnJoinResult, new BaseResult(code, message));
                    }

                    @Override
                    public void onKickoff(int code, String message) {
                        forwardToGame(MsgType.OnKickoff, new BaseResult(code, message));
                    }

                    @Override
                    public void onError(int code, String message) {
                        Logger.error("VodkaUnity Error occurred: %s, message: %s", code, message);
                        forwardToGame(MsgType.OnChannelError, new BaseResult(code, message));
                    }

                    @Override
                    public void onSpeakingStart() {
                        // Sends the fixed empty success payload.
                        forwardJsonToGame(MsgType.OnSpeakingStart, EMPTY_SUCCESS_RESULT_JSON);
                    }

                    @Override
                    public void onSpeakingStop() {
                        forwardJsonToGame(MsgType.OnSpeakingStop, EMPTY_SUCCESS_RESULT_JSON);
                    }

                    @Override
                    public void onReconnectResult(ReconnectResult result) {
                        forwardToGame(MsgType.OnReconnectResult, result);
                    }

                    @Override
                    public void onStartReconnect() {
                        forwardToGame(MsgType.OnStartReconnect, new BaseResult(ErrorCode.SUCCESS.getCode(), "Start Reconnect"));
                    }

                    @Override
                    public void onChannelResumeResult(BaseResult result) {
                        forwardToGame(MsgType.OnChannelResumeResult, result);
                    }

                    @Override
                    public void onChannelPauseResult(BaseResult result) {
                        forwardToGame(MsgType.OnChannelPauseResult, result);
                    }

                    @Override
                    public void onMemberJoin(String memberId, String platform) {
                        forwardMemberJoin(memberId, platform);
                    }

                    // ==================== Helper Methods ====================

                    private void handleJoinSuccess(String channelId, List<String> memberIds) {
                        // The first success sends the full OnJoinResult and starts the one-second
                        // poll; later successes on this callback only emit per-member join events
                        // with self skipped, e.g. a second call with [me, A] yields one
                        // OnMemberChange for A.
                        if (!joinNotified) {
                            joinNotified = true;
                            forwardJoinSuccess(channelId, memberIds);
                            beginMemberSync();
                            return;
                        }
                        forwardMemberJoins(memberIds);
                    }

                    // Same first-or-later split as handleJoinSuccess, but members carry platforms
                    // from VoiceAccountInfo, which are recorded in memberPlatforms.
                    private void handleJoinSuccessDetail(String channelId, List<VoiceAccountInfo> voiceInfos) {
                        if (!joinNotified) {
                            joinNotified = true;
                            forwardJoinSuccessDetail(channelId, voiceInfos);
                            beginMemberSync();
                            return;
                        }
                        forwardMemberJoinDetails(voiceInfos);
                    }
                };
        VodkaSDK.getInstance()
                .joinRoom(channelID, ChannelType.SFU, channelEnvTypeValue(channelEnvType), channelCallback);
    }

    public static void MuteOther(boolean muteFlag, String[] accountIDs) {
        Logger.debug("VodkaUnity MuteUser: mute=%s, userIds=%s", muteFlag, Arrays.toString(accountIDs));
        // The same wrapped list goes to the SDK and is echoed back in the OnMuteUserResult
        // payload.
        List<String> accountList = Arrays.asList(accountIDs);
        VodkaSDK.getInstance()
                .muteUser(
                        accountList,
                        muteFlag,
                        (success, message) -> {
                            sendMuteUserResultToUnity(success, message, muteFlag, accountList);
                        });
    }

    public static void SetVoiceReceivers(boolean isAllReceive, String[] accountIDs) {
        Logger.debug("VodkaUnity setReceivers: isAll=%s, userIds=%s", isAllReceive, Arrays.toString(accountIDs));
        List<String> accountList = Arrays.asList(accountIDs);
        // Both values pass straight to the SDK; no result is sent to Unity.
        VodkaSDK.getInstance().setVoiceReceivers(accountList, isAllReceive);
    }

    /**
     * Only enabling checks RECORD_AUDIO; disabling proceeds without it. A missing permission
     * requests it and returns without changing the microphone or sending anything to Unity.
     */
    public static void MicControl(boolean enable) {
        Activity activity = gameActivity;
        if (activity == null) {
            Logger.error("VodkaUnity MicControl: gameActivity is null, please call Configure first");
            return;
        }

        // Check permission
        if (enable) {
            int permission = ContextCompat.checkSelfPermission(gameActivity, Manifest.permission.RECORD_AUDIO);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        gameActivity,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        PERMISSION_REQUEST_CODE);
                Logger.error("VodkaUnity MicControl: RECORD_AUDIO permission not granted, requested permission");
                return;
            }
        }

        // Logging usability before and the SDK state after shows whether micControl took effect.
        Logger.info(
                "VodkaUnity MicControl: microphone usable=%s, enable=%s",
                MicrophoneUtils.isMicrophoneUsable(gameActivity),
                enable);
        VodkaSDK.getInstance().micControl(enable);
        Logger.info(
                "VodkaUnity MicControl: sdk microphone enabled=%s",
                VodkaSDK.getInstance().isMicrophoneEnabled());
    }

    public static boolean isMicrophoneEnabled() {
        boolean enabled = VodkaSDK.getInstance().isMicrophoneEnabled();
        Logger.debug("VodkaUnity isMicrophoneEnabled: %s", enabled);
        return enabled;
    }

    public static boolean isSpeakerphoneOn() {
        boolean isOn = VodkaSDK.getInstance().isSpeakerphoneOn();
        Logger.debug("VodkaUnity isSpeakerphoneOn: %s", isOn);
        return isOn;
    }

    public static void SpeakerControl(boolean enable) {
        Logger.debug("VodkaUnity SpeakerControl: enable=%s", enable);
        VodkaSDK.getInstance().setSpeakerphoneOn(enable);
    }

    public static void SetUserVolume(String accountId, float volumePercent) {
        Logger.debug(
                "VodkaUnity setUserVolume: userId=%s, volume=%s", accountId, volumePercent);

        // 检查参数是否为空
        if (accountId == null || accountId.isEmpty()) {
            Logger.error("VodkaUnity setUserVolume: userId is null or empty, skipping call");
            return;
        }

        VodkaSDK.getInstance().setUserVolume(accountId, volumePercent);
    }

    public static void SetPlayVolume(float volumePercent) {
        Logger.debug("VodkaUnity setPlayVolume: volume=%s", volumePercent);
        VodkaSDK.getInstance().setPlayVolume(volumePercent);
    }

    public static void SetReleaseMicWhenMute(boolean enable) {
        Logger.debug("VodkaUnity SetReleaseMicWhenMute: enabled=%s", enable);
        VodkaSDK.getInstance().setReleaseMicWhenMute(enable);
    }

    /**
     * 上报举报
     *
     * @param userIds 用户 ID 列表
     */
    public static void ReportUser(String[] userIds) {
        Logger.debug("VodkaUnity ReportUser: userIds=%s", Arrays.toString(userIds));
        VodkaSDK.getInstance().reportUser(Arrays.asList(userIds));
    }

    public static void Report(String accountID) {
        Logger.debug("VodkaUnity Report: userId=%s", accountID);
        // Wraps the single id in a one-element list so it goes through the same reportUser path as
        // ReportUser.
        List<String> userIds = new ArrayList<String>();
        userIds.add(accountID);
        VodkaSDK.getInstance().reportUser(userIds);
    }

    /**
     * 上传 PCM dump 文件
     *
     * @return true 或 false，仅表示 Unity 桥接层是否成功提交请求；上传最终结果由 OnPcmDumpUploadStatus 回调通知
     */
    public static boolean uploadPcmDumpFiles() {
        // A false result only means the upload did not start; the final state arrives through the
        // listener as OnPcmDumpUploadStatus. An exception instead sends FAILED with its message
        // right away and returns false.
        try {
            boolean submitted = VodkaSDK.getInstance().uploadPcmDumpFiles(new PcmDumpUploadListener() {
                @Override
                public void onUploadStatus(UploadStatus status, String message) {
                    forwardPcmDumpUploadStatus(status, message);
                }
            });
            if (!submitted) {
                Logger.warn("VodkaUnity uploadPcmDumpFiles did not start; waiting for SDK status callback");
            }
            return submitted;
        } catch (Exception e) {
            Logger.exception(e, "VodkaUnity uploadPcmDumpFiles failed");
            sendPcmDumpUploadStatusToUnity(UploadStatus.FAILED, e.getMessage());
            return false;
        }
    }

    /**
     * 查找指定算法信息
     *
     * @return 算法信息
     */
    public static String GetAlgorithmInfo() {
        // Builds multi-line text with bridge-side state first and the SDK's own text after; an
        // empty SDK string becomes a hint line, and any exception returns "Error: " plus its
        // message instead of throwing.
        try {
            VodkaSDK vodkaSdk = VodkaSDK.getInstance();
            StringBuilder builder = new StringBuilder();
            builder.append("=== Vodka Algorithm Info ===\n");
            builder.append("Mic Enabled: ").append(vodkaSdk.isMicrophoneEnabled()).append("\n");
            builder.append("Speaker On: ").append(vodkaSdk.isSpeakerphoneOn()).append("\n");
            builder.append("Channel ID: ").append(getCurrentChannelId()).append("\n");
            builder.append("SDK Version: ").append(GetSdkVersion()).append("\n");
            builder.append("PCM Dump Enabled: ").append(vodkaSdk.isPcmDumpEnable()).append("\n");
            builder.append("PCM Dump Exist: ").append(vodkaSdk.isPcmDumpFilesExist()).append("\n");
            builder.append("Voice Server IP: ").append(vodkaSdk.getVoiceServerIp()).append("\n");
            builder.append("Voice Server Port: ").append(vodkaSdk.getVoiceServerPort()).append("\n");
            builder.append("\n=== SDK Algorithm Info ===\n");

            String sdkAlgorithmInfo = vodkaSdk.getAlgorithmInfo();
            if (sdkAlgorithmInfo == null || sdkAlgorithmInfo.isEmpty()) {
                builder.append("Algorithm info is empty. Please call after SDK init/join.");
            } else {
                builder.append(sdkAlgorithmInfo);
            }

            String result = builder.toString();
            Logger.info("VodkaUnity GetAlgorithmInfo: %s", result);
            return result;
        } catch (Exception e) {
            Logger.exception(e, "VodkaUnity GetAlgorithmInfo failed");
            return "Error: " + e.getMessage();
        }
    }

    /**
     * 获取 SDK 日志内容
     *
     * @param tailLines 读取最后多少行
     * @return 日志内容
     */
    public static String GetSdkLogContent(int tailLines) {
        try {
            if (gameActivity == null) return "gameActivity is null";

            // The external files directory is searched first, then internal storage, and the first
            // match wins.
            File extDir = gameActivity.getExternalFilesDir(null);
            File filesDir = gameActivity.getFilesDir();

            // 递归搜索所有目录中的 vodka_sdk.log
            File logFile = findFileRecursive(extDir, "vodka_sdk.log");
            if (logFile == null) logFile = findFileRecursive(filesDir, "vodka_sdk.log");

            // When no log exists, a listing of both directory trees is returned instead of log
            // text.
            if (logFile == null) {
                // 调试信息：列出整个目录树
                StringBuilder debug = new StringBuilder();
                debug.append("No vodka_sdk.log found\n\n");
                debug.append("Timber.treeCount: ").append(Logger.treeCount()).append("\n");
                debug.append("== externalFilesDir ==\n");
                listAllFiles(extDir, debug, "  ");
                debug.append("\n== filesDir ==\n");
                listAllFiles(filesDir, debug, "  ");
                return debug.toString();
            }

            // 读取最后 N 行 (用 LinkedList 做 ring buffer)
            LinkedList<String> lastLines = new LinkedList<>();
            BufferedReader reader = new BufferedReader(new FileReader(logFile));
            String line;
            while ((line = reader.readLine()) != null) {
                lastLines.add(line);
                if (lastLines.size() > tailLines) {
                    lastLines.removeFirst();
                }
            }
            reader.close();

            StringBuilder result = new StringBuilder();
            // The size is whole KB by integer division, so 1500 bytes shows as 1 KB.
            result.append(logFile.getName()).append(" (").append(logFile.length() / 1024).append(" KB)\n\n");
            for (String tailLine : lastLines) {
                result.append(tailLine).append("\n");
            }
            return result.toString();
        } catch (Exception e) {
            // Any read failure comes back as text rather than an exception.
            return "Failed to read SDK log: " + e.getMessage();
        }
    }

    /**
     * Dump current thread states for diagnosis.
     *
     * @param reason reason text
     * @return true when dumped successfully
     */
    public static boolean dumpThreadStates(String reason) {
        // A null reason is passed to the SDK and the log as "".
        String safeReason = reason == null ? "" : reason;
        try {
            boolean dumped = VodkaSDK.getInstance().dumpThreadStates(safeReason);
            Logger.info("VodkaUnity dumpThreadStates: dumped=%s, reason=%s", dumped, safeReason);
            return dumped;
        } catch (Exception e) {
            Logger.exception(e, "VodkaUnity dumpThreadStates failed: reason=%s", safeReason);
            return false;
        }
    }

    /**
     * Returns ids joined by newlines with null or empty ids skipped, e.g. ["a", "", "b"] gives
     * "a\nb"; no members or an exception gives "".
     */
    public static String GetCurrentMemberIds() {
        try {
            List<String> memberIds = VodkaSDK.getInstance().getCurrentMemberIds();
            if (memberIds == null || memberIds.isEmpty()) {
                Logger.info("VodkaUnity GetCurrentMemberIds: empty");
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (String memberId : memberIds) {
                if (isNullOrEmpty(memberId)) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(memberId);
            }
            Logger.info("VodkaUnity GetCurrentMemberIds: %s", builder.toString().replace('\n', ','));
            return builder.toString();
        } catch (Exception e) {
            Logger.exception(e, "VodkaUnity GetCurrentMemberIds failed");
        }
        return "";
    }

    /**
     * Each row is id, tab, platform from memberPlatforms ("" when unknown), e.g. "a\tX\nb\t"; rows
     * are newline-separated and empty ids are skipped.
     */
    public static String GetCurrentMemberInfos() {
        try {
            List<String> memberIds = VodkaSDK.getInstance().getCurrentMemberIds();
            if (memberIds == null || memberIds.isEmpty()) {
                Logger.info("VodkaUnity GetCurrentMemberInfos: empty");
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (String memberId : memberIds) {
                if (isNullOrEmpty(memberId)) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                String platform = memberPlatforms.get(memberId);
                builder.append(memberId).append('\t').append(platform == null ? "" : platform);
            }
            Logger.info("VodkaUnity GetCurrentMemberInfos: %s", builder.toString().replace('\n', ','));
            return builder.toString();
        } catch (Exception e) {
            Logger.exception(e, "VodkaUnity GetCurrentMemberInfos failed");
        }
        return "";
    }

    /**
     * 获取实际入房参数（debug 调试用）
     *
     * @return 入房参数数组
     */
    public static String[] GetEffectiveJoinRoomParams() {
        // Flattens the map into alternating key and value entries, so {k1=v1, k2=v2} gives [k1,
        // v1, k2, v2]; the order follows the map's iteration, and an empty map or a failure gives
        // an empty array.
        try {
            Map<String, String> params = VodkaSDK.getInstance().getEffectiveJoinRoomParams();
            if (params == null || params.isEmpty()) {
                return new String[0];
            }

            String[] result = new String[params.size() * 2];
            int index = 0;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                result[index++] = entry.getKey();
                result[index++] = entry.getValue();
            }
            return result;
        } catch (Exception e) {
            Logger.exception(e, "VodkaUnity GetEffectiveJoinRoomParams failed");
            return new String[0];
        }
    }

    /**
     * 取消 PCM dump 文件上传
     */
    public static boolean cancelPcmDumpUploadFiles() {
        // Like the other PCM dump wrappers below, an SDK exception is logged and reported as false
        // rather than thrown to Unity.
        try {
            return VodkaSDK.getInstance().cancelPcmDumpUploadFiles();
        } catch (Exception e) {
            Logger.exception(e, "VodkaUnity cancelPcmDumpUploadFiles failed");
            return false;
        }
    }

    /**
     * 删除 PCM dump 文件
     *
     * @return 是否删除成功
     */
    public static boolean deletePcmDumpFiles() {
        try {
            return VodkaSDK.getInstance().deletePcmDumpFiles();
        } catch (Exception e) {
            Logger.exception(e, "VodkaUnity deletePcmDumpFiles failed");
            return false;
        }
    }

    public static boolean isPcmDumpEnabled() {
        try {
            return VodkaSDK.getInstance().isPcmDumpEnable();
        } catch (Exception e) {
            Logger.exception(e, "VodkaUnity isPcmDumpEnabled failed");
            return false;
        }
    }

    public static boolean isPcmDumpFilesExist() {
        try {
            return VodkaSDK.getInstance().isPcmDumpFilesExist();
        } catch (Exception e) {
            Logger.exception(e, "VodkaUnity isPcmDumpFilesExist failed");
            return false;
        }
    }

    // ==================== SDK Version & Connection Info ====================

    public static Object getAverageTrafficStats() {
        try {
            // The SDK's object is returned as is; a failure gives null.
            return VodkaSDK.getInstance().getAverageTrafficStats();
        } catch (Exception e) {
            Logger.exception(e, "VodkaUnity getAverageTrafficStats failed");
            return null;
        }
    }

    /**
     * 直接获取语音接入点 IP
     *
     * @return 语音服务器 IP 地址
     */
    public static String GetVoiceServerIp() {
        try {
            // A failure returns null without logging, while GetVoiceServerPort below has no catch
            // and lets exceptions propagate.
            return VodkaSDK.getInstance().getVoiceServerIp();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取与语音服务器建立的 socket 连接端口
     *
     * @return 语音服务器端口号
     */
    public static int GetVoiceServerPort() {
        return VodkaSDK.getInstance().getVoiceServerPort();
    }

    /**
     * Gets the current SDK version (Vodka voice engine version).
     *
     * @return SDK version string
     */
    public static String GetSdkVersion() {
        String version = VodkaSDK.getInstance().getSdkVersion();
        // A null SDK version becomes "".
        return version != null ? version : "";
    }

    // ==================== Internal Helpers ====================

    static Set<String> getKnownMemberIds() {
        // These package-private accessors and forwarders give the anonymous ChannelCallback in
        // JoinChannel its path to shared state and send helpers without adding logic; the returned
        // set and map are the live collections.
        return knownMemberIds;
    }

    static String getChannelId() {
        return getCurrentChannelId();
    }

    static Map<String, String> getMemberPlatforms() {
        return memberPlatforms;
    }

    static void forwardJoinSuccessDetail(String channelId, List<VoiceAccountInfo> detailInfos) {
        sendJoinSuccessDetailToUnity(channelId, detailInfos);
    }

    static void forwardJoinSuccess(String channelId, List<String> memberIds) {
        sendJoinSuccessToUnity(channelId, memberIds);
    }

    static void forwardMemberJoinDetails(List<VoiceAccountInfo> voiceInfos) {
        sendMemberJoinDetailsToUnity(voiceInfos);
    }

    static void forwardMemberEvent(String channelId, String accountId, String platform, int memberEventValue) {
        sendMemberEventToUnity(channelId, accountId, platform, memberEventValue);
    }

    static void forwardMemberJoin(String accountId, String platform) {
        sendMemberJoinToUnity(accountId, platform);
    }

    static void forwardMemberJoins(List<String> memberIds) {
        sendMemberJoinsToUnity(memberIds);
    }

    static void forwardToGame(MsgType type, Object model) {
        sendToGame(type, model);
    }

    static void forwardJsonToGame(MsgType type, String payloadJson) {
        sendJsonToGame(type, payloadJson);
    }

    static void forwardPcmDumpUploadStatus(UploadStatus status, String message) {
        sendPcmDumpUploadStatusToUnity(status, message);
    }

    static void beginMemberSync() {
        startMemberSync();
    }

    static void endMemberSync() {
        stopMemberSync();
    }

    static Handler getMemberSyncHandler() {
        return memberSyncHandler;
    }

    static boolean isMemberSyncRunning() {
        return memberSyncRunning;
    }

    static void runMemberSync() {
        syncCurrentMembersToUnity();
    }

    private static void resetKnownMembers() {
        // Clears both collections but re-adds the caller's own id, so self stays known and is
        // never diffed as a join or leave.
        knownMemberIds.clear();
        memberPlatforms.clear();
        rememberMemberId(currentAccountId);
    }

    private static void rememberMemberId(String accountId) {
        // Null or empty ids are never tracked.
        if (!isNullOrEmpty(accountId)) {
            knownMemberIds.add(accountId);
        }
    }

    private static void rememberMemberPlatform(String accountId, String platform) {
        // Only non-empty platforms are stored, uppercased with Locale.ROOT so the result does not
        // depend on device locale, e.g. "abc" becomes "ABC".
        if (!isNullOrEmpty(accountId) && !isNullOrEmpty(platform)) {
            memberPlatforms.put(accountId, normalizePlatform(platform));
        }
    }

    private static String normalizePlatform(String platform) {
        // Returns null for empty input, so member rows omit the platform field.
        if (isNullOrEmpty(platform)) {
            return null;
        }
        return platform.toUpperCase(Locale.ROOT);
    }

    private static String getCurrentChannelId() {
        String channelId = VodkaSDK.getInstance().getCurrentChannelId();
        // A null SDK channel id becomes "".
        return channelId != null ? channelId : "";
    }

    private static void startMemberSync() {
        // Calling this again while running does nothing, so repeated join successes cannot stack
        // poll loops; the first poll runs after 1000 ms.
        if (memberSyncRunning) {
            return;
        }
        memberSyncRunning = true;
        // Removing before posting keeps at most one pending run.
        memberSyncHandler.removeCallbacks(memberSyncRunnable);
        memberSyncHandler.postDelayed(memberSyncRunnable, 1000L);
    }

    private static void stopMemberSync() {
        // Clears the flag, drops any pending run and resets member tracking, in that order.
        memberSyncRunning = false;
        memberSyncHandler.removeCallbacks(memberSyncRunnable);
        resetKnownMembers();
    }

    private static final Runnable memberSyncRunnable =
            new Runnable() {
                @Override
                public void run() {
                    // A run still queued after stopMemberSync sees the cleared flag and exits
                    // without reposting itself.
                    if (!memberSyncRunning) {
                        return;
                    }
                    runMemberSync();
                    // The next poll is scheduled 1000 ms after this one finishes, not at a fixed
                    // rate.
                    memberSyncHandler.postDelayed(this, 1000L);
                }
            };

    private static void syncCurrentMembersToUnity() {
        try {
            List<String> currentMembers =
                    VodkaSDK.getInstance().getCurrentMemberIds();
            // A null list skips this round and leaves state unchanged, while an empty list reports
            // every known member except self as left.
            if (currentMembers == null) {
                return;
            }

            Set<String> currentSet = currentMemberIdBuffer;
            currentSet.clear();
            // Example: with known {me, A, B}, current [me, A, C] sends a join for C with no
            // platform, and the loop below sends a leave for B.
            for (String member : currentMembers) {
                if (!isNullOrEmpty(member)) {
                    currentSet.add(member);
                    if (!knownMemberIds.contains(member)) {
                        sendMemberJoinToUnity(member, null);
                    }
                }
            }

            Iterator<String> iterator = knownMemberIds.iterator();
            while (iterator.hasNext()) {
                String member = iterator.next();
                // Self is never reported as leaving, and ids still present are kept.
                if (member.equals(currentAccountId) || currentSet.contains(member)) {
                    continue;
                }
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the set.
                iterator.remove();
                memberPlatforms.remove(member);
                sendMemberLeaveToUnity(member);
            }
        } catch (Exception e) {
            Logger.exception(e, "VodkaUnity syncCurrentMembersToUnity failed");
        } finally {
            // The finally block empties the buffer even after an exception, so it holds no ids
            // between polls.
            currentMemberIdBuffer.clear();
        }
    }

    /**
     * Opens the join payload, which the caller closes with "]}", e.g.
     * {"resultCode":0,"message":"","channelInfo":{"channelID":"c1"},"members":[ ... ]}.
     */
    private static void appendJoinResultPrefix(StringBuilder builder, String channelId) {
        builder
                .append("{\"resultCode\":")
                .append(ErrorCode.SUCCESS.getCode())
                .append(",\"message\":\"\",\"channelInfo\":{\"channelID\":");
        appendJsonString(builder, nonNullString(channelId));
        builder.append("},\"members\":[");
    }

    /**
     * Emits {"memberID":"a","platform":"X"}, dropping the platform key when it is null or empty; a
     * null id becomes "".
     */
    private static void appendUnityMemberRow(StringBuilder builder, String accountId, String platform) {
        builder.append("{\"memberID\":");
        appendJsonString(builder, nonNullString(accountId));
        if (!isNullOrEmpty(platform)) {
            builder.append(",\"platform\":");
            appendJsonString(builder, platform);
        }
        builder.append('}');
    }

    /**
     * Reuses this thread's builder after clearing it and only grows it on demand, e.g. capacity
     * 256 with 368 required grows to at least 368.
     */
    private static StringBuilder obtainJsonBuilder(int requiredCapacity) {
        ThreadLocal<StringBuilder> local = jsonBuilder;
        StringBuilder builder = local.get();
        // A builder grown past 4096 chars is replaced instead of reused, e.g. capacity 5000 with
        // 128 required gets a new builder of 256.
        if (builder.capacity() > MAX_RETAINED_JSON_BUILDER_CAPACITY) {
            builder = new StringBuilder(Math.max(JSON_BUILDER_INITIAL_CAPACITY, requiredCapacity));
            local.set(builder);
            return builder;
        }

        builder.setLength(0);
        if (builder.capacity() < requiredCapacity) {
            builder.ensureCapacity(requiredCapacity);
        }
        return builder;
    }

    private static String nonNullString(String value) {
        return value != null ? value : "";
    }

    private static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static ChannelEnvType channelEnvTypeValue(int value) {
        // Value 1 maps to COMPLEX and every other value, including negatives, to SIMPLE;
        // channelEnvTypeName below mirrors this mapping for logs.
        if (value == 1) {
            return ChannelEnvType.COMPLEX;
        }
        return ChannelEnvType.SIMPLE;
    }

    private static String channelEnvTypeName(int value) {
        if (value == 1) {
            return "COMPLEX";
        }
        return "SIMPLE";
    }

    private static void appendJsonString(StringBuilder builder, String value) {
        if (value == null) {
            builder.append("null");
            return;
        }

        builder.append('"');
        for (int index = 0, length = value.length(); index < length; index++) {
            char ch = value.charAt(index);
            switch (ch) {
                case '"':
                    builder.append("\\\"");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\b':
                    builder.append("\\b");
                    break;
                case '\f':
                    builder.append("\\f");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (ch <= 0x1F) {
                        builder.append("\\u");
                        String hex = Integer.toHexString(ch);
                        for (int i = hex.length(); i < 4; i++) {
                            builder.append('0');
                        }
                        builder.append(hex);
                    } else {
                        builder.append(ch);
                    }
                    break;
            }
        }
        builder.append('"');
    }

    private static void sendJsonToUnity(String vodkaMsgName, String modelJson) {
        // Delivers the payload string to the named method on the VodkaHandler GameObject.
        UnityPlayer.UnitySendMessage(SDK_UNITY_OBJECT_NAME, vodkaMsgName, modelJson);
    }

    private static void sendToUnity(String vodkaMsgName, Object model) {
        // Serializes the model with the shared Gson instance, so the JSON keys follow its fields
        // or their @SerializedName values.
        sendJsonToUnity(vodkaMsgName, GSON.toJson(model));
    }

    private static void sendToGame(MsgType vodkaMsg, Object model) {
        // The enum constant's name becomes the Unity method name, so renaming a MsgType constant
        // changes which method receives it.
        sendToUnity(vodkaMsg.name(), model);
    }

    private static void sendJsonToGame(MsgType vodkaMsg, String payloadJson) {
        sendJsonToUnity(vodkaMsg.name(), payloadJson);
    }

    private static void sendJoinSuccessDetailToUnity(String channelId, List<VoiceAccountInfo> voiceInfos) {
        // Capacity is estimated at 128 plus 80 chars per member, e.g. 3 members give 368. Each
        // member is recorded as known with its platform while its row is written, and a null info
        // yields a row with an empty id and no platform.
        int capacity = 128 + (voiceInfos != null ? voiceInfos.size() : 0) * 80;
        StringBuilder builder = obtainJsonBuilder(capacity);
        appendJoinResultPrefix(builder, channelId);
        if (voiceInfos != null) {
            boolean first = true;
            for (VoiceAccountInfo info : voiceInfos) {
                String accountId = info != null ? nonNullString(info.getAccountId()) : "";
                String platform = info != null ? normalizePlatform(info.getPlatform()) : null;
                rememberMemberId(accountId);
                rememberMemberPlatform(accountId, platform);
                if (!first) {
                    builder.append(',');
                }
                appendUnityMemberRow(builder, accountId, platform);
                first = false;
            }
        }
        builder.append("]}");
        sendJsonToGame(MsgType.OnJoinResult, builder.toString());
    }

    private static void sendJoinSuccessToUnity(String channelId, List<String> memberIds) {
        // Plain ids carry no platform, so it is looked up in memberPlatforms and omitted when
        // absent; capacity is 128 plus 64 chars per member.
        int capacity = 128 + (memberIds != null ? memberIds.size() : 0) * 64;
        StringBuilder builder = obtainJsonBuilder(capacity);
        appendJoinResultPrefix(builder, channelId);
        if (memberIds != null) {
            boolean first = true;
            for (String accountId : memberIds) {
                String safeAccountId = nonNullString(accountId);
                String platform = memberPlatforms.get(safeAccountId);
                rememberMemberId(safeAccountId);
                if (!first) {
                    builder.append(',');
                }
                appendUnityMemberRow(builder, safeAccountId, platform);
                first = false;
            }
        }
        builder.append("]}");
        sendJsonToGame(MsgType.OnJoinResult, builder.toString());
    }

    private static void sendMemberJoinDetailsToUnity(List<VoiceAccountInfo> voiceInfos) {
        if (voiceInfos == null) {
            return;
        }

        // Null entries and the caller's own id are skipped; a null account id is still forwarded
        // and becomes "" in sendMemberJoinToUnity.
        for (VoiceAccountInfo info : voiceInfos) {
            if (info == null) {
                continue;
            }

            String accountId = info.getAccountId();
            if (accountId == null || !accountId.equals(currentAccountId)) {
                sendMemberJoinToUnity(accountId, info.getPlatform());
            }
        }
    }

    private static void sendMemberEventToUnity(String channelId, String accountId, String platform, int eventType) {
        // Produces {"channelId":"c1","member":{"memberID":"a"},"eventType":n} as OnMemberChange.
        StringBuilder builder = obtainJsonBuilder(128);
        builder.append("{\"channelId\":");
        appendJsonString(builder, nonNullString(channelId));
        builder.append(",\"member\":");
        appendUnityMemberRow(builder, accountId, platform);
        builder.append(",\"eventType\":").append(eventType).append('}');
        sendJsonToGame(MsgType.OnMemberChange, builder.toString());
    }

    private static void sendMemberJoinToUnity(String accountId, String platform) {
        String safeAccountId = nonNullString(accountId);
        String normalizedPlatform = normalizePlatform(platform);
        // The member is recorded before sending, so the next poll treats it as known and does not
        // announce the join again.
        rememberMemberId(safeAccountId);
        rememberMemberPlatform(safeAccountId, normalizedPlatform);
        sendMemberEventToUnity(getCurrentChannelId(), safeAccountId, normalizedPlatform, MemberEventType.JOIN.getValue());
    }

    private static void sendMemberJoinsToUnity(List<String> memberIds) {
        if (memberIds == null) {
            return;
        }

        for (String accountId : memberIds) {
            // Self is skipped, and each platform comes from memberPlatforms because only ids are
            // given.
            if (accountId == null || !accountId.equals(currentAccountId)) {
                sendMemberJoinToUnity(accountId, memberPlatforms.get(nonNullString(accountId)));
            }
        }
    }

    private static void sendMemberLeaveToUnity(String accountId) {
        // A leave row carries no platform.
        sendMemberEventToUnity(getCurrentChannelId(), accountId, null, MemberEventType.LEAVE.getValue());
    }

    private static void sendMuteUserResultToUnity(
            boolean success,
            String message,
            boolean muteFlag,
            List<String> userIds) {
        MuteUserUnityPayload payload = new MuteUserUnityPayload();
        // Success maps to the SUCCESS code and failure to TCP_MESSAGE_SEND_FAILED; a null message
        // is sent as "".
        payload.resultCode = success ? ErrorCode.SUCCESS.getCode() : ErrorCode.TCP_MESSAGE_SEND_FAILED.getCode();
        payload.message = message == null ? "" : message;
        payload.isMute = muteFlag;
        payload.userIds = userIds;
        sendToGame(MsgType.OnMuteUserResult, payload);
    }

    private static void sendPcmDumpUploadStatusToUnity(UploadStatus status, String message) {
        PcmDumpUploadUnityPayload payload = new PcmDumpUploadUnityPayload();
        // A null status is reported as FAILED, and the status travels as its enum name.
        payload.status = (status == null ? UploadStatus.FAILED : status).name();
        payload.message = message == null ? "" : message;
        sendToUnity("OnPcmDumpUploadStatus", payload);
    }

    @Keep
    private static class MuteUserUnityPayload {
        @SerializedName("resultCode")
        public int resultCode;
        @SerializedName("message")
        public String message;
        @SerializedName("isMute")
        public boolean isMute;
        @SerializedName("userIds")
        public List<String> userIds;
    }

    /**
     * Gson payload for OnPcmDumpUploadStatus, carrying the status as its enum name.
     */
    @Keep
    private static class PcmDumpUploadUnityPayload {
        @SerializedName("status")
        public String status;
        @SerializedName("message")
        public String message;
    }

    /** 递归查找目录下第一个匹配文件名的文件 */
    private static File findFileRecursive(File dir, String fileName) {
        // Checks for the file directly in dir before descending depth-first into subdirectories in
        // listFiles order; it returns the first match, or null when none exists or dir is missing.
        if (dir == null || !dir.exists()) return null;
        File target = new File(dir, fileName);
        if (target.exists()) return target;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    File found = findFileRecursive(child, fileName);
                    if (found != null) return found;
                }
            }
        }
        return null;
    }

    /** 递归列出所有文件（调试用） */
    private static void listAllFiles(File dir, StringBuilder sb, String indent) {
        // Prints each directory as [DIR] name/ and recurses with two more spaces of indent, prints
        // each file with its byte size, and marks missing or empty directories in place.
        if (dir == null || !dir.exists()) {
            sb.append(indent).append("(not exists)\n");
            return;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            sb.append(indent).append("(empty)\n");
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                sb.append(indent).append("[DIR] ").append(file.getName()).append("/\n");
                listAllFiles(file, sb, indent + "  ");
            } else {
                sb.append(indent).append(file.getName())
                        .append(" (").append(file.length()).append(" bytes)\n");
            }
        }
    }
}
