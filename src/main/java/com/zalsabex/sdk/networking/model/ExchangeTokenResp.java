/*
 * Turns a token-exchange response string into an ExchangeTokenResp through the static parse
 * method, which never returns null. It sets errorCode from a b_2 constant's d(). Only when the
 * JSON has no non-empty "error" field does it copy the open_id, access_token, expiry_time,
 * platform and main_active_platform values into the fields that the getters return.
 */
package com.zalsabex.sdk.networking.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixtefen.pay.android.b_2;

import org.json.JSONException;
import org.json.JSONObject;

import s1.d_2;

public class ExchangeTokenResp extends BaseResp {
    /**
     * Both strings start empty, so the getters return "" rather than null when parsing stops
     * early.
     */
    private String openId = "";
    private String accessToken = "";
    private long expireTime;
    private int platform;
    private int primaryPlatform;

    public ExchangeTokenResp() {
    }

    @NonNull
    public static ExchangeTokenResp parse(String responseStr) {
        ExchangeTokenResp exchangeTokenResp = new ExchangeTokenResp();
        JSONObject responseJObj;

        // TextUtils.isEmpty is true for both null and "", so either one yields the parse-fail code
        // with default fields.
        if (TextUtils.isEmpty(responseStr)) {
            d_2.c("Empty response");
            exchangeTokenResp.errorCode = b_2.NETWORK_RESPONSE_PARSE_FAIL.d();
        } else {
            try {
                responseJObj = new JSONObject(responseStr);
            } catch (JSONException e) {
                d_2.b(e);
                exchangeTokenResp.errorCode = b_2.NETWORK_RESPONSE_PARSE_FAIL.d();
                return exchangeTokenResp;
            }

            String responseError = responseJObj.optString("error");
            b_2 errorCode;
            // A non-empty "error" value takes priority over any token data. For example,
            // "invalid_grant" maps to ACCESS_TOKEN_INVALID_GRANT, while any unlisted value maps to
            // ACCESS_TOKEN_EXCHANGE_FAILED.
            if (!TextUtils.isEmpty(responseError)) {
                if ("error_user_ban".equals(responseError)) {
                    errorCode = b_2.ERROR_USER_BANNED;
                } else if ("invalid_grant".equals(responseError)) {
                    errorCode = b_2.ACCESS_TOKEN_INVALID_GRANT;
                } else {
                    errorCode = b_2.ACCESS_TOKEN_EXCHANGE_FAILED;
                }

                exchangeTokenResp.errorCode = errorCode.d();
            } else {
                exchangeTokenResp.errorCode = b_2.SUCCESS.d();
                // The opt getters give "" or 0 for missing keys, so a success response can still
                // leave fields empty or zero.
                exchangeTokenResp.openId = responseJObj.optString("open_id");
                exchangeTokenResp.accessToken = responseJObj.optString("access_token");
                exchangeTokenResp.expireTime = responseJObj.optLong("expiry_time");
                exchangeTokenResp.platform = responseJObj.optInt("platform");
                exchangeTokenResp.primaryPlatform = responseJObj.optInt("main_active_platform");
            }
        }

        return exchangeTokenResp;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getOpenId() {
        return this.openId;
    }

    /**
     * The cast keeps only the low 32 bits of the long, so 4294967297 becomes 1.
     */
    public int getExpireTime() {
        return (int) this.expireTime;
    }

    public int getPlatform() {
        return this.platform;
    }

    public int getPrimaryPlatform() {
        return this.primaryPlatform;
    }
}
