/*
 * Assembles the string-valued request parameters for a payment eligibility check from the account
 * token, the region, the store SKU details and the app context. Numbers are stored as decimal
 * strings, so platform 3 becomes "3", while client_type and channel_id are fixed values.
 */
package com.ixtefen.pay.android.data;

import com.android.billingclient.api.SkuDetails;
import com.zalsabex.sdk.SdkPlatform;
import com.zalsabex.sdk.helper.AppHelper;
import com.zalsabex.sdk.LoginSession;
import com.ixtefen.pay.android.PaymentConfig;

import account.AccountToken;

import java.util.HashMap;
import java.util.Map;

public class PaymentEligibilityReqParams {
    public static Map buildParams(AccountToken account, String region,
                                         Integer topupLimit, SkuDetails skuDetails,
                                         PaymentConfig config) {

        String accessToken = account.getAccessToken();
        String openId = account.getOpenId();
        int platform = account.getPlatform();
        final Map map = new HashMap();
        map.put("access_token", accessToken);
        map.put("open_id", openId);
        map.put("platform", String.valueOf(platform));
        map.put("user_region", region);
        // The currency code and item id both come from the SKU details, so skuDetails must be
        // non-null.
        map.put("local_currency", skuDetails.getPriceCurrencyCode());
        map.put("app_id", String.valueOf(AppHelper.getAppId(SdkPlatform.getApplicationContext())));
        map.put("client_type", String.valueOf(2));
        map.put("channel_id", String.valueOf(201069));
        map.put("item_id", skuDetails.getSku());


        // A null limit leaves the key out entirely instead of sending an empty value.
        if (topupLimit != null) {
            map.put("topup_limit", topupLimit.toString());
        }

        // This step requires a current session. A guest session also gets the SDK uid added.
        if (LoginSession.getCurrentSession().getPlatform() == LoginSession.PlatformType.GUEST.getValue()) {
            map.put("uid", SdkPlatform.getUid());
        }
        return map;
    }
}
