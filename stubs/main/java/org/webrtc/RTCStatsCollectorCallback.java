/* Stand-in for WebRTC's RTCStatsCollectorCallback (org.webrtc), which no registry here serves: receives a stats report. */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
