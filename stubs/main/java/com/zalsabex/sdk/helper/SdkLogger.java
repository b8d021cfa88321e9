/* Stand-in for the sign-in SDK's exception logger (a sign-in service, not rebuilt). */
package com.zalsabex.sdk.helper;

import android.util.Log;

public class SdkLogger {
    public static void exception(Exception e) {
        Log.e("SignInSdk", "exception", e);
    }
}
