/*
 * Stand-in for the sign-in SDK's client of its sign-in server (a sign-in service, not rebuilt).
 * No such server is here: this keeps, in memory, the accounts that have signed in on this run,
 * the tokens it gave them, the accounts bound to them and their linked profiles.
 */
package com.zalsabex.sdk.networking;

import com.ixtefen.sdkunity.ProfileModels;
import com.zalsabex.sdk.LoginSession;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ApiClient {
    public interface JsonCallback {
        void onCompleted(JSONObject response);
    }

    public interface Callback<T> {
        void onCompleted(T response);
    }

    public static class Account {
        public final int platform;
        public final String uid;
        public final long createTime = System.currentTimeMillis() / 1000;
        public final List<Account> bound = new ArrayList<>();
        public final Map<Integer, ProfileModels.LinkedProfile> profiles = new LinkedHashMap<>();

        Account(int platform, String uid) {
            this.platform = platform;
            this.uid = uid;
        }

        /** Whether this account is of that platform or has an account of it bound. */
        public boolean hasPlatform(int platform) {
            if (this.platform == platform) return true;
            for (Account account : bound) {
                if (account.platform == platform) return true;
            }
            return false;
        }
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, Account> tokens = new HashMap<>();

    public static LoginSession.Token signIn(int platform, String uid) {
        Account account = accounts.get(platform + ":" + uid);
        if (account == null) {
            account = new Account(platform, uid);
            accounts.put(platform + ":" + uid, account);
        }
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        tokens.put(accessToken, account);
        return new LoginSession.Token(accessToken, platform, account.platform);
    }

    public static Account getAccount(String accessToken) {
        return accessToken == null ? null : tokens.get(accessToken);
    }

    /** The account of the current session, or null when none is signed in. */
    public static Account currentAccount() {
        LoginSession session = LoginSession.getCurrentSession();
        return session == null || session.getToken() == null ? null : getAccount(session.getToken().getAccessToken());
    }
}
