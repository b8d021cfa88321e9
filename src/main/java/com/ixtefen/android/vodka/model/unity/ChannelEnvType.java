/*
 * The audio environment of a channel; COMPLEX lays the server's COMPLEX_AUDIO_* settings over
 * the audio configs.
 */
package com.ixtefen.android.vodka.model.unity;

public enum ChannelEnvType {
    SIMPLE("SIMPLE"),
    COMPLEX("COMPLEX");

    private final String value;

    ChannelEnvType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
