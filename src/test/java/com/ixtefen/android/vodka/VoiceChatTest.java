/*
 * Drives the voice SDK end to end, the way the game engine does. It passes script lines that name
 * VodkaUnity's static methods to host.Calls, together with the texts each step must produce.
 * VoiceServer acts as the server side and the other channel members, and it records what the
 * client sends. Most tests configure a game activity, allow recording and join a channel where
 * member p2 already waits. They then use one feature and leave the channel. A few checks read the
 * engine's private state through reflection, for example the remote track volumes.
 */
package com.ixtefen.android.vodka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.TrafficStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.AudioTrack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Calls;
import host.EngineHost;
import host.AudioDevices;
import host.VoiceServer;

/** The voice chat jobs as the game calls VodkaUnity, against the loopback voice server. */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest {
    /**
     * Prefix that fully qualifies the static VodkaUnity calls written into scripts.
     */
    private static final String UNITY = "com.ixtefen.android.vodka.VodkaUnity.";

    private static String unity(String call) throws Exception {
        return Calls.until(UNITY + call);
    }

    /**
     * Starts the game activity and runs Configure with a VodkaConfig that points at the server's
     * URL, then waits for the successful init callback. It returns the activity so permission
     * requests can be inspected.
     */
    private static Activity configure(String account) throws Exception {
        Activity game = EngineHost.startGame();
        Calls.until("config = new com.ixtefen.android.vodka.model.VodkaConfig(\"" + VoiceServer.url()
                        + "\", 1, \"key\", \"secret\", 1, \"\", \"TH\", false, 0)\n"
                        + UNITY + "Configure(\"key\", \"app\", \"" + account + "\", config)",
                "OnConfigResult, {\"message\":\"Init successful\",\"resultCode\":0}");
        return game;
    }

    /** Logs in as account and joins the channel, where p2 (iOS) already is. */
    private static void joined(String account, String channel) throws Exception {
        configure(account);
        AudioDevices.allowRecording();
        // p2 joins on the server first, so the join result lists p2 ahead of the local account.
        VoiceServer.join(channel, "p2", "ios");
        // The expected text stops at the account's ID, so whatever follows it in that member entry
        // is not pinned.
        Calls.until(UNITY + "JoinChannel(\"" + channel + "\")", "OnJoinResult, {\"resultCode\":0,\"message\":\"\",\"channelInfo\":{\"channelID\":\"" + channel + "\"},\"members\":[{\"memberID\":\"p2\",\"platform\":\"IOS\"},{\"memberID\":\"" + account + "\"");
    }

    /**
     * Follows VodkaSDK's engine, then its remoteAudioStates map, to the member's first remote
     * AudioTrack and returns that track's volume.
     */
    private static double remoteVolume(String account) {
        Object engine = ReflectionHelpers.getField(VodkaSDK.getInstance(), "webRTCEngine");
        Map<String, ?> states = ReflectionHelpers.getField(engine, "remoteAudioStates");
        List<AudioTrack> tracks = ReflectionHelpers.getField(states.get(account), "remoteTracks");
        return tracks.get(0).getVolume();
    }

    @Test
    public void configureJoinAfterMicrophonePermissionMembersAndLeave() throws Exception {
        Activity game = configure("a1");
        VoiceServer.join("ch-a", "p2", "ios");
        // Recording is not yet allowed, so this first call asks for RECORD_AUDIO. The count below
        // shows it gives no join result.
        String out = unity("CheckAndJoinChannel(\"ch-a\")");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        AudioDevices.allowRecording();
        out += Calls.until(UNITY + "CheckAndJoinChannel(\"ch-a\")", "OnJoinResult, {\"resultCode\":0", "{\"memberID\":\"p2\",\"platform\":\"IOS\"}");
        // Splitting on the callback name and subtracting one counts how often it appears: exactly
        // one join result across both attempts.
        assertEquals(out, 1, out.split("OnJoinResult").length - 1);

        // each member who comes is announced once, with the platform, and each who goes once
        VoiceServer.join("ch-a", "p3", "android");
        // The script waits 1500 ms for p3's arrival event, eventType 0, which carries its
        // platform.
        out = Calls.until("wait 1500", "\"member\":{\"memberID\":\"p3\",\"platform\":\"ANDROID\"},\"eventType\":0");
        VoiceServer.leave("ch-a", "p3");
        out += Calls.until("wait 1500", "\"member\":{\"memberID\":\"p3\"},\"eventType\":1");
        // Two OnMemberChange events in total, one for p3 arriving and one for p3 leaving
        // (eventType 1, no platform).
        assertEquals(out, 2, out.split("OnMemberChange").length - 1);

        // The leave is confirmed twice, by the callback and by the server listing only p2 in ch-a.
        Calls.until(UNITY + "LeaveChannel()", "OnLeaveChannel, \"ch-a\"", "channel ch-a members [p2]");
        // the SDK's events went to the report address the login gave
        assertTrue(VoiceServer.reports.stream().anyMatch(report -> report.contains("\"event\":\"VodkaJoin\"")));
    }

    @Test
    public void joinsInEachEnvironmentAndRejectsAnEmptyChannel() throws Exception {
        joined("b1", "ch-b");
        // In a normal channel the effective Opus complexity is 5.
        assertEquals("5", params().get("AUDIO_OPUS_COMPLEXITY"));
        // the server's COMPLEX_AUDIO_* settings apply in a COMPLEX channel; joining it leaves ch-b
        Calls.until(UNITY + "JoinChannel(\"ch-b2\", 1)", "OnJoinResult, {\"resultCode\":0", "channel ch-b members [p2]");
        // After the COMPLEX join the effective join params carry 10 instead of 5.
        assertEquals("10", params().get("AUDIO_OPUS_COMPLEXITY"));
        Calls.until(UNITY + "LeaveChannel()", "OnLeaveChannel, \"ch-b2\"");
        // a first join's own callback hears an early rejection, and is then no channel's
        Calls.until(UNITY + "JoinChannel(\"\")", "OnJoinResult, {\"message\":\"Room ID is empty.\",\"resultCode\":2}");
        // The 300 ms wait would catch a late OnLeaveChannel; none may come, because the rejected
        // join left the SDK in no channel.
        String out = Calls.until(UNITY + "LeaveChannel()\nwait 300");
        assertFalse(out, out.contains("OnLeaveChannel"));
        // without Configure's activity the join is refused, not crashed
        VodkaUnity.gameActivity = null;
        Calls.until(UNITY + "CheckAndJoinChannel(\"ch-b\")", "OnJoinResult, {\"message\":\"Game activity is null");
    }

    /**
     * Turns the flat name, value, name, value array from GetEffectiveJoinRoomParams into a map; a
     * repeated name keeps its last value.
     */
    private static Map<String, String> params() {
        String[] flat = VodkaUnity.GetEffectiveJoinRoomParams();
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < flat.length; i += 2) {
            params.put(flat[i], flat[i + 1]);
        }
        return params;
    }

    @Test
    public void microphoneSpeakingPauseAndResume() throws Exception {
        joined("c1", "ch-c");
        // Enabling the microphone fires OnSpeakingStart and sends the server a SPEAKING message
        // that names p2 as the listener.
        Calls.until(UNITY + "MicControl(true)", "OnSpeakingStart, {\"message\":\"\",\"resultCode\":0}", "c1 SPEAKING speaking { speaking: true account_ids: \"p2\" }");
        assertTrue(VodkaUnity.isMicrophoneEnabled());
        // The microphone is fed audio, and once it ends OnSpeakingStop must follow.
        AudioDevices.speak(800);
        Calls.until("wait 10", "OnSpeakingStop");

        // pauseChannel returns 0 straight away, reports its result through the callback later, and
        // sends the server an empty MIC_STATE. The pause turns off both the microphone and the
        // speakerphone.
        Calls.until(UNITY + "pauseChannel()", "= 0", "OnChannelPauseResult, {\"message\":\"\",\"resultCode\":0}", "c1 MIC_STATE mic_state { }");
        assertFalse(VodkaUnity.isMicrophoneEnabled());
        assertFalse(VodkaUnity.isSpeakerphoneOn());
        // Resuming turns both back on.
        Calls.until(UNITY + "resumeChannel()", "OnChannelResumeResult, {\"message\":\"\",\"resultCode\":0}");
        assertTrue(VodkaUnity.isMicrophoneEnabled());
        assertTrue(VodkaUnity.isSpeakerphoneOn());
        Calls.until(UNITY + "LeaveChannel()", "OnLeaveChannel");
        // After leaving there is no channel to pause, so the call returns INVALID_STATE's code
        // directly.
        assertEquals(ErrorCode.INVALID_STATE.getCode(), VodkaUnity.pauseChannel());
    }

    @Test
    public void speakerAndVolumes() throws Exception {
        joined("d1", "ch-d");
        // Turning the speaker off reaches the server as a mute state with muted set to true.
        Calls.until(UNITY + "SpeakerControl(false)", "d1 SPEAKER_MUTE_STATE speaker_mute_state { muted: true }");
        assertFalse(VodkaUnity.isSpeakerphoneOn());
        unity("SpeakerControl(true)");
        assertTrue(VodkaUnity.isSpeakerphoneOn());

        // p3 comes with the server's new offer, which the engine answers
        VoiceServer.join("ch-d", "p3", "android");
        // Waits until p3 shows up in a callback, so that its remote state exists before the
        // volumes are set.
        Calls.until("wait 10", "\"memberID\":\"p3\"");
        unity("SetPlayVolume(0.5f)");
        unity("SetUserVolume(\"p3\", 4.0f)");
        // The later call, 11.0, reads back as 2.0 on p3's track, while p2 keeps the play volume of
        // 0.5.
        unity("SetUserVolume(\"p3\", 11.0f)");
        assertEquals(0.5, remoteVolume("p2"), 1e-6);
        assertEquals(2.0, remoteVolume("p3"), 1e-6);
        Calls.until(UNITY + "LeaveChannel()", "OnLeaveChannel");
    }

    @Test
    public void muteOthersVoiceReceiversAndReports() throws Exception {
        joined("e1", "ch-e");
        // Muting p2, who is in the channel, succeeds.
        Calls.until(UNITY + "MuteOther(true, [\"p2\"])", "OnMuteUserResult, {\"resultCode\":0,\"message\":\"\",\"isMute\":true,\"userIds\":[\"p2\"]}");
        // An unknown ID fails with 3001, and the message lists the IDs that are not in the
        // channel.
        Calls.until(UNITY + "MuteOther(false, [\"nobody\"])",
                "OnMuteUserResult, {\"resultCode\":3001,\"message\":\"not in channel: [nobody]\",\"isMute\":false,\"userIds\":[\"nobody\"]}");
        // The receiver list is forwarded to the server as a VOICE_RECEIVERS message.
        Calls.until(UNITY + "SetVoiceReceivers(false, [\"p2\"])", "e1 VOICE_RECEIVERS voice_receivers { account_ids: \"p2\" }");
        // a receiver dropped while the player is heard is told the player stopped
        VoiceServer.join("ch-e", "p3", "android");
        unity("SetVoiceReceivers(false, [\"p2\", \"p3\"])");
        // With p2 and p3 both set as receivers, the speaking message names both of them.
        Calls.until(UNITY + "MicControl(true)", "e1 SPEAKING speaking { speaking: true account_ids: \"p2\" account_ids: \"p3\" }");
        AudioDevices.speak(1000);
        // signalling holds the stop for 500 ms after the player is heard to stop
        Calls.until("wait 10", "OnSpeakingStop");
        // Narrowing the receivers back to p2 sends a SPEAKING message naming p3 without speaking:
        // true, because the text format leaves out false fields.
        Calls.until(UNITY + "SetVoiceReceivers(false, [\"p2\"])", "e1 SPEAKING speaking { account_ids: \"p3\" }");
        // ReportUser with a list and Report with one ID each send REPORT_USERS; p9 does not need
        // to be in the channel.
        Calls.until(UNITY + "ReportUser([\"p2\"])\n" + UNITY + "Report(\"p9\")",
                "e1 REPORT_USERS report_users { account_ids: \"p2\" }", "e1 REPORT_USERS report_users { account_ids: \"p9\" }");
        Calls.until(UNITY + "LeaveChannel()", "OnLeaveChannel");
    }

    @Test
    public void pcmDumpUploadDeleteAndQuery() throws Exception {
        joined("f1", "ch-f");
        // Right after joining, PCM dumping is on and dump files already exist.
        assertTrue(VodkaUnity.isPcmDumpEnabled());
        assertTrue(VodkaUnity.isPcmDumpFilesExist());
        // the dump holds the microphone's audio: 1 s at 16 kHz, 16-bit, is 32000 bytes
        Calls.until(UNITY + "MicControl(true)", "OnSpeakingStart");
        AudioDevices.speak(1000);
        Calls.until("wait 10", "OnSpeakingStop");
        // The upload returns true at once, then reports UPLOADING and later SUCCESS.
        Calls.until(UNITY + "uploadPcmDumpFiles()", "= true", "OnPcmDumpUploadStatus, {\"status\":\"UPLOADING\"",
                "OnPcmDumpUploadStatus, {\"status\":\"SUCCESS\"");
        // the dumps of earlier calls are uploaded too; this call's is the newest
        String dump = VoiceServer.reports.stream().filter(report -> report.startsWith("pcm capture_")).max(String::compareTo).get();
        // Any capture of at least 32000 * 8 / 10 = 25600 bytes passes.
        assertTrue(dump, Integer.parseInt(dump.substring(dump.lastIndexOf(' ') + 1)) >= 32000 * 8 / 10);
        // With the upload already finished, cancelling returns false.
        assertFalse(VodkaUnity.cancelPcmDumpUploadFiles());
        assertTrue(VodkaUnity.deletePcmDumpFiles());
        assertFalse(VodkaUnity.isPcmDumpFilesExist());
        // Once the files are deleted, the upload returns false and fails at once with "No PCM dump
        // files".
        Calls.until(UNITY + "uploadPcmDumpFiles()", "= false", "OnPcmDumpUploadStatus, {\"status\":\"FAILED\",\"message\":\"No PCM dump files\"}");
        Calls.until(UNITY + "LeaveChannel()", "OnLeaveChannel");
    }

    @Test
    public void diagnostics() throws Exception {
        // each test's app has its own files: the file log planted for an earlier test's app goes
        ReflectionHelpers.<List<?>>getStaticField(logging.Logger.class, "trees").clear();
        joined("g1", "ch-g");
        unity("MicControl(true)");
        // Waits 1500 ms with the microphone on, so that traffic is counted both ways before the
        // stats are read.
        Calls.until("wait 1500");
        // Member IDs come newline-separated with p2 first. The infos add a tab and the platform,
        // which is empty for the local player.
        assertEquals("p2\ng1", VodkaUnity.GetCurrentMemberIds());
        assertEquals("p2\tIOS\ng1\t", VodkaUnity.GetCurrentMemberInfos());
        assertEquals("127.0.0.1", VodkaUnity.GetVoiceServerIp());
        // The server's port is only required to be positive.
        assertTrue(VodkaUnity.GetVoiceServerPort() > 0);
        assertEquals("0.5.4", VodkaUnity.GetSdkVersion());
        TrafficStats stats = (TrafficStats) VodkaUnity.getAverageTrafficStats();
        assertTrue(stats.sentBytes > 0 && stats.receivedBytes > 0);
        String info = VodkaUnity.GetAlgorithmInfo();
        assertTrue(info, info.contains("Channel ID: ch-g") && info.contains("Mic Enabled: true") && info.contains("Opus: 16000 Hz"));
        assertTrue(VodkaUnity.dumpThreadStates("test"));
        // The returned log text must start with the log file's name and must contain the line that
        // dumpThreadStates wrote.
        String log = VodkaUnity.GetSdkLogContent(2);
        assertTrue(log, log.startsWith("vodka_sdk.log") && log.contains("dumpThreadStates: dumped=true, reason=test"));
        Calls.until(UNITY + "LeaveChannel()", "OnLeaveChannel");
    }

    @Test
    public void droppedConnectionRestartsIceThenReconnectsSignalling() throws Exception {
        joined("h1", "ch-h");
        unity("MicControl(true)");
        VoiceServer.dropConnection();
        // After the drop, the client asks the server for an ICE restart before the game hears that
        // reconnecting has started, as the index check below confirms.
        String out = Calls.until("wait 10", "h1 ICE_RESTART_REQ", "OnStartReconnect, {\"message\":\"Start Reconnect\",\"resultCode\":0}",
                "OnReconnectResult, {\"message\":\"Reconnect success\",\"resultCode\":0}");
        assertTrue(out, out.indexOf("h1 ICE_RESTART_REQ") < out.indexOf("OnStartReconnect"));
        out += Calls.until("wait 1500");
        // p2 was there all along: nobody is announced again
        assertFalse(out, out.contains("OnMemberChange"));
        // The microphone stays on across the reconnect.
        assertTrue(VodkaUnity.isMicrophoneEnabled());
        Calls.until(UNITY + "LeaveChannel()", "OnLeaveChannel");
        // the microphone wish ends with the channel: a reconnect in the next one leaves it off
        VoiceServer.join("ch-h2", "p2", "ios");
        Calls.until(UNITY + "JoinChannel(\"ch-h2\")", "OnJoinResult, {\"resultCode\":0");
        VoiceServer.dropConnection();
        Calls.until("wait 10", "OnReconnectResult, {\"message\":\"Reconnect success\",\"resultCode\":0}");
        // The microphone was never turned on in ch-h2, so the reconnect leaves it off.
        assertFalse(VodkaUnity.isMicrophoneEnabled());
        Calls.until(UNITY + "LeaveChannel()", "OnLeaveChannel");
    }

    @Test
    public void backgroundRtcServiceStartsWithChannelAndTokenAndStops() throws Exception {
        EngineHost.startGame();
        // Starts the background RTC service through its manager and then runs the pending
        // services. The service must start with the channel and token, and come to the foreground
        // with a text that ends in the channel.
        String out = Calls.until("com.ixtefen.ffrtcservice.FFRTCServiceManager.startInBackgroundRTC(\"ch-i\", \"rtc-token\")\nhost.Services.run()",
                "service com.ixtefen.ffrtcservice.FFRTCService started with", "in the foreground: FreeFireTH / ch-i");
        assertTrue(out, out.contains("channel=ch-i") && out.contains("token=rtc-token"));
        // Stopping works the same way, through the manager and then a service run.
        Calls.until("com.ixtefen.ffrtcservice.FFRTCServiceManager.stopInBackgroundRTC()\nhost.Services.run()",
                "service com.ixtefen.ffrtcservice.FFRTCService stopped");
    }
}
