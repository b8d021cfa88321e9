/* Stand-in for the sign-in SDK's logger (a sign-in service, not rebuilt). */
package com.zalsabex.sdk.helper;

import android.util.Log;

public class Logger {
    private static final String TAG = "SignInSdk";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
