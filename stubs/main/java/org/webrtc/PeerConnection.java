/* Stand-in for WebRTC's PeerConnection (org.webrtc), which no registry here serves. It is plain
 * and in-process: offers and answers are SDP text built from its transceivers; every observer
 * callback runs on the factory's signalling thread; once both descriptions are set, ICE goes
 * CHECKING then CONNECTED and data channels open; remote streams are announced from the remote
 * SDP's msid lines; stats count what would have been sent and received since CONNECTED.
 * dropAll() (no WebRTC API: the host's control) loses the network path of the open connections. */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The RTCConfiguration passed in is never stored, so ICE servers and every transport setting have
 * no effect, whereas WebRTC gathers candidates through the configured servers and applies those
 * settings. No media or data ever crosses between two instances: a connection reaches CONNECTED
 * once both descriptions are set, whether or not any peer is reachable.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum CandidateNetworkPolicy { ALL, LOW_COST }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;
        public boolean audioJitterBufferFastAccelerate;
        public boolean enableDscp;
        public int audioJitterBufferMaxPackets = 200;
        public int audioJitterBufferMinDelayMs;
        public int audioJitterBufferMaxDelayMs;
        public int iceConnectionReceivingTimeout = -1;
        public Integer iceUnwritableTimeMs;
        public Integer iceUnwritableMinChecks;
        public Integer iceCheckMinInterval;
        public Integer stunCandidateKeepaliveIntervalMs;
        public Integer stableWritableConnectionPingIntervalMs;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final int BYTES_PER_PACKET = 60;
    private static final Set<PeerConnection> open = ConcurrentHashMap.newKeySet();

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final List<DataChannel> dataChannels = new CopyOnWriteArrayList<>();
    private final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final long sessionId = ThreadLocalRandom.current().nextLong(1L << 40);
    private final String streamId = "stream" + Long.toHexString(sessionId);
    private final String fingerprint = randomHex(32);
    private final int localPort = 40000 + ThreadLocalRandom.current().nextInt(20000);
    private String ufrag = randomHex(4);
    private String pwd = randomHex(12);
    private int sdpVersion = 1;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private volatile boolean closed;
    private volatile boolean dropped;
    private volatile boolean playout = true;
    private volatile long connectedAtNanos;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer) {
        this.factory = factory;
        this.observer = observer;
        open.add(this);
    }

    /** The network path of every open connection is lost: each goes DISCONNECTED and stays down,
     * through ICE restarts too; a connection made afterwards connects. */
    public static void dropAll() {
        for (PeerConnection connection : open) {
            connection.onSignalingThread(() -> {
                connection.dropped = true;
                if (!connection.closed) {
                    connection.setIceState(IceConnectionState.DISCONNECTED);
                }
            });
        }
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType) {
        return addTransceiver(mediaType, new RtpTransceiver.RtpTransceiverInit());
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        checkOpen();
        // Video transceivers throw here, whereas WebRTC supports them.
        if (mediaType != MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
            throw new IllegalArgumentException("Only audio is supported");
        }
        RtpTransceiver transceiver = new RtpTransceiver(String.valueOf(transceivers.size()), init.direction,
                PeerConnectionFactory.AUDIO_CODECS);
        transceivers.add(transceiver);
        return transceiver;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        checkOpen();
        DataChannel channel = new DataChannel(this);
        dataChannels.add(channel);
        if (isConnected()) {
            channel.changeState(DataChannel.State.OPEN);
        }
        return channel;
    }

    public void setAudioPlayout(boolean playout) {
        this.playout = playout;
    }

    /**
     * The argument is ignored, whereas WebRTC's setAudioRecording starts or stops capture.
     * getStats reads recording only from the factory's audio device module.
     */
    public void setAudioRecording(boolean recording) {
    }

    /** An IceRestart constraint gives the offer new ICE credentials. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        onSignalingThread(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("PeerConnection is closed");
                return;
            }
            // Only the IceRestart key is read. Every other mandatory constraint is ignored,
            // whereas WebRTC's createOffer honours keys such as OfferToReceiveAudio.
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if ("IceRestart".equals(pair.getKey()) && "true".equals(pair.getValue()) && localDescription != null) {
                    ufrag = randomHex(4);
                    pwd = randomHex(12);
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp(null)));
        });
    }

    /** Answers the remote offer: one section for each of its sections, directions reversed. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        onSignalingThread(() -> {
            SessionDescription remote = remoteDescription;
            if (closed || remote == null || remote.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("createAnswer needs a remote offer");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp(Section.parse(remote.description))));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        onSignalingThread(() -> {
            // Any text starting with v=0 is accepted without parsing, whereas WebRTC rejects
            // malformed SDP and descriptions that do not fit the current signalling state.
            if (closed || sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("Invalid local description");
                return;
            }
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            // A PRANSWER reports STABLE here, whereas WebRTC reports HAVE_LOCAL_PRANSWER.
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // Gathering is synchronous and yields one loopback host candidate on a random port in
            // 40000–59999, not the host's real network candidates.
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                    + localPort + " typ host generation 0 ufrag " + ufrag));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        onSignalingThread(() -> {
            // Only m=, a=mid:, direction and a=msid: lines are read, and the rest of the remote
            // SDP is ignored, unlike WebRTC's full parsing and validation.
            List<Section> sections = sdp == null || sdp.description == null ? new ArrayList<>() : Section.parse(sdp.description);
            if (closed || sections.isEmpty()) {
                sdpObserver.onSetFailure("Invalid remote description: no media section");
                return;
            }
            remoteDescription = sdp;
            sdpObserver.onSetSuccess();
            // A PRANSWER reports STABLE here, whereas WebRTC reports HAVE_REMOTE_PRANSWER.
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            announceRemoteStreams(sections);
            connectIfReady();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null || candidate == null) {
            return false;
        }
        // Remote candidates are only stored. They play no part in connecting, whereas WebRTC
        // checks connectivity against them. The last one added supplies the remote-candidate entry
        // in getStats.
        remoteCandidates.add(candidate);
        return true;
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        onSignalingThread(() -> callback.onStatsDelivered(buildStats()));
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        open.remove(this);
        for (DataChannel channel : dataChannels) {
            channel.close();
        }
        onSignalingThread(() -> {
            setIceState(IceConnectionState.CLOSED);
            observer.onSignalingChange(SignalingState.CLOSED);
        });
    }

    public void dispose() {
        close();
        transceivers.clear();
        dataChannels.clear();
    }

    void onSignalingThread(Runnable task) {
        try {
            factory.signalingThread.execute(task);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // the factory was disposed: nothing is told any more
        }
    }

    private boolean isConnected() {
        return iceState == IceConnectionState.CONNECTED || iceState == IceConnectionState.COMPLETED;
    }

    private void connectIfReady() {
        if (localDescription == null || remoteDescription == null || isConnected() || closed || dropped) {
            return;
        }
        setIceState(IceConnectionState.CHECKING);
        connectedAtNanos = System.nanoTime();
        setIceState(IceConnectionState.CONNECTED);
        for (DataChannel channel : dataChannels) {
            channel.changeState(DataChannel.State.OPEN);
        }
    }

    private void setIceState(IceConnectionState state) {
        iceState = state;
        Logging.log(Logging.Severity.LS_INFO, "PeerConnection", "ICE connection state: " + state);
        observer.onIceConnectionChange(state);
    }

    private void announceRemoteStreams(List<Section> sections) {
        Map<String, String> announced = new LinkedHashMap<>();
        for (Section section : sections) {
            if ("audio".equals(section.kind) && section.sends() && section.msidStream != null) {
                announced.put(section.msidStream, section.msidTrack);
            }
        }
        for (Iterator<Map.Entry<String, MediaStream>> it = remoteStreams.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, MediaStream> entry = it.next();
            if (!announced.containsKey(entry.getKey())) {
                it.remove();
                observer.onRemoveStream(entry.getValue());
            }
        }
        for (Map.Entry<String, String> entry : announced.entrySet()) {
            if (!remoteStreams.containsKey(entry.getKey())) {
                MediaStream stream = new MediaStream(entry.getKey());
                stream.audioTracks.add(new AudioTrack(entry.getValue()));
                remoteStreams.put(entry.getKey(), stream);
                observer.onAddStream(stream);
            }
        }
    }

    /** An offer when remote is null, else the answer to those remote sections. */
    private String buildSdp(List<Section> remote) {
        StringBuilder sdp = new StringBuilder();
        List<String> mids = new ArrayList<>();
        StringBuilder media = new StringBuilder();
        String setup = remote == null ? "actpass" : "active";
        if (remote == null) {
            for (RtpTransceiver transceiver : transceivers) {
                appendAudio(media, transceiver.mid, transceiver.getDirection(), transceiver, setup);
                mids.add(transceiver.mid);
            }
            if (!dataChannels.isEmpty()) {
                appendData(media, String.valueOf(transceivers.size()), setup);
                mids.add(String.valueOf(transceivers.size()));
            }
        } else {
            for (Section section : remote) {
                if ("application".equals(section.kind)) {
                    appendData(media, section.mid, setup);
                } else {
                    RtpTransceiver transceiver = transceiverFor(section);
                    appendAudio(media, section.mid, answerDirection(transceiver.getDirection(), section.direction), transceiver, setup);
                }
                mids.add(section.mid);
            }
        }
        sdp.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(sdpVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("a=group:BUNDLE ").append(String.join(" ", mids)).append("\r\n")
                .append("a=msid-semantic: WMS ").append(streamId).append("\r\n")
                .append(media);
        return sdp.toString();
    }

    private RtpTransceiver transceiverFor(Section section) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mid.equals(section.mid)) {
                return transceiver;
            }
        }
        RtpTransceiver transceiver = new RtpTransceiver(section.mid, answerDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV,
                section.direction), PeerConnectionFactory.AUDIO_CODECS);
        transceivers.add(transceiver);
        return transceiver;
    }

    private static RtpTransceiver.RtpTransceiverDirection answerDirection(RtpTransceiver.RtpTransceiverDirection local, String remote) {
        boolean remoteSends = "sendrecv".equals(remote) || "sendonly".equals(remote);
        boolean remoteReceives = "sendrecv".equals(remote) || "recvonly".equals(remote);
        boolean send = remoteReceives && RtpTransceiver.sends(local);
        boolean receive = remoteSends && (local == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                || local == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
        return send && receive ? RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                : send ? RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
                : receive ? RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                : RtpTransceiver.RtpTransceiverDirection.INACTIVE;
    }

    private void appendAudio(StringBuilder media, String mid, RtpTransceiver.RtpTransceiverDirection direction,
                             RtpTransceiver transceiver, String setup) {
        StringBuilder payloadTypes = new StringBuilder();
        for (RtpCapabilities.CodecCapability codec : transceiver.codecs) {
            payloadTypes.append(' ').append(codec.preferredPayloadType);
        }
        media.append("m=audio 9 UDP/TLS/RTP/SAVPF").append(payloadTypes).append("\r\n");
        appendTransport(media, mid, setup);
        media.append("a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\n")
                .append("a=extmap:2 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time\r\n")
                .append("a=extmap:3 http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01\r\n")
                .append("a=").append(direction.name().replace("_", "").toLowerCase(Locale.ROOT)).append("\r\n");
        MediaStreamTrack track = transceiver.getSender().track();
        boolean sends = RtpTransceiver.sends(direction);
        if (sends) {
            media.append("a=msid:").append(streamId).append(' ').append(track != null ? track.id() : transceiver.getSender().senderId).append("\r\n");
        }
        media.append("a=rtcp-mux\r\n");
        for (RtpCapabilities.CodecCapability codec : transceiver.codecs) {
            media.append(codec.rtpmap()).append("\r\n");
            if ("opus".equals(codec.name)) {
                media.append("a=rtcp-fb:111 transport-cc\r\n").append("a=fmtp:111 minptime=10;useinbandfec=1\r\n");
            }
        }
        if (sends) {
            media.append("a=ssrc:").append(1000 + Integer.parseInt(mid)).append(" cname:").append(streamId).append("\r\n");
        }
    }

    private void appendData(StringBuilder media, String mid, String setup) {
        media.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
        appendTransport(media, mid, setup);
        media.append("a=sctp-port:5000\r\n");
    }

    private void appendTransport(StringBuilder media, String mid, String setup) {
        media.append("c=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                .append("a=ice-pwd:").append(pwd).append("\r\n")
                .append("a=ice-options:trickle\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                .append("a=setup:").append(setup).append("\r\n")
                .append("a=mid:").append(mid).append("\r\n");
    }

    private RTCStatsReport buildStats() {
        // The counts are invented, not measured: one packet per 20 ms since CONNECTED, at 60 bytes
        // each, with no loss, jitter or delay, and only four entries. WebRTC reports traffic that
        // actually flowed and many more stats. For example, 1 s after CONNECTED gives 50 packets
        // and 3000 bytes sent, if recording with an enabled track, and 50 received per announced
        // remote stream while playout is on.
        long packets = isConnected() ? (System.nanoTime() - connectedAtNanos) / 20_000_000L : 0L;
        boolean sending = factory.audioDeviceModule != null && factory.audioDeviceModule.isRecording() && hasSendingTrack();
        long sent = sending ? packets : 0L;
        long received = playout ? packets * remoteStreams.size() : 0L;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        put(stats, "outbound-rtp", "OT01A", "kind", "audio", "packetsSent", sent, "bytesSent", sent * BYTES_PER_PACKET,
                "retransmittedPacketsSent", 0L, "totalPacketSendDelay", 0.0);
        put(stats, "inbound-rtp", "IT01A", "kind", "audio", "packetsReceived", received,
                "bytesReceived", received * BYTES_PER_PACKET, "packetsLost", 0, "jitter", 0.0,
                "jitterBufferDelay", 0.0, "totalPlayoutDelay", 0.0);
        put(stats, "candidate-pair", "CP01", "state", isConnected() ? "succeeded" : "in-progress",
                "currentRoundTripTime", 0.0, "totalRoundTripTime", 0.0, "requestsSent", packets > 0 ? 1 : 0,
                "responsesReceived", packets > 0 ? 1 : 0);
        String remote = remoteCandidates.isEmpty() ? "candidate:1 1 udp 1 127.0.0.1 9 typ host"
                : remoteCandidates.get(remoteCandidates.size() - 1).sdp;
        String[] parts = remote.split(" ");
        put(stats, "remote-candidate", "RC01", "ip", parts.length > 5 ? parts[4] : "", "port",
                parts.length > 5 ? Integer.parseInt(parts[5]) : 0, "protocol", parts.length > 2 ? parts[2] : "udp",
                "candidateType", parts.length > 7 ? parts[7] : "host");
        return new RTCStatsReport(stats);
    }

    private boolean hasSendingTrack() {
        for (RtpTransceiver transceiver : transceivers) {
            MediaStreamTrack track = transceiver.getSender().track();
            if (transceiver.sends() && track != null && track.enabled() && !track.isDisposed()) {
                return true;
            }
        }
        return false;
    }

    private static void put(Map<String, RTCStats> stats, String type, String id, Object... members) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < members.length; i += 2) {
            map.put((String) members[i], members[i + 1]);
        }
        stats.put(id, new RTCStats(type, id, map));
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("PeerConnection is closed");
        }
    }

    private static String randomHex(int bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            hex.append(String.format(Locale.ROOT, "%02X", ThreadLocalRandom.current().nextInt(256)));
        }
        return hex.toString();
    }

    /** One m-section of an SDP: its kind, mid, direction and msid. */
    private static final class Section {
        String kind;
        String mid;
        String direction = "sendrecv";
        String msidStream;
        String msidTrack;

        boolean sends() {
            return "sendrecv".equals(direction) || "sendonly".equals(direction);
        }

        static List<Section> parse(String sdp) {
            List<Section> sections = new ArrayList<>();
            Section current = null;
            for (String line : sdp.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    current = new Section();
                    current.kind = line.substring(2, line.indexOf(' ') > 0 ? line.indexOf(' ') : line.length());
                    current.mid = String.valueOf(sections.size());
                    sections.add(current);
                } else if (current != null && line.startsWith("a=mid:")) {
                    current.mid = line.substring(6).trim();
                } else if (current != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                    current.direction = line.substring(2);
                } else if (current != null && line.startsWith("a=msid:")) {
                    String[] ids = line.substring(7).trim().split(" ");
                    current.msidStream = ids[0];
                    current.msidTrack = ids.length > 1 ? ids[1] : ids[0];
                }
            }
            return sections;
        }
    }
}
