/* Stand-in for WebRTC's RtpCapabilities (org.webrtc), which no registry here serves: the codecs a factory can send or receive. */
package org.webrtc;

import java.util.List;

public class RtpCapabilities {
    public static class CodecCapability {
        public final int preferredPayloadType;
        public final String name;
        public final int clockRate;
        public final int numChannels;

        CodecCapability(int preferredPayloadType, String name, int clockRate, int numChannels) {
            this.preferredPayloadType = preferredPayloadType;
            this.name = name;
            this.clockRate = clockRate;
            this.numChannels = numChannels;
        }

        /**
         * Not in WebRTC's class: builds an SDP rtpmap line, such as a=rtpmap:111 opus/48000/2.
         */
        String rtpmap() {
            return "a=rtpmap:" + preferredPayloadType + " " + name + "/" + clockRate + (numChannels > 1 ? "/" + numChannels : "");
        }
    }

    public final List<CodecCapability> codecs;

    RtpCapabilities(List<CodecCapability> codecs) {
        this.codecs = codecs;
    }
}
