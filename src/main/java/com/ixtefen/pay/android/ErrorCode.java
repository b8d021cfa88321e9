package com.ixtefen.pay.android;

/**
 * The result codes that the sign-in and payment results carry; getCode is the number sent on.
 */
public enum ErrorCode {
    SUCCESS(0), ERROR(1), ERROR_IN_PARAMS(2), LOGIN_FAILED(3), USER_CANCELLED(4);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
