/*
 * Gson shape of a pending-transactions query result: a result code, the transactions, and an error
 * message.
 */
package com.ixtefen.sdkunity;

import com.google.gson.annotations.SerializedName;

class ObtainPendingTransactionsResult {
    @SerializedName("result")
    public int result;

    @SerializedName("transactions")
    public PendingTransaction[] transactions;

    @SerializedName("errorMessage")
    public String errorMessage;
}
