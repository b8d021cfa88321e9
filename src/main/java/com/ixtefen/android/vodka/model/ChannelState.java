/*
 * Where the one voice channel of the SDK stands, from idle through joining and joined to leaving.
 */
package com.ixtefen.android.vodka.model;

public enum ChannelState {
    CHANNEL_STATE_IDLE(0),
    CHANNEL_STATE_JOINING(1),
    CHANNEL_STATE_JOINED(2),
    CHANNEL_STATE_LEAVING(3);

    private final int value;

    ChannelState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
