/*
 * Stand-in for the sign-in SDK's initializer (a sign-in service, not rebuilt). There is no age
 * signal on this device: user identification answers with the fake age range the game has set,
 * and fails without one. No verification server is here, so the result holds no verification data.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;

import com.ixtefen.pay.android.ErrorCode;
import com.zalsabex.sdk.registration.model.AgeRange;
import com.zalsabex.sdk.registration.model.VerificationResult;

import plugin.PluginResult;

public class SdkInitializer {
    public interface PluginCallback<T> {
        void onPluginResult(T result);
    }

    private static AgeRange fakeAgeRange;

    public static void initialize(Context context) {
        SdkCore.context = context.getApplicationContext();
    }

    public static void setFakeAgeRangeResult(AgeRange ageRange) {
        fakeAgeRange = ageRange;
    }

    public static void requestUserIdentification(Activity activity, String verificationId,
                                                 PluginCallback<PluginResult> callback) {
        AgeRange ageRange = fakeAgeRange;
        callback.onPluginResult(ageRange != null
                ? new PluginResult(new VerificationResult(null, ageRange), ErrorCode.SUCCESS, null)
                : new PluginResult(null, ErrorCode.ERROR, new Exception("no age signal on this device")));
    }
}
