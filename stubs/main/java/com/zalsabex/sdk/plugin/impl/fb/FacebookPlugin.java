/*
 * Stand-in for the sign-in SDK's Facebook plugin (a sign-in service, not rebuilt). The Facebook
 * SDK's own result path is not here: its answer comes back under the plugin's request code.
 */
package com.zalsabex.sdk.plugin.impl.fb;

import android.app.Activity;
import android.content.Intent;

import com.zalsabex.sdk.AuthProvider;
import com.zalsabex.sdk.plugin.AuthPlugin;

public class FacebookPlugin extends AuthPlugin {
    public FacebookPlugin() {
        super(AuthProvider.FACEBOOK);
    }

    public boolean handleFacebookActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        return false;
    }
}
