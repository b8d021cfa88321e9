/*
 * Stand-in for the sign-in SDK's app helper (a sign-in service, not rebuilt): the app id from the
 * manifest's com.zalsabex.sdk.ApplicationId meta-data (0 without it), and a window that resizes
 * over the keyboard for a web form.
 */
package com.zalsabex.sdk.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class AppHelper {
    public static int getAppId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? 0 : info.metaData.getInt("com.zalsabex.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void adjustWindow(Window window, View content) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
