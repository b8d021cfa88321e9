/* Stand-in for WebRTC's RtpSender (org.webrtc), which no registry here serves: the sending side of a transceiver and the track it sends. */
package org.webrtc;

public class RtpSender {
    private volatile MediaStreamTrack track;
    final String senderId;

    RtpSender(String senderId) {
        this.senderId = senderId;
    }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        if (track != null && track.isDisposed()) {
            return false;
        }
        this.track = track;
        return true;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
