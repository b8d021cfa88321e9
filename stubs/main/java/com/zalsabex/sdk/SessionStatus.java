/* Stand-in for the sign-in SDK's session states (a sign-in service, not rebuilt). */
package com.zalsabex.sdk;

public enum SessionStatus {
    OPENING(1), TOKEN_AVAILABLE(2), CLOSED(3), CLOSED_WITH_ERROR(4);

    private final int value;

    SessionStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
