/*
 * Stand-in for the sign-in SDK's session (a sign-in service, not rebuilt). A guest signs in as the
 * guest this device keeps; a platform signs in through its plugin, which asks the platform's app
 * and takes the user id that the app answers with. With no such app installed the session closes
 * with LOGIN_FAILED at once. Tokens come from ApiClient, the stand-in's sign-in server.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtefen.pay.android.ErrorCode;
import com.zalsabex.sdk.networking.ApiClient;
import com.zalsabex.sdk.plugin.AuthPlugin;
import com.zalsabex.sdk.plugin.GGPluginActivity;
import com.zalsabex.sdk.plugin.GGPluginActivityCompat;
import com.zalsabex.sdk.plugin.PluginManager;

import java.security.SecureRandom;

public class LoginSession {
    public interface SessionCallback {
        void onSessionProcessed(LoginSession session, Exception exception);
    }

    public interface CompletionCallback {
        void onComplete();
    }

    public static class Token {
        private final String accessToken;
        private final int originalPlatform;
        private final int primaryPlatform;

        public Token(String accessToken, int originalPlatform, int primaryPlatform) {
            this.accessToken = accessToken;
            this.originalPlatform = originalPlatform;
            this.primaryPlatform = primaryPlatform;
        }

        public String getAccessToken() { return accessToken; }
        public int getOriginalPlatform() { return originalPlatform; }
        public int getPrimaryPlatform() { return primaryPlatform; }
    }

    public static class Builder {
        private final LoginSession session = new LoginSession();

        public Builder(Activity activity) {
        }

        public Builder setApplicationId(String applicationId) { session.applicationId = applicationId; return this; }
        public Builder setApplicationKey(String applicationKey) { session.applicationKey = applicationKey; return this; }
        public Builder setCompatMode(CompatMode compatMode) { session.compatMode = compatMode; return this; }
        public Builder setProvider(AuthProvider provider) { session.provider = provider; return this; }
        public Builder setRequestCode(int requestCode) { session.requestCode = requestCode; return this; }

        public LoginSession build() {
            return session;
        }
    }

    private static final String GUEST_PREFS = "sdk_guest";
    static LoginSession current;
    static LoginSession binding;

    private String applicationId;
    private String applicationKey;
    private CompatMode compatMode;
    private AuthProvider provider;
    private int requestCode;
    private SessionStatus status = SessionStatus.CLOSED;
    private Token token;
    private String openId;
    private int errorCode;
    private SessionCallback callback;

    public SessionStatus getStatus() { return status; }
    public Token getToken() { return token; }
    public String getOpenId() { return openId; }
    public int getPlatform() { return provider == null ? 0 : provider.getValue(); }
    public int getErrorCode() { return errorCode; }

    public static LoginSession getCurrentSession() {
        return current;
    }

    public static LoginSession getBindingSession() {
        return binding;
    }

    /** Signs out of a session opened through a platform's app; a guest session stays. */
    public static void clearThirdPartySession(CompletionCallback callback) {
        if (current != null && current.provider != AuthProvider.GUEST) {
            current.close();
            current = null;
        }
        callback.onComplete();
    }

    public static void clearBindingSession(CompletionCallback callback) {
        if (binding != null) {
            binding.close();
            binding = null;
        }
        callback.onComplete();
    }

    void open(Activity activity, SessionCallback callback) {
        this.callback = callback;
        status = SessionStatus.OPENING;
        callback.onSessionProcessed(this, null);
        if (provider == null) {
            fail(ErrorCode.ERROR_IN_PARAMS);
        } else if (provider == AuthProvider.GUEST) {
            signedIn(guestUid(activity));
        } else if (!PluginManager.canAuthenticate(activity, provider.getValue())) {
            fail(ErrorCode.LOGIN_FAILED);
        } else {
            ((AuthPlugin) PluginManager.getInstance().getPlugin(provider.getPluginId())).begin(this);
            if (compatMode == CompatMode.LEGACY_ENABLED) {
                GGPluginActivity.startPluginActivity(activity, provider.getPluginId(), requestCode);
            } else {
                GGPluginActivityCompat.start(activity, provider.getPluginId(), requestCode);
            }
        }
    }

    /** The platform's app answered with its user's id. */
    public void signedIn(String uid) {
        token = ApiClient.signIn(getPlatform(), uid);
        openId = uid;
        errorCode = ErrorCode.SUCCESS.getCode();
        status = SessionStatus.TOKEN_AVAILABLE;
        callback.onSessionProcessed(this, null);
    }

    public void fail(ErrorCode code) {
        errorCode = code.getCode();
        status = SessionStatus.CLOSED_WITH_ERROR;
        callback.onSessionProcessed(this, null);
    }

    private void close() {
        status = SessionStatus.CLOSED;
        token = null;
    }

    private static String guestUid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GUEST_PREFS, Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = Long.toUnsignedString(new SecureRandom().nextLong());
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    static void resetGuest(Context context) {
        context.getSharedPreferences(GUEST_PREFS, Context.MODE_PRIVATE).edit().remove("uid").apply();
    }
}
