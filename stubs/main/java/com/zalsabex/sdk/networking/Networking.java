/* Stand-in for the sign-in SDK's networking setup (a sign-in service, not rebuilt): the app's user agent. */
package com.zalsabex.sdk.networking;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zalsabex.sdk.AuthCallbacks;

public class Networking {
    public static class AppInfo {
        private static final AppInfo instance = new AppInfo();

        public static AppInfo getInstance() {
            return instance;
        }

        public String getUserAgent() {
            Context context = AuthCallbacks.getAppContext();
            String version;
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                version = null;
            }
            return context.getPackageName() + "/" + version;
        }
    }
}
