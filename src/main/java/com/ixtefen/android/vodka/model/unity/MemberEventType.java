/*
 * A member's change in a channel, sent to Unity as eventType in OnMemberChange.
 */
package com.ixtefen.android.vodka.model.unity;

public enum MemberEventType {
    JOIN(0),
    LEAVE(1);

    private final int value;

    MemberEventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
