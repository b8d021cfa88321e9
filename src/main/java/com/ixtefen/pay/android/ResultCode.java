package com.ixtefen.pay.android;

/**
 * Success and failure as numbers; the same numbers as ErrorCode's, beside which they are sent.
 */
public enum ResultCode {
    SUCCESS(ErrorCode.SUCCESS), ERROR(ErrorCode.ERROR);

    private final int code;

    ResultCode(ErrorCode errorCode) {
        this.code = errorCode.getCode();
    }

    public int getCode() {
        return code;
    }
}
