/*
 * Stand-in for the sign-in SDK's social media profiles (a sign-in service, not rebuilt). Profiles
 * are kept on the signed-in account in ApiClient; linking signs in through the platform's app in
 * SocialMediaProfileAuthActivity, and fails at once when that app is not installed.
 */
package com.zalsabex.sdk.sns;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixtefen.pay.android.ErrorCode;
import com.ixtefen.sdkunity.ProfileModels;
import com.zalsabex.sdk.AuthCallbacks;
import com.zalsabex.sdk.AuthProvider;
import com.zalsabex.sdk.networking.ApiClient;
import com.zalsabex.sdk.plugin.PluginManager;

import java.util.ArrayList;
import java.util.List;

import plugin.AuthResult;

public class SnsManager {

    public static void getProfileInfo(Activity activity, boolean forceRefresh, AuthCallbacks.Callback<AuthResult> callback) {
        ApiClient.Account account = ApiClient.currentAccount();
        if (account == null) {
            callback.onPluginResult(notSignedIn());
            return;
        }
        List<Integer> available = new ArrayList<>();
        for (AuthProvider provider : AuthProvider.values()) {
            if (provider != AuthProvider.GUEST && !account.profiles.containsKey(provider.getValue())) {
                available.add(provider.getValue());
            }
        }
        callback.onPluginResult(auth.AuthResult.success(
                new ProfileModels.ProfileInfo(available, new ArrayList<>(account.profiles.values()))));
    }

    public static void link(Activity activity, int platform, AuthCallbacks.Callback<AuthResult> callback) {
        ApiClient.Account account = ApiClient.currentAccount();
        if (account == null) {
            callback.onPluginResult(notSignedIn());
        } else if (!PluginManager.canAuthenticate(activity, platform)) {
            callback.onPluginResult(auth.AuthResult.failure(ErrorCode.LOGIN_FAILED, "the platform's app is not installed"));
        } else {
            SocialMediaProfileAuthActivity.Companion.start(activity, platform, result -> {
                if (result.isSuccess()) {
                    account.profiles.put(platform, (ProfileModels.LinkedProfile) result.getData());
                }
                callback.onPluginResult(result);
            });
        }
    }

    public static void unlink(Activity activity, int platform, AuthCallbacks.Callback<AuthResult> callback) {
        ApiClient.Account account = ApiClient.currentAccount();
        if (account == null) {
            callback.onPluginResult(notSignedIn());
        } else if (account.profiles.remove(platform) == null) {
            callback.onPluginResult(auth.AuthResult.failure(ErrorCode.ERROR, "no profile linked on platform " + platform));
        } else {
            callback.onPluginResult(auth.AuthResult.success(platform));
        }
    }

    /** Opens the profile in the platform's app by its deeplink, else in the browser by its web address. */
    public static void openProfile(Activity activity, ProfileModels.LinkedProfile profile, AuthCallbacks.Callback<AuthResult> callback) {
        Intent app = TextUtils.isEmpty(profile.getDeeplink()) ? null
                : new Intent(Intent.ACTION_VIEW, Uri.parse(profile.getDeeplink()));
        if (app == null || app.resolveActivity(activity.getPackageManager()) == null) {
            app = TextUtils.isEmpty(profile.getWebUrl()) ? null
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(profile.getWebUrl()));
        }
        if (app == null) {
            callback.onPluginResult(auth.AuthResult.failure(ErrorCode.ERROR_IN_PARAMS, "the profile has no link"));
            return;
        }
        activity.startActivity(app);
        callback.onPluginResult(auth.AuthResult.success(true));
    }

    private static AuthResult notSignedIn() {
        return auth.AuthResult.failure(ErrorCode.ERROR, "not signed in");
    }
}
