/* Stand-in for WebRTC's NetEqConfig (org.webrtc), which no registry here serves: the process-wide jitter buffer setting, which no decoder here reads. */
package org.webrtc;

public class NetEqConfig {
    public static void setPostponeDecodingLevel(int level) {
    }
}
