/*
 * Stand-in for the sign-in SDK's providers (a sign-in service, not rebuilt): each has its platform
 * number and, past the guest, the id of the plugin that signs in through that platform's app.
 */
package com.zalsabex.sdk;

import java.util.Locale;

public enum AuthProvider {
    GUEST(1), FACEBOOK(2), GOOGLE(3), VK(4), TIKTOK(5);

    private final int value;

    AuthProvider(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getPluginId() {
        return name().toLowerCase(Locale.ROOT) + ".auth";
    }
}
