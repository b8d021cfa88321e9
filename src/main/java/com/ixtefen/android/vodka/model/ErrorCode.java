/*
 * Result codes of the voice chat SDK, as apps and Unity receive them.
 */
package com.ixtefen.android.vodka.model;

public enum ErrorCode {
    SUCCESS(0),
    INTERNAL_ERROR(1),
    INVALID_PARAMETER(2),
    INVALID_STATE(3),
    ERROR_NOT_INIT(4),
    MAJOR_LOGIN_FAILED(1001),
    JOIN_CHANNEL_FAILED(2001),
    JOIN_CHANNEL_FULL(2002),
    JOIN_CHANNEL_ALREADY_CONNECTED(2003),
    JOIN_CHANNEL_LOCAL_SDP_CREATE_FAILED(2004),
    JOIN_CHANNEL_LOCAL_SDP_SET_FAILED(2005),
    TCP_MESSAGE_SEND_FAILED(3001);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
