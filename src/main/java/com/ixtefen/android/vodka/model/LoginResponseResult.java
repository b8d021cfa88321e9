/*
 * The outcome of the HTTP login: a code and message, the HTTP status and time taken, and on
 * success the signalling address, token and net configs the server gave.
 */
package com.ixtefen.android.vodka.model;

public class LoginResponseResult {
    public ErrorCode code;
    public String msg;
    public int responseCode;
    public long durationTime;
    public Data data;

    public LoginResponseResult(ErrorCode code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return code == ErrorCode.SUCCESS;
    }

    public static class Data {
        public String token;
        public String signalingIP;
        public int signalingPort;
        public VodkaNetConfigs netConfigs;
    }
}
