/* Stand-in for WebRTC's NetEqConfig (org.webrtc), which no registry here serves: the process-wide jitter buffer setting. */
package org.webrtc;

public class NetEqConfig {
    private static volatile int postponeDecodingLevel;

    public static void setPostponeDecodingLevel(int level) {
        postponeDecodingLevel = level;
    }

    public static int getPostponeDecodingLevel() {
        return postponeDecodingLevel;
    }
}
