/*
 * Exercises WebRTCEngine on its own, without the SDK layer. It builds the peer connection factory
 * from the configs, then a peer connection, a data channel and an offer. Each listener callback is
 * recorded in events, and the local offer is kept in offer. The test checks the offer's SDP and
 * feeds back an answer written by hand plus one remote candidate. It then waits for ICE to
 * connect, enables the microphone and checks that leaving clears the connected state.
 */
package com.ixtefen.android.vodka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixtefen.android.vodka.engine.WebRTCEngine;
import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import listener.LocalSdpListener;

/** The engine's call path as VodkaSDK drives it, on the WebRTC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebRTCEngineCallTest {
    /**
     * Listener callbacks add to these while the test thread reads them, so the list is
     * copy-on-write and offer is volatile.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile SessionDescription offer;

    private final LocalSdpListener listener = new LocalSdpListener() {
        public void onLocalSdpSetSuccess(SessionDescription localSdp) {
            offer = localSdp;
        }

        public void onLocalSdpSetFailure(String error) {
            events.add("setFailure " + error);
        }

        public void onLocalSdpCreateFailure(String error) {
            events.add("createFailure " + error);
        }

        // The ICE restart, stream removal and speaking callbacks are not on this path and are left
        // empty.
        public void onIceRestartSdpSetSuccess(SessionDescription localSdp) {
        }

        public void onIceCandidate(IceCandidate candidate) {
            events.add("candidate");
        }

        public void onStatusChanged(PeerConnection.IceConnectionState iceState) {
            events.add("ice " + iceState);
        }

        public void onAddRemoteStream(MediaStream stream) {
            events.add("stream " + stream.getId());
        }

        public void onRemoveRemoteStream() {
        }

        public void onSpeakingStart() {
        }

        public void onSpeakingStop() {
        }

        public void onSignalingSpeakingStart() {
        }

        public void onSignalingSpeakingStop() {
        }
    };

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, about 5 s in
     * all. It then asserts the condition, so a timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Answer with four audio sections and one data section. mid 0 receives the client's audio,
     * mids 1 and 2 send streams whose msids end in alice and me, and mid 3 is inactive. Every
     * section shares one ICE and DTLS transport.
     */
    private static String answerTo(String offerSdp) {
        String transport = "c=IN IP4 0.0.0.0\r\na=ice-ufrag:srv1\r\na=ice-pwd:srvpassword\r\na=setup:active\r\n";
        return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" + transport + "a=mid:0\r\na=recvonly\r\na=rtpmap:111 opus/48000/2\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" + transport + "a=mid:1\r\na=sendonly\r\na=msid:server-sfu-sid-alice a1\r\na=rtpmap:111 opus/48000/2\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" + transport + "a=mid:2\r\na=sendonly\r\na=msid:server-sfu-sid-me m1\r\na=rtpmap:111 opus/48000/2\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" + transport + "a=mid:3\r\na=inactive\r\na=rtpmap:111 opus/48000/2\r\n"
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n" + transport + "a=mid:4\r\n";
    }

    @Test
    public void offerAnswerConnectMicrophoneLeave() throws Exception {
        VodkaNetConfigs configs = new VodkaNetConfigs();
        configs.updateData(null);
        WebRTCEngine engine = new WebRTCEngine(RuntimeEnvironment.getApplication());
        engine.setListener(listener);
        // The session ID "me" matches the msid of the answer's second sending section, and that
        // stream is later left out.
        engine.setSessionIdSupplier(() -> "me");
        engine.initializePeerConnectionFactory(configs);

        engine.createPeerConnection();
        engine.createDataChannel();
        engine.createOffer();
        await(() -> offer != null && events.contains("candidate"));
        String sdp = offer.description;
        assertEquals(SessionDescription.Type.OFFER, offer.type);
        // One sendonly transceiver for the microphone and three recvonly ones for remote audio,
        // matching the answer's four audio sections.
        assertEquals(1, sdp.split("a=sendonly").length - 1);
        assertEquals(3, sdp.split("a=recvonly").length - 1);
        assertTrue(sdp, sdp.contains("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"));
        // The offer carries a 24000 bit/s Opus average bitrate and 20 ms packets, and has no
        // header extensions and no PCMU.
        assertTrue(sdp, sdp.contains("maxaveragebitrate=24000") && sdp.contains("a=ptime:20"));
        assertFalse(sdp, sdp.contains("a=extmap") || sdp.contains("PCMU"));
        assertTrue(sdp, sdp.contains("m=application"));

        // the microphone waits for ICE
        List<WebRTCEngine.EngineResult> mic = new CopyOnWriteArrayList<>();
        engine.setMicEnabled(true, mic::add);
        await(() -> mic.size() == 1);
        // Before ICE connects, enabling the microphone reports INVALID_STATE through the callback.
        assertEquals(ErrorCode.INVALID_STATE.getCode(), mic.get(0).getCode());

        List<String> answered = new CopyOnWriteArrayList<>();
        engine.addIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.2 3478 typ host"));
        engine.handleRemoteAnswer(answerTo(sdp), new WebRTCEngine.SdpCallback() {
            public void onFailure(String errorMessage) {
                answered.add("failure " + errorMessage);
            }

            public void onSuccess(String ignored) {
                answered.add("success");
            }
        });
        // Waits until ICE reaches CONNECTED.
        await(() -> events.contains("ice CONNECTED"));
        assertEquals("[success]", answered.toString());
        assertTrue(events.toString(), events.indexOf("ice CHECKING") < events.indexOf("ice CONNECTED"));
        // The alice stream is surfaced. The stream whose msid ends in the engine's own session ID
        // is not.
        assertTrue(events.toString(), events.contains("stream server-sfu-sid-alice"));
        assertFalse(events.toString(), events.contains("stream server-sfu-sid-me"));
        assertTrue(engine.isConnected());

        engine.setMicEnabled(true, mic::add);
        // Once connected, the same request succeeds.
        await(() -> mic.size() == 2);
        assertTrue(mic.get(1).getMessage(), mic.get(1).isSuccess());
        assertTrue(engine.isConnectedWithMic());
        engine.logConnectionStats();

        // Leaving the channel clears both connected states, and no create or set failure was
        // reported at any point.
        engine.onChannelLeft();
        assertFalse(engine.isConnected());
        assertFalse(engine.isConnectedWithMic());
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.contains("Failure")));
    }
}
