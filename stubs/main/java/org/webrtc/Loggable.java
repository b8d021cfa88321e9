/* Stand-in for WebRTC's Loggable (org.webrtc), which no registry here serves: a sink for the library's own log lines. */
package org.webrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
