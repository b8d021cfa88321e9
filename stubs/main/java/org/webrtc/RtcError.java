/* Stand-in for WebRTC's RtcError (org.webrtc), which no registry here serves: the result of a call that may be refused. */
package org.webrtc;

public class RtcError {
    private final String message;

    RtcError(String message) {
        this.message = message;
    }

    public boolean isError() {
        return message != null;
    }

    public IllegalArgumentException error() {
        return message == null ? null : new IllegalArgumentException(message);
    }
}
