/*
 * How the voice server mixes a channel: SFU forwards each member's stream.
 */
package com.ixtefen.android.vodka.model.unity;

public enum ChannelType {
    SFU(0);

    private final int value;

    ChannelType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
