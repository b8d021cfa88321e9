/* Stand-in for WebRTC's AudioSource (org.webrtc), which no registry here serves: the microphone source built from audio constraints. */
package org.webrtc;

public class AudioSource {
    private MediaConstraints constraints;
    private boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void updateConstraints(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public MediaConstraints getConstraints() {
        return constraints;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }
}
