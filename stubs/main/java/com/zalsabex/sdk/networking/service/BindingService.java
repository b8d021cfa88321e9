/*
 * Stand-in for the sign-in SDK's binding calls to its server (a sign-in service, not rebuilt): it
 * answers from ApiClient's accounts, in the server's JSON, which the SDK's models read.
 */
package com.zalsabex.sdk.networking.service;

import com.google.gson.Gson;
import com.ixtefen.pay.android.ErrorCode;
import com.zalsabex.sdk.AuthProvider;
import com.zalsabex.sdk.networking.ApiClient;
import com.zalsabex.sdk.networking.model.BindPlatformInfoResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindingService {

    public static void getPlatformBindingInfo(String accessToken, ApiClient.Callback<BindPlatformInfoResponse> callback)
            throws JSONException {
        ApiClient.Account account = ApiClient.getAccount(accessToken);
        JSONArray bound = new JSONArray();
        JSONArray available = new JSONArray();
        JSONObject body = new JSONObject().put("bounded_accounts", bound).put("available_platforms", available);
        if (account == null) {
            body.put("error", "invalid token");
        } else {
            for (ApiClient.Account other : account.bound) {
                bound.put(new JSONObject().put("create_time", other.createTime).put("platform", other.platform)
                        .put("uid", other.uid));
            }
            for (AuthProvider provider : AuthProvider.values()) {
                if (provider != AuthProvider.GUEST && !account.hasPlatform(provider.getValue())) {
                    available.put(provider.getValue());
                }
            }
        }
        callback.onCompleted(new Gson().fromJson(body.toString(), BindPlatformInfoResponse.class));
    }

    /** Binds the account signed in as sessionId to the account of accessToken. */
    public static void performPlatformBinding(String accessToken, String sessionId, ApiClient.JsonCallback callback)
            throws JSONException {
        ApiClient.Account account = ApiClient.getAccount(accessToken);
        ApiClient.Account other = ApiClient.getAccount(sessionId);
        String error = null;
        if (account == null || other == null) {
            error = "invalid token";
        } else if (account.hasPlatform(other.platform)) {
            error = "platform already bound";
        } else {
            account.bound.add(other);
        }
        JSONObject response = new JSONObject()
                .put("result", (error == null ? ErrorCode.SUCCESS : ErrorCode.ERROR).getCode());
        callback.onCompleted(error == null ? response : response.put("error", error));
    }
}
