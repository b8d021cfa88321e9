/* Stand-in for WebRTC's RtpTransceiver (org.webrtc), which no registry here serves: one audio m-section: its direction, codec list and sender. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit() {
            this(RtpTransceiverDirection.SEND_RECV);
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    final String mid;
    private volatile RtpTransceiverDirection direction;
    private final RtpSender sender;
    private final List<RtpCapabilities.CodecCapability> supported;
    volatile List<RtpCapabilities.CodecCapability> codecs;

    RtpTransceiver(String mid, RtpTransceiverDirection direction, List<RtpCapabilities.CodecCapability> supported) {
        this.mid = mid;
        this.direction = direction;
        this.sender = new RtpSender("sender" + mid);
        this.supported = supported;
        this.codecs = supported;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpTransceiverDirection getDirection() {
        return direction;
    }

    /**
     * This stub always stores the direction and returns true, while WebRTC's transceiver can
     * refuse the change, for example once it is stopped.
     */
    public boolean setDirection(RtpTransceiverDirection direction) {
        this.direction = direction;
        return true;
    }

    /** Keeps the given codecs, in order; each must be one the factory supports. */
    public RtcError setCodecPreferences(List<RtpCapabilities.CodecCapability> preferred) {
        if (preferred == null || preferred.isEmpty()) {
            codecs = supported;
            return new RtcError(null);
        }
        for (RtpCapabilities.CodecCapability codec : preferred) {
            // CodecCapability has no equals here, so this matches by object identity and only
            // accepts instances taken from this stub's supported list.
            if (!supported.contains(codec)) {
                return new RtcError("Unsupported codec " + (codec == null ? null : codec.name));
            }
        }
        codecs = new ArrayList<>(preferred);
        return new RtcError(null);
    }

    boolean sends() {
        return sends(direction);
    }

    static boolean sends(RtpTransceiverDirection direction) {
        return direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.SEND_ONLY;
    }
}
