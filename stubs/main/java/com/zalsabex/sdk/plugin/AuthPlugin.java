/*
 * Stand-in for the sign-in SDK's platform sign-in plugin (a sign-in service, not rebuilt): it asks
 * the platform's app to sign its user in and hands the session the user id the app answers with.
 */
package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Intent;

import com.ixtefen.pay.android.ErrorCode;
import com.zalsabex.sdk.AuthProvider;
import com.zalsabex.sdk.LoginSession;

public class AuthPlugin extends Plugin {
    private final AuthProvider provider;
    private LoginSession session;

    public AuthPlugin(AuthProvider provider) {
        this.provider = provider;
    }

    public void begin(LoginSession session) {
        this.session = session;
    }

    @Override
    public String getId() {
        return provider.getPluginId();
    }

    @Override
    public Integer getRequestCode() {
        return 0xA000 + provider.getValue();
    }

    @Override
    public void start(Activity activity) {
        startForResult(activity, PluginManager.authIntent(provider.getValue()));
    }

    @Override
    public boolean handleActivityResult(Activity activity, int resultCode, Intent data) {
        String uid = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("uid") : null;
        LoginSession waiting = session;
        session = null;
        if (waiting != null && uid != null) {
            waiting.signedIn(uid);
        } else if (waiting != null) {
            waiting.fail(ErrorCode.USER_CANCELLED);
        }
        return true;
    }
}
