/* Stand-in for WebRTC's DataChannel (org.webrtc), which no registry here serves: a channel that
 * opens once its connection's ICE is connected and closes with it. */
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * send drops the bytes, returning only whether the channel is OPEN, and close skips CLOSING,
 * whereas WebRTC delivers data to the peer.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final PeerConnection connection;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection connection) {
        this.connection = connection;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public boolean send(Buffer buffer) {
        return state == State.OPEN;
    }

    public void close() {
        changeState(State.CLOSED);
    }

    void changeState(State newState) {
        if (state == newState || state == State.CLOSED) {
            return;
        }
        state = newState;
        connection.onSignalingThread(() -> {
            Observer current = observer;
            if (current != null) {
                current.onStateChange();
            }
        });
    }
}
