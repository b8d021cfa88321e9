/*
 * An SdpObserver that ignores every event; callers override the ones they wait for.
 */
package media;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public abstract class SdpCallbackAdapter implements SdpObserver {
    @Override
    public void onCreateSuccess(SessionDescription sdp) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
