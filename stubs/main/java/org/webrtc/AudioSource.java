/* Stand-in for WebRTC's AudioSource (org.webrtc), which no registry here serves: the microphone source built from audio constraints. */
package org.webrtc;

public class AudioSource {
    private boolean disposed;

    public void updateConstraints(MediaConstraints constraints) {
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }
}
