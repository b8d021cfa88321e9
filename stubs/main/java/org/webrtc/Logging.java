/* Stand-in for WebRTC's Logging (org.webrtc), which no registry here serves: log severities, and the injected logger that gets the library's lines at or above one. */
package org.webrtc;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static Loggable loggable;
    private static Severity minSeverity = Severity.LS_NONE;

    static synchronized void inject(Loggable sink, Severity severity) {
        loggable = sink;
        minSeverity = severity;
    }

    static synchronized void log(Severity severity, String tag, String message) {
        if (loggable != null && severity.ordinal() >= minSeverity.ordinal() && severity != Severity.LS_NONE) {
            loggable.onLogMessage(message, severity, tag);
        }
    }
}
