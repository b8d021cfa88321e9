/*
 * Stand-in for the sign-in SDK's platform entry (a sign-in service, not rebuilt): the bind session,
 * which becomes the current session once it holds a token, and the platform binding session.
 */
package com.zalsabex.sdk;

import android.app.Activity;

import com.zalsabex.sdk.helper.AppHelper;

public class SdkPlatform {
    private static LoginSession bindSession;

    public static String getApplicationId() {
        return String.valueOf(AppHelper.getAppId(AuthCallbacks.getAppContext()));
    }

    public static void setBindSession(LoginSession session) {
        bindSession = session;
    }

    public static void openBindSession(Activity activity, LoginSession.SessionCallback callback) {
        bindSession.open(activity, (session, exception) -> {
            if (session.getStatus() == SessionStatus.TOKEN_AVAILABLE) {
                LoginSession.current = session;
            }
            callback.onSessionProcessed(session, exception);
        });
    }

    public static void setPlatformBindingSession(LoginSession session) {
        LoginSession.binding = session;
    }

    public static void openPlatformBindingSession(Activity activity, LoginSession.SessionCallback callback) {
        LoginSession.binding.open(activity, callback);
    }

    /** Forgets this device's guest: the next guest sign-in is a new guest. */
    public static void resetGuest(Activity activity) {
        LoginSession.resetGuest(activity);
    }
}
