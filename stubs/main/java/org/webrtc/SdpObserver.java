/* Stand-in for WebRTC's SdpObserver (org.webrtc), which no registry here serves: the result of creating or setting a session description. */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
