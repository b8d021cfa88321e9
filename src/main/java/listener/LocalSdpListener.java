/*
 * What WebRTCEngine tells its owner: local SDP and ICE candidates to signal, ICE state, remote
 * streams, and speaking changes.
 */
package listener;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public interface LocalSdpListener {
    void onLocalSdpSetSuccess(SessionDescription localSdp);

    void onLocalSdpSetFailure(String error);

    void onLocalSdpCreateFailure(String error);

    void onIceRestartSdpSetSuccess(SessionDescription localSdp);

    void onIceCandidate(IceCandidate candidate);

    void onStatusChanged(PeerConnection.IceConnectionState iceState);

    void onAddRemoteStream(MediaStream stream);

    void onRemoveRemoteStream();

    void onSpeakingStart();

    void onSpeakingStop();

    void onSignalingSpeakingStart();

    void onSignalingSpeakingStop();
}
