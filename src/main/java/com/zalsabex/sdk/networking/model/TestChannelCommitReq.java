/*
 * Builds the string parameter map for a test-channel commit. It combines the access token, the
 * session's open id and platform, and the app id and package name from the shared context with the
 * caller's role, server and order ids.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.AuthCallbacks;
import com.zalsabex.sdk.helper.AppHelper;
import com.zalsabex.sdk.Session;

import auth.AccessToken;

import java.util.HashMap;
import java.util.Map;

public class TestChannelCommitReq  extends BaseReq {


    /**
     * mToken and session are dereferenced without checks and AuthCallbacks.getContext() is used
     * twice, so all of them must be available. A null orderId becomes the text "null".
     */
    public static Map buildCommitParams(int appServerId, int garenaRoleId, String orderId, Session session,
            AccessToken mToken) {
        Map res = new HashMap();

            res.put("access_token", mToken.getToken());
            res.put("open_id", session.getOpenId());
            res.put("platform", String.valueOf(session.getPlatform()));
            res.put("app_id", String.valueOf(AppHelper.getAppId(AuthCallbacks.getContext())));

        res.put("app_role_id", String.valueOf(garenaRoleId));
            res.put("client_type", String.valueOf(2));
        res.put("app_server_id", String.valueOf(appServerId));
            res.put("item_id", String.valueOf(orderId));
        res.put("bundle_id", AuthCallbacks.getContext().getPackageName());
            // The receipt and transaction id are fixed values, and client_type is always "2",
            // whatever the input.
            res.put("receipt", "dummyChannel");
        res.put("transaction_id", "999999");
            return res;

        }
}
