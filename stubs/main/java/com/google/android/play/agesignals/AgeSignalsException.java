/*
 * Stand-in for Play Age Signals' AgeSignalsException: a failed request, with its
 * AgeSignalsErrorCode.
 */
package com.google.android.play.agesignals;

public class AgeSignalsException extends Exception {
    private final int errorCode;

    public AgeSignalsException(int errorCode) {
        super("Age Signals API error: " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
