/* Stand-in for WebRTC's DataChannel (org.webrtc), which no registry here serves: a channel that
 * opens once its connection's ICE is connected and closes with it; what it sends is counted. */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private final PeerConnection connection;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private volatile long bytesSent;

    DataChannel(String label, PeerConnection connection) {
        this.label = label;
        this.connection = connection;
    }

    public String label() {
        return label;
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
        if (state != State.OPEN) {
            return false;
        }
        bytesSent += buffer.data.remaining();
        return true;
    }

    public long bytesSent() {
        return bytesSent;
    }

    public void close() {
        changeState(State.CLOSED);
    }

    public void dispose() {
        observer = null;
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
