/* Stand-in for the sign-in SDK's entry for auth calls (a sign-in service, not rebuilt). */
package com.zalsabex.sdk;

import android.content.Context;

import bootstrap.AppContextInitializer;

public class AuthCallbacks {
    public interface Callback<T> {
        void onPluginResult(T result);
    }

    public static void initialize(Context context) {
        SdkCore.context = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return AppContextInitializer.getAppContext();
    }
}
