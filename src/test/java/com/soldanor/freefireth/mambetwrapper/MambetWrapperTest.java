/*
 * Checks the wrapper around the live-stream SDK. In one test, events pushed while the companion
 * app is live go into a batch. That batch is uploaded when the activity pauses, and the channel is
 * checked again when the activity resumes. In the other test, the voice link reports connection,
 * mic focus and sent audio to Unity, and the companion app logs each call in order.
 */
package com.soldanor.freefireth.mambetwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obriren.gamesdk.MambetSdkLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import host.Calls;
import host.CompanionApp;
import host.EngineHost;
import host.EngineScript;
import host.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class MambetWrapperTest {
    /**
     * Prefix for script calls into the wrapper's static methods.
     */
    private static final String W = "com.soldanor.freefireth.mambetwrapper.MambetWrapper.";

    /** The upload bodies for that stream key, after the main looper's clock and the network ran. */
    public static List<String> uploadsFor(String streamKey, Duration clock) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(clock);
        List<String> found = null;
        for (int i = 0; i < 50 && (found == null || found.isEmpty()); i++) {
            EngineScript.idleFor(100);
            found = StreamServer.uploads.stream()
                    .filter(b -> b.contains("\"stream_key\":\"" + streamKey + "\"")).collect(Collectors.toList());
        }
        return found;
    }

    @Test
    public void eventsOfALiveStreamAreCheckedAndUploaded() throws Exception {
        // as in a new process, the SDK is not started (another test's may be, on its application)
        ReflectionHelpers.setStaticField(MambetSdkLibrary.class, "instance", null);
        // The wrapper's own started flag is cleared as well.
        ReflectionHelpers.setStaticField(MambetWrapper.class, "_inited", false);
        Activity game = EngineHost.startGame();
        // Init answers true, the companion app goes live with a stream key and device, and after 2
        // s two events are pushed.
        String out = Calls.run(
                W + "setUnitySendMessageGameObjectName(\"Mambet\")",
                W + "init(101, false)",
                W + "inited()",
                W + "setAccountID(\"player-42\")",
                "host.CompanionApp.goLive(\"sk-wrapper\", \"device-7\")",
                "wait 2000",
                W + "pushEvent(\"kill\", \"{\\\"weapon\\\":\\\"AK\\\"}\")",
                W + "pushEvent(\"booyah\", \"{\\\"rank\\\":1}\")");
        assertTrue(out, out.contains("= true"));
        // Going live triggers a channel check with source 1, the stream key and the device id.
        assertTrue(out, out.contains("channel check {\"source_id\":1,\"stream_key\":\"sk-wrapper\",\"device_id\":\"device-7\"}"));

        // the player leaves the game: the batch goes at once, before the 30 s poll
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(game);
        // `Duration.ZERO`: the pause sends the batch without any clock time passing.
        List<String> uploads = uploadsFor("sk-wrapper", Duration.ZERO);
        // Both events go in one upload, in the order they were pushed.
        assertEquals(1, uploads.size());
        String body = uploads.get(0);
        assertTrue(body, body.matches("\\{\"event_list\":\\[\\{\"data\":\\{\"weapon\":\"AK\"},\"ts\":\\d+,\"type\":\"kill\"},"
                + "\\{\"data\":\\{\"rank\":1},\"ts\":\\d+,\"type\":\"booyah\"}],.*"));
        // The rest of the body: app identity, platform, the live stream's id, the account set
        // above and the device.
        for (String field : Arrays.asList("\"package_name\":\"com.soldanor.freefireth\"", "\"platform\":2",
                "\"stream_id\":\"" + StreamServer.live("sk-wrapper") + "\"", "\"version\":\"1.0\"",
                "\"account_id\":\"player-42\"", "\"device_id\": \"device-7\"")) {
            assertTrue(body, body.contains(field));
        }

        // back in the game, the channel is checked at once
        Calls.until("game = com.unity3d.player.UnityPlayer.currentActivity\n"
                + "instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()\n"
                + "instrumentation.callActivityOnResume(game)", "channel check {\"source_id\":1,\"stream_key\":\"sk-wrapper\"");
    }

    @Test
    public void voiceLinkReportsMicFocusAndAudioSentToUnity() throws Exception {
        EngineHost.startGame();
        // Mic request and release, one raw 4-byte buffer with id 5, one 2-sample float buffer with
        // id 6, then stop.
        String out = Calls.run(
                W + "setUnitySendMessageGameObjectName(\"Voice\")",
                W + "VoiceDataSender_Start(false)",
                W + "VoiceDataSender_RequestMic()",
                W + "VoiceDataSender_SendAudioData(1, 16000, 2, [1, 2, 3, 4], 0, 5)",
                W + "VoiceDataSender_SendUnityAudioData(2, 48000, [0.5, -0.5], 6)",
                W + "VoiceDataSender_ReleaseMic()",
                W + "VoiceDataSender_Stop()");
        // The mic starts without focus, gains it on request and loses it on release. Each sent
        // buffer is reported with its id and length.
        assertTrue(out, out.matches("(?s).*UnitySendMessage\\(Voice, onConnectChanged, true\\)"
                + ".*UnitySendMessage\\(Voice, onMicFocusChanged, false\\)"
                + ".*UnitySendMessage\\(Voice, onMicFocusChanged, true\\)"
                + ".*UnitySendMessage\\(Voice, ExternalAudioDataSent, \\{\"id\":5,\"length\":4}\\)"
                + ".*UnitySendMessage\\(Voice, UnityAudioDataSent, \\{\"id\":6,\"length\":2}\\)"
                + ".*UnitySendMessage\\(Voice, onMicFocusChanged, false\\).*"));
        // The companion app logs the calls in the order they were made, with byte and sample
        // counts.
        assertEquals(Arrays.asList("init", "request mic", "voice source 0: 4 bytes at 16000 Hz",
                "voice source 3: 2 samples at 48000 Hz", "release mic", "uninit"), CompanionApp.voice.received);
    }
}
