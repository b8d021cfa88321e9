/*
 * Immutable record of an account's transaction currency, region and price in micros. It is
 * serialised to JSON through JsonHelper, using the Gson key names given by the SerializedName
 * annotations.
 */
package com.ixtefen.pay.android.data;

import android.text.TextUtils;

import com.zalsabex.sdk.JsonHelper;
import com.zalsabex.sdk.JsonSerializable;
import com.google.gson.annotations.SerializedName;

public class UserTransactionInfo implements JsonSerializable {

    public static final long DEFAULT_PRICE_AMOUNT = -1L;

    @SerializedName("key")
    public final String accountId;

    @SerializedName("region")
    public final String region;

    @SerializedName("currency")
    public final String currency;

    @SerializedName("price_amount_micros")
    public final long priceAmount;

    public UserTransactionInfo() {
        // The empty strings and the -1 price make a default instance fail isValid.
        this("", "", "", DEFAULT_PRICE_AMOUNT);
    }

    public boolean isValid() {
        // Region and account id are not checked. A price of 0 is valid; -1 is not.
        return !TextUtils.isEmpty(currency) &&
                priceAmount >= 0;
    }

    @Override
    public String toJson() {
        return JsonHelper.toJson(this);
    }

    public UserTransactionInfo(String accountId, String region, String currency, long priceAmount) {
        this.accountId = accountId;
        this.region = region;
        this.currency = currency;
        this.priceAmount = priceAmount;
    }
}
