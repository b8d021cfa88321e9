/*
 * Outcome of one voice connect attempt as the report sink sends it (connect_result).
 */
package com.ixtefen.android.vodka.model;

public enum VodkaConnectState {
    CONNECTED(0),
    FAILED(1);

    private final int value;

    VodkaConnectState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
