/*
 * One account in a voice channel with the platform it plays on.
 */
package com.ixtefen.android.vodka.model;

public class VoiceAccountInfo {
    private final String accountId;
    private final String platform;

    public VoiceAccountInfo(String accountId, String platform) {
        this.accountId = accountId;
        this.platform = platform;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getPlatform() {
        return platform;
    }
}
