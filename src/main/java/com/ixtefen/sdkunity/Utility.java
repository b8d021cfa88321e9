package com.ixtefen.sdkunity;

import com.zalsabex.sdk.AuthProvider;

public class Utility {
    /** The sign-in provider of the game's channel number, or null for a number that none has. */
    public static AuthProvider getProvider(int channel) {
        for (AuthProvider provider : AuthProvider.values()) {
            if (provider.getValue() == channel) {
                return provider;
            }
        }
        return null;
    }
}
