package com.ixtefen.pay.android.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.AuthCallbacks;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.helper.HashHelper;
import com.zalsabex.sdk.helper.Logger;

import j$.util.DesugarCollections;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class QueryPurchaseResult {

    public static final int ACCOUNT_ID_STATE_MATCHED = 0;
    public static final int ACCOUNT_ID_STATE_NO_LOGIN = 1;
    public static final int ACCOUNT_ID_STATE_MD5_FAILED = 2;
    public static final int ACCOUNT_ID_STATE_EMPTY = 3;
    public static final int ACCOUNT_ID_STATE_NOT_MATCH = 4;
    public static final int ACCOUNT_ID_STATE_DEFAULT = 5;

    public QueryPurchaseResult() {
        // With no purchases given, orders is an immutable empty list.
        orders = Collections.emptyList();
    }

    public QueryPurchaseResult(Set<Purchase> purchases) {
        if (purchases == null) {
            // A null set is treated as empty, which gives an empty but non-null orders list.
            purchases = Collections.emptySet();
        }

        List<Order> list = new ArrayList<>(purchases.size());
        // The hash is computed once and shared by every Order rather than recomputed per purchase.
        String identifier = computeAccountIdHash();
        for (Purchase purchase : purchases) {
            list.add(new Order(purchase, identifier));
        }
        // The list is wrapped read-only, and each Order has only final fields.
        orders = DesugarCollections.unmodifiableList(list);
    }

    private String computeAccountIdHash() {
        // With no active session an empty string is returned, which each Order reads as NO_LOGIN.
        Session session = Session.getActiveSession();
        if (session != null) {
            // The hash input is the user identifier followed directly by the package name, with no
            // separator.
            return HashHelper.md5(
                    session.getUserIdentifier() + AuthCallbacks.getContext().getPackageName());
        }
        return "";
    }

    @NonNull
    public final List<Order> orders;

    public static class Order {

        public Order(Purchase purchase, String identifier) {
            id = purchase.getOrderId();
            productIds = purchase.getProducts();

            @AccountIdentifierState int accountIdState;

            Integer serverId = null, roleId = null;
            String accountIdentifier = null;
            AccountIdentifiers details = purchase.getAccountIdentifiers();
            if (details != null) {
                String profileid = details.getObfuscatedProfileId();
                if (!TextUtils.isEmpty(profileid)) {
                    // Limit 2 splits only at the first '#': "12#345" gives server 12 and role 345,
                    // while "1#2#3" gives server 1 and role null, because "2#3" fails to parse
                    // after serverId is already set; with no '#', both stay null.
                    String[] split = profileid.split("#", 2);
                    if (split.length == 2) {
                        try {
                            serverId = Integer.parseInt(split[0]);
                            roleId = Integer.parseInt(split[1]);
                        } catch (NumberFormatException e) {
                            // A parse failure is only logged, and the Order is still built.
                            Logger.error("Parse pofile ID failed");
                        }
                    }
                }
                // The checks run in order: null hash, then no login, then the purchase's own
                // account id; DEFAULT applies only when the purchase has no AccountIdentifiers at
                // all.
                if (identifier == null) {
                    accountIdState = ACCOUNT_ID_STATE_MD5_FAILED;
                } else if ("".equals(identifier)) {
                    accountIdState = ACCOUNT_ID_STATE_NO_LOGIN;
                } else if (!TextUtils.isEmpty(details.getObfuscatedAccountId())) {
                    if (!TextUtils.equals(identifier, details.getObfuscatedAccountId())) {
                        accountIdState = ACCOUNT_ID_STATE_NOT_MATCH;
                        // On a mismatch the purchase's own id is exposed, not the local hash;
                        // accountID is non-null only in the MATCHED and NOT_MATCH states.
                        accountIdentifier = details.getObfuscatedAccountId();
                    } else {
                        accountIdState = ACCOUNT_ID_STATE_MATCHED;
                        accountIdentifier = identifier;
                    }
                } else {
                    accountIdState = ACCOUNT_ID_STATE_EMPTY;
                }
            } else {
                accountIdState = ACCOUNT_ID_STATE_DEFAULT;
            }

            signature = purchase.getSignature();
            this.accountID = accountIdentifier;
            this.serverId = serverId;
            this.roleId = roleId;
            quantity = purchase.getQuantity();
            purchaseState = purchase.getPurchaseState();
            isAcknowledged = purchase.isAcknowledged();
            autoRenewing = purchase.isAutoRenewing();
            purchaseToken = purchase.getPurchaseToken();
            purchaseTime = purchase.getPurchaseTime();
            accountIDState = accountIdState;
        }

        public final String id;

        @NonNull
        public final List<String> productIds;

        public final String purchaseToken;

        public final String signature;

        public final String accountID;
        public final Integer serverId;
        public final Integer roleId;
        public final int quantity;
        public final int purchaseState;
        public final boolean isAcknowledged;
        public final boolean autoRenewing;
        public final long purchaseTime;

        public final int accountIDState;

    }

    /**
     * Source retention means this marker serves only compile-time checks and is absent from the
     * class file; it lists no allowed values of its own.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.METHOD, ElementType.TYPE, ElementType.LOCAL_VARIABLE, ElementType.PARAMETER, ElementType.FIELD})
    public @interface AccountIdentifierState {
    }
}
