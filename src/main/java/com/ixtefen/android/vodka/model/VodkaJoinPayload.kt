/*
 * Join report whose Gson keys come from the snake_case annotations; joinReadyTimeMs defaults to
 * zero when omitted at construction.
 */
package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

data class VodkaJoinPayload(
    @SerializedName("account_id") val accountId: String,
    @SerializedName("channel_id") val channelId: String,
    @SerializedName("region") val region: String,
    @SerializedName("app_key") val appKey: String,
    @SerializedName("join_result") val joinResult: Int,
    @SerializedName("join_ready_time_ms") val joinReadyTimeMs: Long = 0
)
