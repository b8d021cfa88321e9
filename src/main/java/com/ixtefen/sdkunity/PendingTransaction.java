/*
 * Gson shape of one pending transaction: server id, role id, transaction id, and product ids.
 */
package com.ixtefen.sdkunity;

import com.google.gson.annotations.SerializedName;

class PendingTransaction {
    @SerializedName("serverId")
    public int serverId;

    @SerializedName("roleId")
    public int roleId;

    @SerializedName("id")
    public String id;

    @SerializedName("productIds")
    public String[] productIds;
}
