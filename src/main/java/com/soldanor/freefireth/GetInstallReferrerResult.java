/*
 * Data holder that Gson fills from or writes to JSON; each SerializedName gives the camelCase JSON
 * key, which differs from the capitalized Java field name.
 */
package com.soldanor.freefireth;

import com.google.gson.annotations.SerializedName;

class GetInstallReferrerResult {
    @SerializedName("referrerClickTimeSeconds")
    public long ReferrerClickTimeSeconds;
    @SerializedName("appInstallTimeSeconds")
    public long AppInstallTimeSeconds;
    @SerializedName("instantExperienceLaunched")
    public boolean InstantExperienceLaunched;
    @SerializedName("installReferrer")
    public String InstallReferrer;
    @SerializedName("responseCode")
    public int ResponseCode;
    @SerializedName("cached")
    public boolean Cached;
    @SerializedName("exception")
    public String Exception;
}
