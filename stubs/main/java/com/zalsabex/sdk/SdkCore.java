/* Stand-in for the sign-in SDK's core (a sign-in service, not rebuilt): the context it was started with. */
package com.zalsabex.sdk;

import android.content.Context;

public class SdkCore {
    static Context context;

    public static Context getContext() {
        return context;
    }
}
