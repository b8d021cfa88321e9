/*
 * Stand-in for the sign-in SDK's compatibility mode (a sign-in service, not rebuilt): a session in
 * LEGACY_ENABLED runs its plugin in GGPluginActivity, any other in GGPluginActivityCompat.
 */
package com.zalsabex.sdk;

public enum CompatMode {
    LEGACY_ENABLED
}
