/*
 * Builds the VK ID production dependencies once, at construction, from VkConfig values and the SDK
 * application context. It then offers token clearing and client id lookup on top of them.
 */
package com.vk.id.internal.di;

import androidx.annotation.NonNull;

import com.zalsabex.sdk.SdkPlatform;
import com.zalsabex.sdk.vk.VkConfig;

public final class VKComponents {
    private final VKIDDepsProd deps;

    public VKComponents() {
        VkConfig config = new VkConfig();
        this.deps = new VKIDDepsProd(SdkPlatform.getApplicationContext(),
                config.getClientId(),
                config.getClientSecret(),
                config.getRedirectScheme(),
                config.getRedirectHost(),
                config.getScope()
        );
    }

    public void clearToken() {
        deps.getTokenStorage().clear$vkid_release();
    }

    @NonNull
    public String getClientId() {
        try {
            // Any exception while reading the credentials falls through to the empty string below
            // instead of propagating to the caller.
            return deps.getServiceCredentials().getValue().getClientID();
        } catch (Exception e) {
            // fall back to an empty client id when credentials are unavailable
        }
        return "";
    }
}
