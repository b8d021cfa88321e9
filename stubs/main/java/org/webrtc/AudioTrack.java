/* Stand-in for WebRTC's AudioTrack (org.webrtc), which no registry here serves: an audio track with its playback volume. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;

    AudioTrack(String id) {
        super(id);
    }

    public void setVolume(double volume) {
        if (isDisposed()) {
            throw new IllegalStateException("AudioTrack has been disposed.");
        }
        this.volume = volume;
    }

    public double getVolume() {
        return volume;
    }
}
